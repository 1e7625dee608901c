package com.calretro.busquerysystembeta.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

// The current position from the platform LocationManager: the last known fix of the GPS and the network
// providers at once, then updates from both until stopUsingGPS().
// isReady() is true once a fix is known (or no provider can give one).
public class GPSTracker implements LocationListener {

	static final int			LOCATION_GPS		= 0;
	static final int			LOCATION_NETWORK	= 1;	// inaccurate indoors
	static final int			LOCATION_SIMULATED	= 2;

	static final long			MIN_TIME_UPDATES	= 1000 * 10;	// ms
	static final float			MIN_DISTANCE_UPDATES	= 10;		// m

	Context						mContext;
	LocationManager				locationManager;
	LocationListener			mListener;

	boolean						canGetLocation		= false;
	boolean						bReady				= false;
	boolean						bSimulated			= false;
	int							locationType		= LOCATION_GPS;
	Location					location			= null;
	double						latitude			= 0.0;
	double						longitude			= 0.0;

	// listener: also told of each new fix (may be null)
	public GPSTracker(Context context, LocationListener listener) {
		mContext = context;
		mListener = listener;
		getLocation();
	}

	void getLocation() {
		try {
			locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean hasPermission = mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

			if (!hasPermission || (!isGPSEnabled && !isNetworkEnabled)) {
				canGetLocation = false;
				bReady = true;
				return;
			}
			canGetLocation = true;

			if (isNetworkEnabled) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_UPDATES, MIN_DISTANCE_UPDATES, this,
						Looper.getMainLooper());
				setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
			}
			if (isGPSEnabled) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_UPDATES, MIN_DISTANCE_UPDATES, this,
						Looper.getMainLooper());
				// a GPS fix is preferred to the network's
				setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			}
		} catch (Exception e) {
			// SecurityException: no permission after all
			bReady = true;
		}
	}

	synchronized void setLocation(Location newLocation) {
		if (newLocation == null || bSimulated) {
			return;
		}
		location = newLocation;
		latitude = newLocation.getLatitude();
		longitude = newLocation.getLongitude();
		locationType = LocationManager.NETWORK_PROVIDER.equals(newLocation.getProvider()) ? LOCATION_NETWORK : LOCATION_GPS;
		bReady = true;
	}

	// a position is known (a provider is usable and gave a fix, or a simulated position is set)
	public synchronized boolean canGetLocation() {
		return bSimulated || (canGetLocation && location != null);
	}

	public boolean isReady() {
		return bReady;
	}

	public synchronized double getLatitude() {
		return latitude;
	}

	public synchronized double getLongitude() {
		return longitude;
	}

	// LOCATION_GPS, LOCATION_NETWORK (1: inaccurate indoors) or LOCATION_SIMULATED
	public synchronized int getLocationType() {
		return locationType;
	}

	// bUse: the given position stands for the current one (the real fixes are then ignored)
	public synchronized void setSimulatedLocation(boolean bUse, double lat, double lon) {
		bSimulated = bUse;
		if (bUse) {
			latitude = lat;
			longitude = lon;
			locationType = LOCATION_SIMULATED;
			bReady = true;
		} else if (location != null) {
			setLocation(location);
		}
	}

	public void stopUsingGPS() {
		try {
			if (locationManager != null) {
				locationManager.removeUpdates(this);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		setLocation(newLocation);
		if (mListener != null) {
			mListener.onLocationChanged(newLocation);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
