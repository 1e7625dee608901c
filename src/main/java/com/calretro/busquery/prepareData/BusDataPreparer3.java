package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class BusDataPreparer3 {
	private static final String userAgent = "Mozilla/5.0";
	private static String dbUser = "example_train2";
	private static String dbPassword = "DB_PASSWORD";
	private static String dbPort = "3306";
	private static String dbHost = "127.0.0.1";
	private static String dbName = "example_bus";
	public static final String byteOrderMark = "\uFEFF";
	public static boolean debug;
	public static boolean flagC;
	public static String mrtFare;
	public static boolean dataDirReady;
	public static String busPrefix;
	public static String dataDir;
	public static String busDataDir;
	static Object lock;
	public static HashMap stopCache;
	public static boolean enableBusExtras;
	public static boolean verbose;
	public static boolean downloadEnabled;
	public static String[] cityflyerRoutes;
	public static String[] cache;
	public static String[] northLantauExternalRoutes;
	public static String[] northLantauAirportShuttleRoutes;
	public static String[] disneylandShuttleRoutes;
	public static String[] crossHarbourTunnelRoutes;
	public static String[] easternHarbourCrossingRoutes;
	public static String[] excludedNames;
	public static String[][] routeGroups;
	public HashMap companyNames;
	public HashMap routeFares;
	public HashSet seenRoutes;
	public HashSet seenStops;
	public HashSet busRoutes;
	public HashSet routeIdSet;
	public String tempDbName;
	public HashMap gmbIdMap;
	public HashMap lrtFeederRoutes;
	public HashSet deletedIds;
	public String lastRoute;
	public String lastStop;
	public String lastDataDir;
	public HashMap ctbToKmbNames;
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
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
			ReadBusInfoDB.initialize(path_busdb, "Zh_tw");
			final ArrayList<String> sortedRouteIds = new ArrayList<String>();
			sortedRouteIds.addAll(ReadBusInfoDB.allRouteIdList);
			Collections.sort(sortedRouteIds, new RouteIdComparator2());
			final HashMap<String, ArrayList<String>> dictionary = new HashMap<String, ArrayList<String>>();
			for (final String key : sortedRouteIds) {
				final RouteInfo info = ReadBusInfoDB.getRouteInfo(key);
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
			Collections.sort(keys, new RouteKeyComparator2());
			int count = 1;
			for (final String key2 : keys) {
				final ArrayList<String> same_route_list2 = dictionary.get(key2);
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
					if (d0_lookup == null || d1_lookup == null || d0_lookup.equals(d1_lookup)) {
						final ArrayList<String> d0 = new ArrayList<String>();
						final ArrayList<String> d2 = new ArrayList<String>();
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
							if ((d0_lookup != null || routeID.equals(d1_lookup))
									&& (d1_lookup != null || routeID.equals(d0_lookup)) && routeID.equals(d0_lookup)) {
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
			if (!lookupString.isEmpty()) {
				loadWorkWeekdays(dictionary, lookupString);
			}
			final ArrayList<String> keys = new ArrayList<String>();
			keys.addAll(dictionary.keySet());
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

	public static void printWeekendRoutes(final String path_busdb) {
		ReadBusInfoDB.initialize(path_busdb, "Zh_tw");

		int count = 0;
		for (final String key : (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
			final RouteInfo info = ReadBusInfoDB.getRouteInfo(key);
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

	public static void writeStopLocations(final String path_currentData) {
		try {
			final String[] locationLines = FileUtil.readLine(String.valueOf(path_currentData) + "/stoplist.csv");
			final ArrayList<String> nameList = new ArrayList<String>();
			final HashMap dictionary = new HashMap();
			String last_company = "";
			for (int i = 0; i < locationLines.length; ++i) {
				final String[] a = ApiPathProvider.splitCsvLine(locationLines[i]);
				if (a.length == 2) {
					if (!last_company.isEmpty() && !a[0].equals(last_company)) {
						final String stop_file = "stop-" + last_company.substring(3) + ".txt";
						try {
							final String[] lines = FileUtil
									.readLine(String.valueOf(path_currentData) + "/" + stop_file);
							if (nameList.size() == lines.length) {
								for (int j = 0; j < nameList.size(); ++j) {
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
				final HttpsURLConnection connection = (HttpsURLConnection) fileToDownload.openConnection();
				connection.setRequestMethod("GET");
				if (connectTimeout != 0) {
					connection.setConnectTimeout(connectTimeout);
				}
				if (readTimeout != 0) {
					connection.setReadTimeout(readTimeout);
				}
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				final int mResponseCode = connection.getResponseCode();
				if (mResponseCode == 200) {
					final InputStream inputStream = connection.getInputStream();
					final ByteArrayOutputStream result = new ByteArrayOutputStream();
					final byte[] buffer = new byte[8192];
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
}
