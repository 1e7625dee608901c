package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Turns the company, stop and route tables into JSON and bus data files, plus the name-matching helpers they use.
public class BusDataPreparer3 {

    public static boolean dataDirReady = false;
    public static boolean debug = false;
    public static String busDataDir = "HKBusDataXML";
    public HashMap companyNames = new HashMap();// company id : company name
    public HashMap routeFares = new HashMap(); // stop id : latitude,longitude
    public HashSet seenRoutes = new HashSet();
    public HashSet seenStops = new HashSet();
    public HashSet busRoutes = new HashSet();
    public HashSet routeIdSet = new HashSet();
    public static boolean enableBusExtras = true;
    public static boolean appendEnglishDestination = true;
    public static String[] excludedNames;
    public static String mrtFare = "mrtfare";
    public String tempDbName = "bushongkonggmbtmp";
    public HashMap gmbIdMap = new HashMap();
    public HashMap lrtFeederRoutes = new HashMap();
    public String routeIdStr = "";
    public String checkDate = "";
    public HashMap ctbToKmbNames = new HashMap();
    public static boolean verbose = false;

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

    public String findRangeMapping(HashMap map, String routeName, String dest) {
        String v = (String) map.get(routeName);
        if (v != null)
            return v;

        try {
            String br = routeName.replaceAll("(\\d+).*", "$1");
            int routeNumberInt = Integer.parseInt(br);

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

    public ArrayList readSectionRows(String filename, String key, String columns) {
        ArrayList result = new ArrayList();
        ArrayList lines = new ArrayList();
        try {
            String xml = FileUtil.read(filename, "UTF-8");
            if (xml == null)
                return null;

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
                        String[] kv = parseTagPair(lines2[i]);
                        if (kv != null) {
                            for (int j = 0; j < headers.length; j++) {
                                if (kv[0].equals(headers[j])) {
                                    kv[1] = kv[1].replace(",", "");
                                    values[j] = kv[1];
                                    break;
                                }
                            }
                        }
                        i++;
                        if (i >= lines2.length)
                            break;
                    }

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

        Collections.sort(lines, new CsvRowComparator(this));
        for (Object line : lines) {
            String d = (String) line;
            result.add(d.split(","));
        }
        return result;
    }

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
            A.remove(i);
            i--;
            count++;
            if (count >= maxRemove)
                break;
        }

        return A;
    }

    public void appendMtrLine(String top, String key, String nameZh, String nameEn, ArrayList lines, StringBuilder ss,
            StringBuilder bb, HashMap su, HashMap rs) {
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
            bb.append("0," + seqNo + "," + key + "," + stopIdStr + "_0," + stopIdStr + "\n");
            seqNo++;
            su.put(stopIdStr, keyName[1] + "," + keyName[2]);
        }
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
        String color = (String) colors.get(key);
        String colorSuffix = "";
        if (color != null)
            colorSuffix = "#" + color;

        String nameEnSuffix = "##MTR" + colorSuffix;
        ss.append(
                toNameZh + "," + fromNameZh + "," + nameZh + "##港鐵" + colorSuffix + "," + key + "," + nameEn + nameEnSuffix + ","
                        + toLocations + "," + fromLocations + "," + nameZh + "\n");
    }

    public void buildStopJson(String companyId, String stopFile, HashMap stopNames, JSONObject out) {
        JSONArray stopList = new JSONArray();
        try {
            ArrayList lines2 = readSectionRows(stopFile, "STOP", "STOP_ID");
            for (int i = 0; i < lines2.size(); i++) {
                String[] value = (String[]) lines2.get(i);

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
                if (companyId.equals("HongKongGmb")) {
                    if (gmbIdMap.get("hkg" + stopId) != null)
                        continue;
                }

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

    public void generateBusData(String newCheckDate, String companyId, JSONObject routes, JSONObject routeDetails, JSONObject stops) {
        String top = busDataDir;
        File outFile = new File(top);
        ctbToKmbNames.clear();
        if (!outFile.exists())
            outFile.mkdirs();

        if (!dataDirReady) {
            if (!exportFares(top))
                return;
            dataDirReady = true;
        }

        seenRoutes.clear();
        lrtFeederRoutes.clear();
        String routeFile = top + "/ROUTE_BUS.xml";
        String routeStopSeqFile = top + "/RSTOP_BUS.xml";
        String stopFile = top + "/STOP_BUS.xml";
        String companyFile = top + "/COMPANY_CODE.xml";
        String routemapFile = top + "/stops.txt";
        loadCompanyNames(companyFile);
        loadRouteFares(routemapFile);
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
        buildRoutes(routeFile, routes);
        HashMap stopLocationMap = new HashMap();
        buildRouteStops(routeStopSeqFile, stopLocationMap, routeDetails);
        buildStopJson(companyId, stopFile, stopLocationMap, stops);
        if (enableBusExtras && companyId.equals("HongKongBus")) {
            new HongKongBusRealtime().mergeBusData(routes, routeDetails, stops);
        }
    }

    public void buildRouteStops(String routeStopSeqFile, HashMap stopLocationMap, JSONObject out) {
        JSONArray stopList = new JSONArray();
        try {
            ArrayList lines = readSectionRows(routeStopSeqFile, "RSTOP", "ROUTE_ID,ROUTE_SEQ,STOP_SEQ,STOP_ID,STOP_NAMEC,STOP_NAMEE");
            for (int i = 0; i < lines.size(); i++) {
                String[] value = (String[]) lines.get(i);
                String routeId = value[0];
                String goBack = Integer.parseInt(value[1]) - 1 + "";
                String seqNo = value[2];
                String stopLocationId = value[3];
                String stopNameZhLists = value[4].replace(",", "");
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
                stopLocationMap.put(stopLocationId, stopNameZh + "@@" + stopNameEn);

                if (seenRoutes.contains(routeId))
                    continue;

                JSONObject stopJson = new JSONObject();
                stopJson.put("routeId", routeId);
                stopJson.put("goBack", goBack);
                stopJson.put("stationNameZh", stopNameZh);
                stopJson.put("stationEn", stopNameEn);
                stopJson.put("seqNo", seqNo);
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
                String[] comp = companyName.split("@@");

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
                if (comp[1].toLowerCase().contains("lwb") || comp[1].toLowerCase().equals("lwb")) {
                    seenStops.add(routeName);
                }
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
                if (companyEnName.toLowerCase().equals("nlb")) {
                    seenRoutes.add(routeId);
                }
                else
                    routeList.put(routeJson);
            }
            out.put("result", routeList);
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
}
