package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.ZipUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class BusDataPreparer3 {
	public static String busPrefix = "hkbC";
	public static String dataDir = null;    //existing data dir to read stop locations (lat/lon) from

	static Object lock = new Object();
	public static boolean downloadEnabled = true;

	public static boolean debug = false;
	public static boolean verbose = false;
    public static boolean dataDirReady = false;
	
	public HashSet<String> seenRoutes = new HashSet<String>();
	public HashSet<String> seenStops = new HashSet<String>();
	public HashSet<String> routeIdSet = new HashSet<String>();
	public HashMap routeMap = new HashMap();
	public HashMap stopMap = new HashMap();
	public HashSet processedIds = new HashSet();
	public String routeData = "";
	public String stopData = "";
	public String stopLocationData = "";

	public String tempDbName = "bushongkonggmbtmp";


	public void copyDataFiles(String outDir) {
	try {
		appendFile(tempDbName + "/route", outDir + "/route");
		appendFile(tempDbName + "/stop", outDir + "/stop");
		appendFile(tempDbName + "/stoplocation", outDir + "/stoplocation");
		String []idmap = FileUtil.readLine(tempDbName + "/idmap");
		//for idmap, remove all gmb ids
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < idmap.length; i++) {
			if (idmap[i].startsWith("gmb")) {
				continue;
			}
			sb.append(idmap[i] + "\n");
		}
		FileUtil.writeFile(outDir + "/idmap", sb.toString());
	} catch (Exception e) {
			}
		}

/**
 * Reports the stops of CTB routes whose stop location has no entry in londonLaptIdStopId
 * @param outDir
 */
	public void reportMissingStopCodes(String outDir) {
	ReadBusInfoDB.clear();
	ReadStopInfo.clear();
	ReadBusInfoDB.initialize(outDir, "Zh_tw");
	
	for (String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
		if (routeId.startsWith("hkbD")) {
			continue;
		}
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);

		if (!routeInfo.companyName.contains("城巴")) {
			continue;
		}

		ArrayList<StopInfo> stopInfoList2 = ReadStopInfo.getStopInfoByRouteId(routeId);
		for (StopInfo stopInfo : stopInfoList2) {				
			if (!ReadBusInfoDB.londonLaptIdStopId.containsKey(stopInfo.stopLocationId)) {
				System.out.println("Not Found StopCode: " + routeInfo.routeId + " " + routeInfo.name + " " + stopInfo.stopId + " " + stopInfo.name());								 
			}
		}
	}
}


/**
 * Generate stop file
 * @param outDir
 */
	public void writeStopFile(String outDir) {
		try {
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize(new ArrayList<String>(Arrays.asList(outDir)), "Zh_tw");
		StringBuilder sbStop = new StringBuilder();

		ArrayList<String> allRouteId = new ArrayList<String>();
		allRouteId.addAll(ReadBusInfoDB.allRouteIdList);
		Collections.sort(allRouteId, new RouteIdComparator3(this));
			

		for (String routeId : allRouteId) {

			ArrayList<StopInfo> stopInfoList2 = ReadStopInfo.getStopInfoByRouteId(routeId);

			String []goList = {"0", "1"};
			ArrayList<String> lineList = new ArrayList<String>();
			for (String go : goList) {	
				HashMap<String, ArrayList<Integer>> seq = new HashMap<String, ArrayList<Integer>>();
				for (StopInfo stopInfo : stopInfoList2) {				
					if (!stopInfo.goBack.equals(go)) {
						continue;
					}
					//collect the sequence numbers of each stop id (a stop id may be visited multiple times)
					ArrayList<Integer> count = seq.get(stopInfo.stopId);
					if (count != null) {
						count.add(stopInfo.sequenceNo);
					} else {
						ArrayList<Integer> list = new ArrayList<Integer>();
						list.add(stopInfo.sequenceNo);
						seq.put(stopInfo.stopId, list);
					}
				}

				for (StopInfo stopInfo : stopInfoList2) {				
					if (!stopInfo.goBack.equals(go)) {
						continue;
					}

					//we rename stopId that is visited multiple like 108_1 107_2 ...
					if (seq.get(stopInfo.stopId).size() > 1) {
						stopInfo.stopId = stopInfo.stopId + "_" + stopInfo.sequenceNo;
					}
					
					String line = "";
					if (routeId.startsWith("hkbD") || routeId.startsWith("hkbK") || routeId.startsWith("hkg") ) {
						line = stopInfo.goBack+ "," + String.format("%04d", stopInfo.sequenceNo)
							+ "," + stopInfo.routeId
							+ "," + stopInfo.stopId+ "," + stopInfo.stopLocationId;
					} else {
						line = stopInfo.goBack+ "," + stopInfo.sequenceNo
							+ "," + stopInfo.routeId
							+ "," + stopInfo.stopId+ "," + stopInfo.stopLocationId;
					}
						
					lineList.add(line);
				}
			}


			Collections.sort(lineList, new StopLineComparator(this));
			for (String line : lineList) {
				//format seqno
				if (routeId.startsWith("hkbD") || routeId.startsWith("hkbK") || routeId.startsWith("hkg")) {
					String []line2 = line.split(",");
					line =  line2[0] + "," + Integer.parseInt(line2[1]) + "," + line2[2] + "," + line2[3] + "," + line2[4] + "\n";
				} else {
					line += "\n";
				}					
			
				sbStop.append(line);					
			}
		}

	FileUtil.writeFile(outDir + "/stop", sbStop.toString());				
 } catch (Exception e) {
	}		
}


	public String parseTrafficImageXml(String jsonTxt) {
		StringBuilder sb = new StringBuilder();
		try {
			JSONObject json = XML.toJSONObject(jsonTxt);//org.json.XML
			if (debug) {System.out.println(json);}			
			JSONObject imageList = json.getJSONObject("image-list");
			JSONArray imageArray = imageList.getJSONArray("image");	
			for (int i = 0; i < imageArray.length(); i++) {
				JSONObject imageInfo = imageArray.getJSONObject(i);				

				String desc = imageInfo.getString("description");
				desc = desc.replace(",", "");
				String latitude = imageInfo.get("latitude").toString();
				String longitude = imageInfo.get("longitude").toString();
				String imageUrl = imageInfo.getString("url");

				if (!sb.toString().isEmpty()) {
					sb.append("\n");
				}
				String line = desc + "," + imageUrl + "," + latitude + "," + longitude;
				sb.append(line);
			}
		} catch (Exception e) {
		}
		return sb.toString();
	}
	
	public void downloadTrafficImages(String outFile) {
		String url = ServerConfig.getUrlPrefix(1) 
			+ "static.data.gov.hk/td/traffic-snapshot-images/code/Traffic_Camera_Locations_Tc.xml";
		try {
			JSONArray stopInfoArray = new JSONArray();
            if (debug) {System.out.println("[BUS] Downloading ...." + url);}				
			HttpURLConnection con = null;
			URL obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");		
 	        con.setRequestProperty("accept", "application/xml");
    	    con.setRequestProperty("User-Agent", "Mozilla/5.0");

			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { //success
				InputStream inputStream =    con.getInputStream(); 
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader in = new BufferedReader(inputStreamReader);
				String inputLine;
				StringBuilder sb = new StringBuilder();

				while ((inputLine = in.readLine()) != null) {
					sb.append(inputLine);	
				}

				in.close();
				inputStreamReader.close();
				inputStream.close();
				con.disconnect();
				if (debug) {System.out.println(sb.toString());}
				FileUtil.writeFile(outFile, parseTrafficImageXml(sb.toString()));				
				System.out.println("Write traffic image file to " + outFile);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void downloadJunctionData(String outFile) {

		String url = ServerConfig.getUrlPrefix(1) 
			+ "www.td.gov.hk/datagovhk_td/junctions-with-rlc/resources/junctions_with_rlc.kmz";
		try {
			String downloadFile = outFile+ ".zip";
			ZipUtil.download(url, outFile+ ".zip");
			ZipUtil.unzip(downloadFile, outFile+ "tmp");
			String xml = FileUtil.read(outFile+ "tmp" +"/doc.kml", "UTF-8");
			int start = 0;
			StringBuilder sb = new StringBuilder();
			while (true) {
				int pos = xml.indexOf("<Placemark", start);
				if (pos < 0) {
					break;
				}
				start = xml.indexOf("</Placemark", pos + 1);
				if (start < 0) {
					break;
				}
				start += 1;
				String result = xml.substring(pos, start);
				String areaEn = matchGroup(result, "<SimpleData name=\"SITE_DESC_ENG\">(.*?)</SimpleData>");
				String areaChi = matchGroup(result, "<SimpleData name=\"SITE_DESC_CHI\">(.*?)</SimpleData>");
				String coord = matchGroup(result, "<coordinates>(.*?)</coordinates>");
				String []coordA = coord.split(",");
				String line = areaChi.replace(",", "")
					+ "," + areaEn.replace(",", "") 
					+ "," + coordA[1] + "," + coordA[0];

				if (!sb.toString().isEmpty()) {
					sb.append("\n");
				}
				sb.append(line);
			}
			FileUtil.writeFile(outFile, sb.toString());				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


   /**
	*  Returns the route id whose part after the first three characters equals the suffix, or null
	*/
	public String findRouteIdBySuffix(String suffix) {
		for (String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
			if (suffix.equals(routeId.substring(3))) {
				return routeId;				
			}
		}				
		return null;
	}

	public void downloadGmbData(String outDir) {
		try {
			if (dataDir != null) {
				System.out.println("Use stopLocation Info(lat/lon) from " + dataDir);
				System.out.println("If you want to re-download stoplocation info, remark the next line");
				ReadBusInfoDB.initialize(dataDir, "zh_tw");
			}
			System.out.println("Downloading GMB bus data");
			File outDirFile = new File(outDir);
			if (!outDirFile.exists()) {
				outDirFile.mkdir();
			}
			File newDataDir = new File("HKBusDataNew");
			if (!newDataDir.exists()) {
				newDataDir.mkdir();
			}
			
			//stop id -> name_tc@@name_en
			HashMap<String, String> gmbIdMap = new HashMap<String,String>();	
			
			String []region =  {"HKI", "KLN", "NT"};
			String []region2 =  {"港島區", "九龍區", "新界區"};
			String []region3 =  {"HongKong Island", "Kowloon", "New Territories"};

			StringBuilder sb = new StringBuilder();
			StringBuilder sb2 = new StringBuilder();
			StringBuilder sbStop = new StringBuilder();
			StringBuilder sbStoplocation = new StringBuilder();
			
			//routeId#routeName -> route info
			HashMap<String, JSONObject> mapRouteInfo = new HashMap<String, JSONObject>();	


			//1. Form route set
			for (int ri = 0; ri < region.length; ri++) {
				//all routes in the region
				String source = ServerConfig.getUrlPrefix(1) + "data.etagmb.gov.hk/route/" + region[ri];
				source = downloadWithRetry(source, 5, 1000, 4000);
				JSONObject json = new JSONObject(source);
				JSONObject data = json.getJSONObject("data");
				JSONArray routes = data.getJSONArray("routes");
				
				for (int i = 0; i < routes.length(); i++) {
					String route = routes.getString(i);		
					System.out.println("Processing route : " + region[ri] + " " + route + " " + (i+1) + "/" + routes.length());

					source = ServerConfig.getUrlPrefix(1) 
						+ "data.etagmb.gov.hk/route/" + region[ri] + "/" + route;
					CtbNwfbIdMapBuilder build = new CtbNwfbIdMapBuilder();
					String response = build.request(source, "get", null, null, 3);

					try {
						JSONObject json2 = new JSONObject(response);
						JSONArray data2 = json2.getJSONArray("data");
						for (int j= 0; j < data2.length(); j++) {
							JSONObject routeObj = data2.getJSONObject(j);
							routeObj.put("area", region2[ri]);
							routeObj.put("areaen", region3[ri]);

							String routeId = routeObj.get("route_id").toString();
							mapRouteInfo.put(routeId + "#" + route, routeObj);					
						}
					} catch (Exception e) {
						System.err.println(e);											
					}
				} //each route of a region
			}

			//2. for each route, collect its directions and stops
			ArrayList<String> routeKeysList = new ArrayList<String>();
			routeKeysList.addAll(mapRouteInfo.keySet());
			Collections.sort(routeKeysList, new RouteKeyComparator(this));
			for (String info : routeKeysList) {
				String routeName = info.split("#")[1];
				String routeId = info.split("#")[0];
				System.out.println("Processing " + info);
				JSONObject routeObj = mapRouteInfo.get(info);			
				String area = routeObj.getString("area");
				if (!area.isEmpty()) {area = "@@&" + area;}
				String areaen = routeObj.getString("areaen");
				if (downloadEnabled &&  !areaen.isEmpty()) {areaen = "@@&" + areaen;} else {areaen = "";}
					
				JSONArray directionArray = routeObj.getJSONArray("directions");
				for (int dirSeq = 0; dirSeq < directionArray.length(); dirSeq++) {
					JSONObject dirObj = directionArray.getJSONObject(dirSeq);
					int routeSeq = dirObj.getInt("route_seq");
					String fjourney = dirObj.getString("orig_tc").replace(",", "").trim();
					String tjourney = dirObj.getString("dest_tc").replace(",", "").trim();

					String f2journey = dirObj.getString("orig_en").replace(",", "").trim();
					int goBack = routeSeq - 1;
					String t2journey = dirObj.getString("dest_en").replace(",", "").trim();
					if (f2journey.isEmpty()) {
						f2journey = fjourney;
					}
					if (t2journey.isEmpty()) {
						t2journey = tjourney;
					}
					
					
					//route line and id map entries are written once per route
					if (dirSeq == 0) {
						String outboundLine = tjourney + area + "," + fjourney + "," + routeName + "##" + "專線小巴" + "," + "hkg" + routeId +  "," + routeName + "##" + "GMB" 
							+ "," + t2journey + areaen  + "," + f2journey + "," + routeName + "##" + "專線小巴";

						sb.append(outboundLine + "\n");
						sb2.append("hkg" + routeId + "," + "hkg" + routeId + "\n");
						sb2.append("gmb" + routeName + fjourney + tjourney + "," + "1" + "\n");
					}
					String source = ServerConfig.getUrlPrefix(1) 
						+ "data.etagmb.gov.hk/route-stop/" + routeId + "/" + (routeSeq);
					CtbNwfbIdMapBuilder build = new CtbNwfbIdMapBuilder();
					String response = build.request(source, "get", null, null, 3);
					try {
						JSONObject json3 = new JSONObject(response);
						JSONObject data3 = json3.getJSONObject("data");
						JSONArray stopArray = data3.getJSONArray("route_stops");

						for (int stopSeq = 0; stopSeq < stopArray.length(); stopSeq++) {
							JSONObject stopObj = stopArray.getJSONObject(stopSeq);							
							String stopId	= stopObj.get("stop_id").toString();
							String nameTc	= stopObj.getString("name_tc").replace(",", "");
							String nameEn	= stopObj.getString("name_en").replace(",", "");
							//Note not equal to stopSeq
							int seq	= stopObj.getInt("stop_seq");

							//goback, seq, route id, stop id, stop location id
							String transId = "hkg" + routeId + "," + "hkg"  + stopId + "_" + goBack;
							String transLocId = "hkg"  + stopId;
							sbStop.append(goBack + "," + (seq) + "," + transId + "," + transLocId + "\n");

							gmbIdMap.put( stopId, nameTc + "@@" + nameEn);
						}
					} catch (Exception e) {
						//stops of this direction are skipped
					}				
				}
				
			}


			//stop positions
			 Set<String> stopKeys = gmbIdMap.keySet();
			 ArrayList<String> stopKeysList = new ArrayList<String>();
			 stopKeysList.addAll(stopKeys);
			 Collections.sort(stopKeysList, new StopNameComparator(this));
			 HashMap<String, String> gmbIdGpsMap = fetchStopIdsConcurrently(stopKeysList);
			
			//Second pass
			for(String key: stopKeysList){
				String name = gmbIdMap.get(key);
				String nameTc = name.split("@@")[0];
				String nameEn = name.split("@@")[1];

				String gmbCompanyCoord = gmbIdGpsMap.get(key);
				double lat = 0;
				double lon = 0;
				if (gmbCompanyCoord != null) {
					lat = Double.parseDouble(gmbCompanyCoord.split("@")[0]);
					lon = Double.parseDouble(gmbCompanyCoord.split("@")[1]);
				}
				String line = "hkg" + key + "," + lon + "," + nameTc + "," + lat + "," + nameEn + "," + nameTc;
				sbStoplocation.append(line + "\n");
				sb2.append("hkg" + key + "," + "hkg" + key + "\n");
			}

		 FileUtil.writeFile(outDir + "/idmap", sb2.toString());	
	 FileUtil.writeFile(outDir + "/route", sb.toString());				
	 FileUtil.writeFile(outDir + "/stop", sbStop.toString());				
	 FileUtil.writeFile(outDir + "/stoplocation", sbStoplocation.toString());				
} catch (Exception e) {
 e.printStackTrace();
} 

 }


	public String decodeHtmlEntities(String html) {
		Pattern r = Pattern.compile("(\\&#(.*?);)");
		Matcher m = r.matcher(html);
		String newHtml = html;

		while (m.find()) {
			int charCode = Integer.parseInt(m.group(2));
			char c = (char) charCode;
			newHtml = newHtml.replace(m.group(1), c + "");
		}
		if (!newHtml.equals(html)) {
			System.out.println("Convert " + html + " -> " + newHtml);
		}
		return newHtml;
	}

	/**
	*  Collects the first cell of each row of the pulldown tables.
	*  The row format is: <tr><td>..</td><td></td><td>..</td></tr>, header rows use <th>
	*/
	public ArrayList parseTableFirstColumn(String text) {
		ArrayList <String> items = new ArrayList<String>();
		text = text.replace("\r\n", "\n").replace("\n", "");
		Pattern pt = Pattern.compile("<table class=\"table-d table-topline pulldownTable\">(.*?)</table>");
		
		Matcher mt = pt.matcher(text);
	
		while (mt.find()) {
			Pattern pr = Pattern.compile("<tr>(.*?)</tr>");
			Matcher mr = pr.matcher(mt.group(1));
			while (mr.find()) {
				String row = mr.group(1);		
				Pattern pc = Pattern.compile("<td>(.*?)</td>.*?<td>.*?</td>.*?<td>.*?</td>");
				Matcher mc = pc.matcher(row);
				String cell = "";
				if (mc.find()) {
					cell = mc.group(1).trim();
				} else {
					Pattern pch = Pattern.compile("<th.*?>(.*?)</th>.*?<th.*?>.*?</th>.*?<th.*?>.*?</th>");
					Matcher mch = pch.matcher(row);
					if (mch.find()) {
						String content = mch.group(1).trim().replace("&#32171;", "綫");
						cell = content;
					} else {
						continue;
					}
				}

				items.add(cell);
			}
		}
	return items;	
	}
}
