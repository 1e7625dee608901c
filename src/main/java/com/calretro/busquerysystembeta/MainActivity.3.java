package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.calretro.busquery.prepareData.ArrivalTimeDownloader;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystembeta.recentinfo.FavoriteStop;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystembeta.recentinfo.RecentRewardAds;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

public class MainActivity extends Activity implements
        OnMapsSdkInitializedCallback {

    static Context context;
    static Activity activity;
    private static Menu mMenu;
    private String mLanguage = "Zh_tw";
    String gtfsHasSubMainFunction = "psb,clb,inp,mds,can,seq,ade,mwk,stl,stb,jta,mmi,den,syd,pt2,rom,sde,dbn,ny2,oc2";
    boolean isNearbyAttraction = false;
    View.OnClickListener clickMainSubFuncRemoveAds;

    public void showMaskSubFunction() {

        try {
            if (supportedRewardAdsCity(Config.cityId.get(0)) == false)
                return;

            Button chkMainSubFuncMask = (Button) findViewById(R.id.btnMainSubFuncMask);
            String lastReadRewardAdsTime =  RecentRewardAds.readEnable();

            if (RewardAdsDialog.enableRewardAds &&(lastReadRewardAdsTime == null || lastReadRewardAdsTime.equals("1"))) {
                chkMainSubFuncMask.setVisibility(View.VISIBLE);
                chkMainSubFuncMask.setText(Translation.translation(mLanguage, "去除廣告", "No AD"));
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

    public void rotateImage(ImageView imageView) {
        imageView.startAnimation(AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.zoomout));
    }

    public void rotateMainScreenImage() {
        try {
            rotateImage((ImageView) findViewById(R.id.ImgMainArrivalBus));
            rotateImage((ImageView) findViewById(R.id.ImgMainNearbyStop));
            rotateImage((ImageView) findViewById(R.id.ImgMainBusRoute));
            rotateImage((ImageView) findViewById(R.id.ImgMainLocateRoute));
        } catch (Exception ex) {
        }
    }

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


    public void showMainScreen() {
        // nearby transport labels

        if (isNearbyAttraction) {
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

    public void changeLanguage() {
        Translation.setLanguage(mLanguage);

        showMainScreen();
        reGetGPS();

        getActionBar().setTitle(
                Translation.translation(getTitleString()));
        RecentFilterNearStopHint.writeRecentMode(mLanguage, 30);
        ArrivalTimeDownloader.setSGLanguage(mLanguage);

        BusQueryFacade.setHKRealtimeLanguage(mLanguage);
        mMenu.clear();
        changeMainMenu(mMenu);
        setMGropuMenuItemCheck();
        updateUI();
        setupSubFunction();

        new WaitForDBInitialTask(-1, true)
                .execute( "ok");
    }

    public void changeMainMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        if (isNearbyAttraction) {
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
}
