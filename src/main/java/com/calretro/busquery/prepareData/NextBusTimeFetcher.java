package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.MRTRoute;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Next-bus times from the schedules of the host (getBusSchedule2): downloads the schedules of a
 * city's routes (or of one route), keeps them for the day, and puts each stop's next scheduled
 * bus into EstimateTimeInfo (BusDataHelper.fillNextBusTimeToEstimateTimeInfo).
 */
public class NextBusTimeFetcher {

	// intercity routes ("int") take their next-bus times from the host schedules too
	public static boolean intUseHostSchedule = false;
	// route id -> JSONArray of the route's trips; route id -> day of the download
	static HashMap scheduleCache = new HashMap();
	static HashMap scheduleDay = new HashMap();
	static final int ROUTES_PER_REQUEST = 20;

	/**
	 * cityId: city code (all its routes) or route id; routeIdList (comma-separated) or routeIds, when
	 * given, name the routes instead. foundHt: stop ids that already have a real-time estimate (left
	 * alone). bPushed downloads again even when today's schedule is kept; bFillEstimateTime puts the
	 * times into EstimateTimeInfo. weekday / date (may be null) are passed to the host.
	 */
	public void fetchNextBusTime(String cityId, String routeIdList, ArrayList routeIds, HashMap foundHt, boolean bPushed,
			boolean bFillEstimateTime, String weekday, String date) {
		try {
			ArrayList ids = BusDataHelper.routeIdsOf(cityId, routeIdList, routeIds);
			String day = (date != null && !date.isEmpty()) ? date : new SimpleDateFormat("yyyyMMdd").format(new Date());
			ArrayList wanted = new ArrayList();
			ArrayList toDownload = new ArrayList();
			for (int i = 0; i < ids.size(); i++) {
				String routeId = (String) ids.get(i);
				if (routeId.startsWith("int") && !intUseHostSchedule) continue;
				if (MRTRoute.isMRTRoute(routeId)) continue;
				wanted.add(routeId);
				if (bPushed || !day.equals(scheduleDay.get(routeId))) toDownload.add(routeId);
			}
			for (int start = 0; start < toDownload.size(); start += ROUTES_PER_REQUEST) {
				int end = Math.min(start + ROUTES_PER_REQUEST, toDownload.size());
				String[] batch = new String[end - start];
				for (int i = start; i < end; i++) {
					batch[i - start] = (String) toDownload.get(i);
				}
				JSONArray trips = GtfsLoader.getSchedulesDefault(batch, null, weekday, date, null, GtfsLoader.getCurrentTime());
				if (trips == null) continue;
				HashMap byRoute = new HashMap();
				for (int i = 0; i < batch.length; i++) {
					byRoute.put(batch[i], new JSONArray());
				}
				for (int i = 0; i < trips.length(); i++) {
					JSONObject trip = trips.optJSONObject(i);
					if (trip == null) continue;
					JSONArray routeTrips = (JSONArray) byRoute.get(trip.optString("r", ""));
					if (routeTrips != null) routeTrips.put(trip);
				}
				synchronized (scheduleCache) {
					for (int i = 0; i < batch.length; i++) {
						scheduleCache.put(batch[i], byRoute.get(batch[i]));
						scheduleDay.put(batch[i], day);
					}
				}
			}
			if (!bFillEstimateTime) return;
			for (int i = 0; i < wanted.size(); i++) {
				String routeId = (String) wanted.get(i);
				JSONArray trips = (JSONArray) scheduleCache.get(routeId);
				if (trips != null) BusDataHelper.fillNextBusTimeToEstimateTimeInfo(routeId, trips, foundHt, 0, true);
			}
		} catch (Exception ex) {
		}
	}

	// Puts the next-bus times again from the kept schedules (no download), for a route id or a city code
	public static void fillNextBusTimeFromCache(String routeOrCityId) {
		if (routeOrCityId == null) return;
		ArrayList routeIds = new ArrayList();
		synchronized (scheduleCache) {
			for (Iterator it = scheduleCache.keySet().iterator(); it.hasNext();) {
				String routeId = (String) it.next();
				boolean hit = (routeOrCityId.length() > 3) ? routeId.equals(routeOrCityId) : routeId.startsWith(routeOrCityId);
				if (hit) routeIds.add(routeId);
			}
		}
		for (int i = 0; i < routeIds.size(); i++) {
			String routeId = (String) routeIds.get(i);
			BusDataHelper.fillNextBusTimeToEstimateTimeInfo(routeId, (JSONArray) scheduleCache.get(routeId), null, 0, true);
		}
	}
}
