/*
 * Collects bike-share station listings and live availability from several remote feeds, and turns
 * them into text the rest of the program reads. Live counts from every source go into the shared
 * static stationStatus map as "rent@@return@@status". parseBikeRecords later adds those values to
 * CSV station rows and returns them as NearbyInfo entries. refreshRealtime limits each city to one
 * download every two minutes. downloadMotcBikes tries a GBFS or open-data feed first and falls
 * back to the availability API. buildStationCsv, exportAllStations and exportTaiwanTripRoutes
 * write the station CSV and a route key list.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class BikeInfoLoader {

    public static final String BOM = "\ufeff";
    private static final String USER_AGENT = "Mozilla/5.0";
    /**
     * City codes in the order refreshRealtime and exportAllStations walk them; each is three
     * letters and prefixes the station ids built from the API.
     */
    public static String[] CITY_CODES = {"tpe", "ntp", "tao", "tch", "tan", "ksn", "hsn", "mia", "pin", "cyi", "cyc", "hsc", "chc", "cta", "yun"};
    /**
     * Cities whose live counts are first tried from an open-data feed; setOpenDataCities replaces
     * this list wholesale.
     */
    public static ArrayList OPEN_DATA_CITIES = new ArrayList<>(Arrays.asList("tpe", "tao", "tch", "ntp"));
    public static HashMap stationStatus = new HashMap<>();
    /**
     * Time of the last successful download per city code, read by the two-minute throttle in
     * refreshRealtime.
     */
    public static HashMap lastCallTimes = new HashMap<>();
    /**
     * Set by the first refresh so stationStatus is cleared once per process rather than on every
     * refresh.
     */
    public static boolean cacheCleared = false;
    /**
     * When true, downloadMotcBikes gets its fallback data from GtfsLoader.downloadServerData
     * instead of the remote API.
     */
    public static boolean useHostSource = false;
    public boolean verbose = false;
    /**
     * Working directory for the ntp zip downloads; parseBikeRecords resets it and may set it from
     * a FOLDER prefix. When empty, the ntp feeds are skipped.
     */
    public String folder = "";
    // Pairs of (alias city code, internal city code)
    public String[] cityAliases = {"cha", "chc",
            "hsq", "hsc",
            "pif", "pin",
            "tnn", "tan",
            "cyq", "cyi",
            "khh", "ksn",
            "ila", "yil",
            "txg", "tch",
            "nwt", "ntp",
            "thb", "int"
    };

    /**
     * Replaces the open-data list with the comma-separated codes, e.g. "tpe,tao" gives [tpe, tao];
     * the list is reset before splitting, so a null argument leaves it empty.
     */
    public static void setOpenDataCities(String cToPass) {
        try {
            OPEN_DATA_CITIES = new ArrayList<>();
            String[] cities = cToPass.split(",");
            for (int i = 0; i < cities.length; i++) {
                OPEN_DATA_CITIES.add(cities[i]);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The API config and token setup come first because the export fetches from
     * ApiConfig.getBaseUrl().
     */
    public static void main(String[] args) {
        ApiConfig.initialize();
        GtfsLoader.setTokenId("owner");
        BikeInfoLoader loader = new BikeInfoLoader();
        loader.exportTaiwanTripRoutes("tmp/taiwantrip.txt");
    }

    /**
     * Turns newline-separated station rows into NearbyInfo entries, and first refreshes live
     * counts for cityList when getStationInfo is set. A row must have exactly six comma fields:
     * id, name, lat, lng, capacity and address, the order buildStationCsv writes. Any other row is
     * skipped.
     */
    public NearbyQueryInfo parseBikeRecords(String records, boolean getStationInfo, ArrayList cityList) {
        ArrayList outputInfoList = new ArrayList<NearbyInfo>();
        try {
            folder = "";
            // Example: "FOLDER/data/xFOLDERrow1\nrow2" yields folder "/data/x" and records
            // "row1\nrow2"; without a second marker, records keeps the whole string and folder
            // stays empty.
            if (records.startsWith("FOLDER")) {
                String[] spl = records.substring("FOLDER".length()).split("FOLDER");
                if (spl.length > 1) {
                    folder = spl[0];
                    records = spl[1];
                }
            }

            // The refresh runs before the rows are read so the stationStatus lookups below see
            // current counts.
            if (getStationInfo) {
                refreshRealtime(cityList);
            }
            // Rows are split on newline only; a trailing carriage return stays inside the last
            // field, the address.
            String[] rows = records.split("\n");
            for (int i = 0; i < rows.length; i++) {
                String[] floats = rows[i].split(",");
                // buildStationCsv strips commas from names and addresses so its rows keep six
                // fields; a row with any other field count is dropped.
                if (floats.length == 6) {
                    double lat = Double.parseDouble(floats[2]);
                    double lng = Double.parseDouble(floats[3]);
                    String title = "bike" + ":" + floats[0];
                    // Subtitle is address@@capacity, plus @@rent@@return@@status when live data
                    // exists, e.g. "-@@20@@5@@15@@1".
                    String subtitle = floats[5] + "@@" + floats[4];
                    // The id already carries the city prefix, which matches the keys the API
                    // download writes.
                    String statusStr = (String) stationStatus.get(floats[0]);
                    if (statusStr != null) {
                        subtitle = subtitle + "@@" + statusStr;
                    }
                    outputInfoList.add(new NearbyInfo(lat, lng, floats[1], "", title, 5.0, subtitle));
                }
            }
            return new NearbyQueryInfo(null, outputInfoList);
        } catch (JSONException je) {
            je.printStackTrace();

        }
        // Reached only after a JSONException; a malformed latitude or longitude throws
        // NumberFormatException, which is not caught here and propagates.
        return null;
    }

    /**
     * Downloads live counts for each CITY_CODES entry that also appears in openDataList, in
     * CITY_CODES order; codes outside CITY_CODES are ignored. lastCallTimes advances only on
     * success, so a failed city is retried on the next call. Exceptions are swallowed, and callers
     * then read whatever stationStatus already holds.
     */
    public void refreshRealtime(ArrayList openDataList) {
        try {
            // After this first clear, entries are never removed; later downloads only overwrite
            // the keys they return.
            if (!cacheCleared) {
                stationStatus.clear(); // Only clear after restart
                cacheCleared = true;
            }
            // Logs the requested list before any throttling, so the log entry does not mean a
            // download happened.
            ReadBusInfoDB.log("Downloading RT Bike: " + openDataList);
            for (int i = 0; i < CITY_CODES.length; i++) {
                if (openDataList.contains(CITY_CODES[i])) {

                    Date lastCalled = (Date) lastCallTimes.get(CITY_CODES[i]);
                    if (lastCalled != null) {
                        long diff = (new Date().getTime()) - lastCalled.getTime();
                        // Example: a call 90 000 ms after the last success is skipped; one at 150
                        // 000 ms proceeds.
                        if (diff < 120 * 1000) { // 2 MINS
                            if (verbose) {
                                System.out.println("Realtime Bike info is too short from last call : " + diff);
                            }
                            continue;
                        }
                    }
                    if (downloadMotcBikes(CITY_CODES[i])) {
                        lastCallTimes.put(CITY_CODES[i], new Date());
                    }
                }
            }

            if (verbose) {
                System.out.println("Totally realtime bikeinfo: " + stationStatus.size());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reads a GBFS station_status feed through the configured URL prefix and stores each station
     * under its raw station_id, with no city prefix. Returns true once the stations array parses,
     * even if single stations fail. Returns false when there is no response or the JSON is
     * unusable.
     */
    public boolean loadLyftStatus() {
        try {
            String statusUrl ;
            statusUrl = ServerConfig.getUrlPrefix(1) + "gbfs.lyft.com/gbfs/2.3/chi/en/station_status.json";

            HttpRequestClient rc = new HttpRequestClient();
            String jsonResult = rc.request(statusUrl, null, "GET", null, false, 5000, 5000, 1);
            if (jsonResult == null) {
                return false;
            }
            JSONArray data = null;
            try {
                JSONObject root = new JSONObject(jsonResult);
                data = root.getJSONObject("data").getJSONArray("stations");
            } catch (Exception e) {

            }
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject stationInfo = data.getJSONObject(i);
                    try {
                        String stationNumber = stationInfo.getString("station_id");
                        String avail_bike = stationInfo.get("num_bikes_available").toString();
                        String avail_docks = stationInfo.get("num_docks_available").toString();
                        try {
                            // When an e-bike count is present, the rent field becomes an HTML
                            // breakdown: 7 bikes with 3 e-bikes gives
                            // "<br>4(General)<br>3(E-Bike)". A missing or non-numeric field keeps
                            // the plain total.
                            String eBike = stationInfo.get("num_ebikes_available").toString();
                            int eBikeNum = Integer.parseInt(avail_bike) - Integer.parseInt(eBike);
                            avail_bike = eBikeNum + "";
                            avail_bike = "<br>" + avail_bike + "(General)<br>" + eBike + "(E-Bike)";
                        } catch (Exception e) {

                        }

                        String t = avail_bike;
                        String r = avail_docks;
                        // Status is always "1" for this feed; no status field is read.
                        String n = "1";
                        stationStatus.put(stationNumber, t + "@@" + r + "@@" + n);
                    } catch (Exception e) {

                    }
                }
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Builds CSV rows for one city from the station endpoint, one line per station:
     * cityCode+StationID, name, lat, lng, capacity and address. Returns "" when the fetch gives
     * null or the JSON does not parse. An error partway through returns the rows built so far.
     */
    public String buildStationCsv(String cityCode) {
        StringBuilder finalCsvBuilder = new StringBuilder();
        try {
            // The converted value forms the city segment of the request path.
            String c = CityCodeResolver.toCityName(cityCode);

            String filterField = "";
            String url = ApiConfig.getBaseUrl() + "/Bike/Station/City/"
                    + c
                    + "?$top=100000&$format=JSON";
            RemoteFetcher rc = new RemoteFetcher();
            String jsonResult = rc.fetch(url, filterField, 1);
            if (jsonResult == null) {
                return "";
            }
            JSONArray a = null;
            try {
                a = new JSONArray(jsonResult);
            } catch (Exception e) {

            }
            if (a != null) {
                System.out.println(c + "..." + a.length());
                // Holds the "lat-lng" strings already used in this city; it is per call, so the
                // same position in two cities is not adjusted.
                HashSet uniqueSet = new HashSet();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject json = a.getJSONObject(i);
                    String no = cityCode + json.getString("StationID");
                    double lat = json.getJSONObject("StationPosition").getDouble("PositionLat");
                    double lng = json.getJSONObject("StationPosition").getDouble("PositionLon");
                    String srcLocation = lat + "-" + lng;
                    // Stations at an identical position are shifted by 0.0001 on both axes; e.g. a
                    // second station at 25.0,121.5 moves to about 25.0001,121.5001.
                    if (uniqueSet.contains(srcLocation)) {
                        lat = lat + 0.0001f;
                        lng = lng + 0.0001f;
                        srcLocation = lat + "-" + lng;
                    }
                    uniqueSet.add(srcLocation);
                    // Unlike address and capacity, a missing name throws into the outer catch,
                    // which ends the loop and returns the rows built so far.
                    String name = json.getJSONObject("StationName").getString("Zh_tw");
                    String address = "";
                    try {
                        address = json.getJSONObject("StationAddress").getString("Zh_tw");
                    } catch (Exception e) {

                    }
                    // A "-" placeholder keeps the address field non-empty in the CSV.
                    if (address.isEmpty()) {
                        address = "-";
                    }
                    String bikeNumber = "-";
                    try {
                        bikeNumber = json.get("BikesCapacity").toString();
                    } catch (Exception e) {

                    }
                    String csvLine = no + "," + name.replace(",", "") + "," + lat + "," + lng + "," + bikeNumber + "," + address.replace(",", "");
                    // The newline goes only between rows, so the result has no trailing newline.
                    if (!finalCsvBuilder.toString().isEmpty()) {
                        finalCsvBuilder.append("\n");
                    }
                    finalCsvBuilder.append(csvLine);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalCsvBuilder.toString();
    }

    /**
     * Joins the station CSV of every city code except cta with newlines and writes it to
     * outputPath. A city that returns "" after the first non-empty one still adds a separator, so
     * the file can contain blank lines. Exceptions are swallowed and no file is written.
     */
    public void exportAllStations(String outputPath) {
        try {
            StringBuilder finalCsvBuilder = new StringBuilder();
            for (int i = 0; i < CITY_CODES.length; i++) {
                if (CITY_CODES[i].equals("cta")) {
                    continue;
                }
                String result = buildStationCsv(CITY_CODES[i]);
                if (!finalCsvBuilder.toString().isEmpty()) {
                    finalCsvBuilder.append("\n");
                }
                finalCsvBuilder.append(result);
            }
            FileUtil.writeFile(outputPath, finalCsvBuilder.toString());
        } catch (Exception e) {

        }
    }

    /**
     * Downloads live counts from a city open-data feed chosen by ocode, which is a city code or
     * its "2.0" variant. Every format is normalized into records with sno, sbi, tot and act. Each
     * record is stored under the first three letters of ocode plus the station number, so "tpe"
     * and "tpe2.0" share the "tpe" prefix. Returns true only when records were parsed.
     */
    public boolean downloadOpenDataBikes(String ocode) {
        try {
            String url;
            // Each URL is ServerConfig.getUrlPrefix(1) followed by the feed host and path.
            if (ocode.equals("tpe2.0")) {
                url = ServerConfig.getUrlPrefix(1) + "tcgbusfs.blob.core.windows.net/dotapp/youbike/v2/youbike_immediate.json";
            } else if (ocode.equals("tpe")) {
                url = ServerConfig.getUrlPrefix(1) + "tcgbusfs.blob.core.windows.net/blobyoubike/YouBikeTP.gz";
            } else if (ocode.equals("ntp")) {
                url = ServerConfig.getUrlPrefix(1) + "data.ntpc.gov.tw/api/datasets/71CD1490-A2DF-4198-BEF1-318479775E8A/csv/zip";
            } else if (ocode.equals("ntp2.0")) {
                url = ServerConfig.getUrlPrefix(1) + "data.ntpc.gov.tw/api/datasets/010E5B15-3823-4B20-B401-B1CF000550C5/csv/zip";
            } else if (ocode.equals("tao")) {
                url = ServerConfig.getUrlPrefix(1) + "data.tycg.gov.tw/opendata/datalist/datasetMeta/download?id=5ca2bfc7-9ace-4719-88ae-4034b9a5a55c&rid=a1b4714b-3b75-4ff8-a8f2-cc377e4eaa0f";
            } else if (ocode.equals("tch2.0")) {
                url = ServerConfig.getUrlPrefix(1) + "datacenter.taichung.gov.tw/swagger/OpenData/9af00e84-473a-4f3d-99be-b875d8e86256";
            } else if (ocode.equals("tch")) {
                url = ServerConfig.getUrlPrefix(1) + "datacenter.taichung.gov.tw/swagger/OpenData/86dfad5c-540c-4479-bb7d-d7439d34eeb1";
            } else if (ocode.equals("tan")) {
                url = ServerConfig.getUrlPrefix(1) + "tbike-data.tainan.gov.tw/Service/StationStatus/csv";
            } else if (ocode.equals("ksn")) {
                url = ServerConfig.getUrlPrefix(1) + "od-oas.kcg.gov.tw/api/service/Get/b4dd9c40-9027-4125-8666-06bef1756092";
            } else if (ocode.equals("pin")) {
                url = ServerConfig.getUrlPrefix(1) + "pbike.pthg.gov.tw/xml/stationlist.aspx";
            } else {
                return false;
            }
            if (verbose) {
                System.out.println("Download " + ocode + " URL: " + url);
            }
            ReadBusInfoDB.log("Download OD Realtime Bike: " + ocode + " -> " + url);
            String jsonStr1 = null;
            // Only tpe goes through RemoteFetcher; the ntp feeds are zip files, and the rest use a
            // plain HttpRequestClient GET.
            if (ocode.equals("tpe")) {
                RemoteFetcher rc = new RemoteFetcher();
                String filterField = "";
                jsonStr1 = rc.fetch(url, filterField, 1);
            } else {
                if (ocode.equals("ntp") || ocode.equals("ntp2.0")) {
                    // Without a folder the ntp feeds are skipped, jsonStr1 stays null and the
                    // method returns false.
                    if (!folder.isEmpty()) {
                        File dir = new File(folder);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        String srcZipPath = folder + "/ntpbike.zip";
                        // The zip is saved into folder and unpacked into folder/tmp. The first
                        // extracted file is read as UTF-8, then tmp is deleted so the next
                        // download starts with an empty directory.
                        ZipUtil.download(url, srcZipPath);
                        String ourDir = folder + "/tmp";
                        ZipUtil.unzip(srcZipPath, ourDir);
                        File outDir = new File(ourDir);
                        File[] files = outDir.listFiles();
                        if (files.length > 0) {
                            File targetFile;
                            try {
                                targetFile = files[0];
                            } catch (Exception e) {
                                return false;
                            }
                            jsonStr1 = FileUtil.read(targetFile.getAbsolutePath(), "UTF-8");
                        }
                        FileUtil.delete(ourDir, true);
                    }
                } else {
                    HttpRequestClient rc = new HttpRequestClient();
                    jsonStr1 = rc.request(url, "", "GET", null, false, 1000, 3000, 1);
                }
            }
            if (jsonStr1 == null) {
                return false;
            }
            JSONArray jsonArray = null;
            // tpe2.0 is a JSON array with its own field names; it is stored directly and returns
            // before the shared loop below.
            if (ocode.equals("tpe2.0")) {
                JSONArray arr = new JSONArray(jsonStr1);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.getJSONObject(i);
                    String sno = jobj.getString("sno");
                    String n = jobj.get("act").toString();
                    String t = jobj.get("available_rent_bikes").toString();
                    String totalStr = jobj.get("total").toString();
                    String r = "0";
                    try {
                        // Return slots are the total minus bikes to rent, e.g. total 30 with 12 to
                        // rent gives 18; a non-numeric value leaves "0".
                        int r2 = Integer.parseInt(totalStr) - Integer.parseInt(t);
                        r = r2 + "";
                    } catch (Exception e) {

                    }
                    stationStatus.put(ocode.substring(0, 3)+sno, t + "@@" + r + "@@" + n);
                }
                return true;
            } else if (ocode.equals("ksn")) {
                // ksn wraps its station array in data.retVal.
                JSONObject jsonObject = new JSONObject(jsonStr1);
                JSONObject retValObject = jsonObject.getJSONObject("data");
                jsonArray = retValObject.getJSONArray("retVal");
            } else {
                if (ocode.equals("tch") || ocode.equals("ksn")) {
                    JSONObject obj = new JSONObject(jsonStr1);
                    jsonArray = obj.getJSONArray("retVal");
                } else {
                    // These feeds give retVal as an object keyed by station, so its values are
                    // gathered into an array.
                    if (ocode.equals("tpe") || ocode.equals("tao")) {
                        JSONObject jsonObject = new JSONObject(jsonStr1);
                        JSONObject retValObject = jsonObject.getJSONObject("retVal");
                        Iterator iter = retValObject.keys();
                        jsonArray = new JSONArray();
                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            JSONObject value = (JSONObject) retValObject.get(key);
                            jsonArray.put(value);
                        }
                    } else {
                        // For the CSV feeds, the header row decides which column holds each field,
                        // so the mapping survives reordered columns.
                        if (ocode.equals("tan") || ocode.equals("ntp") || ocode.equals("ntp2.0")) {
                            String[] rows;
                            String headerRow;
                            try {
                                rows = jsonStr1.split("\n");
                                headerRow = rows[0];
                            } catch (Exception e) {
                                return false;
                            }
                            String[] headers = headerRow.split(",");
                            HashMap indexMap = new HashMap();
                            // ntp headers are quoted and keep their own names. The first header
                            // carries a byte order mark, so it is matched with contains and
                            // renamed to sno.
                            if (ocode.equals("ntp") || ocode.equals("ntp2.0")) {
                                for (int i = 0; i < headers.length; i++) {
                                    headers[i] = headers[i].replace("\"", "");
                                    if (headers[i].contains("\uFEFFsno") || headers[i].equals("tot") || headers[i].equals("sbi") || headers[i].equals("act")) {
                                        if (headers[i].contains("sno")) {
                                            headers[i] = "sno";
                                        }
                                        indexMap.put(headers[i], i);
                                    }
                                }
                            } else {
                                // tan headers are renamed to the shared keys; this feed has no
                                // status column, so act is filled in below.
                                for (int i = 0; i < headers.length; i++) {
                                    if (headers[i].contains("\uFEFFId")) {
                                        indexMap.put("sno", i);
                                    } else if (headers[i].equals("Capacity")) {
                                        indexMap.put("tot", i);
                                    } else if (headers[i].equals("AvaliableBikeCount")) {
                                        indexMap.put("sbi", i);
                                    }
                                }
                            }
                            jsonArray = new JSONArray();
                            for (int i = 1; i < rows.length; i++) {
                                String[] groups;
                                if (ocode.equals("ntp") || ocode.equals("ntp2.0")) {
                                    // ntp rows are split on "," between quotes so commas inside
                                    // quoted values stay intact; the remaining outer quotes are
                                    // stripped per field below.
                                    groups = rows[i].split("\",\"");
                                } else {
                                    groups = rows[i].split(",");
                                }
                                JSONObject jobj = new JSONObject();
                                Set<String> keys = indexMap.keySet();
                                Iterator iter = keys.iterator();
                                while (iter.hasNext()) {
                                    String key = (String) iter.next();
                                    int jindex = (int) indexMap.get(key);
                                    // A row with fewer columns than a mapped index throws here,
                                    // and the feed returns false before any entry is written.
                                    groups[jindex] = groups[jindex].replace("\"", "");
                                    jobj.put(key, groups[jindex]);
                                }
                                // A feed without a status column is treated as active with "1".
                                if (!jobj.has("act")) {
                                    jobj.put("act", "1");
                                }
                                jsonArray.put(jobj);
                            }
                        } else {
                            if (ocode.equals("pin")) {
                                // pin is XML. After conversion, StationNums1 is the count to rent
                                // and StationNums1 plus StationNums2 is the total, so the return
                                // count equals StationNums2: 4 and 6 give tot 10 and return 6.
                                JSONObject jo = XML.toJSONObject(jsonStr1);
                                if (verbose) {
                                    System.out.println(jo);
                                }
                                JSONArray jarr = jo.getJSONObject("BIKEStationData").getJSONObject("BIKEStation").getJSONArray("Station");
                                jsonArray = new JSONArray();
                                for (int i = 0; i < jarr.length(); i++) {
                                    JSONObject n = new JSONObject();
                                    JSONObject jo2 = jarr.getJSONObject(i);
                                    String no = jo2.get("StationID").toString();
                                    String aBike = jo2.get("StationNums1").toString();
                                    String av = jo2.get("StationNums2").toString();
                                    int totalBike = Integer.parseInt(aBike) + Integer.parseInt(av);
                                    n.put("sno", no);
                                    n.put("tot", totalBike);
                                    n.put("sbi", aBike);
                                    n.put("act", "1");
                                    jsonArray.put(n);
                                }
                            } else {
                                return false;
                            }
                        }
                    }
                }
            }
            // Shared tail for every format except tpe2.0; the return count is derived as tot minus
            // sbi.
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    String no = jobj.getString("sno");
                    String n = jobj.get("act").toString();
                    String t = jobj.get("sbi").toString();
                    String totalStr = jobj.get("tot").toString();
                    String r = "0";
                    try {
                        int r2 = Integer.parseInt(totalStr) - Integer.parseInt(t);
                        r = r2 + "";
                    } catch (Exception e) {

                    }
                    stationStatus.put(ocode.substring(0, 3)+no, t + "@@" + r + "@@" + n);

                }
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Refreshes live counts for one city. cta uses the GBFS feed; an open-data city tries its feed
     * first, and tpe and ntp also need their 2.0 feed. Any other city, or any open-data failure,
     * falls through to the availability API, or to the host data when useHostSource is set.
     * Returns true when that response parses as a JSON array.
     */
    public boolean downloadMotcBikes(String cityIn) {
        try {
            if (cityIn.equals("cta")) {
                return loadLyftStatus();
            }
            if (OPEN_DATA_CITIES.contains(cityIn)) {
                boolean okay = downloadOpenDataBikes(cityIn);
                boolean okay2 = true;
                // Both feeds must succeed; if either fails, the API fallback still runs and writes
                // keys of the form cityIn+StationID.
                if ((cityIn.equals("tpe") || cityIn.equals("ntp"))) {
                    okay2 = downloadOpenDataBikes(cityIn + "2.0");
                }
                if (okay && okay2) {
                    if (verbose) {
                        System.out.println("Download opendata realtime bike okay: " + cityIn);
                    }
                    return true;
                }
                ReadBusInfoDB.log("Download OD Bike Failed: " + okay + "," + okay2);
            }
            if (verbose) {
                System.out.println("Downloading form MOTCBike " + cityIn);
            }
            String jsonResult = null;
            String city = CityCodeResolver.toCityName(cityIn);
            if (useHostSource) {
                try {
                    ReadBusInfoDB.log("Download MOTC Bike from Host");
                    jsonResult = GtfsLoader.downloadServerData("bike", cityIn);
                } catch (Exception e) {
                    // A host failure becomes an empty array, so the call still returns true but
                    // adds no entries.
                    jsonResult = "[]";
                }
            } else {
                String filterField = "";
                String url = ApiConfig.getBaseUrl() + "/Bike/Availability/City/"
                        + city
                        + "?$top=100000&$format=JSON";
                RemoteFetcher rc = new RemoteFetcher();
                jsonResult = rc.fetch(url, filterField, 1);
            }
            if (jsonResult == null) {
                return false;
            }
            JSONArray a = null;
            try {
                a = new JSONArray(jsonResult);
            } catch (Exception e) {

            }
            if (a != null) {
                for (int i = 0; i < a.length(); i++) {
                    try {
                        JSONObject json = a.getJSONObject(i);
                        String no = json.getString("StationID");
                        String statusStr = "-";
                        try {
                            statusStr = json.get("ServiceStatus").toString();
                        } catch (Exception e) {

                        }
                        String t = "-";
                        try {
                            t = json.get("AvailableRentBikes").toString();
                        } catch (Exception e) {

                        }
                        String r = "-";
                        try {
                            r = json.get("AvailableReturnBikes").toString();
                        } catch (Exception e) {

                        }
                        // With a rent breakdown, t becomes HTML lines plus "@" and the sum: 3
                        // general and 2 electric give "<br>3(一般)<br>2(電輔)@5". If the detail is
                        // missing, t keeps AvailableRentBikes. If the counts are non-numeric, the
                        // HTML stays without the sum.
                        try {
                            JSONObject avDetail = json.getJSONObject("AvailableRentBikesDetail");
                            String generalBikes = avDetail.get("GeneralBikes").toString();
                            String ebikes = avDetail.get("ElectricBikes").toString();
                            t = "<br>" + generalBikes + "(一般)<br>" + ebikes + "(電輔)";
                            int calT = Integer.parseInt(generalBikes) + Integer.parseInt(ebikes);
                            t = t + "@" + calT;
                        } catch (Exception e) {

                        }
                        String n = statusStr;
                        // The key is the city code plus StationID, the same id form
                        // buildStationCsv writes.
                        stationStatus.put(cityIn + no, t + "@@" + r + "@@" + n);
                    } catch (Exception e) {

                    }
                }
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Fetches the tourism bus route list and maps each route's city code through cityAliases. It
     * then writes the distinct city+route keys to outputPath, one per line, in HashSet iteration
     * order. When BusDataPreparer2.classifyRouteType gives a value other than -1, each sub-route
     * id is cut to at most that length; otherwise RouteID is used whole.
     */
    public void exportTaiwanTripRoutes(String outputPath) {
        try {
            System.out.println("Starting download taiwan trip routes");
            String url = ApiConfig.getBaseUrl() + "/Tourism/Bus/Route/TaiwanTrip?$top=3000&$format=JSON";
            RemoteFetcher rc = new RemoteFetcher();
            String jstr = rc.fetch(url, "", 1);
            HashSet routeSet = new HashSet();

            JSONArray jarr = new JSONArray(jstr);
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jobj = jarr.getJSONObject(i);
                String peopleCityName = null;
                String routeUID = jobj.getString("RouteUID");
                try {
                    peopleCityName = jobj.getString("CityCode").toLowerCase();
                } catch (Exception e) {
                    // Without CityCode, the first three letters of RouteUID are used, lowercased.
                    peopleCityName = routeUID.substring(0, 3).toLowerCase();
                }
                // cityAliases holds pairs, so the loop steps by two and swaps in the partner of
                // the first matching alias; unmatched codes pass through unchanged.
                for (int cc = 0; cc < cityAliases.length; cc += 2) {
                    if (cityAliases[cc].equals(peopleCityName)) {
                        peopleCityName = cityAliases[cc + 1];
                        break;
                    }
                }

                try {
                    jobj.getString("City");

                } catch (Exception e) {

                }

                int route_type = BusDataPreparer2.classifyRouteType(peopleCityName);
                if (route_type != -1) { // get route group

                    JSONArray subroutes = jobj.getJSONArray("SubRoutes");
                    for (int j = 0; j < subroutes.length(); j++) {
                        JSONObject subjobj = subroutes.getJSONObject(j);
                        String subrouteid = subjobj.getString("SubRouteID");
                        // Example: with a value of 5, sub-route 12345678 becomes 12345, so sibling
                        // sub-routes sharing that prefix collapse into one key in routeSet.
                        if (subrouteid.length() > route_type) {
                            subrouteid = subrouteid.substring(0, route_type);
                        }
                        String r = peopleCityName + subrouteid;
                        routeSet.add(r);
                    }
                } else {
                    String subrouteid;
                    String crooteid = jobj.getString("RouteID");
                    subrouteid = crooteid;
                    String r = peopleCityName + subrouteid;
                    routeSet.add(r);
                }
            }
            StringBuilder outputBuilder = new StringBuilder();
            Iterator iter = routeSet.iterator();
            while (iter.hasNext()) {
                String r = (String) iter.next();
                if (!outputBuilder.toString().isEmpty()) {
                    outputBuilder.append("\n");
                }
                outputBuilder.append(r);
            }
            FileUtil.writeFile(outputPath, outputBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

}
