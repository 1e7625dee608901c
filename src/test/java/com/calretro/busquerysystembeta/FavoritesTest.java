package com.calretro.busquerysystembeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystembeta.recentinfo.FavoriteStop;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystembeta.traininfo.TrainActivity;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	// the main screen at Keelung Station with route 103 at Ocean Plaza in a folder "上班" and route 101 at Keelung
	// Station in no folder, its favourites list shown
	static MainActivity startWithFavourites() {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		Config.rootPath = AppDriver.app().getFilesDir().getAbsolutePath();
		RecentFilterNearStopHint.resetfile();
		FavoriteStop.add("kee1002_0:kee03590", "kee1002", FavoriteStop.addFolder("上班", "Work"));
		FavoriteStop.add("kee1001_1:kee01010", "kee1001");
		MainActivity activity = AppDriver.start();
		ListView list = (ListView) activity.findViewById(R.id.lvMainScreenFavoriteStop);
		assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 30000));
		return activity;
	}

	static String[] routes(ListView list) {
		String[] routes = new String[list.getAdapter().getCount()];
		for (int i = 0; i < routes.length; i++)
			routes[i] = ((StopInfo) list.getAdapter().getItem(i)).routeId;
		Arrays.sort(routes);
		return routes;
	}

	// a long press on the favourite's row, then the context menu's item
	static void chooseFromContextMenu(ListView list, int row, int itemId) {
		list.getChildAt(row).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (((MenuItem) menu.getListView().getItemAtPosition(i)).getItemId() == itemId)
				shadowOf(menu).clickOnItem(i);
		}
		AppDriver.idle(500);
	}

	@Test
	public void theStarOfANearStopsRouteAddsItToANewFolder() throws Exception {
		ShowOneStopActivity stops = QueryTest.tap(R.id.layoutMainNearStop);
		ListView list = (ListView) stops.findViewById(R.id.lvMainNearStop);
		StopInfo stop = (StopInfo) list.getAdapter().getItem(0);
		ImageButton star = (ImageButton) list.getAdapter().getView(0, null, list).findViewById(R.id.imgBtnFavorite);

		star.performClick();
		AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[常用站牌, 新增資料夾...]", Arrays.toString(shadowOf(folders).getItems()));
		shadowOf(folders).clickOnItem(1);
		AlertDialog newFolder = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(newFolder).getView()).setText("上班");
		newFolder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle(500);

		assertEquals("加入常用站牌", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.favorite48, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertEquals("上班", FavoriteStop.getFolder().get(0).getChinese());
		assertEquals("{" + stop.stopId + ":" + stop.routeId + "=kee1001}", FavoriteStop.readFavoriteStop(FavoriteStop.getFolder().get(0).getFolder()).toString());
	}

	@Test
	public void theFavouriteTabsShowAllStopsEachFoldersStopsAndTheFavouriteTrains() throws Exception {
		MainActivity activity = startWithFavourites();
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabHost);
		ListView list = (ListView) activity.findViewById(R.id.lvMainScreenFavoriteStop);

		String[] labels = new String[4];
		for (int i = 0; i < labels.length; i++)
			labels[i] = shadowOf(shadowOf(tabs).getSpecByTag("" + i)).getIndicatorLabel();
		assertEquals("[常用站牌, 上班, 台鐵, 高鐵]", Arrays.toString(labels));
		assertEquals("[kee01010, kee03590]", Arrays.toString(routes(list)));

		tabs.setCurrentTab(1);
		assertTrue(AppDriver.waitFor(() -> list.getAdapter().getCount() == 1, 10000));
		assertEquals("[kee03590]", Arrays.toString(routes(list)));

		shadowOf(activity).clearNextStartedActivities();
		tabs.setCurrentTab(2);
		assertTrue(AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
		TrainActivity trains = AppDriver.next(activity);
		assertEquals("FAVORITETRAIN", trains.getIntent().getStringExtra("TRAILTYPE"));
	}

	@Test
	public void removeInTheContextMenuTakesTheStopOutOfTheFavourites() throws Exception {
		MainActivity activity = startWithFavourites();
		ListView list = (ListView) activity.findViewById(R.id.lvMainScreenFavoriteStop);
		String removed = ((StopInfo) list.getItemAtPosition(0)).routeId;

		chooseFromContextMenu(list, 0, R.id.favoritestopitemmenu_remove);

		assertEquals("移除常用站牌", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, FavoriteStop.readFavoriteStop().size());
		assertNotEquals(removed, ((StopInfo) list.getItemAtPosition(0)).routeId);
	}

	@Test
	public void dontShowInTheContextMenuHidesTheFavouritesFromTheMainScreenForGood() throws Exception {
		MainActivity activity = startWithFavourites();

		chooseFromContextMenu((ListView) activity.findViewById(R.id.lvMainScreenFavoriteStop), 0, R.id.favoritestopitemmenu_dontshow);
		assertEquals(View.GONE, activity.findViewById(R.id.llMainScreenFavoriteStop).getVisibility());

		MainActivity again = AppDriver.start();
		AppDriver.idle(3000);
		assertEquals(View.GONE, again.findViewById(R.id.llMainScreenFavoriteStop).getVisibility());
		assertNull(((ListView) again.findViewById(R.id.lvMainScreenFavoriteStop)).getAdapter());
		assertEquals(2, FavoriteStop.readFavoriteStop().size());
	}
}
