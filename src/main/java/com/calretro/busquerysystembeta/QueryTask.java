package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calretro.busquery.apiai.ApiAiRequest;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.diaoguemanager.DialogueManager;
import com.calretro.busquery.diaoguemanager.SLUResult;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.Util;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Runs a query through the data layer's dialogue manager in the background and opens the screen of its answer:
 * route list / arrival bus -> RouteListActivity, route stop -> RouteStopActivity, near stop -> ShowOneStopActivity,
 * direction map -> the walking route; otherwise the dialogue manager's answer is shown.
 * A canned query (DefaultIntention) carries its intent; any other text asks the API.AI service for one.
 */
public class QueryTask {

	// query: the list text of MainActivity.performQuery; showMPQDialog 1: a progress dialog while it runs
	public void doQuery(final Context context, final Activity activity, final int showMPQDialog, final String query,
			final double lat, final double lon, final String lang) {
		new AsyncTask<Void, Void, DialogueManager>() {
			ProgressDialog progressDialog = null;

			@Override
			protected void onPreExecute() {
				try {
					if (showMPQDialog == 1) {
						progressDialog = ProgressDialog.show(activity, null, null, true);
						progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						progressDialog.setContentView(R.layout.progress_bar);
					}
				} catch (Exception e) {
				}
			}

			@Override
			protected DialogueManager doInBackground(Void... params) {
				// the arrivals at the stops near the position, which the answer's times and order come from
				DownloadEstimateTime estimateTime = new DownloadEstimateTime();
				HashSet<String> queueIds = new HashSet<String>();
				for (StopInfo st : Util.getNearestArrivalBus(lat, lon, null)) {
					String queueId = DownloadEstimateTime.isEstimateTimeByStopIdCity(st.routeId) ? DownloadEstimateTime.downloadQueueId(st) : st.routeId;
					if (queueIds.add(queueId))
						estimateTime.downloadArrivalTimeKernel(queueId, "", true);
				}
				DialogueManager dialogueManager = new DialogueManager();
				dialogueManager.process(getSLUResult(query), lat, lon);
				return dialogueManager;
			}

			@Override
			protected void onPostExecute(DialogueManager dialogueManager) {
				try {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e) {
				}
				showResult(context, activity, dialogueManager, lat, lon, lang);
			}
		}.execute();
	}

	// a canned query, or the API.AI service's understanding of the text (intent, parameters, reply template)
	static SLUResult getSLUResult(String query) {
		SLUResult sluResult = DefaultIntention.getSLUResult(query);
		if (!sluResult.getIntentionId().isEmpty())
			return sluResult;
		try {
			JSONObject result = new JSONObject(ApiAiRequest.httpPost(sluResult.getInputSpeech(), "")).optJSONObject("result");
			if (result != null) {
				SLUResult understood = new SLUResult(sluResult.getInputSpeech(), result.getJSONObject("metadata").optString("intentId"),
						result.getJSONObject("fulfillment").optString("speech"));
				JSONObject parameters = result.getJSONObject("parameters");
				for (Iterator it = parameters.keys(); it.hasNext();) {
					String name = (String) it.next();
					understood.setParameter(name, parameters.optString(name));
				}
				return understood;
			}
		} catch (Exception e) {
		}
		return sluResult;
	}

	static void showResult(Context context, Activity activity, DialogueManager dm, double lat, double lon, String lang) {
		int type = dm.getIntentionType();
		ArrayList<StopInfo> stopInfoList = dm.getStopInfoList();
		Intent intent;
		if ((type == DialogueManager.ITYPE_SHOWROUTELIST || type == DialogueManager.ITYPE_SHOWARRIVALBUS)
				&& stopInfoList != null && stopInfoList.size() > 0) {
			ToastCompat.makeText(context, dm.getResponse(), Toast.LENGTH_LONG).show();
			intent = new Intent(context, RouteListActivity.class);
			intent.putExtra("StopInfoList", stopInfoList);
			intent.putExtra("Query", dm.query);
			intent.putExtra("Lagitude", lat);
			intent.putExtra("Logitude", lon);
			intent.putExtra("Language", lang);
		} else if (type == DialogueManager.ITYPE_SHOWROUTESTOP) {
			intent = new Intent(context, RouteStopActivity.class);
			intent.putExtra("RouteID", stopInfoList.get(0).routeId);
			intent.putExtra("GoBack", 0);
			intent.putExtra("Lagitude", lat);
			intent.putExtra("Logitude", lon);
			intent.putExtra("Language", lang);
		} else if (type == DialogueManager.ITYPE_SHOWNEARSTOP && dm.getNearStopList().size() > 0) {
			intent = new Intent(context, ShowOneStopActivity.class);
			intent.putExtra("lagitude", lat);
			intent.putExtra("logitude", lon);
			intent.putExtra("Language", lang);
		} else if (type == DialogueManager.ITYPE_SHOWDIRECTIONMAP) {
			ToastCompat.makeText(context, dm.getResponse(), Toast.LENGTH_LONG).show();
			ShowDetailInfo.showLocationRoute(activity, context, lang, "", lat, lon, dm.fromStation, dm.toStation);
			return;
		} else {
			new AlertDialog.Builder(activity).setMessage(dm.getResponse())
					.setPositiveButton(Translation.translation(lang, "確認", "OK"), null).show();
			return;
		}
		context.startActivity(intent);
	}

	// the city of the loaded database that has stops (the first of Config.cityId with stop locations)
	public static String getHasStopCity() {
		for (String cityId : Config.cityId) {
			if (Util.getCityCenter(cityId) != null)
				return cityId;
		}
		return Config.cityId.size() > 0 ? Config.cityId.get(0) : "";
	}
}
