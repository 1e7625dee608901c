package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.MRTRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Next-train / next-bus times from MOTC: metro routes from /Rail/Metro/LiveBoard/<operator>
 * (or from the host when downloadMOTCMRTEstimateTimeFromHost), bus routes from
 * /Bus/EstimatedTimeOfArrival (estimate, stop status and NextBusTime), all into EstimateTimeInfo.
 * For the "refined" routes the stops left without a time get the next bus of the host schedule.
 */
public class MrtEstimateFetcher {

	public static boolean downloadMOTCMRTEstimateTimeFromHost = false;
	// route ids or city codes, separated by commas or spaces
	static HashSet refinedArrivalTimeRoutes = new HashSet();

	public static void setRefinedArrivalTimeRoutes(String routes) {
		HashSet set = new HashSet();
		if (routes != null) {
			String[] items = routes.trim().split("[,\\s]+");
			for (int i = 0; i < items.length; i++) {
				if (!items[i].isEmpty()) set.add(items[i]);
			}
		}
		refinedArrivalTimeRoutes = set;
	}

	/**
	 * cityId: city code (all its routes, one MOTC request) or route id; routeIdList (comma-separated)
	 * or routeIds, when given, name the routes instead. foundHt (may be null) receives the stop ids
	 * that got a time. nTry: download attempts. bFillEstimateTime puts the times into EstimateTimeInfo.
	 */
	public void fetchNextBusTime(String cityId, String routeIdList, ArrayList routeIds, HashMap foundHt, int nTry, boolean bFillEstimateTime) {
		try {
			String cityCode = cityId.substring(0, 3);
			boolean wholeCity = cityId.length() == 3 && routeIds == null && (routeIdList == null || routeIdList.trim().isEmpty());
			ArrayList ids = BusDataHelper.routeIdsOf(cityId, routeIdList, routeIds);
			HashMap found = (foundHt != null) ? foundHt : new HashMap();
			ArrayList metroIds = new ArrayList();
			ArrayList busIds = new ArrayList();
			for (int i = 0; i < ids.size(); i++) {
				String routeId = (String) ids.get(i);
				if (MRTRoute.isMRTRoute(routeId)) metroIds.add(routeId);
				else busIds.add(routeId);
			}
			if (!metroIds.isEmpty()) fetchMetro(cityCode, metroIds, found, nTry, bFillEstimateTime);
			if (!busIds.isEmpty()) fetchBus(cityCode, busIds, wholeCity, found, nTry, bFillEstimateTime);
			if (!bFillEstimateTime) return;
			for (int i = 0; i < busIds.size(); i++) {
				String routeId = (String) busIds.get(i);
				if (!refinedArrivalTimeRoutes.contains(routeId) && !refinedArrivalTimeRoutes.contains(cityCode)) continue;
				BusDataHelper.fillNextBusTimeToEstimateTimeInfo(routeId, GtfsLoader.getSchedules(new String[] {routeId}), found, 0, true);
			}
		} catch (Exception ex) {
		}
	}

	private void fetchBus(String cityCode, ArrayList routeIds, boolean wholeCity, HashMap found, int nTry, boolean bFillEstimateTime) {
		String select = "RouteID,SubRouteID,StopID,Direction,EstimateTime,StopStatus,NextBusTime,UpdateTime,PlateNumb,StopSequence";
		ArrayList urls = new ArrayList();
		if (wholeCity) {
			urls.add(BusDataHelper.motcUrl("EstimatedTimeOfArrival", cityCode, null, select));
		} else {
			for (int i = 0; i < routeIds.size(); i++) {
				String url = BusDataHelper.motcUrl("EstimatedTimeOfArrival", cityCode,
						"RouteID eq '" + BusDataHelper.motcRouteId((String) routeIds.get(i)) + "'", select);
				if (!urls.contains(url)) urls.add(url);
			}
		}
		HashSet wanted = new HashSet(routeIds);
		for (int u = 0; u < urls.size(); u++) {
			JSONArray records = BusDataHelper.fetchMotc((String) urls.get(u), nTry);
			if (records == null) continue;
			for (int i = 0; i < records.length(); i++) {
				JSONObject json = records.optJSONObject(i);
				if (json == null) continue;
				String routeId = BusDataHelper.appRouteId(cityCode, json);
				if (!wanted.contains(routeId)) continue;
				String stopId = BusDataHelper.stopKey(cityCode, json);
				int estimate = -1;
				if (json.has("EstimateTime") && !json.isNull("EstimateTime")) {
					estimate = json.optInt("EstimateTime", -1);
				} else if (json.has("StopStatus")) {
					int status = -json.optInt("StopStatus", 1);
					estimate = (status > -1 || status < -4) ? -1 : status;
				}
				String nextBusTime = BusDataHelper.timeOfDay(json.optString("NextBusTime", ""));
				if (bFillEstimateTime) {
					EstimateTimeInfo.insertEstimateTime(routeId, stopId, json.optString("PlateNumb", ""),
							BusDataHelper.timeOfDay(json.optString("UpdateTime", "")), nextBusTime, estimate, null);
				}
				if (estimate >= 0 || !nextBusTime.isEmpty()) found.put(stopId, Integer.valueOf(estimate));
			}
		}
	}

	private void fetchMetro(String cityCode, ArrayList routeIds, HashMap found, int nTry, boolean bFillEstimateTime) {
		JSONArray records;
		if (downloadMOTCMRTEstimateTimeFromHost) {
			records = BusDataHelper.parseArray(GtfsLoader.downloadServerData("mrt", cityCode));
		} else {
			String operator = CityCodeResolver.getCityCode(cityCode);
			if (operator == null || operator.isEmpty()) return;
			if (operator.contains("Taipei")) operator = "TRTC";
			records = BusDataHelper.fetchMotc(ApiConfig.getBaseUrl() + "/Rail/Metro/LiveBoard/" + operator + "?$top=100000&$format=JSON", nTry);
		}
		if (records == null) return;
		for (int r = 0; r < routeIds.size(); r++) {
			String routeId = (String) routeIds.get(r);
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			if (stops == null || stops.isEmpty()) continue;
			// terminal station of each direction: the stop with the highest sequence number
			HashMap terminal = new HashMap();
			HashMap terminalSeq = new HashMap();
			for (int i = 0; i < stops.size(); i++) {
				StopInfo stop = (StopInfo) stops.get(i);
				Integer seq = (Integer) terminalSeq.get(stop.goBack);
				if (seq != null && seq.intValue() >= stop.sequenceNo) continue;
				terminalSeq.put(stop.goBack, Integer.valueOf(stop.sequenceNo));
				terminal.put(stop.goBack, stationOf(stop.stopId));
			}
			HashMap bestSeconds = new HashMap();
			HashMap updateTimes = new HashMap();
			for (int i = 0; i < records.length(); i++) {
				JSONObject json = records.optJSONObject(i);
				if (json == null) continue;
				int minutes = json.optInt("EstimateTime", -1);
				if (minutes < 0) continue;
				String station = json.optString("StationID", "");
				String destination = json.optString("DestinationStationID", json.optString("DestinationStaionID", ""));
				for (int j = 0; j < stops.size(); j++) {
					StopInfo stop = (StopInfo) stops.get(j);
					if (!station.equals(stationOf(stop.stopId))) continue;
					if (!destination.isEmpty() && !destination.equals(terminal.get(stop.goBack))) continue;
					Integer best = (Integer) bestSeconds.get(stop.stopId);
					if (best != null && best.intValue() <= minutes * 60) continue;
					bestSeconds.put(stop.stopId, Integer.valueOf(minutes * 60));
					updateTimes.put(stop.stopId, BusDataHelper.timeOfDay(json.optString("UpdateTime", "")));
				}
			}
			for (Iterator it = bestSeconds.keySet().iterator(); it.hasNext();) {
				String stopId = (String) it.next();
				int seconds = ((Integer) bestSeconds.get(stopId)).intValue();
				if (bFillEstimateTime) {
					EstimateTimeInfo.insertEstimateTime(routeId, stopId, "", (String) updateTimes.get(stopId), "", seconds, null);
				}
				found.put(stopId, Integer.valueOf(seconds));
			}
		}
	}

	// "tmrBL12_0" -> "BL12"
	private static String stationOf(String stopId) {
		int end = stopId.indexOf('_');
		if (end < 0) end = stopId.length();
		return (end > 3) ? stopId.substring(3, end) : "";
	}
}
