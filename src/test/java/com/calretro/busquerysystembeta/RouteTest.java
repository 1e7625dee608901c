package com.calretro.busquerysystembeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystembeta.nearby.TouchImageView;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	@Before
	public void setUp() {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
	}

	// the text of a view in row i of a list
	static String text(ListView list, int i, int id) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	// a row shows the plate of a bus coming
	static boolean showsPlate(ListView stops, String plate) {
		for (int i = 0; i < stops.getAdapter().getCount(); i++) {
			if (text(stops, i, R.id.tvAdaptorBusStopPlate).matches(plate)) return true;
		}
		return false;
	}

	// a progress dialog on screen: the app is loading
	static boolean loading() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
		}
		return false;
	}

	@Test
	public void routeSearchShowsTheRoutesStopsWithLiveArrivalsInEachDirection() throws Exception {
		MainActivity main = AppDriver.start();
		main.findViewById(R.id.layoutMainBusRoute).performClick();
		RouteInputActivity search = AppDriver.next(main);
		ListView routes = (ListView) search.findViewById(R.id.lvRouteInput);
		assertEquals(3, routes.getAdapter().getCount());

		((EditText) search.findViewById(R.id.edRouteInput)).setText("103");
		assertEquals(1, routes.getAdapter().getCount());
		routes.performItemClick(null, 0, 0);
		RouteStopActivity route = AppDriver.next(search);

		ListView stops = (ListView) route.findViewById(R.id.lvRouteStop);
		assertEquals(7, stops.getAdapter().getCount());
		assertEquals("基隆車站", text(stops, 0, R.id.tvAdaptorBusStopName));
		assertTrue(AppDriver.waitFor(() -> text(stops, 6, R.id.tvAdaptorBusStopArrivalTime).matches("\\d+分|進站中|將到站"), 30000));
		assertTrue(showsPlate(stops, "KKA-103[123]"));

		route.findViewById(R.id.btnRouteStopToDeparture).performClick();
		assertEquals("八斗子", text(stops, 0, R.id.tvAdaptorBusStopName));
		assertTrue(AppDriver.waitFor(() -> showsPlate(stops, "KKA-103[456]"), 30000));
	}

	@Test
	public void aStopOpensItsTimetableWithItsLiveArrival() throws Exception {
		RouteStopActivity route = AppDriver.route(AppDriver.start(), "103");
		((ListView) route.findViewById(R.id.lvRouteStop)).performItemClick(null, 2, 2);
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogWith(R.id.tvStopSchedule) != null, 30000));

		Dialog dialog = AppDriver.dialogWith(R.id.tvStopSchedule);
		assertEquals("基隆市政府", ((TextView) dialog.findViewById(R.id.tvStopScheduleStopName)).getText().toString());
		String timetable = ((TextView) dialog.findViewById(R.id.tvStopSchedule)).getText().toString();
		assertTrue(timetable.startsWith("本站預估靜態時刻表"));
		// the buses leave the first stop every 15 minutes from 00:00 and reach this stop 5 minutes later
		assertTrue(timetable.contains("00:05") && timetable.contains("12:20") && timetable.contains("23:50"));
		String arrival = ((TextView) dialog.findViewById(R.id.tvStopScheduleRealtime)).getText().toString();
		assertTrue(arrival, arrival.matches("(\\d+分|進站中|將到站|末班駛離).*|\\d\\d:\\d\\d"));
	}

	@Test
	public void theStopsDriveLogShowsTheTripLogOfABusThatCame() throws Exception {
		RouteStopActivity route = AppDriver.route(AppDriver.start(), "103");
		((ListView) route.findViewById(R.id.lvRouteStop)).performItemClick(null, 0, 0);
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogWith(R.id.tvStopScheduleHistoryLog) != null, 30000));
		AppDriver.dialogWith(R.id.tvStopScheduleHistoryLog).findViewById(R.id.tvStopScheduleHistoryLog).performClick();

		// yesterday's arrivals at the stop (today's start at 04:00), then the trip of one of them
		Dialog arrivals = AppDriver.dialogWith(R.id.lvAdaptorTrainStationSelectionDetail);
		assertTrue(AppDriver.waitFor(() -> !loading(), 30000));
		arrivals.findViewById(R.id.btnStopScheduleYesterday).performClick();
		ListView times = (ListView) arrivals.findViewById(R.id.lvAdaptorTrainStationSelectionDetail);
		assertTrue(AppDriver.waitFor(() -> !loading() && times.getAdapter().getCount() > 0, 30000));
		assertEquals("04:00", times.getAdapter().getItem(0));
		times.performItemClick(null, 0, 0);

		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogWith(R.id.lvShowCarInfoLog) != null, 30000));
		Dialog log = AppDriver.dialogWith(R.id.lvShowCarInfoLog);
		String yesterday = new SimpleDateFormat("MM/dd").format(new Date(System.currentTimeMillis() - 86400000L));
		String title = ((TextView) log.findViewById(R.id.tvCustomTitle)).getText().toString();
		assertTrue(title, title.matches("KKA-103[123] " + yesterday + " 行車紀錄"));
		ListView trip = (ListView) log.findViewById(R.id.lvShowCarInfoLog);
		boolean found = false;
		for (int i = 0; i < trip.getAdapter().getCount(); i++) {
			found |= text(trip, i, R.id.tvAdaptorCarInfoStopName).equals("八斗子") && text(trip, i, R.id.tvAdaptorCarInfoArrivalTime).equals("04:20");
		}
		assertTrue(found);
	}

	@Test
	public void theMenuShowsTheRouteTimetableAndTheRouteMap() throws Exception {
		RouteStopActivity route = AppDriver.route(AppDriver.start(), "103");
		shadowOf(route).clickMenuItem(R.id.routestopmenu_schedule);
		assertTrue(AppDriver.waitFor(() -> shadowOf(route).peekNextStartedActivity() != null, 30000));
		BusScheduleActivity schedule = AppDriver.next(route);
		String html = shadowOf((WebView) schedule.findViewById(R.id.wvBusSchedule)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains(">00:00</font>") && html.contains(">12:15</font>") && html.contains(">23:45</font>"));

		shadowOf(route).clickMenuItem(R.id.routestopmenu_routemap);
		RouteMapActivity map = AppDriver.next(route);
		TouchImageView image = (TouchImageView) map.findViewById(R.id.ivRouteMap);
		assertTrue(AppDriver.waitFor(() -> image.getDrawable() != null, 30000));
		// the stand-in draws the route's map 400 pixels wide
		assertEquals(400, image.getDrawable().getIntrinsicWidth());
	}
}
