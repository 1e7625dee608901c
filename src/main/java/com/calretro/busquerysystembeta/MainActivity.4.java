package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystembeta.gps.GPSTracker;
import com.calretro.busquerysystembeta.nearby.NearbyActivity;
import com.calretro.busquerysystembeta.nearby.NearbyTypes;
import com.calretro.busquerysystembeta.recentinfo.FavoriteStop;
import com.calretro.busquerysystembeta.recentinfo.MaskedRouteId;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.ump.ConsentInformation;
import java.util.ArrayList;

public class MainActivity extends Activity implements OnMapsSdkInitializedCallback {
	private GPSTracker gps = null;
	private boolean gpsInitialized = false;
	private String mLanguage="Zh_tw";
	static public double longitude = 0;
	static public double latitude = 0;
	private MainFavoriteStop mainFavoriteStop = null;
	LinearLayout llFavoriteStop = null;
	
	static Activity activity = null;
	static Context context = null;
	private static Menu mMenu;
	
	//skip the first onResume, which directly follows onCreate
	private boolean onCreateFlag = true;

	public void showPrivacyPolicyMenu(Menu menu) {
		try {
			MenuItem itemList = menu.findItem(R.id.mainmenu_itemlist);
			int order;
			if (itemList != null) {
				order = itemList.getOrder();
			}
			else {
				order = -1;
			}
			//place the item just before the item list, or at order 81 when the list is missing
			int privacyOrder = order != -1 ? order - 1 : 81;
			MenuItem privacyItem = menu.findItem(R.id.mainmenu_privacypolicy);
			if (privacyItem != null) {
				privacyItem.setVisible(false);
			}
			MenuItem newItem = menu.add(0, 9990, privacyOrder, Translation.translation(mLanguage, "\u96b1\u79c1\u6b0a\n\u653f\u7b56", "Privacy\nPolicy"));
			if (newItem != null) {
				newItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		catch (Exception e) {
		}
	}

	public static void showAppUsageMenu(String language) {
		try {
			Menu menu = MainActivity.mMenu;
			if (menu == null) {
				return;
			}
			MenuItem itemList = menu.findItem(R.id.mainmenu_itemlist);
			if (itemList != null) {
				String cityId = Config.cityId.get(0);
				SubMenu subMenu = itemList.getSubMenu();
				MenuItem usageItem = subMenu.findItem(9993);
				if (!cityId.equals("twn") && !cityId.equals("any") && !RouteStopActivity.isTaiwanCity(cityId)) {
					String recentMode = RecentFilterNearStopHint.readRecentMode(73);
					if (recentMode != null && !recentMode.isEmpty() && recentMode.contains(cityId)) {
						if (usageItem == null) {
							subMenu.add(0, 9993, 128, Translation.translation(language, "App\u529f\u80fd\u8207\u4f7f\u7528\u65b9\u6cd5", "App Func. & Usage"));
						}
						else {
							usageItem.setVisible(true);
						}
					}
					else if (usageItem != null) {
						usageItem.setVisible(false);
					}
				}
				else if (usageItem == null) {
					subMenu.add(0, 9993, 128, Translation.translation(language, "App\u529f\u80fd\u8207\u4f7f\u7528\u65b9\u6cd5", "App Func. & Usage"));
				}
				else {
					usageItem.setVisible(true);
				}
			}
		}
		catch (Exception e) {
		}
	}

	public void showMenuMapMode(Menu menu) {
		try {
			MenuItem item = menu.findItem(R.id.mainmenu_favoritestopservice);
			if (item != null) {
				if (mLanguage.equals("En")) {
					item.setTitle("Stop\nMap");
				}
				else {
					item.setTitle("\u7ad9\u724c\n\u5730\u5716");
				}
				if (item != null) {
					item.setVisible(false);
				}
			}
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		//the first onResume comes right after onCreate, nothing to refresh yet
		if(onCreateFlag){
			onCreateFlag = false;
			return;
		}

		try{
			if (Config.bReDownloadDBCompleted && Config.bDirectlyReloadDB) {
				new DownloadNewDBTask(99).execute();
			} else {
				doResumeAction();
			}
		}
		catch (Exception e) {
		}

	}
	
	public void doResumeAction(){
		try{
			if(mainFavoriteStop!=null){
				//after delete favorite stop from other activity, return to mainActivity
				//then reload favorite stop
				mainFavoriteStop.reLoadFavoriteStop();
				if (mainFavoriteStop.bHasFavoriteStop()) {
					llFavoriteStop.setVisibility(View.VISIBLE);	
				}
				else {
					llFavoriteStop.setVisibility(View.GONE);
				}
				
				ListView lv = null;
				if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any")){
					lv = (ListView) findViewById(R.id.lvMainScreenRouteFavoriteStop);
				}
				else {
					lv = (ListView) findViewById(R.id.lvMainScreenFavoriteStop);
				}
				Config.downloadEstimateTime.resumeDownload();
				mainFavoriteStop.startDownloadFavoriteStop(lv, latitude, longitude);
			}
		    showMainScreen();
		    changeMenuIcon();
		    updateUI();
		    setupSubFunction();
		    Config.resetfile();
		    
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		try{
			if(mainFavoriteStop!=null){
				mainFavoriteStop.stopDownloadFavoriteStop();
				Config.downloadEstimateTime.pauseDownload();
				Config.downloadEstimateTime.clearDownloadQueue();
			}
		}
		catch (Exception e){
		}		
	}
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(Translation.translation("常用站牌"));
		menu.setHeaderIcon(R.drawable.favoriteempty48);
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    if (v.getId() == R.id.lvMainScreenFavoriteStop || v.getId() == R.id.lvMainScreenRouteFavoriteStop) {
	      MenuInflater inflater = getMenuInflater();
		    if(mLanguage.equals("En")){
		    	inflater.inflate(R.menu.favoritestopitemmenuen,menu);
		    }
		    else{
		    	inflater.inflate(R.menu.favoritestopitemmenu,menu);
		    }
	      
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  switch(item.getItemId()) {
	    case R.id.favoritestopitemmenu_dontshow: 
	    	if(mainFavoriteStop == null) return true;
	    	dontshowfavoritestoponmain();
	    	return true;
	    case R.id.favoritestopitemmenu_remove:
	    	if(mainFavoriteStop == null) return true;
	    	mainFavoriteStop.removeFavoriteStop(info.position);
	    	return true;
	  }
	  return super.onContextItemSelected(item);
	}
	
	private ConsentInformation consentInformation;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
	    changeMainMenu(menu);
	    
	    try{
	    	showMenuMapMode(menu);
	    }
	    catch (Exception e){
	    }

		changeMenuIcon();
		setMaskedRouteIdMenuItemCheck();
  		setMGropuMenuItemCheck();
  		showColorThemeAlertMessage(context, activity, mLanguage, false);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.mainmenu_exit:
			askForRating();
			return true;
		case 9995:
			if (FavoriteStop.getFavoriteStopWidgetExist(this)) {
				showUninstallWidgetMessage(context, activity, mLanguage);
			}
			else {
				installWidget(context, activity, mLanguage);
			}
			return true;
		case 9999:
			showConsentForm();
			return true;
		case R.id.mainmenu_setting:
			Intent intent_setting = new Intent(getContext(), SettingActivity.class);
			intent_setting.putExtra("Language", mLanguage);
			startActivity(intent_setting);
			return true;
		case 9990:
		case R.id.mainmenu_privacypolicy:
			showPrivacyPolicy(context, getTitleString(), mLanguage);
			return true;
		case R.id.mainmenu_languageswitch:
			if (mLanguage.equals("En")) {
				mLanguage = "Zh_tw";
			} else {
				mLanguage = "En";
			}
			changeLanguage();
			return true;
		case R.id.mainmenu_copyright:
			showCopyright(context, mLanguage);
			return true;
		case R.id.mainmenu_favoritestopservice:
			doClickJob(4);
			return true;
		case R.id.mainmenu_nearbysight:
			reGetGPS();
			ShowDetailInfo.showLocationRoute(activity, context, mLanguage, "", latitude, longitude, null, null);
			return true;
		case R.id.mainmenu_nearbyubike:
			reGetGPS();
			ShowDetailInfo.showNearbyBikeInfo(context, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), latitude, longitude);
			return true;
		case R.id.mainmenu_nearbyparkinglot:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.parkingLotIndex], 3000);
			return true;
		case R.id.mainmenu_nearbypoi:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.poiIndex], 2000);
			return true;
		case R.id.mainmenu_nearbysubway:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.subwayIndex], 2000);
			return true;
		case R.id.mainmenu_nearbytraffic:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.trafficIndex], 2000);
			return true;
		case R.id.mainmenu_nearbyhighway:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.highwayIndex], 7000);
			return true;
		case R.id.mainmenu_air:
			doClickTrainScheduleJob(Config.airlineId);
			return true;
		case R.id.mainmenu_trainschedule:
			doClickTrainScheduleJob("TRA");
			return true;
		case R.id.mainmenu_trainschedulethsr:
			doClickTrainScheduleJob("THSR");
			return true;
		case R.id.mainmenu_maskrouteiddubl:
		case R.id.mainmenu_maskrouteidirel:
			setMaskedRouteIdMenuItemChecked(item);
			new WaitForDBInitialTask(-1, true).execute("ok");
			return true;
		case 9993:
			showUsage();
			return true;
		}
		changeConfigFile(item);
		return true;
	}

	public void setMaskedRouteIdMenuItemCheck() {
		try {
			SubMenu mSubMenu = mMenu.findItem(R.id.mainmenu_itemlist).getSubMenu();
			ArrayList<String> contentList = MaskedRouteId.readFile();
			MenuItem item1 = mSubMenu.findItem(R.id.mainmenu_maskrouteiddubl);
			if (item1 != null) {
				item1.setVisible(false);
				if (contentList.contains("ireDUBL")) {
					item1.setChecked(false);
				}
				else {
					item1.setChecked(true);
				}
			}
			
			MenuItem item2 = mSubMenu.findItem(R.id.mainmenu_maskrouteidirel);
			if (item2 != null) {
				item2.setVisible(false);
				if (contentList.contains("ireIREL")) {
					item2.setChecked(false);
				}
				else {
					item2.setChecked(true);
				}
			}
		}
		catch (Exception e) {
		}
	}
    
	public void setMaskedRouteIdMenuItemChecked(MenuItem item) {
		try{
			if (item.isChecked()){
				item.setChecked(false);
				switch (item.getItemId()){
				case R.id.mainmenu_maskrouteiddubl:
					MaskedRouteId.add("ireDUBL");
					break;
				case R.id.mainmenu_maskrouteidirel:
					MaskedRouteId.add("ireIREL");
					break;
				}
			}
			else {
				item.setChecked(true);
				switch (item.getItemId()){
				case R.id.mainmenu_maskrouteiddubl:
					MaskedRouteId.remove("ireDUBL");
					break;
				case R.id.mainmenu_maskrouteidirel:
					MaskedRouteId.remove("ireIREL");
					break;
				}
			}
		}
		catch (Exception e) {
		}
	}
	
    @Override
    public void onBackPressed(){
		askForRating();
    }
    
	public void doClickJob(int jobIndex) {
		try {
			if (consentInformation == null) {
				return;
			}
			else if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
				return;
			}
		}
		catch (Exception e) {
		}
		
		try {
			if (barProgressDialog != null && barProgressDialog.isShowing()) {
				barProgressDialog.dismiss();
			}
		}
		catch (Exception e) {
		}
		
		if (!ReadBusInfoDB.isInitialized() || !ShowEventAndMotcSourceType.bInitialized || !isGPSInitialized()) {
			new WaitForDBInitialTask(jobIndex, false).execute("ok");
			return;
		}
		
		gpsInitialized = true;
		if (Config.getDBDiffStatus() || Config.forceUpdateDBSync || (Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)))) {
			checkAndDownloadNewDBTaskSync(jobIndex);
		} else {
			checkAndDownloadNewDB();
			doClickJobInside(jobIndex);
		}
	}

	public void doClickJobInside(int jobIndex) {
		if(ShowEventAndMotcSourceType.bSourceTypeInitialized) {
			doClickJobInsideInside(jobIndex);
		}
		else {
			(new RetryDownloadSourceTypeTask(jobIndex)).execute("0");
		}
	}
	
	private class RetryDownloadSourceTypeTask extends AsyncTask<String, Void, Boolean> {
		int mType = 0;
		public RetryDownloadSourceTypeTask(int type){
			mType = type;
		}
		@Override
		protected Boolean doInBackground(String... params) {
			ShowEventAndMotcSourceType.getRouteSourceType(MainActivity.context);
			return true;
		}
			
		@Override
		protected void onPostExecute(Boolean result) {
			doClickJobInsideInside(mType);
		}
	}
	
	ProgressDialog barProgressDialog;

	public void clickSpeech() {
		try {
			Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
			intent.putExtra("android.speech.extra.LANGUAGE_PREFERENCE", "zh-tw");
			intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "web_search");
			intent.putExtra("android.speech.extra.MAX_RESULTS", 3);
			intent.putExtra("android.speech.extra.PROMPT", "\u8acb\u554f\u4f60\u8981\u67e5\u4ec0\u9ebc\u516c\u8eca\u8cc7\u8a0a\n(\u4f8b\u5982: \u5230\u58eb\u6797\u7684\u516c\u8eca)");
			startActivityForResult(intent, 1);
		}
		catch (ActivityNotFoundException e) {
			ToastCompat.makeText(getApplicationContext(), "Recognizer not present", Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) {
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

    public boolean isGPSInitialized() {
    	try {
	    	if ((gps != null) && (!gpsInitialized)) {
				if (gps.isReady()) {
					return true;
				}
				else
				{
					return false;
				}
	    	}
	    	else {
	    		return true;
	    	}
    	}
    	catch (Exception e){
    		return true;
    	}
    }
    
    public String getTitleString() {
    	if(mLanguage.equals("En")) {
    		return getResources().getString(R.string.languagetitleen);
    	}
		else {
			return getResources().getString(R.string.languagetitlezh);
		}
    }
    
    public void appExit() {
        // shutdown GPS
        if(gps!=null){
        	gps.stopUsingGPS();
        }
        postInitialVariable();
		moveTaskToBack(true);
    }
    
    @Override
    public void 	onDestroy  ( )   {
        super.onDestroy();
        try{
        	Config.downloadEstimateTime.terminateScheduledDownloadThread();
        }
        catch (Exception e){
        }

        ShowEventAndMotcSourceType.logout();
        appExit();
    } 
    
	public void nearbySight(String _query, int radius) {
		if(Config.bEnableNearbyAttraction(0)!=true) {
	       	ToastCompat.makeText(context, Translation.translation(mLanguage, "不支援此項功能", "Function not Supported"), Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent(context, NearbyActivity.class);
		intent.putExtra("lagitude", latitude);
		intent.putExtra("logitude", longitude);
		intent.putExtra("Language", mLanguage);
		intent.putExtra("MyLocation", true);
		if(_query!=null){
			intent.putExtra("query", _query);
		}
		intent.putExtra("RADIUS", radius);
		context.startActivity(intent);
	}
}
