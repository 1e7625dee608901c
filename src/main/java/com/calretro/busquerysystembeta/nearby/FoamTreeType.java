/*
 * Bridge object exposed to a WebView page. showType turns a type index sent by script into a
 * category name and asks the nearby screen to show it with a 2000 radius. showNearbyInfo opens a
 * new NearbyActivity carrying the stored position, language, query and radius.
 */
package com.calretro.busquerysystembeta.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class FoamTreeType {
    public Context         mContext;
    public Activity        mActivity;
    public NearbyActivity  mNearbyActivity;
    public double          mLat,mLog;
    public String          mLanguage;

    public FoamTreeType(Context context,
                        Activity activity,
                        NearbyActivity nearbyActivity,
                        double lat,
                        double log,
                        String language) {
        mContext = context;
        mActivity = activity;
        mNearbyActivity = nearbyActivity;
        mLat = lat;
        mLog = log;
        mLanguage = language;
    }

    @JavascriptInterface
    public void showType(String name, String objType) {
        // objType arrives as a string, and a non-numeric value makes parseInt throw
        // NumberFormatException. An index in range, such as "7", replaces name with
        // AllTypeName[7]; an out-of-range index keeps the name sent by the page.
        int type = Integer.parseInt(objType);
        if(type >= 0 && type < NearbyTypes.AllTypeName.length) {
            name = NearbyTypes.AllTypeName[type];
        }

        // The radius is set before showNearbyName is called, so that call sees the new value.
        mNearbyActivity.radius = 2000;
        mNearbyActivity.showNearbyName(name);
    }

    public void showNearbyInfo(String query, int radius) {
        Intent intent = new Intent(mContext, NearbyActivity.class);
        intent.putExtra("lagitude", mLat);
        intent.putExtra("logitude", mLog);
        intent.putExtra("Language", mLanguage);
        intent.putExtra("query", query);
        intent.putExtra("RADIUS", radius);
        mContext.startActivity(intent);
    }
}
