package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.GtfsLoader;
import com.calretro.busquerysystembeta.adaptor.AdaptorCarInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// The drive log of a bus in a dialog (AdaptorCarInfo): the stop times logged on a day and, for today, the
// predicted times at the stops ahead. The bus is the one set by setPlateNum, or else the one that reached
// the stop near the given time; a plate "STOP"+stopId shows the predicted trip of the vehicle coming to that stop.
public class ShowCarInfoLog {
	Activity mActivity;
	Context mContext;
	String mLanguage;
	String mPlateNum = null;
	ProgressDialog barProgressDialog;
	Dialog dialogCarLog;
	Timer refreshTimer;

	public ShowCarInfoLog(Activity activity, Context context, String language) {
		mActivity = activity;
		mContext = context;
		mLanguage = language;
	}

	public void setPlateNum(String plateNum) {
		mPlateNum = plateNum;
	}

	// dateIndex: days before today; time "HH:mm" (or "") the bus reached stopInfo
	public void showCarLog(StopInfo stopInfo, int dateIndex, String time) {
		new loadCarLogTask(stopInfo, dateIndex, time).execute();
	}

	private class loadCarLogTask extends AsyncTask<Void, Void, AdaptorCarInfo> {
		StopInfo mStopInfo;
		int mDateIndex;
		String mTime;
		String mPlate;
		String mDate = "";

		public loadCarLogTask(StopInfo stopInfo, int dateIndex, String time) {
			mStopInfo = stopInfo;
			mDateIndex = dateIndex;
			mTime = time == null ? "" : time;
			mPlate = mPlateNum;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = WidgetByPassActivity.getProgressBar(mContext);
		}

		@Override
		protected AdaptorCarInfo doInBackground(Void... params) {
			try {
				JSONArray jArrCar = new JSONArray();
				if (mPlate == null || !mPlate.startsWith("STOP")) {
					CarInfo ci = null;
					if (mPlate == null) {
						ci = new CarInfo("" + mStopInfo.sequenceNo, mStopInfo.goBack, mStopInfo.name(), mTime, 0, mStopInfo);
					}
					JSONObject json = GtfsLoader.getCarInfo(mStopInfo.routeId, mPlate, mDateIndex, mPlate == null ? mStopInfo.stopId : null,
							mContext.getPackageName(), ci);
					if (json == null || json.optString("platenum", "").isEmpty()) {
						return null;
					}
					mPlate = json.getString("platenum");
					mDate = json.optString("date", "").replace("-", "/");
					jArrCar = json.getJSONArray("log");
				}
				HashMap<String, Integer> hp = new HashMap<String, Integer>();
				hp.put("timezone", TimeZone.getDefault().getOffset(new Date().getTime()) / 3600000);
				return new AdaptorCarInfo(mActivity, mContext, mStopInfo.routeId, jArrCar, mLanguage, hp, 1, mPlate, null, mDateIndex,
						mStopInfo.stopId, null, null, null);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(AdaptorCarInfo adaptorCarInfo) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			if (adaptorCarInfo == null || adaptorCarInfo.getCount() == 0) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無行車紀錄", "No drive log"), Toast.LENGTH_SHORT).show();
				return;
			}
			String title = Translation.translation(mLanguage, mPlate + " " + mDate + " 行車紀錄", "Drive log " + mPlate + " " + mDate);
			if (mPlate.startsWith("STOP")) {
				title = Translation.translation(mLanguage, mStopInfo.name() + " 行車時間預測", "Full trip prediction " + mStopInfo.name());
			}
			showCarLogDialog(adaptorCarInfo, title, mTime, mDateIndex);
		}
	}

	void showCarLogDialog(final AdaptorCarInfo adaptorCarInfo, String title, String time, int dateIndex) {
		try {
			View view = mActivity.getLayoutInflater().inflate(R.layout.activity_showcarinfolog, null);
			ListView lvCarLog = (ListView) view.findViewById(R.id.lvShowCarInfoLog);
			lvCarLog.setAdapter(adaptorCarInfo);

			View mCustomTitle = mActivity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout layout = (LinearLayout) mCustomTitle.findViewById(R.id.layoutCustomDialogTitle);
			layout.setBackgroundColor(Config.getTitleColor(mContext));
			TextView tvTitle = (TextView) mCustomTitle.findViewById(R.id.tvCustomTitle);
			tvTitle.setText(title);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setView(view);
			builder.setCustomTitle(mCustomTitle);
			dialogCarLog = builder.show();
			int width = mContext.getResources().getDisplayMetrics().widthPixels;
			int height = (int) (0.8f * mContext.getResources().getDisplayMetrics().heightPixels);
			dialogCarLog.getWindow().setLayout(width, height);
			tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogCarLog.dismiss();
				}
			});

			// the row of the time asked, else the stop asked, else the first predicted stop
			int position = -1;
			if (time.length() >= 5) {
				position = adaptorCarInfo.findNearestItemByArrivalTime(time.substring(0, 5));
			}
			if (position < 0) {
				position = adaptorCarInfo.getHighlightPosition();
			}
			if (position < 0) {
				position = adaptorCarInfo.getPastCarLogSize();
			}
			lvCarLog.setSelection(position);

			// today's log: the predicted times are refreshed while the dialog is open
			adaptorCarInfo.bFirstTime = false;
			if (dateIndex == 0) {
				refreshTimer = new Timer();
				refreshTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						adaptorCarInfo.resetData();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adaptorCarInfo.notifyDataSetChanged();
							}
						});
					}
				}, Config.RefreshTime * 1000L, Config.RefreshTime * 1000L);
			}
			dialogCarLog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (refreshTimer != null) {
						refreshTimer.cancel();
					}
					adaptorCarInfo.releaseTTS();
				}
			});
		} catch (Exception e) {
		}
	}
}
