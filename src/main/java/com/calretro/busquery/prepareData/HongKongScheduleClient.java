package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.FtpClient;
import com.calretro.busquery.util.Util;
import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class HongKongScheduleClient {
    private static String dbUser = "busapp_train2";
    private static String dbPassword = "<DB_PASSWORD>";
    private static String dbPort = "3306";
    private static String dbHost = "127.0.0.1";
    private static String dbName = "busapp_bus";

    public static boolean debug = false;

    public static boolean dataDirReady = false;
    public static HashMap stopCache = new HashMap();

    public static boolean downloadEnabled = true;

    public static String[] cityflyerRoutes;

    public HashSet seenRoutes = new HashSet();
    public HashSet seenStops = new HashSet();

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

    public static String uploadBusData(String tempDbFileName) {
        JSONArray ftpServerInfo = FtpClient.getServerList();
        System.out.println(ftpServerInfo);
        String[] domains = new String[ftpServerInfo.length()];
        for (int i = 0; i < ftpServerInfo.length(); i++) {
            JSONObject serverInfo = ftpServerInfo.getJSONObject(i);
            domains[i] = serverInfo.getString("domain") + "/";
        }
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
        String key = tokens[0] + "_" + tokens[1] + "_" + String.format("%03d", (int) Double.parseDouble(tokens[6]));
        return key;
    }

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
        Collections.sort(orderedFileLines, new RouteOrderComparator(this));
        int stopSequence = 1;
        String previousRouteId = "";
        for (String line : orderedFileLines) {
            String[] stopArray = CsvLineParser.parseLine(line);
            String stopId = "hkl" + Integer.parseInt(stopArray[3]);
            String routeId = "hkl" + stopArray[0];
            String stop1 = stopArray[4];
            String stop2 = stopArray[5];
            stopToKey.put(stopId, stop1 + "@" + stop2);
            String sequenceNumber = (Integer.parseInt(stopArray[1]) - 1) + "";
            if (routeId.equals("hkl705") || routeId.equals("hkl706")) {
                sequenceNumber = "0";
            }
            if (!previousRouteId.equals(routeId)) {
                stopSequence = 1;
            }
            stopInfoContent.append(sequenceNumber + "," + stopSequence + "," + routeId + "," + stopId + "_" + sequenceNumber + "," + stopId + "\n");
            if (stopSequence == 1) {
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
            tStopLocationName1 = tStopLocationName1.replace("天恆", "天恒");
            if (tStopLocationName1.contains("田景("))
                tStopLocationName1 = "田景";
            System.out.println(tStopLocationName1);
            if (processedStops.contains(key))
                continue;
            String tStopLocationValue = null;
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
                if (stopInfo.stopId.equals(stopId) && Math.abs(stopInfo.sequenceNo - stopCount) < 4) {
                    return stopInfo;
                }
            }
        }
        return null;
    }

}
