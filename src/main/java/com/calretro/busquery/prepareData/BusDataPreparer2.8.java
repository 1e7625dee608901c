package com.calretro.busquery.prepareData;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import org.json.JSONObject;

/**
 * Prepares route, stop and stop location data files for each operator.
 */
public class BusDataPreparer2 {
	
	public static final String byteOrderMark = "\ufeff";

	/**
	 * operator codes
	 */
	public static String operatorCodes[] = { "int", "mia", "nan", "hsn", "hsc",
			"yil", "hua", "yun", "pin", "cyc", "cyi", "tai", "chc", "kee" };

	/**
	 * whether the Hong Kong bus id map is downloaded again
	 */
	public static boolean busy = false;

	public static String excludedCodes[] = { "pen" };

	public static String enSuffix = "(JumpFrog)";

	/**
	 * ids read from the TPE/NTP route page
	 */
	public static HashSet knownIds = new HashSet<>();

	private HashMap dataMap;

	/**
	 * temporary directory
	 */
	public String tempDir = "tmp";
	
	/**
	 * if enable debug
	 */
	public boolean debugLog = false;
	
	/**
	 * content of the subroute file
	 */
	public String outputSuffix = "";
	
	/**
	 * Builds the data files of an operator into dir.
	 * 
	 * @param dir
	 * @param operator
	 */
	public void buildCityData(String dir, String operator) {
		outputSuffix = "";
		GtfsLoader.setTokenId("owner");

		File f = new File(tempDir);
		if (!f.exists()) {
			f.mkdirs();
		}

		f = new File(dir);
		if (!f.exists()) {
			f.mkdirs();
		}

		if (operator.equals("tra")) {
			// Taiwan TR
			GetTRAInfo.getTRALines(dir);
		} else if (operator.equals("kmb")) {
			// build KMB route file
			BusDataPreparer3 bdp = new BusDataPreparer3();
			bdp.buildDataFiles(dir, true);
			bdp.writeStopFile(dir);

			BusDataPreparer3.writeOperateWeekdays(dir);
		} else if (operator.equals("hkm")) {
			BusDataPreparer3 bdp = new BusDataPreparer3();
			bdp.writeBusRoutesAndStops(dir);
		} else if (operator.equals("hkl")) {
			BusDataPreparer3 bdp = new BusDataPreparer3();
			bdp.buildLightRailData(dir);
		} else if (operator.equals("hkr")) {

			BusDataPreparer3 bdp = new BusDataPreparer3();
			bdp.writeMtrFares(dir);
		} else {
			String city = CityCodeResolver.resolveCity(operator);
			if (city.isEmpty()) {
				return;
			}

			String sUrl = ApiConfig.getApiUrl() + "/Bus/DisplayStopOfRoute/City/"
					+ city + "?$top=100000&$format=JSON";

			if (city.equals("InterCity")) {
				sUrl = ApiConfig.getApiUrl()
						+ "/Bus/StopOfRoute/InterCity?$top=100000&$format=JSON";

			} else if (city.equals("TaiwanTrip")) {
				sUrl = ApiConfig.getApiUrl()
						+ "/Tourism/Bus/DisplayStopOfRoute/TaiwanTrip?$top=100000&$format=JSON";
			}

			String sFile = tempDir + "/Stop" + operator + ".json";

			if (operator.equals("alr") || operator.equals("klr")
					|| operator.equals("dlr") || operator.equals("kmr")
					|| operator.equals("tcr") || operator.equals("tam")) {
				TamsuiLrtDataBuilder db = new TamsuiLrtDataBuilder();

				db.debug = debugLog;
				db.build(tempDir, dir, operator);
				return;
			} else if (city.equals("TaipeiMRT")) {
				TaipeiMrtDataBuilder db = new TaipeiMrtDataBuilder();

				db.debug = debugLog;

				JSONObject stopResult = new JSONObject();
				JSONObject stopLocationResult = new JSONObject();
				JSONObject earlyTrainTimeResult = new JSONObject();

				db.build(tempDir, stopResult, stopLocationResult,
						earlyTrainTimeResult);

				ArrayList<String> keys = null;
				String data = "";

				// write out route file
				{
					keys = new ArrayList<String>(Arrays.asList("destination",
							"departure", "name", "routeId", "english",
							"destinationen", "departureen"));
					data = buildCsvRows(operator, earlyTrainTimeResult,
							"result", keys, false);

					FileUtil.writeFile(dir + "/route", data);
				}

				// write out stop file
				{
					keys = new ArrayList<String>(Arrays.asList("goBack",
							"seqNo", "routeId", "stationId", "stopLocationId"));
					data = buildCsvRows(operator, stopResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/stop", data);
				}

				// write out stopLocation file
				{
					keys = new ArrayList<String>(Arrays.asList("id", "lon",
							"name", "lat", "english"));
					data = buildCsvRows(operator, stopLocationResult, "result",
							keys, false);

					FileUtil.writeFile(dir + "/stoplocation", data);
				}

				writeStopLocation(operator, dir, false);

				// double check
				checkStopLocationIds(stopResult, stopLocationResult);
				return;
			} else if (city.equals("SingaporeMRT")) { // Singapore MRT
				SingaporeMrtDataBuilder db = new SingaporeMrtDataBuilder();

				db.debug = debugLog;

				JSONObject stopResult = new JSONObject();
				JSONObject stopLocationResult = new JSONObject();
				JSONObject earlyTrainTimeResult = new JSONObject();

				db.build(tempDir, stopResult, stopLocationResult,
						earlyTrainTimeResult);

				ArrayList<String> keys = null;
				String data = "";

				// write out route file
				{
					keys = new ArrayList<String>(Arrays.asList("destination",
							"departure", "name", "routeId", "english",
							"destinationen", "departureen"));
					data = buildCsvRows(operator, earlyTrainTimeResult,
							"result", keys, false);

					FileUtil.writeFile(dir + "/route", data);
				}

				// write out stop file
				{
					keys = new ArrayList<String>(Arrays.asList("goBack",
							"seqNo", "routeId", "stationId", "stopLocationId"));
					data = buildCsvRows(operator, stopResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/stop", data);
				}

				// write out stopLocation file
				{
					keys = new ArrayList<String>(Arrays.asList("id", "lon",
							"name", "lat", "english"));
					data = buildCsvRows(operator, stopLocationResult, "result",
							keys, false);

					FileUtil.writeFile(dir + "/stoplocation", data);
				}

				// double check
				checkStopLocationIds(stopResult, stopLocationResult);
				return;
			} else if (operator.equals("oct") || operator.equals("dub")
					|| operator.equals("iri")) {
				System.err
						.println("Ottawa/Dublin/Irish bus data don't support Java, please use perl makeBusDB.pl to make db");
			} else if (city.equals("Newyork2") || city.equals("Newyork")) {
				BusDataPreparer4 bdp = new BusDataPreparer4();
				JSONObject stopResult = new JSONObject();
				JSONObject stopLocationResult = new JSONObject();
				JSONObject routeResult = new JSONObject();

				bdp.build(operator, tempDir, stopLocationResult, stopResult,
						routeResult);

				ArrayList<String> keys = null;
				String data = "";

				// write out route file
				{
					keys = new ArrayList<String>(Arrays.asList("destination",
							"departure", "name", "routeId", "english",
							"destinationen", "departureen"));
					data = buildCsvRows(operator, routeResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/route", data);
				}

				// write out stop file
				{
					keys = new ArrayList<String>(Arrays.asList("goBack",
							"seqNo", "routeId", "stationId", "stopLocationId"));
					data = buildCsvRows(operator, stopResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/stop", data);
				}

				// write out stopLocation file
				{
					keys = new ArrayList<String>(Arrays.asList("id", "lon",
							"name", "lat", "english"));
					data = buildCsvRows(operator, stopLocationResult, "result",
							keys, false);

					FileUtil.writeFile(dir + "/stoplocation", data);
				}

				bdp.writeAuxiliaryFiles(tempDir, dir);
				bdp.writeExtraFiles(tempDir, dir);
				BusDataPreparer3.writeOperateWeekdays(dir);

				// double check
				checkStopLocationIds(stopResult, stopLocationResult);

				// done
				return;
			} else if (DownloadEstimateTime.isSupportedGFTSCity(operator)
					|| operator.equals("bru") || operator.equals("bar")
					|| operator.equals("tou")) {
				JSONObject stopResult = new JSONObject();
				JSONObject stopLocationResult = new JSONObject();
				JSONObject routeResult = new JSONObject();

				GftsDataBuilder.build(operator, stopLocationResult, stopResult,
						routeResult, true);

				ArrayList<String> keys = null;
				String data = "";

				// write out route file
				{
					keys = new ArrayList<String>(Arrays.asList("destination",
							"departure", "name", "routeId", "english",
							"destinationen", "departureen"));
					data = buildCsvRows(operator, routeResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/route", data);
				}

				// write out stop file
				{
					keys = new ArrayList<String>(Arrays.asList("goBack",
							"seqNo", "routeId", "stationId", "stopLocationId"));
					data = buildCsvRows(operator, stopResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/stop", data);
				}

				// write out stoplocation file
				{
					keys = new ArrayList<String>(Arrays.asList("id", "lon",
							"name", "lat", "english"));
					data = buildCsvRows(operator, stopLocationResult, "result",
							keys, false);

					FileUtil.writeFile(dir + "/stoplocation", data);
				}

				// double check
				checkStopLocationIds(stopResult, stopLocationResult);
				return;
			} else if (city.equals("Willington")) {
				GetWillingtonBusData gwb = new GetWillingtonBusData();

				JSONObject stopResult = new JSONObject();
				JSONObject stopLocationResult = new JSONObject();
				JSONObject routeResult = new JSONObject();

				gwb.getWillingtonBusData(tempDir, stopLocationResult,
						stopResult, routeResult);

				ArrayList<String> keys = null;
				String data = "";
				// write out route file
				{
					keys = new ArrayList<String>(Arrays.asList("destination",
							"departure", "name", "routeId", "english",
							"destinationen", "departureen"));

					data = buildCsvRows(operator, routeResult, "result",
							"valid", keys, false);

					FileUtil.writeFile(dir + "/route", data);
				}

				// write out stop file
				{
					keys = new ArrayList<String>(Arrays.asList("goBack",
							"seqNo", "routeId", "stationId", "stopLocationId"));
					data = buildCsvRows(operator, stopResult, "result", keys,
							false);
					FileUtil.writeFile(dir + "/stop", data);
				}

				// write out stoplocation file
				{
					keys = new ArrayList<String>(Arrays.asList("id", "lon",
							"name", "lat", "english"));
					data = buildCsvRows(operator, stopLocationResult, "result",
							keys, false);

					FileUtil.writeFile(dir + "/stoplocation", data);
				}
				gwb.refineRouteStop(dir);

				// double check
				checkStopLocationIds(stopResult, stopLocationResult);
				return;
			} else if (city.equals("Singapore")) {
				SingaporeBusDataBuilder db = new SingaporeBusDataBuilder();

				JSONObject stopResult = new JSONObject();
				JSONObject stopLocationResult = new JSONObject();
				JSONObject routeResult = new JSONObject();

				db.build(tempDir, stopLocationResult, stopResult, routeResult);

				ArrayList<String> keys = null;
				String data = "";
				// write out route file
				{
					keys = new ArrayList<String>(Arrays.asList("destination",
							"departure", "name", "routeId", "english",
							"destinationen", "departureen"));

					data = buildCsvRows(operator, routeResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/route", data);
				}

				// write out stop file
				{
					keys = new ArrayList<String>(Arrays.asList("goBack",
							"seqNo", "routeId", "stationId", "stopLocationId"));
					data = buildCsvRows(operator, stopResult, "result", keys,
							false);
					FileUtil.writeFile(dir + "/stop", data);
				}

				// write out stoplocation file
				{
					keys = new ArrayList<String>(Arrays.asList("id", "lon",
							"name", "lat", "english"));
					data = buildCsvRows(operator, stopLocationResult, "result",
							keys, false);

					FileUtil.writeFile(dir + "/stoplocation", data);
				}

				// write route request map
				data = db.buildIdMap();
				FileUtil.writeFile(dir + "/idmap", data);

				BusDataPreparer3.writeOperateWeekdays(dir);

				// double check
				checkStopLocationIds(stopResult, stopLocationResult);
				return;
			} else if (city.equals("London")) {
				CsvLineParser.build(operator, dir);
				return;
			} else if (city.equals("LondonTube")) {
				LondonTubeDataBuilder db = new LondonTubeDataBuilder();

				JSONObject stopResult = new JSONObject();
				JSONObject stopLocationResult = new JSONObject();
				JSONObject routeResult = new JSONObject();

				db.build(tempDir, stopLocationResult, stopResult, routeResult);

				ArrayList<String> keys = null;
				String data = "";
				// write out route file
				{
					keys = new ArrayList<String>(Arrays.asList("destination",
							"departure", "name", "routeId", "english",
							"destinationen", "departureen"));

					data = buildCsvRows(operator, routeResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/route", data);
				}

				// write out stop file
				{
					keys = new ArrayList<String>(Arrays.asList("goBack",
							"seqNo", "routeId", "stationId", "stopLocationId"));
					data = buildCsvRows(operator, stopResult, "result", keys,
							false);
					FileUtil.writeFile(dir + "/stop", data);
				}

				// write out stoplocation file
				{
					keys = new ArrayList<String>(Arrays.asList("id", "lon",
							"name", "lat", "english"));
					data = buildCsvRows(operator, stopLocationResult, "result",
							keys, false);

					FileUtil.writeFile(dir + "/stoplocation", data);
				}

				// double check
				checkStopLocationIds(stopResult, stopLocationResult);
				return;
			} else if (operator.equals("wdc")) {
				WdcDataBuilder db = new WdcDataBuilder();

				JSONObject stopResult = new JSONObject();
				JSONObject stopLocationResult = new JSONObject();
				JSONObject routeResult = new JSONObject();

				db.build(tempDir, stopLocationResult, stopResult, routeResult);

				ArrayList<String> keys = null;
				String data = "";
				// write out route file
				{
					keys = new ArrayList<String>(Arrays.asList("destination",
							"departure", "name", "routeId", "english",
							"destinationen", "departureen"));

					data = buildCsvRows(operator, routeResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/route", data);
				}

				// write out stop file
				{
					keys = new ArrayList<String>(Arrays.asList("goBack",
							"seqNo", "routeId", "stationId", "stopLocationId"));
					data = buildCsvRows(operator, stopResult, "result", keys,
							false);
					FileUtil.writeFile(dir + "/stop", data);
				}

				// write out stoplocation file
				{
					keys = new ArrayList<String>(Arrays.asList("id", "lon",
							"name", "lat", "english"));
					data = buildCsvRows(operator, stopLocationResult, "result",
							keys, false);

					FileUtil.writeFile(dir + "/stoplocation", data);
				}

				// double check
				checkStopLocationIds(stopResult, stopLocationResult);
				return;
			} else if (operator.equals("wdt")) {
				WdtDataBuilder db = new WdtDataBuilder();

				JSONObject stopResult = new JSONObject();
				JSONObject stopLocationResult = new JSONObject();
				JSONObject routeResult = new JSONObject();

				db.build(tempDir, stopLocationResult, stopResult, routeResult);

				ArrayList<String> keys = null;
				String data = "";
				// write out route file
				{
					keys = new ArrayList<String>(Arrays.asList("destination",
							"departure", "name", "routeId", "english",
							"destinationen", "departureen"));

					data = buildCsvRows(operator, routeResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/route", data);
				}

				// write out stop file
				{
					keys = new ArrayList<String>(Arrays.asList("goBack",
							"seqNo", "routeId", "stationId", "stopLocationId"));
					data = buildCsvRows(operator, stopResult, "result", keys,
							false);
					FileUtil.writeFile(dir + "/stop", data);
				}

				// write out stoplocation file
				{
					keys = new ArrayList<String>(Arrays.asList("id", "lon",
							"name", "lat", "english"));
					data = buildCsvRows(operator, stopLocationResult, "result",
							keys, false);

					FileUtil.writeFile(dir + "/stoplocation", data);
				}

				// double check
				checkStopLocationIds(stopResult, stopLocationResult);
				return;
			} else if (city.equals("Edinburgh")) {
				BusDataLoader bdl = new BusDataLoader();

				JSONObject stopResult = new JSONObject();
				JSONObject stopLocationResult = new JSONObject();
				JSONObject routeResult = new JSONObject();
				HashMap jsonRouteMap = new HashMap();

				bdl.build(tempDir, stopLocationResult, stopResult, routeResult,
						jsonRouteMap);

				ArrayList<String> keys = null;
				String data = "";
				// write out route file
				{
					keys = new ArrayList<String>(Arrays.asList("destination",
							"departure", "name", "routeId", "english",
							"destinationen", "departureen"));

					data = buildCsvRows(operator, routeResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/route", data);
				}

				// write out stop file
				{
					keys = new ArrayList<String>(Arrays.asList("goBack",
							"seqNo", "routeId", "stationId", "stopLocationId"));
					data = buildCsvRows(operator, stopResult, "result", keys,
							false);
					FileUtil.writeFile(dir + "/stop", data);
				}

				// write out stoplocation file
				{
					keys = new ArrayList<String>(Arrays.asList("id", "lon",
							"name", "lat", "english"));
					data = buildCsvRows(operator, stopLocationResult, "result",
							keys, false);

					FileUtil.writeFile(dir + "/stoplocation", data);
				}

				// write route id map file
				data = formatMapLines(jsonRouteMap);
				FileUtil.writeFile(dir + "/idmap", data);

				BusDataPreparer3.writeOperateWeekdays(dir);
				System.err
						.println("You can run BusUtil/getEdinburghBusShape to get edinburgth route shape.");
				return;
			} else if (operator.equals("htp")) {
				// download bus data
				HtpDataBuilder db = new HtpDataBuilder();

				JSONObject stopResult = new JSONObject();
				JSONObject stopLocationResult = new JSONObject();
				JSONObject routeResult = new JSONObject();

				db.build(tempDir, stopLocationResult, stopResult, routeResult);

				ArrayList<String> keys = null;
				String data = "";

				// write out route file
				{
					keys = new ArrayList<String>(Arrays.asList("destination",
							"departure", "name", "routeId", "english",
							"destinationen", "departureen"));

					data = buildCsvRows(operator, routeResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/route", data);
				}

				// write out stop file
				{
					keys = new ArrayList<String>(Arrays.asList("goBack",
							"seqNo", "routeId", "stationId", "stopLocationId"));
					data = buildCsvRows(operator, stopResult, "result", keys,
							false);
					FileUtil.writeFile(dir + "/stop", data);
				}

				// write out stoplocation file
				{
					keys = new ArrayList<String>(Arrays.asList("id", "lon",
							"name", "lat", "english"));
					data = buildCsvRows(operator, stopLocationResult, "result",
							keys, false);

					FileUtil.writeFile(dir + "/stoplocation", data);
				}

				return;
			} else if (operator.equals("ttc") || operator.equals("act")
					|| operator.equals("sfm") || operator.equals("sct")
					|| operator.equals("los") || operator.equals("lat")
					|| operator.equals("sep")) {
				UsTransitDataBuilder db = new UsTransitDataBuilder();

				JSONObject stopResult = new JSONObject();
				JSONObject stopLocationResult = new JSONObject();
				JSONObject routeResult = new JSONObject();
				HashMap jsonRouteMap = new HashMap();

				// each agency is downloaded by its own name
				if (operator.equals("sfm")) {
					db.build(tempDir, stopLocationResult, stopResult, routeResult,
							"sf-muni");
				} else if (operator.equals("los")) {
					db.build(tempDir, stopLocationResult, stopResult, routeResult,
							"lametro");
				} else if (operator.equals("lat")) {
					db.build(tempDir, stopLocationResult, stopResult, routeResult,
							"lametro-rail");
				} else if (operator.equals("act")) {
					db.build(tempDir, stopLocationResult, stopResult, routeResult,
							"actransit");
				} else if (operator.equals("sct")) {
					db.build(tempDir, stopLocationResult, stopResult, routeResult,
							"sct");
				} else if (operator.equals("sep")) {
					db.build(tempDir, stopLocationResult, stopResult, routeResult,
							"septa");
				} else {
					db.build(tempDir, stopLocationResult, stopResult, routeResult,
							jsonRouteMap);
				}

				ArrayList<String> keys = null;
				String data = "";

				// write out route file
				{
					keys = new ArrayList<String>(Arrays.asList("destination",
							"departure", "name", "routeId", "english",
							"destinationen", "departureen"));

					data = buildCsvRows(operator, routeResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/route", data);
				}

				// write out stop file
				{
					keys = new ArrayList<String>(Arrays.asList("goBack",
							"seqNo", "routeId", "stationId", "stopLocationId"));
					data = buildCsvRows(operator, stopResult, "result", keys,
							false);
					FileUtil.writeFile(dir + "/stop", data);
				}

				// write out stoplocation file
				{
					keys = new ArrayList<String>(Arrays.asList("id", "lon",
							"name", "lat", "english"));
					data = buildCsvRows(operator, stopLocationResult, "result",
							keys, false);

					FileUtil.writeFile(dir + "/stoplocation", data);
				}

				// write route id map file
				data = formatMapLines(jsonRouteMap);
				FileUtil.writeFile(dir + "/idmap", data);

				UsTransitDataBuilder.writeExtraFiles(dir);
				BusDataPreparer3.writeOperateWeekdays(dir);

				// double check
				checkStopLocationIds(stopResult, stopLocationResult);
				return;
			} else if (city.equals("HongKongBus")
					|| city.equals("HongKongGmb")
					|| city.equals("HongKongTram")
					|| city.equals("HongKongFerry")) {
				// swap the server list for the download, restored below
				String serverList[] = ServerConfig.serverList;
				String xxServerList[] = { "busxx*exampleyy*",
						"bus2xx*exampleyy*", "bus3xx*exampleyy*",
						"bus4xx*exampleyy*", "bus5xx*exampleyy*" };
				ServerConfig.setServerList(xxServerList);

				{
					System.out.print("ResetHostMonster Server List: ");
					for (int i = 0; i < 5; ++i) {
						System.out.print(xxServerList[i] + " ");
					}
					System.out.println();
				}

				BusDataPreparer3 bdp = new BusDataPreparer3();
				JSONObject stopResult = new JSONObject();
				JSONObject stopLocationResult = new JSONObject();
				JSONObject routeResult = new JSONObject();
				bdp.generateBusData(dir, city, routeResult, stopResult,
						stopLocationResult);

				ArrayList<String> keys = null;
				String data = "";

				// write out route file
				{
					keys = new ArrayList<String>(Arrays.asList("destination",
							"departure", "name", "routeId", "english",
							"destinationen", "departureen"));

					data = buildCsvRows(operator, routeResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/route", data);
				}

				// write out stop file
				{
					keys = new ArrayList<String>(Arrays.asList("goBack",
							"seqNo", "routeId", "stationId", "stopLocationId"));
					data = buildCsvRows(operator, stopResult, "result", keys,
							false);
					FileUtil.writeFile(dir + "/stop", data);
				}

				// write out stoplocation file
				{
					keys = new ArrayList<String>(Arrays.asList("id", "lon",
							"name", "lat", "english"));
					data = buildCsvRows(operator, stopLocationResult, "result",
							keys, false);

					FileUtil.writeFile(dir + "/stoplocation", data);
				}

				{
					if (city.equals("HongKongGmb")) {
						bdp.copyDataFiles(dir);
						bdp.writeStopFile(dir);
					}

					if (city.equals("HongKongBus")) {
						// write out idmap
						CtbNwfbIdMapBuilder idBuilder = new CtbNwfbIdMapBuilder();
						if (busy) {
							idBuilder.downloadRouteIds(dir);
							idBuilder.downloadStopIds(dir);
							idBuilder.downloadIdMap(dir);
						} else {
							System.err
									.println("Warning: HongkongBus idmap file is not re-downloaded, you down redownload it by set GetCityBusInfo.getCTBNWFBIdMap to true");
						}

						CtbNwfbIdMapBuilder.writeIdMap(dir);

						// write stop
						bdp.writeStopFile(dir);

						{
							if (busy) {
								idBuilder.updateIdMap(dir);
							}

							bdp.buildCtb2KmbMapping(dir);
						}
					}

					if (city.equals("HongKongTram")) {
						bdp.applyStopIdMapping(dir);
					}

					BusDataPreparer3.writeOperateWeekdays(dir);
				}

				{
					ServerConfig.setServerList(serverList);
					System.out.print("Restore Hostmonster Server List: ");
					for (int i = 0; i < serverList.length; ++i) {
						System.out.print(serverList[i] + " ");
					}
					System.out.println();
				}

				{
					System.err
							.println("Note: If you want to download bus route shape, please run BusUtil/com.calretro.busquery.prepareData/GetHKBusShape.java");
				}

				return;
			} else if (city.equals("Chicago")) {
				BusDataPreparer.useGtfs = true;
				if (!BusDataPreparer.useGtfs) {
					System.err
							.println("NOTE:::: bUseGTFSRoutePattern is false, will download route pattern from CTA BUS API");
				}
				BusDataPreparer bdp = new BusDataPreparer();
				JSONObject stopResult = new JSONObject();
				JSONObject stopLocationResult = new JSONObject();
				JSONObject routeResult = new JSONObject();

				bdp.build(tempDir, stopLocationResult, stopResult, routeResult);

				ArrayList<String> keys = null;
				String data = "";
				// write out route file
				{
					keys = new ArrayList<String>(Arrays.asList("destination",
							"departure", "name", "routeId", "english",
							"destinationen", "departureen"));

					data = buildCsvRows(operator, routeResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/route", data);
				}

				// write out stop file
				{
					keys = new ArrayList<String>(Arrays.asList("goBack",
							"seqNo", "routeId", "stationId", "stopLocationId"));
					data = buildCsvRows(operator, stopResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/stop", data);
				}

				// write out stoplocation file
				{
					keys = new ArrayList<String>(Arrays.asList("id", "lon",
							"name", "lat", "english"));
					data = buildCsvRows(operator, stopLocationResult, "result",
							keys, false);

					FileUtil.writeFile(dir + "/stoplocation", data);
				}

				BusDataPreparer3.writeOperateWeekdays(dir);
				return;
			} else if (city.equals("ChicagoRail")) {
				ChicagoRailDataBuilder db = new ChicagoRailDataBuilder();

				JSONObject stopResult = new JSONObject();
				JSONObject stopLocationResult = new JSONObject();
				JSONObject trainTimeResult = new JSONObject();

				db.build(tempDir, stopLocationResult, stopResult, trainTimeResult);

				ArrayList<String> keys = null;
				String data = "";

				// write out route file
				{
					keys = new ArrayList<String>(Arrays.asList("destination",
							"departure", "name", "routeId", "english",
							"destinationen", "departureen"));
					data = buildCsvRows("cta", trainTimeResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/route", data);
				}

				// write out stop file
				{
					keys = new ArrayList<String>(Arrays.asList("goBack",
							"seqNo", "routeId", "stationId", "stopLocationId"));
					data = buildCsvRows("cta", stopResult, "result", keys,
							false);

					FileUtil.writeFile(dir + "/stop", data);
				}

				// write out stopLocation file
				{
					keys = new ArrayList<String>(Arrays.asList("id", "lon",
							"name", "lat", "english"));
					data = buildCsvRows("cta", stopLocationResult, "result",
							keys, false);

					FileUtil.writeFile(dir + "/stoplocation", data);
				}

				data = formatMapLines(ChicagoRailDataBuilder.routeIdMap);
				FileUtil.writeFile(dir + "/idmap", data);

				// double check
				checkStopLocationIds(stopResult, stopLocationResult);
				return;
			} else {
				// download stops of route
				runInThread(sUrl, sFile);

				if (operator.equals("tan")) {
					String sUrlV3 = ApiConfig.getApiUrlV3() + "/Bus/DisplayStopOfRoute/City/"
							+ city + "?$top=100000&$format=JSON";
					final String sFile2 = tempDir + "/StopV3" + operator
							+ ".json";
					String sFile2Out = tempDir + "/StopV2V3" + operator
							+ ".json";

					runInThread(sUrlV3, sFile2);
					mergeStopLists(sFile, sFile2, sFile2Out);
					sFile = sFile2Out;
				}

				String s[] = FileUtil.readLine(sFile);
				if (s == null
						|| !s[0].startsWith("[") || s[0].startsWith("[]")) {
					// retry with the StopOfRoute API
					sUrl = sUrl.replace("DisplayStopOfRoute", "StopOfRoute");
					runInThread(sUrl, sFile);
				}
			}

			// collect route data
			sUrl = ApiConfig.getApiUrl() + "/Bus/Route/City/" + city
					+ "?$top=100000&$format=JSON";
			if (city.equals("InterCity")) {
				sUrl = ApiConfig.getApiUrl()
						+ "/Bus/Route/InterCity?$top=100000&$format=JSON";

			} else if (city.equals("TaiwanTrip")) {
				sUrl = ApiConfig.getApiUrl()
						+ "/Tourism/Bus/Route/TaiwanTrip?$top=100000&$format=JSON";
			}

			final String sFile2 = tempDir + "/Route" + operator + ".json";
			runInThread(sUrl, sFile2);

			// begin to build file

			String str = null;

			HashSet<String> hsRouteId = collectRoutesWithoutStops(operator,
					sFile2);
			HashSet<String> hsRouteIdFromJson = readRouteIdsFromJson(operator, sFile2);
			HashMap<String, String> hmRoutes = new HashMap<String, String>();
			HashMap<String, String> hmRouteId2Type = new HashMap<String, String>();
			HashMap<String, String> hmCodefromIDs = new HashMap<String, String>();
			HashSet<String> hsStopsHasEdit = new HashSet<String>();
			
			JSONObject jsonStop = buildStationResult(operator, sFile, hmRoutes, hmRouteId2Type, hsRouteId, hmCodefromIDs, fetchRouteIdMap(operator, hsStopsHasEdit), hsStopsHasEdit, hsRouteIdFromJson);

			sUrl = ApiConfig.getApiUrl()
					+ "/Bus/Stop/City/"
					+ city
					+ "?$top=100000&$format=JSON&$select=StopID,Bearing";

			if (city.equals("InterCity")) {
				sUrl = ApiConfig.getApiUrl()
						+ "/Bus/Stop/InterCity?$top=100000&$format=JSON&$select=StopID,Bearing";
			} else if (city.equals("TaiwanTrip")) {
				sUrl = ApiConfig.getApiUrl()
						+ "/Tourism/Bus/Stop/TaiwanTrip?$top=100000&$format=JSON&$select=StopID,Bearing";
			}

			sUrl += ",StationID";

			String sStopLocationFile = tempDir + "/StopLocation" + operator + ".json";

			runInThread(sUrl, sStopLocationFile);

			sUrl = ApiConfig.getApiUrl()
					+ "/Bus/Station/City/"
					+ city
					+ "?$top=100000&$format=JSON&$select=StationID,Bearing";

			if (city.equals("InterCity")) {
				sUrl = ApiConfig.getApiUrl()
						+ "/Bus/Station/InterCity?$top=100000&$format=JSON&$select=StationID,Bearing";
			}

			String sStationFile = tempDir + "/Station" + operator + ".json";
			runInThread(sUrl, sStationFile);

			HashMap<String, String> hmStationBearing = loadBearingMap(sStationFile);
			HashMap<String, String> hmStopIdMap = new HashMap<String, String>();
			HashMap<String, String> hmStopBearing = loadStopBearings(sStopLocationFile,
					hmStopIdMap, hmStationBearing);

			HashMap<String, String> hmStopLocations = new HashMap<String, String>();

			assignStopLocations(operator, jsonStop, hmStopLocations,
					hmStopBearing);

			JSONObject stopLocationResult = buildLocationResult(operator,
					hmStopLocations);

			// stop file
			{
				String data = "";
				ArrayList<String> keys = new ArrayList<String>(Arrays
						.asList("goBack", "seqNo", "routeId", "stationId",
								"stopLocationId"));
				data = buildCsvRows(operator, jsonStop, "result", keys, true);
				FileUtil.writeFile(dir + "/stop", data);
			}

			// ids known from the TPE/NTP route page
			knownIds.clear();

			String responseStr = "";
			if (operator.equals("ntp") || operator.equals("tpe")) {
				// Request Route page
				String sRouteUrl = "";
				sRouteUrl = ServerConfig
						.getUrlPrefix(1) + "ebus.gov.taipei/ebus";

				HttpRequestClient wRequestClient = new HttpRequestClient();

				HttpRequestClient.useTestDb = debugLog;
				responseStr = wRequestClient.request(sRouteUrl, "",
						"GET", null, false, 1000, 8000, 3);

				if (operator.equals("ntp")) {
					knownIds = wRequestClient.parseKnownIds(responseStr);
				}
			}

			// stop location file
			{
				String data = "";
				ArrayList<String> keys = new ArrayList<String>(Arrays
						.asList("id", "lon", "name", "lat", "english"));

				data = buildCsvRows(operator, stopLocationResult, "result",
						keys, true);

				if (operator.equals("kee")) {
					String notes = "0";
					FileUtil.writeFile(dir + "/mergevisit", notes);
				}

				if (operator.equals("ksn")) {
				}

				FileUtil.writeFile(dir + "/stoplocation", data);
			}

			// parse route file
			JSONObject jsonRoute = parseRouteFile(operator, sFile2,
					hmRoutes, hmRouteId2Type, hsRouteId);
			{
				String data = "";
				ArrayList<String> keys = new ArrayList<String>(Arrays.asList(
						"destination", "departure", "name", "routeId",
						"english", "destinationen", "departureen", "schedule"));
				data = buildCsvRows(operator, jsonRoute, "result", keys, true);
				FileUtil.writeFile(dir + "/route", data);
			}

			if (operator.equals("ntp") || operator.equals("tpe")) {
				// a. file idmap
				{
					String old = tempDir + "/" + "oldRouteId.json";

					String html = formatMapLines(mapRouteIdsFromHtml(operator, responseStr, old, jsonRoute));
					FileUtil.writeFile(dir + "/idmap", html);
				}

				// b. file discount
				{
					String str2 = buildRouteIdList(operator, jsonRoute,
							responseStr);
					// output if not null
					if (str2 != null && !str2.isEmpty()) {
						FileUtil.writeFile(dir + "/discount", str2);
					}
				}

				// c. station stop id
				{
					String str2 = formatMapLines(hmStopIdMap);
					str2 = operator + "\n" + str2;
					// output if not null
					if (str2 != null && !str2.isEmpty()) {
						FileUtil.writeFile(dir + "/stationstopid", str2);
					}
				}
			}

			// build station file (TAN / TAO / TCH / KSN)
			if (operator.equals("tan") || operator.equals("tao")
					|| operator.equals("tch") || operator.equals("ksn")) {
				if (operator.equals("ksn") || operator.equals("tan")) {
					{
						str = buildStationMapping(operator, dir, hmCodefromIDs);
						FileUtil.writeFile(dir + "/station", str);
					}
				} else {
					str = buildStationIds(operator, dir);
					if (!str.isEmpty()) {
						FileUtil.writeFile(dir + "/station", str);
					}
				}
			}

			// generate routeid mapping
			if (operator.equals("kee")) {
				str = formatMapLines(buildRouteIdMap(dir));
				FileUtil.writeFile(dir + "/idmap", str);
			}

			if (operator.equals("int")) {
				HttpRequestClient hrc = new HttpRequestClient();

				str = formatMapLines(hrc.downloadRouteIdMap());
				FileUtil.writeFile(dir + "/idmap", str);
				MapDataWriter.writeData(dir);
			}

			writeStopLocation(operator, dir, true);
			BusDataPreparer3.writeOperateWeekdays(dir);

			// stop bearing, station map
			processStopBearings(operator, dir);

			// double check
			checkStopLocationIds(jsonStop, stopLocationResult);

			if (!outputSuffix.isEmpty() && (operator.equals("ntp") || operator.equals("tpe"))) {
				FileUtil.writeFile(dir + "/subroute", outputSuffix);
			}
			
			return;
		}
	}
}
