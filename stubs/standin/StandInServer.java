/*
 * Stand-in for the outside servers that the data layer's jobs call, so that runs and tests reach no outside host.
 * With the system property busquery.standin set (e.g. http://127.0.0.1:8765/) every URL prefix of the code is that
 * base followed by the original host, so a request arrives here as /<original host>/<path>. Served (anything else
 * gets 404 and a line on stderr):
 * - the app's host (calretro.tech, calretro2.tech ... calretro10.tech):
 *     cgi-bin/getDownloadParameter.pl  start-up settings: server time, and for each city asked for (citycode, citylist)
 *                                      that has a database in <data>/citydb: {citycode, zip (archive name), version}
 *     citydb5/<folder>.zip             the city database <data>/citydb/<folder> zipped (entries <folder>/<file>)
 *     cgi-bin/getBusStopSchedule.pl    today's times of a stop (routeid, stopid, direction): JSON array of "HH:mm"
 *     cgi-bin/getHKData.pl             relay: answers its url parameter as this server answers that URL
 * - the MOTC transport API (TDX): tdx.transportdata.tw/api/basic/v2/Bus/EstimatedTimeOfArrival/City/<City>
 *     rows of the routes in $filter (RouteID eq '..' [and StopID eq '..']), with the fields of $select
 * Every answer is computed from the sample data in the data folder (citydb/<folder>/{route,stop,stoplocation} and the
 * file timetable, whose first line gives its format) and the clock, in Taiwan time. MOTC ids of a Keelung route
 * kee03590: SubRouteID 03590, RouteID 0359 (without the sub-route digit); StopID of kee1001_0: 1001.
 * Estimate of a stop: the first trip of its route and direction that reaches it from now on; if that trip has left
 * its first stop: StopStatus 0, EstimateTime (seconds until it reaches the stop), PlateNumb; if it leaves later today:
 * StopStatus 1 and NextBusTime; else StopStatus 3 (last bus gone), or 4 when the route has no service today.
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
	static final String[][] MOTC_CITIES = { { "Keelung", "kee" } }; // MOTC City, city code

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
		return "http://127.0.0.1:" + port + "/";
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		if (executor != null) executor.shutdownNow();
		server = null;
	}

	private static void reply(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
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
			if (path.matches("citydb5/\\w+\\.zip")) return zip(path.substring(8, path.length() - 4));
		}
		String etaPath = "api/basic/v2/Bus/EstimatedTimeOfArrival/City/";
		if (host.equals("tdx.transportdata.tw") && path.startsWith(etaPath)) return utf8(estimates(path.substring(etaPath.length()), params));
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

	// trips {departure, day (-1 yesterday, 0 today, 1 tomorrow), bus} of a timetable line
	private static ArrayList<Object[]> trips(String[] line, ZonedDateTime now) {
		ArrayList<Object[]> trips = new ArrayList<Object[]>();
		String[] buses = line[7].split(" ");
		int first = minutes(line[3]), last = minutes(line[4]), headway = Integer.parseInt(line[5]);
		for (int day = -1; day <= 1; day++) {
			LocalDate date = now.toLocalDate().plusDays(day);
			if (line[2].indexOf((char) ('0' + date.getDayOfWeek().getValue())) < 0) continue;
			for (int m = first, k = 0; m <= last; m += headway, k++) {
				trips.add(new Object[] { date.atStartOfDay(TAIPEI).plusMinutes(m), day, buses[k % buses.length] });
			}
		}
		return trips;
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
		HashMap<String, String[]> names = new HashMap<String, String[]>();
		for (String line : lines(new File(folder, "stoplocation"))) {
			String[] c = line.split(",");
			names.put(c[0], new String[] { c[2], c[4].split("@")[0] });
		}
		ZonedDateTime now = ZonedDateTime.now(TAIPEI).withNano(0);
		JSONArray rows = new JSONArray();
		for (String line : lines(new File(folder, "route"))) {
			String[] route = line.split(",");
			String subRouteId = route[3].substring(3);
			String motcRouteId = subRouteId.substring(0, subRouteId.length() - 1);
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
