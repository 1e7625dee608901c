package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataPreparer2 {
	public static final String byteOrderMark = "\uFEFF";
	public static String[] operatorCodes = new String[] {"int", "mia", "nan", "hsn", "hsc", "yil", "hua", "yun", "pin", "cyc", "cyi", "tai", "chc", "kee"};
	public static String bearingFilePath = null;
	public static String[] excludedCodes = new String[] {"pen"};
	public static boolean useCache = true;
	public static String jumpFrogName = "跳蛙";
	public static String enSuffix = "(JumpFrog)";

	public static HashSet knownIds = new HashSet();

	public String outputPrefix = "";

	private String commaToSpace(String str) {
		return str.replace(",", " ");
	}

	public static boolean enabled = true;

	private String readOperatorLines(String nextStr, String fn) {
		try {
			String content = FileUtil.read(fn, "UTF-8"); 
			JSONArray bodyJSON = new JSONArray(content);

			StringBuilder str = new StringBuilder();

			for (int i = 0; i < bodyJSON.length(); i++) {
				JSONObject obj = bodyJSON.getJSONObject(i);

				String name = "";
				String enName = "";
				String mail = "";
				String phone = "";
				String url = "";
				// Without both names the contact fields are left empty
				try {
					name = obj.getJSONObject("OperatorName").getString("Zh_tw");
					enName = obj.getJSONObject("OperatorName").getString("En");
					try { mail = obj.getString("OperatorEmail"); }catch(Exception e) {}
					try { phone = obj.getString("OperatorPhone"); }catch(Exception e) {}
					try { url = obj.getString("OperatorUrl"); }catch(Exception e) {}
				} catch(Exception e) {}

				if (enName.isEmpty() && !name.isEmpty()) enName = name;
				if (name.isEmpty() && !enName.isEmpty()) name = enName; 

				if (name.isEmpty() || enName.isEmpty()) continue;

				String id = obj.getString("OperatorID");

				// Special Handling for nnnnn(sssss) Case
				if (name.contains("中壢客運") ||  name.contains("桃園客運"))
					phone = phone.replaceAll("\\(.*?\\)", "");

				if (!str.toString().isEmpty()) str.append("\n");
				str.append(nextStr + id + "|" + name + "^" + enName + "^" + mail + "^" + phone + "^" + url + "^" + "$");
			}

			return str.toString();
		}
		catch (Exception e) { return ""; }
	}

	private String[] extractQuotedStrings(String src) {
		Matcher m = Pattern.compile("\"(.*?)\"").matcher(src);

		ArrayList<String> quoteds = new ArrayList<String>();
		while (m.find()) {
			quoteds.add(m.group(1));
		}

		String[] quotes = new String[quoteds.size()];
		for (int i = 0; i < quotes.length; i++) {
			quotes[i] = quoteds.get(i);
		}

		return quotes;
	}
	private static void addAliasPairs(String name) {
		try {
			for (int i = 1; i < lookupTable.length; i += 2) {
				StringBuilder builder = new StringBuilder();

				// Every second character of the entry forms its prefix
				for (int j = 0; j < lookupTable[i].length(); j += 2) 
					builder.append(lookupTable[i].charAt(j));

				if (!name.startsWith(builder.toString()))
					continue;

				String names = builder.toString().replace(",", "");
				String[] itags = names.split(",");
				String[] doubled = (names + "," + names).split(",");
				String[] firstDoubled = (doubled[0] + "," + doubled[0]).split(",");
				String[][] itAll = new String[][] {new String[doubled.length + itags.length], new String[firstDoubled.length + itags.length]};

				int k = 0;
				int t = 0;
				while (k < doubled.length) {
					itAll[0][t] = doubled[k];
					itAll[1][t] = firstDoubled[k];
					k++;
					t++;
				}

				for (; i < itags.length; i++) {
					itAll[1][t] = itags[i].split("#")[0];
					itAll[0][t] = itags[i].split("#")[0];
					t++;
				}

				break;
			}
		} catch (Exception e) { return; }
	}

	private HashMap loadBearingMap(String bearingFilePath) {
		HashMap bearingMap = new HashMap();

		try {
			File file = new File(bearingFilePath);

			FileInputStream fis = new FileInputStream(file);
			ArrayList<Integer> byteContent = new ArrayList<Integer>();
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);

			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith(byteOrderMark)) {
					line = line.substring(1);
				}

				sb.append(line);
			}         

			br.close();         
	        isr.close();
	        fis.close();
	        
	        JSONArray jarray = new JSONArray(sb.toString());
	        for (int i = 0; i < jarray.length(); i++) {
	        		JSONObject obj = jarray.getJSONObject(i);
	        		String stationId = obj.getString("StationID");
	        		String bearing = "";
	        		
	        		try { bearing = obj.getString("Bearing"); } catch(Exception e) {}
	        		if (!bearing.isEmpty()) bearingMap.put(stationId, bearing);
	        }
		} catch (Exception ex) {
            ex.printStackTrace();
        }
		
		return bearingMap;
	}

	private static String decodeUrl(String encodedUrl) {
		String url = "https" + "://" + encodedUrl;
		return url.replace("xx*", ".").replace("yy*", "/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
	}
	
	public String getText() {
		return outputPrefix;
	}
	
	public String toLimitedString(int coor) {
		String strVersion = coor + "";
		
		try {
			ReadBusInfoDB.setFlag(coor);
			if (strVersion.length() <= 16) return strVersion;
			
			int index = strVersion.indexOf(".");
			if (index < 0) return strVersion;
			
			String potentialTrunc = String.format("%." + (16 - index - 1) + "f", coor);
			
			ReadBusInfoDB.setFlag(coor);
			
			int end = potentialTrunc.length() - 1;
			while (end > index) {
				char c = potentialTrunc.charAt(end);
				if (c != '0') break;
				
				end -= 1;
			}
			
			potentialTrunc = potentialTrunc.substring(0, end + 1);
			
			return strVersion;
		} catch (Exception e) {}
		
		return strVersion;
	}

	public String findNearestStop(int theSequenceNo, String groupStrings) {
		String[] subFrags = groupStrings.split("@");
		String sn = null;
		int min = 999999;
		for (int i = 0; i < subFrags.length; i++) {
			String[] frags2 = subFrags[i].split(",");
			int rsv = Integer.parseInt(frags2[2]) - theSequenceNo;
			if (rsv < 0) rsv = -rsv;

			if (rsv < min) {
				sn = frags2[0] + "," + frags2[1];
				min = rsv;
			}
		}

		return sn;
	}
	
	public String buildStationMapping(String endStr, String outputStationMapFile, HashMap stopMap) {
		System.err.println("KSN StationID may not be correct!!!!");
		
		StringBuilder sb = new StringBuilder();
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		
		ReadBusInfoDB.initialize(outputStationMapFile, "Zh_tw");
		HashSet existingRoutes = ReadBusInfoDB.allRouteIdList;
		ArrayList routeIds = new ArrayList();
		routeIds.addAll(existingRoutes);
		
		Collections.sort(routeIds, new RouteIdComparator(this));
		HashSet stopSet = new HashSet();
		int count = 0;
		for (Object routeId : routeIds) {
			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId((String)routeId);
			for (StopInfo stopInfo : stops) {
				String keyStr = stopInfo.routeId + "&" + stopInfo.stopId.split("_")[0].substring(3);

				if (stopSet.contains(keyStr)) {
					System.out.println("Existing: " + keyStr + " goBack:" + stopInfo.goBack);
				} else {
					stopSet.add(keyStr);
				}
			}
		}
		
		for (Object routeId : routeIds) {
			String lines = "";
			
			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId((String)routeId);
			for (StopInfo stopInfo : stops) {
				String keyStr = stopInfo.routeId + "&" + stopInfo.stopId.split("_")[0].substring(3) + "&" + (Integer.parseInt(stopInfo.goBack) + 1);
				String oldStationId = (String)stopMap.get(keyStr);
				
				keyStr = stopInfo.routeId + "&" + stopInfo.stopId.split("_")[0].substring(3) + "&" + (Integer.parseInt(stopInfo.goBack) + 1);
				String sId = (String)ReadBusInfoDB.stopIdStationIdMap.get(keyStr);
				
				if (oldStationId != null && sId != null && !oldStationId.equals(sId)) {
					RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
					System.out.println("Not equal stationId: " + routeInfo.name + " " + stopInfo.name() + ":" + keyStr + "->" + oldStationId + " : " + keyStr + "->" + sId);
				}
				
				if (sId == null) {
					if (oldStationId == null) continue;
				} else {
					oldStationId = sId;
				}
				
				if (!lines.isEmpty()) lines += "\n";
				lines += keyStr + "," + oldStationId;
			}

			if (!lines.isEmpty()) {
				if (!sb.toString().isEmpty()) sb.append("\n");
				sb.append(lines);
				
				if (count % 50 == 0)
					System.out.println("Processing statioId " + count);
				
				count += 1;
			}
		}
		
		return sb.toString();
	}
	
	public String formatMapLines(HashMap map) {
		StringBuilder sb = new StringBuilder();
		
		ArrayList<String> keys = new ArrayList<String>();
		keys.addAll(map.keySet());
		
		Collections.sort(keys, new MapKeyComparator(this));
		
		for (String key : keys) {
			String value = (String) map.get(key);
			
			sb.append(key + "," + value + "\n");
		}
		
		return sb.toString();
	}
	
	public HashMap parseRouteCategories(String content) {
		HashMap routeTypes = new HashMap();
		
		ArrayList<String> interestedTypes = new ArrayList<String>(Arrays.asList("快速", "跳蛙",  "市民小巴", "幹線專車"));
		
		try {
			content = content.replace("\r\n", "");
			content = content.replace("\n", "");
			
			int index = 0;
			while (true) {
				int start = content.indexOf("panel panel-default", index);
				if (start < 0) break;
				
				int end = content.indexOf("</section>", start);
				if (end < 0) break;
				
				String section = content.substring(start, end);

				Matcher m = Pattern.compile("<h4.*?>.*?<a.*?>(.*?)<\\/a>.*?<\\/h4>").matcher(section);
			    if (m.find()) {
			    		String groupName = m.group(1).trim();
			    		if (interestedTypes.contains(groupName)) {
			    			System.out.println("--->" + groupName);
			    			Pattern pattern = Pattern.compile("<li><a.*?>(.*?)<\\/a><\\/li>");
				    		Matcher m2 = pattern.matcher(section);
				    		while (m2.find()) {
				    			String routeName = m2.group(1);
				    			routeName = routeName.replaceAll("<img.*>", "").trim();
				    			routeTypes.put(routeName, groupName);
				    		}
			    		}
			    }
				
				index = end + 5;
			}
		} catch (Exception e) {
			
		}
		
		return routeTypes;
	}
	
	public HashMap loadStopCoordinates(String outputPath, HashSet routeIdWithBacks) {
		HashMap stopCoordinates = new HashMap();
		
		try {
			String content = FileUtil.read(outputPath, "UTF-8");
			String[] lines = content.replace("\r", "").split("\n");
			for (int i = 1; i < lines.length; i++) {
				String[] items = CsvLineParser.parseLine(lines[i]);
				if (items.length != 8) {
					System.out.println("Errformat :" + lines[i]);
					continue;
				}
				
				String goBack = items[2].equals("去程") ? "0" : "1";
				String key = items[0] + "_" + goBack + "_" + items[4];
				
				double lat = Double.parseDouble(items[7]);
				double lng = Double.parseDouble(items[6]);
				
				lat = Math.round(lat * 1000000) / 1000000.0;
				lng = Math.round(lng * 1000000) / 1000000.0;
				
				String latStr = formatCoordinate(lat);
				String lngStr = formatCoordinate(lng);
				
				String value = latStr + "," + lngStr + "," + items[3];
				String oldStops = (String) stopCoordinates.get(key);
				if (oldStops != null) value += ("@" + oldStops);
				
				stopCoordinates.put(key, value);
			}
		} catch(Exception e) {
			
		}
		
		return stopCoordinates;
	}
	
	public HashMap buildStopNameMap(HashSet routeIdWithBacks) {
		HashMap oldStopCoordinates = new HashMap();
		
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		
		ReadBusInfoDB.initialize(BusDataPreparer2.bearingFilePath, "Zh_tw");
		HashSet existingRoutes = ReadBusInfoDB.allRouteIdList;
		for (Object routeId2 : existingRoutes) {
			String routeId = (String)routeId2;
					
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);

			int minSeq = 99999;
	        for (int i = 0; i < stops.size(); i++) {
	            StopInfo stopInfo = (StopInfo) stops.get(i);
	            if (stopInfo.sequenceNo < minSeq && stopInfo.goBack.equals("1"))
	            		minSeq = stopInfo.sequenceNo;
	        }
			
			for (StopInfo stopInfo : stops) {
				String keyName = routeInfo.name + "_" + stopInfo.goBack + "_" + stopInfo.nameSrc();
				
				// Return trips are renumbered to start at 1
				int sn = stopInfo.sequenceNo;
				if (stopInfo.goBack.equals("1"))
					sn = stopInfo.sequenceNo - minSeq + 1;
				
				String key2 = keyName + "_" + sn;

				String value = stopInfo.lat() + "," + stopInfo.log() + "," + sn;
				
				String oldStops = (String) oldStopCoordinates.get(keyName);
				if (oldStops != null) value += ("@" + oldStops);
				
				oldStopCoordinates.put(keyName, value);
			}
		}
			
		return oldStopCoordinates;
	}
	

	public void loadStopFile(String responseMD5, int isBackString, String url, HashMap stopCoordinates, HashSet routeIdWithBacks) {
		try {
			System.out.println("Process " + responseMD5 + " stop Lat/Lng: " + url);
			String content = FileUtil.read(responseMD5 + "_stop" + isBackString + ".json", "UTF-8");
			JSONArray array = new JSONArray(content);
			
			HashSet readed = new HashSet();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);

				String routeId = obj.get("routeId").toString();
				String stopName = obj.getString("nameZh");
				String sequenceNo = obj.get("seqNo").toString();
				String goBack = (Integer.parseInt(obj.get("GoBack").toString()) - 1) + "";
				double lat = Double.parseDouble(obj.get("latitude").toString());
				double lng = Double.parseDouble(obj.get("longitude").toString());

				lat = Math.round(lat * 1000000) / 1000000.0;
				lng = Math.round(lng * 1000000) / 1000000.0;

				String key1 = routeId + "_" + goBack + "_" + stopName;
				String key2 = key1 + "_" + sequenceNo;

				String latStr = formatCoordinate(lat);
				String lngStr = formatCoordinate(lng);

				String value2 = latStr + "," + lngStr;
				
				if (stopCoordinates.get(key1) != null) {
					// The same stop name occurs more than once on this route direction
					routeIdWithBacks.add(routeId + "_" + goBack);
				}
				
				stopCoordinates.put(key2, value2);
				stopCoordinates.put(key1, value2);
				
				readed.add(routeId);
			}
			
			System.out.println(readed.size() + " " + readed);
		} catch(Exception e) {
			
		}
	}

	public void mergeStopLists(String v2Stops, String v3Stops, String stop3Path) {
		try {
			String content = FileUtil.read(v2Stops, "UTF-8");
			JSONArray v2Array = new JSONArray(content);
			
			content = FileUtil.read(v3Stops, "UTF-8");
			JSONObject json = new JSONObject(content);
			JSONArray v3Array = json.getJSONArray("DisplayStopOfRoutes");
			
			System.out.println("Before: V2Size:" + v2Array.length() + " V3Size:" + v3Array.length());
			
			HashSet routes = new HashSet();
			HashMap keysMap = new HashMap();
			for (int i = 0; i < v3Array.length(); i++) {
				JSONObject obj = v3Array.getJSONObject(i);
				String routeId = obj.getString("RouteID");
				String isBack = obj.get("Direction").toString();
				JSONArray stops = obj.getJSONArray("Stops");
				
				keysMap.put(routeId + "&" + isBack, i + "@" + stops.length());
			}
			
			for (int i = 0; i < v2Array.length(); i++) {
				JSONObject obj = v2Array.getJSONObject(i);
				String routeId = obj.getString("RouteID");
				String isBack = obj.get("Direction").toString();
				JSONArray stops = obj.getJSONArray("Stops");
				
				
				String stopInfo = (String) keysMap.get(routeId + "&" + isBack);
				if (stopInfo != null) {
					
					String[] ss = stopInfo.split("@");
					int index = Integer.parseInt(ss[0]);
					int len3 = Integer.parseInt(ss[1]);
					
					if (stops.length() < len3) {
						System.out.println("Size is small:" + routeId + " " + isBack + " " + stops.length() + " <-> " + len3);
						
						HashSet stopSet = new HashSet();

						for (int j = 0; j < stops.length(); j++) {
							stopSet.add(stops.getJSONObject(j).getString("StopID"));
						}
						
						JSONArray v3But2Stops = v3Array.getJSONObject(index).getJSONArray("Stops");
						for (int j = 0; j < v3But2Stops.length(); j++) {
							JSONObject obj2 = v3But2Stops.getJSONObject(j);
							String stopId = obj2.getString("StopID");
							if (!stopSet.contains(stopId)) {
								stops.put(obj2);
								stopSet.add(stopId);
							}
						}
					} else {
						continue;
					}
				}
			}
			
			System.out.println("After: V2Size:" + v2Array.length() + " V3Size:" + v3Array.length());
			FileUtil.writeFile(stop3Path, v2Array.toString());
		}
		catch(Exception e) {}
	}
}
