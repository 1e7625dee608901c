package com.calretro.busquerysystembeta;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystembeta.adaptor.AdaptorNearStop;

import standin.StandIn;

// The data layer's estimates (seconds, or -1 not departed, -2 not stopping, -3 last bus gone, -4 no service today) as
// a row of the near-stop list shows them: the text (ShowDetailInfo.convertEstimateTime) and the badge's colour
// (ArrivalTimeColor, RecentFontSize's default style)
@RunWith(RobolectricTestRunner.class)
public class EstimateDisplayTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	@Test
	public void eachEstimateShowsItsTextOnItsBadgeColour() throws Exception {
		MainActivity activity = AppDriver.start();
		StopInfo stop = null;
		for (StopInfo st : ReadStopInfo.getStopInfoByStopLocationId("kee1002"))
			if (st.routeId.equals("kee03590") && st.goBack.equals("0"))
				stop = st;
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
		stops.add(stop);

		int orange = 0xfff27d0c, darker = 0xff62222f, black = 0xff32001f, gray = 0xffaaaaaa;
		Object[][] rows = { { 10, "進站中", orange }, { 90, "將到站", darker }, { 600, "10分", black }, { -1, "未發車", gray },
				{ -2, "交管不停靠", gray }, { -3, "末班駛離", gray }, { -4, "今日停駛", gray } };
		for (Object[] row : rows) {
			stop.estimateTime = (Integer) row[0];
			AdaptorNearStop adaptor = new AdaptorNearStop(activity, activity, stops, true, 0, "Zh_tw", null);
			View view = adaptor.getView(0, null, new ListView(activity));
			TextView time = (TextView) view.findViewById(R.id.tvAdaptorNearStopArrivalTime);
			assertEquals("" + row[0], row[1], time.getText().toString());
			assertEquals("" + row[0], (int) (Integer) row[2], ((ColorDrawable) time.getBackground()).getColor());
			assertEquals(Color.WHITE, time.getCurrentTextColor());
		}
	}

	// the list of stops near a place: a stop name whose group holds no stops is left out, the others are listed
	@Test
	public void aNearbyStopNameWithNoStopsIsLeftOut() throws Exception {
		MainActivity activity = AppDriver.start();
		HashMap<String, ArrayList<StopInfo>> near = new HashMap<String, ArrayList<StopInfo>>();
		near.put("基隆火車站", new ArrayList<StopInfo>(ReadStopInfo.getStopInfoByStopLocationId("kee1002")));
		near.put("空站", new ArrayList<StopInfo>());
		AdaptorNearStop adaptor = new AdaptorNearStop(activity, activity, AppDriver.LAT, AppDriver.LON, near, true, "Zh_tw");
		assertEquals(2, adaptor.getCount());
		assertEquals("kee1002", ((StopInfo) adaptor.getItem(0)).stopLocationId);
	}
}
