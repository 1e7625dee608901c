package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Test;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import standin.StandIn;

public class BusQueryFacadeTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void busesOfATaichungRouteAtTheStopsTheyReachedFromTheHost() {
		ReadBusInfoDB.initialize("stubs/citydb/bustaichungdb", "Zh_tw");
		ArrayList<String> stopIds = new ArrayList<String>();
		for (StopInfo stop : ReadStopInfo.getStopInfoByRouteId("tch1")) stopIds.add(stop.stopId);
		BusQueryFacade.setDownloadMOTCNearStopFromHost(true);
		try {
			HashMap nearStop = BusQueryFacade.getBusNearStop("tch1", null);
			// buses leave every 10 minutes each way and take 22 minutes: two or three on the road in each direction
			assertTrue(nearStop.toString(), nearStop.size() >= 4 && nearStop.size() <= 6);
			for (Object plate : nearStop.keySet()) {
				String stopId = (String) nearStop.get(plate);
				assertTrue(stopId, stopIds.contains(stopId));
				assertEquals(plate.toString().compareTo("EAA-104") < 0 ? "0" : "1", stopId.substring(stopId.length() - 1)); // EAA-101..103 run direction 0
			}
		} finally {
			BusQueryFacade.setDownloadMOTCNearStopFromHost(false);
		}
	}
}
