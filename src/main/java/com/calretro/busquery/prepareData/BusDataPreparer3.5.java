package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataPreparer3 {
	public static boolean debug;
	public static boolean skipDownload;
	public static String mrtFare = "mrtfare";
	public static boolean dataDirReady;
	public static String busPrefix = "hkbC";
	public static boolean downloadEnabled = true;
	public static String[] options;
	public HashMap companyNames = new HashMap();
	public HashMap routeFares = new HashMap();

	public HashSet seenRoutes = new HashSet();
	public HashSet seenStops = new HashSet();
	public HashSet busRoutes = new HashSet();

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
			if (!skipDownload) {
				busRouteDownloader.downloadData("HKBusDataNew");
				busRouteDownloader.downloadExtraData("HKBusDataNew");
			}

			loadCompanyNames("HKBusDataNew/COMPANY_CODE.xml");
			buildRoutes("HKBusDataNew/ROUTE_BUS.xml", new JSONObject());

			String url = String.valueOf(ServerConfig.urlPrefix(1)) + "data.etabus.gov.hk/v1/transport/kmb/route-stop";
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
				if (bound.equals("0")) {
					key = String.valueOf(String.valueOf(route)) + "_" + serviceType + "_1";
				} else if (bound.equals("1")) {
					key = String.valueOf(String.valueOf(route)) + "_" + serviceType + "_0";
				}

				// Merge with the opposite direction when its endpoints are simply reversed
				String reverseValue = String.valueOf(String.valueOf(dest)) + "@@" + orig;
				String oldValue = (String) busRoutesLocal.get(key);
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

					if (busRoutesLocal.get(routeKey) == null) {
						routeKey = String.valueOf(String.valueOf(route)) + "_01";
						if (busRoutesLocal.get(routeKey) == null) {
							System.err.println("Can't find route " + routeKey);
							continue;
						}
					}

					String sequence = o.getString("seq");
					sequence = String.format("%04d", Integer.valueOf(Integer.parseInt(sequence)));
					sequence = String.valueOf(String.valueOf(sequence)) + "_" + o.getString("stop");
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
				String routeName = routeKey.split("_")[0];
				String bType = "KMB";
				String mappingKMBComp = "九巴";
				if (this.seenStops.contains(routeName)) {
					bType = "LWB";
					mappingKMBComp = "龍運巴士";
				}

				String companyTC = companySuffix(bType);
				String rangeStr = findRangeMapping(routeLookup, routeName, bType);
				String rangeStrFrom = "";
				String rangeStrTo = "";
				if (rangeStr != null) {
					rangeStrFrom = "@@&" + rangeStr.split("@")[0];
					if (downloadEnabled) {
						rangeStrTo = "@@&" + rangeStr.split("@")[1];
					}
				}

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

			if (dedupe)
				removeDuplicateRoutes(outputDir);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void importFares(Connection conn, String cityCodePrefix, String filePath) {
		try {
			File fin = new File(filePath);
			FileInputStream fis = new FileInputStream(fin);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			int counter = 0;
			String[] myStr;

			PreparedStatement deleteStmt = conn.prepareStatement("delete from mrtfare where cityCode=?");
			deleteStmt.setString(1, cityCodePrefix);
			deleteStmt.executeUpdate();
			deleteStmt.close();
			PreparedStatement pstmt = conn.prepareStatement(
					"insert into mrtfare (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traintype,traveltime) values(?,?,?,?,?,?,'','','','')");
			while ((line = br.readLine()) != null) {
				counter++;
				if (counter == 1)
					continue;

				if (line.startsWith("\ufeff"))
					line = line.substring(1);
				myStr = line.split(",");
				String routeID = String.valueOf(cityCodePrefix) + myStr[0];
				int org = Integer.parseInt(myStr[1]);
				int orgIndexInRoute = Integer.parseInt(myStr[2]);
				int destIndexInRoute = Integer.parseInt(myStr[3]);
				String normalFare = myStr[4];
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

	public StopInfo findStopBySequence(String routeID, String key, int index) {
		ArrayList<StopInfo> otherDetails = ReadStopInfo.getStopInfoByRouteId(routeID);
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
			String code = sOrgStop.stopId.substring(3).split("_")[0];
			if (code.equals(index)) {
				return sOrgStop;
			}
		}

		return null;
	}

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
			temp = String.valueOf(String.valueOf(FileUtil.read(dst, "UTF-8"))) + temp;
			FileUtil.writeFile(dst, temp);
		} catch (Exception ex) {

		}
	}

	public void importFaresWithNames(Connection conn, String faresNewPath, String faresOldPath) {
		try {
			PreparedStatement pstmt = conn.prepareStatement(
					"insert into mrtfare (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traintype,traveltime) values(?,?,?,?,?,?,'','','','')");
			String stopListPathEN = faresNewPath;
			String faresMappingPath = faresOldPath;
			String sRange = FileUtil.read(stopListPathEN, "UTF-8");
			String[] myStr = sRange.split("\n");
			HashMap hMapStopList = new HashMap();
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
					myStr2 = routeName.split("-");
					String busRoute = myStr2[0];
					String key = String.valueOf(Integer.parseInt(myStr2[1]) - 1);
					String busRouteInDB = findRouteIdBySuffix(busRoute);
					if (busRouteInDB != null) {
						String cityCode = busRouteInDB.substring(0, 3);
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
		if (b2 < 0)
			return null;
		return new String[] { s.substring(b + 1, b1), s.substring(b1 + 1, b2) };
	}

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
				line = stripQuotedCommas(line);
				line = line.replaceAll("\"(.*?)\"", "$1");
				myStr = line.split(",");
				if (myStr.length != 7) {
					System.out.println("Err format line" + line);
					continue;
				}
				routeFares.put(myStr[0], String.valueOf(String.valueOf(myStr[2])) + "," + myStr[3]);
			}
		} catch (Exception ex) {

		}
	}

	public boolean downloadSecure(String urlSpec, String saveAs) {
		boolean isDownloaded = false;
		urlSpec = urlSpec.replace("+", "%20");

		try {
			if (BusDataPreparer3.debug)
				System.out.println("[BUS] Downloading ...." + urlSpec);
			URL url = new URL(urlSpec);
			HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("User-Agent", "Mozilla/5.0");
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
			ArrayList<String[]> myData = parseTagPairsFromFile(filePath, "COMPANY_CODE",
					"COMPANY_CODE,COMPANY_NAMEC,COMPANY_NAMEE");
			companyNames.clear();
			for (int i = 0; i < myData.size(); i++) {
				String[] item2 = myData.get(i);
				companyNames.put(item2[0], String.valueOf(String.valueOf(item2[1])) + "@@" + item2[2]);
			}

		} catch (Exception e) {

		}
	}

	public boolean downloadFile(String urlSpec, String saveAs) {
		boolean isDownloaded = false;
		urlSpec = urlSpec.replace("+", "%20");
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
		return "";
	}

	public String stripQuotedCommas(String s) {
		try {
			Pattern pattern = Pattern.compile("\"(.*?)\"");
			Matcher matcher = pattern.matcher(s);
			while (matcher.find()) {
				String oldVal = matcher.group(1);
				String newVal = oldVal.replace(",", "").replace("\t", " ");
				s = s.replace(oldVal, newVal);
			}
		} catch (Exception ex) {

		}
		return s;
	}
}
