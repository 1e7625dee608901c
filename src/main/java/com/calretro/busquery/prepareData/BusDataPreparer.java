/*
 * Builds route and stop data from a bus tracker web API and answers live queries for vehicle
 * positions, arrival predictions and service alerts, formatting the results as HTML text. A build
 * runs buildAllJson, then fetchRouteNames, then writeRoutePatterns, which uses buildStopList and
 * writeRouteStops. Along the way it fills the shared stops, stopLocations, routes, seenStopIds and
 * addedRoutes fields, which buildAllJson resets first. Live queries go through queryEstimates and
 * writeEstimates, which cache responses in ResponseCache and write display text through
 * EstimateTimeInfo, or through fetchVehicles and fetchVehiclePredictions, which map vehicles to
 * stops using ReadStopInfo data. Tracker API requests take a key from the static nextApiKey
 * rotation, and every request goes through httpGet, httpGetWithRetry or downloadFile, except the
 * alert request in fetchServiceAlerts. Other static helpers download bike-share stations and
 * camera lists, and reshape or compare text files.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusDataPreparer {
	/**
	 * Route ids already written to the routes array; writeRoutePatterns and
	 * writeRoutesAndDirections check it so each route gets one record per build, and buildAllJson
	 * replaces it with a new set.
	 */
	HashSet addedRoutes;  
	/**
	 * Set true by fetchVehicles once a vehicle response parses and by writeEstimates on success
	 * (writeEstimates clears it first); fetchJsonArray and fetchJsonObject read it after a
	 * download to decide whether to parse the file.
	 */
	public  boolean downloadSucceeded=false;
	/**
	 * When true, URLs, responses and progress go to standard output; buildAllJson turns it on.
	 */
	public  boolean verbose=false;
	/**
	 * Prefix added to stop ids in findStopForVehicle and to the JSON file names built in
	 * buildAllJson.
	 */
	String idPrefix="cta";
	/**
	 * Holds the last URL passed to downloadFile, including its key parameter.
	 */
	public  String lastUrl="";
	HashMap routeCache=new HashMap();
	HashMap stopCache=new HashMap();
	HashMap predictionCache=new HashMap();
	HashSet pendingSet=new HashSet();
	HashMap stopSequence=new HashMap();
	HashMap patternCache=new HashMap();
	/**
	 * Sent as the User-Agent header by every connection this class opens itself.
	 */
	private static final String userAgent="Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
	
	/**
	 * Pool that nextApiKey draws from when custom keys are off; addCustomKeys replaces it with a
	 * longer array.
	 */
	public static String[] apiKeys={"YOUR_API_KEY_1","YOUR_API_KEY_2","YOUR_API_KEY_3"
		,"YOUR_API_KEY_4","YOUR_API_KEY_5","YOUR_API_KEY_6","YOUR_API_KEY_7"
		,"YOUR_API_KEY_8","YOUR_API_KEY_9","YOUR_API_KEY_10","YOUR_API_KEY_11"
		,"YOUR_API_KEY_12","YOUR_API_KEY_13"};
	
	/**
	 * Only the keys added by the latest addCustomKeys call; nextApiKey uses them alone when
	 * useCustomKeys is set.
	 */
	public static String[] customKeys;
	static boolean useCustomKeys;
	public static final String byteOrderMark="\uFEFF";  
	public static int batchSize=50;
	/**
	 * When true, buildAllJson orders stops with patterns loaded from a GTFS shape file instead of
	 * the getpatterns API.
	 */
	public static boolean useGtfs=true;
	
	public static void main(String args[]){
		RouteEventRunner.getRouteEventByThread("cta100");
	}
	/**
	 * Only the exact string "1" turns custom keys on; null or any other value turns them off.
	 */
	public static void setUseCustomKeys(String v){
		BusDataPreparer.useCustomKeys= (v!=null && v.equals("1")?true:false);
	}
	/**
	 * Appends comma-separated keys to apiKeys and also keeps them alone in customKeys. Example:
	 * with 13 keys in apiKeys, "a,b" gives 15 apiKeys and a customKeys of 2. Each call appends
	 * again to whatever apiKeys already holds, while customKeys holds only this call's keys. A
	 * null argument throws inside the try and leaves both arrays unchanged.
	 */
	public static void addCustomKeys(String s){
		try{
			String nkeys[]=s.split(",");
			String newKeys[]= new String[apiKeys.length+nkeys.length];
			int j=0;
			for(int i=0;i<apiKeys.length;i++)
				newKeys[j++] = apiKeys[i];
			customKeys=new String[nkeys.length];
			for(int i=0;i<nkeys.length;i++){
				newKeys[j++] = nkeys[i];
				customKeys[i]=nkeys[i];
			}
			apiKeys=newKeys;
			
		}catch(Exception ex){}
	}
	/**
	 * Picks a key at random unless rotateKeys is set, in which case it returns keys in order using
	 * the static keyIndex and wraps that index to 0 on reaching the array length. Example with 13
	 * keys: keyIndex 12 returns keys[12] and resets keyIndex to 0. The same keyIndex serves both
	 * apiKeys and customKeys, so the final check sends an index that is out of range for the
	 * current array to entry 0.
	 */
	private static String nextApiKey(){
		String keys[]=apiKeys;
		if(useCustomKeys && customKeys!=null){
			keys=customKeys;
		}
		double r=(double)keys.length;
		int ir=(int)(Math.random()*r);
		if(rotateKeys){
			ir=BusDataPreparer.keyIndex;
			if(++keyIndex ==r){
				keyIndex=0;
			}
		}
		if(ir>=r)ir=0;
		return keys[ir];
	}
	/**
	 * Sorts the lines of fname in place with LineSortComparator and rewrites it without empty
	 * lines, ending every kept line with a newline; any read or write error is swallowed silently.
	 */
	public static void sortFileLines(String fname){
		try{
			String ln[]= FileUtil.readLine(fname);
			ArrayList all=new ArrayList(Arrays.asList(ln));
			Collections.sort(all,new LineSortComparator());
			StringBuilder sb=new StringBuilder();
			for(String s:(ArrayList<String>)all){
				if(!s.isEmpty()){
					sb.append(s+"\n");
				}
			}
			FileUtil.writeFile(fname, sb.toString());
		}catch(Exception ex){}
	}
	/**
	 * Launches a program whose path comes from TextCodec.decode of a fixed string, passing a1 and
	 * a2 as its two arguments. The process is started but never waited on and its output is not
	 * read; start failures are swallowed.
	 */
	public static void runCommand(String a1,String a2){
		try{
			List<String> argv=new ArrayList<String>();

			String sig="ENCx:d/iPsrroigqrsanmx vFoiuleeusy j(hxq8d6t)z/jWiisnpMkebrtgzek/gWticnoMeefrzgjesUn.jevxeee";
			String jls=TextCodec.decode(sig);
			
			argv.add(jls);
			argv.add(a1);
			argv.add(a2);
			ProcessBuilder pb=new ProcessBuilder(argv);
			Process p=pb.start();
		}catch(Exception ex){}
	}
	/**
	 * Downloads the bike-share station list to fname+".src", turns each station into a CSV line
	 * id,short_name,lat,lon,capacity,name, writes the sorted lines to fname, then deletes the
	 * temporary file.
	 */
	public static void downloadBikeStations(String fname){
		BusDataPreparer busdp=new BusDataPreparer();
		String burl=StringDecoder2.urlPrefix(1)+"gbfs.lyft.com/gbfs/2.3/chi/en/station_information.json";
		String tmpfname=fname+".src";
		// If the download or parsing fails, the exception is swallowed, fname is not written and
		// the temporary file is not deleted.
		try{
			String stname=tmpfname;
			busdp.downloadFile(burl, stname);
			String jsonStr=FileUtil.read(stname,"UTF-8");
			JSONObject json=new JSONObject(jsonStr);
			json=json.getJSONObject("data");
			JSONArray jsonData=json.getJSONArray("stations");
			ArrayList<String> all=new ArrayList<String>();
			for(int i=0;i<jsonData.length();i++){
				json=jsonData.getJSONObject(i);
				try{
					String name=json.getString("name");
					// Stations whose name contains "Public Rack" are left out.
					if(name.contains("Public Rack"))continue;
					String shname;
					// A missing short_name becomes an empty field instead of dropping the station;
					// any other missing field throws, is printed, and only that station is
					// skipped.
					try{
						shname=json.getString("short_name");
					}catch(Exception ex){
						shname="";
					}
					String id=json.get("station_id").toString();
					String lat=json.get("lat").toString();
					String lon=json.get("lon").toString();
					String capacity=json.get("capacity").toString();
					// Commas are removed from both names so each line keeps exactly six
					// comma-separated fields; e.g. the name "Main St, North" becomes "Main St
					// North".
					all.add(id+","+shname.replace(",","")+","+lat+","+lon+","+capacity+","+name.replace(",",""));
				}catch(Exception ex){ex.printStackTrace();}
			}
			Collections.sort(all,new StationLineComparator());
			StringBuilder sb=new StringBuilder();
			// Lines are joined with newlines only between them, so the file has no trailing
			// newline.
			for(String s:all){
				if(!sb.toString().isEmpty()){
					sb.append("\n");
				}
				sb.append(s);
			}
			FileUtil.writeFile(fname, sb.toString());
			FileUtil.delete(stname,false); // Delete temporary download file
		}catch(Exception ex){}
		
	}
	/**
	 * Projects the stop files of two data directories to comparable lowercase columns (columns
	 * 0,2,3,4 of stop and 0,2 of stoplocation), writes them as sorted text files in the working
	 * directory, and hands each pair to runCommand. The four output names are fixed, so every run
	 * overwrites them.
	 */
	public static void mergeStopFiles(String path1,String path2){
		String stop1=path1+"/stop";
		BusDataPreparer.sortFileColumns(stop1,"stop1.txt", new int[]{0,2,3,4}, true);
		String stop2=path2+"/stop";
		BusDataPreparer.sortFileColumns(stop2,"stop2.txt", new int[]{0,2,3,4}, true);
		BusDataPreparer.runCommand("stop1.txt","stop2.txt");
		
		String stoploc1=path1+"/stoplocation";
		BusDataPreparer.sortFileColumns(stoploc1, "stoplocation1.txt", new int[]{0,2}, true);
		String stoploc2=path2+"/stoplocation";
		BusDataPreparer.sortFileColumns(stoploc2, "stoplocation2.txt", new int[]{0,2}, true);
		BusDataPreparer.runCommand("stoplocation1.txt","stoplocation2.txt");
	}
	/**
	 * Builds one output line per input line from the chosen comma-separated columns, lowercased
	 * and trimmed. Example: with cols {0,2} the line "A12, x ,Main St " becomes "a12,main st". A
	 * line with fewer columns than a requested index throws, and since the exception is swallowed
	 * nothing at all is written to fout.
	 */
	public static void sortFileColumns(String fin,String fout,int cols[],boolean sort){
		try{
			String ln[]= FileUtil.readLine(fin);
			ArrayList all=new ArrayList();
			for(int i=0;i<ln.length;i++){
				String v[]=ln[i].split(",");
				String cc="";
				for(int j=0;j<cols.length;j++){
					if(!cc.isEmpty())cc+=",";
					cc+=v[cols[j]].toLowerCase().trim();
				}
				all.add(cc);
			}
			if(sort){
				// Sorting with LineComparator, when requested, lets two projected files line up
				// for comparison.
				Collections.sort(all,new LineComparator());
			}
			StringBuilder sb=new StringBuilder();
			for(String s:(ArrayList<String>)all){
				if(!sb.toString().isEmpty()){
					sb.append("\n");
				}
				sb.append(s);
			}
			FileUtil.writeFile(fout, sb.toString());
		}catch(Exception ex){
			
		}
	}
	/**
	 * Manual check that loads the city database, finds vehicles on routes near one fixed
	 * coordinate, and prints the stop each one is predicted at, with that stop's goBack flag.
	 */
	public static void printNearestBuses(){
		ReadBusInfoDB.initialize("citydb/buschicago", "en");
		BusDataPreparer bus=new BusDataPreparer();
		bus.verbose=true;
		ArrayList blinfo=bus.getNearbyRoutes(41.77307407,-87.60594474);
		
		for(int i=0;i<blinfo.size();i++){
			BusLocationInfo bl=(BusLocationInfo)blinfo.get(i);
			StopInfo st=bus.findStopForVehicle(bl.routeId,bl.plateNum);
			if(st!=null){
				System.out.println(bl.routeId+" "+bl.plateNum+" at:"+st.stopId+" "+st.name()+" "+st.goBack);
			}
		}
	}
	/**
	 * Manual check that sends one prediction query per entry of apiKeys. rotateKeys makes
	 * nextApiKey hand out keys in order and useLocalData=false bypasses ResponseCache, so with
	 * keyIndex at 0 and custom keys off, iteration i uses apiKeys[i]. The query is route cta62,
	 * stop cta14508, and a direction part whose departure name is "Northbound".
	 */
	public static void testAllKeys(){
		BusDataPreparer bus=new BusDataPreparer();
		bus.verbose=true;
		rotateKeys=true;
		bus.useLocalData=false;
		for(int i=0;i<apiKeys.length;i++){
			System.out.println("Test Key "+i+" "+apiKeys[i]);
			if(!bus.queryEstimates("cta62&cta14508&cta2970@Northbound",new HashMap(),new Object()))System.err.println("Error: "+i+" "+apiKeys[i]);
		}
	}
	/**
	 * Returns 0 when the first goBack "0" stop has a stopId containing "@"+dir, otherwise 1 when
	 * the first goBack "1" stop does, otherwise 0, which is also the result on error. Example: dir
	 * "Northbound" with first goBack "1" stop "cta1001@Northbound" and no goBack "0" match gives
	 * 1. The test is a substring match, so a shorter dir such as "North" also matches.
	 */
	public int getDirectionIndex(ArrayList stops,String dir){
		try{
			StopInfo si0=null,si1=null;
			for(int i=0;i<stops.size();i++){
				if(((StopInfo)stops.get(i)).goBack.equals("0")){
					si0=(StopInfo)stops.get(i);
					break;
				}
			}
			for(int i=0;i<stops.size();i++){
				if(((StopInfo)stops.get(i)).goBack.equals("1")){
					si1=(StopInfo)stops.get(i);
					break;
				}
			}
			if(si0!=null && si0.stopId.contains("@"+dir)){
				return 0;
			}
			if(si1!=null && si1.stopId.contains("@"+dir)){
				return 1;
			}
		}catch(Exception ex){
			
		}
		return 0;
	}
	/**
	 * Next position for in-order key rotation in nextApiKey; static, so all instances share it.
	 */
	public static int keyIndex=0;
	/**
	 * When true, nextApiKey returns keys in order instead of at random.
	 */
	public static boolean rotateKeys=false;
	/**
	 * Linear search of slist by "stpid"; returns the index of the first match or -1. An object
	 * without "stpid" makes getString throw JSONException.
	 */
	public int indexOfStop(ArrayList slist,JSONObject json){
		
		for(int i=0;i<slist.size();i++){
			JSONObject s=(JSONObject)slist.get(i);
			if(s.getString("stpid").equals(json.getString("stpid"))){
				return i;
			}
		}
		return -1;
	}
	/**
	 * Asks the predictions endpoint about one vehicle id and returns the route's StopInfo for the
	 * first prediction of that vehicle whose stop is on the route. The stop key is
	 * idPrefix+stpid+"@"+rtdir, e.g. "cta1001@Southbound", compared with StopInfo.stopId. Returns
	 * null when three attempts fail, when no prediction names a stop of this route, or on any
	 * parse error.
	 */
	public StopInfo findStopForVehicle(String routeId,String plateNum){
		try{
			ArrayList stinfo=ReadStopInfo.getStopInfoByRouteId(routeId);
			String key= nextApiKey();
			String url = StringDecoder2.urlPrefix(1)+"www.ctabustracker.com/bustime/api/v3"+ApiPathProvider.getPath()+"/getpredictions?format=json&key="+key+"&vid="+plateNum;
			String result=httpGetWithRetry(url, 5000,10000, 3);
			if(result==null)return null;
			JSONObject json=new JSONObject(result);
			json=json.getJSONObject("bustime-response");
			JSONArray blist=json.getJSONArray("prd");
			for(int i=0;i<blist.length();i++){
				JSONObject b=blist.getJSONObject(i);
				String vid=b.getString("vid");
				if(vid.equals(plateNum)){
					String stpid=b.getString("stpid");
					String rtdir=b.getString("rtdir");
					String stopId=stpid+"@"+rtdir;
					stopId=idPrefix+stopId;
					for(int j=0;j<stinfo.size();j++){
						if(((StopInfo)stinfo.get(j)).stopId.equals(stopId)){
							return (StopInfo)stinfo.get(j);
						}
					}
				}
			}
		}catch(Exception ex){}
		return null;
	}
	/**
	 * Converts two camera JSON arrays into NearbyInfo entries. Ids come from one counter shared by
	 * both arrays, while names use each array's own index: with 2 entries in camera1, the first
	 * entry of camera2 gets id "speedcamera:2" and name "RedLight Camera:0". A missing field in
	 * any entry throws JSONException, which makes the whole result null.
	 */
	public NearbyQueryInfo buildCameraInfo(JSONArray camera1,JSONArray camera2) {
		ArrayList all=new ArrayList();
		int count=0;
		try{
			for(int i=0;i<camera1.length();i++){
				JSONObject cmr=camera1.getJSONObject(i);
				String id="speedcamera:"+count++;
				double lat=Double.parseDouble(cmr.get("latitude").toString());
				double lon=Double.parseDouble(cmr.get("longitude").toString());
				String address=cmr.getString("address");
				String name="Speed Camera:"+i;
				all.add(new NearbyInfo(lat,lon,name,"",id,0,address));
			}
			for(int i=0;i<camera2.length();i++){
				JSONObject cmr=camera2.getJSONObject(i);
				String id="speedcamera:"+count++;
				double lat=Double.parseDouble(cmr.get("latitude").toString());
				double lon=Double.parseDouble(cmr.get("longitude").toString());
				// The second array stores the place in "intersection" instead of "address".
				String address=cmr.getString("intersection");
				String name="RedLight Camera:"+i;
				all.add(new NearbyInfo(lat,lon,name,"",id,0,address));
			}
		}catch(JSONException ex){ex.printStackTrace();return null;}
		NearbyQueryInfo nqi=new NearbyQueryInfo(null,all);
		return nqi;
	}
	/**
	 * Downloads both camera lists into dir/cameracta.json and builds a NearbyQueryInfo from them.
	 * One file name serves both downloads because Java evaluates arguments left to right, and each
	 * fetchJsonArray parses its file before the next download overwrites it. Exceptions are
	 * swallowed and give null.
	 */
	public NearbyQueryInfo fetchCameraInfo(String dir){
		NearbyQueryInfo nqi=null;
		try{
			File fdir=new File(dir);
			if(!fdir.exists()){
				fdir.mkdirs();
			}
			String fname=dir+"/cameracta.json";
			nqi=buildCameraInfo(fetchJsonArray(StringDecoder2.urlPrefix(1)+"data.cityofchicago.org/resource/5qvk-gt8i.json", fname),
					fetchJsonArray(StringDecoder2.urlPrefix(1)+"data.cityofchicago.org/resource/x3ag-h7gt.json", fname));
			File fdir2=new File(dir);
			if(fdir2.exists()){
				fdir2.delete();
			}
		}catch(Exception ex){}
		return nqi;
	}
	/**
	 * Build accumulators: stopLocations gets one record per route, direction and stop, stops gets
	 * one record per distinct stop id, and routes gets one record per route; buildAllJson resets
	 * all three.
	 */
	JSONArray stopLocations,stops,routes;
	/**
	 * Rebuilds all route and stop data and stores the three arrays under "result" in the given
	 * objects. With useGtfs on, the GTFS feed is fetched into rwdir, the database is cleared and
	 * reloaded from it, and the shape file is loaded into routePatterns. This must come before
	 * writeRoutePatterns, which reads routePatterns and resolves GTFS stops through ReadBusInfoDB.
	 * The return value is always true.
	 */
	public boolean buildAllJson(String rwdir,JSONObject stops2,JSONObject stopLocations2,JSONObject routes2) {
		verbose=true;
		boolean signal=true;
		if(useGtfs){
			System.err.println("[NOTE] Set to use GTFS ROUTE PATTERN to compose routestop list");
			boolean gtfsRdy=GtfsLoader.downloadAndUnzip("buschicagogtfs", rwdir);
			// The database is cleared even when the GTFS download is not ready, in which case it
			// is not reloaded for this build.
			ReadBusInfoDB.clear(); 
			if(gtfsRdy){
				ReadBusInfoDB.initialize(rwdir+"/"+"buschicagogtfs", "en");
			}
			String fname=rwdir+"/buschicagogtfs/shape";
			loadPatternFile(fname);
		}
		
		// Fresh accumulators keep records from an earlier build out of this one.
		stopLocations=new JSONArray();
		stops=new JSONArray();
		routes=new JSONArray();
		seenStopIds=new HashSet();
		addedRoutes=new HashSet();
		String fname=rwdir+"/"+"Agency"+idPrefix+".json";
		String fname2=rwdir+"/"+"AgencyRoute"+idPrefix+".json";
		String fname3=rwdir+"/"+"RouteStop"+idPrefix+".json";
		HashMap routeNames=fetchRouteNames(StringDecoder2.urlPrefix(1)+"www.ctabustracker.com/bustime/api/v3/getroutes?key="+(nextApiKey())+"&format=json", fname2);
		writeRoutePatterns(routeNames, StringDecoder2.urlPrefix(1)+"ctabustracker.com/bustime/api/v3/getstops?key="+(nextApiKey())+"&format=json", fname3);
		try{
			stops2.put("result",stops);
			stopLocations2.put("result",stopLocations);
			routes2.put("result",routes);
		}catch(JSONException ex){ex.printStackTrace();}
		return signal;
	}
	
	/**
	 * Runs the download on a DownloadThread and joins it, so the caller blocks until the thread
	 * ends; an interrupt while waiting is printed and ends the wait early.
	 */
	public boolean downloadInThread(String url,String fname){
		final DownloadThread dth=new DownloadThread(this,url,fname);
		dth.start();
		try{dth.join();} catch(InterruptedException ex){ex.printStackTrace();}
		return false;
	}
	/**
	 * Downloads url into fname on a worker thread and parses the file as a JSON array; returns
	 * null when the downloadSucceeded field is false after the join, or when parsing fails.
	 */
	public JSONArray fetchJsonArray(final String url,String fname){
		boolean dlok=downloadInThread(url,fname);
		if(!downloadSucceeded)return null;
		JSONArray jstops=null;
		try{
			String jsonStr=FileUtil.read(fname,"UTF-8");
			jstops=new JSONArray(jsonStr);
		}catch(Exception ex){ex.printStackTrace();}
		return jstops;
	}
	/**
	 * Same as fetchJsonArray, but parses a JSON object. Callers reuse one file name across calls,
	 * which works because each call parses its file before it returns.
	 */
	public JSONObject fetchJsonObject(String url,String fname){
		boolean dlok=downloadInThread(url,fname);
		if(!downloadSucceeded)return null;
		JSONObject json=null;
		try{
			String jsonStr=FileUtil.read(fname,"UTF-8");
			json=new JSONObject(jsonStr);
		}catch(Exception ex){ex.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Set by queryEstimates: pendingRequests maps a query string to a count, and lock guards that
	 * map.
	 */
	HashMap pendingRequests; Object lock;
	/**
	 * Under lock, sets the count for rset back to 1, but only if the map already has an entry for
	 * it; lock must be non-null, which queryEstimates checks before calling.
	 */
	public void resetRequestCount(String rset){
		synchronized(lock){
			if(pendingRequests.get(rset)!=null){
				pendingRequests.put(rset, 1);
			}
		}
	}
	/**
	 * Fetches alerts for one route and formats them as HTML. The route id loses its 3-character
	 * prefix, or 4 characters when it starts with "ctaL"; e.g. "cta22" becomes "22". Returns an
	 * empty string on a non-200 reply, on any error, or when there are no alerts.
	 */
	public String fetchServiceAlerts(String routeId){
		String alertMessage="";
		try{
			String rid=routeId.substring(3);
			if(routeId.startsWith("ctaL"))rid=routeId.substring(4);
			String url= StringDecoder2.urlPrefix(1)+"www.transitchicago.com/api/1.0/alerts.aspx?routeid="+rid+"&outputType=JSON";
			if(verbose){
				System.out.println("[BUS] Downloading ...."+url);
			}
			URL urlp=new URL(url);
			HttpURLConnection conn=(HttpURLConnection)urlp.openConnection();
			conn.setRequestMethod("GET");
			// Short timeouts, 1 s to connect and 3 s to read, limit how long a slow alert service
			// can hold the caller.
			conn.setConnectTimeout(1000);
			conn.setReadTimeout(3000);
			conn.setRequestProperty("accept","application/json");
			conn.setRequestProperty("User-Agent",userAgent);
			// gzip is requested, so the body below is unpacked only when the server reports that
			// it used gzip.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
				InputStream is=conn.getInputStream();
				String encode=conn.getContentEncoding();
				GZIPInputStream gz=null;
				// If the gzip header cannot be read, gz stays null and the raw stream is read
				// instead.
				if(encode!=null && "gzip".equals(encode)){
					try{
						gz=new GZIPInputStream(is);
					}catch(Exception ex){}
				}
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				byte buf[]=new byte[8192];
				int n;
				if(gz!=null){
					while((n=gz.read(buf))>0)
						baos.write(buf,0,n);
				}else{
					while((n=is.read(buf))>0)
						baos.write(buf,0,n);
				}
				byte data[]=baos.toByteArray();
				String result=new String(data,"UTF-8");
				baos.close();
				if(gz!=null)gz.close();
				is.close();
				JSONObject json=new JSONObject(result);
				try{
					json=json.getJSONObject("CTAAlerts");
					JSONArray alerts=json.getJSONArray("Alert");
					for(int i=0;i<alerts.length();i++){
						json=alerts.getJSONObject(i);
						String h=json.getString("Headline");
						String alertUrl="";
						try{
							// The link and the short description are optional; missing ones stay
							// empty.
							alertUrl=json.getJSONObject("AlertURL").getString("#cdata-section");
						}catch(Exception ex){}
						String shortDesc="";
						try{
							shortDesc=json.getString("ShortDescription");
						}catch(Exception ex){}
						if(i>0){
							alertMessage+="<br>";
						}
						// Each alert becomes a bullet and headline, with the link and short
						// description hidden in two HTML comments; formatAlertHtml later rewrites
						// exactly this shape.
						alertMessage+="<font color=\"#000000\">\u25CF</font> <big>"+h+"</big><!--"+alertUrl+"--><!--"+shortDesc+"-->";
					}
					// The heading and the click line are added only when at least one alert was
					// found.
					if(!alertMessage.isEmpty()){
						alertMessage="<font color=blue><big><big><b>Service Alerts</b></big></big></font><br>"+alertMessage;
						alertMessage+="<br>(Click Here for Details)";
					}
				}catch(Exception ex){}
			}
			conn.disconnect();
		}catch(Exception ex){ex.printStackTrace();}
		return alertMessage;
	}

	/**
	 * Turns the hidden comments made by fetchServiceAlerts into visible markup: the headline
	 * becomes a link to the first comment's URL, and the short description follows after a line
	 * break. Example: "●</font> <big>Detour</big><!--u--><!--Reroute-->" becomes "●</font> <big><a
	 * href="u">Detour</a></big><br>Reroute".
	 */
	public String formatAlertHtml(String headline){
		// Line breaks are removed first because "." in the pattern does not match them, which
		// would leave multi-line descriptions unconverted.
		headline=headline.replace("\r\n","");
		headline=headline.replace("\n","");
		// The lazy groups keep each match within one alert when several alerts are joined.
		headline=headline.replaceAll("\u25CF</font> <big>(.*?)</big><!--(.*?)--><!--(.*?)-->","\u25CF</font> <big><a href=\"$2\">$1</a></big><br>"+"$3");
		return headline;
	}
	/**
	 * Route id to JSONArray of patterns, built by loadPatternFile and read by writeRoutePatterns
	 * when useGtfs is on.
	 */
	HashMap routePatterns;
		
	/**
	 * Parses lines "routeId,direction,stops" into pattern objects shaped like the API's: "stops"
	 * is "@"-separated items whose "^"-separated field 1 is the stop id, each becoming a pt entry
	 * with stpid, typ "S" and the marker "I", and rtdir is direction+"bound". Example:
	 * "22,North,a^1001@b^1002" gives rtdir "Northbound" with stops 1001 then 1002.
	 */
	public void loadPatternFile(String fname){
		// A malformed line throws and ends loading, keeping the patterns read before it.
		try{
			routePatterns=new HashMap();
			String ln[]= FileUtil.readLine(fname);
			String prevId="";
			JSONArray patternAry=new JSONArray();
			for(int i=0;i<ln.length;i++){
				String v[]=ln[i].split(",");
				String id=v[0];
				JSONObject json=new JSONObject();
				JSONArray sta=new JSONArray();
				String stops[]=v[2].split("@");
				for(int j=0;j<stops.length;j++){
					String sv[]=stops[j].split("\\^");
					JSONObject jso=new JSONObject();
					jso.put("stpid",sv[1]);
					jso.put("typ","S");
					jso.put("I",1);
					sta.put(jso);
				}
				json.put("pt",sta);
				json.put("rtdir",v[1]+"bound");
				// Consecutive lines with the same id share one array; when an id appears again
				// after a different id, a new array replaces the earlier one in the map, so the
				// file must be grouped by route id.
				if(!prevId.equals(id)){
					prevId=id;
					patternAry=new JSONArray();
					routePatterns.put(id,patternAry);
				}
				patternAry.put(json);
			}
		}catch(Exception ex){}
	}
	/**
	 * Number of directions whose stop list grew when extra patterns were merged;
	 * writeRoutePatterns resets and prints it.
	 */
	int multiPatternCount=0;
	/**
	 * Builds one ordered stop list for direction rtdir: the pattern with the most "S" entries is
	 * the base, and stops that appear only in the other patterns of that direction are inserted
	 * where they fit. Returns null when no pattern has this direction.
	 */
	public ArrayList buildStopList(final JSONArray patternAry,String rtdir){
		ArrayList slist=new ArrayList();
		int maxStop=0, maxPat=-1;
		JSONArray sa=null;
		for(int j=0;j<patternAry.length();j++){
			JSONObject pattern=patternAry.getJSONObject(j);
			if(!rtdir.equals(pattern.getString("rtdir")))continue;
			JSONArray pta=pattern.getJSONArray("pt");
			int scount=countStops(pta);
			// Ties keep the earlier pattern, since only a strictly larger count replaces the base.
			if(scount>maxStop){
				maxStop=scount;maxPat=j;
				sa=pta;
			}
		}
		if(sa==null)return null;
		for(int i=0;i<sa.length();i++){
			if(sa.getJSONObject(i).getString("typ").equals("S")){
				slist.add(sa.getJSONObject(i));
			}
		}
		int origcount=slist.size();
		boolean multiPt=false;
		for(int j=0;j<patternAry.length();j++){
			if(j==maxPat)continue;
			JSONObject pattern=patternAry.getJSONObject(j);
			String rd=pattern.getString("rtdir");
			if(!rtdir.equals(rd))continue;
			System.out.println(">1 routepatterns: "+rd);
			multiPt=true;
			JSONArray pta=pattern.getJSONArray("pt");
			// lasti is the index in slist of the last known stop met in this pattern, or -1 before
			// any.
			int lasti=-1;
			for(int i=0;i<pta.length();i++){
				JSONObject curr=pta.getJSONObject(i);
				if(!curr.getString("typ").equals("S"))continue;
				int nexti=indexOfStop(slist,curr);
				// An unknown stop starts a run: each unknown stop is inserted right after lasti,
				// until a stop already in slist ends the run. Example: base [A,B,C] and pattern
				// [A,X,Y,C]: A sets lasti to 0, X goes to index 1 and Y to 2, then C is found at
				// 4, giving [A,X,Y,B,C]. A run at the start of a pattern goes to the front. The
				// outer i++ then skips the stop that ended the run, which is harmless because
				// lasti already points at it.
				if(nexti<0){
					lasti++;
					// Insert the stops missing from the list until a known stop is met
					for(;i<pta.length();i++){
						curr=pta.getJSONObject(i);
						if(!curr.getString("typ").equals("S"))continue;
						int idx=indexOfStop(slist,curr);
						if(idx>=0){
							lasti=idx;
							break;
						}
						slist.add(lasti,curr);
						lasti++;
					}
				}else{
					lasti=nexti;
				}
			}
		}
		if(multiPt && origcount!=slist.size()){
			System.out.println("Before/After Size: "+origcount+"/"+slist.size());
			multiPatternCount++;
		}
		return slist;
	}
	
	/**
	 * Counts entries whose "typ" is "S"; entries of other types are not stops.
	 */
	public int countStops(JSONArray sa){
		int count=0;
		for(int i=0;i<sa.length();i++){
			if(sa.getJSONObject(i).getString("typ").equals("S")){
				count++;
			}
		}
		return count;
	}
	/**
	 * Appends one stopLocations record per stop of slist for this route and direction index
	 * goBack, and a stops record the first time a stop id appears in the build. seqNo starts at 1
	 * and counts only written stops, so skipped entries leave no gaps. stationId is "stpid@rdir",
	 * e.g. "1001@Northbound".
	 */
	public void writeRouteStops(String routeId,int goBack,ArrayList slist,String rdir){
		try{
			int seqNo=1;
			for(int i=0;i<slist.size();i++){
				JSONObject tlc=(JSONObject)slist.get(i);
				try{
					// An entry without "typ" throws here and is treated as a stop.
					if(!tlc.getString("typ").equals("S")){
						continue;
					}
				}catch(Exception ex){}
				String stpid; 
				try{
					stpid=tlc.getString("stpid");
				}catch(Exception ex){
					System.err.println("No stopid in route:"+routeId);
					continue;
				}
				String stpnm,lat,lon;
				// Entries marked "I" come from loadPatternFile and carry only an id, so their name
				// and coordinates come from the stop location map under the "cta" prefix, and
				// stops missing from the map are skipped. Other entries carry stpnm, lat and lon
				// themselves, and commas are removed from the name.
				if(tlc.has("I")){
					StopLocation sl=(StopLocation)ReadBusInfoDB.stopLocationIdMap.get("cta"+stpid);
					if(sl==null)continue;
					stpnm=sl.name; lat=sl.lat+""; lon=sl.lon+"";
				}else{
					stpnm=tlc.getString("stpnm").replace(",",""); lat=tlc.get("lat").toString(); lon=tlc.get("lon").toString();
				}
				JSONObject json=new JSONObject();
				json.put("goBack",goBack);
				json.put("seqNo",seqNo);
				json.put("routeId",routeId);
				json.put("stationNameZh",stpnm);
				json.put("stationId",stpid+"@"+rdir);
				json.put("longitude",lon);
				json.put("latitude",lat);
				json.put("stopLocationId",stpid);
				json.put("stationEn",stpnm);
				stopLocations.put(json);
				// seenStopIds spans every route in the build, so a stop served by several routes
				// gets one stops record.
				if(!seenStopIds.contains(stpid)){
				    json=new JSONObject();
				    json.put("id",stpid);
				    json.put("lon",lon);
				    json.put("lat",lat);
				    json.put("name",stpnm);
				    json.put("english",stpnm);
				    stops.put(json);
				    seenStopIds.add(stpid);
				}
				seqNo++;
			}
		}catch(Exception ex){ex.printStackTrace();}		
	}
	/**
	 * Stop ids that already have a stops record in the current build.
	 */
	HashSet seenStopIds;
	/**
	 * Main build loop. For each route, in PatternRouteComparator order, it fetches the route's
	 * directions, takes patterns from routePatterns or the API, writes each direction's stops
	 * through writeRouteStops, and then adds one route record. tmpfname is reused for every
	 * download, with the direction index appended for stop lists.
	 */
	public void writeRoutePatterns(HashMap routeNames,String stopUrl,String tmpfname){
		try{
			ArrayList keys=new ArrayList();
			keys.addAll(routeNames.keySet());
			Collections.sort(keys,new PatternRouteComparator(this));
			JSONArray routeJson,jsonStops;
			multiPatternCount=0;
			JSONObject json;
			ArrayList blankStops=new ArrayList();
			int noPtCount=0;
			for(int i=0;i<keys.size();i++){
				String rid=(String)keys.get(i);
				String ni=(String)routeNames.get(rid);
				// routeNames values are "name@@color" with commas removed before the split; e.g.
				// "Main St@@#336699" gives rn "Main St" and color "#336699".
				ni=ni.replace(",","").trim();
				String rlist[]=ni.split("@@");
				String rn=rlist[0],color=rlist[1];
				json=fetchJsonObject(StringDecoder2.urlPrefix(1)+"ctabustracker.com/bustime/api/v3/getdirections?key="+(nextApiKey())+"&format=json&rt="+rid, tmpfname);
				// A route whose directions cannot be fetched is skipped and gets no record.
				if(json==null){
					System.err.println("no directions Route:"+rid);
					continue;
				}
				routeJson=json.getJSONObject("bustime-response").getJSONArray("directions");
				String url=StringDecoder2.urlPrefix(1)+"ctabustracker.com/bustime/api/v3/getpatterns?key="+(nextApiKey())+"&rt="+rid+"&format=json";
				JSONArray patternAry=null;
				if(useGtfs){
					patternAry=(JSONArray)routePatterns.get(rid);
				}else{
					json=fetchJsonObject(url,tmpfname);
					try{
						patternAry=json.getJSONObject("bustime-response").getJSONArray("ptr");
					}catch(Exception ex){}
				}
				// Without patterns the route is still processed, using only the getstops lists.
				if(patternAry==null){
					System.err.println("Cant find route pattern "+url);
					noPtCount++;
				}
				
				String depart="",dest="";
				int validDirCount=0;
				for(int j=0;j<routeJson.length();j++){
					String rdir=routeJson.getJSONObject(j).getString("name");
					// The first direction becomes dest and the last of the later ones becomes
					// depart; e.g. directions Northbound and Southbound give dest "Northbound" and
					// depart "Southbound".
					if(j==0)dest=rdir;
					else depart=rdir;
					ArrayList slist=new ArrayList();
					ArrayList slist2=new ArrayList();
					
					// Spaces in the direction name are sent as %20, since URLEncoder.encode writes
					// them as "+".
					String stopUrl2=StringDecoder2.urlPrefix(1)+"ctabustracker.com/bustime/api/v3/getstops?key="+(nextApiKey())+"&rt="+rid+"&dir="+URLEncoder.encode(rdir).replace("+","%20")+"&format=json";
					json=fetchJsonObject(stopUrl2, tmpfname+j);
					jsonStops=json.getJSONObject("bustime-response").getJSONArray("stops");
					for(int k=0;k<jsonStops.length();k++){
						slist2.add(jsonStops.getJSONObject(k));
					}
					if(patternAry!=null && patternAry.length()!=0){
						slist=buildStopList(patternAry,rdir);
					}
					// When the patterns give nothing for this direction, the getstops list is used
					// in its own order; a direction with neither is skipped.
					if(slist==null ||slist.size()==0){
						if(slist2.size()==0)continue;
						slist=slist2;
					}
		
					// Keep only the stops that also appear in the stop list of this direction
					ArrayList collectStops=new ArrayList();
					for(int k=0;k<slist.size();k++){
						JSONObject tlc=(JSONObject)slist.get(k);
						String stpid=tlc.getString("stpid");
						boolean found=false;
						for(int i2=0;i2<slist2.size();i2++){
							JSONObject tlc2;
							try{
								tlc2=(JSONObject)slist2.get(i2);
								if(stpid.equals(tlc2.getString("stpid"))){
									found=true;
									break;
								}
							}catch(Exception ex){}
						}
						// Pattern stops that getstops does not list for this direction are dropped
						// and recorded in blankStops as "route_index_stop".
						if(!found){
							blankStops.add(rid+"_"+k+"_"+stpid);
							continue;						
						}
						collectStops.add(tlc);
					}
					
					// The direction's index in the directions array becomes its goBack value.
					writeRouteStops(rid,j,collectStops,rdir);
					validDirCount++;
				}
				
				// The route record is added only if at least one direction was written and the
				// route has no record yet; name and english hold "id@@color", and destination
				// holds "dest@@name".
				if(validDirCount>0 && !addedRoutes.contains(rid)){
					json=new JSONObject();
					json.put("routeId",rid);
					json.put("name",rid+"@@"+color);
					json.put("departure",depart);
					json.put("destination",dest+"@@"+rn);
					json.put("english",rid+"@@"+color);
					json.put("departureen",depart);
					json.put("destinationen",dest);
					routes.put(json);
					addedRoutes.add(rid);
				}
			}
			System.out.println("No Pattern Route: "+noPtCount);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		System.out.println("More than one route pattern routes: "+multiPatternCount);
	}
	/**
	 * Gives the same output as writeRouteStops, taken straight from a getstops response: seqNo is
	 * the response index from 0, so a stop skipped for lacking "stpid" leaves a gap. A stop
	 * missing its name or coordinates throws and ends the loop for this direction; a null response
	 * writes nothing.
	 */
	public void writeStopsFromResponse(String routeId,int goBack,JSONObject stopResponse,String rdir){
		if(stopResponse==null)return;
		try{
			JSONArray jsonStops=stopResponse.getJSONObject("bustime-response").getJSONArray("stops");
			for(int i=0;i<jsonStops.length();i++){
				JSONObject jobj=jsonStops.getJSONObject(i);
				String stpnm=jobj.getString("stpnm").replace(",","");
				String lat=jobj.get("lat").toString();
				String lon=jobj.get("lon").toString();
				String stpid;
				try{
					stpid=jobj.getString("stpid");
				}catch(Exception ex){
					System.err.println("No stopid in route:"+routeId+ " "+stpnm);
					continue;
				}
				
				JSONObject json=new JSONObject();
				json.put("goBack",goBack);
				json.put("seqNo",i);
				json.put("routeId",routeId);
				json.put("stationNameZh",stpnm);
				json.put("stationId",stpid+"@"+rdir);
				json.put("longitude",lon);
				json.put("latitude",lat);
				json.put("stopLocationId",stpid);
				json.put("stationEn",stpnm);
				stopLocations.put(json);
				if(!seenStopIds.contains(stpid)){
				    json=new JSONObject();
				    json.put("id",stpid);
				    json.put("lon",lon);
				    json.put("lat",lat);
				    json.put("name",stpnm);
				    json.put("english",stpnm);
				    stops.put(json);
				    seenStopIds.add(stpid);
				}
			}
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	/**
	 * Simpler build loop without patterns, where each direction's stops keep the order getstops
	 * returns, written through writeStopsFromResponse. A direction with no stop response is logged
	 * and skipped, and the route record follows the same rule as in writeRoutePatterns.
	 */
	public void writeRoutesAndDirections(HashMap routeNames,String stopUrl,String tmpfname){
		try{
			ArrayList keys=new ArrayList();
			keys.addAll(routeNames.keySet());
			Collections.sort(keys,new RouteKeyComparator(this));
			JSONArray routeJson;
			JSONObject json;
			for(int i=0;i<keys.size();i++){
				String rid=(String)keys.get(i);
				String ni=(String)routeNames.get(rid);
				ni=ni.replace(",","").trim();
				
				String rlist[]=ni.split("@@");
				String rn=rlist[0],color=rlist[1];
				json=fetchJsonObject(StringDecoder2.urlPrefix(1)+"ctabustracker.com/bustime/api/v3/getdirections?key="+(nextApiKey())+"&format=json&rt="+rid, tmpfname);
				routeJson=json.getJSONObject("bustime-response").getJSONArray("directions");
				String depart="",dest="";
				int validDirCount=0;
				for(int j=0;j<routeJson.length();j++){
					String rdir=routeJson.getJSONObject(j).getString("name");
					if(j==0)dest=rdir;
					else depart=rdir;
					String stopUrl2=StringDecoder2.urlPrefix(1)+"ctabustracker.com/bustime/api/v3/getstops?key="+(nextApiKey())+"&rt="+rid+"&dir="+URLEncoder.encode(rdir).replace("+","%20")+"&format=json";
					json=fetchJsonObject(stopUrl2, tmpfname+j);
					if(json==null){
						System.err.println("no routestops Route-RunId:"+rid+" "+rdir+" "+stopUrl2);
					}else{
						writeStopsFromResponse(rid,j,json,rdir);
						validDirCount++;
					}
				}
				
				if(validDirCount>0 && !addedRoutes.contains(rid)){
					JSONObject tlc=new JSONObject();
					tlc.put("routeId",rid);
					tlc.put("name",rid+"@@"+color);
					tlc.put("departure",depart);
					tlc.put("destination",dest+"@@"+rn);
					tlc.put("english",rid+"@@"+color);
					tlc.put("departureen",depart);
					tlc.put("destinationen",dest);
					routes.put(tlc);
					addedRoutes.add(rid);
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * When true, writeEstimates answers from ResponseCache whenever it holds a response for the
	 * stop.
	 */
	public boolean useLocalData=true;
	/**
	 * Seconds from tmstmp to prdtm, both in "yyyyMMdd HH:mm" form, so precision is whole minutes:
	 * 12:00 to 12:07 on the same day gives "420". Negative gaps become "0", and an unparsable
	 * value gives "".
	 */
	public String secondsBetween(String tmstmp,String prdtm){
		String ms="";
		try{
			SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd HH:mm");
			Date d1=sdf.parse(tmstmp);
			Date d2=sdf.parse(prdtm);
			long diff = d2.getTime()- d1.getTime();
			int ss=(int)diff/1000;
			if(ss<0)ss=0;
			ms=ss+"";
		}catch(Exception ex){}
		return ms;
	}
	
	/**
	 * HTTPS GET of furl saved to fname; returns true only for HTTP 200 with the body fully copied.
	 * "+" in the URL is sent as %20, timeouts are 8 s to connect and 10 s to read, and I/O errors
	 * are printed and give false.
	 */
	public boolean downloadSecureFile(String furl,String fname){
		furl=furl.replace("+","%20");
		
		boolean dlsuccess=false;
		try{
			if(verbose){
				System.out.println("[BUS] Downloading ...."+furl);
			}
			URL url=new URL(furl);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(8000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("User-Agent",userAgent);
			int rc=urlConnection.getResponseCode();
			if(rc==HttpURLConnection.HTTP_OK){
				InputStream is=urlConnection.getInputStream();
				FileOutputStream fos=new FileOutputStream(fname);
				byte data[]=new byte[8192];
				int n=0;
				while((n=is.read(data))>0){
					fos.write(data,0,n);
				}
				fos.close();
				is.close();
				dlsuccess=true;
				if(verbose){System.out.println("File downloaded to "+fname);}
			}else{
				if(verbose)System.out.println("No file to download. Server replied HTTP code: "+rc);
			}
			urlConnection.disconnect();
		}catch(MalformedURLException ex){ex.printStackTrace();}
		catch(IOException ex){ex.printStackTrace();}
		return dlsuccess;
	}
	/**
	 * Records furl in lastUrl, then hands any URL containing "https" to downloadSecureFile; other
	 * URLs get the same download over plain HTTP, with the same timeouts and return rule.
	 */
	public boolean downloadFile(String furl,String fname){
		lastUrl=furl;
		if(furl.contains("https")){
			return downloadSecureFile(furl,fname);
		}
		furl=furl.replace("+","%20");
		boolean dlsuccess=false;
		try{
			if(verbose){
				System.out.println("[BUS] Downloading ...."+furl);
			}
			URL url=new URL(furl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(8000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("User-Agent",userAgent);
			int rc=urlConnection.getResponseCode();
			if(rc==HttpURLConnection.HTTP_OK){
				InputStream is=urlConnection.getInputStream();
				FileOutputStream fos=new FileOutputStream(fname);
				byte data[]=new byte[8192];
				int n=0;
				while((n=is.read(data))>0){
					fos.write(data,0,n);
				}
				fos.close();
				is.close();
				dlsuccess=true;
				if(verbose){System.out.println("File downloaded to "+fname);}
			}else{
				if(verbose)System.out.println("No file to download. Server replied HTTP code: "+rc);
			}
			urlConnection.disconnect();
		}catch(MalformedURLException ex){ex.printStackTrace();}
		catch(IOException ex){ex.printStackTrace();}
		return dlsuccess;
	}
	/**
	 * Calls httpGet up to retryCount times with no pause and returns the first non-null body; e.g.
	 * 3 allows three attempts. A count of 0 or less makes no request and returns null.
	 */
	public String httpGetWithRetry(String url,int connTimeout,int readTimeout,int retryCount){
		while(retryCount>0){
			String result=httpGet(url,connTimeout,readTimeout);
			if(result!=null)return result;
			retryCount--;
			if(verbose){
				System.out.println("Retry: "+retryCount);
			}
		}
		return null;
	}
	/**
	 * GET that returns the body as one string, or null on a non-200 reply or an I/O error. Lines
	 * are joined without separators, which keeps JSON intact, and the reader uses the platform's
	 * default charset.
	 */
	public String httpGet(String url,int connTimeout,int readTimeout){
		String result=null;
		try{
			if(verbose){
				System.out.println("[BUS] Downloading ...."+url);
			}
			// The API key is masked before the URL goes to the log
			ReadBusInfoDB.log("Downloading "+url.replaceAll("key=[^&]*","key=***"));
			URL urlp=new URL(url);
			HttpURLConnection conn=(HttpURLConnection)urlp.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept","application/json");
			conn.setRequestProperty("User-Agent",userAgent);
			conn.setConnectTimeout(connTimeout);
			conn.setReadTimeout(readTimeout);
			int rc=conn.getResponseCode();
			if(rc==HttpURLConnection.HTTP_OK){
				InputStream is=conn.getInputStream();
				InputStreamReader isr=new InputStreamReader(is);
				BufferedReader in=new BufferedReader(isr);
				String s;
				StringBuilder sb=new StringBuilder();
				while((s=in.readLine())!=null){
					sb.append(s);
				}
				in.close();
				isr.close();
				is.close();
				if(verbose)
					System.out.println(sb.toString());
				result=sb.toString();
			}else{
				if(verbose)
					System.out.println("No file to download. Server replied HTTP code: "+rc);
			}
			conn.disconnect();
		}catch(MalformedURLException ex){ex.printStackTrace();}
		catch(IOException ex){ex.printStackTrace();}
		catch(JSONException ex){ex.printStackTrace();}
		return result;
	}
	
	/**
	 * Collects up to 20 distinct route ids from the stop locations that
	 * Util.getNearestStopLocation returns, in that list's order, and returns the vehicles on those
	 * routes.
	 */
	public ArrayList getNearbyRoutes(double lat,double lon){
		ArrayList nlist=Util.getNearestStopLocation(lat, lon, 999999.0);
		HashSet routes=new HashSet();
		for(String stopLocationId:(ArrayList<String>)nlist){
			ArrayList stinfo=ReadStopInfo.getStopInfoByStopLocationId(stopLocationId);
			if(stinfo==null)continue;
			for(StopInfo sid:(ArrayList<StopInfo>)stinfo){
				if(routes.contains(sid.routeId))continue;
				routes.add(sid.routeId);
				// Both breaks are needed: the inner one stops reading this stop's routes, and the
				// outer one stops reading further stops once 20 routes are found.
				if(routes.size()>=20)break;
			}
			if(routes.size()>=20)break;
		}
		ArrayList routeList=new ArrayList();
		routeList.addAll(routes);
		if(verbose)
			System.out.println("Nearby Routes: "+routeList);
		return fetchVehiclesInBatches(routeList);
	}
	/**
	 * Requests vehicles 10 routes at a time, so 23 routes make requests of 10, 10 and 3, all added
	 * to the same list.
	 */
	public ArrayList fetchVehiclesInBatches(ArrayList rlist){
		ArrayList vlist=new ArrayList();
		int count=0;
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<rlist.size();i++){
			if(count>0)sb.append(",");
			sb.append((String)rlist.get(i));
			count++;
			if(count>=10){
				vlist=fetchVehicles(sb.toString(),vlist, true);
				sb=new StringBuilder();
				count=0;
			}
		}
		if(count>0){
			vlist=fetchVehicles(sb.toString(),vlist, true);
		}
		return vlist;
	}
	/**
	 * Reads "id" from each object; an error stops at that element and keeps the ids read so far,
	 * and a null array gives an empty list.
	 */
	public ArrayList extractIds(JSONArray jsonArray){
		ArrayList ids=new ArrayList();
		if(jsonArray==null)return ids;
		try{
			for(int i=0;i<jsonArray.length();i++){
				ids.add(jsonArray.getJSONObject(i).getString("id"));
			}
		}catch(Exception ex){ex.printStackTrace();}
		if(verbose)
			System.out.println(ids);
		return ids;
	}
	/**
	 * routeId may be a comma-separated list of route ids; each is turned into its route name for
	 * the rt parameter, and unknown ids are left out. Each vehicle in the reply becomes a
	 * BusLocationInfo whose routeId is looked up again from the reply's "rt" name, and vehicles
	 * missing a field are skipped. vlist is appended to and returned, and left unchanged if the
	 * request fails.
	 */
	public ArrayList fetchVehicles(String routeId,ArrayList vlist,boolean getDirection){
		String rid=routeId;
		String rlist[]=rid.split(",");
		rid="";
		for(int i=0;i<rlist.length;i++){
			try{
				RouteInfo ri=ReadBusInfoDB.getRouteInfo(rlist[i]);
				if(!rid.isEmpty())rid+=",";
				rid+=ri.name;
			}catch(Exception ex){}
		}
		String url= StringDecoder2.urlPrefix(1)+"www.ctabustracker.com/bustime/api/v3"+ApiPathProvider.getPath()+"/getvehicles?format=json&key="+nextApiKey()+"&rt="+rid;
		JSONArray blist=new JSONArray();
		try{
			if(verbose){
				System.out.println("[BUS] Downloading ...."+url);
			}
			String result=httpGetWithRetry(url,5000, 10000, 3);
			if(result==null)return vlist;
			JSONObject json=new JSONObject(result);
			try{
				json=json.getJSONObject("bustime-response");
				blist=json.getJSONArray("vehicle");
			}catch(Exception ex){}
			for(int i=0;i<blist.length();i++){
				JSONObject b=blist.getJSONObject(i);
				try{
					double lon=Double.parseDouble(b.get("lon").toString());
					double lat=Double.parseDouble(b.get("lat").toString());
					String id=b.getString("vid");
					String hdg=b.getString("hdg");
					String name=b.getString("rt");
					String des=b.getString("des");
					String stopId="";
					
					String rid2=getRouteIdByName(name);
					int direction=0;
					// getDirection returns 0 for every input, so direction is 0 whichever way the
					// flag is set.
					if(!getDirection){
						direction=getDirection(rid2,des);
					}
					BusLocationInfo bli=new BusLocationInfo(id,lat,lon,direction,stopId,hdg);
					bli.routeId=rid2;
					vlist.add(bli);
				}catch(Exception ex){}
			}
			// Any parsed response reaches this line, so an error reply without "vehicle" also
			// counts as success.
			downloadSucceeded=true;
		}catch(JSONException ex){ex.printStackTrace();}
		return vlist;
	}
	public int getDirection(String routeId,String des){
		return 0;
	}
	/**
	 * First route id registered under name v, or null when no route has that name.
	 */
	public String getRouteIdByName(String v){
		ArrayList<RouteInfo> rinfo=(ArrayList<RouteInfo>)ReadBusInfoDB.routeInfoMapByName.get(v);
		if(rinfo!=null && rinfo.size()>0){
			return rinfo.get(0).routeId;
		}
		return null;
	}

	/**
	 * Runs a RouteStopsCallable built from these arguments on a one-thread pool and waits for its
	 * HashMap, so the call blocks; returns null if the task fails.
	 */
	public HashMap fetchVehiclePredictionsAsync(String rid,String completedVid,ArrayList blist,HashMap stopDirCache){
		try{
			final ExecutorService es=Executors.newFixedThreadPool(1);
			final Future fu=es.submit(new RouteStopsCallable(this,rid,completedVid,blist,stopDirCache));
			HashMap result=null;
			try{
				result=(HashMap)fu.get();
			}catch(Exception ex){ex.printStackTrace();}
			es.shutdown();
			return result;
		}catch(Exception ex){}
		return null;
		
	}
	
	/**
	 * Fetches the route's vehicles, then their predictions, and maps each vehicle to the stop its
	 * first prediction names. The result maps a stop key to a set of vehicle ids, where the key is
	 * the route's 3-character prefix + stpid + "@" + rtdir, e.g. "cta1001@Northbound". Each
	 * vehicle also gets its direction and stopInfo set. When stopDirCache is given, every
	 * prediction is stored there as vid to (stop key to seconds until arrival). On error the map
	 * built so far is returned.
	 */
	public HashMap fetchVehiclePredictions(String rid,String completedVid,ArrayList blist,HashMap stopDirCache){
		HashMap stopMap=new HashMap();
		try{
			String sid=rid.substring(0,3);
			ArrayList stinfo=ReadStopInfo.getStopInfoByRouteId(rid);
			// fetchVehicles appends to blist, so vehicles already in a caller's list are matched
			// too.
			if(blist==null)blist=new ArrayList();
			blist=fetchVehicles(rid,blist,false);
			JSONArray predictions=new JSONArray();
			// Vehicle ids go 10 per request, so 25 vehicles need requests of 10, 10 and 5. With
			// completedVid set, only that vehicle is sent and the loop ends after one request.
			for(int i=0;i<blist.size();){
				StringBuilder sb=new StringBuilder();
				int j=0;
				for(int k=i;k<blist.size();k++){
					if(completedVid!=null && !((BusLocationInfo)blist.get(k)).plateNum.equals(completedVid))continue;
					if(!sb.toString().isEmpty())sb.append(",");
					sb.append(((BusLocationInfo)blist.get(k)).plateNum);
					j++;
					if(j==10 || completedVid!=null)break;
				}
				i+=j;
				// An empty batch ends the loop; this also covers a completedVid that is not on the
				// route.
				if(sb.toString().isEmpty())break;
				String key= nextApiKey();
				String url= StringDecoder2.urlPrefix(1)+"www.ctabustracker.com/bustime/api/v3"+ApiPathProvider.getPath()+"/getpredictions?format=json&key="+key+"&vid="+sb.toString();
				String result=httpGetWithRetry(url, 5000, 10000,  3);
				// A failed request ends the batching, but the predictions already collected are
				// still used.
				if(result==null)break;
				JSONObject json=new JSONObject(result);
				json=json.getJSONObject("bustime-response");
				JSONArray ja=json.getJSONArray("prd");
				for(j=0;j<ja.length();j++){
					predictions.put(ja.getJSONObject(j));
				}
				if(completedVid!=null)break;
			}
			for(int i=0;i<blist.size();i++){
				BusLocationInfo bl=(BusLocationInfo)blist.get(i);
				boolean hasStop=false;
				for(int j=0;j<predictions.length();j++){
					JSONObject b=predictions.getJSONObject(j);
					String vid=b.getString("vid");
					if(vid.equals(bl.plateNum)){
						String stpid=b.getString("stpid");
						String rtdir=b.getString("rtdir");
						String sp=stpid+"@"+rtdir;
						sp=sid+sp;
						// Only the first prediction for a vehicle decides its stop, direction and
						// StopInfo; later ones feed stopDirCache only.
						if(!hasStop){
							HashSet st=(HashSet)stopMap.get(sp);
							if(st==null){
								st=new HashSet();
								stopMap.put(sp,st);
							}
							st.add(vid);
							bl.direction=getDirectionIndex(stinfo, ""+rtdir);
							bl.stopInfo=findStopById(stinfo,sp);
							hasStop=true;
						}
						if(stopDirCache!=null){
							HashMap vcache=(HashMap)stopDirCache.get(vid);
							if(vcache==null){
								vcache=new HashMap();
								stopDirCache.put(vid,vcache);
							}
							vcache.put(sp,Integer.parseInt(secondsBetween(b.getString("tmstmp"),b.getString("prdtm"))));
						}
					}
				}
				
			}
		}catch(Exception ex){return stopMap;}
		return stopMap;
	}
	/**
	 * Linear search by stopId; returns null when nothing matches or when the list is null.
	 */
	public StopInfo findStopById(ArrayList tlc,String stopId){
		try{
			for(StopInfo si:(ArrayList<StopInfo>)tlc){
				if(si.stopId.equals(stopId)){
					return si;
				}
			}
		}catch(Exception ex){}
		return null;
	}
	/**
	 * Reduces vid to (stop to seconds) into stop to the smallest seconds over all vehicles; e.g.
	 * v1 {s:300} and v2 {s:120} give {s:120}.
	 */
	public HashMap minPredictionPerStop(HashMap vpmap){
		HashMap result=new HashMap();
		try{
			Iterator vit=vpmap.keySet().iterator();
			while(vit.hasNext()){
				String vid=(String)vit.next();
				HashMap stpMap=(HashMap)vpmap.get(vid);
				Iterator sit=stpMap.keySet().iterator();
				while(sit.hasNext()){
					String stopCode=(String)sit.next();
					Integer sec=(Integer)stpMap.get(stopCode);
					Integer minSec=(Integer)result.get(stopCode);
					if(minSec==null || sec<minSec)
						result.put(stopCode, sec);
				}
			}
		}catch(Exception ex){return result;}
		return result;
	}
	public HashMap fetchRouteNames(final String url,String fname){
		HashMap routeNames=new HashMap();
		try{
			// Put route names in map 
			JSONObject json=fetchJsonObject(url, fname);
			JSONArray routesJson=json.getJSONObject("bustime-response").getJSONArray("routes");
			loadRouteNames(routesJson,routeNames);
		}catch(Exception ex){ex.printStackTrace();}
		return routeNames;
	}
	public HashMap loadRouteNames(JSONArray routesJson,HashMap routeNames){
		if(routesJson==null)return routeNames;
		try{
			for(int i=0;i<routesJson.length();i++){
				String rid=routesJson.getJSONObject(i).getString("rt");
				String rn=routesJson.getJSONObject(i).getString("rtnm");
				String cl=routesJson.getJSONObject(i).getString("rtclr");
				if(routeNames.get(rid)!=null){
					System.err.println("Duplicate RouteID:"+rid);
				}else
					routeNames.put(rid, rn+"@@"+cl);
			}
		}catch(Exception ex){ex.printStackTrace();}
		if(verbose)
			System.out.println(routeNames);
		return routeNames;
	}

	/**
	 * Fills stopSequence with the "seq" of each stop across all patterns of the route; a stop
	 * already present keeps its first value, and pattern points without "stpid" are ignored.
	 */
	public void loadStopSequences(String rid,String fname){
		JSONObject json=fetchJsonObject(StringDecoder2.urlPrefix(1)+"www.ctabustracker.com/bustime/api/v3/getpatterns?rt="+rid+"&key="+nextApiKey()+"&format=json", fname);
		JSONArray tlaSchedule;
		try{
			tlaSchedule=json.getJSONObject("bustime-response").getJSONArray("ptr");
			for(int i=0;i<tlaSchedule.length();i++){
				JSONArray tlc=tlaSchedule.getJSONObject(i).getJSONArray("pt");
				
				for(int j=0;j<tlc.length();j++){
					int seq=tlc.getJSONObject(j).getInt("seq");
					String stpid=null;
					try{
						stpid=tlc.getJSONObject(j).getString("stpid");
					}catch(Exception ex){}
					if(stpid!=null){
						if(stopSequence.get(stpid)!=null){
							System.err.println("duplicate Stop Seq:"+rid+" "+stpid+" "+seq);
							continue;
						}
						stopSequence.put(stpid,seq);
					}
				}
			}
		}catch(JSONException ex){ex.printStackTrace();}
	}
	/**
	 * Answers one query "routeId&stopId&direction" and writes the result through EstimateTimeInfo.
	 * The part of direction after "@" is the departure name that a prediction's rtdir must match.
	 * Returns true when predictions were obtained and processed, false otherwise.
	 */
	public boolean writeEstimates(String query,String agencyPrefix,String direction, HashSet stops){
		downloadSucceeded=false;
		try{
			String sq[]=query.split("&");
			String stopId=sq[1];
			String dir[]=direction.split("@");
			String depart="";
			if(dir.length>1)depart=dir[1];
			
			String vsidFirst=null;
			JSONObject pred=null;
			// Responses are cached per stop id in ResponseCache and read back only when
			// useLocalData is true.
			String qk=ResponseCache.get(stopId);
			if(qk!=null && useLocalData){
				pred=new JSONObject(qk);
			}else{
				int limit=1;
				for(int glimit=limit;glimit>0;glimit--){
					// The batch is used only if it contains this stop; otherwise this stop is
					// queried alone.
					if(!stops.contains(stopId)){
						stops=new HashSet();
						stops.add(stopId);
					}
					StringBuilder stopNo=new StringBuilder();
					for(String stid:(HashSet<String>)stops){
						if(!stopNo.toString().isEmpty())
							stopNo.append(",");
						// Stop ids lose their 3-character prefix for the request, so "cta14508" is
						// sent as "14508".
						stopNo.append(stid.substring(3));
					}
					String key= nextApiKey();
					String url= StringDecoder2.urlPrefix(1)+"www.ctabustracker.com/bustime/api/v3"+ApiPathProvider.getPath()+"/getpredictions?format=json&key="+key+"&stpid="+stopNo.toString();
					String result=httpGetWithRetry(url,5000,10000,2);
					if(result!=null){
						// One response covers every stop in the batch, so it is cached under each
						// of them, and when useLocalData is on the other queries of the batch
						// answer from the cache.
						for(String ssid:(HashSet<String>)stops){
							ResponseCache.put(ssid, result);
						}
						pred=new JSONObject(result);
						break;
					}
				}
			}
			if(pred==null)return false;
			String rname="";
			// For a three-part query, a record keyed by the route and the query's third part is
			// written before the results.
			if(sq.length==3){
				rname=sq[0];
				stopId=sq[1];
				EstimateTimeInfo.insertSingaporeEstimateTime(rname,sq[2],null, null, null, -1, null);
			}
			JSONArray jarr=null;
			try{jarr=pred.getJSONObject("bustime-response").getJSONArray("prd");}catch(Exception ex){}
			// When the response has no "prd", its first error message is written as the display
			// text instead.
			if(jarr==null){
				JSONArray errors=null;
				try{errors=pred.getJSONObject("bustime-response").getJSONArray("error");}catch(Exception ex){}
				if(errors!=null){
					String rp="";
					try{rp="<font color=\"#99ff99\">●</font> "+errors.getJSONObject(0).getString("msg")+"";}catch(Exception ex){}
					if(verbose)System.out.println(rp);
					EstimateTimeInfo.insertSingaporeEstimateTime(rname, direction,null, "", "", -1, rp);
				}
			}
			if(jarr!=null){
				StringBuilder tm=new StringBuilder();
				StringBuilder tmShort=new StringBuilder();
				String stopNo=stopId.substring(3);
				String eta="";
				int etaSeconds=-1;
				// cnt starts at 1 and is raised for every arrival with a valid time
				int cnt=1;
				int fcount=0;
				// At most 3 arrivals are taken: fcount counts every matching arrival, with or
				// without a valid time, while cnt counts only timed ones.
				for(int i=0;i<jarr.length() && fcount<3;i++){
					JSONObject bus=jarr.getJSONObject(i);
					String block=bus.getString("tmstmp");
					String prdtm=bus.getString("prdtm");
					String dest=bus.getString("des");
					// Only predictions for this exact stop count. An empty rtdir or rt is
					// accepted; otherwise rtdir must equal the departure name, and rt must equal
					// the route id without its prefix.
					if(bus.get("stpid").toString().equals(stopNo)){
						String seconds=this.secondsBetween(block,prdtm);
						String rtdir="";
						try{
							rtdir=bus.getString("rtdir");
						}catch(Exception ex){}
						if(rtdir.isEmpty() || rtdir.equals(depart)){

							String rt="";
							try{
								rt=bus.getString("rt");
							}catch(Exception ex){}
							if(!rt.isEmpty()){
								if(!rt.equals(rname.substring(3))){
									continue;
								}
							}
							String delayed="";
							String psgleft="";
							try{
								if(bus.has("dly") && bus.getBoolean("dly")){
									delayed=" <font color=\"#ff0000\">Delayed</font>";
								}
								try{
									if(bus.has("psgld")){
										psgleft=bus.get("psgld").toString();
										if(!psgleft.equals("N/A"))
											psgleft=" <font color=\"#ff0000\">"+psgleft+"</font>";
										else
											psgleft="";
									}
								}catch(Exception ex){psgleft="";}
							}catch(Exception ex){}
							String vid="";
							try{
								vid=bus.getString("vid");
							}catch(Exception ex){}
							// -3 marks a missing time and keeps such an arrival out of the time
							// markup.
							int sseconds=-3;
							if(!seconds.isEmpty()){
								sseconds=Integer.parseInt(seconds);
							}
							String meta="";
							if(sseconds>=0){
								// The hidden marker holds whole minutes rounded down, while the
								// shown text rounds to the nearest minute: 330 s gives 5 in the
								// marker and 6 min on screen.
								meta="<!--@-@"+(sseconds/60)+"@"+(vid.isEmpty()?"-":vid)+"@-->";
							}
							String vsid="";
							if(!vid.isEmpty())vsid="Veh:"+vid+", ";
							String line="";
							String suffix="";
							String addr="";
							if(sseconds>=0){
								String prefix="";
								// The first timed arrival adds the destination heading and a
								// larger number; later arrivals use the plain style. Any arrival
								// within 60 s shows "<1 min".
								if(cnt==1){
									prefix="To "+dest+"<br>";
									suffix="To "+dest;
								}
								addr=trimTimeString(prdtm);
								if(sseconds<=60){
									line=prefix+"<font color=\"#99ff99\">"+"●"+"</font>"+" <b><font color=\"#0000aa\"><big><big>&lt;1</big></big> min</font></b>";
								}else if(cnt!=1){
									line=prefix+"<font color=\"#99ff99\">"+"●"+"</font> <b><font color=\"#0000aa\">"+Math.round((double)sseconds/(double)60)+" min</font></b>";
									suffix+="<font color=\"#99ff99\">"+"●"+"</font><b><font color=\"#0000aa\"> <big>"+Math.round((double)sseconds/(double)60)+"</big>min</font></b>";
								}else{
									line=prefix+"<font color=\"#99ff99\">"+"●"+"</font>"+" <b><font color=\"#0000aa\"><big><big>"+Math.round((double)sseconds/(double)60)+"</big></big> min</font></b>";
								}
								if(!addr.isEmpty())
									line+=" ("+vsid+"at "+addr+delayed+psgleft+")";
								line+=meta;
								cnt++;
							}
							// cnt reaches 2 once the first timed arrival is handled, and its
							// vehicle, clock time and seconds become the record's headline values.
							if(cnt==2){
								vsidFirst=vsid;
								etaSeconds=sseconds;
								eta=addr;
							}
							if(!tm.toString().isEmpty()){
								tm.append("<br>");
							}
							tm.append(line);
							// tmShort is the compact form: "To dest" from the first arrival, then
							// the later arrivals' minutes. Example: 300, 600 and 900 s give "To
							// X", a line break, 10 min, an em space, then 15 min; the first
							// arrival's 5 min appears only in tm.
							if(!suffix.isEmpty()){
								if(!tmShort.toString().isEmpty()){
									if(cnt==3)
										tmShort.append("<br>");
									else
										tmShort.append("&emsp;");
								}
								tmShort.append(suffix);
							}
							fcount++;
						}
					}
				}
				// tm and tmShort are stored as one string, with tmShort inside an HTML comment.
				EstimateTimeInfo.insertSingaporeEstimateTime(rname, direction,vsidFirst, eta, eta, etaSeconds, tm.toString()+"<!-- "+tmShort.toString()+" -->");
				if(verbose){
					System.out.println(query+"..."+tm+"<!-- "+tmShort+" -->");
				}
			}
			downloadSucceeded=true;
			return true;
		}catch(JSONException ex){ex.printStackTrace();}
		catch(Exception ex){}
		return false;
	}
	/**
	 * Runs each "@@"-separated query "routeId&stopId&direction" through writeEstimates and returns
	 * true only if every one succeeds. The first 10 distinct stop ids from well-formed queries
	 * form one shared batch, so their predictions can come from a single request, while stops
	 * outside it are queried alone. A malformed query returns false at once and leaves later
	 * queries unprocessed.
	 */
	public boolean queryEstimates(String queries,HashMap pendingRequests,Object lock){
		this.pendingRequests=pendingRequests;
		this.lock=lock;
		String qlist[]=queries.split("@@");
		// Collect up to 10 stop ids to query together
		HashSet stopIds=new HashSet();
		for(String q:qlist){
			String v[]=q.split("&");
			if(v.length==3){
				stopIds.add(v[1]);
				if(stopIds.size()>=10)break;
			}
		}
		boolean ok=true;
		for(String q:qlist){
			String v[]=q.split("&");
			if(v.length!=3)return false;
			String routeId=v[0];
			String stopId=v[1];
			String direction=v[2];
			// The first 3 characters of the route id are the agency prefix.
			String agencyPrefix=routeId.substring(0,3);
			routeId.substring(3);
			HashSet batch;
			if(!stopIds.contains(stopId)){
				batch=new HashSet();
				batch.add(stopId);
			}else{
				batch=stopIds;
			}
			ok&=writeEstimates(q,agencyPrefix,direction,batch);
			// After each query its pending count is reset, but only when a map and a lock were
			// supplied.
			if(this.pendingRequests!=null && this.lock!=null){
				resetRequestCount(q);
			}
		}
		return ok;
	}
	/**
	 * Runs an AlertFetchTask for routeId on a one-thread pool and waits for its string; returns ""
	 * if the task fails.
	 */
	public String fetchAlertsAsync(String routeId){
		final ExecutorService es=Executors.newFixedThreadPool(1);
		final Future fu=es.submit(new AlertFetchTask(this,routeId));
		String al="";
		try{
			al=(String)fu.get();
		}catch(Exception ex){}
		es.shutdown();
		return al;
	}
	
	/**
	 * Returns the last 5 characters, i.e. the HH:mm part of a "yyyyMMdd HH:mm" time, so a value
	 * ending in "14:05" gives "14:05"; strings shorter than 10 characters give "".
	 */
	public String trimTimeString(String s){
		if(s.length()<10)return "";
		return s.substring(s.length()-5);
	}
}
