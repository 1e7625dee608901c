/*
 * Shows a single list row whose content is an HTML page rendered in a WebView, with JavaScript
 * enabled and a FoamTreeType bridge attached so script on the page can call back into the nearby
 * screen. The constructor stores the page, the language and the coordinates. getView builds the
 * WebView only when the row is first inflated and hands those values to the bridge. A recycled row
 * is returned untouched, so the page is loaded once per inflated view.
 */
package com.calretro.busquerysystembeta.nearby;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.BaseAdapter;

import com.calretro.busquerysystembeta.R;

public class AdaptorNearbyFoamTree extends BaseAdapter {
    public static int countThreshold = 400;
    public String             html, mLanguage;
    double mLat, mLog;
    Context                   mContext;
    NearbyActivity            mNearbyActivity;
    Activity                  activity;

    public AdaptorNearbyFoamTree(Context mContext,
                                 Activity activity,
                                 NearbyActivity nearbyActivity,
                                 String html,
                                 String language,
                                 double lat,
                                 double log
                                 ) {
        this.mContext = mContext;
        this.activity = activity;
        this.mNearbyActivity = nearbyActivity;
        this.html = html;
        mLanguage = language;
        mLat = lat;
        mLog = log;
    }

    @Override
    public int getCount() {
        // The adapter always reports exactly one row, and getItem returns the same html for any
        // position.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return html;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_nearby_foamtree, null);
            ViewHolder holder = new ViewHolder();
            holder.wv = (WebView) convertView.findViewById(R.id.wvFoamTree);
            convertView.setTag(holder);

            // The chrome client and the JavaScript switch are set before loading so the page's
            // script can run. The bridge is added before loadDataWithBaseURL because an added
            // interface becomes visible to a page only from the next load on.
            holder.wv.setWebChromeClient(new WebChromeClient());
            holder.wv.getSettings().setJavaScriptEnabled(true);
            holder.wv.addJavascriptInterface(new FoamTreeType(mContext,
                                                              activity,
                                                              mNearbyActivity,
                                                              mLat, mLog, mLanguage), "FoamTreeType");
            holder.wv.loadDataWithBaseURL("file:///android_asset/", html,
                                          "text/html",
                                          "UTF-8",
                                          null);

        } else {
            ViewHolder holder = (ViewHolder) convertView.getTag();
        }

        return convertView;
    }

    private class ViewHolder {
        WebView wv;
    }
}
