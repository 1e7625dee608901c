package com.calretro.busquerysystembeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;

import standin.StandIn;

// What Play's age signals decide at the start (AgeSignalManager, MainActivity.mainActivityRemainingTask and
// checkValidInstallPackageAndStartTimerAds): adults get the jobs, supervised users the supervised screen, the others a
// blocking dialog
@RunWith(RobolectricTestRunner.class)
public class AgeSignalTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	// a supervised user's location permissions are revoked through a service that the host does not have
	@Before
	public void noPermissionService() {
		shadowOf(AppDriver.app()).declareActionUnbindable("android.permission.PermissionControllerService");
	}

	@After
	public void defaultAnswer() {
		AgeSignalsManagerFactory.setTestResult(null, null, null);
	}

	@Test
	public void verifiedAndDeclaredAdultsGetTheJobs() throws Exception {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		// verified; declared with lowerAge 18
		for (Integer[] answer : new Integer[][] { { 0, null, null }, { 5, 18, 20 } }) {
			AgeSignalsManagerFactory.setTestResult(answer[0], answer[1], answer[2]);
			MainActivity activity = AppDriver.start();
			shadowOf(activity).clearNextStartedActivities();
			activity.findViewById(R.id.layoutMainBusRoute).performClick();
			assertTrue(AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000));
			assertEquals(RouteInputActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void supervisedAndDeclaredMinorsGetTheSupervisedRouteSearch() throws Exception {
		AppDriver.installedFromPlay();
		// supervised aged 13-15; declared with lowerAge 16
		for (Integer[] answer : new Integer[][] { { 1, 13, 15 }, { 5, 16, 17 } }) {
			AgeSignalsManagerFactory.setTestResult(answer[0], answer[1], answer[2]);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			Intent intent = shadowOf(activity).peekNextStartedActivity();
			assertEquals(WidgetByPassActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("superviseduser", intent.getStringExtra("WIDGETACTIVITYTYPE"));

			WidgetByPassActivity bypass = AppDriver.next(activity);
			assertTrue(AppDriver.waitFor(() -> shadowOf(bypass).peekNextStartedActivity() != null, 60000));
			assertEquals(RouteInputActivity.class.getName(), shadowOf(bypass).getNextStartedActivity().getComponent().getClassName());
			assertTrue(ReadBusInfoDB.isInitialized());
		}
	}

	@Test
	public void pendingDeniedUnknownAndErrorsBlockTheAppAndRunNoJob() throws Exception {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		String[] messages = { "<受監督者家長未核淮一或多項變更>", "<受監督者家長拒絕一或多項變更>", "<年齡狀態未設定或未知>",
				"找不到可用的網路\n請檢查你的網路" };
		for (int i = 0; i < messages.length; i++) {
			if (i < 3)
				AgeSignalsManagerFactory.setTestResult(2 + i, null, null);
			else
				AgeSignalsManagerFactory.setTestErrorCode(-3); // network error
			MainActivity activity = AppDriver.start();
			String expected = messages[i] + "\n-<無法使用應用程式>";
			assertTrue(expected, AppDriver.waitFor(() -> {
				Dialog dialog = ShadowDialog.getLatestDialog();
				TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.tvAdaptorConfirmText);
				return text != null && dialog.isShowing() && expected.equals(text.getText().toString());
			}, 20000));
			Dialog dialog = ShadowDialog.getLatestDialog();

			shadowOf(activity).clearNextStartedActivities();
			activity.findViewById(R.id.layoutMainBusRoute).performClick();
			AppDriver.idle(3000);
			assertNull(shadowOf(activity).getNextStartedActivity());

			dialog.findViewById(R.id.btnAdaptorConfirm).performClick();
			assertTrue(activity.isFinishing());
		}
	}
}
