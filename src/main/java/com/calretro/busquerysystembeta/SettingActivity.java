package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.prepareData.GtfsLoader;
import com.calretro.busquerysystembeta.recentinfo.RecentArrivalOverlayWindow;
import com.calretro.busquerysystembeta.recentinfo.RecentBoldFace;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystembeta.recentinfo.RecentFontSize;
import com.calretro.busquerysystembeta.recentinfo.RecentRewardAds;
import com.calretro.busquerysystembeta.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystembeta.recentinfo.RecentStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The settings: one control for each setting that the screens read through the recentinfo stores (written when it
 * changes; the two text fields when the screen leaves), the colour theme (shown at once with the extra ShowColor "1")
 * and the update of the city database. Extras: Language, ShowColor. Result: Language "1" when the language changed.
 */
public class SettingActivity extends Activity {

	// settings slot of the position that stands for the GPS one ("lat,lon"; MainActivity.simulatedMyLocation)
	public static final int SIMULATED_LOCATION_SLOT = 86;

	// city -> "1": its new database came as the host's merged diff zip and can be loaded at once
	public static HashMap<String, String> useMergedDiffZipDB = new HashMap<String, String>();

	// colour themes: Chinese name, English name, main colour ("" = the screens' own colours)
	static final String[][] COLOR_THEMES = { { "預設", "Default", "" }, { "綠色", "Green", "#4caf50" },
			{ "橘色", "Orange", "#ff9800" }, { "灰色", "Gray", "#607d8b" } };

	String mLanguage = "Zh_tw";
	String mStartLanguage;
	boolean bShowResult = false;
	EditText edScreenOnTime, edSimulatedLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if (getIntent().getStringExtra("Language") != null)
			mLanguage = getIntent().getStringExtra("Language");
		mStartLanguage = mLanguage;
		getActionBar().setTitle(Translation.translation(mLanguage, "設定", "Setting"));

		String subFunction = RecentFilterNearStopHint.readRecentMode(18);
		String sayStopName = RecentFilterNearStopHint.readRecentMode(16);
		checkBox(R.id.cbSettingEnglish, "English", "English", mLanguage.equals("En"));
		checkBox(R.id.cbSettingBoldFace, "粗體字", "Bold font", RecentBoldFace.getBoldFace());
		checkBox(R.id.cbSettingShowNextBus, "顯示下一班公車時間", "Show the next bus time", RecentShowNextBus.bShowNextBus());
		checkBox(R.id.cbSettingArrivalOverlay, "到站提醒顯示彈跳視窗", "Arrival alarm in a popup window",
				RecentArrivalOverlayWindow.readRecentLanguage());
		checkBox(R.id.cbSettingFavoriteStopOnMain, "主畫面顯示常用站牌", "Favorite stops on the main screen",
				!"0".equals(RecentFilterNearStopHint.readRecentMode(28)));
		checkBox(R.id.cbSettingSubFunction, "主畫面顯示功能列", "Function bar on the main screen",
				subFunction == null || subFunction.equals("1"));
		checkBox(R.id.cbSettingSayStopName, "到站提醒播報站名", "Say the stop names of the arrival alarm",
				sayStopName != null && !sayStopName.equals("0"));
		checkBox(R.id.cbSettingRewardAds, "主畫面顯示去除廣告按鈕", "\"No AD\" button on the main screen",
				!"0".equals(RecentRewardAds.readEnable()));

		text(R.id.tvSettingFontSize, "字體大小與樣式", "Font size and style");
		String[] styles = { Translation.translation(mLanguage, "一般", "Plain"), Translation.translation(mLanguage, "泡泡", "Bubble"),
				Translation.translation(mLanguage, "圓圈", "Circle"), Translation.translation(mLanguage, "自訂顏色", "Custom colour") };
		String[] sizes = { Translation.translation(mLanguage, "中", "Medium"), Translation.translation(mLanguage, "大", "Large"),
				Translation.translation(mLanguage, "特大", "Extra large") };
		ArrayList<String> presets = new ArrayList<String>();
		for (int i = 0; i < styles.length * sizes.length; i++)
			presets.add(styles[i / 3] + " " + sizes[i % 3]);
		Spinner spFontSize = (Spinner) findViewById(R.id.spSettingFontSize);
		spFontSize.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, presets));
		spFontSize.setSelection(RecentFontSize.getFontIndex());
		spFontSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != RecentFontSize.getFontIndex())
					RecentFontSize.setFontIndex(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		text(R.id.btnSettingColorTheme, "主題顏色", "Color Theme");
		findViewById(R.id.btnSettingColorTheme).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showColorTheme();
			}
		});

		text(R.id.tvSettingScreenOnTime, "螢幕保持開啟秒數", "Seconds the screen stays on");
		String screenOnTime = RecentFilterNearStopHint.readRecentMode(85);
		edScreenOnTime = editText(R.id.edSettingScreenOnTime, "" + (screenOnTime == null ? 180 : Integer.parseInt(screenOnTime.trim()) / 1000));
		text(R.id.tvSettingSimulatedLocation, "模擬目前位置 (緯度,經度; 空白為GPS位置)", "Simulated position (lat,lon; empty: the GPS one)");
		String position = RecentFilterNearStopHint.readRecentMode(SIMULATED_LOCATION_SLOT);
		edSimulatedLocation = editText(R.id.edSettingSimulatedLocation, position == null ? "" : position.trim());

		text(R.id.btnSettingUpdateDB, "更新公車資料庫", "Update the bus database");
		findViewById(R.id.btnSettingUpdateDB).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bShowResult = true;
				downloadBusDBInSilentMode();
			}
		});

		if ("1".equals(getIntent().getStringExtra("ShowColor")))
			showColorTheme();
	}

	void text(int id, String zh, String en) {
		((TextView) findViewById(id)).setText(Translation.translation(mLanguage, zh, en));
	}

	void checkBox(int id, String zh, String en, boolean checked) {
		text(id, zh, en);
		CheckBox checkBox = (CheckBox) findViewById(id);
		checkBox.setChecked(checked);
		checkBox.setOnCheckedChangeListener(checkChanged);
	}

	EditText editText(int id, String value) {
		EditText editText = (EditText) findViewById(id);
		editText.setText(value);
		editText.setTag(value);
		return editText;
	}

	CompoundButton.OnCheckedChangeListener checkChanged = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton v, boolean checked) {
			int id = v.getId();
			String value = checked ? "1" : "0";
			if (id == R.id.cbSettingBoldFace)
				RecentBoldFace.setBoldFace(checked);
			else if (id == R.id.cbSettingShowNextBus)
				RecentShowNextBus.setShowNextBus(checked);
			else if (id == R.id.cbSettingArrivalOverlay)
				RecentArrivalOverlayWindow.writeRecentLanguage(value);
			else if (id == R.id.cbSettingFavoriteStopOnMain)
				RecentFilterNearStopHint.writeRecentMode(value, 28);
			else if (id == R.id.cbSettingSubFunction)
				RecentFilterNearStopHint.writeRecentMode(value, 18);
			else if (id == R.id.cbSettingSayStopName)
				RecentFilterNearStopHint.writeRecentMode(value, 16);
			else if (id == R.id.cbSettingRewardAds)
				RecentRewardAds.writeEnable(value);
			else if (id == R.id.cbSettingEnglish) {
				mLanguage = checked ? "En" : "Zh_tw";
				RecentFilterNearStopHint.writeRecentMode(mLanguage, 30);
				setResult(RESULT_OK, new Intent().putExtra("Language", mLanguage.equals(mStartLanguage) ? "0" : "1"));
			}
		}
	};

	// the colour theme: the main colour of the stop names, the buttons and the direction rows (RecentStyle)
	void showColorTheme() {
		String[] names = new String[COLOR_THEMES.length];
		for (int i = 0; i < COLOR_THEMES.length; i++)
			names[i] = Translation.translation(mLanguage, COLOR_THEMES[i][0], COLOR_THEMES[i][1]);
		new AlertDialog.Builder(this).setTitle(Translation.translation(mLanguage, "主題顏色", "Color Theme"))
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String color = COLOR_THEMES[which][2];
						RecentStyle.writeStyle(color.isEmpty() ? "" : "nearstopnamebackground=" + color + "\nbluebutton=" + color
								+ "\ncarlogbackgrounddirection=" + color + "\n");
					}
				}).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			String seconds = edScreenOnTime.getText().toString().trim();
			if (!seconds.equals(edScreenOnTime.getTag()))
				RecentFilterNearStopHint.writeRecentMode("" + Integer.parseInt(seconds) * 1000, 85);
		} catch (Exception e) {
		}
		String position = edSimulatedLocation.getText().toString().trim();
		if (position.equals(edSimulatedLocation.getTag()))
			return;
		if (position.isEmpty())
			RecentFilterNearStopHint.deleteSettingFile(SIMULATED_LOCATION_SLOT);
		else
			RecentFilterNearStopHint.writeRecentMode(position, SIMULATED_LOCATION_SLOT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void SetLanguage(String lang) {
		mLanguage = lang;
	}

	// the host's newer city database in the background; the main screen loads it when it shows again
	public void downloadBusDBInSilentMode() {
		new Thread(new Runnable() {
			public void run() {
				final boolean bDownloaded = Config.getDBStatus() && downloadDBSync();
				if (bDownloaded)
					Config.bReDownloadDBCompleted = true;
				if (bShowResult) {
					runOnUiThread(new Runnable() {
						public void run() {
							ToastCompat.makeText(SettingActivity.this, bDownloaded
									? Translation.translation(mLanguage, "公車資料庫已更新", "The bus database is updated")
									: Translation.translation(mLanguage, "公車資料庫已是最新", "The bus database is up to date"),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	// each city database folder that the host has in a newer version: its merged diff zip where the host offers it,
	// else the whole zip (DBResource.initialKernel's download); true when one came
	public static synchronized boolean downloadDBSync() {
		boolean bDownloaded = false;
		String cityId = Config.cityId.size() > 0 ? Config.cityId.get(0) : "";
		ArrayList folders = Config.composeDBDiffFolder();
		for (int i = 0; i < folders.size(); i++) {
			File folder = new File((String) folders.get(i));
			String hostVersion = (String) Config.hostDBVersion.get(folder.getName());
			if (hostVersion == null || hostVersion.equals(Config.readDBVersion(folder.getPath())))
				continue;
			if (GtfsLoader.unzipDb(folder.getName(), folder.getPath()))
				useMergedDiffZipDB.put(cityId, "1");
			else if (!GtfsLoader.downloadAndUnzip(folder.getName(), folder.getParent()))
				continue;
			Config.setDBDownloaded(folder.getPath());
			bDownloaded = true;
		}
		return bDownloaded;
	}
}
