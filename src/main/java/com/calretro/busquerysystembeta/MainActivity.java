package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import com.calretro.busquerysystembeta.gps.GPSTracker;
import com.calretro.busquerysystembeta.nearby.NearbyTypes;
import com.calretro.busquerysystembeta.recentinfo.FavoriteStop;
import com.calretro.busquerysystembeta.recentinfo.FavoriteTrain;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.ump.ConsentInformation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends Activity implements OnMapsSdkInitializedCallback {
	
	public static final int			RESULT_SPEECH					= 1;
	public static final int			RESULT_INTRODUCTION				= 2;
	public static final int			RESULT_ROUTESTOP				= 4;
	public static final int			RESULT_ROUTELIST				= 5;
	public static final int			RESULT_SUPERVISEDUSER_COMPLETE	= 6;
	public static final String		QUERY							= "query";
	public static final String		QUERYTYPE						= "querytype";
	public static final String		SPEECHINPUT						= "speechinput";
	public static final String		MYLOCATION						= "MyLocation";
	public static final String		PLACELAGITUDE					= "placelagitude";
	public static final String		PLACELOGITUDE					= "placelogitude";
	public static final String		LAGITUDE						= "lagitude";
	public static final String		LOGITUDE						= "logitude";
	public static final String		ADDRESS							= "address";
	public static final String		SHORTADDRESS					= "ShortAddress";
	public static final String		LANGUAGE						= "Language";
	public static final String		COPYRIGHT						= "CopyRightD";
	public static final String		ROUTENAME						= "RouteName";
	public static final String		BRANCHROUTES					= "BranchRoutes";
	public static final String		AUTOCOMPLETE					= "AutoComplete";
	public static final String		SHOWINSTRUCTION					= "showInstruction";
	public static final String		SHOWCOLOR						= "ShowColor";
	public static final String		FROMSTATION						= "fromStation";
	public static final String		TOSTATION						= "toStation";
	public static final String		DEDICATETRAINDATE				= "DedicateDate";
	public static final String		DEDICATETRAINSTATION			= "DedicateStation";
	public static final String		SCHEDULE						= "Schedule";
	public static final String		SHOWFAVORITESTOP				= "ShowFavoriteStop";
	public static final String		HIGHLIGHTSTOPLOCATIONID			= "HIGHLIGHTSTOPLO";
	public static final String		SECONDHIGHLIGHTSTOP				= "SecondHighlighStop";
	public static final String		SHOWWIDGETALERTMESSAGE			= "ShowWidgetAlert";
	public static final String		ALTERNATIVE						= "ALTERNATIVE";
	public static final String		SHOWONMAP						= "ShowOnMap";
	public static final String		TITLE							= "Title";
	public static final String		FAVORITETRAIN					= "FAVORITETRAIN";
	public static final String		TRAILTYPE						= "TRAILTYPE";
	public static final String		ROUTEID							= "ROUTEID";
	public static final String		RADIUS							= "RADIUS";
	public static final String		UTF8_BOM						= "\uFEFF";
	public static final int			MENUID_PRIVACYPOLICY			= 9990;
	public static final int			MENUID_USAGE					= 9993;
	public final int				MENUID_SHOWCONSENTFORM			= 9999;
	public final int				MENUID_SHOWWIDGETTOOL			= 9995;
	
	static int						ConfigGroupItemStartId			= 8888;
	static ArrayList<ConfigGroup>	configGroups;
	
	static Activity					activity;
	static Context					context;
	static View						mView;
	static Dialog					dialogInstall;
	static Dialog					dialogHint;
	TabHost							mTabHost;
	ProgressDialog					barProgressDialog, barProgressDialogMain;
	public Dialog					dialogXiaoMi;
	Dialog							dialogArrivalTimeList;
	RewardAdsDialog					rewardAdsDialog;
	private TextView				tvAddress;
	
	Object							uiObject;
	private static boolean			bNewVersion		= false;
	public static double			longitude		= 0;
	public static double			latitude		= 0;
	public static double			simulatedLog	= 0;
	public static double			simulatedLat	= 0;
	public static boolean			mUseSimulatedMyLocation
							= false;	
	private GPSTracker				gps						= null;
	private boolean					gpsInitialized			= false;
	public boolean					bSpeedCameraDetectionOpen
															= false;
	private long					lastGetGPSTime			= 0L;
	private String					mLanguage				= "Zh_tw";
	
	private ShowEventAndMotcSourceType showEventAndSourceType = new ShowEventAndMotcSourceType();
	
	private boolean						enableShowFavoriteStopOnMainScreen
													= true;
	private MainFavoriteStop			mainFavoriteStop
															= null;
	LinearLayout						llFavoriteStop	= null;
	private boolean						onCreateFlag
														= true;
	
	private boolean	bBusyCheckAndDownload
													= false;
	
	ArrayList<String>				allTabNames;
	
	private ConsentInformation		consentInformation;
	int								mFavoriteStopGroupIndex
															= 0;
	boolean bShowFavoriteStopOnRouteIcon = false;
	
	NearbyPOI	nearbyPOI	= null;	
	
	int			IPAGE			= 30;
	boolean		mAdsShowed		= false;
	boolean		mEarlyShowAds	= false;
	String		gtfsHasSubMainFunction	= "psb,clb,inp,mds,can,seq,ade,mwk,stl,stb,jta,mmi,den,syd,pt2,rom,sde,dbn,ny2,oc2";
	boolean		isNearbyAttraction		= false;
	
	private final AtomicBoolean	isMobileAdsInitializeCalled	= new AtomicBoolean(false);
	public boolean				bResetForm					= false;
	
	private static Menu		mMenu;

	private GoogleApiClient	mGoogleApiClient;
	
	View.OnClickListener clickNearBus = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.doClickJob(0);
		}
	};
	
	View.OnClickListener clickNearStop = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.doClickJob(1);
		}
	};
	
	View.OnClickListener clickMyLocation = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.reGetGPSNow();
		}
	};
	
	View.OnClickListener clickTRA = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.doClickTrainScheduleJob("TRA");
		}
	};
	
	View.OnClickListener clickHSR = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.doClickTrainScheduleJob("THSR");
		}
	};
	
	View.OnClickListener clickStopMap = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.doClickJob(4);
		}
	};
	
	View.OnClickListener clickLocationRoute = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.doClickJob(23);
		}
	};
	
	View.OnClickListener clickSpecialPlan = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.doClickJob(24);
		}
	};
	
	View.OnClickListener clickRouteInput = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.doClickJob(2);
		}
	};
	
	View.OnClickListener clickExit = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.askForRating();
		}
	};
	
	// Tab 0 is the default favorite stop group, the folder tabs follow,
	// then the TRA and THSR favorite train tabs.
	TabHost.OnTabChangeListener clickTab = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			try {
				int currentTab = MainActivity.this.mTabHost.getCurrentTab();
				if (currentTab >= 0 && currentTab < MainActivity.this.allTabNames.size()) {
					ArrayList<FavoriteStop.FavoriteStopFolderInfo> folder = FavoriteStop.getFolder();
					int traTabIndex = folder.size() + 1;
					int thsrTabIndex = folder.size() + 2;
					new HashMap<>();
					new ArrayList<>();
					if (currentTab == 0) {
						FavoriteStop.readFavoriteStop();
						MainActivity.this.mLanguage.toLowerCase().startsWith("en");
					} else if (currentTab == traTabIndex) {
						FavoriteTrain.getFavoriteStopList(MainActivity.this.mLanguage, "TRA");
						Translation.translation(MainActivity.this.mLanguage, "\u53f0\u9435", "TRA");
					} else if (currentTab == thsrTabIndex) {
						FavoriteTrain.getFavoriteStopList(MainActivity.this.mLanguage, "THSR");
						Translation.translation(MainActivity.this.mLanguage, "\u9ad8\u9435", "THSR");
					} else {
						int folderIndex = currentTab - 1;
						FavoriteStop.readFavoriteStop(folder.get(folderIndex).getFolder());
						if (MainActivity.this.mLanguage.toLowerCase().startsWith("en")) {
							folder.get(folderIndex).getEnglish();
						} else {
							folder.get(folderIndex).getChinese();
						}
					}
					MainActivity.this.mFavoriteStopGroupIndex = currentTab;
					if (currentTab != thsrTabIndex && currentTab != traTabIndex) {
						MainActivity.this.doClickJob(3);
					} else {
						MainActivity.this.doClickTrainScheduleJob("FAVORITETRAIN");
					}
				}
			} catch (Exception e) {}
		}
	};
	
	View.OnClickListener clickMainSubFuncTra = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(0);
		}
	};
	
	View.OnClickListener clickMainSubFuncThsr = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(1);
		}
	};
	
	View.OnClickListener clickMainSubFuncAir = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(2);
		}
	};
	
	View.OnClickListener clickMainSubFuncBike = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(3);
		}
	};
	
	View.OnClickListener clickMainSubFuncMask = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(10);
		}
	};
	
	View.OnClickListener clickMainSubFuncDirection = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(4);
		}
	};
	
	// In Taiwan the traffic button opens a menu of traffic camera, speed camera and oil station maps.
	View.OnClickListener clickMainSubFuncTraffic = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				String cityId = Config.cityId.get(0);
				if (RouteStopActivity.isTaiwanCity(cityId) || cityId.equals("any") || cityId.equals("twn")) {
					MainActivity.this.reGetGPS();
					int[] nearbyIndexes = {NearbyTypes.highwayIndex, NearbyTypes.speedCameraIndex, NearbyTypes.taiwanOilIndex};
					int[] icons = {R.drawable.camera36, R.drawable.camerared36, R.drawable.oil64};
					String[] chineseTitles = {"\u8def\u6cc1\u5373\u6642\u5f71\u50cf",
							"\u6e2c\u901f\u76f8\u6a5f\u4f4d\u7f6e\u5716",
							"\u4e2d\u6cb9\u52a0\u6cb9\u7ad9\u4f4d\u7f6e\u5716"};
					String[] englishTitles = {"Traffic Camera Map", "Speed Camera Map", "Oil Station Map"};
					MainActivity.this.showNearbyAttractionMenu(nearbyIndexes, icons, chineseTitles, englishTitles);
					return;
				}
			} catch (Exception e) {}
			MainActivity.this.clickMainSubFunc(5);
		}
	};
	
	View.OnClickListener clickMainSubFuncSearchOnMap = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(6);
		}
	};
	
	View.OnClickListener clickMainSubFuncFavoriteStop = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.doClickJob(3);
		}
	};
	
	View.OnClickListener clickMainSubFuncHKTraffic = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(7);
		}
	};
	
	View.OnClickListener clickMainSubFuncBusMap = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(8);
		}
	};
	
	View.OnClickListener clickMainSubFuncCancel = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.askForRating();
		}
	};
	
	View.OnClickListener clickMainSubFuncRemoveAds = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(11);
		}
	};
	
	View.OnClickListener clickMainSubFuncTaxiStand = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(9);
		}
	};
	
	View.OnClickListener clickMainSubFuncWeather = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(12);
		}
	};
	
	// 1999 is not a nearby type; selecting it runs doClickJob(25).
	int[] nearbyFuncIndexDefault = new int[]{NearbyTypes.nearbyAttractionIndex, NearbyTypes.nearbyScenicSpotIndex,
			NearbyTypes.nearbyHotelIndex, NearbyTypes.nearbyRestaurantIndex, NearbyTypes.taxiIndex, 1999};
	int[] nearbyIconDefault = new int[]{R.drawable.forest64, R.drawable.nearby64, R.drawable.hotel64, R.drawable.food64,
			R.drawable.taxi64, R.drawable.car64};
	int[] mNearbyFuncIndex = null;
	
	AdapterView.OnItemClickListener clickSelectedAttraction = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			try {
				if (MainActivity.this.mNearbyFuncIndex != null) {
					int nearbyIndex = MainActivity.this.mNearbyFuncIndex[position];
					MainActivity.this.dialogArrivalTimeList.dismiss();
					if (nearbyIndex == 1999) {
						MainActivity.this.doClickJob(25);
					} else {
						ShowDetailInfo.showNearbyInfoOnMap(MainActivity.context, nearbyIndex, MainActivity.this.mLanguage,
								Translation.translation(MainActivity.this.mLanguage, "\u76ee\u524d\u4f4d\u7f6e",
								"MyLocation"), MainActivity.latitude, MainActivity.longitude, 10000,
								Translation.translation(MainActivity.this.mLanguage,
								"\u79fb\u52d5\u6216\u7e2e\u653e\u5730\u5716\u518d\u9ede\u9078\u4e00\u500b\u666f\u9ede",
								"Scale or move the map and select a POI"));
					}
				}
			} catch (Exception e) {}
		}
	};
	
}
