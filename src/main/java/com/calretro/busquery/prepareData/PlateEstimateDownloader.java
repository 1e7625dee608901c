package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Arrival times of one vehicle at the stops it comes to: from the city's GTFS-RT trip updates where they list every
 * later stop, else from the route's estimates freshly downloaded by DownloadEstimateTime.
 */
public class PlateEstimateDownloader {

	/**
	 * @return stopId -> seconds until the vehicle plateNum reaches the stop (empty when unknown)
	 */
	public static HashMap<String, Integer> getPlateNumEstimateTime(String routeId, String plateNum) {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		if (routeId == null || plateNum == null || plateNum.trim().isEmpty()) return result;
		if (GtfsDataLoader.fillsAllStops(routeId)) {
			result = GtfsDataLoader.tripStopTimes(routeId, plateNum.trim());
			if (!result.isEmpty()) return result;
		}
		try {
			new DownloadEstimateTime().downloadArrivalTimeKernel(routeId, "", true);
			// the estimates are looked up by route id prefix: keep the stops of this route
			HashSet routeStops = new HashSet();
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			for (int i = 0; stops != null && i < stops.size(); i++) {
				routeStops.add(((StopInfo) stops.get(i)).stopId);
			}
			HashMap times = EstimateTimeInfo.getPlateNumEstimateTime(routeId, plateNum);
			for (Iterator it = times.keySet().iterator(); it.hasNext();) {
				Object stopId = it.next();
				if (routeStops.contains(stopId)) result.put(stopId.toString(), (Integer) times.get(stopId));
			}
		} catch (Exception ex) {
		}
		return result;
	}
}
