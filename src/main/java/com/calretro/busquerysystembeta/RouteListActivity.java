/*
 * Shows the stops passed in the "StopInfoList" intent extra, queues them for arrival-time download
 * and keeps the list refreshed. onCreate reads the extras, builds the adapter, schedules a
 * one-shot ad load and starts two timers. One timer refreshes the list and resets the countdown
 * every Config.RefreshTime seconds; the other ticks every second to update the countdown text and
 * refreshes early while downloads are still incomplete. Both timers post to Handlers so list and
 * view updates run on the UI thread, and onDestroy cancels them.
 */
package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.ArrivalTimeDownloader;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystembeta.adaptor.AdaptorRouteList;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RouteListActivity  extends Activity {
	
	 public Context mContext ;
	 public Activity mActivity;
	 ListView listView;
	 public String mLanguage= "Zh_tw";
	 public String mRouteId;
	 Button btnRouteStopToDeparture;
	 Button btnRouteStopToDestination;
	 Timer timer1 = null;
	 Timer timer2 = null;
	 int mGoBack =0;
	 public String mQuery;
	 public double lag;
	 public double log;
	 public final int IPAGE = 12;
	 public ArrayList<String> stopLocationId;
	 AdaptorRouteList adapterRouteList;
	/**
	 * Seconds left until the next scheduled refresh, shown in the countdown text; decremented once
	 * per second down to 0 and reset to Config.RefreshTime after each scheduled refresh.
	 */
	int refreshTimer;
	ArrayList<StopInfo> mStopInfoList = null;
	/**
	 * Lets the per-second handler force exactly one refresh after downloads are complete, so the
	 * final data is shown once without refreshing every second.
	 */
	boolean bFirstTime = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_info);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this))) ;
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
    	getActionBar().setDisplayHomeAsUpEnabled(true); 
    	mContext=this;
    	mActivity=this;
		listView =  (ListView) findViewById(R.id.lvShowInfoDetaiInfo);
		Intent intent = getIntent();
		// May be null if the extra is missing; showRouteList then displays an empty list, but this
		// field itself stays null.
		mStopInfoList = (ArrayList<StopInfo>) intent.getSerializableExtra("StopInfoList");
		bFirstTime = true;
		// Routes are queued before the timers start, so the completion checks in refreshMsgHandler
		// look at a download that is already under way.
		Config.downloadEstimateTime.addRouteIdToQueue(mStopInfoList);
		lag= intent.getDoubleExtra("Lagitude", 0);
		log= intent.getDoubleExtra("Logitude", 0);
		mLanguage =intent.getStringExtra("Language");
		if (mLanguage == null) mLanguage ="Zh_tw";
		
		mQuery = intent.getStringExtra("Query");
		if (mQuery != null)
			getActionBar().setTitle(mQuery) ;
		setupTimerShowADS();
		showRouteList(mStopInfoList, lag,log,false);
		setupRefreshTimer();
	 }
	
	@Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first
        // Only the download is paused here; the two timers keep running while the activity is
        // hidden.
        if (Config.downloadEstimateTime != null) 
    		Config.downloadEstimateTime.pauseDownload();
    }
	@Override
	public void onResume() {
		super.onResume();
		if (Config.downloadEstimateTime != null) 
    		Config.downloadEstimateTime.resumeDownload();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.routelistmenu, menu);
		return true;
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        switch ( id)
        {
          case android.R.id.home:
        	  finish();	
        	  return true;
          case R.id.routelistmenu_map:
        	  clickMap();
        	  return true;
        } 
        // Unhandled menu items are still reported as consumed.
        return true;
    }
	
	 public void clickMap(){
			// A null result from reformQueryForDirectionMap means no map is opened.
			String r = ShowDetailInfo.reformQueryForDirectionMap(mQuery);
			if (r != null)
					ShowDetailInfo.showLocationRoute(mActivity, mContext, mLanguage, "",lag,log, null, null, r);					
	 }
	 
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		cancelTimer();
	}

	
	/**
	 * With bReload false a new adapter is created and attached; with true the existing adapter
	 * gets the new data, so a reload needs an earlier non-reload call, which onCreate makes.
	 */
	public void showRouteList(ArrayList<StopInfo> stopInfos, double mlatitude,double mlog,boolean bReload)
	{
			if (stopInfos == null) stopInfos = new ArrayList<StopInfo>();
			
			if (bReload == false)
			{
				adapterRouteList=new AdaptorRouteList(mContext, mActivity, stopInfos,mLanguage);
				listView.setAdapter(adapterRouteList);
			}
			else
			{
				adapterRouteList.setData(stopInfos);
				adapterRouteList.notifyDataSetChanged();
			}
			listView.setOnItemClickListener(lvclickRouteList);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setItemsCanFocus(true);
	}
	
	
	AdapterView.OnItemClickListener  lvclickRouteList=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> a, View v, int index, long id) {
				StopInfo s = (StopInfo)a.getItemAtPosition(index);
				// goBack is stored as text; a non-numeric value makes parseInt throw and no
				// activity is started.
				showRouteStopActivity(mContext ,s.routeId ,s.lat(), s.log() ,Integer.parseInt(s.goBack));
		}
	}; 
	
    public void showRouteStopActivity(Context mContext,String route,double mLantituge,double mLongitude,int maxp){
    	Intent intent=new Intent(mContext, RouteStopActivity.class);
		intent.putExtra("GoBack", maxp);
		intent.putExtra("RouteID", route);
		intent.putExtra("Lagitude",mLantituge);
		intent.putExtra("Logitude",mLongitude);
    	intent.putExtra("Language", mLanguage);
		mContext.startActivity(intent);
    }
    
	/**
	 * A cancelled Timer cannot be rescheduled, so restarting the refresh cycle needs
	 * setupRefreshTimer, which creates new Timer objects.
	 */
	public void cancelTimer()
	{
		refreshTimer = Config.RefreshTime;
		if (timer1 != null)
		{
			timer1.cancel();
		}
			
		if (timer2 != null)
		{
			timer2.cancel();
		}
	}
	
	public class timerRefresh extends TimerTask{
		@Override
		public void run() {
			// TimerTask runs on the Timer's background thread, so the work is posted to a Handler
			// created with the activity on the UI thread.
			refreshHandler.obtainMessage(1).sendToTarget();
		}
		}
	
	public Handler refreshMsgHandler = new Handler() {
		public void handleMessage(Message msg) {	
			try
			{
				TextView tv = (TextView) findViewById(R.id.tvShowInfoUpdateMsg);
				tv.setText(Translation.translation("離下次資料更新")+" " +refreshTimer+Translation.translation("秒"));	
				// With RefreshTime 30 the text reads 30, 29, … and then stays at 0 until
				// refreshHandler resets it.
				if (refreshTimer > 0) refreshTimer--;
				// These cities check download completion against this stop list
				if (ArrivalTimeDownloader.isLOSGroupCity(Config.cityId.get(0)) ||
						Config.cityId.get(0).equals("ptl") ||
						Config.cityId.get(0).equals("sin") ||
						ArrivalTimeDownloader.isNYCGroupCity(Config.cityId.get(0)) ||
						Config.cityId.get(0).equals("bru") ||
						DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) ||
						DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||
						Config.cityId.get(0).equals("bar") ||
						Config.cityId.get(0).equals("ire") ||
						Config.cityId.get(0).equals("wil")
						)
				{
					// Until the download for these stops is complete, the list is refreshed on
					// every one-second tick; after completion, bFirstTime allows one last refresh.
					if (Config.getDownloadComplete(mStopInfoList) == false)
					{
						refresh();
					}
					else
					{
						if (bFirstTime == true)
						{
							refresh();
							bFirstTime=false;
						}
					}
				}
				else
				{
					// Other cities use the completion check without the stop list; the same
					// refresh-until-complete and one-extra-refresh logic applies.
					if (Config.getDownloadComplete() == false)
					{
						refresh();
					}
					else
					{
						if (bFirstTime == true)
						{
							refresh();
							bFirstTime=false;
						}
					}
				}
			}
			catch(Exception e)
			{
				
			}
		}
	};
	
	public Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {	
			refresh();
			// The countdown is reset only after the scheduled refresh, so the displayed seconds
			// line up with timer1's period.
			refreshTimer=Config.RefreshTime;	
		}
	};
	
	public class timerUpdateMsg extends TimerTask{
		@Override
		public void run() {
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
		}
	
	
	public void setupRefreshTimer()
	{
		refreshTimer=Config.RefreshTime;
		timer1 = new Timer();
		// Delays are in milliseconds, so the first refresh comes RefreshTime seconds after start;
		// a RefreshTime of 0 or less makes schedule throw IllegalArgumentException.
		timer1.schedule(new timerRefresh(), refreshTimer*1000, refreshTimer*1000);
		timer2 = new Timer();
		// The countdown tick starts one second after creation and repeats every second.
		timer2.schedule(new timerUpdateMsg(), 1000,1000);
	}
	
	public void refresh()
	{
		try
		{
			// The same mStopInfoList object is passed back to showRouteList with bReload true, so
			// the existing adapter is reused.
			Util.refreshArrivalTime(mStopInfoList);
			showRouteList(mStopInfoList, lag,log,true);
		}
		catch(Exception e)
		{
			
		}
		
	}

	public void setupTimerShowADS()
	{
		Timer timer5 = new Timer();
		// One-shot task after 50 ms; timerAds switches to the UI thread because showADS touches
		// views.
		timer5.schedule(new timerAds(), 50);
	}
	
	public class timerAds extends TimerTask {
	    public void run() {
	        runOnUiThread(new Runnable() {
	            public void run() {
	            	showADS();
	            }
	        });
	    }
	}
	
	public void showADS()
    {
    	try{ShowDetailInfo.adjustLayoutHeightForAds(this, this,(LinearLayout) findViewById(R.id.llAdviewText) ); }catch(Exception e){}
		// Ads are hidden if the page setting, the "showads" string resource or the global flag
		// disables them; they load only when all three allow it.
		if (Config.isShowADS(IPAGE)==false || getResources().getString(R.string.showads).equals("1")==false || Config.SHOWADS ==false )
		{
			try{(( RelativeLayout) findViewById(R.id.rlAdviewText)).setVisibility(View.GONE); }catch(Exception e){}
			(( AdView) findViewById(R.id.adView)).setVisibility(View.GONE);
		}
		else
		{
			((AdView) findViewById(R.id.adView)).loadAd(Config.getAdquest());
    	}
    }
}
