/*
 * Downloads real-time arrival estimates for routes whose ids begin with a three-letter city code,
 * and records them in EstimateTimeInfo or hands them to per-city fetchers. Callers queue route or
 * stop keys in downloadQueue with status 0. downloadArrivalTimeKernel picks a fetcher from the
 * code prefix and from per-city static source-type numbers, and successful paths set the key to 1.
 * When a configured request limit is reached, the city's source type switches to an alternative.
 * downloadQueue and pauseQueue are guarded by syncKey, direction sets by syncDirKey, and each
 * route key by its own lock from syncKeyMap. The remaining static methods are configuration
 * setters, diagnostics over the loaded stop database, and manual test harnesses.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.MRTRoute;
import com.calretro.busquery.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadEstimateTime {

	public static String SupportTimedEstimateTime = "1";
	public static String AdjustPlateNum = "1";
	public static final String UTF8_BOM = "\uFEFF";
	/**
	 * Reset to 1 by resetDownloadParameter along with the other source selectors.
	 */
	public static int downloadBusPosFromMOTCTpeNtp = 1;
	/**
	 * Set by pauseDownload and cleared by both resumeDownload overloads before they take syncKey.
	 */
	public boolean pauseFlag = false;
	/**
	 * Set by terminateScheduledDownloadThread as the stop request for the scheduled download loop.
	 */
	public boolean exitFlag = false;
	public boolean DEBUG = false;
	/**
	 * addRouteIdToQueue restarts the schedule thread while this is true, and
	 * terminateScheduledDownloadThread polls it while waiting for the loop to end.
	 */
	public boolean bDownloadThreadTerminated = true;
	/**
	 * Set by scheduleDownloadArrivalInfo; addRouteIdToQueue needs it non-empty before it can
	 * restart a terminated schedule thread.
	 */
	public String mDownloadCityCode = "";
	/**
	 * Output directory handed to the schedule thread; RouteQueueThread receives this value with
	 * ".imd" appended.
	 */
	public String downloadFile = "";
	/**
	 * Per-city source selectors read by downloadArrivalTimeKernel and groupStopIdsByPrefix. In the
	 * kernel, -1 marks the ids complete without fetching, 0 uses RemoteFetcher, any value whose
	 * decimal text starts with "2" uses BusDataSettings.fetchType2, 8 uses ArrivalCalculator, and
	 * other values pick an HttpRequestClient method. The current value also decides whether stop
	 * ids of that city are batched.
	 */
	public static int downloadSourceTypeTpe = 0;
	public static int downloadSourceTypeNtp = 0;
	public static int downloadSourceTypeTao = 0;
	public static int downloadSourceTypeTch = 0;
	public static int downloadSourceTypeKs = 0;
	/**
	 * Shared selector for the county codes handled together in the kernel and for the "int" code;
	 * setDownloadSourceTypeByCityCode writes it for all of them.
	 */
	public static int downloadSourceType = 0;
	public static int downloadSourceTypeTrain = 1;
	public static int downloadSourceTypeSchedule = 1;
	public static int downloadSourceTypeKee = 0;
	public static int downloadSourceTypeTan = 0;
	public static int downloadSourceTypeKin = 0;
	public static int downloadSourceTypePen = 0;
	public static int downloadSourceTypeHtp = 1;
	public static int downloadSourceTypeMRT = 0;
	public static int downloadSourceTypeLen = 2;
	public static int downloadSourceTypeEdinburgh = 2;
	public static boolean bRetryEdinburghAnotherSource = true;
	/**
	 * Prefix lists checked by the isXxxGroupCity methods against the first three characters of an
	 * id; appendCTAGroup and appendHKGroup can extend two of them at run time.
	 */
	public static String[] NYCGroupCity = {};
	public static String[] LOSGroupCity = {
			"los","lat","sfm","act","ttc","sct","sep"};
	public static String[] OCTGroupCity = {"wdc","wdt","nyc","oct","syd","cta","dub","hon","bru"};
	public static String[] CTAGroupCity = {"edb"};
	public static String[] HKGroupCity = {};
	/**
	 * Maps a queue key to an Integer status, 0 while pending and 1 once downloaded. Keys are plain
	 * route ids, or routeId&stopLocationId&stopId (downloadQueueId) for cities that
	 * isEstimateTimeByStopIdCity reports as per-stop.
	 */
	public HashMap downloadQueue = new HashMap();
	/**
	 * Maps the same keys to a Boolean pause flag; entries are set to false rather than removed
	 * when resumed.
	 */
	public HashMap pauseQueue = new HashMap();
	/**
	 * Maps a route id to the set of goBack (direction) values requested in the current batch; read
	 * as a copy through getDownloadDirectionSet.
	 */
	public HashMap downloadDirectionSet = new HashMap();
	/**
	 * Maps a route id to its '@'-joined list of "routeId&stopId&goBack" entries for the latest
	 * batch, optionally prefixed by NEARSTOP@ or FAVORITESTOP@. It is cleared and rebuilt by
	 * addRouteIdToQueue(ArrayList,int) and passed to many HttpRequestClient fetchers.
	 */
	public HashMap sameBatchStopList=new HashMap();
	/**
	 * Lock for downloadQueue and pauseQueue; it is also passed to every fetcher together with
	 * downloadQueue.
	 */
	public Object syncKey = new Object();
	public Object syncDirKey = new Object();
	/**
	 * mUrl and mOutStr hold the last request URL and output text; each branch of the kernel writes
	 * them, and the instance keeps whichever value was written last.
	 */
	public String mUrl = "";
	public String mOutStr = "";
	/**
	 * Set only by downloadInParallel when DEBUG is on; the test harnesses poll it to know a
	 * parallel round has ended.
	 */
	public static boolean ThreadDone = false;
	private final static String USER_AGENT = "Mozilla/5.0";
	/**
	 * City codes that motcBackup refuses outright; an entry of the form cityCode+"host" keeps the
	 * backup but routes it to HttpRequestClient.fetchMotcFallback instead of RemoteFetcher.
	 */
	private static HashSet noMotcBackupCities=new HashSet();
	/**
	 * Holds one lock object per kernel route key, shared by every instance, so the same key is
	 * never downloaded by two threads at once while different keys proceed in parallel.
	 */
	public static HashMap syncKeyMap=new HashMap();
	public static boolean DontRetry=false;
	/**
	 * Matched with String.contains against the three-letter code, so a comma-separated list such
	 * as "tpe,ntp" mutes both codes.
	 */
	public static String muteDownloadRoutes="";
	public static boolean bEnableMuteDownload=false;
	/**
	 * Codes whose routes support per-direction downloads; setDirectionRoute replaces the whole
	 * list.
	 */
	static String[] directionGroupCities = {"sin","tai","hua","yil","nan","chc","cyc","cyi","yun","mia","hsn","hsc","pin","int","kee"};

	/**
	 * When true, London requests skip the first URL and go straight to CsvLineParser.buildTflUrl.
	 */
	public static boolean bForceUseTflAPI = false;
	/**
	 * Created by scheduleDownloadArrivalInfo only when the first scheduled code is a GTFS city;
	 * resetGTFSURL and terminateScheduledDownloadThread act on it only when it is non-null.
	 */
	EstimateParser gtfsUpdater = null;

	/**
	 * Returns characters 11 to 15, the HH:mm part; for example "…T08:35:12" gives "08:35". An
	 * empty input gives "", and any non-empty input shorter than 16 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private String extractTimeOfDay(String isoStr) {
		if (isoStr.isEmpty()) {
			return "";
		}
		// Input format: "yyyy-MM-ddTHH:mm:ss"
		return isoStr.substring(11, 16);
	}

	/**
	 * Performs one HTTPS GET and returns the whole body decoded as UTF-8. It returns null when the
	 * status is not 200 or when any exception is thrown. The connection is closed on the normal
	 * path; nothing is written to outputFile.
	 */
	private String downloadHttps(String urlStrV, String outputFile) {
		String str = null;
		try {
			if (DEBUG) System.out.println("[BUS] Downloading ...." + urlStrV);
			URL url = new URL(urlStrV);
			HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
			httpsConn.setRequestMethod("GET");
			httpsConn.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = httpsConn.getResponseCode();
			if(responseCode == HttpsURLConnection.HTTP_OK) { // 連線正常
				InputStream inputStream;
				inputStream = httpsConn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int count = 0;
				// Reads until read returns 0 or -1, gathering every chunk into the in-memory
				// buffer before decoding, so multi-byte characters split across chunks decode
				// correctly.
				while ((count = inputStream.read(buf)) > 0) {
					baos.write(buf, 0, count);
				}
				byte[] result = baos.toByteArray();
				str = new String(result, "UTF-8");
				baos.close();
				inputStream.close();
				if (DEBUG) System.out.println("File downloaded to " + outputFile);
			} else { //連線不正常
				if (DEBUG) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			httpsConn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * URLs that start with the MOTC prefix go to RemoteFetcher first, and its result is returned
	 * as is, even null; only an exception falls through to a direct request. Any URL containing
	 * "https" (case-insensitive, anywhere in the text) gets one HTTPS attempt. Other URLs get up
	 * to three HTTP attempts with the given connect and read timeout, and null means every attempt
	 * failed.
	 */
	private String downloadHttp(String urlString, String filepath, int timeoutMs) {
		try {
			if (urlString.startsWith(ApiConfig.getMotcPrefix())) {
				return new RemoteFetcher().fetchRemoteText(urlString, "", 1);
			}
		} catch (Exception e) {
			// Fall through to direct request as fallback.
		}
		// Records the requested URL before the HTTPS or retry paths run, so mUrl is set even if
		// the download fails.
		mUrl = urlString;
		if (urlString.toLowerCase().contains("https")) {
			return downloadHttps(urlString, filepath);
		}
		int nTry = 3;
		String str = null;
		String urlStrV = urlString;
		while (nTry > 0) {
			try {
				if (DEBUG)
					System.out.println("[BUS] Downloading ...." + urlString);
				URL url = new URL(urlStrV);
				HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setRequestMethod("GET");
				httpConn.setConnectTimeout(timeoutMs);
				httpConn.setReadTimeout(timeoutMs);
				httpConn.setRequestProperty("User-Agent", USER_AGENT);
				int responseCode = httpConn.getResponseCode();
				// Redirects with status 301, 302 or 307 are followed by hand. An HTTPS Location
				// returns the single HTTPS result at once, while an HTTP Location becomes the URL
				// of the next attempt. Each redirect therefore uses one of the three attempts: a
				// 302 followed by a 200 uses two.
				if (responseCode == 307
						|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
						|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					String newUrl = httpConn.getHeaderField("Location");
					if (newUrl != null) {
						// open the new connnection again
						if (newUrl.toLowerCase().contains("https")) {
							return downloadHttps(newUrl, filepath);
						}
						urlStrV = newUrl;
					}
				} else if (responseCode == HttpURLConnection.HTTP_OK) { // 連線正常
					InputStream inputStream;
					inputStream = httpConn.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					int count = 0;
					while ((count = inputStream.read(buf)) > 0) {
						baos.write(buf, 0, count);
					}
					byte[] result = baos.toByteArray();
					str = new String(result, "UTF-8");
					baos.close();
					inputStream.close();
					if (DEBUG)
						System.out.println("File downloaded to " + filepath);
				} else { // 連線不正常
					if (DEBUG)
						System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
				httpConn.disconnect();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// str is only set on status 200, so redirects, errors and exceptions all count down
			// nTry; at 0 the loop ends and null is returned.
			if (str != null) break;
			nTry--;
			if (DEBUG) System.err.println("Retry downloading http, nTry=" + nTry);
		}
		return str;
	}

	/**
	 * Linear scan that returns the stopId of the first StopInfo matching both the direction string
	 * and the sequence number, or null when none matches.
	 */
	private String findStopIdByGoBack(ArrayList stopInfo,String goBack,int seqNo) {
		for(Iterator it = stopInfo.iterator(); it.hasNext();) {
			StopInfo stopInfoE=(StopInfo)it.next();
			if(stopInfoE.goBack.equals(goBack) && stopInfoE.sequenceNo==seqNo) return stopInfoE.stopId;
		}
		return null;
	}

	/**
	 * Splits ids into those fetched one by one and those batched by their first three characters.
	 * Batching depends on the prefix and on that city's current source-type value. Batches are
	 * joined with "@" ("@@" for cta) and cut every 50 ids, or every 10 for ptl. For example, 120
	 * tpe ids with downloadSourceTypeTpe 0 become batches of 50, 50 and 20. The order inside a
	 * batch follows HashSet iteration.
	 */
	private HashSet groupStopIdsByPrefix(HashSet stopIds) {
		HashSet updatedStopIds = new HashSet();
		HashMap downloadQueueMap=new HashMap();
		for(Iterator it = stopIds.iterator(); it.hasNext();) {
			String stopId=(String)it.next();
			boolean bGroupNoLimit=false;
			if (stopId.startsWith("tpe")
					&& (downloadSourceTypeTpe == 30 || downloadSourceTypeTpe == 0 || downloadSourceTypeTpe == 2))
				bGroupNoLimit=true;
			if (stopId.startsWith("ntp")
					&& (downloadSourceTypeNtp == 31 || downloadSourceTypeNtp == 30 || downloadSourceTypeNtp == 0 || downloadSourceTypeNtp == 2))
				bGroupNoLimit=true;
			if (stopId.startsWith("kee") && (downloadSourceTypeKee == 0 || downloadSourceTypeKee == 2))
				bGroupNoLimit=true;
			if (stopId.startsWith("tao") && (downloadSourceTypeTao == 0 || downloadSourceTypeTao == 1 || downloadSourceTypeTao == 2))
				bGroupNoLimit=true;
			if (stopId.startsWith("tch") && (downloadSourceTypeTch == 0 || downloadSourceTypeTch == 2))
				bGroupNoLimit=true;
			if (stopId.startsWith("ksn") && (downloadSourceTypeKs == 0 || downloadSourceTypeKs == 1 || downloadSourceTypeKs == 2))
				bGroupNoLimit=true;
			if (stopId.startsWith("tan") && (downloadSourceTypeTan == 0 || downloadSourceTypeTan == 2))
				bGroupNoLimit=true;
			if (stopId.startsWith("kin") && (downloadSourceTypeKin == 0 || downloadSourceTypeKin == 2))
				bGroupNoLimit=true;
			if (stopId.startsWith("pen") && (downloadSourceTypePen == 0 || downloadSourceTypePen == 2))
				bGroupNoLimit=true;
			// "len" routes are always grouped
			if (stopId.startsWith("len"))
				bGroupNoLimit=true;
			// The county codes listed here share downloadSourceType, so one value decides batching
			// for all of them together.
			if ((downloadSourceType == 0 || downloadSourceType == 2)
					&& (stopId.startsWith("hsn")
							|| stopId.startsWith("chc") || stopId.startsWith("yil")
							|| stopId.startsWith("hua") || stopId.startsWith("cyi")
							|| stopId.startsWith("int") || stopId.startsWith("tai")
				|| stopId.startsWith("pin") || stopId.startsWith("mia") || stopId.startsWith("nan")
				|| stopId.startsWith("yun")
				|| stopId.startsWith("cyc") || stopId.startsWith("kin") || stopId.startsWith("hsc")
				))
				bGroupNoLimit=true;
			// GTFS cities, ptl and cta ids other than ctaL are batched unless the id starts with
			// hk, bar or bru. The GTFS test receives the full id rather than the three-letter
			// code.
			if (!stopId.startsWith("hk") && !stopId.startsWith("bar") && !stopId.startsWith("bru")
					&& (isSupportedGFTSCity(stopId) || stopId.startsWith("ptl") || (stopId.startsWith("cta") && !stopId.startsWith("ctaL")))) {
				bGroupNoLimit=true;
			}
			if (!bGroupNoLimit) {
				updatedStopIds.add(stopId);
				continue;
			}
			String queueCityCode=stopId.substring(0,3);
			HashSet cityCodeSet=(HashSet)downloadQueueMap.get(queueCityCode);
			if (cityCodeSet==null) {
				cityCodeSet=new HashSet();
				downloadQueueMap.put(queueCityCode, cityCodeSet);
			}
			cityCodeSet.add(stopId);
		}
		for(Iterator it = downloadQueueMap.keySet().iterator(); it.hasNext();) {
			String queueCityCode=(String)it.next();
			int nNum=0;
			HashSet tmp=(HashSet)downloadQueueMap.get(queueCityCode);
			StringBuffer stopIdSB=new StringBuffer();
			for(Iterator it2 = tmp.iterator(); it2.hasNext();) {
				String stopId=(String)it2.next();
				if(!stopIdSB.toString().isEmpty()) {
					String splitChar=(queueCityCode.startsWith("cta"))?"@@":"@";
					stopIdSB.append(splitChar);
				}
				stopIdSB.append(stopId);
				nNum++;
				// A batch is emitted as soon as it reaches its size limit, and counting starts
				// again from an empty buffer.
				if(nNum==((queueCityCode.equals("ptl"))?10:50)) {
					updatedStopIds.add(stopIdSB.toString());
					stopIdSB=new StringBuffer();
					nNum=0;
				}
			}
			// Emits the last partial batch; a prefix with no ids never reaches this loop, so no
			// empty string is added.
			if(!stopIdSB.toString().isEmpty())
				updatedStopIds.add(stopIdSB.toString());
		}

		return updatedStopIds;
	}

	/**
	 * Debug dump of estimate, update time, plate number and key for each record collected during
	 * parsing.
	 */
	private void printEstimates(ArrayList estimateList) {
		for(int i=0;i<estimateList.size();i++) {
			EstimateRecord estimateRecord = (EstimateRecord) estimateList.get(i);
			System.out.println(estimateRecord.estimate+" "+estimateRecord.updateTime+" "+estimateRecord.plateNum+" "+estimateRecord.key);
		}
	}

	/**
	 * Formats the current time in Europe/London as zero-padded 24-hour HH:mm, so string comparison
	 * orders it like clock time. It returns true from 23:00 to 23:59 and from 00:00 to 05:00
	 * inclusive; 05:01 gives false.
	 */
	private boolean isLondonNightTime() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date date = new Date();
			sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
			String londonTime = sdf.format(date);
			if(londonTime.compareTo("23:00")>=0 && londonTime.compareTo("23:59")<=0) return true;
			if(londonTime.compareTo("00:00")>=0 && londonTime.compareTo("05:00")<=0) return true;
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Parses a MOTC estimate JSON array for routeId, whose first three characters are the city
	 * code. It returns false only when getNewestUpdateTime rejects the data as too far from now or
	 * older than stored data. In that case nothing is cleared and the kernel may retry. Any
	 * exception, including malformed JSON, is printed and the method still returns true.
	 */
	private boolean parseEstimateTimes(String cityCode,String routeId,String jsonData) {
		ArrayList estimateList = null;
		try	{
			if(DEBUG) estimateList=new ArrayList();
			JSONArray jsonArray =new JSONArray(jsonData);
			if(DEBUG) System.out.println(jsonArray);
			// The check runs before clearing, so rejected data leaves the previous estimates in
			// place.
			if(!getNewestUpdateTime(cityCode,routeId.substring(3),jsonArray)) return false;
			// An empty array leaves the stored estimates untouched; at this point routeId still
			// carries its city prefix.
			if (jsonArray.length() > 0) EstimateTimeInfo.clear(routeId);

			routeId=routeId.substring(3);
			for(int i = 0 ; i < jsonArray.length() ; i++ ) {
				JSONObject  jsonObject = jsonArray.getJSONObject(i);
				String routeIdTmp=null;
				{
					// When classifyRouteType gives a length, each record's SubRouteID is cut to
					// that length and must equal the prefix-free routeId, so other routes in the
					// response are skipped. Otherwise RouteID is taken without filtering.
					int nLen = BusDataPreparer2.classifyRouteType(cityCode);
					if(nLen!=-1) {
						routeIdTmp = jsonObject.getString("SubRouteID");
						if(routeIdTmp.length()>nLen)
							routeIdTmp=routeIdTmp.substring(0,nLen);
						if(!routeIdTmp.equals(routeId)) continue;
					} else
						routeIdTmp = jsonObject.getString("RouteID");
				}
				String stopId = jsonObject.getString("StopID");
				String direction = jsonObject.get("Direction").toString();
				String stopSeq = "";
				try {
					stopSeq = jsonObject.get("StopSequence").toString();
				} catch (Exception e) {
					stopSeq = "";
				}
				// For ntp, ksn and kin the key also carries StopSequence, so one stop visited
				// twice in a direction gets two entries; elsewhere a later record with the same
				// stop and direction shares one key.
				String key = (cityCode.equals("ntp") || cityCode.equals("ksn") || cityCode.equals("kin"))
						? stopId + "_" + direction + "_" + stopSeq
						: stopId + "_" + direction;
				String estimateTimeStr = null;
				try {
					estimateTimeStr = jsonObject.get("EstimateTime").toString();
				} catch (Exception e) {
					estimateTimeStr = null;
				}
				// With no EstimateTime, StopStatus s becomes -s and is kept only when it lies
				// between -4 and -1. StopStatus 3 gives -3, while 0 gives 0 and 5 gives -5, and
				// both of these become -1. A record with neither field also gets -1.
				if (estimateTimeStr == null || estimateTimeStr.isEmpty()) {
					String stopStatusStr = "";
					try {
						stopStatusStr = jsonObject.get("StopStatus").toString();
					} catch (Exception e) {
						stopStatusStr = "";
					}
					if(!stopStatusStr.isEmpty()) {
						int stopStatus = Integer.parseInt(stopStatusStr)*-1;
						if(stopStatus>-1 || stopStatus<-4) estimateTimeStr = "-1";
						else  estimateTimeStr = "" + stopStatus;
					} else {
						estimateTimeStr = "-1";
					}
				}
				String updateTimeFull = "";
				try {
					updateTimeFull = jsonObject.getString("UpdateTime");
				} catch (Exception e) {
					updateTimeFull = "";
				}
				String nextBusTimeFull = "";
				try {
					nextBusTimeFull = jsonObject.getString("NextBusTime");
				} catch (Exception e) {
					nextBusTimeFull = "";
				}
				String plateNum = "";
				try {
					plateNum = jsonObject.getString("PlateNumb");
				} catch (Exception e) {
					plateNum = "";
				}

				// Only HH:mm is kept from each timestamp; a missing value stays empty.
				String updateTime = extractTimeOfDay(updateTimeFull);
				String nextBusTime = extractTimeOfDay(nextBusTimeFull);
				// The route key is the city code plus the RouteID, or the cut SubRouteID; the stop
				// key is the city code plus the key built above. Integer.parseInt throws on a
				// non-numeric EstimateTime, which ends the whole parse.
				EstimateTimeInfo.insertEstimateTime(cityCode + routeIdTmp
						, cityCode + key
						, plateNum
						, updateTime
						, nextBusTime
						, Integer.parseInt(estimateTimeStr)
						,null);
				if(DEBUG) estimateList.add(new EstimateRecord(cityCode+key, Integer.parseInt(estimateTimeStr), updateTime, plateNum, null, -1));
			}
			// Runs once after all records, using the prefix-free routeId plus the city code.
			EstimateTimeInfo.clearPlateNum(cityCode+routeId);
			if(DEBUG) printEstimates(estimateList);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Batches the ids with groupStopIdsByPrefix and submits one RouteDownloadTask per batch to a
	 * new pool of 5 threads. Each task is labelled cityCode+"_"+batch. The method then waits for
	 * every Future in submission order and returns false if any task returned false.
	 * InterruptedException and ExecutionException are printed without changing the result. The
	 * pool is shut down only after every result has been read.
	 */
	private boolean downloadInParallel(HashSet routeIdArray,String cityCode,boolean bDateComparison ) {
		boolean bAllSuccess=true;
		try	{
			long startTime = System.currentTimeMillis();
			HashSet groupRouteIdArray = groupStopIdsByPrefix(routeIdArray);
			ReadBusInfoDB.log("multiTheadDownload after groupIng: "+groupRouteIdArray);
			ExecutorService newService = Executors.newFixedThreadPool(5);
			ArrayList futureList = new ArrayList();
			DownloadEstimateTime self=this;
			for(Iterator it = groupRouteIdArray.iterator(); it.hasNext();) {
				String checkRouteId=(String)it.next();
				futureList.add(newService.submit(new RouteDownloadTask(self
						, checkRouteId
						, cityCode+"_"+checkRouteId
						, bDateComparison)));
			}
			bAllSuccess=true;
			for (Iterator it = futureList.iterator(); it.hasNext();) {
				Future future = (Future) it.next();
				try {
					if(!(Boolean)future.get()) bAllSuccess=false;
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} catch (ExecutionException e1) {
					e1.printStackTrace();
				}
			}

			newService.shutdown();
			long completetime = System.currentTimeMillis();
			if(DEBUG) System.out.println("MultiThread download takes "+(completetime-startTime)+" ms");
			if(DEBUG) ThreadDone=true;
			return bAllSuccess;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return bAllSuccess;
	}

	/**
	 * Static entry point that runs a parallel download on the given instance.
	 */
	static boolean runParallelDownload(DownloadEstimateTime time,HashSet routeIdArray,String cityCode,boolean bDateComparison) {
		return time.downloadInParallel(routeIdArray,cityCode,bDateComparison);
	}

	/**
	 * Splits the comma-separated codes and appends them after the existing entries, keeping
	 * duplicates. A null argument throws inside the try, leaving the list unchanged.
	 */
	public static void appendCTAGroup(String cities) {
		try {
			String[] newCities=cities.split(",");
			String[] mergedCities=new String[CTAGroupCity.length+newCities.length];
			int n=0;
			for(int i=0;i<CTAGroupCity.length;i++) {
				mergedCities[n++]=CTAGroupCity[i];
			}
			for(int i=0;i<newCities.length;i++) {
				mergedCities[n++]=newCities[i];
			}
			CTAGroupCity=mergedCities;
		} catch (Exception exc) {
		}
	}

	/**
	 * Same merge as appendCTAGroup, applied to HKGroupCity.
	 */
	public static void appendHKGroup(String cities) {
		try {
			String[] newCities=cities.split(",");
			String[] mergedCities=new String[HKGroupCity.length+newCities.length];
			int n=0;
			for(int i=0;i<HKGroupCity.length;i++) {
				mergedCities[n++]=HKGroupCity[i];
			}
			for(int i=0;i<newCities.length;i++) {
				mergedCities[n++]=newCities[i];
			}
			HKGroupCity=mergedCities;
		} catch (Exception exc) {
		}
	}

	/**
	 * Plain download with 3000 as the per-attempt connect and read timeout.
	 */
	private String downloadWithDefaultTimeout(String urlStr,String outputFile) {
		return downloadHttp(urlStr, outputFile, 3000);
	}

	/**
	 * Under syncKey, marks every key currently in downloadQueue as paused; keys queued later start
	 * unpaused because addRouteIdToQueue writes false for them.
	 */
	public void pauseDownload() {
		pauseFlag=true;
		ReadBusInfoDB.log("PauseDownload");
		synchronized(syncKey) {
			for(Iterator it = this.downloadQueue.keySet().iterator(); it.hasNext();) {
				String routeId=(String)it.next();
				pauseQueue.put(routeId, true);
			}
		}
	}

	/**
	 * Sets every known pause entry to false instead of removing it; put on an existing key does
	 * not change the key set, so the iteration stays valid.
	 */
	public void resumeDownload() {
		pauseFlag=false;
		ReadBusInfoDB.log("ResumeDownload");
		synchronized(syncKey) {
			for(Iterator it = this.pauseQueue.keySet().iterator(); it.hasNext();) {
				String routeId=(String)it.next();
				pauseQueue.put(routeId, false);
			}
		}
	}

	/**
	 * Adds a false entry for routeId if it is absent; a null routeId only clears pauseFlag.
	 */
	public void resumeDownload(String routeId) {
		pauseFlag=false;
		ReadBusInfoDB.log("ResumeDownload - "+routeId);
		synchronized(syncKey) {
			if(routeId!=null) pauseQueue.put(routeId, false);
		}
	}

	/**
	 * Per-stop queue key built as routeId&stopLocationId&stopId, used for cities whose estimates
	 * are fetched stop by stop.
	 */
	public static String downloadQueueId(StopInfo stopInfo) {
		return stopInfo.routeId+"&"+stopInfo.stopLocationId+"&"+stopInfo.stopId;
	}

	/**
	 * Diagnostic over every city in CityTable.cityIndexes: each database is loaded alone, after
	 * ReadBusInfoDB.clear. The method prints every pair of stops on one route whose stopId text
	 * before the first '_' is equal. The comparison is pairwise, so a route with n stops costs
	 * n*(n-1)/2 checks.
	 */
	public static void checkAllTaiwanDuplicateStopId() {
		for(int nType=0;nType<CityTable.cityIndexes.length;nType++) {
			String dbName=CityTable.cityNames[CityTable.cityIndexes[nType]];
			System.out.println(nType+" Testing :"+dbName);
			String cityDB="citydb/"+dbName;
			ReadBusInfoDB.clear();
			ReadBusInfoDB.initialize(cityDB, "zhTw");
			for(Iterator it=ReadBusInfoDB.allRouteIdList.iterator();it.hasNext();) {
				String routeId=(String)it.next();
				RouteInfo routeInfo=ReadBusInfoDB.getRouteInfo(routeId);
				ArrayList stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
				for(int i=0;i<stopInfoList.size();i++) {
					for(int j=i+1;j<stopInfoList.size();j++) {
						StopInfo stopInfo1=(StopInfo)stopInfoList.get(i);
						StopInfo stopInfo2=(StopInfo)stopInfoList.get(j);
						if(stopInfo1.stopId.split("_")[0].equals(stopInfo2.stopId.split("_")[0])) {
							System.out.println(routeInfo.routeId+" "+routeInfo.name+" "+
							"SameStopID: "+stopInfo1.sequenceNo+" "+stopInfo1.name()+"(visit:"+stopInfo1.visit+")"
							+"<-> "+stopInfo2.sequenceNo+" "+stopInfo2.name()+"(Visit:"+stopInfo2.visit+")");
						}
					}
				}
			}
		}
		System.out.println();
	}

	/**
	 * Same pairwise duplicate-stopId check as above for one fixed database, followed by the number
	 * of routes scanned.
	 */
	public static void checkDuplicateStopId() {
		System.out.println("Testing for duplicate StopID in one route");
		String cityDB="citydb/busnewtpedb";
		ReadBusInfoDB.initialize(cityDB, "zhTw");
		int nRoute=0;
		for(Iterator it=ReadBusInfoDB.allRouteIdList.iterator();it.hasNext();) {
			String routeId=(String)it.next();
			RouteInfo routeInfo=ReadBusInfoDB.getRouteInfo(routeId);
			ArrayList stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
			for(int i=0;i<stopInfoList.size();i++) {

				for(int j=i+1;j<stopInfoList.size();j++) {
					StopInfo stopInfo1=(StopInfo)stopInfoList.get(i);
					StopInfo stopInfo2=(StopInfo)stopInfoList.get(j);
					if(stopInfo1.stopId.split("_")[0].equals(stopInfo2.stopId.split("_")[0])) {
						System.out.println(routeInfo.routeId+" "+routeInfo.name+" "+
						"SameStopID: "+stopInfo1.sequenceNo+" "+stopInfo1.name()+"(visit:"+stopInfo1.visit+")"+"<-> "+stopInfo2.sequenceNo+" "+stopInfo2.name()+"(Visit:"+stopInfo2.visit+")");
					}
				}
			}
			nRoute++;
		}
		System.out.println("Check routes: "+cityDB+" : "+nRoute);
	}

	/**
	 * Takes the archive names after the first one containing a fixed marker, up to the "0" entry,
	 * and loads them together. It waits up to about 10 seconds in 100 ms steps for the
	 * asynchronous load. For each route, in RouteIdComparator order, it reports stop ids that
	 * repeat within a direction and collects their three-letter city codes.
	 */
	public static void checkDuplicateStopId2() {
		System.out.println("Test Duplicate Id");
		int nStartPos=0;
		for(int i=0;i<CityArchiveTable.zipNames.length;i++) {
			if(CityArchiveTable.zipNames[i].contains("BusQueryTaiwan")) {
				nStartPos=i+1;
				break;
			}
		}
		ArrayList cityDB=new ArrayList();
		for(int i=nStartPos;i<CityArchiveTable.zipNames.length;i++) {
			if(CityArchiveTable.zipNames[i].equals("0")) break;
			cityDB.add("citydb/"+CityArchiveTable.zipNames[i].replace(".zip", ""));
		}
		ReadBusInfoDB.initialize(cityDB, "Zh_tw");
		int nTry=0;
		while(!ReadBusInfoDB.bInitialized) {
			try {
				Thread.sleep(100);
				nTry+=100;
				// Each successful sleep adds 100 to nTry, so the wait stops after about 100 polls;
				// an exception from sleep restarts the loop without counting.
				if(nTry<10000) continue;
			} catch (Exception e) {
				continue;
			}
			break;
		}
		HashSet routeIdSet=ReadBusInfoDB.allRouteIdList;
		ArrayList arrayList=new ArrayList();
		HashSet duplicateCities=new HashSet();
		ArrayList sequenceRouteList=new ArrayList();
		sequenceRouteList.addAll(routeIdSet);
		Collections.sort(sequenceRouteList, new RouteIdComparator());

		for(Iterator it2=sequenceRouteList.iterator();it2.hasNext();) {
			String routeId=(String)it2.next();
			RouteInfo routeInfo=ReadBusInfoDB.getRouteInfo(routeId);
			ArrayList stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
			String goBackArray[]={"0","1"};
			HashSet goBackSet=new HashSet();
			for(int j=0;j<2;j++) {
				String goBack=goBackArray[j];
				HashSet stopNameSet=new HashSet();
				for(Iterator it3=stopInfoList.iterator();it3.hasNext();) {
					StopInfo stopInfo=(StopInfo)it3.next();
					if(!stopInfo.goBack.equals(goBack)) continue;
					goBackSet.add(goBack);
					// The three-letter city prefix and anything from the first '_' are removed, so
					// only the bare stop id is compared within one direction.
					String stopName=stopInfo.stopId.substring(3).split("_")[0];
					if(stopNameSet.contains(stopName)) {
						System.out.println("Same StopId: "+
						routeInfo.routeId+" "+routeInfo.name+" "+stopInfo.sequenceNo+" "+stopInfo.name()+" "+stopInfo.stopId+" "+stopInfo.visit);
						duplicateCities.add(routeInfo.routeId.substring(0, 3));
						continue;
					}
					stopNameSet.add(stopName);
				}
			}
			if(goBackSet.size()==2) arrayList.add(routeInfo);
		}
		System.out.println("Duplicated Cities: "+duplicateCities);
	}
	/**
	 * Returns true when any location's nameSrc equals mergeName exactly; getSameStopNameMapping
	 * uses it to avoid merging into a name that already belongs to a location.
	 */
	public static boolean checkExistName(ArrayList mergeableList,String mergeName) {
		for(Iterator it=mergeableList.iterator();it.hasNext();) {
			StopLocation stopLocation=(StopLocation)it.next();
			if(stopLocation.nameSrc.equals(mergeName)) return true;
		}
		return false;
	}
	/**
	 * Reports pairs of stops on the same route whose ids match once the suffix after the first '_'
	 * and the three-letter prefix are removed, then prints the total route count and the number of
	 * pairs found to stderr.
	 */
	public static void checkStopId() {
		ReadBusInfoDB.initialize("citydb/busnewtpedb", "Zh_tw");
		HashSet routeIdSet=ReadBusInfoDB.allRouteIdList;
		int nErr=0;
		for(Iterator it=routeIdSet.iterator();it.hasNext();) {
			String routeId=(String)it.next();
			System.out.println("Process "+routeId);
			ArrayList stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
			for(int i=0;i<stopInfoList.size();i++) {
				String stopId=((StopInfo)stopInfoList.get(i)).stopId.split("_")[0].substring(3);
				for(int j=i+1;j<stopInfoList.size();j++) {
					if(stopId.equals(((StopInfo)stopInfoList.get(j)).stopId.split("_")[0].substring(3))) {
						System.err.println("Same StopId: "+((StopInfo)stopInfoList.get(i)).name()+" "
								+((StopInfo)stopInfoList.get(j)).name());
						nErr++;
					}
				}
			}
		}
		System.err.println("Total: "+routeIdSet.size()+" err:"+nErr);
	}
	/**
	 * Packs the two flags as bit 0 (near) and bit 1 (favourite), the same layout that
	 * addRouteIdToQueue decodes; the shift binds tighter than |, so true,true gives 1|2 = 3.
	 */
	public static int composeNearbyStopFavoriteStop(boolean bNearStop,boolean bFavoriteStop) {
		return (bNearStop?1:0) | (bFavoriteStop?1:0)<<1;
	}
	/**
	 * Records the output directory, interval and schedule string, drops the HttpRequestClient stop
	 * and route caches, and starts a new ScheduleThread on each call. The interval is static, so
	 * every instance shares it. If the first ';'-separated entry is a GTFS city, an EstimateParser
	 * is also started; any exception from that part is ignored.
	 */
	public void scheduleDownloadArrivalInfo(String cityCode,String outputDir,int nInterval) {
		downloadFile=outputDir;
		HttpRequestClient.cachedStops=null;
		HttpRequestClient.cachedRoutes=null;
		
		mDownloadInterval=nInterval;
		mDownloadCityCode=cityCode;
		ScheduleThread scheThread=new ScheduleThread(this,outputDir,nInterval);
		scheThread.start();
		try {
			String[] scheduleArray=cityCode.split(";");
			if(isSupportedGFTSCity(scheduleArray[0])) {
				gtfsUpdater=new EstimateParser();
				gtfsUpdater.startParsing(cityCode,nInterval);
			}
		} catch (Exception exc) {
		}
	}
	/**
	 * Checks that the first stop of every route, in RouteSequenceComparator order, has sequence
	 * number 1, and prints the offenders with a count. A route with no stops makes get(0) throw.
	 */
	public static void testRouteSeq() {
		HashSet routeIdSet=ReadBusInfoDB.allRouteIdList;
		ArrayList sequenceRoute=new ArrayList();
		sequenceRoute.addAll(routeIdSet);
		Collections.sort(sequenceRoute, new RouteSequenceComparator());
		int nErr=0;
		for(Iterator it=sequenceRoute.iterator();it.hasNext();) {
			String routeId=(String)it.next();
			
			ArrayList stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
			StopInfo stopInfo=(StopInfo)stopInfoList.get(0);
			if(stopInfo.sequenceNo!=1) {
				RouteInfo routeInfo=ReadBusInfoDB.getRouteInfo(routeId);
				System.err.println(routeInfo.name+" "+routeInfo.routeId+" "+stopInfo.name()+" "+stopInfo.sequenceNo);
				nErr++;
			}
		}
		System.out.println("Err: "+nErr+"/"+routeIdSet.size());
	}
	/**
	 * For each direction, keeps the stops already seen and reports a stop whose stopId equals an
	 * earlier one. "First==>" is added when either stop has sequence 1. The inner loop stops at
	 * the first earlier match, and each stop is added after the check, so a third copy is reported
	 * against the first.
	 */
	public static void testDuplicateStopIdSameDirection(String dbName) {
		ArrayList taoyuanDBs=new ArrayList();
		taoyuanDBs.add(dbName);
		ReadBusInfoDB.initialize(taoyuanDBs, "Zh_tw");
		String[] goBacks={"0","1"};
		System.out.println("Result");
		for(Iterator it2=ReadBusInfoDB.allRouteIdList.iterator();it2.hasNext();) {
			String routeId=(String)it2.next();
			RouteInfo routeInfo=ReadBusInfoDB.getRouteInfo(routeId);
				
			ArrayList stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
			for(int i=0;i<2;i++) {
				String goBack=goBacks[i];
				HashSet goBackSet=new HashSet();
				for(Iterator it3=stopInfoList.iterator();it3.hasNext();) {
					StopInfo stopInfo=(StopInfo)it3.next();
					if(!stopInfo.goBack.equals(goBack)) continue;
					for(Iterator it4=goBackSet.iterator();it4.hasNext();) {
						StopInfo stopInfo2=(StopInfo)it4.next();
						if(stopInfo2.stopId.equals(stopInfo.stopId)) {
							String prefix="";
							if(stopInfo2.sequenceNo==1 || stopInfo.sequenceNo==1)
								prefix="First==>";
							System.out.println("Same StopId: "+prefix+
								routeInfo.routeId+" "+routeInfo.name+" "+routeInfo.departure+" "+routeInfo.destination+":"+
								stopInfo.name()+" "+stopInfo.sequenceNo+" "+stopInfo.stopId+"->"+stopInfo2.name()+" "+stopInfo2.sequenceNo+" "+stopInfo2.stopId);
							break;
						}
					}
					goBackSet.add(stopInfo);
				}
			}
		}
	}
	
	/**
	 * For each stop location id, prints every pair of stops at that location whose display names
	 * differ.
	 */
	public static void testDuplicateLocationId() {
		String cityDB="citydb/bustaoyuandb";
		ReadBusInfoDB.initialize(cityDB, "Zh_tw");
		Set set=ReadStopInfo.stopInfoByStopLocationId.keySet();
		
		ArrayList stopInfoArray;
		for(Iterator it=set.iterator();it.hasNext();) {
			String stopLocationId=(String)it.next();
			stopInfoArray=(ArrayList)ReadStopInfo.stopInfoByStopLocationId.get(stopLocationId);
			for(int i=0;i<stopInfoArray.size();i++) {
				for(int j=i+1;j<stopInfoArray.size();j++) {
					if(!((StopInfo)stopInfoArray.get(i)).name().equals(((StopInfo)stopInfoArray.get(j)).name()))
						System.out.println(stopLocationId+" "+(((StopInfo)stopInfoArray.get(i)).name())+"<->"+(((StopInfo)stopInfoArray.get(j)).name()));
				}
			}
		}
	}
	/**
	 * Returns a copy taken under syncDirKey, so callers can iterate while other threads change the
	 * set. null means no direction has been recorded for the route, which differs from an empty
	 * set.
	 */
	public HashSet getDownloadDirectionSet(String routeId) {
		HashSet retSet=new HashSet();
		try {
			synchronized(syncDirKey) {
			HashSet hashSet=(HashSet)downloadDirectionSet.get(routeId);
			if(hashSet==null) return null;
			retSet.addAll(hashSet);
			}
		} catch (Exception exc) {
		}
		return retSet;
	}
	/**
	 * Creates the route's set on first use; adding a direction already present changes nothing.
	 */
	public void addDownloadDirection(String routeId,String goBack) {
		try {
			synchronized(syncDirKey) {
			HashSet hashSet=(HashSet)downloadDirectionSet.get(routeId);
			if(hashSet==null) {
				hashSet=new HashSet();
				hashSet.add(goBack);
				downloadDirectionSet.put(routeId, hashSet);
			} else {
				hashSet.add(goBack);
			}
			}
		} catch (Exception exc) {
		}
	}

	/**
	 * Replaces the whole code list with the comma-split input; null leaves the current list.
	 */
	public static void setDirectionRoute(String directionRoute) {
		if (directionRoute==null) return;
		try {
			directionGroupCities=directionRoute.split(",");
		} catch (Exception exc) {
		}
	}
	/**
	 * Replaces BusDataPreparer2.operatorCodes with the comma-split input; a null input throws
	 * inside the try and leaves it unchanged.
	 */
	public static void setCityCodeRouteId5(String code) {
		try {
			BusDataPreparer2.operatorCodes = code.split(",");
		} catch (Exception exc) {
		}
	}
	/**
	 * True when the first three characters are in directionGroupCities, or for tao while
	 * downloadSourceTypeTao is 4 or 5. Ids shorter than three characters throw inside the try and
	 * give false.
	 */
	public static boolean isSupportDownloadByDirectionGroup(String routeId) {
		try {
			String cityCode=routeId.substring(0,3);
			for(int i=0;i< directionGroupCities.length;i++) {
				if(cityCode.equals(directionGroupCities[i])) return true;
			}
			return ((downloadSourceTypeTao==4 || downloadSourceTypeTao==5) && cityCode.equals("tao"));
		} catch (Exception exc) {
		}
		return false;
	}
	/**
	 * Uses the same route filter as parseEstimateTimes to find the greatest UpdateTime string,
	 * which orders correctly when all values share one format. Data more than 300 seconds from now
	 * in either direction, or older than the time stored for the route, gives false. Otherwise the
	 * newest time is stored and the method returns true. If no record has UpdateTime, it returns
	 * true and stores nothing.
	 */
	public boolean getNewestUpdateTime(String cityCode,String routeId,JSONArray jsonArray) {
		String latestUpdateTime = "";
		String routeKey = "";
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int routePrefixLen = BusDataPreparer2.classifyRouteType(cityCode);
				String currentRouteId;
				if (routePrefixLen != -1) {
					currentRouteId = jsonObject.getString("SubRouteID");
					if (currentRouteId.length() > routePrefixLen) {
						currentRouteId = currentRouteId.substring(0, routePrefixLen);
					}
					if (!currentRouteId.equals(routeId)) continue;
				} else {
					currentRouteId = jsonObject.getString("RouteID");
				}
				String updateTime = "";
				try {
					updateTime = jsonObject.getString("UpdateTime");
				} catch (Exception e) {
					updateTime = "";
				}
				if (updateTime.isEmpty()) continue;
				if (updateTime.compareTo(latestUpdateTime) > 0) {
					latestUpdateTime = updateTime;
					routeKey = cityCode + currentRouteId;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!latestUpdateTime.isEmpty()) {
			Date currentDate = new Date();
			if (latestUpdateTime.length() > 18) {
				// For "…T08:35:12.123+08:00" the first 19 characters become "… 08:35:12", and the
				// rest loses ".123", leaving the zone "GMT+08:00". A trailing "Z" becomes "GMTZ",
				// an id TimeZone resolves to GMT. With nothing after the seconds, the JVM default
				// zone is used.
				String dateTimeString = latestUpdateTime.substring(0, 19).replace("T", " ");
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String zonePart = latestUpdateTime.substring(19).replaceFirst("^\\.\\d+", "");
				if (!zonePart.isEmpty()) dateFormat.setTimeZone(TimeZone.getTimeZone("GMT" + zonePart));
				try {
					Date parsedDate = dateFormat.parse(dateTimeString);
					long millisecondsDiff = parsedDate.getTime() - currentDate.getTime();
					int secondsDiff = (int) (millisecondsDiff / 1000);
					if (secondsDiff < 0) {
						secondsDiff = -1 * secondsDiff;
					}
					// Values under 19 characters, or ones that fail to parse, skip this window
					// check and go straight to the stored-time comparison.
					if (secondsDiff > 300) {
						return false;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			String lastUpdateTime = EstimateTimeInfo.getRouteUpdateTime(routeKey);
			// An equal timestamp is accepted, so re-reading unchanged data still refreshes the
			// estimates.
			if (lastUpdateTime != null && latestUpdateTime.compareTo(lastUpdateTime) < 0) {
				return false;
			}
			EstimateTimeInfo.setRouteUpdateTime(routeKey, latestUpdateTime);
		}
		return true;
	}
	
	/**
	 * Dispatches one queue key, a route id or an '@'-joined batch, to the fetcher for its city
	 * code, holding that key's lock. It returns false when the fetch and any fallback fail; true
	 * means done or deliberately skipped. Many branches rely on the fetcher, given downloadQueue
	 * and syncKey, to update the queue. Only the generic MOTC path, the MRT path and the -1 or
	 * regroup paths mark keys complete here.
	 */
	public boolean downloadArrivalTimeKernel(String routeId,String filePath,boolean bDateComparison) 
	{
		Object threadKey;
		// The lock object is created under syncKeyMap so two threads starting the same key share
		// one object; the long download then holds only that key's lock.
		synchronized(syncKeyMap) {
		threadKey=syncKeyMap.get(routeId);
		if(threadKey==null) {
			threadKey=new Object();
			syncKeyMap.put(routeId, threadKey);
		}
		}
		synchronized(threadKey) {
		String outputDir=filePath;
		ReadBusInfoDB.log("[downloadArrivalTimeKernel] "+routeId);
		// Ids shorter than three characters, and codes that CityCodeResolver maps to an empty
		// string, return true without marking any queue entry.
		if(routeId.length()<3) return true;
		String cityCode = routeId.substring(0,3);
		String filterRouteId = routeId.substring(3);
		String cityCodeTmp=CityCodeResolver.resolveCityCode(cityCode);
		if(cityCodeTmp.isEmpty()) return true;
		// Muted codes are served by HttpRequestClient.fetchMuteRoute instead of any live source.
		if(bEnableMuteDownload && muteDownloadRoutes.contains(cityCode)) {
			ReadBusInfoDB.log("routeId: "+routeId+" in muteDownloadRoutes: "+muteDownloadRoutes);
			HttpRequestClient httpRequestClient2=new HttpRequestClient();
			return httpRequestClient2.fetchMuteRoute(routeId,downloadQueue,syncKey);
		}
		// kmr and klr with downloadSourceTypeMRT 1 use RemoteFetcher.fetchMrt. The listed rail
		// codes refresh GTFS estimates. All other MRT routes are simply marked complete, and mUrl
		// gets a placeholder since no request was made.
		if(MRTRoute.isMRTRoute(routeId)) {
			if((cityCode.equals("kmr") || cityCode.equals("klr")) && downloadSourceTypeMRT==1) {
				RemoteFetcher remoteFetchMRT=new RemoteFetcher();
				if(!remoteFetchMRT.fetchMrt(routeId,outputDir,downloadQueue,syncKey,1)) return false;
				this.mUrl=remoteFetchMRT.url;
				this.mOutStr=remoteFetchMRT.outStr;
				return true;
			}
			if(cityCode.equals("alr") || cityCode.equals("smr") || cityCode.equals("tcr") || cityCode.equals("tam") || cityCode.equals("kmr") || cityCode.equals("dlr")) {
				GtfsLoader.updateEstimateTimes(routeId);
			}
			setDownloadStatus(routeId);
			mUrl="<MRT ROUTE>";
			return true;
		}
		// From here, several codes have their own fetcher. Each receives downloadQueue and
		// syncKey, the kernel copies its last URL where the fetcher exposes one, and only its
		// boolean result is passed on.
		if(cityCode.equals("sin")) {
			SingaporeBusDataBuilder singaporeBusDataBuilder=new SingaporeBusDataBuilder();
			SingaporeBusDataBuilder.debugMode=DEBUG;
			String resultUrl=singaporeBusDataBuilder.fetchRoutes(routeId,downloadQueue,syncKey);
			mUrl=singaporeBusDataBuilder.lastUrl;
			if(resultUrl==null) return false;
			return true;
		}
		if(cityCode.equals("rom")) {
			ArrivalCalculator arrivalCalculator=new ArrivalCalculator();
			arrivalCalculator.debug=DEBUG;
			if(!arrivalCalculator.calculateArrivals(routeId,downloadQueue,syncKey,3)) return false;
			return true;
		}
		if(cityCode.equals("bru")) {
			BrusselsBusFetcher brusselsBusFetcher=new BrusselsBusFetcher();
			brusselsBusFetcher.debug=DEBUG;
			boolean result=brusselsBusFetcher.fetchEstimates(routeId,downloadQueue,syncKey);
			mUrl=brusselsBusFetcher.lastUrl;
			if(!result) return false;
			return true;
		}
		if(cityCode.equals("bar")) {
			BarcelonaBusFetcher barcelonaBusFetcher=new BarcelonaBusFetcher();
			barcelonaBusFetcher.debug=DEBUG;
			boolean result=barcelonaBusFetcher.fetchEstimates(routeId,downloadQueue,syncKey);
			mUrl=barcelonaBusFetcher.lastUrl;
			if(!result) return false;
			return true;
		}
		if(cityCode.equals("hkr") || cityCode.equals("hkl") 
				|| cityCode.equals("hkm") || cityCode.equals("hkb")
				|| cityCode.equals("hkg") || cityCode.equals("hkt")
				|| cityCode.equals("hkf") 
				) {
			HongKongBusRealtimeHelper hkHelper=new HongKongBusRealtimeHelper();
			HongKongBusRealtimeHelper.debug = DEBUG;
			boolean result=hkHelper.fetchRoute(routeId,downloadQueue,syncKey);
			mUrl="";
			if(!result) return false;
			return true;
		}
		if(cityCode.equals("syd")) {
			SydneyBusFetcher sydneyBusFetcher=new SydneyBusFetcher();
			sydneyBusFetcher.debug=DEBUG;
			boolean r=sydneyBusFetcher.fetchEstimates(routeId,downloadQueue,syncKey);
			mUrl=sydneyBusFetcher.lastUrl;
			if(!r) return false;
			return true;
		}
		// This GTFS check comes after the named-code branches, so those codes keep their own
		// fetchers even if ArrivalCalculator also lists them as GTFS cities.
		if (isSupportedGFTSCity(routeId)) {
			ArrivalCalculator arrivalCalculator=new ArrivalCalculator();
			arrivalCalculator.debug=DEBUG;
			if(!arrivalCalculator.calculateArrivals(routeId,downloadQueue,syncKey,3)) return false;
			return true;
		}
		if(cityCode.equals("lot")) {
			LondonTubeDataBuilder newLondon=new LondonTubeDataBuilder();
			newLondon.debug=DEBUG;
			boolean r=newLondon.fetchEstimates(routeId,downloadQueue,syncKey);
			mUrl=newLondon.lastUrl;
			if(!r) return false;
			return true;
		}
		if(cityCode.equals("nyc") ) {
			BusDataPreparer4 newBusDataPrepara=new BusDataPreparer4();
			newBusDataPrepara.debug=DEBUG;
			if(cityCode.equals("nyc")) {
				boolean r=newBusDataPrepara.fetchStopMonitoring(routeId,downloadQueue,syncKey);
				mUrl=newBusDataPrepara.lastUrl;
				if(!r) return false;
			}
			return true;
		}
		if(cityCode.equals("edb")) {
			BusDataLoader.debug = DEBUG;
			boolean r=BusDataLoader.downloadArrivalTimes(routeId,downloadQueue,syncKey);
			mUrl = "";
			if(!r) return false;
			return true;
		}
		if(cityCode.equals("hon")) {
			BusDataFetcher busDataFetcher=new BusDataFetcher();
			busDataFetcher.debug=DEBUG;
			boolean checkOK = busDataFetcher.fetchArrivals(routeId,downloadQueue,syncKey);
			mUrl=busDataFetcher.message;
			if(!checkOK) return false;
			return true;
		}
		if(cityCode.equals("wdc")) {
			WdcDataBuilder wDCDataBuilder=new WdcDataBuilder();
			wDCDataBuilder.debug = DEBUG;
			boolean bSuc = wDCDataBuilder.fetchEstimates(routeId, downloadQueue, syncKey);
			mUrl = wDCDataBuilder.lastUrl;
			if(!bSuc) return false;
			return true;
		}
		if(cityCode.equals("wdt")) {
			WdtDataBuilder wDCDataBuilder=new WdtDataBuilder();
			wDCDataBuilder.debug = DEBUG;
			boolean bSuc = wDCDataBuilder.fetchEstimates(routeId, downloadQueue, syncKey);
			mUrl = wDCDataBuilder.lastUrl;
			if(!bSuc) return false;
			return true;
		}
		// Each listed code is mapped to the agency string GtfsRtReader expects; both the last URL
		// and the output text are copied back.
		if(cityCode.equals("ttc")
				|| cityCode.equals("act")
				|| cityCode.equals("sfm")
				|| cityCode.equals("sct")
				|| cityCode.equals("los")
				|| cityCode.equals("lat")
				|| cityCode.equals("sep")
				) {
			GtfsRtReader gtfsRtLocation = new GtfsRtReader();
			gtfsRtLocation.debug = DEBUG;
			String agencyType = "";
			if(cityCode.equals("ttc")) agencyType = "ttc";
			else if(cityCode.equals("sfm")) agencyType = "sf-muni";
			else if(cityCode.equals("los")) agencyType = "lametro";
			else if(cityCode.equals("act")) agencyType = "actransit";
			else if(cityCode.equals("lat")) agencyType = "lametro-rail";
			else if(cityCode.equals("sct")) agencyType = "sct";
			else if(cityCode.equals("sep")) agencyType = "septa";
			boolean bSuc = gtfsRtLocation.fetchEstimates(routeId, downloadQueue, syncKey, agencyType);
			mUrl = gtfsRtLocation.lastUrl;
			mOutStr = gtfsRtLocation.lastOutStr;
			if (!bSuc) return false;
			return true;
		}
		// Source type 8 uses GTFS arrival calculation; any other value uses HtpDataBuilder, which
		// leaves mUrl unchanged.
		if(cityCode.equals("htp")) {
			if(downloadSourceTypeHtp==8) {
				ArrivalCalculator arrivalCalculator=new ArrivalCalculator();
				arrivalCalculator.debug=DEBUG;
				if(!arrivalCalculator.calculateArrivals(routeId,downloadQueue,syncKey,3)) return false;
				return true;
			}
			HtpDataBuilder newBusDataPrepara=new HtpDataBuilder();
			newBusDataPrepara.debug=DEBUG;
			if(cityCode.equals("htp")) {
				boolean r=newBusDataPrepara.fetchEstimates(routeId,downloadQueue,syncKey);
				if(!r) return false;
			}
			return true;
		}
		// Ids starting with ctaL use the rail builder; every other cta id uses the bus preparer.
		if(cityCode.equals("cta")) {
			if(routeId.startsWith("ctaL")) {
				ChicagoRailDataBuilder newChicagoRail=new ChicagoRailDataBuilder();
				newChicagoRail.debug=DEBUG;
				boolean r=newChicagoRail.fetchEstimates(routeId,downloadQueue,syncKey);
				mUrl=newChicagoRail.lastUrl;
				if(!r) return false;
			} else {
				BusDataPreparer busDataPreparer= new BusDataPreparer();
				busDataPreparer.verbose = DEBUG;
				boolean r = busDataPreparer.queryEstimates(routeId, downloadQueue, syncKey);
				mUrl = busDataPreparer.lastUrl;
				if(!r) return false;
			}
			return true;
		}
		if(cityCode.equals("wil")) {
			GetWillingtonBusData getWIl = new GetWillingtonBusData();
			GetWillingtonBusData.DEBUG = DEBUG;
			boolean r = getWIl.downloadEstimateTime(routeId,downloadQueue,syncKey);
			mUrl = getWIl.mUrl;
			if(!r) return false;
			return true;
		}

		// For codes where classifyRouteType gives a length nLen, the last nLen-4 characters are
		// removed to form the MOTC RouteID. For example, nLen 6 and "ABCDEF" give "ABCD".
		int nLen = BusDataPreparer2.classifyRouteType(cityCode);
		if(nLen!=-1) {
			filterRouteId = filterRouteId.substring(0,filterRouteId.length()-(nLen-4));
		}
		// nTryCount starts at 1, so a rejected parse leaves the loop after one pass, and the key
		// is still marked complete below.
		int nTryCount=1;
		while (nTryCount>0) {
			// The single-argument URLEncoder.encode uses the platform default charset to encode
			// the OData filter.
			String encodeFilter = URLEncoder.encode("RouteID eq '" + filterRouteId + "'");
			String urlStr = ApiConfig.getMotcRoot() + "/Bus/EstimatedTimeOfArrival/City/" + cityCodeTmp
					+ "?$filter=" + encodeFilter + "&$top=100000&$format=JSON"
					+ "&$select=RouteID,SubRouteID,StopID,Direction,EstimateTime,StopStatus,UpdateTime,PlateNumb,StopSequence";
			// Each Taiwan branch first calls resetDownloadSourceTypeAndRegroupWhenOverMaxTime.
			// When that returns true, the ids are already marked complete and the branch returns
			// true without fetching. Otherwise the current source type picks a fetcher, and most
			// HttpRequestClient failures fall back to motcBackup.
			if(cityCodeTmp.equals("InterCity")) {
				if (!resetDownloadSourceTypeAndRegroupWhenOverMaxTime(routeId)) {
					if(downloadSourceType==-1) {
						setDownloadStatusComplete(routeId.split("@"));
						return true;
					}
					if(downloadSourceType==0) {
						RemoteFetcher remoteFetcher=new RemoteFetcher();
						remoteFetcher.debug=DEBUG;
						if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
						this.mUrl=remoteFetcher.url;
						this.mOutStr=remoteFetcher.outStr;
						return true;
					}
					// The decimal-text test matches 2, 20 to 29, 200 and so on; for example 21
					// takes this path but 12 does not.
					if((downloadSourceType+"").startsWith("2")) {
						BusDataSettings bDS = new BusDataSettings();
						BusDataSettings.debugMode = DEBUG;
						if (!bDS.fetchType2(routeId,downloadQueue,syncKey,2,downloadSourceType,"type2")) return false;
						return true;
					}
					
					if(downloadSourceType==3) {
						HttpRequestClient httpRequestClient3=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient3.fetchByDirection(routeId,outputDir,downloadQueue,syncKey,bDateComparison,null,this.getDownloadDirectionSet(routeId),sameBatchStopList)) {
							if(!motcBackup(cityCode,routeId,downloadSourceType)) return false;
						}
						return true;
					}

					// splitIntercityRouteId puts ids found in ReadBusInfoDB.londonLaptIdStopId
					// into the second slot, fetched with fetchSplitRoute. The rest go into the
					// first slot, fetched with fetchByDirection. Each half gets its own
					// motcBackup, and false is returned if either half still fails.
					if(downloadSourceType==4) {
						HttpRequestClient httpRequestClient3=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						String[] routeIdArray=new String[2];
						splitIntercityRouteId(routeId, routeIdArray);
						boolean nRetReal=true;
						if(!routeIdArray[1].isEmpty()) {
							nRetReal=httpRequestClient3.fetchSplitRoute(routeIdArray[1],outputDir,downloadQueue,syncKey,bDateComparison,false,null,sameBatchStopList);
							if(!nRetReal) {
								if(!motcBackup(cityCode,routeIdArray[1],downloadSourceType)) nRetReal=false;
								else nRetReal=true;
							}
						}
						boolean nRetTpass=true;
						if(!routeIdArray[0].isEmpty()) {
							nRetTpass=httpRequestClient3.fetchByDirection(routeIdArray[0],outputDir,downloadQueue,syncKey,bDateComparison,null,this.getDownloadDirectionSet(routeId),sameBatchStopList);
							if(!nRetTpass) {
								if(!motcBackup(cityCode,routeIdArray[0],downloadSourceType)) nRetTpass=false;
								else nRetTpass=true;
							}
						}
						if(!nRetReal || !nRetTpass) return false;
						return true;
					}
					if(downloadSourceType==8) {
						ArrivalCalculator arrivalCalculator=new ArrivalCalculator();
						arrivalCalculator.debug=DEBUG;
						if(!arrivalCalculator.calculateArrivals(routeId,downloadQueue,syncKey,3)) return false;
						return true;
					}
					// Any other InterCity source value uses per-direction times, with motcBackup
					// on failure.
					HttpRequestClient httpRequestClient3=new HttpRequestClient();
					HttpRequestClient.debugMode=DEBUG;
					if(!httpRequestClient3.fetchDirectionTimes(routeId,outputDir,downloadQueue,syncKey,bDateComparison,null,this.getDownloadDirectionSet(routeId))) {
						if(!motcBackup(cityCode,routeId,downloadSourceType)) return false;
					}
				}
				return true;
			}
			// TaiwanTrip and London only replace urlStr here and fall through to the shared
			// download below; every other named code in this chain returns from its own branch.
			if(cityCodeTmp.equals("TaiwanTrip")) {
				urlStr = ApiConfig.getMotcRoot() + "/Bus/EstimatedTimeOfArrival/TaiwanTrip?$filter=" + encodeFilter + "&$top=100000&$format=JSON";
			} else if(cityCodeTmp.equals("London")) {
				urlStr = CsvLineParser.buildEstimateUrl(filterRouteId);
			} else if (cityCode.equals("ntp")) {
				if (!resetDownloadSourceTypeAndRegroupWhenOverMaxTime(routeId)) {
					if(downloadSourceTypeNtp==-1) {
						setDownloadStatusComplete(routeId.split("@"));
						return true;
					}
					if(downloadSourceTypeNtp==0) {
						RemoteFetcher remoteFetcher=new RemoteFetcher();
						remoteFetcher.debug=DEBUG;
						if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
						this.mUrl=remoteFetcher.url;
						this.mOutStr=remoteFetcher.outStr;
						return true;
					}
					if((downloadSourceTypeNtp+"").startsWith("2")) {
						BusDataSettings bDS = new BusDataSettings();
						BusDataSettings.debugMode = DEBUG;
						if (!bDS.fetchType2(routeId,downloadQueue,syncKey,2,downloadSourceTypeNtp,"type2")) return false;
						return true;
					}
					// Type 11 tries the estimate JSON first and falls back to RemoteFetcher, not
					// motcBackup; the last fallback fetchNoFlag has no backup at all.
					if(downloadSourceTypeNtp==11) {
						HttpRequestClient httpRequestClient11=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(httpRequestClient11.fetchEstimateJson(routeId,outputDir,downloadQueue,syncKey,false)!=null) return true;
						RemoteFetcher remoteFetcher=new RemoteFetcher();
						remoteFetcher.debug=DEBUG;
						return remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1);
					}
					if(downloadSourceTypeNtp==5) {
						HttpRequestClient httpRequestClient3=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient3.fetchBasic(routeId,outputDir,downloadQueue,syncKey,bDateComparison,null)) {
							if(!motcBackup(cityCode,routeId,downloadSourceTypeNtp)) return false;
						}
						return true;
					}
					if(downloadSourceTypeNtp==30) {
						HttpRequestClient httpRequestClient3=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient3.fetchSimple(routeId,downloadQueue,syncKey)) {
							if(!motcBackup(cityCode,routeId,downloadSourceTypeNtp)) return false;
						}
						return true;
					}
					if(downloadSourceTypeNtp==31) {
						HttpRequestClient httpRequestClient3=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient3.fetchAlternate(routeId,downloadQueue,syncKey)) {
							if(!motcBackup(cityCode,routeId,downloadSourceTypeNtp)) return false;
						}
						return true;
					}
					if(downloadSourceTypeNtp==8) {
						ArrivalCalculator arrivalCalculator=new ArrivalCalculator();
						arrivalCalculator.debug=DEBUG;
						if(!arrivalCalculator.calculateArrivals(routeId,downloadQueue,syncKey,3)) return false;
						return true;
					}
					if (downloadSourceTypeNtp==12 || downloadSourceTypeNtp==13 || downloadSourceTypeNtp==14 || downloadSourceTypeNtp==15) {
						HttpRequestClient httpRequestClient11=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient11.fetchWithSource(routeId,outputDir,downloadQueue,syncKey,downloadSourceTypeNtp+"",null,sameBatchStopList)) {
							if(!motcBackup(cityCode,routeId,downloadSourceTypeNtp)) return false;
						}
						return true;
					}
					HttpRequestClient httpRequestClient3=new HttpRequestClient();
					HttpRequestClient.debugMode=DEBUG;
					return httpRequestClient3.fetchNoFlag(routeId,outputDir,downloadQueue,syncKey,null,sameBatchStopList);
				}
				return true;
			} else if (cityCode.equals("kee")) {
				if (!resetDownloadSourceTypeAndRegroupWhenOverMaxTime(routeId)) {
					if(downloadSourceTypeKee==-1) {
						setDownloadStatusComplete(routeId.split("@"));
						return true;
					}
					if(downloadSourceTypeKee==0) {
						RemoteFetcher remoteFetcher=new RemoteFetcher();
						remoteFetcher.debug=DEBUG;
						if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
						this.mUrl=remoteFetcher.url;
						this.mOutStr=remoteFetcher.outStr;
						return true;
					}
					if((downloadSourceTypeKee+"").startsWith("2")) {
						BusDataSettings bDS = new BusDataSettings();
						BusDataSettings.debugMode = DEBUG;
						if (!bDS.fetchType2(routeId,downloadQueue,syncKey,2,downloadSourceTypeKee,"type2")) return false;
						return true;
					}
					if(downloadSourceTypeKee==3) {
						HttpRequestClient httpRequestClient=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient.fetchByDirection(routeId,outputDir,downloadQueue,syncKey,bDateComparison,null,this.getDownloadDirectionSet(routeId),sameBatchStopList)) {
							if(!motcBackup(cityCode,routeId,downloadSourceTypeKee)) return false;
						}
						return true;
					}
					if(downloadSourceTypeKee==5) {
						HttpRequestClient httpRequestClient=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient.fetchDirectionAlt(routeId,outputDir,downloadQueue,syncKey,bDateComparison,null,this.getDownloadDirectionSet(routeId),sameBatchStopList)) {
							if(!motcBackup(cityCode,routeId,downloadSourceTypeKee)) return false;
						}
						return true;
					}
					if(downloadSourceTypeKee==8) {
						ArrivalCalculator arrivalCalculator=new ArrivalCalculator();
						arrivalCalculator.debug=DEBUG;
						if(!arrivalCalculator.calculateArrivals(routeId,downloadQueue,syncKey,3)) return false;
						return true;
					}
					HttpRequestClient httpRequestClient3=new HttpRequestClient();
					HttpRequestClient.debugMode=DEBUG;
					if(!httpRequestClient3.fetchNoFlag(routeId,outputDir,downloadQueue,syncKey,null,sameBatchStopList)) {
						if(!motcBackup(cityCode,routeId,downloadSourceTypeKee)) return false;
					}
				}
				return true;
			} else if (cityCode.equals("tpe")) {
				if (!resetDownloadSourceTypeAndRegroupWhenOverMaxTime(routeId)) {
					if(downloadSourceTypeTpe==-1) {
						setDownloadStatusComplete(routeId.split("@"));
						return true;
					}
					if(downloadSourceTypeTpe==0) {
						RemoteFetcher remoteFetcher=new RemoteFetcher();
						remoteFetcher.debug=DEBUG;
						if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
						this.mUrl=remoteFetcher.url;
						this.mOutStr=remoteFetcher.outStr;
						return true;
					}

					if((downloadSourceTypeTpe+"").startsWith("2")) {
						BusDataSettings bDS = new BusDataSettings();
						BusDataSettings.debugMode = DEBUG;
						if (!bDS.fetchType2(routeId,downloadQueue,syncKey,2,downloadSourceTypeTpe,"type2")) return false;
						return true;
					}
					// Unlike ntp, type 11 for tpe falls back to motcBackup when the JSON fetch
					// returns null.
					if(downloadSourceTypeTpe==11) {
						HttpRequestClient httpRequestClient11=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(httpRequestClient11.fetchEstimateJson(routeId,outputDir,downloadQueue,syncKey,false)!=null) return true;
						return motcBackup(cityCode,routeId,downloadSourceTypeTpe);
					}
					if(downloadSourceTypeTpe==5) {
						HttpRequestClient httpRequestClient3=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient3.fetchBasic(routeId,outputDir,downloadQueue,syncKey,bDateComparison,null)) {
							if(!motcBackup(cityCode,routeId,downloadSourceTypeTpe)) return false;
						}
						return true;
					}
					if(downloadSourceTypeTpe==30) {
						HttpRequestClient httpRequestClient3=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient3.fetchSimple(routeId,downloadQueue,syncKey)) {
							if(!motcBackup(cityCode,routeId,downloadSourceTypeTpe)) return false;
						}
						return true;
					}
					if(downloadSourceTypeTpe==8) {
						ArrivalCalculator arrivalCalculator=new ArrivalCalculator();
						arrivalCalculator.debug=DEBUG;
						if(!arrivalCalculator.calculateArrivals(routeId,downloadQueue,syncKey,3)) return false;
						return true;
					}
					if (downloadSourceTypeTpe==12 || downloadSourceTypeTpe==13 || downloadSourceTypeTpe==14 || downloadSourceTypeTpe==15) {
						HttpRequestClient httpRequestClient11=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient11.fetchWithSource(routeId,outputDir,downloadQueue,syncKey,downloadSourceTypeTpe+"",null,sameBatchStopList)) {
							if(!motcBackup(cityCode,routeId,downloadSourceTypeTpe)) return false;
						}
						return true;
					}
					HttpRequestClient httpRequestClient3=new HttpRequestClient();
					HttpRequestClient.debugMode=DEBUG;
					return httpRequestClient3.fetchNoFlag(routeId,outputDir,downloadQueue,syncKey,null,sameBatchStopList);
				}
				return true;
			} else if (cityCode.equals("kin")) {
				if (!resetDownloadSourceTypeAndRegroupWhenOverMaxTime(routeId)) {
					if(downloadSourceTypeKin==-1) {
						setDownloadStatusComplete(routeId.split("@"));
						return true;
					}
					if(downloadSourceTypeKin==0) {
						RemoteFetcher remoteFetcher=new RemoteFetcher();
						remoteFetcher.debug=DEBUG;
						if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
						this.mUrl=remoteFetcher.url;
						this.mOutStr=remoteFetcher.outStr;
						return true;
					}
					if((downloadSourceTypeKin+"").startsWith("2")) {
						BusDataSettings bDS = new BusDataSettings();
						BusDataSettings.debugMode = DEBUG;
						if (!bDS.fetchType2(routeId,downloadQueue,syncKey,2,downloadSourceTypeKin,"type2")) return false;
						return true;
					}
					if(downloadSourceTypeKin==8) {
						ArrivalCalculator arrivalCalculator=new ArrivalCalculator();
						arrivalCalculator.debug=DEBUG;
						if(!arrivalCalculator.calculateArrivals(routeId,downloadQueue,syncKey,3)) return false;
						return true;
					}
					HttpRequestClient httpRequestClient3=new HttpRequestClient();
					HttpRequestClient.debugMode=DEBUG;
					if(!httpRequestClient3.fetchCityRoute(routeId,outputDir,downloadQueue,syncKey,bDateComparison,false,null,sameBatchStopList)) {
						if(!motcBackup(cityCode,routeId,downloadSourceTypeKin)) return false;
					}
				}
				return true;
			} else if (cityCode.equals("tan")) {
				if (!resetDownloadSourceTypeAndRegroupWhenOverMaxTime(routeId)) {
					if(downloadSourceTypeTan==-1) {
						setDownloadStatusComplete(routeId.split("@"));
						return true;
					}
					if(downloadSourceTypeTan==0) {
						RemoteFetcher remoteFetcher=new RemoteFetcher();
						remoteFetcher.debug=DEBUG;
						if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
						this.mUrl=remoteFetcher.url;
						this.mOutStr=remoteFetcher.outStr;
						return true;
					}
					if((downloadSourceTypeTan+"").startsWith("2")) {
						BusDataSettings bDS = new BusDataSettings();
						BusDataSettings.debugMode = DEBUG;
						if (!bDS.fetchType2(routeId,downloadQueue,syncKey,2,downloadSourceTypeTan,"type2")) return false;
						return true;
					}
					if(downloadSourceTypeTan==3) {
						HttpRequestClient httpRequestClient3=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient3.fetchWithMode(routeId,outputDir,downloadQueue,syncKey,3,bDateComparison,null,sameBatchStopList)) {
							if(!motcBackup(cityCode,routeId,downloadSourceTypeTan)) return false;
						}
						return true;
					}
					if(downloadSourceTypeTan==4) {
						HttpRequestClient httpRequestClient3=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						// Type 4 returns fetchModeSimple's result directly, with no backup; the
						// default path below uses fetchWithMode with mode 1 instead of the mode 3
						// used for type 3.
						return (httpRequestClient3.fetchModeSimple(routeId,outputDir,downloadQueue,syncKey,3,bDateComparison));
					}
					if(downloadSourceTypeTan==5) {
						HttpRequestClient httpRequestClient3=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient3.fetchDirectionAlt(routeId,outputDir,downloadQueue,syncKey,bDateComparison,null,this.getDownloadDirectionSet(routeId),sameBatchStopList)) {
							if(!motcBackup(cityCode,routeId,downloadSourceTypeTan)) return false;
						}
						return true;
					}
					if(downloadSourceTypeTan==8) {
						ArrivalCalculator arrivalCalculator=new ArrivalCalculator();
						arrivalCalculator.debug=DEBUG;
						if(!arrivalCalculator.calculateArrivals(routeId,downloadQueue,syncKey,3)) return false;
						return true;
					}
					HttpRequestClient httpRequestClient3=new HttpRequestClient();
					HttpRequestClient.debugMode=DEBUG;
					if(!httpRequestClient3.fetchWithMode(routeId,outputDir,downloadQueue,syncKey,1,bDateComparison,null,sameBatchStopList)) {
						if(!motcBackup(cityCode,routeId,downloadSourceTypeTan)) return false;
					}
				}
				return true;
			} else if (cityCode.equals("ksn")) {
				if (!resetDownloadSourceTypeAndRegroupWhenOverMaxTime(routeId)) {
					if(downloadSourceTypeKs==-1) {
						setDownloadStatusComplete(routeId.split("@"));
						return true;
					}
					if(downloadSourceTypeKs==0) {
						RemoteFetcher remoteFetcher=new RemoteFetcher();
						remoteFetcher.debug=DEBUG;
						if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
						this.mUrl=remoteFetcher.url;
						this.mOutStr=remoteFetcher.outStr;
						return true;
					}
					if((downloadSourceTypeKs+"").startsWith("2")) {
						BusDataSettings bDS = new BusDataSettings();
						BusDataSettings.debugMode = DEBUG;
						if (!bDS.fetchType2(routeId,downloadQueue,syncKey,2,downloadSourceTypeKs,"type2")) return false;
						return true;
					}
					// Type 3 falls back to RemoteFetcher, not motcBackup, when fetchPlain fails.
					if(downloadSourceTypeKs==3) {
						HttpRequestClient httpRequestClient=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient.fetchPlain(routeId,outputDir,downloadQueue,syncKey)) {
							RemoteFetcher remoteFetcher=new RemoteFetcher();
							remoteFetcher.debug=DEBUG;
							if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
						}
						return true;
					}
					if(downloadSourceTypeKs==5) {
						HttpRequestClient httpRequestClient=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient.fetchFiltered(routeId,outputDir,downloadQueue,syncKey,bDateComparison,false,null,null,sameBatchStopList)) {
							if(!motcBackup(cityCode,routeId,downloadSourceTypeKs)) return false;
						}
						return true;
					}
					if(downloadSourceTypeKs==8) {
						ArrivalCalculator arrivalCalculator=new ArrivalCalculator();
						arrivalCalculator.debug=DEBUG;
						if(!arrivalCalculator.calculateArrivals(routeId,downloadQueue,syncKey,3)) return false;
						return true;
					}
					HttpRequestClient httpRequestClient3=new HttpRequestClient();
					HttpRequestClient.debugMode=DEBUG;
					if(!httpRequestClient3.fetchSplitRoute(routeId,outputDir,downloadQueue,syncKey,bDateComparison,false,null,sameBatchStopList)) {
						if(!motcBackup(cityCode,routeId,downloadSourceTypeKs)) return false;
					}
				}
				return true;
			} else if (cityCode.equals("tch")) {
				if (!resetDownloadSourceTypeAndRegroupWhenOverMaxTime(routeId)) {
					if(downloadSourceTypeTch==-1) {
						setDownloadStatusComplete(routeId.split("@"));
						return true;
					}
					if(downloadSourceTypeTch==0) {
						RemoteFetcher remoteFetcher=new RemoteFetcher();
						remoteFetcher.debug=DEBUG;
						if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
						this.mUrl=remoteFetcher.url;
						this.mOutStr=remoteFetcher.outStr;
						return true;
					}
					if((downloadSourceTypeTch+"").startsWith("2")) {
						BusDataSettings bDS = new BusDataSettings();
						BusDataSettings.debugMode = DEBUG;
						if (!bDS.fetchType2(routeId,downloadQueue,syncKey,2,downloadSourceTypeTch,"type2")) return false;
						return true;
					}
					// Types 3 and 4 take the same RemoteFetcher path as type 0, but do not copy
					// its URL and output into mUrl and mOutStr.
					if(downloadSourceTypeTch==3) {
						RemoteFetcher remoteFetcher=new RemoteFetcher();
						remoteFetcher.debug=DEBUG;
						if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
						return true;
					}
					if(downloadSourceTypeTch==4) {
						RemoteFetcher remoteFetcher=new RemoteFetcher();
						remoteFetcher.debug=DEBUG;
						if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
						return true;
					}
					if(downloadSourceTypeTch==5) {
						HttpRequestClient httpRequestClient3=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient3.fetchNoFilter(routeId,outputDir,downloadQueue,syncKey,bDateComparison,false,null,sameBatchStopList)) {
							RemoteFetcher remoteFetcher=new RemoteFetcher();
							remoteFetcher.debug=DEBUG;
							if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
						}
						
						return true;
					}
					if(downloadSourceTypeTch==6 || downloadSourceTypeTch==7) {
						HttpRequestClient httpRequestClient3=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient3.fetchTpeRoute(routeId,downloadSourceTypeTch+"",downloadQueue,syncKey,bDateComparison,false,null,sameBatchStopList)) {
							if(!motcBackup(cityCode,routeId,downloadSourceTypeTch)) return false;
						}
						return true;
					}
					if(downloadSourceTypeTch==8) {
						ArrivalCalculator arrivalCalculator=new ArrivalCalculator();
						arrivalCalculator.debug=DEBUG;
						if(!arrivalCalculator.calculateArrivals(routeId,downloadQueue,syncKey,3)) return false;
						return true;
					}
					HttpRequestClient httpRequestClient3=new HttpRequestClient();
					HttpRequestClient.debugMode=DEBUG;
					if(!httpRequestClient3.fetchCityRoute(routeId,outputDir,downloadQueue,syncKey,bDateComparison,false,null,sameBatchStopList)) {
						if(!motcBackup(cityCode,routeId,downloadSourceTypeTch)) return false;
					}
					return true;
				}
				return true;
			} else if (cityCode.equals("tao")) {
				if (!resetDownloadSourceTypeAndRegroupWhenOverMaxTime(routeId)) {
					if(downloadSourceTypeTao==-1) {
						setDownloadStatusComplete(routeId.split("@"));
						return true;
					}
					if(downloadSourceTypeTao==0) {
						RemoteFetcher remoteFetcher=new RemoteFetcher();
						remoteFetcher.debug=DEBUG;
						if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
						this.mUrl=remoteFetcher.url;
						this.mOutStr=remoteFetcher.outStr;
						return true;
					}
					if((downloadSourceTypeTao+"").startsWith("2")) {
						BusDataSettings bDS = new BusDataSettings();
						BusDataSettings.debugMode = DEBUG;
						if (!bDS.fetchType2(routeId,downloadQueue,syncKey,2,downloadSourceTypeTao,"type2")) return false;
						return true;
					}
					if(downloadSourceTypeTao==3) {
						RemoteFetcher remoteFetcher=new RemoteFetcher();
						remoteFetcher.debug=DEBUG;
						if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
						return true;
					}
					if(downloadSourceTypeTao==4 || downloadSourceTypeTao==5) {
						RemoteFetcher remoteFetcher=new RemoteFetcher();
						remoteFetcher.debug=DEBUG;
						if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
						return true;
					}
					if(downloadSourceTypeTao==6) {
						HttpRequestClient httpRequestClient3=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient3.fetchFiltered(routeId,outputDir,downloadQueue,syncKey,bDateComparison,false,null,null,sameBatchStopList)) {
							// With bDateComparison false, a failed fetch still returns true
							// without trying motcBackup.
							if(bDateComparison) if(!motcBackup(cityCode,routeId,downloadSourceTypeTao)) return false;
						}
						return true;
					}
					if(downloadSourceTypeTao==8) {
						ArrivalCalculator arrivalCalculator=new ArrivalCalculator();
						arrivalCalculator.debug=DEBUG;
						if(!arrivalCalculator.calculateArrivals(routeId,downloadQueue,syncKey,3)) return false;
						return true;
					}
					HttpRequestClient httpRequestClient3=new HttpRequestClient();
					HttpRequestClient.debugMode=DEBUG;
					if(!httpRequestClient3.fetchSplitRoute(routeId,outputDir,downloadQueue,syncKey,bDateComparison,false,null,sameBatchStopList)) {
						if(!motcBackup(cityCode,routeId,downloadSourceTypeTao)) return false;
					}
				}
				return true;
			} else {
				if(cityCode.equals("tai") || cityCode.equals("hua") || cityCode.equals("yil") 
						|| cityCode.equals("nan") || cityCode.equals("chc") 
						|| cityCode.equals("cyc") || cityCode.equals("cyi")
						|| cityCode.equals("yun")
						|| cityCode.equals("mia") || cityCode.equals("hsn") || cityCode.equals("hsc")
						|| cityCode.equals("pin")) {
					if(!resetDownloadSourceTypeAndRegroupWhenOverMaxTime(routeId)) {
						if(downloadSourceType==-1) {
							setDownloadStatusComplete(routeId.split("@"));
							return true;
						}
						if(downloadSourceType==0) {
							RemoteFetcher remoteFetcher=new RemoteFetcher();
							remoteFetcher.debug=DEBUG;
							if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
							this.mUrl=remoteFetcher.url;
							this.mOutStr=remoteFetcher.outStr;
							return true;
						}
						if((downloadSourceType+"").startsWith("2")) {
							BusDataSettings bDS = new BusDataSettings();
							BusDataSettings.debugMode = DEBUG;
							if (!bDS.fetchType2(routeId,downloadQueue,syncKey,2,downloadSourceType,"type2")) return false;
							return true;
						}
						// Types 3 and 4 both use fetchByDirection for this county group.
						if(downloadSourceType==3 || downloadSourceType==4) {
							HttpRequestClient httpRequestClient3=new HttpRequestClient();
							HttpRequestClient.debugMode=DEBUG;
							if(!httpRequestClient3.fetchByDirection(routeId,outputDir,downloadQueue,syncKey,bDateComparison,null,this.getDownloadDirectionSet(routeId),sameBatchStopList)) {
								if(!motcBackup(cityCode,routeId,downloadSourceType)) return false;
							}
							return true;
						}
						if(downloadSourceType==8) {
							ArrivalCalculator arrivalCalculator=new ArrivalCalculator();
							arrivalCalculator.debug=DEBUG;
							if(!arrivalCalculator.calculateArrivals(routeId,downloadQueue,syncKey,3)) return false;
							return true;
						}
						HttpRequestClient httpRequestClient3=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient3.fetchDirectionTimes(routeId,outputDir,downloadQueue,syncKey,bDateComparison,null,this.getDownloadDirectionSet(routeId))) {
							if(!motcBackup(cityCode,routeId,downloadSourceType)) return false;
						}
					}
					return true;
				}
				if(cityCode.equals("pen")) {
					if (!resetDownloadSourceTypeAndRegroupWhenOverMaxTime(routeId)) {
						if(downloadSourceTypePen==-1) {
							setDownloadStatusComplete(routeId.split("@"));
							return true;
						}
						if(downloadSourceTypePen==0) {
							RemoteFetcher remoteFetcher=new RemoteFetcher();
							remoteFetcher.debug=DEBUG;
							if(!remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) return false;
							this.mUrl=remoteFetcher.url;
							this.mOutStr=remoteFetcher.outStr;
							return true;
						}
						if((downloadSourceTypePen+"").startsWith("2")) {
							BusDataSettings bDS = new BusDataSettings();
							BusDataSettings.debugMode = DEBUG;
							if (!bDS.fetchType2(routeId,downloadQueue,syncKey,2,downloadSourceTypePen,"type2")) return false;
							return true;
						}
						if(downloadSourceTypePen==3) {
							HttpRequestClient httpRequestClient3=new HttpRequestClient();
							HttpRequestClient.debugMode=DEBUG;
							if(!httpRequestClient3.fetchByDirection(routeId,outputDir,downloadQueue,syncKey,bDateComparison,null,this.getDownloadDirectionSet(routeId),sameBatchStopList)) {
								if(!motcBackup(cityCode,routeId,downloadSourceTypePen)) return false;
							}
							return true;
						}
						if(downloadSourceTypePen==8) {
							ArrivalCalculator arrivalCalculator=new ArrivalCalculator();
							arrivalCalculator.debug=DEBUG;
							if(!arrivalCalculator.calculateArrivals(routeId,downloadQueue,syncKey,3)) return false;
							return true;
						}
						HttpRequestClient httpRequestClient3=new HttpRequestClient();
						HttpRequestClient.debugMode=DEBUG;
						if(!httpRequestClient3.fetchDirectionTimes(routeId,outputDir,downloadQueue,syncKey,bDateComparison,null,this.getDownloadDirectionSet(routeId))) {
							if(!motcBackup(cityCode,routeId,downloadSourceTypePen)) return false;
						}
					}
					return true;
				}
				
				// len has no type-0 branch; values other than -1, 2x and 8 go to RemoteFetcher.
				// Failure returns false whether or not DontRetry is set, and only the DontRetry
				// path leaves mUrl unchanged.
				if(cityCode.equals("len")) {
					if (!resetDownloadSourceTypeAndRegroupWhenOverMaxTime(routeId)) {
						if(downloadSourceTypeLen==-1) {
							setDownloadStatusComplete(routeId.split("@"));
							return true;
						}
						if((downloadSourceTypeLen+"").startsWith("2")) {
							BusDataSettings bDS = new BusDataSettings();
							BusDataSettings.debugMode = DEBUG;
							if (!bDS.fetchType2(routeId,downloadQueue,syncKey,2,downloadSourceTypeLen,"type2")) return false;
							return true;
						}

						if(downloadSourceTypeLen==8) {
							ArrivalCalculator arrivalCalculator=new ArrivalCalculator();
							arrivalCalculator.debug=DEBUG;
							if(!arrivalCalculator.calculateArrivals(routeId,downloadQueue,syncKey,3)) return false;
							return true;
						}
						RemoteFetcher remoteFetcher=new RemoteFetcher();
						remoteFetcher.debug=DEBUG;
						if(remoteFetcher.fetchRemote(routeId,outputDir,downloadQueue,syncKey,1)) {
							this.mUrl=remoteFetcher.url;
							this.mOutStr=remoteFetcher.outStr;
							return true;
						} else {
							if(DontRetry) return false;
							this.mUrl=remoteFetcher.url;
							this.mOutStr=remoteFetcher.outStr;
							return false;
						}
	
					}
					return true;
				}
			}

			// Shared download for the remaining codes, with 10000 as the timeout. A null result
			// returns false without marking the key, except for London, which has its own fallback
			// below.
			String str;
			if(cityCodeTmp.equals("London") && bForceUseTflAPI) {
				str = null;
			} else {
				str = downloadHttp(urlStr, outputDir, 10000);
			}
			if(str==null && !cityCodeTmp.equals("London")) return false;
			if(DEBUG) mOutStr = "";
			if(cityCodeTmp.equals("London")) {
				CsvLineParser csvLineParser = new CsvLineParser();
				CsvLineParser.debug = DEBUG;
				// If the CSV parse finds nothing, str is null or the API is forced, any existing
				// output file is deleted and the buildTflUrl source is tried. If that also returns
				// null, the key is marked complete anyway so it is not requested again in this
				// round.
				if((str!=null && !bForceUseTflAPI ? csvLineParser.parseEstimates(cityCode,routeId,str) : 0)==0) {
					File file=new File(outputDir);
					if(file.exists()) file.delete();
					String tflStr = downloadWithDefaultTimeout(CsvLineParser.buildTflUrl(filterRouteId), outputDir);
					if(tflStr==null) {
						setDownloadStatus(routeId);
						return true;
					}
					csvLineParser.parseTflEstimates(cityCode,routeId,tflStr);
				}
				break;
			}
			// A rejected parse decrements nTryCount; with the starting value of 1 the loop ends
			// and the key is marked complete.
			if(parseEstimateTimes(cityCode,routeId,str)) break;
			nTryCount--;
			ReadBusInfoDB.log("**** Try to re-download arrivaltime, routeId="+routeId+", tryCount="+nTryCount);
		}
		System.currentTimeMillis();
		setDownloadStatus(routeId);
		return true;
		}
	}
	/**
	 * Looks up each stop by its downloadQueueId key and returns false on the first key that is
	 * missing or still 0; an empty list gives true.
	 */
	public boolean getDownloadStatus(ArrayList stopInfoList) {
		String routeIdKey;
		synchronized(syncKey) {
			for(Iterator it = stopInfoList.iterator(); it.hasNext();) {
				StopInfo si=(StopInfo)it.next();
				routeIdKey=downloadQueueId(si);
				Integer number=(Integer)this.downloadQueue.get(routeIdKey);
				if(number==null || number.intValue()==0) return false;
			}
		}
		return true;
	}
	/**
	 * True only when the key is queued and its status is non-zero.
	 */
	public boolean getDownloadStatus(String routeId) {
		synchronized(syncKey) {
			Integer obj=(Integer)this.downloadQueue.get(routeId);
			return obj!=null && obj.intValue()!=0;
		}
	}
	/**
	 * True when no queued key is still 0; an empty queue gives true.
	 */
	public boolean getDownloadStatus() {
		String routeIdKey;
		synchronized(syncKey) {
			for(Iterator it = this.downloadQueue.keySet().iterator(); it.hasNext();) {
				routeIdKey=(String)it.next();
				int number=((Integer)this.downloadQueue.get(routeIdKey)).intValue();
				if(number==0) return false;
			}
		}
		return true;
	}
	/**
	 * Collects each stop location of the given routes once, in first-seen order; an id missing
	 * from stopLocationIdMap adds null.
	 */
	public static ArrayList getStopLocationByRouteId(ArrayList routeArray) {
		HashSet helpSet=new HashSet();
		ArrayList stopLocationList=new ArrayList();
		for(Iterator it = routeArray.iterator(); it.hasNext();) {
			String routeId=(String)it.next();
			ArrayList stopInfoArray=ReadStopInfo.getStopInfoByRouteId(routeId);
			for(Iterator it2 = stopInfoArray.iterator(); it2.hasNext();) {
				StopInfo stopInfo=(StopInfo)it2.next();
				if(helpSet.contains(stopInfo.stopLocationId)) continue;
				stopLocationList.add((StopLocation)ReadBusInfoDB.stopLocationIdMap.get(stopInfo.stopLocationId));
				helpSet.add(stopInfo.stopLocationId);
			}
		}
		
		return stopLocationList;
	}

	/**
	 * Takes the common leading characters. If there are none, it returns the first token of str1
	 * split on space or '-'. Otherwise it trims, removes " Track" if the result ends with it
	 * (replace removes every occurrence), and strips a trailing "Track N". "Central Station Track
	 * 1" and "Central Station Track 2" give "Central Station"; "Main St" and "Oak Ave" give
	 * "Main". A null argument returns str1.
	 */
	public static String findCommonString(String str1,String str2) {
		String commonString="";
		
		try {
			for(int i=0;i<str1.length() && i<str2.length();i++) {
				
				String subString1=str1.substring(i, i+1);
				if(!subString1.equals(str2.substring(i, i+1))) break;
				commonString+=subString1;
			}
			if(commonString.isEmpty()) {
				commonString=str1.split(" |-")[0];
			} else {
				commonString=commonString.trim();
				if(commonString.endsWith(" Track"))
					commonString=commonString.replace(" Track", "");
				commonString=commonString.replaceAll("Track \\d+$","");
			}
		} catch (Exception exc) {
			commonString=str1;
		}
		
		
		return commonString;
	}
	/**
	 * Returns the first StopInfo with an exactly equal stopId, or null.
	 */
	public static StopInfo findStopInfo(ArrayList stopInfoList,String stopId) {
		for(Iterator it=stopInfoList.iterator();it.hasNext();) {
			StopInfo stopInfo=(StopInfo)it.next();
			if(stopInfo.stopId.equals(stopId)) return stopInfo;
		}
		return null;
	}
	/**
	 * Compares every pair of unique stop locations on the given routes. If two are closer than the
	 * threshold (50 when the argument is null or 0, in GPSDistance units) and have different
	 * names, both original names map to a shared name. A merged name that already belongs to a
	 * location is skipped. For example, "Central Station" and "Central Station East" merge to
	 * "Central Station", which exists, so nothing is added. Later pairs overwrite earlier ones,
	 * and any exception returns an empty map.
	 */
	public static HashMap getSameStopNameMapping(ArrayList routeId,Integer maxGPSDifferent) {
		HashMap hashMap=new HashMap();
		try {
			ArrayList stopLocationList = getStopLocationByRouteId(routeId);
			Integer nMaxGPSDistance=maxGPSDifferent;
			for(int i=0;i<stopLocationList.size();i++) {
				StopLocation stopLocation1=(StopLocation)stopLocationList.get(i);
				for(int j=i+1;j<stopLocationList.size();j++) {
					StopLocation stopLocation2=(StopLocation)stopLocationList.get(j);
					
					double d=GPSDistance.GetDistance(stopLocation1.lat,stopLocation1.lon, stopLocation2.lat,stopLocation2.lon);
					
					String nameSrcTmp1=stopLocation1.nameSrc;
					String nameSrcTmp2=stopLocation2.nameSrc;
					// For tmr locations only the second space-separated word of each name is
					// compared; a name without a space throws and empties the whole result.
					if(stopLocation1.locationId.startsWith("tmr")) {
						nameSrcTmp1=nameSrcTmp1.split(" ")[1];
						nameSrcTmp2=nameSrcTmp2.split(" ")[1];
					}
					if(nMaxGPSDistance==null || nMaxGPSDistance==0) nMaxGPSDistance=50;
					if((d<nMaxGPSDistance) && !nameSrcTmp1.equals(nameSrcTmp2))
					{
						String mergeName=findCommonString(nameSrcTmp1,nameSrcTmp2);
						// For cta locations the merged name is the first word of the first name,
						// split on space or '-', instead of the common prefix.
						if(stopLocation1.locationId.startsWith("cta")) 
							mergeName=nameSrcTmp1.split(" |-")[0];
						boolean bExistBefore=false;
						if(checkExistName(stopLocationList, mergeName)) {
							bExistBefore=true;
						}
						if(!bExistBefore) {
							hashMap.put(stopLocation1.nameSrc,mergeName);
							hashMap.put(stopLocation2.nameSrc,mergeName);
						}
					}
				}
			}
			
			return hashMap;
		} catch (Exception exc) {
			hashMap=new HashMap();
		}
		return hashMap;
	}
	/**
	 * True when the id's first three characters match an entry; null or short ids give false
	 * through the catch.
	 */
	public static boolean isCTAGroupCity(String routeId) {
		boolean bGroupCity=false;
		try {
			String cityCode=routeId.substring(0,3);
			for(int i=0;i< CTAGroupCity.length;i++) {
				if(cityCode.equals(CTAGroupCity[i])) {
					return true;
				}
			}
				
		} catch (Exception exc) {
		}
		return bGroupCity;
	}
	public static boolean isNYCGroupCity(String routeId) {
		boolean bGroupCity=false;
		try {
			String cityCode=routeId.substring(0,3);
			for(int i=0;i< NYCGroupCity.length;i++) {
				if(cityCode.equals(NYCGroupCity[i])) {
					return true;
				}
			}
				
		} catch (Exception exc) {
		}
		return bGroupCity;
	}


	public static boolean isLOSGroupCity(String routeId) {
		boolean bGroupCity=false;
		try {
			String cityCode=routeId.substring(0,3);
			for(int i=0;i< LOSGroupCity.length;i++) {
				if(cityCode.equals(LOSGroupCity[i])) {
					return true;
				}
			}
				
		} catch (Exception exc) {
		}
		return bGroupCity;
	}


	public static boolean isOCTGroupCity(String routeId) {
		boolean bGroupCity=false;
		try {
			String cityCode=routeId.substring(0,3);
			for(int i=0;i< OCTGroupCity.length;i++) {
				if(cityCode.equals(OCTGroupCity[i])) {
					return true;
				}
			}
				
		} catch (Exception exc) {
		}
		return bGroupCity;
	}
	/**
	 * Uses the part before the first '&', so plain route ids and per-stop queue keys both work.
	 * Excluded routes, and hk routes that HongKongBusRealtimeHelper does not support, give false
	 * before the HKGroupCity list is checked.
	 */
	public static boolean isHKGroupCity(String routeId) {
		try {
			String queueRouteId=routeId.split("&")[0];
			if(HongKongBusRealtimeHelper.isExcludedRoute(queueRouteId)) return false;
			if(queueRouteId.startsWith("hk") && !HongKongBusRealtimeHelper.isSupportedRoute(queueRouteId)) return false;
			String cityCode=queueRouteId.substring(0,3);
			for(int i=0;i< HKGroupCity.length;i++) {
				if(cityCode.equals(HKGroupCity[i])) {
					return true;
				}
			}
			return false;
		} catch (Exception exc) {
		}
		return false;
	}
	/**
	 * Cities whose queue keys are per stop (downloadQueueId) rather than per route;
	 * addRouteIdToQueue uses this to choose the key form.
	 */
	public static boolean isEstimateTimeByStopIdCity(String stopId) {
		return (stopId.startsWith("hk")
				|| stopId.startsWith("bar")
				|| stopId.startsWith("bru")
				|| stopId.startsWith("ire")	
				|| stopId.startsWith("sin")	
				|| isNYCGroupCity(stopId)
				|| isCTAGroupCity(stopId)
				|| isOCTGroupCity(stopId)
				|| stopId.startsWith("cra")	
				|| stopId.startsWith("lot")	
				|| stopId.startsWith("ptl")
		);
	}
	
	/**
	 * Queues the stops without the near-stop or favourite-stop markers.
	 */
	public void addRouteIdToQueue(ArrayList stopInfoList) {
		addRouteIdToQueue(stopInfoList,0);
	}

	/**
	 * Bit 0 of parm marks near stops and bit 1 favourite stops, as composeNearbyStopFavoriteStop
	 * builds it. The first loop drops old direction sets for every route in the batch, so the
	 * second loop records only this batch's directions. For example, two stops on tpe1 with parm 3
	 * give "FAVORITESTOP@NEARSTOP@tpe1&s1&0@tpe1&s2&1".
	 */
	public void addRouteIdToQueue(ArrayList stopInfoList,int parm) {
		if(stopInfoList==null || stopInfoList.isEmpty()) return;
		HashSet helpSet=new HashSet();
		boolean bNearStop=false;
		boolean bFavoriteStop=false;
		if((parm&1)!=0) bNearStop=true;
		if((parm&2)!=0) bFavoriteStop=true;
		ReadBusInfoDB.log("addRouteIdToQueue: bNearStop:"+bNearStop+",bFavoriteStop: "+bFavoriteStop);
		sameBatchStopList.clear();
		StopInfo stopInfo;
		for(Iterator it = stopInfoList.iterator(); it.hasNext();) {
			stopInfo=(StopInfo)it.next();
			removeDownloadDirection(stopInfo.routeId);
		}

		for(Iterator it = stopInfoList.iterator(); it.hasNext();) {
			stopInfo=(StopInfo)it.next();
			helpSet.add(isEstimateTimeByStopIdCity(stopInfo.routeId)?downloadQueueId(stopInfo):stopInfo.routeId);
			addDownloadDirection(stopInfo.routeId,stopInfo.goBack);
			String tmpString=(String)sameBatchStopList.get(stopInfo.routeId);
			String extraInfoStr=stopInfo.routeId+"&"+stopInfo.stopId+"&"+stopInfo.goBack;
			if(tmpString==null) {
				// The markers go only in front of a route's first entry, so they appear once per
				// route string.
				if(bNearStop) extraInfoStr="NEARSTOP@"+extraInfoStr;
				if(bFavoriteStop) extraInfoStr="FAVORITESTOP@"+extraInfoStr;
			} else
				extraInfoStr=tmpString+"@"+extraInfoStr;
			sameBatchStopList.put(stopInfo.routeId,extraInfoStr);
		}
		addRouteIdToQueue(helpSet);
		
	}
	/**
	 * Under syncKey, sets the single-route flags on HttpRequestClient and RemoteFetcher to
	 * opposite values depending on batch size. New keys are added with status 0, and every key is
	 * unpaused. The schedule thread is restarted if it has ended, and a RouteQueueThread is
	 * started for this batch.
	 */
	public void addRouteIdToQueue(HashSet routeIdSet ) {
		
		if(routeIdSet==null || routeIdSet.isEmpty()) return;
		synchronized(syncKey) {
			if(routeIdSet.size()==1) {
				HttpRequestClient.singleRoute=true;
				RemoteFetcher.singleRoute=false;
			} else {
				HttpRequestClient.singleRoute=false;
				RemoteFetcher.singleRoute=true;
			}
			for(Iterator it=routeIdSet.iterator();it.hasNext();) {
				String routeId=(String)it.next();
				// Keys already present keep their status, so a key left at 1 by an earlier round
				// stays 1 when queued again.
				Integer nNumber=(Integer)downloadQueue.get(routeId);
				if(nNumber==null) {
					nNumber=new Integer(0);
					downloadQueue.put(routeId, nNumber);
				}
				pauseQueue.put(routeId, false);
			}

		}
		
		try {
			
			// Restarting needs a city code from an earlier scheduleDownloadArrivalInfo call;
			// errors during restart are ignored and the queue thread is still started.
			if(!mDownloadCityCode.isEmpty() && bDownloadThreadTerminated) {
				scheduleDownloadArrivalInfo(mDownloadCityCode,downloadFile,mDownloadInterval);
				ReadBusInfoDB.log("Restart download thread");
			}
		} catch (Exception exc) {
		}
		
		new RouteQueueThread(this,routeIdSet,downloadFile+".imd").start();
		

	}
	/**
	 * Empties only downloadQueue; pause flags and direction sets remain.
	 */
	public void clearDownloadQueue() {
		synchronized(syncKey) {
			downloadQueue.clear();
		}
	}
	
	public void removeDownloadDirection(String routeId) {
		try {
			synchronized(syncDirKey) {
			downloadDirectionSet.remove(routeId);
			}
		} catch (Exception exc) {
		}
	}
	/**
	 * Chooses between the per-stop key and the plain route id using its own prefix list, which is
	 * not the same as isEstimateTimeByStopIdCity (that list also covers sin and ptl).
	 */
	public void removeFromRouteIdDownloadQueue(StopInfo stopInfo) {
		synchronized(syncKey) {
			downloadQueue.remove(stopInfo.routeId.startsWith("hk") || stopInfo.routeId.startsWith("bar")
								|| stopInfo.routeId.startsWith("bru") || stopInfo.routeId.startsWith("ire")
								|| isNYCGroupCity(stopInfo.routeId) || isCTAGroupCity(stopInfo.routeId)
								|| isOCTGroupCity(stopInfo.routeId)
								|| stopInfo.routeId.startsWith("cra")		
								|| stopInfo.routeId.startsWith("lot")
								?downloadQueueId(stopInfo):stopInfo.routeId);
		}
	}
	
	
	/**
	 * Expects "<code><locationId>_<n>", for example "abc777_1", which gives location "777" and
	 * DirectionID 2. StopCode2 is used instead of StopID when londonLaptIdStopId maps the location
	 * to itself. It returns the parsed list, or null on a bad format, a failed download or any
	 * exception.
	 */
	public ArrayList downloadLondonStopArrivalTime(String laptId,String outputFile) {
		try {
			String[] laptIdArray = laptId.split("_");
			if(laptIdArray.length==2) {
				laptIdArray[0].substring(0,3);
				String locationId = laptIdArray[0].substring(3);
				String laptId2 = (String)ReadBusInfoDB.londonLaptIdStopId.get(locationId);
				String urlStr = "StopID="+locationId;
				if(laptId2!=null && laptId2.equals(locationId)) urlStr = "StopCode2="+locationId;
				String directionId= (Integer.parseInt(laptIdArray[1])+1)+"";
				urlStr = CsvLineParser.baseUrl
									+ "?" + urlStr
									+ "&DirectionID=" + directionId
									+ "&VisitNumber=1"
									+ "&ReturnList=LineID,EstimatedTime,StopID,DirectionId,"
					+"RegistrationNumber,StopPointIndicator,DestinationName";
				String fileContent = downloadWithDefaultTimeout(urlStr, outputFile);
				if(fileContent!=null) {
					CsvLineParser newCsvLineParser = new CsvLineParser();
					return newCsvLineParser.parseStopTimes(laptId,fileContent);
				}
			}
		} catch (Exception exc) {
		}
		return null;
	}
	/**
	 * Recognises "int" and the county codes, including kee; ids shorter than three characters give
	 * false.
	 */
	public static boolean isInterCity(String routeId) {
		try {
			String cityCode=routeId.substring(0,3);
			return (cityCode.equals("int") || cityCode.equals("tai")
						|| cityCode.equals("hua") || cityCode.equals("yil") 
						|| cityCode.equals("nan") || cityCode.equals("chc") 
						|| cityCode.equals("cyc") || cityCode.equals("cyi") 
						|| cityCode.equals("yun")
						|| cityCode.equals("mia") || cityCode.equals("hsn") 
						|| cityCode.equals("kee") || cityCode.equals("hsc")
						|| cityCode.equals("pin")
					);
		} catch (Exception exc) {
		}
		
		return false;
		
	}
	
	/**
	 * When regrouping is enabled, marks every '@'-separated id complete so this round skips them,
	 * and returns true; otherwise it returns false and the caller downloads as usual.
	 */
	public boolean isRegroupWhenOverTime(String routeId) {
		try {
			if(bReGroupWhenOverTime) {
				String cityCode=routeId.substring(0,3);
				String routeIdArray[]=routeId.split("@");
				for(int i=0;i<routeIdArray.length;i++) {
					setDownloadStatus(routeIdArray[i]);
				}
				String printStr=cityCode+":ReGroup and wait for next schedule time";
				ReadBusInfoDB.log(printStr);
				if(DEBUG) System.out.println(printStr);
				return true;
			}
		} catch (Exception exc) {
		}
		return false;
	}
	/**
	 * Returns -1 for codes with no selector, unlike getSourceType, which falls back to
	 * downloadSourceType.
	 */
	public static int getDownloadSourceTypeByCityCode(String cityCode) {
		if(cityCode.equals("tai") || cityCode.equals("hua") || cityCode.equals("yil") || cityCode.equals("nan") || cityCode.equals("chc")
				|| cityCode.equals("cyc") || cityCode.equals("cyi") || cityCode.equals("yun")|| cityCode.equals("mia") || cityCode.equals("hsn")
				|| cityCode.equals("hsc")
				|| cityCode.equals("pin")
				|| cityCode.equals("int")) {
			return downloadSourceType;
		}
		if(cityCode.equals("tao")) return downloadSourceTypeTao;
		if(cityCode.equals("ksn")) return downloadSourceTypeKs;
		if(cityCode.equals("tch")) return downloadSourceTypeTch;
		if(cityCode.equals("kee")) return downloadSourceTypeKee;
		if(cityCode.equals("tpe")) return downloadSourceTypeTpe;
		if(cityCode.equals("ntp")) return downloadSourceTypeNtp;
		if(cityCode.equals("tan")) return downloadSourceTypeTan;
		if(cityCode.equals("kin")) return downloadSourceTypeKin;
		if(cityCode.equals("pen")) return downloadSourceTypePen;
		if(cityCode.equals("len")) return downloadSourceTypeLen;
		return -1;
	}
	/**
	 * If the city's request count has reached its limit, switches its source to the configured
	 * alternative and returns whether regrouping marked the ids complete. A missing alternative
	 * gives -1, so later rounds for that city mark ids complete without fetching. For example,
	 * "tao6:5:2" moves tao from 6 to 2 once 5 requests are counted under "tao6".
	 */
	public boolean resetDownloadSourceTypeAndRegroupWhenOverMaxTime(String routeId) {
		try {
			String cityCode=routeId.substring(0,3);
			int nCurrentSource=getDownloadSourceTypeByCityCode(cityCode);
			if(isOverMaxDownloadTime(cityCode,nCurrentSource)) {
				int maxDownloadTimeAlternativeNew=DownloadEstimateTime.getMaxDownloadTimeAlternative(cityCode,nCurrentSource);
				setDownloadSourceTypeByCityCode(cityCode,maxDownloadTimeAlternativeNew);
				return isRegroupWhenOverTime(routeId);
			}
		} catch (Exception exc) {
		}
		return false;
	}
	/**
	 * Marks each id complete; ids not in the queue are left out.
	 */
	public void setDownloadStatusComplete(String routeIdArray[]) {
		try {
			for(int i=0;i<routeIdArray.length;i++) {
				setDownloadStatus(routeIdArray[i]);
			}
		} catch (Exception exc) {
		}
		return;
	}
	/**
	 * Only changes keys already queued; an absent key, such as a whole '@'-joined batch string, is
	 * not added.
	 */
	public void setDownloadStatus(String routeId) {
		synchronized(syncKey) {
			if(downloadQueue.get(routeId)!=null) {
				downloadQueue.put(routeId, 1);
			}
		}
	}
	/**
	 * When false, motcBackup goes straight to HttpRequestClient.fetchMotcFallback instead of
	 * RemoteFetcher.
	 */
	public static boolean bServerCfgOk=true;
	public static boolean bReGroupWhenOverTime=true;
	
	public static boolean bAdjustEstimateTimeForDuplicateStopId=true;
	public static boolean bUseMOTCEstimates=false;

	/**
	 * Keyed by city code plus source number (for example "tao6"): the first map holds the request
	 * limit and the second the source number to switch to.
	 */
	public static HashMap maxDownloadTimeMap=new HashMap();
	public static HashMap maxDownloadTimeAlternative=new HashMap();
	
	/**
	 * Parses a comma list of "key:limit:alternative" and replaces both maps. Entries without
	 * exactly three parts are skipped. If only the limit is numeric, it is stored without an
	 * alternative. "tao6:5:2" stores tao6=5 and tao6=2; "motc2:2:-1" sets the shared entry used
	 * for MOTC-style types.
	 */
	public static void setMaxDownloadTimeMap(String data) {
		try {
			maxDownloadTimeMap=new HashMap();
			maxDownloadTimeAlternative=new HashMap();
			String []maxDownloadStrArray=data.split(",");
			for(int i=0;i<maxDownloadStrArray.length;i++) {
				String []maxDownloadValue=maxDownloadStrArray[i].split(":");
				if(maxDownloadValue.length!=3) continue;
				try {
					int nMaxUpdateTime=Integer.parseInt(maxDownloadValue[1]);
					maxDownloadTimeMap.put(maxDownloadValue[0],nMaxUpdateTime);
					nMaxUpdateTime=Integer.parseInt(maxDownloadValue[2]);
					maxDownloadTimeAlternative.put(maxDownloadValue[0], nMaxUpdateTime);
				} catch (Exception exc) {}
			}

		} catch (Exception exc) {}
		
	}
	
	/**
	 * For the county codes and kee with a type other than 0 or 2, the key uses "int", so hua with
	 * type 3 reads "int3". For types 0 and 2 of the listed Taiwan codes, a missing key falls back
	 * to "motc"+type. The result is -1 when nothing matches.
	 */
	public static int getMaxDownloadTimeAlternative(String cityCode,int nDownloadType) {
		try {
			if (nDownloadType!=2 && nDownloadType!=0
								&& (cityCode.equals("tai") || cityCode.equals("hua") || cityCode.equals("yil")
										|| cityCode.equals("nan") || cityCode.equals("chc")
										|| cityCode.equals("cyc") || cityCode.equals("cyi")
										|| cityCode.equals("yun")
										|| cityCode.equals("mia") || cityCode.equals("hsn") || cityCode.equals("hsc")
										|| cityCode.equals("pin") || cityCode.equals("kee")))
				    cityCode="int";
			Integer nUpdateTime=(Integer)maxDownloadTimeAlternative.get(cityCode+nDownloadType);
			if(nUpdateTime==null && (nDownloadType==0 || nDownloadType==2)) {
				if(cityCode.equals("tpe") || cityCode.equals("ntp")
					|| cityCode.equals("tao") || cityCode.equals("tch") || cityCode.equals("tan") || cityCode.equals("ksn")
					|| cityCode.equals("len") || cityCode.equals("pen")
					|| cityCode.equals("kin") || cityCode.equals("int") || cityCode.equals("tai") || cityCode.equals("hua")
					|| cityCode.equals("yil") || cityCode.equals("nan") || cityCode.equals("chc") || cityCode.equals("cyc")
					|| cityCode.equals("cyi") || cityCode.equals("yun") || cityCode.equals("mia") || cityCode.equals("hsn")
					|| cityCode.equals("hsc")
					|| cityCode.equals("pin")
					|| cityCode.equals("kee")) {
					Integer listTmp=(Integer)maxDownloadTimeAlternative.get("motc"+nDownloadType);
					if(listTmp!=null) nUpdateTime=listTmp;
				}
			}

			if(nUpdateTime!=null) 
				return nUpdateTime.intValue();
		} catch (Exception exc) {
		}
		return -1;
	}
	/**
	 * Returns false when the city is listed in noMotcBackupCities. Otherwise, if server config is
	 * fine and no cityCode+"host" entry exists, it logs "fail2motc" and uses RemoteFetcher. In
	 * every other case it logs "fail2host" and uses HttpRequestClient.fetchMotcFallback. With the
	 * list in main, "tao" disables backup for tao, while "keehost" sends kee to the fallback
	 * client.
	 */
	public boolean motcBackup(String cityCode,String routeId,int nDownloadSource) {
		try {
			if(noMotcBackupCities.contains(cityCode)) return false;
			if(bServerCfgOk &&  !noMotcBackupCities.contains(cityCode+"host")) {
				ApiConfig.logFailure(cityCode+nDownloadSource+":fail2motc");
				RemoteFetcher remoteFetcher2=new RemoteFetcher();
				remoteFetcher2.debug=DEBUG;
				if(!remoteFetcher2.fetchRemote(routeId,"",downloadQueue,syncKey,1)) return false;
				return true;
			}
			ApiConfig.logFailure(cityCode+nDownloadSource+":fail2host");
			HttpRequestClient httpRequestClient3=new HttpRequestClient();
			HttpRequestClient.debugMode=DEBUG;
			if(!httpRequestClient3.fetchMotcFallback(routeId,downloadQueue,syncKey,false,sameBatchStopList)) return false;
			return true;
		} catch (Exception exc) {
		}
		return false;
	}
	/**
	 * Always false while bCheckMaxDownloadTime is off. The request count is read under the
	 * normalised key (city or "int" plus type), while the limit may come from "motc"+type. For
	 * example, with "motc2:2:-1" and tpe on type 2, two requests counted under "tpe2" reach the
	 * limit (>=).
	 */
	public static boolean isOverMaxDownloadTime(String cityCode,int nDownloadType) {
		try {
			if(!bCheckMaxDownloadTime) return false;
			if (nDownloadType!=2 && nDownloadType!=0
					&& (cityCode.equals("tai") || cityCode.equals("hua") || cityCode.equals("yil")
							|| cityCode.equals("nan") || cityCode.equals("chc")
							|| cityCode.equals("cyc") || cityCode.equals("cyi")
							|| cityCode.equals("yun")
							|| cityCode.equals("mia") || cityCode.equals("hsn") || cityCode.equals("hsc")
							|| cityCode.equals("pin") || cityCode.equals("kee")))
			    cityCode="int";
			String countKey=cityCode+nDownloadType;
			Integer nUpdateTime=(Integer)maxDownloadTimeMap.get(countKey);
			if(nUpdateTime==null && (nDownloadType==0 || nDownloadType==2)) {
				if(cityCode.equals("tpe") || cityCode.equals("ntp")
					|| cityCode.equals("tao") || cityCode.equals("tch") || cityCode.equals("tan") || cityCode.equals("ksn")
					|| cityCode.equals("len") || cityCode.equals("pen")
					|| cityCode.equals("kin") || cityCode.equals("int") || cityCode.equals("tai") || cityCode.equals("hua")
					|| cityCode.equals("yil") || cityCode.equals("nan") || cityCode.equals("chc") || cityCode.equals("cyc")
					|| cityCode.equals("cyi") || cityCode.equals("yun") || cityCode.equals("mia") || cityCode.equals("hsn")
					|| cityCode.equals("hsc")
					|| cityCode.equals("pin")
					|| cityCode.equals("kee")) {
					Integer listTmp=(Integer)maxDownloadTimeMap.get("motc"+nDownloadType);
					if(listTmp!=null) nUpdateTime=listTmp;
				}
			}
			if(nUpdateTime==null) return false;
			Integer nDownloadCount=ApiConfig.getRequestCount(countKey);
			if(nDownloadCount.intValue()>=nUpdateTime.intValue()) {
				ReadBusInfoDB.log("apiRequestCount exceed: "+cityCode+nDownloadType+":"+nDownloadCount+">"+nUpdateTime);
				return true;
			}
		} catch (Exception exc) {
		}
		
		return false;
	}
	/**
	 * Unknown codes get the shared downloadSourceType; any exception gives -1.
	 */
	public static int getSourceType(String cityCode) {
		try {
			if(cityCode.equals("tao")) return downloadSourceTypeTao;
			if(cityCode.equals("tch")) return downloadSourceTypeTch;
			if(cityCode.equals("ksn")) return downloadSourceTypeKs;
			if(cityCode.equals("tpe")) return downloadSourceTypeTpe;
			if(cityCode.equals("ntp")) return downloadSourceTypeNtp;
			if(cityCode.equals("kee")) return downloadSourceTypeKee;
			if(cityCode.equals("tan")) return downloadSourceTypeTan;
			if(cityCode.equals("kin")) return downloadSourceTypeKin;
			if(cityCode.equals("pen")) return downloadSourceTypePen;
			if(cityCode.equals("len")) return downloadSourceTypeLen;
			return downloadSourceType;
		} catch (Exception exc) {
			return -1;
		}
		
	}

	/**
	 * Default interval, overwritten by every scheduleDownloadArrivalInfo call and shared by all
	 * instances.
	 */
	public static int mDownloadInterval=60;
	/**
	 * The county codes and "int" set the shared selector; other listed codes set their own, and
	 * unknown codes change nothing.
	 */
	public static void setDownloadSourceTypeByCityCode(String cityCode,int nType) {
		
		if(cityCode.equals("tai") || cityCode.equals("hua") || cityCode.equals("yil") || cityCode.equals("nan") || cityCode.equals("chc")
				|| cityCode.equals("cyc") || cityCode.equals("cyi") || cityCode.equals("yun") || cityCode.equals("mia") || cityCode.equals("hsn")
				|| cityCode.equals("hsc")
				|| cityCode.equals("pin")
				|| cityCode.equals("int")) {
			downloadSourceType=nType;
			return;
		}
		
		if(cityCode.equals("tao")) downloadSourceTypeTao=nType;
		else if(cityCode.equals("ksn")) downloadSourceTypeKs=nType;
		else if(cityCode.equals("tch")) downloadSourceTypeTch=nType;
		else if(cityCode.equals("kee")) downloadSourceTypeKee=nType;
		else if(cityCode.equals("tpe")) downloadSourceTypeTpe=nType;
		else if(cityCode.equals("ntp")) downloadSourceTypeNtp=nType;
		else if(cityCode.equals("tan")) downloadSourceTypeTan=nType;
		else if(cityCode.equals("kin")) downloadSourceTypeKin=nType;
		else if(cityCode.equals("pen")) downloadSourceTypePen=nType;
		else if(cityCode.equals("len")) downloadSourceTypeLen=nType;
	}

	/**
	 * Callers pass either a three-letter code or a full id; the check is done by
	 * ArrivalCalculator.isGtfsCity.
	 */
	public static boolean isSupportedGFTSCity(String cityCode) {
		return ArrivalCalculator.isGtfsCity(cityCode);
	}
	
	public static boolean isSupportedGFTSScheduleCity(String cityCode) {
		return ArrivalCalculator.isGtfsScheduleCity(cityCode);
	}
	
	public void resetGTFSURL() {
		if (gtfsUpdater!=null) gtfsUpdater.resetUrl();
	}
	/**
	 * Requests exit, stops the GTFS updater, and polls every 100 ms for up to about 2 seconds for
	 * the loop to report it has ended. It logs the same message whether or not that happened.
	 */
	public void terminateScheduledDownloadThread() {
		
		try {
			exitFlag=true;
			if (gtfsUpdater!=null) gtfsUpdater.stopUpdater(); 
			int nTryTime=0;
			
			while(!bDownloadThreadTerminated) {
				Thread.sleep(100);
				nTryTime+=100;
				if(nTryTime<2000) continue;
				break;
			}

			ReadBusInfoDB.log("DownloadEstimateTime:bDownloadThreadTerminated is set");
		} catch (Exception exc) {
		}
	}
	
	/**
	 * Off by default, so isOverMaxDownloadTime reports false until a caller enables it.
	 */
	public static boolean bCheckMaxDownloadTime=false;
	public static void setRegroupWhenOverMaxTime(boolean bReGroup) {
		bReGroupWhenOverTime=bReGroup;
	}
	public static void setHostServerUseTimeStamp(boolean bUseTimeStamp) {
		BusDataSettings.useTimestamp=bUseTimeStamp;
	}
	public static boolean bUseMOTCFareOnly=true;
	public static String tmpDownloadFolder="tmp";
	/**
	 * Creates only the last directory level; a missing parent makes mkdir fail silently.
	 */
	public static void setTmpDownloadFolder(String folder) {
		try {
			tmpDownloadFolder = folder;
			File tmpFile=new File(tmpDownloadFolder);
			if(!tmpFile.exists())
				tmpFile.mkdir();
		} catch (Exception exc) {
		}
		
	}

	/**
	 * routeIdArray needs at least two slots. The '@' parts found as keys in londonLaptIdStopId go
	 * to slot 1 and the others to slot 0, each rejoined with '@'. "a@b@c" with only b found gives
	 * "a@c" and "b".
	 */
	public static void splitIntercityRouteId(String routeId,String []routeIdArray) {
		try {
			String []routeIdArray2=routeId.split("@");
			routeIdArray[0]="";
			routeIdArray[1]="";
			for(int i=0;i < routeIdArray2.length;i++) {
				if(ReadBusInfoDB.londonLaptIdStopId.get(routeIdArray2[i])!=null) {
					if(!routeIdArray[1].isEmpty()) routeIdArray[1]+="@";
					routeIdArray[1]+=routeIdArray2[i];
				} else {
					if(!routeIdArray[0].isEmpty()) routeIdArray[0]+="@";
					routeIdArray[0]+=routeIdArray2[i];
				}
			}
		} catch (Exception exc) {
		}
	}
	public static String getBusSchedule(String cityCode,String routeId,String goBack) {
		return ScheduleFetcher.fetchSchedule(cityCode,routeId,goBack);
	}

	/**
	 * Replaces the set before splitting, so a null input leaves it empty; entries are trimmed.
	 */
	public static void setNoUseMOTCBackupCity(String data) {
		try {
			noMotcBackupCities=new HashSet();
			String []tmpArray = data.split(",");
			for(int i=0;i<tmpArray.length;i++) {
				noMotcBackupCities.add(tmpArray[i].trim());
			}
		} catch (Exception e) {
		}
	}

	public static String getMOTCRoot() {
		return ApiConfig.getMotcRoot();
	}
	public static void setMOTCRoot(String root) {
		ApiConfig.setMotcRoot(root);
	}
	public static void setMOTCRootTraffic(String root) {
		ApiConfig.setMotcRootTraffic(root);
	}
	public static void setEnableMuteDownloadRoutes(boolean bEnable) {
		bEnableMuteDownload=bEnable;
	}
	public static void setMuteDownloadRoutes(String routes) {
		muteDownloadRoutes=routes;
	}
	public static void setSingleRetryCount(boolean bSingleRetry) {
		HttpRequestClient.singleRetry=bSingleRetry;
	}
	public static void setUseCachedArrivalTimeTW(String data) {
		HttpRequestClient.setUseCachedArrivalTimeTW(data);
	}
	public static void setUseHsn4(boolean bUse) {
		HttpRequestClient.useHsn4=bUse;
	}
	/**
	 * Expects "flag[,timeout]"; "1" enables the option and a second field, if present, sets
	 * HttpRequestClient.kee5EstimateTimeout. A non-numeric timeout keeps the flag already set.
	 */
	public static void setUseKee5(String data) {
		try {
			String[] tmpArray=data.split(",");
			HttpRequestClient.kee5UseEstimateTime=tmpArray[0].equals("1");
			ReadBusInfoDB.log("kee5UseEstimateTime: "+HttpRequestClient.kee5UseEstimateTime);
			if(tmpArray.length>1) {
				HttpRequestClient.kee5EstimateTimeout=Integer.parseInt(tmpArray[1]);
			}
		} catch (Exception exc) {
		}
	}
	public static void setUseTaoIntercity(boolean bUse) {
		HttpRequestClient.useTaoIntercity=bUse;
	}

	/**
	 * Restores the source selectors to their declared defaults, clears fetcher caches,
	 * request-limit maps and loaded databases, and resets helper settings. noMotcBackupCities,
	 * directionGroupCities and bReGroupWhenOverTime are not changed here.
	 */
	public static void resetDownloadParameter() {
		try {
			downloadSourceType=0;
			downloadSourceTypeTao=0;
			downloadSourceTypeKs=0;
			downloadSourceTypeTch=0;
			downloadSourceTypeKee=0;
			downloadSourceTypeTpe=0;
			downloadSourceTypeNtp=0;
			downloadSourceTypeTan=0;
			downloadSourceTypeKin=0;
			downloadSourceTypeTrain=1;
			downloadSourceTypeSchedule=1;
			downloadSourceTypePen=0;
			downloadSourceTypeMRT=0;
			downloadSourceTypeLen=2;
			downloadSourceTypeHtp=1;
			downloadBusPosFromMOTCTpeNtp=1;
			downloadSourceTypeEdinburgh=2;
			RouteCache.entries.clear();
			GtfsLoader.reset();
			GtfsLoader.useLocalCache=false;
			TimeoutConfig.reset();
			TimeoutConfig.retryEnabled=true;
			maxDownloadTimeMap=new HashMap();
			maxDownloadTimeAlternative=new HashMap();
			HttpRequestClient.singleRetry=true;
			HttpRequestClient.kee5EstimateTimeout=30000;
			HttpRequestClient.setCityOverrides("");
			HttpRequestClient.failedRoutes=new HashSet();
			HttpRequestClient.emptyRoutes=new HashSet();
			HttpRequestClient.skipRoutes=new HashSet();
			HttpRequestClient.retryRoutes=new HashSet();
			HttpRequestClient.pendingRoutes=new HashSet();
			HttpRequestClient.invalidStops=new HashSet();
			HttpRequestClient.invalidRoutes=new HashSet();
			HttpRequestClient.maxBatchSize=100;
			HttpRequestClient.setDepartureStatusText("");
			HttpRequestClient.routeCache=new HashMap();
			HongKongBusRealtimeHelper.timeoutMs=8000;
			HongKongBusRealtimeHelper.downloadMode=1;
			HongKongBusRealtimeHelper.retryMode=0;
			HongKongBusRealtimeHelper.cacheMode=0;
			HongKongBusRealtimeHelper.reset();
			CsvLineParser.setBaseUrl("");
			SydneyBusFetcher.setTimeouts(1000, 5000);
			bForceUseTflAPI=false;
			ArrivalCalculator.enableRealtime=true;
			bRetryEdinburghAnotherSource=true;
			RemoteFetcher.interCityCode="";
			RemoteFetcher.retryEnabled=true;
			KeyManager.setCustomKeys(null);
			GtfsLoader.setMode(1);
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
			bAdjustEstimateTimeForDuplicateStopId=true;
			BusDataSettings.forceHost=false;
			bCheckMaxDownloadTime=false;
			bUseMOTCFareOnly=true;
			bUseMOTCEstimates=false;
		} catch (Exception exc) {
		}
	}

	/**
	 * Waits with no limit for the databases to load. null lists every route. A one-element list is
	 * a case-insensitive company-name filter, and a longer list is used as given. Every stop is
	 * printed, then the same-name mapping sorted with StopNameComparator.
	 */
	public static void showRouteStop(ArrayList cityDBs,ArrayList routeIds) {
		ReadBusInfoDB.initialize(cityDBs, "Zh_tw");
		while(!ReadBusInfoDB.bInitialized) {
			try {
				Thread.sleep(100);
			} catch (Exception exc) {
			}
		}
		ArrayList routeIdList;
		if(routeIds==null) {
			routeIds=new ArrayList();
			routeIds.addAll(ReadBusInfoDB.allRouteIdList);
			routeIdList=routeIds;
		} else if(routeIds.size()==1) {
			routeIdList=new ArrayList();
			for(Iterator it=ReadBusInfoDB.allRouteIdList.iterator();it.hasNext();) {
				String routeId=(String)it.next();
				if(ReadBusInfoDB.getRouteInfo(routeId).getCompanyName().toLowerCase()
						.contains(((String)routeIds.get(0)).toLowerCase())) {
					routeIdList.add(routeId);
				}
			}
		} else {
			routeIdList=routeIds;
		}
		for(Iterator it=routeIdList.iterator();it.hasNext();) {
			String routeId=(String)it.next();
			RouteInfo routeInfo=ReadBusInfoDB.getRouteInfo(routeId);
			for(Iterator it2=ReadStopInfo.getStopInfoByRouteId(routeId).iterator();it2.hasNext();) {
				StopInfo stopInfo=(StopInfo)it2.next();
				System.out.println(routeInfo.routeId+" "+routeInfo.name+" "+stopInfo.sequenceNo+" "+stopInfo.goBack+" "+stopInfo.nameSrc());
			}
		}
		System.out.println("Possible Same Stop Name List:");
		HashMap sameStopNameMapping=getSameStopNameMapping(routeIdList,null);
		ArrayList nameList=new ArrayList();
		nameList.addAll(sameStopNameMapping.keySet());
		Collections.sort(nameList, new StopNameComparator());
		for(Iterator it=nameList.iterator();it.hasNext();) {
			String name=(String)it.next();
			System.out.println(name+" -> "+(String)sameStopNameMapping.get(name));
		}
	}

	/**
	 * Manual harness: sets request limits, backup exclusions and source selectors, loads one
	 * database, then downloads one route through the kernel. Because the queue is bypassed, the
	 * kernel finds no entry to mark. It then prints the stored estimates and the total request
	 * count before calling System.exit.
	 */
	public static void main(String[] args) {
		bCheckMaxDownloadTime=true;
		setMaxDownloadTimeMap("tao6:1:0,tch6:1:2");
		CsvLineParser.setBaseUrl(KeyManager.getUrlScheme(1)+"countdown.api.tfl.gov.uk/interfaces/ura/instant_V1");
		setNoUseMOTCBackupCity("inthost,keehost,kinhost,tao,ntp,tpe,tch,ksn,tanhost,taihost,huahost,yilhost,nanhost,chchost,cychost,cyihost,yunhost,miahost,hsnhost,hschost,pinhost,penhost");
		System.out.println(String.valueOf(2));
		System.out.println(String.valueOf(20));
		File file=new File("tmp");
		if(!file.exists()) file.mkdirs();
		ArrayList cityDB=new ArrayList();
		cityDB.add("citydb/buskeelungdb");
		ReadBusInfoDB.initialize(cityDB, "zh_tw", new ArrayList(Arrays.asList(new String[]{"ireIREL"})));
		while(true) {
			try {
				// An interrupted sleep restarts the outer loop, which waits again for loading to
				// finish.
				while(!ReadBusInfoDB.bInitialized) {
					Thread.sleep(100);
				}
			} catch (Exception exc) {
				continue;
			}
			for(Iterator it=new HashSet().iterator();it.hasNext();) {
				for(Iterator it2=ReadStopInfo.getStopInfoByRouteId((String)it.next()).iterator();it2.hasNext();) {
					StopInfo stopInfo=(StopInfo)it2.next();
					if(stopInfo.routeName()==null) {
						System.out.println(stopInfo.name()+" "+stopInfo.routeId);
					}
					if(ReadBusInfoDB.getRouteInfo(stopInfo.routeId)==null) {
						System.err.println(stopInfo.routeId);
					}
				}
			}
			String intent=ApiAiId.IntentNearestBus;
			System.out.println(intent);
			System.out.println("N StopLocation: "+ReadBusInfoDB.stopLocationNameList.size());
			bForceUseTflAPI=false;
			downloadSourceTypeHtp=8;
			bRetryEdinburghAnotherSource=false;
			downloadSourceTypeEdinburgh=0;
			FrequencyChecker.setCheckFreqRoutes("kee");
			setUseTaoIntercity(false);
			EstimateParser.testMode=true;
			RemoteFetcher.interCityCode="int";
			RemoteFetcher.setCityList("int,mia,nan,hsn,hsc,yil,hua,yun,pin,cyc,cyi,tai,chc,kee");
			BusDataSettings.setHostName("box1.example");
			BusDataSettings.setPackageName("com.example.busquery");
			BusDataSettings.debugMode=true;
			KeyManager.setApiKeys(new String[]{"YOUR_API_KEY"});
			GtfsLoader.setUseRemote(false);
			KeyManager.setKeyMode(0);
			ApiConfig.resetRequestCount();
			GtfsLoader.setRole("owner");
			ApiConfig.rotateKeys=true;
			ApiConfig.setKeyIndex("1");
			DownloadEstimateTime time=new DownloadEstimateTime();
			HongKongBusRealtimeHelper.downloadMode=1;
			HongKongBusRealtimeHelper.retryMode=0;
			HongKongBusRealtimeHelper.setCompanyRouteColors("KMB:0000aa,99ff99,555555@CTB:0000aa,99ff99,555555");
			downloadSourceTypeTao=6;
			downloadSourceTypeTch=7;
			downloadSourceTypeKs=2;
			downloadSourceTypeSchedule=1;
			downloadSourceType=3;
			downloadSourceTypeTpe=2;
			downloadSourceTypeNtp=2;
			MotcClientConfig.setUseIntCookie(true);
			downloadSourceTypeKee=5;
			downloadSourceTypeTan=5;
			downloadSourceTypeMRT=1;
			RemoteFetcher.useSecondaryHost=true;
			downloadSourceTypeKin=1;
			downloadSourceTypePen=3;
			EstimateTimeInfo.setEnableArrivalTimeOffset("1,1");
			EstimateTimeInfo.setDataTimeOffset();
			HttpRequestClient.enableEstimateCache=true;
			HttpRequestClient.singleRoute=true;
			TimeoutConfig.setConfig("1:10000");
			MotcClientConfig.setMOTCUseStreaming(false);
			MotcClientConfig.setSVInfo("kee1#203.0.113.10");
			TimeoutConfig.enabled=true;
			time.DEBUG=true;
			BusDataSettings.useHostServer=false;
			RemoteFetcher.verbose=true;
			MotcClientConfig.setMOTCAutoCountDownCity("int,kee,tch");
			for(Iterator it=ReadStopInfo.getStopInfoByRouteId("kee03590").iterator();it.hasNext();) {
				StopInfo stopInfo=(StopInfo)it.next();
				System.out.println(stopInfo.sequenceNo+" "+stopInfo.stopId+" "+stopInfo.name());
			}
			setMaxDownloadTimeMap("ntp14:1:30,ntp30:2:2,motc2:2:-1");
			TimeoutConfig.timeoutMs=5000;
			HttpRequestClient.kee5UseEstimateTime=false;
			HttpRequestClient.useHsn4=true;
			HttpRequestClient.setDepartureStatusText("\u52d5\u614b\u767c\u8eca:\u672a\u767c\u8eca");
			System.out.println(0+" ");
			// Called directly with bDateComparison true, so the result depends on the kee selector
			// set above.
			time.downloadArrivalTimeKernel("kee03590", "tmp/estimateTimelon.json", true);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			EstimateTimeInfo.printEstimateTime();
			System.out.println("MOTCAPIRequestCount: "+ApiConfig.getTotalRequestCount());
			System.exit(1);
			KeyManager.setKeyMode(0);
			int nCount=0;
			for(Iterator it=ReadBusInfoDB.allRouteIdList.iterator();it.hasNext();) {
				String routeId=(String)it.next();
				System.out.println("Processing routeId: "+routeId);
				time.removeDownloadDirection(routeId);
				time.addDownloadDirection(routeId, "1");
				System.out.println(nCount++);
				time.downloadArrivalTimeKernel(routeId, "tmp/estimateTimeNTP.json", false);
				ArrayList stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
				Util.refreshArrivalTime(stopInfoList);
				for(Iterator it2=stopInfoList.iterator();it2.hasNext();) {
					StopInfo stopInfo=(StopInfo)it2.next();
					System.out.println(stopInfo.routeId+"\t"+stopInfo.sequenceNo+"\t"+stopInfo.name()+"\t"+stopInfo.stopId
							+"\t"+stopInfo.estimateTime+"\t"+stopInfo.platform+"\t"+stopInfo.plateNum);
				}
			}
			return;
		}
	}

	/**
	 * Takes the first three routes of the loaded database, starts the schedule with interval 5 and
	 * queues them, then sleeps forever so the threads keep running.
	 */
	public static void multiThreadTest() {
		ReadBusInfoDB.enableLog=true;
		File file=new File("tmp");
		if(!file.exists()) file.mkdirs();
		int nCount=0;
		downloadSourceTypeTpe=0;
		downloadSourceTypeTch=0;
		ArrayList cityDB=new ArrayList();
		cityDB.add("citydb/bustaichungdb");
		ThreadDone=false;
		new ArrayList();
		ReadBusInfoDB.initialize(cityDB, "Zh_tw");
		DownloadEstimateTime time=new DownloadEstimateTime();
		time.DEBUG=true;
		HashSet routeIdSet=new HashSet();
		for(Iterator it=ReadBusInfoDB.allRouteIdList.iterator();it.hasNext();) {
			routeIdSet.add(it.next());
			if(++nCount>=3) break;
		}
		time.scheduleDownloadArrivalInfo("tch", "tmp", 5);
		time.addRouteIdToQueue(routeIdSet);
		while(true) {
			try {
				while(true) {
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads several databases, configures the HttpRequestClient host table and overrides, and
	 * queues three fixed stops with parm 3, which sets both the near-stop and favourite-stop
	 * markers. It returns once ThreadDone is seen, which only the DEBUG path of downloadInParallel
	 * sets.
	 */
	public static void multiThreadTest2() {
		ReadBusInfoDB.enableLog=true;
		BusDataSettings.setHostName("box2.example");
		BusDataSettings.setPackageName("com.example.busquery");
		File file=new File("tmp");
		if(!file.exists()) file.mkdirs();
		setUseTaoIntercity(true);
		downloadSourceTypeTch=7;
		downloadSourceTypeTao=6;
		downloadSourceTypeKs=1;
		downloadSourceType=3;
		downloadSourceTypeKee=5;
		downloadSourceTypeTan=5;
		downloadSourceTypeTpe=14;
		downloadSourceTypeNtp=14;
		downloadSourceTypeKin=1;
		ArrayList cityDB=new ArrayList();
		cityDB.add("citydb/busnewtpedb");
		cityDB.add("citydb/busdb");
		cityDB.add("citydb/busksdb");
		cityDB.add("citydb/busintercity");
		cityDB.add("citydb/bustaoyuandb");
		cityDB.add("citydb/bustaichungdb");
		cityDB.add("citydb/buskeelungdb");
		cityDB.add("citydb/bustainan");
		cityDB.add("citydb/buskinmeng");
		cityDB.add("citydb/bushsinchu");
		cityDB.add("citydb/bushsinchucounty");
		cityDB.add("citydb/buschicago");
		cityDB.add("citydb/mrtchicago");
		ThreadDone=false;
		ReadBusInfoDB.initialize(cityDB, "Zh_tw");
		while(!ReadBusInfoDB.bInitialized) {
			try {
				Thread.sleep(100);
			} catch (Exception exc) {
			}
		}
		DownloadEstimateTime time=new DownloadEstimateTime();
		time.DEBUG=true;
		HttpRequestClient.debugMode=true;
		HttpRequestClient.setHostCities("tch,ksn,tao,tch1,ksn1,tao1,inthost=3,hsnhost=3,hschost=3,yilhost=5,yunhost=5,chchost=5,cyihost=5,cychost=5,nanhost=5,miahost=5,huahost=5,taihost=5,pinhost=5,penhost=5,tpe,ntp,tan=5,kin,kee=3");
		HttpRequestClient.setCityOverrides("int=7");
		HttpRequestClient.kee5UseEstimateTime=true;
		HttpRequestClient.useHsn4=true;
		ArrayList stopInfoList=new ArrayList();
		stopInfoList.add(findStopInfo(ReadStopInfo.getStopInfoByRouteId("tan10161"), "tan10160_0"));
		stopInfoList.add(findStopInfo(ReadStopInfo.getStopInfoByRouteId("tan10162"), "tan9009_0"));
		stopInfoList.add(findStopInfo(ReadStopInfo.getStopInfoByRouteId("tan10163"), "tan10286_0"));
		ReadBusInfoDB.enableLog=true;
		setMaxDownloadTimeMap("kee3:20:2,int3:20:2,samebatchtch0:2:0,tao6:5:2,tch6:5:2,motc2:2:-1");
		time.scheduleDownloadArrivalInfo("kee", "tmp", 5);
		time.addRouteIdToQueue(stopInfoList, 3);
		while(true) {
			boolean bDone;
			try {
				Thread.sleep(3000);
				bDone=ThreadDone;
			} catch (InterruptedException e) {
				continue;
			}
			if(bDone) {
				EstimateTimeInfo.printEstimateTime();
				System.out.println("MOTCAPIRequestCount: "+ApiConfig.getTotalRequestCount());
				return;
			}
		}
	}

	/**
	 * Loads a fixed set of databases, waits for them, and prints the stops of one fixed route id.
	 */
	public static void test() {
		ArrayList cityDB=new ArrayList();
		cityDB.add("citydb/bustaoyuandb");
		cityDB.add("citydb/interbustaoyuandb");
		cityDB.add("citydb/mrttaipei");
		cityDB.add("citydb/mrttaoyuan");
		cityDB.add("citydb/mrtkaohsung");
		cityDB.add("citydb/bustaoyuanintercity");
		ReadBusInfoDB.initialize(cityDB, "Zh_tw", null);
		while(!ReadBusInfoDB.bInitialized) {
			try {
				Thread.sleep(10);
			} catch (Exception exc) {
			}
		}
		ArrayList stopInfoList=ReadStopInfo.getStopInfoByRouteId("ntp17541");
		for(Iterator it=stopInfoList.iterator();it.hasNext();) {
			StopInfo stopInfo=(StopInfo)it.next();
			System.out.println(stopInfo.sequenceNo+" "+stopInfo.name()+" "+stopInfo.stopId);
		}
		System.out.println(stopInfoList);
	}

	/**
	 * Collects the stops with a given name that sit at one fixed location id and queues them, then
	 * waits for ThreadDone.
	 */
	public static void testAddtoQueue() {
		ReadBusInfoDB.enableLog=true;
		File file=new File("tmp");
		if(!file.exists()) file.mkdirs();
		ArrayList cityDB=new ArrayList();
		cityDB.add("citydb/busedinburgh");
		ThreadDone=false;
		ReadBusInfoDB.initialize(cityDB, "Zh_tw");
		DownloadEstimateTime time=new DownloadEstimateTime();
		time.DEBUG=true;
		new HashSet();
		ArrayList stopInfoByStopName=Util.getStopInfoByStopName("Drum Brae Drive");
		ArrayList stopInfoList=new ArrayList();
		for(Iterator it=stopInfoByStopName.iterator();it.hasNext();) {
			StopInfo stopInfo=(StopInfo)it.next();
			if(stopInfo.stopLocationId.equals("edb36237626")) {
				stopInfoList.add(stopInfo);
			}
		}
		time.addRouteIdToQueue(stopInfoList);
		while(true) {
			boolean bDone;
			try {
				Thread.sleep(1000);
				bDone=ThreadDone;
			} catch (InterruptedException e) {
				e.printStackTrace();
				continue;
			}
			if(bDone) return;
		}
	}

	/**
	 * Repeats the same estimate request once per configured key count, each time with the 3000
	 * default timeout. A missing body, or a JSON array with fewer than two elements, counts as an
	 * error.
	 */
	public static void testDownload() {
		int nKey=0;
		ApiConfig.useProxy=false;
		String urlStr=ApiConfig.getMotcRoot()
				+"/Bus/EstimatedTimeOfArrival/City/Taoyuan?$top=30&$format=JSON&$select=RouteID,SubRouteID,StopID,Direction,EstimateTime,StopStatus,UpdateTime,PlateNumb,StopSequence";
		DownloadEstimateTime time=new DownloadEstimateTime();
		time.DEBUG=true;
		ApiConfig.rotateKeys=true;
		int nError=0;
		for(;nKey<ApiConfig.getKeyCount();nKey++) {
			long startTime=System.currentTimeMillis();
			String str=time.downloadWithDefaultTimeout(urlStr, "tmp");
			System.out.println(str);
			long completeTime=System.currentTimeMillis();
			System.out.println("Taking time: "+(completeTime-startTime));
			if(str!=null && !str.isEmpty()) {
				if(new JSONArray(str).length()>=2) continue;
				System.err.println("Err JSON str");
			}
			nError++;
		}
		System.out.println("TotalKey: "+ApiConfig.getKeyCount()+" NError : "+nError);
	}

	/**
	 * Downloads every route of one database with a new instance each time, printing the queue
	 * status and stored estimates, then clears them for the route.
	 */
	public static void testEstimateTime() {
		File file=new File("tmp");
		if(!file.exists()) file.mkdirs();
		int nStops=0;
		downloadSourceTypeNtp=0;
		ArrayList cityDB=new ArrayList();
		cityDB.add("citydb/busnewtpedb");
		ArrayList invalidRoutes=new ArrayList();
		ReadBusInfoDB.initialize(cityDB, "Zh_tw");
		try {
			Thread.sleep(1000);
		} catch (Exception exc) {
		}
		for(Iterator it=ReadBusInfoDB.allRouteIdList.iterator();it.hasNext();) {
			String routeId=(String)it.next();
			RouteInfo routeInfo=ReadBusInfoDB.getRouteInfo(routeId);
			System.out.println(routeInfo.name+" "+routeId);
			ArrayList stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
			if(stopInfoList.size()==0) invalidRoutes.add(routeId);
			nStops+=stopInfoList.size();
			DownloadEstimateTime time=new DownloadEstimateTime();
			time.DEBUG=true;
			time.downloadArrivalTimeKernel(routeId, "tmp/estimateTimelon.json", true);
			System.out.println(time.getDownloadStatus(routeId));
			EstimateTimeInfo.printEstimateTime();
			EstimateTimeInfo.clear(routeId);
		}
		System.out.println("Invalid Route: "+invalidRoutes);
		System.out.println("Total Route:"+ReadBusInfoDB.allRouteIdList.size());
		System.out.println("Total Stops: "+nStops);
	}

	/**
	 * Calls isLondonNightTime and then runs the kernel directly for every loaded route.
	 */
	public static void testLondon() {
		new DownloadEstimateTime().isLondonNightTime();
		ReadBusInfoDB.initialize("citydb/buslondon", "Eb");
		for(Iterator it=ReadBusInfoDB.allRouteIdList.iterator();it.hasNext();) {
			String routeId=(String)it.next();
			new DownloadEstimateTime().downloadArrivalTimeKernel(routeId, "tmp/estimateTimeNTP.json", false);
		}
	}

	/**
	 * Queues one route's stops, waits for ThreadDone, prints the estimates, queues the same stops
	 * again and prints once more after the next wait.
	 */
	public static boolean testPortland() {
		ThreadDone=false;
		ReadBusInfoDB.initialize("citydb/busportland", "En");
		ArrayList stopInfoList=ReadStopInfo.getStopInfoByRouteId("ptl18");
		RouteInfo routeInfo=ReadBusInfoDB.getRouteInfo("ptl18");
		System.out.println(routeInfo.name);
		DownloadEstimateTime time=new DownloadEstimateTime();
		time.DEBUG=true;
		time.addRouteIdToQueue(stopInfoList);
		while(true) {
			boolean bDone;
			try {
				Thread.sleep(1000);
				bDone=ThreadDone;
			} catch (InterruptedException e) {
				e.printStackTrace();
				continue;
			}
			if(bDone) {
				EstimateTimeInfo.printEstimateTime();
				time.addRouteIdToQueue(stopInfoList);
				while(true) {
					try {
						do {
							Thread.sleep(1000);
						} while(!ThreadDone);
					} catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}
					EstimateTimeInfo.printEstimateTime();
					return true;
				}
			}
		}
	}

	/**
	 * Prints the company text colour and route colour of every loaded route.
	 */
	public static void testRouteColor() {
		for(Iterator it=ReadBusInfoDB.allRouteIdList.iterator();it.hasNext();) {
			String routeId=(String)it.next();
			String companyRouteTextColor=ReadBusInfoDB.getCompanyRouteTextColor(routeId);
			String companyRouteColor=ReadBusInfoDB.getCompanyRouteColor(routeId);
			System.out.println(routeId+" "+companyRouteTextColor+" "+companyRouteColor);
		}
	}
}
