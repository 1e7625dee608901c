package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * New York bus positions (MTA Bus Time SIRI VehicleMonitoring) and route shapes (Bus Time OneBusAway API).
 * Route ids are "nyc" + the line ("nycB63", or with the agency "nycMTA NYCT_B63"); stop location ids "nyc" + the stop code.
 */
public class NycBusLocator {
	private static String[] apiKeys = { "YOUR_MTA_BUSTIME_KEY" };
	private static int keyIndex = 0;

	/**
	 * Bus Time API keys from the host settings, separated by commas; used in turn
	 */
	public static void setData(String keys) {
		if (keys == null || keys.trim().isEmpty()) return;
		apiKeys = keys.trim().split("\\s*,\\s*");
		keyIndex = 0;
	}

	private static synchronized String nextKey() {
		keyIndex = (keyIndex + 1) % apiKeys.length;
		return apiKeys[keyIndex];
	}

	// the Bus Time line refs a route id may stand for: with its agency, or the NYCT and MTA Bus ones
	private static String[] lineRefs(String routeId) {
		String line = routeId.substring(3);
		if (line.contains("_")) return new String[] { line };
		return new String[] { "MTA NYCT_" + line, "MTABC_" + line };
	}

	/**
	 * @param vehicleRef only this bus (null: every bus of the route)
	 */
	public static ArrayList getBusLocation(String routeId, String vehicleRef) {
		ArrayList buses = new ArrayList();
		try {
			if (routeId == null || routeId.length() <= 3) return buses;
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			String[] refs = lineRefs(routeId);
			for (int r = 0; r < refs.length && buses.isEmpty(); r++) {
				String url = ServerConfig.getUrlPrefix(1) + "bustime.mta.info/api/siri/vehicle-monitoring.json?key=" + nextKey()
						+ "&version=2&VehicleMonitoringDetailLevel=normal&LineRef=" + URLEncoder.encode(refs[r], "UTF-8")
						+ ((vehicleRef != null) ? "&VehicleRef=" + URLEncoder.encode(vehicleRef, "UTF-8") : "");
				String text = new CtbNwfbIdMapBuilder().request(url, "get", null, null, 2);
				if (text == null) continue;
				JSONArray activities = new JSONObject(text).getJSONObject("Siri").getJSONObject("ServiceDelivery")
						.getJSONArray("VehicleMonitoringDelivery").getJSONObject(0).optJSONArray("VehicleActivity");
				for (int i = 0; activities != null && i < activities.length(); i++) {
					try {
						JSONObject journey = activities.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
						JSONObject location = journey.getJSONObject("VehicleLocation");
						int direction = journey.optString("DirectionRef", "0").equals("1") ? 1 : 0;
						String vehicle = journey.optString("VehicleRef", "");
						vehicle = vehicle.substring(vehicle.lastIndexOf('_') + 1);
						// SIRI bearing: degrees counterclockwise from east; the map wants a compass heading
						String heading = journey.has("Bearing") ? "" + Math.round((450 - journey.getDouble("Bearing")) % 360) : "";
						StopInfo stop = null;
						JSONObject call = journey.optJSONObject("MonitoredCall");
						if (call != null) {
							String ref = call.optString("StopPointRef", "");
							stop = ArrivalCalculator.findStop(stops, ref.substring(ref.indexOf('_') + 1), "" + direction);
						}
						BusLocationInfo bus = new BusLocationInfo(vehicle, location.getDouble("Latitude"), location.getDouble("Longitude"),
								direction, (stop != null) ? stop.stopId : "", heading);
						bus.routeId = routeId;
						bus.stopInfo = stop;
						buses.add(bus);
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception ex) {
		}
		return buses;
	}

	/**
	 * Encoded polylines (Google format) of a route: of one direction ("0"/"1"), or of the whole route (null or "")
	 */
	public ArrayList getRouteShape(String routeId, String direction) {
		ArrayList shapes = new ArrayList();
		try {
			String[] refs = lineRefs(routeId);
			for (int r = 0; r < refs.length && shapes.isEmpty(); r++) {
				String url = ServerConfig.getUrlPrefix(1) + "bustime.mta.info/api/where/stops-for-route/"
						+ URLEncoder.encode(refs[r], "UTF-8").replace("+", "%20") + ".json?key=" + nextKey() + "&includePolylines=true&version=2";
				String text = new CtbNwfbIdMapBuilder().request(url, "get", null, null, 2);
				if (text == null) continue;
				JSONObject data = new JSONObject(text).optJSONObject("data");
				if (data == null) continue;
				JSONObject entry = data.getJSONObject("entry");
				JSONArray polylines = entry.optJSONArray("polylines");
				if (direction != null && !direction.isEmpty()) {
					polylines = null;
					JSONArray groupings = entry.optJSONArray("stopGroupings");
					for (int i = 0; groupings != null && i < groupings.length(); i++) {
						JSONArray groups = groupings.getJSONObject(i).optJSONArray("stopGroups");
						for (int j = 0; groups != null && j < groups.length(); j++) {
							if (direction.equals(groups.getJSONObject(j).optString("id"))) polylines = groups.getJSONObject(j).optJSONArray("polylines");
						}
					}
				}
				for (int i = 0; polylines != null && i < polylines.length(); i++) {
					String points = polylines.getJSONObject(i).optString("points", "");
					if (!points.isEmpty()) shapes.add(points);
				}
			}
		} catch (Exception ex) {
		}
		return shapes;
	}
}
