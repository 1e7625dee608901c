package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.FtpClient;
import com.calretro.busquery.util.Util;
import com.calretro.busquery.util.ZipUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

// Turns the company, stop and route tables into JSON and bus data files, plus the name-matching helpers they use.
// Prepares Hong Kong MTR, light rail and MTR bus data files and fare SQL scripts.
public class BusDataPreparer3 {
	private static final String userAgent = "Mozilla/5.0";
	/**
	 * Connection settings read only by openConnection2, which joins host, port and database name
	 * into a MySQL JDBC URL.
	 */
	private static String dbUser = "example_train2";
	private static String dbPassword = "DB_PASSWORD";
	private static String dbPort = "3306";
	private static String dbHost = "127.0.0.1";
	private static String dbName = "example_bus";
	/**
	 * The Unicode byte order mark; loadRouteFares and importFares strip this same character from
	 * the start of a line using its literal value.
	 */
	public static final String byteOrderMark = "\uFEFF";
	/**
	 * When true, the download helpers print the URL being fetched, the path saved to or the HTTP
	 * status they received.
	 */
	public static boolean debug;
	public static boolean flagC;
	public static String mrtFare;
	/**
	 * Set by generateBusData once exportFares has run, so later calls in the same JVM skip that
	 * export.
	 */
	public static boolean dataDirReady;
	public static String busPrefix;
	//existing data dir to read stop locations (lat/lon) from
	public static String dataDir;
	/**
	 * Directory that generateBusData creates when missing and then reads its XML tables and
	 * stops.txt from.
	 */
	public static String busDataDir;
	static Object lock;
	/**
	 * Static and shared by every instance: holds the name aliases that loadCompanyAliases puts in
	 * and that mapCompanyName reads.
	 */
	public static HashMap stopCache;
	/**
	 * When true, generateBusData for the company id "HongKongBus" lets HongKongBusRealtime merge
	 * into the three JSON objects after they are built.
	 */
	public static boolean enableBusExtras;
	/**
	 * writeOperateWeekdays returns at once unless this is true.
	 */
	public static boolean verbose;
	/**
	 * Decides whether buildDataFiles appends the English route-group label to English
	 * destinations, and whether downloadGmbData appends the English area label.
	 */
	public static boolean downloadEnabled;
	/**
	 * Every route group array has the same layout: index 0 and 1 are two labels that
	 * buildRouteLookup joins as "label0@label1", and each later entry is either an exact route
	 * name or a range key of the form "RE@company@start@end".
	 */
	public static String[] cityflyerRoutes;
	public static String[] cache;
	public static String[] northLantauExternalRoutes;
	public static String[] northLantauAirportShuttleRoutes;
	public static String[] disneylandShuttleRoutes;
	public static String[] crossHarbourTunnelRoutes;
	public static String[] easternHarbourCrossingRoutes;
	public static String[] excludedNames;
	/**
	 * All groups, in the order buildRouteLookup reads them; a route listed in two groups keeps the
	 * labels of the later group, because its map entry is overwritten.
	 */
	public static String[][] routeGroups;
	// company id : company name
	public HashMap companyNames;
	// stop id : latitude,longitude
	public HashMap routeFares;
	/**
	 * Route ids that buildRoutes handled separately or left out of its JSON; buildRouteStops still
	 * records their stop names but writes no stop JSON for them.
	 */
	public HashSet seenRoutes;
	/**
	 * Holds route names, not stops: buildRoutes adds the names of routes whose English company
	 * part mentions "lwb", and buildDataFiles then labels routes with those names "LWB" instead of
	 * "KMB".
	 */
	public HashSet seenStops;
	/**
	 * Route names whose English company part is exactly "kmb", collected by buildRoutes and
	 * compared with seenStops to report names found in both.
	 */
	public HashSet busRoutes;
	/**
	 * Route ids as read from the route table, without the three-character prefix the loaded ids
	 * carry, of routes whose company name holds both "KMB" and "CTB" or both "LWB" and "CTB";
	 * buildCtb2KmbMapping treats these as the routes to map.
	 */
	public HashSet routeIdSet;
	/**
	 * Directory that downloadGmbData fills and that generateBusData and copyDataFiles read back
	 * from.
	 */
	public String tempDbName;
	/**
	 * Loaded from the idmap file in tempDbName; a key of "hkg" plus a route or stop id, or of
	 * "gmb" plus route name, start and end, marks a route or stop that buildRoutes or
	 * buildStopJson leaves out.
	 */
	public HashMap gmbIdMap;
	/**
	 * Route name to route id for routes whose English company part is "lrt feeder"; cleared at the
	 * start of each generateBusData.
	 */
	public HashMap lrtFeederRoutes;
	public HashSet deletedIds;
	public String lastRoute;
	public String lastStop;
	public String lastDataDir;
	/**
	 * Maps an unprefixed route id joined by "@" to the second part of a two-part stop name onto
	 * the first part; buildRouteStops fills it and adjustStopName looks it up with the route id
	 * minus its first three characters.
	 */
	public HashMap ctbToKmbNames;
	/**
	 * Flat list of pairs read two at a time: an even index holds a route id or company code and
	 * the next index a six-digit hex colour, so "hkrTWL" maps to "C60C30"; appendMtrLine,
	 * applyStopIdMapping and buildLightRailData each build their lookup from it.
	 */
	String[] routeColorPairs;

	static {
		BusDataPreparer3.debug = false;
		BusDataPreparer3.flagC = false;
		BusDataPreparer3.mrtFare = "mrtfare";
		BusDataPreparer3.dataDirReady = false;
		BusDataPreparer3.busPrefix = "hkbC";
		busDataDir = "HKBusDataXML";
		BusDataPreparer3.lock = new Object();
		BusDataPreparer3.stopCache = new HashMap();
		BusDataPreparer3.enableBusExtras = true;
		BusDataPreparer3.verbose = true;
		BusDataPreparer3.downloadEnabled = true;
		// Labels are given as Unicode escapes in index 0 and as plain English in index 1; from
		// index 2 on, the entries here are exact route names that findRangeMapping finds by direct
		// lookup.
		BusDataPreparer3.cityflyerRoutes = new String[] { "\u6a5f\u5834\u5feb\u7dda", "Cityflyer Routes", "A10", "A11",
				"A12", "A17", "A20", "A21", "A22", "A23", "A25", "A26", "A28", "A29", "NA10", "NA11", "NA12", "NA20",
				"NA21", "NA29", "A30", "A31", "A32", "A33", "A33X", "A34", "A36", "A37", "A38", "A41", "A41P", "A42",
				"A43", "A43P", "A46", "A47X" };
		BusDataPreparer3.cache = new String[] { "\u6a5f\u5834\u901a\u5bb5\u5df4\u58eb", "Overnight Routes - Airport",
				"N11", "N21", "N21A", "N23", "N26", "N29" };
		BusDataPreparer3.northLantauExternalRoutes = new String[] {
				"\u5927\u5dbc\u5c71\u5317\u90e8\u5c0d\u5916\u8def\u7dda", "North Lantau External Routes", "E11",
				"E11A", "E11B", "E11S", "E21", "E21A", "E21B", "E21C", "E21D", "E21X", "E22", "E22A", "E22C", "E22P",
				"E22S", "E22X", "E23", "E23A", "E31", "E32", "E32A", "E33", "E33P", "E36", "E36A", "E36P", "E36S", "E37",
				"E37C", "E41", "E42", "E42C", "E42P", "E43" };
		BusDataPreparer3.northLantauAirportShuttleRoutes = new String[] {
				"\u5927\u5dbc\u5c71\u5317\u90e8\u6a5f\u5834\u7a7f\u68ad\u5df4\u58eb", "North Lantau Airport Shuttle Bus",
				"S1", "S52", "S52A", "S52P", "S56", "S64", "S64C", "S64P", "S64X" };
		BusDataPreparer3.disneylandShuttleRoutes = new String[] {
				"\u8fea\u58eb\u5c3c\u6a02\u5712\u7a7f\u68ad\u8def\u7dda", "Disneyland Shuttle Routes", "R8" };
		// Range keys match by the leading number of a route name: "RE@KMB@100@199" covers route
		// 170X when the company passed is "KMB", because 170 lies between 100 and 199, both ends
		// included.
		BusDataPreparer3.crossHarbourTunnelRoutes = new String[] { "\u7d05\u96a7\u904e\u6d77\u5df4\u58eb\u8def\u7dda",
				"Cross Harbour Tunnel Routes", "RE@KMB@100@199", "RE@CTB@100@199" };
		BusDataPreparer3.easternHarbourCrossingRoutes = new String[] {
				"\u6771\u96a7\u904e\u6d77\u5df4\u58eb\u8def\u7dda", "Eastern Harbour Crossing Routes",
				"RE@KMB@600@699" };
		BusDataPreparer3.excludedNames = new String[] { "\u897f\u96a7\u904e\u6d77\u5df4\u58eb\u8def\u7dda",
				"Western Harbour Crossing Routes", "RE@KMB@900@999" };
		BusDataPreparer3.routeGroups = new String[][] { BusDataPreparer3.northLantauAirportShuttleRoutes,
				BusDataPreparer3.northLantauExternalRoutes, BusDataPreparer3.cache, BusDataPreparer3.cityflyerRoutes,
				BusDataPreparer3.disneylandShuttleRoutes, BusDataPreparer3.crossHarbourTunnelRoutes,
				BusDataPreparer3.easternHarbourCrossingRoutes, BusDataPreparer3.excludedNames };
	}

	/**
	 * Every collection starts empty, so data gathered in one run lives only inside the instance
	 * that built it.
	 */
	public BusDataPreparer3() {
		this.companyNames = new HashMap();
		this.routeFares = new HashMap();
		this.seenRoutes = new HashSet();
		this.seenStops = new HashSet();
		this.busRoutes = new HashSet();
		this.routeIdSet = new HashSet();
		this.tempDbName = "bushongkonggmbtmp";
		this.gmbIdMap = new HashMap();
		this.lrtFeederRoutes = new HashMap();
		this.deletedIds = new HashSet();
		this.lastRoute = "";
		this.lastStop = "";
		this.lastDataDir = "";
		this.ctbToKmbNames = new HashMap();
		// An odd number of entries would make the pair readers index past the end, so entries must
		// be added as key and colour pairs.
		this.routeColorPairs = new String[] { "hkrTWL", "C60C30", "hkrTKL", "522398", "hkrEAL", "00C1FE", "hkrSIL",
				"8B8000", "hkrISL", "00A1DE", "hkrAEL", "006B0A", "hkrTCL", "F9461C", "hkrTML", "62361B", "hkrKTL",
				"009B3A", "hkrDRL", "FC01DA", "hkl505", "C60C30", "hkl761P", "522398", "hkl706", "7243B8", "hkl615P",
				"00A1DE", "hkl614", "20C1FE", "hkl614P", "E27EA6", "hkl507", "009B3A", "hkl705", "00BB5A", "hkl751",
				"F9461C", "hkl610", "62361B", "hkl615", "F9E300", "hkt4001", "C60C30", "hkt4002", "522398", "hkt4003",
				"F9E300", "hkt4004", "00A1DE", "hkt4005", "E27EA6", "hkt4006", "009B3A", "hkt4007", "62361B", "CTB",
				"FFC90E", "KMB", "EC1C24", "LWB", "F27321", "GMB", "26A69A", "NLB", "1D2089", "LRT", "DD4C6D" };
	}

	/**
	 * Groups routes by name, departure and destination; where one route of a group
	 * holds every stop of the others in both directions, the others are removed from
	 * the route and stop files.
	 */
	public static void removeDuplicateRoutes(final String path_busdb) {
		try {
			// The shared readers are cleared first, so the grouping only sees the routes of
			// path_busdb.
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
			ReadBusInfoDB.initialize(path_busdb, "Zh_tw");
			final ArrayList<String> sortedRouteIds = new ArrayList<String>();
			sortedRouteIds.addAll(ReadBusInfoDB.allRouteIdList);
			// The comparator fixes the order of each group list; because the later tests use a
			// strictly greater count, the first route in that order wins ties.
			Collections.sort(sortedRouteIds, new RouteIdComparator2());
			final HashMap<String, ArrayList<String>> dictionary = new HashMap<String, ArrayList<String>>();
			for (final String key : sortedRouteIds) {
				final RouteInfo info = ReadBusInfoDB.getRouteInfo(key);
				// Routes count as the same when name, departure and destination all agree; route
				// 1A from X to Y gives the key "1A@X@Y".
				final String match_key = String.valueOf(info.name) + "@" + info.departure + "@" + info.destination;
				final ArrayList<String> same_route_list = dictionary.get(match_key);
				if (same_route_list == null) {
					final ArrayList<String> result = new ArrayList<String>();
					result.add(info.routeId);
					dictionary.put(match_key, result);
				} else {
					same_route_list.add(info.routeId);
				}
			}
			final ArrayList<String> all_deleted_routeIds = new ArrayList<String>();
			final ArrayList<String> keys = new ArrayList<String>();
			keys.addAll(dictionary.keySet());
			// Sorting only fixes the order of the printed report; the merge decisions do not
			// depend on it.
			Collections.sort(keys, new RouteKeyComparator2());
			int count = 1;
			for (final String key2 : keys) {
				final ArrayList<String> same_route_list2 = dictionary.get(key2);
				// A key with a single route has nothing to merge and is left alone.
				if (same_route_list2.size() > 1) {
					System.out.println(String.valueOf(count) + ":" + same_route_list2.size() + ":" + key2);
					System.out.println(same_route_list2);
					++count;
					HashMap<String, Integer> d0Map = new HashMap<String, Integer>();
					HashMap<String, Integer> d1Map = new HashMap<String, Integer>();
					String d0_lookup = null;
					String d1_lookup = null;
					int d0_longest = 0;
					int d1_longest = 0;
					for (int i = 0; i < same_route_list2.size(); ++i) {
						final String routeId = same_route_list2.get(i);
						final ArrayList<StopInfo> stops = (ArrayList<StopInfo>) ReadStopInfo
								.getStopInfoByRouteId(routeId);
						// Counts this route's stops in each direction; d0Map and d1Map keep only
						// routes with at least one stop in that direction.
						int d0_count = 0;
						int d1_count = 0;
						for (final StopInfo stop : stops) {
							if (stop.goBack.equals("0")) {
								++d0_count;
							}
							if (stop.goBack.equals("1")) {
								++d1_count;
							}
						}
						if (d0_count > d0_longest) {
							d0_lookup = routeId;
							d0_longest = d0_count;
						}
						if (d1_count > d1_longest) {
							d1_lookup = routeId;
							d1_longest = d1_count;
						}
						if (d0_count > 0) {
							d0Map.put(routeId, d0_count);
						}
						if (d1_count > 0) {
							d1Map.put(routeId, d1_count);
						}
					}
					// Prefer one route that is longest in both directions
					if (d0_lookup != null && d1_lookup != null && !d0_lookup.equals(d1_lookup)) {
						ArrayList<String> same_d0 = new ArrayList<String>();
						ArrayList<String> same_d1 = new ArrayList<String>();
						// When the longest outbound and longest return belong to different routes,
						// a route that ties for longest in both is looked for: with A at 12 and 10
						// stops and B at 12 and 11, d0_lookup is A and d1_lookup is B, the
						// outbound tie set holds A and B and the return set only B, so B becomes
						// the reference for both. The order ties are tried in follows the HashMap.
						for (final String key3 : d0Map.keySet()) {
							if (d0_longest == d0Map.get(key3)) {
								same_d0.add(key3);
							}
						}
						for (final String key3 : d1Map.keySet()) {
							if (d1_longest == d1Map.get(key3)) {
								same_d1.add(key3);
							}
						}
						if (same_d0.size() > 0 && same_d1.size() > 0) {
							for (final String key4 : same_d0) {
								if (same_d1.contains(key4)) {
									d1_lookup = (d0_lookup = key4);
									break;
								}
							}
						}
					}
					// A group is merged only when one route serves as reference or a direction has
					// no stops at all; if the tie search failed, the two lookups still differ and
					// the whole group is kept.
					if (d0_lookup == null || d1_lookup == null || d0_lookup.equals(d1_lookup)) {
						final ArrayList<String> d0 = new ArrayList<String>();
						final ArrayList<String> d2 = new ArrayList<String>();
						// Collects the location and direction keys of the reference stops in each
						// direction, so the other routes can be checked against them.
						if (d0_lookup != null) {
							for (final StopInfo stop2 : (ArrayList<StopInfo>) ReadStopInfo
									.getStopInfoByRouteId(d0_lookup)) {
								if (stop2.goBack.equals("0")) {
									d0.add(buildStopKey(stop2));
								}
							}
						}
						if (d1_lookup != null) {
							for (final StopInfo stop2 : (ArrayList<StopInfo>) ReadStopInfo
									.getStopInfoByRouteId(d1_lookup)) {
								if (stop2.goBack.equals("1")) {
									d2.add(buildStopKey(stop2));
								}
							}
						}
						final ArrayList<String> deleted_list = new ArrayList<String>();
						boolean skip = false;
						// Every stop of every route in the group must appear among the reference
						// stops of its direction; a single miss marks the group as skipped and
						// nothing in it is deleted.
						for (final String routeID : same_route_list2) {
							final ArrayList<StopInfo> stops2 = (ArrayList<StopInfo>) ReadStopInfo
									.getStopInfoByRouteId(routeID);
							for (final StopInfo stop3 : stops2) {
								if (stop3.goBack.equals("0")) {
									if (d0.contains(buildStopKey(stop3))) {
										continue;
									}
									System.out.println("Can't find stop " + stop3.name() + " in longest path");
								} else {
									// Stops whose direction is neither "0" nor "1" are not
									// checked.
									if (!stop3.goBack.equals("1") || d2.contains(buildStopKey(stop3))) {
										continue;
									}
									System.out.println("Can't find stop " + stop3.name() + " in longest path");
								}
								skip = true;
								break;
							}
							if (skip) {
								break;
							}
							// The reference route is the one kept: a route is spared only if it
							// equals the lookup of every direction that has one, so with d1_lookup
							// null the d0_lookup route survives.
							if ((d0_lookup == null || routeID.equals(d0_lookup))
									&& (d1_lookup == null || routeID.equals(d1_lookup))) {
								continue;
							}
							deleted_list.add(routeID);
						}
						if (skip) {
							continue;
						}
						System.out.println("Replace All stop by the longest d0 routeId:" + d0_lookup + "," + d0_longest);
						System.out.println("Replace All stop by the longest d1 routeId:" + d1_lookup + "," + d1_longest);
						System.out.println("Deleted RouteId: " + deleted_list);
						all_deleted_routeIds.addAll(deleted_list);
					}
				}
			}
			System.out.println("TotalRoutes: " + sortedRouteIds.size());
			System.out
					.println("AllDeletedRouteId:" + all_deleted_routeIds.size() + " : " + all_deleted_routeIds);
			// Route lines hold the route id in field 3 and stop lines in field 2; lines whose id
			// was deleted are dropped and both files are rewritten in place, with a newline after
			// every kept line.
			final String[] routeNames = FileUtil.readLine(String.valueOf(path_busdb) + "/route");
			final StringBuilder builder = new StringBuilder();
			for (final String routeName : routeNames) {
				final String[] a = routeName.split(",");
				if (!all_deleted_routeIds.contains(a[3])) {
					builder.append(String.valueOf(routeName) + "\n");
				}
			}
			FileUtil.writeFile(String.valueOf(path_busdb) + "/route", builder.toString());
			final String[] stopNames = FileUtil.readLine(String.valueOf(path_busdb) + "/stop");
			final StringBuilder builder2 = new StringBuilder();
			for (final String stopName : stopNames) {
				final String[] a2 = stopName.split(",");
				if (!all_deleted_routeIds.contains(a2[2])) {
					builder2.append(String.valueOf(stopName) + "\n");
				}
			}
			FileUtil.writeFile(String.valueOf(path_busdb) + "/stop", builder2.toString());
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes one "routeId,weekdays" line per route id for which loadWorkWeekdays returned a day
	 * string, into the operateweekday file of path_busdb.
	 */
	public static void writeOperateWeekdays(final String path_busdb) {
		try {
			if (!BusDataPreparer3.verbose) {
				return;
			}
			final String[] routeNames = FileUtil.readLine(String.valueOf(path_busdb) + "/route");
			final HashMap dictionary = new HashMap();
			String lookupString = "";
			int lookupCount = 0;
			// Route ids are looked up in batches of 40
			for (int i = 0; i < routeNames.length; ++i) {
				final String[] a = routeNames[i].split(",");
				// The ids of a batch are joined by commas: with 95 route lines, loadWorkWeekdays
				// is called with 40, 40 and then 15 ids.
				if (lookupString.isEmpty()) {
					lookupString = String.valueOf(lookupString) + a[3];
				} else {
					lookupString = String.valueOf(lookupString) + "," + a[3];
				}
				++lookupCount;
				if (lookupCount != 40) {
					continue;
				}
				loadWorkWeekdays(dictionary, lookupString);
				lookupString = "";
				lookupCount = 0;
			}
			// Sends the last partial batch; when the route count is a multiple of 40 it is empty
			// and skipped.
			if (!lookupString.isEmpty()) {
				loadWorkWeekdays(dictionary, lookupString);
			}
			final ArrayList<String> keys = new ArrayList<String>();
			keys.addAll(dictionary.keySet());
			// Lines are ordered by WeekdayKeyComparator and joined with newlines, without a
			// trailing one.
			Collections.sort(keys, new WeekdayKeyComparator());
			final StringBuilder sb = new StringBuilder();
			for (final String routeId : keys) {
				final String value = (String) dictionary.get(routeId);
				if (!sb.toString().isEmpty()) {
					sb.append("\n");
				}
				sb.append(String.valueOf(routeId) + "," + value);
			}
			FileUtil.writeFile(String.valueOf(path_busdb) + "/operateweekday", sb.toString());
		} catch (Exception ex) {
		}
	}

	/**
	 * Lists routes whose weekday field is exactly "0" or "06", numbering the matches from 1; the
	 * closing total counts all routes, not the matches.
	 */
	public static void printWeekendRoutes(final String path_busdb) {
		ReadBusInfoDB.initialize(path_busdb, "Zh_tw");

		int count = 0;
		for (final String key : (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
			final RouteInfo info = ReadBusInfoDB.getRouteInfo(key);
			// Routes with no weekday value are never listed.
			if (info.weekday != null) {
				if (info.weekday.equals("0") || info.weekday.equals("06")) {
					++count;
					System.out.println(
							String.valueOf(count) + " " + info.name + " " + info.routeId + " " + info.weekday);
				}
			}
		}
		System.out.println("Totals:" + ReadBusInfoDB.allRouteIdList.size());
	}

	/**
	 * Pairs the names in stoplist.csv with the position lines of per-company stop files and writes
	 * "name,second,first" lines to stoplocation2.csv, swapping the two parts of each position.
	 */
	public static void writeStopLocations(final String path_currentData) {
		try {
			final String[] locationLines = FileUtil.readLine(String.valueOf(path_currentData) + "/stoplist.csv");
			final ArrayList<String> nameList = new ArrayList<String>();
			final HashMap dictionary = new HashMap();
			String last_company = "";
			for (int i = 0; i < locationLines.length; ++i) {
				final String[] a = ApiPathProvider.splitCsvLine(locationLines[i]);
				// Only two-column rows count; any other row neither adds a name nor ends the
				// current company block.
				if (a.length == 2) {
					// When the company in column 0 changes, the names gathered so far are matched
					// with the lines of "stop-" plus that company value minus its first three
					// characters plus ".txt", so a company "hkbK" reads stop-K.txt.
					if (!last_company.isEmpty() && !a[0].equals(last_company)) {
						final String stop_file = "stop-" + last_company.substring(3) + ".txt";
						try {
							final String[] lines = FileUtil
									.readLine(String.valueOf(path_currentData) + "/" + stop_file);
							// Pairing is by line position, so it only happens when the file has
							// exactly as many lines as there are names; otherwise the block is
							// reported and its names are dropped.
							if (nameList.size() == lines.length) {
								for (int j = 0; j < nameList.size(); ++j) {
									// Spaces are removed from the position line, and a later row
									// with the same name overwrites an earlier one.
									dictionary.put(nameList.get(j), lines[j].replace(" ", "").trim());
								}
							} else {
								System.out
										.println("Not equal size: " + stop_file + " <- " + last_company);
							}
						} catch (Exception ex) {
						}
						nameList.clear();
					}
					nameList.add(a[1]);
					last_company = a[0];
				}
			}
			// Handles the last company block, which no change of company closes; here a read
			// failure reaches the outer handler, so no output file is written.
			if (nameList.size() > 0) {
				final String stop_file = "stop-" + last_company.substring(3) + ".txt";
				final String[] lines = FileUtil.readLine(String.valueOf(path_currentData) + "/" + stop_file);
				if (lines != null) {
					if (nameList.size() == lines.length) {
						for (int k = 0; k < nameList.size(); ++k) {
							dictionary.put(nameList.get(k), lines[k].replace(" ", "").trim());
						}
					} else {
						System.out.println("Not equal size: " + stop_file + " <- " + last_company);
					}
				}
				nameList.clear();
			}
			final StringBuilder newString = new StringBuilder();
			// Entries whose value does not split into exactly two parts are skipped; a value
			// "114.1,22.3" under name N is written as "N,22.3,114.1". Line order follows the
			// HashMap.
			for (final String key : (Set<String>) dictionary.keySet()) {
				final String a2 = (String) dictionary.get(key);
				final String[] b = a2.split(",");
				if (b.length != 2) {
					continue;
				}
				newString.append(String.valueOf(key) + "," + b[1] + "," + b[0] + "\n");
			}
			FileUtil.writeFile(String.valueOf(path_currentData) + "/stoplocation2.csv", newString.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fetches a URL's body as UTF-8 text, trying up to nTry times and returning null when every
	 * try fails; downloadGmbData, loadMrtStations and the fare builders depend on it.
	 */
	private String downloadWithRetry(final String server, final int nTry, final int connectTimeout,
			final int readTimeout) {
		String retString = null;
		int retry = nTry;
		while (retry > 0) {
			try {
				if (BusDataPreparer3.debug) {
					System.out.println("[BUS] Downloading ...." + server);
				}
				final URL fileToDownload = new URL(server);
				// The cast expects an https URL; any other scheme ends each try in the generic
				// catch and counts as a failed try.
				final HttpsURLConnection connection = (HttpsURLConnection) fileToDownload.openConnection();
				connection.setRequestMethod("GET");
				// A timeout of 0 leaves the connection's own setting untouched.
				if (connectTimeout != 0) {
					connection.setConnectTimeout(connectTimeout);
				}
				if (readTimeout != 0) {
					connection.setReadTimeout(readTimeout);
				}
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				final int mResponseCode = connection.getResponseCode();
				// Only status 200 yields text; any other status leaves retString null, so another
				// try follows.
				if (mResponseCode == 200) {
					final InputStream inputStream = connection.getInputStream();
					final ByteArrayOutputStream result = new ByteArrayOutputStream();
					final byte[] buffer = new byte[8192];
					// Reads 8 KB at a time until read reports 0 or -1 bytes.
					while (true) {
						final int length = inputStream.read(buffer);
						if (length <= 0) {
							break;
						}
						result.write(buffer, 0, length);
					}
					final byte[] b = result.toByteArray();
					retString = new String(b, "UTF-8");
					result.close();
					inputStream.close();
					if (BusDataPreparer3.debug) {
						System.out.println("File downloaded to " + server);
					}
				} else if (BusDataPreparer3.debug) {
					System.out.println("No file to download. Server replied HTTP code: " + mResponseCode);
				}
				connection.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			} catch (Exception e3) {
				e3.printStackTrace();
			}
			// The next try starts at once, with no pause, and the remaining count is printed each
			// time.
			if (retString != null) {
				break;
			}
			--retry;
			System.out.println("Retry :" + retry);
			if (BusDataPreparer3.debug) {
				System.err.println("Retry downloading http, nTry=" + retry);
			}
		}
		return retString;
	}

  /**
   * Turns the schedule JSON from GtfsLoader for one route into HTML tables in Chinese or English,
   * and appends after "##" the ids of the routes sharing its company and name. ReadBusInfoDB must
   * already be initialized, since the route info comes from it.
   */
  public static String buildTimetableHtml(String lang, String routeId, boolean showJSON) {
    StringBuilder sb = new StringBuilder();
    try
    {
      RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
      String sameGoBackRoute = "";
      try {
        // Routes with the same company and name are numbered 1, 2, ... in the set's iteration
        // order, the given route included.
        HashSet allRoutes = ReadBusInfoDB.allRouteIdList;
        HashMap goBackRouteNumber = new HashMap();
        int counter = 1;
        Iterator localIterator1 = allRoutes.iterator();
        while (localIterator1.hasNext())
        {
          String rid = (String)localIterator1.next();
          RouteInfo ri = ReadBusInfoDB.getRouteInfo(rid);
          if ((ri.companyName != null) && (routeInfo.companyName != null) && (ri.companyName.equals(routeInfo.companyName)))
            if (ri.name.equals(routeInfo.name))
            {
              goBackRouteNumber.put(rid, counter);
              counter++;
            }
        }
        // Starts with this route's own number, such as "2:hkb8584", then adds ",n:id" for each
        // other route of the group, giving for example "2:hkb8584,1:hkb8583". Any failure in this
        // block leaves sameGoBackRoute empty while the rest still runs.
        sameGoBackRoute = goBackRouteNumber.get(routeId) + ":" + routeId;
        
        Iterator localIterator2 = allRoutes.iterator();
        while (localIterator2.hasNext()) {
          String rid = (String)localIterator2.next();
          RouteInfo ri = ReadBusInfoDB.getRouteInfo(rid);
          if ((ri.companyName != null) && (routeInfo.companyName != null) && 
            (!ri.routeId.equals(routeId)) && 
            (ri.companyName.equals(routeInfo.companyName))) {
            if (ri.name.equals(routeInfo.name))
              sameGoBackRoute = sameGoBackRoute + "," + goBackRouteNumber.get(rid) + ":" + rid;
          }
        }
      } catch (Exception localException1) {}
      String rawData = GtfsLoader.getHkSchedule(routeId, showJSON);
      // With showJSON, the raw schedule text is returned as it is, with no HTML.
      if (showJSON) return rawData;
      JSONObject js = null;
      try {
        js = new JSONObject(rawData);
      }
      catch (Exception localException2) {}
      // Text that is not a JSON object is returned unchanged.
      if (js == null) return rawData;
      
      String fixed = js.get("fixed").toString();
      HashMap depDur = new HashMap();
      try
      {
        // Field "t" maps a direction to a trip time in minutes; without it no travel-time rows are
        // written.
        JSONArray depT = js.getJSONArray("t");
        for (int i = 0; i < depT.length(); i++) {
          JSONObject dep = depT.getJSONObject(i);
          depDur.put(dep.getString("d"), dep.getString("t"));
        }
      }
      catch (Exception localException3) {}
      
      // Field "fixed" equal to "1" means a timetable of single departure times; any other value
      // means time ranges with an interval.
      boolean isFixed = fixed.equals("1");
      
      JSONArray ww = js.getJSONArray("w");
      JSONArray ss = js.getJSONArray("s");
      
      HashMap weekMap = new HashMap();
      // Field "w" maps a week code to a day pattern, which buildWeekdayHeader turns into a header
      // row.
      for (int i = 0; i < ww.length(); i++) {
        JSONObject dep = ww.getJSONObject(i);
        weekMap.put(dep.getString("w"), dep.getString("d"));
      }
      
      // The service type header is only written when there are schedule entries.
      if (ss.length() > 0) {
        sb.append("<table class=wikitable><tr><th><b>");
        if (fixed.equals("1")) sb.append(localize(lang, "服務時間: 依固定班表發車",  "Service Type:<br>Scheduled Time Table"));
        else sb.append(localize(lang, "服務時間: 依間隔時間發車", "Service Type:<br>Departure by Frequency"));
        sb.append("</b></th></tr></table>\n");
      }
      

      String goDis = "";
      String backDis = "";
      try {
        // Field "d" gives the trip length in metres for each direction.
        JSONArray dd = js.getJSONArray("d");
        for (int i = 0; i < dd.length(); i++) {
          // a malformed entry is skipped, the remaining ones are still read
          try {
            JSONObject dis = dd.getJSONObject(i);
            String goback = dis.getString("d");
            int meter = dis.getInt("t");
            // Metres become kilometres with two decimals: 12500 becomes "12.50" followed by the
            // unit text.
            String strDis = String.format("%.2f", new Object[] { Float.valueOf(meter / 1000.0F) }) + localize(lang, "公里", "Km");
            // A length of 0 leaves the label empty, so no distance row is written for that
            // direction.
            if ((goback.equals("0")) && (meter != 0)) goDis = localize(lang, "去程距離:", "Trip Distance:") + strDis;
            if ((goback.equals("1")) && (meter != 0)) backDis = localize(lang, "回程距離:", "Trip Distance:") + strDis;
          }
          catch (Exception localException) {}
        }
      }
      catch (Exception localException4) {}
      

      String lgb = "";
      String lwk = "";
      // Each entry of "s" holds direction "d", start "s", end "e", wait "t" in seconds and week
      // code "w".
      for (int i = 0; i < ss.length(); i++) {
        JSONObject stop = ss.getJSONObject(i);
        String gb = stop.getString("d");
        String time = stop.getString("s");
        String duration = stop.getString("e");
        String twait = stop.getString("t");
        // Seconds become whole minutes by integer division: "600" gives "10" and "90" gives "1".
        if (!twait.isEmpty()) {
          twait = "" + Integer.parseInt(twait) / 60;
        }
        String dep = (String)weekMap.get(stop.getString("w"));
        // Entries whose week code has no pattern in "w" are left out altogether.
        if (dep != null) {
          // A new direction opens a header table naming the departure end for "0" and the
          // destination end otherwise; lgb remembers the direction last written.
          if ((lgb.isEmpty()) || (!gb.equals(lgb))) {
			  sb.append("<table style=\"width: 100%; border-spacing: 0;\"; class=wikitable style=text-align:center; font-size:13px;>"+"<tbody>\n");
			  sb.append("<tr style=\"font-size:16px;\" "+"class=depart>"+"<th>");
			  sb.append(localize(lang, "由 ", "Depart from "));
			  sb.append(gb.equals("0") ? routeInfo.departure : routeInfo.destination);
			  sb.append(localize(lang, " 開出", ""));
			  
			  // When a distance is known for this direction, the header gets an extra "+" cell and
			  // a row holding the distance.
			  if (gb.equals("0") && !goDis.isEmpty()) sb = new StringBuilder(sb.toString() + "</th><th>+</th></tr>\n" +"<tr class=content><td>"+ goDis+"</td><td></td></tr>\n");
			  else if (gb.equals("1") && !backDis.isEmpty()) sb = new StringBuilder(sb.toString() + "</th><th>+</th></tr>\n" +"<tr class=content><td>"+ backDis+"</td><td></td></tr>\n"); 
			  else sb.append("</th><th></th></tr>\n");
              sb.append("</tbody></table>\n");
              sb.append("<table class=wikitable style=text-align:center; width:320px; font-size:13px;>"+"<tbody>\n");
              String dt = (String)depDur.get(gb);
              // The travel-time row appears only if "t" had a value for this direction.
              if (dt != null) {
          
				  sb.append("<tr><th colspan=2 style=font-size:16px; "+"class=traveltime>");
				  lgb = gb;
			  	  sb.append( localize(lang, "單趟行程約需: ", "Trip Travel Time: ")+"<font color=blue>" + dt + "</font>" + localize(lang, " 分鐘", " mins"));                 
				  sb.append("</th></tr>\n");
              } else {
				  lgb = gb;
              }
			} else { lgb = gb;}
			// A weekday header and a column header are written whenever the day pattern differs
			// from the previous entry's.
			if (lwk.isEmpty()|| (!dep.equals(lwk))) {
					sb.append(buildWeekdayHeader(lang, dep));
					sb.append( isFixed ?
								"<tr><th colspan=2 style=width:15%;>" + localize(lang, "發車時間", "Departure") + "</th></tr>\n"
							:
								"<tr><th style=width:15%;>" + localize(lang, "發車時間", "Departure") + "</th><th style=width:30%;>" + localize(lang, "間隔", "Frequency") + "</th></tr>\n");
			}
			
			// Fixed timetables show one departure per row; frequency tables show "start-end" with
			// the interval in minutes, or just the start with the fixed label when the end field
			// holds the word that localize renders as "Fixed".
			if (isFixed) {
				sb.append("<tr><td>" + time + "</td><td></td></tr>\n");
			} else {
				duration = twait + localize(lang, "分鐘", "min");				
				if (stop.getString("e").contains("固定")) {
					duration = localize(lang, "固定", "Fixed");
				} else {
				duration = twait + localize(lang, "分鐘", "min");
				time = time + "-" + stop.getString("e");
				}
			sb.append("<tr><td>" + time + "</td><td>" + duration + "</td></tr>\n");
			}
          // Remembers this entry's day pattern, so consecutive entries with the same days share
          // one header.
          lwk = dep;
        }
      }
      
      try{
    	  // Notes in "e" become full-width rows, with each "@" turned into a double quote.
    	  JSONArray si = js.getJSONArray("e");
          for (int i = 0; i < si.length(); i++) {
            String note = si.getString(i);
            if (!note.isEmpty()) sb.append("<tr><th colspan=2><b>" + note.replace("@", "\"") + "</b></th></tr>\n");
          }
      }catch(Exception localException5){}
      sb.append("</tbody></table>\n");
      // The sibling list follows "##" so the caller can split it off the HTML.
      if (!sameGoBackRoute.isEmpty()) {
        sb.append("##" + sameGoBackRoute);
      }
    } catch (Exception localException6) {}
    return sb.toString();
  }
  
  /**
   * Runs one StopLocationTask per stop id on a pool of five threads and returns stop id mapped to
   * each task's result.
   */
  private HashMap fetchStopIdsConcurrently(ArrayList stopLocIdList)
  {
    ExecutorService es = Executors.newFixedThreadPool(5);
    ArrayList futures = new ArrayList();
    int k = 0; for (int n = stopLocIdList.size(); k < n; k++) {
      futures.add(es.submit(new StopLocationTask(this, (String)stopLocIdList.get(k))));
    }
    
    String stopId = null;
    HashMap locIdStopMap = new HashMap();
    
    try
    {
      // Futures are read in submission order, so progress prints in order even when tasks finish
      // out of order.
      for (int i = 0; i < futures.size(); i++) {
        stopId = (String)stopLocIdList.get(i);
        String locId = (String)((Future)futures.get(i)).get();
        System.out.println("Got stopId : " + (i + 1) + "/" + futures.size());
        locIdStopMap.put(stopId, locId);
      }
    } catch (Exception e) {
      // A failing task ends the collection loop, so ids after it are missing from the returned
      // map; the pool is still shut down.
      e.printStackTrace();
    }
    
    es.shutdown();
    return locIdStopMap;
  }
  
  /**
   * Installs the fixed alias pairs, replacing any aliases already in stopCache.
   */
  public static void initCompanyAliases() {
    String dantdata = "nwfb,ctb;NWFB,CTB;新巴,城巴";
    loadCompanyAliases(dantdata);
  }
  
  /**
   * Expects "from,to" pairs joined by ";": "a,b;c,d" maps a to b and c to d. The map is cleared
   * first, a pair without a comma throws, and a repeated "from" keeps its last target.
   */
  public static void loadCompanyAliases(String databyFor) { stopCache.clear();
    String[] dy = databyFor.split(";");
    for (int i = 0; i < dy.length; i++) {
      String[] value = dy[i].split(",");
      stopCache.put(value[0], value[1]);
    }
  }
  
  /**
   * Loads the route database before buildTimetableHtml, which reads the shared route cache, and
   * prints one route's HTML.
   */
  public static void main(String[] args) {
	  ReadBusInfoDB.initialize("citydb/bushongkongbus", "Zh_tw");
	  ArrayList<RouteInfo> al = new ArrayList<RouteInfo>();            
	  String a = buildTimetableHtml("Zh_tw", "hkb8584", false);
	  System.out.println(a);
	  for (int i = 0; i < al.size();i++ ) {
		  RouteInfo ri = al.get(i);
		  System.out.println(ri.routeId + " " + ri.name + " " + ri.departure + " - " + ri.destination);
	  }
  }
  
  public static String buildStopKey(StopInfo stopInfo)
  {
    // Joins stop location and direction, so "hkbK1234" in direction "0" gives "hkbK1234_0" and the
    // same place in the two directions counts as two different stops.
    return stopInfo.stopLocationId + "_" + stopInfo.goBack;
  }
  
  public static String mapCompanyName(String cname) {
    // Returns the alias of a name, or the name itself when it has none.
    if (stopCache == null) return cname;
    String out = (String)stopCache.get(cname);
    if (out != null) return out;
    return cname;
  }
  
  /**
   * routeId may be a comma-joined batch of ids; each returned object adds its route "r" and
   * weekday string "w" to the map when both are non-empty, and a later entry for the same route
   * replaces an earlier one.
   */
  public static void loadWorkWeekdays(HashMap map, String routeId) {
    System.out.println("GetWorkWeekday: " + routeId);
    JSONArray weeksData = GtfsLoader.getBusFrequency(routeId);
    for (int i = 0; i < weeksData.length(); i++) {
      JSONObject w = weeksData.getJSONObject(i);
      String stopId = w.getString("r");
      String weeks = w.getString("w");
      if ((!stopId.isEmpty()) && (!weeks.isEmpty())) {
        map.put(stopId, weeks);
      }
    }
  }
  

  public static String localize(String lang, String zv, String en)
  {
    // Any language code containing "en" in any case picks English, so "en_US" and "EN" do, while
    // "Zh_tw" gets the Chinese text.
    if (lang.toLowerCase().contains("en"))
      return en;
    return zv;
  }
  
  /**
   * Compares the stop positions of citydb/bushongkonggmb with those in tmp/stops.txt and prints
   * stops that are missing there or lie too far apart; nothing is written except the exporter's
   * files in tmp.
   */
  public static void checkGmbStopLocations() {
    RouteFareExporter kmb = new RouteFareExporter();
    
    BusDataPreparer3 id = new BusDataPreparer3();
    

    id.buildRouteStops("tmp/RSTOP_GMB.xml", new HashMap(), new JSONObject());
    // The exporter writes its stop files into tmp before stops.txt is read from the same
    // directory.
    kmb.writeStopFiles("tmp", kmb.stopData);
    // Fills routeFares with stop code to "lat,lon" for the lookups below.
    id.loadRouteFares("tmp/stops.txt");
    
    ReadBusInfoDB.initialize("citydb/bushongkonggmb", "Zh_tw");
    Iterator stopLoc = ReadBusInfoDB.stopLocationList.iterator();
    while (stopLoc.hasNext()) {
      StopLocation sl = (StopLocation)stopLoc.next();
      // Location ids carry a three-character prefix that the codes in stops.txt lack, so it is cut
      // off before each lookup.
      if (!id.routeFares.containsKey(sl.locationId.substring(3))) {
        System.out.println("GBM StopCode not found in stops.txt: " + sl.locationId.substring(3) + " " + sl.name);
      }
      else {
        String gmbLatLon = (String)id.routeFares.get(sl.locationId.substring(3));
        double lat = Double.parseDouble(gmbLatLon.split(",")[0]);
        double lon = Double.parseDouble(gmbLatLon.split(",")[1]);
        
        double as = Math.abs(lat - sl.lat);
        double ad = Math.abs(lon - sl.lon);
        

        // A gap of 0.00003 degrees or more in latitude or in longitude, roughly three metres, is
        // reported.
        if ((as >= 0.00003D) || (ad >= 0.00003D)) {
          System.out.println("Loc too far: " + sl.locationId + " " + sl.lat + "," + sl.lon + " --> " + gmbLatLon);
        }
      }
    }
  }
  

  /**
   * Same check as checkGmbStopLocations, but compares against whatever stop data the new exporter
   * holds, without building route stops first.
   */
  public static void checkGmbStopLocationsAgainstStops()
  {
    RouteFareExporter kmb = new RouteFareExporter();
    kmb.writeStopFiles("tmp", kmb.stopData);
    
    BusDataPreparer3 id = new BusDataPreparer3();
    id.loadRouteFares("tmp/stops.txt");
    
    ReadBusInfoDB.initialize("citydb/bushongkonggmb", "Zh_tw");
    Iterator stopLoc = ReadBusInfoDB.stopLocationList.iterator();
    while (stopLoc.hasNext()) {
      StopLocation sl = (StopLocation)stopLoc.next();
      if (!id.routeFares.containsKey(sl.locationId.substring(3))) {
        System.out.println("GBM StopCode not found in stops.txt: " + sl.locationId.substring(3) + " " + sl.name);
      }
      else {
        String gmbLatLon = (String)id.routeFares.get(sl.locationId.substring(3));
        double lat = Double.parseDouble(gmbLatLon.split(",")[0]);
        double lon = Double.parseDouble(gmbLatLon.split(",")[1]);
        
        double as = Math.abs(lat - sl.lat);
        double ad = Math.abs(lon - sl.lon);
        

        if ((as >= 0.00003D) || (ad >= 0.00003D)) {
          System.out.println("Loc too far: " + sl.locationId + " " + sl.lat + "," + sl.lon + " --> " + gmbLatLon);
        }
      }
    }
  }
  

  /**
   * Returns station positions from a cached GeoJSON file, downloading and caching it first when
   * the file is absent.
   */
  public static HashMap loadMrtStations()
  {
    HashMap out = new HashMap();
    try {
      String result = FileUtil.read("hkmtr/stoplocation.json", "UTF-8");
      if (result == null) {
        BusDataPreparer3 id = new BusDataPreparer3();
        String dn = ServerConfig.urlPrefix(1) + "geodata.example/wms?Request=GetGeoJSON&Layers=mapuser/%E9%A6%99%E6%B8%AF%E5%9C%B0%E9%90%B5%E7%AB%99&sql=SELECT+%2A+FROM+this+ORDER+BY+_id_+ASC";
        // Five tries with a one-second connect and four-second read timeout; a failed download
        // leaves result null, the parse below then fails and an empty map is returned.
        result = id.downloadWithRetry(dn, 5, 1000, 4000);
        if (result != null) FileUtil.writeFile("hkmtr/stoplocation.json", result);
      }
      JSONObject js = new JSONObject(result);
      JSONArray jsArray = js.getJSONArray("features");
      for (int i = 0; i < jsArray.length(); i++) {
        JSONObject jsFeature = jsArray.getJSONObject(i);
        String stationId = jsFeature.getJSONObject("properties").getString("Station Code");
        String parentId = jsFeature.getJSONObject("properties").getString("Station ID");
        JSONArray geoObj = jsFeature.getJSONObject("geometry").getJSONArray("coordinates");
        // GeoJSON lists coordinates as longitude then latitude, so index 1 is the latitude.
        double lat = geoObj.getDouble(1);
        double lon = geoObj.getDouble(0);
        
        // Two kinds of key share the map: a station code maps to "lat,lon" and a station id maps
        // to its code, so the printed size counts both.
        out.put(stationId, lat + "," + lon);
        out.put(parentId, stationId);
        System.out.println(stationId + "," + lat + "," + lon);
      }
    }
    catch (Exception localException) {}
    System.out.println("total MRT station:" + out.size());
    return out;
  }
  
  /**
   * Position i of bits stands for day i counted from Monday, and each "1" adds that day: "1111100"
   * gives "Mon/Tue/Wed/Thr/Fri" in English and the five Chinese day labels with no separator
   * otherwise. A "1" past position 6 would index past the arrays.
   */
  public static String buildWeekdayHeader(String lang, String bits) {
    String[] weekdayHeadersZh = { "一", "二", "三", "四", "五", "六", "日" };
    String[] weekdayHeadersEn = { "Mon", "Tue", "Wed", "Thr", "Fri", "Sat", "Sun" };
    StringBuilder out = new StringBuilder();
    out.append("<tr><th colspan=2 style=background:#90EE90;>");
    out.append(localize(lang,"每星期", ""));
    int day = 0;
    for (int i = 0; i < bits.length(); i++) {
      if (bits.substring(i, i + 1).equals("1")) {
        if ((day > 0) && (lang.toLowerCase().contains("en"))) out.append("/");
        
        out.append(localize(lang,weekdayHeadersZh[i], weekdayHeadersEn[i]));
        day++;
      }
    }
    out.append("</th></tr>");
    return out.toString();
  }
  
  /**
   * Cross-checks hkidmap.csv against the "k2c" entries of two loaded databases and prints the
   * differences; it writes no file.
   */
  public static void compareHkIdMapping() { 
	  try {
	    HashMap hkId = new HashMap();
	    
	    String rdF = "hkidmap.csv";
	    String[] idHk = FileUtil.readLine(rdF);
	    String[] ua = idHk;int l = ua.length;
	    for (int i = 0; i < l; i++) {
	      String line = ua[i];
	      String[] da = line.split(",");
	      // Only two-column lines form pairs.
	      if (da.length == 2) {
	        hkId.put(da[0], da[1]);
	      }
	    }
	    ReadBusInfoDB.initialize("citydb/bushongkongbus", "Zh_tw");
	    ArrayList rid = new ArrayList();
	    rid.addAll(ReadBusInfoDB.londonLaptIdStopId.keySet());
	    
	    HashSet hidSet = new HashSet();
	    HashSet hhs = new HashSet();
	    Iterator localIterator;
	    for (localIterator = rid.iterator(); localIterator.hasNext();) { String rid1 = (String)localIterator.next();
	      // For keys starting with "k2c", the rest of the key is looked up in the file and the two
	      // values compared; keys absent from the file are only counted.
	      if (rid1.startsWith("k2c"))
	      {
	        String rid2 = rid1.substring(3);
	        String hid = (String)ReadBusInfoDB.londonLaptIdStopId.get(rid1);
	        String hidKmb = (String)hkId.get(rid2);
	        if (hidKmb != null) {
	          if (!hid.equals(hidKmb)) {
	            System.out.println("Not equal :" + rid2 + " <--> " + hid + " " + (String)hkId.get(rid2));
	          }
	        }
	        hidSet.add(rid2);
	        hhs.add(hid);
	      } }
	    System.out.println("Klm:" + hidSet.size());
	    System.out.println("Ctb:" + hhs.size());
	    
	    // Cloned before the readers are cleared and reloaded, so the later lookups still see the
	    // first directory's entries.
	    HashMap t = (HashMap)ReadBusInfoDB.londonLaptIdStopId.clone();
	    ReadBusInfoDB.clear();
	    ReadStopInfo.clear();
	    ReadBusInfoDB.initialize("citydb/bushongkongkmb", "Zh_tw");
	    int nota = 0;
	    int total = 0;
	    for (localIterator = ReadBusInfoDB.allRouteIdList.iterator(); localIterator.hasNext();) { String k = (String)localIterator.next();
	      // Lists route ids of the second database that the file lacks, and notes which of them
	      // still appear under "k2c" in the clone.
	      if (!hkId.keySet().contains(k))
	      {

	        System.out.println(nota + ":Not exist idmap in hongkong_idmapping: " + k);
	        nota++;
	        if (t.containsKey("k2c" + k))
	        {

	          System.out.println(total + ":But exist in k2cmap: " + (String)t.get("k2c" + k));
	          total++;
	        }
	      }
	    }
	  } catch (Exception localException1) {}
	}

  /**
   * Writes one "routeId,stop name" line for each outbound stop, direction "0", of every route, in
   * the route set's iteration order.
   */
  public static void exportRouteStops(String citydbFile, String outFn)
  {    try
    {
      ReadBusInfoDB.initialize(citydbFile, "zh_tw");
      ArrayList out = new ArrayList();
      StringBuilder outFileContent = new StringBuilder();
      Iterator localIterator;
      for (localIterator = ReadBusInfoDB.allRouteIdList.iterator(); localIterator.hasNext();) { String rId = (String)localIterator.next();
        ArrayList stops = ReadStopInfo.getStopInfoByRouteId(rId);
        for (int i = 0; i < stops.size(); i++) {
          StopInfo si = (StopInfo)stops.get(i);
          if (si.goBack.equals("0"))
          {

            outFileContent.append(new StringBuilder(String.valueOf(rId)).append(",").append(si.name()).append("\n").toString());
          }
        } }
      FileUtil.writeFile(outFn, outFileContent.toString());
    }
    catch (Exception localException) {}
  }

	// Maps a stop's name through route-specific replacement rules and returns a shortened display name.
	public String adjustStopName(StopInfo si) {
		String sin = si.name();
		String rn = si.routeId;
		
		// Only routes not starting with "hkbK" go through the long rewrite chain; "hkbK" routes
		// get a single replacement in the else branch.
		if ( !rn.startsWith("hkbK") ) {
			// The name from ctbToKmbNames is swapped in first, so all rules below act on that
			// name.
			String replacedStopName = (String) ctbToKmbNames.get( rn.substring(3) + "@" + sin );
			if ( replacedStopName != null ) {
				sin = replacedStopName;
			}
			if ( rn.equals("hkb1434") ) {
				// Rules tied to sequenceNo change a name only at that stop position of the route.
				if ( si.sequenceNo == 2 ) sin = sin.replace("\u5ee3\u6e90\u5df4\u58eb\u7e3d\u7ad9", "\u5ee3\u6e90\u90a8");
				if ( si.sequenceNo == 10 ) sin = sin.replace("\u7b2c\u4e00\u57ce\u7e3d\u7ad9", "\u6c99\u7530\u7b2c\u4e00\u57ce");
				if ( si.sequenceNo == 41 ) sin = sin.replace("\u5ee3\u6e90\u90a8", "\u5e1d\u5821\u57ce");
			}
			if ( rn.equals("hkb1051") ) {
				if ( si.sequenceNo == 5 ) sin = sin.replace("\u7b2c\u4e00\u57ce\u7e3d\u7ad9", "\u6c99\u7530\u7b2c\u4e00\u57ce");
			}
			// This set of route ids is rebuilt on each call; only its member routes get the
			// replacement below.
			String alterMongkokTerminates[] = null;
			alterMongkokTerminates = new String[] {"hkb1760", "hkb1769", "hkb1263", "hkb8172", "hkb1773", "hkb1271", "hkb1000338", "hkb1701", "hkb1278", "hkb1445", "hkb1289", "hkb1702", "hkb1000538"};
        	HashSet alterMongkokTerminals = new HashSet<>();
        	alterMongkokTerminals.addAll(Arrays.asList(alterMongkokTerminates));
        	if ( alterMongkokTerminals.contains(rn) ) {
        		sin = sin.replace("\u65b0\u5149\u6232\u9662", "\u66f8\u5c40\u8857");
        	}
			sin = sin.replace("\u6e2f\u6fb3\u78bc\u982d\u5df4\u58eb\u7e3d\u7ad9", "\u4e2d\u74b0(\u6e2f\u6fb3\u78bc\u982d)");
			sin = sin.replace("\u6a5f\u5834(\u5ba2\u904b\u5927\u6a13)", "\u66a2\u9054\u8def(\u4e00\u865f\u5ba2\u904b\u5927\u6a13)(\u5357)");
			if ( rn.equals("hkb1393") ) {
				sin = sin.replace("\u5805\u5c3c\u5730\u57ce\u5df4\u58eb\u7e3d\u7ad9", "\u5805\u5c3c\u5730\u57ce(\u5351\u8def\u4e4d\u7063)\u7e3d\u7ad9");
			}
			// Order matters from here on: each replace acts on the result of the ones before, so a
			// general rule can add text that a route rule further down rewrites again.
			if ( rn.equals("hkb8663") 
					|| rn.equals("hkb1482")
					|| rn.equals("hkb1278")
					) 
				sin = sin.replace("\u4e5d\u9f8d\u7063\u7ad9", "\u4e5d\u9f8d\u7063\u7ad9(\u6771\u4e5d\u6587\u5316\u4e2d\u5fc3)");
			sin = sin.replace("\u65fa\u89d2\u5c71\u6771\u8857", "\u5c71\u6771\u8857N59 \u6717\u8c6a\u574a");
			sin = sin.replace("\u65fa\u89d2\u9d09\u862d\u8857", "\u9d09\u862d\u8857N74 \u7dad\u666f\u9152\u5e97");
			if ( rn.equals("hkb1433") || rn.equals("hkb1431") ) {
				sin = sin.replace("\u65fa\u89d2\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053S7  \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u65fa\u89d2\u5f3c\u8857", "\u5f3c\u8857N73 \u59cb\u5275\u4e2d\u5fc3");
				sin = sin.replace("\u5c71\u6771\u8857N59 \u6717\u8c6a\u574a", "\u5c71\u6771\u8857N58 \u6717\u8c6a\u574a");
			}
			if ( rn.equals("hkb8449") || rn.equals("hkb1431") || rn.equals("hkb1433") || rn.equals("hkb1393") || rn.equals("hkb1394") ) {
				sin = sin.replace("\u8354\u7063\u9053", "\u8354\u7063\u9053\u3000 (SS271)");
			}
			if ( rn.equals("hkb1024") || rn.equals("hkb1019") ) {
				if ( ! rn.equals("hkb1024") )
					sin = sin.replace("\u9e97\u863f\u6a13", "\u9e97\u95a3\u90a8\u9e97\u863f\u6a13");
				sin = sin.replace("\u9d09\u862d\u8857N74", "\u65fa\u89d2\u9d09\u862d\u8857");
				sin = sin.replace("\u65fa\u89d2\u7ad9", "\u65fa\u89d2\u7ad9S10\u65fa\u89d2\u4e2d\u5fc3");
				sin = sin.replace("\u65fa\u89d2\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053S8 \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u65fa\u89d2\u5f3c\u8857", "\u5f3c\u8857N73 \u59cb\u5275\u4e2d\u5fc3");
				if ( rn.equals("hkb1024") ) {
					sin = sin.replace("\u5c71\u6771\u8857N59", "\u65fa\u89d2\u5c71\u6771\u8857 (S20)");					
				}
			}
			if ( rn.equals("hkb1745") ) {
				sin = sin.replace("\u65fa\u89d2\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053S9 \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u65fa\u89d2\u7ad9", "\u65fa\u89d2\u7ad9S10\u65fa\u89d2\u4e2d\u5fc3");
				sin = sin.replace("\u5c71\u6771\u8857N59", "\u65fa\u89d2\u5c71\u6771\u8857 (S20)");
				sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053S9 \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u767d\u7530(\u5317)", "\u767d\u7530");
			}
			if ( rn.equals("hkb1568") ) {
				sin = sin.replace("\u65fa\u89d2\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053S9 \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u65fa\u89d2\u7ad9", "\u65fa\u89d2\u7ad9S10\u65fa\u89d2\u4e2d\u5fc3");
				sin = sin.replace("\u5c71\u6771\u8857N59", "\u5c71\u6771\u8857N58 \u6717\u8c6a\u574a");
			}
			if ( rn.equals("hkb1505") 
					|| rn.equals("hkb1747")
					|| rn.equals("hkb1393")
					|| rn.equals("hkb1394")
					|| rn.equals("hkb1689")
					|| rn.equals("hkb1006")
					|| rn.equals("hkb8449")
					) {
				if ( ! rn.equals("hkb1505") )
					sin = sin.replace("\u5c71\u6771\u8857N59", "\u5c71\u6771\u8857N58 \u6717\u8c6a\u574a");
				sin = sin.replace("\u65fa\u89d2\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053S7  \u806f\u5408\u5ee3\u5834");
			}
			if ( rn.equals("hkb1484") ) {
				sin = sin.replace("\u5c71\u6771\u8857N59", "\u5c71\u6771\u8857N57 \u6717\u8c6a\u574a");
				sin = sin.replace("\u65fa\u89d2\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053S8 \u806f\u5408\u5ee3\u5834");
			}
			if ( rn.equals("hkb1431") ) {
				sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053S8 \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u65fa\u89d2\u7ad9", "\u65fa\u89d2\u7ad9S11\u65fa\u89d2\u4e2d\u5fc3");
			}
			if ( rn.equals("hkb1006") ) {
				sin = sin.replace("\u5c71\u6771\u8857N58", "\u5c71\u6771\u8857N57 \u6717\u8c6a\u574a");
				sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053S8 \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u5c71\u6771\u8857N59", "\u5c71\u6771\u8857N56 \u6717\u8c6a\u574a");
			}
			if ( rn.equals("hkb1515") ) {
				sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857N59 \u6717\u8c6a\u574a");
			}
			if ( rn.equals("hkb1747") 
					|| rn.equals("hkb1505")
					) {
				sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857N59 \u6717\u8c6a\u574a");
			}
			if ( rn.equals("hkb1689") ) {
				sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857N58 \u6717\u8c6a\u574a");
				sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053S9 \u806f\u5408\u5ee3\u5834");
			}
			if ( rn.equals("hkb1506") ) {
				sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857N59 \u6717\u8c6a\u574a");
			}
			if ( rn.equals("hkb1394") || rn.equals("hkb1393") ) {
				sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053S9 \u806f\u5408\u5ee3\u5834");
			}

			if ( rn.equals("hkb1000578") ) {
				sin = sin.replace("\u7d05\u96a7\u8f49\u8eca\u7ad9", "\u7d05\u78e1(\u7d05\u96a7\u8f49\u8eca\u7ad9) (A3)");
				sin = sin.replace("\u767e\u5fb7\u65b0\u8857", "\u9285\u947c\u7063(\u767e\u5fb7\u65b0\u8857)");
				sin = sin.replace("\u99ac\u5e2b\u9053", "\u7063\u4ed4(\u99ac\u5e2b\u9053)");
				sin = sin.replace("\u76e7\u62bc\u9053", "\u7063\u4ed4\u76e7\u62bc\u9053(\u516d\u570b\u9152\u5e97)");
				sin = sin.replace("\u5faa\u9053\u885b\u7406\u5927\u5ec8", "\u7063\u4ed4\u5faa\u9053\u885b\u7406\u5927\u5ec8");
				sin = sin.replace("\u592a\u53e4\u5ee3\u5834", "\u91d1\u9418(\u592a\u53e4\u5ee3\u5834)");
				sin = sin.replace("\u4e2d\u9280\u5927\u5ec8", "\u4e2d\u74b0(\u4e2d\u9280\u5927\u5ec8)");
				sin = sin.replace("\u7f6e\u5730\u5ee3\u5834", "\u4e2d\u74b0(\u7f6e\u5730\u5ee3\u5834)");
				sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053S9 \u806f\u5408\u5ee3\u5834");
			}
			// Two routes take a different set of expansions in the else branch; every other route
			// takes the pair in this branch.
			if ( !(rn.equals("hkb1513") || rn.equals("hkb8448")) ) {
				sin = sin.replace("\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053S7  \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u9d09\u862d\u8857", "\u9d09\u862d\u8857N74 \u7dad\u666f\u9152\u5e97");
			} else {
				sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
				sin = sin.replace("\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
				sin = sin.replace("\u9d09\u862d\u8857", "\u9d09\u862d\u8857\u7dad\u666f\u9152\u5e97");
			}
			sin = sin.replace("\u4e0a\u74b0\u7ad9", "\u6797\u58eb\u8857");
			sin = sin.replace("\u83ef\u5bcc (\u4e8c) \u90a8\u5546\u5834", "\u83ef\u5bcc(\u4e8c)\u90a8\u5546\u5834");
			sin = sin.replace("\u9ad4\u80b2\u8def", "\u9ad4\u80b2\u9053");
			sin = sin.replace("\u83ef\u660e\u8f49\u8eca\u7ad9", "\u83ef\u660e\u8f49\u8eca\u7ad9(C6)");
			sin = sin.replace("\u6df1\u6c34\u57d7 (\u6b3d\u5dde\u8857)", "\u6df1\u6c34\u57d7(\u6b3d\u5dde\u8857)\u5df4\u58eb\u7e3d\u7ad9");
			sin = sin.replace("\u6771\u83ef\u6771\u9662", "\u9285\u947c\u7063(\u6771\u9662\u9053)\u7e3d\u7ad9");
			sin = sin.replace("\u6052\u8f1d\u8857", "\u6046\u8f1d\u8857");
			if ( rn.equals("hkb1278")) {
				if ( si.sequenceNo == 28 ) 
					sin = sin.replace("\u5275\u7d00\u4e4b\u57ce", "\u89c0\u5858\u8f49\u8eca\u7ad9 - \u5275\u7d00\u4e4b\u57ce (B10)");
			}
			if ( rn.equals("hkb1790") || rn.equals("hkb1000010") ) {
				sin = sin.replace("\u9577\u9752", "\u9577\u9752\u5df4\u58eb\u7e3d\u7ad9");
			}
			if ( rn.equals("hkb1000355") ) {
				sin = sin.replace("\u65b0\u5bf6\u57ce", "\u9280\u6fb3\u8def");
				// The anchors make this replace only a name that consists of exactly that text.
				sin = sin.replaceAll("^\u65e5\u51fa\u5eb7\u57ce$", "\u5eb7\u57ce\u7ad9");
			}
			if ( rn.equals("hkb1452" )) {
				sin = sin.replace("\u9999\u6e2f\u5929\u969b\u842c\u8c6a\u9152\u5e97", "\u822a\u5929\u57ce\u4ea4\u532f\u8655");
			}
			if ( rn.equals("hkb1492") ) {
				if ( si.sequenceNo == 5 )
					sin = sin.replace("\u83ef\u7fe0\u8857", "\u83ef\u5eb7\u8857");
			}
			sin = sin.replace("\u5ee3\u6995\u6a13", "\u5ee3\u6e90\u90a8\u5ee3\u6995\u6a13");
			sin = sin.replace("\u7f8e\u81f4\u6a13", "\u7f8e\u7530\u90a8\u7f8e\u81f4\u6a13");
			sin = sin.replace("\u7f8e\u69d0\u6a13", "\u7f8e\u6797\u90a8\u7f8e\u69d0\u6a13");
			sin = sin.replace("\u986f\u6176\u6a13", "\u986f\u5f91\u90a8\u986f\u6176\u6a13");  
			sin = sin.replace("\u986f\u6c9b\u6a13", "\u986f\u5f91\u90a8\u986f\u6c9b\u6a13"); 
			sin = sin.replace("\u7f8e\u5168\u6a13", "\u7f8e\u7530\u90a8\u7f8e\u5168\u6a13");
			sin = sin.replace("\u57ce\u6cc9\u6a13", "\u6c34\u6cc9\u6fb3\u90a8\u57ce\u6cc9\u6a13");
			sin = sin.replace("\u592a\u548c\u90a8", "\u592a\u548c\u90a8\u4ea8\u548c\u6a13");
			sin = sin.replace("\u6708\u6cc9\u6a13", "\u6c34\u6cc9\u6fb3\u90a8\u6708\u6cc9\u6a13");
			
			if ( ! rn.equals("hkb1017") )
				sin = sin.replace("\u5317\u4eac\u9053", "\u5ee3\u6771\u9053\u5317\u4eac\u9053");
			sin = sin.replace("\u5f3c\u8857", "\u5f3c\u8857N73 \u59cb\u5275\u4e2d\u5fc3");
			
			if ( rn.equals("hkb8762") ) {
				sin = sin.replace("\u5ee3\u798f\u90a8\u3000", "\u5ee3\u798f\u90a8\u5ee3\u667a\u6a13 (TP383)");
			} else {
				sin = sin.replace("\u5ee3\u6e90\u90a8", "\u5ee3\u6e90\u90a8\u5ee3\u67cf\u6a13");
				sin = sin.replace("\u5ee3\u798f\u90a8", "\u5ee3\u798f\u90a8\u3000 (TP267)");
			}
			sin = sin.replace("\u5927\u5143\u90a8", "\u5927\u5143\u90a8\u3000 (TP740)");
				
			if ( rn.equals("hkb8745") 
					|| rn.equals("hkb1515")
					|| rn.equals("hkb1514")
					) {
				sin = sin.replace("\u8354\u7063\u9053", "\u8354\u7063\u9053\u3000 (SS271)");
			}
			if ( rn.equals("hkb1017") ) {
				sin = sin.replace("\u592a\u53e4\u57ce\u96c5\u84ee\u95a3", "\u96c5\u84ee\u95a3");
			}
			if ( rn.equals("hkb1000355") ) {
				sin = sin.replace("\u74b0\u6fb3\u8def", "\u65e5\u51fa\u5eb7\u57ce\u6649\u6d77 (TK330)");
			}
				
			sin = sin.replace("\u6797\u6751\u6cb3\u7554", "\u6797\u6751\u6cb3\u7554\u3000 (TP391)");
		} else {
			// "hkbK" route names get only this replacement before the shared steps below.
			sin = sin.replace("\u592a\u53e4\u57ce\u96c5\u84ee\u95a3", "\u96c5\u84ee\u95a3");
		}

		// The rules from here on apply to every route, whatever its prefix.
		if ( rn.equals("hkb1019") ) {
			sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
			sin = sin.replace("\u5f3c\u8857N73", "\u5f3c\u8857\u59cb\u5275\u4e2d\u5fc3");
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
		}
		
		if ( rn.equals("hkb8177") ) {
			sin = sin.replace("\u532f\u7fd4\u9053", "\u532f\u7fd4\u9053  \u67ef\u58eb\u7538\u7ad9"); 
			sin = sin.replace("\u67ef\u58eb\u7538\u9053", "\u67ef\u58eb\u7538\u9053 \u6232\u66f2\u4e2d\u5fc3"); 
			sin = sin.replace("\u5ee3\u6771\u9053\u5ee3\u6771\u9053\u5317\u4eac\u9053", "\u5ee3\u6771\u9053\u5317\u4eac\u9053");
			sin = sin.replace("\u5c16\u6771\u7ad9", "\u5c16\u6771\u7ad9 K11 MUSEA"); 
		}
		if ( rn.equals("hkb1689") ) {
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f ");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
			sin = sin.replace("\u5c71\u6771\u8857N58", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
			sin = sin.replace("\u5c71\u6771\u8857N59", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
		}
		if ( rn.equals("hkb1433") ) {
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
			sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
			sin = sin.replace("\u5f3c\u8857N73", "\u5f3c\u8857\u59cb\u5275\u4e2d\u5fc3");
		}
		if ( rn.equals("hkb1431") ) {
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
			sin = sin.replace("\u5f3c\u8857N73", "\u5f3c\u8857\u59cb\u5275\u4e2d\u5fc3");
		}
		if ( rn.equals("hkb1006") ) {
			sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
			sin = sin.replace("\u9d09\u862d\u8857N74", "\u9d09\u862d\u8857\u7dad\u666f\u9152\u5e97");
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
		}
		if ( rn.equals("hkb1393") || rn.equals("hkb1394") ) {
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
			sin = sin.replace("\u9d09\u862d\u8857N74", "\u9d09\u862d\u8857\u7dad\u666f\u9152\u5e97");
		}
		if ( rn.equals("hkb1484") ) {
			sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
			sin = sin.replace("\u9d09\u862d\u8857N74", "\u9d09\u862d\u8857\u7dad\u666f\u9152\u5e97");
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
		}
		if ( rn.equals("hkb1505") ) {
			sin = sin.replace("\u5c71\u6771\u8857N59", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
		}
		
		// Full-width brackets become ASCII ones before the cut below.
		sin = sin.replace("\uff08", "(").replace("\uff09", ")");
		// Only the text before the first ASCII space and before the first "-" survives, so "A-B C"
		// gives "A"; for replacements above that add a space and more text, only the part before
		// that space reaches the result. The ideographic space U+3000 is not split on.
		sin = sin.split(" ")[0].replace(" ", "").split("-")[0];
		return sin;
	}

    public static boolean appendEnglishDestination = true;
    public String routeIdStr = "";
    public String checkDate = "";

    /**
     * Returns the entry of a at the same index as the entry of b that equals s once hyphens and
     * spaces are removed and case is ignored, so "Line-A" matches "line a"; two English line names
     * return fixed text before the search, and a name with no match is printed and returned
     * unchanged.
     */
    public String findMappedName(ArrayList a, ArrayList b, String s) {
        if (s.equals("Tung Chung Line"))
            return "東涌綫";
        else if (s.equals("Disneyland Resort Line"))
            return "迪士尼綫";

        for (int i = 0; i < b.size(); i++) {
            String bi = (String) b.get(i);
            bi = bi.replace("-", "").replace(" ", "").toLowerCase();
            if (bi.equals(s.replace("-", "").replace(" ", "").toLowerCase()))
                return (String) a.get(i);
        }
        System.err.println("Cant find name mapping " + s);

        return s;
    }

    /**
     * Turns each entry into key, map key, a comma and the value, sorts the lines with
     * LineRowComparator and joins them with newlines: key "k2c" with entry x mapped to y gives
     * "k2cx,y". An empty map gives the empty string.
     */
    public String toSortedLines(HashMap map, String key) {
        StringBuilder sb = new StringBuilder();
        try {
            ArrayList lines = new ArrayList();
            for (Object k : map.keySet()) {
                String v = (String) map.get(k);
                lines.add(key + k + "," + v);
            }
            Collections.sort(lines, new LineRowComparator(this));

            for (Object line : lines) {
                if (!sb.toString().isEmpty()) {
                    sb.append("\n");
                }
                sb.append(line);
            }
        }
        catch (Exception e) {
        }

        return sb.toString();
    }

    /**
     * Returns the "label@label" text of a route's group, first by exact route name and then by a
     * range key for company dest, or null when neither applies.
     */
    public String findRangeMapping(HashMap map, String routeName, String dest) {
        String v = (String) map.get(routeName);
        if (v != null)
            return v;

        try {
            // The regex keeps the leading number only when the name starts with digits: "170X"
            // gives "170", while a name such as "Z5" stays "Z5", fails to parse and leads to null.
            String br = routeName.replaceAll("(\\d+).*", "$1");
            int routeNumberInt = Integer.parseInt(br);

            // Range keys are tried in HashMap order; the first whose company equals dest and whose
            // range holds the number wins, both ends included.
            for (String k : (Set<String>) map.keySet()) {
                if (!k.startsWith("RE@"))
                    continue;

                String[] arr = k.split("@");
                if (!arr[1].equals(dest))
                    continue;

                int start = Integer.parseInt(arr[2]);
                int end = Integer.parseInt(arr[3]);
                if (routeNumberInt < start || routeNumberInt > end)
                    continue;

                return (String) map.get(k);
            }
        }
        catch (Exception e) {
        }

        return null;
    }

    /**
     * Reads a line-per-tag XML file and returns one String[] per record, ordered like the columns
     * argument; returns null when the file cannot be read.
     */
    public ArrayList readSectionRows(String filename, String key, String columns) {
        ArrayList result = new ArrayList();
        ArrayList lines = new ArrayList();
        try {
            String xml = FileUtil.read(filename, "UTF-8");
            if (xml == null)
                return null;

            // Lines are trimmed, so indentation does not matter, but each record tag must stand
            // alone on its line as "<KEY>" or "</KEY>".
            xml = xml.replace("\r\n", "\n");
            String[] lines2 = xml.split("\n");
            String[] headers = columns.split(",");
            for (int i = 0; i < lines2.length; i++)
                lines2[i] = lines2[i].trim();

            for (int i = 0; i < lines2.length; i++) {
                if (lines2[i].equals("<" + key + ">")) {
                    i++;
                    String[] values = new String[headers.length];
                    while (!lines2[i].equals("</" + key + ">")) {
                        // Each field line must hold its opening tag and value together; tags not
                        // named in columns are ignored.
                        String[] kv = parseTagPair(lines2[i]);
                        if (kv != null) {
                            for (int j = 0; j < headers.length; j++) {
                                if (kv[0].equals(headers[j])) {
                                    // Commas are removed from values so the record can be joined
                                    // with commas and split back below.
                                    kv[1] = kv[1].replace(",", "");
                                    values[j] = kv[1];
                                    break;
                                }
                            }
                        }
                        i++;
                        // A record missing its closing tag ends at the end of the file.
                        if (i >= lines2.length)
                            break;
                    }

                    // A record lacking any requested column is dropped.
                    boolean check = true;
                    for (int j = 0; j < values.length; j++) {
                        if (values[j] == null) {
                            check = false;
                            break;
                        }
                    }
                    if (!check)
                        continue;

                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < values.length; j++) {
                        if (!sb.toString().isEmpty()) {
                            sb.append(",");
                        }
                        sb.append(values[j]);
                    }
                    lines.add(sb.toString());
                }
            }
        }
        catch (Exception e) {
        }

        // Records are sorted by CsvRowComparator on their joined text before being split back into
        // arrays.
        Collections.sort(lines, new CsvRowComparator(this));
        for (Object line : lines) {
            String d = (String) line;
            result.add(d.split(","));
        }
        return result;
    }

    /**
     * Returns a copy of a without the stops that have no partner in b, removing at most maxRemove
     * of them; a itself is not changed.
     */
    public ArrayList filterUnmatchedStops(ArrayList a, ArrayList b, int maxRemove) {
        int count = 0;
        ArrayList A = new ArrayList();
        boolean[] mark = new boolean[b.size()];
        for (int i = 0; i < mark.length; i++)
            mark[i] = false;

        A.addAll(a);
        for (int i = 0; i < A.size(); i++) {
            String a1 = adjustStopName((StopInfo) A.get(i));
            boolean hasMatch = false;
            // Each stop of b pairs with at most one stop of a; the first unused stop whose
            // adjusted name scores above 0.95 is taken.
            for (int j = 0; j < b.size(); j++) {
                String a2 = adjustStopName((StopInfo) b.get(j));
                if (computeSimilarity(a1, a2) > 0.95) {
                    if (!mark[j]) {
                        mark[j] = true;
                        hasMatch = true;
                        break;
                    }
                }
            }
            if (hasMatch)
                continue;

            System.out.println(((StopInfo) A.get(i)).name());
            // Index i steps back after a removal so the following stop is not skipped.
            A.remove(i);
            i--;
            count++;
            // Once maxRemove stops are gone the scan ends and the remaining stops of a are kept
            // unchecked: with a of 12, b of 10 and maxRemove 2, at most two stops are removed.
            if (count >= maxRemove)
                break;
        }

        return A;
    }

    /**
     * Writes the stop lines of one rail line in both directions to bb, records each station in su
     * and adds one route line to ss; lines must not be empty and each entry has the form
     * "stopNo@stationId@name".
     */
    public void appendMtrLine(String top, String key, String nameZh, String nameEn, ArrayList lines, StringBuilder ss,
            StringBuilder bb, HashMap su, HashMap rs) {
        // The colour lookup is rebuilt from routeColorPairs on every call.
        HashMap colors = new HashMap();
        for (int i = 0; i < routeColorPairs.length; i += 2) {
            String k = routeColorPairs[i];
            String v = routeColorPairs[i + 1];
            colors.put(k, v);
        }
        int seqNo = 1;
        for (int i = 0; i < lines.size(); i++) {
            System.out.println((String) lines.get(i));
            String[] keyName = ((String) lines.get(i)).split("@");
            String stopIdStr = top + keyName[0];
            // Outbound lines follow list order and count from 1: three stations get sequence
            // numbers 1, 2 and 3.
            bb.append("0," + seqNo + "," + key + "," + stopIdStr + "_0," + stopIdStr + "\n");
            seqNo++;
            // su maps the prefixed stop number to "stationId,name".
            su.put(stopIdStr, keyName[1] + "," + keyName[2]);
        }
        // Return lines walk the list backwards and keep counting, so the same three stations get
        // 4, 5 and 6.
        for (int i = lines.size() - 1; i >= 0; i--) {
            String[] keyName = ((String) lines.get(i)).split("@");
            String stopIdStr = top + keyName[0];
            bb.append("1," + seqNo + "," + key + "," + stopIdStr + "_1," + stopIdStr + "\n");
            seqNo++;
        }
        String[] ff = ((String) lines.get(0)).split("@");
        String fromNameZh = ff[1];
        String fromLocations = ff[2];
        String[] tt = ((String) lines.get(lines.size() - 1)).split("@");
        String toNameZh = tt[1];
        String toLocations = tt[2];
        // A line id found in routeColorPairs gets "#" and its colour appended to both name fields;
        // others get nothing.
        String color = (String) colors.get(key);
        String colorSuffix = "";
        if (color != null)
            colorSuffix = "#" + color;

        String nameEnSuffix = "##MTR" + colorSuffix;
        // The route line lists destination before departure, taken from the last and first list
        // entries.
        ss.append(
                toNameZh + "," + fromNameZh + "," + nameZh + "##港鐵" + colorSuffix + "," + key + "," + nameEn + nameEnSuffix + ","
                        + toLocations + "," + fromLocations + "," + nameZh + "\n");
    }

    /**
     * Puts one JSON object per stop of stopFile into out under "result"; loadRouteFares must have
     * filled routeFares and buildRouteStops must have filled stopNames beforehand.
     */
    public void buildStopJson(String companyId, String stopFile, HashMap stopNames, JSONObject out) {
        JSONArray stopList = new JSONArray();
        try {
            ArrayList lines2 = readSectionRows(stopFile, "STOP", "STOP_ID");
            for (int i = 0; i < lines2.size(); i++) {
                String[] value = (String[]) lines2.get(i);

                // Stops with no position in routeFares or no recorded name are reported and
                // skipped.
                String r = (String) routeFares.get(value[0]);
                if (r == null) {
                    System.out.println("Can't find stop position : " + value[0]);
                    continue;
                }
                String[] posStrs = r.split(",");
                String posLatitude = posStrs[0];
                String posLongitude = posStrs[1];

                String stopId = value[0];
                String stopName = (String) stopNames.get(stopId);
                if (stopName == null) {
                    System.err.println("Can't find stopid name:" + stopId);
                    continue;
                }
                // For the company id "HongKongGmb", stops already present in gmbIdMap are left
                // out.
                if (companyId.equals("HongKongGmb")) {
                    if (gmbIdMap.get("hkg" + stopId) != null)
                        continue;
                }

                // Names are stored as "chinese@@english"; ideographic spaces in both parts become
                // ASCII spaces.
                String[] lines = stopName.split("@@");
                String chinese = lines[0];
                String english = lines[1];

                chinese = chinese.replace("\u3000", " ");
                english = english.replace("\u3000", " ");
                JSONObject stopJson = new JSONObject();
                stopJson.put("id", stopId);
                stopJson.put("name", chinese);
                stopJson.put("english", english);
                stopJson.put("lat", posLatitude);
                stopJson.put("lon", posLongitude);
                stopList.put(stopJson);

            }
            out.put("result", stopList);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the route, route-stop and stop JSON for one company id from the XML tables in
     * busDataDir.
     */
    public void generateBusData(String newCheckDate, String companyId, JSONObject routes, JSONObject routeDetails, JSONObject stops) {
        String top = busDataDir;
        File outFile = new File(top);
        // Cleared so buildRouteStops refills the name map for this company's run.
        ctbToKmbNames.clear();
        if (!outFile.exists())
            outFile.mkdirs();

        // The fare export runs once per JVM, before any JSON is built.
        if (!dataDirReady) {
            if (!exportFares(top))
                return;
            dataDirReady = true;
        }

        // seenRoutes must be empty before buildRoutes marks the routes it handles separately.
        seenRoutes.clear();
        lrtFeederRoutes.clear();
        String routeFile = top + "/ROUTE_BUS.xml";
        String routeStopSeqFile = top + "/RSTOP_BUS.xml";
        String stopFile = top + "/STOP_BUS.xml";
        String companyFile = top + "/COMPANY_CODE.xml";
        String routemapFile = top + "/stops.txt";
        loadCompanyNames(companyFile);
        loadRouteFares(routemapFile);
        // For "HongKongGmb" the data is downloaded into tempDbName first and its idmap loaded, so
        // buildRoutes and buildStopJson can skip routes and stops listed there; a missing idmap
        // leaves gmbIdMap as it was.
        if (companyId.equals("HongKongGmb")) {
            downloadGmbData(tempDbName);
            try {
                String[] idmaps = FileUtil.read(tempDbName + "/idmap", "UTF-8").split("\n");
                for (int i = 0; i < idmaps.length; i++) {
                    String[] kv = idmaps[i].split(",");
                    gmbIdMap.put(kv[0], kv[1]);
                }
            }
            catch (Exception e) {
            }
            routeFile = top + "/ROUTE_GMB.xml";
            routeStopSeqFile = top + "/RSTOP_GMB.xml";
            stopFile = top + "/STOP_GMB.xml";
        }
        else if (companyId.equals("HongKongTram")) {
            routeFile = top + "/ROUTE_TRAM.xml";
            routeStopSeqFile = top + "/RSTOP_TRAM.xml";
            stopFile = top + "/STOP_TRAM.xml";
        }
        else if (companyId.equals("HongKongFerry")) {
            routeFile = top + "/ROUTE_FERRY.xml";
            routeStopSeqFile = top + "/RSTOP_FERRY.xml";
            stopFile = top + "/STOP_FERRY.xml";
        }
        // Order matters: buildRoutes fills seenRoutes, which buildRouteStops reads, and
        // buildRouteStops fills stopLocationMap and ctbToKmbNames, which buildStopJson and
        // adjustStopName read.
        buildRoutes(routeFile, routes);
        HashMap stopLocationMap = new HashMap();
        buildRouteStops(routeStopSeqFile, stopLocationMap, routeDetails);
        buildStopJson(companyId, stopFile, stopLocationMap, stops);
        if (enableBusExtras && companyId.equals("HongKongBus")) {
            new HongKongBusRealtime().mergeBusData(routes, routeDetails, stops);
        }
    }

    /**
     * Turns each route-stop record into a stop JSON object and records the stop names of each
     * location in stopLocationMap.
     */
    public void buildRouteStops(String routeStopSeqFile, HashMap stopLocationMap, JSONObject out) {
        JSONArray stopList = new JSONArray();
        try {
            ArrayList lines = readSectionRows(routeStopSeqFile, "RSTOP", "ROUTE_ID,ROUTE_SEQ,STOP_SEQ,STOP_ID,STOP_NAMEC,STOP_NAMEE");
            for (int i = 0; i < lines.size(); i++) {
                String[] value = (String[]) lines.get(i);
                String routeId = value[0];
                // ROUTE_SEQ 1 becomes direction "0" and 2 becomes "1".
                String goBack = Integer.parseInt(value[1]) - 1 + "";
                String seqNo = value[2];
                String stopLocationId = value[3];
                String stopNameZhLists = value[4].replace(",", "");
                // A name holding an escaped line-break marker is split there: "A/&lt;br&gt;B"
                // becomes "A@B". The replace runs twice so a second marker is converted too.
                stopNameZhLists = stopNameZhLists.replaceAll("(.*?)\\/&lt;br&gt;(.*)", "$1@$2");
                stopNameZhLists = stopNameZhLists.replaceAll("(.*?)\\/&lt;br&gt;(.*)", "$1@$2");
                String[] tmpZhNames = stopNameZhLists.split("@");
                if (tmpZhNames.length > 1) {
                    tmpZhNames[0] = tmpZhNames[0].replaceAll("\u3000", " ");
                    tmpZhNames[0] = tmpZhNames[0].replaceAll(" 近 ", " 近");
                    tmpZhNames[0] = tmpZhNames[0].replaceAll("\uf914", "樂");
                    tmpZhNames[1] = tmpZhNames[1].replaceAll("\u3000", " ");
                    tmpZhNames[1] = tmpZhNames[1].replaceAll(" 近 ", " 近");
                    tmpZhNames[1] = tmpZhNames[1].replaceAll("\uf914", "樂");
                    // The second part, keyed with the route id, maps to the first part; a
                    // different first part for the same key is only reported, and the first
                    // recorded one is kept.
                    String key = routeId + "@" + tmpZhNames[1];
                    String link = (String) ctbToKmbNames.get(key);
                    if (link != null && !link.equals(tmpZhNames[0])) {
                        System.out.println("Not Same ctb2kmbName Map: " + key + "-> " + link + "!=" + tmpZhNames[0]);
                    }
                    else {
                        ctbToKmbNames.put(key, tmpZhNames[0]);
                    }
                }
                String stopNameZh = value[4].replace(",", "");
                // The stored name keeps only the text after the marker, so "A/&lt;br&gt;B" gives
                // "B".
                stopNameZh = stopNameZh.replaceAll("(.*?)\\/&lt;br\\/&gt;(.*)", "$2");
                stopNameZh = stopNameZh.replaceAll("(.*?)\\/&lt;br&gt;(.*)", "$2");
                stopNameZh = stopNameZh.replaceAll("\u3000", " ");
                stopNameZh = stopNameZh.replaceAll(" 近 ", " 近");
                stopNameZh = stopNameZh.replaceAll("\uf914", "樂");
                String stopNameEn = value[5].replace(",", "").replace("&apos;", "'");
                stopNameEn = stopNameEn.replaceAll("(.*?)\\/&lt;br/&gt;(.*)", "$2");
                stopNameEn = stopNameEn.replaceAll("(.*?)\\/&lt;br\\/&gt;(.*)", "$2");
                stopNameEn = stopNameEn.replaceAll("(.*?)\\/&lt;br&gt;(.*)", "$2");
                stopNameEn = stopNameEn.replaceAll("\u3000", " ");
                stopNameEn = stopNameEn.replaceAll(" 近 ", " 近");
                // A location used by several routes keeps the names of the last record read.
                stopLocationMap.put(stopLocationId, stopNameZh + "@@" + stopNameEn);

                // Names above are still recorded for seen routes, so buildStopJson can name their
                // stops, but no stop JSON is written for them.
                if (seenRoutes.contains(routeId))
                    continue;

                JSONObject stopJson = new JSONObject();
                stopJson.put("routeId", routeId);
                stopJson.put("goBack", goBack);
                stopJson.put("stationNameZh", stopNameZh);
                stopJson.put("stationEn", stopNameEn);
                stopJson.put("seqNo", seqNo);
                // Coordinates are written as "0"; stop positions are supplied by buildStopJson
                // instead.
                stopJson.put("latitude", "0");
                stopJson.put("longitude", "0");
                stopJson.put("stationId", stopLocationId + "_" + goBack);
                stopJson.put("stopLocationId", stopLocationId);
                stopList.put(stopJson);
            }
            out.put("result", stopList);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns route records into route JSON and, along the way, fills seenRoutes, busRoutes,
     * seenStops, lrtFeederRoutes and routeIdSet; companyNames must be loaded first or every route
     * is reported and skipped.
     */
    public void buildRoutes(String routeFile, JSONObject out) {
        JSONArray routeList = new JSONArray();
        HashMap rangeMappings = buildRouteLookup();

        try {
            ArrayList lines = readSectionRows(routeFile, "ROUTE",
                    "ROUTE_ID,COMPANY_CODE,ROUTE_NAMEC,ROUTE_NAMEE,SERVICE_MODE,SPECIAL_TYPE,LOC_START_NAMEC,LOC_START_NAMEE,LOC_END_NAMEC,LOC_END_NAMEE");
            routeIdSet.clear();
            ArrayList routeExtra = new ArrayList();
            int[] counts = new int[2];
            for (int i = 0; i < lines.size(); i++) {
                String[] value = (String[]) lines.get(i);
                String routeId = value[0].replace(",", "");
                String companyId = value[1];
                String routeName = value[2].replace(",", "");
                String routeNameEn = value[3].replace(",", "");
                String serviceMode = value[4].replace(",", "");
                String specialType = value[5].replace(",", "");
                String startLocationName = value[6].replace(",", "");
                String startLocationNameEn = value[7].replace(",", "");
                String endLocationName = value[8].replace(",", "");
                String endLocationNameEn = value[9].replace(",", "");
                String fromNameEn = startLocationNameEn.replace("&apos;", "'");
                String toNameEn = endLocationNameEn.replace("&apos;", "'");
                JSONObject routeJson = new JSONObject();
                String companyName = (String) companyNames.get(companyId);
                if (companyName == null) {
                    System.err.println("Can't company name:" + routeId);
                    continue;
                }
                // Joint routes are counted and their ids kept in routeIdSet for
                // buildCtb2KmbMapping, then processed further like any other route.
                if (companyName.contains("KMB") && companyName.contains("CTB")) {
                    routeExtra.add(routeId);
                    routeIdSet.add(routeId);
                    counts[0]++;
                }
                if (companyName.contains("LWB") && companyName.contains("CTB")) {
                    routeExtra.add(routeId);
                    routeIdSet.add(routeId);
                    counts[1]++;
                }
                // companyNames values have the form "chinese@@english", so comp[1] is the English
                // part.
                String[] comp = companyName.split("@@");

                // These three company kinds are recorded in their sets and not written to the
                // JSON.
                if (comp[1].toLowerCase().equals("kmb")) {
                    seenRoutes.add(routeId);
                    busRoutes.add(routeName);
                    continue;
                }
                else if (comp[1].toLowerCase().equals("lwb")) {
                    seenRoutes.add(routeId);
                    seenStops.add(routeName);
                    continue;
                }
                else if (comp[1].toLowerCase().equals("lrt feeder")) {
                    seenRoutes.add(routeId);
                    lrtFeederRoutes.put(routeName, routeId);
                    continue;
                }
                // Joint routes whose English part mentions "lwb" are added to seenStops as well,
                // so buildDataFiles labels routes of that name "LWB".
                if (comp[1].toLowerCase().contains("lwb") || comp[1].toLowerCase().equals("lwb")) {
                    seenStops.add(routeName);
                }
                // Routes already listed in gmbIdMap, by id or by name, start and end, are marked
                // seen and left out.
                if (comp[1].toLowerCase().equals("gmb")) {
                    if (gmbIdMap.get("hkg" + routeId) != null) {
                        seenRoutes.add(routeId);
                        continue;
                    }
                    if (gmbIdMap.get("gmb" + routeName + startLocationName + endLocationName) != null) {
                        seenRoutes.add(routeId);
                        continue;
                    }
                }
                // The partner's part is cut out of joint names, so an English name "KMB/CTB"
                // becomes "CTB", before aliases are applied.
                if (comp[0].contains("九巴") || comp[0].contains("龍運巴士") || comp[0].contains("龍運")) {
                    comp[0] = comp[0].replace("九巴", "").replace("龍運巴士", "");
                    comp[0] = comp[0].replace("龍運", "");
                    comp[0] = comp[0].replace("/", "");
                }
                if (comp[1].contains("KMB") || comp[1].contains("LWB")) {
                    comp[1] = comp[1].replace("KMB", "");
                    comp[1] = comp[1].replace("LWB", "");
                    comp[1] = comp[1].replace("/", "");
                }
                String companyZhName = mapCompanyName(comp[0]);
                String companyEnName = mapCompanyName(comp[1]);
                // A group match adds "@@&" and the group's first label to the destination, so D
                // becomes "D@@&X"; the English destination gets the second label only when
                // appendEnglishDestination is true.
                String s = findRangeMapping(rangeMappings, routeName, companyEnName);
                String to = endLocationName;
                String toEn = toNameEn;
                if (s != null) {
                    to = to + "@@&" + s.split("@")[0];
                    if (appendEnglishDestination)
                        toEn = toEn + "@@&" + s.split("@")[1];
                }

                String suffix = companySuffix(companyEnName);
                routeJson.put("destination", to);
                routeJson.put("departure", startLocationName);
                routeJson.put("name", routeName + "##" + companyZhName + suffix);
                routeJson.put("routeId", routeId);
                routeJson.put("destinationen", toEn);
                routeJson.put("departureen", fromNameEn);
                routeJson.put("english", routeNameEn + "##" + companyEnName + suffix);
                // Routes whose English company name is "nlb" are marked seen and left out of the
                // JSON.
                if (companyEnName.toLowerCase().equals("nlb")) {
                    seenRoutes.add(routeId);
                }
                else
                    routeList.put(routeJson);
            }
            out.put("result", routeList);
            // Both loops report route names found in busRoutes and seenStops alike, so each such
            // name is printed twice with different wording.
            for (String routeName : (HashSet<String>) busRoutes) {
                if (seenStops.contains(routeName)) {
                    System.err.println("LWB name and KMB name same: " + routeName);
                }
            }
            for (String routeName : (HashSet<String>) seenStops) {
                if (busRoutes.contains(routeName)) {
                    System.err.println("KMB name and LWB name same: " + routeName);
                }
            }
            System.out.println("KMB" + busRoutes.size());
            System.out.println("LWB" + seenStops.size());
            System.out.println("CTB+KMB:" + counts[0]);
            System.out.println("CTB+LWB:" + counts[1]);
            System.out.println("CTB/KMB, CTB/LWB Routes: " + routeExtra.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	public static boolean skipDownload;
	public static String[] options;

	/**
	 * Builds the route, stop and stoplocation files for the "hkbK" routes from downloaded XML and
	 * JSON, and with dedupe set merges duplicate routes afterwards.
	 */
	public void buildDataFiles(String outputDir, boolean dedupe) {
		try {
			HashMap routeLookup = buildRouteLookup();
			if (!new File(outputDir).exists()) {
				new File(outputDir).mkdir();
			}

			if (!new File("HKBusDataNew").exists()) {
				new File("HKBusDataNew").mkdir();
			}

			busRoutes.clear();
			seenStops.clear();
			RouteFareExporter busRouteDownloader = new RouteFareExporter();
			// With skipDownload set, the files already in HKBusDataNew are used as they are.
			if (!skipDownload) {
				busRouteDownloader.downloadData("HKBusDataNew");
				busRouteDownloader.downloadExtraData("HKBusDataNew");
			}

			loadCompanyNames("HKBusDataNew/COMPANY_CODE.xml");
			// Called for its side effects: it refills busRoutes and seenStops, cleared just above,
			// and routeIdSet; the JSON it builds is thrown away.
			buildRoutes("HKBusDataNew/ROUTE_BUS.xml", new JSONObject());

			String url = String.valueOf(ServerConfig.urlPrefix(1)) + "data.etabus.gov.hk/v1/transport/kmb/route-stop";
			// Any failed download ends the method before a file is written.
			if ((skipDownload) || (downloadFile(url, "HKBusDataNew/routestop.json"))) {
			} else {
				System.err.println("Error downloading " + url);
				return;
			}

			url = String.valueOf(ServerConfig.urlPrefix(1)) + "data.etabus.gov.hk/v1/transport/kmb/route";
			if ((skipDownload) || (downloadFile(url, "HKBusDataNew/route.json"))) {
			} else {
				System.err.println("Error downloading " + url);
				return;
			}

			url = String.valueOf(ServerConfig.urlPrefix(1)) + "data.etabus.gov.hk/v1/transport/kmb/stop";
			if ((skipDownload) || (downloadFile(url, "HKBusDataNew/stop.json"))) {
			} else {
				System.err.println("Error downloading " + url);
				return;
			}

			String routeJsonContent = FileUtil.read("HKBusDataNew/route.json", "UTF-8");
			JSONObject routeJson = new JSONObject(routeJsonContent);
			JSONArray routes = routeJson.getJSONArray("data");
			HashMap busRoutesLocal = new HashMap();
			for (int i = 0; i < routes.length(); i++) {
				JSONObject o = routes.getJSONObject(i);
				String route = o.getString("route");
				String serviceType = o.getString("service_type");
				String bound = o.getString("bound");
				// Bound "I" becomes "1" and "O" becomes "0"; any other value is reported and kept
				// as it is.
				if (bound.equals("I")) {
					bound = "1";
				} else if (bound.equals("O")) {
					bound = "0";
				} else {
					System.err.print("Err bound " + bound);
				}

				String orig = String.valueOf(String.valueOf(o.getString("orig_tc"))) + "@"
						+ CsvLineParser.normalizeName(o.getString("orig_en"));
				String dest = String.valueOf(String.valueOf(o.getString("dest_tc"))) + "@"
						+ CsvLineParser.normalizeName(o.getString("dest_en"));
				String value = String.valueOf(String.valueOf(orig)) + "@@" + dest;
				String key = "";
				// key looks up the opposite direction of the same route and service type.
				if (bound.equals("0")) {
					key = String.valueOf(String.valueOf(route)) + "_" + serviceType + "_1";
				} else if (bound.equals("1")) {
					key = String.valueOf(String.valueOf(route)) + "_" + serviceType + "_0";
				}

				// Merge with the opposite direction when its endpoints are simply reversed
				String reverseValue = String.valueOf(String.valueOf(dest)) + "@@" + orig;
				String oldValue = (String) busRoutesLocal.get(key);
				// When the opposite direction is stored and its ends are this record's ends
				// swapped, the two merge under "_01": outbound 1 type 1 from A to B is stored at
				// "1_1_0"; the inbound record from B to A finds it, moves the outbound value to
				// "1_1_01" and removes "1_1_0".
				if (oldValue != null) {
					if (oldValue.equals(reverseValue)) {
						oldValue = (String) busRoutesLocal
								.get(String.valueOf(String.valueOf(route)) + "_" + serviceType + "_0");
						if (oldValue == null) {
							System.err.println("Error newvalue: " + route + "_" + serviceType);
						}

						busRoutesLocal.put(String.valueOf(String.valueOf(route)) + "_" + serviceType + "_01",
								oldValue);
						busRoutesLocal.remove(key);
					} else {
						// Different ends keep the two directions as separate routes.
						busRoutesLocal.put(String.valueOf(String.valueOf(route)) + "_" + serviceType + "_" + bound,
								value);
					}
				} else {
					busRoutesLocal.put(String.valueOf(String.valueOf(route)) + "_" + serviceType + "_" + bound,
							value);
				}
			}

			String routeStopContent = FileUtil.read("HKBusDataNew/routestop.json", "UTF-8");
			JSONObject routesJson = new JSONObject(routeStopContent);
			JSONArray routeStopArray = routesJson.getJSONArray("data");
			HashMap routeStops = new HashMap();
			for (int i = 0; i < routeStopArray.length(); i++) {
				JSONObject o = routeStopArray.getJSONObject(i);
				String bound = o.getString("bound");
				String key = "";
				if (bound.equals("O")) {
					key = "0";
				} else if (bound.equals("I")) {
					key = "1";
				}

				if (key.isEmpty()) {
					System.err.println("no directon: " + o.getString("route") + " " + bound);
				} else {
					String serviceType = o.getString("service_type");
					String route = String.valueOf(String.valueOf(o.getString("route"))) + "_" + serviceType;
					String routeKey = String.valueOf(String.valueOf(route)) + "_" + key;

					// A stop record is filed under its direction's route key, or under the merged
					// "_01" key when the directions were merged; records with neither are reported
					// and skipped.
					if (busRoutesLocal.get(routeKey) == null) {
						routeKey = String.valueOf(String.valueOf(route)) + "_01";
						if (busRoutesLocal.get(routeKey) == null) {
							System.err.println("Can't find route " + routeKey);
							continue;
						}
					}

					String sequence = o.getString("seq");
					// The sequence is zero-padded to four digits and joined with the stop id: seq
					// 7 at stop S gives "0007_S".
					sequence = String.format("%04d", Integer.valueOf(Integer.parseInt(sequence)));
					sequence = String.valueOf(String.valueOf(sequence)) + "_" + o.getString("stop");
					// routeStops maps a route key to direction to that direction's list of padded
					// entries.
					HashMap myList = (HashMap) routeStops.get(routeKey);
					if (myList == null) {
						myList = new HashMap();
						ArrayList stopList = new ArrayList();
						stopList.add(sequence);
						myList.put(key, stopList);
						routeStops.put(routeKey, myList);
					} else {
						ArrayList myOtherList = (ArrayList) myList.get(key);
						if (myOtherList == null) {
							myOtherList = new ArrayList();
							myOtherList.add(sequence);
							myList.put(key, myOtherList);
						} else {
							myOtherList.add(sequence);
						}

					}
				}
			}

			StringBuilder res = new StringBuilder();
			Set routeKeys = routeStops.keySet();
			ArrayList list = new ArrayList();
			list.addAll(routeKeys);
			Collections.sort(list, new RouteKeyComparator(this));
			Iterator routeIter = list.iterator();

			while (true) {
				if (!routeIter.hasNext())
					break;
				String route = (String) routeIter.next();
				HashMap directionList = (HashMap) routeStops.get(route);
				Iterator directionIter = directionList.keySet().iterator();

				while (directionIter.hasNext()) {
					String direction = (String) directionIter.next();

					ArrayList myOtherList = (ArrayList) directionList.get(direction);
					Collections.sort(myOtherList, new StopSequenceComparator(this));

					Iterator stopIter = myOtherList.iterator();
					while (stopIter.hasNext()) {
						String current = (String) stopIter.next();
						String[] segs = current.split("_");

						// Each stop line is "direction,sequence,route,stop_direction,stop" with
						// the padding dropped and "hkbK" prefixed: "0007_S" in direction 0 of
						// "1_1_01" gives "0,7,hkbK1_1_01,hkbKS_0,hkbKS".
						current = String.valueOf(String.valueOf(direction)) + ","
								+ Integer.parseInt(segs[0]) + "," + "hkbK" + route + "," + "hkbK" + segs[1]
								+ "_" + direction + "," + "hkbK" + segs[1];
						res.append(String.valueOf(String.valueOf(current)) + "\n");
					}
				}
			}

			FileUtil.writeFile(String.valueOf(String.valueOf(outputDir)) + "/" + "stop",
					res.toString());

			Set set = busRoutesLocal.keySet();
			ArrayList allBusRoutes = new ArrayList();
			allBusRoutes.addAll(set);
			Collections.sort(allBusRoutes, new RouteSpecComparator(this));
			res = new StringBuilder();
			Iterator it = allBusRoutes.iterator();
			while (it.hasNext()) {
				String routeKey = (String) it.next();
				String current = (String) busRoutesLocal.get(routeKey);
				String[] orgs = current.split("@@");
				String[] org = orgs[0].split("@");
				String[] dests = orgs[1].split("@");
				String orgTC = org[0];
				orgTC = orgTC.replace(",", "");
				String orgEN = org[1];
				orgEN = orgEN.replace(",", "");
				String destTC = dests[0];
				destTC = destTC.replace(",", "");
				String destEN = dests[1];
				destEN = destEN.replace(",", "");
				// The route name is the key's part before the first "_".
				String routeName = routeKey.split("_")[0];
				String bType = "KMB";
				String mappingKMBComp = "九巴";
				// Names that buildRoutes collected in seenStops are labelled "LWB" here instead of
				// "KMB".
				if (this.seenStops.contains(routeName)) {
					bType = "LWB";
					mappingKMBComp = "龍運巴士";
				}

				String companyTC = companySuffix(bType);
				// A group match adds "@@&" and the first label to the Chinese destination, and the
				// second label to the English one only when downloadEnabled is true.
				String rangeStr = findRangeMapping(routeLookup, routeName, bType);
				String rangeStrFrom = "";
				String rangeStrTo = "";
				if (rangeStr != null) {
					rangeStrFrom = "@@&" + rangeStr.split("@")[0];
					if (downloadEnabled) {
						rangeStrTo = "@@&" + rangeStr.split("@")[1];
					}
				}

				// Route line fields: Chinese destination, Chinese origin, name with Chinese
				// company, route id, name with company code, English destination, English origin,
				// and the name with Chinese company again.
				String item3 = String.valueOf(String.valueOf(destTC)) + rangeStrFrom + "," + orgTC + "," + routeName
						+ "##" + mappingKMBComp + companyTC + "," + "hkbK" + routeKey + "," + routeName + "##"
						+ bType + companyTC + "," + destEN + rangeStrTo + "," + orgEN + "," + routeName + "##"
						+ mappingKMBComp + companyTC;
				res.append(String.valueOf(String.valueOf(item3)) + "\n");
			}

			FileUtil.writeFile(String.valueOf(String.valueOf(outputDir)) + "/" + "route",
					res.toString());

			String stopJsonContent = FileUtil.read("HKBusDataNew/stop.json", "UTF-8");
			JSONObject stopJson = new JSONObject(stopJsonContent);
			JSONArray stops = stopJson.getJSONArray("data");
			ArrayList allStops = new ArrayList();
			for (int i = 0; i < stops.length(); i++) {
				JSONObject o = stops.getJSONObject(i);
				String tc = o.getString("name_tc");
				tc = tc.replace(",", "");
				String en = o.getString("name_en");
				en = en.replace(",", "");
				en = CsvLineParser.normalizeName(en);
				String id = o.getString("stop");
				String lat = o.getString("lat");

				String item3 = "hkbK" + id;
				// Stop location lines are "hkbK" id, longitude, Chinese name, latitude, English
				// name and Chinese name, so longitude comes before latitude.
				item3 = String.valueOf(String.valueOf(item3)) + "," + o.getString("long") + "," + tc + "," + lat + ","
						+ en + "," + tc;
				allStops.add(item3);
			}

			Collections.sort(allStops, new StopLocationComparator(this));
			res = new StringBuilder();
			it = allStops.iterator();
			while (it.hasNext()) {
				String current = (String) it.next();
				res.append(String.valueOf(String.valueOf(current)) + "\n");
			}

			FileUtil.writeFile(String.valueOf(String.valueOf(outputDir)) + "/stoplocation",
					res.toString());

			// Deduplication works on the files just written, so it must come last.
			if (dedupe)
				removeDuplicateRoutes(outputDir);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces the rows of one city code in mrtfare with rows built from a CSV of route,
	 * direction, origin index, destination index and fare.
	 */
	public void importFares(Connection conn, String cityCodePrefix, String filePath) {
		try {
			File fin = new File(filePath);
			FileInputStream fis = new FileInputStream(fin);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			int counter = 0;
			String[] myStr;

			// The old rows are deleted before any insert; whether deletes and inserts are
			// committed together depends on the connection's commit mode.
			PreparedStatement deleteStmt = conn.prepareStatement("delete from mrtfare where cityCode=?");
			deleteStmt.setString(1, cityCodePrefix);
			deleteStmt.executeUpdate();
			deleteStmt.close();
			PreparedStatement pstmt = conn.prepareStatement(
					"insert into mrtfare (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traintype,traveltime) values(?,?,?,?,?,?,'','','','')");
			while ((line = br.readLine()) != null) {
				counter++;
				// The first line is a header and is skipped.
				if (counter == 1)
					continue;

				if (line.startsWith("\ufeff"))
					line = line.substring(1);
				myStr = line.split(",");
				// Fields used: route id suffix, 1-based direction, origin index, destination index
				// and normal fare.
				String routeID = String.valueOf(cityCodePrefix) + myStr[0];
				int org = Integer.parseInt(myStr[1]);
				int orgIndexInRoute = Integer.parseInt(myStr[2]);
				int destIndexInRoute = Integer.parseInt(myStr[3]);
				String normalFare = myStr[4];
				// Both stops are looked up by position in the same direction, org minus 1; rows
				// whose stops are not found are skipped.
				StopInfo sOrgStop = findStopBySequence(routeID, String.valueOf(String.valueOf(org - 1)),
						orgIndexInRoute);
				if (sOrgStop == null)
					continue;
				StopInfo sDestStop = findStopBySequence(routeID, String.valueOf(String.valueOf(org - 1)),
						destIndexInRoute);
				if (sDestStop == null)
					continue;
				pstmt.setString(1, cityCodePrefix);
				pstmt.setString(2, sOrgStop.name());
				pstmt.setString(3, routeID);
				pstmt.setString(4, sDestStop.stopId);
				pstmt.setString(5, sDestStop.name());
				pstmt.setString(6, normalFare);
				pstmt.executeUpdate();
				// Prints progress every 10,000 lines read, header included.
				if (counter % 10000 == 0) {
					System.out.println(counter);
				}
			}

			br.close();
			fis.close();
			isr.close();
			pstmt.close();
		} catch (Exception e1) {
		}

	}

	/**
	 * Finds a route's stop at a 1-based position within direction key, which is "0" or "1".
	 */
	public StopInfo findStopBySequence(String routeID, String key, int index) {
		ArrayList<StopInfo> otherDetails = ReadStopInfo.getStopInfoByRouteId(routeID);
		// startNo ends as the smallest return sequence number, or stays 10000 when the route has
		// no return stops.
		int startNo = 10000;
		for (StopInfo sOrgStop : otherDetails) {
			if (!sOrgStop.goBack.equals("1"))
				continue;
			if (sOrgStop.sequenceNo < startNo)
				startNo = sOrgStop.sequenceNo;
		}

		// Return-direction sequence numbers are counted from the first return stop
		for (StopInfo sOrgStop : otherDetails) {
			if (sOrgStop.goBack.equals(key)) {
				int sequence = sOrgStop.sequenceNo;
				// With outbound sequences 1..12 and return 13..24, return position 1 is sequence
				// 13; outbound stops use their sequence number as it is.
				if (sOrgStop.goBack.equals("1")) {
					sequence = sOrgStop.sequenceNo - startNo + 1;
				}
				if (index == sequence) {
					return sOrgStop;
				}
			}
		}

		return null;
	}

	public StopInfo findStopByCode(String routeID, String key, String index) {
		ArrayList<StopInfo> otherDetails = ReadStopInfo.getStopInfoByRouteId(routeID);

		for (StopInfo sOrgStop : otherDetails) {
			if (!sOrgStop.goBack.equals(key))
				continue;
			// The code is the stop id after its first three characters, up to the first "_":
			// "hkb1234_0" gives "1234".
			String code = sOrgStop.stopId.substring(3).split("_")[0];
			if (code.equals(index)) {
				return sOrgStop;
			}
		}

		return null;
	}

	/**
	 * Returns the raw lines of hkblrt/stoplocation2.csv as a set; a missing or unreadable file
	 * gives an empty set.
	 */
	public HashSet loadStopLocations() {
		HashSet stopLocations = new HashSet();

		try {
			String[] sLocations = FileUtil.readLine("hkblrt/stoplocation2.csv");
			for (int i = 0; i < sLocations.length; i++) {
				stopLocations.add(sLocations[i]);
			}

		} catch (Exception e) {

		}
		return stopLocations;
	}

	public void appendFile(String src, String dst) {
		try {
			String temp = FileUtil.read(src, "UTF-8");
			// dst's current text comes first and src's text is added right after it, with no
			// separator.
			temp = String.valueOf(String.valueOf(FileUtil.read(dst, "UTF-8"))) + temp;
			FileUtil.writeFile(dst, temp);
		} catch (Exception ex) {

		}
	}

	/**
	 * Inserts fare rows keyed by route name: the first file maps a route name to a fare, the
	 * second lists route name, origin stop code and destination stop code.
	 */
	public void importFaresWithNames(Connection conn, String faresNewPath, String faresOldPath) {
		try {
			PreparedStatement pstmt = conn.prepareStatement(
					"insert into mrtfare (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traintype,traveltime) values(?,?,?,?,?,?,'','','','')");
			String stopListPathEN = faresNewPath;
			String faresMappingPath = faresOldPath;
			String sRange = FileUtil.read(stopListPathEN, "UTF-8");
			String[] myStr = sRange.split("\n");
			HashMap hMapStopList = new HashMap();
			// The header line of each file is skipped, and double quotes are removed before
			// splitting.
			for (int i = 1; i < myStr.length; i++) {
				String[] myStr2 = myStr[i].replace("\"", "").split(",");
				String routeName = myStr2[0].trim();
				String mappedName = myStr2[1].trim();
				hMapStopList.put(routeName, mappedName);
			}

			sRange = FileUtil.read(faresMappingPath, "UTF-8");
			sRange = sRange.replace("\r\n", "\n");
			myStr = sRange.split("\n");
			String[] myStr2;
			int counter = 0;
			for (int i = 1; i < myStr.length; i++) {
				myStr2 = myStr[i].replace("\"", "").split(",");
				String routeName = myStr2[0].trim();
				String orgNo = myStr2[2];
				String destNo = myStr2[3];

				String mappedName = (String) hMapStopList.get(routeName);
				if (mappedName != null) {
					// A route name such as "123-1" splits into route suffix "123" and direction
					// key "0", the number after "-" minus 1.
					myStr2 = routeName.split("-");
					String busRoute = myStr2[0];
					String key = String.valueOf(Integer.parseInt(myStr2[1]) - 1);
					String busRouteInDB = findRouteIdBySuffix(busRoute);
					if (busRouteInDB != null) {
						// The city code is the first three characters of the matched route id.
						String cityCode = busRouteInDB.substring(0, 3);
						// Both stop codes are looked up in the same direction; rows with a missing
						// route or stop are skipped without notice.
						StopInfo sOrgStop = findStopByCode(busRouteInDB, key, orgNo);
						if (sOrgStop != null) {
							StopInfo sDestStop = findStopByCode(busRouteInDB, key, destNo);
							if (sDestStop != null) {
								pstmt.setString(1, cityCode);
								pstmt.setString(2, sOrgStop.name());
								pstmt.setString(3, busRouteInDB);
								pstmt.setString(4, sDestStop.stopId);
								pstmt.setString(5, sDestStop.name());
								pstmt.setString(6, mappedName);
								pstmt.executeUpdate();

								counter++;
								if (counter % 10000 == 0) {
									System.out.println(counter);
								}
							}
						}
					}
				}
			}
			pstmt.close();
		} catch (Exception ex) {
		}
	}

	public String matchGroup(String input, String pattern) {
		// Returns group 1 of the first match, or null when there is none; the pattern is compiled
		// on every call.
		Pattern streetPattern = Pattern.compile(pattern);
		Matcher streetMatcher = streetPattern.matcher(input);
		boolean found = streetMatcher.find();
		if (found) {
			String name = streetMatcher.group(1);
			return name;
		}

		return null;

	}

	public String[] parseTagPair(String s) {// returns the first tag name and the text that follows it
		int b = 0, b1, b2;
		b = s.indexOf("<", b);
		if (b < 0)
			return null;
		b1 = s.indexOf(">", b);
		if (b1 < 0)
			return null;
		b2 = s.indexOf("<", b1);
		// "<NAME>v</NAME>" gives {"NAME","v"}; text before the first tag is ignored, and a line
		// with no second "<" gives null.
		if (b2 < 0)
			return null;
		return new String[] { s.substring(b + 1, b1), s.substring(b1 + 1, b2) };
	}

	/**
	 * Loads stops.txt into routeFares as column 0 mapped to "column2,column3"; the map is cleared
	 * first, so a failed read leaves it empty.
	 */
	public void loadRouteFares(String filePath) {
		routeFares.clear();
		try {
			File fin = new File(filePath);
			FileInputStream fis = new FileInputStream(fin);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			int counter = 0;
			String[] myStr;

			while ((line = br.readLine()) != null) {
				counter++;
				if (counter == 1)
					continue; // skip first line
				if (line.startsWith("\ufeff"))
					line = line.substring(1);
				// Commas inside quotes are dropped first so a quoted name stays one column:
				// a,"1,2",b becomes a,12,b after the quotes go.
				line = stripQuotedCommas(line);
				line = line.replaceAll("\"(.*?)\"", "$1");
				myStr = line.split(",");
				// Lines without exactly seven columns are reported and skipped.
				if (myStr.length != 7) {
					System.out.println("Err format line" + line);
					continue;
				}
				routeFares.put(myStr[0], String.valueOf(String.valueOf(myStr[2])) + "," + myStr[3]);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Saves an https URL to a file in a single attempt and reports whether a 200 response was
	 * saved.
	 */
	public boolean downloadSecure(String urlSpec, String saveAs) {
		boolean isDownloaded = false;
		// Every "+" in the URL becomes "%20".
		urlSpec = urlSpec.replace("+", "%20");

		try {
			if (BusDataPreparer3.debug)
				System.out.println("[BUS] Downloading ...." + urlSpec);
			URL url = new URL(urlSpec);
			HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("User-Agent", "Mozilla/5.0");
			// The read timeout is 990,000 ms, about 16.5 minutes; the connect timeout keeps its
			// default.
			httpConn.setReadTimeout(990000);

			int responseCode = httpConn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				// opens input stream from the HTTP connection
				InputStream inputStream = httpConn.getInputStream();

				// opens an output stream to save into file
				FileOutputStream outputStream = new FileOutputStream(saveAs);

				int bytesRead = -1;
				byte[] buffer = new byte[8192];
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, bytesRead);
				}

				outputStream.close();
				inputStream.close();
				isDownloaded = true;
				if (BusDataPreparer3.debug)
					System.out.println("File downloaded to " + saveAs);
			} else {
				if (BusDataPreparer3.debug)
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			httpConn.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return isDownloaded;
	}

	public void loadCompanyNames(String filePath) {
		try {
			// A missing file gives null here, which fails before the clear below, so companyNames
			// keeps its earlier contents.
			ArrayList<String[]> myData = readSectionRows(filePath, "COMPANY_CODE",
					"COMPANY_CODE,COMPANY_NAMEC,COMPANY_NAMEE");
			companyNames.clear();
			for (int i = 0; i < myData.size(); i++) {
				String[] item2 = myData.get(i);
				// Each code maps to "chinese@@english", the form buildRoutes splits on "@@".
				companyNames.put(item2[0], String.valueOf(String.valueOf(item2[1])) + "@@" + item2[2]);
			}

		} catch (Exception e) {

		}
	}

	public boolean downloadFile(String urlSpec, String saveAs) {
		boolean isDownloaded = false;
		urlSpec = urlSpec.replace("+", "%20");
		// Any URL containing "https" anywhere goes to downloadSecure; the plain path sets no
		// timeouts.
		if (urlSpec.contains("https"))
			return downloadSecure(urlSpec, saveAs);

		try {
			if (BusDataPreparer3.debug)
				System.out.println("[BUS] Downloading ...." + urlSpec);
			URL url = new URL(urlSpec);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("User-Agent", "Mozilla/5.0");

			int responseCode = httpConn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				// opens input stream from the HTTP connection
				InputStream inputStream = httpConn.getInputStream();

				// opens an output stream to save into file
				FileOutputStream outputStream = new FileOutputStream(saveAs);

				int bytesRead = -1;
				byte[] buffer = new byte[8192];
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, bytesRead);
				}

				outputStream.close();
				inputStream.close();
				isDownloaded = true;
				if (BusDataPreparer3.debug)
					System.out.println("File downloaded to " + saveAs);
			} else {
				if (BusDataPreparer3.debug)
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			httpConn.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return isDownloaded;
	}

	public String companySuffix(String key) {
		// Returns the empty string for every key, so the suffixes callers append add nothing.
		return "";
	}

	/**
	 * Removes commas and turns tabs into spaces inside each double-quoted part, leaving the quotes
	 * in place.
	 */
	public String stripQuotedCommas(String s) {
		try {
			Pattern pattern = Pattern.compile("\"(.*?)\"");
			Matcher matcher = pattern.matcher(s);
			while (matcher.find()) {
				String oldVal = matcher.group(1);
				String newVal = oldVal.replace(",", "").replace("\t", " ");
				// replace changes every occurrence of the quoted text in the line, including any
				// outside the quotes.
				s = s.replace(oldVal, newVal);
			}
		} catch (Exception ex) {

		}
		return s;
	}

	// Maps each route listed from index 2 on to "<group[0]>@<group[1]>"
	public HashMap buildRouteLookup() {
		HashMap routeLookup = new HashMap();
		for (int i = 0; i < routeGroups.length; i++) {
			String[] group = routeGroups[i];
			for (int j = 2; j < group.length; j++) {
				// Later groups overwrite earlier ones for the same route, so a route's value is
				// "label0@label1" of the last group listing it.
				routeLookup.put(group[j], group[0] + "@" + group[1]);
			}
		}
		return routeLookup;
	}

	public boolean exportFares(String dataDir) {
		RouteFareExporter scrapyMan = new RouteFareExporter();
		// Always returns true, so generateBusData never stops at this step.
		scrapyMan.export(dataDir);
		return true;
	}

	/**
	 * Appends "#" and a colour to the two name fields of route lines whose route id has an entry
	 * in routeColorPairs, then rewrites the route file in place.
	 */
	public void applyStopIdMapping(String dataDir) {
		try {
			HashMap kmbKmbMap = new HashMap();
			for (int j = 0; j < routeColorPairs.length; j = j + 2) {
				kmbKmbMap.put(routeColorPairs[j], routeColorPairs[j + 1]);
			}

			String routeFilename = dataDir + "/route";
			String[] lines = FileUtil.readLine(routeFilename);

			StringBuilder newContent = new StringBuilder();
			for (int i = 0; i < lines.length; i++) {
				String[] nameParts = lines[i].split(",");

				if (kmbKmbMap.get(nameParts[3]) != null) {
					// A matching line is rebuilt from its first eight fields: a route hkl505 with
					// names "1##A" and "1##B" gets "1##A#C60C30" and "1##B#C60C30".
					lines[i] = nameParts[0] + "," + nameParts[1] + "," + nameParts[2] + "#" + kmbKmbMap.get(nameParts[3]) + "," + nameParts[3] + "," + nameParts[4] + "#" + kmbKmbMap.get(nameParts[3]) + "," + nameParts[5] + "," + nameParts[6] + "," + nameParts[7];
				}
				newContent.append(lines[i] + "\n");
			}
			FileUtil.writeFile(routeFilename, newContent.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Matches each route in routeIdSet with same-named "hkbK" routes, pairs their stops by
	 * position and name similarity, writes review files and a summary, and appends stop and route
	 * mappings to dataDir/idmap.
	 */
	public void buildCtb2KmbMapping(String dataDir) {
		try {
			String buildMappingDir = "tmp/buskmbtmp";
			// Rebuilding the "hkbK" data also runs buildRoutes, which refills routeIdSet used
			// below.
			buildDataFiles(buildMappingDir, true);
			ArrayList args1 = new ArrayList();
			args1.add(dataDir);
			args1.add(buildMappingDir);
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
			// Both directories are loaded together so source routes and "hkbK" routes can be
			// looked up side by side.
			ReadBusInfoDB.initialize(args1, "Zh_tw");

			// Polls every half second until the shared reader reports itself initialized.
			while (!ReadBusInfoDB.bInitialized) {
				Thread.sleep(500L);
			}

			HashSet allRouteIdList = ReadBusInfoDB.allRouteIdList;
			System.out.println("Processing " + routeIdSet.size() + " CTB/KMB/LWB routes");

			HashSet kmbRouteIds = new HashSet();
			ArrayList ctbRouteIds = new ArrayList();
			Iterator allRouteIds = allRouteIdList.iterator();
			while (allRouteIds.hasNext()) {
				String routeKey = (String) allRouteIds.next();
				// "hkbK" ids are the candidate targets; other ids are sources only when their id
				// after three characters is in routeIdSet.
				if (routeKey.startsWith("hkbK")) {
					kmbRouteIds.add(routeKey);
				} else if (routeIdSet.contains(routeKey.substring(3))) {
					ctbRouteIds.add(routeKey);
				}
			}

			HashSet ignoredRouteNames = new HashSet();
			HashSet tobeMatchedKMBRouteName = new HashSet();
			HashSet matchedKMBRouteName = new HashSet();
			HashMap codeMapping = new HashMap();
			HashMap codeByCorrelation = new HashMap();
			HashSet kmbRoutesHasMapped = new HashSet();
			HashSet hasMappedKmbRouteId = new HashSet();

			int mapCount = 0;
			for (int i = 0; i < ctbRouteIds.size(); i++) {
				boolean mapped = false;
				String ctbRouteId = (String) ctbRouteIds.get(i);
				RouteInfo ctbRouteInfo = ReadBusInfoDB.getRouteInfo(ctbRouteId);

				// Ends are compared without bracketed parts: "Central(Exchange Square)" becomes
				// "Central". Two names are first rewritten so they still compare once brackets go.
				String ctbDep = ctbRouteInfo.departure.replace("將軍澳 (康盛花園)", "康盛花園").replace("美田邨(美致樓)", "美田(美致樓)")
						.replaceAll("\\(.*?\\)", "").trim();
				String ctbDest = ctbRouteInfo.destination.replace("中環(交易廣場)(經禮頓道)", "中環(交易廣場)")
						.replaceAll("\\(.*?\\)", "").trim();
				tobeMatchedKMBRouteName.add(ctbRouteInfo.name);

				ArrayList ctbStopList = ReadStopInfo.getStopInfoByRouteId(ctbRouteId);
				ArrayList ctbForwardStopList = new ArrayList();
				ArrayList ctbBackStopList = new ArrayList();
				Iterator ctbStopIterator = ctbStopList.iterator();
				String ctbStopNames = "";
				while (ctbStopIterator.hasNext()) {
					StopInfo ctbStopInfo = (StopInfo) ctbStopIterator.next();
					if (ctbStopInfo.goBack.equals("0")) {
						ctbForwardStopList.add(ctbStopInfo);
					} else {
						ctbBackStopList.add(ctbStopInfo);
					}
					// Stop names are cut at the first space and joined with spaces into one string
					// for Util.stringCount.
					String[] nameParts = ctbStopInfo.name().split(" ");
					ctbStopNames += nameParts[0].replace(" ", "") + " ";
				}
				HashMap ctbNameCount = Util.stringCount(ctbStopNames);

				String longestKmbStopNames = "";
				// attempts with looser criteria: 0 exact names and sizes, 1 single direction,
				// 2 sizes only, 3 names contained, 4 names contained with filtered stops, 5 reversed names
				for (int k = 0; k < 6; k++) {
					Iterator itKmbRouteIds = kmbRouteIds.iterator();
					while (itKmbRouteIds.hasNext()) {
						String kmbRouteId = (String) itKmbRouteIds.next();
						RouteInfo kmbRouteInfo = ReadBusInfoDB.getRouteInfo(kmbRouteId);
						// Only routes with exactly the same name are compared.
						if (!ctbRouteInfo.name.equals(kmbRouteInfo.name)) {
							continue;
						}
						// Every same-named target looked at is recorded, matched or not; the end
						// report lists those never paired.
						hasMappedKmbRouteId.add(kmbRouteInfo.routeId);

						ArrayList kmbStopList = ReadStopInfo.getStopInfoByRouteId(kmbRouteId);
						ArrayList kmbForwardStopList = new ArrayList();
						ArrayList kmbBackStopList = new ArrayList();
						Iterator kmbStopIterator = kmbStopList.iterator();
						String kmbStopNames = "";
						while (kmbStopIterator.hasNext()) {
							StopInfo kmbStopInfo = (StopInfo) kmbStopIterator.next();
							if (kmbStopInfo.goBack.equals("0")) {
								kmbForwardStopList.add(kmbStopInfo);
							} else {
								kmbBackStopList.add(kmbStopInfo);
							}
							kmbStopNames += kmbStopInfo.name().replace(" ", "") + " ";
						}
						if (kmbStopNames.length() > longestKmbStopNames.length()) {
							longestKmbStopNames = kmbStopNames;
						}

						HashMap kmbNameCount = Util.stringCount(kmbStopNames);
						Util.stringSimilarity(ctbNameCount, kmbNameCount);

						String kmbDep = kmbRouteInfo.departure.replaceAll("\\(.*?\\)", "").trim();
						String kmbDest = kmbRouteInfo.destination.replaceAll("\\(.*?\\)", "").trim();
						ArrayList ctbStopLists = new ArrayList();
						ArrayList kmbStopLists = new ArrayList();

						// For these source ids the target's directions and ends are swapped before
						// pairing.
						if (ctbRouteInfo.routeId.equals("hkb8194")) {
							if (kmbForwardStopList.size() > 0 && kmbBackStopList.size() > 0) {
								ArrayList tmpStopList = kmbForwardStopList;
								kmbForwardStopList = kmbBackStopList;
								kmbBackStopList = tmpStopList;
								String tmpName = kmbDest;
								kmbDest = kmbDep;
								kmbDep = tmpName;
							}
						}
						if (kmbRouteInfo.name.equals("171")) {
							if (ctbRouteInfo.routeId.equals("hkb8448") || ctbRouteInfo.routeId.equals("hkb8449")) {
								ArrayList tmpStopList = kmbBackStopList;
								kmbBackStopList = kmbForwardStopList;
								kmbForwardStopList = tmpStopList;
								String tmpName = kmbDest;
								kmbDest = kmbDep;
								kmbDep = tmpName;
							}
						}
						// From here on kmbStart and kmbBackStopList pair with the CTB departure and forward stops,
						// kmbDep and kmbForwardStopList with the CTB destination and back stops.
						String kmbStart;
						// For this one pair the target keeps its stop lists as loaded and takes
						// its destination as start; every other pair swaps the target's two stop
						// lists.
						if (kmbRouteInfo.name.equals("106P") && ctbRouteInfo.routeId.equals("hkb1490")) {
							kmbStart = kmbDest;
						} else {
							kmbStart = kmbDep;
							kmbDep = kmbDest;
							ArrayList tmpStopList = kmbBackStopList;
							kmbBackStopList = kmbForwardStopList;
							kmbForwardStopList = tmpStopList;
						}
						// For this source the target's stops are filtered by name against the
						// source outbound stops, removing up to 99, and the source ends are copied
						// from the target, so later checks rest on those stops.
						if (ctbRouteId.equals("hkb8774")) {
							kmbBackStopList = filterUnmatchedStops(kmbForwardStopList, ctbForwardStopList, 99);
							kmbForwardStopList = new ArrayList();
							ctbDep = kmbStart;
							ctbDest = kmbDep;
						}

						if (ctbRouteInfo.routeId.equals("hkb1513") && k == 0) {
							System.out.println("Retry: " + k + ctbRouteInfo.routeId + " " + kmbRouteInfo.routeId);
							Iterator printIterator = ctbForwardStopList.iterator();
							int n = 0;
							while (printIterator.hasNext()) {
								StopInfo stopInfo = (StopInfo) printIterator.next();
								System.out.print(n == 0 ? "si" : adjustStopName(stopInfo) + " ");
								n++;
							}
							printIterator = ctbBackStopList.iterator();
							while (printIterator.hasNext()) {
								System.out.print(adjustStopName((StopInfo) printIterator.next()) + " ");
							}
							System.out.println();
							printIterator = kmbBackStopList.iterator();
							n = 0;
							while (printIterator.hasNext()) {
								StopInfo stopInfo = (StopInfo) printIterator.next();
								System.out.print(n == 0 ? "ki" : adjustStopName(stopInfo) + " ");
								n++;
							}
							printIterator = kmbForwardStopList.iterator();
							while (printIterator.hasNext()) {
								System.out.print(adjustStopName((StopInfo) printIterator.next()) + " ");
							}
							System.out.println();
						}

						boolean matched;
						// Pass 0 needs equal ends after bracket removal and equal stop counts in
						// both directions: a source with 20 and 18 stops needs target lists of 20
						// and 18. For route 690S only one direction is paired, picked by which end
						// matches.
						if (k == 0) {
							if (kmbRouteInfo.name.equals("690S")) {
								if (!ctbDep.equals(kmbStart)) {
									if (ctbDest.equals(kmbStart)) {
										ctbStopLists.add(ctbBackStopList);
										kmbStopLists.add(kmbForwardStopList);
										matched = ctbDep.equals(kmbDep) && ctbDest.equals(kmbStart)
												&& ctbBackStopList.size() == kmbForwardStopList.size();
										String tmpName = kmbDep;
										kmbDep = kmbStart;
										kmbStart = tmpName;
									} else {
										matched = false;
									}
								} else {
									ctbStopLists.add(ctbForwardStopList);
									kmbStopLists.add(kmbBackStopList);
									matched = ctbDep.equals(kmbStart) && ctbDest.equals(kmbDep)
											&& ctbForwardStopList.size() == kmbBackStopList.size();
								}
							} else {
								ctbStopLists.add(ctbForwardStopList);
								ctbStopLists.add(ctbBackStopList);
								kmbStopLists.add(kmbBackStopList);
								kmbStopLists.add(kmbForwardStopList);
								matched = ctbDep.equals(kmbStart) && ctbDest.equals(kmbDep)
										&& ctbForwardStopList.size() == kmbBackStopList.size()
										&& ctbBackStopList.size() == kmbForwardStopList.size();
							}
						} else {
							matched = false;
						}
						// Pass 1 takes sources with no return stops and accepts a target facing
						// either way whose ends and outbound count match.
						if (k == 1) {
							boolean sameDirection = ctbDep.equals(kmbStart) && ctbDest.equals(kmbDep)
									&& ctbForwardStopList.size() == kmbBackStopList.size() && ctbBackStopList.size() == 0;
							if (sameDirection) {
								ctbStopLists.add(ctbForwardStopList);
								kmbStopLists.add(kmbBackStopList);
							}
							boolean reverseDirection = ctbDep.equals(kmbDep) && ctbDest.equals(kmbStart)
									&& ctbForwardStopList.size() == kmbForwardStopList.size() && ctbBackStopList.size() == 0;
							if (reverseDirection) {
								ctbStopLists.add(ctbForwardStopList);
								kmbStopLists.add(kmbForwardStopList);
							}
							matched = sameDirection || reverseDirection;
						}
						// Pass 2 checks stop counts only, for sources running in one direction.
						if (k == 2) {
							boolean forwardOnly = ctbForwardStopList.size() == kmbForwardStopList.size() && ctbBackStopList.size() == 0;
							if (forwardOnly) {
								ctbStopLists.add(ctbForwardStopList);
								kmbStopLists.add(kmbForwardStopList);
							}
							boolean backOnly = ctbBackStopList.size() == kmbBackStopList.size() && ctbForwardStopList.size() == 0;
							if (backOnly) {
								ctbStopLists.add(ctbBackStopList);
								kmbStopLists.add(kmbBackStopList);
							}
							matched = forwardOnly || backOnly;
						}
						// Pass 3 compares full ends, one containing the other, with equal counts.
						if (k == 3) {
							ctbDep = ctbRouteInfo.departure.trim();
							ctbDest = ctbRouteInfo.destination.trim();
							String kmbFullDep = kmbRouteInfo.departure.trim();
							String kmbFullDest = kmbRouteInfo.destination.trim();
							ctbStopLists.add(ctbForwardStopList);
							ctbStopLists.add(ctbBackStopList);
							kmbStopLists.add(kmbBackStopList);
							kmbStopLists.add(kmbForwardStopList);
							matched = (ctbDep.contains(kmbFullDep) || kmbFullDep.contains(ctbDep))
									&& (ctbDest.contains(kmbFullDest) || kmbFullDest.contains(ctbDest))
									&& ctbForwardStopList.size() == kmbBackStopList.size()
									&& ctbBackStopList.size() == kmbForwardStopList.size();
						}
						int tolerance;
						ArrayList kmbPairedForward;
						// Pass 4 filters the longer list of each pair by stop names, then allows
						// counts differing by less than tolerance: with 2 a difference of 1
						// passes, with 3 a difference of 2.
						if (k == 4) {
							ctbDep = ctbRouteInfo.departure.trim();
							ctbDest = ctbRouteInfo.destination.trim();
							String kmbFullDep = kmbRouteInfo.departure.trim();
							String kmbStartName = kmbRouteInfo.destination.trim();
							tolerance = ctbRouteInfo.routeId.equals("hkb1513") ? 3 : 2;
							if (ctbRouteInfo.routeId.equals("hkb1453")) {
								tolerance = 3;
							}
							String kmbEndName;
							if (ctbRouteInfo.routeId.equals("hkb8448")) {
								kmbEndName = kmbFullDep;
								tolerance = 4;
							} else {
								kmbEndName = kmbStartName;
								kmbStartName = kmbFullDep;
							}
							ArrayList ctbFirstStops;
							if (ctbForwardStopList.size() > kmbBackStopList.size()) {
								ctbFirstStops = filterUnmatchedStops(ctbForwardStopList, kmbBackStopList, tolerance);
								kmbPairedForward = kmbBackStopList;
							} else if (ctbForwardStopList.size() < kmbBackStopList.size()) {
								ArrayList filteredStops = filterUnmatchedStops(kmbBackStopList, ctbForwardStopList, tolerance);
								kmbPairedForward = kmbBackStopList;
								ctbFirstStops = ctbForwardStopList;
								kmbBackStopList = filteredStops;
							} else {
								kmbPairedForward = kmbBackStopList;
								ctbFirstStops = ctbForwardStopList;
							}
							ArrayList ctbSecondStops;
							ArrayList kmbSecondStops;
							if (ctbBackStopList.size() > kmbForwardStopList.size()) {
								ctbSecondStops = filterUnmatchedStops(ctbBackStopList, kmbForwardStopList, tolerance);
								kmbSecondStops = kmbForwardStopList;
							} else if (ctbBackStopList.size() < kmbForwardStopList.size()) {
								kmbSecondStops = filterUnmatchedStops(kmbForwardStopList, ctbBackStopList, tolerance);
								ctbSecondStops = ctbBackStopList;
							} else {
								ctbSecondStops = ctbBackStopList;
								kmbSecondStops = kmbForwardStopList;
							}
							if (ctbRouteInfo.routeId.equals("hkb1513")) {
								// The eleventh stop of this source's outbound list is removed
								// before pairing.
								ctbFirstStops.remove(10);
							}
							ctbStopLists.add(ctbFirstStops);
							ctbStopLists.add(ctbSecondStops);
							kmbStopLists.add(kmbBackStopList);
							kmbStopLists.add(kmbSecondStops);
							if (ctbRouteInfo.routeId.equals("hkb1568") && k == 4) {
								System.out.println("RetryIn: " + k + " " + kmbRouteInfo.routeId);
								Iterator printIterator = ctbFirstStops.iterator();
								while (printIterator.hasNext()) {
									System.out.print(adjustStopName((StopInfo) printIterator.next()) + " ");
								}
								System.out.println();
								printIterator = kmbBackStopList.iterator();
								while (printIterator.hasNext()) {
									System.out.print(adjustStopName((StopInfo) printIterator.next()) + " ");
								}
								System.out.println();
								printIterator = ctbBackStopList.iterator();
								while (printIterator.hasNext()) {
									System.out.print(adjustStopName((StopInfo) printIterator.next()) + " ");
								}
								System.out.println();
								printIterator = ctbSecondStops.iterator();
								while (printIterator.hasNext()) {
									System.out.print(adjustStopName((StopInfo) printIterator.next()) + " ");
								}
								System.out.println();
								printIterator = kmbForwardStopList.iterator();
								while (printIterator.hasNext()) {
									System.out.print(adjustStopName((StopInfo) printIterator.next()) + " ");
								}
								System.out.println();
								printIterator = kmbSecondStops.iterator();
								while (printIterator.hasNext()) {
									System.out.print(adjustStopName((StopInfo) printIterator.next()) + " ");
								}
								System.out.println();
							}
							matched = (ctbDep.contains(kmbStartName) || kmbStartName.contains(ctbDep))
									&& (ctbDest.contains(kmbEndName) || kmbEndName.contains(ctbDest))
									&& Math.abs(ctbForwardStopList.size() - kmbPairedForward.size()) < tolerance
									&& Math.abs(ctbBackStopList.size() - kmbForwardStopList.size()) < tolerance;
						} else {
							kmbPairedForward = kmbBackStopList;
							tolerance = 2;
						}
						// Pass 5 compares the source ends with the target ends swapped, under the
						// same count tolerance.
						if (k == 5) {
							ctbDep = ctbRouteInfo.departure.trim();
							ctbDest = ctbRouteInfo.destination.trim();
							String kmbFullDest = kmbRouteInfo.destination.trim();
							String kmbFullDep = kmbRouteInfo.departure.trim();
							ctbStopLists.add(ctbForwardStopList);
							ctbStopLists.add(ctbBackStopList);
							kmbStopLists.add(kmbPairedForward);
							kmbStopLists.add(kmbForwardStopList);
							matched = (ctbDep.contains(kmbFullDest) || kmbFullDest.contains(ctbDep))
									&& (ctbDest.contains(kmbFullDep) || kmbFullDep.contains(ctbDest))
									&& Math.abs(ctbForwardStopList.size() - kmbPairedForward.size()) < tolerance
									&& Math.abs(ctbBackStopList.size() - kmbForwardStopList.size()) < tolerance;
						}
						if (!matched) {
							continue;
						}

						for (int j = 0; j < ctbStopLists.size(); j++) {
							ArrayList ctbStops = (ArrayList) ctbStopLists.get(j);
							ArrayList kmbStops = (ArrayList) kmbStopLists.get(j);
							// Stops are paired by position within each list pair, up to the
							// shorter list.
							for (int m = 0; m < ctbStops.size() && m < kmbStops.size(); m++) {
								StopInfo ctbStopInfo = (StopInfo) ctbStops.get(m);
								StopInfo kmbStopInfo = (StopInfo) kmbStops.get(m);
								String ctbStopName = adjustStopName(ctbStopInfo);
								String kmbStopName = adjustStopName(kmbStopInfo);
								// Pairs whose sequence numbers differ by more than 3 are skipped,
								// except for one route.
								if (!ctbRouteId.equals("hkb8774") && Math.abs(ctbStopInfo.sequenceNo - kmbStopInfo.sequenceNo) > 3) {
									continue;
								}
								double sim = computeSimilarity(ctbStopName, kmbStopName);
								// A similarity under 0.94 prints a suggested replace line for
								// adjustStopName and skips the pair.
								if (sim < 0.94) {
									System.out.println("name1=name1.replace(\"" + ctbStopName + "\",\"" + kmbStopInfo.name() + "\");");
									continue;
								}
								// Keys are "sourceRoute@sourceStop" and values
								// "targetRoute@targetStop"; a conflicting later value replaces the
								// earlier one only if its similarity is strictly higher.
								String key = ctbStopInfo.routeId + "@" + ctbStopInfo.stopId;
								String newValue = kmbStopInfo.routeId + "@" + kmbStopInfo.stopId;
								kmbRoutesHasMapped.add(kmbStopInfo.routeId);
								String hasMapped = (String) codeMapping.get(key);
								Double hasMappedValue = (Double) codeByCorrelation.get(key);
								if (hasMapped != null && !hasMapped.equals(newValue)) {
									String p3 = ReadBusInfoDB.getStopLocationIdName(ctbStopInfo.stopLocationId);
									String p4 = ReadBusInfoDB.getStopLocationIdName(kmbStopInfo.stopLocationId);
									System.out.println("Mapping not consistence: " + key + " " + ctbStopInfo.routeId + " " + ctbStopInfo.stopLocationId + " " + p3
											+ "(" + ctbStopInfo.sequenceNo + ") <-> " + kmbStopInfo.stopLocationId + " " + p4
											+ "(newSeq:" + kmbStopInfo.sequenceNo + ")," + hasMapped + " newValue:" + newValue);
									// keep the earlier mapping unless the new one is more similar
									if (!(sim > hasMappedValue)) {
										continue;
									}
									System.out.println("UseNewMapping" + key + " " + ctbStopInfo.stopLocationId + " " + p3 + "->" + p4);
								}
								codeMapping.put(key, newValue);
								codeByCorrelation.put(key, Double.valueOf(sim));
							}
						}
						// mapCount counts every matching target, so one source matched by two
						// targets in the same pass adds two; the pass loop stops after the first
						// pass that matched.
						mapCount++;
						mapped = true;
					}
					if (mapped) {
						matchedKMBRouteName.add(ctbRouteInfo.name);
						break;
					}
				}

				if (!mapped) {
					ignoredRouteNames.add(ctbRouteInfo.name);
					System.out.println("RouteName Not Matched: " + ctbRouteInfo.name);
				}
			}

			HashSet notRoutes = new HashSet();
			HashSet missStopLocationIds = new HashSet();
			HashSet missRelatedRouteIds = new HashSet();
			StringBuilder xstr = new StringBuilder();
			int j = 0;
			// Reports every source stop without a mapping, and counts those whose location appears
			// in no mapped stop id at all.
			Iterator itCtbRouteIds = this.routeIdSet.iterator();
			while (itCtbRouteIds.hasNext()) {
				String ctbRouteId = "hkb" + (String) itCtbRouteIds.next();
				RouteInfo ctbRouteInfo = ReadBusInfoDB.getRouteInfo(ctbRouteId);

				ArrayList ctbStopList = ReadStopInfo.getStopInfoByRouteId(ctbRouteId);

				Iterator ctbStopIterator = ctbStopList.iterator();
				while (ctbStopIterator.hasNext()) {
					StopInfo ctbStopInfo = (StopInfo) ctbStopIterator.next();
					String key = ctbRouteInfo.routeId + "@" + ctbStopInfo.stopId;
					if (!codeMapping.containsKey(key)) {
						String notMatched = "Not matched: " + ctbRouteInfo.routeId + " " + ctbRouteInfo.name + " " + ctbStopInfo.sequenceNo + " " + ctbStopInfo.stopId + " " + ctbStopInfo.name();
						System.out.println(notMatched);
						xstr.append(notMatched + "\n");
						notRoutes.add(key);
						missRelatedRouteIds.add(ctbRouteInfo.name);
					}
					boolean noRelatedStopLocationId = true;
					Iterator it3 = codeMapping.keySet().iterator();
					while (it3.hasNext()) {
						String newKey = (String) it3.next();
						String[] relatedKeyNameAyyay = newKey.split("@");
						String relatedStopId = relatedKeyNameAyyay[1];
						String[] relatedStopIdParts = relatedStopId.split("_");
						// The mapped stop id is cut at "_" before comparing, so "hkb123_0" counts
						// for location "hkb123".
						if (relatedStopIdParts[0].equals(ctbStopInfo.stopLocationId)) {
							noRelatedStopLocationId = false;
						}
					}
					if (noRelatedStopLocationId) {
						missStopLocationIds.add(key);
					}

					j++;
				}
			}
			StringBuilder strb = new StringBuilder();
			StringBuilder strbkmb = new StringBuilder();
			HashMap kmb2ctbRouteMap = new HashMap();

			int mapCtbCount = 1;

			Iterator is = codeMapping.keySet().iterator();
			while (is.hasNext()) {
				String key = (String) is.next();
				String ctbRouteId = key.split("@")[0];
				String ctbStopId = key.split("@")[1];
				String value = (String) codeMapping.get(key);
				String kmbRouteId = value.split("@")[0];
				String kmbStopId = value.split("@")[1];

				// keep, per KMB route, the mapped route with the most stops
				String tmpRouteId = (String) kmb2ctbRouteMap.get(kmbRouteId);
				ArrayList tmpStops = ReadStopInfo.getStopInfoByRouteId(ctbRouteId);
				if (tmpRouteId != null) {
					ArrayList mappedStops = ReadStopInfo.getStopInfoByRouteId(tmpRouteId);
					if (tmpStops.size() > mappedStops.size()) {
						kmb2ctbRouteMap.put(kmbRouteId, ctbRouteId);
					}
				} else {
					kmb2ctbRouteMap.put(kmbRouteId, ctbRouteId);
				}

				// Writes numbered lines to two review files, so line n of namemap_ctb.txt and of
				// namemap_kmb.txt shows the two names of one mapping.
				StopInfo ctbStopInfo = findStopInfo(ctbRouteId, ctbStopId, -1);
				RouteInfo ctbRouteInfo = ReadBusInfoDB.getRouteInfo(ctbStopInfo.routeId);
				RouteInfo kmbRouteInfo = ReadBusInfoDB.getRouteInfo(kmbRouteId);

				int targetStopSeq = ctbStopInfo.sequenceNo;
				if (ctbRouteInfo.routeId.equals("hkb8774")) {
					targetStopSeq = -1;
				}
				// The target stop must match by id and lie within three sequence positions of the
				// source stop, or match by id alone for the route using -1.
				StopInfo kmbStopInfo = findStopInfo(kmbRouteId, kmbStopId, targetStopSeq);
				String kmbLine;
				if (kmbStopInfo == null) {
					strb.append(mapCtbCount + ":" + adjustStopName(ctbStopInfo) + "\n");
					kmbLine = mapCtbCount + ":NoFound KMB with seq " + ctbStopInfo.sequenceNo + "of routename/stopid: " + kmbRouteInfo.name + "/" + kmbStopId + "\n";
				} else {
					String ctbSeqInfo;
					String kmbSeqInfo;
					if (Math.abs(ctbStopInfo.sequenceNo - targetStopSeq) >= 4 && !ctbRouteId.equals("hkb8774")) {
						ctbSeqInfo = ctbStopInfo.sequenceNo + ":" + ctbStopInfo.routeId + ":" + ctbRouteInfo.name;
						kmbSeqInfo = kmbStopInfo.sequenceNo + ":" + kmbStopInfo.routeId + ":" + kmbRouteInfo.name;
					} else {
						ctbSeqInfo = "0";
						kmbSeqInfo = "0";
					}
					strb.append(mapCtbCount + ":" + adjustStopName(ctbStopInfo) + ":" + ctbSeqInfo + "\n");
					kmbLine = mapCtbCount + ":" + adjustStopName(kmbStopInfo) + ":" + kmbSeqInfo + "\n";
				}
				strbkmb.append(kmbLine);
				mapCtbCount++;
			}

			String hasCtbKmb = "HasCTBKMB KMB RouteId Size: " + hasMappedKmbRouteId.size();
			System.out.println(hasCtbKmb);
			xstr.append(hasCtbKmb + "\n");

			int noSequenceKmb = 1;
			Iterator it4 = hasMappedKmbRouteId.iterator();
			while (it4.hasNext()) {
				String kmbRouteId = (String) it4.next();
				// Targets looked at but never paired are listed.
				if (!kmbRoutesHasMapped.contains(kmbRouteId)) {
					String notProcessed = "Not processed KMB RouteId: " + noSequenceKmb + " " + kmbRouteId;
					System.out.println(notProcessed);
					xstr.append(notProcessed + "\n");
					noSequenceKmb++;
				}
			}

			System.out.println("KMB2CTBRouteMapSize: " + kmb2ctbRouteMap.size());
			xstr.append(("KMB2CTBRouteMapSize: " + kmb2ctbRouteMap.size()) + "\n");

			FileUtil.writeFile("namemap_ctb.txt", strb.toString());
			FileUtil.writeFile("namemap_kmb.txt", strbkmb.toString());

			xstr.append(("NotFoundRouteName: " + missRelatedRouteIds.size()) + "\n");
			System.out.println("NotFoundRouteName: " + missRelatedRouteIds.size());
			xstr.append(("NotFoundRoute: " + notRoutes.size() + "/" + j) + "\n");
			System.out.println("NotFoundRoute: " + notRoutes.size() + "/" + j);
			xstr.append(("NotFoundRouteStopId: " + missStopLocationIds.size()) + "\n");
			System.out.println("NotFoundRouteStopId: " + missStopLocationIds.size());

			// drop route names that were matched in the end
			ArrayList kmbRouteNameList = new ArrayList();
			kmbRouteNameList.addAll(ignoredRouteNames);
			Iterator is4 = kmbRouteNameList.iterator();
			while (is4.hasNext()) {
				String routeName = (String) is4.next();
				if (matchedKMBRouteName.contains(routeName)) {
					ignoredRouteNames.remove(routeName);
				}
			}
			xstr.append(("CodeMappingSize:" + codeMapping.size()) + "\n");
			System.out.println("CodeMappingSize:" + codeMapping.size());
			System.out.println("Tobe Matched KMB route name:" + tobeMatchedKMBRouteName.size());
			System.out.println("Matched KMB route name:" + matchedKMBRouteName.size());
			xstr.append(("Matched KMB route name:" + matchedKMBRouteName.size()) + "\n");
			String unmatched = "No Matched KMB route name:" + ignoredRouteNames.size() + " " + ignoredRouteNames.toString();
			System.out.println(unmatched);
			xstr.append((unmatched) + "\n");
			String processComplete = "Process complete:" + mapCount + "/" + this.routeIdSet.size() + "(Total Ctb+KMB routeIds)";
			xstr.append(processComplete);
			System.out.println(processComplete);

			// The summary replaces the earlier contents of dataDir/ctb2kmbresult.
			FileUtil.writeFile(dataDir + "/ctb2kmbresult", xstr.toString());
			xstr = new StringBuilder();

			System.out.println("Writing ctb2kmb stopid mapping to idmap");

			ArrayList idmapCodeMapping = new ArrayList();
			HashMap idmapRouteMapping = new HashMap();
			Iterator idmapCodeMappingIterator = codeMapping.keySet().iterator();
			while (idmapCodeMappingIterator.hasNext()) {
				String key = (String) idmapCodeMappingIterator.next();
				String value = (String) codeMapping.get(key);
				// Three kinds of line are built: "kmb" plus source key, a comma and target key for
				// every stop; "k2c" lines mapping each target route to its source route with the
				// most stops; and "c2k" lines mapping each source route to the last target route
				// seen for it.
				idmapCodeMapping.add("kmb" + key + "," + value);
				idmapRouteMapping.put(key.split("@")[0], value.split("@")[0]);
			}

			Collections.sort(idmapCodeMapping, new RouteMapNameComparator(this));
			Iterator idmapCodeMappingIterator2 = idmapCodeMapping.iterator();
			while (idmapCodeMappingIterator2.hasNext()) {
				String value = (String) idmapCodeMappingIterator2.next();
				if (!xstr.toString().isEmpty()) xstr.append("\n");
				xstr.append(value);
			}

			String mapContent = toSortedLines(kmb2ctbRouteMap, "k2c");
			if (!mapContent.isEmpty()) {
				if (!xstr.toString().isEmpty()) xstr.append("\n");
				xstr.append(mapContent);
			}

			mapContent = toSortedLines(idmapRouteMapping, "c2k");
			if (!mapContent.isEmpty()) {
				if (!xstr.toString().isEmpty()) xstr.append("\n");
				xstr.append(mapContent);
			}

			// The existing idmap lines are sorted with IdMapLineComparator and the new lines
			// appended after them; if readLine returns null for dataDir/idmap, nothing is written.
			if (!xstr.toString().isEmpty()) {
				String[] lines1 = FileUtil.readLine(dataDir + "/idmap");
				ArrayList idmapList = new ArrayList(Arrays.asList(lines1));
				Collections.sort(idmapList, new IdMapLineComparator(this));

				Iterator idmapIter = idmapList.iterator();
				String content = "";
				while (idmapIter.hasNext()) {
					String value1 = (String) idmapIter.next();
					if (!content.isEmpty()) content += "\n";
					content += value1;
				}
				if (!xstr.toString().isEmpty()) content += "\n" + xstr.toString();

				FileUtil.writeFile(dataDir + "/idmap", content);
			}
		} catch (Exception e) {
		}
	}

	public HashMap routeMap = new HashMap();
	public HashMap stopMap = new HashMap();
	public HashSet processedIds = new HashSet();
	public String routeData = "";
	public String stopData = "";
	public String stopLocationData = "";


	/**
	 * Appends the temp route, stop and stoplocation files onto those in outDir, then writes
	 * outDir/idmap from the temp idmap.
	 */
	public void copyDataFiles(String outDir) {
	try {
		appendFile(tempDbName + "/route", outDir + "/route");
		appendFile(tempDbName + "/stop", outDir + "/stop");
		appendFile(tempDbName + "/stoplocation", outDir + "/stoplocation");
		String []idmap = FileUtil.readLine(tempDbName + "/idmap");
		//for idmap, remove all gmb ids
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < idmap.length; i++) {
			if (idmap[i].startsWith("gmb")) {
				continue;
			}
			sb.append(idmap[i] + "\n");
		}
		// outDir/idmap is replaced, not appended to, by the temp lines that remain.
		FileUtil.writeFile(outDir + "/idmap", sb.toString());
	} catch (Exception e) {
			}
		}

/**
 * Reports the stops of CTB routes whose stop location has no entry in londonLaptIdStopId
 * @param outDir
 */
	public void reportMissingStopCodes(String outDir) {
	ReadBusInfoDB.clear();
	ReadStopInfo.clear();
	ReadBusInfoDB.initialize(outDir, "Zh_tw");
	
	for (String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
		// "hkbD" routes, and routes whose company name lacks the given text, are not checked.
		if (routeId.startsWith("hkbD")) {
			continue;
		}
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);

		if (!routeInfo.companyName.contains("城巴")) {
			continue;
		}

		ArrayList<StopInfo> stopInfoList2 = ReadStopInfo.getStopInfoByRouteId(routeId);
		for (StopInfo stopInfo : stopInfoList2) {				
			if (!ReadBusInfoDB.londonLaptIdStopId.containsKey(stopInfo.stopLocationId)) {
				System.out.println("Not Found StopCode: " + routeInfo.routeId + " " + routeInfo.name + " " + stopInfo.stopId + " " + stopInfo.name());								 
			}
		}
	}
}


/**
 * Generate stop file
 * @param outDir
 */
	public void writeStopFile(String outDir) {
		try {
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		// Loads outDir alone into the shared readers and rewrites its stop file from them.
		ReadBusInfoDB.initialize(new ArrayList<String>(Arrays.asList(outDir)), "Zh_tw");
		StringBuilder sbStop = new StringBuilder();

		ArrayList<String> allRouteId = new ArrayList<String>();
		allRouteId.addAll(ReadBusInfoDB.allRouteIdList);
		// Routes are written in RouteIdComparator3 order.
		Collections.sort(allRouteId, new RouteIdComparator3(this));
			

		for (String routeId : allRouteId) {

			ArrayList<StopInfo> stopInfoList2 = ReadStopInfo.getStopInfoByRouteId(routeId);

			String []goList = {"0", "1"};
			ArrayList<String> lineList = new ArrayList<String>();
			for (String go : goList) {	
				HashMap<String, ArrayList<Integer>> seq = new HashMap<String, ArrayList<Integer>>();
				for (StopInfo stopInfo : stopInfoList2) {				
					if (!stopInfo.goBack.equals(go)) {
						continue;
					}
					//collect the sequence numbers of each stop id (a stop id may be visited multiple times)
					ArrayList<Integer> count = seq.get(stopInfo.stopId);
					if (count != null) {
						count.add(stopInfo.sequenceNo);
					} else {
						ArrayList<Integer> list = new ArrayList<Integer>();
						list.add(stopInfo.sequenceNo);
						seq.put(stopInfo.stopId, list);
					}
				}

				for (StopInfo stopInfo : stopInfoList2) {				
					if (!stopInfo.goBack.equals(go)) {
						continue;
					}

					//we rename stopId that is visited multiple like 108_1 107_2 ...
					if (seq.get(stopInfo.stopId).size() > 1) {
						// A stop id visited more than once in one direction gets its sequence
						// appended, so visits at 3 and 9 become id_3 and id_9. This changes the
						// StopInfo objects held by the shared reader.
						stopInfo.stopId = stopInfo.stopId + "_" + stopInfo.sequenceNo;
					}
					
					String line = "";
					// For these three prefixes the sequence is padded to four digits while lines
					// are sorted by StopLineComparator, then written back as a plain number.
					if (routeId.startsWith("hkbD") || routeId.startsWith("hkbK") || routeId.startsWith("hkg") ) {
						line = stopInfo.goBack+ "," + String.format("%04d", stopInfo.sequenceNo)
							+ "," + stopInfo.routeId
							+ "," + stopInfo.stopId+ "," + stopInfo.stopLocationId;
					} else {
						line = stopInfo.goBack+ "," + stopInfo.sequenceNo
							+ "," + stopInfo.routeId
							+ "," + stopInfo.stopId+ "," + stopInfo.stopLocationId;
					}
						
					lineList.add(line);
				}
			}


			Collections.sort(lineList, new StopLineComparator(this));
			for (String line : lineList) {
				//format seqno
				if (routeId.startsWith("hkbD") || routeId.startsWith("hkbK") || routeId.startsWith("hkg")) {
					String []line2 = line.split(",");
					line =  line2[0] + "," + Integer.parseInt(line2[1]) + "," + line2[2] + "," + line2[3] + "," + line2[4] + "\n";
				} else {
					line += "\n";
				}					
			
				sbStop.append(line);					
			}
		}

	// The file is replaced only after every route is processed; a failure leaves it unchanged.
	FileUtil.writeFile(outDir + "/stop", sbStop.toString());				
 } catch (Exception e) {
	}		
}


	/**
	 * Turns the image-list XML into "description,url,latitude,longitude" lines joined by newlines;
	 * a parse failure returns what was built so far.
	 */
	public String parseTrafficImageXml(String jsonTxt) {
		StringBuilder sb = new StringBuilder();
		try {
			JSONObject json = XML.toJSONObject(jsonTxt);//org.json.XML
			if (debug) {System.out.println(json);}			
			JSONObject imageList = json.getJSONObject("image-list");
			JSONArray imageArray = imageList.getJSONArray("image");	
			for (int i = 0; i < imageArray.length(); i++) {
				JSONObject imageInfo = imageArray.getJSONObject(i);				

				String desc = imageInfo.getString("description");
				// Commas are removed from descriptions to keep exactly four columns.
				desc = desc.replace(",", "");
				String latitude = imageInfo.get("latitude").toString();
				String longitude = imageInfo.get("longitude").toString();
				String imageUrl = imageInfo.getString("url");

				if (!sb.toString().isEmpty()) {
					sb.append("\n");
				}
				String line = desc + "," + imageUrl + "," + latitude + "," + longitude;
				sb.append(line);
			}
		} catch (Exception e) {
		}
		return sb.toString();
	}
	
	/**
	 * Downloads the camera location XML and writes its parsed lines to outFile; a non-200 response
	 * writes nothing.
	 */
	public void downloadTrafficImages(String outFile) {
		String url = ServerConfig.getUrlPrefix(1) 
			+ "static.data.gov.hk/td/traffic-snapshot-images/code/Traffic_Camera_Locations_Tc.xml";
		try {
			JSONArray stopInfoArray = new JSONArray();
            if (debug) {System.out.println("[BUS] Downloading ...." + url);}				
			HttpURLConnection con = null;
			URL obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");		
 	        con.setRequestProperty("accept", "application/xml");
    	    con.setRequestProperty("User-Agent", "Mozilla/5.0");

			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { //success
				InputStream inputStream =    con.getInputStream(); 
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader in = new BufferedReader(inputStreamReader);
				String inputLine;
				StringBuilder sb = new StringBuilder();

				// Lines are joined without their line breaks before parsing.
				while ((inputLine = in.readLine()) != null) {
					sb.append(inputLine);	
				}

				in.close();
				inputStreamReader.close();
				inputStream.close();
				con.disconnect();
				if (debug) {System.out.println(sb.toString());}
				FileUtil.writeFile(outFile, parseTrafficImageXml(sb.toString()));				
				System.out.println("Write traffic image file to " + outFile);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Downloads a KMZ file as a zip, unzips it next to outFile and writes one
	 * "chinese,english,latitude,longitude" line per Placemark of doc.kml.
	 */
	public void downloadJunctionData(String outFile) {

		String url = ServerConfig.getUrlPrefix(1) 
			+ "www.td.gov.hk/datagovhk_td/junctions-with-rlc/resources/junctions_with_rlc.kmz";
		try {
			String downloadFile = outFile+ ".zip";
			ZipUtil.download(url, outFile+ ".zip");
			ZipUtil.unzip(downloadFile, outFile+ "tmp");
			String xml = FileUtil.read(outFile+ "tmp" +"/doc.kml", "UTF-8");
			int start = 0;
			StringBuilder sb = new StringBuilder();
			while (true) {
				int pos = xml.indexOf("<Placemark", start);
				if (pos < 0) {
					break;
				}
				// start moves one past the closing tag's "<", so the next search begins after this
				// Placemark and the slice ends just after that "<".
				start = xml.indexOf("</Placemark", pos + 1);
				if (start < 0) {
					break;
				}
				start += 1;
				String result = xml.substring(pos, start);
				String areaEn = matchGroup(result, "<SimpleData name=\"SITE_DESC_ENG\">(.*?)</SimpleData>");
				String areaChi = matchGroup(result, "<SimpleData name=\"SITE_DESC_CHI\">(.*?)</SimpleData>");
				String coord = matchGroup(result, "<coordinates>(.*?)</coordinates>");
				// KML coordinates list longitude first, so index 1 is written before index 0.
				String []coordA = coord.split(",");
				String line = areaChi.replace(",", "")
					+ "," + areaEn.replace(",", "") 
					+ "," + coordA[1] + "," + coordA[0];

				if (!sb.toString().isEmpty()) {
					sb.append("\n");
				}
				sb.append(line);
			}
			FileUtil.writeFile(outFile, sb.toString());				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


   /**
	*  Returns the route id whose part after the first three characters equals the suffix, or null
	*/
	public String findRouteIdBySuffix(String suffix) {
		// The first match in the set's iteration order is returned.
		for (String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
			if (suffix.equals(routeId.substring(3))) {
				return routeId;				
			}
		}				
		return null;
	}

	/**
	 * Downloads every route, direction and stop of three regions and writes route, stop,
	 * stoplocation and idmap files into outDir.
	 */
	public void downloadGmbData(String outDir) {
		try {
			// When dataDir is set, that existing data is loaded into the shared reader first.
			if (dataDir != null) {
				System.out.println("Use stopLocation Info(lat/lon) from " + dataDir);
				System.out.println("If you want to re-download stoplocation info, remark the next line");
				ReadBusInfoDB.initialize(dataDir, "zh_tw");
			}
			System.out.println("Downloading GMB bus data");
			File outDirFile = new File(outDir);
			if (!outDirFile.exists()) {
				outDirFile.mkdir();
			}
			File newDataDir = new File("HKBusDataNew");
			if (!newDataDir.exists()) {
				newDataDir.mkdir();
			}
			
			//stop id -> name_tc@@name_en
			HashMap<String, String> gmbIdMap = new HashMap<String,String>();	
			
			// The three arrays are parallel: a region code, its Chinese label and its English
			// label.
			String []region =  {"HKI", "KLN", "NT"};
			String []region2 =  {"港島區", "九龍區", "新界區"};
			String []region3 =  {"HongKong Island", "Kowloon", "New Territories"};

			StringBuilder sb = new StringBuilder();
			StringBuilder sb2 = new StringBuilder();
			StringBuilder sbStop = new StringBuilder();
			StringBuilder sbStoplocation = new StringBuilder();
			
			//routeId#routeName -> route info
			HashMap<String, JSONObject> mapRouteInfo = new HashMap<String, JSONObject>();	


			//1. Form route set
			for (int ri = 0; ri < region.length; ri++) {
				//all routes in the region
				String source = ServerConfig.getUrlPrefix(1) + "data.etagmb.gov.hk/route/" + region[ri];
				// Five tries with short timeouts; if all fail, the parse below throws and the
				// method ends with nothing written.
				source = downloadWithRetry(source, 5, 1000, 4000);
				JSONObject json = new JSONObject(source);
				JSONObject data = json.getJSONObject("data");
				JSONArray routes = data.getJSONArray("routes");
				
				for (int i = 0; i < routes.length(); i++) {
					String route = routes.getString(i);		
					System.out.println("Processing route : " + region[ri] + " " + route + " " + (i+1) + "/" + routes.length());

					source = ServerConfig.getUrlPrefix(1) 
						+ "data.etagmb.gov.hk/route/" + region[ri] + "/" + route;
					CtbNwfbIdMapBuilder build = new CtbNwfbIdMapBuilder();
					// Each route's details are requested with three tries; a response that does
					// not parse loses only that route.
					String response = build.request(source, "get", null, null, 3);

					try {
						JSONObject json2 = new JSONObject(response);
						JSONArray data2 = json2.getJSONArray("data");
						for (int j= 0; j < data2.length(); j++) {
							JSONObject routeObj = data2.getJSONObject(j);
							routeObj.put("area", region2[ri]);
							routeObj.put("areaen", region3[ri]);

							String routeId = routeObj.get("route_id").toString();
							// Keys join route id and name with "#", so one name with several ids
							// yields several entries.
							mapRouteInfo.put(routeId + "#" + route, routeObj);					
						}
					} catch (Exception e) {
						System.err.println(e);											
					}
				} //each route of a region
			}

			//2. for each route, collect its directions and stops
			ArrayList<String> routeKeysList = new ArrayList<String>();
			routeKeysList.addAll(mapRouteInfo.keySet());
			Collections.sort(routeKeysList, new RouteKeyComparator(this));
			for (String info : routeKeysList) {
				String routeName = info.split("#")[1];
				String routeId = info.split("#")[0];
				System.out.println("Processing " + info);
				JSONObject routeObj = mapRouteInfo.get(info);			
				String area = routeObj.getString("area");
				// Labels are added as "@@&" plus the area; the English one only when
				// downloadEnabled is true.
				if (!area.isEmpty()) {area = "@@&" + area;}
				String areaen = routeObj.getString("areaen");
				if (downloadEnabled &&  !areaen.isEmpty()) {areaen = "@@&" + areaen;} else {areaen = "";}
					
				JSONArray directionArray = routeObj.getJSONArray("directions");
				for (int dirSeq = 0; dirSeq < directionArray.length(); dirSeq++) {
					JSONObject dirObj = directionArray.getJSONObject(dirSeq);
					int routeSeq = dirObj.getInt("route_seq");
					String fjourney = dirObj.getString("orig_tc").replace(",", "").trim();
					String tjourney = dirObj.getString("dest_tc").replace(",", "").trim();

					String f2journey = dirObj.getString("orig_en").replace(",", "").trim();
					// route_seq 1 gives direction 0 and 2 gives 1.
					int goBack = routeSeq - 1;
					String t2journey = dirObj.getString("dest_en").replace(",", "").trim();
					// Empty English ends fall back to the Chinese ones.
					if (f2journey.isEmpty()) {
						f2journey = fjourney;
					}
					if (t2journey.isEmpty()) {
						t2journey = tjourney;
					}
					
					
					//route line and id map entries are written once per route
					if (dirSeq == 0) {
						// The route line takes its ends from the first direction; the "gmb" idmap
						// key joins name, origin and destination, the same key buildRoutes checks
						// in gmbIdMap.
						String outboundLine = tjourney + area + "," + fjourney + "," + routeName + "##" + "專線小巴" + "," + "hkg" + routeId +  "," + routeName + "##" + "GMB" 
							+ "," + t2journey + areaen  + "," + f2journey + "," + routeName + "##" + "專線小巴";

						sb.append(outboundLine + "\n");
						sb2.append("hkg" + routeId + "," + "hkg" + routeId + "\n");
						sb2.append("gmb" + routeName + fjourney + tjourney + "," + "1" + "\n");
					}
					String source = ServerConfig.getUrlPrefix(1) 
						+ "data.etagmb.gov.hk/route-stop/" + routeId + "/" + (routeSeq);
					CtbNwfbIdMapBuilder build = new CtbNwfbIdMapBuilder();
					String response = build.request(source, "get", null, null, 3);
					try {
						JSONObject json3 = new JSONObject(response);
						JSONObject data3 = json3.getJSONObject("data");
						JSONArray stopArray = data3.getJSONArray("route_stops");

						for (int stopSeq = 0; stopSeq < stopArray.length(); stopSeq++) {
							JSONObject stopObj = stopArray.getJSONObject(stopSeq);							
							String stopId	= stopObj.get("stop_id").toString();
							String nameTc	= stopObj.getString("name_tc").replace(",", "");
							String nameEn	= stopObj.getString("name_en").replace(",", "");
							//Note not equal to stopSeq
							int seq	= stopObj.getInt("stop_seq");

							//goback, seq, route id, stop id, stop location id
							String transId = "hkg" + routeId + "," + "hkg"  + stopId + "_" + goBack;
							String transLocId = "hkg"  + stopId;
							// Stop lines follow "goBack,seq,route,stop_goBack,stop", each id
							// prefixed with "hkg".
							sbStop.append(goBack + "," + (seq) + "," + transId + "," + transLocId + "\n");

							// Names are kept per stop id; a later name replaces an earlier one.
							gmbIdMap.put( stopId, nameTc + "@@" + nameEn);
						}
					} catch (Exception e) {
						//stops of this direction are skipped
					}				
				}
				
			}


			//stop positions
			 Set<String> stopKeys = gmbIdMap.keySet();
			 ArrayList<String> stopKeysList = new ArrayList<String>();
			 stopKeysList.addAll(stopKeys);
			 Collections.sort(stopKeysList, new StopNameComparator(this));
			 // Positions are fetched five at a time; each result is read as "lat@lon".
			 HashMap<String, String> gmbIdGpsMap = fetchStopIdsConcurrently(stopKeysList);
			
			//Second pass
			for(String key: stopKeysList){
				String name = gmbIdMap.get(key);
				String nameTc = name.split("@@")[0];
				String nameEn = name.split("@@")[1];

				String gmbCompanyCoord = gmbIdGpsMap.get(key);
				double lat = 0;
				double lon = 0;
				// Stops with no position get 0 for both values.
				if (gmbCompanyCoord != null) {
					lat = Double.parseDouble(gmbCompanyCoord.split("@")[0]);
					lon = Double.parseDouble(gmbCompanyCoord.split("@")[1]);
				}
				// Longitude comes before latitude in stop location lines.
				String line = "hkg" + key + "," + lon + "," + nameTc + "," + lat + "," + nameEn + "," + nameTc;
				sbStoplocation.append(line + "\n");
				sb2.append("hkg" + key + "," + "hkg" + key + "\n");
			}

		 // All four files are written only after every download is done.
		 FileUtil.writeFile(outDir + "/idmap", sb2.toString());	
	 FileUtil.writeFile(outDir + "/route", sb.toString());				
	 FileUtil.writeFile(outDir + "/stop", sbStop.toString());				
	 FileUtil.writeFile(outDir + "/stoplocation", sbStoplocation.toString());				
} catch (Exception e) {
 e.printStackTrace();
} 

 }


	/**
	 * Replaces decimal numeric entities with their character, so "&#65;" becomes "A"; values must
	 * be decimal and fit a single char.
	 */
	public String decodeHtmlEntities(String html) {
		Pattern r = Pattern.compile("(\\&#(.*?);)");
		Matcher m = r.matcher(html);
		String newHtml = html;

		while (m.find()) {
			int charCode = Integer.parseInt(m.group(2));
			char c = (char) charCode;
			newHtml = newHtml.replace(m.group(1), c + "");
		}
		if (!newHtml.equals(html)) {
			System.out.println("Convert " + html + " -> " + newHtml);
		}
		return newHtml;
	}

	/**
	*  Collects the first cell of each row of the pulldown tables.
	*  The row format is: <tr><td>..</td><td></td><td>..</td></tr>, header rows use <th>
	*/
	public ArrayList parseTableFirstColumn(String text) {
		ArrayList <String> items = new ArrayList<String>();
		// Line breaks are removed so the patterns, which do not cross lines, can match whole
		// tables.
		text = text.replace("\r\n", "\n").replace("\n", "");
		Pattern pt = Pattern.compile("<table class=\"table-d table-topline pulldownTable\">(.*?)</table>");
		
		Matcher mt = pt.matcher(text);
	
		while (mt.find()) {
			Pattern pr = Pattern.compile("<tr>(.*?)</tr>");
			Matcher mr = pr.matcher(mt.group(1));
			while (mr.find()) {
				String row = mr.group(1);		
				// Data rows need at least three cells; header rows with three th cells give their
				// first cell instead, and other rows are skipped.
				Pattern pc = Pattern.compile("<td>(.*?)</td>.*?<td>.*?</td>.*?<td>.*?</td>");
				Matcher mc = pc.matcher(row);
				String cell = "";
				if (mc.find()) {
					cell = mc.group(1).trim();
				} else {
					Pattern pch = Pattern.compile("<th.*?>(.*?)</th>.*?<th.*?>.*?</th>.*?<th.*?>.*?</th>");
					Matcher mch = pch.matcher(row);
					if (mch.find()) {
						String content = mch.group(1).trim().replace("&#32171;", "綫");
						cell = content;
					} else {
						continue;
					}
				}

				items.add(cell);
			}
		}
	return items;	
	}

	/**
	 * Reads dataDir/stoplocation2.csv into a map from field 0 to "field1,field2", trimmed; only
	 * three-field lines count, and a missing file gives an empty map.
	 */
	public HashMap loadStopLocations(String dataDir) {
		HashMap map = new HashMap();
		 
		String road = dataDir+"/stoplocation2.csv";
		 
		String[] line = FileUtil.readLine(road);
		if (line == null) {
		 
			System.err.println("Cant find " + road);
			
			return map;
		}

		
		for (int i = 0; i < line.length; i++)	if(!line[i].isEmpty()) {
			String item[] = line[i].split(",") ;
			if(item.length == 3) {
				map.put(item[0],item[1].trim()+","+item[2].trim());
			}
		}
		return map;
	}
	/**
	 * Builds the rail line route, stop and stoplocation files in out from the stations CSV,
	 * line.csv and the hand-kept route-stop.csv; no fares are written.
	 */
	public void  writeMtrFares(String out) {
		try {
		 
			HashMap stationNames = this.loadStopLocations("hkmtr");
			HashMap busLocations = new HashMap();
			String results =this.downloadWithRetry(ServerConfig.urlPrefix(1)+"opendata.mtr.com.hk/data/mtr_lines_and_stations.csv", 5, 1000, 4000);
			FileUtil.writeFile("hkmtr/mtr_lines_and_stations.csv",results);
			String[] lines = FileUtil.readLine("hkmtr/mtr_lines_and_stations.csv");
			for (int i = 1; i < lines.length; i++) {
				String items[] = CsvLineParser.splitCsvLine(lines[i]);
				// Column 5 of each station row maps to column 4; a repeated column-5 value keeps
				// the last row.
				busLocations.put(items[5], items[4]);
			}
			String[] lrtLocationLine = FileUtil.readLine("hkmtr/line.csv");
			// line.csv is read in groups of three lines, the third mapped to the second.
			for(int i=0;i<lrtLocationLine.length;i+=3) {
				busLocations.put(lrtLocationLine[i+2],lrtLocationLine[i+1]);
			}
			ArrayList mrtnamelist = new ArrayList();
			ArrayList mrtidlist = new ArrayList();
			// The map becomes two parallel lists, ids and names, for findMappedName.
			Iterator it = busLocations.keySet().iterator();
			while(it.hasNext()) {
				String key = (String)it.next();
				mrtnamelist.add(key);
				mrtidlist.add( (String)busLocations.get(key));
			}
			System.err.println("Please update hkmtr/route-stop.csv manually if updated!!!!");
			lines = FileUtil.readLine("hkmtr/route-stop.csv");
			StringBuilder routebuf = new StringBuilder();

			ArrayList tmplist = new ArrayList();
			StringBuilder stopbuf = new StringBuilder();
			HashMap stopmap = new HashMap();

			HashMap stopLocationMap = new HashMap();

			String line = "", lineid = "", linename="";
			for (int i = 0; i < lines.length; i++) {
				
				// A line starting "Line:" opens a new line, so "Line:TWL Tsuen Wan Line" gives id
				// "hkrTWL"; other lines are "stopNo name".
				String items[] = lines[i].split(" ");
			
				String text = "";
				for (int k = 1; k < items.length; k++) {
					if (k > 1 ){
						text += " ";
					}
					text += items[k];
				}
			 
				
				if (!items[0].startsWith("Line:")) {		  //stop
					String stopno = items[0];
					// One misspelt input name is corrected before lookup.
					if(text.equals("Price Edward")) {
						text=text.replace("Price Edward","Prince Edward");
					}
					String stopid = this.findMappedName(mrtidlist, mrtnamelist,text);
					tmplist.add(stopno + "@" + stopid + "@" + text);
				} else {	// line

				 	// The stations gathered so far belong to the previous line and are written
				 	// when the next header appears.
				 	if (tmplist.size() > 0)
						this.appendMtrLine( "hkr", line, lineid,linename, tmplist, routebuf, stopbuf, stopmap, stopLocationMap);
 
					 
					tmplist.clear();
					line = "hkr" + items[0].substring(5);
					lineid = this.findMappedName(mrtidlist, mrtnamelist,text);
					System.out.println("Line: " + line + " " + lineid + " " + text);
					linename = text;
					
				}
				 
				 
			}

			// write last line
			if (tmplist.size() > 0)
				this.appendMtrLine( "hkr", line, lineid, linename, tmplist, routebuf, stopbuf, stopmap, stopLocationMap);

			StringBuilder stopbuf2 = new StringBuilder();
			ArrayList keylist = new ArrayList();
			keylist.addAll(stopmap.keySet());

			Collections.sort(keylist, new StopKeyComparator(this));
			it = keylist.iterator();

			while (it.hasNext()) {
				String key = (String) it.next();
				
				String stdata = (String) stopmap.get(key);
				
				
				String[] pt2 = stdata.split(","); 
				String stopid=pt2[0], stopname=pt2[1];
				
				double lon=0, lat=0;
				String loc = (String)stopLocationMap.get(key);

				// appendMtrLine never fills stopLocationMap, so positions come from stationNames
				// by station id, whose first field is read as longitude.
				if (loc != null) {
					String lloc[] = loc.split(",");
					lon = Double.parseDouble(lloc[0].trim());
					lat = Double.parseDouble(lloc[1].trim());
				} else {
					
					loc = (String)stationNames.get(stopid);
					
					
					if (loc == null ){
						
						System.out.println("Can't find location: "+stopid+" "+stopname+" "+key);
						
						
						
					}
					else {
						lon = Double.parseDouble(loc.split(",")[0]);
						String ssd = loc.split(",")[1];
						
					
						lat = Double.parseDouble(ssd);
					
					}
					
				}
				// Location lines are "key,lat,stationId,lon,name,stationId".
				stopbuf2.append(key + "," + lat + "," + stopid + "," + lon + "," + stopname + "," + stopid + "\n");
			}
		 
			
			stopbuf2.append("hklxxx,0.0,xxx,0.0,xxx,xxx"+"\n");
			
		 
			File outdir = new File(out);
		 
			if(!outdir.exists()) {
				
				outdir.mkdirs();	 
			}
			FileUtil.writeFile(out+"/stop",stopbuf.toString());
			FileUtil.writeFile(out+"/stoplocation",stopbuf2.toString());
			FileUtil.writeFile(out+"/route",routebuf.toString());
		 
			System.out.println("If you want to get new MRT fare data, please call getMTRFare(\""+out+"\")");

		} catch (Exception e) {
		}
	}
	// Escapes backslashes and doubles single quotes so the text can be placed inside a SQL string literal.
	private static String escapeSql(String text) {
		return text == null ? null : text.replace("\\", "\\\\").replace("'", "''");
	}
	/**
	 * Writes hkmtr/fare.sql with one insert per pair of stop location and outbound stop that the
	 * fare CSV prices, then offers to upload it.
	 */
	public void buildMtrFareSql(String dataDir) {
		try {
			ReadBusInfoDB.initialize(dataDir,"Zh_tw");
			String citycode="";
			Iterator it = ReadBusInfoDB.allRouteIdList.iterator();
			// The city code is the first three characters of whichever route id the set yields
			// first.
			if(it.hasNext()) {
				String routeid = (String)it.next();
				citycode = routeid.substring(0,3);
			}	
			String results =  this.downloadWithRetry(ServerConfig.urlPrefix(1)+"opendata.mtr.com.hk/data/mtr_lines_and_stations.csv", 5, 1000, 4000);
			FileUtil.writeFile("hkmtr/mtrlinesstations.csv", results);
			results = results.replace("\r\n", "\n");
			String lines[] = results.split("\n");

			HashMap stationcodenamemap = new HashMap();

			String items[] = lines[0].split(",");

			for (int i = 1; i < lines.length; i++) {
				// Rows are split on every comma, so a row with a quoted comma has the wrong column
				// count and is reported instead of read.
				String itm[] = lines[i].split(",");
				if (itm.length == items.length) {

					for (int j = 0; j < itm.length; j++) {
						itm[j] = itm[j].replace("\"", "");
					}
					// The station map keys the city code plus column 2 to column 3.
					stationcodenamemap.put(citycode+itm[2], itm[3]);
					
				} else
					System.err.println("Error csv columns: " + lines[i]);
			}

			results =  this.downloadWithRetry(ServerConfig.urlPrefix(1)+"opendata.mtr.com.hk/data/mtr_lines_fares.csv", 5, 1000, 4000);
			FileUtil.writeFile("hkmtr/mtrfare.csv", results);
			results = results.replace("\r\n", "\n");
			lines = results.split("\n");

			HashMap faremap = new HashMap();

			items = lines[0].split(",");

			for (int i = 1; i < lines.length; i++) {
				String itm[] = lines[i].split(",");

				if (itm.length == items.length) {

					for (int j = 0; j < itm.length; j++) {
						itm[j] = itm[j].replace("\"", "");
					}

					// Fares are keyed "from-to" from columns 1 and 3 and hold columns 7, 11 and 12
					// joined by "@".
					faremap.put(itm[1]+"-"+itm[3], itm[7]+"@"+itm[11]+"@"+itm[12]);
				} else
					System.err.println("Error csv columns: " + lines[i]);
			}
			StringBuilder sb = new StringBuilder();
			sb.append("/*!40101 SET NAMES utf8 */;"+"\n");
			// The script first deletes the city's old rows; every value is passed through
			// escapeSql.
			sb.append("delete from hkfare3 where citycode='"+escapeSql(citycode)+"';\n");
			it = ReadBusInfoDB.stopLocationIdMap.keySet().iterator();
			int count = 0;
			while (it.hasNext()) {
				String busLocId = (String) it.next();
				StopLocation sl = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(busLocId);
				String src = sl.name;
				String mrtLocId = (String)stationcodenamemap.get(sl.locationId);
				if(mrtLocId==null) continue;
				
				// Every location is checked against every outbound stop of every route: 100
				// locations and 2,000 outbound stops mean 200,000 lookups.
				Iterator it2 = ReadBusInfoDB.allRouteIdList.iterator();
				while(it2.hasNext()) {
					String routeid = (String)it2.next();
					ArrayList arr = ReadStopInfo.getStopInfoByRouteId(routeid);
					for(int i=0;i<arr.size();i++) {
						StopInfo si = (StopInfo)arr.get(i);
						if(!si.goBack.equals("0")) continue;
						String dsname = si.name();
						String busdstid = si.stopId;
						String busDstLocId = si.stopLocationId;
						String mrtDstLocId = (String)stationcodenamemap.get(busDstLocId);
						if(mrtDstLocId==null) continue;
						String f = (String)faremap.get(mrtLocId+"-"+mrtDstLocId);
						if(f==null) continue;
						String fa[] = f.split("@");

						sb.append("insert into hkfare3 (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traveltime) values ('"
								+escapeSql(citycode)+"','"+escapeSql(src)+"','"+escapeSql(routeid)+"','"+escapeSql(busdstid)+"','"+escapeSql(dsname)+"','"+escapeSql(fa[0])+"','"+escapeSql(fa[1])+"','"+escapeSql(fa[2])+"','');"+"\n");

				 
						count++;
					}
				}
	 
			 
			}
			System.out.println("Total got fare info size: "+count);
	 
			FileUtil.writeFile("hkmtr/fare.sql", sb.toString());
			
			System.out.println("SQL write to "+"hkmtr/fare.sql");
			// Uploading waits for an answer on standard input; anything starting with "y" uploads.
			Scanner scan = new Scanner(System.in);
			System.out.println("Upload fare data to server?(y/n)");
			String yn = scan.nextLine();	
			if(yn.startsWith("y")) {
				uploadBusData("hkmtr/fare.sql");
			}		
		} catch (Exception e) {
		}
	}
	/**
	 * Same flow as buildMtrFareSql for the light rail fare CSV, writing hkmtr/lrtfare.sql.
	 */
	public void buildLightRailFareSql(String dataDir) {
		try {
			
			ReadBusInfoDB.initialize(dataDir,"Zh_tw");
			String citycode="";
			Iterator it = ReadBusInfoDB.allRouteIdList.iterator();
			if(it.hasNext()) {
				String routeid = (String)it.next();
				citycode = routeid.substring(0,3);
			}				
	 		//from-to stop codes / normal@easy@discount
			String results =  this.downloadWithRetry(ServerConfig.urlPrefix(1)+"opendata.mtr.com.hk/data/light_rail_fares.csv", 5, 1000, 4000);
			FileUtil.writeFile("hkmtr/lrtrailfare.csv", results);
			results = results.replace("\r\n", "\n");
			String lines[] = results.split("\n");

			HashMap faremap = new HashMap();

			String items[] = lines[0].split(",");

			for (int i = 1; i < lines.length; i++) {
				String itm[] = lines[i].split(",");

				if (itm.length == items.length) {

					for (int j = 0; j < itm.length; j++) {
						itm[j] = itm[j].replace("\"", "");
					}
		 
					// Fares are keyed "from-to" from columns 0 and 1 and hold columns 8, 9 and 10.
					faremap.put(itm[0]+"-"+itm[1], itm[8]+"@"+itm[9]+"@"+itm[10]);
		 
				} else
					System.err.println("Error csv columns: " + lines[i]);
			}
			StringBuilder sb = new StringBuilder();
			sb.append("/*!40101 SET NAMES utf8 */;\n");
			sb.append("delete from hkfare3 where citycode='"+escapeSql(citycode)+"';\n");
			it = ReadBusInfoDB.stopLocationIdMap.keySet().iterator();
				int count=0;
			while (it.hasNext()) {
				
				String busLocId = (String) it.next();
				StopLocation sl = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(busLocId);
				String src = sl.name;
				// Location ids are matched after dropping their first three characters, with no
				// station map in between.
				String mrtLocIdA = sl.locationId.substring(3);
				if(mrtLocIdA==null) continue;
				Iterator it2 = ReadBusInfoDB.allRouteIdList.iterator();
				while(it2.hasNext()) {
					String routeid = (String)it2.next();
					ArrayList arr = ReadStopInfo.getStopInfoByRouteId(routeid);
					for(int i=0;i<arr.size();i++) {
						StopInfo si = (StopInfo)arr.get(i);
						if(!si.goBack.equals("0")) continue;
						String dsname = si.name();
						String busdstid = si.stopId;
						String busDstLocId = si.stopLocationId.substring(3);	
						String f = (String)faremap.get(mrtLocIdA+"-"+busDstLocId);
						if(f==null) continue;
						String fa[] = f.split("@");

						sb.append("insert into hkfare3 (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traveltime) values ('"
								+escapeSql(citycode)+"','"+escapeSql(src)+"','"+escapeSql(routeid)+"','"+escapeSql(busdstid)+"','"+escapeSql(dsname)+"','"+escapeSql(fa[0])+"','"+escapeSql(fa[1])+"','"+escapeSql(fa[2])+"','');"+"\n");

						count++;
					}
				}				
			}
	 
			System.out.println("Total got fare info size: "+count);
			FileUtil.writeFile("hkmtr/lrtfare.sql", sb.toString());
			
			System.out.println("SQL write to "+"hkmtr/lrtfare.sql");
			Scanner scan = new Scanner(System.in);
			System.out.println("Upload fare data to server?(y/n)");
			String yn = scan.nextLine();	
			if(yn.startsWith("y")) {
				uploadBusData("hkmtr/lrtfare.sql");
			}		
		} catch (Exception e) {
		}
	}
	/**
	 * Builds route, stop and stoplocation files in out from the bus routes and bus stops CSVs.
	 */
	public void writeBusRoutesAndStops(String out) {
		try {
			String results =  this.downloadWithRetry(ServerConfig.urlPrefix(1)+"opendata.mtr.com.hk/data/mtr_bus_routes.csv", 5, 1000, 4000);
		 
			results = results.replace("\r\n", "\n");
			String lines[] = results.split("\n");

			StringBuilder sbr = new StringBuilder();

			HashSet circularRoutes = new HashSet();

			String items[] = lines[0].split(",");

			for (int i = 1; i < lines.length; i++) {
				String itm[] = CsvLineParser.splitCsvLine(lines[i]);
				if (itm.length == items.length) {

					for (int j = 0; j < itm.length; j++) {
						itm[j] = itm[j].replace("\"", "");
					}

					// Route ids are "hkm" plus column 6.
					String line = "hkm" + itm[6];
					String company = itm[0];
					String linedescch = itm[2].replace(",","");
					String linedesc = itm[1].replace(",","");
					boolean iscircular = false;
					// Routes whose column 2 contains "Circular" get an empty origin.
					if (linedescch.contains("Circular")) {
						iscircular = true;
						circularRoutes.add(line);
					}
					// Column 1 is split at the escaped separator character into origin and
					// destination, and column 2 at " to ".
					String origin = iscircular ? "" : linedesc.split("\u81f3")[0].replace(",","")
							.replace(" ","");
					String dst = linedesc.split("\u81f3")[1].replace(",","")
							.replace(" ", "");
					String dstdesc = dst + "@@" + linedesc;
					String origindesc = iscircular ? "" : linedescch.split(" to ")[0].replace(",","");
					String dstdescch = linedescch.split(" to ")[1].replace(",","") + "@@" + linedescch;
					String companyName = this.companySuffix("LRT");
					sbr.append(dstdesc + "," + origin + "," + company + "##\u6e2f\u9435\u5df4\u58eb"+companyName +"," + line + ","
							+ company + "##LRT"+companyName + "," +  dstdescch + ","
							+ origindesc + "," + company + "##\u6e2f\u9435\u5df4\u58eb"+companyName+"\n");
				
					
				} else
					System.out.println("Columns not equal with first line: " + lines[i]);
			}
			System.out.println("CircularRoutes: " + circularRoutes);
			results =  this.downloadWithRetry(ServerConfig.urlPrefix(1)+"opendata.mtr.com.hk/data/mtr_bus_stops.csv", 5, 1000, 4000);
	 
			
			results = results.replace("\r\n", "\n");

			lines = results.split("\n");

			StringBuilder sbs = new StringBuilder();
			StringBuilder sbsl = new StringBuilder();

			HashSet stopLocations = new HashSet();
			items = lines[0].split(",");
			int pval = 0 ;
			for (int i = 1; i < lines.length; i++) {
				String itm[] =CsvLineParser.splitCsvLine(lines[i]);
				
				if (items.length == itm.length) {
					for(int n=0;n<itm.length;n++) {
						itm[n] = itm[n].trim();
					}
					String stopnamech = itm[7].replace(",", " ");
				 
					// Rows whose column 7 holds any character taking more than one byte in the
					// default charset are reported and skipped.
					if (stopnamech.length()!=stopnamech.getBytes().length) {
						System.err.println("Line#"+(i+1)+":Not english name:"+stopnamech);
						continue;
					}
					String englishSecondName = itm[6].replace(",", "").replace(" (", "(");
					String stopnameen = stopnamech;
					String stopid = "hkm"+itm[3];
					if(stopid.contains("K53*")) {
						itm[0]="K53*";
					}
					String lat = itm[4];
					String lon = itm[5];
					String line = "hkm"+itm[8];
					// "O" gives direction 0, "I" gives 1, anything else 0.
					String goback = itm[1].equals("O") ? "0" : itm[1].equals("I") ? "1" : "0";
					// Sequence numbers arrive as text like "3.00" and are read as 3.
					int norderi = Integer.parseInt(itm[2].replace(".00", ""));
					// Return numbers are shifted by the last outbound number seen: if outbound
					// ended at 12, return 1 becomes 13. This relies on each route's outbound rows
					// coming before its return rows.
					if(goback.equals("0"))
						pval =  norderi ;
					if(goback.equals("1"))
						norderi+= pval ;
					String norder = String.valueOf(norderi);
					sbs.append(goback + "," + norder + "," + line + "," + stopid + "_" + goback + "," + stopid+"\n");
					// Each stop id's location line is written once, from its first row.
					if (!stopLocations.contains(stopid)) {
						sbsl.append(stopid+","+lon+","+englishSecondName+","+lat+","+stopnameen+","+englishSecondName+"\n");
						stopLocations.add(stopid);
					}
					
					
				} else {
					System.err.println("not equal columns: " + lines[i]);
				}
			}

			 
			 
			
			File outdir = new File(out);
		 
			if(!outdir.exists()) {
				
				outdir.mkdirs();
				
			}
			FileUtil.writeFile(out+"/stop",sbs.toString());
			FileUtil.writeFile(out+"/stoplocation",sbsl.toString());
			FileUtil.writeFile(out+"/route",sbr.toString());

		} catch (Exception e) {
			
		}
	}

    /**
     * Installs a TLS context with the default key and trust managers as the socket factory for all
     * later HttpsURLConnections in the JVM.
     */
    private static void initSslContext() {
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
            // Default trust managers keep certificate validation in place
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens a MySQL connection with autocommit off, so callers must commit; returns null on
     * failure.
     */
    private static Connection openConnection2() {
        Connection conn = null;
        try {
            String jdbcDriver = "com.mysql.jdbc.Driver";
            Class.forName(jdbcDriver).newInstance();
            conn = DriverManager.getConnection("jdbc:mysql://" + dbHost + ":" + dbPort + "/" + dbName + "?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8", dbUser, dbPassword);

            conn.setAutoCommit(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conn;
    }

    /**
     * Uploads a file by FTP to each listed server whose domain contains "host3", up to four tries
     * each, and returns one failure line per server that never succeeded, or the empty string.
     */
    public static String uploadBusData(String tempDbFileName) {
        JSONArray ftpServerInfo = FtpClient.getServerList();
        System.out.println("FTP servers: " + ftpServerInfo.length());
        String[] domains = new String[ftpServerInfo.length()];
        for (int i = 0; i < ftpServerInfo.length(); i++) {
            JSONObject serverInfo = ftpServerInfo.getJSONObject(i);
            domains[i] = serverInfo.getString("domain") + "/";
        }
        // The domain list goes to ServerConfig, and the server index is set for each listed server
        // in turn.
        ServerConfig.setDomains(domains);
        String failMessage = "";
        for (int i = 0; i < ftpServerInfo.length(); i++) {
            ServerConfig.setServerIndex(i);
            if (domains[i].contains("host3")) {
                JSONObject serverInfo = ftpServerInfo.getJSONObject(i);
                String ftpServer = serverInfo.getString("ftpserver");
                String ftpId = serverInfo.getString("user");
                String ftpPwd = serverInfo.getString("password");
                String ftpInput = ftpServer + "," + ftpId + "," + ftpPwd;
                System.out.println("Upload " + tempDbFileName + " to server " + ftpServer);
                boolean success = false;
                for (int attempt = 4; attempt > 0; attempt--) {
                    String result = FtpClient.upload(ftpInput,tempDbFileName,"/public_html/DownloadBusData");
                    // An upload result of "1" means success.
                    if (!result.equals("1")) {
                        System.err.println("Upload " + tempDbFileName + " to server " + i + " failed");
                    } else {
                        success = true;
                        System.out.println("Upload " + tempDbFileName + " to /public_html/DownloadBusData Successful.");
                        break;
                    }
                    System.out.println("Retry: " + (attempt - 1));
                }

                if (!success) {
                    String warningMessage = "Still can not ftp " + tempDbFileName + " to server " + i;
                    System.err.println(warningMessage);
                    failMessage += warningMessage + "\n";
                }
            }
        }
        // Only the file's name is used in the printed import command.
        File tempDirFilePath = new File(tempDbFileName);

        System.out.println("You can use the following cmd to import MRT fare data to db (Ex server: host3.example )");
        System.out.println("cd ~/public_html/DownloadBusData");
        System.out.println("mysql -u'busapp2_train2' -p<DB_PASSWORD> busapp2_bus < " + tempDirFilePath.getName());
        System.out.println("perl restoredb.pl hkfare3 hkfare");
        return failMessage;
    }

    // Zero-pads the numeric seventh field to three digits
    public String formatStopKey(String stopInfo) {
        String[] tokens = CsvLineParser.parseLine(stopInfo);
        // Fields 0 and 1 are joined with field 6 as a three-digit number: "7.0" gives "007", while
        // 1234 stays "1234".
        String key = tokens[0] + "_" + tokens[1] + "_" + String.format("%03d", (int) Double.parseDouble(tokens[6]));
        return key;
    }

    /**
     * Builds light rail route, stop and stoplocation files in routePath from the routes-and-stops
     * CSV, taking positions from hkblrt/stoplocation2.csv by stop name.
     */
    public void buildLightRailData(String routePath) {
        HashSet<String> knownStopLocations = loadStopLocations();
        String routeInfoRawData = "light_rail_routes_and_stops.csv";
        FileUtil.writeFile("hkblrt/" + routeInfoRawData, downloadWithRetry(ServerConfig.getServerUrl(1) + "opendata.mtr.com.hk/data/" + routeInfoRawData, 5, 1000, 4000));
        String[] fileLines = FileUtil.readLine("hkblrt/" + routeInfoRawData);
        StringBuilder routeContent = new StringBuilder();
        StringBuilder stopInfoContent = new StringBuilder();
        StringBuilder stopLocationContent = new StringBuilder();
        HashSet processedStops = new HashSet();

        HashMap<String, String> stopToKey = new HashMap<>();
        HashMap routeStartLocation = new HashMap();
        HashMap routeEndLocation = new HashMap();
        HashSet<String> allRoutes = new HashSet<>();
        ArrayList<String> orderedFileLines = new ArrayList<>();
        for (int i = 1; i < fileLines.length; i++) {
            orderedFileLines.add(fileLines[i]);

        }
        // Rows are sorted with RouteOrderComparator; the numbering below assumes rows of one route
        // come together.
        Collections.sort(orderedFileLines, new RouteOrderComparator(this));
        int stopSequence = 1;
        String previousRouteId = "";
        for (String line : orderedFileLines) {
            String[] stopArray = CsvLineParser.parseLine(line);
            // Stop ids drop leading zeros: "001" gives "hkl1".
            String stopId = "hkl" + Integer.parseInt(stopArray[3]);
            String routeId = "hkl" + stopArray[0];
            String stop1 = stopArray[4];
            String stop2 = stopArray[5];
            stopToKey.put(stopId, stop1 + "@" + stop2);
            // Column 1 is a 1-based direction; routes hkl705 and hkl706 are all put in direction
            // 0.
            String sequenceNumber = (Integer.parseInt(stopArray[1]) - 1) + "";
            if (routeId.equals("hkl705") || routeId.equals("hkl706")) {
                sequenceNumber = "0";
            }
            // The sequence restarts at 1 for each new route.
            if (!previousRouteId.equals(routeId)) {
                stopSequence = 1;
            }
            stopInfoContent.append(sequenceNumber + "," + stopSequence + "," + routeId + "," + stopId + "_" + sequenceNumber + "," + stopId + "\n");
            if (stopSequence == 1) {
                // The start name comes from a route's first row and the end name from its last
                // direction-0 row.
                routeStartLocation.put(routeId, stop1 + "@" + stop2);
            }
            if (sequenceNumber.equals("0")) {
                routeEndLocation.put(routeId, stop1 + "@" + stop2);
            }
            allRoutes.add(routeId);
            stopSequence++;
            previousRouteId = routeId;
        }
        HashMap routeIdToColorCode = new HashMap();
        for (int i = 0; i < routeColorPairs.length; i += 2) {
            routeIdToColorCode.put(routeColorPairs[i], routeColorPairs[i + 1]);
        }
        ArrayList<String> routeIds = new ArrayList<>();
        routeIds.addAll(allRoutes);
        Collections.sort(routeIds, new StopOrderComparator(this));
        for (String routeId : routeIds) {
            String[] startInfo = ((String) routeStartLocation.get(routeId)).split("@");
            String[] endInfo = ((String) routeEndLocation.get(routeId)).split("@");
            String startLocationName = startInfo[0];
            String startLocationNameNoAccent = startInfo[1];
            String endLocationName = endInfo[0];
            String endLocationNameNoAccent = endInfo[1];
            String routeNumber = routeId.substring(3);
            String routeNameSuffix = "";
            // Routes listed in routeColorPairs, such as hkl505, get "#" and their colour after
            // both name fields.
            if (routeIdToColorCode.get(routeId) != null) {
                routeNameSuffix = "#" + routeIdToColorCode.get(routeId);
            }
            routeContent.append(endLocationName + "," + startLocationName + "," + routeNumber + "##輕鐵" + routeNameSuffix + "," + routeId + "," + routeNumber + "##LRT2" + routeNameSuffix
                    + "," + endLocationNameNoAccent + "," + startLocationNameNoAccent + "," + routeNumber + "\n");

        }
        ArrayList<String> orderedKeys = new ArrayList<>();
        for (String key : stopToKey.keySet())
            orderedKeys.add(key);
        for (String key : orderedKeys) {
            String[] tStopInfo = stopToKey.get(key).split("@");
            String tStopLocationName1 = tStopInfo[0];
            String tLocationName2 = tStopInfo[1];
            // One replacement unifies a character in names, and any name holding the given text
            // followed by an opening bracket is cut to that text before lookup.
            tStopLocationName1 = tStopLocationName1.replace("天恆", "天恒");
            if (tStopLocationName1.contains("田景("))
                tStopLocationName1 = "田景";
            System.out.println(tStopLocationName1);
            if (processedStops.contains(key))
                continue;
            String tStopLocationValue = null;
            // A known line whose field 0 equals the name gives field 1 as longitude and field 2 as
            // latitude; no match gives "0" for both.
            for (String stopLocation : knownStopLocations) {
                String[] stopLocationDetail = stopLocation.split(",");
                if (stopLocationDetail[0].equals(tStopLocationName1)) {
                    tStopLocationValue = stopLocationDetail[1] + "," + stopLocationDetail[2];
                    break;
                }
            }
            String longitude;
            String latitude;
            if (tStopLocationValue != null) {
                longitude = tStopLocationValue.split(",")[0];
                latitude = tStopLocationValue.split(",")[1];

            } else {
                System.err.println("Cant find stoplocation: " + tStopLocationName1);
                longitude = "0";
                latitude = "0";
            }
            // Stop location lines are "id,latitude,name,longitude,second name,name".
            String stopElement = key + "," + latitude + "," + tStopLocationName1 + "," + longitude + "," + tLocationName2 + "," + tStopLocationName1;
            stopLocationContent.append(stopElement + "\n");
            processedStops.add(key);
        }
        File routePathDir = new File(routePath);
        if (!routePathDir.exists()) {
            routePathDir.mkdirs();
        }
        FileUtil.writeFile(routePath + "/stop", stopInfoContent.toString());
        FileUtil.writeFile(routePath + "/stoplocation", stopLocationContent.toString());
        FileUtil.writeFile(routePath + "/route", routeContent.toString());
        System.err.println("You can download LRT Fare by calling to getLRTFare(\"" + routePath + "\")");
    }


    public double computeSimilarity(String locationA, String locationB) {
        // Builds character count maps of both names with Util.stringCount and scores them with
        // Util.stringSimilarity; callers treat scores above 0.94 or 0.95 as the same stop.
        HashMap timeA = Util.stringCount(locationA);
        HashMap timeB = Util.stringCount(locationB);
        return Util.stringSimilarity(timeB, timeA);
    }

    public StopInfo findStopInfo(String routeId, String stopId, int stopCount) {
        // A sequence of -1 matches on stop id alone
        ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
        StopInfo stopInfo;
        for (int i = 0; i < stopInfos.size(); i++) {
            stopInfo = (StopInfo) stopInfos.get(i);
            if (stopCount == -1) {
                if (stopInfo.stopId.equals(stopId)) {
                    return stopInfo;
                }
            } else {
                // Otherwise the stop id must match and the sequence lie within three: a target of
                // 10 accepts 7 to 13. The first match in list order is returned.
                if (stopInfo.stopId.equals(stopId) && Math.abs(stopInfo.sequenceNo - stopCount) < 4) {
                    return stopInfo;
                }
            }
        }
        return null;
    }
}
