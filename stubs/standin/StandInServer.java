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
 * - the MOTC transport API (TDX), tdx.transportdata.tw/api/basic/v2/...:
 *     Bus/EstimatedTimeOfArrival/City/<City>  rows of the routes in $filter (RouteID eq '..' [and StopID eq '..']),
 *                                      with the fields of $select
 *     Tourism/Bus/Route/TaiwanTrip     the routes of the sample databases whose name holds 台灣好行
 * - Tisséo (Toulouse), api.tisseo.fr/v1/stops_schedules.json: next departures of lineId at stopPointId
 * - CTA (Chicago), www.transitchicago.com/api/1.0/alerts.aspx: the alerts of routeid in force now (file ctaalerts)
 * Every answer is computed from the sample data in the data folder (citydb/<folder>/{route,stop,stoplocation}, the
 * file timetable, whose first line gives its format, and ctaalerts) and the clock, in the city's time. MOTC ids of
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
		}
		String etaPath = "api/basic/v2/Bus/EstimatedTimeOfArrival/City/";
		if (host.equals("tdx.transportdata.tw") && path.startsWith(etaPath)) return utf8(estimates(path.substring(etaPath.length()), params));
		if (host.equals("tdx.transportdata.tw") && path.equals("api/basic/v2/Tourism/Bus/Route/TaiwanTrip")) return utf8(taiwanTrip());
		if (host.equals("api.tisseo.fr") && path.equals("v1/stops_schedules.json")) return utf8(tisseoDepartures(params));
		if (host.equals("www.transitchicago.com") && path.equals("api/1.0/alerts.aspx")) return utf8(ctaAlerts((String) params.get("routeid")));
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
		return new JSONObject().put("servertime", ISO.format(ZonedDateTime.now(TAIPEI).withNano(0))).put("citydb", citydb).toString();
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
}
