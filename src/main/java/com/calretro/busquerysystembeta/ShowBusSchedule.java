/*
 * Opens bus and rail schedules, detailed schedules and route maps for a route id, choosing the
 * data source and the screen by the id's prefix. Public entry points either start an AsyncTask or
 * build an intent directly. Each task fetches a string through BusQueryFacade,
 * DownloadEstimateTime or Cc in the background and passes it to a show method in onPostExecute on
 * the UI thread. The show methods wrap the fetched HTML in style and script text read from raw
 * resources, then launch BusScheduleActivity with the ROUTEID, RouteName, address, query and
 * Language extras, or open a URL in Chrome. The tasks share the barProgressDialog field, and
 * showBusSchedule reads the route name and title that the five-argument showRouteSchedule stored
 * earlier.
 */
package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.util.FileUtil;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Holds per-call state in fields, so one instance serves one request flow at a time; a later call
 * overwrites the route name, title and progress dialog that an earlier task's callback still
 * reads.
 */
public class ShowBusSchedule {
	Context mContext;
	Activity mActivity;
	/**
	 * When true, showRouteSchedule and showBusSchedule start the schedule screen with
	 * startActivity; when false, they use startActivityForResult with request code 105. The
	 * constructor sets it false and setNoActivityResult changes it.
	 */
	boolean noActivityResult;
	/**
	 * Set by loadDetailBusSchedule and read later by showDetailBusSchedule, both for the address
	 * extra and to choose whether the detail screen returns a result.
	 */
	boolean mReturnResultForViewSchedule;
	/**
	 * When set, showHkBusSchedule refreshes this activity in place instead of launching a new
	 * screen.
	 */
	BusScheduleActivity mBusScheduleActivity = null;
	/**
	 * Every task's onPreExecute overwrites this field and every onPostExecute dismisses whatever
	 * dialog it currently holds, so overlapping tasks can dismiss each other's dialog.
	 */
	ProgressDialog barProgressDialog;
	
	/**
	 * The five-argument showRouteSchedule fills the route id, name and title; showBusSchedule
	 * reads the name and title afterwards. mLanguage selects translated text and the language of
	 * some map pages.
	 */
	String mRouteId,mRouteName,stopScheduleTitle,mLanguage;
	int mGoBack;
	public ShowBusSchedule(Activity activity,Context context,String language){
		mActivity = activity;
		mContext = context;
		mLanguage = language;
		noActivityResult = false;
		mReturnResultForViewSchedule = false;
	}
	
	public void setBusScheduleActivity(BusScheduleActivity busScheduleActivity){
		mBusScheduleActivity = busScheduleActivity;
	}
	/**
	 * When Config says the route's schedule URL comes from the server, the URL is fetched in the
	 * background and the task re-enters the five-argument overload with it. Otherwise the overload
	 * gets null, which reaches the built-in sources unless the id starts with "hk".
	 */
	public void showRouteSchedule(String routeId,String routeName,int goBack,String scheduleTitle){
		if(Config.isRouteScheduleUrlFromServer(routeId)){
			new downloadUrlTask(routeId, routeName, goBack, scheduleTitle).execute();
		}else{
			showRouteSchedule(routeId,routeName,goBack,scheduleTitle,null);
		}
	}
	/**
	 * Tries the sources in order: "hk" ids load the Hong Kong schedule, then a server string is
	 * used, and anything else, including any exception, goes to the built-in sources chosen by
	 * prefix.
	 */
	public void showRouteSchedule(String routeId,String routeName,int goBack,String scheduleTitle,String strURL){
		mRouteId = routeId;
		mRouteName = routeName;
		mGoBack = goBack;
		stopScheduleTitle = scheduleTitle;
		boolean bShowDefault = false;
		try{
			// "hk" ids take this branch even when a server URL was fetched.
			if(mRouteId.startsWith("hk")){
				showHkBusScheduleFromHost(mRouteId);
			}else if(Config.isRouteScheduleUrlFromServer(mRouteId) && strURL!=null && (strURL!=null && !strURL.isEmpty())){
				// The server string is "@@@"-separated. "url@@@<link>" opens the link in Chrome,
				// and "<address>@@@<content>" sends the address and the content as the query
				// extra. A string with no "@@@" throws on array[1], and the catch below falls back
				// to the built-in sources.
				String[] array = strURL.split("@@@");
				if(array[0].equals("url")){
					//Open the link in Chrome.
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(array[1]));
						// setPackage limits the intent to Chrome; if Chrome can't handle it,
						// startActivity throws, the empty catch absorbs the exception, and nothing
						// opens.
						intent.setPackage("com.android.chrome");
						mActivity.startActivity(intent);
					}catch(Exception ex){}
				}else{
					Intent intent  = new Intent(mContext,BusScheduleActivity.class);
					intent.putExtra("ROUTEID",mRouteId);
					intent.putExtra("RouteName",mRouteName);
					intent.putExtra("address",array[0]);
					intent.putExtra("query",array[1]);
					intent.putExtra("Language", mLanguage);
					intent.putExtra("querytype",scheduleTitle);
					if(noActivityResult)
						mActivity.startActivity(intent);
					else
						mActivity.startActivityForResult(intent, 105);
				}
			}else{
				// A null or empty server string selects the built-in sources.
				bShowDefault = true;
			}
		}catch(Exception ex){
			// Any failure above falls back to the built-in schedule sources.
			bShowDefault = true;
		}
		// The four rail prefixes kmr, tam, klr and tcr open fixed timetable pages in Chrome, the
		// listed bus prefixes download the schedule, and any other prefix does nothing.
		if(bShowDefault){
			try{
				if(mRouteId!=null && mRouteId.startsWith("kmr")){
					// The URL is the prefix returned by BusQueryFacade.dec(1) followed by a fixed
					// host and path; the same pattern builds every fixed URL below.
					String strUrl = BusQueryFacade.dec(1)+"www.krtc.com.tw/Guide/timetable";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
					//Open the link in Chrome.
					try{
						intent.setPackage("com.android.chrome");
						mActivity.startActivity(intent);
					}catch(Exception ex){}
				}else if(mRouteId!=null && mRouteId.startsWith("tam")){
					String strUrl = BusQueryFacade.dec(1)+"www.tymetro.com.tw/tymetro-new/tw/_pages/travel-guide/timetable-search.php";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
					//Open the link in Chrome.
					try{
						intent.setPackage("com.android.chrome");
						mActivity.startActivity(intent);
					}catch(Exception ex){}
				}else if(mRouteId!=null && mRouteId.startsWith("klr")){
					String strUrl = BusQueryFacade.dec(1)+"www.krtc.com.tw/KLRT/timetable";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
					//Open the link in Chrome.
					try{
						intent.setPackage("com.android.chrome");
						mActivity.startActivity(intent);
					}catch(Exception ex){}
				}else if(mRouteId!=null && mRouteId.startsWith("tcr")){
					String strUrl = BusQueryFacade.dec(1)+"www.tmrt.com.tw/metro-life/ride-time-and-fare";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
					//Open the link in Chrome.
					try{
						intent.setPackage("com.android.chrome");
						mActivity.startActivity(intent);
					}catch(Exception ex){}
				}else if(mRouteId!=null && (mRouteId.startsWith("tpe")||
						mRouteId.startsWith("ntp")||
						mRouteId.startsWith("kee")||
						mRouteId.startsWith("htp")||
						mRouteId.startsWith("int")||
						mRouteId.startsWith("tao")||
						mRouteId.startsWith("tan")||
						mRouteId.startsWith("tch")||
						mRouteId.startsWith("hsc")||
						mRouteId.startsWith("hsn")||
						mRouteId.startsWith("mia")||
						mRouteId.startsWith("chc")||
						mRouteId.startsWith("nan")||
						mRouteId.startsWith("cyi")||
						mRouteId.startsWith("yun")||
						mRouteId.startsWith("cyc")||
						mRouteId.startsWith("pin")||
						mRouteId.startsWith("hua")||
						mRouteId.startsWith("tai")||
						mRouteId.startsWith("yil")||
						mRouteId.startsWith("ksn")||
						mRouteId.startsWith("lon")||
						mRouteId.startsWith("kin")||
						mRouteId.startsWith("len"))
						){
					// Passes the direction as a string because DownLoadBusScheduleTask compares it
					// with "0".
					new DownLoadBusScheduleTask(
							mRouteId,
							mRouteName,
							""+mGoBack).execute();
				}
			}catch(Exception ecx){}
		}
	}
	/**
	 * Fetches the server string without a progress dialog and hands it, possibly null, back to the
	 * five-argument showRouteSchedule, which checks it for null and emptiness.
	 */
	private class downloadUrlTask extends AsyncTask<Void, Void, String>{
		String mRouteId;
		String mRouteName;
		int mDirection;
		String mTitle;
		public downloadUrlTask(String routeId,String routeName,int direction,String title) {
			mRouteId = routeId;
			mRouteName = routeName;
			mDirection = direction;
			mTitle = title;
		}
		@Override
		protected void onPreExecute() {}
		@Override
		protected String doInBackground(Void... arg0) {
			return BusQueryFacade.getRouteMapOrScheduleUrl(mRouteId, mRouteName, "1");
		}
		@Override
		protected void onPostExecute(String result) {
			showRouteSchedule(mRouteId,mRouteName,mDirection,mTitle,result);
		}
	}
	/**
	 * Downloads a bus schedule for the built-in bus prefixes and shows it through showBusSchedule,
	 * or shows a translated toast when nothing comes back.
	 */
	private class DownLoadBusScheduleTask extends AsyncTask<Void, Void, String>{
		String mRouteId;
		String mRouteName;
		String mDirection;
		
		@Override
		protected void onPreExecute() {
			// Stored in the shared field so that onPostExecute can dismiss it.
			barProgressDialog = WidgetByPassActivity.getProgressBar(mContext);
		}
		
		public DownLoadBusScheduleTask(String routeId,String routeName,String direction) {
			mRouteId = routeId;
			mRouteName = routeName;
			mDirection = direction;
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			String result="";
			try{
				// For "kin" routes, the name becomes a translated prefix plus a terminal:
				// direction "0" uses the destination and any other value the departure. A null
				// RouteInfo throws here, the catch leaves result as "", and the toast path
				// follows.
				if(mRouteId.startsWith("kin")){
					RouteInfo item = ReadBusInfoDB.getRouteInfo(mRouteId);					
					if(mDirection.equals("0")){
						mRouteName = item.destination;
					}else{
						mRouteName = item.departure;
					}
					mRouteName = Translation.translation("往")+" "+mRouteName;
				}
				if(mRouteId.startsWith("htp")){
					// Appending "@@@OK" gives the url-and-info form that showBusSchedule splits on
					// "@@@".
					result = Cc.getHTPScheduleURL()+"@@@OK";
				}else{
					if(mRouteId.startsWith("tch") || mRouteId.startsWith("ksn")){
						// For "tch" and "ksn", getBusSchedule receives the literal "urlonly" in
						// place of the route name.
						mRouteName = "urlonly";
					}
					result = DownloadEstimateTime.getBusSchedule(
						mRouteId, 
						mRouteName, 
						mDirection);
				}
			}catch(Exception ex){}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try{
				// Dismisses the shared dialog only if it is still showing, and ignores any
				// exception, so the result is still handled.
				if(barProgressDialog!=null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			}catch(Exception rex){}
			try{
				if(!result.isEmpty()){
					showBusSchedule(mRouteId,result);
				}else{
					ToastCompat.makeText(mContext, Translation.translation("查無排班表"), Toast.LENGTH_SHORT).show();
				}
			}catch(Exception ex){
				
			}
		}
	}
	/**
	 * Accepts two schedule formats. For len, kin, ntp, tpe, kee and smr, the schedule is an HTML
	 * fragment wrapped in a page whose style element holds the lines of raw resource "smr" or
	 * "busst", and address stays "". For any other prefix, the string is split on "@@@": with two
	 * or more fields, the first is the address and the second the body; with one field, the whole
	 * string is the body.
	 */
	public void showBusSchedule(String routeId,String schedule){
		try{
			StringBuilder sbHtml = new StringBuilder();
			String url="";
			String info="";
			if(routeId.startsWith("len") || routeId.startsWith("kin") || routeId.startsWith("ntp") || routeId.startsWith("tpe") || routeId.startsWith("kee") ||
					routeId.startsWith("smr")){
				InputStream inputStream = null;
				if(routeId.startsWith("smr"))
					inputStream = mContext.getResources().openRawResource(
					mContext.getResources().getIdentifier(
					"smr", "raw", mContext.getPackageName()));
				else
					inputStream = mContext.getResources().openRawResource(
					mContext.getResources().getIdentifier(
					"busst", "raw", mContext.getPackageName()));
				String[] busst_data = FileUtil.readLine(inputStream);
				// If the stylesheet can't be read, the method returns and nothing opens.
				if(busst_data==null)
					return;
					
				sbHtml.append("<!DOCTYPE html><html><head><style>");
				// Lines are joined with no separator, so the raw file must not depend on line
				// breaks.
				for (int i = 0; i < busst_data.length; i++)
					sbHtml.append(busst_data[i]);
				sbHtml.append("</style></head><body>");
				sbHtml.append(schedule);
				sbHtml.append("</body></html>");
			}else{
				String[] scheduleData = schedule.split("@@@");
				if(scheduleData.length>=2){
					url = scheduleData[0];
					info = scheduleData[1];
					if(routeId.startsWith("htp") && url!=null){
						return;
					}else if(routeId.startsWith("tao")){
						if(info.contains("PDF-"))
							return;
					}
				}else{
					info = schedule;
				}
				sbHtml.append(info);
			}
			Intent intent = new Intent(mContext,BusScheduleActivity.class);
			intent.putExtra("ROUTEID", routeId);
			// For "smr" the RouteName extra is the first StopInfo found with this id as its stop
			// location id, and it is left out when none is found. For any other prefix it is
			// mRouteName from the last showRouteSchedule call.
			if(routeId!=null && routeId.startsWith("smr")){
				try{
					ArrayList<StopInfo> stopinfolist = ReadStopInfo.getStopInfoByStopLocationId(routeId);
					if(stopinfolist!=null && stopinfolist.size()>0){
						StopInfo stopinfo = stopinfolist.get(0);
						intent.putExtra("RouteName",stopinfo.name());
					}								
				}catch(Exception sex){}
			}else{
				intent.putExtra("RouteName",mRouteName);
			}
			intent.putExtra("address", url);
			intent.putExtra("query", sbHtml.toString());
			intent.putExtra("Language", mLanguage);
			// stopScheduleTitle stays null if showRouteSchedule never ran on this instance.
			intent.putExtra("querytype", stopScheduleTitle);
			if(noActivityResult)
				mActivity.startActivity(intent);
			else
				mActivity.startActivityForResult(intent, 105);
		}catch(Exception ex){}
	}
	
	public void setNoActivityResult(boolean nNoActivityResult){
		noActivityResult = nNoActivityResult;
	}
	
	/**
	 * Parses strCompressData as "<body>##<branches>@@<ref>": the "@@" split comes first, then
	 * "##". For example, "X##B@@/wiki/1" gives body X, branch list B, and ref
	 * dec(1)+"hkbus.wikia.com/wiki/1". A ref of "null" becomes empty, and a ref starting with
	 * "http" is kept as is.
	 */
	public void showHkBusSchedule(Activity activity,RouteInfo routeInfo,String strCompressData){
		try{
			String[] weburldata = strCompressData.split("@@");
			String strRefUrl = "";
			String strComeFrom = "";
			String strData = strCompressData;
			if(weburldata.length > 1){
				strData = weburldata[0];
				strRefUrl = weburldata[1];
				if(!strRefUrl.equals("null")){
					if(!strRefUrl.startsWith("http"))
						strRefUrl = BusQueryFacade.dec(1)+"hkbus.wikia.com"+strRefUrl;
				}else{
					strRefUrl = "";
				}
			}
			
			String[] comefromStr = strData.split("##");
			if(comefromStr.length > 1){
				strData = comefromStr[0];
				strComeFrom = comefromStr[1];
			}
			
			
			StringBuilder sbHtml = new StringBuilder();
			
			// A null stylesheet is replaced by one empty line, so the page is still built.
			String[] busst_data = FileUtil.readLine(activity.getResources().openRawResource(
					activity.getResources().getIdentifier("hkbus", "raw", activity.getPackageName())));
			if(busst_data==null)
				busst_data = new String[]{""};
				
			sbHtml.append("<!DOCTYPE html><html><head><style>");
			for (int i = 0; i < busst_data.length; i++)
				sbHtml.append(busst_data[i]);
			sbHtml.append("</style></head><body>");
			sbHtml.append(strData);

			// The source title depends on the prefix: hkl, hkt and hkr get one name, hkf another,
			// and all other ids the default. The attribution block is added only when a ref
			// exists.
			String strWikiaTitle = "香港巴士大典";
			if(routeInfo.routeId.startsWith("hkl") || 
			   routeInfo.routeId.startsWith("hkt") ||  
			   routeInfo.routeId.startsWith("hkr")){
				strWikiaTitle = "香港鐵路大典";
			}else if(routeInfo.routeId.startsWith("hkf")){
				strWikiaTitle = "香港渡輪大典";
			}
			if(!strRefUrl.isEmpty()){
				sbHtml.append("<br>"
							+ "引用資料來源:"
							+ "<br>● <a href=\""+strRefUrl+"\">"
							+ strWikiaTitle
							+"(" + strRefUrl + ")"
							+ "</a>"
							+ "<br>● 感謝資料來源網頁原創作者的辛勞與貢獻"
							+ "<br>● 授權條款: <a href=\""+BusQueryFacade.dec(1)+"www.wikia.com/Licensing\">共享創意CC-BY-SA 3.0</a>");
			}
			
			// The lines of raw resource "script" go at the end of the body, just before the
			// closing tags.
			String[] script_data = FileUtil.readLine(activity.getResources().openRawResource(
					activity.getResources().getIdentifier("script", "raw", activity.getPackageName())));
			if(script_data==null)
				script_data = new String[]{""};
			for (int i = 0; i < script_data.length; i++)
				sbHtml.append(script_data[i]);
			
			sbHtml.append("</body></html>");							
			
			// With a registered BusScheduleActivity, only its content and branch list are
			// refreshed. Otherwise a new screen opens without a result, and the BranchRoutes extra
			// is added only when the branch list is non-empty.
			if(mBusScheduleActivity!=null){
				mBusScheduleActivity.refreshSchedule(sbHtml.toString(),strComeFrom);
			}else{
				Intent intent = new Intent(mContext,BusScheduleActivity.class);
				intent.putExtra("ROUTEID", routeInfo.routeId);
				// Builds RouteName from the company name and route name, joined by
				// language-dependent text from Translation.
				intent.putExtra("RouteName",routeInfo.companyName
												+Translation.translation(mLanguage,""," Route ")
												+routeInfo.name
												+Translation.translation(mLanguage,"號線",""));
				intent.putExtra("address", "");
				intent.putExtra("query", sbHtml.toString());
				intent.putExtra("Language", mLanguage);
				if(!strComeFrom.isEmpty())
					intent.putExtra("BranchRoutes", strComeFrom);
				activity.startActivity(intent);
			}
		}catch(Exception ex){}
	}
	/**
	 * Shows a progress dialog and fetches in the background with the negation of
	 * Config.bShowHKScheduleFromHost; any exception yields "".
	 */
	public void showHkBusScheduleFromHost(String hkRouteId){
		new loadHkScheduleTask(hkRouteId).execute();
	}
	private class loadHkScheduleTask extends AsyncTask<String, Void, String>{
		String mRouteId;
		public loadHkScheduleTask(String routeId){
			mRouteId = routeId;
		}
		@Override
		protected void onPreExecute() {
			barProgressDialog = WidgetByPassActivity.getProgressBar(mContext);
		}

		@Override
		protected String doInBackground(String... arg0) {
			try{
				return BusQueryFacade.getHKSchedule(mLanguage, mRouteId, !Config.bShowHKScheduleFromHost);
			}catch(Exception ex){
				ex.printStackTrace();
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try{
				if(barProgressDialog!=null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			}catch(Exception rex){}
			// Looks up the route on the UI thread. A null RouteInfo makes showHkBusSchedule throw,
			// its catch absorbs it, and nothing is shown.
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
			showHkBusSchedule(mActivity,routeInfo,result);
		}
	}
	/**
	 * The task's own mContext field hides the outer one, so the dialog, the toast and the Chrome
	 * launch all use the context passed here.
	 */
	public void showBusRouteMap(Context context,String routeId,String routeName,String urlLink){
		new DownLoadBusRouteMapTask(context,routeId,routeName,urlLink).execute();
	}
	
	private class DownLoadBusRouteMapTask extends AsyncTask<Void, Void, String>{
		Context mContext;
		String mRouteId;
		String mRouteName;
		String mRouteUrlLink;
		
		@Override
		protected void onPreExecute() {
			barProgressDialog = WidgetByPassActivity.getProgressBar(mContext);
		}

		public DownLoadBusRouteMapTask(Context context,String routeId,String routeName,String urlLink) {
			mContext = context;
			mRouteId = routeId;
			mRouteName = routeName;
			mRouteUrlLink = urlLink;
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			
			// Chooses the map URL by prefix. "cta" ids other than "ctaL" drop the first three
			// characters, so "cta22" gives ".../bus/22/". hkbK and hkm build a URL from the route
			// name, and hkl and hkr pick the English page when the lowercased language contains
			// "en". Any other hk id, or one with no RouteInfo, falls back to the caller's urlLink.
			// All remaining ids try the server first and then BusRouteMap.getUrl.
			if(mRouteId!=null && mRouteId.startsWith("cta") && !mRouteId.startsWith("ctaL")){
				return BusQueryFacade.dec(1)+"www.transitchicago.com/bus/"+mRouteId.substring(3)+"/";
			}else if(mRouteId.startsWith("hk")){
				if(mRouteId.startsWith("hkbK")){
					RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
					if(routeInfo!=null)
						return BusQueryFacade.dec(1)+"search.kmb.hk/KMBWebSite/?action=routesearch&route="+routeInfo.name+"&lang=zh-hk";
				}else if(mRouteId.startsWith("hkm")){
					RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
					if(routeInfo!=null)
						return BusQueryFacade.dec(1)+"www.mtr.com.hk/ch/customer/services/searchBusRouteDetails.php?routeID="+routeInfo.name;
				}else if(mRouteId.startsWith("hkl")){
					String strUrl = BusQueryFacade.dec(1)+"www.mtr.com.hk/ch/customer/services/routemap_index.html";
					if(mLanguage.toLowerCase().contains("en"))
						strUrl = BusQueryFacade.dec(1)+"www.mtr.com.hk/en/customer/services/routemap_index.html";
					return strUrl;
				}else if(mRouteId.startsWith("hkr")){
					String strUrl = BusQueryFacade.dec(1)+"www.mtr.com.hk/ch/customer/services/system_map.html";
					if(mLanguage.toLowerCase().contains("en"))
						strUrl = BusQueryFacade.dec(1)+"www.mtr.com.hk/en/customer/services/system_map.html";
					return strUrl;
				}
				return mRouteUrlLink;
			}else{
				String url = BusQueryFacade.downloadRouteMapUrl(mRouteId);
				if(url==null || url.isEmpty())
					url = BusRouteMap.getUrl(mRouteId,mRouteName);				
				return url;
			}
		}

		@Override
		protected void onPostExecute(String url) {
			try{
				if(barProgressDialog!=null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			}catch(Exception rex){}
			// A null or empty URL gives a toast; an "htp" id returns without opening anything.
			if(url==null || url.isEmpty()){
				ToastCompat.makeText(mContext, Translation.translation("查無路線圖"), Toast.LENGTH_SHORT).show();
			}else{
				try{
					if(mRouteId.startsWith("htp"))
						return;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					//Open the link in Chrome.
					try{
						intent.setPackage("com.android.chrome");
						mContext.startActivity(intent);
					}catch(Exception ex){}
				}catch(Exception ex){}
			}
		}
	}
	
	public void loadDetailBusSchedule(String routeId,boolean returnResultForViewSchedule){
		// Stored on the shared instance before the task starts, because showDetailBusSchedule
		// reads it only when the result arrives.
		mReturnResultForViewSchedule = returnResultForViewSchedule;
		new loadDetailBusScheduleTask(routeId).execute();
	}
	
	private class loadDetailBusScheduleTask extends AsyncTask<String, Void, String>{
		String mRouteId;
		String mExternalImageLink;
		public loadDetailBusScheduleTask(String routeId){
			mRouteId = routeId;
			mExternalImageLink = null;
		}
		@Override
		protected void onPreExecute() {
			barProgressDialog = WidgetByPassActivity.getProgressBar(mContext);
		}

		@Override
		protected String doInBackground(String... params) {
			try{
				// Taiwan city routes also fetch the route map URL, which is shown as an external
				// link under the schedule.
				if(RouteStopActivity.isTaiwanCity(mRouteId)){
					mExternalImageLink = BusQueryFacade.downloadRouteMapUrl(mRouteId);
				}
				return BusQueryFacade.getBusDetailSchedule(1,mLanguage,mRouteId);
			}catch(Exception ex){
				ex.printStackTrace();
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try{
				if(barProgressDialog!=null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			}catch(Exception rex){}
			// Normalizing null to "" lets showDetailBusSchedule build a page with an empty body.
			if(result==null)
				result = "";
			showDetailBusSchedule(mActivity,mRouteId,result,mExternalImageLink);
		}
	}
	
	/**
	 * Builds the page from the hkbus stylesheet, strData, an operator section, an optional
	 * external link and the script resource. If getRouteInfo returns null, reading
	 * routeInfo.routeId throws after the page is built, the outer catch absorbs it, and nothing
	 * opens.
	 */
	public void showDetailBusSchedule(Activity activity,String routeId,String strData,String strExternalLink){
		try{
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			
			StringBuilder sbHtml = new StringBuilder();
			
			String[] busst_data = FileUtil.readLine(
					activity.getResources().openRawResource(
							activity.getResources().getIdentifier("hkbus", "raw", activity.getPackageName())));
			if(busst_data==null)
				busst_data = new String[]{""};
				
			sbHtml.append("<!DOCTYPE html><html><head><style>");
			for (int i = 0; i < busst_data.length; i++)
				sbHtml.append(busst_data[i]);
			sbHtml.append("</style></head><body>");
			sbHtml.append(strData);
			
			try{
				//add bus operator info in the schedule.
				String operatorInfo = LowFloorBus.getOperatorInfo(routeId,mLanguage);
				if(operatorInfo!=null && !operatorInfo.isEmpty()){
					int nLinkCount = 0;
					// Rows are separated by "&&" and fields by "^" as operator, reference and
					// description; rows with no description are skipped, and the heading appears
					// only before the first row that has one. For example, "A^<ref>^Desc&&B" gives
					// one heading and one entry "- Desc" linking to <ref>, and skips B.
					String[] rows = operatorInfo.split("&&");
					for(int i=0;i<rows.length;i++){
						String row = rows[i];
						// The caret is escaped because split takes a regular expression, in which
						// "^" is an anchor.
						String[] subRows = row.split("\\^");
						String operator = subRows[0];
						String reference = "";
						if(subRows.length>1)
							reference = subRows[1];
						String description = "";
						if(subRows.length>2)
							description = subRows[2];
						if(!description.isEmpty()){
							if(nLinkCount==0){
								String title = "● "+Translation.translation(mLanguage,"營運業者","Operator");
								sbHtml.append("<br>"
									+"<p>"
									+title
									+"</p>");
							}
							sbHtml.append("- "
									+description
									+"<br>"
									+"<a href=\""+reference+"\">"+reference+"</a>"
									+"<br>");
							nLinkCount++;
						}						
					}
				}
			}catch(Exception oe){}
			
			if(strExternalLink!=null && !strExternalLink.isEmpty()){
				String strLink = "● <a href=\""+strExternalLink+"\">"+Translation.translation(mLanguage, "外部其它相關資料", "External Relevant Information")+"</a>";
				sbHtml.append("<br>"
						+strLink);
			}
			String[] script_data = FileUtil.readLine(
					activity.getResources().openRawResource(
							activity.getResources().getIdentifier("script", "raw", activity.getPackageName())));
			if(script_data==null)
				script_data = new String[]{""};
			for (int i = 0; i < script_data.length; i++)
				sbHtml.append(script_data[i]);
			
			sbHtml.append("</body></html>");
			Intent intent = new Intent(mContext,BusScheduleActivity.class);
			intent.putExtra("ROUTEID", routeInfo.routeId);
			intent.putExtra("RouteName",routeInfo.name);
			// Encodes the result flag in the address as "DETAILSCHEDULE:1" or "DETAILSCHEDULE:0".
			intent.putExtra("address", "DETAILSCHEDULE:"+(mReturnResultForViewSchedule?"1":"0"));
			intent.putExtra("query", sbHtml.toString());
			intent.putExtra("Language", mLanguage);
			// Unlike noActivityResult, here a true flag means a result is requested, with request
			// code 105.
			if(mReturnResultForViewSchedule)
				activity.startActivityForResult(intent,105);
			else
				activity.startActivity(intent);
		}catch(Exception ex){}
	}
}
