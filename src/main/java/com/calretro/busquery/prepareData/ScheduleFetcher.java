package com.calretro.busquery.prepareData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ApiConfig;

/**
 * Timetable of a route in one direction (DownloadEstimateTime.getBusSchedule): HTML with the
 * departure times at the route's first stop, from the app host
 * (downloadSourceTypeSchedule 1) or from the MOTC schedule API; a frequency route of a city
 * set by FrequencyChecker gives its frequencies; routeName "urlonly" gives
 * "<schedule page url>@@@OK". "" when there is none.
 */
public class ScheduleFetcher {

	private static final long CACHE_MS = 10 * 60 * 1000L;

	public static String fetchSchedule(String routeId, String routeName, String goBack) {
		try {
			if (routeId == null || routeId.length() < 4) return "";
			if ("urlonly".equals(routeName)) {
				String url = GtfsLoader.getRouteMapUrl(routeId, "", "1");
				return (url == null || url.trim().isEmpty()) ? "" : url.trim() + "@@@OK";
			}
			String direction = (goBack == null || goBack.isEmpty()) ? "0" : goBack;
			String key = routeId + "_" + direction;
			synchronized (RouteCache.entries) {
				Object[] entry = (Object[]) RouteCache.entries.get(key);
				if (entry != null && System.currentTimeMillis() - ((Long) entry[0]).longValue() < CACHE_MS) return (String) entry[1];
			}
			String html = "";
			if (FrequencyChecker.checkFreqCities.contains(routeId.substring(0, 3))) html = frequencySchedule(routeId);
			if (html.isEmpty()) {
				html = (DownloadEstimateTime.downloadSourceTypeSchedule == 1)
						? hostSchedule(routeId, direction)
						: motcSchedule(routeId, direction);
			}
			if (html == null) html = "";
			if (!html.isEmpty()) {
				synchronized (RouteCache.entries) {
					RouteCache.entries.put(key, new Object[] { Long.valueOf(System.currentTimeMillis()), html });
				}
			}
			return html;
		} catch (Exception exc) {
		}
		return "";
	}

	// frequencies of a frequency route from the host, one per line; "" when it is not one
	private static String frequencySchedule(String routeId) {
		JSONArray array = GtfsLoader.getFrequencyRoute(routeId);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; array != null && i < array.length(); i++) {
			if (sb.length() > 0) sb.append("<br>");
			sb.append(array.opt(i).toString());
		}
		return sb.toString();
	}

	// timetable of the route's first stop in that direction, from the host's stop schedule
	private static String hostSchedule(String routeId, String goBack) {
		StopInfo first = null;
		int minBackSeq = 0;
		ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (stopInfoList != null) {
			for (Iterator it = stopInfoList.iterator(); it.hasNext();) {
				StopInfo stopInfo = (StopInfo) it.next();
				if (stopInfo.goBack.equals("1") && (minBackSeq == 0 || stopInfo.sequenceNo < minBackSeq)) minBackSeq = stopInfo.sequenceNo;
				if (stopInfo.goBack.equals(goBack) && (first == null || stopInfo.sequenceNo < first.sequenceNo)) first = stopInfo;
			}
		}
		String stopId = (first == null) ? "" : first.stopId;
		int seq = (first == null) ? 1 : first.sequenceNo;
		String pname = (BusDataSettings.packageName == null) ? "" : BusDataSettings.packageName;
		return GtfsLoader.getSchedules(routeId, goBack, stopId, seq, minBackSeq, 2, pname, 6, null);
	}

	/**
	 * MOTC /Bus/Schedule: [{RouteID, SubRouteID, Direction, Timetables:[{ServiceDay{Monday..}, StopTimes:[{StopSequence,
	 * DepartureTime}]}], Frequencys:[{StartTime, EndTime, MinHeadwayMins, MaxHeadwayMins, ServiceDay}]}].
	 */
	private static String motcSchedule(String routeId, String goBack) throws Exception {
		String cityCode = routeId.substring(0, 3);
		String city = CityCodeResolver.resolveCityCode(cityCode);
		if (city.isEmpty()) return "";
		String path = city.equals("InterCity") ? "/Bus/Schedule/InterCity" : "/Bus/Schedule/City/" + city;
		String url = ApiConfig.getMotcRoot() + path + "?$filter="
				+ URLEncoder.encode("RouteID eq '" + RemoteFetcher.motcRouteId(routeId) + "'", "UTF-8") + "&$format=JSON";
		String text = RemoteFetcher.fetchRemoteText(url, "", 2);
		if (text == null) return "";
		String today = new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" }
				[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
		ArrayList times = new ArrayList();
		StringBuffer frequencies = new StringBuffer();
		JSONArray rows = new JSONArray(text.trim());
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (!row.optString("Direction", "0").equals(goBack)) continue;
			String key = RemoteFetcher.routeKey(cityCode, row);
			if (key != null && !key.equals(routeId)) continue;
			JSONArray timetables = row.optJSONArray("Timetables");
			for (int j = 0; timetables != null && j < timetables.length(); j++) {
				JSONObject timetable = timetables.getJSONObject(j);
				if (!servesToday(timetable, today)) continue;
				JSONArray stopTimes = timetable.optJSONArray("StopTimes");
				if (stopTimes == null || stopTimes.length() == 0) continue;
				JSONObject firstStop = stopTimes.getJSONObject(0);
				for (int k = 1; k < stopTimes.length(); k++) {
					if (stopTimes.getJSONObject(k).optInt("StopSequence", 9999) < firstStop.optInt("StopSequence", 9999))
						firstStop = stopTimes.getJSONObject(k);
				}
				String time = firstStop.optString("DepartureTime", firstStop.optString("ArrivalTime", ""));
				if (!time.isEmpty() && !times.contains(time)) times.add(time);
			}
			JSONArray frequencys = row.optJSONArray("Frequencys");
			for (int j = 0; frequencys != null && j < frequencys.length(); j++) {
				JSONObject frequency = frequencys.getJSONObject(j);
				if (!servesToday(frequency, today)) continue;
				if (frequencies.length() > 0) frequencies.append("<br>");
				frequencies.append(frequency.optString("StartTime", "") + "-" + frequency.optString("EndTime", "") + " "
						+ frequency.optString("MinHeadwayMins", "") + "-" + frequency.optString("MaxHeadwayMins", "") + " min");
			}
		}
		Collections.sort(times);
		String html = times.isEmpty() ? "" : GtfsLoader.formatTimetable(routeId, new JSONArray(times), 6, null);
		if (frequencies.length() > 0) html = html + (html.isEmpty() ? "" : "<br>") + frequencies;
		return html;
	}

	private static boolean servesToday(JSONObject item, String today) {
		JSONObject serviceDay = item.optJSONObject("ServiceDay");
		return serviceDay == null || serviceDay.optInt(today, 1) != 0;
	}
}
