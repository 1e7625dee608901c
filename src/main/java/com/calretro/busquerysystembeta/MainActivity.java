/*
 * Runs the app's main screen. onCreate binds city-specific tiles and sub-function buttons from
 * Config.cityId, then waits for the age signal before mainActivityRemainingTask requests ad
 * consent, starts GPS and loads the city database on a worker thread. Most taps pass through
 * doClickJob, which checks consent and waits in WaitForDBInitialTask for the database, event
 * source types and GPS. It may then refresh the database with DownloadNewDBTask, and finally
 * dispatches an integer job code in doClickJobInsideInside. Position, context and the options menu
 * live in static fields shared with the static helpers, while small counters for hints, rating
 * prompts and the favourites animation persist in RecentFilterNearStopHint slots.
 */
package com.calretro.busquerysystembeta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.prepareData.ArrivalTimeDownloader;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.HMAC_SHA1;
import com.calretro.busquerysystembeta.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystembeta.gps.GPSTracker;
import com.calretro.busquerysystembeta.nearby.NearbyActivity;
import com.calretro.busquerysystembeta.nearby.NearbyTypes;
import com.calretro.busquerysystembeta.recentinfo.FavoriteStop;
import com.calretro.busquerysystembeta.recentinfo.FavoriteTrain;
import com.calretro.busquerysystembeta.recentinfo.MaskedRouteId;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystembeta.recentinfo.RecentHpt;
import com.calretro.busquerysystembeta.recentinfo.RecentRewardAds;
import com.calretro.busquerysystembeta.recentinfo.RecentStyle;
import com.calretro.busquerysystembeta.traininfo.TrainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements OnMapsSdkInitializedCallback so that MapsInitializer.initialize in onCreate can
 * report the chosen renderer to onMapsSdkInitialized.
 */
public class MainActivity extends Activity implements OnMapsSdkInitializedCallback {
	
	/**
	 * Request codes for startActivityForResult. onActivityResult handles 1 (speech), 2
	 * (introduction page query) and 6 (supervised-user screen). The calls for 1, 4 and 6 pass
	 * literals rather than these constants.
	 */
	public static final int			RESULT_SPEECH					= 1;
	public static final int			RESULT_INTRODUCTION				= 2;
	public static final int			RESULT_ROUTESTOP				= 4;
	public static final int			RESULT_ROUTELIST				= 5;
	public static final int			RESULT_SUPERVISEDUSER_COMPLETE	= 6;
	/**
	 * Intent extra keys. The methods here mostly pass the same spellings as literals (for example
	 * "lagitude" and "logitude"), so changing a value here does not change those calls.
	 */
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
	/**
	 * readCityGroupFile strips this byte-order mark from the start of a line, using the same
	 * literal.
	 */
	public static final String		UTF8_BOM						= "\uFEFF";
	/**
	 * Ids for menu items added in code rather than inflated. onOptionsItemSelected matches them by
	 * the numeric literals 9990, 9993, 9995 and 9999.
	 */
	public static final int			MENUID_PRIVACYPOLICY			= 9990;
	public static final int			MENUID_USAGE					= 9993;
	public final int				MENUID_SHOWCONSENTFORM			= 9999;
	public final int				MENUID_SHOWWIDGETTOOL			= 9995;
	
	/**
	 * City-group menu entries get ids from 8888 upward (8888 + row), and the City submenu itself
	 * uses 8887. changeConfigFile subtracts this base to find the row.
	 */
	static int						ConfigGroupItemStartId			= 8888;
	/**
	 * Rows of the raw city-group file parsed by readCityGroupFile. It is null when the file is
	 * missing, unreadable or has no valid row, which leaves out the City submenu and the
	 * city-group hint.
	 */
	static ArrayList<ConfigGroup>	configGroups;
	
	/**
	 * Set first in onCreate so that static helpers, listeners and inner tasks can reach the
	 * current screen through MainActivity.context and getActivity.
	 */
	static Activity					activity;
	static Context					context;
	static View						mView;
	/**
	 * Kept static so that listeners created inside static methods can dismiss the last dialog
	 * shown.
	 */
	static Dialog					dialogInstall;
	static Dialog					dialogHint;
	TabHost							mTabHost;
	/**
	 * barProgressDialog is reused by each waiting task (DB, GPS, source types), and doClickJob and
	 * doClickTrainScheduleJob dismiss it before a new wait starts. barProgressDialogMain covers
	 * only the initial database load.
	 */
	ProgressDialog					barProgressDialog, barProgressDialogMain;
	public Dialog					dialogXiaoMi;
	Dialog							dialogArrivalTimeList;
	RewardAdsDialog					rewardAdsDialog;
	private TextView				tvAddress;
	
	Object							uiObject;
	private static boolean			bNewVersion		= false;
	/**
	 * Last known position, used by every query and screen launch here. 0,0 means no fix, and
	 * postInitialVariable resets both on exit.
	 */
	public static double			longitude		= 0;
	public static double			latitude		= 0;
	/**
	 * Position read by simulatedMyLocation. When mUseSimulatedMyLocation is true, reGetGPS and
	 * reGetGPSNowPostTask hand it to each new GPSTracker before reading the fix.
	 */
	public static double			simulatedLog	= 0;
	public static double			simulatedLat	= 0;
	public static boolean			mUseSimulatedMyLocation
							= false;	
	/**
	 * Created by initialLocationService, onRequestPermissionsResult, reGetGPS and reGetGPSNow. The
	 * last two stop and drop it after a fix unless bSpeedCameraDetectionOpen is true.
	 */
	private GPSTracker				gps						= null;
	/**
	 * Set once a wait has run its course. From then on isGPSInitialized answers true without
	 * asking the tracker.
	 */
	private boolean					gpsInitialized			= false;
	public boolean					bSpeedCameraDetectionOpen
															= false;
	/**
	 * Time of the last fix request in milliseconds. reGetGPS skips a request made within 30
	 * seconds of it, and 0 means none yet.
	 */
	private long					lastGetGPSTime			= 0L;
	// START [Translation]
	private String					mLanguage				= "Zh_tw";
	// END [Translation]
	
	private ShowEventAndMotcSourceType showEventAndSourceType = new ShowEventAndMotcSourceType();
	
	/**
	 * Whether the favourites panel is filled on the main screen. onCreate sets it per city code, a
	 * stored "1" or "0" in slot 28 then overrides it, and ProcessFavoriteStopTask reads it.
	 */
	private boolean						enableShowFavoriteStopOnMainScreen
													= true;
	/**
	 * Null until the favourites panel is first filled. onResume and onPause only refresh or stop
	 * downloads when it exists.
	 */
	private MainFavoriteStop			mainFavoriteStop
															= null;
	/**
	 * Points to the main-screen favourites panel, or to the panel under the route tile for city
	 * code "any" or when bShowFavoriteStopOnRouteIcon is set.
	 */
	LinearLayout						llFavoriteStop	= null;
	//skip the first onResume, which directly follows onCreate
	private boolean						onCreateFlag
														= true;
	
	/**
	 * Keeps checkAndDownloadNewDBTaskSync from starting a second DownloadNewDBTask while one runs.
	 * That task's onPostExecute clears it.
	 */
	private boolean	bBusyCheckAndDownload
													= false;
	
	/**
	 * Tab labels currently installed in mTabHost. updateUI rebuilds the tabs only when a freshly
	 * built list differs from it.
	 */
	ArrayList<String>				allTabNames;
	
	private ConsentInformation		consentInformation;
	/**
	 * Selected favourites tab. 0 is all favourites, 1..n are the n folders, and n+1 and n+2 are
	 * TRA and THSR.
	 */
	int								mFavoriteStopGroupIndex
															= 0;
	boolean bShowFavoriteStopOnRouteIcon = false;
	
	NearbyPOI	nearbyPOI	= null;	
	
	/**
	 * Page id passed to Config.isShowADS when deciding whether this screen may show a banner.
	 */
	int			IPAGE			= 30;
	/**
	 * mAdsShowed keeps showADS from loading the banner twice. With mEarlyShowAds false, the first
	 * load happens in initialGPSandAds instead of from the 50 ms timer in onCreate.
	 */
	boolean		mAdsShowed		= false;
	boolean		mEarlyShowAds	= false;
	/**
	 * City codes tested with String.contains, so this is a substring test on the comma-separated
	 * list. A match selects the GTFS-style sub-function buttons and menu.
	 */
	String		gtfsHasSubMainFunction	= "psb,clb,inp,mds,can,seq,ade,mwk,stl,stb,jta,mmi,den,syd,pt2,rom,sde,dbn,ny2,oc2";
	/** Use nearby POI attraction **/
	boolean		isNearbyAttraction		= false;
	
	/**
	 * getAndSet lets initializeMobileAdsSdk call MobileAds.initialize at most once, even though
	 * requestForm can reach it twice.
	 */
	private final AtomicBoolean	isMobileAdsInitializeCalled	= new AtomicBoolean(false);
	/**
	 * Once the consent-form callback sets this, showADS hides the banner instead of loading it.
	 */
	public boolean				bResetForm					= false;
	
	/**
	 * Options menu captured in onCreateOptionsMenu. It is static so showAppUsageMenu can reach it,
	 * and it is null until the menu is first created or after postInitialVariable.
	 */
	private static Menu		mMenu;

	private GoogleApiClient	mGoogleApiClient;
	
	/**
	 * Main-screen tile listeners. Each one maps a tap to a doClickJob code: 0 nearest bus, 1
	 * nearby stops, 2 route input, 4 stop map, 23 and 24 nearby sights.
	 */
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
	
	/**
	 * Tapping the address line forces a fresh fix through reGetGPSNow, bypassing the 30-second
	 * limit of reGetGPS.
	 */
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
	
	/**
	 * Exit goes through askForRating, which may show the rating dialog before finishing.
	 */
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
				// The bounds check keeps a stale index from reaching folder.get after the folder
				// list has shrunk.
				if (currentTab >= 0 && currentTab < MainActivity.this.allTabNames.size()) {
					ArrayList<FavoriteStop.FavoriteStopFolderInfo> folder = FavoriteStop.getFolder();
					// With two folders the tabs are 0 all, 1 and 2 the folders, 3 TRA and 4 THSR,
					// so traTabIndex is 3 and thsrTabIndex is 4.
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
						// Folder tabs start at 1, so tab 2 reads folder index 1.
						int folderIndex = currentTab - 1;
						FavoriteStop.readFavoriteStop(folder.get(folderIndex).getFolder());
						if (MainActivity.this.mLanguage.toLowerCase().startsWith("en")) {
							folder.get(folderIndex).getEnglish();
						} else {
							folder.get(folderIndex).getChinese();
						}
					}
					// Stored before dispatch because showFavoriteStop and updateUI read this
					// index.
					MainActivity.this.mFavoriteStopGroupIndex = currentTab;
					// Stop tabs go through doClickJob(3). Train tabs take the FAVORITETRAIN path,
					// which ends in showFavoriteStop; for indexes past the folders, that method
					// opens TrainActivity.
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
	
	/**
	 * Code 2 opens the flight timetable for Config.airlineId.
	 */
	View.OnClickListener clickMainSubFuncAir = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(2);
		}
	};
	
	/**
	 * Code 3 becomes job 303, the nearby bike map.
	 */
	View.OnClickListener clickMainSubFuncBike = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(3);
		}
	};
	
	/**
	 * Code 10 becomes job 310, a nearby search of the mask type within 7000.
	 */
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
			// Config.cityId.get(0) throws on a null or empty list. The catch then falls through to
			// the generic traffic view.
			try {
				String cityId = Config.cityId.get(0);
				if (RouteStopActivity.isTaiwanCity(cityId) || cityId.equals("any") || cityId.equals("twn")) {
					MainActivity.this.reGetGPS();
					// The four arrays are parallel: a nearby type, its icon and its two titles
					// share one index.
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
			// Outside Taiwan, code 5 becomes job 305, the nearby traffic view.
			MainActivity.this.clickMainSubFunc(5);
		}
	};
	
	View.OnClickListener clickMainSubFuncSearchOnMap = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(6);
		}
	};
	
	/**
	 * Job 3 shows the favourites of the selected tab.
	 */
	View.OnClickListener clickMainSubFuncFavoriteStop = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.doClickJob(3);
		}
	};
	
	/**
	 * Code 7 becomes job 307, the traffic camera map within 10000 of the current position.
	 */
	View.OnClickListener clickMainSubFuncHKTraffic = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(7);
		}
	};
	
	/**
	 * Code 8 maps to job 21, the nearby bus positions.
	 */
	View.OnClickListener clickMainSubFuncBusMap = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(8);
		}
	};
	
	/**
	 * setupSubFunction replaces this listener for cities whose last button shows the bus map, taxi
	 * stands or weather.
	 */
	View.OnClickListener clickMainSubFuncCancel = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.askForRating();
		}
	};
	
	/**
	 * Code 11 opens the reward-ads dialog directly, without the consent and database checks of
	 * doClickJob.
	 */
	View.OnClickListener clickMainSubFuncRemoveAds = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(11);
		}
	};
	
	/**
	 * Code 9 becomes job 309, the nearby taxi stands.
	 */
	View.OnClickListener clickMainSubFuncTaxiStand = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(9);
		}
	};
	
	/**
	 * Code 12 becomes job 312, the weather of the current city.
	 */
	View.OnClickListener clickMainSubFuncWeather = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity.this.clickMainSubFunc(12);
		}
	};
	
	// 1999 is not a nearby type; selecting it runs doClickJob(25).
	int[] nearbyFuncIndexDefault = new int[]{NearbyTypes.nearbyAttractionIndex, NearbyTypes.nearbyScenicSpotIndex,
			NearbyTypes.nearbyHotelIndex, NearbyTypes.nearbyRestaurantIndex, NearbyTypes.taxiIndex, 1999};
	/**
	 * Icons parallel to nearbyFuncIndexDefault, one per entry.
	 */
	int[] nearbyIconDefault = new int[]{R.drawable.forest64, R.drawable.nearby64, R.drawable.hotel64, R.drawable.food64,
			R.drawable.taxi64, R.drawable.car64};
	/**
	 * Copy of the indexes behind the open attraction dialog. clickSelectedAttraction looks up the
	 * tapped row in it.
	 */
	int[] mNearbyFuncIndex = null;
	
	AdapterView.OnItemClickListener clickSelectedAttraction = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			try {
				// Null until showNearbyAttractionMenu has run, so a tap before that does nothing.
				if (MainActivity.this.mNearbyFuncIndex != null) {
					int nearbyIndex = MainActivity.this.mNearbyFuncIndex[position];
					// The list dialog closes before the next screen opens.
					MainActivity.this.dialogArrivalTimeList.dismiss();
					if (nearbyIndex == 1999) {
						MainActivity.this.doClickJob(25);
					} else {
						// Shows the chosen nearby type on a map around the shared position, with a
						// 10000 radius and a hint to pick a point.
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

    /**
     * Builds the main screen before permissions and the database are ready. It sets statics,
     * config, city groups and language, binds tiles and tabs, then hands off to
     * mainActivityRemainingTask once the age check completes or its wait times out.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // readCityGroupFile and many later helpers read the static context, so it is assigned
        // before any of them run.
        context = this;
        activity = this;
        bResetForm = false;

        // The renderer result arrives in onMapsSdkInitialized. A failure here is ignored and
        // startup continues.
        try {
            // This will initialize the SDK. Make sure to initialize it before creating the SupportMapFragment
            // in your activity layout.
            MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        } catch (Exception e) {
        }

        // A freshly created activity starts with no database download in flight.
        bBusyCheckAndDownload = false;
        uiObject = new Object();

        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#55aabb")));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // HMAC_SHA method init
        HMAC_SHA1.init();

        // Config is reset and the city config read before any view is bound, because the listener
        // choices below depend on Config.cityId.
        Config.resetConfigParameter(true);
        Config.bReDownloadDBCompleted = false;

        Config.enableAPI(null);

        DBResource.readConfig(context, false);
        readCityGroupFile();
        ShowDetailInfo.preConfig(context);

        // Request the age signal
        AgeSignalManager ageSignalManager = new AgeSignalManager(activity, context);
        // The age signal is requested early. The end of onCreate either proceeds at once or waits
        // for the result.
        ageSignalManager.requestAgeSignal();

        try
        {
            String packageName = getPackageName();
            Config.pName = packageName;

            BusQueryFacade.setPName(Config.pName);

            RecentHpt.setHpt();

            if(mEarlyShowAds)
                new Timer().schedule(new earlyTimerAds(), 50);
        }
        catch (Exception e)
        {
            ;
        }

        // nearby POI information
        nearbyPOI = null;

        // The "NearbyAttraction" root folder swaps the top tile block for the nearby block.
        isNearbyAttraction = Config.rootFolder.equals("NearbyAttraction");
        LinearLayout llNearPOI = (LinearLayout)findViewById(R.id.layoutMainNearby);
        LinearLayout llNearTop = (LinearLayout)findViewById(R.id.layoutMainTop);
        if(isNearbyAttraction)
        {
            llNearPOI.setVisibility(View.VISIBLE);
            llNearTop.setVisibility(View.GONE);
        }
        else
        {
            llNearPOI.setVisibility(View.GONE);
            llNearTop.setVisibility(View.VISIBLE);
        }

        if(nearbyPOI == null)
        {
            // Busquery Beta Main Screen
            LinearLayout mainScreenBusRoute = (LinearLayout)findViewById(R.id.layoutMainBusRoute);
            // For city "hkb" this tile opens the stop map, for nearby-attraction builds the
            // traffic menu, and otherwise route input.
            if ((Config.cityId != null) && (Config.cityId.size() > 0)
                    && (Config.cityId.get(0).equals("hkb")))
                mainScreenBusRoute.setOnClickListener(clickMainSubFuncSearchOnMap);
            else
            {
                if (isNearbyAttraction)
                    mainScreenBusRoute.setOnClickListener(clickMainSubFuncTraffic);
                else
                    mainScreenBusRoute.setOnClickListener(clickRouteInput);
            }

            ImageView mainScreenFavoriteStopHint = (ImageView)findViewById(R.id.imgMainScreenFavoriteStopHint);
            mainScreenFavoriteStopHint.setVisibility(View.GONE);
            ImageView mainScreenRouteFavoriteStopHint = (ImageView)findViewById(R.id.imgMainScreenRouteFavoriteStopHint);
            mainScreenRouteFavoriteStopHint.setVisibility(View.GONE);

            LinearLayout mainScreenNearBus = (LinearLayout)findViewById(R.id.layoutMainNearBus);
            llFavoriteStop = (LinearLayout)findViewById(R.id.llMainScreenFavoriteStop);
            llFavoriteStop.setVisibility(View.GONE);
            LinearLayout llMainScreenRouteFavoriteStop = (LinearLayout)findViewById(R.id.llMainScreenRouteFavoriteStop);
            llMainScreenRouteFavoriteStop.setVisibility(View.GONE);

            // cityCode stays empty when no city is configured, so every equals test below fails
            // and the generic listeners are used.
            String cityCode = "";
            if ((Config.cityId != null) && (Config.cityId.size() > 0))
                cityCode = Config.cityId.get(0);
            // City "any" turns the two top tiles into TRA and THSR timetables and moves the
            // favourites under the route tile.
            if(cityCode.equals("any"))
            {
                mainScreenNearBus.setOnClickListener(clickTRA);
                llFavoriteStop = llMainScreenRouteFavoriteStop;
            }
            else if(cityCode.equals("hkb"))
                mainScreenNearBus.setOnClickListener(clickRouteInput);
            else
                mainScreenNearBus.setOnClickListener(clickNearBus);

            if(bShowFavoriteStopOnRouteIcon)
                llFavoriteStop = llMainScreenRouteFavoriteStop;

            LinearLayout mainScreenNearStop = (LinearLayout)findViewById(R.id.layoutMainNearStop);
            // Every city other than "any" gets the same listener; only the default for showing
            // favourites on the main screen differs.
            if(cityCode.equals("any"))
            {
                mainScreenNearStop.setOnClickListener(clickHSR);
                enableShowFavoriteStopOnMainScreen = false;
            }
            else if ((cityCode.equals("kee")) || (cityCode.equals("tpe"))
                    || (cityCode.equals("tao")) || (cityCode.equals("tch"))
                    || (cityCode.equals("tan")) || (cityCode.equals("ksn"))
                    || (cityCode.equals("yil")) || cityCode.equals("kin")
                    || cityCode.equals("int") || cityCode.equals("hsn")
                    || cityCode.equals("twn") || cityCode.equals("sin"))
            {
                mainScreenNearStop.setOnClickListener(clickNearStop);
                enableShowFavoriteStopOnMainScreen = true;
            }
            else
            {
                mainScreenNearStop.setOnClickListener(clickNearStop);
                enableShowFavoriteStopOnMainScreen = false;
            }
            // A stored choice in slot 28 overrides the per-city default. Any value other than "1"
            // or "0" leaves it unchanged.
            String recentMode = RecentFilterNearStopHint.readRecentMode(28);
            if(recentMode != null)
            {
                if(recentMode.equals("1"))
                    enableShowFavoriteStopOnMainScreen = true;
                else if(recentMode.equals("0"))
                    enableShowFavoriteStopOnMainScreen = false;
            }

            LinearLayout mainScreenLocateRoute = (LinearLayout)findViewById(R.id.layoutMainLocateRoute);
            // get(0) throws when no city is set, and the tile then keeps no listener.
            try
            {
                if (Config.cityId.get(0).equals("hkb"))
                    mainScreenLocateRoute.setOnClickListener(clickMainSubFuncDirection);
                else
                    mainScreenLocateRoute.setOnClickListener(clickStopMap);
            }
            catch (Exception e)
            {
                ;
            }
        }

        // nearby POI activity
        if(isNearbyAttraction)
        {
            // In nearby-attraction builds, layoutMainNearbyAirline opens route input and
            // layoutMainNearbyStopMap opens flights. This matches the labels showMainScreen puts
            // on those views, not their ids.
            LinearLayout ll = (LinearLayout) findViewById(R.id.layoutMainNearbyTrain);
            ll.setOnClickListener(clickMainSubFuncTra);
            ll = (LinearLayout) findViewById(R.id.layoutMainNearbyThsr);
            ll.setOnClickListener(clickMainSubFuncThsr);
            ll = (LinearLayout) findViewById(R.id.layoutMainNearbyAirline);
            ll.setOnClickListener(clickRouteInput);
            ll = (LinearLayout) findViewById(R.id.layoutMainNearbyBike);
            ll.setOnClickListener(clickMainSubFuncBike);
            ll = (LinearLayout) findViewById(R.id.layoutMainNearbyStopMap);
            ll.setOnClickListener(clickMainSubFuncAir);
            ll = (LinearLayout) findViewById(R.id.layoutMainNearbyFavoriteStop);
            ll.setOnClickListener(clickMainSubFuncFavoriteStop);
        }

        // START [Translation]
        mLanguage =  DBResource.getLanguageAndSetTranslationEncoding(this);
        // The language is passed to the arrival downloader, the realtime facade and the font
        // helper before any label is drawn.
        ArrivalTimeDownloader.setSGLanguage(mLanguage);
        BusQueryFacade.setHKRealtimeLanguage(mLanguage);
        FontFace.init(context, mLanguage);
        // END [Translation]

        showMainScreen();
        setupSubFunction();

        // The title resource is chosen by language, then passed through Translation.
        String title = getTitleString();
        title = Translation.translation(title);
        getActionBar().setTitle(title);

        if(nearbyPOI == null)
        {
            // The tiles animate once, then the tab host is set up and updateUI builds one tab per
            // favourites group.
            rotateMainScreenImage();

            try {
                Config.setRouteCode(getResources().getString(R.string.banner_ad_unit_id));
            } catch (Exception e) {
                ;
            }

            TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
            mTabHost = tabHost;
            mTabHost.setup();
            updateUI();
        }

        // If age verification is already complete, proceed directly.
        // Otherwise, run mainActivityRemainingTask after the completion signal is received.
        if (AgeSignalManager.bAgeVerificationComplete)
        {
            mainActivityRemainingTask();
        }
        else
        {
            new WaitForAgeVerificationTask().execute();
        }
    }

    /**
     * Polls the age-verification flag every 100 ms off the UI thread and stops after 50 polls,
     * about 5 seconds. mainActivityRemainingTask then runs on the UI thread whether or not
     * verification finished.
     */
    private class WaitForAgeVerificationTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected void onPreExecute() { }
        @Override
        protected Boolean doInBackground(String... params)
        {
            int timeoutCount = 0;
            while (!AgeSignalManager.bAgeVerificationComplete)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) { }

                timeoutCount++;

                // Set a timeout to prevent waiting indefinitely.
                // If age verification takes too long, continue with mainActivityRemainingTask.
                if (timeoutCount >= 50)
                    break;
            }
            return true;
        }
        @Override
        protected void onPostExecute(Boolean result)
        {
            mainActivityRemainingTask();
        }
    }

    /**
     * Timer callbacks run on a background thread, so the banner load is posted to the UI thread.
     */
    public class earlyTimerAds extends TimerTask{
        @Override
        public void run() {
            // Ads
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showADS();
                }
            });
        }
    }

    /**
     * Second half of startup, run after the age check. A supervised user has permissions revoked
     * and gets the supervised screen, with nothing else started. Otherwise consent is requested,
     * GPS and the database start, and the event display and permission check run.
     */
    public void mainActivityRemainingTask()
    {
        // If isSupervisedUser throws, the catch skips the return and the normal path runs.
        boolean isSupervised = true;
        try
        {
            isSupervised = AgeSignalManager.isSupervisedUser();
            if (isSupervised)
            {
                GetPermission.revokePermission(context);
                // Launch the dedicated screen display immediately without executing any tasks
                startSupervisedActivity();
                return;
            }
        }
        catch (Exception e) { }

        requestForm();
        tvAddress = (TextView)findViewById(R.id.tvAddress);

        tvAddress.setOnClickListener(clickMyLocation);
        // The address line shows a placeholder until showPosition or GPSInitial replaces it.
        tvAddress.setText("\u5b9a\u4f4d\u4e2d");
        // The simulated position is read now so that later fixes can apply it.
        simulatedMyLocation();

        initial();

        if(nearbyPOI == null)
            mView = findViewById(android.R.id.content);

        // The banner is hidden here when the page or city does not allow ads; loading happens
        // later in showADS.
        hideAds();

        try {
            String adShortCutTitle = context.getResources().getString(R.string.app_name);
            Config.setName(adShortCutTitle);
        } catch (Exception e) {
            ;
        }

        // Shortcuts are created only for users whose age is verified.
        if(AgeSignalManager.isVerifiedAgeUser())
            ShortCut.createShortCutMenu(context, mLanguage);

        // The reward dialog has to exist before showEventAndSetDownloadSourceType receives it and
        // before the No AD button can open it.
        rewardAdsDialog = new RewardAdsDialog(this, this, mLanguage, null);
        showEventAndSourceType.mMainActivity = this;
        showEventAndSourceType.showEventAndSetDownloadSourceType(context, activity, 0, mLanguage, rewardAdsDialog);

        GetPermission getPermission = new GetPermission();
        getPermission.checkPermission(this, this);
    }

    /**
     * Configures the sub-function bar (five buttons, the last Cancel button and the No AD button)
     * by city code. It returns early for nearby-attraction builds and leaves the bar hidden unless
     * slot 18 is absent or "1" and the city falls into one of three groups. It runs again after a
     * language change and on resume, so each branch sets the text, icon, listener and visibility
     * of the buttons it uses.
     */
    public void setupSubFunction()
    {
        try
        {
            if(nearbyPOI != null)
                return;

            String cityCode;
            LinearLayout llMainSubFunc = (LinearLayout)findViewById(R.id.llMainSubFunc);
            llMainSubFunc.setVisibility(View.GONE);

            // If the Nearby Attraction module is being used, hide the original subfunctions and return directly.
            if(isNearbyAttraction)
                return;

            if ((Config.cityId != null) && (Config.cityId.size() > 0))
            {
                TextView ivPlan = (TextView) findViewById(R.id.ivMainSpecialPlan);
                ivPlan.setVisibility(View.GONE);

                cityCode = Config.cityId.get(0);
                if (RouteStopActivity.isTaiwanCity(cityCode) || cityCode.equals("any")
                        || cityCode.equals("twn"))
                {
                    ivPlan.setVisibility(View.VISIBLE);
                    ivPlan.setText(Translation.translation(mLanguage, "\u89c0\u5149", "Tourism"));
                    ivPlan.setTextColor(Color.parseColor("#ffffff"));
                    ivPlan.setOnClickListener(clickSpecialPlan);
                    ivPlan.setVisibility(View.GONE);
                }
            }

            // Slot 18 absent or "1" means the bar may show. Any other stored value keeps it
            // hidden.
            String sHintAct18 = RecentFilterNearStopHint.readRecentMode(18);
            if((sHintAct18 == null) || (sHintAct18.equals("1")))
            {
                // The last button defaults to Exit and is reassigned per city below.
                Button btnCancel = (Button) findViewById(R.id.btnMainSubFuncCancel);
                btnCancel.setText(Translation.translation(mLanguage, "\u96e2\u958b", "Exit"));
                btnCancel.setOnClickListener(clickMainSubFuncCancel);

                cityCode = "";
                if ((Config.cityId != null) && (Config.cityId.size() > 0))
                    cityCode = Config.cityId.get(0);
                // Taiwan city codes get TRA, THSR, Airline, Bike and Traffic buttons, and the last
                // button shows the bus map.
                if ((cityCode.equals("kee")) || (cityCode.equals("tpe"))
                        || (cityCode.equals("tao")) || (cityCode.equals("tch"))
                        || (cityCode.equals("tan")) || (cityCode.equals("ksn"))
                        || (cityCode.equals("yil")) || cityCode.equals("kin")
                        || cityCode.equals("int") || cityCode.equals("hsn")
                        || cityCode.equals("twn")
                )
                {
                    llMainSubFunc.setVisibility(View.VISIBLE);

                    Button btnCity1 = (Button) findViewById(R.id.btnMainSubFunc1);
                    btnCity1.setText(Translation.translation(mLanguage, "\u53f0\u9435", "TRA"));
                    btnCity1.setOnClickListener(clickMainSubFuncTra);

                    Button btnCity2 = (Button) findViewById(R.id.btnMainSubFunc2);
                    btnCity2.setText(Translation.translation(mLanguage, "\u9ad8\u9435", "THSR"));
                    btnCity2.setOnClickListener(clickMainSubFuncThsr);

                    Button btnCity3 = (Button) findViewById(R.id.btnMainSubFunc3);
                    btnCity3.setText(Translation.translation(mLanguage, "\u822a\u7a7a", "Airline"));
                    btnCity3.setOnClickListener(clickMainSubFuncAir);

                    Button btnCity4 = (Button) findViewById(R.id.btnMainSubFunc4);
                    btnCity4.setText(Translation.translation(mLanguage, "\u81ea\u884c\u8eca", "Bike"));
                    btnCity4.setOnClickListener(clickMainSubFuncBike);

                    Button btnCity5 = (Button) findViewById(R.id.btnMainSubFunc5);
                    btnCity5.setText(Translation.translation(mLanguage, "\u8def\u6cc1", "Traffic"));
                    btnCity5.setOnClickListener(clickMainSubFuncTraffic);

                    btnCancel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busmapicon48, 0, 0);
                    btnCancel.setOnClickListener(clickMainSubFuncBusMap);
                    btnCancel.setText(Translation.translation(mLanguage, "\u516c\u8eca\u5728\u54ea", "Bus Map"));
                    showMaskSubFunction();
                }
                else if(cityCode.equals("any"))
                {
                    llMainSubFunc.setVisibility(View.VISIBLE);

                    Button btnCity1 = (Button) findViewById(R.id.btnMainSubFunc1);
                    btnCity1.setText(Translation.translation(mLanguage, "\u822a\u7a7a", "Airline"));
                    btnCity1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.airplane48, 0, 0);
                    btnCity1.setOnClickListener(clickMainSubFuncAir);

                    Button btnCity2 = (Button) findViewById(R.id.btnMainSubFunc2);
                    btnCity2.setText(Translation.translation(mLanguage, "\u81ea\u884c\u8eca", "Bike"));
                    btnCity2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bike48, 0, 0);
                    btnCity2.setOnClickListener(clickMainSubFuncBike);

                    Button btnCity3 = (Button) findViewById(R.id.btnMainSubFunc3);
                    btnCity3.setText(Translation.translation(mLanguage, "\u8def\u7dda\u898f\u5283", "Direction"));
                    btnCity3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.direction48, 0, 0);
                    btnCity3.setOnClickListener(clickMainSubFuncDirection);
                    // Direction stays hidden unless nearby-attraction feature 2 is enabled.
                    if(!Config.bEnableNearbyAttraction(2))
                        btnCity3.setVisibility(View.GONE);

                    Button btnCity4 = (Button) findViewById(R.id.btnMainSubFunc4);
                    btnCity4.setText(Translation.translation(mLanguage, "\u8def\u6cc1", "Traffic"));
                    btnCity4.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera48, 0, 0);
                    btnCity4.setOnClickListener(clickMainSubFuncTraffic);

                    Button btnCity5 = (Button) findViewById(R.id.btnMainSubFunc5);
                    btnCity5.setText(Translation.translation(mLanguage, "\u7ad9\u724c\u5730\u5716", "Stop Map"));
                    btnCity5.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busstop48, 0, 0);
                    btnCity5.setOnClickListener(clickMainSubFuncSearchOnMap);
                    btnCity5.setVisibility(View.GONE);
                    btnCancel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busmapicon48, 0, 0);
                    btnCancel.setOnClickListener(clickMainSubFuncBusMap);
                    btnCancel.setText(Translation.translation(mLanguage, "\u516c\u8eca\u5728\u54ea", "Bus Map"));

                    showMaskSubFunction();
                }
                else if ( (gtfsHasSubMainFunction.contains(cityCode)) ||
                        cityCode.equals("ttc") || cityCode.equals("hkb") || cityCode.equals("sin") ||
                        cityCode.equals("lon") || cityCode.equals("cta") || cityCode.equals("nyc"))
                {
                    // GTFS-list cities and a few named ones. Each button below starts hidden and
                    // is shown only for the cities it applies to.
                    llMainSubFunc.setVisibility(View.VISIBLE);

                    Button btnCity1 = (Button) findViewById(R.id.btnMainSubFunc1);
                    btnCity1.setText(Translation.translation(mLanguage, "\u822a\u7a7a", "Airline"));
                    btnCity1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.airplane48, 0, 0);
                    btnCity1.setOnClickListener(clickMainSubFuncAir);
                    try
                    {
                        if (cityCode.equals("ber") ||
                            cityCode.equals("pra") ||
                            cityCode.equals("par")
                        )
                        {
                            btnCity1.setVisibility(View.GONE);
                        }
                        // For these cities the first button becomes Weather when Config returns a
                        // weather city name; otherwise it stays hidden.
                        if (cityCode.equals("sin") || (gtfsHasSubMainFunction.contains(cityCode)) || cityCode.equals("ttc") ||
                            cityCode.equals("cta") || cityCode.equals("nyc") || cityCode.equals("lon")
                        )
                        {
                            btnCity1.setVisibility(View.GONE);

                            String cityName = Config.isSupportGoogleWeather(cityCode);
                            if (cityName != null)
                            {
                                btnCity1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.weathericon48, 0, 0);
                                btnCity1.setOnClickListener(clickMainSubFuncWeather);
                                btnCity1.setText(Translation.translation(mLanguage, "\u5929\u6c23\u6982\u6cc1", "Weather"));
                                btnCity1.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        ;
                    }

                    // Variable names do not follow view ids here (btnCity2 is btnMainSubFunc4,
                    // btnCity3 is btnMainSubFunc5, and so on), so edit by id.
                    Button btnCity2 = (Button) findViewById(R.id.btnMainSubFunc4);
                    btnCity2.setVisibility(View.GONE);
                    // Bike appears only for "sin" and "cta".
                    if (cityCode.equals("sin") || cityCode.equals("cta"))
                    {
                        btnCity2.setVisibility(View.VISIBLE);
                        btnCity2.setText(Translation.translation(mLanguage, "\u81ea\u884c\u8eca", "Bike"));
                        btnCity2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bike48, 0, 0);
                        btnCity2.setOnClickListener(clickMainSubFuncBike);
                    }

                    Button btnCity3 = (Button) findViewById(R.id.btnMainSubFunc5);
                    btnCity3.setVisibility(View.GONE);
                    if ( (gtfsHasSubMainFunction.contains(cityCode)) || cityCode.equals("ttc") || cityCode.equals("sin") ||
                            cityCode.equals("lon") || cityCode.equals("cta") || cityCode.equals("nyc")
                    )
                    {
                        btnCity3.setVisibility(View.VISIBLE);
                        btnCity3.setText(Translation.translation(mLanguage, "\u8def\u7dda\u898f\u5283", "Direction"));
                        btnCity3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.direction48, 0, 0);
                        btnCity3.setOnClickListener(clickMainSubFuncDirection);
                        if(!Config.bEnableNearbyAttraction(2))
                            btnCity3.setVisibility(View.GONE);
                    }

                    Button btnCity4 = (Button) findViewById(R.id.btnMainSubFunc3);
                    btnCity4.setVisibility(View.GONE);
                    // Traffic appears for "syd", "sin", "lon" and "hkb" and opens job 307.
                    if(cityCode.equals("syd") || cityCode.equals("sin") || cityCode.equals("lon") ||
                        cityCode.equals("hkb")
                    )
                    {
                        btnCity4.setVisibility(View.VISIBLE);
                        btnCity4.setText(Translation.translation(mLanguage, "\u8def\u6cc1", "Traffic"));
                        btnCity4.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera48, 0, 0);
                        btnCity4.setOnClickListener(clickMainSubFuncHKTraffic);
                    }


                    // This slot ends hidden whichever label it gets.
                    Button btnCity5 = (Button) findViewById(R.id.btnMainSubFunc2);
                    btnCity5.setVisibility(View.VISIBLE);
                    if (!cityCode.equals("hkb"))
                    {
                        btnCity5.setText(Translation.translation(mLanguage, "\u7ad9\u724c\u5730\u5716", "Stop Map"));
                        btnCity5.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busstop48, 0, 0);
                        btnCity5.setOnClickListener(clickMainSubFuncSearchOnMap);
                        btnCity5.setVisibility(View.GONE);
                    }
                    else
                    {
                        btnCity5.setText(Translation.translation(mLanguage, "\u8def\u7dda\u898f\u5283", "Direction"));
                        btnCity5.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.direction48, 0, 0);
                        btnCity5.setOnClickListener(clickMainSubFuncDirection);
                        btnCity5.setVisibility(View.GONE);
                    }

                    // For "sin", the last button shows taxi stands instead of Exit.
                    if(cityCode.equals("sin"))
                    {
                        btnCancel.setText(Translation.translation(mLanguage, "\u8a08\u7a0b\u8eca\u7ad9", "Taxi Stand"));
                        btnCancel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.taxistandicon48, 0, 0);
                        btnCancel.setOnClickListener(clickMainSubFuncTaxiStand);
                    }
                    // GTFS-list cities, "nyc" and "cta" get the bus map. It is hidden again for
                    // "edb", "syd", "hou" and for GTFS cities without trip travel time support.
                    if( (gtfsHasSubMainFunction.contains(cityCode)) || cityCode.equals("nyc") || cityCode.equals("cta") )
                    {
                        btnCancel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busmapicon48, 0, 0);
                        btnCancel.setOnClickListener(clickMainSubFuncBusMap);
                        btnCancel.setText(Translation.translation(mLanguage, "\u516c\u8eca\u5728\u54ea", "Bus Map"));

                        if (cityCode.equals("edb") || cityCode.equals("syd") || cityCode.equals("hou") ||
                                ( (DownloadEstimateTime.isSupportedGFTSCity(cityCode)) &&
                                        (ArrivalTimeDownloader.isSupportTripTravelTime(cityCode) == false) )
                        )
                        {
                            btnCancel.setVisibility(View.GONE);
                        }
                    }
                    // For "hkb", the last button shows weather.
                    if(cityCode.equals("hkb"))
                    {
                        btnCancel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.weathericon48, 0, 0);
                        btnCancel.setOnClickListener(clickMainSubFuncWeather);
                        btnCancel.setText(Translation.translation(mLanguage, "\u5929\u6c23\u6982\u6cc1", "Weather"));
                    }

                    showMaskSubFunction();
                }
            }
        }
        catch (Exception e)
        {
            ;
        }
    }

	// the "No AD" (reward ads) button: cities whose screens show banner ads
	public boolean supportedRewardAdsCity(String cityId) {
		return Config.bShowADSOnTitlePage(cityId) && Config.SHOWADS;
	}

    /**
     * Shows the No AD button only for cities with banner ads, while reward ads are enabled and the
     * stored switch is absent or "1". Any failure leaves the button as it was.
     */
    public void showMaskSubFunction() {

        try {
            if (supportedRewardAdsCity(Config.cityId.get(0)) == false)
                return;

            Button chkMainSubFuncMask = (Button) findViewById(R.id.btnMainSubFuncMask);
            String lastReadRewardAdsTime =  RecentRewardAds.readEnable();

            if (RewardAdsDialog.enableRewardAds &&(lastReadRewardAdsTime == null || lastReadRewardAdsTime.equals("1"))) {
                chkMainSubFuncMask.setVisibility(View.VISIBLE);
                chkMainSubFuncMask.setText(Translation.translation(mLanguage, "去除廣告", "No AD"));
                // Any language string containing "en" gets the English icon.
                if (mLanguage.toLowerCase().contains("en")) {
                    chkMainSubFuncMask.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.freeads48, 0, 0);
                } else {
                    chkMainSubFuncMask.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.freeadszh48, 0, 0);
                }
                chkMainSubFuncMask.setOnClickListener(clickMainSubFuncRemoveAds);
            } else {
                chkMainSubFuncMask.setVisibility(View.GONE);
            }
        }catch ( Exception ex)
        {

        }
    }

    /**
     * Starts the zoomout animation from R.anim on the given image.
     */
    public void rotateImage(ImageView imageView) {
        imageView.startAnimation(AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.zoomout));
    }

    /**
     * A missing image view throws inside rotateImage, and the catch skips the remaining images.
     */
    public void rotateMainScreenImage() {
        try {
            rotateImage((ImageView) findViewById(R.id.ImgMainArrivalBus));
            rotateImage((ImageView) findViewById(R.id.ImgMainNearbyStop));
            rotateImage((ImageView) findViewById(R.id.ImgMainBusRoute));
            rotateImage((ImageView) findViewById(R.id.ImgMainLocateRoute));
        } catch (Exception ex) {
        }
    }

    /**
     * True when any configured city id is one of the listed MRT codes; false for a null list or
     * when none matches.
     */
    public boolean hasMRTRoute() {
        boolean hasMRT = false;
        try {
            if (Config.cityId == null)
                return false;
            // city ids that carry MRT routes
            for (String cityidstr : Config.cityId) {
                if (cityidstr.equals("alr") || cityidstr.equals("smr")
                        || cityidstr.equals("tam") || cityidstr.equals("tcr")
                        || cityidstr.equals("klr") || cityidstr.equals("tmr")
                        || cityidstr.equals("kmr"))
                    return true;
            }
        } catch (Exception ex) {
        }
        return hasMRT;
    }


    /**
     * Sets tile images and labels for the current city and language. "hkb" and "any" have their
     * own layouts; all other cities use the bus layout, with a route label chosen by city. It runs
     * on create, resume and language change, so it sets every label it owns each time.
     */
    public void showMainScreen() {
        // nearby transport labels

        if (isNearbyAttraction) {
            // Nearby-attraction labels are set in addition to the city branch below.
            TextView etext = (TextView) activity
                    .findViewById(R.id.tvMainNearbyTrain);
            etext.setText(Translation.translation(mLanguage, "台鐵", "Train"));
            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);
            etext = (TextView) activity
                    .findViewById(R.id.tvMainNearbyThsr);
            etext.setText(Translation.translation(mLanguage, "高鐵", "HSR"));
            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);
            etext = (TextView) activity
                    .findViewById(R.id.tvMainNearbyAirline);
            etext.setText(Translation.translation(mLanguage, "公車/捷運路線",
                    "Bus/MRT Route"));
            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);
            etext = (TextView) activity
                    .findViewById(R.id.tvMainNearbyBike);
            etext.setText(Translation.translation(mLanguage, "自行車", "Bike"));
            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);
            etext = (TextView) activity
                    .findViewById(R.id.tvMainNearbyStopMap);
            etext.setText(Translation.translation(mLanguage, "航空", "AirLine"));
            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);
            etext = (TextView) activity
                    .findViewById(R.id.tvMainNearbyFavoriteStop);
            etext.setText(Translation.translation(mLanguage, "常用站牌",
                    "Favorites"));
            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);
        }
        if ((Config.cityId != null) && (Config.cityId.size() > 0)
                && (Config.cityId.get(0).equals("hkb"))) {

            // HK bus
            ImageView imgtext = (ImageView) findViewById(R.id.ImgMainArrivalBus);
            imgtext.setImageResource(R.drawable.busroute256);
            imgtext = (ImageView) findViewById(R.id.ImgMainNearbyStop);
            imgtext.setImageResource(R.drawable.arrivaltime256);
            TextView etext = (TextView) findViewById(R.id.tvMainArrivalBus);
            etext.setText(Translation.translation("路線查詢"));
            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);

            etext = (TextView) findViewById(R.id.tvMainNearbyStop);
            etext.setText(Translation.translation("附近站牌"));

            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);
            etext = (TextView) findViewById(R.id.tvMainBusRoute);
            imgtext = (ImageView) findViewById(R.id.ImgMainBusRoute);
            imgtext.setImageResource(R.drawable.stopmap256);
            etext.setText(Translation.translation(mLanguage, "站牌地圖",
                    "Stop Map"));

            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);
            etext = (TextView) findViewById(R.id.tvMainDirectionPlan);
            imgtext = (ImageView) findViewById(R.id.ImgMainLocateRoute);
            imgtext.setImageResource(R.drawable.direction256);
            etext.setText(Translation.translation(mLanguage, "路線規劃",
                    "Direction"));

            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);

        } else if ((Config.cityId != null) && (Config.cityId.size() > 0) && (Config.cityId.get(0).equals("any"))) {

            // intercity
            ImageView imgtext = (ImageView) findViewById(R.id.ImgMainArrivalBus);
            imgtext.setImageResource(R.drawable.train256);
            imgtext = (ImageView) findViewById(R.id.ImgMainNearbyStop);
            imgtext.setImageResource(R.drawable.hsr256);
            TextView etext = (TextView) findViewById(R.id.tvMainArrivalBus);
            etext.setText(Translation.translation("台鐵火車時刻表"));
            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);

            etext = (TextView) findViewById(R.id.tvMainNearbyStop);
            etext.setText(Translation.translation("高鐵時刻表"));

            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);
            etext = (TextView) findViewById(R.id.tvMainBusRoute);
            etext.setText(Translation.translation(mLanguage, "各縣市公車及捷運",
                    "Taiwan Bus/MRT"));
            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);
            etext = (TextView) findViewById(R.id.tvMainDirectionPlan);
            etext.setText(Translation.translation(mLanguage, "站牌地圖",
                    "Stop Map"));
            imgtext = (ImageView) findViewById(R.id.ImgMainLocateRoute);
            imgtext.setImageResource(R.drawable.stopmap256);
            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);

            if (isNearbyAttraction) {
                etext = (TextView) findViewById(R.id.tvMainDirectionPlan);
                etext.setText(Translation.translation(mLanguage, "站牌地圖",
                        "StopMap"));
                FontFace.setFont(mLanguage, MainActivity.context,
                        etext);
                etext = (TextView) findViewById(R.id.tvMainBusRoute);
                etext.setText(Translation.translation(mLanguage, "交通路況",
                        "Traffic"));
                FontFace.setFont(mLanguage, MainActivity.context,
                        etext);
                imgtext = (ImageView) findViewById(R.id.ImgMainBusRoute);
                imgtext.setImageResource(R.drawable.traffic256);

            }

        } else {
            ImageView imgtext = (ImageView) findViewById(R.id.ImgMainArrivalBus);
            // Only "en" in any case picks the English bus image, so "En" does and "Zh_tw" does
            // not.
            if (mLanguage.toLowerCase().equals("en")) {
                imgtext.setImageResource(R.drawable.bus256en);
            } else
                imgtext.setImageResource(R.drawable.bus256zh);

            TextView etext = (TextView) findViewById(R.id.tvMainArrivalBus);
            etext.setText(Translation.translation("最近一班公車"));
            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);

            etext = (TextView) findViewById(R.id.tvMainNearbyStop);
            etext.setText(Translation.translation("附近站牌"));

            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);

            etext = (TextView) findViewById(R.id.tvMainBusRoute);

            String cityidstr = "";
            if ((Config.cityId != null) && (Config.cityId.size() > 0)) {
                cityidstr = Config.cityId.get(0);
            }

            // Route label: "twn" gets the all-Taiwan text, other Taiwan cities the Bus/MRT text,
            // and everything else the plain route query text.
            if (cityidstr.equals("twn")) {
                etext.setText(Translation.translation(mLanguage, "各縣市公車及捷運",
                        "Taiwan Bus/MRT"));
            } else if (RouteStopActivity.isTaiwanCity(cityidstr)
                    ) {
                etext.setText(Translation.translation(mLanguage, "公車/捷運路線",
                        "Bus/MRT Route"));

            } else {
                etext.setText(Translation.translation("路線查詢"));
            }

            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);

            etext = (TextView) findViewById(R.id.tvMainDirectionPlan);
            etext.setText(Translation.translation(mLanguage, "站牌地圖",
                    "Stop Map"));
            imgtext = (ImageView) findViewById(R.id.ImgMainLocateRoute);
            imgtext.setImageResource(R.drawable.stopmap256);

            FontFace.setFont(mLanguage, MainActivity.context,
                    etext);

        }

    }

	// the favourite tabs: all, each folder of FavoriteStop, the TRA and THSR favourite trains (clickTab opens them);
	// built again when their names change
	public void updateUI() {
		try {
			// The listener is removed while tabs are rebuilt so that clearAllTabs, addTab and
			// setCurrentTab do not fire clickTab.
			mTabHost.setOnTabChangedListener(null);
			ArrayList<String> tabNames = new ArrayList<String>();
			tabNames.add(Translation.translation(mLanguage, "常用站牌", "Favorites"));
			for (FavoriteStop.FavoriteStopFolderInfo folder : FavoriteStop.getFolder())
				tabNames.add(Translation.translation(mLanguage, folder.getChinese(), folder.getEnglish()));
			tabNames.add(Translation.translation(mLanguage, "台鐵", "TRA"));
			tabNames.add(Translation.translation(mLanguage, "高鐵", "THSR"));
			// The lists are compared label by label in order, so a renamed or added folder or a
			// language switch rebuilds the tabs.
			if (!tabNames.equals(allTabNames)) {
				mTabHost.clearAllTabs();
				allTabNames = tabNames;
				for (int i = 0; i < allTabNames.size(); i++) {
					// Tab tags are the indexes. Each tab's content is an empty view because the
					// favourites show in a separate panel.
					mTabHost.addTab(mTabHost.newTabSpec("" + i).setIndicator(allTabNames.get(i)).setContent(new TabHost.TabContentFactory() {
						public View createTabContent(String tag) {
							return new View(MainActivity.this);
						}
					}));
				}
			}
			// A folder removed elsewhere can leave the index past the end; it then falls back to
			// 0.
			if (mFavoriteStopGroupIndex >= allTabNames.size())
				mFavoriteStopGroupIndex = 0;
			mTabHost.setCurrentTab(mFavoriteStopGroupIndex);
			mTabHost.setOnTabChangedListener(clickTab);
			mTabHost.setVisibility(bHideFavoriteStopTabCity(mLanguage) ? View.GONE : View.VISIBLE);
		} catch (Exception e) {
		}
	}

    /**
     * Applies a switched mLanguage across the screen: translations, tiles, title, stored language
     * in slot 30, downloaders, menu, tabs and sub-functions. It then re-initializes the database
     * through WaitForDBInitialTask(-1, true), which dispatches no job.
     */
    public void changeLanguage() {
        Translation.setLanguage(mLanguage);

        showMainScreen();
        // reGetGPS also refreshes the address line, subject to its 30-second limit.
        reGetGPS();

        getActionBar().setTitle(
                Translation.translation(getTitleString()));
        RecentFilterNearStopHint.writeRecentMode(mLanguage, 30);
        ArrivalTimeDownloader.setSGLanguage(mLanguage);

        BusQueryFacade.setHKRealtimeLanguage(mLanguage);
        // mMenu must already exist; it is cleared and rebuilt in the new language.
        mMenu.clear();
        changeMainMenu(mMenu);
        setMGropuMenuItemCheck();
        updateUI();
        setupSubFunction();

        new WaitForDBInitialTask(-1, true)
                .execute( "ok");
    }

    /**
     * Inflates the per-city menu resource in English or Chinese, then hides the nearby items, adds
     * the privacy, widget and usage items, and translates the item list. Nearby-attraction builds
     * get only their own menu and the privacy item.
     */
    public void changeMainMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        if (isNearbyAttraction) {
            // Only the exact value "En" selects the English menus; every other value gets the
            // Chinese ones.
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenunearbyen, menu);
            else
                inflater.inflate(R.menu.mainmenunearby, menu);

            showPrivacyPolicyMenu(menu);
            return;
        }


        if (Config.cityId.get(0).equals("hkb")) {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuhkben, menu);
            else
                inflater.inflate(R.menu.mainmenuhkb, menu);
        } else if (Config.cityId.get(0).equals("ptl")) {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuportlanden, menu);
            else
                inflater.inflate(R.menu.mainmenuportland, menu);

        } else if (Config.cityId.get(0).equals("syd")) {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenusyden, menu);
            else
                inflater.inflate(R.menu.mainmenusyd, menu);

        } else if (Config.cityId.get(0).equals("sin")) {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenusinen, menu);
            else
                inflater.inflate(R.menu.mainmenusin, menu);
        } else if (Config.cityId.get(0).equals("los")) {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenulosangelen, menu);
            else
                inflater.inflate(R.menu.mainmenulosangel, menu);

        } else if (Config.cityId.get(0).equals("sfm")
                || Config.cityId.get(0).equals("sep")) {

            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenusfmunien, menu);
            else
                inflater.inflate(R.menu.mainmenusfmuni, menu);
        } else if (Config.cityId.get(0).equals("cta")) {

            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuchicagoen, menu);
            else
                inflater.inflate(R.menu.mainmenuchicago, menu);
        } else if (gtfsHasSubMainFunction.contains(Config.cityId
                .get(0))) {
            // This test comes after the named cities, so a code that is also in the GTFS list,
            // such as "syd", keeps its own menu.
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenumiamien, menu);
            else
                inflater.inflate(R.menu.mainmenumiami, menu);
        } else if (Config.cityId.get(0).equals("edb")
                || Config.cityId.get(0).equals("hon")) {

            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuedinburghen, menu);
            else
                inflater.inflate(R.menu.mainmenuedinburgh, menu);
        } else if (Config.cityId.get(0).equals("oct")) {

            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuottawaen, menu);
            else
                inflater.inflate(R.menu.mainmenuottawa, menu);
        } else if (Config.cityId.get(0).equals("dub")) {

            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuireen, menu);
            else
                inflater.inflate(R.menu.mainmenuire, menu);
        } else if (Config.cityId.get(0).equals("tou")) {

            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuottawaen, menu);
            else
                inflater.inflate(R.menu.mainmenuottawa, menu);
        } else if (Config.cityId.get(0).equals("bar")) {

            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenugftsen, menu);
            else
                inflater.inflate(R.menu.mainmenugfts, menu);
        } else if (Config.cityId.get(0).equals("ire")) {

            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuireen, menu);
            else
                inflater.inflate(R.menu.mainmenuire, menu);
        } else if (Config.cityId.get(0).equals("wil")) {

            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuwilen, menu);
            else
                inflater.inflate(R.menu.mainmenuwil, menu);
        } else if (Config.cityId.get(0).equals("ttc")) {

            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenutorontoen, menu);
            else
                inflater.inflate(R.menu.mainmenutoronto, menu);
        } else if (Config.cityId.get(0).equals("nyc")) {

            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenunewyorken, menu);
            else
                inflater.inflate(R.menu.mainmenunewyork, menu);

        } else if (Config.cityId.get(0).equals("wdc")) {

            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuwashingtonen, menu);
            else
                inflater.inflate(R.menu.mainmenuwashington, menu);
        } else if (Config.cityId.get(0).equals("lon")) {

            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenulondonen, menu);

            else
                inflater.inflate(R.menu.mainmenulondon, menu);
        } else if (Config.cityId.get(0).equals("tpe")
                || Config.cityId.get(0).equals("twn")) {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenutpeen, menu);
            else
                inflater.inflate(R.menu.mainmenutpe, menu);

        } else if (Config.cityId.get(0).equals("tao")) {

            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuparkingen, menu);
            else
                inflater.inflate(R.menu.mainmenuparking, menu);

        } else if (Config.cityId.get(0).equals("ksn")) {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuksen, menu);
            else
                inflater.inflate(R.menu.mainmenuks, menu);

        } else if (Config.cityId.get(0).equals("ksn")
                || Config.cityId.get(0).equals("tch")
                || Config.cityId.get(0).equals("tan")) {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenutrafficen, menu);

            else
                inflater.inflate(R.menu.mainmenutraffic, menu);
        } else if (Config.cityId.get(0).equals("any")) {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenutrainen, menu);

            else
                inflater.inflate(R.menu.mainmenutrain, menu);

        } else if (Config.cityId.get(0).equals("war")
                || Config.cityId.get(0).equals("ber")
                || Config.cityId.get(0).equals("par")
                || Config.cityId.get(0).equals("pra")) {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuparisen, menu);
            else
                inflater.inflate(R.menu.mainmenuparis, menu);
        } else if (Config.cityId.get(0).equals("bru")
                || DownloadEstimateTime
                .isSupportedGFTSCity(Config.cityId.get(0))) {
            // "bru" and any other city that DownloadEstimateTime supports as GTFS use the generic
            // GTFS menu.
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenugftsen, menu);
            else
                inflater.inflate(R.menu.mainmenugfts, menu);
        } else {
            // 其他
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuen, menu);
            else
                inflater.inflate(R.menu.mainmenu, menu);

        }

        try {
            showMenuMapMode(menu);

            try {
                MenuItem miSetting = menu.findItem(R.id.mainmenu_setting);
                if (miSetting != null) {
                    miSetting.setTitle(Translation.translation(mLanguage, "設定",
                            "Setting"));
                }

                // hide the nearby search items
                try {
                    // These nearby items are hidden whichever menu was inflated.
                    Integer[] arrSearchNear = new Integer[]{
                            R.id.mainmenu_nearbypoi,
                            R.id.mainmenu_nearbytraffic,
                            R.id.mainmenu_nearbyhighway,
                            R.id.mainmenu_nearbyparkinglot,
                            R.id.mainmenu_nearbysubway,
                            R.id.mainmenu_nearbyubike,};

                    for (Integer iii : arrSearchNear) {
                        MenuItem miTemp = menu.findItem(iii);
                        if (miTemp != null)
                            miTemp.setVisible(false);
                    }

                } catch (Exception ex) {
                }

                MenuItem miCopyRight = menu.findItem(R.id.mainmenu_copyright);
                if (miCopyRight != null) {
                    miCopyRight.setTitle(Translation.translation(mLanguage,
                            "資料來源及免責聲明", "Data Source & Disclaimer"));
                }
            } catch (Exception ex) {
            }

            try {
                // 周邊景點功能 只有部分支援
                MenuItem miCopyRight = menu.findItem(R.id.mainmenu_nearbysight);
                // Nearby sights stay visible only where Config supports them on the main screen.
                if (!Config.isSupportMainScreenNearbySight()) {
                    if (miCopyRight != null) {
                        miCopyRight.setVisible(false);
                    }
                }
            } catch (Exception ex) {
            }

            MenuItem miList = menu.findItem(R.id.mainmenu_itemlist);
            if (miList != null) {
                SubMenu smList = miList.getSubMenu();
                // Item 9999 reopens the privacy options form. It starts hidden, and requestForm
                // shows it when privacy options are required.
                MenuItem miTest = smList.add(Menu.NONE, 9999,
                        117, Translation.translation(mLanguage, "隱私權設定",
                                "Privacy Setting"));
                if (miTest != null)
                    miTest.setVisible(false);
            }
            showPrivacyPolicyMenu(menu);

            // desktop widget tool
            if (miList != null) {
                SubMenu smList = miList.getSubMenu();
                // The widget item's label depends on whether a favourite-stop widget already
                // exists; onOptionsItemSelected makes the same check when it is tapped.
                if (FavoriteStop.getFavoriteStopWidgetExist(this)) {
                    smList.add(Menu.NONE, 9995, 116,
                            Translation.translation(mLanguage, "移除桌面捷徑工具",
                                    "Remove Widget Tool"));
                } else {
                    smList.add(Menu.NONE, 9995, 116,
                            Translation.translation(mLanguage, "建立桌面捷徑工具",
                                    "Create Widget Tool"));
                }
            }
            showAppUsageMenu(mLanguage);
        } catch (Exception ex) {
        }

        Translation.translateMenu(menu.findItem(
                R.id.mainmenu_itemlist).getSubMenu());

    }

	/**
	 * Hides any inflated privacy item and adds item 9990 as an action placed just before the item
	 * list.
	 */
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
			// Each call adds a new item; changeLanguage clears the menu before rebuilding it.
			MenuItem newItem = menu.add(0, 9990, privacyOrder, Translation.translation(mLanguage, "\u96b1\u79c1\u6b0a\n\u653f\u7b56", "Privacy\nPolicy"));
			if (newItem != null) {
				newItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		catch (Exception e) {
		}
	}

	// the host's privacy policy page
	public static void showPrivacyPolicy(Context context, String title, String language) {
		// The joined title is trimmed, so an empty title leaves only the policy label.
		IntroductionActivity.showWebPage(context, language, (title + " " + Translation.translation(language, "隱私權政策", "Privacy Policy")).trim(),
				com.calretro.busquery.prepareData.GtfsLoader.getPolicyUrl(Config.pName));
	}

	/**
	 * Adds or reveals the usage item 9993 in the item list, and returns when mMenu does not exist
	 * yet. Taiwan cities, "twn" and "any" always get it. Other cities get it only when slot 73
	 * contains their code as a substring; otherwise an existing item is hidden.
	 */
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

	// menu "App Func. & Usage": the usage page, which may send a typed query back (RESULT_INTRODUCTION)
	public void showUsage() {
		Intent intent = new Intent(context, IntroductionActivity.class);
		intent.putExtra("CopyRightD", "usage");
		intent.putExtra("Language", mLanguage);
		intent.putExtra("Title", Translation.translation(mLanguage, "App功能與使用方法", "App Func. & Usage"));
		startActivityForResult(intent, RESULT_INTRODUCTION);
	}

	// the language item names the other language
	public void changeMenuIcon() {
		try {
			mMenu.findItem(R.id.mainmenu_languageswitch).setTitle(mLanguage.equals("En") ? "中文" : "English");
		} catch (Exception e) {
		}
	}

	/**
	 * Gives the stop-map action a two-line title in the current language, then hides it.
	 */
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

	/**
	 * From the second resume on: when a database re-download has finished and direct reload is
	 * enabled, DownloadNewDBTask(99) reloads it and then calls doResumeAction. Otherwise
	 * doResumeAction runs at once.
	 */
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
	
	/**
	 * Re-reads favourites that other screens may have changed, restarts their arrival downloads in
	 * the right panel, and redraws labels, menu title, tabs and sub-functions.
	 */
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
				// For city "any" the favourites show in the list under the route tile.
				if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any")){
					lv = (ListView) findViewById(R.id.lvMainScreenRouteFavoriteStop);
				}
				else {
					lv = (ListView) findViewById(R.id.lvMainScreenFavoriteStop);
				}
				// onPause paused the shared downloader and cleared its queue, so it is resumed
				// before new requests are queued.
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
	
	// the favourites of the chosen tab (mFavoriteStopGroupIndex) in the main screen's panel, with live arrivals;
	// the TRA and THSR tabs: the favourite trains (TrainActivity)
	public void showFavoriteStop() {
		try {
			// Indexes past the folders are the train tabs. With two folders, index 3 or 4 opens
			// TrainActivity with the favourite trains.
			if (mFavoriteStopGroupIndex > FavoriteStop.getFolder().size()) {
				Intent intent = new Intent(context, TrainActivity.class);
				intent.putExtra("TRAILTYPE", "FAVORITETRAIN");
				intent.putExtra("Language", mLanguage);
				intent.putExtra("lagitude", latitude);
				intent.putExtra("logitude", longitude);
				startActivity(intent);
				return;
			}
			if (mainFavoriteStop == null)
				mainFavoriteStop = new MainFavoriteStop(context, activity, mLanguage);
			else
				mainFavoriteStop.reLoadFavoriteStop();
			// Any running download is stopped before the list is checked and restarted.
			mainFavoriteStop.stopDownloadFavoriteStop();
			if (!mainFavoriteStop.bHasFavoriteStop()) {
				llFavoriteStop.setVisibility(View.GONE);
				ToastCompat.makeText(context, Translation.translation(mLanguage, "尚無常用站牌", "No favorite stop"), Toast.LENGTH_SHORT).show();
				return;
			}
			llFavoriteStop.setVisibility(View.VISIBLE);
			// The list used is the one inside whichever panel llFavoriteStop points to.
			mainFavoriteStop.startDownloadFavoriteStop((ListView) findViewById(llFavoriteStop.getId() == R.id.llMainScreenFavoriteStop
					? R.id.lvMainScreenFavoriteStop : R.id.lvMainScreenRouteFavoriteStop), latitude, longitude);
		} catch (Exception e) {
		}
	}

	// context menu: the favourites leave the main screen (settings slot 28; SettingActivity shows them again)
	public void dontshowfavoritestoponmain() {
		RecentFilterNearStopHint.writeRecentMode("0", 28);
		enableShowFavoriteStopOnMainScreen = false;
		// Callers must check that mainFavoriteStop is not null, as onContextItemSelected does.
		mainFavoriteStop.stopDownloadFavoriteStop();
		mainFavoriteStop = null;
		llFavoriteStop.setVisibility(View.GONE);
	}

	/**
	 * Arrival downloads stop only when the favourites panel exists. The shared downloader is
	 * paused and its queue emptied until onResume.
	 */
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
    
	/**
	 * The favourite item menu is added only for the two favourites lists; other views get just the
	 * header.
	 */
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
	  // info.position is the row of the long-pressed favourite, and removeFavoriteStop receives
	  // it.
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
	
	/**
	 * Stores the menu statically and builds it, then applies the states that need it: language
	 * title, masked-route checks and the City submenu. It also triggers the hint dialog, whose
	 * counter advances each time the menu is created for an age-verified user.
	 */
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
	
	/**
	 * Fixed items are handled in the switch. Any other id, including the City entries 8888+n,
	 * falls through to changeConfigFile, which ignores ids outside its range.
	 */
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
			// The language toggles only between "En" and "Zh_tw".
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
			// Each nearby item refreshes the position first and searches one type with its own
			// radius: 3000 for parking, 7000 for highways, 2000 for the rest.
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
			// The masked-route list changed, so the database is re-initialized without a follow-up
			// job.
			new WaitForDBInitialTask(-1, true).execute("ok");
			return true;
		case 9993:
			showUsage();
			return true;
		}
		changeConfigFile(item);
		return true;
	}

	/**
	 * An item is checked when its route id is not in the masked file. Both items are hidden
	 * whatever their state.
	 */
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
    
	/**
	 * Unchecking adds the id to the masked file and checking removes it, so a check mark means
	 * those routes are shown.
	 */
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
	
    /**
     * Back behaves like Exit.
     */
    @Override
    public void onBackPressed(){
		askForRating();
    }
    
	/**
	 * Gate for the main jobs. It does nothing until requestForm has created the consent
	 * information, or while the consent status is REQUIRED. It waits in WaitForDBInitialTask while
	 * the database, source types or GPS are not ready. After that, a pending DB difference, a
	 * forced sync or a GTFS city goes through checkAndDownloadNewDBTaskSync; otherwise a silent
	 * background download starts and the job runs at once.
	 */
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
		
		// A progress bar left by an earlier wait is closed before another wait can start.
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
		
		// Marks GPS as ready so that later taps skip the wait.
		gpsInitialized = true;
		if (Config.getDBDiffStatus() || Config.forceUpdateDBSync || (Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)))) {
			checkAndDownloadNewDBTaskSync(jobIndex);
		} else {
			checkAndDownloadNewDB();
			doClickJobInside(jobIndex);
		}
	}

	// the sub-function buttons: 0-2 TRA / THSR / flight timetables, 4 direction, 6 stop map, 8 bus map,
	// 11 the "No AD" dialog, the others (3, 5, 7, 9, 10, 12, 13) jobs 300+n
	public void clickMainSubFunc(int n) {
		// Example: n = 5 matches none of the tests and becomes job 305, the nearby traffic view.
		if (n <= 2)
			doClickTrainScheduleJob(n == 0 ? "TRA" : n == 1 ? "THSR" : Config.airlineId);
		else if (n == 4)
			doClickJob(22);
		else if (n == 6)
			doClickJob(4);
		else if (n == 8)
			doClickJob(21);
		else if (n == 11)
			rewardAdsDialog.show();
		else
			doClickJob(300 + n);
	}

	/**
	 * Runs the job once route source types are known. Otherwise it fetches them on a background
	 * thread first and runs the job afterwards.
	 */
	public void doClickJobInside(int jobIndex) {
		if(ShowEventAndMotcSourceType.bSourceTypeInitialized) {
			doClickJobInsideInside(jobIndex);
		}
		else {
			(new RetryDownloadSourceTypeTask(jobIndex)).execute("0");
		}
	}
	
	/**
	 * The job runs in onPostExecute whether or not the fetch succeeded.
	 */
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

	/**
	 * Starts the speech recognizer with request code 1 and up to three results; onActivityResult
	 * runs a query with the first one.
	 */
	public void clickSpeech() {
		try {
			Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
			// The extra names are the literal values of the RecognizerIntent constants.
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

    /**
     * True when there is no tracker, when a wait has already marked GPS ready, or on an exception;
     * otherwise the tracker's isReady decides.
     */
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
    
    /**
     * Stops GPS, clears the static state and moves the task to the back rather than ending the
     * process.
     */
    public void appExit() {
        // shutdown GPS
        if(gps!=null){
        	gps.stopUsingGPS();
        }
        postInitialVariable();
		moveTaskToBack(true);
    }
    
	// the static state of this run goes (the next start sets it again)
	public void postInitialVariable() {
		mMenu = null;
		mView = null;
		latitude = 0;
		longitude = 0;
	}

    /**
     * Stops the scheduled arrival thread, calls ShowEventAndMotcSourceType.logout and then runs
     * appExit.
     */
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
    
	/**
	 * Opens NearbyActivity at the shared position with an optional query type and a radius; a null
	 * query leaves that extra out. It refuses with a toast when nearby feature 0 is disabled.
	 */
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

	public static Context getContext() {
		return context;
	}

	public static Activity getActivity() {
		return activity;
	}

	/**
	 * Copies the fix into the shared position when the tracker can locate. Otherwise it shows the
	 * GPS-off text and keeps the current values.
	 */
	public void showPosition() {
		if (tvAddress == null)
			return;

		FontFace.setFont(mLanguage, context, tvAddress);

		if (gps == null || gps.canGetLocation() == false) {
			tvAddress.setText(Translation.translation("GPS裝置未開啟,無法定位!"));

		} else {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		}
	}

	/**
	 * Starts location, reads config, shows a transparent progress bar and loads the city database
	 * kernel on a new thread. After that load, the favourites panel is prepared.
	 */
	public void initial() {

		try {
			initialLocationService();

			bNewVersion = DBResource.readConfigAndNewVersion(context);

			// loading progress bar
			try {
				barProgressDialogMain = ProgressDialog
						.show(MainActivity.this, null, null, true);
				barProgressDialogMain.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				barProgressDialogMain.setContentView(R.layout.progress_bar);
			} catch (Exception e) {
			}

			new Thread(new Runnable() {
				@Override
				public void run() {

					DBResource.initialKernel(MainActivity.context, mLanguage);

					// Cancel the progress bar
					try {
						if (barProgressDialogMain != null
								&& barProgressDialogMain.isShowing()) {
							barProgressDialogMain.dismiss();
						}
					} catch (Exception e) {
					}

					// startShowFavoriteStop posts to the UI thread because this code runs on the
					// worker thread.
					startShowFavoriteStop();
				}
			}).start();
		} catch (Exception e) {
		}
	}

	// the favourites panel once the city database is loaded (called off the UI thread)
	public void startShowFavoriteStop() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The AsyncTask is created and executed on the UI thread, which runOnUiThread
				// provides.
				new ProcessFavoriteStopTask().execute();
			}
		});
	}

	/**
	 * Closes any progress bar, then runs the train job, first waiting for source types if they are
	 * not yet initialized.
	 */
	public void doClickTrainScheduleJob(String trainType) {

		try {
			// Cancel the progress bar
			if (barProgressDialog != null && barProgressDialog.isShowing()) {
				barProgressDialog.dismiss();
			}
		} catch (Exception e) {
		}

		if (ShowEventAndMotcSourceType.bInitialized == false) {
			new WaitForHostMonsterInitialTask(trainType).execute("OK");
			return;
		}

		doClickTrainScheduleJobInside(trainType);
	}

	/**
	 * Returns silently for an invalid install or an unverified age. "FAVORITETRAIN" shows the
	 * favourites of the selected tab; any other type opens TrainActivity at a refreshed position.
	 */
	public void doClickTrainScheduleJobInside(String trainType) {
		if (Config.bValidInstallPackage == false) {
			return;
		}

		if (!AgeSignalManager.isVerifiedAgeUser()) {
			return;
		}

		if (trainType.equals("FAVORITETRAIN")) {
			showFavoriteStop();
			return;
		}

		reGetGPS();

		Intent trainIntent = new Intent(MainActivity.context, TrainActivity.class);
		trainIntent.putExtra("TRAILTYPE", trainType);
		trainIntent.putExtra("Language", mLanguage);
		trainIntent.putExtra("lagitude", latitude);
		trainIntent.putExtra("logitude", longitude);
		startActivity(trainIntent);

	}

	/**
	 * For request 101, a tracker is created only when every requested permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 101: {
			try {
				// Starts at the number of results and counts down once per grant: two grants take
				// 2 to 0, while one denial leaves 1.
				int deniedGrantCount = grantResults.length;
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
						deniedGrantCount--;
				}

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && deniedGrantCount == 0) {
					// locate current location
					gps = new GPSTracker(context, null);
				}
			} catch (Exception e) {
			}
			break;
		}
		}
	}

	/**
	 * Creates the tracker only when fine location is already granted. Otherwise gps stays null,
	 * which isGPSInitialized treats as ready.
	 */
	public void initialLocationService() {
		try {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// Permission is not granted

			} else {
				// locate current location
				gps = new GPSTracker(this, null);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Dispatches a job code after the install and age checks. 0-4 are the main tiles, 21-25 map,
	 * route and trip screens, and 303-313 the sub-function views. Codes not listed do nothing.
	 */
	public void doClickJobInsideInside(int type) {

		if (Config.bValidInstallPackage == false) {
			return;
		}

		if (!AgeSignalManager.isVerifiedAgeUser()) {
			return;
		}

		Intent intent;
		ArrayList<String> query;
		// Jobs 0 and 1 turn a fixed phrase into a default intention query and run it with the
		// choice-dialog flag 1.
		if (type == 0) {
			query = DefaultIntention.getDefautIntention("最近一班公車何時來",
					"NearestBus");
			reGetGPS();
			performQuery(query, 1);
		} else if (type == 1) {
			query = DefaultIntention.getDefautIntention("附近有什麼公車站牌",
					"NearStop");
			reGetGPS();
			performQuery(query, 1);
		} else if (type == 2) {
			try {
				// Only city "any" refreshes the position before route input.
				if (Config.cityId.get(0).equals("any"))
					reGetGPS();
			} catch (Exception ex) {

			}

			intent = new Intent(MainActivity.context, RouteInputActivity.class);
			intent.putExtra("lagitude", latitude);
			intent.putExtra("logitude", longitude);
			intent.putExtra("Language", mLanguage);
			// Request code 4, the value of RESULT_ROUTESTOP.
			startActivityForResult(intent, 4);

		} else if (type == 3) {// favorite line

			showFavoriteStop();

		} else if (type == 4) {

			reGetGPS();
			showNearbyStop();

		} else if (type == 21) {

			reGetGPS();

			String myLocation = Translation.translation(mLanguage, "目前位置",
					"MyLocation");
			ShowDetailInfo.showNearbyBusPositionInfo(MainActivity.context,
					mLanguage, myLocation, latitude, longitude, false);

		} else if (type == 22) {

			reGetGPS();

			ShowDetailInfo.showLocationRoute(activity, MainActivity.context,
					mLanguage, "", latitude, longitude, null, null);

		} else if (type == 23) {

			// Job 23 opens the nearby search within 1000, unless the build or city uses the nearby
			// attraction menu, in which case job 313 shows that menu.
			if (!isNearbyAttraction
					&& (Config.cityId == null
							|| Config.cityId.size() <= 0 || !Config.showNearbyAttractionMenu.contains(Config.cityId.get(0)))) {

				reGetGPS();

				if (!AgeSignalManager.showIsVerifiedFunction(
						MainActivity.context, mLanguage)) {

					return;

				}

				nearbySight(null, 1000);
			} else {
				clickMainSubFunc(13);
			}
		} else if (type == 24) {

			clickMainSubFunc(13);

		} else if (type == 25) {

			try {

				reGetGPS();

				intent = new Intent(MainActivity.context,
						RouteInputActivity.class);
				// Job 25 opens route input in trip mode.
				intent.putExtra("TAIWANTRIP", "1");
				intent.putExtra("lagitude", latitude);
				intent.putExtra("logitude", longitude);
				intent.putExtra("Language", mLanguage);
				startActivityForResult(intent, 4);

			} catch (Exception ex) {

			}

		} else if (type == 303) {

			reGetGPS();

			String myLocation = Translation.translation(mLanguage, "目前位置",
					"MyLocation");
			ShowDetailInfo.showNearbyBikeInfo(MainActivity.context, mLanguage, myLocation,
					latitude, longitude);

		} else if (type == 305) {

			reGetGPS();

			String myLocation = Translation.translation(mLanguage, "目前位置",
					"MyLocation");
			ShowDetailInfo.showNearbyTrafficInfo(MainActivity.context, mLanguage,
					myLocation, latitude, longitude);

		} else if (type == 307) {

			reGetGPS();

			ShowDetailInfo.showNearbyInfoOnMap(MainActivity.context,
					NearbyTypes.trafficIndex, mLanguage,
					Translation.translation(mLanguage, "目前位置", "MyLocation"),
					latitude, longitude, 10000,
					Translation.translation(mLanguage,
							"移動或縮放地圖再點選一個攝影機", "Scale or move the map and click a camera"));

		} else if (type == 309) {

			reGetGPS();
			String myLocation = Translation.translation(mLanguage, "目前位置",
					"MyLocation");
			ShowDetailInfo.showNearbyTaxiStandInfo(MainActivity.context, mLanguage,
					myLocation, latitude, longitude);

		} else if (type == 310) {

			reGetGPS();

			nearbySight(
					NearbyTypes.AllTypeName[NearbyTypes.maskIndex],
					7000);

		} else if (type == 313) {

			reGetGPS();

			if (!AgeSignalManager.showIsVerifiedFunction(
					MainActivity.context, mLanguage)) {

				return;

			}

			showNearbyAttractionMenu(nearbyFuncIndexDefault, nearbyIconDefault, null, null);

		} else if (type == 312) {

			// Job 312 shows the weather of the first configured city.
			ShowDetailInfo.showWeather(MainActivity.context, mLanguage,
					Config.cityId.get(0));

		}

	}

	// the stop map at the current position
	public void showNearbyStop() {
		Intent intent = new Intent(context, ShowOneStopActivity.class);
		intent.putExtra("lagitude", latitude);
		intent.putExtra("logitude", longitude);
		intent.putExtra("Language", mLanguage);
		startActivity(intent);
	}

	/**
	 * Clears the stop and route caches and re-initializes ReadBusInfoDB with the masked route ids.
	 * It then blocks the calling thread until the load finishes or 1000 polls of 20 ms (20
	 * seconds) pass. It must run off the UI thread; DownloadNewDBTask calls it from
	 * doInBackground.
	 */
	public static void reloadDB(String cityId) {

		try {
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();

			ArrayList<String> blockRoute = MaskedRouteId.readFile();
			// An empty masked list is passed as null.
			if (blockRoute == null || blockRoute.size() == 0)
				blockRoute = null;

			// For "wil", the masked list is replaced by the route ids masked today.
			if (Config.cityId.contains("wil")) {
				blockRoute = GetWillingtonBusData.getMaskedRouteIdToday();
			}

			ReadBusInfoDB.initialize(
					Config.composeDBDiffFolder(), cityId,
					blockRoute);

			// wait for the database to finish loading, up to 1000 polls
			int counter = 0;
			while (ReadBusInfoDB.isInitialized() == false) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				counter++;

				if (counter >= 1000)
					break;

			}

			// The DB status is cleared even when the wait timed out.
			Config.clearDBStatus();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * With a newer database pending, downloads and reloads it before running the job, one download
	 * at a time; a tap while one is busy is dropped. Otherwise the job runs now.
	 */
	public void checkAndDownloadNewDBTaskSync(int type) {

		if (Config.getDBStatus()) {
			if (bBusyCheckAndDownload)
				return;

			bBusyCheckAndDownload = true;
			new DownloadNewDBTask(type).execute();
		} else {
			doClickJobInside(type);
		}
	}

	/**
	 * With a newer database pending, starts a silent download through a SettingActivity instance
	 * without holding up the job.
	 */
	public void checkAndDownloadNewDB() {

		if (Config.getDBStatus()) {
			SettingActivity settingActivity = new SettingActivity();
			settingActivity.SetLanguage(mLanguage);
			settingActivity.downloadBusDBInSilentMode();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// change system language
		if (requestCode == 6) { // changing language
			Boolean changed = false;

			if (data != null) {
				String dataString = data.getStringExtra("Language");
				// The supervised screen returns "1" in the Language extra to switch language. The
				// screen is then reopened in the new language with the database marked
				// uninitialized; any other result closes the activity.
				if (dataString != null && dataString.equals("1")) {
					changed = true;
				}
			}

			if (changed) {

				if (mLanguage.equals("En"))
					mLanguage = "Zh_tw";
				else
					mLanguage = "En";

				RecentFilterNearStopHint.writeRecentMode(mLanguage, 30);
				ReadBusInfoDB.bInitialized = false;

				startSupervisedActivity();

			} else {
				this.finish();
			}

		} else if (requestCode == 1) {
			// Request 1 is speech: the first result is shown in a toast and used as the query.
			if (resultCode == RESULT_OK) {
				ArrayList<String> results = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				Iterator<String> iterator = results.iterator();
				String thingsYouSaid = iterator.hasNext() ? "" + iterator.next() : "";

				// using Toast to show the result
				ToastCompat.makeText(context, thingsYouSaid, Toast.LENGTH_LONG)
						.show();

				if (results.size() > 0) {
					ArrayList<String> query = new ArrayList<String>();
					query.add(results.get(0));
					reGetGPS();
					performQuery(query, 0);
				}
			}
		} else if (requestCode == 2) {
			// Request 2 is the introduction page, and its query extra is run directly.
			if (resultCode == RESULT_OK) {
				String searchText = data.getStringExtra("query");
				ArrayList<String> query = new ArrayList<String>();
				query.add(searchText);
				performQuery(query, 0);
			}
		}

	}

	/**
	 * Refreshes the shared position from a tracker that can locate, then runs QueryTask with the
	 * list's toString form; for example, a list holding abc becomes "[abc]".
	 */
	public void performQuery(ArrayList<String> query, int showMPQDialog) {

		if (gps != null && gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		}

		QueryTask currT = new QueryTask();
		currT.doQuery(MainActivity.context, activity, showMPQDialog,
				query.toString(), latitude, longitude, mLanguage);

	}

	/**
	 * Forces a new fix. It replaces the tracker, shows the placeholder, and lets GetGPSTask wait
	 * up to 5 seconds before reGetGPSNowPostTask reads the fix. Setting lastGetGPSTime makes
	 * reGetGPS skip for the next 30 seconds.
	 */
	public void reGetGPSNow() {

		lastGetGPSTime = System.currentTimeMillis();

		if (gps != null)
			gps.stopUsingGPS();

		if (tvAddress != null)
			tvAddress.setText("定位中");

		gps = new GPSTracker(this, null);

		new GetGPSTask().execute();

	}

	/**
	 * Reads the fix after GetGPSTask. It applies any simulated position, stores the fix or 0,0,
	 * updates the address line, warns when GPS is off or the fix is indoor (type 1), and releases
	 * the tracker unless speed camera detection needs it.
	 */
	public void reGetGPSNowPostTask() {
		try {
			// The simulated position is applied before the read, so it replaces the real one.
			if (MainActivity.mUseSimulatedMyLocation)
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation,
						MainActivity.simulatedLat, MainActivity.simulatedLog);

			if (gps != null && gps.canGetLocation()) {
				latitude = gps.getLatitude();
				longitude = gps.getLongitude();
			} else {
				latitude = 0.0;
				longitude = 0.0;
			}

			// locate current location
			showPosition();

			if (gps == null || gps.canGetLocation() == false) {

				ToastCompat.makeText(this, Translation.translation("GPS裝置未開啟,無法定位!"), Toast.LENGTH_SHORT)
						.show();

			}

			// if using the indoor gps, show the message
			if (gps != null && gps.getLocationType() == 1) {
				if (mLanguage.equals("En"))
					ToastCompat
							.makeText(this, "Note: Indoor GPS accuracy is not good", Toast.LENGTH_SHORT)
							.show();
				else
					ToastCompat
							.makeText(
									this,
									Translation.translation("請注意,若在室內定位會比較不準確"), Toast.LENGTH_SHORT)
							.show();
			}

			if (gps != null && bSpeedCameraDetectionOpen == false) {
				gps.stopUsingGPS();
				gps = null;
			}

		} catch (Exception ex) {

		}

	}

	// a position set in the settings ("lat,lon") stands for the GPS one; reGetGPS applies it
	public void simulatedMyLocation() {
		try {
			// A missing slot or malformed text throws, which turns simulation off. "25.03, 121.56"
			// gives a latitude of 25.03 and a longitude of 121.56.
			String[] position = RecentFilterNearStopHint.readRecentMode(SettingActivity.SIMULATED_LOCATION_SLOT).split(",");
			simulatedLat = Double.parseDouble(position[0].trim());
			simulatedLog = Double.parseDouble(position[1].trim());
			mUseSimulatedMyLocation = true;
		} catch (Exception e) {
			mUseSimulatedMyLocation = false;
		}
	}

	// refresh the current location, at most once every 30 seconds
	public void reGetGPS() {

		try {
			long nowT = System.currentTimeMillis();

			// Example: a call 10 seconds after the last one returns without touching the position
			// or the address line.
			if (lastGetGPSTime != 0 && nowT - lastGetGPSTime < 30 * 1000) // within 30 seconds, no new fix
				return;

			lastGetGPSTime = nowT;

			if (gps != null)
				gps.stopUsingGPS();

			if (tvAddress != null)
				tvAddress.setText("定位中");

			// Each refresh uses a new tracker, which is stopped below unless speed camera
			// detection is open.
			gps = new GPSTracker(this, null);

			if (MainActivity.mUseSimulatedMyLocation)
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation,
						MainActivity.simulatedLat, MainActivity.simulatedLog);

			if (gps != null && gps.canGetLocation()) {
				latitude = gps.getLatitude();
				longitude = gps.getLongitude();
			} else {
				latitude = 0.0;
				longitude = 0.0;
			}

			// locate current location
			showPosition();

			if (gps == null || gps.canGetLocation() == false) {

				if (mLanguage.equals("En"))
					ToastCompat.makeText(this,
							Translation.translation("GPS device not opened!"),
							Toast.LENGTH_SHORT).show();
				else
					ToastCompat.makeText(this,
							Translation.translation("GPS裝置未開啟,無法定位!"), Toast.LENGTH_SHORT)
							.show();

			}

			if (gps != null && bSpeedCameraDetectionOpen == false) {
				gps.stopUsingGPS();
				gps = null;
			}

			// Only nearby-attraction builds force a Taiwan position; other builds keep the fix or
			// 0,0.
			if (isNearbyAttraction && !Config.isTaiwanLocation(latitude, longitude)) {
				// warn that the location is outside Taiwan
				locationAler();

				// fall back to a default position in Taipei
				latitude = 25.058349744920147;
				longitude = 121.5220965416995;

			}

		} catch (Exception ex) {

		}
	}

	/**
	 * Run from timerAds on the UI thread. It loads the banner here unless onCreate scheduled it
	 * early, then clears the address line.
	 */
	public void initialGPSandAds() {

		if (mEarlyShowAds == false)
			showADS();

		GPSInitial();
	}

	public void GPSInitial() {

		if (tvAddress != null)
			tvAddress.setText("");
	}

	/**
	 * Hides the banner and its text bar unless the city, page, resource flag and global switch all
	 * allow ads. Errors leave them as they are.
	 */
	public void hideAds() {

		try {
			if (!(Config.bShowADSOnTitlePage(Config.cityId.get(0), true)
					&& Config.isShowADS(IPAGE)
					&& this.getResources().getString(R.string.showads)
							.equals("1") && Config.SHOWADS)) {

				try {
					RelativeLayout ablayout = (RelativeLayout) this
							.findViewById(R.id.rlAdviewText);
					ablayout.setVisibility(View.GONE);
				} catch (Exception adex) {

				}
				AdView adView = (AdView) this.findViewById(R.id.adView);
				adView.setVisibility(View.GONE);
			}
		} catch (Exception ex) {

		}

	}

	/**
	 * Adjusts the layout for a banner, then either hides it (after a consent reset, or when ads
	 * are not allowed) or loads one ad request. The load happens at most once until the consent
	 * callback resets mAdsShowed.
	 */
	public void showADS() {
		try {
			ShowDetailInfo.adjustLayoutHeightForBannerAds(this, this, (LinearLayout) this.findViewById(R.id.llAdviewText));
		} catch (Exception ex) {

		}

		try {
			if (bResetForm
					|| !(Config.bShowADSOnTitlePage(Config.cityId.get(0))
							&& Config.isShowADS(IPAGE)
							&& this.getResources().getString(R.string.showads)
									.equals("1") && Config.SHOWADS)) {

				try {
					RelativeLayout ablayout = (RelativeLayout) this
							.findViewById(R.id.rlAdviewText);
					ablayout.setVisibility(View.GONE);
				} catch (Exception adex) {

				}

				AdView adView = (AdView) this.findViewById(R.id.adView);
				adView.setVisibility(View.GONE);

			} else {

				if (!mAdsShowed) {
					AdView adView = (AdView) this.findViewById(R.id.adView);
					AdRequest ar = Config.getAdquest();
					adView.loadAd(ar);
					mAdsShowed = true;
				}

			}
		} catch (Exception ex) {

		}

	}

	/**
	 * Counts exits in slot 90 and shows the rating dialog on the 5th, 15th, 30th, 50th, 100th,
	 * 200th and 300th; other exits finish at once. Without a store path the activity finishes
	 * without counting.
	 */
	public void askForRating() {
		if (Config.appPath == null || Config.appPath.isEmpty()) {
			finish();
			return;
		}

		// using recent mode to save count
		String value = RecentFilterNearStopHint
				.readRecentMode(90);
		int count = 0;
		try {
			if (value != null)
				count = Integer.parseInt(value);

			// A stored 4 becomes 5 and the dialog shows. An unreadable value throws before this
			// line and is overwritten with 6, and that exit finishes because count is still 0.
			count++;

			RecentFilterNearStopHint.writeRecentMode("" + count,
					90);

		} catch (Exception ex) {
			try {
				RecentFilterNearStopHint.writeRecentMode("6",
						90);
			} catch (Exception h) {

			}

		}

		if (count == 15 || count == 5 || count == 30 || count==50 || count == 100 || count == 200 || count == 300)
			AskForRating(count);
		else
			finish();

	}

	/**
	 * Builds the rating dialog. The negative button finishes the activity. The positive one opens
	 * the store page and finishes, but returns early without finishing when the path has fewer
	 * than two parts.
	 */
	private void AskForRating(int count) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String TITLE = "";
		String MESSAGE = "";
		String PositiveButtonText = "";
		String NegativeButtonText = "";
		if (mLanguage.equals("En")) {
			TITLE = "App Rating/Review";
			PositiveButtonText = "Go Ahead";
			NegativeButtonText = "Later";
			MESSAGE = "Thank you for using this App. We invite you to leave your rating or review on the Play Store to help more people learn about this App.";

		} else {
			TITLE = Translation.translation("APP評分/評論");
			PositiveButtonText = Translation.translation("前往評分");
			NegativeButtonText = Translation.translation("現在先不用");
			MESSAGE = Translation.translation("謝謝您使用本APP，我們邀請您在Play商店留下您的評分或體驗，幫助更多人了解這個APP");
		}
		builder.setTitle(TITLE);
		// appPath holds store URL^store package^Chinese message^English message
		String[] acts = Config.appPath.split("\\^");
		// Only a four-part path replaces the default message with its own Chinese and English
		// texts.
		if (acts.length == 4) {
			String cheM = acts[2];
			String engM = acts[3];
			MESSAGE = Translation.translation(mLanguage, cheM, engM);
		}
		builder.setMessage(MESSAGE);
		builder.setPositiveButton(PositiveButtonText,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// open the store page, then close the app

						if (Config.appPath == null || Config.appPath.isEmpty())
							return;

						try {
							String[] acts = Config.appPath.split("\\^");
							if (acts.length < 2)
								return;

							// The store URI is the first part followed by this package name, and
							// the intent is limited to the package in the second part.
							Uri uri = Uri.parse(acts[0] + getPackageName());
							Intent myoutInt = new Intent(Intent.ACTION_VIEW);
							myoutInt.setData(uri);
							myoutInt.setPackage(acts[1]);
							MainActivity.context.startActivity(myoutInt);
						} catch (Exception e) {
						}

						finish();
					}
				});
		builder.setNegativeButton(NegativeButtonText,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				});
		builder.show();
	}

	/**
	 * Without the privacy flag, this shows the regular hint.
	 */
	public static void showColorThemeAlertMessage(Context context, Activity activity, String language, boolean bWidgetInstall) {
		showColorThemeAlertMessage(context, activity, language, bWidgetInstall, false);
	}

		/**
		 * Shows one of four hint dialogs: the privacy policy notice once (slot 89), the widget
		 * background tip after a widget install, or a counter-driven tip. The RecentStyle counter
		 * goes up by one per regular call. The tip shows when the value read is 3 with city groups
		 * (city switching), 6 (color theme) or 10 (widget, skipped when one exists). Hints other
		 * than the privacy notice require a verified age.
		 */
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
					// The flag is written before the dialog shows, so the notice appears at most
					// once even if it is closed at once.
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
					// The value read is stored plus one, so the next call sees the next count.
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
	        		// Picture shown in the dialog's web view, picked by hint kind. The city-group
	        		// picture is "groupcity" plus the first city code plus ".jpg".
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
	            // Example: after the tip at count 6 the stored value is 7. Remind-later writes 4,
	            // so the next calls read 4, 5 and then 6, and the tip returns on the third call.
	            cbConfirm.setOnClickListener(new View.OnClickListener() {
	   				public void onClick(View v) {
	   					int nCheckHintCount = RecentStyle.readHintCount() - nHintWidthBackLimit;  //稍後再提醒，就回退提醒計數
	   					if(nCheckHintCount<0)nCheckHintCount=0;
	   					RecentStyle.writeHintCount(""+nCheckHintCount);
	   					if(dialogHint!=null)dialogHint.dismiss();
	   				}
	   			});
	            // For the widget-install hint, OK goes on to pin the widget; for the other hints
	            // it only closes the dialog.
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
	            // Stored in dialogHint so the buttons and showUninstallWidgetMessage can dismiss
	            // it.
	            dialogHint=dialog_confirm.show();
			}catch(Exception e){}  
		}		
	/**
	 * Both renderers are accepted, and nothing here depends on which one was chosen.
	 */
	@Override
	public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
		switch (renderer) {
        case LATEST:
            break;
        case LEGACY:
            break;
		}

	}

	/**
	 * Toast shown when a nearby-attraction build finds the fix outside Taiwan.
	 */
	public void locationAler(){
		try {
			ToastCompat.makeText(getApplicationContext(),Translation.translation(mLanguage, "您目前位置不在服務範圍內,將自動移至服務區域中",
					"Your location is currently not in the service area. App will automatically move to the service area."), Toast.LENGTH_LONG).show();
		}catch(Exception e){
		}
	}
	/**
	 * Shows a single-choice list of nearby functions with icons. Names come from the given Chinese
	 * and English arrays, or, when those are null, from NearbyTypes translated through synonyms.
	 * Code 1999 adds the trip entry only for "any" and "twn", and taps go to
	 * clickSelectedAttraction.
	 */
	public void showNearbyAttractionMenu(int[] funcNumber,int[] resLogo,String[] funcName,String[] funcDetail) {
		try{
			mNearbyFuncIndex=funcNumber.clone();
			SynonymProcess synonymApp = new SynonymProcess();
            try {
            	// Synonyms come from the city-group data in slot 81 when present. Otherwise they
            	// come from the raw resource named by translationnearby, falling back to
            	// "translationnearbyactivity".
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
			// Tapping the title closes the dialog.
			tv.setOnClickListener(new View.OnClickListener(){  //一鍵取消
				public void onClick(View arg0) {
					dialogArrivalTimeList.dismiss();
		        }

			});	
		}catch(Exception e) {
			
		}
	}
	/**
	 * Requests the consent status. When it arrives, UMP shows the form if required; after the
	 * form, the privacy menu item is shown if privacy options are required, and ads are
	 * initialized if they may be requested. Ads are also initialized at once when consent from an
	 * earlier run already allows them. Setting consentInformation here is what lets doClickJob
	 * proceed.
	 */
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
	
	/**
	 * The supervised-user adjustment runs on every call, before the once-only guard.
	 */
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
	/**
	 * Reopens the privacy options form for verified users. When it closes, the banner state is
	 * reset and showADS runs with bResetForm set, which hides the banner.
	 */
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

	/**
	 * On Android 12 and later, the first two calls show the widget-install hint (counted in slot
	 * 63), whose OK button pins the widget. Later calls, and all calls on older versions, pin it
	 * directly.
	 */
	public static void installWidget(Context context,Activity activity,String Language){  //提示使用者可以放置桌面捷徑工具
		try {
			if(!AgeSignalManager.showIsVerifiedFunction(context,Language)) {
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
		        String strHintCount=RecentFilterNearStopHint.readRecentMode(63);
		        int nHintCount=0;
		        // An unparsable count throws, and the catch skips the whole request.
		        if(strHintCount!=null)nHintCount=Integer.parseInt(strHintCount);
		        if(nHintCount<2){
		        	RecentFilterNearStopHint.writeRecentMode(""+(nHintCount+1), 63);
		        	MainActivity.showColorThemeAlertMessage(context,activity, Language,true);  //建立小工具使用說明
		        }else installWidgetKernel(context);
			}else installWidgetKernel(context);
		}catch(Exception e) {
		}
	}
	 /**
	  * Asks the launcher to pin the favourite-stop widget on Android 8 and later when pinning is
	  * supported; otherwise nothing happens. The pending intent broadcasts to WidgetFavoriteStop
	  * once the pin succeeds.
	  */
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

	/**
	 * Shows a dialog telling the user to remove the widget by long-pressing it on the home screen.
	 * Only the OK button is shown.
	 */
	public static void showUninstallWidgetMessage(Context context,
			Activity activity, String mLanguage) {
		try {

			String hint = Translation
					.translation(
							mLanguage,
							"請先回到手機的桌面,手動長按住公車何時來"
									+ "<font color=red>桌面捷徑工具</font>即可移除",
							"Back to the <font color=red>Device Home Screen</font>, long pressing on the App widget tool to remove the widget tool.");

			AlertDialog.Builder builderLog = new AlertDialog.Builder(context);
			LayoutInflater inflater = activity.getLayoutInflater();

			builderLog.setCancelable(false);
			final View dialoglayoutlog = inflater.inflate(
					R.layout.adaptor_confirmdialog, null);

			builderLog.setView(dialoglayoutlog);

			TextView displayLog = (TextView) dialoglayoutlog
					.findViewById(R.id.tvAdaptorConfirmText);
			displayLog.setText(Html.fromHtml(hint));

			CheckBox cb = (CheckBox) dialoglayoutlog
					.findViewById(R.id.cbAdaptorConfigm);
			cb.setText(Translation.translation(mLanguage, "下次不再顯示",
					"Never show again"));

			Button ok = (Button) dialoglayoutlog
					.findViewById(R.id.btnAdaptorConfirm);
			ok.setText(Translation.translation(mLanguage, "知道了", "OK"));
			ok.setTag(cb);

			// the action button and the web view are not used by this hint
			try {
				Button action = (Button) dialoglayoutlog
						.findViewById(R.id.btnAdaptorAction);
				action.setText(Translation.translation(mLanguage, "去設定看看",
						"Try it"));
				action.setVisibility(View.GONE);
				((LinearLayout) dialoglayoutlog
						.findViewById(R.id.llConfirmDialogWebView))
						.setVisibility(View.GONE);
			} catch (Exception e) {
			}
			// The check box is set and then hidden, so it has no effect.
			cb.setChecked(true);
			cb.setVisibility(View.GONE);

			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (MainActivity.dialogHint != null)
						MainActivity.dialogHint.dismiss();
				}
			});

			View customTitle = activity.getLayoutInflater().inflate(
					R.layout.custom_dialog_title_main, null);

			TextView titleTextView = (TextView) customTitle
					.findViewById(R.id.tvCustomDialogTitleMain);
			titleTextView.setText(Translation.translation(mLanguage,
					"溫馨小提示-移除桌面捷徑工具", "Hint-Remove Widget Tool"));
			titleTextView.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.alarm24yellow, 0, 0, 0);

			builderLog.setCustomTitle(customTitle);

			dialogHint = builderLog.show();

		} catch (Exception xe) {
		}
	}

	/**
	 * Builds the HTML list of city groups for the hint: a leading break, then one "- name<br>"
	 * line per group. It is empty when there are no groups.
	 */
	public static String getCityGroupHint(String mLanguage) {

		try {

			if (MainActivity.configGroups == null)
				return "";

			StringBuilder sb = new StringBuilder();
			sb.append("<br>");
			for (int i = 0; i < MainActivity.configGroups.size(); i++) {

				ConfigGroup cg = MainActivity.configGroups.get(i);

				sb.append("- " + Translation.translation(mLanguage,
						cg.hintTextZh, cg.hintTextEn) + "<br>");

			}

			return sb.toString();

		} catch (Exception xe) {

		}

		return "";
	}

	/**
	 * Switches the city group: item 8888+n picks row n, and that row's config, translation and
	 * nearby translation resources replace setting slots 79, 80 and 81. A missing or empty file
	 * name leaves its slot deleted.
	 */
	public void changeConfigFile(MenuItem item) {

		try {

			if (MainActivity.configGroups == null)
				return;

			int fileRowId = item.getItemId() - ConfigGroupItemStartId;
			if (fileRowId < 0 || fileRowId >= MainActivity.configGroups.size())
				return;

			ConfigGroup cg = MainActivity.configGroups.get(fileRowId);

			String fileData = readResourceFile(cg.configFile);

			RecentFilterNearStopHint.deleteSettingFile(79);
			if (fileData != null)
				RecentFilterNearStopHint.writeRecentMode(fileData, 79);

			fileData = readResourceFile(cg.translationFile);

			RecentFilterNearStopHint.deleteSettingFile(80);
			if (fileData != null)
				RecentFilterNearStopHint.writeRecentMode(fileData, 80);

			fileData = readResourceFile(cg.translationNearbyActivity);

			RecentFilterNearStopHint.deleteSettingFile(81);
			if (fileData != null)
				RecentFilterNearStopHint.writeRecentMode(fileData, 81);

		} catch (Exception xe) {
		}
	}

	/**
	 * Reads a raw resource by name and joins its lines with newlines. It returns null for an empty
	 * name or any failure, including a name with no matching resource.
	 */
	public String readResourceFile(String fileName) {

		try {

			if (fileName.isEmpty())
				return null;

			InputStream inputStream = context.getResources().openRawResource(
					context.getResources().getIdentifier(fileName, "raw",
							context.getPackageName()));
			if (inputStream == null)
				return null;
			String[] lines = FileUtil.readLine(inputStream);

			StringBuilder sb = new StringBuilder();
			for (String line : lines)
				sb.append(line + "\n");

			return sb.toString();

		} catch (Exception xe) {
		}

		return null;
	}

	/**
	 * Rebuilds the City submenu (id 8887) just before the item list, with one entry per group at
	 * order 800+n marked by a filled or empty box. The current city's group name also becomes the
	 * action bar title. Removing the old submenu first keeps repeated calls from stacking
	 * submenus.
	 */
	public void setMGropuMenuItemCheck() {

		try {

			if (MainActivity.configGroups == null)
				return;

			int baseOrder = mMenu.findItem(R.id.mainmenu_itemlist).getOrder() - 1;
			try {
				mMenu.removeItem(ConfigGroupItemStartId - 1);
			} catch (Exception e) {
			}

			SubMenu subMenu = mMenu.addSubMenu(Menu.NONE,
					ConfigGroupItemStartId - 1, baseOrder, Translation.translation(mLanguage, "城市", "City"));
			subMenu.getItem().setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			subMenu.getItem().setIcon(
					getResources().getDrawable(
							mLanguage.toLowerCase().contains("en") ? R.drawable.route2
									: R.drawable.route2tw));

			for (int i = 0; i < MainActivity.configGroups.size(); i++) {

				ConfigGroup cg = MainActivity.configGroups.get(i);

				String txt = "";
				String tfTxt = Translation.translation(mLanguage,
						cg.newAppNameZh, cg.newAppNameEn);
				if (Config.cityId.get(0).equals(cg.cityCode)) {
					txt = "☑ ";
					getActionBar().setTitle(tfTxt);
				} else
					txt = "☐ ";

				subMenu.add(Menu.NONE, ConfigGroupItemStartId + i, 800 + i, txt
						+ tfTxt);
			}

		} catch (Exception xe) {
		}
	}

	/**
	 * Parses the raw file named by the config_file string plus "group". Each line of exactly eight
	 * comma-separated fields is one group: city code, config file, translation file, nearby
	 * translation file, Chinese and English names, Chinese and English hints. Blank lines, lines
	 * starting with # and lines with another field count are skipped.
	 */
	public void readCityGroupFile() {

		try {

			configGroups = null;
			String fileNamePrefix = context.getResources().getString(
					R.string.config_file);
			fileNamePrefix += "group";
			InputStream inputStream = context
					.getResources()
					.openRawResource(
							context.getResources().getIdentifier(
									fileNamePrefix, "raw",
									context.getPackageName()));
			if (inputStream == null)
				return;

			MainActivity.configGroups = new ArrayList<ConfigGroup>();

			InputStreamReader isr = new InputStreamReader(inputStream);
			BufferedReader br = new BufferedReader(new InputStreamReader(
					inputStream));
			String str;
			while ((str = br.readLine()) != null) {

				// A leading byte-order mark would otherwise keep a first-line # comment from being
				// recognised and corrupt the first city code.
				if (str.startsWith("\uFEFF")) {
					str = str.substring(1);
				}
				if (str == null || str.isEmpty() || str.startsWith("#"))
					continue;
				String[] s = str.split(",");
				if (s.length != 8)
					continue;
				MainActivity.configGroups.add(new ConfigGroup(s[0], s[1], s[2],
						s[3], s[4], s[5], s[6], s[7]));
			}
			isr.close();
			inputStream.close();

			// With no valid rows, configGroups is set back to null, which is the value the rest of
			// the code tests.
			if (MainActivity.configGroups.size() == 0)
				MainActivity.configGroups = null;

		} catch (Exception xe) {
		}
	}

	/**
	 * Opens the supervised-user screen with request code 6; its result can switch the language or
	 * close the activity.
	 */
	public void startSupervisedActivity() {
		ShortCut.mLanguage = mLanguage;
		startActivityForResult(ShortCut.getAppFunctionIntent
				(MainActivity.context, null, "superviseduser", ""), 6);
	}

	/**
	 * For a valid install: prompts unproven users, stops for supervised pending, denied or unknown
	 * states, sends unverified users to the supervised screen, and shows the privacy notice in
	 * policy regions, then schedules timerAds after 50 ms. An invalid install gets the install
	 * alert instead.
	 */
	public void checkValidInstallPackageAndStartTimerAds() {

		try {

			if (Config.bValidInstallPackage) {
				try {
					AgeSignalManager.showPromptForNonProvedUser(mLanguage);
					if (AgeSignalManager.bSupervisedPendingOrDeniedOrUnknown()) {
						return;
					} else if (!AgeSignalManager.isVerifiedAgeUser()) {
						GetPermission.revokePermission(context);
						startSupervisedActivity();
						return;
					} else if(AgeSignalManager.isInPolicyRegion()){

						showColorThemeAlertMessage(context, activity, mLanguage, false, true);
					}
				} catch (Exception e) {
				}

				Timer timerStartAds = new Timer();
				timerAds timerAdsTask = new timerAds();
				timerStartAds.schedule(timerAdsTask, 50);

			} else
				showInvalidInstallPackageAlertMessage(activity, context,
						mLanguage);

		} catch (Exception xe) {
		}
	}

	public static void showCopyright(Context context, String mLanguage) {
		String copyright_file = "";

		try {

			Intent copyright_introduction_Intent = new Intent(getContext(),
					IntroductionActivity.class);

			if (Config.cityId.get(0).equals("hkb")) {
				copyright_file = "copyrighthongkong";
			} else if (Config.cityId.get(0).equals("sin")) {
				copyright_file = "copyrightsingapore";
			} else if (Config.cityId.get(0).equals("ptl")) {
				copyright_file = "copyrightpt2";
			} else if (Config.cityId.get(0).equals("lon")) {
				copyright_file = "copyrightlon";
			} else if (Config.cityId.get(0).equals("ttc")) {
				copyright_file = "copyrightttc";
			} else if (Config.cityId.get(0).equals("nyc")) {
				copyright_file = "copyrightnyc";
			} else if (Config.cityId.get(0).equals("wd2")) {
				copyright_file = "copyrightwd2";
			} else if (Config.cityId.get(0).equals("wdc")) {
				copyright_file = "copyrightwashington";
			} else if (Config.cityId.get(0).equals("los")
					|| Config.cityId.get(0).equals("sfm")
					|| Config.cityId.get(0).equals("sep")) {
				copyright_file = "copyrightlosangel";
			} else if (Config.cityId.get(0).equals("cta")) {
				copyright_file = "copyrightcta";
			} else if (Config.cityId.get(0).equals("edb")) {
				copyright_file = "copyrightedb";
			} else if (Config.cityId.get(0).equals("hon")) {
				copyright_file = "copyrighthon";
			} else if (Config.cityId.get(0).equals("oct")) {
				copyright_file = "copyrightoct";
			} else if (Config.cityId.get(0).equals("dub")) {
				copyright_file = "copyrightdbn";
			} else if (Config.cityId.get(0).equals("tou")) {
				copyright_file = "copyrighttou";
			} else if (Config.cityId.get(0).equals("bar")) {
				copyright_file = "copyrightbar";
			} else if (Config.cityId.get(0).equals("ire")) {
				copyright_file = "copyrightire";
			} else if (Config.cityId.get(0).equals("bru")
					|| DownloadEstimateTime
							.isSupportedGFTSCity(Config.cityId.get(0))) {
				copyright_file = "copyright" + Config.cityId.get(0);
			} else {
				copyright_file = "copyright";
			}

			copyright_introduction_Intent.putExtra("CopyRightD",
					copyright_file);
			copyright_introduction_Intent.putExtra("Language", mLanguage);
			context.startActivity(copyright_introduction_Intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Always false, so updateUI keeps the tab host visible.
	 */
	public static boolean bHideFavoriteStopTabCity(String mLanguage) {
		return false;
	}

	/**
	 * Shows a dialog that cannot be cancelled, whose OK closes the activity. When installSrcMsg
	 * has four comma-separated parts, they supply the Chinese and English title and then the
	 * Chinese and English message; otherwise built-in texts are used.
	 */
	public static void showInvalidInstallPackageAlertMessage(
			final Activity activity, Context context, String mLanguage) {
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = activity.getLayoutInflater();

			builder.setCancelable(false);
			Dialog dialog = builder.create();
			final View dialoglayout = inflater.inflate(
					R.layout.adaptor_confirmdialog, null);

			builder.setView(dialoglayout);

			TextView display = (TextView) dialoglayout
					.findViewById(R.id.tvAdaptorConfirmText);
			String instTitleAndMessage[] = Config.installSrcMsg.split(",");
			if (instTitleAndMessage.length == 4)
				display.setText(Translation.translation(mLanguage,
						instTitleAndMessage[2], instTitleAndMessage[3]));
			else
				display.setText(Translation.translation(mLanguage,
						"請從Google Play商店安裝本應用程式",
						"Please install App from Google Play Store"));

			CheckBox cb = (CheckBox) dialoglayout
					.findViewById(R.id.cbAdaptorConfigm);
			cb.setVisibility(View.GONE);

			Button ok = (Button) dialoglayout
					.findViewById(R.id.btnAdaptorConfirm);
			ok.setText(Translation.translation(mLanguage, "確認", "OK"));
			ok.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					Button b = (Button) v;
					dialogInstall.dismiss();
					activity.finish();
				}
			});

			View customTitle = activity.getLayoutInflater().inflate(
					R.layout.custom_dialog_title_main, null);

			TextView titleTextView = (TextView) customTitle
					.findViewById(R.id.tvCustomDialogTitleMain);
			String title = Translation.translation(mLanguage, "應用程式安裝",
					"App Installation");
			if (instTitleAndMessage.length == 4)
				titleTextView.setText(Translation.translation(mLanguage,
						instTitleAndMessage[0], instTitleAndMessage[1]));
			else
				titleTextView.setText(title);
			builder.setCustomTitle(customTitle);
			dialogInstall = builder.show();

		} catch (Exception xe) {
		}
	}

	/**
	 * Shows a progress bar while a database reload runs in the background. Type 99, from onResume,
	 * reloads and then calls doResumeAction. Any other type is a job code: it runs after an
	 * optional synchronous download and reload, and the task then clears bBusyCheckAndDownload.
	 */
	private class DownloadNewDBTask extends AsyncTask<String, Void, Boolean> {

		public int mType;

		public DownloadNewDBTask(int type) {
			mType = type;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(MainActivity.this, null,
					null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));

			try {
				String cityId = Config.cityId.get(0);
			} catch (Exception xe) {
			}

			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {

			if (mType == 99) {
				reloadDB(mLanguage);
			} else {
				// Reloads only after a pending database was downloaded successfully.
				if (Config.getDBStatus() && SettingActivity.downloadDBSync()) {
					String cityId = "";
					try {
						cityId = Config.cityId.get(0);
					} catch (Exception xe) {
					}

					String canRuninSync = null;

					try {
						canRuninSync = SettingActivity.useMergedDiffZipDB
								.get(cityId);
					} catch (Exception xe) {
					}

					// useMergedDiffZipDB decides per city: "1" reloads, any other value skips, and
					// a city not in the map reloads unless it is "any" or "twn".
					if (canRuninSync != null) {
						if (canRuninSync.equals("1"))
							reloadDB(mLanguage);
					} else if (!cityId.equals("any") && !cityId.equals("twn"))
						reloadDB(mLanguage);
				}
			}

			return true;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {

				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception xe) {
			}

			if (mType == 99) {
				Config.bReDownloadDBCompleted = false;
				doResumeAction();
			} else {
				doClickJobInside(mType);
				bBusyCheckAndDownload = false;
			}
		}
	}

	/**
	 * Waits off the UI thread for the database (up to 200 × 100 ms). For a job it also waits for
	 * source types (20 × 100 ms) and GPS (10 × 200 ms), then runs the job through the sync or
	 * direct path. With doInitial it first re-initializes the database and runs no job.
	 */
	private class WaitForDBInitialTask
			extends
			AsyncTask<String, Void, Boolean> {

		public int mType;
		public boolean mDoInitial;

		public WaitForDBInitialTask(int type, boolean doInitial) {
			mType = type;
			mDoInitial = doInitial;
		}

		@Override
		protected void onPreExecute() {
			try {
				MainActivity.this.barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
				MainActivity.this.barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				MainActivity.this.barProgressDialog.setContentView(R.layout.progress_bar);
			} catch (Exception e) {
			}
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			int i;

			ReadBusInfoDB.log("waiting for DB complete start...");

			if (mDoInitial) {
				ReadBusInfoDB.clear();
				ReadStopInfo.clear();
				ArrayList<String> maskedRouteIdList = MaskedRouteId.readFile();
				// An empty masked list becomes null, and "wil" replaces it with today's masked
				// ids.
				if (maskedRouteIdList != null && maskedRouteIdList.size() == 0)
					maskedRouteIdList = null;
				if (Config.cityId.contains("wil"))
					maskedRouteIdList = GetWillingtonBusData
							.getMaskedRouteIdToday();

				ReadBusInfoDB.initialize(Config.composeDBDiffFolder(),
						mLanguage, maskedRouteIdList);
			}

			i = 0;
			while (true) {
				if (ReadBusInfoDB.isInitialized())
					break;
				else {
					try {
						Thread.sleep(100); // 0.1 sec
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				i++;
				if (i >= 200) { // 20 sec
					break;
				}
			}
			ReadBusInfoDB.log("DB complete!!");

			if (!mDoInitial) {
				// wait for Hostmonster complete
				ReadBusInfoDB.log("waiting for Hostmonster complete start...");
				i = 0;
				while (true) {
					if (ShowEventAndMotcSourceType.bInitialized)
						break;
					else {
						try {
							Thread.sleep(100); // 0.1 sec
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					i++;
					if (i >= 20) { // 2 sec
						break;
					}
				}
				ReadBusInfoDB.log("Hostmonster completed!!!!");

				// On the direct path, the silent download starts from here on the UI thread, while
				// the job itself waits for onPostExecute.
				if (!Config.getDBDiffStatus() && !Config.forceUpdateDBSync
						&& (Config.cityId == null || Config.cityId.size() <= 0 || !DownloadEstimateTime
								.isSupportedGFTSCity(Config.cityId.get(0)))) {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							checkAndDownloadNewDB();
						}
					});
				}

				// wait for GPS complete
				ReadBusInfoDB.log("waiting for GPS complete start...");
				i = 0;
				while (true) {
					if (isGPSInitialized())
						break;
					else {
						try {
							Thread.sleep(200); // 0.2 sec
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					i++;
					if (i >= 10) { // 2 sec
						break;
					}
				}
				ReadBusInfoDB.log("GPS completed!!");
			}

			// GPS counts as ready even after a timeout, so later taps skip this wait.
			gpsInitialized = true;

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception xe) {
			}

			if (!mDoInitial) {
				if (Config.getDBDiffStatus() || Config.forceUpdateDBSync
						|| (Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime
								.isSupportedGFTSCity(Config.cityId.get(0))))
					checkAndDownloadNewDBTaskSync(mType);
				else
					doClickJobInside(mType);
			}
		}
	}

	/**
	 * Waits up to 100 × 50 ms for the tracker to become ready, behind a progress bar, then reads
	 * the fix in reGetGPSNowPostTask.
	 */
	private class GetGPSTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected void onPreExecute() {
			try
			{
				barProgressDialog =  ProgressDialog.show(MainActivity.this, null, null, true);
				barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
				barProgressDialog.setContentView(R.layout.progress_bar);
			}
			catch(Exception e)
			{
		    	
			}
        }		

		@Override
		protected Boolean doInBackground(String... arg0) 
		{ 
			// Wait up to about 5 seconds for the GPS to become ready
			int ii = 0;		
			do {
				try 
				{
					if(isGPSInitialized())
					{
						break;
					}
					else
					{
						try
						{
							Thread.sleep(50);
						} 
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				} 
				catch(Exception e)
				{
					break;
				}
			} while((++ii) < 100);
			
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result)
		{
			try
			{
				if(barProgressDialog != null && barProgressDialog.isShowing())
				{
					barProgressDialog.dismiss();
				}
			}
			catch(Exception e)
			{
		    	
			}	
			
			reGetGPSNowPostTask();			
		}
	}
	
	/**
	 * Waits up to 20 × 100 ms for the event source types, then runs the train job whether or not
	 * they arrived.
	 */
	private class WaitForHostMonsterInitialTask extends AsyncTask<String, Void, Boolean>
	{		
		public WaitForHostMonsterInitialTask(String inTrainType)
		{
			mTrailType = inTrainType;
		}
		
		@Override
		protected void onPreExecute() {
			try
			{
				barProgressDialog =  ProgressDialog.show(MainActivity.this, null, null, true);
				barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
				barProgressDialog.setContentView(R.layout.progress_bar);
			}
			catch(Exception e)
			{
		    	
			}
        }

		@Override
		protected Boolean doInBackground(String... arg0) 
		{ 
			// Wait up to about 2 seconds for the event source types to be initialized
			int ii = 0;
			while(!ShowEventAndMotcSourceType.bInitialized)
			{
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
				if(++ii >= 20)
				{
					break;
				}
			}
			
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result)
		{
			try
			{
				if(barProgressDialog != null && barProgressDialog.isShowing())
				{
					barProgressDialog.dismiss();
				}
			}
			catch(Exception e)
			{
		    	
			}		
			doClickTrainScheduleJobInside(mTrailType);
		}
		
		public String mTrailType;
	}	
		
	/**
	 * One row of the city-group file. A "-" name or hint takes the other language's value, so "-"
	 * in one column gives both columns the same text.
	 */
	public static class ConfigGroup{
		public ConfigGroup(String cityCode, String configFile, String translationFile, String translationNearbyActivity, 
			String newAppNameZh, String newAppNameEn, String hintZh, String hintEn)
		{
			this.cityCode = cityCode;
			this.configFile = configFile;
			this.translationFile = translationFile;
			this.translationNearbyActivity = translationNearbyActivity;
			// "-" means: use the value of the other language
			if(newAppNameEn.equals("-"))
			{
				newAppNameEn = newAppNameZh;
			}
			
			// Example: Chinese "X" with English "-" gives English "X", while both "-" stay "-".
			if(newAppNameZh.equals("-"))
			{
				newAppNameZh = newAppNameEn;
			}
			
			if(hintEn.equals("-"))
			{
				hintEn = hintZh;
			}
			
			if(hintZh.equals("-"))
			{
				hintZh = hintEn;
			}
			
			this.newAppNameZh = newAppNameZh;
			this.newAppNameEn = newAppNameEn;
			this.hintTextZh = hintZh;
			this.hintTextEn = hintEn;
		}				
		
		String cityCode;		
		String configFile;
		String translationFile;
		String translationNearbyActivity;
		String newAppNameZh;
		String newAppNameEn;
		String hintTextZh;
		String hintTextEn;
	}

	/**
	 * Timer callback that posts initialGPSandAds to the UI thread.
	 */
	public class timerAds extends TimerTask {
	    @Override
	    public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initialGPSandAds();
				}
			});
	    }
	}

	/**
	 * Waits for the database (up to 1000 × 20 ms) and source types (up to 100 × 20 ms). Then, on
	 * the UI thread, it fills the favourites panel when that is enabled and favourites exist, and
	 * updates the extra-info map file and the widget.
	 */
	private class ProcessFavoriteStopTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params) {
			int ii = 0;
			while(!ReadBusInfoDB.isInitialized())
			{
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				if(++ii >= 1000)
				{
					break;
				}
			}

			int jj = 0;
			while(! ShowEventAndMotcSourceType.bInitialized)
			{
				try
				{
					Thread.sleep(20);
				}
				catch(InterruptedException e)
				{
				}
				if(++jj >= 100)
				{
					break;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final String result) {
			runOnUiThread( new Runnable() {
				   @Override
				   public void run() 
				   {
				        try
				        {
				    		if(enableShowFavoriteStopOnMainScreen)
				    		{
								changeMenuIcon();

				    			mainFavoriteStop = new MainFavoriteStop(context, activity, mLanguage);
				    			if(mainFavoriteStop != null && mainFavoriteStop.bHasFavoriteStop())
				    		    {	
					  				ListView lv = null;
									ImageView iv = null;

				    				// The main-screen list is used unless favourites go under the
				    				// route tile or the city is "any".
				    				if(!bShowFavoriteStopOnRouteIcon && (Config.cityId == null || Config.cityId.size() <= 0 || !Config.cityId.get(0).equals("any")))
				    				{
				    					lv = (ListView) activity.findViewById(R.id.lvMainScreenFavoriteStop);
				    					iv = (ImageView) activity.findViewById(R.id.imgMainScreenFavoriteStopHint);
				    				}
				    				else
				    				{
				    					lv = (ListView) activity.findViewById(R.id.lvMainScreenRouteFavoriteStop);
				    					iv = (ImageView) activity.findViewById(R.id.imgMainScreenRouteFavoriteStopHint);
				    				}
				    				int hintImage = (mLanguage.toLowerCase().contains("en")) ? (R.drawable.favoritestophinten) : (R.drawable.favoritestophint);				    				

				  				    llFavoriteStop.setVisibility(LinearLayout.VISIBLE);
									// The panel background must be an AnimationDrawable. Otherwise
									// the cast throws and the catch skips the rest, including the
									// widget update.
									AnimationDrawable animationDrawable =  (AnimationDrawable) llFavoriteStop.getBackground();
									
									animationDrawable.setEnterFadeDuration(500);
									animationDrawable.setExitFadeDuration(500);

									animationDrawable.start();

									// Downloads start with 0,0 rather than the shared position.
									mainFavoriteStop.startDownloadFavoriteStop(lv, 0.0, 0.0);

									// Count how often the favorite stops were shown, to decide when to show the hint
									String RecentMode = RecentFilterNearStopHint.readRecentMode(10);
									int previousRefresh;
									if(RecentMode != null)
									{
										try
										{
											previousRefresh = Integer.parseInt(RecentMode);
										}
										catch(Exception e)
										{
											previousRefresh = 0;
										}
									}
									else
									{
										previousRefresh = 0;
									}
									// Display count in slot 10: the hint plays on the first three
									// displays. When the count reaches 20 it is stored as 10, so
									// from then on the hint plays every tenth display.
									int totalRefresh = previousRefresh + 1;
									if(totalRefresh == 20){
										totalRefresh = 10;
									}
									RecentFilterNearStopHint.writeRecentMode("" + totalRefresh, 10);

									if(totalRefresh <= 3 || totalRefresh % 10 == 0){
										ShowDetailInfo.animate( iv,  hintImage, false, true);
									}
				    		    }				    			
				    		}

							FavoriteStop.checkAndCreatExtraInfoMapFile();
							FavoriteStop.updateFavoriteStopWidget(context);
				        }
				        catch(Exception e)
				        {
				            
				        }
				   }
			});			
		}
	}
}
