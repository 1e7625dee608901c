package com.calretro.busquerysystembeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquerysystembeta.recentinfo.MaskedRouteId;
import com.calretro.busquerysystembeta.recentinfo.RecentBoldFace;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;

import standin.StandIn;

// The main screen's options menu
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	// the options menu as the app builds it (MainActivity.onCreateOptionsMenu does not call super, so Robolectric
	// keeps no menu of its own)
	static Menu optionsMenu(MainActivity activity) {
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.layoutMainTop)).getMenu();
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	static MainActivity started() {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		return AppDriver.start();
	}

	@Test
	public void settingsOpensTheSettingsAndAChangedSettingIsStored() throws Exception {
		MainActivity activity = started();
		activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.mainmenu_setting));

		SettingActivity settings = AppDriver.next(activity);
		assertEquals("設定", settings.getActionBar().getTitle().toString());
		boolean bold = RecentBoldFace.getBoldFace();
		settings.findViewById(R.id.cbSettingBoldFace).performClick();
		assertEquals(!bold, RecentBoldFace.getBoldFace());
	}

	@Test
	public void languageSwitchShowsTheMainScreenInEnglish() throws Exception {
		MainActivity activity = started();
		Menu menu = optionsMenu(activity);
		activity.onOptionsItemSelected(menu.findItem(R.id.mainmenu_languageswitch));
		assertTrue(AppDriver.waitFor(() -> ReadBusInfoDB.isInitialized() && !ShadowDialog.getLatestDialog().isShowing(), 30000));

		assertEquals("Nearest Bus", ((TextView) activity.findViewById(R.id.tvMainArrivalBus)).getText().toString());
		assertEquals("Nearby Stops", ((TextView) activity.findViewById(R.id.tvMainNearbyStop)).getText().toString());
		assertEquals("Keelung Bus", activity.getActionBar().getTitle().toString());
		assertEquals("中文", menu.findItem(R.id.mainmenu_languageswitch).getTitle().toString());
	}

	@Test
	public void copyrightShowsTheDataSourceAndDisclaimerPage() throws Exception {
		MainActivity activity = started();
		activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.mainmenu_copyright));

		IntroductionActivity page = AppDriver.next(activity);
		assertEquals("資料來源及免責聲明", page.getActionBar().getTitle().toString());
		String text = ((TextView) page.findViewById(R.id.tvIntroduction)).getText().toString();
		assertTrue(text.startsWith("資料來源"));
		assertTrue(text.contains("免責聲明"));
	}

	@Test
	public void privacyPolicyOpensTheHostsPolicyPage() throws Exception {
		MainActivity activity = started();
		activity.onOptionsItemSelected(optionsMenu(activity).findItem(9990));

		IntroductionActivity page = AppDriver.next(activity);
		assertEquals("基隆公車 隱私權政策", page.getActionBar().getTitle().toString());
		String url = shadowOf((WebView) page.findViewById(R.id.wvIntroduction)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(System.getProperty("busquery.standin")));
		assertTrue(url, url.contains("getPersonalPrivacy.pl?appname=com.calretro.busquerysystembeta"));
	}

	@Test
	public void maskedRouteItemsToggleTheMaskedRouteIdsAndReloadTheDatabase() throws Exception {
		MainActivity activity = started();
		MenuItem dublin = optionsMenu(activity).findItem(R.id.mainmenu_maskrouteiddubl);
		assertTrue(dublin.isChecked());

		activity.onOptionsItemSelected(dublin);
		assertFalse(dublin.isChecked());
		assertTrue(MaskedRouteId.readFile().contains("ireDUBL"));
		assertTrue(AppDriver.waitFor(() -> ReadBusInfoDB.isInitialized() && !ShadowDialog.getLatestDialog().isShowing(), 30000));

		activity.onOptionsItemSelected(dublin);
		assertTrue(dublin.isChecked());
		assertFalse(MaskedRouteId.readFile().contains("ireDUBL"));
		assertTrue(AppDriver.waitFor(() -> ReadBusInfoDB.isInitialized() && !ShadowDialog.getLatestDialog().isShowing(), 30000));
	}

	@Test
	public void cityGroupSwitchesToTheChosenCityAtTheNextStart() throws Exception {
		MainActivity activity = started();
		MenuItem taichung = optionsMenu(activity).findItem(MainActivity.ConfigGroupItemStartId + 1);
		assertEquals("☐ 台中公車", taichung.getTitle().toString());
		activity.onOptionsItemSelected(taichung);

		activity = started();
		assertTrue(AppDriver.waitFor(() -> ReadBusInfoDB.getRouteInfo("tch300") != null, 30000));
		assertEquals("tch", Config.cityId.get(0));
		assertEquals("☑ 台中公車", optionsMenu(activity).findItem(MainActivity.ConfigGroupItemStartId + 1).getTitle().toString());
		assertEquals("台中公車", activity.getActionBar().getTitle().toString());
	}

	@Test
	public void exitFinishesTheAppAndAtTheFifthExitAsksForARating() throws Exception {
		MainActivity activity = started();
		Dialog before = ShadowDialog.getLatestDialog();
		activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.mainmenu_exit));
		assertTrue(activity.isFinishing());
		assertSame(before, ShadowDialog.getLatestDialog());

		RecentFilterNearStopHint.writeRecentMode("4", 90);
		activity = started();
		activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.mainmenu_exit));
		AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(activity.isFinishing());
		assertEquals("APP評分/評論", shadowOf(rating).getTitle().toString());
		rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle(100);
		Intent store = shadowOf(activity).getNextStartedActivity();
		while (store != null && !"com.android.vending".equals(store.getPackage()))
			store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.calretro.busquerysystembeta", store.getData().toString());
		assertTrue(activity.isFinishing());
	}
}
