/*
 * Shows a stop's departure timetable web page. onCreate takes the station name and page address
 * from the launching intent, titles the action bar with the station and a translated label, sets
 * up ads and loads the address into a WebView. The shared wvClient keeps navigation inside that
 * WebView and swaps in a blank page on load errors. After each page finishes, it hides the URL
 * field and injects a stylesheet for the timetable tables.
 */
package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

public class RouteStopAdditionalActivity extends Activity {

	WebView web;
	ProgressDialog barProgressDialog;
	String mURL;
	String mStation;
	String mLanguage;
	public final int IPAGE = 15;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_map);
		getActionBar().setBackgroundDrawable(new ColorDrawable(
				Config.getTitleColor(this)));
		getActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		web = (WebView) findViewById(R.id.wvTrainMap);

		Intent i = getIntent();
		mStation = i.getStringExtra("fromStation");
		mURL = i.getStringExtra("address");
		mLanguage = i.getStringExtra("Language");

		getActionBar().setTitle(
				mStation + " " + Translation.translation("發車時刻表"));

		showADS();
		startWebView(mURL);
	}

	private void startWebView(String url) {
		// JavaScript must stay enabled, because injectCSS works by loading a javascript: URL into
		// the finished page.
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setDisplayZoomControls(false);
		// Wide viewport plus overview mode opens the page zoomed out to its full width, with pinch
		// zoom available but no on-screen zoom buttons.
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setDomStorageEnabled(true);
		web.setWebChromeClient(new WebChromeClient());
		web.setWebViewClient(wvClient);
		web.loadUrl(url);

	}
	private void injectCSS(WebView webv) {
	    try {
	        // Builds a style element with rules for the header, bordered-table, column-width and
	        // half-cell classes and appends it to the page head. The CSS sits inside a
	        // single-quoted JS string, so any single quote added to the rules would end that
	        // string early.
	        webv.loadUrl("javascript:(function() {" +
	                "var parent = document.getElementsByTagName('head').item(0);" +
	                "var style = document.createElement('style');" +
	                "style.type = 'text/css';" +
	                "style.innerHTML = 'table .header{ font-weight:bold; background-color:#D6DFEE; }" +
	                " .table_border{ border:1px solid #dddddd; border-collapse:separate; }" +
	                " .table_border td { border:1px solid #dddddd; padding:5px; }" +
	                ".caption_cell{\twidth:110px; }" +
	                ".weekdays_cell{width:150px;}" +
	                ".saturday_cell{width:150px;}" +
	                ".sunday_cell{width:165px;}" +
	                
	                ".cell_half{width:50%; float:left; border-left:1px solid #cccccc; }" +
	                
	                ";';" +
	                "parent.appendChild(style)" +
	                "})()");
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * A field initializer creates the client, so it already exists when onCreate calls
	 * startWebView and attaches it.
	 */
	WebViewClient wvClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Stay just loading in webView
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Uses the activity's web field rather than the view argument; only web is given this
			// client, so both refer to the same WebView.
			web.loadUrl("about:blank");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			EditText ed = (EditText) findViewById(R.id.edTrainMapUrl);
			ed.setVisibility(View.GONE);
			try
			{
				injectCSS(view);
			}
			catch(Exception e)
			{
				
			}
		}
	};
	
	 public void showADS()
	    {
	    	// The layout is adjusted before the show/hide decision, and any failure there is
	    	// ignored. The decision uses the same three switches as RouteMapActivity, with page
	    	// number IPAGE.
	    	try{ShowDetailInfo.adjustLayoutHeightForAds(this, this,(LinearLayout) findViewById(R.id.llAdviewText)); }catch(Exception e){}
			if (Config.isShowADS(IPAGE)==false || getResources().getString(R.string.showads).equals("1")==false || Config.SHOWADS ==false )
			{
				try{(( RelativeLayout) findViewById(R.id.rlAdviewText)).setVisibility(View.GONE); }catch(Exception e){}
				(( AdView) findViewById(R.id.adView)).setVisibility(View.GONE);
			}
			else
			{
				((AdView) findViewById(R.id.adView)).loadAd(Config.getAdquest());
	    	}
	    }
}
