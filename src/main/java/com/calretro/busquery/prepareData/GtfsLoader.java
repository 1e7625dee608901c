/*
 * Builds request URLs for the bus-data host, downloads their replies as text, bytes or files, and
 * turns many replies into schedules, fare tables, arrival estimates and vehicle histories. A URL
 * joins ServerConfig's server root, the path and suffix from getServicePath and getServiceSuffix,
 * a query and the day token from getSessionToken, and buildUrl swaps its marker tokens for dots
 * and slashes. All members are static, so retryCount, useHttps, httpFallback, mode, useRemote, and
 * the cookieRequired and sslTrustAllSet flags that the downloaders flip themselves, are shared by
 * every caller until reset. Most public methods catch exceptions and return an empty value or
 * null.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class GtfsLoader {
    /**
     * One elapsed-time slot per concurrent server request in fetchFromMultipleServers; the array
     * is allocated anew at the start of each round and read by task index to find the quickest
     * reply.
     */
    static int[] threadTimes;
    /**
     * Passed through decodeCharMarkers by getServicePath, and the next field by getServiceSuffix;
     * both results are rebuilt from these on every call.
     */
    private static String encodedSegmentOne = "cgxabcboy";
    private static String encodedSegmentTwo = "qthr";
    /**
     * When set, getSchedules and fetchSchedules add testdb=1 to their requests.
     */
    public static boolean useTestDb;
    public static final String BOM = "\ufeff";
    public static boolean cacheEnabled = true;
    /**
     * Guard for trustAllHosts: once true, the socket factory is not installed again. A failed
     * https attempt in downloadWithRetry, resetTrustAllHosts and reset clear it.
     */
    public static boolean sslTrustAllSet;
    /**
     * Checked by logAsync: when false, only log types below 10 are dropped, and types 10 and above
     * are still sent.
     */
    public static boolean statsEnabled = true;
    /**
     * Chooses in buildUrl between ServerConfig.getPrefix(1) and getPrefix(0) for paths that carry
     * no scheme.
     */
    public static boolean useHttps = true;
    /**
     * Lets downloadWithRetry retry a failed https URL over http instead of giving up.
     */
    public static boolean httpFallback;
    /**
     * Attempt count for downloadWithRetry, fetchWithRetryMode and the retrying BusDataSettings
     * calls; zero or less makes the two loops here return null without any request.
     */
    public static int retryCount = 1;
    /**
     * Sent as tk2 by the form post, server-data, GTFS-RT, trip-data and favourite-stop requests;
     * setTokenId and setRole change it.
     */
    private static String tokenId = "21";
    /**
     * Folder on the default server that downloadAndUnzipCity fetches city archives from.
     */
    private static String dbName = "citydb5";
    /**
     * Realtime message text by city code, filled by getRealtimeMessage; it is emptied only by
     * clearCache and reset.
     */
    public static HashMap realtimeMsgCache = new HashMap();
    public static boolean debug;
    /**
     * Sent as User-Agent on every GET request and post built here.
     */
    private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36";
    /**
     * HHmmss of the last refreshSession call; while empty, buildDownloadParameters sends no
     * session parameter.
     */
    public static String sessionTime = "";
    /**
     * Turned on by a first 409 reply in the GET downloaders and then left on, adding the fixed
     * cookie to later GET requests until reset.
     */
    public static boolean cookieRequired = false;
    public static boolean standaloneMode = false;   // run as a command-line program: no usage statistics are sent
    public static boolean useLocalCache = false;    // a file already downloaded is used instead of downloading it again
    private static boolean useRemote = true;        // GTFS-RT feeds through the host (downloadGTFSRT) or straight from the feed
    private static int mode = 1;                    // 1: a failed download is retried on the next host, 0: on the same host
    /**
     * Map style text by style id, filled by getGMapStyle and emptied by clearGMapStyleCacheMap and
     * reset.
     */
    private static HashMap gMapStyleCacheMap = new HashMap();
    
    /**
     * Asks the frequency service for one route with isfreqroute=1 and parses the reply as a JSON
     * array; a reply that is missing or not an array makes the constructor throw, so the caller
     * gets an empty array rather than null.
     */
    public static JSONArray getFrequencyRoute(String routeId)
    {
        JSONArray freqArray = new JSONArray();
        try
        {
            String tk="";
            tk = getSessionToken();
            // getSessionToken already returns the whole &tk= pair, or nothing, so it is joined
            // straight onto the query.
            String url = ServerConfig.getDefaultServer()+getServicePath()+"zz*getBusFrequency2"+getServiceSuffix()+"?routeid="+java.net.URLEncoder.encode(routeId)+tk+"&isfreqroute=1";
            String content = fetchPlain(buildUrl(url));
            freqArray = new JSONArray(content);
        } catch(Exception ex){}
        return freqArray;
    } 
    
    /**
     * Same frequency service with getworkweekday=1, but through download with 60-second limits;
     * any failure, including a reply that is not a JSON array, leaves the empty array.
     */
    public static JSONArray getBusFrequency(String routeId) {
        JSONArray freqArray = new JSONArray();
        try {
            String tk = getSessionToken();
            String url = ServerConfig.getDefaultServer() + (getServicePath() + "zz*getBusFrequency2" + getServiceSuffix() + "?routeid=" + URLEncoder.encode(routeId) + tk + "&getworkweekday=1");
            String onlineUrl = buildUrl(url);
            int readTimeout = 60000;
            int connnectTimeout = 60000;
            String content = download(onlineUrl, connnectTimeout, readTimeout);
            freqArray = new JSONArray(content);
        } catch (Exception ex) {
        }
        return freqArray;
    }    
    
    /**
     * Only builds a URL: the default server root plus path, with markers expanded by buildUrl. No
     * request is made.
     */
    public static String fetchFromHost(String path) {
        return resolveUrl(ServerConfig.getDefaultServer()+path);
    }      
    
    // Turns the marker tokens of an encoded path into dots and slashes
    private static String decodePathMarkers(String input) {
        // Concatenating with the empty string turns a null input into the text null instead of
        // throwing; xx*, aa+ and bb- all become a dot, and yy* and zz* become a slash.
        return ("" + input)
                .replace("xx*", ".")
                .replace("yy*", "/")
                .replace("aa+", ".")
                .replace("bb-", ".")
                .replace("zz*", "/");
    }    
    
    /**
     * Swaps letters and letter groups for the characters of a service path. The replacements run
     * one after another on the growing result, so a later rule also sees the output of the earlier
     * ones, and reordering them changes what comes out.
     */
    private static String decodeCharMarkers(String input) {
        return ("" + input)
                .replace("th", "p")
                .replace("r", "l")
                .replace("q", ".")
                .replace("sji", "*")
                .replace("x", "i")
                .replace("abc", "-")
                .replace("o", "i")
                .replace("y", "n");
    }        
    
    /**
     * Downloads text with 8-second connect and read limits through downloadWithRetry in gzip mode
     * 0, so no Accept-Encoding is sent and the body is read as is; the reply may come from
     * ResponseCache.
     */
    static String fetchText(String url) {
        int readTimeout = 8000;
        int connnectTimeout = 8000;
        String result = fetchWithRetry(url,connnectTimeout,readTimeout);
        return result;
    } 

    /**
     * Fetches default server plus url and strips newlines and outer spaces; when the download
     * fails, fetchText returns null, the replace call throws and null is returned.
     */
    private static String fetchTrimmedAt(String url) {
        String result=null;
        try {
            String onlineUrl  = buildUrl(ServerConfig.getDefaultServer()+url);
            result = fetchText(onlineUrl);
            result = result.replace("\n","");
            result = result.trim();
        }
        catch(Exception ex) {
        }
        return result;
    }
    /**
     * Builds a per-direction table mapping stop sequence to fare text. The first three characters
     * of routeId are sent as the city code, and the reply is read as an array of objects, each
     * holding a direction and a fare list.
     */
    private static HashMap getMrtFareTable(String routeId) {
        HashMap fareMap = new HashMap();
        JSONArray fareArray = null;
        try
        {
            // A routeId shorter than three characters throws here, and the empty map is returned.
            String cityCode = routeId.substring(0,3);
            String tk=getSessionToken();
            String url = ServerConfig.getDefaultServer()+getServicePath()+"zz*getMRTFare"+getServiceSuffix()+"?citycode="+cityCode+"&src=&faresection=1&dstrouteid="+routeId+"&version=2.0"+tk;
            String onlineUrl  = buildUrl(url);
            String fareStr = fetchPlain(onlineUrl);
            if (fareStr != null) {
                fareArray = new JSONArray(fareStr);
                for( int i=0; i<fareArray.length(); i++) {
                    JSONObject json = fareArray.getJSONObject(i);
                    String direction = json.get("direction").toString();
                    HashMap dirMap = new HashMap();
                    JSONArray fareArray2 = json.getJSONArray("fare");
                    for (int j=0; j<fareArray2.length(); j++) {
                        JSONObject json2 = fareArray2.getJSONObject(j);
                        // These two reads keep nothing, but a missing stopid or seq2 throws,
                        // ending the parse with only the directions already finished in the map.
                        json2.getString("stopid");
                        String f1 = json2.get("f1").toString();
                        // Underscores in the fare text become spaces; a repeated seq1 within one
                        // direction keeps the later fare.
                        f1 = f1.replace("_"," ");
                        int seq1 = json2.getInt("seq1");
                        json2.getInt("seq2");
                        dirMap.put(seq1,f1);
                    }
                    fareMap.put(direction,dirMap);
                }
            }
        } catch (Exception ex){}
        return fareMap;
    }         
    
    /**
     * Fills the stored travel-time table of a route unless one exists. The first stop of each
     * direction is looked up locally, and the fare service is asked for travel minutes from those
     * stops. Every stop of the direction then gets its time in seconds, plus a fare text for
     * routes starting with hk.
     */
    private static void estimateRouteTimes(String routeId) {
        try {
            if ( EstimateTimeInfo.isExistRouteArrivalTime(routeId) ) return;
            String cityCode = routeId.substring(0,3);
            ArrayList stops =  ReadStopInfo.getStopInfoByRouteId( routeId);
            int minSeq;
            int minSeq2;
            // 100000 acts as the not-found mark, so only stops with a lower sequence can become a
            // direction's start.
            minSeq2=minSeq=100000;
            HashMap startStops = new HashMap();
            for(Iterator ie=stops.iterator(); ie.hasNext();) {
                StopInfo stopInfo = (StopInfo) ie.next();
                // For the smr city code, stops whose source name contains STC or PTC are never
                // taken as a start.
                if (cityCode.equals("smr"))
                {
                    String theNameSrc = stopInfo.nameSrc();
                    if (theNameSrc.contains("STC") || theNameSrc.contains("PTC")) continue;
                }
                // goBack 0 and 1 are the two directions; a stop with any other value is ignored,
                // and a direction with no stops gets no start entry.
                if (stopInfo.goBack.equals("0"))
                    if (stopInfo.sequenceNo < minSeq)
                    {
                        minSeq = stopInfo.sequenceNo;
                        startStops.put("0",stopInfo.nameSrc());
                    }
                if (stopInfo.goBack.equals("1"))
                    if (stopInfo.sequenceNo < minSeq2)
                    {
                        minSeq2 = stopInfo.sequenceNo;
                        startStops.put("1",stopInfo.nameSrc());
                    }
            }
            String srcNames = "";
            // HashMap key order is unspecified, so the names may be joined in either order; the
            // reply is later matched by name, not by position.
            for (Iterator ie = startStops.keySet().iterator(); ie.hasNext(); ) {
                String key = (String) ie.next();
                String name = (String) startStops.get(key);
                if (!srcNames.isEmpty()) srcNames = srcNames+",";
                srcNames = srcNames+name;
            }
            String tk=getSessionToken();
            String url = ServerConfig.getDefaultServer()+getServicePath()+"zz*getMRTFare"+getServiceSuffix()+"?citycode="+cityCode+"&src="+URLEncoder.encode(srcNames)+"&dstrouteid="+routeId+"&traveltime=1&returntype=array"+tk;
            String onlineUrl  = buildUrl(url);
            String fareStr = fetchPlain(onlineUrl);
            // Returning before clear leaves the stored times as they were when the fare service
            // gives nothing.
            if (fareStr == null || fareStr.isEmpty()) return;
            JSONArray fareArray = new JSONArray(fareStr);
            // Old rows are removed only once a reply is in hand, and the loop below then inserts
            // the new ones.
            EstimateTimeInfo.clear( routeId);
            for (Iterator ie = startStops.keySet().iterator(); ie.hasNext();) {
                String key = (String) ie.next();
                String srcName = (String) startStops.get(key);
                HashMap destStops = new HashMap();
                HashMap destFareStops = new HashMap();
                JSONObject fare = null;
                // Takes the first reply entry whose src equals this direction's start name; with
                // no match, the direction is skipped and gets no rows.
                for (int j = 0; j < fareArray.length(); j++) {
                    JSONObject json = fareArray.getJSONObject(j);
                    String name = json.getString("src");
                    if (name.equals(srcName)) {
                        fare = json;
                        break;
                    }
                }
                if (fare == null) continue;
                JSONArray jsonStops = fare.getJSONArray("fare");
                String stopName, stopId, travel, f1, f2;
                for (int j = 0; j < jsonStops.length(); j++) {
                    JSONObject json = jsonStops.getJSONObject(j);
                    stopName = json.getString("stopname");
                    stopId = json.getString("stopid");              
                    // Reply and local stop ids are both compared without any _n suffix, so
                    // repeated visits to a stop share one travel time.
                    stopId = stopId.split("_")[0];
                    f1 = "";
                    if (json.has("f1"))
                        f1 = json.get("f1").toString(); 
                    if (!f1.isEmpty())
                        destFareStops.put(stopId, f1); 
                    // A missing travel field is treated as no time for that stop.
                    try {
                        travel = json.getString("travel");
                    } catch (Exception ex) {
                        travel = null;
                    } 
                    if (travel != null && !travel.isEmpty()) {
                        int travelTime = 0;
                        try {
                            // Unparsable minutes count as 0.
                            travelTime = Integer.parseInt(travel);
                        } catch (Exception ex) {
                            travelTime = 0;
                        } 
                        // The start stop itself is forced to 0 minutes.
                        if (srcName.equals(stopName)) travelTime = 0; 
                        destStops.put(stopId, Integer.valueOf(travelTime));
                    }
                    
                }
                for (Iterator ee = stops.iterator(); ee.hasNext(); ) {
                    StopInfo stop = (StopInfo)ee.next();
                    if (!stop.goBack.equals(key)) continue;
                    String stopId2 = stop.stopId.split("_")[0];
                    Integer travelMinInt = (Integer)destStops.get(stopId2);
                    int estimateTime = stop.estimateTime;
                    int estimateTime2 = -1;
                    f2 = "";
                    // Only routes whose id starts with hk get a fare text; the others store an
                    // empty one.
                    if (routeId.startsWith("hk")) {
                        String fare2 = (String)destFareStops.get(stopId2);
                        if (fare2 != null) f2 = fare2; 
                    } 
                    if (travelMinInt != null) {
                        // Minutes become seconds: 12 minutes gives 720.
                        estimateTime2 = travelMinInt.intValue() * 60;
                    } 
                    // Stops without a travel time keep the estimate already held by their
                    // StopInfo.
                    if (estimateTime2 == -1) {
                        estimateTime2 = estimateTime;
                    } 
                    // Rows are written under the full stop id, suffix included.
                    EstimateTimeInfo.insertEstimateTime(routeId, stop.stopId, "", "", "", estimateTime2, f2);
                } 
            } 
        } catch (Exception ex) {}
    }    
    
    /**
     * Changes the folder used by downloadAndUnzipCity; downloadCityDiff uses its own fixed folder.
     */
    private static void setDbName(String name) {
        dbName = name;
    }
    
    /**
     * Runs a FetchTextTask on a new one-thread pool and waits for it; any failure in the task or
     * the wait gives null. The pool is shut down after each call.
     */
    private static String fetchInThread(String url)
    {
        String content=null;
        int nThread=1;
        String onlineUrl = url;
        ExecutorService pool = null;
        pool = Executors.newFixedThreadPool(nThread);
        Callable <String> worker = new FetchTextTask(onlineUrl);
        Future <String> future = pool.submit ( worker );        
        try
        {
            content = future.get();
        }
        catch (Exception ex){}
        pool.shutdown();
        return content;
    }    
    /**
     * Whole minutes from d2 to d1, truncated toward zero: 90 seconds gives 1, and minus 90 seconds
     * gives -1.
     */
    private static int minutesBetween(Date d1, Date d2) {
        long t1=d1.getTime();
        long t2=d2.getTime();
        int min = (int)( (t1-t2)/(60*1000));
        return min;
    }    
    
    /**
     * Prefixes url with ServerConfig.getPrefix(1), then applies the same marker swaps as
     * decodePathMarkers; the prefix passes through the swaps too.
     */
    public static String buildHttpsUrl(String url) {
        String result = null;
        String httpsStr = "https";
        String prefix;
        prefix = httpsStr;
        result = url;
        prefix = ServerConfig.getPrefix(1);
        result = prefix + result;
        result = result.replace("xx*",".");
        result = result.replace("yy*","/");
        result = result.replace("aa+",".");
        result = result.replace("bb-",".");
        result = result.replace("zz*","/");        
        return result;
    }

    /**
     * Text download on a worker thread without gzip. The first int is passed on as the read limit
     * and the second as the connect limit.
     */
    public static String download(String url, int readTimeout, int connectTimeout) {
        return fetchThreaded(url, readTimeout, connectTimeout, false);
    }
    
    /**
     * Main GET downloader for text. A cached reply for the URL wins. https URLs go first to
     * fetchWithRetryMode, and a failure there falls through to the plain loop below only with
     * httpFallback; that loop tries up to retryCount times. gzipMode 0 reads the body raw, 1
     * always unzips it, and 2 unzips only when the server says gzip. Replies are cached under the
     * URL as passed in, so a later call with that URL skips the network even when the reply came
     * through a fallback or redirect.
     */
    public static String downloadWithRetry(String url, int connectTimeout, int readTimeout, int gzipMode) {
        int debugCount=0;
        String result = null;
        String downloadUrl=url;
        int rand=0;
        int nTry = retryCount;
        String urlCache = ResponseCache.get(downloadUrl);
        if (urlCache != null) return urlCache;
        int statusCode=-1;
        if (url.toLowerCase().startsWith("https")) {
            result = fetchWithRetryMode(url,connectTimeout,readTimeout,gzipMode);
            if (result != null) {
                ResponseCache.put(url, result);
                return result;    
            }            
            
            // the secure attempt failed, so the trust setup is redone next time
            sslTrustAllSet = false;
            if (httpFallback) {
                // replace swaps every https in the string, including any in the path or query, not
                // only the scheme.
                String httpUrl = downloadUrl.replace("https","http");
                downloadUrl = httpUrl;
            }
            else return result;
        }
        while (nTry>0) {
            // A random tag ties together the log lines of one attempt.
            rand = (int) (Math.random()*10000);
            try {
                // In mode 1 the attempt number 0, 1, 2 and so on is passed to switchServer, so
                // retries can move between servers; in mode 0 it is always 0.
                downloadUrl = ServerConfig.switchServer(downloadUrl,(mode == 1) ? debugCount : 0);
                debugCount++;                
                if (debug)
                    System.out.println("[BUS] Downloading ...." + downloadUrl);
                ReadBusInfoDB.log("[HOSTMONSTER ID#"+rand+"] "+downloadUrl);
                URL uri = new URL(downloadUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestMethod("GET");   
                urlConnection.setConnectTimeout(connectTimeout);
                urlConnection.setReadTimeout(readTimeout);
                if(gzipMode == 1 || gzipMode == 2)
                {
                	urlConnection.setRequestProperty("Accept-Encoding", "gzip");
                }
                if(cookieRequired){
                    String key = "humans_21909";
                    String value = "1";
                    urlConnection.setRequestProperty("Cookie",key+"="+value); 
                }
                urlConnection.setRequestProperty ( "User-Agent", userAgent );
                statusCode = urlConnection.getResponseCode();
                // A redirect is followed once through fetchWithRetryMode, with its own retries,
                // and that outcome ends this method; a redirect without Location falls through and
                // counts as a failed attempt.
                if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM) { 
                    // follow the redirect over the secure downloader
                    String location = urlConnection.getHeaderField("Location");
                    if (location != null) {
                        result = fetchWithRetryMode(location,connectTimeout,readTimeout,gzipMode);
                        if (result != null) {
                            ResponseCache.put(url, result);
                        }
                        return result;
                    }                        
                }
                else if(	!cookieRequired && statusCode == 409 ){
                	cookieRequired = true;
                	urlConnection.disconnect();
                	continue;
                }else if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConnection.getInputStream();
                    String encoding = urlConnection.getContentEncoding();
                    GZIPInputStream  gzipStream = null;


                    // If the gzip wrapper can't be built, the plain stream is read instead.
                    if(gzipMode == 1 || (gzipMode == 2 && encoding != null && "gzip".equals(encoding)))
                    {
                        try{
                            gzipStream = new GZIPInputStream(inputStream);
                        }catch(Exception e){
                        }
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead = -1;
                    if (gzipStream != null) {
                        // read returns -1 at the end of the stream, which stops the copy.
                        while ((bytesRead = gzipStream.read(buffer)) > 0) {
                            baos.write(buffer, 0, bytesRead);
                        }
                    }else{
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            baos.write(buffer, 0, bytesRead);
                        }
                    }

                    
                    byte [] rawdata = baos.toByteArray();
                    // The bytes are decoded as UTF-8 whatever charset the server names.
                    result = new String(rawdata, "UTF-8");
                    baos.close();
                    if(gzipStream != null) gzipStream.close();
                    inputStream.close();
                    // Cached under the URL the caller gave, not the switched or fallback one.
                    ResponseCache.put(url, result);
                    if (debug)
                        System.out.println("File downloaded ok");     
                    if (ReadBusInfoDB.enableLog) {
                        int resultLen = result.length();
                        // At most 300 characters of the reply go to the log.
                        if (resultLen > 300) resultLen = 300;
                        ReadBusInfoDB.log("[HOSTMONSTERRESULT ID#"+rand+"] "+result.substring(0,resultLen));                                    
                    }                    
                } else {
                    if (debug) {
                        System.out.println("No file to download. Server replied HTTP code: " + statusCode);
                    }

                }
                urlConnection.disconnect();
            } catch (Exception ex) {}
            // Only a missing result uses up an attempt; any exception inside the try lands here
            // with result still null.
            if (result == null) {
                ReadBusInfoDB.log("[HOSTMONSTER ID#"+rand+"] Failed!!!");
                nTry--;
                if (debug)
                    System.err.println("Retry downloading http, nTry="+nTry);
            }
            else break;
        }
        return result;
    }

    /**
     * Runs a PostTask on a one-thread pool and waits for it; on failure the stack trace is printed
     * and null returned. The second and third arguments reach PostTask in the order readTimeout,
     * connectTimeout.
     */
    private static String postWithTimeout(String url, int readTimeout, int connectTimeout, String postParam, String contentType) {
        String result = null;
        int nThread = 1;
        String onlineUrl = url;
        ExecutorService pool;
        pool = Executors.newFixedThreadPool(nThread);
        Callable < String > worker = new PostTask(onlineUrl, readTimeout, connectTimeout, postParam, contentType);
        Future < String > future = pool.submit(worker);
        try {
            result = future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        pool.shutdown();
        return result;
    }

    /**
     * Passes straight on to fetchInBackground.
     */
    public static String fetchThreaded(String url, int readTimeout, int connectTimeout, boolean gzip) {
        return fetchInBackground(url, readTimeout, connectTimeout, gzip);
    }    
    
    /**
     * Gets one stop's timetable. ext either holds flags (withversion, curtimeonly, withrouteid),
     * which add parameters and a millisecond timestamp, or has the form shown below, whose first
     * part is the time to highlight. The raw reply is returned for a withrouteid request or for
     * several comma-separated route ids. Otherwise the reply is parsed as a JSON array of times
     * and rendered by formatTimetable. A failed download, or a reply that is not an array, gives
     * an empty string.
     */
    public static String getSchedules(String routeId, String direction, String stopId, int stopSeq, int minD1Seq, int nTry, String pname, int nPerLine, String ext)
    {
        String content=null;
        String highlight = ext;
        String encodedRouteId = java.net.URLEncoder.encode(routeId);
        String encodedStopId = java.net.URLEncoder.encode(stopId);
        String test1="";
        if (useTestDb) test1 = "&testdb=1";
        String tk=getSessionToken();
        int withExtra=0;
        String live = "";
        String curTimeOnly = "";
        String withRouteId = "";
        String timeParam = "";
        String d1StopId = "";
        if(ext != null){
            if(ext.contains("withversion")){
                live = "&withversion=1";
                withExtra=1;
            }
            if(ext.contains("curtimeonly")){
                curTimeOnly = "&curtimeonly=1";
                withExtra=1;
            }
            if(ext.contains("withrouteid")){
                withRouteId = "&withrouteid=1";
                withExtra=1;
            }
            // The millisecond timestamp makes each flagged request URL differ from the one before.
            if(withExtra == 1){
            	Date nowDate = new Date();
                long time = nowDate.getTime();
                timeParam = "&ts="+time;
            }
            if(withExtra==0)
            {
            	// "<highlighted time>@<extra parameters>"
            	String [] paramGroup = ext.split("@");
                // The text after @ is appended to the URL as it stands, so it must already be in
                // &name=value form.
                if(paramGroup.length>1)d1StopId = paramGroup[1];
                highlight=paramGroup[0];
                // An empty highlight becomes null, which makes formatTimetable colour by the
                // current time instead.
                if(highlight.isEmpty()) highlight=null;
            }
        }
        String url = BusDataSettings.prepareUrl(ServerConfig.getDefaultServer() + getServicePath()+"zz*getBusStopSchedule"+getServiceSuffix())+"?routeid="+encodedRouteId+"&stopid="+encodedStopId+"&direction="+direction+"&stopseq="+stopSeq+"&mind1seq="+minD1Seq+"&pname="+pname+test1+tk
            +d1StopId+live+curTimeOnly+withRouteId+timeParam;
        String downloadPage = BusDataSettings.downloadWithRetries(url, nTry);
        if (downloadPage==null) return "";
        if (withRouteId.isEmpty() == false)
        {
            content = downloadPage;
        }        
        else if (routeId.split(",").length > 1) {
            content = downloadPage;
        }
        else
        {
            JSONArray contents = null;
            try{
                contents = new JSONArray(downloadPage);
            } catch(Exception ex){}               
            if (contents==null) return "";
            content = formatTimetable( routeId, contents, nPerLine, highlight);
        }
        return content;
    }    
    
    /**
     * Returns the reply text of the popular-type request, not a URL.
     */
    public static String getPopularTypeUrl(String cityCode, String pname, String filter, String language)
    {
        String url = getPopularType( cityCode, pname, filter, language);
        return url;
    }    
    
    /**
     * getHkData with nodb off.
     */
    public static String getHkDataDefault(String url, String method, String param, String useDbDirectly, int nTry)
    {
        String path = getHkData( url, method, param, useDbDirectly, false, nTry);        
        return path;
    }    
    
    /**
     * Sends user feedback as query parameters. The comment is URL-encoded, but the route id and
     * serial are not; tt carries the local hour and minute, and the language goes out as version.
     * Returns the reply text, or an empty string when building the request throws.
     */
    public static String submitFeedback(String citycode, String busRouteId, String comment, String pname, String serial, int seq, String language)
    {
        String result="";
        try{
            String comment1 = (comment == null)?"":"&comment="+java.net.URLEncoder.encode(comment);
            String busRouteId1 = (busRouteId == null)?"":"&id="+busRouteId;
            String serial1 = "&serial=" + ((serial == null)?"":serial);
            Date now = new Date();
            String tt= "&tt="+(String.format("%02d",now.getHours()) + ":" + String.format("%02d",now.getMinutes()));
            String pname1 = "&pname="+pname;
            String feedBackSeq = "&feedbackseq="+seq;
            String language1 = "&version="+language;           
            String tk=getSessionToken();
            String url = BusDataSettings.prepareUrl(ServerConfig.getDefaultServer()+getServicePath()+"zz*getFeedback"+getServiceSuffix())+"?citycode="+citycode+pname1+comment1+busRouteId1+tt+serial1+feedBackSeq+language1+
            tk;
            result = fetchPlain(url);
        } catch (Exception ex){}
        return result;
    }    
    
    /**
     * Routes a request for url through the host's proxy service. Each of up to nTryOrig rounds
     * picks a server with ServerConfig.pickServerIndex and calls fetchWithRetry with a 1-second
     * connect and 8-second read limit, which may itself try retryCount times. The first non-empty
     * reply is returned, and null after the last round. Once a request URL has succeeded, the same
     * URL is answered from ResponseCache.
     */
    public static String getHkData(String url, String method, String param, String useDbDirectly, boolean nodb, int nTryOrig) 
    {
        try{
            int nTry=nTryOrig;
            String urlParam = (param != null)?"&param="+java.net.URLEncoder.encode(param):"";
            String nodParam = (nodb == true) ? "&nodb=1" : "";
            String dbDirect = (useDbDirectly!=null)?"&usedbdirectly="+useDbDirectly:"";
            while (nTry>0) {
            	int randomPicker = ServerConfig.pickServerIndex();

                String serverName = ServerConfig.getServer(randomPicker);
                // resolveUrl runs before the target url is appended, so marker tokens inside the
                // encoded target are left alone.
                String requestUrl = resolveUrl(serverName+getServicePath()+"zz*getHKData.pl?url=")+java.net.URLEncoder.encode(url)+urlParam+"&method="+method+dbDirect+nodParam;
                String content = fetchWithRetry(requestUrl,1000,8000);
                if (content != null && !content.isEmpty()) return content;
                nTry--;
            }
            return null;
        }
        catch (Exception ex){
            return null;
        }       
    }       
    
    /**
     * Renders times as HTML, or, with nPerLine -1, as a plain comma-separated list. Without a
     * highlight, times earlier than now are grey, the first one not earlier is red and the rest
     * are blue; with a highlight, only the equal time is red. A line break follows every nPerLine
     * entries: with 3 and seven times, breaks come after the third and sixth. nPerLine 0, or any
     * value below -1, never matches the count, so everything stays on one line.
     */
    public static String formatTimetable(String title, JSONArray array, int nPerLine, String highlight) {
        String content="";
        try {
            if (nPerLine == -1) {
                for(int i=0; i<array.length(); i++)
                {
                    if (!content.isEmpty()) content=content+",";
                    content = content +array.getString(i);
                }
                return content;
            }                
            boolean firstRed=true;
            Date now = new Date();
            // Times are compared as text, which orders correctly only for zero-padded HH:mm, such
            // as 09:05 before 10:00.
            String curTime = String.format("%02d",now.getHours()) + ":" + String.format("%02d",now.getMinutes());
            // Titles starting with lon or edb use London time; the others use the default time
            // zone.
            if (title.startsWith("lon")||title.startsWith("edb")) {
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                df.setTimeZone(TimeZone.getTimeZone("Europe/London"));
                curTime = df.format(now);
            }
            int nInLine=0;
            String tableStr="<font color=#ff0000><u><b>Timetables</b></u></font>";
            StringBuilder tsb = new StringBuilder();
            tsb.append(tableStr); tsb.append("<br>");
            for(int i=0; i<array.length(); i++)
            {
                if (nInLine>0) tsb.append("&emsp;");
                String timeStamp= array.getString(i);
                if (highlight == null) {
                    if (timeStamp.compareTo(curTime) < 0)
                        timeStamp = "<font color=#888888>" + timeStamp + "</font>";
                    else if (firstRed){
                        timeStamp = "<font color=#ff0000>" + timeStamp + "</font>";
                        firstRed = false;
                    }
                    else {
                        timeStamp = "<font color=#0000ff>" + timeStamp + "</font>";
                    }
                }
                else{
                    if (highlight.equals(timeStamp))
                        timeStamp = "<font color=#ff0000>" + timeStamp + "</font>";
                    else
                        timeStamp = "<font color=#0000ff>" + timeStamp + "</font>";

                }
                tsb.append(timeStamp);
                nInLine++;
                if (nInLine==nPerLine)
                {
                    tsb.append("<br>");
                    nInLine=0;
                }
            }
            content = tsb.toString();
        } catch (Exception ex){}
        return content;
    }    
    
    /**
     * Asks for a route's schedule, or with withLink for the linked variant from another service.
     * Returns the reply text, or an empty string when building the request throws.
     */
    public static String getHkSchedule(String routeId, boolean withLink) {
        String schedstring = "";
        try {
            String tk = getSessionToken();
            String url = ServerConfig.getDefaultServer() + getServicePath() + "zz*getBusFrequency2" + getServiceSuffix() + "?routeid=" + URLEncoder.encode(routeId) + tk + "&gethkschedule=1";
            String onlineUrl = buildUrl(url);
            if (withLink) {
                url = ServerConfig.getDefaultServer() + getServicePath() + "zz*getHKScheduleWithLink" + getServiceSuffix() + "?routeid=" + URLEncoder.encode(routeId) + tk;
                onlineUrl = buildUrl(url);
            }
            schedstring = fetchPlain(onlineUrl);
        } catch (Exception ex) {
            schedstring = "";
        }
        return schedstring;
    }    
    
    /**
     * First stop in list order on the given direction with that sequence number, or null.
     */
    private static String findStopIdBySeq(ArrayList stopList, String direction, int seq) {
        for (Iterator k = stopList.iterator(); k.hasNext(); ) {
            StopInfo info = (StopInfo) k.next();
            if (!info.goBack.equals(direction))
                continue;
            if (info.sequenceNo == seq) {
                return info.stopId;
            }
        }
        return null;
    }    
    
    /**
     * The added underscore keeps a prefix such as abc12 from matching abc123_1; the first match in
     * list order is returned, or null.
     */
    private static String findStopIdByPrefix(ArrayList stopList, String direction, String prefix) {
        String prefix2 = prefix + "_";
        for (Iterator k = stopList.iterator(); k.hasNext(); ) {
            StopInfo info = (StopInfo) k.next();
            if (!info.goBack.equals(direction))
                continue;
            if (info.stopId.startsWith(prefix2)) {
                return info.stopId;
            }
        }
        return null;
    }    
    
    // Interpolates the passing time at stop sequence cur from the times seen at other sequences
    public static String estimateArrival(HashMap schedule, int cur) {
        String result = "";
        try {
            if (debug) {
                System.out.println("New Schedule");
                for (Iterator ie = schedule.keySet().iterator(); ie.hasNext();) {
                    Integer key = (Integer) ie.next();
                    String t1 = (String) schedule.get(key);
                    System.out.println(key + " " + t1);
                }
            }
            // An exact entry for cur is returned as is; keys are expected to be Integer sequence
            // numbers and values time strings.
            result = (String) schedule.get(Integer.valueOf(cur));
            if (result != null) return result;
        }
        catch (Exception ex) {
            return "";
        }
        try {
            // Keys are walked in ascending order, looking for the first one above cur.
            Set set = schedule.keySet();
            String last = "";
            int lastKey = -1;
            ArrayList arrays = new ArrayList(set);
            Collections.sort(arrays, new IntegerComparator());
            for (Iterator ie = arrays.iterator(); ie.hasNext(); ) {
                Integer key = (Integer)ie.next();
                String t1 = (String)schedule.get(key);
                if (key.intValue() > cur) {
                    // With no known point before cur, the next time is moved back by cur - key,
                    // but only when that point is at most 4 sequences ahead; a wider gap gives up
                    // on interpolation.
                    if (last.isEmpty()) {
                        if (key.intValue() - cur > 4) {
                            break;
                        }
                        result = CsvLineParser.shiftTime(t1, cur - key.intValue());
                    }
                    else {
                        // Between two known points at most 5 sequences apart, the earlier time
                        // moves forward by its share of their difference. If timeDifference gives
                        // 9, the points are 3 apart and cur is 2 past the earlier one, then 9/3 is
                        // 3 and 3*2 is 6. Dividing first drops any remainder.
                        if (key.intValue() - lastKey > 5) {
                            break;
                        }
                        int d1 = CsvLineParser.timeDifference(last, t1);
                        int interval = key.intValue() - lastKey;
                        int dif2 = cur - lastKey;
                        d1 = d1 / interval;
                        d1 *= dif2;
                        result = CsvLineParser.shiftTime(last, d1);
                    }
                    return result;
                }
                lastKey = key.intValue();
                last = t1;
            }
            // result is still null here, after a gap was too wide or all keys lie at or below cur;
            // an empty map returns that null.
            if (result != null || arrays.size() <= 0)
                return result;
            // The fallbacks append E: before the first key, the first time is used; after the last
            // key, the last time.
            if (cur < ((Integer)arrays.get(0)).intValue()) {
                result = ((String)schedule.get(arrays.get(0))) + "E";
            }
            else if (cur> ((Integer)arrays.get(arrays.size() - 1)).intValue()) {
                result = ((String)schedule.get(arrays.get(arrays.size() - 1))) + "E";
            }    
            else
            {
                // cur lies inside the range but matches no key, so the first key below it in
                // ascending order is always the smallest key, and its time is used.
                for (Iterator ie = arrays.iterator(); ie.hasNext(); ) {
                    Integer key = (Integer)ie.next();
                    if (cur > key) {
                        result = ((String)schedule.get(key));
                        result = result + "E";
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {}
        return result;
    }    
    
    /**
     * Passes on to extractMessage.
     */
    public static String getServiceMessage(JSONObject jsonResult, int isBus, String language)
    {
        String content = extractMessage(jsonResult, isBus,language);
        return content;
    }    
    /**
     * Passes on to getMrtFareMap.
     */
    public static HashMap getMrtFareDetail(String cityCode, String src, String routeId)
    {
        HashMap map = getMrtFareMap(cityCode, src, routeId);
        return map;
    }    
    
    /**
     * Passes on to buildArrivalMap.
     */
    public static HashMap getArrivalTimes(String routeId, ArrayList stops, JSONArray vehicles, int direction1Offset, HashMap direction1Added) {
        HashMap arrivalTimes = buildArrivalMap(routeId, stops, vehicles,direction1Offset, direction1Added);
        return arrivalTimes;
    }

    /**
     * Turns direction → (route → times) into one entry per time. Every time becomes
     * route@time@direction, and the list is sorted with StringListComparator. The i-th entry is
     * stored under i padded to four digits plus @ and the direction, mapping its route to a
     * one-item list; index 7 of direction 0 gives the key 0007@0. Every route id seen is also
     * added as a key pointing to one shared map whose 1 entry is an empty list.
     */
    public static HashMap reindexSchedule(HashMap map)
    {
        HashMap result = new HashMap();
        try {
            ArrayList scheduleList = new ArrayList();
            for (Iterator ie = map.keySet().iterator(); ie.hasNext(); ) {
                String direction = (String) ie.next();
                HashMap routes = (HashMap) map.get(direction);
                for (Iterator iter = routes.keySet().iterator(); iter.hasNext(); ) {
                    String r1 = (String) iter.next();
                    ArrayList schedule = (ArrayList) routes.get(r1);
                    for (Iterator i = schedule.iterator(); i.hasNext(); ) {
                        String t1 = (String) i.next();
                        // Route ids and times must not contain @, or the split below picks the
                        // wrong parts.
                        String s1 = r1 + "@" + t1 + "@" + direction;
                        scheduleList.add(s1);
                    }
                }
            }

            Collections.sort(scheduleList, new StringListComparator());
            HashMap singleRoute = new HashMap();
            singleRoute.put("1",new ArrayList());
            for (int i = 0; i < scheduleList.size(); i++) {
                String s1 = (String) scheduleList.get(i);
                String[] items = s1.split("@");
                // Past 9999 entries the index grows to five digits, since %04d only pads.
                String newRouteId = String.format("%04d", Integer.valueOf(i)) + "@" + items[2];
                String t1 = items[1];
                String r1 = items[0];
                HashMap routes2 = (HashMap) result.get(newRouteId);
                if (routes2 == null) {
                    routes2 = new HashMap();
                    ArrayList schedule2 = new ArrayList();
                    schedule2.add(t1);
                    routes2.put(r1, schedule2);
                    result.put(newRouteId, routes2);
                } else {
                    ArrayList schedule2 = (ArrayList) routes2.get(r1);
                    if (schedule2 == null) {
                        schedule2 = new ArrayList();
                        schedule2.add(t1);
                        routes2.put(r1, schedule2);
                    } else {
                        schedule2.add(t1);
                    }
                }
                result.put(r1, singleRoute);
            }
        } catch (Exception ex) {
        }
        return result;
    }    
    
    /**
     * Plain schedule request stamped with the current local HH:mm.
     */
    public static JSONArray getSchedules(String[] routeIds) {
        JSONArray schedules = fetchSchedules(routeIds, null, null, null, null, getCurrentTime(), null);
        return schedules;
    }    
    
    public static JSONArray getSchedulesDefault(String[] routeIds, String arrivalInfo, String weekday, String date, String serialNo, String timeStamp)        
    {
        JSONArray schedules = fetchSchedules(routeIds, arrivalInfo, weekday, date, serialNo, timeStamp, null);
        return schedules;        
    }    
    /**
     * mode 1 asks for the fast reply and 2 for full trips; other values add nothing.
     */
    public static JSONArray fetchSchedulesWithExtra(String[] routeIds, String arrivalInfo, String weekday, String date, String serialNo, String timeStamp, String mode)
    {
        JSONArray schedules = fetchSchedules(routeIds, arrivalInfo, weekday, date, serialNo, timeStamp, mode);
        return schedules;        
    }    
    
    /**
     * queryDb with the default 16-second read limit.
     */
    public static JSONObject queryDbJson(String query, int dbType) {
        JSONObject jsonObject = queryDb(query,dbType,null);
        return jsonObject;
    }    
    
    /**
     * Sends a query text to the getdb service on ServerConfig.getServer(dbType), or on the default
     * server for -1, with retryCount attempts through BusDataSettings.downloadWithTimeout. A JSON
     * reply is parsed as an object, and any other text is wrapped as shown below; failure returns
     * null.
     */
    public static JSONObject queryDb(String query, int dbType, Integer readTimeout) {
        JSONObject jsonObject=null;

        
        try{
            String urlParam;
            // "<sql>##<database>" selects another database
            if (query.contains("##")) {
                String [] values = query.split("##");
                query = values[0];
                // The database name goes into the URL unencoded; with more than one ##, only the
                // first two parts are used.
                urlParam ="&database="+values[1];
            }
            else
                urlParam = "";
            if ( readTimeout == null)
                readTimeout=8000*2;

            String tk=getSessionToken();
            String url = "";
            if(dbType!=-1)
            {
                url = BusDataSettings.prepareUrl(ServerConfig.getServer(dbType)+getServicePath()+"zz*getdb"+getServiceSuffix())+"?sql="+java.net.URLEncoder.encode(query)+tk;
            }else{
                url = BusDataSettings.prepareUrl(ServerConfig.getDefaultServer() + getServicePath()+"zz*getdb"+getServiceSuffix())+"?sql="+java.net.URLEncoder.encode(query)+tk;
            }
            url = url+urlParam;
            int numberOfAttempts = GtfsLoader.retryCount;
            
            String parserCurString = BusDataSettings.downloadWithTimeout(url, numberOfAttempts, readTimeout);
            try {
                jsonObject = new JSONObject(parserCurString);
            } catch (Exception ex){
                // not JSON: wrap the plain text reply as {"value": ...}
                String buff2=("{\"value\":\""+ parserCurString+"\"}").replace("\r\n"," ");
                // Line breaks become spaces and backslashes are dropped so the text fits in the
                // quoted value; a double quote inside the reply still breaks the wrap, and then
                // null is returned. A null reply becomes the text null through the concatenation
                // above and comes back as that value.
                buff2 = buff2.replace("\n"," ");
                buff2 = buff2.replace("\\","");
                jsonObject = new JSONObject(buff2);
            }
        } catch (Exception ex){
        }             
        return jsonObject;
    }    
    
    /**
     * Like queryDb, but urlParam is placed before the token and the read limit is a fixed 16
     * seconds; a reply that is not a JSON object gives null rather than a wrapped value.
     */
    public static JSONObject queryDbWithSuffix(String query, int dbType, String urlParam) {
        JSONObject jsonObject=null;
        int readTimeout=16000;
        try{
            String url = "";
            String tk=getSessionToken();            
            
            if(dbType!=-1)
            {
            	url = BusDataSettings.prepareUrl(ServerConfig.getServer(dbType)+getServicePath()+"zz*getdb"+getServiceSuffix())+"?sql="+java.net.URLEncoder.encode(query)+urlParam;
            }else{
            	url = BusDataSettings.prepareUrl(ServerConfig.getDefaultServer() + getServicePath()+"zz*getdb"+getServiceSuffix())+"?sql="+java.net.URLEncoder.encode(query)+urlParam;
            }
            url+=tk;     
            
            int numberOfAttempts = GtfsLoader.retryCount;                    
            String parserCurString = BusDataSettings.downloadWithTimeout(url, numberOfAttempts, readTimeout);

            jsonObject = new JSONObject(parserCurString);
           
        } catch (Exception ex){
        }             
        return jsonObject;
    }        
    
    /**
     * getCarInfo without a CarInfo.
     */
    public static JSONObject getCarInfo(String routeId, String targetPlate, int type, String stopId, String pname)
    {
        return getCarInfo(routeId, targetPlate, type, stopId, pname, null); 
    }
   
    /**
     * Asks the car-info service about a route: optionally one plate and one stop, and, from
     * carInfo, one direction and position. A non-zero getArray is sent negated as date, so 1
     * becomes date=-1, and 0 sends no date. Returns the parsed reply, or null when the download
     * gives nothing or the reply is not JSON.
     */
    public static JSONObject getCarInfo(String routeId, String targetPlate, int getArray, String stopId, String pname, CarInfo carInfo) {   
        JSONObject jsonObject=null;
        try
        {
            String seq="";
            targetPlate =(targetPlate != null)?"&platenum="+targetPlate : "";
            String carArrayStr = (getArray != 0)?"&date="+(-getArray) : "";
            stopId = (stopId != null) ? "&stopid="+stopId:"";
            if (carInfo!= null)
            {
                try {
                    int rSeq = Integer.parseInt(carInfo.seq);
                    // return-direction sequence numbers continue after the outbound ones
                    if (carInfo.direction.equals("1"))
                    {
                        ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
                        if (stopList != null)
                        {
                            int minSeq = 0;
                            // The loop finds the highest outbound sequence, which is then
                            // subtracted: with outbound stops up to 20, return sequence 23 becomes
                            // 3. A route without stops leaves the number unchanged.
                            for (int i=0; i<stopList.size();i++)
                            {
                                if (((StopInfo)stopList.get(i)).goBack.equals("0") && ((StopInfo)stopList.get(i)).sequenceNo>minSeq)
                                        minSeq = ((StopInfo)stopList.get(i)).sequenceNo;
                            }
                            rSeq = rSeq -minSeq;
                        }
                    }
                        
                    // A non-numeric carInfo.seq throws above and drops the whole direction and
                    // position part.
                    seq="&direction="+carInfo.direction+"&seq="+rSeq+"&neartime="+carInfo.arrivalName;
                } catch (Exception ex) {}
            }
            String tk = getSessionToken();             
            String segmentThree = BusDataSettings.prepareUrl(ServerConfig.getDefaultServer()+getServicePath()+"zz*getCarInfo"+getServiceSuffix())+"?routeid="+routeId+targetPlate+carArrayStr+stopId+"&pname="+pname+seq+tk;
               
            int numberOfAttempts = GtfsLoader.retryCount;
            String carInfoResult = BusDataSettings.downloadWithRetries(segmentThree, numberOfAttempts);
            if (carInfoResult == null) return null;
            jsonObject = new JSONObject(carInfoResult);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }    
    
    /**
     * buildDownloadParameters on the default server.
     */
    public static JSONObject getServerInfo(String cityCode, String version, String serial, int type, ArrayList cityIdList, ArrayList cityList, 
            String sn, String pname, boolean withTs, String fontType, String rl, String rt)  
    {
        return buildDownloadParameters(ServerConfig.getDefaultServer(), cityCode, version, serial, type, cityIdList, cityList, 
            sn, pname, withTs, fontType, rl, rt);
    }    
    
    /**
     * Makes the next trustAllHosts call install its socket factory again.
     */
    public static void resetTrustAllHosts() {
        sslTrustAllSet = false;
    }    
    
    /**
     * Zero or less makes downloadWithRetry and fetchWithRetryMode return null without a request.
     */
    public static void setRetryCount(int count) {
        retryCount = count;
    }    

    /**
     * Starts one StatsLogThread per call and returns without waiting. Nothing is sent in
     * standalone mode, and with statistics off only types below 10 are dropped.
     */
    public static void logAsync(int type, String action, String routeId, String pname, String citycode, double latitude, double longitude) {
        try{
        	if (standaloneMode || (statsEnabled == false && type<10)) return;
        	Thread instance = new StatsLogThread(type,action,routeId,pname,citycode);
        	instance.start();
            
        } catch (Exception ex){            
        }
    }  

    public static void setUseHttps(boolean use) {
        useHttps = use;
    }  
    
    /**
     * Passes on to downloadAndUnzipCity.
     */
    public static boolean downloadAndUnzip(String busCode, String directory) {
        return downloadAndUnzipCity( busCode, directory);
    }   

    /**
     * Downloads url into targetFile in one attempt, or returns true at once when useLocalCache is
     * on and the file exists. Only a 200 reply writes the file, replacing any earlier one. Timeout
     * 0 leaves the read limit at the connection's default, and no connect limit is set. Any URL
     * containing https installs the trust setup first.
     */
    public static boolean downloadToFile(String url, String targetFile, int timeout) {
        if (useLocalCache && new File(targetFile).exists()) return true;
        boolean success = false;
        int nTry = 1;
        while (nTry > 0) {
            try {
                if (debug) System.out.println("[BUS] Downloading ...." + url);

                if (url.toLowerCase().contains("https"))
                {
                    trustAllHosts();
                }
                URL fileUrl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) fileUrl.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty ( "User-Agent", userAgent );
                if(cookieRequired){
                    String key = "humans_21909";
                    String value = "1";
                    urlConnection.setRequestProperty("Cookie",key+"="+value); 
                }
                
                if (timeout != 0) urlConnection.setReadTimeout(timeout);
                int statusCode = urlConnection.getResponseCode();
                if(	!cookieRequired && statusCode == 409 ){
                	cookieRequired = true;
                	urlConnection.disconnect();
                	// A first 409 turns the cookie on and retries without using up the single
                	// attempt; a second 409 ends the loop.
                	continue;
                }else if (statusCode == HttpURLConnection.HTTP_OK) {

                    InputStream inputStream = urlConnection.getInputStream();
                    FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
                    byte[] buffer = new byte[8192];
                    int bytesRead = -1;
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                    if (debug) System.out.println("File downloaded to " + targetFile);
                    success = true;
                } else {
                    if (debug) System.out.println("No file to download. Server replied HTTP code: " + statusCode);
                }
                urlConnection.disconnect();
            } catch (Exception ex) {}
            if (success == true) {
                break;
            }
            else
            {
                nTry--;        
            }
        }
        return success;        
    }
    
    /**
     * No exclude filters and no read limit; delete true also unzips the archive and then removes
     * it.
     */
    public static boolean downloadAndExtract(String url, String targetDirectory, boolean delete) {
        return downloadAndExtractFiltered( url, targetDirectory, delete, null, 0);
    }    

    public static boolean downloadAndExtractFiltered(String url, String targetDirectory, boolean delete, String excludeFilters, int timeout) {
        return downloadAndExtractImpl( url, targetDirectory, delete, excludeFilters, timeout);

    }
    
    /**
     * True when any entry has s equal to 1 and t equal to lastbus; a malformed entry ends the scan
     * with the answer found so far.
     */
    private static boolean hasLastBus(JSONArray stops)
    {
        boolean result=false;
        try {
            for (int i = 0; i < stops.length(); i++) {
                JSONObject json = stops.getJSONObject(i);
                if (json.getInt("s") == 1 && json.getString("t").equals("lastbus"))
                { 
                    result = true;
                    break;
                }
            }
        }
        catch (Exception ex){}
        return result;        
    }          
    
    /**
     * Downloads a GTFS-RT feed as bytes in one attempt. With useRemote off it comes straight from
     * feedUrl; otherwise it goes through the host's downloadGTFSRT service, with the feed URL
     * encoded as a parameter alongside city code, tk2, token, data source, package name and type.
     * Returns null on failure.
     */
    public static byte [] downloadGtfsRt( String cityCode, String feedUrl, int connectTimeout, int readTimeout, String type) {
        byte[] data = null;
        try {
            if (useRemote == false) return downloadBytes(feedUrl, connectTimeout, readTimeout, 1);
        	String gtfsrtParam = "&url="+java.net.URLEncoder.encode(feedUrl);        	
            String url = BusDataSettings.prepareUrl(ServerConfig.getDefaultServer()+GtfsLoader.getServicePath()+"zz*downloadGTFSRT"+getServiceSuffix()); 
            String tk=getSessionToken();
        	String pnameParam = (BusDataSettings.packageName != null) ? "&pname="+BusDataSettings.packageName : "";
        	pnameParam="&dbs="+BusDataSettings.dbSource+pnameParam;
            String typeParam = (type != null)?"&type="+type:"";
            String downloadUrl = "citycode=" + cityCode + "&tk2="+tokenId+
                 tk + 
                 gtfsrtParam  + pnameParam + typeParam;     
            url = url+"?"+downloadUrl;
            data = downloadBytes(url, connectTimeout, readTimeout, 1);
        } catch (Exception e) {
        }
        return data;
    }   
    
    /**
     * Runs a DownloadFlagTask on a one-thread pool and waits; failures print a stack trace and
     * give null. Callers compare the result with Boolean.TRUE, so null counts as a failed
     * download.
     */
    private static Boolean downloadFlagInThread(String url, String targetFile, int timeout) {
        int nThread = 1;
        String onlineUrl = url;
        ExecutorService pool;
        pool = Executors.newFixedThreadPool(nThread);
        Callable <Boolean> worker = new DownloadFlagTask(onlineUrl, targetFile, timeout);
        Future < Boolean > future = pool.submit(worker);
        Boolean flag = null;
        try {
            flag = future.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            flag = null;
        }
        pool.shutdown();
        return flag;
    }        
    
    /**
     * Turns a server path into a full URL. A bare path is prefixed by buildHttpsUrl when useHttps
     * is on, or by ServerConfig.getPrefix(0) otherwise, and then gets the same marker swaps; for
     * example, busyy*delayinfo.gz becomes the prefix plus bus/delayinfo.gz.
     */
    public static String buildUrl(String url) {
        String result;
        if (url.contains("://")) {
            // already a root from ServerConfig: only the markers are decoded
            result = decodePathMarkers(url);
        }
        else if (useHttps == true) {
            result = buildHttpsUrl(url);
        }
        else {
            String prefix;
           prefix = "http";
            prefix = ServerConfig.getPrefix(0);
            result = prefix + url;
            result = result.replace("xx*",".");
            result = result.replace("yy*","/");
            result = result.replace("aa+",".");
            result = result.replace("bb-",".");
            result = result.replace("zz*","/");
        }
        return result;
    }


    /**
     * Text download with a fixed 8-second connect limit and the given read limit.
     */
    private static String fetchTextWithTimeout(String url, int timeout) {
       String result=null;
       int connectTimeout=8000;
       result = fetchWithRetry(url,connectTimeout,timeout);
       return result;
    }      
    
    /**
     * downloadWithRetry in gzip mode 0.
     */
    private static String fetchWithRetry(String downloadUrl, int connectTimeout, int readTimeout) {
        return downloadWithRetry(downloadUrl, connectTimeout, readTimeout , 0);
    }
    
    /**
     * HTTPS-only counterpart of the loop in downloadWithRetry: up to retryCount attempts, with
     * server switching by mode, the same gzip modes and the 409 cookie step, but no redirect
     * handling and no caching. If a URL opens as a plain HTTP connection, the cast throws and that
     * attempt counts as failed. Returns null after the last attempt.
     */
    private static String fetchWithRetryMode(String downloadUrl, int connectTimeout, int readTimeout, int gzipMode) {
        String content=null;
        int nTry = retryCount;
        int counter=0;
        
        while (nTry>0) {
            int rand = (int) (Math.random()*10000);
            int statusCode;
            try {
                downloadUrl = ServerConfig.switchServer(downloadUrl,(mode == 1) ? counter : 0);
                counter++;
                
                if (debug)
                    System.out.println("[BUS] Downloading ...." + downloadUrl);
                ReadBusInfoDB.log("[HOSTMONSTERs ID#"+rand+"] "+downloadUrl);
                // Installs the trust setup on the first attempt; later calls return at once while
                // sslTrustAllSet stays true.
                trustAllHosts();
                HttpsURLConnection urlConnection;

                URL uri = new URL(downloadUrl);
                urlConnection = (HttpsURLConnection) uri.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(connectTimeout);
                urlConnection.setReadTimeout(readTimeout);
                if(gzipMode == 1 || gzipMode == 2)
                {
                	urlConnection.setRequestProperty("Accept-Encoding", "gzip");
                }
                urlConnection.setRequestProperty ( "User-Agent", userAgent );
                if(cookieRequired){
                    String key = "humans_21909";
                    String value = "1";
                    urlConnection.setRequestProperty("Cookie",key+"="+value); 
                }
                statusCode = urlConnection.getResponseCode();  
    
                if(	!cookieRequired && statusCode == 409 ){
                	cookieRequired = true;
                	urlConnection.disconnect();
                	continue;     
                }else if (statusCode != HttpURLConnection.HTTP_OK) {
                    if (debug) {
                        System.out.println("No file to download. Server replied HTTP code: " + statusCode);
                        String msg = urlConnection.getResponseMessage();
                        System.err.println("HttpResponseMsg: "+msg);
                    }
                } else {

                    InputStream inputStream = urlConnection.getInputStream();
                    String encoding = urlConnection.getContentEncoding();
                    GZIPInputStream  gzipStream = null;


                    if(gzipMode == 1 || (gzipMode == 2 && encoding != null && "gzip".equals(encoding)))
                    {
                        try{
                            gzipStream = new GZIPInputStream(inputStream);
                        }catch(Exception e){
                        }
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead = -1;
                    if (gzipStream != null) {
                        while ((bytesRead = gzipStream.read(buffer)) > 0) {
                            baos.write(buffer, 0, bytesRead);
                        }
                        
                    }else{
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            baos.write(buffer, 0, bytesRead);
                        }    
                    }
                    
                    byte [] rawdata = baos.toByteArray();
                    content = new String(rawdata, "UTF-8");
                    baos.close();

                    if(gzipStream != null) gzipStream.close();
                    inputStream.close();
                    if (debug)
                        System.out.println("File downloaded ok");
                    if (ReadBusInfoDB.enableLog) {
                        int resultLen = content.length();
                        if (resultLen > 300) resultLen = 300;
                        ReadBusInfoDB.log("[HOSTMONSTERsRESULT ID#"+rand+"] "+content.substring(0,resultLen));                                    
                    }
                }
                urlConnection.disconnect();
            }
            catch(Exception e){}
            if (content == null) {
                ReadBusInfoDB.log("[HOSTMONSTERs ID#"+rand+"] Failed!!!");
                nTry--;
                if (debug)
                    System.err.println("Retry downloading http, nTry="+nTry);
            }
            else break;
        }
        return content;
    }    
    
    /**
     * Runs a DownloadTask on a one-thread pool and waits; the first int reaches DownloadTask as
     * the read limit and the second as the connect limit. Failures print a stack trace and give
     * null.
     */
    private static String fetchInBackground(String url, int readTimeout, int connectTimeout, boolean gzip)
    {
        String result=null;
        int nThread=1;
        String onlineUrl = url;
        ExecutorService pool=Executors.newFixedThreadPool(nThread);
        Callable <String> worker = new DownloadTask(onlineUrl, readTimeout, connectTimeout, gzip);
        Future <String> future = pool.submit ( worker );
        try
        {
            result = future.get();
        } catch(Exception ex) {
            ex.printStackTrace();
            result = null;
        }        
        pool.shutdown();
        return result;
    }        
    /**
     * Like queryDbWithSuffix, but returns the reply text unparsed, fetched through fetchInThread;
     * null when the task or request building fails.
     */
    public static String queryDbText(String query, int dbType, String urlParam) {
        String parserCurString=null;
        try{
            String url = "";
            String tk=getSessionToken();            
            if(dbType!=-1)
            {
            	url = BusDataSettings.prepareUrl(ServerConfig.getServer(dbType)+getServicePath()+"zz*getdb"+getServiceSuffix())+"?sql="+java.net.URLEncoder.encode(query)+urlParam;
            }else{
            	url = BusDataSettings.prepareUrl(ServerConfig.getDefaultServer() + getServicePath()+"zz*getdb"+getServiceSuffix())+"?sql="+java.net.URLEncoder.encode(query)+urlParam;
            }
            url+=tk;
            parserCurString = fetchInThread(url);
           
        } catch (Exception ex){
            parserCurString = null;
        }             
        return parserCurString;
    }        

    
    /**
     * Passes on to fetchPlaceReview.
     */
    public static String getPlaceReview(String citycode, String placeId, String serial) {
        String result = null;
        result = fetchPlaceReview(citycode, placeId, serial);
        return result;
    }    
    
    /**
     * Sends a request with a body, using method as given. The reply is cached under url@postParam,
     * so a repeat of the same pair is answered without a request, and a null postParam gives the
     * key url@null. Up to nTry attempts switch servers as in downloadWithRetry; the scheme of
     * urlStr, not of the switched URL, picks the plain or the secure connection. There is no 409
     * cookie step, and gzip is unzipped only when the reply says so.
     */
    static String postWithRetry(String urlStr, String label, String method, int connectTimeout, int readTimeout, int nTry, String postParam, boolean gzip, String contentType, ArrayList cookies) {
        String content = null;
        int debugCount=0;
        String downloadUrl=urlStr;
        int rand=0;
        int statusCode;
        String cacheKey = urlStr + "@" + postParam;
        String urlCache = ResponseCache.get(cacheKey);
        if (urlCache != null) return urlCache;
        while (nTry>0) {
            rand = (int) (Math.random()*10000);

            try {
                boolean isHttps = urlStr.contains("https");
                if (debug)
                    System.out.println("[BUS] Downloading ...."+urlStr+"\nPostParam:"+postParam);
                ReadBusInfoDB.log("[HTTPPOST ID#"+rand+"] "+urlStr+ " "+postParam);
                byte[] bytes=null;
                URL url;
                int bodyLength=0;
                downloadUrl = ServerConfig.switchServer(downloadUrl,(mode == 1) ? debugCount : 0);
                debugCount++;
                url = new URL(downloadUrl);                    

                boolean success = false;
                if (postParam != null) {
                    bytes = postParam.getBytes();
                    bodyLength = bytes.length;
                }

                HttpURLConnection urlConnection = null;
                HttpsURLConnection secureConnection = null;
                if (isHttps == false)
                {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod(method);   
                    urlConnection.setConnectTimeout(connectTimeout);
                    urlConnection.setReadTimeout(readTimeout);
                    urlConnection.setRequestProperty("accept", "application/json");
                    urlConnection.setRequestProperty("Content-Type", contentType);
                    urlConnection.setRequestProperty("charset", "utf-8");

                    urlConnection.setRequestProperty("Accept-Encoding", "gzip");
                    urlConnection.setRequestProperty ( "User-Agent", userAgent );
                    if (cookies!=null)
                        try {
                            StringBuilder sb = new StringBuilder();
                            // Each cookie is followed by a semicolon: a=1 and b=2 give a=1;b=2;.
                            for (Iterator ie=cookies.iterator(); ie.hasNext(); ) {
                                String key = (String)ie.next();
                                key=key+";";
                                sb.append(key);
                            }
                            String cookieString = sb.toString();
                            urlConnection.addRequestProperty("Cookie", cookieString);
                        } catch (Exception ex){}
                    if (bytes != null) {
                        // No body is written when postParam is null.
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestProperty("Content-Length", "" + bodyLength);
                        urlConnection.getOutputStream().write(bytes);
                    }
                    statusCode = urlConnection.getResponseCode();
                    success = (statusCode == HttpURLConnection.HTTP_OK);
                }
                else
                {
                    secureConnection = (HttpsURLConnection) url.openConnection();
                    secureConnection.setRequestMethod(method);
                    secureConnection.setConnectTimeout(connectTimeout);
                    secureConnection.setReadTimeout(readTimeout);
                    secureConnection.setRequestProperty("accept", "application/json");
                    secureConnection.setRequestProperty("Content-Type", contentType);
                    secureConnection.setRequestProperty("charset", "utf-8");

                    secureConnection.setRequestProperty("Accept-Encoding", "gzip");
                    secureConnection.setRequestProperty ( "User-Agent", userAgent );
                    if (cookies!=null)
                        try {
                            StringBuilder sb = new StringBuilder();
                            for (Iterator ie=cookies.iterator(); ie.hasNext(); ) {
                                String key = (String)ie.next();
                                key=key+";";
                                sb.append(key);
                            }
                            String cookieString = sb.toString();
                            secureConnection.addRequestProperty("Cookie", cookieString);
                        } catch (Exception ex){}

                    if (bytes == null)
                        success = true;
                    else {
                        secureConnection.setDoOutput(true);
                        secureConnection.setRequestProperty("Content-Length", "" + bodyLength);
                        secureConnection.getOutputStream().write(bytes);
                    }
                    statusCode = secureConnection.getResponseCode();  
                    success = (statusCode == HttpURLConnection.HTTP_OK); 
                }
                    
                if (success) {
                    InputStream inputStream = null;
                    String encoding = null;
                    if (isHttps == true)
                        inputStream = secureConnection.getInputStream();
                    else
                        inputStream = urlConnection.getInputStream();

                    if (isHttps == true)
                     encoding = secureConnection.getContentEncoding();
                    else                    
                     encoding = urlConnection.getContentEncoding();                                

                    GZIPInputStream gzipStream = null;
                    if(encoding != null && "gzip".equals(encoding))
                    {
                        gzipStream = new GZIPInputStream(inputStream);
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead = -1;
                    if (gzipStream != null) {
                        while ((bytesRead = gzipStream.read(buffer)) > 0) {
                            baos.write(buffer, 0, bytesRead);
                        }
                    } else {
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            baos.write(buffer, 0, bytesRead);
                        }
                    }

                    byte[] rawdata = baos.toByteArray();
                    content = new String(rawdata, "UTF-8");
                    baos.close();

                    if (gzipStream != null) gzipStream.close();
                    inputStream.close();
                    // Stored under the url@postParam key checked at the top.
                    ResponseCache.put(cacheKey,content);
                    if (ReadBusInfoDB.enableLog) {
                        int resultLen = content.length();
                        if (resultLen > 300) resultLen = 300;
                        ReadBusInfoDB.log("[HTTPPOSTRESULT ID#"+rand+"] "+content.substring(0,resultLen));                                    
                    }                    
                    
                } else {
                    if (debug) {
                        System.out.println("No file to download. Server replied HTTP code: " + statusCode);
                    }

                }
                if (isHttps == true) {
                    secureConnection.disconnect();
                }
                else
                    urlConnection.disconnect();                
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An exception or a non-200 reply uses up one attempt.
            if (content == null) {
                ReadBusInfoDB.log("[HTTPPOST ID#"+rand+"] Failed");
                nTry--;
                if (debug)
                    System.err.println("Retry downloading http, nTry=" + nTry);
            }
            else break;
        }
        return content;
    }     
    
    /**
     * isBus 0 reads the msgbus keys and any other value the msgtrain keys. The tw text is taken
     * first and replaced by the en text when language is en, in any case, and that key exists.
     * Missing keys give an empty string; the result has line breaks removed and is trimmed.
     */
    private static String extractMessage(JSONObject jsonObject, int isBus, String language)
    {
        String msg="";
        try{
            if ( isBus == 0)
            {
                if(jsonObject.has("msgbustw"))
                	msg = jsonObject.getString("msgbustw");
                if(language.toLowerCase().equals("en")){
                	if(jsonObject.has("msgbusen")) 
                		msg = jsonObject.getString("msgbusen");
                }
            }
            else
            {
                if(jsonObject.has("msgtraintw")) 
                	msg = jsonObject.getString("msgtraintw");
                if(language.toLowerCase().equals("en")){
                	if(jsonObject.has("msgtrainen")) msg = jsonObject.getString("msgtrainen");
                }
            }
            if (msg != null)
            {
                msg = msg.replace("\n","");
                msg= msg.trim();
            }
        }
        catch (Exception ex){}
        return msg;        
    }    
    
    /**
     * Estimates when buses passed one stop on a given date from recorded vehicle reports. Rows
     * come ordered by plate and GPS time; each trip's sequence-to-time points are collected, and
     * estimateArrival turns each trip into one time for the stop. The times are sorted with
     * TimeComparator; an exception leaves the list as built up to that point.
     */
    public static ArrayList getStopArrivalTimes(String routeId, String stopId, String dateStr, String pname)
    {
        ArrayList results = new ArrayList();
        try {
            ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
            StopInfo thisStop = EstimateTimeInfo.findStopInfoByStopId(stopList,stopId);

            int minSeq =100000;
            int countSameGoback=0;
            for (Iterator ie =stopList.iterator(); ie.hasNext(); ){
                StopInfo stop =(StopInfo)ie.next();
                if (stop.goBack.equals("1"))
                {
                    if (stop.sequenceNo < minSeq)
                        minSeq = stop.sequenceNo;
                }
                if (stop.goBack.equals(thisStop.goBack))
                    countSameGoback=countSameGoback+1;
            }
            
            int tgtSeq = thisStop.sequenceNo;
            // Return-direction stops are renumbered from 1: with the return direction starting at
            // 21, stop 25 becomes 5.
            if (thisStop.goBack.equals("1"))
                tgtSeq = thisStop.sequenceNo-minSeq+1;
            if (debug) System.out.println("Find: "+tgtSeq+" "+thisStop.stopId+" "+thisStop.name());
        
            int dbType = -1;
            // Only rows of this stop's direction on dateStr are asked for.
            String sql = "<s> platenum,direction,seq,gpstime from carinforealtime where routeid='"+routeId+"' and gpsdate='"+dateStr+"' and direction="+thisStop.goBack+" order by platenum,gpstime";
            String urlParam = getTimeParam()+"&pname="+pname;
            int compareSeq=-1;
            JSONObject json = queryDbWithSuffix( sql,dbType,urlParam);
            if (json != null) {
                JSONArray jsonArray = json.getJSONArray("result");
                HashMap timeMap = new HashMap();
                String prevPlate="";
                String prevDirection ="";
                // The loop starts at index 1, so the first element of the result array is never
                // read as a report.
                for (int i = 1; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    JSONArray result = jsonObj.getJSONArray("data");
                    String plate = result.getString(0);
                    String direction = result.getString(1);   
                    int seq = Integer.parseInt(result.getString(2));
                    String gps = result.getString(3)   ;
                    // Reports before 04:00 come back null from normalizeTime and are skipped.
                    gps = normalizeTime(gps);
                    if (gps == null) continue;
                    String arrivalTime = null;
                    // a new trip starts when the sequence drops or the vehicle changes
                    if ( seq < compareSeq || 
                         plate.equals(prevPlate) == false ||
                         direction.equals(prevDirection) == false ) {
                        // A finished trip is estimated only with more than 3 points, or more than
                        // 1 when this direction has fewer than 4 stops.
                        if ( (timeMap.size() > 3 || (countSameGoback <4  && timeMap.size()>1)) )
                        {
                            arrivalTime=estimateArrival(timeMap, tgtSeq);
                            if (arrivalTime != null) results.add(arrivalTime);
                            if (debug) System.out.println("Got arrivaltime: "+tgtSeq+" -> "+arrivalTime);
                        }
                        timeMap.clear();
                    }
                    
                    // A repeated report at the same sequence keeps its first time, except at
                    // sequence 1, where each report overwrites the time.
                    if (compareSeq != seq || seq==1)
                        timeMap.put(seq, gps);
                    compareSeq = seq;
                    prevPlate = plate;
                    prevDirection = direction;
                    if (debug) System.out.println(plate+" "+direction+" "+seq+" "+gps);
                }
                // The last trip is estimated with any number of points, without the threshold used
                // above.
                if (timeMap.size() > 0)  {
                    String arrivalTime=estimateArrival(timeMap, tgtSeq);
                    if (arrivalTime != null) results.add(arrivalTime);
                    if (debug) System.out.println("Got arrivaltime: "+tgtSeq+" -> "+arrivalTime);
                    timeMap.clear();
                }
                
            }
            Collections.sort(results, new TimeComparator());
        }
        catch (Exception ex) {}
        return results;
    }    
    
    /**
     * Maps stop ids of routeId to arrival texts from a vehicle array. Entries whose r differs from
     * routeId are skipped; d gives the direction and s the list of stop entries. Each stop entry
     * is placed by its station id i, matched as the first three characters of routeId plus i plus
     * an underscore, or, failing that, by its sequence number.
     */
    private static HashMap buildArrivalMap(String routeId, ArrayList stops, JSONArray vehicles, int direction1Offset, HashMap direction1Added)
    {
        HashMap arrivalTimes = new HashMap();        
        try{
            Date now = new Date();
            String dateStr = String.format("%04d", Integer.valueOf(now.getYear() + 1900)) + "/" + String.format(
                    "%02d", Integer.valueOf(now.getMonth() + 1)) + "/" + String.format("%02d", Integer.valueOf(now.getDate()));
            SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
            for(int i=0; i<vehicles.length(); ++i){
                JSONObject json = vehicles.getJSONObject(i);
                String route = json.getString("r");
                if (route.equals(routeId) == false)
                    continue;
                String direction1 = new StringBuilder(String.valueOf(json.getInt("d"))).toString();
                JSONArray stops1 = json.getJSONArray("s");
                // When any stop entry carries the last-bus mark, direction1Added records the
                // direction, and every time of this vehicle is replaced by a fixed text.
                boolean hasLastBus = hasLastBus(stops1);
                if (hasLastBus)
                {
                    direction1Added.put(direction1,Integer.valueOf(1));
                }                
                HashSet stopStationIds = new HashSet();
                HashMap stationCounts = new HashMap();
                for (int j=0; j<stops1.length(); j++) {
                    JSONObject json1 = stops1.getJSONObject(j);
                    int stopSeq = json1.getInt("s");
                    // Return-direction sequences are shifted to the local numbering: with
                    // direction1Offset 10, s 3 becomes 12.
                    if (direction1.equals("1"))
                        stopSeq = stopSeq+direction1Offset-1;
                    
                    String arrivalTime = json1.getString("t");
                    
                    if (hasLastBus)
                    {
                        arrivalTime = "\u672b\u73ed\u5df2\u904e";
                    }
                    
                    String stationId="";
                    if(json1.has("i"))
                    	stationId=json1.getString("i");
                    String stopId;
                    if (stationId != null && stationId.isEmpty() == false)
                    {
                        stopStationIds.add(stationId);
                        String routeId3 = routeId.substring(0,3);
                        stopId = findStopIdByPrefix(stops,direction1,routeId3+stationId);
                        if (stopId == null)
                            stopId = findStopIdBySeq(stops,direction1,stopSeq);
                    }
                    else
                        stopId = findStopIdBySeq(stops,direction1,stopSeq);
                    // repeated stops get a numbered suffix
                    Integer count = (Integer)stationCounts.get(stopId);
                    if (count != null)
                    {
                        int c2 = count.intValue();
                        stopId = stopId+"_"+(c2+1);
                        stationCounts.put(stopId,Integer.valueOf(c2+1));
                    }else{
                        stationCounts.put(stopId,Integer.valueOf(0));
                    }
                    if (stopId == null)
                        continue;
                    // The first vehicle in array order that reaches a stop decides its time; later
                    // ones do not overwrite it.
                    if (arrivalTimes.get(stopId) == null) {
                        arrivalTimes.put(stopId, arrivalTime);
                    }
                }                
            }
        } catch (Exception ex) {}
        return arrivalTimes;
    }    

    
    
    /**
     * Schedule request in fast mode 1, stamped with the current local time.
     */
    public static JSONArray getFastSchedules(String[] routeIds) {
        JSONArray schedules = fetchSchedules(routeIds, null, null, null, null, getCurrentTime(), "1");
        return schedules;        
    }    
    
    /**
     * Requests schedules for all given routes at once and parses the reply as a JSON array; any
     * failure gives an empty array.
     */
    private static JSONArray fetchSchedules(String[] routeIds, String arrivalInfo, String weekday, String date, String serialNo, String timeStamp, String mode)
    {
        JSONArray jsonArray = new JSONArray();
        try{
            StringBuilder builder = new StringBuilder();
            for (int i=0; i<routeIds.length; i++) {
                // Route ids are joined with commas, and the whole list is URL-encoded below.
                if (builder.toString().isEmpty() == false) builder.append(",");
                builder.append(routeIds[i]);
            }
            String ext="";
            String vehicle="";
            String arrivalParam="";
            
            // mode 1 becomes fast=1 and mode 2 fulltrip=1; other values add nothing.
            ext = (mode != null && mode.equals("1"))? "&fast="+mode:"";
            if(mode != null && mode.equals("2"))ext = "&fulltrip=1";
            // "<arrival time>@<vehicle>"
            if(arrivalInfo != null){
                String[] splitedParams = arrivalInfo.split("@");
                String usedCarInfo = splitedParams[0];
                if (splitedParams.length > 1)
                    vehicle = "&vehicle="+java.net.URLEncoder.encode("1_"+splitedParams[1]);
                arrivalParam = "&arrivaltime="+usedCarInfo;
            }
            
            String weekdayParam = (weekday != null) ? "&weekday="+weekday : "";
            String isolation = (serialNo != null) ? "&sn="+java.net.URLEncoder.encode(serialNo) : "";
            // ts is sent only for a non-empty timeStamp, while ti always carries the current local
            // HH:mm.
            String client_time = (timeStamp == null || timeStamp.isEmpty()) ? "" : "&ts="+timeStamp;
            String timeParam = "&ti="+getCurrentTime();
            String test1 = useTestDb ? "&testdb=1" : "";
            String dateParam = (date != null) ? "&date="+date : "";
            String tk=getSessionToken();
            String url = ServerConfig.getDefaultServer()+getServicePath()+"zz*getBusSchedule2"+getServiceSuffix()+"?routeid="+java.net.URLEncoder.encode(builder.toString())+arrivalParam+weekdayParam+dateParam+isolation+client_time+test1+timeParam+ext+tk+vehicle;
            url = buildUrl(url);
            String content = fetchPlain(url);
            jsonArray = new JSONArray(content);
        } catch(Exception ex){}        
        return jsonArray;
    }      
    /**
     * Passes on to fetchFromMultipleServers.
     */
    public static JSONObject getServerInfoMultiServer(String cityCode, String version, String serial, int type, ArrayList cityIdList, ArrayList cityList, 
            String sn, String pname, boolean withTs, String fontType, String rl, String rt) {
        JSONObject jsonObject = fetchFromMultipleServers( cityCode, version, serial, type, cityIdList, cityList, 
            sn, pname, withTs, fontType, rl, rt);
        return jsonObject;
    }    
    
    /**
     * Requests a city's download parameters from one given server and returns them as a JSON
     * object, empty when the reply is empty or anything fails. Unless pname contains widget,
     * starts with the package prefix decoded from the marker string, or starts with service
     * (widget and service in any case), ReadBusInfoDB.clear runs both before and after the
     * request.
     */
    static JSONObject buildDownloadParameters(String server, String cityCode, String version, String serial, int type, ArrayList cityIdList, ArrayList cityList, 
            String sn, String pname, boolean withTs, String fontType, String rl, String rt) {
        JSONObject jsonObject = new JSONObject();
        try{
            String path = decodePathMarkers("comxx*calretroaa+bus");
            if (pname.toLowerCase().contains("widget") == false && pname.startsWith(path) == false &&
                pname.toLowerCase().startsWith("service") == false )
            	ReadBusInfoDB.clear();
            String serailStr;
            if (type==1 && pname.toLowerCase().startsWith("service") == false)
            {
                refreshSession();
            }
            serailStr = "&type="+type;
            // type 2 replaces the type parameter with cfgonly=1.
            if (type == 2) serailStr = "&cfgonly=1";
            String session = (sessionTime.isEmpty() == false) ? "&session="+sessionTime : "";
            if (pname.toLowerCase().contains("widget")) 
            {
            	session = "&session="+"widget";
            }
            StringBuilder citycodesBuilder = new StringBuilder();
            if(cityList != null)
            	for (Iterator ie=cityList.iterator(); ie.hasNext(); )
                {
	            	String city = (String)ie.next();
	            	if (citycodesBuilder.toString().isEmpty() == false) citycodesBuilder.append(",");
	            	citycodesBuilder.append(city);
                }

            StringBuilder cityIdsBuilder = new StringBuilder();
            if(cityIdList != null)
            	for (Iterator ie=cityIdList.iterator(); ie.hasNext(); ) 
            	{
            		String cityId = (String)ie.next();
            		if (cityIdsBuilder.toString().isEmpty() == false) cityIdsBuilder.append(",");
            		cityIdsBuilder.append(cityId);
            	}
            String tsParam = withTs ? "&ts=1" : "";
            String fontParam = "&fonttype="+fontType;
            String rlParam = "&rl="+rl;
            String rtParam = "&rt="+rt;
            String seq_no;
            try{
                Date now = new Date();
                String seq = String.format("%02d",now.getHours())+String.format("%02d",now.getMinutes());
                seq_no = "&seq="+seq;
                // With type 0, a non-empty count from ApiConfig, cut to 242 characters, replaces
                // the caller's rl value behind a fixed prefix.
                if (type == 0) {
                    try {
                        String quota = com.calretro.busquery.util.ApiConfig.getMotcApiCount();
                        if (quota.isEmpty() == false) {
                            if (quota.length()>242) 
                                quota = quota.substring(0,242);
                            rlParam = "&rl="+"motc"+quota;
                            ReadBusInfoDB.log ("MOTCApiCount: "+quota);
                        }
                    } catch(Exception ex){}
                }                    
            } catch(Exception ex){
                seq_no = "";
            }

            String tk=getSessionToken();

            String buildDownloadParameter = resolveUrl(server+getServicePath()+"yy*getDownloadParameteraa+pl")+"?citycode="+cityCode+"&version="+version+"&serial="+serial+serailStr+"&noenc=1&cityidlist="+cityIdsBuilder.toString()+"&server="+server+
            "&citylist="+citycodesBuilder.toString()+
            "&sn="+java.net.URLEncoder.encode(sn)+"&pname="+java.net.URLEncoder.encode(pname)+tsParam+fontParam+rlParam+rtParam+seq_no+tk+session;
            // Read limit 500 ms and connect limit 2500 ms, in download's argument order.
            String content = download(buildDownloadParameter,500,2500) ;
            if (content != null && content.isEmpty() == false)
                jsonObject = new JSONObject(content);
            String path2 = decodePathMarkers("comxx*calretrobb-bus");
            if (pname.toLowerCase().contains("widget") == false && pname.startsWith(path2) == false &&
                pname.toLowerCase().startsWith("service") == false )

                ReadBusInfoDB.clear();   
            
        } catch(Exception ex){}
        return jsonObject;
    }    
    
    /**
     * Stores the local time as HHmmss in sessionTime, which buildDownloadParameters sends as
     * session.
     */
    public static void refreshSession() {
        try {
            Date now = new Date();
            sessionTime = String.format("%02d",now.getHours())+String.format("%02d",now.getMinutes())
                +String.format("%02d",now.getSeconds());
        } catch (Exception ex){}
    }    

    public static void setHttpFallback(boolean sHttpFallback) {
        httpFallback = sHttpFallback;
    }    

    
    /**
     * Passes on to downloadCityDiff.
     */
    public static boolean unzipDb(String url, String dir) {
        return downloadCityDiff(url, dir);
    }
    
    /**
     * Downloads default server plus url into targetDirectory under the URL's last path segment,
     * then applies the exclude filters. When delete is set, it unzips the archive and removes it;
     * without delete, the archive is kept and not unzipped. Returns false only when the download
     * or the unzip reports failure.
     */
    private static boolean downloadAndExtractImpl(String url, String targetDirectory, boolean delete, String excludeFilters, int timeout)
    {
        try{
            boolean success = false;
            String resolvedUrl = resolveUrl(url);
            String [] parts = resolvedUrl.split("/");
            String filename = parts[parts.length-1];
            String sourceFile = targetDirectory+"/"+filename;
            success = Boolean.TRUE.equals(downloadFlagInThread(resolveUrl(ServerConfig.getDefaultServer()+url),sourceFile,timeout));
            if (success == false) return success;
            if (excludeFilters != null)
                try {
                    File dirFile = new File(targetDirectory);
                    File [] files = dirFile.listFiles();

                    // Filters are ;-separated substrings matched against every file name in the
                    // directory, the downloaded archive included.
                    String [] filters = excludeFilters.split(";");
                    for (int i=0; i<filters.length; i++)
                    {
                        for (int j=0; j< files.length; j++)
                        {

                            if (files[j].getName().contains(filters[i]))
                                files[j].delete();
                        }
                    }

                } catch (Exception ex){}
            
            if (delete)
                 success = com.calretro.busquery.util.ZipUtil.unzip(sourceFile, targetDirectory);
            if (success == false) return success;
            if (delete) {
                File file = new File(sourceFile);
                if (file.exists())
                    file.delete();
            }
        }          
        catch (Exception ex){}
        return true;
    }    
    
    /**
     * Same as buildUrl.
     */
    public static String resolveUrl(String url)
    {
        return buildUrl(url);
    }   
    
    /**
     * Runs a FetchTask with the given limits and gzip mode on a one-thread pool and waits; null on
     * failure.
     */
    private static String fetchWithThread(String urlStr, int readTimeout, int connectTimeout, int gzip) {
        String content=null;
        int nThread = 1;
        ExecutorService pool = null;
        pool = Executors.newFixedThreadPool(nThread);
        Callable <String> worker = new FetchTask(urlStr,readTimeout, connectTimeout,gzip);
        Future <String> future = pool.submit ( worker );
        try
        {
            content = future.get();
        }
        catch (Exception ex){}
        pool.shutdown();
        return content;        
    }    
    
    /**
     * Asks the host for a route map or schedule URL and returns the reply text as that URL; the
     * route id and name go in unencoded.
     */
    public static String getRouteMapUrl(String routeId, String routeName, String typeStr) {
        String url = "";
        try
        {
            String tk=getSessionToken();
            url = resolveUrl(ServerConfig.getDefaultServer()+getServicePath()+"yy*getRouteMapOrScheduleUrl"+getServiceSuffix()+"?routeid=");
            url = url+routeId+"&type="+typeStr+"&routename="+routeName+tk;
            String content =  download(url,500,2500);
            url = content;
        } catch (Exception ex){ url="";}
        return url;
    }    
    

    /**
     * Downloads the popular-type list; the millisecond timestamp makes every request URL
     * different.
     */
    private static String getPopularType(String cityCode, String pname, String filter, String language) {

        String result="[]";
        try
        {
            Date now = new Date();
            String ts = "&ts="+now.getTime();
            String url = ServerConfig.getDefaultServer()+getServicePath()+"zz*getPopularType"+getServiceSuffix()+"?citycode="+cityCode+"&pname="+pname+"&language="+language+ts;
            String onlineUrl = buildUrl(url);
            result = fetchPlain(onlineUrl);
        } catch (Exception ex){}
        return result;
    }    
    
    
    /**
     * Builds each plate's trip start times per direction from one day's vehicle reports, ordered
     * by plate and GPS time: plate → (direction → list of times). Each direction seen also becomes
     * a key of the same map, pointing to one shared map whose 1 entry is an empty list.
     */
    public static HashMap getCarRealtimeMap(String routeId, String date) {
        HashMap result = new HashMap();
        try {
            int dbType = -1;
            JSONObject json = queryDbJson("<s> platenum,direction,gpstime,seq from carinforealtime where routeid='"+routeId+"' and gpsdate='"+date+"' order by platenum,gpstime",dbType);
            if (json!= null)
            {
            JSONArray jsonArray = json.getJSONArray("result");
            HashMap  allSchedule = new HashMap();
            allSchedule.put("1", new ArrayList());
            String prevPlate="";
            String prevDirection ="";
            int prevSeq=-1;
            boolean newGroup=false;
            // Index 0 of the result array is skipped, as in getStopArrivalTimes.
            for (int i=1; i<jsonArray.length();i++) {
                JSONObject json2 = jsonArray.getJSONObject(i);
                JSONArray result2 = json2.getJSONArray("data");
                String plate = result2.getString(0);
                String direction = result2.getString(1);
                String gpstime = result2.getString(2);
                int seq = Integer.parseInt(result2.getString(3));
                
                // While a trip has not moved past its first stop, each further report there
                // replaces the trip's time, so the list keeps the last report at the starting
                // stop. For plate A on direction 0, rows seq 1 at 08:00, seq 1 at 08:02, seq 2 at
                // 08:05 and seq 1 at 09:00 give the list 08:02, 09:00.
                if (newGroup && plate.equals(prevPlate) && direction.equals(prevDirection) && seq==prevSeq)
                {
                    // same stop reported again: keep only the latest time
                    HashMap scheduleMap3 = (HashMap)result.get(plate);
                    if (scheduleMap3 != null)
                    {
                        ArrayList schedule = (ArrayList)scheduleMap3.get(direction);
                        if (schedule != null && schedule.size()>0)
                            {schedule.set(schedule.size()-1,gpstime);}
                    }
                    
                }
                else if (( prevSeq != -1 && prevSeq > seq ) || 
                  plate.equals(prevPlate) == false ||
                  direction.equals(prevDirection) == false ) {
                    // A drop in sequence, a new plate or a new direction starts a trip and appends
                    // its first time.
                    HashMap scheduleMap = (HashMap)result.get(plate);
                    if (scheduleMap == null)
                    {
                        scheduleMap = new HashMap();
                        ArrayList schedule2 = new ArrayList();
                        schedule2.add(gpstime);
                        scheduleMap.put(direction,schedule2);
                        result.put(plate, scheduleMap);
                    }
                    else {
                        ArrayList schedule3 = (ArrayList)scheduleMap.get(direction);
                        if (schedule3 == null)
                        {
                            schedule3 = new ArrayList();
                            schedule3.add(gpstime);
                            scheduleMap.put(direction,schedule3);
                        }
                        else{
                            schedule3.add(gpstime);
                        }
                    }
                    newGroup = true;
                }
                else newGroup=false;
                result.put(direction,allSchedule);
                prevPlate=plate;
                prevSeq =seq;
                prevDirection=direction;
            }
            }
        } catch (Exception ex){}
        return result;
    } 
    
    /**
     * Schedule request in mode 2, which sends fulltrip=1.
     */
    public static JSONArray getSchedulesRetry(String[] routeIds)
    {
        JSONArray schedules = fetchSchedules(routeIds, null, null, null, null, getCurrentTime(), "2");
        return schedules;          
    }    
    
    // Asks five servers at once per round and keeps the fastest non-empty reply
    private static JSONObject fetchFromMultipleServers(String cityCode, String version, String serial, int type, ArrayList cityIdList, ArrayList cityList, 
            String sn, String pname, boolean withTs, String fontType, String rl, String rt) {
        JSONObject result = null;
        int threadNum=5;
        // At most two rounds: indexes 0 to 4, then 5 to 9 only when the first round had no usable
        // reply. The root for index 0 has no number and index j carries j+1, and each task gets
        // its slot j - offset in threadTimes.
        for (int i=0; i<2; i++) {
            try {
                long ts = System.currentTimeMillis();
                ExecutorService pool;
                pool = Executors.newFixedThreadPool(threadNum);
                ArrayList futures = new ArrayList();
                threadTimes = new int[threadNum];
                int offset = i*threadNum;
                for (int j = offset; j< (i+1)*threadNum; j++) {
                    
                    Callable <JSONObject> worker = null;
                    String defaultServer = "calretro"+ ( (j==0)?"":(j+1))+"xx*techyy*";
                    worker = new MultiServerTask(defaultServer, cityCode, version, serial, type, cityIdList, cityList, 
            sn, pname, withTs, fontType, rl, rt, j-offset);
                    
                    Future < JSONObject > future = pool.submit(worker);
                    futures.add(future);
                }
                
                int minTime = 9999999;
                int minServer=-1;
                JSONObject minObj = null;
                // Each get blocks, so a round lasts as long as its slowest task; among replies
                // other than null or {}, the smallest threadTimes value wins.
                for (int j=0; j<threadNum; j++){
                    Future < JSONObject > future = (Future<JSONObject>)futures.get(j);
                    try {
                        JSONObject json = future.get();
                        if (debug) System.out.println("Thread "+j+" : "+threadTimes[j] + " ms");
                        if (json != null && json.toString().equals("{}") == false) {
                            if (threadTimes[j]<minTime)
                            {
                                if (debug) System.out.println("Correct Server !!! "+j);
                                minTime = threadTimes[j];
                                minServer = j;
                                minObj = json;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                if (minObj != null ) {
                    if (debug) System.out.println("minServer: "+minServer + " minTime: " + minTime);
                    if (debug) System.out.println("MinObj: "+minObj);
                    result = minObj;
                }
                pool.shutdown();
                ts = System.currentTimeMillis() - ts;
                if (debug) System.out.println("MultiThread download takes "+ts+" ms");
                if (minObj != null) break;
                
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            } catch (Throwable t) {
                break;
            }
                
        }
        // With no winner in either round, an empty object is returned, never null.
        if (result == null) result = new JSONObject();
        return result;
    }   
    
    /**
     * Installs, once, an SSLContext built on TrustAllManager as the default socket factory for
     * HttpsURLConnections opened afterwards in the process; on failure the flag stays false, so
     * the next call tries again.
     */
    public static void trustAllHosts() {
        if (sslTrustAllSet) return;
        ReadBusInfoDB.log("TrustAllHosts");
    
        TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllManager() };

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            sslTrustAllSet = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setStatsEnabled(boolean isEnabled) {
        statsEnabled = isEnabled;
    } 
    
    /**
     * Decodes encodedSegmentOne on each call; the result goes between the server root and a
     * service name.
     */
    public static String getServicePath() {        
        return decodeCharMarkers(encodedSegmentOne);
    }        
    
    /**
     * Decodes encodedSegmentTwo; it follows the service name in each request path.
     */
    public static String getServiceSuffix() {
        return decodeCharMarkers(encodedSegmentTwo);
    }
    
    /**
     * Text download through fetchInBackground with 8-second limits and no gzip.
     */
    public static String fetchPlain(String url) {
        int readTime = 8000;
        int connTime = 8000;
        boolean useGzip = false;
        String content = fetchInBackground(url, readTime, connTime, useGzip);
        return content;
    }    
    
    /**
     * Builds a picture URL without downloading it. A pname containing en anywhere, in any case,
     * picks the picen folder, so a name with general in it does too; a null fname gives null.
     */
    public static String getPicUrl(String fname, String pname) {
        String picUrl=null;
        if (fname == null) return picUrl;
        try {
            String lang = "en";
            lang = (pname.toLowerCase().contains(lang))?lang:"";
            picUrl = resolveUrl(ServerConfig.getDefaultServer()+"pic"+lang+"yy*")+fname;
        } catch (Exception exception){}
        return picUrl;
    }    
    
    /**
     * Reads the fare service's reply for one source stop into stop id → list of distinct
     * f1_f2_f3_travel texts, plus srclist and header lists when present. Underscores inside each
     * value become spaces first, so in the stored text the underscore only separates fields, and
     * an empty travel becomes @: f1 20, f2 16, f3 10 and no travel give 20_16_10_@.
     */
    private static HashMap getMrtFareMap(String cityCode, String src, String routeId) {
        HashMap fareMap = new HashMap();
        try{

            String tk=getSessionToken();
            String url = ServerConfig.getDefaultServer()+getServicePath()+"zz*getMRTFare"+getServiceSuffix()+"?citycode="+cityCode+"&src="+java.net.URLEncoder.encode(src)+"&dstrouteid="+routeId+"&version=2.0"+tk;
            url  = resolveUrl(url);
            if (debug)  System.out.println(url);
            String onlineUrl = url;
            String content = fetchPlain(onlineUrl);
            if(content==null) return fareMap;
            JSONObject json = new JSONObject(content);
            JSONArray fares = json.getJSONArray("fare");

            for (int i = 0; i < fares.length(); i++) {
                JSONObject json2 = fares.getJSONObject(i);
                String stopId = json2.getString("stopid");
                String f1 = json2.get("f1").toString();
                f1 = f1.replace("_"," ");
                String f2 = json2.get("f2").toString();
                f2 = f2.replace("_"," ");
                String f3 = json2.get("f3").toString();
                f3 = f3.replace("_"," ");
                String travel = json2.get("travel").toString();
                travel = travel.replace("_"," ");
                if (travel.isEmpty()) travel="@";
                String str = f1+ "_"+f2+"_"+f3+"_"+travel;
                ArrayList dirList = (ArrayList)fareMap.get(stopId);
                if (dirList == null) {
                    dirList = new ArrayList();
                    dirList.add(str);
                    fareMap.put(stopId, dirList);
                }
                else {
                    if (dirList.contains(str) == false)
                        dirList.add(str);
                }
            }
            try {
                // srclist is optional; a missing or malformed one is skipped.
                JSONArray srcList = json.getJSONArray("srclist");
                ArrayList srcInfoList = new ArrayList();
                for (int i=0; i<srcList.length(); i++)
                    srcInfoList.add(srcList.getString(i));
                if (srcInfoList.size() > 0)
                    fareMap.put("srclist", srcInfoList);
            }catch(Exception ex){}

            // A missing header throws, and the map is returned without a header entry.
            JSONArray header = json.getJSONArray("header");
            ArrayList headerList = new ArrayList();
            for (int i=0; i<header.length(); i++)
                headerList.add(header.getString(i));
            if (headerList.size() > 0)
                fareMap.put("header", headerList);
        } catch (Exception ex){}
        return fareMap;
    }    
    
    /**
     * Sends one form post with a single attempt under the owner role and prints the reply.
     */
    public static void main(String [] args) {
        retryCount = 1;
        setTokenId("owner");
        String tmp = postFormData("xxyy","I Love You");
        System.out.println (tmp);
    }
    
    /**
     * Downloads bytes with up to attempts tries, or one try for -1 as noted below; zero tries
     * leave null. The URL is not switched between servers, and gzip is unzipped only when the
     * reply says so. A 301 or 302 with a Location header is followed once through a recursive call
     * whose result is returned as is.
     */
    private static byte[] downloadBytes(String url, int connectTimeout, int readTimeout, int attempts) {
        byte[] content = null;
        String downloadUrl = url;
        int nTry;
        int counter=0;

        // -1 marks a followed redirect: one attempt, no further redirects
        if (attempts == -1) nTry = 1;
        else nTry = attempts;
        
        while (counter < nTry) {
            int rand = (int) (Math.random()*10000);
            try {
                if (debug)
                    System.out.println("[BUS] Downloading ...." + url);
                ReadBusInfoDB.log("[HTTPSDOWNLOAD ID#"+rand+"] "+connectTimeout + " "+ readTimeout+ " "+url);
                URL uri = new URL(downloadUrl);
                trustAllHosts();
                HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
                if (connectTimeout != 0) urlConnection.setConnectTimeout(connectTimeout);
                if (readTimeout != 0) urlConnection.setReadTimeout(readTimeout);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Accept-Encoding", "gzip");       
                urlConnection.setRequestProperty ( "User-Agent", userAgent );                 
                if(cookieRequired){
                    String key = "humans_21909";
                    String value = "1";
                    urlConnection.setRequestProperty("Cookie",key+"="+value); 
                }
            
                int statusCode = urlConnection.getResponseCode();
                if (attempts != -1 && (statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM)) { 
                    String location = urlConnection.getHeaderField("Location");
                    if (location != null) 
                    {  
                        return downloadBytes(location,connectTimeout,readTimeout,-1);
                    }
                } else if (!cookieRequired && statusCode == 409) {
                    cookieRequired = true;
                    urlConnection.disconnect();
                    // A first 409 turns the cookie on and retries without counting the attempt.
                    continue;
                } else if (statusCode != HttpURLConnection.HTTP_OK) {
                    if (debug)
                        System.out.println("No file to download. Server replied HTTP code: ");
                } else {

                    InputStream inputStream = urlConnection.getInputStream();
                    String encoding = urlConnection.getContentEncoding();
                    GZIPInputStream  gzipStream = null;

                    if(encoding != null && "gzip".equals(encoding))
                    {
                        gzipStream = new GZIPInputStream(inputStream);
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead = -1;
                    if (gzipStream != null) {
                        while ((bytesRead = gzipStream.read(buffer)) > 0) {
                            baos.write(buffer, 0, bytesRead);
                        }
                    }else{
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            baos.write(buffer, 0, bytesRead);
                        }
                    }

                    content = baos.toByteArray();
                    baos.close();
                    if(gzipStream != null) gzipStream.close();
                    inputStream.close();

                }
                urlConnection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } 
            catch (Exception e)
            {}
            if (content == null) {
                ReadBusInfoDB.log("[HTTPSRESULT ID#"+rand+"] Failed!!");
                // counter counts only completed failures; the 409 retry above skips it.
                if (++counter == nTry) break;
            } else
                break;
        }
        return content;
    }    
    
    /**
     * Text download from default server plus path with a 30-second read and an 8-second connect
     * limit; a failed download returns null.
     */
    public static String fetchRaw(String path) {
        String result="";
        try
        {
            String urlStr = ServerConfig.getDefaultServer() + path;
            result = fetchTextWithTimeout(resolveUrl(urlStr), 30000);
        }
        catch (Exception ex) {}
        return result;
    }
    
    /**
     * Requests a route's shape: direction * sends multirouteid=1, null sends neither, and any
     * other value goes out as direction. Both limits are 5 seconds.
     */
    public static String getRouteShape(String routeId, String direction) {
        String result=null;
        try
        {
            String dir = "";
            if (direction != null) {
                if (direction.equals("*")) dir = "&multirouteid=1";
                else dir = "&direction="+direction;
            }
            String tk=getSessionToken();
            // This path uses a literal slash instead of the zz* marker.
            result  = resolveUrl(ServerConfig.getDefaultServer()+getServicePath()+"/getrouteshape"+getServiceSuffix())+"?routeid="+routeId+dir+tk;
            int timeOut = 5000;
            
            result = download(result,timeOut,timeOut);
        } catch (Exception ex){result = null;}
        
        return result;
    }
    
    /**
     * Downloads a place's review; the place id is URL-encoded, but the city and serial are not.
     */
    private static String fetchPlaceReview(String citycode, String placeId, String serial) {
        String result = null;
        try
        {
            String tk=getSessionToken();
            String url = ServerConfig.getDefaultServer()+getServicePath()+"zz*getPlaceReview2"+getServiceSuffix()+"?placeid="+java.net.URLEncoder.encode(placeId)+"&citycode="+citycode+"&serial="+serial+tk;
            String onlineUrl = buildUrl(url);
            result = fetchPlain(onlineUrl);
        } catch (Exception ex){}
        return result;
    }
    
    /**
     * Local time as HH:mm, used to stamp schedule requests.
     */
    public static String getCurrentTime() {
        String result = "";
        try {
            Date now = new Date();
            String cur_time = String.format("%02d",now.getHours()) + ":" + String.format("%02d",now.getMinutes());
            result = cur_time;
        } catch (Exception ex){}
        return result;
    }    
    
    /**
     * Passes on to fetchTrimmedAt.
     */
    public static String fetchTrimmed(String url) {
        String result=null;
        result = fetchTrimmedAt(url);
        return result;
    }    
    /**
     * Posts form fields to the getPostData service: param goes in unencoded as id, data is
     * URL-encoded, and tk2 and the token are added. Returns the reply, or null when request
     * building fails.
     */
    public static String postFormData(String param, String data) {
        String result=null;
        try
        {
            String url = BusDataSettings.prepareUrl( ServerConfig.getDefaultServer()+getServicePath()+"zz*getPostData"+getServiceSuffix());
            int readTimeout=8000;
            int connectTimeout=8000;
            String tk=getSessionToken();
            String postParam ="id="+param+"&tk2="+tokenId+tk;
            if (data != null) postParam = postParam+"&data="+java.net.URLEncoder.encode(data);
            String contentTypeStr ="application/x-www-form-urlencoded";
            result = postWithTimeout(url,connectTimeout, readTimeout, postParam, contentTypeStr);
        }
         catch (Exception ex){result = null;}
        return result;
    }    
    
    /**
     * Passes on to getMaskLocation.
     */
    public static String getMaskLocationCsv() {
        String result="";
        result = getMaskLocation();
        return result;
    }    
    
    /**
     * Downloads a city's server data set in gzip mode 2, with a 1-second read and a 16-second
     * connect limit, and returns the reply text with short keys expanded. The ts value is the
     * minute plus a slot within it, or the current time in milliseconds when
     * BusDataSettings.useTimestampKey is set.
     */
    public static String downloadServerData(String type, String  citycode) {
        String result=null;
        boolean map=false;
        try
        {
            String defaultServer = ServerConfig.getDefaultServer();
            String server = BusDataSettings.prepareUrl( defaultServer+getServicePath()+"zz*downloadServerData"+getServiceSuffix());
            String tk=getSessionToken();
            Date now = new Date();
            int min = now.getMinutes();
            int sec = now.getSeconds();
            int slot;
            // With no interval set, the minute is split in half: 14:07:45 gives ts 0701. With an
            // interval of 20 seconds, second 45 gives slot 2 and ts 0702.
            if (DownloadEstimateTime.mDownloadInterval == 0)
                slot = ((sec<30)?0:1);
            else
                slot = sec / DownloadEstimateTime.mDownloadInterval;
            String ts = String.format("%02d", min)+String.format("%02d", slot);
            
            if (BusDataSettings.useTimestampKey == true)
            {
            	Date dd = new Date();
            	long time = dd.getTime();
            	ts = "" + time;
            }
            
            // Short keys are requested only for the empty, freq and nearstop types.
            if (BusDataSettings.useShortKeys == true && ( type.isEmpty() || type.equals("freq") || type.equals("nearstop"))) {
                map=true;
            }
            String mapParam = (map)?"&shortkey=1":"";
            String pname = (BusDataSettings.packageName != null) ? "&pname="+BusDataSettings.packageName : "";
            pname="&dbs="+BusDataSettings.dbSource+pname;
            String postParam = "citycode="+citycode+"&tk2="+tokenId+tk+"&type="+type+pname+mapParam+"&ts="+ts;
   
            int readTimeout=1000;
            int connectTimeout=16000;
            // The parameters travel in the query string of a GET request, not as a body.
            String downloadUrl = server+"?"+postParam;
            result = fetchWithThread(downloadUrl,readTimeout,connectTimeout,2);
            if (result == null) return null;
        }catch (Exception ex) {return null;}
        try {
            // the short keys of the reply are turned back into the full ones
            if (map) {
                for (int i=0; i<BusDataSettings.shortKeys.length; i=i+2)
                {
                    // shortKeys holds pairs of full key then short key. Each quoted short text
                    // becomes the quoted full text, so with name and n every quoted n becomes
                    // quoted name, including quoted values equal to a short key. An odd-length
                    // array throws at the last pair and returns what was replaced so far.
                    result = result.replace("\""+BusDataSettings.shortKeys[i+1]+"\"","\""+BusDataSettings.shortKeys[i]+"\"");
                }
                    
            }
            
            if (debug)
                System.out.println(result);
        } catch (Exception ex) {}
        return result;        
    }    
    
    /**
     * getMrtFareTable, which takes the first three characters of prefix as the city code.
     */
    public static HashMap getMrtFareFromPrefix(String prefix) {
        HashMap fareMap = getMrtFareTable(prefix);
        return fareMap;
    }    
    
    /**
     * Downloads host-server info from the gethostx service, with cmd and pwd taken from the two
     * halves of serverInfo; a missing @ throws and returns null. Read limit 8 seconds, connect
     * limit 16.
     */
    public static String getHostServer(String serverInfo, String goodServer ) {
        try {
            String[] parts = serverInfo.split("@");
            String goodServerParam = (goodServer != null) ? "&goodserver="+goodServer : "";
            return download(resolveUrl(ServerConfig.getDefaultServer()+getServicePath()+"zz*gethostx"+getServiceSuffix()+"?cmd="+parts[0]+"&pwd="+parts[1]+goodServerParam), 8000, 16000);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Empties only realtimeMsgCache; ResponseCache and the map-style cache are not touched.
     */
    public static void clearCache()
    {
    	HashMap map = realtimeMsgCache;
        if (map!=null) map.clear();
    }    
    
    /**
     * Passes on to estimateRouteTimes.
     */
    public static void updateEstimateTimes(String routeId) {
        estimateRouteTimes(routeId);
    }    
    
    /**
     * DownloadFlagTask without a read limit.
     */
    private static Boolean downloadFlag(String url, String targetFile) {
        return downloadFlagInThread(url, targetFile, 0);
    }    
    /**
     * ts parameter built from the local hour and minute as HHmm.
     */
    public static String getTimeParam() {
        try {
            Date now = new Date();
            int nHour = now.getHours();
            int nMin = now.getMinutes();
            String tt = String.format("%02d",nHour) + String.format("%02d",nMin);
            String result = "&ts="+tt;
            return result;
        }
        catch (Exception ex){
            return "";
        }
    }        
    
    /**
     * Makes sure dir exists, downloads and unzips a fixed archive there, and reads its CSV as
     * UTF-8; an empty string on any failure.
     */
    public static String getMaskLocationFile(String dir) {
        String result = "";
        try {
            File dirFile = new File(dir);
            if (!dirFile.exists()) dirFile.mkdirs();

            String zipFile = "DownloadBusDatazz*masklocation0319.zip";
            if (downloadAndExtract(zipFile ,dir,true))
                result = FileUtil.read(dir+"/masklocation.csv", "UTF-8");
        } catch (Exception ex){}
        return result;
    }    

    /**
     * Downloads trip data from a service whose name comes from ApiConfig.unscramble, sending
     * pname, token and tk2 with 5-second limits; an empty string when an exception is caught.
     */
    public static String fetchTripData() {
        String result="";
        try {
            String tk=getSessionToken();
            String tk2="&tk2="+tokenId;
            result = resolveUrl(ServerConfig.getDefaultServer()+getServicePath()+com.calretro.busquery.util.ApiConfig.unscramble("/dgfettwHrotsutiToopkgesnw")+getServiceSuffix());
            String url = result+"?pname="+BusDataSettings.packageName+tk+tk2;
            int timeOut=5000;
            String content = download(url,timeOut,timeOut);
            result = content;
        }
        catch (Exception ex){result = "";}
        return result;
    }    
    
    /**
     * Same steps as getMaskLocationFile, with another archive and CSV.
     */
    public static String getMaskDataFile(String dir) {
        String result = "";
        try {
            File dirFile = new File(dir);
            if (!dirFile.exists()) dirFile.mkdirs();

            String zipFile = "DownloadBusDatazz*maskdata.zip";
            if (downloadAndExtract(zipFile ,dir, true))
                result = FileUtil.read(dir+"/maskdata.csv", "UTF-8");
        } 
        catch (Exception ex){}
        return result;
    }    
    
    /**
     * Downloads busCode.zip from the dbName folder, unzips it into targetDirectory and deletes the
     * archive; false only when the download or the unzip reports failure.
     */
    private static boolean downloadAndUnzipCity(String busCode, String targetDirectory) {
        try{
            boolean success = false;
            String sourceFile = targetDirectory+"/"+busCode+".zip";
            success = downloadFlag(resolveUrl(ServerConfig.getDefaultServer()+dbName+"yy*"+busCode+".zip"),sourceFile);
            if (success == false) return success;
            success = com.calretro.busquery.util.ZipUtil.unzip(sourceFile, targetDirectory);
            if (success == false) return success;
            File file = new File(sourceFile);
            if (file.exists())
                file.delete();
        }          
        catch (Exception ex){}
        return true;
     }     
    
    /**
     * Passes on to buildSessionToken.
     */
    public static String getSessionToken() {
        String token = buildSessionToken();
        return token;
    }    
    
    /**
     * Asks which trip directions exist for the city given by routeId's first three characters. The
     * comma-separated reply becomes ids of that prefix plus each part: abc with 12,34 gives abc12
     * and abc34. Read limit 500 ms, connect 2500 ms; an empty set on failure.
     */
    public static HashSet getTripDirections(String routeId) {
        HashSet dirs = new HashSet();
        try {
            String busCode = routeId.substring(0, 3);
            long ts1 = System.currentTimeMillis();
            String tk=getSessionToken();
            String padding_prefix = buildUrl(ServerConfig.getDefaultServer()+getServicePath()+"yy*getGTFSTripDirection"+getServiceSuffix());
            String repair_padding = padding_prefix+"?routeid="+busCode+"&getvalidroutes=1"+tk;
            int timeout = 500;
            String directions = download(repair_padding,timeout, timeout * 5);
            long ts2 = System.currentTimeMillis();
            if (directions != null && directions.isEmpty() == false) {
               String dirList [] = directions.split(",");
               for (String direction : dirList) {
                   String id = busCode+direction;
                   dirs.add(id);
               }
            }
            long ts3= System.currentTimeMillis();
            if (debug)
                System.out.println("Getting TRipDirection: "+(ts2-ts1)+" "+(ts3-ts1));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return dirs;
    }    

    /**
     * Downloads a named diff archive from a fixed folder, independent of setDbNameOverride, then
     * unzips and deletes it; false only when the download or the unzip reports failure.
     */
    private static boolean downloadCityDiff(String url, String dir) {
        try{
            boolean success = false;
            String targetFile = dir+"/"+url+".zip";
            success = downloadFlag(resolveUrl(ServerConfig.getDefaultServer()+"citydb5_diffyy*"+url+".zip"),targetFile);
            if (success == false) return success;
            success = com.calretro.busquery.util.ZipUtil.unzip(targetFile, dir);
            if (success == false) return success;
            File file = new File(targetFile);
            if (file.exists()) file.delete();
        }          
        catch (Exception ex){}
        return true;        
    }    
    
    /**
     * Downloads a gzip file from the default server with a 1-second read limit, a 3-second connect
     * limit and the gzip flag on.
     */
    public static String getTrafficAlert() {
        String result=null;
        try
        {
            String defaultServer  = ServerConfig.getDefaultServer();
            String server = resolveUrl(defaultServer+"busyy*traalert.gz");
            String content = fetchThreaded(server,1000,3000,true);
            result = content;
        }
        catch (Exception ex){}
        return result;
    }          
    
    public static void setDbNameOverride(String dbName) {
        setDbName(dbName);
    }
    
    /**
     * Same as getTrafficAlert for another file.
     */
    public static String getStationStatus() {
        String result=null;
        try
        {
            String defaultServer  = ServerConfig.getDefaultServer();
            String server = resolveUrl(defaultServer+"busyy*stationstatus.gz");
            String content = fetchThreaded(server,1000,3000,true);
            result = content;
        }
        catch (Exception ex){}
        return result;
    }  
    
    /**
     * The ip goes in unencoded; a reply that is not a JSON array gives an empty array, while an
     * exception before that gives null.
     */
    public static JSONArray checkIsEurope(String ip) {
        JSONArray result=null;
        try
        {
            String reply = BusDataSettings.downloadWithTimeout( BusDataSettings.prepareUrl( ServerConfig.getDefaultServer() + getServicePath()+"zz*checkiseurope"+getServiceSuffix())+"?ip="+ip, GtfsLoader.retryCount, 16000);
            try {
                result = new JSONArray(reply);
            } catch (Exception ex){
                result = new JSONArray("[]");
            }
        } catch (Exception ex){}
        return result;
    }    
    
    /**
     * Same as getTrafficAlert for another file.
     */
    public static String getDelayInfo() {
        String result=null;
        try
        {
            String defaultServer  = ServerConfig.getDefaultServer();
            String server = resolveUrl(defaultServer+"busyy*delayinfo.gz");
            String content = fetchThreaded(server,1000,3000,true);
            result = content;
        }
        catch (Exception ex){}
        return result;
    }        
    
    /**
     * Cached per city code; a null reply is not cached, so the next call asks again.
     */
    public static String getRealtimeMessage(String busCode) {
        String result=null;
        try {
            result = (String) realtimeMsgCache.get (busCode);
            if (result == null) {
                String sql = "<s> messagetw from realtimemsg where citycode='"+busCode+"'";
                String urlParam = "&format=1";
                result = queryDbText(sql,-1, urlParam);
                if (result != null)
                    realtimeMsgCache.put(busCode,result);
            }
        }
        catch (Exception ex){result = null;}
        return result;    
    }        
    
    /**
     * Same as getTrafficAlert for another file.
     */
    public static String getSeatStatus() {
        String result=null;
        try
        {
            String defaultServer  = ServerConfig.getDefaultServer();
            String server = resolveUrl(defaultServer+"busyy*seatstatus.gz");
            String content = fetchThreaded(server,1000,3000,true);
            result = content;
        }
        catch (Exception ex){}
        return result;
    }            
    

    // "HH?mm" becomes "HH:mm"; times before 04:00 give null
    public static String normalizeTime(String time) {
        String result;
        try {
            // Strings not exactly 5 long come back unchanged, as do those whose hour or minute
            // fails to parse; 07.05 becomes 07:05, and 03:59 gives null.
            if (time.length() != 5) return time;
            Integer nHour = Integer.valueOf(Integer.parseInt(time.substring(0, 2)));
            Integer nMinute = Integer.valueOf(Integer.parseInt(time.substring(3, 5)));
            if (nHour.intValue() < 4)
                result = null;
            else
                result = String.format("%02d", new Object[] { nHour }) + ":" + String.format("%02d", new Object[] { nMinute });
        } catch (Exception exception) {
            result = time;
        }
        return result;
    }        
    
    /**
     * This path skips getServicePath; the reply text is returned.
     */
    public static String getPopularRoutes(String busCode) {
        String result="";
        try {
            String tk=getSessionToken();
            result = fetchPlain(resolveUrl(ServerConfig.getDefaultServer()+"wordcloud/getPopularRoute"+getServiceSuffix()+"?citycode="+busCode+tk));
        } catch (Exception ex){}
        return result;
    }            
    
    /**
     * Downloads the mask location CSV as text.
     */
    private static String getMaskLocation() {
        String result="";
        try
        {
            String defaultServer  = ServerConfig.getDefaultServer();
            String server = resolveUrl(defaultServer+"buszz*masklocation.csv");
            result = fetchPlain(server);
            return result;
        }catch (Exception ex){}
        return result;
    }    
    
    /**
     * Builds the privacy-policy URL for an app without requesting it.
     */
    public static String getPolicyUrl(String appName) {
        String result="";
        try
        {
            String url="";
            String serverName = ServerConfig.getDefaultServer();
            String tk=getSessionToken();
            url = resolveUrl(serverName+"policyyy*getPersonalPrivacyaa+pl");
            result = url+"?appname="+appName+tk;
        }
        catch (Exception ex) {result = "";}
        return result;
    }    
    
    /**
     * URL of a city page: the citycode query follows the server root directly.
     */
    public static String getCityUrl(String cityCode) {
        String result="";
        try
        {
            result = resolveUrl(ServerConfig.getDefaultServer()+"?citycode="+cityCode);
        } catch (Exception ex){result = "";}
        return result;
    }    
    
    /**
     * Loads one city database, requests one route's schedules, feeds that reply to buildArrivalMap
     * with an offset of 10 and prints both.
     */
    private static void runDemo() {
        ReadBusInfoDB.initialize("citydb/bustaoyuandb", "Zh_tw");
        String [] routeIds = { "tao5086"};
        JSONArray array = fetchSchedules(routeIds,null,null,null,null,null, null);
        System.out.println(array);
        ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(routeIds[0]);
        HashMap arrivalTimes = GtfsLoader.buildArrivalMap(routeIds[0], stopList, array, 10, new HashMap());
        System.out.println(arrivalTimes);
    }
    
    // Request token: the UTC month and day as MMdd, xor-ed with a fixed mask
    private static String buildSessionToken() {
        String result="";
        try
        {
            int offset = 0;
            // An offset of 0 makes the zone UTC, so the token follows the UTC date and changes at
            // UTC midnight, not at local midnight.
            String tz = "GMT-"+String.format("%02d",offset)+":00";
            TimeZone tz2 = TimeZone.getTimeZone(tz);
            Math.random();
            int num = 0x10000101;
            int nRun = 0;
            while (nRun < 6) {
                nRun++;
                num = 0x10110011;
            }
            Calendar instance = Calendar.getInstance(tz2);
            String dateStr = String.format("%02d",instance.get(Calendar.MONTH)+1)+String.format("%02d",instance.get(Calendar.DAY_OF_MONTH  ));
            // MMdd is parsed as a number, so a leading zero in the month is dropped before the
            // xor.
            result = "&tk="+(Integer.parseInt(dateStr)^num);
            return result;
        }
        catch (Exception ex){return "";}
    }    
    
    /**
     * Downloads privacy data for a data source with a 500 ms read and a 2500 ms connect limit; an
     * empty string when an exception is caught.
     */
    public static String getPrivacyData(String app) {
        try
        {
            String url="";
            String serverName = ServerConfig.getDefaultServer();
            String tk=getSessionToken();
            url = resolveUrl(serverName+"policyyy*getPersonalPrivacyaa+pl");
            url = url+"?datasource="+app+tk;
            String content = download(url,500,2500);
            return content;
        }
        catch (Exception ex) {return "";}
    }     
    
    public static String getStationIds(String routeId) {
        String result="";
        try
        {
            String tk=getSessionToken();
            String downloadUrl = resolveUrl(ServerConfig.getDefaultServer()+getServicePath()+"/getStationId"+getServiceSuffix())+"?routeid="+routeId+tk;
            int timeout=5000;
            String content = download(downloadUrl,timeout,timeout);
            // Only a reply without [ is accepted, so a JSON array reply is rejected and an empty
            // string returned.
            if (content != null && !content.contains("["))
            {
                result=content;
            }
            else
            {
                System.out.println("Cant download stationId for "+routeId);
            }                
        }catch (Exception ex){}
        return result;
    }       
    
    /**
     * Sets tokenId, which is sent as tk2.
     */
    public static void setTokenId(String pname) {
        tokenId = pname;
    }    
    
    // The caller's role sent to the host as tk2 ("owner" for the maker's own tools)
    public static void setRole(String role) {
        setTokenId(role);
    }
    
    /**
     * Off makes downloadGtfsRt fetch feeds straight from their own URL.
     */
    public static void setUseRemote(boolean use) {
        useRemote = use;
    }
    
    /**
     * Sets mode; see its field.
     */
    public static void setMode(int downloadMode) {
        mode = downloadMode;
    }
    
    // Back to the default download settings, with the caches emptied
    public static void reset() {
        // useTestDb, debug, standaloneMode, useLocalCache, tokenId and dbName keep their values,
        // and ResponseCache is not emptied here.
        retryCount = 1;
        useHttps = true;
        httpFallback = false;
        cookieRequired = false;
        sslTrustAllSet = false;
        statsEnabled = true;
        useRemote = true;
        mode = 1;
        sessionTime = "";
        clearCache();
        clearGMapStyleCacheMap();
    }
    
    // Saves the favourite stops under a nickname on the host, or, with no stops given, gets back the ones saved
    public static String backupRestoreFavoriteStop(String nickname, String favoriteStops) {
        try {
            String url = resolveUrl(ServerConfig.getDefaultServer()+getServicePath()+"zz*backupFavoriteStop"+getServiceSuffix());
            // The nickname and stop list are UTF-8 URL-encoded; the reply text is returned, or
            // null when request building fails.
            String postParam = "nickname="+URLEncoder.encode(nickname, "UTF-8")+"&tk2="+tokenId+getSessionToken();
            if (favoriteStops != null && favoriteStops.isEmpty() == false)
                postParam = postParam+"&data="+URLEncoder.encode(favoriteStops, "UTF-8");
            return postWithTimeout(url, 8000, 8000, postParam, "application/x-www-form-urlencoded");
        } catch (Exception ex) {
            return null;
        }
    }
    
    public static void clearGMapStyleCacheMap() {
        gMapStyleCacheMap.clear();
    }
    
    // Google map style (JSON) of the given id from the host, kept once downloaded
    public static String getGMapStyle(String styleId) {
        // An empty or null reply is not stored, so the next call asks again.
        String style = (String) gMapStyleCacheMap.get(styleId);
        if (style != null) return style;
        try {
            String url = resolveUrl(ServerConfig.getDefaultServer()+getServicePath()+"zz*getGMapStyle"+getServiceSuffix())+"?styleid="+URLEncoder.encode(styleId, "UTF-8")+getSessionToken();
            style = fetchPlain(url);
            if (style != null && style.isEmpty() == false)
                gMapStyleCacheMap.put(styleId, style);
        } catch (Exception ex) {}
        return style;
    }
    
    // Host-server info: serverInfo "cmd@pwd", goodServer the server known to answer
    public static String getHSInfo(String serverInfo, String goodServer) {
        return getHostServer(serverInfo, goodServer);
    }
    
    /**
     * Read limit 1 second and connect limit 16 seconds, as passed to fetchThreaded.
     */
    public static String getRouteShapeByCity(String defaultBus) {
        String content=null;
        int timeOut=16000;
        try
        {
            String downloadUrl = ServerConfig.getDefaultServer()+getServicePath()+"zz*getrouteshapebycity.pl?citycode="+defaultBus;
            String fullUrl = buildUrl(downloadUrl);
            content = fetchThreaded(fullUrl,1000,timeOut,false);
        } catch (Exception ex) {}
        return content;
    }    
    
    /**
     * Downloads and unzips a fixed archive into dir and returns its CSV split into lines; null on
     * any failure.
     */
    public static String[] getPlateNumList(String dir) {
        String [] result=null;
        try {
            File dirFile = new File(dir);
            if (!dirFile.exists()) dirFile.mkdirs();

            String zipFile = "buszz*platenumlist.zip";
            if (downloadAndExtract(zipFile ,dir,true))
                result = FileUtil.read(dir+"/platenumlist.csv", "UTF-8").split("\n");
        } catch (Exception ex){}
        return result;
    }    
    
    /**
     * Maps each route id to its date list for a plate, from a JSON array reply; a repeated route
     * id keeps the later list, and failures give an empty or partial map.
     */
    public static HashMap getPlateNumDates(String plateNum) {
        JSONArray jsonArray = null;
        HashMap dateInfo = new HashMap();
        try {
            String tk=getSessionToken();
            String downloadUrl = BusDataSettings.prepareUrl(ServerConfig.getDefaultServer()+getServicePath()+"zz*getplatenumdate"+getServiceSuffix())+"?platenum="+plateNum+tk;
            String content = fetchInThread(downloadUrl);
            jsonArray = new JSONArray(content);
        } catch (Exception ex){}
        if (jsonArray == null) return dateInfo;
        try {
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                dateInfo.put(jsonObj.getString("routeid"), jsonObj.getString("datelist"));
            }
        } catch (Exception ex){}
        return dateInfo;
    }
    
    /**
     * Requests a route's detailed schedule; ts carries only the current minute, 00 to 59, and null
     * is returned when an exception is caught.
     */
    public static String getBusDetailSchedule(String busCode) {
        try {
            String encodedTestUrl = BusDataSettings.prepareUrl( ServerConfig.getDefaultServer()+getServicePath()+"zz*getBusDetailSchedule"+getServiceSuffix());
            Date now = new Date();
            String ts2 = String.format("%02d",now.getMinutes());
            String params = "routeid=" + java.net.URLEncoder.encode(busCode) + "&ts=" + ts2;
            return fetchInThread(encodedTestUrl + "?" + params);
        } catch (Exception ex) {
            return null;
        }
    }    
    
}
