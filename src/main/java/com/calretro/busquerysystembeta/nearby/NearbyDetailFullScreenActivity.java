/*
 * Map page for one nearby place. onCreate reads the user's position, the place's position, names,
 * type and language from the launching Intent, styles the action bar, and requests the map
 * asynchronously. When the map is ready, it is centred on the place and ShowWalkPathOnMap draws
 * the route from the user's position to it. The menu offers a street view of the place, the home
 * key closes the page, and an ad banner is loaded or hidden by a one-shot timer that fires shortly
 * after creation.
 */
package com.calretro.busquerysystembeta.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquerysystembeta.Config;
import com.calretro.busquerysystembeta.R;
import com.calretro.busquerysystembeta.ShowDetailInfo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

public class NearbyDetailFullScreenActivity extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Page number passed to Config.isShowADS to decide whether this screen shows ads.
     */
    public final int IPAGE = 21;
    String mStartName,mName;
    String[]                  mStopName;
    double                    lag, log;
    double placeLag, placeLog;
    String mLanguage;
    String mDetailText;
    String mType;

    Context    mContext;
    Activity    mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_demo);

        // background
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;
        mActivity = this;

        // Request the map.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady uses the fields filled from the Intent below: both coordinate pairs, the two
        // names, the type and the language.
        mapFragment.getMapAsync(this);
        // read intent extras
        Intent intent = getIntent();
        mName = intent.getStringExtra("Title");
        mStartName = intent.getStringExtra("query");
        // A missing coordinate defaults to 0. Missing string extras stay null, except address,
        // which becomes "", and language, which falls back to "Zh_tw".
        lag = intent.getDoubleExtra("lagitude", 0);
        log = intent.getDoubleExtra("logitude", 0);
        placeLag = intent.getDoubleExtra("placelagitude", 0);
        placeLog = intent.getDoubleExtra("placelogitude", 0);
        mDetailText = intent.getStringExtra("address");
        mType = intent.getStringExtra("querytype");
        if(mDetailText == null) {mDetailText = "";}

        mLanguage = intent.getStringExtra("Language");
        if(mLanguage == null) {
            mLanguage = "Zh_tw";
        }
        getActionBar().setTitle(mName);

        TextView mInstruction = (TextView) findViewById(R.id.tvMapInstruction);
        mInstruction.setVisibility(View.GONE);
        // prepare ads
        setupTimerShowADS();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(mLanguage.equals("En")) {
            getMenuInflater().inflate(R.menu.nearby_detailen, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.nearby_detail, menu);
        }

        // hide share
        try{
            MenuItem item = menu.findItem(R.id.nearbydetailmenu_share);
            if(item != null) {
                item.setVisible(false);
            }
        }
        catch (Exception e){

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // top bar back key
        if(id == android.R.id.home) {
            finish();
            return true;
        }

        switch(id) {
            // Street view is opened for the place's coordinates, not the user's.
            case R.id.nearbydetailmenu_showstreetmap:{
                ShowDetailInfo.showGoogleStreetView(mActivity, mContext, mLanguage, placeLag, placeLog );
            }
            return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The camera is moved to the place first. ShowWalkPathOnMap then receives the start name
        // and the user's position as one end, the place name and position as the other, and null
        // as its last argument.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(placeLag, placeLog), 11));
        mMap = googleMap;
        ShowWalkPathOnMap showWalkPathOnMap = new ShowWalkPathOnMap();
        showWalkPathOnMap.processWalkPathOnMap(mMap, mContext, mActivity, mStartName, mName, lag, log,
                                               placeLag, placeLog,
                                               mLanguage,
                                               mType,
                                               null);
    }

    private GoogleMap mMap;

    /**
     * A TimerTask runs on the Timer's background thread, so showADS, which touches views, is
     * posted to the UI thread.
     */
    public class timerAds extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showADS();
                }
            });
        }
    }
    public void setupTimerShowADS() {
        Timer timer = new Timer();
        timerAds task = new timerAds();
        // Runs once, 50 ms after scheduling; the task is not repeated.
        timer.schedule(task, 50);
    }


    public void showADS() {
        // Get the ad view from the Layout
        AdView adView = null;

        try {
            // The height adjustment is attempted whether or not ads end up shown, and any
            // exception from it is ignored.
            LinearLayout llAdview = (LinearLayout) findViewById(R.id.llAdviewText);
            ShowDetailInfo.adjustLayoutHeightForAds(this, this, llAdview);
        } catch (Exception e) {
        }
        // Ads load only when all three checks pass: Config.isShowADS for this page, the showads
        // string resource equal to "1", and Config.SHOWADS. Otherwise both the ad container and
        // the AdView are hidden.
        if(Config.isShowADS(IPAGE) &&
           getResources().getString(R.string.showads).equals("1") &&
           Config.SHOWADS) {
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = Config.getAdquest();
            adView.loadAd(adRequest);
        }
        else {
            try {
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlAdviewText);
                rl.setVisibility(View.GONE);
            }catch (Exception e){}
            adView = (AdView) findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        }
    }}
