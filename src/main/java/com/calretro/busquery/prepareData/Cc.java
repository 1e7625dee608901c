package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;

/**
 * The app-server calls of the stop-schedule screens: stop timetables as HTML (GtfsLoader.getSchedules,
 * "Timetables" heading, four times a line), the host root and its URL decoding, and city names.
 */
public class Cc {
	static final int TIMES_PER_LINE = 4;

	public static String getSvr() {
		return ServerConfig.getDefaultServer();
	}

	// Host URL with its markers ("zz*" ...) turned into a plain URL
	public static String dec(String url) {
		return GtfsLoader.resolveUrl(url);
	}

	public static String downloadHostMonsterInfo(String url) {
		return GtfsLoader.fetchPlain(url);
	}

	// Timetable of a stop; minD1Seq = first sequence number of the return direction (10000: numbered on their own)
	public static String getStopSchedule(String routeId, String goBack, String stopId, int seq, int minD1Seq, String pname) {
		return GtfsLoader.getSchedules(routeId, goBack, stopId, seq, minD1Seq, GtfsLoader.retryCount, pname, TIMES_PER_LINE, null);
	}

	public static String getGTFSStopSchedule(String routeId, String goBack, String stopLocationId, int seq) {
		String schedule = getStopSchedule(routeId, goBack, stopLocationId, seq, minReturnSeq(routeId), BusDataSettings.packageName);
		return schedule.replace(">Timetables<", ">Scheduled Timetables<");
	}

	public static String getSingleStopSchedule(String routeId, String stopId, int seq, String pname) {
		StopInfo stop = EstimateTimeInfo.findStopInfoByStopId(ReadStopInfo.getStopInfoByRouteId(routeId), stopId);
		if (stop == null) return "";
		return getStopSchedule(routeId, stop.goBack, stopId, seq, minReturnSeq(routeId), pname);
	}

	private static int minReturnSeq(String routeId) {
		int minSeq = 10000;
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (stops == null) return minSeq;
		for (int i = 0; i < stops.size(); i++) {
			StopInfo stop = (StopInfo) stops.get(i);
			if (stop.goBack.equals("1") && stop.sequenceNo < minSeq) minSeq = stop.sequenceNo;
		}
		return minSeq;
	}

	// The host's page of the htp city, where its timetables are
	public static String getHTPScheduleURL() {
		return GtfsLoader.getCityUrl("htp");
	}

	public static String getCityNameZh(String cityId) {
		return CityNameResolver.getCityName(cityId);
	}
}
