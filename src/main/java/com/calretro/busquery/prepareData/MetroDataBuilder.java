/*
 * Builds metro and light-rail transit data from a rail API: it downloads JSON for lines, stations,
 * station-of-line lists, routes, travel times, timetables and headways, then writes stop,
 * stoplocation and route CSV files (fetchLineData) or SQL scripts for the schedule3 or frequency3
 * tables (processLine). In fetchLineData, loadTravelTimes fills lineTravelTimes and lineNextStops,
 * which getRunTime reads while buildStopRecords runs. buildStopRecords also fills the first and
 * last station name maps that buildRouteJson falls back on, so that order must hold on the same
 * instance. processLine picks the timetable or headway path by city code, writes the SQL file, and
 * then waits on standard input before uploading it over FTP. scrapeMetroLines is a separate
 * HTML-scraping path that only prints assembled trips.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.DBBusInfoToApiAi;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.FtpClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下載並處理捷運/輕軌的路線、車站、站牌及時刻表資料, 產生csv與sql
 *
 */
public class MetroDataBuilder {

	/**
	 * Sent as the User-Agent header on every request made by downloadWithRetry.
	 */
	private static final String userAgent = "Mozilla/5.0";
	// buildStopRecords每次呼叫時重設
	public HashMap resultMap;
	public boolean done = false;
	// 各路線站間運行時間, LineID -> (起站_訖站 -> RunTime)
	public HashMap lineTravelTimes = new HashMap();
	// 各站到下一站所需時間, LineID -> (起站 -> 下一站_RunTime+StopTime)
	public HashMap lineNextStops = new HashMap();

	// 路線代碼順序
	public String lineCodes[] = new String[] { "C32", "C33", "C34", "C35",
			"C36", "C37", "C1", "C2", "C3", "C4", "C5", "C6", "C7", "C8", "C9",
			"C10", "C11", "C12", "C13", "C14", "C15", "C16", "C17", "C18",
			"C19", "C20", "C21A", "C21", "C22", "C23", "C24", "C25", "C26",
			"C27", "C28", "C29", "C30", "C31" };

	/**
	 * 把檔案ftp上傳到所有server
	 * 
	 * @param filepath
	 * @param isFrequency
	 * @return 上傳失敗的訊息
	 */
	static public String uploadToServers(String filepath, boolean isFrequency) {
		// Upload to each server
		JSONArray servers = FtpClient.getServers();
		System.out.println(servers);

		// Domains are collected, each with a trailing slash, and handed to ServerConfig before any
		// upload, so that selectServer(i) below refers to the same position in the servers array.
		String domains[] = new String[servers.length()];
		for (int i = 0; i < servers.length(); i++) {
			JSONObject server = servers.getJSONObject(i);
			domains[i] = server.getString("domain") + "/";
		}
		ServerConfig.setDomains(domains);

		// Gathers one line per server that failed every attempt; an empty string returned to the
		// caller means every server succeeded.
		String err = "";
		for (int i = 0; i < servers.length(); i++) {
			// Switches ServerConfig to server i before its credentials are read, keeping both in
			// step for the whole retry loop.
			ServerConfig.selectServer(i);

			JSONObject server = servers.getJSONObject(i);
			String ftpserver = server.getString("ftpserver");
			String user = server.getString("user");
			String password = server.getString("password");
			// FtpClient.uploadFile takes host, user and password joined by commas into one string.
			String connStr = ftpserver + "," + user + "," + password;
			System.out.println("Upload " + filepath + " to server "
					+ ftpserver);
			
			// 重試
			int nTry = 4;
			boolean success = false;
			// Up to four attempts per server; only a result exactly equal to "1" counts as success
			// and ends the loop early.
			while (nTry > 0) {
				String result = FtpClient.uploadFile(connStr, filepath,
						"/public_html/DownloadBusData");
				if (result.equals("1")) {
					success = true;
					System.out
							.println("Upload " + filepath
									+ " to /public_html/DownloadBusData Successful.");
					break;
				} else {
					System.err
							.println("Upload " + filepath + " to server " + i
									+ " failed");
				}
				// After the last failed attempt this prints "Retry: 0" and the loop ends with
				// success still false.
				nTry--;
				System.out.println("Retry: " + nTry);
			}

			// A server that never succeeded adds its message to err, but the loop moves on, so the
			// remaining servers are still tried.
			if (!success) {
				String msg = "Still can not ftp " + filepath + " to server "
						+ i;
				System.err.println(msg);
				err += (msg + "\n");
			}
		}

		// 輸出db import command
		File f = new File(filepath);
		// Only the table pair given to the restore script differs between the frequency and the
		// schedule imports; the SQL file name comes from filepath.
		if(isFrequency){
			System.out.println("You can use the following cmd to import frequency data to db (Ex server: busdata.example )");
			System.out.println("cd ~/public_html/DownloadBusData");
			System.out.println("mysql -u'dbuser' -p<password> busdb < "
					+ f.getName());
			System.out.println("perl restoredb.pl frequency3 frequency");
		}else{
			System.out.println("You can use the following cmd to import schedule data to db (Ex server: busdata.example )");
			System.out.println("cd ~/public_html/DownloadBusData");
			System.out.println("mysql -u'dbuser' -p<password> busdb < "
					+ f.getName());
			System.out.println("perl restoredb.pl schedule3 schedule");
		}

		return err;
	}

	/**
	 * ApiConfig.init must run before processLine, because every download URL is built from
	 * ApiConfig.getBaseUrl. "alr" is not one of the three headway city codes, so this run takes
	 * the timetable (schedule3) branch.
	 */
	public static void runImport(String args[]) {
		MetroDataBuilder builder = new MetroDataBuilder();
		ApiConfig.init();
		GtfsLoader.setTokenId("owner");

		// Turns on download progress lines, retry messages and the travel-time dump in
		// loadTravelTimes.
		builder.debug = true;

		// schedule.sql
		builder.processLine("tmp", "alr");
	}

	/**
	 * 將編碼過的連結還原成http網址
	 * 
	 * @param link
	 * @return
	 */
	private String buildHttpUrl(String link) {
		// String.replace is literal, not a regex, so "*", "+" and "-" in the tokens need no
		// escaping; each token becomes either a dot or a slash after the scheme is prefixed.
		String urltmp = "http" + "://" + link;
		urltmp = urltmp.replace("xx*", ".");
		urltmp = urltmp.replace("yy*", "/");
		urltmp = urltmp.replace("aa+", ".");
		urltmp = urltmp.replace("bb-", ".");
		urltmp = urltmp.replace("zz*", "/");
		return urltmp;
	}

	/**
	 * Same token substitution as buildHttpUrl with an https scheme; scrapeMetroLines and
	 * scrapeStopTables build their page URLs through it.
	 */
	private String buildHttpsUrl(String link) {
		String urltmp = "https" + "://" + link;
		urltmp = urltmp.replace("xx*", ".");
		urltmp = urltmp.replace("yy*", "/");
		urltmp = urltmp.replace("aa+", ".");
		urltmp = urltmp.replace("bb-", ".");
		urltmp = urltmp.replace("zz*", "/");
		return urltmp;
	}

	/**
	 * 沿下一站資料累加兩站間總運行時間
	 * 
	 * @param key 起站_訖站
	 * @param dataMap 起站 -> 下一站_時間
	 * @return 找不到或繞圈時回傳null
	 */
	public Integer sumTravelTime(String key, HashMap dataMap) {
		// Follows the next-stop chain and adds up segment times. Example: dataMap {A:"B_120",
		// B:"C_90"} and key "A_C": from A it adds 120, B is not C, so it moves on to B, adds 90,
		// and C is the target, giving 210. Key "C_A" has no entry for C, so the ends are swapped
		// and the result is also 210. Any exception, such as a key without "_" or a non-numeric
		// time, is swallowed and yields null.
		try {
			// 起訖點方向有可能不代表路線方向，所以需要調整一下
			String vector[] = key.split("_");
			String fromCode = vector[0];
			String toCode = vector[1];
			String value = (String) dataMap.get(fromCode);
			// The given start has no successor, so the key is assumed to run against line
			// direction and is swapped; if the swapped start is also missing, the loop returns
			// null on its first pass.
			if (value == null) {
				fromCode = vector[1];
				toCode = vector[0];
			}
			// 起訖點及路線方向都確保後，開始累加經過站與用時
			HashSet hs = new HashSet();
			int runTime = 0;
			while (true) {
				// 取得下一站及經歷時間
				String result = (String) dataMap.get(fromCode);
				if (result == null) {
					// 找不到下一站，迴圈失敗
					return null;
				}
				String nextStopAndTime[] = result.split("_");
				// The time stored by loadTravelTimes already includes the stop time, so each step
				// adds run plus dwell for that segment.
				runTime += Integer.parseInt(nextStopAndTime[1]);
				// 到達終點，迴圈結束
				if (nextStopAndTime[0].equals(toCode)) {
					return runTime;
				}
				// Visited stations are remembered so that a cyclic next-stop chain ends with null
				// instead of looping forever.
				hs.add(fromCode);
				// 進入下一站
				fromCode = nextStopAndTime[0];
				// 繞回已經過的站，迴圈失敗
				if (hs.contains(fromCode)) {
					return null;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 時間若是00:00~02:59，轉換成24:00~26:59，小時一律補成兩位數
	 */
	public String normalizeHour(String time) {
		// Hours 0 to 2 move past midnight, and all hours are zero-padded so that later
		// String.compareTo calls order times correctly: "01:30" becomes "25:30", "7:05" becomes
		// "07:05", "23:00" is unchanged. Input without exactly one colon, such as "05:30:00", is
		// returned as is; a non-numeric hour throws NumberFormatException to the caller.
		String splits[] = time.split(":");
		if (splits.length != 2) {
			return time;
		}
		int hour = Integer.parseInt(splits[0]);
		if (hour <= 2) {
			hour += 24;
		}
		time = String.format("%02d", hour) + ":" + splits[1];
		return time;
	}

	/**
	 * 下載網址內容, 失敗時最多重試nTry次
	 */
	public String downloadWithRetry(String urlStr, int nTry) {
		// Stays null until a 200 response body has been read, so null is returned when all nTry
		// attempts fail or when nTry starts at zero or below.
		String fileContent = null;
		while (nTry > 0) {
			try {
				if (debug) {
					System.out.println("[BUS] Downloading ...." + urlStr);
				}
				URL url = new URL(urlStr);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				// Connect and read each time out after three seconds; a timeout throws, the
				// generic catch swallows it, and it counts as one failed try.
				conn.setConnectTimeout(3000);
				conn.setReadTimeout(3000);
				conn.setRequestProperty("User-Agent", userAgent);
				int responseCode = conn.getResponseCode();
				// download file
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = conn.getInputStream();

					// Read from InputSteam
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] byteChunk = new byte[8192];
					while (true) {
						int i = inputStream.read(byteChunk);
						// read returns -1 at end of stream; the whole body is buffered and then
						// decoded as UTF-8.
						if (i <= 0) {
							break;
						}
						baos.write(byteChunk, 0, i);
					}

					// Get File Bytes
					byte[] fileBytes = baos.toByteArray();

					fileContent = new String(fileBytes, "UTF-8");
					baos.close();
					inputStream.close();
				} else {
					if (debug) {
						System.out
								.println("No file to download. Server replied HTTP code: "
										+ responseCode);
					}
				}
				conn.disconnect();
			} catch (MalformedURLException e) {
				// A malformed URL only prints a stack trace and is retried until nTry runs out,
				// like every other failure, which is counted silently.
				e.printStackTrace();
			} catch (Exception e) {
			}
			if (fileContent != null) {
				break;
			} else {
				nTry--;
				if (debug) {
					System.err.println("Retry downloading http, nTry="
							+ nTry);
				}
			}
		}
		return fileContent;
	}

	/**
	 * Emits one CSV line per element of jsonobj's field array, with one column per entry of
	 * fieldNameList in that order. A field name containing "name" (any case) keeps its raw value
	 * and, when changeBusNumber is true, is passed through removeSpecialChar; a name containing
	 * "id" gets the prefix. A missing key makes item.get throw, and the lines built so far are
	 * returned.
	 */
	public String buildCsv(String prefix, JSONObject jsonobj, String field,
			ArrayList fieldNameList, boolean changeBusNumber) {
		StringBuilder strbuilder = new StringBuilder();
		try {
			JSONArray jarr = jsonobj.getJSONArray(field);
			if (jarr.length() > 0) {
				jarr.getJSONObject(0);
				for (int j = 0; j < jarr.length(); j++) {
					JSONObject item = (JSONObject) jarr.getJSONObject(j);

					int count = 0;
					String pureName = "";
					for (int k = 0; k < fieldNameList.size(); k++) {
						if (count > 0) {
							strbuilder.append(",");
						}
						count++;

						// 無欄位名稱則留空欄
						if (((String) fieldNameList.get(k)).isEmpty()) {
							// An empty field name still produces a column, so the column count
							// stays fixed for every line.
							strbuilder.append("");
							continue;
						}

						// Example with prefix "klr" and fields ("id","name"): {id:"C1",
						// name:"X,Y"} yields "klrC1,XY,X,Y", because commas are stripped from
						// columns but the trailing raw name below is appended as read.
						String v = item.get((String) fieldNameList.get(k))
								.toString();
						if (((String) fieldNameList.get(k)).toLowerCase()
								.contains("name")) {
							pureName = v;
							if (changeBusNumber) {
								v = DBBusInfoToApiAi.removeSpecialChar(v);
							}
						}
						// Matching is by substring, so "routeId", "stationId" and "stopLocationId"
						// are all prefixed as well; a name matching both rules is both cleaned and
						// prefixed.
						if (((String) fieldNameList.get(k)).toLowerCase()
								.contains("id")) {
							v = prefix + v;
						}
						// 建立csv欄位值
						strbuilder.append(v.replace(",", ""));// 避免逗號，導致csv欄位對不起來
					}
					// When several name columns exist, only the last one's raw value (taken before
					// cleaning and comma removal) becomes the extra final column.
					if (!pureName.isEmpty()) {
						strbuilder.append("," + pureName);
					}
					strbuilder.append("\n");
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return strbuilder.toString();
	}

	/**
	 * 名稱去除括號後比對, 回傳對應的值
	 * 
	 * @param map
	 * @param name
	 * @return
	 */
	public String findValueByName(HashMap map, String name) {
		// Returns the value for the first key, in HashMap iteration order, whose text with every
		// parenthesised part removed equals name, or null if none matches.
		String value = null;
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			String tmp = (String) it.next();
			value = (String) map.get(tmp);
			// The non-greedy pattern removes each "(...)" pair separately, so a key "A(1)B(2)" is
			// compared as "AB".
			if (tmp.replaceAll("\\(.*?\\)", "").equals(name)) {
				break;
			}
			value = null;
		}
		return value;
	}

	/**
	 * 由路線車站資料建立去程與回程的stop資料
	 * 
	 * @param routeType
	 * @param jsonFileName
	 * @param stopLocationInfos 車站id -> StopLocationInfo
	 * @return
	 */
	public JSONObject buildStopRecords(String routeType, String jsonFileName,
			HashMap stopLocationInfos) {
		// Each element of the returned "result" array describes one station in one direction; two
		// records (goBack 0 and 1) are made per station found in stopLocationInfos.
		JSONArray jarr = new JSONArray();
		JSONObject result = new JSONObject();
		resultMap = new HashMap();

		try {
			File file = new File(jsonFileName);
			FileInputStream fis = new FileInputStream(file);
			String line = null;
			ArrayList<String> vector = new ArrayList();
			InputStreamReader in = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(in);
			StringBuilder strb = new StringBuilder();
			while ((line = br.readLine()) != null) {
				// Only a leading U+FEFF on each line is dropped; the lines are joined without
				// newlines, which is harmless for JSON.
				if (line.startsWith(byteOrderMark)) {
					line = line.substring(1);
				}
				strb.append(line);
			}
			br.close();
			in.close();
			fis.close();

			// Expects a top-level array of lines, each with LineID and an ordered Stations array.
			JSONArray routes = new JSONArray(strb.toString());

			for (int i = 0; i < routes.length(); i++) {
				JSONObject a = routes.getJSONObject(i);
				String routeId = a.getString("LineID");
				// The first and last entries of Stations fix the two direction endpoints; an empty
				// array throws here, and the outer catch returns result without a "result" key.
				JSONArray stations = a.getJSONArray("Stations");

				// 路線第一站
				String firstStationID = stations.getJSONObject(0).getString(
						"StationID");
				// 路線最後一站
				String lastStationID = stations.getJSONObject(
						stations.length() - 1).getString("StationID");

				for (int k = 0; k < stations.length(); k++) {
					JSONObject station = stations.getJSONObject(k);
					String stopLocationId = station.getString("StationID");
					String nameZhTw = null;
					String nameEn = null;
					JSONObject stationName = station.getJSONObject("StationName");
					try {
						nameZhTw = stationName.getString("Zh_tw");
					} catch (Exception e) {
					}
					try {
						nameEn = stationName.getString("En");
					} catch (Exception e) {
					}
					// A missing or empty English name falls back to the Chinese name, which may
					// itself be null when Zh_tw is absent.
					if (nameEn == null || nameEn.isEmpty()) {
						nameEn = nameZhTw;
					}

					try {
						// The forward sequence uses Sequence unchanged, except for the dlr
						// adjustments just below.
						int seqNo = station.getInt("Sequence");

						String special = "" + seqNo;
						// For dlr, the two stations whose Chinese names contain these texts have
						// their forward sequence shifted by +2 and -2; the backward branch applies
						// the opposite shifts.
						if (routeType.equals("dlr")
								&& nameZhTw.contains("漁人碼頭")) {
							special = "" + (seqNo + 2);
						}
						if (routeType.equals("dlr")
								&& nameZhTw.contains("海洋大學")) {
							special = "" + (seqNo - 2);
						}
	
						// Stations without position data are reported and skipped, so neither
						// direction gets a record for them.
						StopLocationInfo info = (StopLocationInfo) stopLocationInfos
								.get(stopLocationId);
						if (info == null) {
							System.err
									.println("Can't find stopLocationId " + stopLocationId);
						} else {
							String name = nameZhTw;
							String lat = info.latitude;
							String lon = info.longitude;

							// min encodes the run time from the first station: 0 at the first
							// station, -1 when getRunTime has no data, otherwise the sum. It is
							// stored as "stationId@@min", for example "S3@@240".
							int min = -1;
							if (!stopLocationId.equals(firstStationID)) {
								Integer tmp = getRunTime(routeId,
										firstStationID + "_" + stopLocationId);
								if (tmp != null) {
									min = tmp.intValue();
								}
							} else {
								min = 0;
							}

							// 去程
							JSONObject jobj = new JSONObject();
							// Forward record: goBack "0" and a stationId suffixed "_0", so the two
							// directions get distinct stop ids for one physical station.
							jobj.put("routeId", routeId);
							jobj.put("goBack", "0");
							jobj.put("stationNameZh", name);
							jobj.put("stationEn", nameEn);
							jobj.put("seqNo", special);
							jobj.put("latitude", lat);
							jobj.put("longitude", lon);
							jobj.put("stationId", stopLocationId + "_" + 0);
							jobj.put("stopLocationId",
									stopLocationId + "@@" + min);
							jarr.put(jobj);

							// 回程
							min = -1;
							// Backward run times are measured from the last station, reading the
							// same travel-time maps with the key in the opposite order.
							if (!stopLocationId.equals(lastStationID)) {
								Integer tmp = getRunTime(routeId,
										lastStationID + "_" + stopLocationId);
								if (tmp != null) {
									min = tmp.intValue();
								}
							} else {
								min = 0;
							}

							// With n stations, backward slots follow forward ones: for n=10, seqNo
							// 1 becomes 20 and seqNo 10 becomes 11. For klr the first station
							// takes slot n+1 (11) and the others take 2n-seqNo+2, so seqNo 10
							// becomes 12 and seqNo 2 becomes 20.
							int seqNoBack = stations.length() * 2 - seqNo + 1;
							if (routeType.equals("klr")) {
								if (seqNo == 1) {
									seqNoBack = stations.length() + 1;
								} else {
									seqNoBack = stations.length() * 2 - seqNo + 2;
								}
							}
							special = "" + seqNoBack;
							// Opposite-sign dlr shifts for the backward direction; only the second
							// branch also writes the shifted value back into seqNoBack.
							if (routeType.equals("dlr")
									&& nameZhTw.contains("漁人碼頭")) {
								special = "" + (seqNoBack - 2);
							}
							if (routeType.equals("dlr")
									&& nameZhTw.contains("海洋大學")) {
                                seqNoBack = seqNoBack + 2;
								special = "" + seqNoBack;
							}

							jobj = new JSONObject();
							jobj.put("routeId", routeId);
							jobj.put("goBack", "1");
							jobj.put("stationNameZh", name);
							jobj.put("stationEn", nameEn);
							jobj.put("seqNo", special);
							jobj.put("latitude", lat);
							jobj.put("longitude", lon);
							jobj.put("stationId", stopLocationId + "_" + 1);
							jobj.put("stopLocationId",
									stopLocationId + "@@" + min);
							jarr.put(jobj);

							// Names are recorded per LineID for buildRouteJson, which falls back
							// on them when the route file lacks departure or destination names.
							if (stopLocationId.equals(firstStationID)) {
								firstStationNames.put(routeId, nameZhTw);
								this.firstStationEnglishNames
										.put(routeId, nameEn);
							}
							if (stopLocationId.equals(lastStationID)) {
								this.lastStationNames.put(routeId, nameZhTw);
								this.lastStationEnglishNames.put(routeId, nameEn);
							}
						}
					} catch (Exception e) {
						// Any failure on one station abandons the whole call and returns result
						// without "result", even though earlier records were already built.
						e.printStackTrace();
						return result;
					}
				}// 站循環
			}// 路線
			result.put("result", jarr);

		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		return result;
	}

	/**
	 * 將車站名稱與經緯度資料轉成json, 方便輸出成csv
	 * 
	 * @param stopLocationInfos
	 * @return
	 */
	public JSONObject buildLocationJson(HashMap stopLocationInfos) {
		// Entries are ordered by StringComparator over the station ids; a JSONException leaves
		// result without a "result" key.
		JSONObject result = new JSONObject();
		JSONArray jarr = new JSONArray();
		try {
			// 依id排序
			ArrayList itemArray = new ArrayList();
			itemArray.addAll(stopLocationInfos.keySet());
			Collections.sort(itemArray, new StringComparator(this));
			for (Iterator iterator = itemArray.iterator(); iterator.hasNext();) {
				String id = (String) iterator.next();
				StopLocationInfo stopLocationInfo = (StopLocationInfo) stopLocationInfos
						.get(id);
				JSONObject item = new JSONObject();
				item.put("id", stopLocationInfo.id);
				item.put("english", stopLocationInfo.english);
				item.put("name", stopLocationInfo.name);
				item.put("lon", stopLocationInfo.longitude);
				item.put("lat", stopLocationInfo.latitude);
				jarr.put(item);
			}
			result.put("result", jarr);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	// 路線第一站/最後一站的中英文站名, 以LineID為key
	HashMap firstStationNames = new HashMap();
	HashMap lastStationNames = new HashMap();

	HashMap firstStationEnglishNames = new HashMap();
	HashMap lastStationEnglishNames = new HashMap();

	/**
	 * Downloads one page, takes the text from the first "content_10_1" up to the next "</div>",
	 * and scrapes every link inside it with scrapeStopTables into allData ("dayType_goBack" mapped
	 * to station name and comma-joined times). It then stitches per-station times into trips and
	 * prints them, writing no file. Every exception, including a null download, is swallowed.
	 */
	public void scrapeMetroLines() {
		try {
			String allLines = downloadWithRetry(buildHttpsUrl("wwwxx*ntmetroxx*comxx*twzz*contentzz*?parent_id=10679"),1);
			int idx = allLines.indexOf("content_10_1");
			// indexOf must return a position greater than 0, so a marker at the very start of the
			// page counts as not found.
			if(idx>0){
				int folderEnd = allLines.indexOf("</div>", idx);
				if(folderEnd>0){
					String lineFolder = allLines.substring(idx,folderEnd);
					// Newlines are removed because the link pattern's ".*?" does not match line
					// breaks.
					lineFolder = lineFolder.replace("\r\n", "");
					lineFolder = lineFolder.replace("\n", "");
					
					Matcher m = Pattern.compile("<a href=\"(.*?)\".*?<\\/a>")
					        .matcher(lineFolder);
					HashMap allData = new HashMap();
					int i=0;
					while(m.find()){
						String oneLine = m.group(1);
						System.out.println(i+" "+oneLine);
						// The raw href is appended to the encoded host; buildHttpsUrl in
						// scrapeStopTables decodes only the tokens, so real dots and slashes in
						// the href pass through unchanged.
						scrapeStopTables("wwwxx*ntmetroxx*comxx*tw"+oneLine,allData);
						i++;
					}
					
					// 每一個路線, 有多個站的時刻, 取用前先排序
					Set lineCodes = allData.keySet();
					for(Iterator iter = lineCodes.iterator();iter.hasNext();){
						String lineCode = (String) iter.next();
						HashMap dataMap = (HashMap) allData.get(lineCode);
						// Keys built by scrapeStopTables end in "_0" or "_1"; that digit tells
						// DirectionComparator how to order the station names.
						int tmpDirection = lineCode.contains("_0") ? 0 : 1;
						
						Set tmpSet = dataMap.keySet();
						ArrayList directions = new ArrayList();
						directions.addAll(dataMap.keySet());
						Collections.sort(directions, new DirectionComparator(this,tmpDirection));
						
						// 每個站從第0格開始取index, 直到超過最大長度
						int allOver = 0;
						int index = 0;
						while(allOver==0){
							StringBuilder strBuilder = new StringBuilder();
							String first = "";
							String last = "";
							int count = 1;
							for(Iterator iter2 = directions.iterator();iter2.hasNext();){
								String direction = (String)iter2.next();
								String slotText = (String) dataMap.get(direction);
								String stations[] = slotText.split(",");
								if(index>=stations.length){
									allOver = 1;
									break;
								}
								if(!strBuilder.toString().isEmpty()){
									strBuilder.append("@");
								}else{
									first = stations[index];
									last = first;
								}
								// 找第一個不早於前一站的時間
								for(int j=0;j<stations.length;j++){
									// Comparison is on strings, so it follows time order only for
									// equal-length, zero-padded values; when no time qualifies,
									// the station adds nothing but count still advances.
									if(stations[j].compareTo(last)<0){continue;}
									last = stations[j];
									if(j<stations.length){
										strBuilder.append(count+"*"+stations[j]+"*"+direction);
									}
									break;
								}
								count++;
							}
							index++;
							// first stays empty when the first station already ran out of times,
							// so the final pass prints nothing.
							if(!first.isEmpty()){
								System.out.println(lineCode+" "+first+" "+strBuilder.toString());
							}
						}
					}// end Line
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 下載並產生某路線類型的stop、stoplocation、route資料
	 * 
	 * @param tmpDir 下載的json存放處
	 * @param allLinesDir csv輸出目錄
	 * @param routeType
	 */
	public void fetchLineData(String tmpDir, String allLinesDir, String routeType) {
		// Both directories are created on demand; an empty city code returns before any download
		// is made.
		File oldfdir = new File(tmpDir);
		if (!oldfdir.exists()) {
			oldfdir.mkdirs();
		}
		File newfdir = new File(allLinesDir);
		if (!newfdir.exists()) {
			newfdir.mkdirs();
		}
		String opendataonline = CityCodeResolver.getCityCode(routeType);
		if (opendataonline.isEmpty()) {
			return;
		}
		// Any city code containing "Taipei" is replaced by "TRTC" in every URL below.
		if (opendataonline.contains("Taipei")) {
			opendataonline = "TRTC";
		}

		// 讀取站間運行時間表
		if(!routeType.equals("alr") && !routeType.equals("dlr") && !routeType.equals("tcr")){
			String estimateTimeUrl = ApiConfig.getBaseUrl() + "/Rail/Metro/S2STravelTime/"
					+ opendataonline + "?$top=100000&$format=JSON";
			String estimateTimeOutputJson = tmpDir + "/EstimateTime"+routeType+".json";
			fetchFile(estimateTimeUrl, estimateTimeOutputJson);
		
			// 讀入站間所需時間 + 下一站時間資料
			loadTravelTimes(estimateTimeOutputJson);
		}
		
		//讀取車站經緯度表
		String locationUrl = ApiConfig.getBaseUrl() + "/Rail/Metro/Station/"
				+ opendataonline + "?$top=100000&$format=JSON";
		String locationOutputJson = tmpDir + "/StopLocation"+routeType+".json";
		fetchFile(locationUrl, locationOutputJson);
		// 讀入站名+經緯度資料
		HashMap stopLocationInfos = new HashMap();
		loadStationPositions(locationOutputJson, stopLocationInfos);
		JSONObject locationJson = buildLocationJson(stopLocationInfos);

		//讀取路線車站表, 用於產生stop檔案
		String stopUrl = ApiConfig.getBaseUrl() + "/Rail/Metro/StationOfLine/"
				+ opendataonline + "?$top=100000&$format=JSON";
		String stopOutputJson = tmpDir + "/Stop"+routeType+".json";
		fetchFile(stopUrl, stopOutputJson);
		HashMap stopRouteIdAndStationNames = new HashMap();
		// Must run before buildRouteJson below, because it fills the first and last station name
		// maps that buildRouteJson reads.
		JSONObject stopRecordJson = buildStopRecords(routeType,stopOutputJson, stopLocationInfos);

		//讀取路線表
		String lineUrl = ApiConfig.getBaseUrl() + "/Rail/Metro/Line/"
				+ opendataonline + "?$top=100000&$format=JSON";
		String routeUrl = lineUrl;
		// These four types read the Route endpoint and the others the Line endpoint; a failed
		// fetch falls back to Line, written to the same file.
		if(routeType.equals("klr") || routeType.equals("alr")|| routeType.equals("kmr")|| routeType.equals("dlr")){
			routeUrl = ApiConfig.getBaseUrl() + "/Rail/Metro/Route/"
					+ opendataonline + "?$top=100000&$format=JSON";
		}
		String routeOutputJson = tmpDir + "/Route"+routeType+".json";
		boolean result = fetchFile(routeUrl, routeOutputJson);	
		// fetchFile returns the result of BusDataPreparer2.runInThread, so false here triggers the
		// Line download.
		if(!result){
			routeUrl = ApiConfig.getBaseUrl() + "/Rail/Metro/Line/" + opendataonline + "?$top=100000&$format=JSON";
			fetchFile(routeUrl, routeOutputJson);
		}
		
		// 產生stop csv字串
		String stopCsv = buildCsv(routeType,stopRecordJson, "result",
				new ArrayList(Arrays.asList("goBack", "seqNo", "routeId",
						"stationId", "stopLocationId")),true);
		// Stop columns are goBack, seqNo, routeId, stationId, stopLocationId, with the three id
		// columns prefixed by routeType and the "@@min" suffix kept; for example
		// "0,3,klrC,klrS3_0,klrS3@@240".
		FileUtil.writeFile(allLinesDir + "/stop", stopCsv);

		// 產生stoplocation csv字串
		String stopLocationCsv = buildCsv(routeType,locationJson, "result", new ArrayList(
				Arrays.asList("id", "lon", "name", "lat","english")),true);
		// Here "name" matches, so each stoplocation line ends with an extra raw station name
		// column after english.
		FileUtil.writeFile(allLinesDir + "/stoplocation", stopLocationCsv);

		// 產生route, 先轉成json以去除重複的線
		JSONObject routeJson = buildRouteJson(routeType, routeOutputJson);
		// The name column carries the "@@color" suffix added by buildRouteJson, and so does the
		// trailing raw name column.
		String routeCsv = buildCsv(routeType,routeJson, "result", new ArrayList(Arrays.asList(
				"destination", "departure", "name", "routeId","english","destinationen","departureen")),true);
		FileUtil.writeFile(allLinesDir + "/route", routeCsv);

		// Runs only after the stop, stoplocation and route files above have been written to
		// allLinesDir.
		new BusDataPreparer2().writeStopLocation(routeType,allLinesDir,false);
		
		// 檢查stop內的stopLocationId
		BusDataPreparer2.checkStopLocationIds(stopRecordJson,locationJson);
	}

	// 回傳路線代碼在lineCodes中的序號(從1起算)
	public Integer indexOfLineCode(String lineCode) {
		// The position is 1-based: "C32" gives 1, "C1" gives 7, and a code not in lineCodes gives
		// null.
		for(int i=0;i<lineCodes.length;i++){
			if(lineCode.equals(lineCodes[i])){
				return i+1;
			}
		}
		return null;
	}

	/**
	 * 取得路線某兩站的時間
	 * 
	 * @param routeId
	 * @param key 起站_訖站
	 * @return
	 */
	public Integer getRunTime(String routeId, String key) {
		// 先試看看有無完整資料
		HashMap dataMap = (HashMap) this.lineTravelTimes.get(routeId);
		// The exact "from_to" pair is tried first, in the given orientation only; sumTravelTime
		// below also tries the reversed pair.
		if (dataMap != null) {
			Integer min = (Integer) dataMap.get(key);
			if (min != null) {
				return min;
			}
		}
		// 再用下一站資料累加
		dataMap = (HashMap) this.lineNextStops.get(routeId);
		// No travel-time data for the line means null, which buildStopRecords turns into -1.
		if (dataMap != null) {
			return sumTravelTime(key, dataMap);
		}
		return null;
	}
	
	/**
	 * Writes one "key,value" line per entry in HashMap iteration order, with no quoting, so commas
	 * inside values add columns.
	 */
	public String mapToCsv(HashMap data){
		StringBuilder strBuilder = new StringBuilder();
		Set keys = data.keySet();
		for(Iterator iter = keys.iterator();iter.hasNext();){
			String key = (String) iter.next();
			String value = (String) data .get(key);
			strBuilder.append(key+","+value+"\n");
		}
		return strBuilder.toString();
	}

	/**
	 * Loads the Taipei database, then maps the leading alphanumeric run of each routeId to the
	 * full routeId (for example "BL-1" gives key "BL"). Stop-location ids add further entries,
	 * which can overwrite a route entry with the same key.
	 */
	public HashMap buildRouteIdMap() {
		HashMap routeIdMap = new HashMap();

		// 載入台北捷運資料
		ReadBusInfoDB.initialize("citydb/mrtTaipei", "Zh_tw");
		
		// 以routeId開頭的英數字為key
		for (Iterator iter = ReadBusInfoDB.allRouteIdList.iterator(); iter
				.hasNext();) {
			String routeId = (String) iter.next();
			// Later routeIds sharing the same leading run overwrite earlier ones, so the last one
			// in allRouteIdList wins.
			String first2Char = routeId.replaceAll("([a-zA-Z0-9]+).*", "$1");
			routeIdMap.put(first2Char, routeId);
		}
		
		// 另外再加入stoplocation id的對應
		for (Iterator iter = ReadBusInfoDB.stopLocationIdMap.keySet().iterator(); iter
				.hasNext();) {
			String code = (String) iter.next();
			// Example: "tmrBL01-2" gives key "BL01" and value "BL01-2"; a code shorter than three
			// characters throws StringIndexOutOfBoundsException, which is not caught here.
			String vector[] = code.split("-");
			String startCodes = vector[0];
			String first2Char = startCodes.substring(3);// 去除前三碼
			String fullCode = code.substring(3);// 去除前三碼
			routeIdMap.put(first2Char, fullCode);
		}
		return routeIdMap;
	}
	
	/**
	 * 建立 RouteID@Direction -> 依序的stationId, 並收集stationId -> 中文站名
	 * @param routeType
	 * @param jsonFileName
	 * @param zhTwStationNames
	 * @return
	 */
	public HashMap parseStationRoutes(String routeType,String jsonFileName, HashMap zhTwStationNames) {
		// Maps "RouteID@Direction" to its StationID list in array order, and fills
		// zhTwStationNames as a side effect, where later duplicates overwrite. Any exception
		// returns the map built so far.
		HashMap routes = new HashMap();
		try {
			String strb = FileUtil.read(jsonFileName, "UTF-8");
			JSONArray jarr = new JSONArray(strb);
			for (int j = 0; j < jarr.length(); j++) {
				JSONObject item = (JSONObject) jarr.getJSONObject(j);
				item.getString("LineID");
				String routeId = item.getString("RouteID");
				String direction = item.get("Direction").toString();

				JSONArray stationArray = item.getJSONArray("Stations");
				ArrayList stationids = new ArrayList();
				for(int k=0;k<stationArray.length();k++){
					JSONObject station = stationArray.getJSONObject(k);
					String stationId = station.getString("StationID");
					String zhTw = station.getJSONObject("StationName").getString("Zh_tw");
					stationids.add(stationId);

					zhTwStationNames.put(stationId, zhTw);
				}
				routes.put (routeId+"@"+direction, stationids);
			}
		} catch (Exception e) {
		}
		return routes;
	}

	//存有站名+經緯度
	public void loadStationPositions(String jsonFileName,
			HashMap stopLocationInfos) {
		// Station ids already in stopLocationInfos keep their entry, and only the first occurrence
		// in the file is added. A missing field throws a JSONException, which ends the loop and
		// keeps the entries added so far.
		try {
			// 載入檔案
			File file = new File(jsonFileName);
			FileInputStream fis = new FileInputStream(file);
			String line = null;
			ArrayList<String> vector = new ArrayList();

			StringBuilder strb = new StringBuilder();
			InputStreamReader in = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(in);
			while ((line = br.readLine()) != null) {
				if (line.startsWith(byteOrderMark)) {
					line = line.substring(1);
				}
				strb.append(line);
			}
			br.close();
			in.close();
			fis.close();

			JSONArray jarr = new JSONArray(strb.toString());

			for (int i = 0; i < jarr.length(); i++) {
				JSONObject station = jarr.getJSONObject(i);
				String locationId = station.getString("StationID");
				String lat = station.getJSONObject("StationPosition").get("PositionLat").toString();
				String lon = station.getJSONObject("StationPosition").get("PositionLon").toString();
				String nameZhTw = station.getJSONObject("StationName").getString("Zh_tw");
				String nameEn = station.getJSONObject("StationName").getString("En");
				// Latitude and longitude are kept as the JSON values' string forms, exactly as
				// they are later written to CSV.
				StopLocationInfo found = (StopLocationInfo) stopLocationInfos.get(locationId);
				if(found == null){
					found = new StopLocationInfo(this, locationId, nameZhTw, nameEn, lat, lon);
					stopLocationInfos.put(locationId, found);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 建立不重複路線的route json
	 * 
	 * @param routeType
	 * @param jsonFileName
	 * @return
	 */
	public JSONObject buildRouteJson(String routeType, String jsonFileName) {
		// Produces one record per distinct route key, taken from RouteID or, for the types listed
		// below, LineID; the first record with a given key wins and later ones are skipped.
		JSONArray jarr = new JSONArray();
		JSONObject result = new JSONObject();

		try {
			File file = new File(jsonFileName);
			FileInputStream fis = new FileInputStream(file);
			String line = null;
			ArrayList<String> vector = new ArrayList();

			StringBuilder strb = new StringBuilder();

			InputStreamReader in = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(in);
			while ((line = br.readLine()) != null) {
				if (line.startsWith(byteOrderMark)) {
					line = line.substring(1);
				}
				strb.append(line);
			}
			br.close();
			in.close();
			fis.close();
			JSONArray routes = new JSONArray(strb.toString());
			
			HashSet found = new HashSet();
			for (int i = 0; i < routes.length(); i++) {
				JSONObject route = routes.getJSONObject(i);
				String startId = "";
				String endId = "";
				String key = "";
				String name = "";
				String nameEn = "";
				
				try {
					startId = route.getJSONObject("StartStationName").getString("Zh_tw");
					endId = route.getJSONObject("EndStationName").getString("Zh_tw");
				} catch (Exception e) {
				}
				String startNameEn = "";
				String endNameEn ="";
				try {
					startNameEn = route.getJSONObject("StartStationName").getString("En");
					endNameEn = route.getJSONObject("EndStationName").getString("En");
				} catch (Exception e) {
				}
				
				// 沒有起訖站名時, 由路段名稱拆出
				if (startId.isEmpty()|| startNameEn.isEmpty()) {
					// Fallback when a start name is missing: after en dashes become "-", "A–B"
					// splits into start "A" and end "B". A section name without a dash throws
					// after startId is set, and that throw is swallowed.
					try {
						String sectionTextZh_tw = route.getJSONObject("LineSectionName").getString("Zh_tw");
						String sectionTextEn = route.getJSONObject("LineSectionName").getString("En");
						
						//去除dash字元
						sectionTextZh_tw = sectionTextZh_tw.replace("–","-");
						sectionTextEn = sectionTextEn.replace("–","-");
						
						// Splitting on "-" means a station name that itself contains a hyphen
						// would be cut at that hyphen.
						startId = sectionTextZh_tw.split("-")[0].trim();
						endId = sectionTextZh_tw.split("-")[1].trim();
						
						try{
							startNameEn = sectionTextEn.split("-")[0].trim();
							endNameEn = sectionTextEn.split("-")[1].trim();
						}catch(Exception e){
							
						}
					} catch (Exception e) {
					}
				}
				// Missing English endpoints fall back to the Chinese names gathered above.
				if(startNameEn == null || startNameEn.isEmpty()){
					startNameEn = startId;
				}
				if(endNameEn == null || endNameEn.isEmpty()){
					endNameEn = endId;
				}
				
				key = "";
				try {
					key = route.getString("RouteID");
				} catch (Exception e) {
				}
				// For these types the key is LineID; a missing LineID throws outside the inner
				// try, so the whole call returns result without "result".
				if (routeType.equals("alr") || routeType.equals("tmr")|| routeType.equals("kmr") || routeType.equals("tam")
						|| routeType.equals("dlr") || routeType.equals("klr")||routeType.equals("tcr")) {
					key = route.getString("LineID");
				}

				JSONObject temp = null;
				try {
					temp = route.getJSONObject("RouteName");
				} catch (Exception e) {
				}
				if (temp == null) {
					try {
						temp = route.getJSONObject("LineName");
					} catch (Exception e) {
					}
				}
				try {
					// Deduplication is by key only, so later records for the same line with
					// different endpoints are dropped.
					if (!found.contains(key)) {
						found.add(key);

						if (temp != null) {
							name = temp.getString("Zh_tw");
							try {
								nameEn = temp.getString("En");
							} catch (Exception e) {
							}
							if(nameEn == null || nameEn.isEmpty()){
								nameEn = name;
							}
						}

						// 輕軌路線名稱固定
						if (routeType.equals("dlr")) {
							name = "淡海輕軌";
							nameEn = "Danhai LRT";
						}
						if (routeType.equals("alr")) {
							name = "安坑輕軌";
							nameEn = "Ankeng LRT";
						}
						if (routeType.equals("klr")) {
							name = "高雄輕軌";
							nameEn = "Kaohsiung LRT";
						}
						// 起訖站名缺少時, 用路線第一站/最後一站補上
						if (routeType.equals("kmr") || routeType.equals("klr")|| routeType.equals("tmr")) {
							// Values come from buildStopRecords on this same instance; a key
							// missing from those maps yields null.
							if (startId.isEmpty()) {
								startId = (String) firstStationNames.get(key);
							}
							if (endId.isEmpty()) {
								endId = (String) lastStationNames.get(key);
							}
							if (startNameEn.isEmpty()) {
								startNameEn = (String) firstStationEnglishNames.get(key);
							}
							if (endNameEn.isEmpty()) {
								endNameEn = (String) lastStationEnglishNames.get(key);
							}
							// 高雄輕軌C線加註順行/逆行
							if(routeType.equals("klr") && key.equals("C")){
								endId = endId + "(順行)";
								startId = startId + "(逆行)";
							}
						}
						
						// 附加路線顏色, 例: name@@#E71C6F
						String lineColorStr = "";
						try {
							// A LineColor field becomes the "@@color" suffix; when it is missing,
							// the fallback below chooses a fixed suffix by the Chinese route name.
							lineColorStr = route.getString("LineColor");
							lineColorStr = "@@"+lineColorStr;
						} catch (Exception e) {
						}
						
						// 有幾個項目沒有顏色資訊, 另外補上
						if(lineColorStr.isEmpty()){
							// Only routes whose names match one of these cases get a fallback
							// color; any other name keeps an empty suffix.
							if(name.equals("安坑輕軌")){
								lineColorStr = "@@#9E925E";
							}
							else if(name.equals("紅線")) {
								lineColorStr = "@@#e20b65";
							}else if(name.equals("橘線")) {
								lineColorStr = "@@#faa73f";
							}else if(name.contains("機場捷運線")) {
								lineColorStr = "@@#8246AF";
							}else if(name.equals("淡海輕軌")) {
								lineColorStr = "@@#4CFBDA";
							}else if(name.contains("北屯線")) {
								lineColorStr = "@@#8EC31C";
							}else if(name.contains("高雄輕軌")) {
								lineColorStr = "@@#7cbd52";
							}
						}
						
						// Both name and english carry the color suffix, while the departure and
						// destination fields never do.
						JSONObject jobj = new JSONObject();
						jobj.put("routeId", key);
						jobj.put("name", name+lineColorStr);
						jobj.put("departure", startId);
						jobj.put("destination", endId);
						jobj.put("english", nameEn+lineColorStr);
						jobj.put("departureen", startNameEn);
						jobj.put("destinationen", endNameEn);
						
						jarr.put(jobj);
					}
				} catch (Exception e) {
					// An error in any single route abandons the rest and returns result without
					// "result".
					e.printStackTrace();
					return result;
				}
			}// end route
			result.put("result", jarr);
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		return result;
	}

	/**
	 * Scrapes one timetable page into allData under "dayType_goBack", mapping the route name to
	 * all of its "hour:minute" times joined by commas. Tables alternate between day types and pick
	 * their direction from their header text. Any exception, including a null download, is
	 * swallowed, and nothing is added for that page.
	 */
	public void scrapeStopTables(String httpsUrl, HashMap allData) {
		HashMap dataMap = null;
		try {
			String httpsUrlFix = buildHttpsUrl(httpsUrl);
			String html = downloadWithRetry(httpsUrlFix,1);
			html = html.replace("\r\n", "");
			html = html.replace("\n", "");

			String routeName = "";
			// The route name is the text after "<h3>" up to the first space that is followed by a
			// "<br"; if no match is found it stays empty and no table is stored.
			Matcher m = Pattern.compile("<h3>(.*?) .*?<br").matcher(html);
			if(m.find()){
				routeName = m.group(1);
			}
			String dayType = "";
			int goBack = 0;
			// Each table with class "table3_8" is one timetable, processed in page order.
			m = Pattern.compile("<table.*?class=\"table3_8\".*?>(.*?)<\\/table>").matcher(html);
			while(m.find()){
				// 表格依序交替為12345與06
				if(dayType.equals("06") || !dayType.equals("12345")){
					// The day type starts empty, so tables alternate "12345", "06", "12345", and
					// so on, in the same weekday-digit form writeFrequencySql uses.
					dayType = "12345";
				}else{
					dayType = "06";
				}
				
				ArrayList times = new ArrayList();
				String tablebody = m.group(1);
				
				Matcher stateMatcher = Pattern.compile("<td.*?>(.*?)<br").matcher(tablebody);
				if(stateMatcher.find()){
					String state = stateMatcher.group(1);
					System.out.println(state);
					//判斷往返方向
					if(state.contains("往紅樹林")){goBack=1;}
					// When neither text appears, goBack keeps the previous table's value, starting
					// from 0.
					if(state.contains("往崁頂")){goBack=0;}
				}
				
				String body = tablebody;
				body = body.replace("\r\n", "");
				body = body.replace("\n", "");
				String tdtr = null;
				int idx = 0;
				// idx moves to each row's closing tag so the next search begins after it; the loop
				// ends when no further "<tr" exists or a row is not closed.
				while(true){
					// 取得每行資料 站名與時間, <tr></tr>
					int start = body.indexOf("<tr",idx);
					if(start < 0){
						break;
					}
					int end = body.indexOf("</tr>",start);
					if(end < 0){
						break;
					}
					idx = end;
					
					tdtr = body.substring(start,end);
					// Only the first two cells of each row are read: the first holds the hour and
					// the second the minutes.
					Matcher rowMatcher = Pattern.compile("<td.*?>(.*?)<\\/td>.*?<td.*?>(.*?)<\\/td>").matcher(tdtr);
					
					if(rowMatcher.find()){
						// One level of inline tags is stripped from the hour cell, so "<b>06</b>"
						// becomes "06".
						String td1 = rowMatcher.group(1).replaceAll("<.*?>(.*?)<\\/.*?>", "$1");
						String td2 = rowMatcher.group(2);
						ArrayList curTimes = expandTimes(td1, td2);
						times.addAll(curTimes);
					}
				}
				StringBuilder strBuilder = new StringBuilder();
				for(Iterator iter = times.iterator();iter.hasNext();){
					String tmp = (String) iter.next();
					if(!strBuilder.toString().isEmpty()){
						strBuilder.append(",");
					}
					strBuilder.append(tmp);
				}
				// A repeated route name under the same day type and direction overwrites the
				// earlier time string.
				if(!routeName.isEmpty()){
					String lineCode = dayType + "_" + goBack;
					dataMap = (HashMap) allData.get(lineCode);
					if(dataMap == null){
						dataMap = new HashMap();
						dataMap.put(routeName, strBuilder.toString());
						allData.put(lineCode, dataMap);
					}else{
						dataMap.put(routeName, strBuilder.toString());
					}
				}
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Collects each double-quoted span, matching non-greedily with no escape handling: the line
	 * "a","b,c" gives ["a", "b,c"], and an unmatched final quote is ignored.
	 */
	public String [] extractQuotedStrings(String line){
		Matcher m = Pattern.compile("\"(.*?)\"").matcher(line);
		ArrayList result = new ArrayList();
		while(m.find()){
			result.add(m.group(1));
		}
		String strArr[] = new String[result.size()];
		for(int i=0;i<strArr.length;i++){
			strArr[i] = (String) result.get(i);
		}
		return strArr;
	}
	
	/**
	 * Every digit run in dataLine becomes one time: ("06", "05 25 45") gives ["06:05", "06:25",
	 * "06:45"]. Digits are not padded, so "5" gives "06:5".
	 */
	public ArrayList expandTimes(String time,String dataLine){
		Matcher m = Pattern.compile("(\\d+)").matcher(dataLine);
		ArrayList result = new ArrayList();
		while(m.find()){
			result.add(time+":"+m.group(1).trim());
		}
		return result;
	}

	/**
	 * The UTF-8 byte order mark, stripped from line starts when the JSON files are read.
	 */
	public static final String byteOrderMark = "\ufeff";

	/**
	 * 載入站間所需時間及各站到下一站的時間
	 * 
	 * @param jsonFileName
	 */
	public void loadTravelTimes(String jsonFileName) {
		// Both maps are cleared first, so data from an earlier call is gone even if this read
		// fails.
		try {
			lineTravelTimes.clear();
			lineNextStops.clear();

			// 載入檔案
			File file = new File(jsonFileName);
			FileInputStream fis = new FileInputStream(file);
			String line = null;
			ArrayList<String> vector = new ArrayList();

			StringBuilder strb = new StringBuilder();
			InputStreamReader in = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(in);
			while ((line = br.readLine()) != null) {
				if (line.startsWith(byteOrderMark)) {
					line = line.substring(1);
				}
				strb.append(line);
			}
			br.close();
			in.close();
			fis.close();
			JSONArray jarr = new JSONArray(strb.toString());

			// 紀錄是否已產生
			HashSet hasMade = new HashSet();
			// Only the first object for each LineID is used; later objects for the same line are
			// skipped entirely.
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject jobj = jarr.getJSONObject(i);
				String routeId = jobj.getString("LineID");
				if (!hasMade.contains(routeId)) {
					hasMade.add(routeId);
					JSONArray travelTimes = jobj.getJSONArray("TravelTimes");
					for (int j = 0; j < travelTimes.length(); j++) {
						JSONObject data = travelTimes.getJSONObject(j);
						String fromCode = data.getString("FromStationID");
						String toCode = data.getString("ToStationID");
						int runTime = data.getInt("RunTime");

						// 兩站間的運行時間
						HashMap datamap = (HashMap) lineTravelTimes
								.get(routeId);
						if (datamap == null) {
							datamap = new HashMap();
							// Keyed "from_to"; a repeated pair within one object overwrites the
							// earlier run time.
							datamap.put(fromCode + "_" + toCode, runTime);
							lineTravelTimes.put(routeId, datamap);
						} else {
							datamap.put(fromCode + "_" + toCode, runTime);
						}

						// 某一站到下站的時間(含停站時間)
						int stopTime = 0;
						try {
							// A missing StopTime counts as 0. Example: S1 to S2 with RunTime 120
							// and StopTime 25 stores "S2_145" under S1.
							stopTime = data.getInt("StopTime");
						} catch (Exception e) {
						}
						datamap = (HashMap) lineNextStops.get(routeId);
						if (datamap == null) {
							datamap = new HashMap();
							datamap.put(fromCode, toCode + "_"+ (runTime + stopTime));
							lineNextStops.put(routeId, datamap);
						} else {
							// The first successor listed for a station wins, which keeps the chain
							// in sumTravelTime a single path.
							if (datamap.get(fromCode) == null) {
								datamap.put(fromCode, toCode + "_"+ (runTime + stopTime));
							}
						}
					}
				}
			}// end for

		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Dumps the maps even after a failed load, in which case they are empty.
		if (debug) {
			System.out.println(this.lineTravelTimes);
		}
	}

	/**
	 * Counts the rows whose routeid starts with routeId and returns the first data value of the
	 * second element in the query result array, as a string.
	 */
	public String countOldRows(String routeId, String dbTableName) {
		String sql = "select count(*) from " + dbTableName
				+ " where routeid like '" + routeId + "%'";
		System.out.println(sql);
		JSONObject jobj = GtfsLoader.queryDbJson(sql, -1);
		// Element 1 of "result" holds the count; a query result with fewer elements makes this
		// throw to the caller.
		jobj = jobj.getJSONArray("result").getJSONObject(1);
		String row = jobj.getJSONArray("data").getString(0);
		return row;
	}

	/**
	 * 讀取路線表, 建立 RouteID@起站id 及 RouteID^Direction -> 起站名-訖站名
	 * 
	 * @param routeType
	 * @param jsonFileName
	 * @return
	 */
	public HashMap parseRouteDeptDest(String routeType, String jsonFileName) {
		// Stores two keys per route: "RouteID@StartStationID" and "RouteID^Direction", each mapped
		// to "start-end" Chinese names (for example "R1@S01" gives "A-Z"). Later duplicates
		// overwrite, and any exception returns the map built so far.
		HashMap deptDest = new HashMap();
		try {
			String content = FileUtil.read(jsonFileName, "UTF-8");
			JSONArray jarr = new JSONArray(content);
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject route = jarr.getJSONObject(i);
				String startStationId = route.getString("StartStationID");
				String startName = route.getJSONObject("StartStationName").getString("Zh_tw");
				String endName = route.getJSONObject("EndStationName").getString("Zh_tw");
				String direction = route.get("Direction").toString();
				String routeId = route.getString("RouteID");
				String names = startName + "-" + endName;
				deptDest.put(routeId + "@" + startStationId, names);
				deptDest.put(routeId + "^" + direction, names);
			}
			return deptDest;
		} catch (Exception e) {
		}
		return deptDest;
	}

	/**
	 * 產生frequency3的sql
	 * @param tmpDir 下載的json存放處
	 * @param routePrefix 如tmr,tmrG, 前三碼之後為LineID
	 * @param cityEn
	 * @param outputPath sql輸出路徑
	 */
	public void writeFrequencySql(String tmpDir, String routePrefix,
			String cityEn, String outputPath) {
		// Downloads headways for cityEn and writes a script that first deletes the frequency3 rows
		// whose routeid starts with routePrefix, then inserts one row per headway.
		int writeCount = 0;

		try {
			HashMap routes = new HashMap();// tmr代號->完整routeId
			// Only tmr prefixes need the short-to-full route id map; others keep an empty map.
			if (routePrefix.startsWith("tmr")) {
				routes = buildRouteIdMap();
			}
			// The characters after the first three select a single line: "tmr" gives no filter,
			// while "tmrBR" adds the URL-encoded filter LineID eq 'BR'.
			String key = routePrefix.substring(3);

			String add = "";
			if (!key.isEmpty()) {
				key = URLEncoder.encode("LineID eq '"+key+"'");
				add = "&$filter=" + key;
			}
			
			String frequencyUrl = ApiConfig.getBaseUrl()+ "/Rail/Metro/Frequency/" + cityEn+ "?$top=100000&$format=JSON" + add;
			String outputJson = tmpDir+"/MRTFrequency"+routePrefix+".json";
			fetchFile(frequencyUrl, outputJson);
			
			
			StringBuilder sqlBuilder = new StringBuilder();

			String content = FileUtil.read(outputJson,"UTF-8");
			sqlBuilder = new StringBuilder();
			// The script sets the connection character set before the delete and inserts, so the
			// Chinese text imports correctly.
			sqlBuilder.append("/*!40101 SET NAMES utf8 */;\n");
			sqlBuilder.append("delete from frequency3 where routeid like '"
					+ routePrefix + "%';\n");

			JSONArray jarr = new JSONArray(content);
			HashSet hasUsed = new HashSet();
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject obj = jarr.getJSONObject(i);
				String routeId = obj.getString("LineID");
				JSONObject serviceDay = obj.getJSONObject("ServiceDay");
				String dateNum = "";
				String weekDay[] = new String[] { "Sunday", "Monday",
						"Tuesday", "Wednesday", "Thursday", "Friday",
						"Saturday" };
				// Each served weekday adds its digit, Sunday 0 to Saturday 6: Monday to Friday
				// gives "12345" and weekends give "06".
				for (int j = 0; j < 7; j++) {
					if (serviceDay.getBoolean(weekDay[j])) {
						dateNum += j;
					}
				}
				if (dateNum.isEmpty()) {
					System.err.println("Cant find service day for weekday");
					continue;
				}

				JSONArray timeTables = obj.getJSONArray("Headways");
				//去除重複的路線/服務日資料
				String check = routeId + ":" + dateNum;
				// Deduplicates by line and day set: the first object for a given LineID:dateNum
				// wins.
				if (hasUsed.contains(check)) {
					continue;
				}
				hasUsed.add(check);
				
				//寫入班距
				for (int j = 0; j < timeTables.length(); j++) {
					JSONObject timetable = timeTables.getJSONObject(j);
					String b_time = timetable.getString("StartTime");
					String e_time = timetable.getString("EndTime");
					String minFast = timetable.get("MinHeadwayMins").toString();
					String minSlow = timetable.get("MaxHeadwayMins").toString();

					// The route id is the prefix's first three characters plus LineID; for tmr it
					// is mapped to the full id, and a missing mapping leaves null, which
					// escapeSqlString returns unchanged and which is written as the text 'null'.
					String routeName = routePrefix.substring(0, 3) + routeId;
					if (routePrefix.startsWith("tmr")) {
						routeName = (String) routes.get(routeName);
					}

					// Column order: route, fixed '0', day digits, start time, end time, minimum
					// headway, maximum headway.
					sqlBuilder.append("insert into frequency3 values('"+ escapeSqlString(routeName) + "'," + "'0'," + "'"+ escapeSqlString(dateNum)+ "'," + "'"+ escapeSqlString(b_time)+ "',"+ "'"+ escapeSqlString(e_time)+ "',"+ "'"+ escapeSqlString(minFast)+ "',"+ "'"+ escapeSqlString(minSlow)+ "');");
					sqlBuilder.append("\n");
					writeCount++;
				}
				hasUsed.add(check);
			}
			// Any exception above skips writing the file entirely; the count printed below still
			// shows the inserts built before the failure.
			FileUtil.writeFile(outputPath, sqlBuilder.toString());
		} catch (Exception e) {
		
		}
		System.out.println("New records: " + writeCount);
	}

	/**
	 * 依車站時刻表串出各班次經過的站與時刻, 產生schedule3的sql
	 * @param routePrefix 路線前綴
	 * @param routes tmr代號->完整routeId
	 * @param stationNames stationId->中文站名
	 * @param stationIds RouteID@Direction->依序的stationId
	 * @param nameStationNamesOfRoute 路線起訖站名
	 * @param timetableJsonPath 時刻表json
	 * @param outputPath sql輸出路徑
	 */
	public void writeScheduleSql(String routePrefix,
			HashMap routes, HashMap stationNames,
			HashMap stationIds, HashMap nameStationNamesOfRoute,
			String timetableJsonPath, String outputPath) {
		// Turns per-station timetables into whole trips: it groups arrival times by line, route,
		// direction, day set and station, walks each route's station order to chain times into
		// trips, and writes one schedule3 insert per trip. The file is written only if every step
		// succeeds.
		int writeCount = 0;

		try {
			GtfsLoader.queryDbJson("select count(*) from schedule3 where routeid like '"
					+ routePrefix + "%'", -1);
			String content = FileUtil.read(timetableJsonPath,"UTF-8");

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("/*!40101 SET NAMES utf8 */;\n");
			sqlBuilder.append("delete from schedule3 where routeid like '"
					+ routePrefix + "%';\n");

			JSONArray timetableList = new JSONArray(content.toString());
			
			// LineID@RouteID@Direction@服務日
			HashSet keysOfGroup = new HashSet();
			// LineID@RouteID@Direction@服務日@StationID -> 時刻@車種
			HashMap schedules = new HashMap();

			// Objects for the same line, route, direction, day set and station append to one list
			// rather than replacing it.
			for (int i = 0; i < timetableList.length(); i++) {
				JSONObject obj = timetableList.getJSONObject(i);
				String lineId = obj.getString("LineID");
				String routeId = obj.getString("RouteID");
				String dir = obj.get("Direction").toString();
				String stationId = obj.getString("StationID");
				JSONArray timetables = obj.getJSONArray("Timetables");
				JSONObject serviceDay = obj.getJSONObject("ServiceDay");

				String dateNum = "";
				String weekDay[] = new String[] { "Sunday", "Monday",
						"Tuesday", "Wednesday", "Thursday", "Friday",
						"Saturday" };
				for (int j = 0; j < 7; j++) {
					if (serviceDay.getBoolean(weekDay[j])) {
						dateNum += j;
					}
				}
				if (dateNum.isEmpty()) {
					continue;
				}

				ArrayList newTimetables = new ArrayList();
				for (int j = 0; j < timetables.length(); j++) {
					JSONObject timetble = timetables.getJSONObject(j);
					// Normalised times put post-midnight arrivals after 23:xx and keep the string
					// comparisons used below consistent.
					String time = normalizeHour(timetble.getString("ArrivalTime"));
					String trainType;
					try {
						// A missing TrainType becomes "-", so such times match only other "-"
						// times when trips are chained.
						trainType = timetble.get("TrainType").toString();
					} catch (Exception e) {
						System.err.println("Cant find trainType: " + time);
						trainType = "-";
					}
					newTimetables.add(time + "@" + trainType);
				}

				// The group key "LineID@RouteID@Direction@dateNum" is later split on "@", so ids
				// containing "@" would shift its fields.
				String dirc = lineId + "@" + routeId + "@" + dir + "@" + dateNum;
				ArrayList onestationTimetable = (ArrayList) schedules.get(dirc + "@" + stationId);
				if (onestationTimetable == null) {
					ArrayList stationTimetable = new ArrayList();
					stationTimetable.addAll(newTimetables);
					schedules.put(dirc + "@" + stationId, stationTimetable);
				} else {
					onestationTimetable.addAll(newTimetables);
				}
				keysOfGroup.add(dirc);
			}

			// 各站時刻排序
			Iterator it = schedules.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				ArrayList newOneStationTimetable = (ArrayList) schedules.get(key);
				// Each station's list is sorted with TimeComparator before trips consume times
				// from the front of it.
				Collections.sort(newOneStationTimetable, new TimeComparator(this));
			}
			
			ArrayList keyList = new ArrayList();
			keyList.addAll(schedules.keySet());
			// This sorted key list is used only for the two log files.
			Collections.sort(keyList, new ScheduleKeyComparator(this));
			
			StringBuilder logs = new StringBuilder();
			for (Iterator iterator = keyList.iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				logs.append(key + "->" + schedules.get(key) + "\n");
			}
			// bl.txt shows all times before trips consume them, and bl3.txt further down shows the
			// leftovers; both go to the working directory.
			FileUtil.writeFile("bl.txt", logs.toString());

			ArrayList groupList = new ArrayList();
			groupList.addAll(keysOfGroup);
			// Groups are processed in RouteKeyComparator order, which fixes the order of rows in
			// the script.
			Collections.sort(groupList, new RouteKeyComparator(this));
			// 每筆班次: 路線^方向^服務日^發車時刻^起訖 與 起訖^各站時刻^站數
			ArrayList rowKeys = new ArrayList();
			ArrayList rowValues = new ArrayList();
			int totalCount = 0;

			for (Iterator iterator = groupList.iterator(); iterator.hasNext();) {
				String groupKey = (String) iterator.next();
				String vector[] = groupKey.split("@");
				String lineId = vector[0];
				String routeId = vector[1];
				String dir = vector[2];
				String dateNum = vector[3];
				// A group without a "RouteID@Direction" entry from parseStationRoutes makes the
				// iterator below throw, which aborts the whole method before any file is written.
				ArrayList routeStations = (ArrayList) stationIds.get(routeId + "@" + dir);
				HashSet visited = new HashSet();

				// Each distinct station, in route order, is tried as a trip origin; because
				// earlier origins remove the times they use, later stations only start trips with
				// leftover times.
				for (Iterator iterator2 = routeStations.iterator(); iterator2.hasNext();) {
					String stationId = (String) iterator2.next();
					if (visited.contains(stationId)) {
						continue;
					}
					visited.add(stationId);
					ArrayList stationTimes = (ArrayList) schedules.get(groupKey + "@" + stationId);
					if (stationTimes == null || stationTimes.size() == 0) {
						continue;
					}
					// A route that starts at this station supplies its own "start-end" names;
					// otherwise the station's name is paired with the end of the route for this
					// direction, so station M on route "A-Z" gives "M-Z".
					String deptDest = (String) nameStationNamesOfRoute.get(routeId + "@" + stationId);
					if (deptDest == null) {
						// A missing "RouteID^Direction" entry throws here and ends the whole run.
						String routeDeptDest[] = ((String) nameStationNamesOfRoute.get(routeId + "^" + dir)).split("-");
						String stationName = (String) stationNames.get(stationId);
						if (stationName == null) {
							System.err.println("Can't find deptdest: " + routeId + "@" + stationId);
							deptDest = "";
						} else {
							deptDest = stationName + "-" + routeDeptDest[1];
						}
					}
					System.out.println(groupKey + " " + deptDest + " " + routeStations);

					// 由此站每個時刻出發, 依站序找之後各站同車種的下一個時刻
					HashMap trips = new HashMap();
					ArrayList startTimes = new ArrayList();
					startTimes.addAll(stationTimes);
					// For each start time this walks the route from the origin, picking at each
					// station the earliest remaining time of the same train type: not earlier at
					// the origin, strictly later elsewhere. Example: route [X, A, B] starting at A
					// with A [06:00@1] and B [06:03@1]: X raises seq to 2, and the trip becomes
					// "2*06:00*A@3*06:03*B".
					for (Iterator iterator3 = startTimes.iterator(); iterator3.hasNext();) {
						String startTime = (String) iterator3.next();
						String lastTime = startTime.split("@")[0];
						String trainType = startTime.split("@")[1];
						HashSet passed = new HashSet();
						int seq = 1;
						boolean started = false;
						for (int k = 0; k < routeStations.size(); k++) {
							String code = (String) routeStations.get(k);
							// A station listed twice on a route is used only once per trip.
							if (passed.contains(code)) {
								continue;
							}
							passed.add(code);
							boolean isStart = code.equals(stationId);
							if (isStart) {
								started = true;
							}
							// Stations before the origin still advance seq, so stop numbers match
							// positions on the full route.
							if (!started) {
								seq++;
								continue;
							}
							ArrayList times = (ArrayList) schedules.get(groupKey + "@" + code);
							if (times == null) {
								seq++;
								continue;
							}
							String arrival = null;
							// The origin's list is the same object as in schedules, so removals
							// here affect later origins, while startTimes is a copy, so iterating
							// over it is unaffected.
							for (int m = 0; m < times.size(); m++) {
								String typeTime[] = ((String) times.get(m)).split("@");
								if (trainType.equals(typeTime[1])
										&& (isStart && typeTime[0].compareTo(lastTime) >= 0
										|| !isStart && typeTime[0].compareTo(lastTime) > 0)) {
									arrival = typeTime[0];
									// 已使用的時刻移除, 不再配給其他班次
									times.remove(m);
									// A chosen time is removed so no other trip can reuse it;
									// lastTime then forces the next station to be strictly later.
									break;
								}
							}
							if (arrival == null) {
								seq++;
								continue;
							}
							// For tmr, station codes are replaced by their full ids when
							// buildRouteIdMap has an entry.
							if (routePrefix.equals("tmr")) {
								String fullCode = (String) routes.get(code);
								if (fullCode != null) {
									code = fullCode;
								}
							}
							String stop = seq + "*" + arrival + "*" + code;
							String oldStops = (String) trips.get(startTime);
							if (oldStops != null) {
								stop = oldStops + "@" + stop;
							}
							trips.put(startTime, stop);
							seq++;
							lastTime = arrival;
						}
					}

					ArrayList tripKeys = new ArrayList();
					tripKeys.addAll(trips.keySet());
					// Trips are emitted in TripTimeComparator order over their "time@type" keys.
					Collections.sort(tripKeys, new TripTimeComparator(this));
					for (Iterator iterator4 = tripKeys.iterator(); iterator4.hasNext();) {
						String startTime = (String) iterator4.next();
						String stops = (String) trips.get(startTime);
						String time = startTime.split("@")[0];
						// The number of stops equals the number of "@"-joined entries, and it is
						// written to both count columns.
						int stopCount = stops.split("@").length;
						String newRouteId = routePrefix + lineId;
						if (routePrefix.equals("tmr")) {
							String fullCode = (String) routes.get(newRouteId);
							if (fullCode != null) {
								newRouteId = fullCode;
							}
						}
						// The destination column is "1_" plus the names, or empty when no names
						// were found.
						String destination = !deptDest.isEmpty() ? "1_" + deptDest : "";
						String rowKey = newRouteId + "^" + dir + "^" + dateNum + "^" + time + "^" + deptDest;
						String addKey;
						// rowKeys and rowValues are parallel lists: index i of one always pairs
						// with index i of the other.
						if (rowKeys.contains(rowKey)) {
							// 鍵值重複: 站數較多的一筆保留原時刻, 另一筆改用調整後的時刻
							int index = rowKeys.indexOf(rowKey);
							int oldCount = Integer.parseInt(((String) rowValues.get(index)).split("\\^")[2]);
							// On a duplicate key the row with more stops keeps the original time
							// and the other one gets the key built with
							// CsvLineParser.normalizeCode; only keys are swapped, and values stay
							// where they are.
							String adjustedTime = CsvLineParser.normalizeCode(time, 1);
							addKey = newRouteId + "^" + dir + "^" + dateNum + "^" + adjustedTime + "^" + deptDest;
							if (stopCount > oldCount) {
								rowKeys.set(index, addKey);
								addKey = rowKey;
							}
						} else {
							addKey = rowKey;
						}
						rowKeys.add(addKey);
						// The value is "destination^stops^stopCount"; the count is read back as
						// the third "^" field, both here and when the inserts are written.
						rowValues.add(destination + "^" + trips.get(startTime) + "^" + stopCount);
						totalCount++;
					}
				}
			}

			StringBuilder restLogs = new StringBuilder();
			for (Iterator iterator = keyList.iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				restLogs.append(key + "->" + schedules.get(key) + "\n");
			}
			// Written after all trips are built, so it lists only times that no trip consumed.
			FileUtil.writeFile("bl3.txt", restLogs.toString());

			// Column order: route, direction, day digits, start time, destination, stop string,
			// fixed '1', then the stop count twice.
			for (int i = 0; i < rowKeys.size(); i++) {
				String keyVector[] = ((String) rowKeys.get(i)).split("\\^");
				String valueVector[] = ((String) rowValues.get(i)).split("\\^");
				int stopCountValue = Integer.parseInt(valueVector[2].trim());
				sqlBuilder.append("insert into schedule3 values('" + escapeSqlString(keyVector[0]) + "','" + escapeSqlString(keyVector[1]) + "','"
						+ escapeSqlString(keyVector[2]) + "','" + escapeSqlString(keyVector[3]) + "','" + escapeSqlString(valueVector[0]) + "','" + escapeSqlString(valueVector[1]) + "','1',"
						+ stopCountValue + "," + stopCountValue + ");\n");
				writeCount++;
			}
			FileUtil.writeFile(outputPath, sqlBuilder.toString());
			System.out.println("Totally "+totalCount+" schedules");
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("New records: " + writeCount);
	}
	

	// 跳脫sql字串常值中的特殊字元
	private static String escapeSqlString(String value) {
		// A null value is returned as null, which becomes the text null when concatenated into the
		// SQL.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the backslashes added for quotes and control
		// characters are not doubled again: O'Hare becomes O\'Hare.
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\0", "\\0").replace("\n", "\\n")
				.replace("\r", "\\r").replace("\u001a", "\\Z");
	}

	/**
	 * Delegates the download to BusDataPreparer2.runInThread with this builder's debug flag and
	 * returns its success flag.
	 */
	public boolean fetchFile(String webpageFetchCsvUrl,
			String outputCsv){
		BusDataPreparer2 preparer = new BusDataPreparer2();
		preparer.debugLog = debug;
		return preparer.runInThread(webpageFetchCsvUrl, outputCsv);
	}
	
	public boolean debug=false;

	/**
	 * 產生時刻表或班距sql, 並可選擇上傳到server
	 * 
	 * @param targetPath
	 * @param city
	 */
	public void processLine(String targetPath,
			String city) {
		// Writes a schedule3 timetable script, or a frequency3 headway script for tcr, tmrBR and
		// tmrY, into targetPath, then asks on the console whether to upload it.
		File og = new File(targetPath);
		if (!og.exists()) {
			og.mkdirs();
		}
		boolean isFrequency = false;
		
		// The city code is looked up from the first three characters only, so "tmrBR" and "tmrY"
		// resolve like "tmr" before the overrides below.
		String cityEn = CityCodeResolver.getCityCode(city.substring(0, 3));
		if (cityEn.isEmpty()) {
			return;
		}
		// TaipeiMRT and tmrY get explicit code overrides for the API paths.
		if (cityEn.equals("TaipeiMRT")) {
			cityEn = "TRTC";
		}
		if (city.equals("tmrY")) {
			cityEn = "NTMC";
		}
		
		HashMap routes = new HashMap();
		// Only the exact city "tmr" builds the full-id map; every other city, including other tmr
		// variants, gets an empty map.
		HashMap routeIdMap = city.equals("tmr") ? buildRouteIdMap() : routes;
		String outputPath;
		// The timetable branch chains four steps: station order (parseStationRoutes), route
		// endpoints (parseRouteDeptDest), the timetable download, then writeScheduleSql.
		if (!city.equals("tcr") && !city.equals("tmrBR") && !city.equals("tmrY")) {
			String currentRows = countOldRows(city, "schedule3");
			System.out.println("OldTable count: " + currentRows);

			String webUrl = ApiConfig.getBaseUrl() + "/Rail/Metro/StationOfRoute/"
					+ cityEn + "?$top=100000&$format=JSON";
			String stationOfRouteJson = targetPath + "/MRTStationOfRoute" + city + ".json";
			fetchFile(webUrl, stationOfRouteJson);
			HashMap stationNames = new HashMap();
			// stationNames is filled as a side effect of parseStationRoutes and is used for
			// origins that are not a route start.
			HashMap routeStationIds = parseStationRoutes(city, stationOfRouteJson, stationNames);

			webUrl = ApiConfig.getBaseUrl() + "/Rail/Metro/Route/"
					+ cityEn + "?$top=100000&$format=JSON";
			String routeJson = targetPath + "/MRTRoute" + city + ".json";
			fetchFile(webUrl, routeJson);
			// deptDest supplies both the "@StartStationID" and "^Direction" lookups that
			// writeScheduleSql needs.
			HashMap deptDest = parseRouteDeptDest(city, routeJson);

			webUrl = ApiConfig.getBaseUrl() + "/Rail/Metro/StationTimeTable/"
					+ cityEn + "?$top=100000&$format=JSON";
			String timetableJson = targetPath + "/MRTTimetable" + city + ".json";
			fetchFile(webUrl, timetableJson);

			outputPath = targetPath + "/" + city + "timetable.sql";
			writeScheduleSql(city, routeIdMap, stationNames, routeStationIds,
					deptDest, timetableJson, outputPath);
		} else {
			String currentRows = countOldRows(city, "frequency3");
			System.out.println("OldTable count: " + currentRows);
			outputPath = targetPath + "/" + city + "frequency.sql";
			writeFrequencySql(targetPath, city, cityEn, outputPath);
			isFrequency = true;
		}
		System.out.println("timetable writting result were saved to bl.txt and bl3.txt");
		System.out.println("Schedule file is write to " + outputPath);
		// Blocks on standard input; any answer starting with "y" uploads, and an input stream that
		// is already closed makes nextLine throw NoSuchElementException.
		Scanner scanner = new Scanner(System.in);
		System.out.println("Upload schedule data to server?(y/n)");
		if (scanner.nextLine().startsWith("y")) {
			uploadToServers(outputPath, isFrequency);
		}
	}

}
