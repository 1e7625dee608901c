package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calretro.busquery.util.FileUtil;

/**
 * A text page: a raw text file (extra CopyRightD: its name; a name without a file falls back to "copyright") or a web
 * page (extra address, titled by the extra Title). Started for a result (MainActivity.showUsage), it also takes a typed
 * query and returns it as the extra "query".
 * Extras: Language, CopyRightD or address, Title.
 */
public class IntroductionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		String language = intent.getStringExtra("Language");
		if (language == null)
			language = "Zh_tw";
		String title = intent.getStringExtra("Title");
		getActionBar().setTitle(title != null ? title
				: Translation.translation(language, "資料來源及免責聲明", "Data Source & Disclaimer"));

		String address = intent.getStringExtra("address");
		if (address != null) {
			WebView webView = (WebView) findViewById(R.id.wvIntroduction);
			webView.setVisibility(View.VISIBLE);
			((View) findViewById(R.id.tvIntroduction).getParent()).setVisibility(View.GONE);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(address);
		} else {
			int id = getResources().getIdentifier(intent.getStringExtra("CopyRightD"), "raw", getPackageName());
			String[] lines = FileUtil.readLine(getResources().openRawResource(id != 0 ? id : R.raw.copyright));
			((TextView) findViewById(R.id.tvIntroduction)).setText(TextUtils.join("\n", lines));
		}

		// started for a result: a typed query goes back to the starter
		if (getCallingActivity() != null) {
			findViewById(R.id.llIntroductionQuery).setVisibility(View.VISIBLE);
			final EditText edQuery = (EditText) findViewById(R.id.edIntroductionQuery);
			edQuery.setHint(Translation.translation(language, "輸入問題, 例如: 到火車站的公車", "Your question, e.g. 到火車站的公車"));
			Button btnQuery = (Button) findViewById(R.id.btnIntroductionQuery);
			btnQuery.setText(Translation.translation(language, "查詢", "Query"));
			btnQuery.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_OK, new Intent().putExtra("query", edQuery.getText().toString()));
					finish();
				}
			});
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

	// a web page with its title
	public static void showWebPage(Context context, String lang, String title, String url) {
		Intent intent = new Intent(context, IntroductionActivity.class);
		intent.putExtra("Language", lang);
		intent.putExtra("Title", title);
		intent.putExtra("address", url);
		context.startActivity(intent);
	}
}
