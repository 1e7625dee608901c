package com.calretro.busquerysystembeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class QueryTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	// a live estimate: minutes, or the bus arriving / approaching
	static final String ESTIMATE = "(\\d+分|進站中|將到站)";

	// the screen that a main-screen tile opens, at Keelung Station (stop kee1001)
	static <T extends Activity> T tap(int tile) throws Exception {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		MainActivity main = AppDriver.start();
		main.findViewById(tile).performClick();
		assertTrue(AppDriver.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 30000));
		return AppDriver.next(main);
	}

	// each row of the list as the texts of the given views, joined by " "
	static ArrayList<String> rows(ListView list, int... ids) {
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String text = "";
			for (int id : ids)
				text += " " + ((TextView) row.findViewById(id)).getText().toString().trim();
			rows.add(text.trim());
		}
		return rows;
	}

	// the routes at Keelung Station that a bus is on its way with; route 103 runs all day, so one of its buses is always
	// on the way to Keelung Station, its last stop, and the soonest bus comes first, in the answer too; the buses that
	// start there have not left yet (no time), so neither the list nor the answer has them
	@Test
	public void nextBusNearMeListsTheRoutesAtTheNearestStopSoonestFirst() throws Exception {
		RouteListActivity routes = tap(R.id.layoutMainNearBus);

		assertEquals("最近一班公車何時來", routes.getActionBar().getTitle().toString());
		assertTrue(ShadowToast.getTextOfLatestToast().matches("往\\S+方向的\\d+公車約\\d+(秒|分鐘)後到達基隆車站"));
		ListView list = (ListView) routes.findViewById(R.id.lvShowInfoDetaiInfo);
		ArrayList<String> rows = rows(list, R.id.tvAdaptorRouteListRouteName, R.id.tvAdaptorRouteListDestination,
				R.id.tvAdaptorRouteListStopName, R.id.tvAdaptorRouteListArrivalTime);
		assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.startsWith("103 ")));
		assertTrue(rows.toString(), rows.stream().allMatch(row -> row.matches("\\d+ 往 基隆車站 基隆車站 " + ESTIMATE)));

		// a row opens its route in the row's own direction (往基隆車站 is direction 1)
		shadowOf(list).performItemClick(0);
		assertEquals(1, shadowOf(routes).getNextStartedActivity().getIntExtra("GoBack", -1));
	}

	@Test
	public void nearbyStopsShowsTheNearestStopsRoutesWithTheirLiveArrivals() throws Exception {
		ShowOneStopActivity stops = tap(R.id.layoutMainNearStop);

		assertEquals("附近站牌", stops.getActionBar().getTitle().toString());
		assertEquals("A 基隆車站", ((TextView) stops.findViewById(R.id.tvMainNearStopTitle)).getText().toString());
		ListView list = (ListView) stops.findViewById(R.id.lvMainNearStop);
		assertTrue(AppDriver.waitFor(() -> rows(list, R.id.tvAdaptorNearStopRouteNameHead, R.id.tvAdaptorNearStopRouteNameDestinationName,
				R.id.tvAdaptorNearStopArrivalTime).stream().anyMatch(row -> row.matches("103 往 基隆車站 " + ESTIMATE)), 30000));
		assertEquals(6, list.getAdapter().getCount());

		// in a 720 px row the arrival box keeps its room beside the route's name
		View row = list.getAdapter().getView(0, null, list);
		row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		row.layout(0, 0, 720, row.getMeasuredHeight());
		assertTrue(row.findViewById(R.id.llNearStopArrivalTime).getWidth() > 0);
	}
}
