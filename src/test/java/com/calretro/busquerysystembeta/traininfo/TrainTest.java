package com.calretro.busquerysystembeta.traininfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.calretro.busquerysystembeta.AppDriver;
import com.calretro.busquerysystembeta.MainActivity;
import com.calretro.busquerysystembeta.R;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class TrainTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	@Test
	public void traTimetableBetweenTwoStationsAndAFavouriteTrainInTheTraTab() throws Exception {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		MainActivity main = AppDriver.start();

		main.findViewById(R.id.btnMainSubFunc1).performClick();
		TrainActivity train = AppDriver.next(main);
		assertEquals("台鐵時刻表", train.getActionBar().getTitle());
		ListView trains = (ListView) train.findViewById(R.id.lvTrain);
		search(train, "基隆", "臺北");
		assertTrue(AppDriver.waitFor(() -> trains.getAdapter() != null, 20000));
		assertEquals("1101  區間  05:30 → 06:15", trains.getAdapter().getItem(0));
		trains.getOnItemLongClickListener().onItemLongClick(trains, null, 0, 0);
		assertEquals("加入常用車次 1101 基隆-臺北", ShadowToast.getTextOfLatestToast());
		train.finish();

		// the TRA tab after the favourite stops' tab (Robolectric's TabHost keeps no indicator views: the tab's own tap is setCurrentTab)
		((TabHost) main.findViewById(R.id.tabHost)).setCurrentTab(1);
		TrainActivity favourites = AppDriver.next(main);
		ListView list = (ListView) favourites.findViewById(R.id.lvTrain);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("台鐵  1101 基隆-臺北", list.getAdapter().getItem(0));

		list.performItemClick(null, 0, 0);
		TrainActivity timetable = AppDriver.next(favourites);
		ListView again = (ListView) timetable.findViewById(R.id.lvTrain);
		assertTrue(AppDriver.waitFor(() -> again.getAdapter() != null, 20000));
		assertEquals("1101  區間  05:30 → 06:15", again.getAdapter().getItem(0));
	}

	@Test
	public void flightTimetableBetweenTwoAirports() throws Exception {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		MainActivity main = AppDriver.start();

		main.findViewById(R.id.btnMainSubFunc3).performClick();
		TrainActivity flight = AppDriver.next(main);
		assertEquals("航班時刻表", flight.getActionBar().getTitle());
		ListView flights = (ListView) flight.findViewById(R.id.lvTrain);
		search(flight, "臺北松山", "高雄");
		assertTrue(AppDriver.waitFor(() -> flights.getAdapter() != null, 20000));
		assertTrue(((String) flights.getAdapter().getItem(0)).startsWith("B78601  立榮航空  07:30 → 08:25  "));
	}

	@Test
	public void theSameStationTwiceIsNotSearchedAndASecondLongPressLetsTheFavouriteTrainGo() throws Exception {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		MainActivity main = AppDriver.start();

		main.findViewById(R.id.btnMainSubFunc2).performClick();
		TrainActivity train = AppDriver.next(main);
		ListView trains = (ListView) train.findViewById(R.id.lvTrain);
		search(train, "臺北", "臺北");
		assertEquals("起站與迄站相同", ShadowToast.getTextOfLatestToast());
		AppDriver.idle(1000);
		assertNull(trains.getAdapter());

		search(train, "南港", "臺北");
		assertTrue(AppDriver.waitFor(() -> trains.getAdapter() != null, 20000));
		assertEquals("601  高鐵  06:15 → 06:23", trains.getAdapter().getItem(0));
		trains.getOnItemLongClickListener().onItemLongClick(trains, null, 0, 0);
		trains.getOnItemLongClickListener().onItemLongClick(trains, null, 0, 0);
		assertEquals("移除常用車次 601 南港-臺北", ShadowToast.getTextOfLatestToast());
		train.finish();

		((TabHost) main.findViewById(R.id.tabHost)).setCurrentTab(2);
		TrainActivity favourites = AppDriver.next(main);
		assertEquals(0, ((ListView) favourites.findViewById(R.id.lvTrain)).getAdapter().getCount());
		assertEquals("尚無常用車次, 在時刻表中長按車次即可加入", ((TextView) favourites.findViewById(R.id.tvTrainInfo)).getText().toString());
	}

	// the stations chosen in the From and To lists (once they are loaded), then Search
	static void search(TrainActivity train, String from, String to) {
		Spinner spFrom = (Spinner) train.findViewById(R.id.spTrainFrom);
		Spinner spTo = (Spinner) train.findViewById(R.id.spTrainTo);
		assertTrue(AppDriver.waitFor(() -> spFrom.getAdapter() != null, 20000));
		spFrom.setSelection(indexOf(spFrom.getAdapter(), from));
		spTo.setSelection(indexOf(spTo.getAdapter(), to));
		train.findViewById(R.id.btnTrainQuery).performClick();
	}

	static int indexOf(Adapter adapter, String item) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).equals(item)) return i;
		}
		return -1;
	}
}
