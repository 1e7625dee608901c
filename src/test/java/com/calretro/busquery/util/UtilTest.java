package com.calretro.busquery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.ClassRule;
import org.junit.Test;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;

import standin.StandIn;

public class UtilTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	@Test
	public void nearestStopsAndArrivalsAroundAPoint() {
		DownloadEstimateTime.resetDownloadParameter();
		ReadBusInfoDB.initialize("stubs/citydb/buskeelungdb", "Zh_tw");
		DownloadEstimateTime det = new DownloadEstimateTime();
		for (String routeId : new String[] { "kee03590", "kee01010", "kee05050" }) {
			assertTrue(det.downloadArrivalTimeKernel(routeId, "", true));
		}
		// a point by Keelung Station: the stops within 500 m
		assertEquals(new HashSet(Arrays.asList("基隆車站", "海洋廣場", "基隆市政府")), Util.getNearestStop(25.1320, 121.7400).keySet());
		// one arrival per route and direction, all at Keelung Station; soonest first, codes (no estimate) last
		ArrayList<StopInfo> arrivals = Util.getNearestArrivalBus(25.1320, 121.7400, null);
		assertEquals(6, arrivals.size());
		boolean bArriving = false;
		for (int i = 0; i < arrivals.size(); i++) {
			StopInfo stop = arrivals.get(i);
			assertEquals("kee1001", stop.stopLocationId);
			bArriving |= stop.estimateTime >= 0;
			if (i > 0) {
				int before = arrivals.get(i - 1).estimateTime;
				assertTrue(stop.estimateTime < 0 || (before >= 0 && before <= stop.estimateTime));
			}
		}
		assertTrue(bArriving); // route 103 runs all day: a bus is always on its way to its last stop
	}
}
