package com.calretro.busquerysystembeta.nearby;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import com.calretro.busquery.prepareData.OpenRouteClient;
import com.calretro.busquerysystembeta.ToastCompat;
import com.calretro.busquerysystembeta.Translation;
import com.calretro.busquerysystembeta.image.IconGenerator;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * The walking path between two points on a map: a marker at each end at once, then the path that the data
 * layer's routing client (OpenRouteClient) downloads off the UI thread, drawn as a line.
 */
public class ShowWalkPathOnMap {

	public void processWalkPathOnMap(final GoogleMap map, final Context context, final Activity activity, String startName, String destName,
			final double lat, final double lon, final double placeLat, final double placeLon, final String lang, String type, Object extra) {
		addEndMarker(map, context, lat, lon, startName, 6);
		addEndMarker(map, context, placeLat, placeLon, destName, 3);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList path = new OpenRouteClient().downloadRoutePath(lat, lon, placeLat, placeLon);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showPath(map, context, lang, path);
					}
				});
			}
		}).start();
	}

	void addEndMarker(GoogleMap map, Context context, double lat, double lon, String name, int style) {
		IconGenerator iconGenerator = new IconGenerator(context);
		iconGenerator.setStyle(style);
		iconGenerator.setTextSize(15);
		map.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
				.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(name))).title(name == null ? "" : name).snippet(""));
	}

	// path: double[]{lat, lon} points
	void showPath(GoogleMap map, Context context, String lang, ArrayList path) {
		if (path == null || path.size() < 2) {
			ToastCompat.makeText(context, Translation.translation(lang, "查無步行路線", "No walking path found"), Toast.LENGTH_LONG).show();
			return;
		}
		PolylineOptions options = new PolylineOptions();
		for (int i = 0; i < path.size(); i++) {
			double[] point = (double[]) path.get(i);
			options.add(new LatLng(point[0], point[1]));
		}
		options.color(Color.BLUE);
		options.width(8);
		map.addPolyline(options);
	}
}
