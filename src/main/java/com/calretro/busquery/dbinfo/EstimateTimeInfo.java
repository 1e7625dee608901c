package com.calretro.busquery.dbinfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Real-time arrival estimates, filled by the downloaders and read by Util.refreshArrivalTime.
 * Key: routeId (with city prefix) and stopId (as in StopInfo.stopId).
 * Estimate: seconds to arrival, or a code: -1 no estimate, -2 / -3 / -4 MOTC stop status 2..4
 * (not stopping, last bus gone, no service today), -98 scheduled time only.
 */
public class EstimateTimeInfo {
	
	private static HashMap routeEstimateMap = new HashMap();   // routeId -> HashMap(stopId -> Estimate)
	private static HashMap routeUpdateTimeMap = new HashMap(); // routeKey -> newest source update time (ISO)
	
	private static boolean bRouteArrivalTimeOffset = false; // count down insertEstimateTime entries
	private static boolean bStopArrivalTimeOffset = false;  // count down insertSingaporeEstimateTime entries
	private static boolean bDataTimeOffset = false;         // count down from the source's update time
	
	private static class Estimate {
		int estimateTime;
		String vehicle;     // plate / vehicle as given
		String plateNum;    // plate shown at this stop
		String updateTime;  // HH:mm
		String nextBusTime; // HH:mm
		String extra;       // html / fare text
		long storeTime;
		boolean bByStop;
	}
	
	private static synchronized void insert(String routeId, String stopId, String plateNum,
			                                String updateTime, String nextBusTime,
			                                int estimateTime, String extra, boolean bByStop) {
		if (routeId == null || stopId == null) {
			return;
		}
		
		HashMap stopMap = (HashMap)routeEstimateMap.get(routeId);
		
		if (stopMap == null) {
			stopMap = new HashMap();
			routeEstimateMap.put(routeId, stopMap);
		}
		
		Estimate estimate = new Estimate();
		estimate.estimateTime = estimateTime;
		estimate.vehicle = (plateNum == null) ? "" : plateNum.trim();
		estimate.plateNum = estimate.vehicle;
		estimate.updateTime = (updateTime == null) ? "" : updateTime;
		estimate.nextBusTime = (nextBusTime == null) ? "" : nextBusTime;
		estimate.extra = (extra == null) ? "" : extra;
		estimate.storeTime = System.currentTimeMillis();
		estimate.bByStop = bByStop;
		
		stopMap.put(stopId, estimate);
	}
	
	/**
	 * Estimate of a stop of a route (routes downloaded as a whole)
	 */
	public static void insertEstimateTime(String routeId, String stopId, String plateNum,
			                              String updateTime, String nextBusTime,
			                              int estimateTime, String extra) {
		insert(routeId, stopId, plateNum, updateTime, nextBusTime, estimateTime, extra, false);
	}
	
	/**
	 * Estimate of a stop downloaded by stop (all nulls and -1 reset the stop)
	 */
	public static void insertSingaporeEstimateTime(String routeId, String stopId, String vehicle,
			                                       String arrivalClock, String nextBusClock,
			                                       int estimateTime, String html) {
		insert(routeId, stopId, vehicle, arrivalClock, nextBusClock, estimateTime, html, true);
	}
	
	public static synchronized void clear(String routeId) {
		routeEstimateMap.remove(routeId);
	}
	
	/**
	 * Keep a plate only at the stop its bus reaches first (smallest estimate)
	 */
	public static synchronized void clearPlateNum(String routeId) {
		HashMap stopMap = (HashMap)routeEstimateMap.get(routeId);
		
		if (stopMap == null) {
			return;
		}
		
		HashMap nearestByPlate = new HashMap();
		
		for (Iterator it = stopMap.values().iterator(); it.hasNext();) {
			Estimate estimate = (Estimate)it.next();
			
			if (estimate.vehicle.isEmpty() || estimate.estimateTime < 0) {
				continue;
			}
			
			Estimate nearest = (Estimate)nearestByPlate.get(estimate.vehicle);
			
			if (nearest == null || estimate.estimateTime < nearest.estimateTime) {
				nearestByPlate.put(estimate.vehicle, estimate);
			}
		}
		
		for (Iterator it = stopMap.values().iterator(); it.hasNext();) {
			Estimate estimate = (Estimate)it.next();
			estimate.plateNum = (nearestByPlate.get(estimate.vehicle) == estimate) ? estimate.vehicle : "";
		}
	}
	
	public static synchronized String getRouteUpdateTime(String routeKey) {
		return (String)routeUpdateTimeMap.get(routeKey);
	}
	
	public static synchronized void setRouteUpdateTime(String routeKey, String updateTime) {
		routeUpdateTimeMap.put(routeKey, updateTime);
	}
	
	public static synchronized boolean isExistRouteArrivalTime(String routeId) {
		HashMap stopMap = (HashMap)routeEstimateMap.get(routeId);
		return stopMap != null && stopMap.size() > 0;
	}
	
	public static StopInfo findStopInfoByStopId(ArrayList stopInfoList, String stopId) {
		
		if (stopInfoList == null) {
			return null;
		}
		
		for (int i = 0; i < stopInfoList.size(); i++) {
			StopInfo stopInfo = (StopInfo)stopInfoList.get(i);
			
			if (stopInfo.stopId.equals(stopId)) {
				return stopInfo;
			}
		}
		
		return null;
	}
	
	/**
	 * Estimates of one vehicle: stopId -> seconds
	 * @param routeIdOrCity route id, or city prefix for all its routes
	 */
	public static synchronized HashMap getPlateNumEstimateTime(String routeIdOrCity, String plateNum) {
		HashMap result = new HashMap();
		
		if (plateNum == null || plateNum.trim().isEmpty()) {
			return result;
		}
		
		plateNum = plateNum.trim();
		
		for (Iterator it = routeEstimateMap.keySet().iterator(); it.hasNext();) {
			String routeId = (String)it.next();
			
			if (routeIdOrCity != null && !routeId.startsWith(routeIdOrCity)) {
				continue;
			}
			
			HashMap stopMap = (HashMap)routeEstimateMap.get(routeId);
			
			for (Iterator it2 = stopMap.keySet().iterator(); it2.hasNext();) {
				String stopId = (String)it2.next();
				Estimate estimate = (Estimate)stopMap.get(stopId);
				
				if (estimate.estimateTime >= 0 && isSameVehicle(estimate.vehicle, plateNum)) {
					result.put(stopId, Integer.valueOf(currentEstimateTime(routeId, estimate)));
				}
			}
		}
		
		return result;
	}
	
	// vehicles are given as "ABC-123" or "Veh:123, "
	private static boolean isSameVehicle(String vehicle, String plateNum) {
		String name = vehicle.replace("Veh:", "").replace(",", "").trim();
		return name.equals(plateNum) || vehicle.equals(plateNum);
	}
	
	/**
	 * MOTC estimates (JSON array of {PlateNumb, StopID, Direction, EstimateTime}):
	 * plate -> "StopID_Direction" of the stop the bus reaches first
	 */
	public static HashMap extractPlateNum(String json) {
		HashMap plateStopMap = new HashMap();
		HashMap plateEstimateMap = new HashMap();
		
		if (json == null) {
			return plateStopMap;
		}
		
		JSONArray jsonArray = null;
		String text = json.trim();
		
		if (text.startsWith("[")) {
			jsonArray = new JSONArray(text);
		} else if (text.startsWith("{")) {
			JSONObject jsonObject = new JSONObject(text);
			
			for (Iterator it = jsonObject.keys(); it.hasNext();) {
				Object value = jsonObject.get((String)it.next());
				
				if (value instanceof JSONArray) {
					jsonArray = (JSONArray)value;
					break;
				}
			}
		}
		
		if (jsonArray == null) {
			return plateStopMap;
		}
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			
			if (jsonObject == null) {
				continue;
			}
			
			String plateNum = jsonObject.optString("PlateNumb", "").trim();
			int estimateTime = jsonObject.optInt("EstimateTime", -1);
			
			if (plateNum.isEmpty() || plateNum.equals("-1") || estimateTime < 0) {
				continue;
			}
			
			Integer nearest = (Integer)plateEstimateMap.get(plateNum);
			
			if (nearest == null || estimateTime < nearest.intValue()) {
				plateEstimateMap.put(plateNum, Integer.valueOf(estimateTime));
				plateStopMap.put(plateNum, jsonObject.optString("StopID", "") + "_" + jsonObject.optString("Direction", "0"));
			}
		}
		
		return plateStopMap;
	}
	
	/**
	 * "a,b": a = 1 counts route estimates down between downloads, b = 1 the same for estimates by stop
	 */
	public static synchronized void setEnableArrivalTimeOffset(String flags) {
		String[] flagArray = (flags == null) ? new String[0] : flags.split(",");
		bRouteArrivalTimeOffset = flagArray.length > 0 && flagArray[0].trim().equals("1");
		bStopArrivalTimeOffset = flagArray.length > 1 && flagArray[1].trim().equals("1");
	}
	
	/**
	 * Count estimates down from the source's update time of the route instead of the download time
	 */
	public static synchronized void setDataTimeOffset() {
		bDataTimeOffset = true;
	}
	
	private static int currentEstimateTime(String routeId, Estimate estimate) {
		
		if (estimate.estimateTime < 0 ||
			!(estimate.bByStop ? bStopArrivalTimeOffset : bRouteArrivalTimeOffset)) {
			return estimate.estimateTime;
		}
		
		long baseTime = estimate.storeTime;
		
		if (bDataTimeOffset) {
			long dataTime = parseUpdateTime((String)routeUpdateTimeMap.get(routeId));
			
			// the source's clock is trusted up to 5 minutes before the download
			if (dataTime > 0 && dataTime <= baseTime && baseTime - dataTime <= 300000) {
				baseTime = dataTime;
			}
		}
		
		int elapsed = (int)((System.currentTimeMillis() - baseTime) / 1000);
		
		return Math.max(0, estimate.estimateTime - Math.max(0, elapsed));
	}
	
	// "yyyy-MM-ddTHH:mm:ss[+08:00]" -> ms, 0 if not readable
	private static long parseUpdateTime(String updateTime) {
		try {
			if (updateTime == null || updateTime.length() < 19) {
				return 0;
			}
			
			if (updateTime.length() > 19) {
				return OffsetDateTime.parse(updateTime).toInstant().toEpochMilli();
			}
			
			return LocalDateTime.parse(updateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (Exception ex) {
			return 0;
		}
	}
	
	/**
	 * Copy the estimate of a stop into it: estimateTime, plateNum, platform (the source's text,
	 * or the clock time "HH:mm" when there is none or the estimate is a scheduled one, -98)
	 * @return false if its route has no estimates
	 */
	public static synchronized boolean fillStopInfo(StopInfo stopInfo) {
		HashMap stopMap = (HashMap)routeEstimateMap.get(stopInfo.routeId);
		
		if (stopMap == null) {
			return false;
		}
		
		Estimate estimate = (Estimate)stopMap.get(stopInfo.stopId);
		
		if (estimate == null) {
			String mergedStopId = (String)ReadBusInfoDB.mergeVisitToStopIdMap.get(stopInfo.stopId);
			
			if (mergedStopId != null) {
				estimate = (Estimate)stopMap.get(mergedStopId);
			}
		}
		
		if (estimate == null) {
			stopInfo.estimateTime = -1;
			stopInfo.plateNum = "";
			stopInfo.platform = "";
			return true;
		}
		
		stopInfo.estimateTime = currentEstimateTime(stopInfo.routeId, estimate);
		stopInfo.plateNum = estimate.plateNum;
		
		String clock = estimate.nextBusTime;
		String platform = estimate.extra.isEmpty() ? clock : estimate.extra;
		
		if (estimate.estimateTime == -98 && !clock.isEmpty() && !platform.startsWith(clock)) {
			platform = clock;
		}
		
		stopInfo.platform = platform;
		
		return true;
	}
	
	public static synchronized void printEstimateTime() {
		for (Iterator it = routeEstimateMap.keySet().iterator(); it.hasNext();) {
			String routeId = (String)it.next();
			HashMap stopMap = (HashMap)routeEstimateMap.get(routeId);
			
			for (Iterator it2 = stopMap.keySet().iterator(); it2.hasNext();) {
				String stopId = (String)it2.next();
				Estimate estimate = (Estimate)stopMap.get(stopId);
				
				System.out.println(routeId + "\t" + stopId
						+ "\t" + currentEstimateTime(routeId, estimate)
						+ "\t" + estimate.plateNum
						+ "\t" + estimate.updateTime
						+ "\t" + estimate.nextBusTime
						+ "\t" + estimate.extra);
			}
		}
	}
}
