package com.calretro.busquerysystembeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.google.android.ump.UserMessagingPlatform;

import standin.StandIn;

// The gate before each main-screen job (MainActivity.doClickJob): consent, and the city database being loaded
@RunWith(RobolectricTestRunner.class)
public class JobGateTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	@After
	public void defaultConsent() {
		UserMessagingPlatform.setTestConsentRequired(false);
	}

	@Test
	public void noJobWhileConsentIsRequired() throws Exception {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		UserMessagingPlatform.setTestConsentRequired(true);
		MainActivity activity = AppDriver.start();

		shadowOf(activity).clearNextStartedActivities();
		activity.findViewById(R.id.layoutMainBusRoute).performClick();
		AppDriver.idle(3000);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aJobTappedWhileTheDatabaseLoadsWaitsForItAndThenRuns() throws Exception {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		ReadBusInfoDB.clear();
		MainActivity activity;
		// the app's loading thread waits at ReadBusInfoDB.initialize (synchronized) while the test holds its lock
		synchronized (ReadBusInfoDB.class) {
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			activity.findViewById(R.id.layoutMainBusRoute).performClick();
			AppDriver.idle(1500);
			assertFalse(ReadBusInfoDB.isInitialized());
			assertNull(shadowOf(activity).peekNextStartedActivity());
		}
		assertTrue(AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 30000));
		assertTrue(ReadBusInfoDB.isInitialized());
		assertEquals(RouteInputActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
