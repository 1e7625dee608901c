package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.MRTRoute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataPreparer2 {
	public boolean fallbackEnabled = false;
	public static HashSet knownIds = new HashSet();
	public static boolean enabled = true;
	
	public static String[] operatorCodes = new String[] {"int", "mia", "nan", "hsn", "hsc", "yil", "hua", "yun", "pin", "cyc", "cyi", "tai", "chc", "kee"};
	public static String[] excludedCodes = new String[] {"pen"};
	
	public static final String byteOrderMark = "\uFEFF";
	public static boolean busy = false;
	
	public void writeStopLocation(String city, String dataFolder, boolean localData){
		ReadStopInfo.clear();
		ReadBusInfoDB.clear();
		ReadBusInfoDB.initialize(dataFolder, "En");
		
		HashMap stopLocationIdMap = ReadBusInfoDB.stopLocationIdMap;
		Set set = stopLocationIdMap.keySet();
		HashMap m = new HashMap();
		ArrayList<String> specificBearings = new ArrayList(Arrays.asList(new String[] {"SW", "SE", "NW", "NE"}));
		boolean containsSpecificBearing = false;
		boolean containsNonSpecificBearing = false;
		for(Object key : set){
			StopLocation location = (StopLocation) stopLocationIdMap.get(key);
			String k = ((String) key).substring(3);
			m.put(k, new StopRecord(this, k, location.nameSrc, location.name, location.lat + "", location.lon + "", location.bearing));
			// Detect whether the existing bearings use diagonal directions
			if(specificBearings.contains(location.bearing)){
				containsSpecificBearing = true;
			}
			if(!location.bearing.isEmpty()){
				containsNonSpecificBearing = true;
			}
		}
		boolean addBearing = false;
		for(String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList){
			ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
			String[] dirs;
			if(MRTRoute.isMRTRoute(routeId)){
				dirs = new String[]{ "0" };
			}else{
				dirs = new String[]{ "0", "1" };
			}
			for(String dir : dirs){
				ArrayList<StopInfo> cStops = new ArrayList();
				for(StopInfo st : stopInfos){
					if(!st.goBack.equals(dir)) continue;
					cStops.add(st);
				}
				for(int i = 0; i < cStops.size(); i++){
					StopInfo st = cStops.get(i);
					if(st.bearing().isEmpty()){
						String newBearing;
						if(i == cStops.size() - 1){
							// use gps from prev station
							StopInfo st1 = cStops.get(i - 1);
							StopInfo st2 = cStops.get(i);
							if(containsSpecificBearing == false && containsNonSpecificBearing == true)
								newBearing = GPSDistance.getBearing4(st1.lat().doubleValue(), st1.log().doubleValue(), st2.lat().doubleValue(), st2.log().doubleValue());
							else
								newBearing = GPSDistance.getBearing(st1.lat().doubleValue(), st1.log().doubleValue(), st2.lat().doubleValue(), st2.log().doubleValue());
						}else{
							// use gps from next station
							StopInfo st1 = cStops.get(i);
							StopInfo st2 = cStops.get(i + 1);
							if(containsSpecificBearing == false && containsNonSpecificBearing == true)
								newBearing = GPSDistance.getBearing4(st1.lat().doubleValue(), st1.log().doubleValue(), st2.lat().doubleValue(), st2.log().doubleValue());
							else
								newBearing = GPSDistance.getBearing(st1.lat().doubleValue(), st1.log().doubleValue(), st2.lat().doubleValue(), st2.log().doubleValue());
						}
						StopRecord rec = (StopRecord) m.get(st.stopLocationId.substring(3));
						if(rec != null){
							rec.bearing = newBearing;
						}
						addBearing = true;
					}
				}
			}
		}
		if(addBearing == true){
			String content = buildLocationResult(city, m);
			String result = buildCsvRows(city, content, "result", new ArrayList(Arrays.asList(new String[]{"id", "lon", "name", "lat", "english"})), localData);
			FileUtil.writeFile(dataFolder + "/" +"stoplocation", result);
		}
	}
	
	public void processOperatorRoutes(String code, HashMap routeIdMap, HashSet routeIdGroup){
		try{
			String content = FileUtil.read(code + "_opdroute.json", "UTF-8");
			JSONArray arr = new JSONArray(content);
			int start = 0;
			int index = 0;
			HashSet knownIds = new HashSet();
			for(int i = 0; i < arr.length(); i++){
				JSONObject obj = arr.getJSONObject(i);
				String id = obj.get("ID").toString();
				knownIds.add(id);
			}
			Iterator iter = knownIds.iterator();
			StringBuilder builder = new StringBuilder();
			// route ids are requested in batches of 150
	    	while(iter.hasNext()){
	    		String routeId = (String) iter.next();
    			if(!builder.toString().isEmpty()) builder.append(",");
    			builder.append(routeId);
    			index++;
    			if(index == 150){
    				loadStopFile(code, start, builder.toString(), routeIdMap, routeIdGroup);
    				start++;
    				index = 0;
    				builder = new StringBuilder();
    			}
	    	}
	    	if(!builder.toString().isEmpty()) loadStopFile(code, start, builder.toString(), routeIdMap, routeIdGroup);
		}catch(Exception ex){
		}
	}
	
	public void exportRouteCsv(JSONObject root, String fileName){
		try{
			JSONArray arr = root.getJSONObject("root").getJSONArray("item");
			StringBuilder builder = new StringBuilder();
			for(int i = 0; i < arr.length(); i++){
				JSONObject obj = arr.getJSONObject(i);
				String[] csvFields = new String[]{ "路線", "路線名稱", "方向", "站序", "中文站點名稱", "英文站點名稱", "經度", "緯度" };
				String line = "";
				for(int j = 0; j < csvFields.length; j++){
					String value = obj.get(csvFields[j]).toString();
					if(!line.isEmpty()){
						line += ",";
					}
					// to make simple
					value = value.replace(",", "");
					line += value;
				}
				if(!builder.toString().isEmpty()) builder.append("\n");
				builder.append(line);
			}
			FileUtil.writeFile(fileName, builder.toString());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	public boolean runInThread(String zipName, String city){
		AsyncRequestThread thread = new AsyncRequestThread(this, zipName, city);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return fallbackEnabled;
	}
	public String buildStationIds(String city, String dataFolder){
		int counter = 0;
		StringBuilder builder = new StringBuilder();
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize(dataFolder, "Zh_tw");
		HashSet ids = ReadBusInfoDB.allRouteIdList;
		ArrayList al = new ArrayList();
		al.addAll(ids);
		Collections.sort(al, new RouteIdComparator(this));
		for(Object obj : al){
			String routeId = (String) obj;
			String stationIds = "";
			boolean success = true;
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			for(Object obj2 : stops){
				StopInfo stopInfo = (StopInfo) obj2;
				String stationKey = stopInfo.routeId + "&" + stopInfo.stopId.split("_")[0].substring(3) + "&" + (Integer.parseInt(stopInfo.goBack) + 1);
				String stationId = (String) ReadBusInfoDB.stopIdStationIdMap.get(stationKey);
				if(stationId != null){
					if(!stationIds.isEmpty()) stationIds += "\n";
					stationIds += stationKey + "," + stationId;
				}else{
					String name = ReadBusInfoDB.getStopLocationIdName(stopInfo.stopLocationId);
					RouteInfo ri = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
					System.out.println("StationId not exist: " + stationKey + "(" + ri.name + "," + name + ")");
					success = false;
					break;
				}
			}
			if(!success){
				System.out.println("getStationId for route: " + routeId);
				for(int a = 0; a < 3; a++){
					stationIds = GtfsLoader.getStationIds(routeId);
					try {
						System.out.println("Sleep 5 secs");
						Thread.sleep(5000l);
					} catch (Exception ex) {
					}
					
					if(!stationIds.isEmpty()) break;
				}
			}
			if(!stationIds.isEmpty()){
				if(!builder.toString().isEmpty()) builder.append("\n");
				builder.append(stationIds);
				if(counter % 50 == 0){
					System.out.println("Processing statioId " + counter);
				}
				
				counter++;
			}
		}
		return builder.toString();
	}
	
	public HashMap fetchRouteIdMap(String code, HashSet routeIds){
		HashMap result = new HashMap();
		if(enabled == false) return result;
		if(code.equals("tch")) return result;
		if(code.equals("tao") || code.equals("ksn")){
			processOperatorRoutes(code, result, routeIds);
		}
		
		return result;
	}
	
	public void processOperator(String operatorCode, String city, String dataFolder){
		buildCityData(operatorCode, city);
		if(!city.equals("tra")){
			writeRouteCounts(operatorCode, dataFolder);
		}
	}

	public void loadKee4IdMap(HashMap m){
		long t = new Date().getTime();
		String url = "ebusxx*klcbaaa+govxx*twyy*IMPzz*jspyy*rwd_apiyy*ajax_ParamInfo.jsp?paramType=GetPathList&TypeId=KL%2C70%2C10&Lang=cht&_=" + t;
		url = decodeUrl(url);
		try{
			downloadFile(url, "tmp/kee4idmap.json");
			String content = FileUtil.read("tmp/kee4idmap.json", "UTF-8");
			JSONArray arr = new JSONArray(content);
			for(int i = 0; i < arr.length(); i++){
				JSONObject obj = arr.getJSONObject(i);
				String id = obj.get("id").toString();
				String routeId = obj.get("RouteId").toString();
				if(routeId.equals("null") || routeId.trim().isEmpty()) continue;
				String routeIdKey = "kee4" + routeId;
				m.put(routeIdKey, id);
			}
			for(String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList){
				RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
				int dirCount = countRouteDirections(routeId);
				if(dirCount <= 1) continue;
				String en = ri.name;
				System.out.print(en + " " + routeId);
				String id = (String) m.get("kee4" + routeId.substring(3) + "1");
				if(id == null){
					System.err.println("--> not found");
					continue;
				}else System.out.println("--> " + id);
				url = "ebusxx*klcbaaa+govxx*twyy*IMPzz*jspyy*rwd_apiyy*ajax_ParamInfo.jsp?paramType=GetPathInfo&RouteId=" + id + "&Lang=cht&_=" + t;
				url = decodeUrl(url);
				String fn = "tmp/kee4idmap" + id + ".json";
				downloadFile(url, fn);
				content = FileUtil.read(fn, "UTF-8");
				JSONObject obj = new JSONObject(content);
				id = obj.get("backId").toString();
				String key = "kee4" + routeId.substring(3) + "2";
				m.put(key, id);
				System.out.println("Add backId: " + key + "-> " + id);
			}
			System.out.println("All Kee4 routes: " + m.size());
		}catch(Exception ex){
			
		}
	}

	public String oppositeDirection(String dir){
		if(dir.equals("S")) return "N";
		else if(dir.equals("N")) return "S";
		else if(dir.equals("E")) return "W";
		else if(dir.equals("W")) return "E";
		else if(dir.equals("NE")) return "SW";
		else if(dir.equals("NW")) return "SE";
		else if(dir.equals("SE")) return "NW";
		else if(dir.equals("SW")) return "NE";
		return dir;
	}
}
