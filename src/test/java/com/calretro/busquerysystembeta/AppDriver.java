package com.calretro.busquerysystembeta;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

// Drives the app for the tests as a user and the phone would: Google Play as the installer (the test's own choice),
// a position from the location service, MainActivity started and the main looper idled while the app works.
public class AppDriver {
	// Keelung Station (stop kee1001 of the sample city)
	public static final double LAT = 25.13183, LON = 121.73935;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void installedFromPlay() {
		shadowOf(app().getPackageManager()).setInstallSourceInfo(app().getPackageName(), "com.android.vending", "com.android.vending");
	}

	public static void at(double lat, double lon) {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
	}

	// MainActivity started, its city database downloaded and loaded and the host's settings read
	public static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ReadBusInfoDB.bInitialized && ShowEventAndMotcSourceType.bInitialized, 60000);
		idle(500);
		return activity;
	}

	// the Activity that the given one started last, created, started and resumed
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) return null;
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	// idles the main looper (its clock advancing) until the condition holds or the time is up
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	public static void idle(long millis) {
		waitFor(() -> false, millis);
	}

	// the stand-in map that the activity's map fragment (R.id.map) hands out
	public static GoogleMap map(FragmentActivity activity) {
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		waitFor(() -> map[0] != null, 5000);
		return map[0];
	}

	// RouteStopActivity for the route named, found through the main screen's route search
	public static RouteStopActivity route(MainActivity main, String name) throws Exception {
		main.findViewById(R.id.layoutMainBusRoute).performClick();
		RouteInputActivity search = next(main);
		((android.widget.EditText) search.findViewById(R.id.edRouteInput)).setText(name);
		((android.widget.ListView) search.findViewById(R.id.lvRouteInput)).performItemClick(null, 0, 0);
		return next(search);
	}

	// the dialog on screen that holds the view, null when none does
	public static android.app.Dialog dialogWith(int id) {
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(id) != null) return dialog;
		}
		return null;
	}
}
