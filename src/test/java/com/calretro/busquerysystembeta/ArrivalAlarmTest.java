package com.calretro.busquerysystembeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquerysystembeta.recentinfo.CarTracking;
import com.calretro.busquerysystembeta.service.CarTrackingNotification;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ArrivalAlarmTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	// the first row that shows the plate of a bus coming, -1 when none does
	static int plateRow(ListView stops) {
		for (int i = 0; i < stops.getAdapter().getCount(); i++) {
			if (row(stops, i).findViewById(R.id.tvAdaptorBusStopPlate).getVisibility() == View.VISIBLE) return i;
		}
		return -1;
	}

	ListView log;
	int next;

	@Before
	public void setUp() throws Exception {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		RouteStopActivity route = AppDriver.route(AppDriver.start(), "103");

		// the plate of the bus coming with most stops ahead: its drive log, and in it the next stop (the first predicted)
		ListView stops = (ListView) route.findViewById(R.id.lvRouteStop);
		assertTrue(AppDriver.waitFor(() -> plateRow(stops) >= 0, 30000));
		row(stops, plateRow(stops)).findViewById(R.id.tvAdaptorBusStopPlate).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogWith(R.id.lvShowCarInfoLog) != null, 30000));
		log = (ListView) AppDriver.dialogWith(R.id.lvShowCarInfoLog).findViewById(R.id.lvShowCarInfoLog);
		next = 0;
		while (((CarInfo) log.getAdapter().getItem(next)).color != 3 && ((CarInfo) log.getAdapter().getItem(next)).color != 4) next++;
	}

	// the bell of the next stop tapped, an alarm within 500 m chosen
	void setAlarm() {
		row(log, next).findViewById(R.id.ivCarInfoAlarm).performClick();
		ListView distances = (ListView) AppDriver.dialogWith(R.id.lvStopScheduleArrivalTimeList).findViewById(R.id.lvStopScheduleArrivalTimeList);
		assertEquals("距離小於 500公尺 時提醒", distances.getAdapter().getItem(0));
		distances.performItemClick(null, 0, 0);
	}

	int bell() {
		return shadowOf(((ImageButton) row(log, next).findViewById(R.id.ivCarInfoAlarm)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theBellKeepsAnAlarmAndTheServiceNotifiesAndSpeaksWhenTheBusIsNear() throws Exception {
		String stopName = ((CarInfo) log.getAdapter().getItem(next)).stopName;
		assertEquals(View.VISIBLE, row(log, next).findViewById(R.id.ivCarInfoAlarm).getVisibility());
		assertEquals(R.drawable.alarm40, bell());
		setAlarm();
		assertEquals(R.drawable.alarmfill40, bell());
		ArrayList<String[]> alarms = CarTracking.readBusArrivalStop();
		assertEquals(1, alarms.size());
		assertTrue(alarms.get(0)[1], alarms.get(0)[1].matches("kee03590:KKA-103[123]:" + stopName + "@@.*:500公尺"));
		assertEquals("500", alarms.get(0)[2]);

		// the service started for it finds the bus near: a notification rings and the arrival is spoken
		Intent intent = shadowOf(AppDriver.app()).getNextStartedService();
		assertEquals(CarTrackingNotification.class.getName(), intent.getComponent().getClassName());
		ServiceController<CarTrackingNotification> service = Robolectric.buildService(CarTrackingNotification.class, intent).create().startCommand(0, 1);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE));
		int id = 300 + Integer.parseInt(alarms.get(0)[0]);
		String arriving = "KKA-103[123] 即將抵達 " + stopName + ", 請準備上下車";
		assertTrue(AppDriver.waitFor(() -> notifications.getNotification(id) != null
				&& notifications.getNotification(id).extras.getString(Notification.EXTRA_TEXT).matches(arriving), 30000));
		assertTrue(AppDriver.waitFor(() -> CarTracking.readBusArrivalStop().isEmpty(), 30000));

		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("公車即將抵達 " + stopName, tts.getLastSpokenText());
		// the stop the bus is coming to was spoken before it, not dropped
		assertTrue(tts.getSpokenTextList().toString(), tts.getSpokenTextList().size() > 1);
		service.destroy();
	}

	@Test
	public void theBellTappedAgainCancelsTheAlarm() throws Exception {
		setAlarm();
		assertEquals(1, CarTracking.readBusArrivalStop().size());

		row(log, next).findViewById(R.id.ivCarInfoAlarm).performClick();
		assertTrue(CarTracking.readBusArrivalStop().isEmpty());
		assertEquals(R.drawable.alarm40, bell());
		assertEquals("取消到站提醒", ShadowToast.getTextOfLatestToast());
		assertEquals(CarTrackingNotification.class.getName(), shadowOf(AppDriver.app()).getNextStoppedService().getComponent().getClassName());
	}
}
