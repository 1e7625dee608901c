package com.calretro.busquerysystembeta;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;

// Runtime permissions: location (request code 101, answered in MainActivity.onRequestPermissionsResult)
// and notifications for the arrival alarm (Android 13 and later)
public class GetPermission {

	static final int	REQUEST_LOCATION	= 101;

	// asks for the fine and coarse location when they are not granted
	public void checkPermission(Context context, Activity activity) {
		try {
			if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				activity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
						REQUEST_LOCATION);
			}
		} catch (Exception e) {
		}
	}

	// true when notifications may be posted; otherwise asks for them (requestCode) and returns false
	public boolean requestPostNotification(Context context, Activity activity, int requestCode) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return true;
		}
		if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, requestCode);
		return false;
	}

	// a supervised user: the location permissions are given back (revoked when the app's process ends)
	public static void revokePermission(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.revokeSelfPermissionsOnKill(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION));
			}
		} catch (Exception e) {
		}
	}
}
