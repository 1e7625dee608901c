package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.Util;

import standin.StandIn;

public class DownloadEstimateTimeTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void reset() {
		DownloadEstimateTime.resetDownloadParameter();
		DownloadEstimateTime.setUseKee5("1");
		ApiConfig.resetRequestCount();
		EstimateTimeInfo.clear("kee03590");
		EstimateTimeInfo.clear("kee01010");
		ReadBusInfoDB.initialize("stubs/citydb/buskeelungdb", "Zh_tw");
	}

	private static String taipeiTime(int secondsFromNow) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").format(ZonedDateTime.now().plusSeconds(secondsFromNow));
	}

	@Test
	public void kernelGivesEachStopTheServersEstimate() throws Exception {
		DownloadEstimateTime det = new DownloadEstimateTime();
		assertTrue(det.downloadArrivalTimeKernel("kee03590", tmp.getRoot() + "/eta.json", true));
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId("kee03590");
		Util.refreshArrivalTime(stops);
		JSONArray rows = new JSONArray(det.mOutStr);
		assertEquals(stops.size(), rows.length());
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			StopInfo stop = EstimateTimeInfo.findStopInfoByStopId(stops, "kee" + row.getString("StopID") + "_" + row.getInt("Direction"));
			assertEquals(row.has("EstimateTime") ? row.getInt("EstimateTime") : -row.getInt("StopStatus"), stop.estimateTime);
		}
	}

	@Test
	public void motcFallbackWhenTheFirstSourceFails() {
		DownloadEstimateTime.downloadSourceTypeKee = 5;
		DownloadEstimateTime.setUseKee5("0"); // the host's setting: Keelung source 5 off
		assertTrue(new DownloadEstimateTime().downloadArrivalTimeKernel("kee03590", tmp.getRoot() + "/eta.json", true));
		assertEquals(1, ApiConfig.getRequestCount("kee5:fail2motc").intValue());
		assertTrue(EstimateTimeInfo.isExistRouteArrivalTime("kee03590"));
	}

	@Test
	public void queuedStopsDownloadAtOnceAndOnSchedule() throws Exception {
		DownloadEstimateTime det = new DownloadEstimateTime();
		det.scheduleDownloadArrivalInfo("kee", tmp.getRoot() + "/eta", 1);
		ArrayList stops = new ArrayList(ReadStopInfo.getStopInfoByRouteId("kee03590"));
		stops.addAll(ReadStopInfo.getStopInfoByRouteId("kee01010"));
		det.addRouteIdToQueue(stops, DownloadEstimateTime.composeNearbyStopFavoriteStop(false, true));
		for (int i = 0; i < 50 && !det.getDownloadStatus(); i++) Thread.sleep(100);
		assertTrue(det.getDownloadStatus("kee03590") && det.getDownloadStatus("kee01010"));
		assertTrue(EstimateTimeInfo.isExistRouteArrivalTime("kee01010"));
		EstimateTimeInfo.clear("kee03590");
		for (int i = 0; i < 50 && !EstimateTimeInfo.isExistRouteArrivalTime("kee03590"); i++) Thread.sleep(100);
		assertTrue(EstimateTimeInfo.isExistRouteArrivalTime("kee03590")); // downloaded again by the schedule thread
		det.terminateScheduledDownloadThread();
		assertTrue(det.bDownloadThreadTerminated);
	}

	@Test
	public void busScheduleOfARouteDirection() {
		String html = DownloadEstimateTime.getBusSchedule("kee03590", "103", "0");
		assertTrue(html.startsWith("<font color=#ff0000><u><b>Timetables</b></u></font><br>"));
		assertTrue(html.contains(">00:00</font>") && html.contains(">23:45</font>"));
		assertEquals(1 + 96, html.split("<font").length - 1); // every 15 minutes all day
	}

	@Test
	public void estimateCodes() {
		String[] stops = { "1001", "1002", "1003", "1004", "1008", "1009" };
		String[] fields = { "\"EstimateTime\":125,\"StopStatus\":0", "\"StopStatus\":1", "\"StopStatus\":2", "\"StopStatus\":3",
				"\"StopStatus\":4", "\"StopStatus\":5" };
		JSONArray rows = new JSONArray();
		for (int i = 0; i < stops.length; i++) {
			rows.put(new JSONObject("{\"RouteID\":\"0359\",\"SubRouteID\":\"03590\",\"Direction\":0,\"StopID\":\"" + stops[i] + "\","
					+ fields[i] + ",\"UpdateTime\":\"" + taipeiTime(0) + "\"}"));
		}
		assertEquals(6, RemoteFetcher.insertEstimates("kee", new String[] { "kee03590" }, rows.toString(), true, true, null));
		ArrayList<StopInfo> route = ReadStopInfo.getStopInfoByRouteId("kee03590");
		Util.refreshArrivalTime(route);
		int[] expected = { 125, -1, -2, -3, -4, -1, -1 }; // by StopSequence; the last stop has no row
		for (int i = 0; i < expected.length; i++) assertEquals(expected[i], route.get(i).estimateTime);
	}

	@Test
	public void updateTimeFarFromTheClockOrOlderThanTheLastIsRejected() {
		DownloadEstimateTime det = new DownloadEstimateTime();
		String row = "{\"SubRouteID\":\"09990\",\"StopID\":\"1001\",\"Direction\":0,\"EstimateTime\":60,\"UpdateTime\":\"%s\"}";
		assertTrue(det.getNewestUpdateTime("kee", "09990", new JSONArray("[" + String.format(row, taipeiTime(0)) + "]")));
		assertFalse(det.getNewestUpdateTime("kee", "09990", new JSONArray("[" + String.format(row, taipeiTime(-60)) + "]")));
		assertFalse(det.getNewestUpdateTime("kee", "09990", new JSONArray("[" + String.format(row, taipeiTime(-600)) + "]")));
		assertFalse(det.getNewestUpdateTime("kee", "09990", new JSONArray("[" + String.format(row, taipeiTime(600)) + "]")));
		// a clock written with another zone's offset is read in that zone
		String tokyoNow = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").format(ZonedDateTime.now(ZoneId.of("Asia/Tokyo")));
		assertTrue(det.getNewestUpdateTime("kee", "09991", new JSONArray("[" + String.format(row.replace("09990", "09991"), tokyoNow) + "]")));
		// the same rule where the Keelung download stores MOTC rows
		assertEquals(0, RemoteFetcher.insertEstimates("kee", null, "[" + String.format(row, taipeiTime(-600)) + "]", true, true, null));
	}
}
