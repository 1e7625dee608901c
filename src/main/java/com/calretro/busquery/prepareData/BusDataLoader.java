/*
 * Loads bus network data and live bus information from web services. It builds route, stop and
 * service JSON for export, fetches live vehicle positions, and turns stop departure feeds into
 * formatted arrival text stored through EstimateTimeInfo. The export methods reset the instance
 * arrays and sets, call the load and add helpers that append to them, and finally place the arrays
 * under "result" in the caller's objects. Live estimates enter through downloadArrivalTimes, which
 * picks an estimate method by source type; each builds a URL, calls a fetch method that reuses any
 * reply under five seconds old from the static caches, then formats the departures and, after
 * fetching, marks the request done in the shared pendingRequests map under lock. Static state such
 * as API keys, aliases, caches and vehicleRouteIds is shared by every instance.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusDataLoader {
    /**
     * Sent as the User-Agent header on every HTTP connection this class opens itself, so the
     * servers see a desktop browser string.
     */
    private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
    public static final String byteOrderMark = "\uFEFF";
    /**
     * Key list that generateApiToken picks from; addApiKeys appends to it and runSelfTest tries
     * each entry once.
     */
    public static String[] apiKeys = {"YOUR_API_KEY"};
    public static boolean debug = false;
    public static boolean useLocalFile = false;
    public static int limit = 50;
    /**
     * Next index generateApiToken uses when rotateApiKeys is on; it wraps to 0 after the last key.
     */
    public static int apiKeyIndex = 0;
    public static boolean rotateApiKeys = false;
    /**
     * Read in pairs by normalizeDestination: each even entry is a destination to match, optionally
     * scoped as service@destination, and the following odd entry is its replacement, so the array
     * needs an even length.
     */
    public static String[] destinationAliases = {"Royal Infirmry", "Royal Infirmary","Kings Buildngs", "Kings Buildings","19@Leith Street", "King's Road", "44@Wallyford", "Whitecraig", "X7@Edinburgh", "West End"};
    public static String dataDirectory = "edbBusData";  //Download route json file to this directory
    /**
     * Time of the last stop-times download per data id; together with cacheData it lets the fetch
     * methods reuse a reply for five seconds.
     */
    static HashMap cacheTimestamps = new HashMap();  //For Edinburgh estimated arrival
    static HashMap cacheData = new HashMap();
    /**
     * The same five-second cache for vehicle lists, keyed "vehicle1" for the all-vehicles feed and
     * "vehicle2" plus the route id for per-route feeds.
     */
    static HashMap fetchTimes=new HashMap();   //For Edinburgh live vehicles
    static HashMap fetchData=new HashMap();
    /**
     * When false, every fetch downloads again instead of reusing the five-second caches.
     */
    static boolean useCache = true;
    /**
     * Filled by both vehicle fetchers whenever a vehicle has a non-empty id.
     */
    static HashMap vehicleRouteIds = new HashMap();   //vehicleID => RoutID

    /**
     * Each entry goes through TextCodec.decode before use and becomes a URL prefix to which a name
     * or id is appended.
     */
    static String[] encodedStrings={
    "ENhitrtrpisg:r/w/utlflehaapdpf.hciowmt/taapiil/wwketbasaiwtreg/vveexhqiecalsedsy_roynz_greoourtfeo.dpnhlpr?prdoeuitaei_oiwdp=u",
    "ENhzttthpysf:x/y/utpfaeyatpjpe.ecboxmi/panpkix/dwxedbzsyiktreh/hswtqozpp_vtqinmxewsz.tpihcpe?esotkotpo_diwdc=r",
    "ENhotztfpwsi:c/a/htrfdejadpjpq.hcnolmj/raqpqin/qwqejbzseittyec/hrroxuftner.kpghopw?vsyeqrdvpincbey_fnsasmxek=l",
    "ENhutxtbptst:e/j/atdfmepayprpp.xcbobmq/uaypoie/owkekbpszipteer/pskedrxvbifccejst.opghvpj",
    "ENhbtwtwphsh:m/g/xltojtnhoiianntaipkix.cclotmd/zdeevplawrttxuhroeoBmooaartdnsx/mwoenbdshivtdeg?usntaobplsy=l"};

    /**
     * These three arrays and the two sets below are created fresh by each export method; the add
     * and load helpers append to them, so calling those helpers before an export fails on the null
     * fields.
     */
    JSONArray routeStops;
    JSONArray stopLocations;
    JSONArray routeServices;
    HashSet routeIds, stopIds;

    /**
     * Shared with the caller; markRequestDone only updates keys already present in it.
     */
    HashMap pendingRequests;   //<Line:Direction,1 or 0> (1 means done, 0 means pending)
    Object lock;       //Object for sync pendingRequests

    /**
     * Reset to false at the start of each fetch call and set true once a reply has been handled,
     * so callers can tell a failed network step from an empty result; the download helpers read it
     * after downloadInThread.
     */
    public boolean downloadSucceeded = false;
    /**
     * Used in the export file names, e.g. AgencyRouteedb.json.
     */
    String operatorCode = "edb";
    HashMap routeMap = new HashMap();
    HashMap stopMap = new HashMap();
    HashMap serviceMap = new HashMap();
    HashSet processedIds = new HashSet();
    HashMap vehicleMap = new HashMap();
    HashMap arrivalMap = new HashMap();
    /**
     * Set by download to the last URL it was asked for.
     */
    public String lastRequestUrl = "";

    /**
     * Formats one byte as two lower-case hex digits. A negative byte is shifted into 0..255 first:
     * -1 becomes 255, giving "ff", while 10 gives "0a".
     */
    public static String toHex(byte ba) {
        String[] hexDigit={"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f"};
        int tmpba=ba;
        if(ba<0) tmpba=256+ba;   //-128~0~127 translate to 128~255 and 0~127
        return hexDigit[tmpba/16]+hexDigit[tmpba%16] ;
    }

    /**
     * Reads the full live vehicle list and turns it into BusLocationInfo entries. With a routeId,
     * only vehicles whose service name equals the route's name and whose destination fits that
     * route are kept, each tagged with routeId; with null, every vehicle is kept and tagged with
     * the route found by findRouteIdByDestination. vehicleDistForLineStop, when given, collects
     * the distinct vehicle ids heading to each next stop. Returns an empty list for an unknown
     * routeId and null when the feed is empty or cannot be read or parsed, which fetchBusData
     * treats as failure.
     */
    public static ArrayList fetchVehicleLocations(String routeId, HashMap vehicleDistForLineStop){
        String url = ServerConfig.getBaseUrl(1)+"tfe-opendata.com/api/v1/vehicle_locations";
        ArrayList vLocations = new ArrayList<BusLocationInfo>();

        try {
            URL obj = null;
            HttpURLConnection con =null;
            StringBuilder result = new StringBuilder();
            JSONArray allVehicles = null;
            boolean bUseCache = false;

            //Reuse the last download if it is less than 5 seconds old
            Date d = (Date) fetchTimes.get("vehicle1");
            // useLocalFile replays a saved vehicle file. Otherwise, a list downloaded less than
            // 5000 ms ago is reused, so a second call 3 s after the first makes no request.
            if (useLocalFile){
                allVehicles = new JSONArray(FileUtil.read("edbvehicle.json", "UTF-8"));
            }else if (useCache && d != null && (new java.util.Date()).getTime() - d.getTime() < 5000){
                ReadBusInfoDB.log("Use Cache: vehicle1");
                allVehicles = (JSONArray) fetchData.get("vehicle1");
                bUseCache = true;
            }

            if (!bUseCache) {
                obj = new URL(url);
                if (BusDataLoader.debug) System.out.println("Downloading " + url);

                con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("accept", "application/json");
                con.setRequestProperty("User-Agent", userAgent);

                // On a non-200 reply result stays empty, so the JSONObject parse below throws
                // JSONException and the method returns null.
                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                    InputStream is = con.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader rd = new BufferedReader(isr);
                    String line;

                    while ((line = rd.readLine()) != null) {
                        result.append(line);
                    }
                    rd.close(); isr.close(); is.close(); isr = null; is = null;
                    if (BusDataLoader.debug) FileUtil.writeFile("edbvehicle.json", result.toString());

                } else {
                    System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }

                con.disconnect(); con = null; obj = null;
                JSONObject jObject = new JSONObject(result.toString());

                allVehicles = jObject.getJSONArray("vehicles");
                // The timestamp and list are stored together so the next call within five seconds
                // reuses them.
                fetchTimes.put("vehicle1", new java.util.Date());
                fetchData.put("vehicle1", allVehicles);
            }

            RouteInfo routeInfo=null;
            String routeName=null;
            // An unknown routeId returns an empty list rather than null, so fetchBusData does not
            // fall back to the other source.
            if (routeId != null) {
                routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
                if (routeInfo == null){
                    return vLocations;
                }
                routeName =routeInfo.name;
            }
            double lat=0, lng=0;
            String vehicleId, dest, lineName;
            int seconds=0;
            Double heading;
            if (allVehicles.length() > 0) {
                    for (int i = 0; i < allVehicles.length(); i++) {
                        // Each vehicle is parsed in its own try; an entry missing any field is
                        // skipped without affecting the rest.
                        try {
                            JSONObject vehicle = allVehicles.getJSONObject(i);
                            vehicleId = vehicle.getString("vehicle_id");
                            lineName = vehicle.getString("service_name");
                            lat = vehicle.getDouble("latitude");
                            lng = vehicle.getDouble("longitude");
                            heading = vehicle.getDouble("heading");
                            String stopId = vehicle.getString("next_stop_id");
                            dest = vehicle.getString("destination");
                            // Aliases are applied before any comparison so that misspelt feed
                            // destinations match the stored ones.
                            dest = normalizeDestination(lineName, dest);

                            String thisRouteId = null;

                            if (routeId != null) {
                                if (!lineName.equals(routeName)) {
                                    continue;
                                }

                                // The destination fits when either lower-cased string contains the
                                // other, e.g. "royal infirmary" fits a stored "Royal Infirmary
                                // (A&E)".
                                if (dest.toLowerCase().contains(routeInfo.destination.toLowerCase()) ||
                                        routeInfo.destination.toLowerCase().toLowerCase().contains(dest.toLowerCase())) {
                                } else {
                                    // Otherwise the vehicle is kept only when findMatchingRouteId,
                                    // given the operator prefix plus the next stop id as the stop
                                    // key, resolves back to this same routeId.
                                    String sameRouteThisDest = findMatchingRouteId(routeId, routeName, dest, routeId.substring(0, 3) + stopId);
                                    if (sameRouteThisDest != null && sameRouteThisDest.equals(routeId)) {
                                        thisRouteId = sameRouteThisDest;
                                    } else {
                                        continue;
                                    }
                                }
                                if (thisRouteId == null) thisRouteId = routeId;
                            }else{     //Look up the route by line name and destination
                                thisRouteId = findRouteIdByDestination(lineName, dest);
                            }

                            // Heading is truncated to an int and passed as text; the seconds
                            // argument stays 0 in this method.
                            int z = heading.intValue();
                            BusLocationInfo busLoc = new BusLocationInfo(vehicleId, lat, lng, seconds, "", (""+z));
                            busLoc.routeId = thisRouteId;
                            vLocations.add(busLoc);

                            // The key is the first three characters of the route id, the next stop
                            // id and direction 0, e.g. "edb" + "36232" + "_0"; the set holds each
                            // vehicle once per stop.
                            if (vehicleDistForLineStop != null) {
                                //Put in a vehicle info hashmap<"line&stop_direction#",distinct#of the vehicle>
                                String endingStation = thisRouteId.substring(0, 3) + stopId + "_" + 0;  //direction=0
                                HashSet distinctNum = (HashSet) vehicleDistForLineStop.get(endingStation);
                                if (distinctNum == null) {
                                    distinctNum = new HashSet();
                                    distinctNum.add(vehicleId);
                                    vehicleDistForLineStop.put(endingStation, distinctNum);
                                } else {
                                    distinctNum.add(vehicleId);
                                }
                            }

                            // Only a route-filtered call records the vehicle's route.
                            if (!vehicleId.isEmpty() && routeId != null) {
                                vehicleRouteIds.put(vehicleId, routeId);
                            }
                        } catch (Exception e) {

                        }
                    }
                    // Reached only when the feed had at least one vehicle; an empty feed falls
                    // through to return null.
                    return vLocations;
            }

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Fills a vehicle map for one route and ending stop through
     * ArrivalTimeDownloader.downloadEDBRouteVehicle, then lets TripTimeCalculator adjust travel
     * times over the route's stops. The map is wrapped under endingStopIndex so
     * adjustAllTravelTimes can read it, and whatever sits under that key afterwards is returned.
     * Any exception returns the empty stopRemainMins map.
     */
    public static HashMap loadRouteStopVehicles(String routeId, String endingStopIndex, HashMap routeEndingStopVehicleDist, ArrayList targetStops){
        HashMap stopRemainMins = new HashMap();

        try{
        ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
        HashMap endingStopVehicles = new HashMap(); //key: routerId_endingStop : value: number of Vehicle(DistinctNum)

        // The request key is routeId@endingStopIndex.
        ArrivalTimeDownloader.downloadEDBRouteVehicle(routeId+"@"+endingStopIndex, endingStopVehicles, targetStops);
        String endingStopStr = "0";
        // The direction used is the part after "_" in the last key iterated, in HashMap order;
        // with no keys it stays "0". A key "x_1" gives "1".
        for (Object k: endingStopVehicles.keySet()){
            endingStopStr = ((String) k).split("_")[1];
        }

        TripTimeCalculator estimator = new TripTimeCalculator();
        HashMap vehiclesByEndingStop = new HashMap();
        vehiclesByEndingStop.put(endingStopIndex, endingStopVehicles);
        estimator.adjustAllTravelTimes(stopInfos, endingStopStr, vehiclesByEndingStop, routeEndingStopVehicleDist);

        return (HashMap) vehiclesByEndingStop.get(endingStopIndex);
    } catch (Exception ex){}

    return stopRemainMins;
    }

    /**
     * Requests one fixed stop once per API key. Rotation is turned on so each call takes the next
     * key in order, and the index of any key whose request failed is printed.
     */
    public static void runSelfTest(){
        BusDataLoader busQuery = new BusDataLoader();
        // debug is static, so this turns on logging for every instance.
        busQuery.debug = true;
        rotateApiKeys = true;

        for (int i=0; i<apiKeys.length; i++){
            System.out.println("Test Key "+i);
            HashMap pendingRequests = new HashMap();
            Object lock = new Object();
            boolean succeed = busQuery.estimateStopArrival("edb62&cta14508&cta2970@Northbound", pendingRequests, lock);
            if (!succeed){
                System.err.println("Error: "+i);
            }
        }
    }

    /**
     * Appends the comma-separated keys after the existing ones, e.g. {"a"} plus "b,c" gives
     * {"a","b","c"}. A null argument throws inside the try and leaves apiKeys unchanged.
     */
    public static void addApiKeys(String keys){
        try {
            String[] additionalKey = keys.split(",");
            String[] allKeys = new String[apiKeys.length+additionalKey.length];
            int k=0;
            for (int i=0; i<apiKeys.length; i++){
                allKeys[k]=apiKeys[i];    k++;
            }
            for (int i=0; i<additionalKey.length; i++){
                allKeys[k]=additionalKey[i];    k++;
            }
            apiKeys = allKeys;

        } catch (Exception ex){}
    }

    public static void main(String[] args) {
        BusDataLoader.filterCityData("citydb3/busedinburgh");
    }

    /**
     * Builds the hourly request token: the chosen key followed by the current London hour as
     * yyyyMMddHH is MD5-hashed and written as 32 lower-case hex digits, so the token changes once
     * an hour. The key is picked at random unless rotateApiKeys is set. Returns null if hashing
     * throws.
     */
    private static String generateApiToken(){
       double len = apiKeys.length;
       // Math.random() is below 1, so n falls in 0..len-1.
       int n=(int) (Math.random()*len) ;
       // With rotation the index walks the keys in order: with 3 keys and apiKeyIndex 2, key 2 is
       // used and the index wraps back to 0.
       if (rotateApiKeys){
           n = apiKeyIndex;
           apiKeyIndex ++;
           if (apiKeyIndex == len) apiKeyIndex = 0;
       }

       // Keeps n inside the array when apiKeyIndex is already past its end.
       if (n>=len) n=0;
        String aKey = apiKeys[n];

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHH");
        Date date = new Date();
        // The hour is taken in London time, so the token is the same for a whole clock hour
        // wherever the program runs.
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        String refreshDate = dateFormat.format(date);

        String token=null;
        try {
            String withDate = aKey + refreshDate;
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(withDate.getBytes());

            StringBuffer hexString = new StringBuffer();
            // Each of the 16 digest bytes becomes two hex digits through toHex.
            for (int i=0;i<digest.length;i++) {
                hexString.append(toHex(digest[i]));
            }
            return hexString.toString();

        } catch (Exception ex){}
        return token;
    }

    /**
     * Decides which route of a line a departure or vehicle with this destination belongs to. Three
     * checks run in order: the given route's destination, then any route with the same name whose
     * destination fits, then the route containing stopScheduleId that reaches a stop named like
     * the destination with the fewest stops remaining. Comparisons drop apostrophes and dots, turn
     * hyphens into spaces, ignore case and accept containment in either direction. Returns null
     * when nothing fits or a lookup throws.
     */
    public static String findMatchingRouteId(String nextRouteId, String nextRouteName, String destination, String stopScheduleId){
        try {
            // An empty destination is contained in every string, so it matches the first route
            // checked.
            String curDest = destination.replace("-", " ");
            boolean bFound=false;

            RouteInfo nextRouteInfo = ReadBusInfoDB.getRouteInfo(nextRouteId);
            if (nextRouteInfo !=null && (nextRouteInfo.destination.toLowerCase().replace("'","").replace(".","").contains(curDest.toLowerCase().replace("'","").replace(".","")) ||
                    curDest.toLowerCase().replace("'","").replace(".","").contains(nextRouteInfo.destination.toLowerCase().replace("'","").replace(".","")))
            ){
                return nextRouteId;
            } else {                                      //check different route of the same route name
                ArrayList rIds = (ArrayList) ReadBusInfoDB.getRouteId(nextRouteName);
                ArrayList possibleStops;
                Iterator routeIDs = rIds.iterator();
                //Check if destination equals
                while(routeIDs.hasNext()){
                    RouteInfo route = ReadBusInfoDB.getRouteInfo((String) routeIDs.next());
                    if (route.destination.replace("'","")
                            .replace(".","").replace("-", " ")
                            .toLowerCase().contains(curDest.toLowerCase().replace("'","").replace(".",""))  ||
                            curDest.toLowerCase().replace("'","").replace(".","").contains(route.destination.replace("'","")
                                    .replace(".","").replace("-", " ").toLowerCase())
                            ){
                        return route.routeId;
                    }
                }
                //Otherwise pick the route that contains the stop and has the fewest stops left after the destination stop
                int minStops = 9999;
                // minStops starts at 9999 so that any real remaining count replaces it.
                String matchRouteId=null;
                int idxAfterHalf=0;
                String cleanDest = curDest.toLowerCase().replace("'","").replace(".","").replace("-", " ");
                Iterator routeIDs2 = rIds.iterator();

                while(routeIDs2.hasNext()){
                    String possibleRouteId = (String) routeIDs2.next();
                    possibleStops = ReadStopInfo.getStopInfoByRouteId(possibleRouteId);
                    bFound=false;
                    Iterator stops = possibleStops.iterator();
                    while (stops.hasNext()){
                        // A route qualifies only if its stop list includes the stop the vehicle or
                        // departure is at.
                        if ( ((StopInfo)stops.next()).stopLocationId.equals(stopScheduleId)){
                            bFound=true;
                            break;
                        }
                    }

                    if (bFound){
                        //Start checking from a quarter into the list
                        idxAfterHalf = -1;
                        // The search starts a quarter of the way in, so a stop near the start that
                        // shares the destination's name is not taken: with 20 stops it begins at
                        // index 5.
                        for (int j=possibleStops.size()/4; j< possibleStops.size();j++){
                            String stopName = ((StopInfo) possibleStops.get(j)).name().toLowerCase().replace("'","")
                                                                           .replace(".", "").replace("-", " ");
                            String last = cleanDest;
                            if (stopName.contains(last) || last.contains(stopName)){
                                idxAfterHalf = j;        //Candidate for the remaining stops
                                break;
                            }
                        }

                        if (idxAfterHalf!=-1){
                            // Fewer remaining stops wins: a match at index 15 of 20 leaves 5 and
                            // beats one at index 10 of 20, which leaves 10; on a tie the earlier
                            // route is kept.
                            int remain = possibleStops.size()-idxAfterHalf;
                            if (remain < minStops){
                                minStops = remain;
                                matchRouteId = possibleRouteId;
                            }
                        }
                    }
                }

                if (matchRouteId != null){
                    return matchRouteId;
                } else return null;
            }

        } catch (Exception ex){}
        return null;
    }

    /**
     * Picks the vehicle source by DownloadEstimateTime.downloadSourceTypeEdinburgh. Type 2 uses
     * the all-vehicles feed, falls back to the per-route feed when that returns null and
     * bRetryEdinburghAnotherSource is set, and turns a remaining null into an empty list; any
     * other type uses the per-route feed directly.
     */
    public static ArrayList fetchBusData(String routeId, HashMap vehicleDistForLineStop){
        if (DownloadEstimateTime.downloadSourceTypeEdinburgh ==2){
            ArrayList arr = fetchVehicleLocations(routeId, vehicleDistForLineStop);
            if (arr == null && DownloadEstimateTime.bRetryEdinburghAnotherSource == true){
                arr = fetchRouteVehiclesByRoute(routeId, vehicleDistForLineStop);
            }
            if (arr == null){
                arr = new ArrayList();
            }
            return arr;
        } else {
            return fetchRouteVehiclesByRoute(routeId, vehicleDistForLineStop);
        }
    }

    //Fetch the live vehicles of one route
    public static ArrayList fetchRouteVehiclesByRoute(String routeId, HashMap vehicleDistForLineStop){
        // Fetches the live vehicles of one route and tags every one with routeId. A null route
        // returns an empty list without any request.
        if (routeId == null) return new ArrayList();

        // Route ids start with a three-character operator code; the rest is the line part.
        String operator = routeId.substring(0,3);
        String lineMnemo = routeId.substring(3);
        RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
        // routeInfo must exist: a null lookup throws here, outside any try, to the caller.
        String lineName = routeInfo.name;
        ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);

        String pathParam = "";

        try{
            // Endpoint stop ids drop their three-character prefix and the "_direction" suffix,
            // e.g. "edb36232_0" becomes "36232", before mapping through londonLaptIdStopId.
            String mnemoStart = ((StopInfo) stopInfos.get(0)).stopId.substring(3).split("_")[0];
            String mnemoEnd = ((StopInfo) stopInfos.get(stopInfos.size()-1)).stopId.substring(3).split("_")[0];
            String startLoc = (String) ReadBusInfoDB.londonLaptIdStopId.get(mnemoStart);
            String endLoc = (String) ReadBusInfoDB.londonLaptIdStopId.get(mnemoEnd);
            // If either endpoint has no mapped id the route is not queried and an empty list is
            // returned.
            if (startLoc == null || endLoc == null) return new ArrayList();
            // The path is name:start-end, e.g. "26:A-B"; if the stop list is empty the exception
            // is swallowed and pathParam stays empty.
            pathParam = routeInfo.name+":"+startLoc+"-"+endLoc;
        } catch (Exception ex){ }

        String url = TextCodec.decode(BusDataLoader.encodedStrings[0])+pathParam;
        ArrayList vLocations = new ArrayList<BusLocationInfo>();

        try {
            URL obj = null;
            HttpURLConnection con =null;
            StringBuilder result = new StringBuilder();
            JSONArray vehicles = null;
            boolean bUseCache = false;

            //Reuse the last download if it is less than 5 seconds old
            Date d = (Date) fetchTimes.get("vehicle2"+routeId);
            // The cache key includes the route id, so each route's list is held separately for
            // five seconds.
            if (useLocalFile){
                vehicles = new JSONArray(FileUtil.read("edbvehicle.json", "UTF-8"));
            }else if (useCache && d != null && (new java.util.Date()).getTime() - d.getTime() < 5000){
                ReadBusInfoDB.log("Use Cache: vehicle2");
                vehicles = (JSONArray) fetchData.get("vehicle2"+routeId);
                bUseCache = true;
            }

            if (!bUseCache) {
                obj = new URL(url);
                if (BusDataLoader.debug) System.out.println("Downloading " + url);

                con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("accept", "application/json");
                con.setRequestProperty("User-Agent", userAgent);

                int responseCode = con.getResponseCode();
                // A non-200 reply leaves result empty; the parse below then throws JSONException,
                // which is printed, and an empty list is returned.
                if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                    InputStream is = con.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader rd = new BufferedReader(isr);
                    String line;

                    while ((line = rd.readLine()) != null) {
                        result.append(line);
                    }
                    rd.close(); isr.close(); is.close();
                    if (BusDataLoader.debug) FileUtil.writeFile("edbvehicle.json", result.toString());

                } else {
                    System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }

                con.disconnect(); obj = null;
                JSONObject jObject = new JSONObject(result.toString());
                vehicles = jObject.getJSONArray("vehicles");
                fetchTimes.put("vehicle2"+routeId, new java.util.Date());
                fetchData.put("vehicle2"+routeId, vehicles);
            }

            String lineStopKey="";
            double lat=0, lng=0;
            String vID, dest, lineNm;
            Double heading;

            // Every vehicle in the reply is tagged with routeId without checking its service name
            // or destination.
            if (vehicles.length() > 0) {
                for (int i = 0; i < vehicles.length(); i++) {
                    try {
                        JSONObject vehicle = vehicles.getJSONObject(i);
                        vID = vehicle.getString("vehicle_id");
                        lineNm = vehicle.getString("service_name");
                        lat = vehicle.getDouble("latitude");
                        lng = vehicle.getDouble("longitude");
                        heading = vehicle.getDouble("heading");
                        String stopLoc = vehicle.getString("next_stop_id");
                        dest = vehicle.getString("destination");
                        int z = heading.intValue();
                        BusLocationInfo busLoc = new BusLocationInfo(vID, lat, lng, 0, "", (""+z));
                        busLoc.routeId = routeId;
                        vLocations.add(busLoc);

                        // Same stop key form as in fetchVehicleLocations: operator prefix, next
                        // stop id and "_0".
                        lineStopKey = routeId.substring(0,3)+stopLoc+"_"+0;

                        if (vehicleDistForLineStop != null) {
                            //Put in a vehicle info hashmap<"line&stop_direction#",distinct#of the vehicle>
                            HashSet distNum = (HashSet) vehicleDistForLineStop.get(lineStopKey);
                            if (distNum == null) {
                                distNum = new HashSet();
                                distNum.add(vID);
                                vehicleDistForLineStop.put(lineStopKey, distNum);
                            } else {
                                distNum.add(vID);
                            }
                        }

                        if (!vID.isEmpty()) {
                            vehicleRouteIds.put(vID, routeId);
                        }
                    } catch (Exception ex) {

                    }
                }
            }

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Unlike fetchVehicleLocations this does not return null; failures give an empty list.
        return vLocations;
    }

    /**
     * Runs a VehicleFetchTask on a one-thread pool and waits for it with get, so the caller still
     * blocks until it finishes. Any exception from the task or the wait is printed and an empty
     * list is returned; the pool is shut down either way.
     */
    public static ArrayList fetchVehiclesAsync(String routeId, HashMap vehicleDistForLineStop){
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future result = executor.submit(new VehicleFetchTask(routeId, vehicleDistForLineStop));

        ArrayList vResult = new ArrayList();
        try {
            vResult = (ArrayList) result.get();
        }  catch (Exception ex) {
            ex.printStackTrace();
        }
        executor.shutdown();
        return vResult;
    }

    /**
     * Routes an arrival request to the estimate method for the configured source: 0 uses the
     * getBusTimes request, 1 the mapped-stop request, and 2 the live-times request with a retry
     * through the mapped-stop request when bRetryEdinburghAnotherSource is set. Any other source
     * value returns false without a request. A new instance is used per call, so its
     * pendingRequests and lock fields are not shared between calls.
     */
    public static boolean downloadArrivalTimes(String routeStopDirection, HashMap pendingRequests, Object lock){
        BusDataLoader busQuery = new BusDataLoader();
        boolean succeed=false;

        if (DownloadEstimateTime.downloadSourceTypeEdinburgh ==0){
            succeed = busQuery.estimateStopArrival(routeStopDirection, pendingRequests, lock);
        }
        else if (DownloadEstimateTime.downloadSourceTypeEdinburgh ==1){
            succeed =  busQuery.estimateStopArrivalByLaptId(routeStopDirection, pendingRequests, lock);
        } else if (DownloadEstimateTime.downloadSourceTypeEdinburgh ==2){   //Try another source if failed
            succeed = busQuery.estimateBusArrival(routeStopDirection, pendingRequests, lock);
            if (!succeed && DownloadEstimateTime.bRetryEdinburghAnotherSource){
                succeed = busQuery.estimateStopArrivalByLaptId(routeStopDirection, pendingRequests, lock);
            }
        }
        return succeed;
    }

    /**
     * Replaces the alias pairs with the comma-separated list, which must alternate destination and
     * replacement, e.g. "A,B,C,D" maps A to B and C to D. A null string leaves the current
     * aliases.
     */
    public static void setDestinationAliases(String aliasesStr){
        try{
            destinationAliases = aliasesStr.split(",");
        } catch (Exception ex){}
    }

    /**
     * Copies a subset of the citydb/busedinburgh database into citySubDir. Route lines containing
     * "lothian" or "nightbus" are kept and their fourth CSV field collected; stops are kept when
     * their third field is one of those route codes, collecting their fifth field; stop locations
     * are kept when their first field is a collected stop id. idmap and operateweekday are copied
     * whole. Any exception stops the copy silently, possibly after some files are written.
     */
    public static void filterCityData(String citySubDir){
        try {
            String[] routes = FileUtil.readLine("citydb/busedinburgh" + "/route");
            File dbDir = new File("citydb/busedinburgh");
            if (!dbDir.exists()) dbDir.mkdir();

            StringBuilder strBld = new StringBuilder();
            HashSet routeCodes = new HashSet();
            for (int i=0; i<routes.length; i++){
                if (routes[i].contains("lothian") || routes[i].contains("nightbus")){
                    // Lines are joined with newlines and no trailing newline.
                    if (!strBld.toString().isEmpty()) strBld.append("\n");
                    strBld.append(routes[i]);
                    routeCodes.add(CsvLineParser.parseLine(routes[i])[3]);
                }
            }

            FileUtil.writeFile(citySubDir+"/route", strBld.toString());

            String[] stops = FileUtil.readLine(("citydb/busedinburgh"+"/stop"));
            strBld = new StringBuilder();
            HashSet stopIds = new HashSet();

            for (int i=0; i<stops.length; i++){
                String[] fields = CsvLineParser.parseLine(stops[i]);
                if (routeCodes.contains(fields[2])){
                    if (!strBld.toString().isEmpty()) strBld.append("\n");
                    strBld.append(stops[i]);
                    stopIds.add(fields[4]);
                }
            }

            FileUtil.writeFile(citySubDir+"/stop", strBld.toString());
            strBld = new StringBuilder();

            String[] stopLocations = FileUtil.readLine(("citydb/busedinburgh"+"/stoplocation"));
            for (int i=0; i<stopLocations.length;i++){
                String[] fields = CsvLineParser.parseLine(stopLocations[i]);
                if (stopIds.contains(fields[0])){
                    if (!strBld.toString().isEmpty()) strBld.append("\n");
                    strBld.append(stopLocations[i]);
                }
            }

            FileUtil.writeFile(citySubDir+"/stoplocation", strBld.toString());

            String idmaps = FileUtil.read("citydb/busedinburgh"+"/idmap", "UTF-8");
            FileUtil.writeFile(citySubDir+"/idmap", idmaps);

            String weekday = FileUtil.read("citydb/busedinburgh"+"/operateweekday", "UTF-8");
            FileUtil.writeFile(citySubDir+"/operateweekday", weekday);

            } catch (Exception ex){
        }
    }

    //Replace a destination by its alias; an alias entry may be limited to one service as "service@destination"
    public static String normalizeDestination(String serviceName, String dest){
        // Returns the replacement for dest from destinationAliases, compared without case, or dest
        // unchanged when no pair matches. An entry "service@destination" applies only when
        // serviceName equals the part before "@", including case. With the default list, service
        // "19" and destination "leith street" give "King's Road", while "royal infirmry" on any
        // service gives "Royal Infirmary". The first matching pair wins.
        for (int i=0; i<destinationAliases.length;i+=2){
            String matchDest = destinationAliases[i];
            if (matchDest.contains("@")){
                String[] serviceNameDest = matchDest.split("@");
                if (serviceNameDest[0].equals(serviceName)){
                    matchDest = serviceNameDest[1];
                } else {continue;}
            }
            if (matchDest.toLowerCase().equals(dest.toLowerCase())){
                return destinationAliases[i+1];
            }
        }
        return dest;
    }

    //Return the first route Id whose name and destination match
    public static String findRouteIdByDestination(String routName, String dest){
        // Scans ReadBusInfoDB.allRouteIdList in order and returns the first route whose name
        // equals routName and whose destination contains, or is contained in, the lower-cased
        // dest. Only dest is lower-cased; the stored destination is compared as stored. Returns
        // null when none fits or a lookup throws.
        try{
            String newDest = dest.toLowerCase();
            Iterator it = ReadBusInfoDB.allRouteIdList.iterator();
            RouteInfo info;

            while(it.hasNext()){
                info = ReadBusInfoDB.getRouteInfo((String)it.next());
                if (info.name.equals(routName) && (info.destination.contains(newDest) || newDest.contains(info.destination) )){
                    return info.routeId;
                }
            }
        } catch(Exception ex){}

        return null;
    }

    /**
     * Appends one routeStops entry per stop of a route in the given direction and adds unseen
     * stops to stopLocations, using each stop's "sms" code as the stop id and recording that code
     * against "id" in stopLocIdStopId. Stops lacking either field are logged and skipped without
     * using up a sequence number, so seqNo runs 1, 2, 3 over the kept stops. Returns the name of
     * the first kept stop, used as the route's departure, or "" when none is kept.
     */
    public String addRouteStops(String routeId, int goBack, JSONArray stops, HashMap stopLocIdStopId){
        String startLocIdStr="";
        try {
            int pos=0;
            String en, stopId=null, lat, lng, y;
            String stopLocId, stationId;

            for (int j = 0; j < stops.length(); j++) {
                JSONObject stopInfo = stops.getJSONObject(j);
                en = stopInfo.getString("name").replace(",","");
                lat = stopInfo.get("latitude").toString();
                lng = stopInfo.get("longitude").toString();

                try{   //stop may not be in any route
                    stopId = stopInfo.getString("sms");  //stop code on stop
                    y=stopInfo.getString("id");
                    stopLocIdStopId.put(stopId, y);

                    pos++;
                    if (pos==1)  startLocIdStr = en;
                } catch (Exception ex){
                    System.err.println("No stopid in route:"+routeId+" "+en);
                    continue;
                }

                // stationId is the stop id plus "_" and the direction, e.g. "12345_0".
                stationId=stopId+"_"+goBack;
                stopLocId = stopId;
                JSONObject retVal = new JSONObject();
                retVal.put("goBack", goBack);retVal.put("seqNo", pos);retVal.put("routeId", routeId);
                retVal.put("stationNameZh", en);retVal.put("stationId", stationId);retVal.put("longitude", lng);
                retVal.put("latitude", lat);retVal.put("stopLocationId", stopLocId);retVal.put("stationEn", en);
                this.routeStops.put(retVal);

                // stopIds keeps each stop location written once even when many routes pass it.
                if (!this.stopIds.contains(stopId)) {
                    JSONObject stopLoc = new JSONObject();
                    stopLoc.put("id", stopId); stopLoc.put("lon", lng); stopLoc.put("lat", lat);
                    stopLoc.put("name", en); stopLoc.put("english", en);
                    this.stopLocations.put(stopLoc);
                    this.stopIds.add(stopId);
                }
            }

        } catch (Exception ex){ ex.printStackTrace();}

        return startLocIdStr;
    }

    /**
     * Downloads the stop list to filePath, then maps each stop_id to a StopLocation, with the name
     * used for all three name fields, and records stop_id to atco_code in stopLocIdStopId. Returns
     * null when the download fails, and the stops parsed so far when reading or parsing throws.
     */
    public HashMap loadStopLocations(String serviceUrl, String filePath, HashMap stopLocIdStopId){
        HashMap stopLocations = new HashMap();
        StopLocation loc=null;

        try {
            downloadInThread(serviceUrl, filePath);
            // downloadInThread blocks until the download thread ends; success is read from
            // downloadSucceeded, not from its return value.
            if (!this.downloadSucceeded) return null;
            String jsonStr = FileUtil.read(filePath, "UTF-8");
            JSONObject jObj = new JSONObject(jsonStr);
            JSONArray allSchedules = jObj.getJSONArray("stops");

            String name, stopCode, stopId; double lat, lng;
            for (int j = 0; j < allSchedules.length(); j++) {
                JSONObject stopInfo = allSchedules.getJSONObject(j);
                stopCode = stopInfo.get("atco_code").toString();
                stopId = stopInfo.get("stop_id").toString();
                name = stopInfo.getString("name").replace(",","");
                lat = stopInfo.getDouble("latitude");
                lng = stopInfo.getDouble("longitude");

                loc = new StopLocation(  stopId, name, name,name, lat, lng);
                stopLocations.put(stopId, loc);
                stopLocIdStopId.put(stopId, stopCode);
            }
            return stopLocations;

        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return stopLocations;
    }

    /**
     * Turns the downloaded service list into routeServices, routeStops and stopLocations entries.
     * For each route the departure is worked out: with exactly two routes each departs from the
     * other's destination; otherwise route patterns are fetched and destination plus first stop
     * code maps to origin, falling back to the first stop's name. Stops absent from stopLocations
     * trigger one pattern fetch per service before being skipped. Route ids are name_0, name_1 in
     * feed order. The returned map stays empty, and a failure anywhere ends the whole loop through
     * the outer catch.
     */
    public HashMap loadServices(String serviceUrl, String filePath, HashMap stopLocations, HashMap serviceColors, HashMap stopLocIdStopId){
        HashMap services = new HashMap();

        try {
            downloadInThread(serviceUrl, filePath);
            if (!this.downloadSucceeded) return null;
            String jsonStr = FileUtil.read(filePath, "UTF-8");
            JSONObject jObj = new JSONObject(jsonStr);
            JSONArray allServices = jObj.getJSONArray("services");

            HashSet receivedRouteDetails=new HashSet();

            for (int j = 0; j < allServices.length(); j++) {
                JSONObject service = allServices.getJSONObject(j);
                String name = service.getString("name");
                String strretArray = service.getString("description");
                String operator = service.getString("service_type").replace(",","");

                // The lazy pattern removes each run up to a colon, so everything up to the last
                // colon goes: "Service X: Alpha - Beta" leaves " Alpha - Beta", giving origin
                // "Alpha" and destination "Beta".
                String tmp = strretArray.replaceAll("(.*?:)","");
                String origin, destination;
                // Without a hyphen both ends take the whole text; with several hyphens only the
                // first two parts are used.
                if (!tmp.contains("-")) {
                    System.err.println("LongName not contain dest/dept: "+tmp);
                    origin=destination=tmp;
                } else {
                    origin = tmp.split("-")[0].trim();
                    destination = tmp.split("-")[1].trim();
                }

                JSONArray routes = service.getJSONArray("routes");
                HashMap destDeptMap = new HashMap();

                // Any count other than two needs the pattern detail to find departures; if
                // fetchRoutePattern returns null the next call throws and the outer catch ends the
                // whole load.
                if (routes.length()!=2){
                    JSONObject routeDetails = fetchRoutePattern(name);
                    collectStopLocations(routeDetails, stopLocations, stopLocIdStopId);

                    receivedRouteDetails.add(name);
                    JSONArray arrRouteDestDept = routeDetails.getJSONArray("patterns");

                    for (int i = 0; i < arrRouteDestDept.length(); i++) {
                       JSONObject routeObj = arrRouteDestDept.getJSONObject(i);
                       String patternOrigin = routeObj.getString("origin");
                       String patternDest = routeObj.getString("destination");
                       JSONArray stopsArray = routeObj.getJSONArray("stops");
                       // The first stop code tells apart patterns sharing a destination, e.g. two
                       // patterns to Beta that start at different stops.
                       String tiploc = stopsArray.getJSONObject(0).get("stopCode").toString();

                       destDeptMap.put(patternDest+tiploc, patternOrigin);      //destination+first stop code => origin
                    }
                    System.out.println("DestMap: "+destDeptMap);
                }

                if (routes.length() == 2){
                    String dest1="",dest2="";
                    // With two routes, each direction departs from the other one's destination:
                    // routes to A and B give A departing from B and B departing from A.
                    for (int i = 0; i < routes.length(); i++) {  //each direction departs from the other one's destination
                        JSONObject tmpRouteObj = routes.getJSONObject(i);
                        if (i==0) dest1 = tmpRouteObj.getString("destination");
                        else dest2 = tmpRouteObj.getString("destination");
                    }
                    destDeptMap.put(dest1, dest2);
                    destDeptMap.put(dest2, dest1);
                }

                int curRouteId = 0;      //name_0, name_1...for multiple route patterns of the same service
                for (int i = 0; i < routes.length(); i++) {
                    JSONObject routeObj = routes.getJSONObject(i);
                    String routeDest = routeObj.getString("destination");
                    String routeDept;

                    if (routes.length()==2){
                        routeDept = (String) destDeptMap.get(routeDest);
                        if (routeDept == null){
                            if (routeDest.startsWith(destination) || destination.startsWith(routeDest)){
                                routeDept = origin;
                            } else if (routeDest.startsWith(origin) || origin.startsWith(routeDest)){
                                routeDept = destination;
                            } else {
                                routeDept="";
                            }
                        }
                    } else {routeDept = "";}

                    JSONArray stopCodes = routeObj.getJSONArray("stops");
                    // seqNo counts only stops that are written, starting at 1.
                    String routeId = name+"_"+curRouteId;
                    int pos = 1;

                    for (int k = 0; k < stopCodes.length(); k++) {
                        String stopId = stopCodes.getString(k);
                        StopLocation stopLoc = (StopLocation) stopLocations.get(stopId);

                        // A stop missing from the stop list triggers one pattern fetch per
                        // service, tracked in receivedRouteDetails; if it is still missing it is
                        // logged and skipped.
                        if (stopLoc== null){
                            if (!receivedRouteDetails.contains(name)){
                                collectStopLocations(fetchRoutePattern(name), stopLocations, stopLocIdStopId);
                                receivedRouteDetails.add(name);
                                stopLoc= (StopLocation) stopLocations.get(stopId);
                            }
                            if (stopLoc== null){
                                System.err.println("Can't find stoplocation: "+stopId);
                                continue;
                            }
                        }

                        // Only checked at k == 0, so when the first stop is skipped the departure
                        // stays empty.
                        if (routeDept.isEmpty() && k == 0){      //Take the departure from the pattern map or the first stop name
                            routeDept = (String) destDeptMap.get(routeDest+stopId);
                            if (routeDept == null) {
                                // The fallback departure is the stop name up to the first "(",
                                // e.g. "Main St (Stop A)" becomes "Main St "; it is cleared when
                                // it equals the destination.
                                routeDept = stopLoc.name.replaceAll("(.*?)\\(.*","$1");
                                if (routeDest.equals(routeDept)) routeDept = "";
                            }
                        }

                        JSONObject retVal = new JSONObject();
                        retVal.put("goBack", 0);retVal.put("seqNo", pos);retVal.put("routeId", routeId);
                        retVal.put("stationNameZh", stopLoc.name);retVal.put("stationId", stopId+"_"+0);retVal.put("longitude", stopLoc.lon);
                        retVal.put("latitude", stopLoc.lat);retVal.put("stopLocationId", stopId);retVal.put("stationEn", stopLoc.name);
                        this.routeStops.put(retVal);

                        if (!this.stopIds.contains(stopId)) {
                            JSONObject stopLoc2 = new JSONObject();
                            stopLoc2.put("id", stopId); stopLoc2.put("lon", stopLoc.lon); stopLoc2.put("lat", stopLoc.lat);
                            stopLoc2.put("name", stopLoc.name); stopLoc2.put("english", stopLoc.name);
                            this.stopLocations.put(stopLoc2);
                            this.stopIds.add(stopId);
                        }
                        pos++;
                    }

                    curRouteId +=1;
                    // serviceColors values are textColor@@baseColor; only the base colour is
                    // carried into the name, giving e.g. "26@@C##T" for name 26, base colour C and
                    // service type T.
                    String opInfo = (String)serviceColors.get(name);

                    String op="";
                    if (opInfo !=null) {String textColor = "@@"+opInfo.split("@@")[0]; op="@@"+opInfo.split("@@")[1];}

                    JSONObject retVal2 = new JSONObject();
                    retVal2.put("routeId", routeId); retVal2.put("name", name+op+"##"+operator);retVal2.put("departure", routeDept);
                    // The destination keeps the service description after "@@".
                    retVal2.put("destination", routeDest+"@@"+tmp); retVal2.put("english", name+op+"##"+operator);

                    retVal2.put("departureen", routeDept); retVal2.put("destinationen", routeDest);
                    this.routeServices.put(retVal2);
                }
            }

            return services;

        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return services;
    }

    public HashMap mapRouteRefs(JSONArray firstlevelObj, HashMap serviceNames){
        if (firstlevelObj==null) return serviceNames;

        try {
            for (int i = 0; i < firstlevelObj.length(); i++) {
                String ref = firstlevelObj.getJSONObject(i).getString("ref");
                String mnemo = firstlevelObj.getJSONObject(i).getString("mnemo");
                String name = firstlevelObj.getJSONObject(i).getString("name");
                if (serviceNames.get(ref) == null){
                    serviceNames.put(ref, (mnemo+"@@"+name));
                } else{
                    System.err.println("Duplicate RouteID:"+ref);
                }
            }
        }  catch (Exception ex) {
            ex.printStackTrace();
        }

        if (debug) System.out.println(serviceNames);
        return serviceNames;
    }

    //Store the arrival time of a stop in stationIdWaitTime (0 when none is found)
    public void recordStopArrivalTime(String routeLineId, String stopId,  HashMap stationIdWaitTime, String query){
        // Runs a StopArrivalTask for one stop on a one-thread pool and waits for its result. The
        // task receives routeLineId&stopCode&stopId&query, where stopCode is stopId before "_";
        // route R, stop "123_0" and query q give "R&123&123_0&q". A negative result is stored as
        // 0; a failed task stores nothing for that stop.
        String routelineIdStopId = routeLineId + "&"+stopId.split("_")[0]+"&"+stopId+"&"+query;

        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future result = executor.submit(new StopArrivalTask(this, routelineIdStopId, stopId));

        try {
            int arrivalTime = (Integer) result.get();
            if (arrivalTime < 0) {
                if (BusDataLoader.debug) System.out.println("Cant find stopidarrivaltime for " + stopId);
                arrivalTime = 0;
            }
            stationIdWaitTime.put(stopId, arrivalTime);
        } catch (Exception e){
            e.printStackTrace();
        }

        executor.shutdown();
    }

    /**
     * Fetches each service's detail in SortedKeyComparator order and writes its sub-routes into
     * routeServices and routeIds and, through addRouteStops, into routeStops and stopLocations.
     * The service name is the map value up to "@@" with commas removed.
     */
    public void loadStopTimetables(HashMap service, String filePath, HashMap stopLocIdStopId) {
        Iterator services;
        try {
            ArrayList serviceList = new ArrayList();
            serviceList.addAll(service.keySet());
            Collections.sort(serviceList, new SortedKeyComparator(this));
            services = serviceList.iterator();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        try {
            while (services.hasNext()) {
                String strServiceName = ((String) service.get((String) services.next())).replace(",", "").trim().split("@@")[0];
                // Each service detail is saved to the same filePath, so the file ends up holding
                // the last one fetched.
                JSONObject jObject = this.fetchJsonObject(TextCodec.decode(encodedStrings[2]) + strServiceName, filePath);

                String description;
                String color;
                JSONArray subServices;
                // A service missing description, text_color, color or routes, or whose download
                // failed and left jObject null, is skipped.
                try {
                    description = jObject.getString("description");
                    jObject.getString("text_color");
                    color = jObject.getString("color");
                    subServices = jObject.getJSONArray("routes");
                } catch (Exception ex) {
                    continue;
                }

                for (int i = 0; i < subServices.length(); ++i) {
                    try {
                        JSONObject subService = subServices.getJSONObject(i);
                        // Colons in route ids become "!", e.g. "a:b" becomes "a!b", matching the
                        // "!" split used in fetchArrivalBusTimes.
                        String routeId = subService.getString("id").replace(":", "!");
                        String destination = subService.getString("destination");
                        // The first kept stop's name becomes the departure.
                        String departure = this.addRouteStops(routeId, 0, subService.getJSONArray("stops"), stopLocIdStopId);
                        JSONObject retVal = new JSONObject();
                        retVal.put("routeId", routeId);
                        retVal.put("name", strServiceName + "@@" + color);
                        retVal.put("departure", departure);
                        retVal.put("destination", destination + "@@" + description);
                        retVal.put("english", strServiceName + "@@" + color);
                        retVal.put("departureen", departure);
                        retVal.put("destinationen", destination);
                        this.routeServices.put(retVal);
                        this.routeIds.add(routeId);
                    } catch (Exception ex) {
                        // A failing sub-route abandons that service's remaining sub-routes but not
                        // later services.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Add all stop information in the provided stop pattern in the hashmaps
    public void collectStopLocations(JSONObject patternObj, HashMap stopLocations, HashMap stopLocIdStopId) {
        // Walks every stop of every pattern and adds its stopCode to both maps: a StopLocation
        // built from name and coordinate, and the stop's id in stopLocIdStopId. The first
        // occurrence of a code wins. A null patternObj or a missing field throws to the caller.
        JSONArray arrRouteDestDept = patternObj.getJSONArray("patterns");
        JSONObject stopInfo = null;

        for (int i = 0; i < arrRouteDestDept.length(); ++i) {
            JSONObject routeObj = arrRouteDestDept.getJSONObject(i);
            JSONArray stopsArray = routeObj.getJSONArray("stops");

            for(int j = 0; j < stopsArray.length(); ++j) {
                stopInfo = stopsArray.getJSONObject(j);
                String tiploc = stopInfo.get("stopCode").toString();
                String stopId = stopInfo.get("id").toString();
                JSONObject locObj = stopInfo.getJSONObject("coordinate");
                double lat = locObj.getDouble("latitude");
                double lng = locObj.getDouble("longitude");
                String name = stopInfo.get("name").toString();
                if (!stopLocations.containsKey(tiploc)) {
                    stopLocations.put(tiploc, new StopLocation(tiploc, name, name, name, lat, lng));
                }

                if (!stopLocIdStopId.containsKey(tiploc)) {
                    stopLocIdStopId.put(tiploc, stopId);
                }
            }
        }

    }

    /**
     * Saves an HTTPS resource to filePath in 8 KB chunks and returns true only after a 200 reply
     * was copied completely. Other status codes leave the file untouched and return false; I/O
     * errors are printed and return false.
     */
    public boolean downloadHttps(String url, String filePath) {
        url = url.replace("+", "%20");      //spaces must be sent as %20
        boolean doneDownload = false;

        try {
            if (debug) {
                System.out.println("[BUS] Downloading ...." + url);
            }

            // The cast requires an https URL; download sends only URLs containing "https" here.
            HttpsURLConnection con = (HttpsURLConnection)(new URL(url)).openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", userAgent);
            int responseCode = con.getResponseCode();
            if (responseCode == 200) {
                InputStream is = con.getInputStream();
                FileOutputStream output = new FileOutputStream(filePath);

                byte[] buffer = new byte[8192];
                int bytesRead;
                while((bytesRead = is.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }

                output.close();
                is.close();
                doneDownload = true;
                if (debug) {
                    System.out.println("File downloaded to " + filePath);
                }
            } else if (debug) {
                System.out.println("No file to download. Server replied HTTP code: " + responseCode);
            }
            con.disconnect();

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return doneDownload;
    }

    /**
     * Gets departures for one stop, from the five-second cache or by download, finds the entry for
     * this line and formats up to three of its buses heading to this route's end into HTML,
     * storing it through EstimateTimeInfo.insertSingaporeEstimateTime. srcAndDept is
     * lineId&dataId&stop. Returns true once the data was processed, even with no matching bus, and
     * false on a failed download or a read or parse error.
     */
    public boolean fetchArrivalBusTimes(String srcAndDept, String operator, String url, String requestedStopId) {
        downloadSucceeded = false;

        try {
            HttpURLConnection con = null;
            JSONArray allCurrentDepartures = null;
            String lineId, dataId;
            boolean bUseCache;

            String[] ss = srcAndDept.split("&");
            if (ss.length>=3) {
                lineId = ss[0];
                dataId = ss[1];
                // Arrival -1 and null text mark the stop as having no estimate until this call
                // stores one, so a failure leaves no old value.
                EstimateTimeInfo.insertSingaporeEstimateTime(lineId, ss[2], null, null, null, -1, null);
            } else {
                dataId = "";
                lineId = "";
            }

            //Reuse the last download if it is less than 5 seconds old
            Date d = (Date) cacheTimestamps.get(dataId);
            // The cache is keyed by dataId, the stop, so requests for different lines at the same
            // stop within five seconds share one download.
            if (useCache && d != null && (new java.util.Date()).getTime() - d.getTime() < 5000){
                ReadBusInfoDB.log("Use Cache: "+dataId);
                allCurrentDepartures = (JSONArray) cacheData.get(dataId);
                bUseCache = true;
            } else {bUseCache=false;}

            if (!bUseCache) {
                if (debug) {
                    System.out.println("[BUS] Downloading ...." + url);
                }

                con = (HttpURLConnection) new URL(url).openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("accept", "application/json");
                con.setRequestProperty("User-Agent", userAgent);

                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                    InputStream is = con.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader rd = new BufferedReader(isr);
                    String line;
                    StringBuilder result = new StringBuilder();

                    while ((line = rd.readLine()) != null) {
                        result.append(line);
                    }

                    rd.close();
                    isr.close();
                    is.close();

                    JSONObject jObject = new JSONObject(result.toString());
                    allCurrentDepartures = jObject.getJSONArray("busTimes");

                } else {
                    if (debug) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                    allCurrentDepartures=null;
                }

                con.disconnect();
                con = null;

                // Only a parsed reply is cached, so a failed request does not hold off retries.
                if (allCurrentDepartures != null) {
                    cacheTimestamps.put(dataId, new java.util.Date());
                    cacheData.put(dataId, allCurrentDepartures);
                }
            }

            // A failed request still sets downloadSucceeded, separating "no data" from a thrown
            // error, and returns false.
            if (allCurrentDepartures == null) {
                downloadSucceeded = true;
                return false;
            }

            String dest = "";
            try {
                dest=ReadBusInfoDB.getRouteInfo(lineId).destination.trim().replace("'","").toLowerCase();
            } catch (Exception ex){}
            ArrayList stops = ReadStopInfo.getStopInfoByRouteId(lineId);
            StopInfo lastStop = (StopInfo) stops.get(stops.size()-1);
            // The line number is the route id after its three-character prefix and before any "!",
            // e.g. "edb26!1" gives "26".
            String lineMinvoNum = lineId.substring(3).split("!")[0];

                for (int j = 0; j < allCurrentDepartures.length(); j++) {
                    JSONObject timeDatas = allCurrentDepartures.getJSONObject(j);
                    // Only the first entry for this line is used; the break at the end of the loop
                    // body ends the scan after it.
                    if (!timeDatas.getString("mnemoService").equals(lineMinvoNum)) continue;
                    JSONArray nextBusTimes = timeDatas.getJSONArray("timeDatas");
                    if (nextBusTimes != null) {
                        int number=1,arrTime=-1;
                        String busIdForNextBus=null, clockForNextBus="";
                        StringBuilder strBld = new StringBuilder();

                        // At most three departures are read.
                        for (int i = 0; i < nextBusTimes.length() && i < 3; i++) {
                            JSONObject arrInfo = nextBusTimes.getJSONObject(i);
                            String time = arrInfo.getString("time");
                            String nameDest = arrInfo.getString("nameDest");
                            String terminus = arrInfo.getString("terminus");
                            String cleanDest = nameDest.replace("'","").toLowerCase();

                            // A departure counts when its terminus is the route's last stop, as a
                            // location id without its three-character prefix, or when its
                            // destination, without apostrophes and case, equals the route's.
                            if (terminus.equals(lastStop.stopLocationId.substring(3)) ||
                                        (!cleanDest.isEmpty() && !dest.isEmpty() && cleanDest.equals(dest))){
                                int mins = arrInfo.getInt("minutes");
                                // Minutes become seconds: 5 becomes 300 and shows as "5 min",
                                // while 1 becomes 60 and shows as "<1 min".
                                mins *= 60;

                                String busId = "";
                                try {
                                    busId = arrInfo.getString("busId");
                                    if (!busId.isEmpty()) busId = "Veh:"+busId+", ";
                                } catch (Exception ex){ }

                                String px1 = "", px2 = "";
                                // The first shown bus is printed larger and headed by its
                                // destination.
                                if (number==1) {px1="<big><big>"; px2="</big></big>";  }
                                String row;
                                if (mins >= 0) {
                                    String firstRow = "";
                                    if (number == 1) firstRow = "To "+nameDest+"<br>";

                                    if (mins <= 60) {
                                        row = firstRow + "\u25cf <b><font color=\"#0000aa\">"+ px1 + "&lt;1" + px2 + " min" + "</font></b>";
                                    }else if (number == 1) {
                                        row = firstRow+"\u25cf <b><font color=\"#0000aa\">" + px1 + "" +
                                                (mins / 60) +  px2 + " min" + "</font></b>";
                                    } else {
                                        row = firstRow + "\u25cf next"+number+": <b><font color=\"#0000aa\">"+
                                                 (mins / 60) +  "" + " min</font></b>";
                                    }

                                    if (!time.isEmpty()){
                                        row += " ("+busId+"Arrival at "+time+")";
                                    }
                                    number += 1;
                                } else {
                                    row = "";
                                }

                                // number has already been incremented here, so number == 2 picks
                                // up the first shown bus as the next arrival.
                                if (number==2) {arrTime=mins;clockForNextBus=time;busIdForNextBus=busId;}

                                if (!strBld.toString().isEmpty()) {strBld.append("<br>" );}
                                strBld.append(row);
                            }   //Terminus check
                        }

                        EstimateTimeInfo.insertSingaporeEstimateTime(lineId, requestedStopId, busIdForNextBus, clockForNextBus, clockForNextBus, arrTime, strBld.toString());
                        System.out.println(srcAndDept+"..."+strBld);
                    }
                    break;      //The line is matched, stop looping the remaining nodes
                }

            downloadSucceeded = true;

            return true;

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Formats up to three departures of this line at station into HTML and stores them through
     * insertSingaporeEstimateTime. Departures come from entries whose service_name, or else
     * routeName, equals the route's name; with bLive, departures whose destination resolves to
     * another route of the line are dropped. They are sorted by DepartureComparator before
     * formatting. Returns false for null data, an unknown route or when no departure was accepted.
     */
    public boolean insertEstimateTimes(String lineId, String station, JSONArray allCurrentDepartures, boolean bLive, String destVehicleFilter) {
        if (allCurrentDepartures == null) return false;
        RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(lineId);
        if (routeInfo == null) return false;

        String lineName = routeInfo.name;
        // The stop location id is the station before "_", e.g. "123_0" gives "123";
        // findMatchingRouteId checks route stop lists against it.
        String stopLocationId = station.split("_")[0];
        ReadStopInfo.getStopInfoByRouteId(lineId);

        StringBuilder strBld = new StringBuilder();
        StringBuilder strBldBak = new StringBuilder();

        //collect the departures of this line and sort them
        ArrayList sorted = new ArrayList();
        for (int i = 0; i < allCurrentDepartures.length(); i++) {
            JSONObject tmpNode = allCurrentDepartures.getJSONObject(i);
            String serviceName;
            if (tmpNode.has("service_name")){
                serviceName = tmpNode.getString("service_name");
            } else {
                serviceName = (tmpNode.has("routeName"))? tmpNode.getString("routeName") : "";
            }

            // Entries for other lines at the stop are ignored.
            if (!serviceName.equals(lineName) ) continue;
            JSONArray nextBusTimes2 = tmpNode.getJSONArray("departures");
            if (nextBusTimes2 == null) continue;
            for (int j = 0; j < nextBusTimes2.length(); j++) {
                JSONObject nextDep = nextBusTimes2.getJSONObject(j);
                // Aliases are applied before route matching.
                String dest = normalizeDestination(serviceName, nextDep.getString("destination"));

                if (bLive){  //Drop departures that belong to another route of the same line
                    // With bLive, a departure is kept only when its destination resolves back to
                    // lineId at this stop.
                    String matchedRouteId = findMatchingRouteId(lineId, serviceName, dest, stopLocationId);
                    if (matchedRouteId == null || !matchedRouteId.equals(lineId)){
                        continue;
                    }
                }

                sorted.add(nextDep);
            }
        }
        Collections.sort(sorted, new DepartureComparator(this));

        String vehicleForNextBus = null;
        int arrTime = -1;
        boolean bHasMatch = false;
        String clock = "";
        int number = 1;

        // number counts shown rows from 1, so number < 4 stops after three.
        for (int i=0; i < sorted.size() && number < 4; i++){
            JSONObject arrInfo = (JSONObject) sorted.get(i);
            String dest = normalizeDestination(lineName,arrInfo.getString("destination"));

            // A JSON null vehicle id turns into the text "null" and is blanked.
            String vehicleId = arrInfo.get("vehicle_id").toString();   //A null vehicle id is the string "null"
            if (vehicleId ==null || vehicleId.equals("null")) vehicleId="";

            String time;
            // With a vehicle filter, other vehicles' departures are skipped and only carry the
            // last clock value forward.
            if (destVehicleFilter != null && !destVehicleFilter.equals(vehicleId)) {
                time = clock;
            } else {
                time = formatTime(arrInfo.getString("departure_time_iso"));
                // minutes is turned into seconds; 7 minutes gives 420 s and shows as
                // Math.round(7.0), "7 min".
                int mins = arrInfo.getInt("minutes");
                mins *= 60;

                String busIdStr = "";
                if (!vehicleId.isEmpty()) busIdStr = "Vehicle: "+vehicleId+" ";

                String px1 = "", px2 = "";
                if (number==1) {px1="<big><big>"; px2="</big></big>";  }

                String row, rowBak;
                if (mins >= 0) {
                    String firstRow = "";
                    if (number == 1) firstRow = "To "+dest+"<br>";

                    if (mins <= 60) {
                        row = firstRow + "\u25cf <b><font color=\"#0000aa\">"+ px1 + "&lt;1" + px2 + " min</font></b>";
                        rowBak = "";
                    }else if (number == 1) {
                        row = firstRow+"\u25cf <b><font color=\"#0000aa\">" + px1 +
                                Math.round(mins/60.0) +  px2 + " min</font></b>";
                        rowBak = "";
                    } else {
                        double decimalValue = mins/60.0;
                        int intVal = (int) Math.round(decimalValue);
                        row = firstRow + "\u25cf <b><font color=\"#0000aa\">"+ Math.round(decimalValue) +
                                " min</font></b>";
                        // rowBak is a shorter form kept only for rows after the first that are
                        // over a minute away.
                        rowBak = "<font color=\"#007700\">\u25cf</font><b><font color=\"#000077\"> "+intVal+"min</font></b>";
                    }

                    if (!time.isEmpty() && !busIdStr.isEmpty()){
                        row += " ("+ busIdStr+")";
                    }
                    number += 1;
                } else {
                    row = "";
                    rowBak = "";
                }

                // Only a row seen while number equals 2 keeps its own formatted time; other rows
                // copy the carried clock back, which is how clock ends up holding the next bus's
                // departure time.
                if (number==2) {
                    arrTime=mins;
                    vehicleForNextBus=vehicleId;
                } else {
                    time = clock;
                }

                if (!row.isEmpty()) {
                    if (!strBld.toString().isEmpty()) strBld.append("<br>");
                    strBld.append(row);
                }
                if (!rowBak.isEmpty()) {
                    if (!strBldBak.toString().isEmpty()) strBldBak.append("&emsp;");
                    strBldBak.append(rowBak);
                }
                // Set for every departure that passes the filter, even one with negative minutes
                // that produced no row.
                bHasMatch = true;
            }
            clock = time;
        }

        if (bHasMatch) {
            // The compact rows go inside an HTML comment after the visible rows, so they travel in
            // the same text without being shown.
            EstimateTimeInfo.insertSingaporeEstimateTime(lineId, station, vehicleForNextBus, clock, clock, arrTime, strBld.toString()+"<!-- "+strBldBak+" -->");
            if (BusDataLoader.debug) System.out.println(lineId + " " + routeInfo.destination + " " + station + "..." + strBld);
            return true;
        }
        return false;
    }

    //routeStopDirection: routeId&stopLocationId&stopId
    public boolean estimateStopArrival(String routeStopDirection, HashMap pendingRequests, Object lock) {
        // Requests bus times for the stop in routeStopDirection (routeId&stopLocationId&stopId)
        // from the getBusTimes service, signed with generateApiToken, then stores them through
        // fetchArrivalBusTimes. Fewer than three parts returns false before anything is marked
        // done.
        this.pendingRequests = pendingRequests;
        this.lock = lock;

        String[] sources = routeStopDirection.split("&");
        if (sources.length < 3) return false;
        String lineAtco = sources[0]; String stopAtco = sources[1]; String astop = sources[2];

        String operator = lineAtco.substring(0, 3);
        String lineMnemo = lineAtco.substring(3);

        // The stop id drops its three-character prefix and is URL-encoded with spaces as %20.
        String url = ServerConfig.getBaseUrl(0)+"ws.mybustracker"+CsvLineParser.getToken()+".co.uk/?module=json&key="+generateApiToken()+
                "&function=getBusTimes&stopId="+ URLEncoder.encode(stopAtco.substring(3)).replace("+","%20");

        boolean success = fetchArrivalBusTimes(routeStopDirection, operator, url, astop);
        // Marked done after the fetch whether it succeeded or not, so the caller sees the request
        // finished even when it failed.
        if (this.pendingRequests != null && this.lock != null) this.markRequestDone(routeStopDirection);

        return success;
    }

    public boolean exportAgencyData(String citySubDir, JSONObject stopLocations, JSONObject routeStops, JSONObject routeServices, HashMap loadStopIdStopId ) {
        debug = true;
        this.routeStops= new JSONArray();
        this.stopLocations = new JSONArray();
        this.routeServices = new JSONArray();
        this.stopIds = new HashSet();
        this.routeIds = new HashSet();

        String strServiceFilePath = citySubDir + "/AgencyRoute" + this.operatorCode + ".json";
        String strRouteStopFilePath = citySubDir + "/RouteStop" + this.operatorCode + ".json";

        String url = TextCodec.decode(encodedStrings[3]);
        HashMap serviceNames = loadServiceColors(url, strServiceFilePath);

        loadStopTimetables(serviceNames, strRouteStopFilePath, loadStopIdStopId);
        try {
            stopLocations.put("result", this.stopLocations);
            routeStops.put("result", this.routeStops);
            routeServices.put("result", this.routeServices);
        } catch (JSONException ex) {

            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Same output as addRouteStops, but for route pattern stops: coordinates sit under
     * "coordinate" and the stop id comes from "stopCode". A stop without stopCode or id is skipped
     * and does not use a sequence number; a stop without coordinate throws to the outer catch,
     * which ends the whole list. Returns the first kept stop's name.
     */
    public String addPatternStops(String routeId, int goBack, JSONArray stops, HashMap stopLocIdStopId){
        String startLocIdStr = "";
        try {
            int pos = 0;
            String en = null;
            String stopId = null;
            String stationId;
            String stopLocId;
            String lat;
            String lng;
            for(int j = 0; j < stops.length(); ++j) {
                JSONObject stopInfo = stops.getJSONObject(j);
                en = stopInfo.getString("name").replace(",", "");
                JSONObject locObj = stopInfo.getJSONObject("coordinate");
                lat = locObj.get("latitude").toString();
                lng = locObj.get("longitude").toString();

                try {
                    stopId = stopInfo.getString("stopCode");
                    String y = stopInfo.getString("id");
                    stopLocIdStopId.put(stopId, y);
                    ++pos;
                    if (pos == 1) {
                        startLocIdStr = en;
                    }
                } catch (Exception ex) {
                    System.err.println("No stopid in route:" + routeId + " " + en);
                    continue;
                }

                stationId = stopId + "_" + goBack;
                stopLocId = stopId;
                JSONObject retVal = new JSONObject();
                retVal.put("goBack", goBack);
                retVal.put("seqNo", pos);
                retVal.put("routeId", routeId);
                retVal.put("stationNameZh", en);
                retVal.put("stationId", stationId);
                retVal.put("longitude", lng);
                retVal.put("latitude", lat);
                retVal.put("stopLocationId", stopLocId);
                retVal.put("stationEn", en);
                this.routeStops.put(retVal);
                if (!this.stopIds.contains(stopId)) {
                    JSONObject stopLoc = new JSONObject();
                    stopLoc.put("id", stopId);
                    stopLoc.put("lon", lng);
                    stopLoc.put("lat", lat);
                    stopLoc.put("name", en);
                    stopLoc.put("english", en);
                    this.stopLocations.put(stopLoc);
                    this.stopIds.add(stopId);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return startLocIdStr;
    }

    //serviceNames: <name, name@@description>
    public HashMap loadRouteNames(JSONArray listArray, HashMap serviceNames) {
        // Adds name to name@@description for each service, keeping the first entry for a repeated
        // name and reporting the rest. A null list returns the map unchanged; a malformed entry
        // stops the loop.
        if (listArray==null) return serviceNames;
        try {
            for (int i=0;i<listArray.length();i++) {
                String name = listArray.getJSONObject(i).getString("name");
                String desc = listArray.getJSONObject(i).getString("description");
                if (serviceNames.get(name) == null){
                    serviceNames.put(name, (name+"@@"+desc));
                } else{
                    System.err.println("Duplicate RouteID:"+name);
                }
            }
        }  catch (Exception ex) {
            ex.printStackTrace();
        }
        if (debug) System.out.println(serviceNames);

        return serviceNames;
    }

    /**
     * Downloads the route pattern for one service name to tmp/routePattern plus the name and
     * parses it. Returns null when the download is not marked successful or reading or parsing
     * fails.
     */
    public JSONObject fetchRoutePattern(String name) {
        try {
            String url = ServerConfig.getBaseUrl(1)
                    + TextCodec.decode("ENlfottjhximawnmabptim.hcvosmr/prcohuxtoebPwaltatlelrgnjsq?krjoduvtiea_dnnatmeei=x")
                    + name;
            String filePath = "tmp/routePattern" + name;
            System.out.println("Download routePattern for " + name);
            downloadInThread(url, filePath);
            if (!this.downloadSucceeded) return null;
            String jsonStr = FileUtil.read(filePath, "UTF-8");
            return new JSONObject(jsonStr);
        } catch (Exception ex) {
            return null;
        }
    }

    public void loadServiceDetails(HashMap routes, String filePath, HashMap stopLocIdStopId) {
        Iterator services;
        try {
            ArrayList serviceList = new ArrayList();
            serviceList.addAll(routes.keySet());
            Collections.sort(serviceList, new RouteKeyComparator(this));
            services = serviceList.iterator();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        try {
            while (services.hasNext()) {
                // Commas are removed before splitting; a value with fewer than three parts throws
                // and ends the whole loop through the outer catch.
                String[] fields = ((String) routes.get((String) services.next())).replace(",", "").trim().split("@@");
                String serviceName = fields[0];
                String group = fields[2];
                String url = ServerConfig.getBaseUrl(1)
                        + TextCodec.decode("ENlnostqhsilatnkaxpqis.fcaoo.gugkv/vrwoxuktzepPtavtitnelrqncsq?yryoiuntoeg_anhadmcem=l")
                        + serviceName;
                System.out.println("Processing: " + url);
                String output = HttpRequester.requestWithOption(url, "get", null, "x", true, 3);
                if (output == null) {
                    System.err.println("Cant download");
                    continue;
                }
                FileUtil.writeFile(dataDirectory + "/servicename" + serviceName, output);

                JSONObject jObject;
                try {
                    jObject = new JSONObject(output);
                } catch (Exception ex) {
                    System.err.println("Cant parse json: ");
                    continue;
                }

                String description;
                String color;
                JSONArray patterns;
                try {
                    JSONObject route = jObject.getJSONObject("route");
                    description = route.getString("description");
                    route.getString("textColor");
                    color = route.getString("color");
                    patterns = jObject.getJSONArray("patterns");
                } catch (Exception ex) {
                    continue;
                }

                for (int i = 0; i < patterns.length(); i++) {
                    try {
                        JSONObject pattern = patterns.getJSONObject(i);
                        // The pattern index gives the route id, e.g. the second pattern of service
                        // 26 is "26_1".
                        String routeId = serviceName + "_" + i;
                        String destination = pattern.getString("destination");
                        String origin = pattern.getString("origin");
                        addPatternStops(routeId, 0, pattern.getJSONArray("stops"), stopLocIdStopId);
                        JSONObject retVal = new JSONObject();
                        retVal.put("routeId", routeId);
                        // The name carries colour and group as name@@color##group.
                        retVal.put("name", serviceName + "@@" + color + "##" + group);
                        retVal.put("departure", origin);
                        retVal.put("destination", destination + "@@" + description);
                        retVal.put("english", serviceName + "@@" + color + "##" + group);
                        retVal.put("departureen", origin);
                        retVal.put("destinationen", destination);
                        this.routeServices.put(retVal);
                        this.routeIds.add(routeId);
                    } catch (Exception ex) {
                        // A failing pattern abandons that service's remaining patterns.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves url to filePath and returns true only after a 200 reply was fully copied. Any URL
     * containing "https" is handed to downloadHttps; others go through a plain connection with the
     * same streaming after "+" is turned into %20. lastRequestUrl records every URL passed in.
     */
    public boolean download(String url, String filePath) {
        lastRequestUrl = url;
        if (url.contains("https")) {
            return downloadHttps(url, filePath);
        }
        url = url.replace("+", "%20");
        boolean doneDownload = false;

        try {
            if (debug) {
                System.out.println("[BUS] Downloading ...." + url);
            }

            HttpURLConnection con = (HttpURLConnection)(new URL(url)).openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", userAgent);
            int responseCode = con.getResponseCode();
            // Non-200 replies return false without creating the file.
            if (responseCode == 200) {
                InputStream is = con.getInputStream();
                FileOutputStream output = new FileOutputStream(filePath);

                byte[] buffer = new byte[8192];
                int bytesRead;
                while((bytesRead = is.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }

                output.close();
                is.close();
                doneDownload = true;
                if (debug) {
                    System.out.println("File downloaded to " + filePath);
                }
            } else if (debug) {
                System.out.println("No file to download. Server replied HTTP code: " + responseCode);
            }
            con.disconnect();

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return doneDownload;
    }

    /**
     * Formats up to three departures of this line at station from a list of route entries, each
     * holding routeName and departures, and stores them through insertSingaporeEstimateTime with
     * the same HTML and hidden compact rows as insertEstimateTimes. Times come from secondsUntil
     * on departureTime and the shown clock from the first five characters of ineoUTCTime. The
     * first route entry that yields a departure is stored and ends the method; returns false when
     * none does, for null data or for an unknown route.
     */
    public boolean insertTimesByRouteName(String lineId, String station, JSONArray allCurrentDepartures, boolean bLive, String destVehicleFilter) {
        if (allCurrentDepartures == null) return false;
        RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(lineId);
        if (routeInfo == null) return false;

        String lineName = routeInfo.name;
        routeInfo.destination.toLowerCase();
        String stopLocationId = station.split("_")[0];
        ReadStopInfo.getStopInfoByRouteId(lineId);
        boolean bHasMatch = false;

        for (int i = 0; i < allCurrentDepartures.length(); i++) {
            JSONObject tmpNode = allCurrentDepartures.getJSONObject(i);
            String routeName = tmpNode.getString("routeName");
            if (!routeName.equals(lineName)) continue;
            JSONArray departures = tmpNode.getJSONArray("departures");
            if (departures == null) continue;

            StringBuilder strBld = new StringBuilder();
            StringBuilder strBldBak = new StringBuilder();
            int arrTime = -1;
            String vehicleForNextBus = null;
            String clockForNextBus = "";
            int number = 1;

            for (int j = 0; j < departures.length() && number < 4; j++) {
                JSONObject nextDep = departures.getJSONObject(j);
                String destination = nextDep.getString("destination");
                destination.toLowerCase();
                String dest = normalizeDestination(routeName, destination);
                String vehicleId = nextDep.get("vehicleId").toString();
                if (vehicleId == null || vehicleId.equals("null")) vehicleId = "";

                // With a vehicle filter only that vehicle's departures are considered.
                if (destVehicleFilter != null && !destVehicleFilter.equals(vehicleId)) continue;

                vehicleRouteIds.get(vehicleId);
                if (bLive) {  //Drop departures that belong to another route of the same line
                    String matchedRouteId = findMatchingRouteId(lineId, routeName, dest, stopLocationId);
                    if (matchedRouteId == null || !matchedRouteId.equals(lineId)) continue;
                }

                // secondsUntil gives -1 for a passed or unreadable time, so such departures
                // produce no row and do not count.
                int seconds = secondsUntil(nextDep.getString("departureTime"));
                String clock = nextDep.getString("ineoUTCTime").substring(0, 5);
                String busIdStr = !vehicleId.isEmpty() ? "Vehicle: " + vehicleId + " " : "";
                String px1 = "", px2 = "";
                if (number == 1) {px1 = "<big><big>"; px2 = "</big></big>";}

                if (seconds >= 0) {
                    String firstRow = "";
                    if (number == 1) firstRow = "To " + dest + "<br>";

                    String row, rowBak;
                    // Up to 60 s shows as "<1 min"; otherwise minutes are rounded, so 90 s gives
                    // 1.5, rounded to "2 min".
                    if (seconds <= 60) {
                        row = firstRow + "\u25cf <b><font color=\"#0000aa\">" + px1 + "&lt;1" + px2 + " min</font></b>";
                        rowBak = "";
                    } else if (number != 1) {
                        double decimalValue = seconds / 60.0;
                        int intVal = (int) Math.round(decimalValue);
                        row = firstRow + "\u25cf <b><font color=\"#0000aa\">" + Math.round(decimalValue) + " min</font></b>";
                        rowBak = "<font color=\"#007700\">\u25cf</font><b><font color=\"#000077\"> " + intVal + "min</font></b>";
                    } else {
                        row = firstRow + "\u25cf <b><font color=\"#0000aa\">" + px1 + Math.round(seconds / 60.0) + px2 + " min</font></b>";
                        rowBak = "";
                    }

                    if (!clock.isEmpty()) {
                        row += " (" + busIdStr + "at " + clock + ")";
                    }

                    // The increment and test happen together: the first shown departure raises
                    // number to 2 and becomes the next bus.
                    if (++number == 2) {
                        clockForNextBus = clock;
                        vehicleForNextBus = vehicleId;
                        arrTime = seconds;
                    }

                    if (!row.isEmpty()) {
                        if (!strBld.toString().isEmpty()) strBld.append("<br>");
                        strBld.append(row);
                    }
                    if (!rowBak.isEmpty()) {
                        if (!strBldBak.toString().isEmpty()) strBldBak.append("&emsp;");
                        strBldBak.append(rowBak);
                    }
                    bHasMatch = true;
                }
            }

            // bHasMatch is declared outside the loop; once set, the current entry's rows are
            // stored and the method returns.
            if (bHasMatch) {
                EstimateTimeInfo.insertSingaporeEstimateTime(lineId, station, vehicleForNextBus, clockForNextBus, clockForNextBus, arrTime,
                        strBld.toString() + "<!-- " + strBldBak + " -->");
                if (BusDataLoader.debug) System.out.println(lineId + " " + routeInfo.destination + " " + station + "..." + strBld);
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the stop location id, without its three-character prefix, through londonLaptIdStopId
     * and requests that stop's times with fetchStopTimes. Returns false without marking the
     * request done when the id has no mapping or routeStopDirection has fewer than three parts;
     * otherwise the request key is marked done after the fetch.
     */
    public boolean estimateStopArrivalByLaptId(String routeStopDirection, HashMap pendingRequests, Object lock) {
        this.pendingRequests = pendingRequests;
        this.lock = lock;

        String[] sources = routeStopDirection.split("&");
        if (sources.length < 3) return false;
        String lineAtco = sources[0]; String stopAtco = sources[1]; String astop = sources[2];

        String operator = lineAtco.substring(0, 3);
        String lineMnemo = lineAtco.substring(3);

        String mappedStopId = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopAtco.substring(3));
        if (mappedStopId == null) return false;

        boolean succeed = fetchStopTimes(routeStopDirection, operator, TextCodec.decode(encodedStrings[4]) + mappedStopId, astop);
        if (this.pendingRequests !=null && this.lock !=null) this.markRequestDone(routeStopDirection);

        return succeed;
    }

    public boolean exportLondonData(String citySubDir, JSONObject stopLocations, JSONObject routeStops, JSONObject routeServices, HashMap loadStopIdStopId) {
        debug = true;
        File dest = new File(BusDataLoader.dataDirectory);
        if (!dest.exists())
            dest.mkdirs();

        this.routeStops= new JSONArray();
        this.stopLocations = new JSONArray();
        this.routeServices = new JSONArray();
        this.stopIds = new HashSet();
        this.routeIds = new HashSet();
        String strServiceFilePath = citySubDir + "/AgencyRoute" + this.operatorCode + ".json";
        String strRouteStopFilePath = citySubDir + "/RouteStop" + this.operatorCode + ".json";

        HashMap routes = this.downloadRoutesJson(ServerConfig.getBaseUrl(1)
                + TextCodec.decode("ENleoetshhibabnqabpliv.tcyod.oulkz/wrzoiuytbepsa/eawltlz"), strServiceFilePath);
        loadServiceDetails(routes, strRouteStopFilePath, loadStopIdStopId);
        try {
            stopLocations.put("result", this.stopLocations);
            routeStops.put("result", this.routeStops);
            routeServices.put("result", this.routeServices);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    //Returns the last five characters of a date-time string, e.g. 13:00
    public String lastFive(String dt){
        // Strings shorter than 10 characters give "", so a bare time is rejected; a 16-character
        // value ending in "17:00" gives "17:00".
        if (dt.length()<10) return "";
        return dt.substring(dt.length()-5);
    }

    //Convert route details into route keys hashmap: <name, name@@description@@group>
    public HashMap loadRouteDescriptions(JSONArray listArray, HashMap loadedRoutes) {
        // The first entry for a name wins and later ones are reported; a null list returns the map
        // unchanged and a malformed entry stops the loop.
        if(listArray==null) return loadedRoutes;
        try {
            for(int i=0;i<listArray.length();i++) {
                String name = listArray.getJSONObject(i).getString("name");
                String desc = listArray.getJSONObject(i).getString("description");
                String type = listArray.getJSONObject(i).getString("group");

                if (loadedRoutes.get(name) == null){
                    loadedRoutes.put(name, (name+"@@"+desc+"@@"+type));
                } else{
                    System.err.println("Duplicate RouteID:"+name);
                }
            }
        }  catch (Exception ex) {
            ex.printStackTrace();
        }
        if (debug) System.out.println(loadedRoutes);

        return loadedRoutes;
    }

    /**
     * Starts a ThreadDownloader for the URL and joins it, so the call blocks until the download
     * ends. The return value is false in every case; callers read this.downloadSucceeded after the
     * call instead. An interrupt while waiting is printed and the method returns without waiting
     * further.
     */
    public boolean downloadInThread(String url, String filePath){
        ThreadDownloader t1 = new ThreadDownloader(this, url, filePath);
        t1.start();
        try {
            t1.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Gets the stop's service list, cached for five seconds under "EDB2:" plus the stop location
     * id, then formats this line's departures through insertEstimateTimes with live route matching
     * and the optional fourth-part vehicle filter. Returns insertEstimateTimes' result, or false
     * on a read or parse error.
     */
    public boolean fetchStopTimes(String srcAndDept, String operator, String url, String requestedStopId) {
        downloadSucceeded = false;
        try {
            JSONArray allCurrentDepartures = null;

            String[] ss = srcAndDept.split("&");
            String lineId, stopAtco;
            if (ss.length >=3) {
                lineId = ss[0];
                stopAtco = ss[1];
                // Clears the stored estimate with arrival -1 before fetching, so a failure leaves
                // no old value.
                EstimateTimeInfo.insertSingaporeEstimateTime(lineId, ss[2], null, null, null, -1, null);
            } else {
                stopAtco = "";
                lineId = "";
            }
            String busIdFilter=null;
            if (ss.length>=4) busIdFilter = ss[3];

            //Reuse the last download if it is less than 5 seconds old
            String dataId = "EDB2:"+stopAtco;
            Date d = (Date) cacheTimestamps.get(dataId);
            JSONArray cachedDepartures;
            boolean bUseCache;
            // useLocalFile replays a saved reply and skips the download.
            if (useLocalFile){
                cachedDepartures = new JSONArray(FileUtil.read("edbstoptimes.json", "UTF-8"));
                bUseCache = true;
            }else if (!useCache || d == null || (new java.util.Date()).getTime() - d.getTime() >= 5000){
                bUseCache = false;
                cachedDepartures = null;
            } else {
                ReadBusInfoDB.log("Use Cache: "+dataId);
                cachedDepartures = (JSONArray) cacheData.get(dataId);
                bUseCache = true;
            }

            if (!bUseCache) {
                if (BusDataLoader.debug) System.out.println("[BUS] Downloading ...." + url);

                HttpURLConnection con = (HttpURLConnection) (new URL(url)).openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("accept", "application/json");
                con.setRequestProperty("User-Agent", userAgent);

                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                    InputStream is = con.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader rd = new BufferedReader(isr);
                    String line;
                    StringBuilder result = new StringBuilder();

                    while ((line = rd.readLine()) != null) {
                        result.append(line);
                    }

                    rd.close();
                    isr.close();
                    is.close();

                    String strJSON = result.toString();
                    // An empty array reply is kept as no departures rather than parsed as an
                    // object.
                    if (strJSON.equals("[]")) {
                        allCurrentDepartures = new JSONArray();
                    } else {
                        JSONObject jObject = new JSONObject(strJSON);
                        if (jObject.has("services")) {
                            allCurrentDepartures = jObject.getJSONArray("services");
                        } else {
                            // cachedDepartures is null on this path, so a reply without "services"
                            // gives null and no estimate is stored.
                            allCurrentDepartures = cachedDepartures;
                        }
                    }

                    if (BusDataLoader.debug) {
                        FileUtil.writeFile("edbstoptimes.json", allCurrentDepartures.toString());
                    }

                } else {
                    if (BusDataLoader.debug) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }

                con.disconnect();
                con = null;

                // Only non-null data is cached, so failures are retried on the next call.
                if (allCurrentDepartures !=null) {
                    cacheTimestamps.put(dataId, new java.util.Date());
                    cacheData.put(dataId, allCurrentDepartures);
                }
            } else {
                allCurrentDepartures = cachedDepartures;
            }

            boolean bResult = insertEstimateTimes(lineId, requestedStopId, allCurrentDepartures, true, busIdFilter);
            downloadSucceeded=true;
            return bResult;

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Requests live bus times for the stop code taken from the third part of routeStopDirection,
     * without its three-character prefix and "_direction" suffix ("edb36232_0" gives "36232"), and
     * stores them through fetchStopTimesArray. The request key is marked done after the fetch;
     * fewer than three parts returns false without marking.
     */
    public boolean estimateBusArrival(String routeStopDirection, HashMap pendingRequests, Object lock) {
        this.pendingRequests = pendingRequests;
        this.lock = lock;

        String[] sources = routeStopDirection.split("&");
        if (sources.length < 3) return false;
        String lineAtco = sources[0]; String stopAtco = sources[1]; String astop = sources[2];

        String operator = lineAtco.substring(0, 3);
        String lineMnemo = lineAtco.substring(3);
        String stopCode = astop.substring(3);

        String url = ServerConfig.getBaseUrl(1)+"tfe-opendata.com/api/v1/live_bus_times/"+stopCode.split("_")[0];

        boolean succeed = fetchStopTimesArray(routeStopDirection, operator, url, astop);
        if (this.pendingRequests !=null && this.lock !=null) this.markRequestDone(routeStopDirection);

        return succeed;
    }

    /**
     * Builds the three result arrays from three downloads in order: service colours, the stop
     * list, which also fills loadStopIdStopId, and the services, which need both earlier maps. The
     * arrays go under "result" in the caller's objects and true is returned regardless of download
     * outcome.
     */
    public boolean exportEdinburghData(String citySubDir, JSONObject stopLocations, JSONObject routeStops, JSONObject routeServices, HashMap loadStopIdStopId) {
        debug = true;
        this.routeStops= new JSONArray();
        this.stopLocations = new JSONArray();
        this.routeServices = new JSONArray();
        this.stopIds = new HashSet();
        this.routeIds = new HashSet();

        String strServiceFilePath = citySubDir + "/AgencyRoute" + this.operatorCode + ".json";
        String strStopsFilePath = citySubDir + "/Stop" + this.operatorCode + ".json";
        String strAgencyFilePath = citySubDir + "/Agency" + this.operatorCode + ".json";

        // loadServices needs the stop map built next; if that returns null, the services step
        // fails inside its own catch.
        HashMap serviceColors = loadAgencyNames(TextCodec.decode(encodedStrings[3]), strAgencyFilePath);
        HashMap serviceLocations = loadStopLocations(ServerConfig.getBaseUrl(1)+"tfe-opendata.com/api/v1/stops", strStopsFilePath, loadStopIdStopId);
        loadServices(ServerConfig.getBaseUrl(1)+"tfe-opendata.com/api/v1/services", strServiceFilePath, serviceLocations, serviceColors, loadStopIdStopId);

        try {
            stopLocations.put("result", this.stopLocations);
            routeStops.put("result", this.routeStops);
            routeServices.put("result", this.routeServices);

            System.err.println("Remember to run BusUtil/GetEdinburghBusShape.java to get edinburgh bus shape");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    //HashMap serviceColors: <name, textColor@@baseColor>
    public HashMap loadRouteColors(JSONArray listArray, HashMap serviceColors) {
        // Unlike the other loaders, a repeated name overwrites the earlier colours. A null list
        // returns the map unchanged; a service without text_color or color stops the loop.
        if(listArray==null) return serviceColors;
        try {
            for(int i=0;i<listArray.length();i++) {
                JSONObject service = listArray.getJSONObject(i);
                String name = service.getString("name");
                String text_color = service.getString("text_color");
                String baseColor = service.getString("color");
                serviceColors.put(name, text_color+"@@"+baseColor);
            }
        }  catch (Exception ex) {
            ex.printStackTrace();
        }
        if (debug) System.out.println(serviceColors);

        return serviceColors;
    }

    /**
     * Downloads url to filePath, then parses the file as a JSON array. Returns null when the
     * download is not marked successful or parsing fails.
     */
    public JSONArray fetchJsonArray(String url, String filePath) {
        downloadInThread(url, filePath);
        if (this.downloadSucceeded == false) return null;

        JSONArray  jObject=null;
        try {
            String jsonStr = FileUtil.read(filePath, "UTF-8");
            jObject = new JSONArray(jsonStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jObject;
    }

    /**
     * Sets key to 1 (done) under the shared lock, but only when the caller had already registered
     * it; unknown keys are not added. lock and pendingRequests must be non-null.
     */
    public void markRequestDone(String key){
        synchronized (this.lock) {
            Integer status = (Integer) this.pendingRequests.get(key);
            if (status != null)  this.pendingRequests.put(key, 1);
        }
    }

    /**
     * Gets the stop's departure array, cached for five seconds under the stop location id from the
     * second part of srcAndDept, and formats this line's departures through insertTimesByRouteName
     * with live matching and the optional vehicle filter. A non-200 reply leaves the array null,
     * so nothing is stored and false is returned with downloadSucceeded true. Any exception
     * returns false with downloadSucceeded still false.
     */
    public boolean fetchStopTimesArray(String srcAndDept, String operator, String url, String requestedStopId) {
        downloadSucceeded = false;
        try {
            JSONArray allCurrentDepartures = null;

            String[] ss = srcAndDept.split("&");
            String lineId, dataId;
            if (ss.length >=3) {
                lineId = ss[0];
                dataId = ss[1];
                EstimateTimeInfo.insertSingaporeEstimateTime(lineId, ss[2], null, null, null, -1, null);
            } else {
                dataId = "";
                lineId = "";
            }
            String busIdFilter=null;
            if (ss.length>=4) busIdFilter = ss[3];

            //Reuse the last download if it is less than 5 seconds old
            Date d = (Date) cacheTimestamps.get(dataId);
            JSONArray cachedDepartures;
            boolean bUseCache;
            // The cache is used only when enabled and the last download for this stop is under
            // five seconds old.
            if (useLocalFile){
                cachedDepartures = new JSONArray(FileUtil.read("edbstoptimes.json", "UTF-8"));
                bUseCache = true;
            }else if (!useCache || d == null || (new java.util.Date()).getTime() - d.getTime() >= 5000){
                bUseCache = false;
                cachedDepartures = null;
            } else {
                ReadBusInfoDB.log("Use Cache: "+dataId);
                cachedDepartures = (JSONArray) cacheData.get(dataId);
                bUseCache = true;
            }

            if (!bUseCache) {
                if (BusDataLoader.debug) System.out.println("[BUS] Downloading ...." + url);

                HttpURLConnection con = (HttpURLConnection) (new URL(url)).openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("accept", "application/json");
                con.setRequestProperty("User-Agent", userAgent);

                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                    InputStream is = con.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader rd = new BufferedReader(isr);
                    String line;
                    StringBuilder result = new StringBuilder();

                    while ((line = rd.readLine()) != null) {
                        result.append(line);
                    }

                    rd.close();
                    isr.close();
                    is.close();

                    // The reply must be a JSON array here; an object reply throws and the method
                    // returns false.
                    allCurrentDepartures = new JSONArray(result.toString());

                    if (BusDataLoader.debug) {
                        FileUtil.writeFile("edbstoptimes.json", allCurrentDepartures.toString());
                    }

                } else {
                    if (BusDataLoader.debug) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }

                con.disconnect();
                con = null;

                if (allCurrentDepartures !=null) {
                    cacheTimestamps.put(dataId, new java.util.Date());
                    cacheData.put(dataId, allCurrentDepartures);
                }
                // After a download the fresh array replaces cachedDepartures, so one variable
                // feeds the formatter on both paths.
                cachedDepartures = allCurrentDepartures;
            }
            if (BusDataLoader.debug) System.out.println(cachedDepartures);

            boolean bResult = insertTimesByRouteName(lineId, requestedStopId, cachedDepartures, true, busIdFilter);
            downloadSucceeded=true;
            return bResult;

        } catch (Exception ex) { }

        return false;
    }

    /**
     * Same as fetchJsonArray but parses a JSON object; callers pass the result straight into
     * getJSONArray or getString inside their own try, so a null return ends their work there.
     */
    public JSONObject fetchJsonObject(String url, String filePath) {
        downloadInThread(url, filePath);
        if (this.downloadSucceeded == false) return null;

        JSONObject  jObject=null;
        try {
            String jsonStr = FileUtil.read(filePath, "UTF-8");
            jObject = new JSONObject(jsonStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jObject;
    }

    //Convert an ISO time with offset to London HH:mm
    public String formatTime(String isoTime){
        // Reads the first 19 characters as a UTC date-time and the three characters after them as
        // an hour offset such as "+01", subtracts that offset to get the actual instant, prints it
        // in London time and keeps the HH:mm part. Offset minutes are ignored. Any parse problem
        // gives "".
        String retVal="";
        try {
            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter1.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = formatter1.parse(isoTime.substring(0, 19).replace("T", " "));
            int offset = Integer.parseInt(isoTime.substring(19, 22));
            // For example 18:05:00 with "+01" is 17:05 UTC before conversion to London time.
            Long timelong = date.getTime() - offset * 3600 * 1000;
            formatter1.setTimeZone(TimeZone.getTimeZone("Europe/London"));
            retVal = formatter1.format(timelong);
            retVal = retVal.substring(11, 16);
        } catch (Exception ex){   }

        return retVal;
    }

    public HashMap loadServiceRoutes(String mobileUrl, String filePath){
        HashMap serviceNames = new HashMap();
        JSONObject listArray;
        try {
            listArray = fetchJsonObject(mobileUrl, filePath);
            serviceNames = this.mapRouteRefs(listArray.getJSONArray("services"), serviceNames);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return serviceNames;
    }

    //Seconds from now until an ISO time with offset, -1 if it has passed
    public int secondsUntil(String isoTime) {
        // Parses the time the same way as formatTime, using only the hour part of the offset, and
        // returns whole seconds from now, truncated. A departure 90 s ahead gives 90; a passed or
        // unreadable time gives -1.
        int seconds = -1;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date now = new Date();
            Date date = formatter.parse(isoTime.substring(0, 19).replace("T", " "));
            long time = now.getTime();
            // The millisecond difference is cast to int before dividing, which holds differences
            // up to about 24 days.
            seconds = (int) (date.getTime() - Integer.parseInt(isoTime.substring(19, 22)) * 3600 * 1000 - time) / 1000;
            if (seconds < 0) {
                return -1;
            }
        } catch (Exception ex) {}
        return seconds;
    }

    //serviceColors: <name, name@@description>
    public HashMap loadServiceColors(String mobileUrl, String filePath){
        // Downloads the service list to filePath and builds its map through loadRouteNames; on
        // failure the map stays empty.
        HashMap serviceColors = new HashMap();
        JSONObject jObject = null;

        try {
            jObject = this.fetchJsonObject(mobileUrl, filePath);
            serviceColors = this.loadRouteNames(jObject.getJSONArray("services"), serviceColors);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return serviceColors;
    }

    public HashMap downloadRoutesJson(String serviceUrl, String filePath){
        // Requests the routes list through HttpRequester.request, saves the reply as routes.json
        // under dataDirectory, and builds name to name@@description@@group through
        // loadRouteDescriptions. Any failure leaves the map empty.
        HashMap routeDetails = new HashMap();
        try {
            String output = HttpRequester.request(serviceUrl, "get", null, "1",3);
            FileUtil.writeFile(dataDirectory+"/routes.json",output);
            JSONObject jObject = new JSONObject(output);

            routeDetails = this.loadRouteDescriptions(jObject.getJSONArray("routes"), routeDetails);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return routeDetails;
    }

    //HashMap serviceColors: <name, textColor@@baseColor>
    public HashMap loadAgencyNames(String mobileUrl, String filePath){
        // Downloads the service list to filePath and collects each service's colours through
        // loadRouteColors; on failure the map stays empty.
        HashMap serviceColors = new HashMap();
        JSONObject jObject = null;

        try {
            jObject = this.fetchJsonObject(mobileUrl, filePath);
            serviceColors = this.loadRouteColors(jObject.getJSONArray("services"), serviceColors);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return serviceColors;
    }

    //Eg: yyyyMMdd HH:mm    20160913 17:00
    public String minutesBetween(String time1, String time2){
        // Returns whole minutes from time1 to time2 as text, clamped at 0 when time2 is earlier:
        // on the same day 17:00 to 17:45 gives "45" and the reverse gives "0". Unparseable input
        // gives "".
        String retVal="";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm");
            Date st = formatter.parse(time1); Date et = formatter.parse(time2);
            int min = (int) ((et.getTime() - st.getTime()) / 60000);
            if (min<0) min=0;
            retVal = ""+min;
        } catch (Exception ex){}
        return retVal;
    }
}
