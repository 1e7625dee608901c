package com.calretro.busquerysystembeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystembeta.recentinfo.FavoriteStop;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	@Test
	public void startDownloadsTheCityDatabaseAndShowsAFavouriteStopsLiveArrival() throws Exception {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		Config.rootPath = AppDriver.app().getFilesDir().getAbsolutePath();
		RecentFilterNearStopHint.resetfile();
		FavoriteStop.add("kee1002_0:kee03590", "kee1002");

		MainActivity activity = AppDriver.start();

		assertTrue(ReadBusInfoDB.bInitialized);
		assertTrue(new File(AppDriver.app().getFilesDir(), "citydb/buskeelungdb/stop").exists());
		assertEquals("最近一班公車", ((TextView) activity.findViewById(R.id.tvMainArrivalBus)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMainTop).getVisibility());

		ListView favourites = (ListView) activity.findViewById(R.id.lvMainScreenFavoriteStop);
		assertTrue(AppDriver.waitFor(() -> favourites.getAdapter() != null && favourites.getAdapter().getCount() > 0
				&& ((StopInfo) favourites.getAdapter().getItem(0)).estimateTime != 0, 30000));
		StopInfo stop = (StopInfo) favourites.getAdapter().getItem(0);
		assertEquals("kee03590", stop.routeId);
	}

	@Test
	public void withoutThePlayInstallerTheAppShowsTheInstallMessageAndRunsNoJob() throws Exception {
		MainActivity activity = AppDriver.start();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView text = (TextView) dialog.findViewById(R.id.tvAdaptorConfirmText);
		assertEquals("請從Google Play商店安裝本應用程式", text.getText().toString());

		shadowOf(activity).clearNextStartedActivities();
		activity.findViewById(R.id.layoutMainBusRoute).performClick();
		AppDriver.idle(3000);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
