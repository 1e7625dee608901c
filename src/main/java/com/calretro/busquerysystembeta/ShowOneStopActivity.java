package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.StopInfo;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stop map: the stops around a point grouped into transfer platforms A, B, C... (ShowNearbyTransferRouteMap),
 * the live arrivals of the chosen group in a MainNearStop panel under the map, whose height a drag handle
 * (AnchorTouchListener) changes.
 * Extras: lagitude, logitude (double, the centre), Language, StopID (optional: the group of this stop is chosen;
 * without it the nearest group is).
 */
public class ShowOneStopActivity extends FragmentActivity implements OnMapReadyCallback {
	public final int IPAGE = 2;
	static final List<String> bearingNames = Arrays.asList("N", "NE", "E", "SE", "S", "SW", "W", "NW");

	Context mContext;
	Activity mActivity;
	String mLanguage;
	double lat, log;
	String mStopId;
	ShowNearbyTransferRouteMap mShowNearbyTransferRouteMap;
	MainNearStop mMainNearStop;
	boolean bTouchHintShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_one_stop);
		mContext = this;
		mActivity = this;

		Intent intent = getIntent();
		lat = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);
		mStopId = intent.getStringExtra("StopID");
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null)
			mLanguage = "Zh_tw";

		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(Translation.translation(mLanguage, "附近站牌", "Nearby Stops"));

		mMainNearStop = new MainNearStop(this, this, mLanguage);
		LinearLayout llMap = (LinearLayout) findViewById(R.id.llShowOneStopMap);
		findViewById(R.id.viewShowOneStopAnchor).setOnTouchListener(new AnchorTouchListener(this, llMap, this));

		Button btnSearchArea = (Button) findViewById(R.id.btnSearchArea);
		btnSearchArea.setText(Translation.translation(mLanguage, "搜尋這個區域", "Search this area"));
		AdView adView = (AdView) findViewById(R.id.adView);
		showADS(adView);
		mShowNearbyTransferRouteMap = new ShowNearbyTransferRouteMap(this, this, mLanguage, lat, log,
				(TextView) findViewById(R.id.tvRadius), btnSearchArea, mMainNearStop, adView);
		mShowNearbyTransferRouteMap.autoClickFirstMarker = (mStopId == null);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		String center = (mStopId == null) ? Translation.translation(mLanguage, "目前位置", "MyLocation") : null;
		mShowNearbyTransferRouteMap.showNearStopMapByGroup(googleMap, true, center);
		if (mStopId != null)
			selectStop(mStopId);
	}

	// the group (transfer platform) holding this stop opens in the panel, as a tap on its marker does
	void selectStop(String stopId) {
		try {
			ShowNearbyTransferRouteMap map = mShowNearbyTransferRouteMap;
			String platform = null;
			for (StopInfo stopInfo : map.stopInfoList) {
				if (stopInfo.stopId.equals(stopId)) {
					platform = stopInfo.transferPlatform;
					break;
				}
			}
			if (platform == null)
				return;
			ArrayList<StopInfo> stopList = new ArrayList<StopInfo>();
			for (StopInfo stopInfo : map.stopInfoList) {
				if (platform.equals(stopInfo.transferPlatform))
					stopList.add(stopInfo);
			}
			String bearing = (map.transferRouteStopInfoBearing == null) ? null : map.transferRouteStopInfoBearing.get(platform);
			map.mSelectedStopInfo = stopList.get(0);
			map.showOneStopActivity(mContext, stopList.get(0).name(), stopList.get(0).lat(), stopList.get(0).log(), stopList, bearing);
		} catch (Exception e) {
		}
	}

	// the drag handle is touched: the first time, say what it does
	public void showOnTouchHint() {
		if (bTouchHintShown)
			return;
		bTouchHintShown = true;
		ToastCompat.makeText(mContext, Translation.translation(mLanguage, "上下拖曳可調整地圖大小", "Drag up or down to resize the map"),
				Toast.LENGTH_SHORT).show();
	}

	// an arrow at the stop pointing to its bearing (N, NE, ... NW); true when drawn
	public static boolean showStopBearingDegree(GoogleMap map, Context context, StopInfo stopInfo) {
		try {
			if (!Config.bShowStopDirection || map == null)
				return false;
			int index = bearingNames.indexOf(stopInfo.bearing());
			if (index < 0)
				return false;

			float density = context.getResources().getDisplayMetrics().density;
			int size = (int) (24 * density);
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.rotate(index * 45, size / 2f, size / 2f);
			Path arrow = new Path();
			arrow.moveTo(size / 2f, 0);
			arrow.lineTo(size * 0.8f, size * 0.6f);
			arrow.lineTo(size / 2f, size * 0.45f);
			arrow.lineTo(size * 0.2f, size * 0.6f);
			arrow.close();
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.parseColor("#ff3300"));
			canvas.drawPath(arrow, paint);

			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(stopInfo.lat(), stopInfo.log()));
			options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
			options.title("");
			options.snippet(stopInfo.transferPlatform); // a tap chooses the same group
			map.addMarker(options);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public void showADS(AdView adView) {
		if (Config.isShowADS(IPAGE) && getResources().getString(R.string.showads).equals("1") && Config.SHOWADS)
			adView.loadAd(Config.getAdquest());
		else
			adView.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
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
	public void onDestroy() {
		super.onDestroy();
		mMainNearStop.stopDownloadNearStop();
	}
}
