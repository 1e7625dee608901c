package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.MRTRoute;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers behind BusQueryFacade for Taiwan routes: buses near stops (MOTC RealTimeNearStop),
 * bus positions (MOTC RealTimeByFrequency), route shapes and route-map URLs, schedules and
 * next-bus times from the host (getBusSchedule2), nearest metro station, train-station tree.
 * MOTC data comes from ApiConfig.getBaseUrl() through RemoteFetcher, or from the host
 * (GtfsLoader.downloadServerData) when the matching downloadMOTC...FromHost flag is set.
 * Route ids are city code + id ("tch300"); stop ids are city code + StopID + "_" + direction.
 */
public class BusDataHelper {

	public static boolean downloadMOTCNearStopFromHost = false;
	public static boolean downloadMOTCBusLocationFromHost = false;
	public static boolean downloadMOTCRouteMapURLFromHost = false;
	public static boolean downloadMOTCRouteShapeFromHost = false;
	// city codes whose route-map URL comes from the host only
	public static String downloadRouteMapUrlDontUseMOTC = "";
	// city codes whose route-map URLs are turned from http into https
	public static String routeMapUrlUseHttps = "";
	// city codes whose bus positions / near stops come from the open GTFS-realtime feeds (GtfsDataLoader)
	public static String busLocationUseOpenSource = "";
	public static String nearStopUseOpenSource = "";
	// city codes whose frequency-based routes are checked (no fixed timetable, so no next-bus time)
	public static String checkFreqRoutes = "";
	public static HashMap freqRouteCache = new HashMap();
	// city codes whose bus positions and near stops are worked out from the estimated arrival times
	static String cityBusLocationUseEstimateTime = "";
	// app route id -> MOTC RouteID, for routes whose ids differ
	static HashMap routeAliasMap = new HashMap();
	// Taiwan bus cities served by the MOTC bus API
	static final String MOTC_BUS_CITIES = "tpe ntp tao tch tan ksn kee hsn hsc mia chc nan yun cyc cyi pin yil hua tai kin pen len int";

	public static void setCityBusLocationUseEstimateTime(String cityCodes) {
		cityBusLocationUseEstimateTime = (cityCodes == null) ? "" : cityCodes;
	}

	// "appRouteId:motcRouteId" entries separated by commas or spaces
	public static void setRouteData(String routeData) {
		HashMap map = new HashMap();
		if (routeData != null) {
			String[] items = routeData.trim().split("[,\\s]+");
			for (int i = 0; i < items.length; i++) {
				int k = items[i].indexOf(':');
				if (k > 0 && k < items[i].length() - 1) {
					map.put(items[i].substring(0, k), items[i].substring(k + 1));
				}
			}
		}
		routeAliasMap = map;
	}

	// ---------------------------------------------------------------- near stops and bus positions

	public static boolean needGetNearStop(String routeId) {
		try {
			if (routeId == null || routeId.length() < 4) return false;
			if (MRTRoute.isMRTRoute(routeId)) return false;
			String cityCode = routeId.substring(0, 3);
			if (isListed(nearStopUseOpenSource, cityCode) || isListed(cityBusLocationUseEstimateTime, cityCode)) return true;
			return motcPath("RealTimeNearStop", cityCode) != null;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Buses of a route and the stop each is at or coming to: plate number -> stop id.
	 * stopIdMap (optional) turns a stop id into the id the caller uses for it.
	 */
	public static HashMap getBusNearStop(String routeId, HashMap stopIdMap) {
		HashMap nearStop = new HashMap();
		try {
			String cityCode = routeId.substring(0, 3);
			if (isListed(cityBusLocationUseEstimateTime, cityCode)) {
				nearStop = nearStopByEstimateTime(routeId);
			} else if (isListed(nearStopUseOpenSource, cityCode)) {
				ArrayList buses = openSourceBusLocation(routeId);
				for (int i = 0; i < buses.size(); i++) {
					BusLocationInfo bus = (BusLocationInfo) buses.get(i);
					if (bus.plateNum != null && bus.stopInfo != null) nearStop.put(bus.plateNum, bus.stopInfo.stopId);
				}
			} else {
				JSONArray records = realtimeRecords(routeId, downloadMOTCNearStopFromHost, "NearStop", "nearstop", "RealTimeNearStop");
				if (records != null) {
					HashMap updateTimes = new HashMap();
					for (int i = 0; i < records.length(); i++) {
						JSONObject json = records.optJSONObject(i);
						if (json == null || !belongsToRoute(routeId, json)) continue;
						String plate = json.optString("PlateNumb", "");
						if (plate.isEmpty() || plate.equals("-1")) continue;
						// a bus listed twice keeps its newest record
						String updateTime = json.optString("GPSTime", json.optString("UpdateTime", ""));
						String seen = (String) updateTimes.get(plate);
						if (seen != null && seen.compareTo(updateTime) > 0) continue;
						updateTimes.put(plate, updateTime);
						nearStop.put(plate, stopKey(cityCode, json));
					}
				}
			}
			if (stopIdMap != null) {
				for (Iterator it = nearStop.keySet().iterator(); it.hasNext();) {
					Object plate = it.next();
					Object mapped = stopIdMap.get(nearStop.get(plate));
					if (mapped != null) nearStop.put(plate, mapped.toString());
				}
			}
		} catch (Exception ex) {
		}
		return nearStop;
	}

	// Bus positions of a route (ArrayList of BusLocationInfo)
	public static ArrayList getBusLocation(String routeId) {
		ArrayList buses = new ArrayList();
		try {
			String cityCode = routeId.substring(0, 3);
			if (isListed(busLocationUseOpenSource, cityCode)) {
				buses = openSourceBusLocation(routeId);
			} else if (isListed(cityBusLocationUseEstimateTime, cityCode)) {
				return busLocationByEstimateTime(routeId);
			} else {
				JSONArray records = realtimeRecords(routeId, downloadMOTCBusLocationFromHost, "BusLocation", "buslocation", "RealTimeByFrequency");
				if (records == null) return buses;
				for (int i = 0; i < records.length(); i++) {
					JSONObject json = records.optJSONObject(i);
					if (json == null || !belongsToRoute(routeId, json)) continue;
					JSONObject position = json.optJSONObject("BusPosition");
					if (position == null) continue;
					double lat = position.optDouble("PositionLat", 0);
					double lon = position.optDouble("PositionLon", 0);
					if (lat == 0 || lon == 0) continue;
					String plate = json.optString("PlateNumb", "");
					int direction = json.optInt("Direction", 0);
					String azimuth = json.has("Azimuth") ? "" + (int) json.optDouble("Azimuth", 0) : "";
					BusLocationInfo bus = new BusLocationInfo(plate, lat, lon, direction, "", azimuth);
					bus.plateNum = plate;
					bus.routeId = routeId;
					buses.add(bus);
				}
			}
			if (!buses.isEmpty() && needGetNearStop(routeId)) {
				mergeAccurateStopIdToBusLocation(routeId, "", buses, getBusNearStop(routeId, null), true);
			}
		} catch (Exception ex) {
		}
		return buses;
	}

	/**
	 * Sets stopInfo and direction of each bus from a near-stop map (plate -> stop id, as getBusNearStop
	 * returns). With bCorrectPlateNum a plate written another way ("KKA-1234" / "kka1234") is matched too,
	 * and the bus takes the plate as the near-stop source writes it.
	 */
	public static void mergeAccurateStopIdToBusLocation(String routeId, String language, ArrayList busLocations, HashMap nearStop, boolean bCorrectPlateNum) {
		if (busLocations == null || nearStop == null || nearStop.isEmpty()) return;
		try {
			HashMap plateByNormalized = new HashMap();
			for (Iterator it = nearStop.keySet().iterator(); it.hasNext();) {
				String plate = it.next().toString();
				plateByNormalized.put(normalizePlate(plate), plate);
			}
			HashMap stopsByRoute = new HashMap();
			for (int i = 0; i < busLocations.size(); i++) {
				BusLocationInfo bus = (BusLocationInfo) busLocations.get(i);
				if (bus.plateNum == null) continue;
				Object stopId = nearStop.get(bus.plateNum);
				if (stopId == null && bCorrectPlateNum) {
					String plate = (String) plateByNormalized.get(normalizePlate(bus.plateNum));
					if (plate != null) {
						stopId = nearStop.get(plate);
						bus.plateNum = plate;
					}
				}
				if (stopId == null) continue;
				String busRouteId = (bus.routeId != null) ? bus.routeId : routeId;
				ArrayList stops = (ArrayList) stopsByRoute.get(busRouteId);
				if (stops == null) {
					stops = ReadStopInfo.getStopInfoByRouteId(busRouteId);
					if (stops == null) stops = new ArrayList();
					stopsByRoute.put(busRouteId, stops);
				}
				StopInfo stop = findStop(stops, stopId.toString());
				// a map keyed "StopID_Direction" (EstimateTimeInfo.extractPlateNum) lacks the city code
				if (stop == null && busRouteId.length() >= 3) stop = findStop(stops, busRouteId.substring(0, 3) + stopId);
				if (stop == null) continue;
				bus.stopInfo = stop;
				bus.direction = Integer.parseInt(stop.goBack);
			}
		} catch (Exception ex) {
		}
	}

	// plate -> stop id of the smallest estimated arrival time of that bus
	private static HashMap nearStopByEstimateTime(String routeId) {
		HashMap nearStop = new HashMap();
		String cityCode = routeId.substring(0, 3);
		JSONArray records = fetchMotc(motcUrl("EstimatedTimeOfArrival", cityCode, "RouteID eq '" + motcRouteId(routeId) + "'",
				"RouteID,SubRouteID,StopID,Direction,EstimateTime,StopStatus,PlateNumb,StopSequence"), 1);
		if (records == null) return nearStop;
		HashMap minEstimate = new HashMap();
		for (int i = 0; i < records.length(); i++) {
			JSONObject json = records.optJSONObject(i);
			if (json == null || !belongsToRoute(routeId, json) || !json.has("EstimateTime")) continue;
			String plate = json.optString("PlateNumb", "");
			int estimate = json.optInt("EstimateTime", -1);
			if (plate.isEmpty() || plate.equals("-1") || estimate < 0) continue;
			Integer min = (Integer) minEstimate.get(plate);
			if (min != null && min.intValue() <= estimate) continue;
			minEstimate.put(plate, Integer.valueOf(estimate));
			nearStop.put(plate, stopKey(cityCode, json));
		}
		return nearStop;
	}

	// buses placed at the stop they come to next, from the estimated arrival times
	private static ArrayList busLocationByEstimateTime(String routeId) {
		ArrayList buses = new ArrayList();
		HashMap nearStop = nearStopByEstimateTime(routeId);
		if (nearStop.isEmpty()) return buses;
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (stops == null) return buses;
		for (Iterator it = nearStop.keySet().iterator(); it.hasNext();) {
			String plate = (String) it.next();
			StopInfo stop = findStop(stops, (String) nearStop.get(plate));
			if (stop == null || stop.lat() == 0) continue;
			BusLocationInfo bus = new BusLocationInfo(plate, stop.lat(), stop.log(), Integer.parseInt(stop.goBack), stop.stopId, "");
			bus.plateNum = plate;
			bus.routeId = routeId;
			bus.stopInfo = stop;
			buses.add(bus);
		}
		return buses;
	}

	private static ArrayList openSourceBusLocation(String routeId) {
		ArrayList buses = new ArrayList();
		ArrayList all = GtfsDataLoader.getBusLocation(routeId);
		if (all == null) return buses;
		for (int i = 0; i < all.size(); i++) {
			BusLocationInfo bus = (BusLocationInfo) all.get(i);
			if (bus.routeId == null || bus.routeId.equals(routeId)) buses.add(bus);
		}
		return buses;
	}

	// ---------------------------------------------------------------- route shape and route map

	/**
	 * Encoded polylines of a route: [0] outbound, [1] return ("" when none).
	 * From the host (getrouteshape) or from MOTC /Bus/Shape (EncodedPolyline).
	 */
	public static String[] downloadRouteEncodedShape(String cityId, String routeId) {
		String[] shapes = {"", ""};
		try {
			String cityCode = cityId.substring(0, 3);
			String fullRouteId = routeId.startsWith(cityCode) ? routeId : cityCode + routeId;
			String url = motcUrl("Shape", cityCode, "RouteID eq '" + motcRouteId(fullRouteId) + "'", null);
			if (downloadMOTCRouteShapeFromHost || url == null) {
				for (int d = 0; d < 2; d++) {
					String shape = GtfsLoader.getRouteShape(fullRouteId, "" + d);
					if (shape != null) shapes[d] = shape.trim();
				}
				return shapes;
			}
			JSONArray records = fetchMotc(url, 1);
			if (records == null) return shapes;
			for (int i = 0; i < records.length(); i++) {
				JSONObject json = records.optJSONObject(i);
				if (json == null || !belongsToRoute(fullRouteId, json)) continue;
				int d = json.optInt("Direction", 0);
				if (d < 0 || d > 1 || !shapes[d].isEmpty()) continue;
				shapes[d] = json.optString("EncodedPolyline", "");
			}
		} catch (Exception ex) {
		}
		return shapes;
	}

	// Route-map picture URL of a route ("" when there is none)
	public static String downloadRouteMapUrl(String routeId) {
		String url = "";
		try {
			String cityCode = routeId.substring(0, 3);
			String motc = motcUrl("Route", cityCode, "RouteID eq '" + motcRouteId(routeId) + "'", "RouteID,RouteMapImageUrl");
			if (!downloadMOTCRouteMapURLFromHost && !isListed(downloadRouteMapUrlDontUseMOTC, cityCode) && motc != null) {
				JSONArray records = fetchMotc(motc, 1);
				for (int i = 0; records != null && i < records.length() && url.isEmpty(); i++) {
					JSONObject json = records.optJSONObject(i);
					if (json == null || !motcRouteId(routeId).equals(json.optString("RouteID", ""))) continue;
					url = json.optString("RouteMapImageUrl", "").trim();
				}
			}
			if (url.isEmpty()) {
				String name = ReadBusInfoDB.getRouteName(routeId);
				String hostUrl = GtfsLoader.getRouteMapUrl(routeId, URLEncoder.encode(name == null ? "" : name, "UTF-8"), "0");
				url = (hostUrl == null) ? "" : hostUrl.trim();
			}
			if (isListed(routeMapUrlUseHttps, cityCode) && url.startsWith("http:")) {
				url = "https:" + url.substring(5);
			}
		} catch (Exception ex) {
			url = "";
		}
		return url;
	}

	// ---------------------------------------------------------------- schedules and next-bus times

	// Detailed schedule page (HTML) of a route from the host
	public static String getBusDetailSchedule(String language, String routeId) {
		String content = GtfsLoader.getBusDetailSchedule(routeId);
		return (content == null) ? "" : content;
	}

	/**
	 * Times ("HH:mm", sorted) at which the trips of a host schedule (getBusSchedule2 reply:
	 * [{r: routeId, d: direction, s: [{s: seq, t: "HH:mm", i: stationId}]}]) pass stopId;
	 * tripId, when given, keeps only the trips of that route id.
	 */
	public static ArrayList parseBusSchedule(JSONArray schedule, String stopId, String tripId) {
		ArrayList times = new ArrayList();
		if (schedule == null || stopId == null) return times;
		try {
			String[] parts = stopId.split("_");
			String direction = (parts.length > 1) ? parts[1] : null;
			String station = (parts[0].length() > 3) ? parts[0].substring(3) : parts[0];
			HashMap seqByRoute = new HashMap();
			for (int i = 0; i < schedule.length(); i++) {
				JSONObject trip = schedule.optJSONObject(i);
				if (trip == null) continue;
				String route = trip.optString("r", "");
				if (tripId != null && !tripId.isEmpty() && !tripId.equals(route)) continue;
				String d = trip.optString("d", "0");
				if (direction != null && !direction.equals(d)) continue;
				Integer seq = (Integer) seqByRoute.get(route);
				if (seq == null) {
					StopInfo stop = findStop(ReadStopInfo.getStopInfoByRouteId(route), stopId);
					seq = Integer.valueOf(stop == null ? -1 : stop.sequenceNo);
					seqByRoute.put(route, seq);
				}
				JSONArray entries = trip.optJSONArray("s");
				for (int j = 0; entries != null && j < entries.length(); j++) {
					JSONObject entry = entries.optJSONObject(j);
					if (entry == null) continue;
					String t = entry.optString("t", "");
					if (!isClock(t)) continue;
					boolean hit = entry.has("i") ? station.equals(entry.optString("i", "")) : entry.optInt("s", -2) == seq.intValue();
					if (hit && !times.contains(t)) times.add(t);
				}
			}
			Collections.sort(times);
		} catch (Exception ex) {
		}
		return times;
	}

	/**
	 * Next-bus time of each stop of a route from a host schedule (getBusSchedule2 reply), put into
	 * EstimateTimeInfo (estimate -1 with the next-bus time) for the stops not in foundHt (stops that
	 * already have a real-time estimate). seqOffset is added to the schedule's sequence numbers;
	 * bSetMinTime keeps the earliest time not yet past, else the first time listed.
	 * Returns stop id -> "HH:mm"; empty for a frequency-based route.
	 */
	public static HashMap fillNextBusTimeToEstimateTimeInfo(String routeId, JSONArray schedule, HashMap foundHt, int seqOffset, boolean bSetMinTime) {
		HashMap nextTimes = new HashMap();
		try {
			if (schedule == null || isFreqRoute(routeId)) return nextTimes;
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			if (stops == null) return nextTimes;
			String now = GtfsLoader.getCurrentTime();
			for (int i = 0; i < schedule.length(); i++) {
				JSONObject trip = schedule.optJSONObject(i);
				if (trip == null || !routeId.equals(trip.optString("r", ""))) continue;
				String d = trip.optString("d", "0");
				JSONArray entries = trip.optJSONArray("s");
				for (int j = 0; entries != null && j < entries.length(); j++) {
					JSONObject entry = entries.optJSONObject(j);
					if (entry == null) continue;
					String t = entry.optString("t", "");
					if (!isClock(t)) continue;
					StopInfo stop = findScheduleStop(stops, routeId, d, entry, seqOffset);
					if (stop == null) continue;
					String old = (String) nextTimes.get(stop.stopId);
					if (bSetMinTime) {
						if (t.compareTo(now) >= 0 && (old == null || t.compareTo(old) < 0)) nextTimes.put(stop.stopId, t);
					} else if (old == null) {
						nextTimes.put(stop.stopId, t);
					}
				}
			}
			for (Iterator it = nextTimes.keySet().iterator(); it.hasNext();) {
				String stopId = (String) it.next();
				if (foundHt != null && foundHt.containsKey(stopId)) continue;
				EstimateTimeInfo.insertEstimateTime(routeId, stopId, "", "", (String) nextTimes.get(stopId), -1, null);
			}
		} catch (Exception ex) {
		}
		return nextTimes;
	}

	/**
	 * Next trips of running buses from the host schedule of each bus (&vehicle=1_plate).
	 * Each item is "routeId@plateNum". Returns plate -> String[]{first stop id of the next trip,
	 * "HH:mm@direction@@HH:mm@direction..." departures of the coming trips}.
	 */
	public static HashMap getNextBusTimeByBusSchedule(String[] routeIdAndPlateNum) {
		HashMap result = new HashMap();
		if (routeIdAndPlateNum == null) return result;
		for (int n = 0; n < routeIdAndPlateNum.length; n++) {
			try {
				String[] parts = routeIdAndPlateNum[n].split("@");
				if (parts.length < 2 || parts[1].isEmpty()) continue;
				String routeId = parts[0];
				String plate = parts[1];
				String now = GtfsLoader.getCurrentTime();
				JSONArray trips = GtfsLoader.getSchedulesDefault(new String[] {routeId}, now + "@" + plate, null, null, null, now);
				ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
				if (trips == null || stops == null) continue;
				ArrayList departures = new ArrayList();
				for (int i = 0; i < trips.length(); i++) {
					JSONObject trip = trips.optJSONObject(i);
					if (trip == null || !routeId.equals(trip.optString("r", ""))) continue;
					String d = trip.optString("d", "0");
					JSONArray entries = trip.optJSONArray("s");
					for (int j = 0; entries != null && j < entries.length(); j++) {
						JSONObject entry = entries.optJSONObject(j);
						String t = (entry == null) ? "" : entry.optString("t", "");
						if (!isClock(t)) continue;
						// the first timed stop of a trip is its departure
						if (t.compareTo(now) >= 0) {
							StopInfo stop = findScheduleStop(stops, routeId, d, entry, 0);
							departures.add(t + "@" + d + "@" + (stop == null ? "" : stop.stopId));
						}
						break;
					}
				}
				if (departures.isEmpty()) continue;
				Collections.sort(departures);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < departures.size(); i++) {
					String[] dep = ((String) departures.get(i)).split("@", -1);
					if (sb.length() > 0) sb.append("@@");
					sb.append(dep[0]).append("@").append(dep[1]);
				}
				String firstStopId = ((String) departures.get(0)).split("@", -1)[2];
				result.put(plate, new String[] {firstStopId, sb.toString()});
			} catch (Exception ex) {
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- stations

	/**
	 * Nearest metro station (stops of the MRT routes of the loaded databases) to a point; fills
	 * startStation with routeId, stopId, stopLocationId, name, lat, lon, distance (metres).
	 * Nothing is filled when no station lies within maxDistance metres (maxDistance <= 0: no limit).
	 */
	public static void getMRTNearestStation(double latitude, double longitude, JSONObject startStation, double maxDistance) {
		if (startStation == null) return;
		try {
			StopInfo nearest = null;
			double nearestDistance = Double.MAX_VALUE;
			HashSet seenLocations = new HashSet();
			ArrayList routeIds = new ArrayList(ReadBusInfoDB.allRouteIdList);
			Collections.sort(routeIds);
			for (int r = 0; r < routeIds.size(); r++) {
				String routeId = (String) routeIds.get(r);
				if (!MRTRoute.isMRTRoute(routeId)) continue;
				ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
				for (int i = 0; stops != null && i < stops.size(); i++) {
					StopInfo stop = (StopInfo) stops.get(i);
					if (!seenLocations.add(stop.stopLocationId)) continue;
					double lat = stop.lat();
					double lon = stop.log();
					if (lat == 0 && lon == 0) continue;
					double distance = distanceMeters(latitude, longitude, lat, lon);
					if (distance < nearestDistance) {
						nearestDistance = distance;
						nearest = stop;
					}
				}
			}
			if (nearest == null || (maxDistance > 0 && nearestDistance > maxDistance)) return;
			startStation.put("routeId", nearest.routeId);
			startStation.put("stopId", nearest.stopId);
			startStation.put("stopLocationId", nearest.stopLocationId);
			startStation.put("name", nearest.name());
			startStation.put("lat", nearest.lat().doubleValue());
			startStation.put("lon", nearest.log().doubleValue());
			startStation.put("distance", (int) Math.round(nearestDistance));
		} catch (Exception ex) {
		}
	}

	/**
	 * Train stations grouped by railway line (GetTRAInfo.traLineInfo / traLineStop):
	 * {"name":"root","children":[{"id":lineId,"name":..,"nameEn":..,"children":[station...]}...]},
	 * station = {"id","name","nameEn"[,"lat","lon"]}. Each item is "id^x^name^nameEn^lat^lon" or a
	 * station id; stations on no known line go under "其他".
	 */
	public static String getTrainStationTreeJson(String[] trainStationInfo) {
		JSONObject root = new JSONObject();
		try {
			JSONArray lines = new JSONArray();
			HashSet placed = new HashSet();
			if (trainStationInfo != null) {
				for (int i = 0; GetTRAInfo.traLineInfo != null && i < GetTRAInfo.traLineInfo.size(); i++) {
					String[] line = ((String) GetTRAInfo.traLineInfo.get(i)).split(",");
					HashSet lineStations = (HashSet) GetTRAInfo.traLineStop.get(line[0]);
					if (line.length < 2 || lineStations == null) continue;
					JSONArray children = new JSONArray();
					for (int j = 0; j < trainStationInfo.length; j++) {
						String id = trainStationInfo[j].split("\\^")[0];
						if (!lineStations.contains(id)) continue;
						children.put(stationNode(trainStationInfo[j]));
						placed.add(id);
					}
					if (children.length() == 0) continue;
					JSONObject node = new JSONObject();
					node.put("id", line[0]);
					node.put("name", line[1]);
					node.put("nameEn", line.length > 2 ? line[2] : line[1]);
					node.put("children", children);
					lines.put(node);
				}
				JSONArray others = new JSONArray();
				for (int j = 0; j < trainStationInfo.length; j++) {
					if (!placed.contains(trainStationInfo[j].split("\\^")[0])) others.put(stationNode(trainStationInfo[j]));
				}
				if (others.length() > 0) {
					JSONObject node = new JSONObject();
					node.put("id", "");
					node.put("name", "其他");
					node.put("nameEn", "Others");
					node.put("children", others);
					lines.put(node);
				}
			}
			root.put("name", "root");
			root.put("children", lines);
		} catch (Exception ex) {
		}
		return root.toString();
	}

	private static JSONObject stationNode(String info) {
		JSONObject node = new JSONObject();
		String[] seg = info.split("\\^");
		node.put("id", seg[0]);
		if (seg.length >= 4) {
			node.put("name", seg[2]);
			node.put("nameEn", seg[3]);
			if (seg.length >= 6) {
				node.put("lat", seg[4]);
				node.put("lon", seg[5]);
			}
		} else {
			String name = GetTRAInfo.getStationIdName(seg[0]);
			node.put("name", name == null ? seg[0] : name);
			node.put("nameEn", name == null ? seg[0] : name);
		}
		return node;
	}

	// ---------------------------------------------------------------- shared helpers

	static boolean isListed(String list, String cityCode) {
		return list != null && cityCode != null && !cityCode.isEmpty() && list.contains(cityCode);
	}

	// MOTC RouteID of an app route id, as DownloadEstimateTime filters it
	static String motcRouteId(String routeId) {
		String alias = (String) routeAliasMap.get(routeId);
		if (alias != null) return alias;
		String id = routeId.substring(3);
		int nLen = BusDataPreparer2.classifyRouteType(routeId.substring(0, 3));
		if (nLen != -1 && id.length() > nLen - 4) id = id.substring(0, id.length() - (nLen - 4));
		return id;
	}

	// app route id of a MOTC record (cities numbered by sub-route keep the first nLen chars of SubRouteID)
	static String appRouteId(String cityCode, JSONObject json) {
		int nLen = BusDataPreparer2.classifyRouteType(cityCode);
		String id = json.optString("RouteID", "");
		if (nLen != -1 && json.has("SubRouteID")) {
			id = json.optString("SubRouteID", "");
			if (id.length() > nLen) id = id.substring(0, nLen);
		}
		for (Iterator it = routeAliasMap.keySet().iterator(); it.hasNext();) {
			String appId = (String) it.next();
			if (appId.startsWith(cityCode) && routeAliasMap.get(appId).equals(json.optString("RouteID", ""))) return appId;
		}
		return cityCode + id;
	}

	static boolean belongsToRoute(String routeId, JSONObject json) {
		String cityCode = routeId.substring(0, 3);
		if (BusDataPreparer2.classifyRouteType(cityCode) == -1 || !json.has("SubRouteID") || routeAliasMap.containsKey(routeId)) {
			return motcRouteId(routeId).equals(json.optString("RouteID", ""));
		}
		return routeId.equals(appRouteId(cityCode, json));
	}

	// stop id of a MOTC record, as DownloadEstimateTime keys it
	static String stopKey(String cityCode, JSONObject json) {
		String key = cityCode + json.optString("StopID", "") + "_" + json.optString("Direction", "0");
		if (cityCode.equals("ntp") || cityCode.equals("ksn") || cityCode.equals("kin")) {
			key = key + "_" + json.optString("StopSequence", "");
		}
		return key;
	}

	// "/Bus/<type>/City/<City>" (or "/Bus/<type>/InterCity"), null for a city MOTC does not serve
	static String motcPath(String type, String cityCode) {
		if (cityCode == null || cityCode.length() != 3 || !(" " + MOTC_BUS_CITIES + " ").contains(" " + cityCode + " ")) return null;
		String city = CityCodeResolver.resolveCityCode(cityCode);
		if (city == null || city.isEmpty()) return null;
		if (city.equals("InterCity")) return "/Bus/" + type + "/InterCity";
		return "/Bus/" + type + "/City/" + city;
	}

	static String motcUrl(String type, String cityCode, String filter, String select) {
		try {
			String path = motcPath(type, cityCode);
			if (path == null) return null;
			String url = ApiConfig.getBaseUrl() + path + "?$top=100000&$format=JSON";
			if (filter != null) url = url + "&$filter=" + URLEncoder.encode(filter, "UTF-8");
			if (select != null) url = url + "&$select=" + select;
			return url;
		} catch (Exception ex) {
		}
		return null;
	}

	// real-time MOTC records of a route's city: from the host (hostType) when fromHost, else from MOTC (motcType) for the route
	private static JSONArray realtimeRecords(String routeId, boolean fromHost, String label, String hostType, String motcType) {
		String cityCode = routeId.substring(0, 3);
		if (fromHost) {
			ReadBusInfoDB.log("Download MOTC " + label + " from Host " + routeId);
			return parseArray(GtfsLoader.downloadServerData(hostType, cityCode));
		}
		return fetchMotc(motcUrl(motcType, cityCode, "RouteID eq '" + motcRouteId(routeId) + "'", null), 1);
	}

	static JSONArray fetchMotc(String url, int nTry) {
		if (url == null) return null;
		try {
			RemoteFetcher fetcher = new RemoteFetcher();
			return parseArray(fetcher.fetch(url, "", nTry));
		} catch (Exception ex) {
		}
		return null;
	}

	static JSONArray parseArray(String content) {
		if (content == null) return null;
		try {
			return new JSONArray(content);
		} catch (Exception ex) {
		}
		return null;
	}

	// "2024-01-02T13:45:00+08:00" -> "13:45"
	static String timeOfDay(String isoTime) {
		if (isoTime == null) return "";
		int t = isoTime.indexOf('T');
		if (t < 0 || isoTime.length() < t + 6) return "";
		return isoTime.substring(t + 1, t + 6);
	}

	static boolean isClock(String t) {
		return t != null && t.length() == 5 && t.charAt(2) == ':' && Character.isDigit(t.charAt(0)) && Character.isDigit(t.charAt(4));
	}

	// route ids of a city code (all its routes in the loaded databases), or the route id itself
	static ArrayList routeIdsOf(String cityOrRouteId) {
		ArrayList ids = new ArrayList();
		if (cityOrRouteId == null || cityOrRouteId.length() < 3) return ids;
		if (cityOrRouteId.length() > 3) {
			ids.add(cityOrRouteId);
			return ids;
		}
		for (Iterator it = ReadBusInfoDB.allRouteIdList.iterator(); it.hasNext();) {
			String id = (String) it.next();
			if (id.startsWith(cityOrRouteId)) ids.add(id);
		}
		Collections.sort(ids);
		return ids;
	}

	// the routes named by routeIds, else by routeIdList (comma-separated), else routeIdsOf(cityId)
	static ArrayList routeIdsOf(String cityId, String routeIdList, ArrayList routeIds) {
		if (routeIds != null) return routeIds;
		if (routeIdList != null && !routeIdList.trim().isEmpty()) {
			ArrayList ids = new ArrayList();
			String[] items = routeIdList.split(",");
			for (int i = 0; i < items.length; i++) {
				if (!items[i].trim().isEmpty()) ids.add(items[i].trim());
			}
			return ids;
		}
		return routeIdsOf(cityId);
	}

	static StopInfo findStop(ArrayList stops, String stopId) {
		if (stops == null || stopId == null) return null;
		for (int i = 0; i < stops.size(); i++) {
			StopInfo stop = (StopInfo) stops.get(i);
			if (stopId.equals(stop.stopId)) return stop;
		}
		return null;
	}

	// stop of a schedule entry {s: seq, i: stationId}: by station id when given, else by sequence
	private static StopInfo findScheduleStop(ArrayList stops, String routeId, String direction, JSONObject entry, int seqOffset) {
		String station = entry.optString("i", "");
		if (!station.isEmpty()) {
			String prefix = routeId.substring(0, 3) + station + "_";
			for (int i = 0; i < stops.size(); i++) {
				StopInfo stop = (StopInfo) stops.get(i);
				if (stop.goBack.equals(direction) && stop.stopId.startsWith(prefix)) return stop;
			}
		}
		int seq = entry.optInt("s", -1) + seqOffset;
		for (int i = 0; i < stops.size(); i++) {
			StopInfo stop = (StopInfo) stops.get(i);
			if (stop.goBack.equals(direction) && stop.sequenceNo == seq) return stop;
		}
		return null;
	}

	private static boolean isFreqRoute(String routeId) {
		if (!isListed(checkFreqRoutes, routeId.substring(0, 3))) return false;
		Boolean freq = (Boolean) freqRouteCache.get(routeId);
		if (freq == null) {
			JSONArray info = GtfsLoader.getFrequencyRoute(routeId);
			freq = Boolean.valueOf(info != null && info.length() > 0);
			freqRouteCache.put(routeId, freq);
		}
		return freq.booleanValue();
	}

	private static String normalizePlate(String plate) {
		return plate.replace("-", "").replace(" ", "").toUpperCase();
	}

	private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
