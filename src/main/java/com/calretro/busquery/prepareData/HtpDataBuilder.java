package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.util.FileUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "htp" city (Helsinki region, HSL) from the Digitransit routing API (GraphQL, POST of
 * the query as application/graphql, answer {data:{...}}). Ids are the GTFS ids without the
 * "HSL:" feed prefix: route "htp"+route, stop location "htp"+stop, stop "htp"+stop+"_"+directionId.
 * Arrival times of a whole route: route(id){patterns{directionId stops{gtfsId
 * stoptimesForPatterns{pattern{directionId route{gtfsId}} stoptimes{serviceDay realtimeArrival realtime}}}}}
 * (times in seconds: serviceDay midnight epoch + arrival of the day).
 * Database: routes{gtfsId shortName longName patterns{directionId stops{gtfsId name lat lon}}},
 * the longest pattern of each direction.
 */
public class HtpDataBuilder {

	private static final String API_KEY = "YOUR_DIGITRANSIT_KEY";
	private static final String FEED = "HSL:";
	public boolean debug = false;

	private static String graphqlUrl() {
		return KeyManager.getUrlScheme(1) + "api.digitransit.fi/routing/v1/routers/hsl/index/graphql";
	}

	// id: a route id, or route ids joined by "@"; false if one could not be downloaded
	public boolean fetchEstimates(String id, HashMap queue, Object lock) {
		return ArrivalCalculator.fetchEach(id, queue, lock, this::fetchRoute);
	}

	private boolean fetchRoute(String routeId) {
		try {
			String gtfsRoute = FEED + routeId.substring(3);
			String answer = post("{route(id:\"" + gtfsRoute + "\"){patterns{directionId stops{gtfsId "
					+ "stoptimesForPatterns(numberOfDepartures:2){pattern{directionId route{gtfsId}} "
					+ "stoptimes{serviceDay realtimeArrival realtime}}}}}}");
			if (answer == null) return false;
			JSONArray patterns = new JSONObject(answer).getJSONObject("data").getJSONObject("route").getJSONArray("patterns");
			long now = System.currentTimeMillis();
			HashMap best = new HashMap(); // stopId -> long[]{arrival ms, realtime 1|0}
			for (int i = 0; i < patterns.length(); i++) {
				int direction = patterns.getJSONObject(i).getInt("directionId");
				JSONArray stops = patterns.getJSONObject(i).getJSONArray("stops");
				for (int j = 0; j < stops.length(); j++) {
					JSONObject stop = stops.getJSONObject(j);
					String stopId = routeId.substring(0, 3) + localId(stop.getString("gtfsId")) + "_" + direction;
					JSONArray groups = stop.getJSONArray("stoptimesForPatterns");
					for (int k = 0; k < groups.length(); k++) {
						JSONObject pattern = groups.getJSONObject(k).getJSONObject("pattern");
						if (pattern.getInt("directionId") != direction
								|| !pattern.getJSONObject("route").getString("gtfsId").equals(gtfsRoute)) continue;
						JSONArray times = groups.getJSONObject(k).getJSONArray("stoptimes");
						for (int m = 0; m < times.length(); m++) {
							JSONObject time = times.getJSONObject(m);
							long arrival = (time.getLong("serviceDay") + time.getLong("realtimeArrival")) * 1000;
							long[] old = (long[]) best.get(stopId);
							if (arrival >= now - 60000 && (old == null || arrival < old[0])) {
								best.put(stopId, new long[] {arrival, time.optBoolean("realtime", false) ? 1 : 0});
							}
						}
					}
				}
			}
			EstimateTimeInfo.clear(routeId);
			String updateTime = clock(now);
			for (Iterator it = best.keySet().iterator(); it.hasNext();) {
				String stopId = (String) it.next();
				long[] value = (long[]) best.get(stopId);
				int seconds = (value[1] == 1) ? (int) Math.max(0, (value[0] - now) / 1000) : -98;
				EstimateTimeInfo.insertEstimateTime(routeId, stopId, "", updateTime, clock(value[0]), seconds, null);
				if (debug) System.out.println(routeId + " " + stopId + " " + seconds + " " + clock(value[0]));
			}
			return true;
		} catch (Exception e) {
			if (debug) e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fills stopLocation, stop and route with {"result":[...]} rows (keys id,lon,name,lat,english /
	 * goBack,seqNo,routeId,stationId,stopLocationId / destination,departure,name,routeId,english,
	 * destinationen,departureen; ids without the city prefix); the answer is kept in tempDir
	 */
	public void build(String tempDir, JSONObject stopLocation, JSONObject stop, JSONObject route) {
		JSONArray locations = new JSONArray(), stops = new JSONArray(), routes = new JSONArray();
		try {
			String answer = post("{routes{gtfsId shortName longName patterns{directionId stops{gtfsId name lat lon}}}}");
			FileUtil.writeFile(tempDir + "/htproutes.json", answer);
			JSONArray allRoutes = new JSONObject(answer).getJSONObject("data").getJSONArray("routes");
			HashSet locationIds = new HashSet();
			for (int i = 0; i < allRoutes.length(); i++) {
				JSONObject r = allRoutes.getJSONObject(i);
				String routeId = localId(r.getString("gtfsId"));
				JSONArray[] longest = {new JSONArray(), new JSONArray()};
				JSONArray patterns = r.getJSONArray("patterns");
				for (int j = 0; j < patterns.length(); j++) {
					int direction = patterns.getJSONObject(j).getInt("directionId");
					JSONArray patternStops = patterns.getJSONObject(j).getJSONArray("stops");
					if (direction >= 0 && direction < 2 && patternStops.length() > longest[direction].length()) {
						longest[direction] = patternStops;
					}
				}
				for (int goBack = 0; goBack < 2; goBack++) {
					for (int j = 0; j < longest[goBack].length(); j++) {
						JSONObject s = longest[goBack].getJSONObject(j);
						String code = localId(s.getString("gtfsId"));
						stops.put(BusDataPreparer4.stopRow(goBack, j + 1, routeId, code));
						if (locationIds.add(code)) {
							locations.put(BusDataPreparer4.locationRow(code, s.getString("name"), s.getString("name"),
									s.get("lat").toString(), s.get("lon").toString()));
						}
					}
				}
				JSONArray ends = (longest[0].length() > 0) ? longest[0] : longest[1];
				if (ends.length() == 0) continue;
				String departure = ends.getJSONObject(0).getString("name");
				String destination = ends.getJSONObject(ends.length() - 1).getString("name");
				String name = r.optString("shortName", routeId);
				routes.put(BusDataPreparer4.routeRow(routeId, name, departure, destination));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopLocation.put("result", locations);
		stop.put("result", stops);
		route.put("result", routes);
	}

	// "HSL:1040129" -> "1040129"
	private static String localId(String gtfsId) {
		return gtfsId.substring(gtfsId.indexOf(':') + 1);
	}

	private static String clock(long ms) {
		return ArrivalCalculator.clock(ms / 1000, "Europe/Helsinki");
	}

	// POST a GraphQL query, the answer or null
	private String post(String query) {
		try {
			if (debug) System.out.println("[BUS] Query ...." + query);
			byte[] data = ArrivalCalculator.answer(ArrivalCalculator.open(graphqlUrl(), "POST", query, 8000, 20000,
					"Content-Type", "application/graphql", "digitransit-subscription-key", API_KEY));
			return (data == null) ? null : new String(data, "UTF-8");
		} catch (Exception e) {
			if (debug) e.printStackTrace();
		}
		return null;
	}
}
