package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Edinburgh bus positions: the live vehicles of BusDataLoader (source as DownloadEstimateTime.downloadSourceTypeEdinburgh),
 * each placed at the stop it comes to next.
 */
public class EdinburghBusLocator {

	/**
	 * @param vehicleDistForLineStop null, or filled as BusDataLoader does: "stopId" -> HashSet of vehicle ids coming to it
	 */
	public static ArrayList getBusLocation(String routeId, HashMap vehicleDistForLineStop) {
		if (routeId == null) return new ArrayList();
		HashMap nextStops = (vehicleDistForLineStop != null) ? vehicleDistForLineStop : new HashMap();
		ArrayList buses = BusDataLoader.fetchBusData(routeId, nextStops);
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (buses == null || stops == null) return (buses == null) ? new ArrayList() : buses;
		for (Iterator it = nextStops.keySet().iterator(); it.hasNext();) {
			String stopId = (String) it.next();
			StopInfo stop = null;
			for (int i = 0; i < stops.size() && stop == null; i++) {
				if (((StopInfo) stops.get(i)).stopId.equals(stopId)) stop = (StopInfo) stops.get(i);
			}
			if (stop == null) continue;
			HashSet vehicles = (HashSet) nextStops.get(stopId);
			for (int i = 0; i < buses.size(); i++) {
				BusLocationInfo bus = (BusLocationInfo) buses.get(i);
				if (vehicles.contains(bus.plateNum) && routeId.equals(bus.routeId)) {
					bus.stopInfo = stop;
					bus.stopId = stop.stopId;
					bus.direction = Integer.parseInt(stop.goBack);
				}
			}
		}
		return buses;
	}
}
