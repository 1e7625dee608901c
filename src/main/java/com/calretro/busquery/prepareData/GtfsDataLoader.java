package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GTFS-realtime vehicle positions and trip updates of a city. The host's settings name the feeds of a city
 * (downloadServerData "gtfsrtvehicle" for the vehicle positions, "gtfsrt" for the trip updates, as ArrivalCalculator
 * reads them); the feeds come through the host's downloadGTFSRT proxy. A feed in the JSON form is read as it is,
 * a protobuf one is first turned into that JSON form (entity[] with id, vehicle, trip_update; snake_case names).
 * Route ids are the city code + the GTFS route_id, stop location ids the city code + the GTFS stop_id.
 */
public class GtfsDataLoader {
	public static boolean enableTripUpdate = true;
	public static boolean enableVehicleUpdate = true;
	// city codes whose trip updates list every later stop of a trip, so that they give trip travel times
	public static String fillAllStopUpdate = "";

	private static final long maxAgeMs = 20000;
	private static HashMap feedUrls = new HashMap(); // city@settings type -> url, "" = none
	private static HashMap feeds = new HashMap();    // city@kind -> Object[]{Long millis, JSONArray entities or null}

	// protobuf field "message.number" -> {JSON name, kind: s string, v varint, f float, else the message it holds}
	private static final HashMap schema = new HashMap();
	private static final String repeatedFields = ",entity,stop_time_update,";
	static {
		String[] fields = { "feed.2 entity entity", "entity.1 id s", "entity.3 trip_update tripupdate", "entity.4 vehicle position",
				"tripupdate.1 trip trip", "tripupdate.2 stop_time_update stoptime", "tripupdate.3 vehicle descriptor",
				"stoptime.1 stop_sequence v", "stoptime.2 arrival event", "stoptime.3 departure event", "stoptime.4 stop_id s",
				"event.1 delay v", "event.2 time v",
				"position.1 trip trip", "position.2 position point", "position.3 current_stop_sequence v", "position.5 timestamp v",
				"position.7 stop_id s", "position.8 vehicle descriptor",
				"point.1 latitude f", "point.2 longitude f", "point.3 bearing f",
				"trip.1 trip_id s", "trip.5 route_id s", "trip.6 direction_id v",
				"descriptor.1 id s", "descriptor.2 label s", "descriptor.3 license_plate s" };
		for (int i = 0; i < fields.length; i++) {
			String[] f = fields[i].split(" ");
			schema.put(f[0], new String[] { f[1], f[2] });
		}
	}

	/**
	 * @param cityCode city code (3 letters) that the host names a vehicle-position feed for
	 */
	public static boolean isSupportedCityPrefix(String cityCode) {
		return cityCode != null && cityCode.length() >= 3 && !feedUrl(cityCode.substring(0, 3), "gtfsrtvehicle").isEmpty();
	}

	/**
	 * Vehicles of a route (or of the whole city when given only its code), each with the stop it is at or comes to
	 */
	public static ArrayList getBusLocation(String routeId) {
		ArrayList buses = new ArrayList();
		if (!enableVehicleUpdate || routeId == null || routeId.length() < 3) return buses;
		String city = routeId.substring(0, 3);
		JSONArray entities = entities(city, "vehicle");
		HashMap stopsByRoute = new HashMap();
		for (int i = 0; entities != null && i < entities.length(); i++) {
			try {
				JSONObject entity = entities.getJSONObject(i);
				JSONObject vehicle = child(entity, "vehicle");
				JSONObject position = child(vehicle, "position");
				if (position == null) continue;
				double lat = number(position, "latitude");
				double lon = number(position, "longitude");
				if (lat == 0 || lon == 0) continue;
				JSONObject trip = child(vehicle, "trip");
				String gtfsRoute = text(trip, "route_id");
				String busRoute = gtfsRoute.isEmpty() ? null : city + gtfsRoute;
				if (routeId.length() > 3 && !routeId.equals(busRoute)) continue;
				String dir = text(trip, "direction_id");
				int direction = dir.equals("1") ? 1 : 0;
				StopInfo stop = null;
				String stopCode = text(vehicle, "stop_id");
				if (busRoute != null && !stopCode.isEmpty()) {
					ArrayList stops = (ArrayList) stopsByRoute.get(busRoute);
					if (stops == null) {
						stops = ReadStopInfo.getStopInfoByRouteId(busRoute);
						stopsByRoute.put(busRoute, (stops == null) ? new ArrayList() : stops);
					}
					stop = findStop(stops, stopCode, (dir.equals("0") || dir.equals("1")) ? dir : null);
					if (stop != null) direction = Integer.parseInt(stop.goBack);
				}
				String bearing = text(position, "bearing");
				String heading = bearing.isEmpty() ? "" : "" + Math.round(Double.parseDouble(bearing));
				BusLocationInfo bus = new BusLocationInfo(vehicleName(child(vehicle, "vehicle"), text(entity, "id")), lat, lon,
						direction, (stop != null) ? stop.stopId : "", heading);
				bus.routeId = busRoute;
				bus.stopInfo = stop;
				buses.add(bus);
			} catch (Exception ex) {
			}
		}
		return buses;
	}

	/**
	 * out: trip id -> direction "0"/"1", for the trip tripId (null: every trip in the city's feeds)
	 */
	public static void fillTripDirection(HashMap out, String cityId, String tripId) {
		if (out == null || cityId == null || cityId.length() < 3) return;
		String city = cityId.substring(0, 3);
		JSONArray trips = enableTripUpdate ? entities(city, "trip") : null;
		JSONArray vehicles = enableVehicleUpdate ? entities(city, "vehicle") : null;
		// the direction_id that a feed gives first, then the direction that the trip update's stops follow
		for (int pass = 0; pass < 3; pass++) {
			JSONArray entities = (pass == 1) ? vehicles : trips;
			for (int i = 0; entities != null && i < entities.length(); i++) {
				JSONObject update = child(entities.optJSONObject(i), (pass == 1) ? "vehicle" : "trip_update");
				JSONObject trip = child(update, "trip");
				String id = text(trip, "trip_id");
				if (id.isEmpty() || (tripId != null && !tripId.equals(id)) || out.containsKey(id)) continue;
				String dir = (pass < 2) ? text(trip, "direction_id")
						: tripDirection(update, ReadStopInfo.getStopInfoByRouteId(city + text(trip, "route_id")));
				if (dir.equals("0") || dir.equals("1")) out.put(id, dir);
			}
		}
	}

	// direction "0"/"1" of a trip update: its direction_id, else the route direction whose stop order its stops follow ("" if unclear)
	private static String tripDirection(JSONObject update, ArrayList stops) {
		String dir = text(child(update, "trip"), "direction_id");
		if (dir.equals("0") || dir.equals("1")) return dir;
		JSONArray updates = list(update, "stop_time_update");
		int[] score = new int[2];
		for (int d = 0; d < 2; d++) {
			StopInfo previous = null;
			for (int j = 0; j < updates.length(); j++) {
				StopInfo s = findStop(stops, text(updates.optJSONObject(j), "stop_id"), "" + d);
				if (s == null) continue;
				score[d] += (previous != null && previous.sequenceNo < s.sequenceNo) ? 2 : 1;
				previous = s;
			}
		}
		return (score[0] == score[1]) ? "" : ((score[1] > score[0]) ? "1" : "0");
	}

	// true when the city's trip updates give every later stop of a trip
	static boolean fillsAllStops(String routeId) {
		if (!enableTripUpdate || routeId == null || routeId.length() < 3 || fillAllStopUpdate == null) return false;
		String[] cities = fillAllStopUpdate.split("[,;\\s]+");
		for (int i = 0; i < cities.length; i++) {
			if (cities[i].equals(routeId.substring(0, 3))) return true;
		}
		return false;
	}

	/**
	 * Seconds from now to the later stops of the route's trip run by a vehicle (id, label or plate) or with that
	 * trip id, from the trip updates: stopId -> seconds
	 */
	static HashMap<String, Integer> tripStopTimes(String routeId, String vehicle) {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		if (!enableTripUpdate || routeId == null || routeId.length() <= 3 || vehicle == null) return result;
		JSONArray entities = entities(routeId.substring(0, 3), "trip");
		ArrayList stops = null;
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; entities != null && i < entities.length(); i++) {
			JSONObject update = child(entities.optJSONObject(i), "trip_update");
			JSONObject trip = child(update, "trip");
			if (!routeId.equals(routeId.substring(0, 3) + text(trip, "route_id"))) continue;
			JSONObject desc = child(update, "vehicle");
			if (!vehicle.equals(text(trip, "trip_id")) && !vehicle.equals(text(desc, "id")) && !vehicle.equals(text(desc, "label"))
					&& !vehicle.equals(text(desc, "license_plate"))) continue;
			if (stops == null) stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			String dir = tripDirection(update, stops);
			JSONArray updates = list(update, "stop_time_update");
			for (int j = 0; j < updates.length(); j++) {
				JSONObject u = updates.optJSONObject(j);
				String time = text(child(u, "arrival"), "time");
				if (time.isEmpty()) time = text(child(u, "departure"), "time");
				if (time.isEmpty()) continue;
				long seconds = Long.parseLong(time) - now;
				StopInfo stop = findStop(stops, text(u, "stop_id"), (dir.equals("0") || dir.equals("1")) ? dir : null);
				if (seconds < 0 || stop == null) continue;
				Integer known = result.get(stop.stopId);
				if (known == null || known.intValue() > seconds) result.put(stop.stopId, Integer.valueOf((int) seconds));
			}
		}
		return result;
	}

	// the entities of the city's feed (kind "vehicle" or "trip"), downloaded again when older than maxAgeMs; null if none
	private static JSONArray entities(String city, String kind) {
		String key = city + "@" + kind;
		synchronized (feeds) {
			Object[] cached = (Object[]) feeds.get(key);
			if (cached != null && System.currentTimeMillis() - ((Long) cached[0]).longValue() < maxAgeMs) return (JSONArray) cached[1];
		}
		boolean vehicles = kind.equals("vehicle");
		String url = feedUrl(city, vehicles ? "gtfsrtvehicle" : "gtfsrt");
		JSONArray entities = null;
		if (!url.isEmpty()) {
			byte[] data = GtfsLoader.downloadGtfsRt(city, url, 5000, 15000, vehicles ? "vehiclepositions" : "tripupdates");
			if (data != null) {
				try {
					String head = new String(data, 0, Math.min(data.length, 32), "UTF-8").trim();
					JSONObject feed = head.startsWith("{") ? new JSONObject(new String(data, "UTF-8")) : decode(data, 0, data.length, "feed");
					entities = list(feed, "entity");
				} catch (Exception ex) {
					ReadBusInfoDB.log("GTFS-RT " + key + " not read: " + ex);
				}
			}
		}
		synchronized (feeds) {
			feeds.put(key, new Object[] { Long.valueOf(System.currentTimeMillis()), entities });
		}
		return entities;
	}

	// the feed URL that the host's settings name for the city, "" when none; kept once the host has answered
	private static String feedUrl(String city, String type) {
		String key = city + "@" + type;
		synchronized (feedUrls) {
			String url = (String) feedUrls.get(key);
			if (url != null) return url;
		}
		String url = GtfsLoader.downloadServerData(type, city);
		if (url == null) return "";
		url = url.trim();
		if (!url.startsWith("http")) url = "";
		synchronized (feedUrls) {
			feedUrls.put(key, url);
		}
		return url;
	}

	// a protobuf message (bytes pos..end) in its JSON form; only the fields of the schema are kept
	private static JSONObject decode(byte[] b, int pos, int end, String message) throws Exception {
		JSONObject out = new JSONObject();
		while (pos < end) {
			long key = 0;
			for (int shift = 0;; shift += 7) {
				int c = b[pos++] & 0xff;
				key |= (long) (c & 0x7f) << shift;
				if (c < 0x80) break;
			}
			int wire = (int) (key & 7);
			long value = 0;
			int len = 0;
			if (wire == 0 || wire == 2) {
				for (int shift = 0;; shift += 7) {
					int c = b[pos++] & 0xff;
					value |= (long) (c & 0x7f) << shift;
					if (c < 0x80) break;
				}
				if (wire == 2) len = (int) value;
			} else if (wire == 1 || wire == 5) {
				len = (wire == 1) ? 8 : 4;
				for (int i = 0; i < len; i++) value |= (long) (b[pos + i] & 0xff) << (8 * i);
			} else {
				break; // groups are not used by GTFS-RT
			}
			String[] field = (String[]) schema.get(message + "." + (key >>> 3));
			if (field != null) {
				Object v;
				if (field[1].equals("s")) v = new String(b, pos, len, "UTF-8");
				else if (field[1].equals("v")) v = Long.valueOf(value);
				else if (field[1].equals("f")) v = Double.valueOf(Float.intBitsToFloat((int) value));
				else v = decode(b, pos, pos + len, field[1]);
				if (repeatedFields.contains("," + field[0] + ",")) out.append(field[0], v);
				else out.put(field[0], v);
			}
			pos += len;
		}
		return out;
	}

	// a field of the JSON form, under its snake_case or camelCase name
	private static Object field(JSONObject o, String name) {
		if (o == null) return null;
		Object v = o.opt(name);
		if (v == null && name.contains("_")) {
			StringBuilder camel = new StringBuilder();
			String[] parts = name.split("_");
			for (int i = 0; i < parts.length; i++) {
				camel.append((i == 0) ? parts[i] : Character.toUpperCase(parts[i].charAt(0)) + parts[i].substring(1));
			}
			v = o.opt(camel.toString());
		}
		return v;
	}

	private static JSONObject child(JSONObject o, String name) {
		Object v = field(o, name);
		return (v instanceof JSONObject) ? (JSONObject) v : null;
	}

	private static JSONArray list(JSONObject o, String name) {
		Object v = field(o, name);
		if (v instanceof JSONArray) return (JSONArray) v;
		JSONArray a = new JSONArray();
		if (v instanceof JSONObject) a.put(v);
		return a;
	}

	private static String text(JSONObject o, String name) {
		Object v = field(o, name);
		return (v == null || v == JSONObject.NULL) ? "" : v.toString();
	}

	private static double number(JSONObject o, String name) {
		try {
			return Double.parseDouble(text(o, name));
		} catch (Exception ex) {
			return 0;
		}
	}

	// plate, label or id of a VehicleDescriptor, else the entity id
	private static String vehicleName(JSONObject desc, String entityId) {
		String[] names = { "license_plate", "label", "id" };
		for (int i = 0; i < names.length; i++) {
			if (!text(desc, names[i]).isEmpty()) return text(desc, names[i]);
		}
		return entityId;
	}

	// the route stop at GTFS stop_id code (in direction goBack, or any when null)
	private static StopInfo findStop(ArrayList stops, String code, String goBack) {
		for (int i = 0; stops != null && i < stops.size(); i++) {
			StopInfo s = (StopInfo) stops.get(i);
			String loc = s.stopLocationId.split("@@")[0];
			if ((goBack == null || s.goBack.equals(goBack)) && loc.length() > 3 && loc.substring(3).equals(code)) return s;
		}
		return null;
	}
}
