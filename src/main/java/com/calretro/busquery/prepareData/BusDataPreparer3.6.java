package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class BusDataPreparer3 {

	public static String mrtFare = "mrtfare";
	public static String[][] routeGroups;
	public HashMap routeFares = new HashMap();

	public HashSet seenRoutes = new HashSet();
	public HashSet seenStops = new HashSet();
	public HashSet busRoutes = new HashSet();
	public HashSet routeIdSet = new HashSet();

	// Maps each route listed from index 2 on to "<group[0]>@<group[1]>"
	public HashMap buildRouteLookup() {
		HashMap routeLookup = new HashMap();
		for (int i = 0; i < routeGroups.length; i++) {
			String[] group = routeGroups[i];
			for (int j = 2; j < group.length; j++) {
				routeLookup.put(group[j], group[0] + "@" + group[1]);
			}
		}
		return routeLookup;
	}

	public boolean exportFares(String dataDir) {
		RouteFareExporter scrapyMan = new RouteFareExporter();
		scrapyMan.export(dataDir);
		return true;
	}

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
					lines[i] = nameParts[0] + "," + nameParts[1] + "," + nameParts[2] + "#" + kmbKmbMap.get(nameParts[3]) + "," + nameParts[3] + "," + nameParts[4] + "#" + kmbKmbMap.get(nameParts[3]) + "," + nameParts[5] + "," + nameParts[6] + "," + nameParts[7];
				}
				newContent.append(lines[i] + "\n");
			}
			FileUtil.writeFile(routeFilename, newContent.toString());
		} catch (Exception e) {
		}
	}

	public void buildCtb2KmbMapping(String dataDir) {
		try {
			String buildMappingDir = "tmp/buskmbtmp";
			buildDataFiles(buildMappingDir, true);
			ArrayList args1 = new ArrayList();
			args1.add(dataDir);
			args1.add(buildMappingDir);
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
			ReadBusInfoDB.initialize(args1, "Zh_tw");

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
						if (!ctbRouteInfo.name.equals(kmbRouteInfo.name)) {
							continue;
						}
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
						if (kmbRouteInfo.name.equals("106P") && ctbRouteInfo.routeId.equals("hkb1490")) {
							kmbStart = kmbDest;
						} else {
							kmbStart = kmbDep;
							kmbDep = kmbDest;
							ArrayList tmpStopList = kmbBackStopList;
							kmbBackStopList = kmbForwardStopList;
							kmbForwardStopList = tmpStopList;
						}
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
							for (int m = 0; m < ctbStops.size() && m < kmbStops.size(); m++) {
								StopInfo ctbStopInfo = (StopInfo) ctbStops.get(m);
								StopInfo kmbStopInfo = (StopInfo) kmbStops.get(m);
								String ctbStopName = adjustStopName(ctbStopInfo);
								String kmbStopName = adjustStopName(kmbStopInfo);
								if (!ctbRouteId.equals("hkb8774") && Math.abs(ctbStopInfo.sequenceNo - kmbStopInfo.sequenceNo) > 3) {
									continue;
								}
								double sim = computeSimilarity(ctbStopName, kmbStopName);
								if (sim < 0.94) {
									System.out.println("name1=name1.replace(\"" + ctbStopName + "\",\"" + kmbStopInfo.name() + "\");");
									continue;
								}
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

				StopInfo ctbStopInfo = findStopInfo(ctbRouteId, ctbStopId, -1);
				RouteInfo ctbRouteInfo = ReadBusInfoDB.getRouteInfo(ctbStopInfo.routeId);
				RouteInfo kmbRouteInfo = ReadBusInfoDB.getRouteInfo(kmbRouteId);

				int targetStopSeq = ctbStopInfo.sequenceNo;
				if (ctbRouteInfo.routeId.equals("hkb8774")) {
					targetStopSeq = -1;
				}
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

			FileUtil.writeFile(dataDir + "/ctb2kmbresult", xstr.toString());
			xstr = new StringBuilder();

			System.out.println("Writing ctb2kmb stopid mapping to idmap");

			ArrayList idmapCodeMapping = new ArrayList();
			HashMap idmapRouteMapping = new HashMap();
			Iterator idmapCodeMappingIterator = codeMapping.keySet().iterator();
			while (idmapCodeMappingIterator.hasNext()) {
				String key = (String) idmapCodeMappingIterator.next();
				String value = (String) codeMapping.get(key);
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
}
