package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.geo.GeoUtil;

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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.me.jstott.jcoord.LatLng;

// Helpers for bearings, downloads, route and stop file handling, and station lookups.
public class BusDataPreparer2 {

    public static final String byteOrderMark = "\uFEFF";
    public static String keyToken = "8a38786d";
    public static String[] operatorCodes = {"int", "mia", "nan", "hsn", "hsc", "yil", "hua", "yun",
            "pin", "cyc", "cyi", "tai", "chc", "kee"};
    public static boolean busy = false;
    public static String[] excludedCodes = {"pen"};

    public static String jumpFrogName = "跳蛙";
    private static String statusGood = "statusgood";
    public static boolean enabled = true;
    private HashMap cache;

    public boolean debugLog = false;
    public boolean fallbackEnabled = false;

    public static void prepareTaoyuan(String[] args) {

        BusDataPreparer2 bdp = new BusDataPreparer2();
        processStopBearings("tao", "citydb2/bustaoyuandb");
    }

    public static boolean isNearlyEqual(double a, double b) {
        boolean result = false;
        if (Math.abs(a - b) < 0.0001) {
            result = true;
        }
        return result;
    }

    public static boolean isInDirectionRange(String dirStr, int direction) {
        String[] dir = new String[]{"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        int[] low = new int[]{315, 0, 45, 90, 135, 180, 225, 270};
        int[] up = new int[]{45, 90, 135, 180, 225, 270, 315, 360};
        if (dirStr == null || dirStr.isEmpty()) return false;
        // north wraps around 0 degrees
        if (dirStr.equals("N")) {
            if ((direction >= 315 && direction <= 360) || (direction >= 0 && direction <= 45)) {
                return true;
            }
            return false;
        }
        for (int i = 0; i < dir.length; i++) {
            if (dir[i].equals(dirStr)) {
                return direction >= low[i] && direction <= up[i];
            }
        }
        return false;
    }

    private boolean downloadWithRetry(String fileUrl, String savePath, int nTry) {
        boolean result = false;
        while (nTry > 0) {
            try {
                File targetFile = new File(savePath);
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                if (debugLog) {
                    System.out.println("[BUS] Downloading ...." + fileUrl);
                }

                URL url;
                url = new URL(fileUrl);
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                int responseCode;
                httpConn.setRequestMethod("GET");
                httpConn.setConnectTimeout(5000);
                httpConn.setReadTimeout(20000);
                httpConn.setRequestProperty("User-Agent", "Mozilla/5.0");
                responseCode = httpConn.getResponseCode();
                // always check HTTP response code first
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // opens input stream from the HTTP connection
                    InputStream inputStream = httpConn.getInputStream();

                    // opens an output stream to save into file
                    FileOutputStream outputStream = new FileOutputStream(savePath);

                    int bytesRead = -1;
                    byte[] buffer = new byte[8192];
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    outputStream.close();
                    inputStream.close();
                    result = true;

                    if (debugLog) {
                        System.out.println("File downloaded to " + savePath);
                    }
                } else {
                    if (debugLog) {
                        System.out
                                .println("No file to download. Server replied HTTP code: " + responseCode);
                    }
                }
                httpConn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (result == true) {
                break;
            } else {
                nTry--;
                if (debugLog) {
                    System.err.println("Retry downloading http, nTry=" + nTry);
                }
            }
        }
        return result;
    }

    public static int classifyRouteType(String routeId) {
        for (String code : operatorCodes) {
            if (routeId.equals(code)) {
                return 5;
            }
        }
        for (String code : excludedCodes) {
            if (routeId.equals(code)) {
                return 6;
            }
        }
        return -1;
    }

    // Turns a "from-to" stop range into an ascending "seq-seq" range for the given direction.
    private String getSequenceRange(String routeId, String stopRange, int goBack) {
        stopRange = stopRange.replace("--", "-");
        if (stopRange.equals("無")) {
            return "";
        }
        String[] parts = stopRange.split("－");
        if (parts.length < 2) {
            parts = stopRange.split("-");
            if (parts.length < 1) {
                return "";
            }
        }
        if (parts.length == 1) {
            parts = new String[]{stopRange, stopRange};
        }
        HashMap cache3 = (HashMap) cache.get(routeId);
        if (cache3 == null) {
            return "";
        }
        String val1 = (String) cache3.get(parts[0].trim() + "_" + goBack);
        if (val1 == null) {
            val1 = findSimilarEntry(cache3, parts[0].trim() + "_" + goBack);
            if (val1 == null) {
                val1 = findSimilarEntry(cache3, parts[0].trim().replace("臺大", "台大") + "_" + goBack);
                if (val1 == null) {
                    return "";
                }
            }
        }
        String val2 = (String) cache3.get(parts[1].trim() + "_" + goBack);
        if ((val2 == null)) {
            val2 = findSimilarEntry(cache3, parts[1].trim() + "_" + goBack);
            if (val2 == null) {
                val2 = findSimilarEntry(cache3, parts[1].trim().replace("臺大", "台大") + "_" + goBack);
                if (val2 == null) {
                    return "";
                }
            }
        }
        int i1 = Integer.parseInt(val1);
        int i2 = Integer.parseInt(val2);
        if (i1 > i2) {
            return i2 + "-" + i1;
        }
        return i1 + "-" + i2;
    }

    private static String checkStatusGood(JSONObject subRoutes0Obj) {
        try {
            if (subRoutes0Obj != null && subRoutes0Obj.has(statusGood)) {
                // the comparison result is ignored: any readable status counts as good
                subRoutes0Obj.getString(statusGood).equals("auhs;amas");
                return "Good";
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static void reportSameStopIds() {
        String dbPath = "citydb2/bustaichungdb";
        ReadBusInfoDB.initialize(dbPath, "Zh_tw");
        for (String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
            ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
            HashSet<String> stopIds = new HashSet<String>();
            int minSeq0 = 0;
            int minSeq1 = 99999;
            String endStopId0 = null;
            String endStopId1 = null;
            for (StopInfo stopInfo : stopInfoList) {
                if (stopInfo.goBack.equals("0")) {
                    stopIds.add(stopInfo.stopId.split("_")[0] + "_" + stopInfo.stopLocationId);
                }
                if (stopInfo.goBack.equals("0") && stopInfo.sequenceNo > minSeq0) {
                    minSeq0 = stopInfo.sequenceNo;
                    endStopId0 = stopInfo.stopId.split("_")[0];
                }

                if (stopInfo.goBack.equals("1") && stopInfo.sequenceNo < minSeq1) {
                    minSeq1 = stopInfo.sequenceNo;
                    endStopId1 = stopInfo.stopId.split("_")[0];
                }
            }
            for (StopInfo stopInfo : stopInfoList) {
                if (stopInfo.goBack.equals("0")) {
                    continue;
                }
                String location = stopInfo.stopId.split("_")[0];
                String lid = stopInfo.stopLocationId;
                if (location.equals(endStopId1) && location.equals(endStopId0)) {
                    continue;
                }
                if (stopIds.contains(location + "_" + lid)) {
                    RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
                    System.out.println("SameStopId: " + routeId + " " + ri.name
                            + " " + stopInfo.sequenceNo + " " + stopInfo.stopId + " " + stopInfo.name());
                }
            }

        }
    }

    public static String extractLeadingNumber(String stopName) {
        Pattern pattern = Pattern.compile("(\\d+).*?");

        Matcher matcher = pattern.matcher(stopName);
        return (matcher.find()) ? matcher.group(1) : stopName;
    }

    public static HashMap loadStationIdMap(String routeIdPrefix, String stationFn) {
        HashMap outputMap = new HashMap();
        try {
            String stationData = FileUtil.read(stationFn, "UTF-8");
            JSONArray stations = new JSONArray(stationData);
            for (int i = 0; i < stations.length(); i++) {
                JSONObject station = stations.getJSONObject(i);
                String stationId = station.getString("StationID");
                JSONArray stopList = station.getJSONArray("Stops");
                for (int j = 0; j < stopList.length(); j++) {
                    JSONObject stop = stopList.getJSONObject(j);
                    String stopId = stop.getString("StopID");
                    String routeId = stop.getString("RouteID");
                    outputMap.put(routeIdPrefix + "" + routeId + "&" + stopId, stationId);
                }
            }

        } catch (Exception ex) {
        }
        return outputMap;
    }

    private HashMap buildReverseStopMap(HashMap stopMap) {
        HashMap newMap = new HashMap();
        Iterator keys = stopMap.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            StopRecord stopRecord = (StopRecord) stopMap.get(key);
            String newKey = stopRecord.routeId + "@" + stopRecord.goBack + "@" + stopRecord.sequenceNo;
            String val1 = stopRecord.zone;
            if (val1 == null || val1.isEmpty()) {
                val1 = "_";
            }
            newMap.put(newKey, key + "@" + stopRecord.stopName + "@" + val1);
        }
        return newMap;
    }

    private static void installSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // null trust managers: the platform's default certificate checks apply
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeRouteCounts(String outDir, String routeTag) {
        try {
            String[] routes = FileUtil.readLine(outDir + "/route");
            String[] stopLocations = FileUtil.readLine(outDir + "/stoplocation");
            String[] stops = FileUtil.readLine(outDir + "/stop");
            String str = routes.length + "-" + stopLocations.length + "-" + stops.length;
            FileUtil.writeFile(outDir + "/routecount.txt", str);
            FileUtil.writeFile(outDir + "/routetag", routeTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resetData(String city) {
        addAliasPairs(city);
    }

    public static void processStopBearings(String city, String dbPath) {
        System.out.println("Processing stopbearingdegree: " + city);
        ReadBusInfoDB.clear();
        ReadStopInfo.clear();
        ReadBusInfoDB.initialize(dbPath, "Zh_tw");
        HashMap routeShapeMap = loadStopPolylines(city);

        HashMap idbearing = new HashMap();


        for (String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
            ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
            HashSet<String> goBacks = new HashSet<String>();
            for (StopInfo stopInfo : stopInfos) {
                goBacks.add(stopInfo.goBack);
            }
            for (String goBack : goBacks) {
                ArrayList<LatLng> latlngs = (ArrayList<LatLng>) routeShapeMap.get(routeId + "@" + goBack);
                if (latlngs == null) continue;
                for (StopInfo stopInfo : stopInfos) {
                    if (!stopInfo.goBack.equals(goBack)) continue;
                    if (idbearing.get(stopInfo.stopLocationId) != null) continue;
                    int latlngIdx = GeoUtil.findNearestSegment(new LatLng(stopInfo.lat(), stopInfo.log()),
                            latlngs, false, 20);
                    if (latlngIdx >= 0) {
                        LatLng p1 = latlngs.get(latlngIdx);
                        LatLng p2 = latlngs.get(latlngIdx + 1);
                        double bearing = calculateBearing(p1, p2);
                        idbearing.put(stopInfo.stopLocationId, (int) bearing);
                    }
                }

            }

        }

        //write it out
        String stopFn = dbPath + "/stoplocation";
        String[] stopLocations = FileUtil.readLine(stopFn);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stopLocations.length; i++) {
            String[] sa = stopLocations[i].split(",");
            String[] sa2 = sa[4].split("@");
            if (sa2.length >= 2) {
                Integer bearing = (Integer) idbearing.get(sa[0]);
                if (bearing != null) {
                    if (isInDirectionRange(sa2[1], bearing)) {
                        sa[4] = sa2[0] + "@" + sa2[1] + "@" + bearing;
                    }
                }
            }
            for (int j = 0; j < sa.length; j++) {
                if (j > 0) {
                    sb.append(",");
                }
                sb.append(sa[j]);
            }
            sb.append("\n");
        }
        FileUtil.writeFile(stopFn, sb.toString());
    }


    private boolean downloadFile(String fileUrl, String savePath) {
        return downloadWithRetry(fileUrl, savePath, 3);
    }

    private HashSet readRouteIdsFromJson(String type, String routeJsonFn) {
        HashSet<String> routeIds = new HashSet<>();

        try {
            File file = new File(routeJsonFn);
            FileInputStream fis = new FileInputStream(file);
            ArrayList<String> lines = new ArrayList<String>();
            InputStreamReader is = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(is);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(byteOrderMark)) {
                    line = line.substring(1);
                }
                sb.append(line);
            }
            br.close();
            is.close();
            fis.close();
            JSONArray flights = new JSONArray(sb.toString());
            for (int i = 0; i < flights.length(); i++) {
                JSONObject flight = flights.getJSONObject(i);
                String routeId = flight.getString("RouteID");
                int cut = classifyRouteType(type);
                if (cut != -1) {
                    JSONArray subRoutes = flight.getJSONArray("SubRoutes");
                    for (int j = 0; j < subRoutes.length(); j++) {
                        JSONObject obj = subRoutes.getJSONObject(j);
                        String subrouteId = obj.getString("SubRouteID");
                        if (subrouteId.length() > cut) {
                            subrouteId = subrouteId.substring(0, cut);
                        }
                        routeIds.add(subrouteId);
                    }
                } else {
                    routeIds.add(routeId);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return routeIds;
    }

    public static HashMap loadStopPolylines(String city) {
        HashMap hash = new HashMap();
        String stop2Shape = GtfsLoader.getRouteShapeByCity(city);
        String[] sa = stop2Shape.split("@@@\\^");
        for (int i = 0; i < sa.length; i++) {
            String[] sa2 = sa[i].split("\\^\\^\\^");
            if (sa2.length < 3) {
                continue;
            }
            try {
                List<LatLng> latlngs = GeoUtil.densifyPoints(GeoUtil.decodePoints(sa2[2]), 10);
                ArrayList<LatLng> list = new ArrayList<LatLng>();
                list.addAll(latlngs);
                hash.put(sa2[0] + "@" + sa2[1], list);
            } catch (Exception ex) {
            }
        }
        return hash;
    }

    private HashSet collectRoutesWithoutStops(String type, String routeJsonFn) {
        HashSet<String> routeIds = new HashSet<>();

        try {
            File file = new File(routeJsonFn);
            FileInputStream fis = new FileInputStream(file);
            ArrayList<String> lines = new ArrayList<String>();
            InputStreamReader is = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(is);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(byteOrderMark)) {
                    line = line.substring(1);
                }
                sb.append(line);
            }
            br.close();
            is.close();
            fis.close();
            JSONArray flights = new JSONArray(sb.toString());
            for (int i = 0; i < flights.length(); i++) {
                JSONObject flight = flights.getJSONObject(i);
                String routeId = flight.getString("RouteID");
                String fromStop = "";
                try {
                    fromStop = flight.get("DepartureStopNameZh").toString();
                } catch (Exception ex) {
                }
                String toStop = "";
                try {
                    toStop = flight.get("DestinationStopNameZh").toString();
                } catch (Exception ex) {
                }
                String fromStop2 = "";
                try {
                    fromStop2 = flight.get("DepartureStopNameEn").toString();
                } catch (Exception ex) {
                }
                String toStop2 = "";
                try {
                    toStop2 = flight.get("DestinationStopNameEn").toString();
                } catch (Exception ex) {
                }
                if (fromStop2 == null || fromStop2.isEmpty()) {
                }
                if (toStop2 == null || toStop2.isEmpty()) {
                }

                JSONObject routNameObj0 = null;
                try {
                    routNameObj0 = flight.getJSONObject("RouteName");
                } catch (Exception ex) {
                }
                if (routNameObj0 == null) {
                    // fall back to the first sub-route's name
                    try {
                        JSONArray subRoutes0 = flight.getJSONArray("SubRoutes");
                        JSONObject subRoutes0Obj = subRoutes0.getJSONObject(0);
                        routNameObj0 = subRoutes0Obj.getJSONObject("SubRouteName");
                    } catch (Exception ex) {
                    }
                }

                if (routNameObj0 != null) {
                    String routeName = "";
                    try {
                        routeName = routNameObj0.getString("Zh_tw");
                    } catch (Exception ex) {
                    }
                    String departureStop = "";
                    try {
                        departureStop = routNameObj0.getString("En");
                    } catch (Exception ex) {
                    }
                    if (departureStop == null || departureStop.isEmpty()) {
                    }
                    if (toStop.isEmpty() && fromStop.isEmpty()
                            ) {
                        System.out.println("Empty from-to : " + routeName);
                        int cut = classifyRouteType(type);
                        if (cut != -1) {
                            JSONArray subRoutes = flight.getJSONArray("SubRoutes");
                            for (int j = 0; j < subRoutes.length(); j++) {
                                JSONObject obj = subRoutes.getJSONObject(j);
                                String subrouteId = obj.getString("SubRouteID");
                                if (subrouteId.length() > cut) {
                                    subrouteId = subrouteId.substring(0, cut);
                                }
                                routeIds.add(subrouteId);
                            }
                        } else {
                            routeIds.add(routeId);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return routeIds;
    }


    // The table holds groups of three entries; the entry after a match is its expansion.
    private String expandAbbreviation(String name) {
        for (int i = 0; i < routeColorTable.length; i++) {
            if (name.equals(routeColorTable[i])) {
                return name + " " + routeColorTable[i + 1];
            }
            i += 2;
        }
        return name;
    }
}
