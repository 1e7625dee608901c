/*
 * Shows a two-column dialog for one route: the left list holds the route's stops, with a
 * translated "GoBack" row inserted where the direction value changes, and the right list holds
 * arrival times at the selected stop for the chosen day. showDrivedLog is the entry point: it
 * resets the day, builds the dialog, preselects the given stop and starts loadStopArrivalTimeTask,
 * which fetches times through GtfsLoader and fills the right list. The title's date buttons change
 * the shared day index mCarInfoDateIndex and the derived mClickedPlateNumDate, then reload times
 * for the remembered stop. Tapping a time opens ShowCarInfoLog for that trip, and the schedule
 * icon opens OnStopSchedule for the selected stop and day.
 */
package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.GtfsLoader;
import com.calretro.busquerysystembeta.adaptor.AdaptorBusStop;
import com.calretro.busquerysystembeta.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystembeta.recentinfo.RecentStyle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ShowStopSchedule {
	Activity activity;
	Context mContext;
	AdaptorStopScheduleChoiceOne adaptorStopList=null;
	AdaptorStopScheduleChoiceOne adaptorStopArrivalTimeList=null;
	ProgressDialog barProgressDialog;
	/**
	 * Route whose stops fill the left list; the stop-list listener reads it again to map a clicked
	 * row back to a StopInfo.
	 */
	String mClickedPlateNumRouteId;
	/**
	 * "MM-dd" text of the chosen day passed to the arrival-time loader; recomputed from
	 * mCarInfoDateIndex each time that changes.
	 */
	String mClickedPlateNumDate;
	/**
	 * When non-empty, a date button whose day index (0, 1 or 2) is absent is hidden; showDrivedLog
	 * sets it empty, so all three show.
	 */
	ArrayList<Integer> specificDateIndexList;
	/**
	 * Stop whose times are on screen; reused when the day changes and handed to the car log and
	 * schedule views.
	 */
	StopInfo mClickedStopArrivalTimeStopInfo;
	/**
	 * Days back from today: 0 is today, 1 yesterday, larger values come from the "More.." date
	 * list.
	 */
	int mCarInfoDateIndex;
	String mLanguage;
	ListView lvStopList;
	ListView lvStopArrivalTimeList;
	Dialog dialogSelectStopArrivalTime;
	TextView tvBottomHint;
	TextView tvStopScheduleCustomTitle;
	Dialog dialogDateList;
	/**
	 * The "More.." button, kept so a date picked from the list can reach the title row through its
	 * parent.
	 */
	View mBtnStopScheduleView;

	
	public ShowStopSchedule(Activity activity, Context mContext, String mLanguage) {
		super();
		this.activity = activity;
		this.mContext = mContext;
		this.mLanguage = mLanguage;
	}

	public void showDrivedLog(StopInfo stopInfo){
		try {
			mCarInfoDateIndex=0;
			mClickedPlateNumRouteId=stopInfo.routeId;
			specificDateIndexList=new ArrayList<Integer>();
			mClickedPlateNumDate=getDate();
			mClickedPlateNumRouteId=stopInfo.routeId;
			// The dialog must be built first, because it creates adaptorStopList and lvStopList
			// used below.
			showStopArrivalTimeList(stopInfo.routeId, ""); 
			// Converts the stop to its row in the left list: sequence numbers start at 1, and a
			// stop with goBack "1" sits one row lower because of the inserted GoBack row; e.g.
			// sequenceNo 3 with goBack "1" gives row 3.
			int selectedIndex=stopInfo.sequenceNo-1;
			if (stopInfo.goBack.equals("1"))
				selectedIndex=selectedIndex+1;
			mClickedStopArrivalTimeStopInfo=stopInfo;
			adaptorStopList.setSelectedIndex(selectedIndex);
			lvStopList.setSelection(selectedIndex);
			adaptorStopList.notifyDataSetChanged();
			// Arrival times load off the UI thread and fill the right list when done.
			new loadStopArrivalTimeTask(mClickedPlateNumRouteId,stopInfo.stopId,mClickedPlateNumDate).execute();	
		} catch (Exception e) {}
    }
	
	/**
	 * Moves the current time back by whole 24-hour days and reads Calendar.DAY_OF_WEEK, which runs
	 * 1 (Sunday) to 7, so subtracting 1 indexes the arrays; returns "" if anything throws.
	 */
	public String getWeekday(int mCarInfoDateIndex){
		String output="";
		try{
			String[] weekdays = {"日","一","二","三","四","五","六"};
			String[] weekdaysEn = {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
	        long currentTime = new Date().getTime();
	        Date dateObj = new Date(currentTime-(86400000*mCarInfoDateIndex));
	        Calendar calendar = Calendar.getInstance();
	        calendar.setTime(dateObj);
	        int day = calendar.get(Calendar.DAY_OF_WEEK)-1;        
	        output=Translation.translation(mLanguage, weekdays[day], weekdaysEn[day]);
	    }catch (Exception e) {}
        return output;
	}
	public String getDate(int dateNum){		
		String output="";
	 	try {
	        long currentTime = new Date().getTime();
	        Date dateObj = new Date(currentTime-(86400000*dateNum));
	        // Date.getMonth is zero-based, hence +1; both parts are padded, so 5 March gives
	        // "03-05".
	        int month = dateObj.getMonth() + 1;
	        int day = dateObj.getDate();
	        
	        String formattedMonth = String.format("%02d", month);
	        String formattedDay = String.format("%02d", day);
	
	        output=formattedMonth + "-" + formattedDay;
	    }catch (Exception e) {}
        return output;
	}
	public String getDate(){    
        return getDate(mCarInfoDateIndex);
	}
	
	public void showStopArrivalTimeList(String routeId,String act)
	{
		try {
			View view = activity.getLayoutInflater().inflate(R.layout.adaptor_twocolumnlistview, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
			ArrayList<String> data=new ArrayList<String>();
			// 第一行欄位
			int goBackIndex=-1;			
			String goBack="";
			for (int i=0;i<stopList.size();i++){
				StopInfo in=stopList.get(i);
				// A header is inserted before the first stop whose goBack differs from the
				// previous one; e.g. A and B with "0" then C with "1" give rows A, B, GoBack, C
				// and goBackIndex 2.
				if (!goBack.isEmpty() && !goBack.equals(in.goBack)){
					data.add(Translation.translation(mLanguage, "返程", "GoBack"));
					goBackIndex=i;
				}
				data.add(in.sequenceNo+" "+in.name());
				goBack=in.goBack;
			}
			// 第二行固定
			ArrayList<String> dataDetail=new ArrayList<String>();
			
			adaptorStopList=new AdaptorStopScheduleChoiceOne(activity, mContext, data,mLanguage);
			adaptorStopList.setType(1);
			if (goBackIndex!=-1) adaptorStopList.setGoBackIndex(goBackIndex);
			// The right list starts empty; loadStopArrivalTimeTask fills it later.
			adaptorStopArrivalTimeList=new AdaptorStopScheduleChoiceOne(activity, mContext, dataDetail,mLanguage);
			adaptorStopArrivalTimeList.setBackgroundColor(R.drawable.gradientbuttonpurple);
			adaptorStopArrivalTimeList.setType(2);
			
			builder.setView(view);
			// 第一個清單選單 中間一部分
			lvStopList = (ListView) view.findViewById(R.id.lvAdaptorTrainStationSelectionMain);
			lvStopList.setAdapter(adaptorStopList);
			lvStopList.setOnItemClickListener(lvClickStopList);
			// 第二個清單選單 右方
			lvStopArrivalTimeList = (ListView) view.findViewById(R.id.lvAdaptorTrainStationSelectionDetail);
			lvStopArrivalTimeList.setAdapter(adaptorStopArrivalTimeList);
			lvStopArrivalTimeList.setOnItemClickListener(lvClickStopArrivalTimeList);
			// 修改 底部文字
			tvBottomHint = (TextView) view.findViewById(R.id.tvAdaptorTwoColumnBottom);
			tvBottomHint.setText(Translation.translation(mLanguage, "請選一個站牌", "Click on a stop"));
			// Gravity 3 is Gravity.LEFT; the task switches to 5 (RIGHT) once times arrive.
			tvBottomHint.setGravity(3);
			//---顯示 title 自訂一些按鈕-------
			
			View mCustomTitle=activity.getLayoutInflater().inflate(R.layout.custom_title_stopschedule, null);
			LinearLayout layout=(LinearLayout)mCustomTitle.findViewById(R.id.layoutCustomDialogTitle);
			layout.setBackgroundColor(Config.getTitleColor(mContext));
			
			tvStopScheduleCustomTitle = (TextView) mCustomTitle.findViewById(R.id.tvCustomTitle);
			
			TextView tvNoStopWalking = (TextView) mCustomTitle.findViewById(R.id.tvCustomTitle1);
			tvNoStopWalking.setText(Translation.translation(mLanguage, "站名", "StopName"));
			
			TextView tvLogTime = (TextView) mCustomTitle.findViewById(R.id.tvCustomTitle2);
			tvLogTime.setText(Translation.translation(mLanguage, "班次及時間", "ArrivalTime"));
			Button btnStopScheduleToday = (Button) mCustomTitle.findViewById(R.id.btnStopScheduleToday);
			// Labels are "MM/dd" for today and, below, for yesterday.
			btnStopScheduleToday.setText(getDate(0).replace("-", "/"));
			btnStopScheduleToday.setOnClickListener(clickStopScheduleToday);
			
			// Each date button is hidden only when specificDateIndexList is non-empty and lacks
			// that button's index.
			if ((specificDateIndexList.size()>0) && (!specificDateIndexList.contains(0)))		
				btnStopScheduleToday.setVisibility(View.INVISIBLE);
			else
				btnStopScheduleToday.setVisibility(View.VISIBLE);			
			Button btnRefreshYesterday = (Button) mCustomTitle.findViewById(R.id.btnStopScheduleYesterday);
			btnRefreshYesterday.setText(getDate(1).replace("-", "/"));
			btnRefreshYesterday.setOnClickListener(clickStopScheduleYesterday);
			if ((specificDateIndexList.size()>0) && (!specificDateIndexList.contains(1)))
				btnRefreshYesterday.setVisibility(View.INVISIBLE);
			else
				btnRefreshYesterday.setVisibility(View.VISIBLE);
			Button btnRefreshBefYesterday = (Button) mCustomTitle.findViewById(R.id.btnStopSchedulePreYesterday);
			// The third button opens a list of dates instead of standing for a fixed day.
			btnRefreshBefYesterday.setText(Translation.translation(mLanguage, "更多..", "More.."));
			btnRefreshBefYesterday.setOnClickListener(clickStopSchedulePreYesterday);
			if ((specificDateIndexList.size()>0) && (!specificDateIndexList.contains(2)))
				btnRefreshBefYesterday.setVisibility(View.INVISIBLE);
			else
				btnRefreshBefYesterday.setVisibility(View.VISIBLE);
			ImageView ivCustomTitleShow =(ImageView)mCustomTitle.findViewById(R.id.ivCustomTitleSchedule);
			ivCustomTitleShow.setVisibility(View.VISIBLE);
			ivCustomTitleShow.setOnClickListener(clickShowSchedule);
			// Colours the buttons and writes the title for the current day before the dialog is
			// shown.
			showStopScheduleDateButton(mCustomTitle);					
			builder.setCustomTitle(mCustomTitle);
			dialogSelectStopArrivalTime = builder.show();
			// Window size is applied after show: full screen width and 80% of screen height.
			int width=(int)(1* mContext.getResources().getDisplayMetrics().widthPixels);
			int height=(int)(0.8f* mContext.getResources().getDisplayMetrics().heightPixels);
			dialogSelectStopArrivalTime.getWindow().setLayout(width,height);
			tvStopScheduleCustomTitle.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					dialogSelectStopArrivalTime.dismiss();
				}
			});
		} catch (Exception e) {	}
	}
	
	/**
	 * v must be the title view holding all three date buttons, and tvStopScheduleCustomTitle must
	 * already exist. The button for mCarInfoDateIndex turns yellow and the others white; any index
	 * of 2 or more highlights "More.." and puts the date in the title, e.g. index 3 gives "MM/dd"
	 * of three days ago.
	 */
	public void showStopScheduleDateButton(View v){
		try {
			Button btnStopScheduleToday = (Button) v.findViewById(R.id.btnStopScheduleToday);
			Button btnStopScheduleYesterday = (Button) v.findViewById(R.id.btnStopScheduleYesterday);
			Button btnStopSchedulePreYesterday = (Button) v.findViewById(R.id.btnStopSchedulePreYesterday);
			String dateType="";
			// 更改顏色
			if (mCarInfoDateIndex==0){
				btnStopScheduleToday.setTextColor(Color.parseColor("#ffff00"));
				btnStopScheduleYesterday.setTextColor(Color.parseColor("#ffffff"));
				btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffffff"));
				dateType=Translation.translation(mLanguage, "今天", "Today");
			}else if (mCarInfoDateIndex==1) {
				btnStopScheduleYesterday.setTextColor(Color.parseColor("#ffff00"));			
				btnStopScheduleToday.setTextColor(Color.parseColor("#ffffff"));
				btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffffff"));
				dateType=Translation.translation(mLanguage, "昨天", "Yesterday");
			}else {
				btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffff00"));
				btnStopScheduleYesterday.setTextColor(Color.parseColor("#ffffff"));			
				btnStopScheduleToday.setTextColor(Color.parseColor("#ffffff"));
				dateType=getDate(mCarInfoDateIndex).replace("-", "/");
			}
			RecentStyle.updateBlueButtonBackground(mContext, new Button[]{btnStopScheduleToday,btnStopScheduleYesterday,btnStopSchedulePreYesterday});
			tvStopScheduleCustomTitle.setText(Translation.translation(mLanguage, dateType+"實際已行駛到站時間", "Arrived Driving Log "+dateType));
		} catch (Exception e) {
		}						
	}
	
/**
 * Shows a progress dialog before the query, runs GtfsLoader.getStopArrivalTimes in the background,
 * then closes the progress dialog and puts the returned times in the right list.
 */
private class loadStopArrivalTimeTask extends AsyncTask<String, Void, ArrayList<String>> {
		String mRouteId;
		String mStopId;
		String mDate;		
    	public loadStopArrivalTimeTask(String routeId,String stopId,String date){
    		mRouteId=routeId;
    		mStopId=stopId;
    		mDate=date;
    	}
    	@Override
        protected void onPreExecute() {
    		barProgressDialog=WidgetByPassActivity.getProgressBar(mContext);  
        }
    	@Override
    	protected ArrayList<String> doInBackground(String... params) {    		
    		try {
    			return GtfsLoader.getStopArrivalTimes(mRouteId,mStopId,mDate,mContext.getPackageName());
    		} catch (Exception e) {
    			// A failed query returns null, which onPostExecute treats as an empty result.
    			return null;
    		}
    	}
    	@Override
    	protected void onPostExecute(ArrayList<String> mResourceArray) {
    		try {
    			// Close progress bar
    			if (barProgressDialog!=null)
    				if(barProgressDialog.isShowing())
    					barProgressDialog.dismiss();
    			if (adaptorStopArrivalTimeList!=null){
    				// A null result becomes an empty list, so the right list is cleared; the hint
    				// text changes only when at least one time came back.
    				if (mResourceArray==null) mResourceArray=new ArrayList<String>();
    				if (mResourceArray.size()>0){
    					tvBottomHint.setText(Translation.translation(mLanguage, "點班次時間，看整趟行程其它各站到站時間", "Click arrival time for trip logs."));	
	    				tvBottomHint.setGravity(5);
	    			}
	    			adaptorStopArrivalTimeList.setData(mResourceArray);
	    			adaptorStopArrivalTimeList.notifyDataSetChanged();
    			}    			
    		} catch (Exception e) {}
    	}
	}
	
	AdapterView.OnItemClickListener lvClickStopList = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
			try {				
					// Re-reads the route's stops so a row position maps onto the same order used
					// to build the rows.
					ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(mClickedPlateNumRouteId);
					// 選到返程了 去掉
					if (position==adaptorStopList.goBackIndex) return;
					// 如果有返程 後面的站牌 要-1
					int stopIndex=position;
					// Rows after the header are one past their stop's index; e.g. goBackIndex 2
					// and position 3 give stopList index 2.
					if (adaptorStopList.goBackIndex!=-1 && position>adaptorStopList.goBackIndex) stopIndex=position-1;
					StopInfo stopInfo=null;
					stopInfo=stopList.get(stopIndex);
					
					final StopInfo mStopInfo=stopInfo;
    				// Remembered so that later date changes reload times for this stop.
    				mClickedStopArrivalTimeStopInfo=mStopInfo;			// 記錄點到哪一站 供後面重新整理之時使用
					adaptorStopList.setSelectedIndex(position);
					adaptorStopList.notifyDataSetChanged();
    				new loadStopArrivalTimeTask(mClickedPlateNumRouteId,stopInfo.stopId,mClickedPlateNumDate).execute();						
			} catch (Exception e) {}
		}
	};
	
	
	AdapterView.OnItemClickListener lvClickStopArrivalTimeList = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
			try {				
				// The clicked time text is passed with the stop and day index to ShowCarInfoLog.
				String time=(String) adaptorStopArrivalTimeList.getItem(position);
    			ShowCarInfoLog scia=new ShowCarInfoLog(activity, mContext,mLanguage);
    			scia.showCarLog(mClickedStopArrivalTimeStopInfo, mCarInfoDateIndex, time);
			} catch (Exception e) {}
		}
	};
	
	
	/**
	 * v must sit directly in the title row, since its parent is used to find all three date
	 * buttons. Times are reloaded only when the stop adapter reports a selected row of index 0 or
	 * more.
	 */
	public void pressStopScheduleDate(View v,int dateIndex){
		try {
			mCarInfoDateIndex=dateIndex;
			View mCustomTitle=(View)v.getParent();
			showStopScheduleDateButton(mCustomTitle);
			mClickedPlateNumDate=getDate();
			
			if (adaptorStopList.getSelectedIndex()>=0)
			new loadStopArrivalTimeTask(mClickedPlateNumRouteId,mClickedStopArrivalTimeStopInfo.stopId,mClickedPlateNumDate).execute();
			
			} catch (Exception e) {
		}
	}
	
	View.OnClickListener clickStopScheduleToday=new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			pressStopScheduleDate(v, 0);
		}
	};
	View.OnClickListener clickStopScheduleYesterday=new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			pressStopScheduleDate(v, 1);
		}
	};
	
	
	/**
	 * Shows list in a dialog with a custom title; the dialog is stored in dialogDateList so the
	 * click handler and a tap on the title can close it.
	 */
	public void showDateList(String title,final ArrayList<String> list,final AdapterView.OnItemClickListener clickFunction ){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			AdaptorStopScheduleChoiceOne adaptorDateList=new AdaptorStopScheduleChoiceOne(activity, mContext, list,mLanguage);
			adaptorDateList.setLarger(true);
			View timeArrivalList=activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			builder.setView(timeArrivalList);
			ListView lvStopScheduleArrivalTimeList;
			lvStopScheduleArrivalTimeList=(ListView) timeArrivalList.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lvStopScheduleArrivalTimeList.setAdapter(adaptorDateList);
			lvStopScheduleArrivalTimeList.setOnItemClickListener(clickFunction);
			// 可自訂 title
			View mCustomTitle=activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout layout=(LinearLayout)mCustomTitle.findViewById(R.id.layoutCustomDialogTitle);
			layout.setBackgroundColor(Config.getTitleColor(mContext));
			final TextView tvRefreshTitle = (TextView) mCustomTitle.findViewById(R.id.tvCustomTitle);			
			tvRefreshTitle.setText(title);
			
			
			builder.setCustomTitle(mCustomTitle);
			dialogDateList = builder.show();
			
			tvRefreshTitle.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					dialogDateList.dismiss();
				}
			});
		} catch (Exception e) {
		}	 
	}
	
	/**
	 * Builds Config.carLogHistoryDays entries where position i means i days back, e.g. "03-05
	 * (Tue)"; clickMoreStopLogDate relies on this to use the position as the day index.
	 */
	public void showMoreCarLog(AdapterView.OnItemClickListener clickFunction){
		try {
			ArrayList<String> date=new ArrayList<String>();
			for (int i=0;i<Config.carLogHistoryDays;i++){
				String dateMD=getDate(i);
				String weekday=getWeekday(i);
				date.add(dateMD+" ("+weekday+")");
			}
			showDateList(Translation.translation(mLanguage, "請選一個日期", "Select a date"), date,clickFunction);		
		} catch (Exception e) {
		}
	}

	AdapterView.OnItemClickListener clickMoreStopLogDate = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if (dialogDateList!=null){
				dialogDateList.dismiss();
			}
			// The saved "More.." button stands in for v, so its parent is the title row that gets
			// recoloured.
			pressStopScheduleDate(mBtnStopScheduleView, position);
		}
	};
	View.OnClickListener clickStopSchedulePreYesterday=new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Saved before the list opens, as the list's click handler has no access to this
			// button.
			mBtnStopScheduleView=v;
			showMoreCarLog(clickMoreStopLogDate);
		}
	};
	
	View.OnClickListener clickShowSchedule=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				OnStopSchedule os = new OnStopSchedule(activity,mContext,mLanguage);						
				os.bShowMapButton=false;
				os.bShowBusSchedule=true;
				// The day index becomes a negative millisecond offset of whole days, e.g. index 1
				// gives -86400000.
				os.setCarInfoScheduleDate(AdaptorBusStop.getToday(mCarInfoDateIndex*86400000*-1));
				os.setShowDvLog(false);
		    	os.viewStopSchedule(mClickedStopArrivalTimeStopInfo);
			} catch (Exception e) {}
		}
	};
	

}
