/*
 * Stand-in for the outside servers that the data layer's jobs call, so that runs and tests reach no outside host.
 * With the system property busquery.standin set (e.g. http://127.0.0.1:8765/) every URL prefix of the code is that
 * base followed by the original host, so a request arrives here as /<original host>/<path>; a POSTed form's fields
 * count as query parameters. Served (anything else gets 404 and a line on stderr):
 * - the app's host (calretro.tech, calretro2.tech ... calretro10.tech):
 *     cgi-bin/getDownloadParameter.pl  start-up settings: server time, and for each city asked for (citycode, citylist)
 *                                      that has a database in <data>/citydb: {citycode, zip (archive name), version}
 *     citydb5/<folder>.zip             the city database <data>/citydb/<folder> zipped (entries <folder>/<file>)
 *     cgi-bin/getBusStopSchedule.pl    today's times of a stop (routeid, stopid, direction): JSON array of "HH:mm"
 *     cgi-bin/getHKData.pl             relay: answers its url parameter as this server answers that URL
 *     cgi-bin/getPostData.pl           a posted form (id, data) kept: {id, data, received (time)}
 *     cgi-bin/downloadServerData.pl    type=nearstop: MOTC RealTimeNearStop rows of a city (citycode)
 *     cgi-bin/getBusFrequency2.pl      gethkschedule: Hong Kong timetable of a route (routeid), frequency bands
 *     cgi-bin/getBusFrequency2.pl      weekday (date yyyyMMdd): per direction the day's departures of a route (routeid)
 *     cgi-bin/getRouteMapOrScheduleUrl.pl  the URL of a route's map picture (type 0) or timetable page (type 1)
 *     cgi-bin/getBusDetailSchedule.pl  a route's timetable as HTML
 *     cgi-bin/getdb.pl                 sql on carinforealtime (the logged stop times of the buses of a route on a date)
 *     cgi-bin/getCarInfo.pl            the drive log of a bus on a date (platenum, or the bus at stopid near neartime)
 *     cgi-bin/getplatenumdate.pl       the routes of a bus and the dates of the last week it ran them
 *     cgi-bin/getBusSchedule2.pl       the day's trips of routes (routeid list), or of one bus (vehicle 1_<plate>): times at each stop
 *     routemap/<routeid>.png, routeschedule/<routeid>.html (any host): a route's map picture, timetable page
 *     cgi-bin/gettrainbasicinfo.pl     the stations (airports) of a type (tra, thsr, air); CSV with format=csv
 *     cgi-bin/gettraintimetable.pl     the trains of a type between fromstation and tostation on a date
 *     train/trainClassification[_<type>].json, train/airline_air.csv  the train classes, the airlines
 *     train/timetable[_<type>]/<station id>.html  today's departures from a station (airport), a page
 * - the MOTC transport API (TDX), tdx.transportdata.tw/api/basic/v2/...:
 *     Bus/EstimatedTimeOfArrival/City/<City>  rows of the routes in $filter (RouteID eq '..' [and StopID eq '..']),
 *                                      with the fields of $select
 *     Tourism/Bus/Route/TaiwanTrip     the routes of the sample databases whose name holds 台灣好行
 *     Bus/RealTimeByFrequency|RealTimeNearStop|Route/City/<City>  buses on the road (position between stops),
 *                                      the stop each last reached, routes with their map picture URL ($filter, $select)
 *     Air/FIDS/Airport/Departure/<airport>  today's flights from an airport ($filter ArrivalAirportID eq '..')
 *     Bike/Station/City/<City>         the bike stations of a city (file bikestations)
 * - Places nearby search, maps.googleapis.com/maps/api/place/nearbysearch/json: the places (file places) of type or
 *   with keyword in their name within radius of location, nearest first
 * - openrouteservice, api.openrouteservice.org/v2/directions/foot-walking: an L-shaped walking path from start to end
 * - Tisséo (Toulouse), api.tisseo.fr/v1/stops_schedules.json: next departures of lineId at stopPointId
 * - CTA (Chicago), www.transitchicago.com/api/1.0/alerts.aspx: the alerts of routeid in force now (file ctaalerts)
 * Every answer is computed from the sample data in the data folder (citydb/<folder>/{route,stop,stoplocation}, the
 * file timetable, whose first line gives its format, and ctaalerts; trains and flights: citydb/bustrain, the files
 * traintimetable and flighttimetable giving their formats on their first lines) and the clock, in the city's time. MOTC ids of
 * a Keelung route kee03590: SubRouteID 03590, RouteID 0359 (without the sub-route digit); of a Taichung route tch1:
 * RouteID 1, SubRouteID 10; StopID of kee1001_0: 1001.
 * Estimate of a stop: the first trip of its route and direction that reaches it from now on; if that trip has left
 * its first stop: StopStatus 0, EstimateTime (seconds until it reaches the stop), PlateNumb; if it leaves later today:
 * StopStatus 1 and NextBusTime; else StopStatus 3 (last bus gone), or 4 when the route has no service today.
 * Near stop of a bus: the last stop its trip has reached.
 * Run: java standin.StandInServer <port> [data folder, default stubs]; in-process: start(port, dataDir), stop().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {

	static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
	// MOTC City, city code, MOTC CityCode, 1 when the city numbers sub-routes (RouteID = SubRouteID without its last digit)
	static final String[][] MOTC_CITIES = { { "Keelung", "kee", "KEE", "1" }, { "Taichung", "tch", "TXG", "0" } };

	private static HttpServer server;
	private static ExecutorService executor;
	private static File data;

	public static void main(String[] args) throws Exception {
		System.out.println("Stand-in server: " + start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs"));
	}

	public static synchronized String start(int port, String dataDir) throws IOException {
		data = new File(dataDir);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		if (executor != null) executor.shutdownNow();
		server = null;
	}

	private static void reply(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (exchange.getRequestMethod().equals("POST")) { // a form's fields join the query
			String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			query = query == null ? form : query + "&" + form;
		}
		String target = exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
		byte[] body;
		int code = 200;
		try {
			body = answer(target);
			if (body == null) {
				System.err.println("stand-in: not served: " + target);
				code = 404;
				body = new byte[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			body = new byte[0];
		}
		exchange.getResponseHeaders().set("Content-Type", target.contains(".zip") ? "application/zip" : "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	// answer to "/<host>/<path>[?query]", null when not served
	static byte[] answer(String target) throws Exception {
		int q = target.indexOf('?');
		String[] parts = (q < 0 ? target : target.substring(0, q)).split("/", 3);
		HashMap params = params(q < 0 ? "" : target.substring(q + 1));
		if (parts.length < 3) return null;
		String host = parts[1], path = parts[2];
		if (host.matches("calretro\\d*\\.tech")) {
			if (path.equals("cgi-bin/getDownloadParameter.pl")) return utf8(settings(params));
			if (path.equals("cgi-bin/getBusStopSchedule.pl")) return utf8(stopSchedule(params));
			if (path.equals("cgi-bin/getHKData.pl")) return relay((String) params.get("url"));
			if (path.equals("cgi-bin/getPostData.pl")) return utf8(postData(params));
			if (path.equals("cgi-bin/downloadServerData.pl") && "nearstop".equals(params.get("type"))) return utf8(nearStops((String) params.get("citycode")));
			if (path.equals("cgi-bin/getBusFrequency2.pl") && params.containsKey("gethkschedule")) return utf8(hkSchedule((String) params.get("routeid")));
			if (path.matches("citydb5/\\w+\\.zip")) return zip(path.substring(8, path.length() - 4));
			if (path.equals("cgi-bin/getBusFrequency2.pl") && params.containsKey("weekday")) return utf8(routeFrequency(params));
			if (path.equals("cgi-bin/getRouteMapOrScheduleUrl.pl")) return utf8(routeMapOrScheduleUrl(host, params));
			if (path.equals("cgi-bin/getBusDetailSchedule.pl")) return utf8(detailSchedule((String) params.get("routeid")));
			if (path.equals("cgi-bin/getdb.pl") && String.valueOf(params.get("sql")).contains(" carinforealtime ")) return utf8(carLogQuery((String) params.get("sql")));
			if (path.equals("cgi-bin/getCarInfo.pl")) return utf8(carInfo(params));
			if (path.equals("cgi-bin/getplatenumdate.pl")) return utf8(plateNumDates((String) params.get("platenum")));
			if (path.equals("cgi-bin/getBusSchedule2.pl")) return utf8(busSchedule(params));
		}
		String etaPath = "api/basic/v2/Bus/EstimatedTimeOfArrival/City/";
		if (host.equals("tdx.transportdata.tw") && path.startsWith(etaPath)) return utf8(estimates(path.substring(etaPath.length()), params));
		if (host.equals("tdx.transportdata.tw") && path.equals("api/basic/v2/Tourism/Bus/Route/TaiwanTrip")) return utf8(taiwanTrip());
		if (host.equals("tdx.transportdata.tw") && path.matches("api/basic/v2/Bus/(RealTimeByFrequency|RealTimeNearStop|Route)/City/\\w+")) return utf8(motcBus(path.split("/")[4], path.split("/")[6], params));
		if (path.matches("routemap/\\w+\\.png")) return routeMapPng(path.substring(9, path.length() - 4));
		if (path.matches("routeschedule/\\w+\\.html")) return utf8(routeSchedulePage(path.substring(14, path.length() - 5)));
		if (host.equals("api.tisseo.fr") && path.equals("v1/stops_schedules.json")) return utf8(tisseoDepartures(params));
		if (host.equals("www.transitchicago.com") && path.equals("api/1.0/alerts.aspx")) return utf8(ctaAlerts((String) params.get("routeid")));
		if (host.equals("maps.googleapis.com") && path.equals("maps/api/place/nearbysearch/json")) return utf8(nearbyPlaces(params));
		if (host.equals("tdx.transportdata.tw") && path.matches("api/basic/v2/Bike/Station/City/\\w+")) return utf8(bikeStations(path.substring(path.lastIndexOf('/') + 1)));
		if (host.equals("api.openrouteservice.org") && path.equals("v2/directions/foot-walking")) return utf8(walkingRoute(params));
		String trainAnswer = trains(host, path, params); if (trainAnswer != null) return utf8(trainAnswer);
		return null;
	}

	private static HashMap params(String query) throws Exception {
		HashMap params = new HashMap();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static byte[] utf8(String text) throws Exception {
		return text == null ? null : text.getBytes("UTF-8");
	}

	// ---- sample data

	private static List<String> lines(File file) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		if (!file.isFile()) return lines;
		for (String line : Files.readAllLines(file.toPath())) {
			if (!line.trim().isEmpty() && !line.equals("-") && !line.startsWith("#")) lines.add(line);
		}
		return lines;
	}

	private static File[] cityFolders() {
		File[] folders = new File(data, "citydb").listFiles();
		if (folders == null) return new File[0];
		Arrays.sort(folders);
		return folders;
	}

	// city code of a database folder: prefix of its first route id
	private static String cityCode(File folder) throws IOException {
		List<String> routes = lines(new File(folder, "route"));
		return routes.isEmpty() ? "" : routes.get(0).split(",")[3].substring(0, 3);
	}

	private static File folderOf(String cityCode) throws IOException {
		for (File folder : cityFolders()) {
			if (cityCode(folder).equals(cityCode)) return folder;
		}
		return null;
	}

	// stops {stopId, stopLocationId} of a route in one direction, by sequence
	private static ArrayList<String[]> stops(File folder, String routeId, String direction) throws IOException {
		ArrayList<String[]> stops = new ArrayList<String[]>();
		for (String line : lines(new File(folder, "stop"))) {
			String[] c = line.split(",");
			if (c[0].equals(direction) && c[2].equals(routeId)) stops.add(new String[] { c[1], c[3], c[4] });
		}
		stops.sort((a, b) -> Integer.parseInt(a[0]) - Integer.parseInt(b[0]));
		ArrayList<String[]> result = new ArrayList<String[]>();
		for (String[] s : stops) result.add(new String[] { s[1], s[2] });
		return result;
	}

	private static String[] timetable(String routeId, String direction) throws IOException {
		for (String line : lines(new File(data, "timetable"))) {
			String[] c = line.split(",");
			if (c[0].equals(routeId) && c[1].equals(direction)) return c;
		}
		return null;
	}

	// trips {departure, day (-1 yesterday, 0 today, 1 tomorrow), bus} of a timetable line, in the time zone of now
	private static ArrayList<Object[]> trips(String[] line, ZonedDateTime now) {
		ArrayList<Object[]> trips = new ArrayList<Object[]>();
		String[] buses = line[7].split(" ");
		int first = minutes(line[3]), last = minutes(line[4]), headway = Integer.parseInt(line[5]);
		for (int day = -1; day <= 1; day++) {
			LocalDate date = now.toLocalDate().plusDays(day);
			if (line[2].indexOf((char) ('0' + date.getDayOfWeek().getValue())) < 0) continue;
			for (int m = first, k = 0; m <= last; m += headway, k++) {
				trips.add(new Object[] { date.atStartOfDay(now.getZone()).plusMinutes(m), day, buses[k % buses.length] });
			}
		}
		return trips;
	}

	// MOTC row {City, city code, CityCode, sub-route numbering} of a city code, null when MOTC does not serve it
	private static String[] motcCity(String cityCode) {
		for (String[] city : MOTC_CITIES) {
			if (city[1].equals(cityCode)) return city;
		}
		return null;
	}

	// MOTC {RouteID, SubRouteID} of a route id: kee03590 {0359, 03590}, tch1 {1, 10}
	private static String[] motcIds(String routeId) {
		String id = routeId.substring(3);
		return motcCity(routeId.substring(0, 3))[3].equals("1") ? new String[] { id.substring(0, id.length() - 1), id } : new String[] { id, id + "0" };
	}

	// stop location id -> {name, English name, latitude, longitude}
	private static HashMap<String, String[]> stopNames(File folder) throws IOException {
		HashMap<String, String[]> names = new HashMap<String, String[]>();
		for (String line : lines(new File(folder, "stoplocation"))) {
			String[] c = line.split(",");
			names.put(c[0], new String[] { c[2], c[4].split("@")[0], c[3], c[1] });
		}
		return names;
	}

	private static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	// ---- answers

	private static String estimates(String motcCity, HashMap params) throws Exception {
		File folder = null;
		for (String[] city : MOTC_CITIES) {
			if (city[0].equals(motcCity)) folder = folderOf(city[1]);
		}
		if (folder == null) return null;
		String filter = (String) params.get("$filter");
		HashSet<String> routeIds = matches("RouteID eq '([^']*)'", filter);
		HashSet<String> stopIds = matches("StopID eq '([^']*)'", filter);
		String select = (String) params.get("$select");
		HashMap<String, String[]> names = stopNames(folder);
		ZonedDateTime now = ZonedDateTime.now(TAIPEI).withNano(0);
		JSONArray rows = new JSONArray();
		for (String line : lines(new File(folder, "route"))) {
			String[] route = line.split(",");
			String motcRouteId = motcIds(route[3])[0], subRouteId = motcIds(route[3])[1];
			if (!routeIds.isEmpty() && !routeIds.contains(motcRouteId)) continue;
			for (String direction : new String[] { "0", "1" }) {
				String[] timetable = timetable(route[3], direction);
				if (timetable == null) continue;
				ArrayList<Object[]> trips = trips(timetable, now);
				ArrayList<String[]> stops = stops(folder, route[3], direction);
				for (int i = 0; i < stops.size(); i++) {
					String stopId = stops.get(i)[0].substring(3).split("_")[0];
					if (!stopIds.isEmpty() && !stopIds.contains(stopId)) continue;
					JSONObject row = new JSONObject();
					row.put("StopID", stopId);
					row.put("StopName", new JSONObject().put("Zh_tw", names.get(stops.get(i)[1])[0]).put("En", names.get(stops.get(i)[1])[1]));
					row.put("RouteID", motcRouteId);
					row.put("RouteName", new JSONObject().put("Zh_tw", route[2].split("##")[0]).put("En", route[4].split("##")[0]));
					row.put("SubRouteID", subRouteId);
					row.put("Direction", Integer.parseInt(direction));
					row.put("StopSequence", i + 1);
					arrival(row, trips, Integer.parseInt(timetable[6].split(" ")[i]), now);
					row.put("UpdateTime", ISO.format(now));
					rows.put(select == null ? row : new JSONObject(row, select.split(",")));
				}
			}
		}
		return rows.toString();
	}

	// StopStatus and EstimateTime / PlateNumb / NextBusTime of a stop reached minutesFromFirst after a trip leaves
	private static void arrival(JSONObject row, ArrayList<Object[]> trips, int minutesFromFirst, ZonedDateTime now) {
		Object[] next = null;
		boolean servedToday = false;
		for (Object[] trip : trips) {
			servedToday |= ((Integer) trip[1]) == 0;
			ZonedDateTime at = ((ZonedDateTime) trip[0]).plusMinutes(minutesFromFirst);
			if (!at.isBefore(now) && (next == null || at.isBefore(((ZonedDateTime) next[0]).plusMinutes(minutesFromFirst)))) next = trip;
		}
		ZonedDateTime departure = next == null ? null : (ZonedDateTime) next[0];
		if (departure != null && !departure.isAfter(now)) {
			row.put("StopStatus", 0);
			row.put("EstimateTime", departure.plusMinutes(minutesFromFirst).toEpochSecond() - now.toEpochSecond());
			row.put("PlateNumb", next[2]);
		} else if (departure != null && ((Integer) next[1]) == 0) {
			row.put("StopStatus", 1);
			row.put("NextBusTime", ISO.format(departure.plusMinutes(minutesFromFirst)));
		} else {
			row.put("StopStatus", servedToday ? 3 : 4);
		}
	}

	private static HashSet<String> matches(String regex, String text) {
		HashSet<String> set = new HashSet<String>();
		Matcher m = Pattern.compile(regex).matcher(text == null ? "" : text);
		while (m.find()) set.add(m.group(1));
		return set;
	}

	private static String stopSchedule(HashMap params) throws Exception {
		String routeId = (String) params.get("routeid");
		String direction = (String) params.get("direction");
		File folder = routeId == null || routeId.length() < 3 ? null : folderOf(routeId.substring(0, 3));
		String[] timetable = folder == null ? null : timetable(routeId, direction);
		JSONArray times = new JSONArray();
		if (timetable == null) return times.toString();
		ArrayList<String[]> stops = stops(folder, routeId, direction);
		int index = 0;
		for (int i = 0; i < stops.size(); i++) {
			if (stops.get(i)[0].equals(params.get("stopid"))) index = i;
		}
		int offset = Integer.parseInt(timetable[6].split(" ")[index]);
		for (Object[] trip : trips(timetable, ZonedDateTime.now(TAIPEI))) {
			if (((Integer) trip[1]) == 0) times.put(DateTimeFormatter.ofPattern("HH:mm").format(((ZonedDateTime) trip[0]).plusMinutes(offset)));
		}
		return times.toString();
	}

	private static String settings(HashMap params) throws Exception {
		HashSet<String> cities = new HashSet<String>();
		for (String key : new String[] { "citycode", "citylist" }) {
			if (params.get(key) != null) cities.addAll(Arrays.asList(((String) params.get(key)).split(",")));
		}
		JSONArray citydb = new JSONArray();
		for (File folder : cityFolders()) {
			if (!cities.contains(cityCode(folder))) continue;
			citydb.put(new JSONObject().put("citycode", cityCode(folder)).put("zip", folder.getName()).put("version", version(folder)));
		}
		return new JSONObject().put("servertime", ISO.format(ZonedDateTime.now(TAIPEI).withNano(0))).put("citydb", citydb).put("openroutekey", "standin").toString();
	}

	// the host keeps a posted form: what it received, and when
	private static String postData(HashMap params) {
		return new JSONObject().put("id", params.get("id")).put("data", params.get("data")).put("received", ISO.format(ZonedDateTime.now(TAIPEI).withNano(0))).toString();
	}

	// MOTC RealTimeNearStop rows of a city (the host's copy): each bus on the road and the stop it last reached
	private static String nearStops(String cityCode) throws Exception {
		File folder = cityCode == null || motcCity(cityCode) == null ? null : folderOf(cityCode);
		if (folder == null) return null;
		ZonedDateTime now = ZonedDateTime.now(TAIPEI).withNano(0);
		JSONArray rows = new JSONArray();
		for (String line : lines(new File(folder, "route"))) {
			String routeId = line.split(",")[3];
			for (String direction : new String[] { "0", "1" }) {
				String[] timetable = timetable(routeId, direction);
				if (timetable == null) continue;
				String[] offsets = timetable[6].split(" ");
				ArrayList<String[]> stops = stops(folder, routeId, direction);
				for (Object[] trip : trips(timetable, now)) {
					long seconds = now.toEpochSecond() - ((ZonedDateTime) trip[0]).toEpochSecond();
					if (seconds < 0 || seconds > Long.parseLong(offsets[offsets.length - 1]) * 60) continue;
					int i = 0;
					while (i + 1 < offsets.length && Long.parseLong(offsets[i + 1]) * 60 <= seconds) i++;
					rows.put(new JSONObject().put("PlateNumb", trip[2]).put("RouteID", motcIds(routeId)[0]).put("SubRouteID", motcIds(routeId)[1])
							.put("Direction", Integer.parseInt(direction)).put("StopID", stops.get(i)[0].substring(3).split("_")[0]).put("StopSequence", i + 1)
							.put("GPSTime", ISO.format(now)).put("UpdateTime", ISO.format(now)));
				}
			}
		}
		return rows.toString();
	}

	// MOTC Tourism TaiwanTrip routes: the routes of the sample databases named 台灣好行 (Taiwan Tourist Shuttle)
	private static String taiwanTrip() throws Exception {
		JSONArray rows = new JSONArray();
		for (File folder : cityFolders()) {
			String[] city = motcCity(cityCode(folder));
			if (city == null) continue;
			for (String line : lines(new File(folder, "route"))) {
				String[] route = line.split(",");
				if (!route[2].contains("台灣好行")) continue;
				String[] ids = motcIds(route[3]);
				JSONObject name = new JSONObject().put("Zh_tw", route[2].split("##")[0]).put("En", route[4].split("##")[0]);
				JSONArray subRoutes = new JSONArray();
				for (int direction = 0; direction <= 1; direction++) {
					if (stops(folder, route[3], "" + direction).isEmpty()) continue;
					subRoutes.put(new JSONObject().put("SubRouteUID", city[2] + ids[1]).put("SubRouteID", ids[1]).put("SubRouteName", name).put("Direction", direction));
				}
				rows.put(new JSONObject().put("RouteUID", city[2] + ids[0]).put("RouteID", ids[0]).put("RouteName", name).put("CityCode", city[2])
						.put("City", city[0]).put("SubRoutes", subRoutes));
			}
		}
		return rows.toString();
	}

	// Tisséo stops_schedules: the next departures of a line at a stop point, both directions, in Toulouse time;
	// realTime "yes" when the trip has left its first stop
	private static String tisseoDepartures(HashMap params) throws Exception {
		File folder = folderOf("tou");
		if (folder == null) return null;
		String routeId = "tou" + params.get("lineId"), stopLocationId = "tou" + params.get("stopPointId");
		HashMap<String, String[]> names = stopNames(folder);
		String lineName = "";
		for (String line : lines(new File(folder, "route"))) {
			if (line.split(",")[3].equals(routeId)) lineName = line.split(",")[2].split("##")[0];
		}
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Europe/Paris")).withNano(0);
		ArrayList<Object[]> departures = new ArrayList<Object[]>(); // {time, destination, real time}
		for (String direction : new String[] { "0", "1" }) {
			String[] timetable = timetable(routeId, direction);
			ArrayList<String[]> stops = stops(folder, routeId, direction);
			for (int i = 0; timetable != null && i < stops.size(); i++) {
				if (!stops.get(i)[1].equals(stopLocationId)) continue;
				for (Object[] trip : trips(timetable, now)) {
					ZonedDateTime at = ((ZonedDateTime) trip[0]).plusMinutes(Integer.parseInt(timetable[6].split(" ")[i]));
					String destination = names.get(stops.get(stops.size() - 1)[1])[0];
					if (!at.isBefore(now)) departures.add(new Object[] { at, destination, ((ZonedDateTime) trip[0]).isAfter(now) ? "no" : "yes" });
				}
			}
		}
		departures.sort((a, b) -> ((ZonedDateTime) a[0]).compareTo((ZonedDateTime) b[0]));
		JSONArray rows = new JSONArray();
		for (int i = 0; i < departures.size() && i < 10; i++) {
			Object[] d = departures.get(i);
			rows.put(new JSONObject().put("dateTime", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format((ZonedDateTime) d[0]))
					.put("line", new JSONObject().put("id", params.get("lineId")).put("shortName", lineName))
					.put("destination", new JSONArray().put(new JSONObject().put("name", d[1]))).put("realTime", d[2]));
		}
		return new JSONObject().put("departures", new JSONObject().put("departure", rows)).toString();
	}

	// the host's Hong Kong timetable of a route: a frequency band per timetable line ("t": headway in seconds) for its
	// service days ("w" -> weekday bits Monday..Sunday), trip minutes ("t") and trip length in metres ("d") per direction
	private static String hkSchedule(String routeId) throws Exception {
		File folder = routeId == null || routeId.length() < 3 ? null : folderOf(routeId.substring(0, 3));
		if (folder == null) return null;
		HashMap<String, String[]> names = stopNames(folder);
		JSONArray week = new JSONArray(), bands = new JSONArray(), travel = new JSONArray(), lengths = new JSONArray();
		ArrayList<String> days = new ArrayList<String>();
		for (String direction : new String[] { "0", "1" }) {
			boolean first = true;
			for (String line : lines(new File(data, "timetable"))) {
				String[] c = line.split(",");
				if (!c[0].equals(routeId) || !c[1].equals(direction)) continue;
				String bits = "";
				for (char d = '1'; d <= '7'; d++) bits += c[2].indexOf(d) < 0 ? "0" : "1";
				if (!days.contains(bits)) {
					days.add(bits);
					week.put(new JSONObject().put("w", "" + days.size()).put("d", bits));
				}
				bands.put(new JSONObject().put("d", direction).put("s", c[3]).put("e", c[4]).put("t", "" + Integer.parseInt(c[5]) * 60).put("w", "" + (days.indexOf(bits) + 1)));
				if (!first) continue;
				first = false;
				String[] offsets = c[6].split(" ");
				travel.put(new JSONObject().put("d", direction).put("t", offsets[offsets.length - 1]));
				double metres = 0;
				ArrayList<String[]> stops = stops(folder, routeId, direction);
				for (int i = 1; i < stops.size(); i++) metres += distance(names.get(stops.get(i - 1)[1]), names.get(stops.get(i)[1]));
				lengths.put(new JSONObject().put("d", direction).put("t", Math.round(metres)));
			}
		}
		return new JSONObject().put("fixed", "0").put("t", travel).put("w", week).put("s", bands).put("d", lengths).put("e", new JSONArray()).toString();
	}

	// metres between two stop locations {.., .., latitude, longitude}
	private static double distance(String[] a, String[] b) {
		double lat1 = Math.toRadians(Double.parseDouble(a[2])), lat2 = Math.toRadians(Double.parseDouble(b[2]));
		double dLat = lat2 - lat1, dLon = Math.toRadians(Double.parseDouble(b[3]) - Double.parseDouble(a[3]));
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	// CTA service alerts of a route that are in force now (Chicago time), from the file ctaalerts
	private static String ctaAlerts(String routeId) throws Exception {
		ZoneId chicago = ZoneId.of("America/Chicago");
		ZonedDateTime now = ZonedDateTime.now(chicago).withNano(0);
		DateTimeFormatter in = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"), out = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
		JSONArray alerts = new JSONArray();
		List<String> lines = lines(new File(data, "ctaalerts"));
		for (int i = 0; i < lines.size(); i++) {
			String[] c = lines.get(i).split(",", 5);
			ZonedDateTime start = LocalDateTime.parse(c[1], in).atZone(chicago);
			ZonedDateTime end = c[2].isEmpty() ? null : LocalDateTime.parse(c[2], in).atZone(chicago);
			if (!Arrays.asList(c[0].split(" ")).contains(routeId) || start.isAfter(now) || (end != null && !end.isAfter(now))) continue;
			alerts.put(new JSONObject().put("AlertId", "" + (i + 1)).put("Headline", c[3]).put("ShortDescription", c[4]).put("EventStart", out.format(start))
					.put("EventEnd", end == null ? JSONObject.NULL : out.format(end)));
		}
		return new JSONObject().put("CTAAlerts", new JSONObject().put("TimeStamp", out.format(now)).put("ErrorCode", "0").put("Alert", alerts)).toString();
	}

	// CRC32 of a database folder's files, in hex
	private static String version(File folder) throws IOException {
		CRC32 crc = new CRC32();
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) crc.update(Files.readAllBytes(file.toPath()));
		return Long.toHexString(crc.getValue());
	}

	private static byte[] zip(String name) throws IOException {
		File folder = new File(data, "citydb/" + name);
		if (!folder.isDirectory()) return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			zip.putNextEntry(new ZipEntry(name + "/" + file.getName()));
			zip.write(Files.readAllBytes(file.toPath()));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	// the answer to a URL given to the host's relay, as this server answers it
	private static byte[] relay(String url) throws Exception {
		if (url == null) return null;
		String rest = url.contains("://") ? url.substring(url.indexOf("://") + 3) : url;
		if (rest.matches("(127\\.0\\.0\\.1|localhost):\\d+/.*")) rest = rest.substring(rest.indexOf('/') + 1);
		return answer("/" + rest);
	}

	// ---- route screens: timetables, drive logs, bus positions, route maps

	// the base URL of this server, for the URLs its answers give
	private static String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	// route line {destination, departure, name##company, routeId, ...} of a route id, null when no sample city has it
	private static String[] routeLine(File folder, String routeId) throws IOException {
		for (String line : lines(new File(folder, "route"))) {
			if (line.split(",")[3].equals(routeId)) return line.split(",");
		}
		return null;
	}

	private static File routeFolder(String routeId) throws IOException {
		return routeId == null || routeId.length() < 3 ? null : folderOf(routeId.substring(0, 3));
	}

	// timetable lines of a route and direction (several when service days differ)
	private static ArrayList<String[]> timetables(String routeId, String direction) throws IOException {
		ArrayList<String[]> result = new ArrayList<String[]>();
		for (String line : lines(new File(data, "timetable"))) {
			String[] c = line.split(",");
			if (c[0].equals(routeId) && c[1].equals(direction)) result.add(c);
		}
		return result;
	}

	// trips {departure, bus} of a timetable line on a date (none when it does not run that day), in Taipei time
	private static ArrayList<Object[]> dayTrips(String[] line, LocalDate date) {
		ArrayList<Object[]> trips = new ArrayList<Object[]>();
		if (line[2].indexOf((char) ('0' + date.getDayOfWeek().getValue())) < 0) return trips;
		String[] buses = line[7].split(" ");
		for (int m = minutes(line[3]), k = 0; m <= minutes(line[4]); m += Integer.parseInt(line[5]), k++) {
			trips.add(new Object[] { date.atStartOfDay(TAIPEI).plusMinutes(m), buses[k % buses.length] });
		}
		return trips;
	}

	// the latest date up to today that is "MM-dd"
	private static LocalDate pastDate(String monthDay) {
		LocalDate today = LocalDate.now(TAIPEI);
		LocalDate date = LocalDate.of(today.getYear(), Integer.parseInt(monthDay.substring(0, 2)), Integer.parseInt(monthDay.substring(3, 5)));
		return date.isAfter(today) ? date.minusYears(1) : date;
	}

	// the host's route frequency / timetable of a date (date yyyyMMdd, else today): per direction the departures from
	// the first stop "a", first "s" and last "e" departure, shortest "n" and longest "m" minutes between departures
	private static String routeFrequency(HashMap params) throws Exception {
		String routeId = (String) params.get("routeid");
		String day = (String) params.get("date");
		LocalDate date = day == null || day.length() != 8 ? LocalDate.now(TAIPEI) : LocalDate.parse(day, DateTimeFormatter.ofPattern("yyyyMMdd"));
		JSONArray rows = new JSONArray();
		for (String direction : new String[] { "0", "1" }) {
			ArrayList<String[]> lines = timetables(routeId, direction);
			if (lines.isEmpty()) continue;
			ArrayList<String> departures = new ArrayList<String>();
			String first = "", last = "", fewest = "", most = "";
			for (String[] line : lines) {
				if (dayTrips(line, date).isEmpty()) continue;
				for (Object[] trip : dayTrips(line, date)) departures.add(DateTimeFormatter.ofPattern("HH:mm").format((ZonedDateTime) trip[0]));
				if (first.isEmpty() || line[3].compareTo(first) < 0) first = line[3];
				if (last.isEmpty() || line[4].compareTo(last) > 0) last = line[4];
				if (fewest.isEmpty() || Integer.parseInt(line[5]) < Integer.parseInt(fewest)) fewest = line[5];
				if (most.isEmpty() || Integer.parseInt(line[5]) > Integer.parseInt(most)) most = line[5];
			}
			departures.sort(null);
			rows.put(new JSONObject().put("d", direction).put("a", new JSONArray(departures)).put("s", first).put("e", last).put("n", fewest).put("m", most)
					.put("hasstopschedule", "1").put("hasrouteschedule", "1"));
		}
		return rows.toString();
	}

	// getRouteMapOrScheduleUrl: type 0 the URL of the route's map picture, type 1 the URL of its timetable page; "" for
	// a route no sample city has
	private static String routeMapOrScheduleUrl(String host, HashMap params) throws Exception {
		String routeId = (String) params.get("routeid");
		File folder = routeFolder(routeId);
		if (folder == null || routeLine(folder, routeId) == null) return "";
		return base() + host + ("1".equals(params.get("type")) ? "/routeschedule/" + routeId + ".html" : "/routemap/" + routeId + ".png");
	}

	// timetable page of a route: for each direction and its service days the departures from the first stop
	private static String detailSchedule(String routeId) throws Exception {
		File folder = routeFolder(routeId);
		String[] route = folder == null ? null : routeLine(folder, routeId);
		if (route == null) return "";
		HashMap<String, String[]> names = stopNames(folder);
		String[] weekdays = { "", "一", "二", "三", "四", "五", "六", "日" };
		StringBuilder html = new StringBuilder();
		for (String direction : new String[] { "0", "1" }) {
			ArrayList<String[]> stops = stops(folder, routeId, direction);
			if (stops.isEmpty()) continue;
			String[] from = names.get(stops.get(0)[1]), to = names.get(stops.get(stops.size() - 1)[1]);
			html.append("<h3>" + route[2].split("##")[0] + " " + from[0] + " → " + to[0] + " / " + from[1] + " → " + to[1] + "</h3>");
			for (String[] line : timetables(routeId, direction)) {
				String days = "";
				for (char d : line[2].toCharArray()) days += weekdays[d - '0'];
				html.append("<p><b>週" + days + "</b> (" + line[2] + ")<br>");
				for (int m = minutes(line[3]); m <= minutes(line[4]); m += Integer.parseInt(line[5])) html.append(String.format("%02d:%02d ", m / 60, m % 60));
				html.append("</p>");
			}
		}
		return html.toString();
	}

	// log rows {plate, direction, seq, time, stopId} of a route on a date: every stop each trip reached by now
	private static ArrayList<Object[]> carLog(File folder, String routeId, LocalDate date) throws IOException {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		ZonedDateTime now = ZonedDateTime.now(TAIPEI);
		for (String direction : new String[] { "0", "1" }) {
			ArrayList<String[]> stops = stops(folder, routeId, direction);
			for (String[] line : timetables(routeId, direction)) {
				String[] offsets = line[6].split(" ");
				for (Object[] trip : dayTrips(line, date)) {
					for (int i = 0; i < stops.size() && i < offsets.length; i++) {
						ZonedDateTime at = ((ZonedDateTime) trip[0]).plusMinutes(Integer.parseInt(offsets[i]));
						if (!at.isAfter(now)) rows.add(new Object[] { trip[1], direction, "" + (i + 1), at, stops.get(i)[0] });
					}
				}
			}
		}
		rows.sort((a, b) -> a[0].equals(b[0]) ? ((ZonedDateTime) a[3]).compareTo((ZonedDateTime) b[3]) : ((String) a[0]).compareTo((String) b[0]));
		return rows;
	}

	// getdb.pl on the table carinforealtime (the logged stop times of the buses):
	// "<s> cols from carinforealtime where routeid='..' and gpsdate='MM-dd' [and direction=d] order by platenum,gpstime"
	// -> {result: [{data: [column names]}, {data: [values]}...]}; columns platenum, direction, seq, gpstime
	private static String carLogQuery(String sql) throws Exception {
		Matcher m = Pattern.compile("<s>\\s*(.*?)\\s+from\\s+carinforealtime\\s+where\\s+(.*?)(\\s+order\\s+by.*)?$").matcher(sql == null ? "" : sql.trim());
		if (!m.matches()) return null;
		String where = m.group(2);
		String routeId = field("routeid='([^']*)'", where), day = field("gpsdate='([^']*)'", where), direction = field("direction=(\\d)", where);
		File folder = routeFolder(routeId);
		JSONArray result = new JSONArray();
		String[] columns = m.group(1).split("\\s*,\\s*");
		result.put(new JSONObject().put("data", new JSONArray(columns)));
		if (folder == null || day == null) return new JSONObject().put("result", result).toString();
		for (Object[] row : carLog(folder, routeId, pastDate(day))) {
			if (direction != null && !direction.equals(row[1])) continue;
			JSONArray values = new JSONArray();
			for (String column : columns) {
				if (column.equals("platenum")) values.put(row[0]);
				else if (column.equals("direction")) values.put(row[1]);
				else if (column.equals("seq")) values.put(row[2]);
				else if (column.equals("gpstime")) values.put(DateTimeFormatter.ofPattern("HH:mm").format((ZonedDateTime) row[3]));
				else values.put("");
			}
			result.put(new JSONObject().put("data", values));
		}
		return new JSONObject().put("result", result).toString();
	}

	private static String field(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : null;
	}

	// getCarInfo.pl: the drive log of a bus on a date (date=-n: n days ago): platenum, or else the bus whose trip
	// reached stopid nearest to neartime; {platenum, routeid, date "MM-dd", log: [{id: stop id without city code and
	// direction, s: sequence, t: "HH:mm", d: direction}]} in time order, up to now
	private static String carInfo(HashMap params) throws Exception {
		String routeId = (String) params.get("routeid");
		File folder = routeFolder(routeId);
		if (folder == null) return null;
		LocalDate date = LocalDate.now(TAIPEI).minusDays(params.get("date") == null ? 0 : -Integer.parseInt((String) params.get("date")));
		ArrayList<Object[]> rows = carLog(folder, routeId, date);
		String plate = (String) params.get("platenum");
		if (plate == null && params.get("neartime") != null) {
			int near = minutes((String) params.get("neartime")), best = Integer.MAX_VALUE;
			for (Object[] row : rows) {
				ZonedDateTime at = (ZonedDateTime) row[3];
				int diff = Math.abs(at.getHour() * 60 + at.getMinute() - near);
				if (row[4].equals(params.get("stopid")) && diff < best) {
					best = diff;
					plate = (String) row[0];
				}
			}
		}
		JSONArray log = new JSONArray();
		for (Object[] row : rows) {
			if (!row[0].equals(plate)) continue;
			log.put(new JSONObject().put("id", ((String) row[4]).substring(3).split("_")[0]).put("s", row[2])
					.put("t", DateTimeFormatter.ofPattern("HH:mm").format((ZonedDateTime) row[3])).put("d", row[1]));
		}
		return new JSONObject().put("platenum", plate == null ? "" : plate).put("routeid", routeId).put("date", DateTimeFormatter.ofPattern("MM-dd").format(date))
				.put("log", log).toString();
	}

	// getplatenumdate.pl: the routes a bus runs and the dates of the last week it ran them: [{routeid, datelist "MM-dd,.."}]
	private static String plateNumDates(String plate) throws Exception {
		JSONArray rows = new JSONArray();
		ArrayList<String> routeIds = new ArrayList<String>();
		for (String line : lines(new File(data, "timetable"))) {
			String[] c = line.split(",");
			if (Arrays.asList(c[7].split(" ")).contains(plate) && !routeIds.contains(c[0])) routeIds.add(c[0]);
		}
		for (String routeId : routeIds) {
			String dates = "";
			for (int n = 0; n < 7; n++) {
				LocalDate date = LocalDate.now(TAIPEI).minusDays(n);
				boolean ran = false;
				for (String direction : new String[] { "0", "1" }) {
					for (String[] line : timetables(routeId, direction)) {
						for (Object[] trip : dayTrips(line, date)) ran |= trip[1].equals(plate) && !((ZonedDateTime) trip[0]).isAfter(ZonedDateTime.now(TAIPEI));
					}
				}
				if (ran) dates += (dates.isEmpty() ? "" : ",") + DateTimeFormatter.ofPattern("MM-dd").format(date);
			}
			rows.put(new JSONObject().put("routeid", routeId).put("datelist", dates));
		}
		return rows.toString();
	}

	// MOTC /Bus/<type>/City/<City> rows of the routes in $filter, with the fields of $select:
	// RealTimeByFrequency (each bus on the road, its position between the stops it passed and comes to),
	// RealTimeNearStop (each bus and the stop it last reached), Route (the route and its map picture URL)
	private static String motcBus(String type, String motcCity, HashMap params) throws Exception {
		String[] city = null;
		for (String[] c : MOTC_CITIES) {
			if (c[0].equals(motcCity)) city = c;
		}
		File folder = city == null ? null : folderOf(city[1]);
		if (folder == null) return null;
		HashSet<String> routeIds = matches("RouteID eq '([^']*)'", (String) params.get("$filter"));
		String select = (String) params.get("$select");
		ZonedDateTime now = ZonedDateTime.now(TAIPEI).withNano(0);
		HashMap<String, String[]> names = stopNames(folder);
		JSONArray rows = new JSONArray();
		if (type.equals("RealTimeNearStop")) {
			JSONArray all = new JSONArray(nearStops(city[1]));
			for (int i = 0; i < all.length(); i++) {
				if (routeIds.isEmpty() || routeIds.contains(all.getJSONObject(i).getString("RouteID"))) rows.put(all.getJSONObject(i));
			}
		}
		for (String line : lines(new File(folder, "route"))) {
			String[] route = line.split(",");
			String[] ids = motcIds(route[3]);
			if (!routeIds.isEmpty() && !routeIds.contains(ids[0])) continue;
			JSONObject name = new JSONObject().put("Zh_tw", route[2].split("##")[0]).put("En", route[4].split("##")[0]);
			if (type.equals("Route")) rows.put(new JSONObject().put("RouteUID", city[2] + ids[0]).put("RouteID", ids[0]).put("RouteName", name)
					.put("RouteMapImageUrl", base() + "tdx.transportdata.tw/routemap/" + route[3] + ".png"));
			if (!type.equals("RealTimeByFrequency")) continue;
			for (String direction : new String[] { "0", "1" }) {
				String[] timetable = timetable(route[3], direction);
				if (timetable == null) continue;
				String[] offsets = timetable[6].split(" ");
				ArrayList<String[]> stops = stops(folder, route[3], direction);
				for (Object[] trip : trips(timetable, now)) {
					double seconds = now.toEpochSecond() - ((ZonedDateTime) trip[0]).toEpochSecond();
					if (seconds < 0 || seconds >= Long.parseLong(offsets[offsets.length - 1]) * 60) continue;
					int i = 0;
					while (i + 2 < offsets.length && Long.parseLong(offsets[i + 1]) * 60 <= seconds) i++;
					String[] a = names.get(stops.get(i)[1]), b = names.get(stops.get(i + 1)[1]);
					double f = (seconds / 60 - Integer.parseInt(offsets[i])) / (Integer.parseInt(offsets[i + 1]) - Integer.parseInt(offsets[i]));
					double lat = Double.parseDouble(a[2]) + f * (Double.parseDouble(b[2]) - Double.parseDouble(a[2]));
					double lon = Double.parseDouble(a[3]) + f * (Double.parseDouble(b[3]) - Double.parseDouble(a[3]));
					double azimuth = Math.toDegrees(Math.atan2(Double.parseDouble(b[3]) - Double.parseDouble(a[3]), Double.parseDouble(b[2]) - Double.parseDouble(a[2])));
					rows.put(new JSONObject().put("PlateNumb", trip[2]).put("RouteID", ids[0]).put("RouteName", name).put("SubRouteID", ids[1])
							.put("Direction", Integer.parseInt(direction)).put("BusPosition", new JSONObject().put("PositionLat", lat).put("PositionLon", lon))
							.put("Azimuth", Math.round((azimuth + 360) % 360)).put("GPSTime", ISO.format(now)).put("UpdateTime", ISO.format(now)));
				}
			}
		}
		if (select == null) return rows.toString();
		JSONArray selected = new JSONArray();
		for (int i = 0; i < rows.length(); i++) selected.put(new JSONObject(rows.getJSONObject(i), select.split(",")));
		return selected.toString();
	}

	// route map picture (PNG): the route's stops placed by their coordinates, joined in order, go in blue and back in red
	private static byte[] routeMapPng(String routeId) throws Exception {
		File folder = routeFolder(routeId);
		if (folder == null || routeLine(folder, routeId) == null) return null;
		HashMap<String, String[]> names = stopNames(folder);
		ArrayList<ArrayList<double[]>> lines = new ArrayList<ArrayList<double[]>>();
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		for (String direction : new String[] { "0", "1" }) {
			ArrayList<double[]> points = new ArrayList<double[]>();
			for (String[] stop : stops(folder, routeId, direction)) {
				double lat = Double.parseDouble(names.get(stop[1])[2]), lon = Double.parseDouble(names.get(stop[1])[3]);
				points.add(new double[] { lat, lon });
				minLat = Math.min(minLat, lat);
				maxLat = Math.max(maxLat, lat);
				minLon = Math.min(minLon, lon);
				maxLon = Math.max(maxLon, lon);
			}
			lines.add(points);
		}
		int size = 400, margin = 30;
		double scale = (size - 2 * margin) / Math.max(Math.max(maxLat - minLat, maxLon - minLon), 1e-6);
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, size, size);
		g.setStroke(new java.awt.BasicStroke(3));
		java.awt.Color[] colors = { java.awt.Color.BLUE, java.awt.Color.RED };
		for (int d = 0; d < lines.size(); d++) {
			g.setColor(colors[d]);
			int px = -1, py = -1;
			for (double[] p : lines.get(d)) {
				int x = margin + (int) ((p[1] - minLon) * scale) + d * 4, y = size - margin - (int) ((p[0] - minLat) * scale) + d * 4;
				if (px >= 0) g.drawLine(px, py, x, y);
				g.fillOval(x - 5, y - 5, 10, 10);
				px = x;
				py = y;
			}
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	// timetable page of a route (the URL getRouteMapOrScheduleUrl gives for type 1)
	private static String routeSchedulePage(String routeId) throws Exception {
		String schedule = detailSchedule(routeId);
		return schedule.isEmpty() ? null : "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>" + schedule + "</body></html>";
	}

	// getBusSchedule2.pl: the day's trips (date yyyyMMdd, else today) of the routes in routeid (comma list), only those
	// of one bus when vehicle is "1_<plate>": [{r: routeId, d: direction, p: bus, s: [{i: station of the stop, s: sequence, t: "HH:mm"}]}]
	private static String busSchedule(HashMap params) throws Exception {
		String day = (String) params.get("date");
		LocalDate date = day == null || day.length() != 8 ? LocalDate.now(TAIPEI) : LocalDate.parse(day, DateTimeFormatter.ofPattern("yyyyMMdd"));
		String vehicle = (String) params.get("vehicle");
		String plate = vehicle == null ? null : vehicle.substring(vehicle.indexOf('_') + 1);
		JSONArray rows = new JSONArray();
		for (String routeId : ((String) params.get("routeid")).split(",")) {
			File folder = routeFolder(routeId);
			if (folder == null) continue;
			for (String direction : new String[] { "0", "1" }) {
				ArrayList<String[]> stops = stops(folder, routeId, direction);
				for (String[] line : timetables(routeId, direction)) {
					String[] offsets = line[6].split(" ");
					for (Object[] trip : dayTrips(line, date)) {
						if (plate != null && !((String) trip[1]).replace("-", "").equalsIgnoreCase(plate.replace("-", ""))) continue;
						JSONArray times = new JSONArray();
						for (int i = 0; i < stops.size() && i < offsets.length; i++) {
							times.put(new JSONObject().put("i", stops.get(i)[0].substring(3).split("_")[0]).put("s", i + 1)
									.put("t", DateTimeFormatter.ofPattern("HH:mm").format(((ZonedDateTime) trip[0]).plusMinutes(Integer.parseInt(offsets[i])))));
						}
						rows.put(new JSONObject().put("r", routeId).put("d", direction).put("p", trip[1]).put("s", times));
					}
				}
			}
		}
		return rows.toString();
	}

	// Places nearby search: the sample places (file places) of a type, or whose name holds the keyword, within radius
	// metres of location "lat,lng", nearest first, at most 20; English names when language is en
	private static String nearbyPlaces(HashMap params) throws Exception {
		String[] location = String.valueOf(params.get("location")).split(",");
		if (location.length != 2) return null;
		double lat = Double.parseDouble(location[0]), lon = Double.parseDouble(location[1]);
		double radius = params.get("radius") == null ? 1000 : Double.parseDouble((String) params.get("radius"));
		String type = (String) params.get("type"), keyword = (String) params.get("keyword");
		boolean en = String.valueOf(params.get("language")).startsWith("en");
		ArrayList<Object[]> found = new ArrayList<Object[]>(); // {metres, place}
		List<String> lines = lines(new File(data, "places"));
		for (int i = 0; i < lines.size(); i++) {
			String[] c = lines.get(i).split(",");
			List<String> types = Arrays.asList(c[0].split(" "));
			boolean match = type != null ? types.contains(type)
					: keyword != null && (c[1].contains(keyword) || c[2].toLowerCase().contains(keyword.toLowerCase()));
			double metres = metres(lat, lon, Double.parseDouble(c[3]), Double.parseDouble(c[4]));
			if (!match || metres > radius) continue;
			JSONObject position = new JSONObject().put("lat", Double.parseDouble(c[3])).put("lng", Double.parseDouble(c[4]));
			found.add(new Object[] { metres, new JSONObject().put("place_id", "place" + (i + 1)).put("name", en ? c[2] : c[1])
					.put("geometry", new JSONObject().put("location", position)).put("rating", Double.parseDouble(c[5])).put("vicinity", c[6])
					.put("types", new JSONArray(types)) });
		}
		found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
		JSONArray results = new JSONArray();
		for (int i = 0; i < found.size() && i < 20; i++) results.put(found.get(i)[1]);
		return new JSONObject().put("results", results).put("status", results.length() == 0 ? "ZERO_RESULTS" : "OK").toString();
	}

	// MOTC Bike/Station/City/<City>: the sample bike stations of the city (file bikestations)
	private static String bikeStations(String motcCity) throws Exception {
		String[] city = null;
		for (String[] c : MOTC_CITIES) {
			if (c[0].equals(motcCity)) city = c;
		}
		if (city == null) return null;
		JSONArray rows = new JSONArray();
		for (String line : lines(new File(data, "bikestations"))) {
			String[] c = line.split(",");
			if (!c[0].equals(city[1])) continue;
			rows.put(new JSONObject().put("StationUID", city[2] + c[1]).put("StationID", c[1]).put("StationName", new JSONObject().put("Zh_tw", c[2]).put("En", c[3]))
					.put("StationPosition", new JSONObject().put("PositionLon", Double.parseDouble(c[5])).put("PositionLat", Double.parseDouble(c[4])))
					.put("StationAddress", new JSONObject().put("Zh_tw", c[7])).put("BikesCapacity", Integer.parseInt(c[6])));
		}
		return rows.toString();
	}

	// openrouteservice foot-walking directions (GeoJSON) from start to end ("lon,lat"): an L-shaped path, first along the
	// parallel of the start, then along the meridian of the end, a point about every 100 m (at most 20 a leg);
	// summary distance in metres and duration in seconds at 5 km/h
	private static String walkingRoute(HashMap params) throws Exception {
		String[] start = String.valueOf(params.get("start")).split(","), end = String.valueOf(params.get("end")).split(",");
		if (start.length != 2 || end.length != 2) return null;
		double lon1 = Double.parseDouble(start[0]), lat1 = Double.parseDouble(start[1]);
		double lon2 = Double.parseDouble(end[0]), lat2 = Double.parseDouble(end[1]);
		double[][] corners = { { lon1, lat1 }, { lon2, lat1 }, { lon2, lat2 } };
		JSONArray coordinates = new JSONArray().put(new JSONArray().put(round6(lon1)).put(round6(lat1)));
		double metres = 0;
		for (int leg = 0; leg < 2; leg++) {
			double[] a = corners[leg], b = corners[leg + 1];
			double length = metres(a[1], a[0], b[1], b[0]);
			if (length == 0) continue;
			metres += length;
			int steps = Math.max(1, Math.min(20, (int) Math.ceil(length / 100)));
			for (int k = 1; k <= steps; k++) {
				coordinates.put(new JSONArray().put(round6(a[0] + (b[0] - a[0]) * k / steps)).put(round6(a[1] + (b[1] - a[1]) * k / steps)));
			}
		}
		JSONObject summary = new JSONObject().put("distance", Math.round(metres * 10) / 10.0).put("duration", Math.round(metres / (5000.0 / 3600) * 10) / 10.0);
		JSONObject feature = new JSONObject().put("type", "Feature")
				.put("properties", new JSONObject().put("summary", summary).put("way_points", new JSONArray().put(0).put(coordinates.length() - 1)))
				.put("geometry", new JSONObject().put("type", "LineString").put("coordinates", coordinates));
		JSONArray bbox = new JSONArray().put(Math.min(lon1, lon2)).put(Math.min(lat1, lat2)).put(Math.max(lon1, lon2)).put(Math.max(lat1, lat2));
		return new JSONObject().put("type", "FeatureCollection").put("bbox", bbox).put("features", new JSONArray().put(feature)).toString();
	}

	private static double round6(double value) {
		return Math.round(value * 1e6) / 1e6;
	}

	// metres between two points (haversine)
	private static double metres(double lat1, double lon1, double lat2, double lon2) {
		return distance(new String[] { "", "", "" + lat1, "" + lon1 }, new String[] { "", "", "" + lat2, "" + lon2 });
	}

	// ---- the train screen: stations, timetables between two stations, a station's departures page, flights; from the
	// sample files citydb/bustrain/{<TYPE>station.json, trainClassification[_<type>].json, airline_air.csv, traintimetable,
	// flighttimetable}

	// the answers of the train screen's paths, null for other paths
	private static String trains(String host, String path, HashMap params) throws Exception {
		if (host.matches("calretro\\d*\\.tech")) {
			if (path.equals("cgi-bin/gettrainbasicinfo.pl")) return trainStations(params);
			if (path.equals("cgi-bin/gettraintimetable.pl") && params.containsKey("fromstation")) return trainTimetable(params);
			if (path.matches("train/(trainClassification(_\\w+)?\\.json|airline_air\\.csv)")) return trainFileText(path.substring(6));
			if (path.matches("train/timetable(_\\w+)?/\\w+\\.html")) return stationDepartures(path);
		}
		String fids = "api/basic/v2/Air/FIDS/Airport/Departure/";
		if (host.equals("tdx.transportdata.tw") && path.startsWith(fids)) return flights(path.substring(fids.length()), (String) params.get("$filter"));
		return null;
	}

	private static File trainFile(String name) {
		return new File(data, "citydb/bustrain/" + name);
	}

	private static String trainFileText(String name) throws IOException {
		File file = trainFile(name);
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
	}

	// gettrainbasicinfo: the stations (airports) of a type (tra, thsr, air), the one of stationid if given:
	// [{S id, SN name, SE English name, PL latitude, PN longitude, f facilities}], or with format=csv the header
	// S,SN,SE,PL,PN,f and a line a station ("@" for "," in f)
	private static String trainStations(HashMap params) throws Exception {
		String text = trainFileText(String.valueOf(params.get("type")).toUpperCase() + "station.json");
		if (text == null) return null;
		JSONArray stations = new JSONArray(text), rows = new JSONArray();
		for (int i = 0; i < stations.length(); i++) {
			if (params.get("stationid") == null || stations.getJSONObject(i).getString("S").equals(params.get("stationid"))) rows.put(stations.getJSONObject(i));
		}
		if (!"csv".equals(params.get("format"))) return rows.toString();
		StringBuilder csv = new StringBuilder("S,SN,SE,PL,PN,f\n");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject s = rows.getJSONObject(i);
			JSONArray f = s.has("f") ? s.getJSONArray("f") : new JSONArray();
			csv.append(s.getString("S") + "," + s.getString("SN") + "," + s.getString("SE") + "," + s.get("PL") + "," + s.get("PN") + "," + f.toString().replace(",", "@") + "\n");
		}
		return csv.toString();
	}

	// class id -> {Zh_tw, En} of a type's trains (trainClassification.json for TRA, trainClassification_<type>.json)
	private static HashMap<String, JSONObject> trainClasses(String type) throws Exception {
		HashMap<String, JSONObject> classes = new HashMap<String, JSONObject>();
		String text = trainFileText("trainClassification" + (type.equals("TRA") ? "" : "_" + type.toLowerCase()) + ".json");
		JSONArray rows = new JSONArray(text == null ? "[]" : text);
		for (int i = 0; i < rows.length(); i++) classes.put(rows.getJSONObject(i).getString("TrainTypeID"), rows.getJSONObject(i).getJSONObject("TrainTypeName"));
		return classes;
	}

	// the trains of a type (file traintimetable) that run on a date: {train no, class id, direction, station ids,
	// minutes after midnight at each station}
	private static ArrayList<Object[]> trainRuns(String type, LocalDate date) throws IOException {
		ArrayList<Object[]> runs = new ArrayList<Object[]>();
		for (String line : lines(trainFile("traintimetable"))) {
			String[] c = line.split(",");
			if (!c[0].equals(type) || c[3].indexOf((char) ('0' + date.getDayOfWeek().getValue())) < 0) continue;
			String[] stops = c[8].split(" ");
			for (int m = minutes(c[4]), k = 0; m <= minutes(c[5]); m += Integer.parseInt(c[6]), k++) {
				String[] ids = new String[stops.length];
				int[] at = new int[stops.length];
				for (int i = 0; i < stops.length; i++) {
					ids[i] = stops[i].split(":")[0];
					at[i] = m + Integer.parseInt(stops[i].split(":")[1]);
				}
				runs.add(new Object[] { "" + (Integer.parseInt(c[7]) + 2 * k), c[1], c[2], ids, at });
			}
		}
		return runs;
	}

	private static String hhmm(int minutes) {
		return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
	}

	// gettraintimetable between two stations (fromstation, tostation) on a date (yyyy-MM-dd, else today): the trains
	// of the type that stop at both, the first before the second, by departure: {TN train no, TC {Zh_tw, En} class,
	// D direction, DT departure "HH:mm", AT arrival "HH:mm", Ed last station id}
	private static String trainTimetable(HashMap params) throws Exception {
		String type = String.valueOf(params.get("type")).toUpperCase();
		LocalDate date = params.get("date") == null ? LocalDate.now(TAIPEI) : LocalDate.parse((String) params.get("date"));
		HashMap<String, JSONObject> classes = trainClasses(type);
		ArrayList<Object[]> trains = new ArrayList<Object[]>(); // {departure minutes, row}
		for (Object[] run : trainRuns(type, date)) {
			List<String> ids = Arrays.asList((String[]) run[3]);
			int from = ids.indexOf(params.get("fromstation")), to = ids.indexOf(params.get("tostation"));
			if (from < 0 || to <= from) continue;
			int[] at = (int[]) run[4];
			trains.add(new Object[] { at[from], new JSONObject().put("TN", run[0]).put("TC", classes.get(run[1])).put("D", run[2]).put("DT", hhmm(at[from]))
					.put("AT", hhmm(at[to])).put("Ed", ids.get(ids.size() - 1)) });
		}
		trains.sort((a, b) -> (Integer) a[0] - (Integer) b[0]);
		JSONArray rows = new JSONArray();
		for (Object[] train : trains) rows.put(train[1]);
		return rows.toString();
	}

	// train/timetable<sfx>/<id>.html: today's departures (Taipei) from a station (sfx "" TRA, "_thsr") or an airport
	// ("_air"), by time: train no or flight, class or airline, time, last station or destination
	private static String stationDepartures(String path) throws Exception {
		Matcher m = Pattern.compile("train/timetable(_(\\w+))?/(\\w+)\\.html").matcher(path);
		if (!m.matches()) return null;
		String type = m.group(2) == null ? "TRA" : m.group(2).toUpperCase(), stationId = m.group(3);
		String text = trainFileText(type + "station.json");
		if (text == null) return null;
		HashMap<String, String> names = new HashMap<String, String>();
		JSONArray stations = new JSONArray(text);
		for (int i = 0; i < stations.length(); i++) names.put(stations.getJSONObject(i).getString("S"), stations.getJSONObject(i).getString("SN") + " " + stations.getJSONObject(i).getString("SE"));
		if (!names.containsKey(stationId)) return null;
		LocalDate today = LocalDate.now(TAIPEI);
		ArrayList<Object[]> departures = new ArrayList<Object[]>(); // {minutes, number, class, destination}
		if (type.equals("AIR")) {
			HashMap<String, String> airlines = new HashMap<String, String>();
			for (String line : lines(trainFile("airline_air.csv"))) airlines.put(line.split(",")[0], line.split(",")[2] + " " + line.split(",")[3]);
			for (String line : lines(trainFile("flighttimetable"))) {
				String[] c = line.split(",");
				if (c[2].equals(stationId) && c[4].indexOf((char) ('0' + today.getDayOfWeek().getValue())) >= 0) departures.add(new Object[] { minutes(c[5]), c[0] + " " + c[1], airlines.get(c[0]), names.get(c[3]) });
			}
		} else {
			HashMap<String, JSONObject> classes = trainClasses(type);
			for (Object[] run : trainRuns(type, today)) {
				List<String> ids = Arrays.asList((String[]) run[3]);
				int i = ids.indexOf(stationId);
				JSONObject c = classes.get(run[1]);
				if (i >= 0 && i < ids.size() - 1) departures.add(new Object[] { ((int[]) run[4])[i], run[0], c == null ? "" : c.getString("Zh_tw") + " " + c.getString("En"), names.get(ids.get(ids.size() - 1)) });
			}
		}
		departures.sort((a, b) -> (Integer) a[0] - (Integer) b[0]);
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body><h3>" + names.get(stationId) + " " + today + "</h3>");
		html.append("<table class=\"table_border\"><tr class=\"header\"><td>車次 No.</td><td>車種 Class</td><td>時間 Time</td><td>終點 To</td></tr>");
		for (Object[] d : departures) html.append("<tr><td>" + d[1] + "</td><td>" + d[2] + "</td><td>" + hhmm((Integer) d[0]) + "</td><td>" + d[3] + "</td></tr>");
		return html.append("</table></body></html>").toString();
	}

	// MOTC FIDS departures of an airport today (Taipei time): the flights of flighttimetable from it that fly today to the
	// airport of $filter (ArrivalAirportID eq '..'; all without), by departure: FlightDate, FlightNumber, AirlineID,
	// DepartureAirportID, ArrivalAirportID, ScheduleDepartureTime, ScheduleArrivalTime, EstimatedDepartureTime,
	// ActualDepartureTime (once it has left), DepartureRemark, Terminal, Gate, UpdateTime
	private static String flights(String airport, String filter) throws Exception {
		HashSet<String> to = matches("ArrivalAirportID eq '([^']*)'", filter);
		ZonedDateTime now = ZonedDateTime.now(TAIPEI).withNano(0);
		LocalDate today = now.toLocalDate();
		DateTimeFormatter time = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
		ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
		for (String line : lines(trainFile("flighttimetable"))) {
			String[] c = line.split(",");
			if (!c[2].equals(airport) || (!to.isEmpty() && !to.contains(c[3])) || c[4].indexOf((char) ('0' + today.getDayOfWeek().getValue())) < 0) continue;
			ZonedDateTime departure = today.atStartOfDay(TAIPEI).plusMinutes(minutes(c[5]));
			boolean left = !departure.isAfter(now);
			JSONObject row = new JSONObject().put("FlightDate", today.toString()).put("FlightNumber", c[1]).put("AirlineID", c[0]).put("DepartureAirportID", c[2])
					.put("ArrivalAirportID", c[3]).put("ScheduleDepartureTime", time.format(departure)).put("ScheduleArrivalTime", time.format(departure.plusMinutes(Integer.parseInt(c[6]))))
					.put("EstimatedDepartureTime", time.format(departure)).put("DepartureRemark", left ? "出發 DEPARTED" : "準時 ON TIME").put("Terminal", c[7]).put("Gate", c[8])
					.put("UpdateTime", ISO.format(now));
			if (left) row.put("ActualDepartureTime", time.format(departure));
			rows.add(row);
		}
		rows.sort((a, b) -> a.getString("ScheduleDepartureTime").compareTo(b.getString("ScheduleDepartureTime")));
		return new JSONArray(rows).toString();
	}
}
