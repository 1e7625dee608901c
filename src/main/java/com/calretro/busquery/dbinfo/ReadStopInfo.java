package com.calretro.busquery.dbinfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Reads the "stop" file of a data folder: lines goBack,seqNo,routeId,stopId,stopLocationId[@@minutes]
 */
public class ReadStopInfo {
	
	private static HashMap stopInfoByRouteId = new HashMap();        // routeId -> ArrayList<StopInfo> (goBack, then sequence)
	public static HashMap stopInfoByStopLocationId = new HashMap();  // stopLocationId -> ArrayList<StopInfo>
	public static HashSet usedStopLocationId = new HashSet();        // stop locations of the routes read
	
	public static void clear() {
		stopInfoByRouteId.clear();
		stopInfoByStopLocationId.clear();
		usedStopLocationId.clear();
		ReadBusInfoDB.mergeVisitToStopIdMap.clear();
	}
	
	/**
	 * Read stop file (and mergevisit) of one data folder; adds to what is already read
	 * @param stopPath folder/stop
	 * @param mergeVisitPath folder/mergevisit: "0" keeps the visits of a stop apart, absent or else merges them
	 * @param langTag
	 * @param disabledAgencyIdList route id prefixes to skip
	 * @param diffStopPath diffFolder/stop or null
	 * @return false if the file cannot be read
	 */
	public static boolean readStopInfo(String stopPath,
			                           String mergeVisitPath,
			                           String langTag,
			                           ArrayList disabledAgencyIdList,
			                           String diffStopPath) {
		
		try {
			String[] lines = ReadBusInfoDB.mergeDiffFile(stopPath, diffStopPath);
			
			if (lines == null) {
				return true;
			}
			
			String diffMergeVisitPath = null;
			
			if (diffStopPath != null && diffStopPath.endsWith("stop")) {
				diffMergeVisitPath = diffStopPath.substring(0, diffStopPath.length() - 4) + "mergevisit";
			}
			
			boolean bMergeVisit = true;
			String[] mergeLines = ReadBusInfoDB.mergeDiffFile(mergeVisitPath, diffMergeVisitPath);
			
			if (mergeLines != null) {
				for (int i = 0; i < mergeLines.length; i++) {
					String line = mergeLines[i].trim();
					
					if (line.isEmpty() || line.equals("-")) {
						continue;
					}
					
					bMergeVisit = !line.equals("0");
					break;
				}
			}
			
			HashSet changedRouteIds = new HashSet();
			
			for (int i = 0; i < lines.length; i++) {
				
				if (lines[i].equals("-") || lines[i].trim().isEmpty()) {
					continue;
				}
				
				String[] strArray = lines[i].split(",");
				
				String goBack = strArray[0].trim();
				int sequenceNo = Integer.parseInt(strArray[1].trim());
				String routeId = strArray[2];
				String stopId = strArray[3];
				String stopLocationId = strArray[4];
				String minutes = null;
				
				if (stopLocationId.contains("@@")) {
					String[] locArray = stopLocationId.split("@@");
					stopLocationId = locArray[0];
					
					if (locArray.length > 1) {
						minutes = locArray[1];
					}
				}
				
				if (isDisabled(routeId, disabledAgencyIdList)) {
					continue;
				}
				
				StopInfo stopInfo = new StopInfo(routeId, stopId, stopLocationId, goBack, sequenceNo, -1, "", "");
				stopInfo.extraInfo = minutes;
				
				// a stop visited again in the same direction: <stopId>_<goBack>_<visit>
				// (a suffix equal to the sequence number is a sequence tag, not a visit)
				int visitPos = stopId.lastIndexOf('_');
				
				if (visitPos > 0 &&
					stopId.substring(0, visitPos).endsWith("_" + goBack) &&
					stopId.substring(visitPos + 1).matches("\\d{1,9}") &&
					Integer.parseInt(stopId.substring(visitPos + 1)) != sequenceNo) {
					
					stopInfo.setVisit(Integer.parseInt(stopId.substring(visitPos + 1)));
					
					if (bMergeVisit) {
						ReadBusInfoDB.mergeVisitToStopIdMap.put(stopId, stopId.substring(0, visitPos));
					}
				}
				
				ArrayList list = (ArrayList)stopInfoByRouteId.get(routeId);
				
				if (list == null) {
					list = new ArrayList();
					stopInfoByRouteId.put(routeId, list);
				}
				
				list.add(stopInfo);
				changedRouteIds.add(routeId);
				
				list = (ArrayList)stopInfoByStopLocationId.get(stopLocationId);
				
				if (list == null) {
					list = new ArrayList();
					stopInfoByStopLocationId.put(stopLocationId, list);
				}
				
				list.add(stopInfo);
				usedStopLocationId.add(stopLocationId);
			}
			
			Comparator<StopInfo> routeOrder = new Comparator<StopInfo>() {
				@Override
				public int compare(StopInfo lhs, StopInfo rhs) {
					int result = lhs.goBack.compareTo(rhs.goBack);
					
					if (result != 0) {
						return result;
					}
					
					return Integer.compare(lhs.sequenceNo, rhs.sequenceNo);
				}
			};
			
			for (Iterator it = changedRouteIds.iterator(); it.hasNext();) {
				Collections.sort((ArrayList<StopInfo>)stopInfoByRouteId.get(it.next()), routeOrder);
			}
			
			return true;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	private static boolean isDisabled(String routeId, ArrayList disabledAgencyIdList) {
		
		if (disabledAgencyIdList == null) {
			return false;
		}
		
		for (Object disabledAgencyId : disabledAgencyIdList) {
			if (routeId.startsWith((String)disabledAgencyId)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Stops of a route: goBack 0 then 1, each by sequence (empty list if none)
	 */
	public static ArrayList<StopInfo> getStopInfoByRouteId(String routeId) {
		ArrayList<StopInfo> list = (ArrayList<StopInfo>)stopInfoByRouteId.get(routeId);
		
		if (list == null) {
			return new ArrayList<StopInfo>();
		}
		
		return list;
	}
	
	/**
	 * Stops (of all routes) at a stop location, or null
	 */
	public static ArrayList<StopInfo> getStopInfoByStopLocationId(String stopLocationId) {
		return (ArrayList<StopInfo>)stopInfoByStopLocationId.get(stopLocationId);
	}
	
	/**
	 * Names of all stop locations that have stops
	 */
	public static HashSet<String> getStopNameList() {
		HashSet<String> nameSet = new HashSet<String>();
		
		for (Iterator it = stopInfoByStopLocationId.keySet().iterator(); it.hasNext();) {
			String name = ReadBusInfoDB.getStopLocationIdName((String)it.next());
			
			if (!name.isEmpty()) {
				nameSet.add(name);
			}
		}
		
		return nameSet;
	}
}
