/*
 * Street view page for one position. onCreate reads the coordinates, a title and the language from
 * the Intent, and sets the action bar title with a language-specific suffix. When
 * Config.bEnableNearbyAttraction(1) allows it, ShowDetailInfo renders the street view into a
 * WebView; otherwise the page shows a translated notice and closes. The action bar's home key also
 * closes the page.
 */
package com.calretro.busquerysystembeta.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquerysystembeta.Config;
import com.calretro.busquerysystembeta.R;
import com.calretro.busquerysystembeta.ShowDetailInfo;
import com.calretro.busquerysystembeta.ToastCompat;
import com.calretro.busquerysystembeta.Translation;

public class NearbyStreetViewActivity extends FragmentActivity {
    double         lat, log;
    public Activity mActivity;
    public Context  mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_street_view);

        // background
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;
        mActivity = this;

        Intent intent = getIntent();
        // The extra keys match those used by FoamTreeType.showNearbyInfo and
        // NearbyDetailFullScreenActivity. A missing coordinate defaults to 0.
        lat = intent.getDoubleExtra("lagitude", 0);
        log = intent.getDoubleExtra("logitude", 0);
        String title = intent.getStringExtra("Title");
        String mLanguage = intent.getStringExtra("Language");
        if(mLanguage == null) {
            mLanguage = "Zh_tw";
        }
        // Only "En" gets the English suffix; any other value, including the "Zh_tw" default, gets
        // the Chinese one.
        if(mLanguage.equals("En")) {
            getActionBar().setTitle(title + " street view");
        }
        else {
            getActionBar().setTitle(title + " 附近街景");
        }

        WebView wv = (WebView) findViewById(R.id.wvStreetMap);
        LinearLayout llNearbyStreetViewWebView = (LinearLayout) findViewById(R.id.llNearbyStreetViewWebView);
        if (Config.bEnableNearbyAttraction(1)) {
            ShowDetailInfo.showStreetViewOnWebView(wv, lat, log);
        } else {
            // finish ends the page right after the toast, so the unsupported case never leaves an
            // empty WebView on screen.
            ToastCompat.makeText(mContext, Translation.translation(mLanguage, "不支援此功能", "Function is not supported"), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // top bar back key
        if(id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
