package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.HMAC_SHA1;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystembeta.recentinfo.RecentHpt;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements OnMapsSdkInitializedCallback
{
    static Activity activity;
	static Context context;
	static View mView;
    TabHost mTabHost;
    RewardAdsDialog rewardAdsDialog;
    private TextView tvAddress;
    Object uiObject;
    // START [Translation]
    private String mLanguage = "Zh_tw";
    // END [Translation]
    private ShowEventAndMotcSourceType showEventAndSourceType = new ShowEventAndMotcSourceType();
    private boolean enableShowFavoriteStopOnMainScreen = true;
    LinearLayout llFavoriteStop = null;
    private boolean bBusyCheckAndDownload = false;
    boolean bShowFavoriteStopOnRouteIcon = false;

    NearbyPOI nearbyPOI = null;
    boolean mEarlyShowAds = false;
    String gtfsHasSubMainFunction = "psb,clb,inp,mds,can,seq,ade,mwk,stl,stb,jta,mmi,den,syd,pt2,rom,sde,dbn,ny2,oc2";

    /** Use nearby POI attraction **/
    boolean isNearbyAttraction = false;

    public boolean bResetForm;
    View.OnClickListener clickNearBus;
    View.OnClickListener clickNearStop;
    View.OnClickListener clickMyLocation;
    View.OnClickListener clickTRA;
    View.OnClickListener clickHSR;
    View.OnClickListener clickStopMap;
    View.OnClickListener clickSpecialPlan;
    View.OnClickListener clickRouteInput;
    View.OnClickListener clickMainSubFuncTra;
    View.OnClickListener clickMainSubFuncThsr;
    View.OnClickListener clickMainSubFuncAir;
    View.OnClickListener clickMainSubFuncBike;
    View.OnClickListener clickMainSubFuncDirection;
    View.OnClickListener clickMainSubFuncTraffic;
    View.OnClickListener clickMainSubFuncSearchOnMap;
    View.OnClickListener clickMainSubFuncFavoriteStop;
    View.OnClickListener clickMainSubFuncHKTraffic;
    View.OnClickListener clickMainSubFuncBusMap;
    View.OnClickListener clickMainSubFuncCancel;
    View.OnClickListener clickMainSubFuncTaxiStand;
    View.OnClickListener clickMainSubFuncWeather;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        activity = this;
        bResetForm = false;

        try {
            // This will initialize the SDK. Make sure to initialize it before creating the SupportMapFragment
            // in your activity layout.
            MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        } catch (Exception e) {
        }

        bBusyCheckAndDownload = false;
        uiObject = new Object();

        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#55aabb")));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // HMAC_SHA method init
        HMAC_SHA1.init();

        Config.resetConfigParameter(true);
        Config.bReDownloadDBCompleted = false;

        Config.enableAPI(null);

        DBResource.readConfig(context, false);
        ShowDetailInfo.preConfig(context);

        // Request the age signal
        AgeSignalManager ageSignalManager = new AgeSignalManager(activity, context);
        ageSignalManager.requestAgeSignal();

        try
        {
            String packageName = getPackageName();
            Config.pName = packageName;

            Gr.setPName(Config.pName);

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

            String cityCode = "";
            if ((Config.cityId != null) && (Config.cityId.size() > 0))
                cityCode = Config.cityId.get(0);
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
            String recentMode = RecentFilterNearStopHint.readRecentMode(28);
            if(recentMode != null)
            {
                if(recentMode.equals("1"))
                    enableShowFavoriteStopOnMainScreen = true;
                else if(recentMode.equals("0"))
                    enableShowFavoriteStopOnMainScreen = false;
            }

            LinearLayout mainScreenLocateRoute = (LinearLayout)findViewById(R.id.layoutMainLocateRoute);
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
        Pd.setSGLanguage(mLanguage);
        Gr.setHKRealtimeLanguage(mLanguage);
        FontFace.init(context, mLanguage);
        // END [Translation]

        showMainScreen();
        setupSubFunction();

        String title = getTitleString();
        title = Translation.translation(title);
        getActionBar().setTitle(title);

        if(nearbyPOI == null)
        {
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

    public void mainActivityRemainingTask()
    {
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
        tvAddress.setText("\u5b9a\u4f4d\u4e2d");
        simulatedMyLocation();

        initial();

        if(nearbyPOI == null)
            mView = findViewById(android.R.id.content);

        hideAds();

        try {
            String adShortCutTitle = context.getResources().getString(R.string.app_name);
            Config.setName(adShortCutTitle);
        } catch (Exception e) {
            ;
        }

        if(AgeSignalManager.isVerifiedAgeUser())
            ShortCut.createShortCutMenu(context, mLanguage);

        rewardAdsDialog = new RewardAdsDialog(this, this, mLanguage, null);
        showEventAndSourceType.mMainActivity = this;
        showEventAndSourceType.showEventAndSetDownloadSourceType(context, activity, 0, mLanguage, rewardAdsDialog);

        GetPermission getPermission = new GetPermission();
        getPermission.checkPermission(this, this);
    }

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

            String sHintAct18 = RecentFilterNearStopHint.readRecentMode(18);
            if((sHintAct18 == null) || (sHintAct18.equals("1")))
            {
                Button btnCancel = (Button) findViewById(R.id.btnMainSubFuncCancel);
                btnCancel.setText(Translation.translation(mLanguage, "\u96e2\u958b", "Exit"));
                btnCancel.setOnClickListener(clickMainSubFuncCancel);

                cityCode = "";
                if ((Config.cityId != null) && (Config.cityId.size() > 0))
                    cityCode = Config.cityId.get(0);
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

                    Button btnCity2 = (Button) findViewById(R.id.btnMainSubFunc4);
                    btnCity2.setVisibility(View.GONE);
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
                    if(cityCode.equals("syd") || cityCode.equals("sin") || cityCode.equals("lon") ||
                        cityCode.equals("hkb")
                    )
                    {
                        btnCity4.setVisibility(View.VISIBLE);
                        btnCity4.setText(Translation.translation(mLanguage, "\u8def\u6cc1", "Traffic"));
                        btnCity4.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera48, 0, 0);
                        btnCity4.setOnClickListener(clickMainSubFuncHKTraffic);
                    }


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

                    if(cityCode.equals("sin"))
                    {
                        btnCancel.setText(Translation.translation(mLanguage, "\u8a08\u7a0b\u8eca\u7ad9", "Taxi Stand"));
                        btnCancel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.taxistandicon48, 0, 0);
                        btnCancel.setOnClickListener(clickMainSubFuncTaxiStand);
                    }
                    if( (gtfsHasSubMainFunction.contains(cityCode)) || cityCode.equals("nyc") || cityCode.equals("cta") )
                    {
                        btnCancel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busmapicon48, 0, 0);
                        btnCancel.setOnClickListener(clickMainSubFuncBusMap);
                        btnCancel.setText(Translation.translation(mLanguage, "\u516c\u8eca\u5728\u54ea", "Bus Map"));

                        if (cityCode.equals("edb") || cityCode.equals("syd") || cityCode.equals("hou") ||
                                ( (DownloadEstimateTime.isSupportedGFTSCity(cityCode)) &&
                                        (Pd.isSupportTripTravelTime(cityCode) == false) )
                        )
                        {
                            btnCancel.setVisibility(View.GONE);
                        }
                    }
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
}
