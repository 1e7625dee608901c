package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.util.FileUtil;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singapore buses from the LTA DataMall.
 * Arrival times: BusArrivalv2?BusStopCode=&ServiceNo= -> {Services:[{ServiceNo, NextBus,
 * NextBus2, NextBus3: {EstimatedArrival ISO+08:00 or "", Monitored 1|0, Load}}]};
 * the queue id is "routeId&stopLocationId&stopId" (several joined by "@"), ids "sin"+route,
 * "sin"+BusStopCode, "sin"+BusStopCode+"_"+goBack; the ServiceNo asked for is the route's
 * entry in the idmap (ReadBusInfoDB.londonLaptIdStopId), else the route id.
 * Database: BusRoutes and BusStops, 500 records a page ($skip) -> {value:[...]}.
 */
public class SingaporeBusDataBuilder {

	private static final String ACCOUNT_KEY = "YOUR_LTA_ACCOUNT_KEY";
	public static boolean debugMode = false;
	public String lastUrl = "";
	private TreeMap routeServiceNo = new TreeMap(); // route id (no prefix) -> ServiceNo, filled by build

	private static String root() {
		return KeyManager.getUrlScheme(1) + "datamall2.mytransport.sg/ltaodataservice/";
	}

	// @return the last URL asked, null when a download failed
	public String fetchRoutes(String id, HashMap queue, Object lock) {
		return ArrivalCalculator.fetchEach(id, queue, lock, this::fetchStop) ? lastUrl : null;
	}

	private boolean fetchStop(String queueId) {
		try {
			String[] parts = queueId.split("&");
			String serviceNo = (String) ReadBusInfoDB.londonLaptIdStopId.get(parts[0].substring(3));
			if (serviceNo == null) serviceNo = parts[0].substring(3);
			lastUrl = root() + "BusArrivalv2?BusStopCode=" + parts[1].substring(3) + "&ServiceNo=" + serviceNo;
			String answer = download(lastUrl);
			if (answer == null) return false;
			JSONArray services = new JSONObject(answer).getJSONArray("Services");
			String[] nextBuses = {"NextBus", "NextBus2", "NextBus3"};
			long now = System.currentTimeMillis();
			ArrayList rows = new ArrayList();
			for (int i = 0; i < services.length(); i++) {
				JSONObject service = services.getJSONObject(i);
				if (!service.optString("ServiceNo", "").equals(serviceNo)) continue;
				for (int j = 0; j < nextBuses.length; j++) {
					JSONObject bus = service.optJSONObject(nextBuses[j]);
					if (bus == null || bus.optString("EstimatedArrival", "").isEmpty()) continue;
					long time = OffsetDateTime.parse(bus.getString("EstimatedArrival")).toInstant().toEpochMilli();
					rows.add(String.format("%08d", Math.max(0, (time - now) / 1000)) + "@" + clock(time) + "@@@"
							+ (bus.optInt("Monitored", 1) == 1 ? "1" : "0") + "@");
				}
			}
			ArrivalCalculator.storeArrivals(parts[0], parts[2], rows, debugMode);
			return true;
		} catch (Exception e) {
			if (debugMode) e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fills stopLocation, stop and route with {"result":[...]} rows (keys id,lon,name,lat,english /
	 * goBack,seqNo,routeId,stationId,stopLocationId / destination,departure,name,routeId,english,
	 * destinationen,departureen; ids without the city prefix); pages are kept in tempDir
	 */
	public void build(String tempDir, JSONObject stopLocation, JSONObject stop, JSONObject route) {
		JSONArray locations = new JSONArray(), stops = new JSONArray(), routes = new JSONArray();
		routeServiceNo.clear();
		try {
			JSONArray busStops = loadAll("BusStops", tempDir);
			HashMap stopNames = new HashMap();
			for (int i = 0; i < busStops.length(); i++) {
				JSONObject s = busStops.getJSONObject(i);
				String name = s.optString("Description", "").replace(",", " ");
				stopNames.put(s.getString("BusStopCode"), name);
				locations.put(BusDataPreparer4.locationRow(s.getString("BusStopCode"), name, name,
						s.get("Latitude").toString(), s.get("Longitude").toString()));
			}
			JSONArray busRoutes = loadAll("BusRoutes", tempDir);
			TreeMap firstLast = new TreeMap(); // ServiceNo -> String[]{first stop, last stop} of direction 1 (records come by sequence)
			for (int i = 0; i < busRoutes.length(); i++) {
				JSONObject r = busRoutes.getJSONObject(i);
				String serviceNo = r.getString("ServiceNo");
				String code = r.getString("BusStopCode");
				int goBack = r.getInt("Direction") - 1;
				stops.put(BusDataPreparer4.stopRow(goBack, r.getInt("StopSequence"), serviceNo, code));
				routeServiceNo.put(serviceNo, serviceNo);
				if (goBack == 0) {
					String[] ends = (String[]) firstLast.get(serviceNo);
					if (ends == null) firstLast.put(serviceNo, new String[] {code, code});
					else ends[1] = code;
				}
			}
			for (Iterator it = firstLast.keySet().iterator(); it.hasNext();) {
				String serviceNo = (String) it.next();
				String[] ends = (String[]) firstLast.get(serviceNo);
				String departure = stopNames.containsKey(ends[0]) ? (String) stopNames.get(ends[0]) : ends[0];
				String destination = stopNames.containsKey(ends[1]) ? (String) stopNames.get(ends[1]) : ends[1];
				routes.put(BusDataPreparer4.routeRow(serviceNo, serviceNo, departure, destination));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopLocation.put("result", locations);
		stop.put("result", stops);
		route.put("result", routes);
	}

	// idmap lines "routeId,ServiceNo" of the routes of the last build
	public String buildIdMap() {
		StringBuilder lines = new StringBuilder();
		for (Iterator it = routeServiceNo.keySet().iterator(); it.hasNext();) {
			String routeId = (String) it.next();
			lines.append(routeId + "," + routeServiceNo.get(routeId) + "\n");
		}
		return lines.toString();
	}

	// all records of a DataMall dataset, page by page; each page is kept in tempDir
	private JSONArray loadAll(String dataset, String tempDir) {
		JSONArray all = new JSONArray();
		for (int skip = 0; ; skip += 500) {
			String answer = download(root() + dataset + "?$skip=" + skip);
			if (answer == null) throw new IllegalStateException("download of " + dataset + " failed at $skip=" + skip);
			FileUtil.writeFile(tempDir + "/" + dataset + "_" + skip + ".json", answer);
			JSONArray page = new JSONObject(answer).getJSONArray("value");
			for (int i = 0; i < page.length(); i++) all.put(page.get(i));
			if (page.length() < 500) break;
		}
		return all;
	}

	private static String clock(long ms) {
		return ArrivalCalculator.clock(ms / 1000, "Asia/Singapore");
	}

	private static String download(String urlStr) {
		return ArrivalCalculator.download(urlStr, 8000, 8000, debugMode, "Accept", "application/json", "AccountKey", ACCOUNT_KEY);
	}
}
