/*
 * Turns the current and start positions into "lat,long" text and hands them, with the navigation
 * type, to LocationRouteActivity to show a route.
 */
package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.content.Context;

public class ShowStopWalkPath {
	public String mOriginal=null;
	
	public void processWalkPath(final Context mContext, final Activity activity,String dest,double currentlat,double currentlong,
			final double startlat,final double startlong,final String navigationType){
		LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(activity, mContext, currentlat+","+currentlong, startlat+","+startlong, navigationType);
	}

	public void setOriginal(String original) {
		this.mOriginal = original;
	}
}
