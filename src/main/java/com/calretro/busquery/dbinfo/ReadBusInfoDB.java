/*
 * Loads a bus database from line-based text files in one or more data folders into static
 * collections shared by the whole program, then answers lookups on routes, stops, sub routes,
 * company colors, transfer discounts and intercity routes from them. The list form of initialize
 * waits for a running load, clears this class and ReadStopInfo, loads the first folder at once and
 * hands the folder list to DbInitThread. Loading one folder runs loadDatabase, which reads the
 * weekday, route, id map, sub route, agency, discount, stop, stop location, station and route city
 * files in that order. Every file is read through mergeDiffFile, which can overlay a diff file
 * from a second folder given after a semicolon. Lookups read the same static collections without
 * locking while loads may be filling them.
 */
package com.calretro.busquery.dbinfo;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.LogHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadBusInfoDB {
	
	public static boolean bInitialized = false;
	/**
	 * When true, each single-folder initialize first runs ApiAiId.prepareApiAiId on the part of
	 * the path before any semicolon and aborts the load if it fails.
	 */
	public static boolean bReadApiAiData = true;
	
	/**
	 * Every stop location kept by parseStopLocationLines, in file order; getPossibleStopName scans
	 * it linearly.
	 */
	public static ArrayList stopLocationList = new ArrayList();
	/**
	 * Location id to StopLocation; a repeated id replaces the earlier entry here while both stay
	 * in stopLocationList.
	 */
	public static HashMap stopLocationIdMap = new HashMap();
	/**
	 * Stop name in the loaded language to the list of location ids carrying that name.
	 */
	public static HashMap stopLocationNameMap = new HashMap();
	public static HashSet stopLocationNameList = new HashSet();
	
	/**
	 * Route ids that produced a RouteInfo; skipped and duplicate lines add nothing.
	 */
	public static HashSet allRouteIdList = new HashSet();
	/**
	 * Route id to RouteInfo; the first line for a given id wins.
	 */
	public static HashMap routeInfoMap = new HashMap();
	/**
	 * Display route name to the list of RouteInfo objects sharing it, used by getRouteId.
	 */
	public static HashMap routeInfoMapByName = new HashMap();
	
	public static HashMap londonLaptIdStopId = new HashMap();  // LAPT to StopId
	public static HashMap londonStopIdLaptId = new HashMap();  // StopId to LAPT
	
	/**
	 * Filled by both readStopIdStationIdMap and readStationIdStopIdMap; the second runs later in
	 * loadDatabase, so it wins on equal keys.
	 */
	public static HashMap stopIdStationIdMap = new HashMap(); // Stop id station id
	
	public static LogHelper logHelper = null;
	
	/**
	 * When enableLog is set, the list form of initialize opens a new log file under logFolder;
	 * otherwise log() does nothing.
	 */
	public static boolean enableLog = false;
	public static String logFolder = "";
	
	/**
	 * Set by the list form of initialize; a later call waits on it for up to about ten seconds
	 * before loading anyway.
	 */
	public static boolean mIsReadingDB = false;
	
	/**
	 * Log lines are dropped until logHelper is created in the list form of initialize.
	 */
	public static void log(String buf) {
		if (logHelper != null) {
			logHelper.writeLog(false, true, buf);
		} 
	}
	
	/**
	 * Empties every collection the loaders fill and marks the class as not initialized;
	 * headSignEnMap is not touched, and ReadStopInfo is cleared by its own clear().
	 */
	public static void clear() {
		stopLocationList.clear();
		stopLocationIdMap.clear();
		allRouteIdList.clear();
		routeInfoMap.clear();
		routeInfoMapByName.clear();
		londonLaptIdStopId.clear();
		stopLocationNameMap.clear();
		stopLocationNameList.clear();
		noServiceRouteName.clear();
		noServiceRouteLongNameMap.clear();
		londonStopIdLaptId.clear();
		stopIdStationIdMap.clear();
		companyNameList.clear();
		companyNameListZh.clear();
		companyNameListEn.clear();
		companyNameSetIndexMap.clear();		
		processedNameSet.clear();
		subRouteIdsByRouteId.clear();
		routeIdBySubRouteId.clear();
		transferDiscountRouteMap.clear();
		allValidRoutes.clear();
		mergeVisitToStopIdMap.clear();
		intercityRouteCity.clear();
		agencyIdList.clear();
		agencyIdMap.clear();
		operateWeekday.clear();
		ReadBusInfoDB.bInitialized = false;
	}
	
	/**
	 * Clears only the route and stop location collections handled by clearCachesAndAdvance and
	 * returns flag plus one, so setFlag(4) returns 5.
	 */
	public static int setFlag(int flag) {
		return clearCachesAndAdvance(flag);
	}
	
	/**
	 * Initialization
	 */
	public static boolean initialize(String dataPackageFolder,
			                         String langTag) {
		// Same as the three-argument form with no disabled agencies.
		return initialize(dataPackageFolder, langTag, null);
		
	}
	
	/**
	 * Initialization
	 */
	public static boolean initialize(final String dataPackageFolder,
			                         final String langTag,
			                         final ArrayList disabledAgencyId) {
		
		// Only the part before a semicolon names the main folder for ApiAiId; a false result stops
		// here, before any database file is read.
		if (bReadApiAiData) {
			// pre-process API.AI ID
			if (!ApiAiId.prepareApiAiId(dataPackageFolder.split(";")[0])) {
				return false;
			}			
		}
		
		// load database
		return loadDatabase(dataPackageFolder,
							langTag,
				            disabledAgencyId
				            );
		
	}
	
	/**
	 * Initialization
	 */
	public static boolean initialize(final ArrayList dataFolderList,
            						 final String langTag) {
		// Same as the three-argument list form with no disabled agencies.
		return initialize(dataFolderList, langTag, null);
	}
	
	
	/**
	 * Initialization: reads the first data folder now and the others in a background thread
	 */
	public static synchronized boolean initialize(final ArrayList dataFolderList,
			                         final String langTag,
			                         final ArrayList disabledAgencyIdList
			                       ) {
		
		
		// Each call with logging enabled writes to a new file named log_ plus the current time in
		// yyyyMMdd-HHmmss form.
		if (enableLog) {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
	        logHelper = new LogHelper(ReadBusInfoDB.logFolder + "/log_" + df.format(new Date()) + ".txt");
		}
		
		log("ReadBusInfoDB initial start!");
		
		int i = 0;
		
		// Waits while an earlier load holds mIsReadingDB, sleeping 100 ms per round; an
		// interrupted sleep retries without counting the round.
		while (mIsReadingDB) {
			try {
				Thread.sleep(100);
				
			} catch (Exception ex) {
				continue;
			}
			
			i++;
			
			// After 101 counted rounds, about ten seconds, the wait gives up and this call
			// proceeds anyway.
			if (i > 100) {
				break;
			}
		}
		
		log("ReadBusInfoDB initial starting ( atfer mIsReadingDB)!");
		
		// Claims the flag and empties this class and ReadStopInfo so the first folder loads into
		// empty collections.
		mIsReadingDB = true;
		clear();
		
		ReadStopInfo.clear();
		
		
		
		// read first DB immediately
		initialize((String)dataFolderList.get(0),
                   langTag,
                   disabledAgencyIdList
                  );
		
		// dataFolderList must hold at least one entry: get(0) on an empty list throws after the
		// clears above and before any folder is read.
		log("ReadBusInfoDB initial finish " + (String)dataFolderList.get(0));
		
		// Read other DB at other thread
		DbInitThread initDbThread = new DbInitThread(dataFolderList,
				                                     langTag,
				                                     disabledAgencyIdList);
		
		initDbThread.start();
		
		
		
		return true;
	}
	
	public static boolean isInitialized() {
		return bInitialized;
	}
	
	/**
	 * Get company route text color
	 */
	public static String getCompanyRouteTextColor(String routeId) {
		
		try {
			// Same lookup as getCompanyRouteColor but returns the odd, text-color slot of the
			// palette pair; any failure yields an empty string.
			RouteInfo info = getRouteInfo(routeId);
			
			if (info == null) {
				return "";
			}
			
			String name = info.companyName;
			
			if (name == null || name.isEmpty()) {
				return "";
			}
			
			if (isDistrictBusRoute(name)) {
				name = "DistrictBus";
			}
			
			int index = companyNameList.indexOf(name);
			
			if (index < 0) {
				return "";
			}
			
			index = index % (routeColorPalette.length / 2);
			
			return routeColorPalette[index * 2 + 1];
		} catch (Exception ex) {
		}
		
		return "";
	}
	
	/**
	 * Get company route color
	 */
	public static String getCompanyRouteColor(String routeId) {
		
		try {
			RouteInfo info = getRouteInfo(routeId);
			
			if (info == null) {
				return "";
			}
			
			String name = info.companyName;
			
			if (name == null || name.isEmpty()) {
				return "";
			}
			
			// Names in the district range share the single DistrictBus entry, matching how
			// parseRouteInfoLines stores them in companyNameList.
			if (isDistrictBusRoute(name)) {
				name = "DistrictBus";
			}
			
			// The company's position in the sorted companyNameList picks the palette pair, so
			// colors can shift when a later folder adds a name that sorts earlier.
			int index = companyNameList.indexOf(name);
			
			if (index < 0) {
				return "";
			}
			
			// The palette holds 36 pairs, so positions wrap: position 37 gives 37 % 36 = 1, whose
			// pair is 00A1DE on FFFFFF.
			index = index % (routeColorPalette.length / 2);
			
			// Even slots hold route colors; position 2 gives 522398.
			return routeColorPalette[index * 2];
		} catch (Exception ex) {
		}
		
		return "";
	}
	
	/**
	 * Routes of disabled agencies
	 */
	private static HashSet noServiceRouteName = new HashSet();
	/**
	 * With noServiceRouteName above: a route name to the text after "@@" in the long-name field of
	 * its disabled line; both entries are dropped when an enabled line with the same name follows.
	 */
	private static HashMap noServiceRouteLongNameMap = new HashMap();
		
	/**
	 * Company names from route lines, re-sorted with CompanyNameSorter after each route file;
	 * positions in it drive the palette lookup and companyNameSetIndexMap.
	 */
	private static ArrayList companyNameList = new ArrayList();
	/**
	 * Rebuilt after each route file from positions formatted with %02d, so position 5 gives "05".
	 */
	public static HashMap companyNameSetIndexMap = new HashMap(); // key: company name, value: "00" ~ "99"
	
	/**
	 * Pieces of the company names from fields 2 and 4 of route lines, split on "/" by
	 * addSplitNames; getCompanyNameList(lang) picks one of the two lists.
	 */
	private static ArrayList companyNameListZh = new ArrayList();
	private static ArrayList companyNameListEn = new ArrayList();
	
	/**
	 * Raw names already handed to addSplitNames, shared by both language lists.
	 */
	private static HashSet processedNameSet = new HashSet();
	
	/**
	 * Both sub route maps are filled from the subroute file by readSubRoutes.
	 */
	private static HashMap subRouteIdsByRouteId = new HashMap(); //routeId -> subrouteId set
	private static HashMap routeIdBySubRouteId = new HashMap(); //subrouteId -> routeId
	
	/**
	 * Route id to the text after "@@" in its discount file line.
	 */
	private static HashMap transferDiscountRouteMap = new HashMap();
	
	/**
	 * Replaced with a fresh set at the start of each loadDatabase call.
	 */
	public static HashSet allValidRoutes = new HashSet();
	
	public static HashMap mergeVisitToStopIdMap = new HashMap();
	
	/**
	 * City name to the set of route ids listed for it in the routecity file.
	 */
	public static HashMap intercityRouteCity = new HashMap();

	/**
	 * Agency ids taken from the third "##" part of the full-name route field and sorted with
	 * AgencyIdSorter; ids from earlier folders stay and are re-sorted with the new ones.
	 */
	public static ArrayList agencyIdList = new ArrayList();
	/**
	 * First two "^" fields of each agency file line; cleared at the start of each readAgencyIdMap
	 * call.
	 */
	public static HashMap agencyIdMap = new HashMap();
	
	/**
	 * Filled just before the route file is parsed and cleared right after, so it holds data only
	 * during parseRouteInfoLines.
	 */
	public static HashMap operateWeekday = new HashMap(); // RouteId to weekday
	
	/**
	 * Null unless assigned from outside this class; when set, route parsing stores each line's
	 * route id with its "@@&" English headsign, or null.
	 */
	public static HashMap headSignEnMap = null;
	
	// Pairs of route color and text color
	private static String[] routeColorPalette = {
		// dark green on white
		"009B3A",
		"FFFFFF",

		// light blue
		"00A1DE",
		"FFFFFF",

		// purple
		"522398",
		"FFFFFF",

		// brown
		"62361B",
		"FFFFFF",

		// red
		"C60C30",
		"FFFFFF",

		// pink
		"E27EA6",
		"FFFFFF",

		// orange
		"F9461C",
		"FFFFFF",
		
		// yellow on black
		"F9E300",
		"000000",

		"0078AD",
		"FFFFFF",

		"00C8FF",
		"FFFFFF",

		"0A3C0A",
		"FFFFFF",

		"338C26",
		"FFFFFF",

		"36578C",
		"FFFFFF",

		"64D214",
		"FFFFFF",

		"94C9FD",
		"000000",
		
		"976A0E",
		"FFFFFF",

		"991F36",
		"FFFFFF",

		"996308",
		"FFFFFF",

		"9978B8",
		"FFFFFF",

		"9EBFE3",
		"000000",

		"B085B3",
		"FFFFFF",

		"B5BA05",
		"000000",

		"C30C3E",
		"FFFFFF",

		"C4008F",
		"FFFFFF",

		"D2FF0A",
		"000000",

		"DE3B21",
		"FFFFFF",

		"E3BA12",
		"000000",

		"E6B012",
		"FFFFFF",

		"E87D0D",
		"FFFFFF",

		"F25482",
		"000000",
		
		"F57000",
		"FFFFFF",

		"F7E017",
		"000000",

		"FC8306",
		"FFFFFF",

		"FF00FF",
		"FFFFFF",

		"FF9EC2",
		"000000",

		"FFF06E",
		"000000"
	};

	/**
	 * Captures the leading digits of a route name: "12A" gives "12", while "A12" does not match
	 * and the whole name becomes the short name.
	 */
	public static Pattern patternShortName = Pattern.compile("^(\\d+).*");
	
	/**
	 * Get possible stopname
	 * @param area
	 * @param keyword
	 * @param apiAiSet area prefixes to skip in the default search
	 * @return
	 */
	public static HashSet getPossibleStopName(String area,
			                                  String keyword,
			                                  HashSet apiAiSet) {
		
		// A set, so a stop matched by both id and name yields one entry when the built strings
		// agree; entries take the form name #id@@prefix, with the three-character area prefix
		// split off the location id, or just the name for some areas.
		HashSet outputSet = new HashSet();
		ArrayList stopLocationList = ReadBusInfoDB.stopLocationList; 
		
		
		StopLocation stopLocation;
		String text = null;
		
		// Only the keyword is lowercased; area must match the branch literals exactly.
		keyword = keyword.toLowerCase();
		
		String fullPrefix = area + keyword;
		
		
		
		for (int j = 0; j < stopLocationList.size(); j++) {
			
			stopLocation = (StopLocation)stopLocationList.get(j);
			
			// For syd an id match needs a keyword longer than three characters right after the
			// area: keyword 2000 matches locationId syd200060 and, for a stop named Central,
			// yields "Central #200060@@syd".
			if (area.equals("syd")) {
				if (stopLocation.locationId.startsWith(fullPrefix) &&
					keyword.length() > 3) {
					
					outputSet.add(stopLocation.name + " #" + stopLocation.locationId.substring(3) + "@@" + stopLocation.locationId.substring(0,3));
				} 
				
				if (stopLocation.name.toLowerCase().contains(keyword)) {
					outputSet.add(stopLocation.name + " #" + stopLocation.locationId.substring(3) + "@@" + stopLocation.locationId.substring(0,3));
				}
			} else if (area.equals("nyc")) {
				
				// nyc matches names only and returns bare names.
				if (stopLocation.name.toLowerCase().contains(keyword)) {
					text = stopLocation.name;
					outputSet.add(text);
				}
				
			} else if (BusQueryFacade.isShowStopLocationIdGTFSCity(area) ||
					   area.equals("wil") ||
					   area.equals("ire") ||
					   area.equals("sin") ||
					   DownloadEstimateTime.isCTAGroupCity(area) ||
					   DownloadEstimateTime.isOCTGroupCity(area) ||
					   area.equals("bar") ||
					   area.equals("cra") ||
					   area.equals("lot") ||
					   area.equals("ptl") ||
					   BusQueryFacade.isShowStopLocationIdGTFSCity(area)) {
				// For the listed areas, text is the location id without its three-character area
				// prefix; an id shorter than three characters throws here.
				text = stopLocation.locationId.substring(3);
				
				String[] strArray;
				
				// For bar ids containing dots only the second dot-separated part is matched, so id
				// 123.F.1 is tested on F and the stop name is not checked.
				if (area.equals("bar") &&
					(strArray = text.split("\\.")).length > 1) {
					// stopid.F.1
					if (strArray[1].contains(keyword)) {
						outputSet.add(stopLocation.name + " #" + text + "@@" + stopLocation.locationId.substring(0,3));
					}
				} else {
					// Outside the GTFS-id areas and oct, dub and iri, the keyword is matched
					// against the whole location id, area prefix included.
					if (!BusQueryFacade.isShowStopLocationIdGTFSCity(area) &&
						!area.equals("oct") &&
						!area.equals("dub") &&
						!area.equals("iri")) {
						if (stopLocation.locationId.contains(keyword)) {
							outputSet.add(stopLocation.name + " #" + text + "@@" + stopLocation.locationId.substring(0,3));
						}
					} else {
						// Otherwise the short id is looked up as a key of londonLaptIdStopId; a
						// found value replaces it for matching and display, else the short id
						// itself is used.
						String laptId = (String)londonLaptIdStopId.get(text);
						
						if (laptId == null) {
							laptId = text;
						}
						
						if (laptId != null && laptId.contains(keyword)) {
							outputSet.add(stopLocation.name + " #" + laptId + "@@" + stopLocation.locationId.substring(0,3));
						}
					}
					
					// A name match adds the entry with the short id, which can differ from a
					// mapped id added above, giving two entries for one stop.
					if (stopLocation.name.toLowerCase().contains(keyword)) {
						outputSet.add(stopLocation.name + " #" + text + "@@" + stopLocation.locationId.substring(0,3));
					}
				}
			} else {
				// Skip areas listed in apiAiSet
				if (apiAiSet.contains(stopLocation.locationId.substring(0, 3))) {
					// apiAiSet must be non-null for areas reaching this branch; stops whose
					// three-character prefix it holds are dropped before the name test.
					continue;
				}
				
				if (stopLocation.name.toLowerCase().contains(keyword)) {
					text = stopLocation.name;
					outputSet.add(text);
				}
			}
		}
		
		return outputSet;
	}
	
	/**
	 * Return routeId list
	 */
	public static ArrayList getRouteId(String routeName) {
		
		// Returns null, not an empty list, for an unknown name; otherwise the ids in the order
		// their lines were parsed.
		ArrayList rtnList = null;
		
		ArrayList list = (ArrayList)routeInfoMapByName.get(routeName);
		
		if (list != null) {
			rtnList = new ArrayList();
			
			for (int i = 0; i < list.size(); i++) {
				
				RouteInfo info = (RouteInfo)list.get(i);
				
				rtnList.add(info.routeId);
			}
			
		}
		
		return rtnList;
	}
	
	/**
	 * Return route ids that serve both cities
	 */
	public static ArrayList getIntercityRoutesByCity(String cityName1, String cityName2) {
		
		// Intersection of the two cities' route sets in the first set's iteration order; empty
		// when either city is unknown or a lookup fails.
		ArrayList list = new ArrayList();
		
		try {
			HashSet set1 = (HashSet)intercityRouteCity.get(cityName1);
			HashSet set2 = (HashSet)intercityRouteCity.get(cityName2);
			
			if (set1 != null && set2 != null) {
				for (String routeId : (HashSet<String>)set1) {
					if (set2.contains(routeId)) {
						list.add(routeId);
					}
				}
				
				return list;
			}
		} catch (Exception ex) {
			
		}
		
		return list;
	}
	
	/**
	 * Returns the live set, not a copy.
	 */
	public static HashSet getNoServiceRouteName() {
		return noServiceRouteName;
	}
	
	/**
	 * Null when the name has no tag or is not a no-service route.
	 */
	public static String getNoServiceRouteNameLongName(String routeName) {
		return (String)noServiceRouteLongNameMap.get(routeName);
	}
	
	/**
	 * Empties seven route and stop location collections only; company, sub route, station and
	 * other maps keep their contents.
	 */
	private static int clearCachesAndAdvance(int version) {
		stopLocationList.clear();
		stopLocationIdMap.clear();
		allRouteIdList.clear();
		routeInfoMap.clear();
		routeInfoMapByName.clear();
		londonLaptIdStopId.clear();
		stopLocationNameMap.clear();
		return version + 1;
	}

	/**
	 * Each route line has at least eight comma-separated fields: 0 long name, 1 short name, 2
	 * route name with optional company, 3 route id whose first three characters are the area
	 * prefix, 4 alternate route name with optional company, 5 headsign, 6 alternate short name, 7
	 * full name with optional agency and city. A shorter line throws, ending the whole parse with
	 * false after earlier lines were already stored.
	 */
	private static boolean parseRouteInfoLines(String routePath, String langTag, String exceptDbPath,
			final ArrayList disabledAgencyIdList, String usedRouteId, String exceptUsedRouteId) {

		// Agency ids seen in this file, merged into agencyIdList after the loop.
		HashSet agencyIdSet = new HashSet();
		
		try {
			String[] lines = mergeDiffFile(routePath, usedRouteId);

			// An empty or missing file counts as success and leaves company sorting and indexes
			// untouched.
			if (lines == null || lines.length == 0) {
				return true;
			}
			
			int i;
			
			// Weekday data is applied only if readOperateWeekday left entries before this parse.
			boolean setTemp = (operateWeekday.size() > 0);
			boolean bLondonRoute = false;
			boolean setFirstRoute = true;

			
			for (i = 0; i < lines.length; i++) {

				// Lines blanked to "-" by mergeDiffLines are skipped.
				if (lines[i].equals("-")) {  // Ignore
					continue;
				}

				String[] strArray = lines[i].split(",");
				
				String routeId = strArray[3];
				String areaPrefix = routeId.substring(0, 3);
				String routeName = strArray[2];
				
				String companyCenterName = "";				
				String npRouteId = null;

				// "5##Bus Co" yields route name 5 and company Bus Co; for hk areas "5##Bus Co#77"
				// also gives npRouteId "#77".
				if (routeName.contains("##")) {
					String[] nameArray = routeName.split("##");
					companyCenterName = nameArray[1];
					
					if (areaPrefix.startsWith("hk") && nameArray[1].contains("#")) {
						String[] strArray1 = nameArray[1].split("#");
						companyCenterName = strArray1[0];
						npRouteId = "#" + strArray1[1];
					}
					
					// The raw company text from field 2 feeds companyNameListZh.
					addSplitNames(companyNameListZh, companyCenterName);
					
					routeName = nameArray[0];
				}
				
				String oriShortName = strArray[1];
				String oriLongName = strArray[0];
				String exceptTag = null;
				String exceptTagHeadsign = null;
				
				// "Main St@@Closed" gives exceptTag Closed; "Main St@@&North" gives
				// exceptTagHeadsign North and no exceptTag; "Main St@@" splits to one part, so
				// exceptTag becomes the empty string.
				if (oriLongName.contains("@@")) {
					String[] strArrayNoService = oriLongName.split("@@");
					
					if (strArrayNoService.length == 2) {
						oriLongName = strArrayNoService[0];
						exceptTag = strArrayNoService[1];
						
						if (exceptTag.startsWith("&")) {
							
							exceptTagHeadsign = exceptTag.substring(1);
							exceptTag = null;
						}
					} else if (strArrayNoService.length == 1) {
						oriLongName = strArrayNoService[0];
						exceptTag = "";
					}
				}
				
				// A route whose id starts with any disabled agency prefix is only recorded as a
				// no-service name with its tag and produces no RouteInfo.
				if (disabledAgencyIdList != null && disabledAgencyIdList.size() > 0) {
					
					boolean isInList = false;
					
					for (Object disabledAgencyId : disabledAgencyIdList) {
						if (routeId.startsWith((String)disabledAgencyId)) {
							isInList = true;
							break;
						}
					}
					
					if (isInList) {
						noServiceRouteName.add(routeName);
						
						if (exceptTag != null) {
							noServiceRouteLongNameMap.put(routeName, exceptTag);
						}												
						continue;
					}
				}
				
				// An enabled line clears its name from the no-service records, so a name stays
				// there only if no enabled line follows its disabled one.
				if (noServiceRouteName.contains(routeName)) {
					noServiceRouteName.remove(routeName);
					noServiceRouteLongNameMap.remove(routeName);					
				}
				
				String saveRouteName = strArray[4];
				String exceptCompanyNameEn = "";
				
				// Field 4 uses the same ##company and hk #id form; its npRouteId replaces the one
				// from field 2.
				if (saveRouteName.contains("##")) {
					String[] nameArray = saveRouteName.split("##");
					exceptCompanyNameEn = nameArray[1];
					
					if (areaPrefix.startsWith("hk") && nameArray[1].contains("#")) {
						String[] strArray1 = nameArray[1].split("#");
						exceptCompanyNameEn = strArray1[0];
						npRouteId = "#" + strArray1[1];
					}
					
					addSplitNames(companyNameListEn, exceptCompanyNameEn);
					
					saveRouteName = nameArray[0];
				}
				
				// If only one company name is present it is copied to the other; otherwise the two
				// are swapped, so with A in field 2 and B in field 4, companyCenterName ends as B
				// and exceptCompanyNameEn as A.
				if (!companyCenterName.isEmpty() && exceptCompanyNameEn.isEmpty()) {
					exceptCompanyNameEn = companyCenterName;
				} else if (companyCenterName.isEmpty() && !exceptCompanyNameEn.isEmpty()) {
					companyCenterName = exceptCompanyNameEn;
				} else {
					// Both names given: swap them
					String swapName = companyCenterName;
					companyCenterName = exceptCompanyNameEn;
					exceptCompanyNameEn = swapName;
				}
				
				String exceptPrefix = strArray[6];				
				// "Full##x##AG1@@CityA" gives fullName Full, agencyId AG1 and cName CityA; an
				// agency needs at least three "##" parts.
				String[] cityNameFullName = strArray[7].split("@@");
				
				String fullName = cityNameFullName[0];
				String agencyId = "";

				if (fullName.contains("##")) {
					String[] fullNameArray = fullName.split("##");
					fullName = fullNameArray[0];
					
					if (fullNameArray.length >= 3) {
						agencyId = fullNameArray[2];
						agencyIdSet.add(agencyId);
					}
				}				
				 
				String cName = "";
				
				if (cityNameFullName.length > 1) {
					cName = cityNameFullName[1];
				}
				
				// For these areas the full name replaces the route name used for display and name
				// lookups.
				if (routeId.startsWith("ntp") ||
					routeId.startsWith("kin") ||
					routeId.startsWith("len") ||
					routeId.startsWith("pen")) {
					routeName = fullName;
				}
				
				String prefixTag = null;
				
				// A prefix tag is taken only when "@@" splits the field into exactly two parts.
				if (exceptPrefix.contains("@@")) {
					String[] prefixArray = exceptPrefix.split("@@");
					
					if (prefixArray.length == 2) {
						exceptPrefix = prefixArray[0];
						prefixTag = prefixArray[1];
					}
				}
				
				String headSign = strArray[5]; 
				String sBuf = null;
				String exceptEnName = null;
			
				// Same form as the long-name tag: "@@&Name" gives an English headsign, other text
				// after "@@" becomes sBuf.
				if (headSign.contains("@@")) {
					String[] headSignArray = headSign.split("@@");
					
					if (headSignArray.length == 2) {
						headSign = headSignArray[0];
						sBuf = headSignArray[1];
						
						if (sBuf.startsWith("&")) {
							exceptEnName = headSignArray[1].substring(1);
							sBuf = null;
						}
					} else if (headSignArray.length == 1) {
						headSign = headSignArray[0];
					}
				}
				
				// This runs before the duplicate check, so a repeated route id still overwrites
				// the English headsign stored for its first line.
				if (headSignEnMap != null) {
					
					headSignEnMap.put(routeId, exceptEnName);
				}
				
				// Later lines for a stored route id add nothing to routeInfoMap,
				// routeInfoMapByName or companyNameList.
				if ((RouteInfo)routeInfoMap.get(routeId) != null) {
					// Have same Route Id. Ignore
					continue;
				}
				
				// For En the alternate fields become primary: headsign field to long name, field 6
				// to short name, field 4 to route name; the long-name tags serve as fallbacks for
				// the English headsign and sBuf.
				if (langTag != null && langTag.equals("En")) {
					
					if (exceptEnName == null) {
						exceptEnName = exceptTagHeadsign;
					}
					
					if (sBuf == null) {
						sBuf = exceptTag;
					}
					
					oriLongName = headSign;
					oriShortName = exceptPrefix;
					headSign = null;
					exceptPrefix = null;
					routeName = saveRouteName;
					exceptCompanyNameEn = companyCenterName;
					saveRouteName = null;
				} else {
					// Other languages ignore the headsign-field tags and use only those from the
					// long name.
					exceptEnName = exceptTagHeadsign;
					sBuf = exceptTag;
				}
				
				// Zh_tw drops the alternate-language fields from the RouteInfo.
				if ((langTag != null && langTag.equals("Zh_tw"))) {
					exceptPrefix = null;
					saveRouteName = null;
					headSign = null;
				}
				
				// When no hk id was found, "12@@34" splits into route name 12 and npRouteId 34.
				String[] routeNameArray = routeName.split("@@");
				
				if (npRouteId == null && routeNameArray.length == 2) {
					routeName = routeNameArray[0];
					npRouteId = routeNameArray[1];
				}
				
				// An empty or bare "#" id is passed on as null.
				String validNpRouteId = (npRouteId != null && (npRouteId.isEmpty() || npRouteId.equals("#"))) ? null : npRouteId;
				
				RouteInfo info = new RouteInfo(routeId,
					                     routeName,
					                     oriShortName,
					                     oriLongName,
					                     saveRouteName,
										 exceptPrefix,
										 headSign,
										 prefixTag,
										 sBuf,
										 validNpRouteId,
										 cName,
										 exceptCompanyNameEn);

				// Stored before the short name is computed; the map holds this same object, so the
				// updates below show through it.
				routeInfoMap.put(routeId, info);
				
				info.setNameSrc(fullName);
				
				if (setTemp) {
					try {
						String temp = (String)operateWeekday.get(routeId);
						
						if (temp != null) {
							info.setWeekday(temp);
						}
					} catch (Exception ex) {
						
					}
				}
				
				// shortName and startWithDigit come from patternShortName; a failure here leaves
				// those fields as the constructor set them.
				try {
					Matcher m = patternShortName.matcher(routeName);

					// Get leading digits and save to shortname
					if (m.find()) {
						info.shortName = m.group(1);										
						info.startWithDigit = true;
					} else {
						info.shortName = routeName;								
						info.startWithDigit = false;
					}
					
					// An English headsign from the tags overrides the one given to the
					// constructor.
					if (exceptEnName != null) {
						info.headSign = exceptEnName;
					}
				} catch (Exception ex) {
					
				}
				
				if (!agencyId.isEmpty()) {
					info.setAgencyId(agencyId);
				}
				
				if (!companyCenterName.isEmpty()) {
					info.setCompanyNameEn(companyCenterName);
				}
				
				// Routes sharing a display name collect in one list in file order.
				ArrayList list = (ArrayList)routeInfoMapByName.get(routeName);
				
				if (list == null) {
					list = new ArrayList();
					list.add(info);
					routeInfoMapByName.put(routeName, list);					
				} else {
					list.add(info);
				}
				
				allRouteIdList.add(routeId);
				
				// The first route decides whether the LAPT id map is read
				if (setFirstRoute) {
					// Only the first stored route's id is tested; a later route from a listed area
					// does not trigger the id map read.
					if (routeId.startsWith("oc2") ||
						routeId.startsWith("psb") ||
						routeId.startsWith("clb") ||
						routeId.startsWith("inp") ||
						routeId.startsWith("mds") ||
						routeId.startsWith("can") ||
						routeId.startsWith("seq") ||
						routeId.startsWith("ade") ||
						routeId.startsWith("mwk") ||
						routeId.startsWith("jta") ||
						routeId.startsWith("ttg") ||
						routeId.startsWith("ttc") ||
						routeId.startsWith("hsc") ||
						routeId.startsWith("hsn") ||
						routeId.startsWith("int") ||
						routeId.startsWith("kee") ||
						routeId.startsWith("ctaL") ||
						routeId.startsWith("las") ||
						routeId.startsWith("rta") ||
						routeId.startsWith("mar") ||
						routeId.startsWith("hon") ||
						routeId.startsWith("kic") ||
						routeId.startsWith("com") ||
						routeId.startsWith("sea") ||
						routeId.startsWith("pho") ||
						routeId.startsWith("pt2") ||
						routeId.startsWith("rom") ||
						routeId.startsWith("amb") ||
						routeId.startsWith("wd2") ||
						routeId.startsWith("vcv") ||
						routeId.startsWith("hkg") ||
						routeId.startsWith("edb") ||
						routeId.startsWith("tpe") ||
						routeId.startsWith("sin") ||
						routeId.startsWith("lon") || // London
						routeId.startsWith("ntp") ||
						routeId.startsWith("oct") ||
						routeId.startsWith("dub") ||
						routeId.startsWith("iri") ||
						routeId.startsWith("hkb")
						) {
						bLondonRoute = true;
					}
					
					setFirstRoute = false;
				}
				
				// Names in the district range are stored as DistrictBus; the presence test uses
				// the name before that mapping.
				if (!exceptCompanyNameEn.isEmpty() &&
				    !companyNameList.contains(exceptCompanyNameEn)) {
					
					if (isDistrictBusRoute(exceptCompanyNameEn)) {
						exceptCompanyNameEn = "DistrictBus";
					}
					
					companyNameList.add(exceptCompanyNameEn);
				}
			}
			
			// Runs after the loop, reading the idmap file into both LAPT maps.
			if (bLondonRoute) {
				readLondonLaptIdStopId(exceptDbPath, exceptUsedRouteId);				
			}			
			
			// Re-sorted after each file, so positions from an earlier folder can shift.
			if (companyNameList.size() > 0) {
				Collections.sort(companyNameList, new CompanyNameSorter());
			}
			
			// Agency ids from this file are appended to those left by earlier loads and the whole
			// list re-sorted.
			if (agencyIdSet.size() > 0) {
				agencyIdList.addAll(agencyIdSet);
				Collections.sort(agencyIdList, new AgencyIdSorter());
			}
			
			// Index strings follow the sorted order: with companies [A, B], A maps to "00" and B
			// to "01"; names already present get their new positions.
			for (i = 0; i < companyNameList.size(); i++) {
				companyNameSetIndexMap.put(companyNameList.get(i), String.format("%02d", i));
			}
			
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Splits a company name on "/" into the given list, skipping names already seen by either list
	 * because processedNameSet is shared; "A/B" adds A and B unless already present.
	 */
	private static void addSplitNames(ArrayList list,
			                           String name) {
		
		try {
		
			if (processedNameSet.contains(name)) {
				return;
			}
			
			processedNameSet.add(name);
			
			// Two fixed text rewrites run before splitting; the second removes a "/" so that name
			// stays whole.
			name = name.replace("\u9f8d\u904b\u5df4\u58eb", "\u9f8d\u904b");
			name = name.replace("\u843d\u99ac\u6d32/\u7687\u5d17\u904e\u5883\u5df4\u58eb", "\u843d\u99ac\u6d32\u7687\u5d17\u904e\u5883\u5df4\u58eb");
			
			String[] strArray = name.split("/");
			
			for(int i = 0; i < strArray.length; i++) {
				if (!list.contains(strArray[i])) {
					list.add(strArray[i]);
				}
			}
		} catch (Exception ex) {
			
		}
		
	}
	
	private static void readTransferDiscount(String discountPath,
			                                 String sUsedRouteId) {
				
		try {		
			String[] strArray = ReadBusInfoDB.mergeDiffFile(discountPath, sUsedRouteId);
			
			if (strArray == null) {
				return;
			}
			
			for (int i = 0; i < strArray.length; i++) {
				
				if (!strArray[i].equals("-")) {
					
					String[] diffArray = strArray[i].split("@@");
					
					if (diffArray.length != 2) {
						continue;
					}
					
					transferDiscountRouteMap.put(diffArray[0], diffArray[1]);
				}
			}
			
		} catch (Exception e) {

		}
		
	}
	
	/**
	 * Public entry to parseRouteInfoLines; exceptDbPath and exceptUsedRouteId name the idmap file
	 * and its diff.
	 */
	public static boolean readRouteInfo(String routePath,
			                            String langTag,
			                            String exceptDbPath,
			                            final ArrayList disabledAgencyIdList,
			                            String usedRouteId,
	                                    String exceptUsedRouteId) {
		
		return parseRouteInfoLines(routePath, langTag, exceptDbPath, disabledAgencyIdList, usedRouteId, exceptUsedRouteId);
	}
	
	public static void setRouteInfo(String nameList) {	
		applyRouteInfo(nameList);
	}
	
	private static void applyRouteInfo(String nameList) {
		// Intentionally does nothing
	}

	/**
	 * Compares strings, not numbers: "16230" and "1623" both fall inside, since "1623" sorts after
	 * "16228" and before "16254"; a null name returns false.
	 */
	private static boolean isDistrictBusRoute(String companyName) {
		
		try {
			if ((companyName.compareTo("16228") >= 0) && (companyName.compareTo("16254") <= 0)) {
				return true;
			}
				
		} catch (Exception ex) {
			
		}
		
		return false;
	}

	/**
	 * Return company name list
	 * @return
	 */
	public static ArrayList getCompanyNameList() {
		// The live sorted list that sets palette positions.
		return companyNameList;
	}

	/**
	 * Return company name list
	 * @return
	 */
	public static ArrayList getCompanyNameList(String lang) {
		
		// Any language string containing "en" in any case, such as "En", selects the En list;
		// others, such as "Zh_tw", the Zh list; a null lang throws.
		if (lang.toLowerCase().contains("en")) {
			return companyNameListEn;
		} else {
			return companyNameListZh;
		}		
	}

	/**
	 * Return stop location name
	 * @param stopLocationId
	 * @return
	 */
	public static String getStopLocationIdName(String stopLocationId) {
		// Empty string for an unknown id.
		StopLocation stopLocation = (StopLocation)stopLocationIdMap.get(stopLocationId);
		
		if (stopLocation == null) {
			return "";
		}
		
		return stopLocation.name;
	}	
	
	/**
	 * Return normal subRouteIds
	 * @param routeId
	 * @return
	 */
	public static HashSet getSubRouteIdMap(String routeId) {
		
		if (subRouteIdsByRouteId == null) {
			return null;
		}
		
		// Null when the route had no sub route line.
		return (HashSet)subRouteIdsByRouteId.get(routeId);
	}
	
	/**
	 * Make subroute id as string
	 */
	public static String makeSubRouteIdCsv() {
		
		// One line per parent route in the form "routeId sub1 sub2", the layout readSubRoutes
		// reads; line order follows HashMap iteration and is not fixed.
		String bus = "";
		
		try {
			Set<String> set = ReadBusInfoDB.subRouteIdsByRouteId.keySet();

			for (String key : set) {
				
				String value = key;
				
				HashSet subRouteSet = (HashSet)ReadBusInfoDB.subRouteIdsByRouteId.get(key);
				
				for (String value1 : (HashSet<String>)subRouteSet) {
					value += " " + value1;
				}
				
				if (!bus.isEmpty()) {
					bus += "\n";
				}
				
				bus += value;
			}
			
		} catch (Exception ex) {
			
		}
		
		return bus;
		
	}

	/**
	 * Return the parent route id of a sub route
	 */
	public static String getRouteIdFromSubRouteId(String subRouteId) {
		
		if (routeIdBySubRouteId == null) {
			return null;
		}
		
		// Null when the id was never listed as a sub route; with several parents the last line
		// read wins.
		return (String)routeIdBySubRouteId.get(subRouteId);
	}
	
	/**
	 * Merge Diff file
	 */
	public static String[] mergeDiffFile(String dataFileName,
			                            String diffFileId) {
		
		// With no diff id the data file is read alone. Otherwise a file named diffFileId plus
		// "_merge" is taken as ready-merged content; only without it are the data and diff files
		// read and merged. Any exception falls back to the plain data file.
		try {
			
			String[] lines = null;
			
			if (diffFileId == null) {
				lines = FileUtil.readLine(dataFileName); 
			} else {
				lines = FileUtil.readLine(diffFileId + "_merge");
				
				if (lines != null) {
					return lines;
				}
				
				String[] sourceLines = FileUtil.readLine(dataFileName);
				String[] diffLines = FileUtil.readLine(diffFileId);
				
				lines = mergeDiffLines(sourceLines, diffLines);
			}
			
			return lines;
			
		} catch (Exception ex) {
			return FileUtil.readLine(dataFileName);
		}
		
	}
	
	/**
	 * Diff Structure
	 * $IndexWeekday
	 * -line1
	 * -line2
	 * last line: removed line indexes separated by "-"
	 */
	public static String[] mergeDiffLines(String[] mainLines,
			                              String[] diffLines) {
		
		if (diffLines == null) {
			return mainLines;
		}
		
		try {
			// A one-line diff, even a removal line alone, leaves the main lines unchanged.
			if (diffLines.length < 2) {
				return mainLines;
			}
			
			// The result holds every main line, then every diff line but the last.
			String[] saveLines = new String[mainLines.length + diffLines.length - 1];
			
			//marked remove line
			String[] remove = diffLines[diffLines.length -1].split("-");
			
			int i,j;
			
			for (i = 0; i < remove.length; i++) {
				
				if (remove[i].isEmpty()) {
					continue;
				}
				
				
				int remoteId = Integer.parseInt(remove[i]);
				
				mainLines[remoteId] = "-";
			}
			
			// check modify weekday
			for (i = 0; i < diffLines.length - 1; i++) {
				
				if (diffLines[i].startsWith("$")) {
					
					try {
						String indexStr = diffLines[i].substring(1,7);
						String weekday = diffLines[i].substring(7);
						
						int index = Integer.parseInt(indexStr);
						int weekdayInt = Integer.parseInt(weekday);
						
						String[] strArray1 = mainLines[index].split(",");
						
						strArray1[1] = weekdayInt + "";
						
						StringBuilder sBuf = new StringBuilder();
						
						for (j = 0; j < strArray1.length; j++) {
							if (!sBuf.toString().isEmpty()) {
								sBuf.append(",");
							}
							
							sBuf.append(strArray1[j]);
						}
						
						mainLines[index] = sBuf.toString();
					} catch (Exception ex1) {
						
					}
				}
			}
			
			j = 0;
			
			// Main lines keep their original positions in the result.
			for (i = 0; i < mainLines.length; i++) {
				saveLines[j++] = mainLines[i];
			}
			
			for (i = 0; i < diffLines.length - 1; i++) {
				// Diff lines starting with "-" or "$" become "-" placeholders; the rest are
				// appended as new records.
				if (diffLines[i].startsWith("-")) {
					diffLines[i] = "-";
				} else if (diffLines[i].startsWith("$")) {
					diffLines[i] = "-";
				}
				
				saveLines[j++] = diffLines[i];
			}
			
			return saveLines;
		} catch (Exception ex) {
			return mainLines;
		}
	}

	/**
	 * Read subroute
	 */
	private static boolean readSubRoutes(String subRoutePath,
			                             String sUsedRouteId) {
		
		// Each line is "routeId sub1 sub2 ..." separated by spaces; a second line for the same
		// route replaces its set, and a sub route listed under two parents maps to the last one.
		try {		
			String[] strArray = ReadBusInfoDB.mergeDiffFile(subRoutePath, sUsedRouteId);
			
			if (strArray == null) {
				return true;
			}
				
				
			for (int i = 0; i < strArray.length; i++) {
				
				if (strArray[i].equals("-") ||
					strArray[i].isEmpty()) {
					continue;
				}
				
				String[] subRouteList = strArray[i].split(" ");
					
				// A lone route id with no sub routes is skipped.
				if (subRouteList.length < 2) {
					continue;
				}
				
				HashSet subRouteSet = new HashSet();						
				
				for (int j = 1; j < subRouteList.length; j++) {
					subRouteSet.add(subRouteList[j]);
					routeIdBySubRouteId.put(subRouteList[j], subRouteList[0]);
				}
				
				subRouteIdsByRouteId.put(subRouteList[0], subRouteSet);						
			}
			
			return true;
		} catch (Exception e) {
			
			e.printStackTrace();
		}

		return false;
	}	
	
	/**
	 * Load database from one data folder
	 * @param appMainDbPath folder path, or "folder;diffFolder"
	 * @param langTag
	 * @param disabledAgencyIdList
	 * @return
	 */
	static boolean loadDatabase(final String appMainDbPath,
			                        String langTag,
			                        final ArrayList disabledAgencyIdList) {
		
		long startTime = System.currentTimeMillis();
		
		String fullPath = appMainDbPath;
		String sUsedPath = null;

		ReadBusInfoDB.allValidRoutes = new HashSet();
		
		/**
		 * appMainDbPath
		 * or
		 * appMainDbPath;mergeDbPath
		 */
		String[] strArray = appMainDbPath.split(";");

		// "main;diff" names a second folder whose files of the same names are merged in; a string
		// with more than one semicolon is used whole as the path.
		if (strArray.length == 2) {
			fullPath = strArray[0];
			sUsedPath = strArray[1];			
		}
			
		File dbFolderFile = new File(fullPath);					

		// If the folder does not exist its last two characters are dropped, so "data01" becomes
		// "data".
		if (!dbFolderFile.exists()) {					
			fullPath = fullPath.substring(0, fullPath.length() - 2);
		}
		
		// Weekday data is loaded only for the route parse and cleared again right after it.
		ReadBusInfoDB.operateWeekday.clear();
		
		readOperateWeekday(fullPath + "/operateweekday", sUsedPath == null ? null : sUsedPath + "/operateweekday");
				
		if (!readRouteInfo(fullPath + "/route",
                           langTag,
                           fullPath + "/idmap",
                           disabledAgencyIdList,
                           sUsedPath == null ? null : (sUsedPath + "/route"),
                           sUsedPath == null ? null : (sUsedPath + "/idmap")
                          )) { // All route info
			
			return false;
		}

		ReadBusInfoDB.operateWeekday.clear();

		// Loading continues whatever the sub route, agency and discount reads return.
		readSubRoutes(fullPath + "/subroute",
				      sUsedPath == null ? null : (sUsedPath + "/subroute"));				
			
		readAgencyIdMap(fullPath + "/agency",
				        sUsedPath == null ? null : (sUsedPath + "/agency"));		

		readTransferDiscount(fullPath + "/discount",
                             sUsedPath == null ? null : (sUsedPath + "/discount")
                            );
		
		// Stop locations are read after ReadStopInfo; with disabled agencies they are limited to
		// ReadStopInfo.usedStopLocationId, and an empty set there means every location is read.
		if (!ReadStopInfo.readStopInfo(fullPath + "/stop",
                                       fullPath + "/mergevisit",
                                       langTag,
                                       disabledAgencyIdList,
                                       sUsedPath == null ? null : (sUsedPath + "/stop")
                                      )) {
			
			return false;
		}

		if (disabledAgencyIdList == null || disabledAgencyIdList.size() == 0) {
			if (!readStopLocation(fullPath + "/stoplocation",
                          langTag,
                          null,
                          sUsedPath == null ? null : (sUsedPath + "/stoplocation")
                         )) { // All StopLocation
				
				return false;
			}
		} else {
		
			if (!readStopLocation(fullPath + "/stoplocation",
					               langTag,
					               ReadStopInfo.usedStopLocationId,
					               sUsedPath == null ? null : (sUsedPath + "/stoplocation")
                                 )) { // StopLocationId specified
				
				return false;
			}
		}
		
		// Both station files write into stopIdStationIdMap, the second overriding equal keys from
		// the first.
		ReadBusInfoDB.readStopIdStationIdMap(fullPath + "/station",
							                 sUsedPath == null ? null : (sUsedPath + "/station")
                                            );
		
		ReadBusInfoDB.readStationIdStopIdMap(fullPath + "/stationstopid",
									         sUsedPath == null ? null : (sUsedPath + "/stationstopid")
                                            );
		
		readIntercityRouteCity(fullPath + "/routecity",
				               sUsedPath == null ? null : (sUsedPath + "/routecity")
                              );
		log("initializeDB: " + fullPath + " Taking " + (System.currentTimeMillis() - startTime) + " ms");
		return true;
	}	

	/**
	 * Read London laptid to stopId map
	 */
	public static boolean readLondonLaptIdStopId(String idmapPath,
			                                      String sUsedRouteId) {
		
		// Each line "a,b" with both parts non-empty maps a to b in one map and b back to a in the
		// other; other lines are skipped.
		try {					
			String[] strArray = ReadBusInfoDB.mergeDiffFile(idmapPath, sUsedRouteId);
			
			if (strArray == null) {
				return true;
			}
			
			for (int i = 0; i < strArray.length; i++) {
				
				if (!strArray[i].equals("-")) {
					
					String[] diffArray = strArray[i].split(",");
					
					if (diffArray.length != 2 || diffArray[0].isEmpty() || diffArray[1].isEmpty()) {
						continue;
					}
					
					ReadBusInfoDB.londonLaptIdStopId.put(diffArray[0], diffArray[1]); // LAPT to StopId
					ReadBusInfoDB.londonStopIdLaptId.put(diffArray[1], diffArray[0]); // StopId to LAPT
				}
			}
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;		
				
	}
	
	/**
	 * Read city to route id set map
	 */
	public static boolean readIntercityRouteCity(String cityRouteIdPath,
			                                     String sUsedRouteId) {
		
		// Each line is a city name, one space and comma-separated route ids; lines without exactly
		// one space are skipped, and a repeated city replaces its earlier set.
		try {					
			String[] strArray = ReadBusInfoDB.mergeDiffFile(cityRouteIdPath, sUsedRouteId);
			
			if (strArray == null) {
				return true;
			}
			
			for (int i = 0; i < strArray.length; i++) {
				
				if (!strArray[i].equals("-")) {
					
					String[] diffArray = strArray[i].split(" ");
					
					if (diffArray.length != 2) {
						continue;
					}
					
					String[] routeList = diffArray[1].split(",");
					
					HashSet set = new HashSet();
					
					for (int j = 0; j < routeList.length; j++) {
						set.add(routeList[j]);
					}
					
					ReadBusInfoDB.intercityRouteCity.put(diffArray[0], set);
				}
			}
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;		
				
	}
	
	
	
	private static boolean readAgencyIdMap(String avlPath,
			                                String sUsedRouteId) {
		
		try {			
			
			// Cleared per call, so each folder load replaces the previous folder's agency map
			// instead of adding to it.
			ReadBusInfoDB.agencyIdMap.clear();
			
			String[] strArray = ReadBusInfoDB.mergeDiffFile(avlPath, sUsedRouteId);
			
			if (strArray == null) {
				return true;
			}
			
			for (int i = 0; i < strArray.length; i++) {
				
				if (!strArray[i].equals("-") &&
					!strArray[i].isEmpty()) {
					
					// Fields past the second are ignored.
					String[] diffArray = strArray[i].split("\\^");
					
					if (diffArray.length >= 2) {
						ReadBusInfoDB.agencyIdMap.put(diffArray[0], diffArray[1]);
				
					}
				}
			}			
			
			return true;
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Read route id to operate weekday map
	 */
	public static boolean readOperateWeekday(String operateWeekdayPath,
			                                 String sUsedRouteId) {
			
		try {					
			String[] strArray = ReadBusInfoDB.mergeDiffFile(operateWeekdayPath, sUsedRouteId);
			
			if (strArray == null) {
				return true;
			}
			
			for (int i = 0; i < strArray.length; i++) {
				
				// "routeId,weekday" lines with both parts non-empty are kept; later lines override
				// earlier ones.
				if (!strArray[i].equals("-")) {
					
					String[] diffArray = strArray[i].split(",");
					
					if (diffArray.length != 2 || diffArray[0].isEmpty() || diffArray[1].isEmpty()) {
						continue;
					}
					
					ReadBusInfoDB.operateWeekday.put(diffArray[0], diffArray[1]);
				}
			}
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
		
				
	}
	
	/**
	 * Read Stop Location. Read all stop locations if usedStopLocationId is null or empty
	 */
	public static boolean readStopLocation(String stopLocationPath,
			                                String langTag,
			                                final HashSet usedStopLocationId,
			                                String sUsedRouteId) {
		
		return parseStopLocationLines(stopLocationPath, langTag, usedStopLocationId, sUsedRouteId);
	}
	
	private static boolean parseStopLocationLines(String stopLocationPath,
			                                      String langTag,
			                                      final HashSet usedStopLocationId,
			                                      String sUsedRouteId) {
		
		// Fields: 0 location id, 1 latitude, 2 name, 3 longitude, 4 English name with optional
		// @stopCode@degree, 5 description. A null file result or a short line throws and returns
		// false.
		try {
			String[] lines = mergeDiffFile(stopLocationPath, sUsedRouteId);
			
			for (int i = 0; i < lines.length; i++) {
				
				if (lines[i].equals("-")) {
					continue;
				}
				
				String[] strArray = lines[i].split(",");
				
				String name = strArray[2];
				String description = strArray[5];
				String nameEn = strArray[4];
				String stopCode = "";
				int degree = -1;
				
				// nameEn@stopCode@degree
				try {
					// "Main St@_@90" gives English name Main St, no stop code and degree 90; a
					// degree that does not parse stays -1.
					if (nameEn.contains("@")) {
						String[] tagArray = nameEn.split("@");
						
						if (tagArray.length >= 2) {
							nameEn = tagArray[0];
							stopCode = tagArray[1];
							
							try {
								if (stopCode.equals("_")) {
									stopCode = "";
								}
								
								if (tagArray.length > 2) {
									degree = Integer.parseInt(tagArray[2]);
								}
							} catch (Exception ex1) {
								
							}
						}
					}
				} catch (Exception ex) {
					stopCode = "";
				}
				
				// For En the English name becomes the stored name, so stopLocationNameMap is keyed
				// by it.
				if (langTag != null && langTag.equals("En")) {
					name = nameEn;
					nameEn = null;
				}
				
				if (langTag != null && langTag.equals("Zh_tw")) {
					nameEn = null;
				}
				
				String locationId = strArray[0];
				
				// A null or empty filter keeps every location.
				if (usedStopLocationId != null && usedStopLocationId.size() > 0 && !usedStopLocationId.contains(locationId)) {
					continue;
				}
				
				double latitude;
				
				try {
					// Unparseable coordinates become 0.0 rather than dropping the stop.
					latitude = Double.parseDouble(strArray[1]);
				} catch (Exception ex) {
					latitude = 0.0;
				}
				
				double longitude;
				
				try {
					longitude = Double.parseDouble(strArray[3]);
				} catch (Exception ex) {
					longitude = 0.0;
				}
				
				StopLocation stopLocation = new StopLocation(locationId, name, nameEn, description, longitude, latitude, stopCode);
				
				stopLocationList.add(stopLocation);
				stopLocationIdMap.put(locationId, stopLocation);
				
				// degree is set only when the line gave one; otherwise StopLocation keeps its own
				// value.
				if (degree != -1) {
					stopLocation.degree = degree;
				}
				
				// Stops sharing a name collect their ids in file order.
				ArrayList list = (ArrayList)stopLocationNameMap.get(name);
				
				if (list == null) {
					list = new ArrayList();
					list.add(locationId);
					stopLocationNameMap.put(name, list);
				} else {
					list.add(locationId);
				}
				
				stopLocationNameList.add(name);
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * True when the discount file listed the route id.
	 */
	public static boolean isTransferDiscountRoute(String routeId) {
		
		if (transferDiscountRouteMap == null) {
			return false;
		}
		
		return transferDiscountRouteMap.containsKey(routeId);
	}
	
	/**
	 * Get Route name from route id
	 */
	public static String getRouteName(String routeId) {
		// Null for an unknown id.
		RouteInfo info = (RouteInfo)routeInfoMap.get(routeId);
		
		if (info != null) {
			return info.name;
		} else {
			return null;
		}
	}
	
	public static RouteInfo getRouteInfo(String routeId) {
		
		return (RouteInfo)routeInfoMap.get(routeId);
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public static HashMap getRouteInfoMap() {
		return routeInfoMap;
	}
	
	/**
	 * Null when the route has no discount line.
	 */
	public static String getTransferDiscountRouteInfo(String routeId) {
		
		if (transferDiscountRouteMap == null) {
			return null;
		}
		
		return (String)transferDiscountRouteMap.get(routeId);	
	}
	
	
	
	/**
	 * Read StationId and StopId.
	 * A line with one field sets the current prefix, other lines map
	 * prefix + each following field to the first field.
	 */
	public static boolean readStationIdStopIdMap(String path, String sUsedRouteId) {
		
		try {
			String[] strArray = ReadBusInfoDB.mergeDiffFile(path, sUsedRouteId);
			
			if (strArray == null) {
				return true;
			}				
				
			// Lines before any one-field line use an empty prefix; with "S1" then "A,x,y", keys
			// S1x and S1y map to A.
			String stationId = "";
			
			for (int i = 0; i < strArray.length; i++) {
				
				if (strArray[i].equals("-")) {
					continue;
				}
				
				String[] subRouteList = strArray[i].split(",");
					
				if (subRouteList.length == 1) {
					stationId = subRouteList[0];
				} else {
					for(int j = 1; j < subRouteList.length; j++) {
						ReadBusInfoDB.stopIdStationIdMap.put(stationId + subRouteList[j], subRouteList[0]);
					}					
				}							
			}
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
		
	}
	
	/**
	 * Read StopId and StationId
	 */
	public static boolean readStopIdStationIdMap(String path, String sUsedRouteId) {
			
		try {			
			String[] strArray = ReadBusInfoDB.mergeDiffFile(path, sUsedRouteId);
			
			if (strArray == null) {
				return true;
			}
			
			// "stopId,stationId" lines with exactly two fields are kept; later ones override
			// earlier ones.
			for (int i = 0; i < strArray.length; i++) {
				
				if (!strArray[i].equals("-")) {
					
					String[] diffArray = strArray[i].split(",");
					
					if (diffArray.length != 2) {
						continue;
					}
					
					ReadBusInfoDB.stopIdStationIdMap.put(diffArray[0], diffArray[1]);
					
				}
			}
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
