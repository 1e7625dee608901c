package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calretro.busquery.prepareData.ServerConfig;

/**
 * Walking route in the Google Maps app (its package; the browser when the app is not installed).
 * As an Activity it hands over at once and closes: extras lagitude, logitude (double, the departure), Language,
 * query (the destination: "lat,lon" or a place text; absent or empty: the map at the departure).
 */
public class LocationRouteActivity extends Activity {
	static final String googleMapPackage = "com.google.android.apps.maps";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		double lat = intent.getDoubleExtra("lagitude", 0);
		double log = intent.getDoubleExtra("logitude", 0);
		String query = intent.getStringExtra("query");
		showGoogleLocationRouteUseGoogleMapAppDepartDest(this, this, lat + "," + log, query, "w");
		finish();
	}

	// depart / dest: "lat,lon" (dest may also be a place text); navigationType is not used: the route is a walking one
	public static void showGoogleLocationRouteUseGoogleMapAppDepartDest(Activity activity, Context context, String depart, String dest,
			String navigationType) {
		String url;
		if (dest == null || dest.isEmpty())
			url = ServerConfig.getPrefix(1) + "maps.google.com/maps?q=" + Uri.encode(depart);
		else
			url = ServerConfig.getPrefix(1) + "maps.google.com/maps?saddr=" + Uri.encode(depart) + "&daddr=" + Uri.encode(dest) + "&dirflg=w";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setPackage(googleMapPackage);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setPackage(null);
			try {
				activity.startActivity(intent);
			} catch (Exception e2) {
			}
		}
	}
}
