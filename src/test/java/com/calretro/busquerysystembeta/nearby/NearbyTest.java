package com.calretro.busquerysystembeta.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystembeta.AppDriver;
import com.calretro.busquerysystembeta.MainActivity;
import com.calretro.busquerysystembeta.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	// the main screen at Keelung Station, the app installed from Google Play
	static MainActivity start() {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		MainActivity main = AppDriver.start();
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	static <T extends Activity> T next(Activity from) throws Exception {
		AppDriver.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
		return AppDriver.next(from);
	}

	// the result rows, "name | distance  detail", once the search is done
	static List<String> results(NearbyActivity nearby) {
		ListView list = (ListView) nearby.findViewById(R.id.lvNearbyResult);
		AppDriver.waitFor(() -> list.getAdapter() != null, 20000);
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}

	@Test
	public void aCategoryTileListsItsPlacesNearestFirstAndAPlaceShowsTheWalkPathToIt() throws Exception {
		MainActivity main = start();
		main.doClickJob(23);
		NearbyActivity nearby = next(main);

		// the tile's tap on the page calls the bridge with the tile's label and index
		WebView page = (WebView) nearby.findViewById(R.id.wvFoamTree);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("{label:\"美食小吃\",weight:51,idx:0}"));
		((FoamTreeType) shadowOf(page).getJavascriptInterface("FoamTreeType")).showType("美食小吃", "0");
		assertEquals(Arrays.asList("天一香肉羹順 | 522公尺  基隆市仁愛區仁三路", "基隆廟口夜市 | 570公尺  基隆市仁愛區愛四路"), results(nearby));
		assertEquals("美食小吃", nearby.getActionBar().getTitle().toString());

		shadowOf((ListView) nearby.findViewById(R.id.lvNearbyResult)).performItemClick(0);
		NearbyDetailFullScreenActivity detail = next(nearby);
		assertEquals("天一香肉羹順", detail.getActionBar().getTitle().toString());
		GoogleMap map = AppDriver.map(detail);
		assertTrue(AppDriver.waitFor(() -> map.getPolylines().size() == 1, 20000));
		assertEquals("目前位置", map.getMarkers().get(0).getTitle());
		Marker place = map.getMarkers().get(1);
		assertEquals("天一香肉羹順", place.getTitle());
		assertEquals(25.12860, place.getPosition().latitude, 1e-6);
		List<LatLng> path = map.getPolylines().get(0).getPoints();
		assertEquals(AppDriver.LAT, path.get(0).latitude, 1e-6);
		assertEquals(AppDriver.LON, path.get(0).longitude, 1e-6);
		assertEquals(25.12860, path.get(path.size() - 1).latitude, 1e-6);
		assertEquals(121.74310, path.get(path.size() - 1).longitude, 1e-6);
	}

	@Test
	public void theBikeButtonListsTheStationsWithinAKilometreNearestFirst() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.btnMainSubFunc4).performClick();
		NearbyActivity nearby = next(main);

		// the city's five stations: Zhongzheng Park (1.07 km) and Heping Island (3.9 km) are too far
		assertEquals(Arrays.asList("YouBike2.0_基隆火車站 | 39公尺  基隆市仁愛區港西街  車位30",
				"YouBike2.0_海洋廣場 | 271公尺  基隆市仁愛區忠一路  車位20",
				"YouBike2.0_基隆市政府 | 491公尺  基隆市中正區義一路1號  車位24"), results(nearby));
		assertEquals("YouBike", nearby.getActionBar().getTitle().toString());
	}

	// the map that the traffic button's menu item opens
	static NearbyActivity trafficMap(MainActivity main, int item, String title) throws Exception {
		main.findViewById(R.id.btnMainSubFunc5).performClick();
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvStopScheduleArrivalTimeList);
		assertEquals(title, menu.getAdapter().getItem(item));
		shadowOf(menu).performItemClick(item);
		return next(main);
	}

	@Test
	public void theTrafficButtonsCameraMapShowsTheCamerasOnTheMap() throws Exception {
		MainActivity main = start();
		NearbyActivity nearby = trafficMap(main, 0, "路況即時影像");

		assertEquals(Arrays.asList("國道1號基隆端攝影機 | 897公尺  國道1號 0K"), results(nearby));
		GoogleMap map = AppDriver.map(nearby);
		assertEquals(2, map.getMarkers().size());
		Marker camera = map.getMarkers().get(1);
		assertEquals("國道1號基隆端攝影機", camera.getTitle());
		assertEquals(121.73500, camera.getPosition().longitude, 1e-6);
		assertEquals(10000, map.getCircles().get(0).getRadius(), 0);

		// the oil station map: the station the places search types TAIWANOIL, 1.6 km away
		assertEquals(Arrays.asList("中正路加油站 | 1.6公里  基隆市中正區中正路"), results(trafficMap(main, 2, "中油加油站位置圖")));
	}
}
