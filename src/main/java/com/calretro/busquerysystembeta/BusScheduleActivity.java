package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

// A timetable (or route detail) page as HTML in a WebView; ShowBusSchedule starts it and may refresh it
public class BusScheduleActivity extends Activity {

	WebView wvBusSchedule;
	String mLanguage = "Zh_tw";
	String mRouteId;
	String mBaseUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_schedule);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		mRouteId = intent.getStringExtra("ROUTEID");
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null) mLanguage = "Zh_tw";
		String routeName = intent.getStringExtra("RouteName");
		String address = intent.getStringExtra("address");
		String html = intent.getStringExtra("query");
		String returnText = intent.getStringExtra("querytype");

		getActionBar().setTitle((routeName == null ? "" : routeName) + " " + Translation.translation(mLanguage, "時刻表", "Timetable"));

		// the address is the page's own URL (relative links resolve against it), or a tag such as "DETAILSCHEDULE:0"
		if (address != null && address.contains("://")) {
			mBaseUrl = address;
		}

		Button btnBack = (Button) findViewById(R.id.btnBusScheduleBack);
		if (returnText != null && !returnText.isEmpty()) {
			btnBack.setText(returnText);
			btnBack.setVisibility(View.VISIBLE);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		wvBusSchedule = (WebView) findViewById(R.id.wvBusSchedule);
		wvBusSchedule.getSettings().setJavaScriptEnabled(true);
		wvBusSchedule.getSettings().setBuiltInZoomControls(true);
		wvBusSchedule.getSettings().setDisplayZoomControls(false);
		wvBusSchedule.setWebViewClient(new WebViewClient());

		String branchRoutes = intent.getStringExtra("BranchRoutes");
		refreshSchedule(html == null ? "" : html, branchRoutes == null ? "" : branchRoutes);
	}

	// show a timetable page; comeFrom: the branch routes the timetable covers ("" = none)
	public void refreshSchedule(String html, String comeFrom) {
		try {
			TextView tvBranchRoutes = (TextView) findViewById(R.id.tvBusScheduleBranchRoutes);
			if (comeFrom != null && !comeFrom.isEmpty()) {
				tvBranchRoutes.setText(Translation.translation(mLanguage, "分支路線: ", "Branch routes: ") + comeFrom);
				tvBranchRoutes.setVisibility(View.VISIBLE);
			} else {
				tvBranchRoutes.setVisibility(View.GONE);
			}
			wvBusSchedule.loadDataWithBaseURL(mBaseUrl, html, "text/html", "utf-8", null);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
