package com.calretro.busquerysystembeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystembeta.nearby.NearbyStreetViewActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StopMapTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	// the stop map from the main screen's "站牌地圖" tile, at Keelung Station
	static ShowOneStopActivity openStopMap() throws Exception {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		MainActivity main = AppDriver.start();
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.layoutMainLocateRoute).performClick();
		AppDriver.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		return AppDriver.next(main);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static Marker marker(GoogleMap map, String platform) {
		for (Marker marker : map.getMarkers()) {
			if (platform.equals(marker.getSnippet()))
				return marker;
		}
		return null;
	}

	@Test
	public void theStopMapGroupsTheNearbyStopsAndAMarkerTapShowsItsRoutesArrivals() throws Exception {
		ShowOneStopActivity stopMap = openStopMap();
		GoogleMap map = AppDriver.map(stopMap);

		// Keelung Station's two platforms are group A (opened at once), Ocean Plaza 270 m away is B, the position has no label
		assertEquals(3, map.getMarkers().size());
		assertEquals(25.13183, marker(map, "A").getPosition().latitude, 1e-6);
		assertEquals(121.73935, marker(map, "").getPosition().longitude, 1e-6);
		assertEquals("方圓300公尺內", text(stopMap.getWindow().getDecorView(), R.id.tvRadius));
		assertEquals("A 基隆車站", text(stopMap.getWindow().getDecorView(), R.id.tvMainNearStopTitle));

		map.clickMarker(marker(map, "B"));
		ListView routes = (ListView) stopMap.findViewById(R.id.lvMainNearStop);
		assertTrue(AppDriver.waitFor(() -> {
			for (int i = 0; i < routes.getAdapter().getCount(); i++) {
				if (((StopInfo) routes.getAdapter().getItem(i)).estimateTime == 0)
					return false;
			}
			return true;
		}, 30000));
		assertEquals("B 海洋廣場", text(stopMap.getWindow().getDecorView(), R.id.tvMainNearStopTitle));
		ArrayList<String> destinations = new ArrayList<String>();
		for (int i = 0; i < routes.getAdapter().getCount(); i++) {
			View row = routes.getAdapter().getView(i, null, routes);
			destinations.add(text(row, R.id.tvAdaptorNearStopRouteNameDestinationName));
			assertFalse(text(row, R.id.tvAdaptorNearStopArrivalTime).isEmpty());
		}
		Collections.sort(destinations);
		assertEquals(Arrays.asList("往 八斗子", "往 和平島", "往 基隆車站", "往 基隆車站"), destinations);
	}

	@Test
	public void aTapOnTheMapAwayFromTheStopsWidensTheSearchThereUntilStopsAreFound() throws Exception {
		ShowOneStopActivity stopMap = openStopMap();
		GoogleMap map = AppDriver.map(stopMap);

		// 470 m north of Keelung Station: no stop within 300 m, three groups within 800 m
		map.clickMap(new LatLng(25.13600, 121.73935));
		assertEquals("方圓800公尺內", text(stopMap.getWindow().getDecorView(), R.id.tvRadius));
		assertEquals(800, map.getCircles().get(0).getRadius(), 0);
		assertEquals(3, map.getMarkers().size());
		assertEquals(25.13160, marker(map, "C").getPosition().latitude, 1e-6);
		assertEquals(View.GONE, stopMap.findViewById(R.id.llMainNearStop).getVisibility());
	}

	@Test
	public void draggingTheHandleResizesTheMap() throws Exception {
		ShowOneStopActivity stopMap = openStopMap();
		View handle = stopMap.findViewById(R.id.viewShowOneStopAnchor);
		View mapPane = stopMap.findViewById(R.id.llShowOneStopMap);
		int height = mapPane.getHeight();
		long now = SystemClock.uptimeMillis();

		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 500, 0));
		assertEquals("上下拖曳可調整地圖大小", ShadowToast.getTextOfLatestToast());
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 600, 0));
		AppDriver.idle(200);
		assertEquals(height + 100, mapPane.getHeight());

		// dragged above the 40 dp minimum, the map keeps its height
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 500 - height, 0));
		mapPane.requestLayout();
		AppDriver.idle(200);
		assertEquals(height + 100, mapPane.getHeight());
	}

	@Test
	public void theStreetViewButtonShowsTheChosenStopsStreetView() throws Exception {
		ShowOneStopActivity stopMap = openStopMap();
		AppDriver.map(stopMap);
		shadowOf(stopMap).clearNextStartedActivities();

		stopMap.findViewById(R.id.btnAdaptorStopMapStreetView).performClick();
		NearbyStreetViewActivity streetView = AppDriver.next(stopMap);
		assertEquals("此位置 附近街景", streetView.getActionBar().getTitle().toString());
		WebView page = (WebView) streetView.findViewById(R.id.wvStreetMap);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/www.google.com/maps/@?api=1&map_action=pano&viewpoint=25.13183,121.73935"));
	}
}
