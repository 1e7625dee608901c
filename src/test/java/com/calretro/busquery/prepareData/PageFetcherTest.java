package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertTrue;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Test;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import standin.StandIn;

public class PageFetcherTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	// line 14 reaches Jeanne d'Arc towards Marengo-SNCF 19 minutes after leaving Basso Cambo at 05:30, 05:42 ... 23:30
	private static String nextTowardsMarengo() {
		LocalTime now = LocalTime.now(ZoneId.of("Europe/Paris")), next = LocalTime.of(5, 49);
		while (next.isBefore(now) && next.isBefore(LocalTime.of(23, 49))) next = next.plusMinutes(12);
		return (next.isBefore(now) ? LocalTime.of(5, 49) : next).toString();
	}

	@Test
	public void nextDeparturesOfALineAtAStopInTheStopsDirection() {
		ReadBusInfoDB.initialize("stubs/citydb/bustoulouse", "en");
		String routeId = "tou11821949021891621", before = nextTowardsMarengo();
		EstimateTimeInfo.clear(routeId);
		assertTrue(new PageFetcher().refreshRoute(routeId + "&tou3377699720882922&tou3377699720882922_0", new HashMap(), new Object()));
		String after = nextTowardsMarengo();
		StopInfo stop = EstimateTimeInfo.findStopInfoByStopId(ReadStopInfo.getStopInfoByRouteId(routeId), "tou3377699720882922_0");
		assertTrue(EstimateTimeInfo.fillStopInfo(stop));
		// a planned departure shows its clock time; a bus on its way, the departures towards Marengo-SNCF
		for (String next : new String[] { before, after }) {
			if (stop.platform.equals(next) || (stop.platform.startsWith("To Marengo-SNCF<br>") && stop.platform.contains("(Depart at: " + next + ")"))) return;
		}
		throw new AssertionError(stop.platform);
	}

	// line 2 leaves from Jeanne d'Arc, where line 14 stops too, a few seconds after line 14's departures were fetched there
	@Test
	public void aSecondLineAtTheSameStopGetsItsOwnDepartures() {
		ReadBusInfoDB.initialize("stubs/citydb/bustoulouse", "en");
		String line14 = "tou11821949021891621", line2 = "tou11821949021891602", stop = "tou3377699720882922";
		assertTrue(new PageFetcher().refreshRoute(line14 + "&" + stop + "&" + stop + "_0", new HashMap(), new Object()));
		EstimateTimeInfo.clear(line2);
		assertTrue(new PageFetcher().refreshRoute(line2 + "&" + stop + "&" + stop + "_0", new HashMap(), new Object()));
		StopInfo stop2 = EstimateTimeInfo.findStopInfoByStopId(ReadStopInfo.getStopInfoByRouteId(line2), stop + "_0");
		assertTrue(EstimateTimeInfo.fillStopInfo(stop2));
		// its trips start here: the planned clock time, or the departure towards Université Paul Sabatier
		assertTrue(stop2.platform, stop2.platform.matches("\\d\\d:\\d\\d") || stop2.platform.startsWith("To Université Paul Sabatier<br>"));
	}
}
