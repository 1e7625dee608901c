package com.calretro.busquery.util;

import com.calretro.busquery.apiai.SceneProcess;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SimpleTimeZone;

/**
 * Queries over the loaded city database (ReadBusInfoDB, ReadStopInfo) and the arrival estimates (EstimateTimeInfo)
 */
public class Util {
	
	private static final double NEAR_DISTANCE = 500; // metres: stops within walking distance
	
	private static class NearStopLocation {
		StopLocation stopLocation;
		double distance;
	}
	
	/**
	 * Stop locations within maxDistance metres, nearest first
	 */
	private static ArrayList<NearStopLocation> findNearStopLocations(double lat, double lon, double maxDistance, String cityId) {
		ArrayList<NearStopLocation> nearList = new ArrayList<NearStopLocation>();
		ArrayList stopLocationList = ReadBusInfoDB.stopLocationList;
		
		for (int i = 0; i < stopLocationList.size(); i++) {
			StopLocation stopLocation = (StopLocation)stopLocationList.get(i);
			
			if (cityId != null && !cityId.isEmpty() && !stopLocation.locationId.startsWith(cityId)) {
				continue;
			}
			
			if (stopLocation.lat == 0 && stopLocation.lon == 0) {
				continue;
			}
			
			double distance = GPSDistance.GetDistance(lat, lon, stopLocation.lat, stopLocation.lon);
			
			if (distance <= maxDistance) {
				NearStopLocation near = new NearStopLocation();
				near.stopLocation = stopLocation;
				near.distance = distance;
				nearList.add(near);
			}
		}
		
		Collections.sort(nearList, new Comparator<NearStopLocation>() {
			@Override
			public int compare(NearStopLocation lhs, NearStopLocation rhs) {
				return Double.compare(lhs.distance, rhs.distance);
			}
		});
		
		return nearList;
	}
	
	/**
	 * Stops of the routes at the stop locations near a point, nearest first
	 * @param routeName only this route, or null
	 * @param bNearestPerRoute keep only the nearest stop of each route and direction
	 */
	private static ArrayList<StopInfo> findNearStops(double lat, double lon, double maxDistance,
			                                         String routeName, boolean bNearestPerRoute) {
		ArrayList<StopInfo> result = new ArrayList<StopInfo>();
		HashSet routeDirectionSet = new HashSet();
		ArrayList<NearStopLocation> nearList = findNearStopLocations(lat, lon, maxDistance, null);
		
		for (NearStopLocation near : nearList) {
			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByStopLocationId(near.stopLocation.locationId);
			
			if (stops == null) {
				continue;
			}
			
			for (StopInfo stopInfo : stops) {
				if (!isRouteName(stopInfo.routeId, routeName)) {
					continue;
				}
				
				if (bNearestPerRoute) {
					String key = stopInfo.routeId + "_" + stopInfo.goBack;
					
					if (routeDirectionSet.contains(key)) {
						continue;
					}
					
					routeDirectionSet.add(key);
				}
				
				result.add(stopInfo);
			}
		}
		
		return result;
	}
	
	private static boolean isRouteName(String routeId, String routeName) {
		if (routeName == null) {
			return true;
		}
		
		String name = ReadBusInfoDB.getRouteName(routeId);
		
		return name != null && name.equalsIgnoreCase(routeName.trim());
	}
	
	private static boolean isStopName(String stopName, String keyword) {
		return stopName != null && keyword != null && !keyword.isEmpty() &&
			   (stopName.equals(keyword) || stopName.contains(keyword));
	}
	
	/**
	 * Does the route, after this stop and in the same direction, stop at a stop named destination?
	 */
	private static boolean isPassingStopLater(StopInfo stopInfo, String destination) {
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(stopInfo.routeId);
		
		for (StopInfo stop : stops) {
			if (stop.goBack.equals(stopInfo.goBack) &&
				stop.sequenceNo > stopInfo.sequenceNo &&
				isStopName(stop.name(), destination)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Soonest arrival first; stops without an estimate (negative codes) last
	 */
	private static void sortByArrivalTime(ArrayList<StopInfo> stopInfoList) {
		Collections.sort(stopInfoList, new Comparator<StopInfo>() {
			@Override
			public int compare(StopInfo lhs, StopInfo rhs) {
				if ((lhs.estimateTime < 0) != (rhs.estimateTime < 0)) {
					return lhs.estimateTime < 0 ? 1 : -1;
				}
				
				if (lhs.estimateTime < 0) {
					return 0;
				}
				
				return Integer.compare(lhs.estimateTime, rhs.estimateTime);
			}
		});
	}
	
	/**
	 * Copy the downloaded estimates into the stops (estimateTime, plateNum, platform)
	 */
	public static void refreshArrivalTime(ArrayList stopInfoList) {
		if (stopInfoList == null) {
			return;
		}
		
		for (int i = 0; i < stopInfoList.size(); i++) {
			EstimateTimeInfo.fillStopInfo((StopInfo)stopInfoList.get(i));
		}
	}
	
	/**
	 * Buses arriving at the stops near a point: the nearest stop of each route and direction, soonest first
	 */
	public static ArrayList<StopInfo> getNearestArrivalBus(double lat, double lon, String routeName) {
		ArrayList<StopInfo> result = findNearStops(lat, lon, NEAR_DISTANCE, routeName, true);
		
		refreshArrivalTime(result);
		sortByArrivalTime(result);
		
		return result;
	}
	
	/**
	 * Buses from the stops near a point to a stop named destination, soonest first
	 */
	public static ArrayList<StopInfo> getNearestArrivalBusToSomewhere(double lat, double lon,
			                                                          String destination, String routeName) {
		ArrayList<StopInfo> result = new ArrayList<StopInfo>();
		HashSet routeDirectionSet = new HashSet();
		
		for (StopInfo stopInfo : findNearStops(lat, lon, NEAR_DISTANCE, routeName, false)) {
			String key = stopInfo.routeId + "_" + stopInfo.goBack;
			
			if (!routeDirectionSet.contains(key) && isPassingStopLater(stopInfo, destination)) {
				routeDirectionSet.add(key);
				result.add(stopInfo);
			}
		}
		
		refreshArrivalTime(result);
		sortByArrivalTime(result);
		
		return result;
	}
	
	/**
	 * Buses from a stop named from (the one nearest the point) to a stop named to, soonest first
	 */
	public static ArrayList<StopInfo> getNearestArrivalBusFromToSomewhere(double lat, double lon,
			                                                              String from, String to, String routeName) {
		ArrayList<StopInfo> fromStops = getRouteInfoFromTo(from, to);
		ArrayList<StopInfo> result = new ArrayList<StopInfo>();
		
		for (StopInfo stopInfo : fromStops) {
			if (isRouteName(stopInfo.routeId, routeName)) {
				result.add(stopInfo);
			}
		}
		
		final double latFinal = lat;
		final double lonFinal = lon;
		
		// nearest boarding stop of each route and direction
		Collections.sort(result, new Comparator<StopInfo>() {
			@Override
			public int compare(StopInfo lhs, StopInfo rhs) {
				return Double.compare(GPSDistance.GetDistance(latFinal, lonFinal, lhs.lat(), lhs.log()),
						              GPSDistance.GetDistance(latFinal, lonFinal, rhs.lat(), rhs.log()));
			}
		});
		
		HashSet routeDirectionSet = new HashSet();
		
		for (Iterator<StopInfo> it = result.iterator(); it.hasNext();) {
			StopInfo stopInfo = it.next();
			String key = stopInfo.routeId + "_" + stopInfo.goBack;
			
			if (routeDirectionSet.contains(key)) {
				it.remove();
			} else {
				routeDirectionSet.add(key);
			}
		}
		
		refreshArrivalTime(result);
		sortByArrivalTime(result);
		
		return result;
	}
	
	/**
	 * Stops named from of the routes that go on to a stop named to
	 */
	public static ArrayList<StopInfo> getRouteInfoFromTo(String from, String to) {
		ArrayList<StopInfo> result = new ArrayList<StopInfo>();
		
		for (StopInfo stopInfo : getStopInfoByStopName(from)) {
			if (isPassingStopLater(stopInfo, to)) {
				result.add(stopInfo);
			}
		}
		
		return result;
	}
	
	/**
	 * All stops of the routes named routeName, with their estimates
	 */
	public static ArrayList<StopInfo> getRouteStop(String routeName) {
		ArrayList<StopInfo> result = new ArrayList<StopInfo>();
		ArrayList routeIdList = ReadBusInfoDB.getRouteId(routeName == null ? "" : routeName.trim());
		
		if (routeIdList == null) {
			return result;
		}
		
		for (int i = 0; i < routeIdList.size(); i++) {
			result.addAll(ReadStopInfo.getStopInfoByRouteId((String)routeIdList.get(i)));
		}
		
		refreshArrivalTime(result);
		
		return result;
	}
	
	/**
	 * Stops (of all routes) at the stop locations named stopName; if none is named so, at those whose name contains it
	 */
	public static ArrayList<StopInfo> getStopInfoByStopName(String stopName) {
		ArrayList<StopInfo> result = new ArrayList<StopInfo>();
		
		if (stopName == null || stopName.isEmpty()) {
			return result;
		}
		
		ArrayList locationIdList = (ArrayList)ReadBusInfoDB.stopLocationNameMap.get(stopName);
		
		if (locationIdList == null) {
			locationIdList = new ArrayList();
			
			for (Iterator it = ReadBusInfoDB.stopLocationNameMap.keySet().iterator(); it.hasNext();) {
				String name = (String)it.next();
				
				if (isStopName(name, stopName)) {
					locationIdList.addAll((ArrayList)ReadBusInfoDB.stopLocationNameMap.get(name));
				}
			}
		}
		
		for (int i = 0; i < locationIdList.size(); i++) {
			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByStopLocationId((String)locationIdList.get(i));
			
			if (stops != null) {
				result.addAll(stops);
			}
		}
		
		return result;
	}
	
	/**
	 * Stops near a point: stop name -> stops (of all routes) there
	 */
	public static HashMap getNearestStop(double lat, double lon) {
		HashMap nearStop = new HashMap();
		
		for (StopInfo stopInfo : findNearStops(lat, lon, NEAR_DISTANCE, null, false)) {
			String name = stopInfo.name();
			ArrayList list = (ArrayList)nearStop.get(name);
			
			if (list == null) {
				list = new ArrayList();
				nearStop.put(name, list);
			}
			
			list.add(stopInfo);
		}
		
		return nearStop;
	}
	
	/**
	 * Stops (of all routes) within radius metres of a point, nearest first; null if the database cannot be read
	 * @param bNearestPerRoute keep only the nearest stop of each route and direction
	 */
	public static ArrayList<StopInfo> getTransferStopInfo(double lat, double lon, double radius, boolean bNearestPerRoute) {
		try {
			return findNearStops(lat, lon, radius, null, bNearestPerRoute);
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Ids of the stop locations within maxDistance metres, nearest first
	 */
	public static ArrayList<String> getNearestStopLocation(double lat, double lon, double maxDistance) {
		ArrayList<String> result = new ArrayList<String>();
		
		for (NearStopLocation near : findNearStopLocations(lat, lon, maxDistance, null)) {
			result.add(near.stopLocation.locationId);
		}
		
		return result;
	}
	
	/**
	 * Position "lat,lon" of the city's stop location nearest a point, or null
	 */
	public static String getNearestStopLocation(String cityId, double lat, double lon) {
		ArrayList<NearStopLocation> nearList = findNearStopLocations(lat, lon, Double.MAX_VALUE, cityId);
		
		if (nearList.isEmpty()) {
			return null;
		}
		
		StopLocation stopLocation = nearList.get(0).stopLocation;
		
		return stopLocation.lat + "," + stopLocation.lon;
	}
	
	/**
	 * Centre "lat,lon" of the city's stop locations, or null
	 */
	public static String getCityCenter(String cityId) {
		if (cityId == null || cityId.isEmpty()) {
			return null;
		}
		
		double sumLat = 0;
		double sumLon = 0;
		int count = 0;
		ArrayList stopLocationList = ReadBusInfoDB.stopLocationList;
		
		for (int i = 0; i < stopLocationList.size(); i++) {
			StopLocation stopLocation = (StopLocation)stopLocationList.get(i);
			
			if (!stopLocation.locationId.startsWith(cityId) ||
				(stopLocation.lat == 0 && stopLocation.lon == 0)) {
				continue;
			}
			
			sumLat += stopLocation.lat;
			sumLon += stopLocation.lon;
			count++;
		}
		
		if (count == 0) {
			return null;
		}
		
		return (sumLat / count) + "," + (sumLon / count);
	}
	
	/**
	 * Current time "HH:mm" at UTC + timeZone hours (the device's zone if null)
	 */
	public static String getCurTimeWithTimeZone(Integer timeZone) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		
		if (timeZone != null) {
			sdf.setTimeZone(new SimpleTimeZone(timeZone.intValue() * 3600000, "UTC" + timeZone));
		}
		
		return sdf.format(new Date());
	}
	
	/**
	 * "NEW TAIPEI city" -> "New Taipei City"
	 */
	public static String toCap(String text) {
		if (text == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		boolean bWordStart = true;
		
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			
			if (Character.isWhitespace(c)) {
				bWordStart = true;
				sb.append(c);
			} else if (bWordStart) {
				sb.append(Character.toUpperCase(c));
				bWordStart = false;
			} else {
				sb.append(Character.toLowerCase(c));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Character -> count in the text
	 */
	public static HashMap stringCount(String text) {
		return SceneProcess.stringCount(text);
	}
	
	/**
	 * Share of the first text's characters (by count) that also occur in the second
	 */
	public static double stringSimilarity(HashMap firstMap, HashMap secondMap) {
		return SceneProcess.stringSimilarity(firstMap, secondMap);
	}
	
	public static void printStopInfoList(ArrayList<StopInfo> stopInfoList, boolean bDetail) {
		if (stopInfoList == null) {
			return;
		}
		
		for (StopInfo stopInfo : stopInfoList) {
			String line = stopInfo.routeName() + "\t" + stopInfo.name() + "\t" + stopInfo.goBack
					+ "\t" + stopInfo.sequenceNo + "\t" + stopInfo.estimateTime;
			
			if (bDetail) {
				line += "\t" + stopInfo.routeId + "\t" + stopInfo.stopId + "\t" + stopInfo.stopLocationId
						+ "\t" + stopInfo.plateNum + "\t" + stopInfo.platform;
			}
			
			System.out.println(line);
		}
	}
}
