package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquerysystembeta.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystembeta.nearby.NearbyTypes;
import com.calretro.busquerysystembeta.recentinfo.FavoriteStop;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystembeta.recentinfo.RecentStyle;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends Activity implements OnMapsSdkInitializedCallback {
	private String mLanguage = "Zh_tw";
	static ArrayList<ConfigGroup> configGroups = null;
	private ConsentInformation consentInformation;
	private final AtomicBoolean isMobileAdsInitializeCalled;//google mobile SDK初始化
	static Dialog dialogHint=null;
    static Context context = null;
    static Activity activity = null;
    private static Menu mMenu = null;
	public boolean bResetForm = false;  
	boolean mAdsShowed=false;
	Dialog dialogArrivalTimeList=null;
	int[] mNearbyFuncIndex=null;
	AdapterView.OnItemClickListener clickSelectedAttraction;
	    
		public static void showColorThemeAlertMessage(Context context,Activity activity,String language,boolean bWidgetInstall,boolean bPrivacyPolicy){
			try{
				if(!bPrivacyPolicy){
					if(!AgeSignalManager.isVerifiedAgeUser()){
						return;
					}
				}
				int nHintCount = 0;   //提醒計數
				int nHintWidthBackLimit = 3;   //城市群組提醒的次數
				if(bPrivacyPolicy){
					if(RecentFilterNearStopHint.readRecentMode(89)!=null)return;
					RecentFilterNearStopHint.writeRecentMode("1", 89);
				}
				String strHint="";
				if(bPrivacyPolicy) {
					strHint = Translation.translation(language, "在您使用本應用程式前，建議您先閱讀我們的<font color=red>隱私權政策</font>，以瞭解我們如何使用及處理資料的方式。",
							"Before using this APP, we recommend that you read our <font color=red>privacy policy</font> to understand how we use and process data.")+"<br>";
		        	strHint=strHint+Translation.translation(language, "您也可以隨時開啟右上方選單中的隱私權政策功能來閱讀我們最新版的穩私權政策。",
		        			"You can also use the Privacy Policy feature in the top right menu at any time to read our latest privacy policy.");
				}else if(!bWidgetInstall){
					nHintCount = RecentStyle.readHintCount();
					RecentStyle.writeHintCount(""+(nHintCount+1));

					//只在第3次(有城市群組時)、第6次與第10次提醒
					if (!(configGroups!=null && nHintCount==nHintWidthBackLimit) && (nHintCount!=6) && (nHintCount!=10)) return;

					//已有桌面小工具就不再提醒建立
					if(nHintCount==10){
						boolean bWidgetExist=FavoriteStop.getFavoriteStopWidgetExist(context);
						if(bWidgetExist)return;
					}
					strHint = Translation.translation(language, "您可以隨喜好<font color=red>更換背景顏色主題</font>,從右上角選單選設定->再選主題顏色進行設定,您也可以從選單上選<font color=red>App功能與使用方法</font>來瞭解本App的操作方式","You can change the <font color=red>backgound color theme</font> by selecting the Setting-> Color Theme from the main menu on top-right of the screen. "+
						"You can also choose <font color=red>App funcs and usage</font> from the menu.");
	    			if(nHintCount==10){   //桌面小工具提醒
	    				strHint = Translation.translation(language, "APP提供桌面捷徑工具,讓您按一鍵就可以立即得知常用站牌的到站時間,您可以從右上角選單選擇設定桌面捷徑工具",
	    						"App provides widget tool in device Home Screen. You can get arrival time of favorite stop by a single click. You can setup the widget tool from the upper left menu item");
	    			}
            		if(nHintCount==nHintWidthBackLimit){   //城市群組路線提醒
            			String strCityGroup=MainActivity.getCityGroupHint(language);  //如果有城市群組才要提醒是哪一個群組
            			String strGroupHint = Translation.translation(language, "App支援以下城市的公車資訊<font color=#ff0000>"+strCityGroup+"</font>",
            					"This App supports for <font color=#ff0000>"+strCityGroup+"</font> bus route data. ")
            					+ Translation.translation(language, "您可以從畫面上方選單切換您所需要查詢的城市的公車資料",
            					"You can change the bus route data to different city from the main menu.");
            			strHint = Translation.translation(language, strGroupHint, strGroupHint);
            		}
				}else{ 
					strHint=Translation.translation(language, "您的<font color=red>手機桌面</font>現在已新增了一個<font color=red>桌面捷徑工具</font>,您可以進一步設定桌面捷徑工具<font color=blue>背景樣式</font>,從<font color=red>主畫面</font>右上角選單選設定->再選桌面捷徑工具背景",
							"A <font color=red>widget tool</font> is created on your <font color=red>home screen</font> now. You can further change the <font color=blue>widget background</font> style by selecting the Setting-> Widget Background from the main menu on top-right of the screen.");
				} 
			  // 設定Dialog
				AlertDialog.Builder dialog_confirm=new AlertDialog.Builder(context);
	            LayoutInflater inflater =activity.getLayoutInflater();
	            dialog_confirm.setCancelable(false);  //防止按BACK或對話框以外的區域就關閉
	            final View group = inflater.inflate(R.layout.adaptor_confirmdialog, null);
	            dialog_confirm.setView(group);
	            TextView tvText=(TextView) group.findViewById(R.id.tvAdaptorConfirmText);
	            tvText.setText(Html.fromHtml(strHint));
	            CheckBox cbConfirm=(CheckBox) group.findViewById(R.id.cbAdaptorConfigm);
	            cbConfirm.setText(Translation.translation(language,"現在沒空看 下次再提醒我","I'm busy now. Remind me later."));
	            Button btnConfirm=(Button) group.findViewById(R.id.btnAdaptorConfirm);
	            btnConfirm.setText(Translation.translation(language,"知道了", "OK"));
	            btnConfirm.setTag(cbConfirm);
	            try {
		            Button btnAction=(Button) group.findViewById(R.id.btnAdaptorAction);
		            btnAction.setText(Translation.translation(language,"去設定看看", "Try it"));
		            btnAction.setVisibility(View.VISIBLE);
	        		if(bPrivacyPolicy){
	        			btnAction.setText(Translation.translation(language,"開啟隱私權政策", "Open Privacy Policy"));
	        			btnAction.setOnClickListener(new View.OnClickListener() {
	          				public void onClick(View v) {
	        					if(dialogHint!=null)dialogHint.dismiss();
	        					MainActivity.showPrivacyPolicy(context,"",language);
	          				}
	          			});
	        		}else if(bWidgetInstall || (nHintCount==nHintWidthBackLimit)){
	        			btnAction.setVisibility(View.GONE);
	        		}else if(nHintCount==10) {
	        			btnAction.setOnClickListener(new View.OnClickListener() {
	           				public void onClick(View v) {
	         					if(dialogHint!=null)dialogHint.dismiss();
	         					//如果是進行桌面小工具建置要彈出另外一個放小工具桌面提醒
	         					installWidget(context,activity,language);
	           				}
	           			});
	        		}else{
	        			btnAction.setOnClickListener(new View.OnClickListener() {
	          				public void onClick(View v) {
	        					if(dialogHint!=null)dialogHint.dismiss();
	        					Intent intent=new Intent(getContext(), SettingActivity.class);
	    		    			intent.putExtra("Language", language);
	    		    			intent.putExtra("ShowColor", "1");
	    		    			context.startActivity(intent);
	          				}
	          			});
	        		}
	        		String strWebViewFile=null;
	        		if(bPrivacyPolicy)strWebViewFile=null;
	        		else if(bWidgetInstall)strWebViewFile=BusQueryFacade.getNotificationHintPicPath("widgetbackground.jpg",language);  //顯示widget background的網頁選擇
	        		else if(nHintCount==10)strWebViewFile=BusQueryFacade.getNotificationHintPicPath("widgetexample.jpg",language);
	        		else if(nHintCount==nHintWidthBackLimit)strWebViewFile=BusQueryFacade.getNotificationHintPicPath("groupcity"+Config.cityId.get(0)+".jpg",language);
	        		else strWebViewFile=BusQueryFacade.getNotificationHintPicPath("colorstyle.jpg",language);
		            if(strWebViewFile!=null && !strWebViewFile.isEmpty()) {
		            	LinearLayout webview=(LinearLayout) group.findViewById(R.id.llConfirmDialogWebView);
		            	webview.setVisibility(View.VISIBLE);
		            	WebView wv=(WebView) group.findViewById(R.id.wvConfirmDialog);
				    	ShowDetailInfo.showWebView(wv, strWebViewFile);
		            }
	            }catch(Exception e) {}
	            cbConfirm.setChecked(false);	
	            cbConfirm.setVisibility(View.VISIBLE);	
	            if(bWidgetInstall||bPrivacyPolicy){//小工具安裝與隱私權提示不提供稍後提醒
	            	cbConfirm.setVisibility(View.GONE);	
	            }
	            cbConfirm.setOnClickListener(new View.OnClickListener() {
	   				public void onClick(View v) {
	   					int nCheckHintCount = RecentStyle.readHintCount() - nHintWidthBackLimit;  //稍後再提醒，就回退提醒計數
	   					if(nCheckHintCount<0)nCheckHintCount=0;
	   					RecentStyle.writeHintCount(""+nCheckHintCount);
	   					if(dialogHint!=null)dialogHint.dismiss();
	   				}
	   			});
	            btnConfirm.setOnClickListener(new View.OnClickListener() {
	   				public void onClick(View v) {
	   					if(dialogHint!=null)dialogHint.dismiss();
   						if(bWidgetInstall){  //安裝小工具的提示按下知道了就進行安裝
   							installWidgetKernel(context);
	   					}
	   				}
	   			});
	            View title = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main,null);
		        TextView titleText=title.findViewById(R.id.tvCustomDialogTitleMain);
		        if(bPrivacyPolicy)titleText.setText(Translation.translation(language, "閱讀隱私權政策", "Read Privacy Policy"));
		        else if(nHintCount==nHintWidthBackLimit){
					titleText.setText(Translation.translation(language, "變更公車路線資料庫","Change Bus Route Data Set"));						
				}else if(bWidgetInstall) {
					titleText.setText(Translation.translation(language, "溫馨小提示-變更桌面捷徑工具背景","A little hint-Change Widget Background"));						
				}else if(nHintCount==10) {
					titleText.setText(Translation.translation(language, "溫馨小提示-建立桌面捷徑工具","A little hint-Create Widget Tool"));						
				}else {
					titleText.setText(Translation.translation(language, "溫馨小提示-更換顏色主題","A little hint-Change Color Theme"));	
	            }			
	            titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
	            dialog_confirm.setCustomTitle(title);
	            dialogHint=dialog_confirm.show();
			}catch(Exception e){}  
		}		
	@Override
	public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
		switch (renderer) {
        case LATEST:
            break;
        case LEGACY:
            break;
		}

	}

	public void locationAler(){
		try {
			ToastCompat.makeText(getApplicationContext(),Translation.translation(mLanguage, "您目前位置不在服務範圍內,將自動移至服務區域中",
					"Your location is currently not in the service area. App will automatically move to the service area."), Toast.LENGTH_LONG).show();
		}catch(Exception e){
		}
	}
	public void showNearbyAttractionMenu(int[] funcNumber,int[] resLogo,String[] funcName,String[] funcDetail) {
		try{
			mNearbyFuncIndex=funcNumber.clone();
			SynonymProcess synonymApp = new SynonymProcess();
            try {
            	InputStream inputStream =RecentFilterNearStopHint.readRecentModeInputStream(this, 81);
        		if(inputStream==null){
        			String strName = this.getResources().getString(R.string.translationnearby);
        			if(strName==null||strName.isEmpty())strName="translationnearbyactivity";
        			inputStream = this.getResources().openRawResource(this.getResources().getIdentifier(strName, "raw", this.getPackageName()));       	
        		}
            	synonymApp.readSynonym(inputStream);
            }catch(Exception e){}  
            ArrayList<String> itemlist=new ArrayList<>();
            String strCityId=Config.cityId.get(0);
            for(int i=0;i<funcNumber.length;i++) {
            	if(funcNumber[i]==1999) { // 台灣好行
            		if(strCityId.equals("any")||strCityId.equals("twn")){  //任意城市以及台灣都能顯示
            			itemlist.add(Translation.translation(mLanguage, "台灣好行", "Taiwan Trip"));
            		}
            	}else {
            		if(funcDetail!=null && funcName!=null) {
            			itemlist.add(Translation.translation(mLanguage,funcName[i],funcDetail[i]));            			
            		}else itemlist.add(Translation.translation(NearbyTypes.AllTypeName[funcNumber[i]],synonymApp));
            		
            	}
            }
            String strTitleText=Translation.translation(mLanguage, "請選擇一個功能", "Select an Attraction");
        	AlertDialog.Builder dialog_arrivalTimeList=new AlertDialog.Builder(context);
        	AdaptorStopScheduleChoiceOne adaptArrivalTimeList=new AdaptorStopScheduleChoiceOne(activity,context,itemlist,mLanguage);
        	adaptArrivalTimeList.setLeftIcon(resLogo);
        	adaptArrivalTimeList.setLarger(true);
        	View group = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
        	dialog_arrivalTimeList.setView(group);
        	ListView lvArrivalTimeList = (ListView)group.findViewById(R.id.lvStopScheduleArrivalTimeList);
        	lvArrivalTimeList.setAdapter(adaptArrivalTimeList);
        	lvArrivalTimeList.setOnItemClickListener(clickSelectedAttraction);
        	View title = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
        	LinearLayout layoutIdTitle=(LinearLayout) title.findViewById(R.id.layoutCustomDialogTitle);
        	layoutIdTitle.setBackgroundColor(Config.getTitleColor(context));
			TextView tv=(TextView) title.findViewById(R.id.tvCustomTitle);
			tv.setText(strTitleText);
        	dialog_arrivalTimeList.setCustomTitle(title);
        	dialogArrivalTimeList=dialog_arrivalTimeList.show();
			tv.setOnClickListener(new View.OnClickListener(){  //一鍵取消
				public void onClick(View arg0) {
					dialogArrivalTimeList.dismiss();
		        }

			});	
		}catch(Exception e) {
			
		}
	}
	public void requestForm() {
		try {		
			ConsentRequestParameters params = new ConsentRequestParameters.Builder()
					.setTagForUnderAgeOfConsent(false)
					.build();
			
			// 產生一個ConsentInformation實體來確定是否有填答同意書
			consentInformation = UserMessagingPlatform.getConsentInformation(this);
			consentInformation.requestConsentInfoUpdate(
					this,
					params,
					() -> {
						// 當需要時將顯示同意書，否則不會顯示該同意書
						UserMessagingPlatform.loadAndShowConsentFormIfRequired( //若需要就顯示同意書
								this,
								formError -> {
									try {
										//如果隱私權選項為必要時就顯示選單項目，讓使用者可以再次開啟同意權選項
										MenuItem mit = mMenu.findItem(9999);
										if(mit!=null) {
											if ((consentInformation.getPrivacyOptionsRequirementStatus()
												== ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)){
												mit.setVisible(true);
											}												
										}
									}catch(Exception e) {}
									//可以請求廣告時才初始化廣告
									if (consentInformation.canRequestAds()) {
										initializeMobileAdsSdk();	
									}
								}
						);
					},
					formError -> {}
			);
			
			//若已可請求廣告就直接初始化
			if (consentInformation.canRequestAds()) {
				initializeMobileAdsSdk();	
			}
		}catch(Exception e) {
			
		}
	}
	
	private void initializeMobileAdsSdk() {
		try {
			 //如果有啟用年齡驗證後，就設定為監護使用者模式
			AgeSignalManager.adjustFlowForSupervisedUser();
			if (isMobileAdsInitializeCalled.getAndSet(true)) {
				//已初始化過
				return;
			}
			
			// 初始化行動廣告SDK
			MobileAds.initialize(this);
		}catch(Exception e) {}
	}
	public void showConsentForm() {
		if (!AgeSignalManager.showIsVerifiedFunction(context,mLanguage)) {
			return;
		}
		UserMessagingPlatform.showPrivacyOptionsForm(
				activity,
				formError -> {
					mAdsShowed=false;
					bResetForm = true;
					showADS();  //重新顯示
				});			
	}

	public static void installWidget(Context context,Activity activity,String Language){  //提示使用者可以放置桌面捷徑工具
		try {
			if(!AgeSignalManager.showIsVerifiedFunction(context,Language)) {
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
		        String strHintCount=RecentFilterNearStopHint.readRecentMode(63);
		        int nHintCount=0;
		        if(strHintCount!=null)nHintCount=Integer.parseInt(strHintCount);
		        if(nHintCount<2){
		        	RecentFilterNearStopHint.writeRecentMode(""+(nHintCount+1), 63);
		        	MainActivity.showColorThemeAlertMessage(context,activity, Language,true);  //建立小工具使用說明
		        }else installWidgetKernel(context);
			}else installWidgetKernel(context);
		}catch(Exception e) {
		}
	}
	 public static void installWidgetKernel(Context context){
		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			     AppWidgetManager appWidgetManager = context.getSystemService(AppWidgetManager.class);
			     ComponentName myProvider = new ComponentName(context, WidgetFavoriteStop.class);
			     Bundle bd=new Bundle();
			     if (appWidgetManager.isRequestPinAppWidgetSupported()) {
					Intent pinnedWidgetCallbackIntent = new Intent(context, WidgetFavoriteStop.class);
					PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedWidgetCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
					appWidgetManager.requestPinAppWidget(myProvider, bd, successCallback);
			     }
			}	
		}catch(Exception e) {
		}
	}
}
