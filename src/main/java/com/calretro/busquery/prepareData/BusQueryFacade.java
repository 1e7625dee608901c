/*
 * Provides static entry points that mostly forward each call to a city- or feature-specific helper
 * in this package, or write a setting into a static field of another class, so each such setter
 * changes behaviour process-wide for all later calls. getBusLocation picks a locator from the city
 * id's three-letter prefix, and the smart-guess checks read the download source types held in
 * DownloadEstimateTime. The only state kept here is four per-city bad-server strings:
 * setNextBusTimeBadServer writes them and getNextBusTime reads them, so it has to run first to
 * have any effect. Several methods swallow exceptions and return null, false or nothing instead.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.train.FlightScheduleDownloader;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.TraTimeoutConfig;
import com.calretro.busquery.util.FileUtil2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusQueryFacade {


    /**
     * Bad-server markers per city prefix, written by setNextBusTimeBadServer. getNextBusTime only
     * checks whether each one contains "1" or "0", so an empty string leaves both sources open.
     */
    static String taoNextBusBadServer = "";
    static String tchNextBusBadServer = "";
    static String ksnNextBusBadServer = "";
    static String kinNextBusBadServer = "";

    public static boolean bNeedGetNearStop(String routeId) {
        return BusDataHelper.needGetNearStop(routeId);
    }

    public static String backupRestoreFavoriteStop(String nickname, String status) {
        return GtfsLoader.backupRestoreFavoriteStop(nickname, status);
    }

    public static void clearGMapStyleCacheMap() {
        GtfsLoader.clearGMapStyleCacheMap();
    }

    public static void compFiles(ArrayList routeIds, String direction) {
        FileUtil2.compFiles(routeIds, direction);
    }

    public static String dec(int encodedValue) {
        return StringDecoder2.decode(encodedValue);
    }

    public static ArrayList downloadRealtimeFlightSchedule(String origin, String destination, String encodedType) {
        return FlightScheduleDownloader.downloadRealtimeFlightSchedule(origin, destination, encodedType);
    }

    public static String[] downloadRouteEncodedShape(String cityId, String routeId) {
        return BusDataHelper.downloadRouteEncodedShape(cityId, routeId);
    }

    public static String downloadRouteMapUrl(String cityId) {
        return BusDataHelper.downloadRouteMapUrl(cityId);
    }

    /**
     * A new OpenRouteClient is built on every call. Only the timeout and the three coordinates are
     * passed to it.
     */
    public static ArrayList downloadRoutePath(String cityId, double timeout, double fromLat, double toLat, double toLon) {
        return new OpenRouteClient().downloadRoutePath(timeout, fromLat, toLat, toLon);
    }

    /**
     * Stored in a static field of GtfsDataLoader, so the switch applies to every later call in the
     * process, not only to this caller.
     */
    public static void enableGTFSRealtimeTripUpdate(boolean value) {
        GtfsDataLoader.enableTripUpdate = value;
    }

    public static void enableGTFSRealtimeVehicleUpdate(boolean value) {
        GtfsDataLoader.enableVehicleUpdate = value;
    }

    /**
     * Any exception from the extraction becomes a null result, so callers must check for null
     * rather than expect an empty map.
     */
    public static HashMap extractNearBusStopUseEstimateTime(String json) {
        try {
            return EstimateTimeInfo.extractPlateNum(json);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Errors are swallowed, so a failed fill leaves the caller with no signal at all.
     */
    public static void fillNextBusTimeFromCache(String endStationId) {
        try {
            NextBusTimeFetcher.fillNextBusTimeFromCache(endStationId);
        } catch (Exception ignored) {
        }
    }

    public static HashMap fillNextBusTimeToEstimateTimeInfo(String routeId, JSONArray stops, HashMap foundHt, int startIndexHK, boolean bSetMinTime) {
        return BusDataHelper.fillNextBusTimeToEstimateTimeInfo(routeId, stops, foundHt, startIndexHK, bSetMinTime);
    }

    /**
     * Same as the five-argument form with startIndexHK 0 and bSetMinTime true. The map the helper
     * returns is discarded here.
     */
    public static void fillNextBusTimeToEstimateTimeInfo(String cityId, JSONArray jSONArray, HashMap estimateHt) {
        BusDataHelper.fillNextBusTimeToEstimateTimeInfo(cityId, jSONArray, estimateHt, 0, true);
    }

    public static void fillNextBusTimeToEstimateTimeInfo(String cityId, JSONArray jSONArray, HashMap estimateHt, int startIndexHK) {
        BusDataHelper.fillNextBusTimeToEstimateTimeInfo(cityId, jSONArray, estimateHt, startIndexHK, true);
    }

    /**
     * busType is not forwarded. Only busId and searchStr reach the helper.
     */
    public static String getBusDetailSchedule(int busType, String busId, String searchStr) {
        return BusDataHelper.getBusDetailSchedule(busId, searchStr);
    }

    /**
     * Dispatches on the city id prefix, and order matters because the first matching branch wins:
     * a "nyc..." id goes to NycBusLocator even if a GTFS check below would also accept it.
     */
    public static ArrayList getBusLocation(String cityId) {
        if (cityId.startsWith("nyc")) {
            return NycBusLocator.getBusLocation(cityId, null);
        } else if (cityId.startsWith("edb")) {
            return EdinburghBusLocator.getBusLocation(cityId, null);
        } else if (cityId.startsWith("hon")) {
            return new HonoluluBusLocator().getBusLocation(cityId, null);
        } else if (cityId.startsWith("wdc")) {
            return new WashingtonBusLocator().getBusLocation(cityId);
        } else if (cityId.startsWith("cta")) {
            // The Chicago locator fills a freshly created list instead of returning one, so an
            // empty list comes back when it adds nothing.
            ChicagoBusLocator chicagoBusLocator = new ChicagoBusLocator();
            ArrayList busLocation = new ArrayList();
            chicagoBusLocator.fillBusLocation(cityId, null, busLocation, null);
            return busLocation;
        } else if (cityId.startsWith("ttc") || cityId.startsWith("sfm") || cityId.startsWith("los") || cityId.startsWith("act") || cityId.startsWith("lat") || cityId.startsWith("sct") || cityId.startsWith("sep")) {
            return NorthAmericaBusLocator.getBusLocation(cityId);
        } else if (DownloadEstimateTime.isSupportedGFTSCity(cityId)) {
            return GtfsDataLoader.getBusLocation(cityId);
        } else if (GtfsDataLoader.isSupportedCityPrefix(cityId.substring(0, 3))) {
            return GtfsDataLoader.getBusLocation(cityId);
        } else if (cityId.startsWith("hkm")) {
            ArrayList busLocation = new ArrayList();
            HongKongBusRealtime hongKongBusRealtime = new HongKongBusRealtime();
            // "ALL" is passed for both filters, with the flag set to false, to fill the whole-city
            // list.
            hongKongBusRealtime.fillBusLocation(cityId, "ALL", "ALL", false, busLocation);
            return busLocation;
        } else {
            return BusDataHelper.getBusLocation(cityId);
        }
    }

    public static HashMap getBusNearStop(String cityId, HashMap mapOfUserDefinedStopIDsToUserDefinedStopLocations) {
        return BusDataHelper.getBusNearStop(cityId, mapOfUserDefinedStopIDsToUserDefinedStopLocations);
    }

    public static String getCityName(String cityId) {
        return CityNameResolver.getCityName(cityId);
    }

    public static String getGMapStyle(String stringId) {
        return GtfsLoader.getGMapStyle(stringId);
    }

    public static String getHKBusRealtime(String routeId, String busId, String stopId, String bSimpleFormatByAndroid, boolean bReturnExceptTime) {
        HongKongBusRealtime hongKongBusRealtime = new HongKongBusRealtime();
        String response = hongKongBusRealtime.getRealtime(routeId, busId, stopId, bReturnExceptTime);
        // A null realtime response is turned into an empty string, so callers never receive null.
        // bSimpleFormatByAndroid is not forwarded.
        return response == null ? "" : response;
    }

    public static String getHKSchedule(String routeId, String url, boolean bReturnExceptTime) {
        // Only url and bReturnExceptTime are passed on. routeId is not used.
        return GtfsLoader.getHkSchedule(url, bReturnExceptTime);
    }

    public static String getHSInfo(String str, String str2) {
        return GtfsLoader.getHSInfo(str, str2);
    }

    public static void getMRTNearestStation(double currentLatitude, double currentLongitude, JSONObject startStation, double otherLocationOrDirectDistance) {
        BusDataHelper.getMRTNearestStation(currentLatitude, currentLongitude, startStation, otherLocationOrDirectDistance);
    }

    public static void getNextBusTime(String cityId, boolean bPushed) {
        try {
            // 1 and 0 select a server not listed as bad for this city, -1 skips the download
            int type = -1;
            // Throws for ids under three characters or for null. The catch below absorbs this, so
            // nothing is fetched.
            String prefix = cityId.substring(0, 3);
            // Server 1 is preferred and server 0 is the fallback. For example, with
            // taoNextBusBadServer "1", a "tao..." id fails this test, passes the next one and gets
            // type 0. With "10", both tests fail and type stays -1. Prefixes other than these four
            // always stay -1.
            if ((prefix.equals("tao") && !taoNextBusBadServer.contains("1")) || (prefix.equals("tch") && !tchNextBusBadServer.contains("1")) || (prefix.equals("ksn") && !ksnNextBusBadServer.contains("1")) || (prefix.equals("kin") && !kinNextBusBadServer.contains("1"))) {
                type = 1;
            } else if ((prefix.equals("tao") && !taoNextBusBadServer.contains("0")) || (prefix.equals("tch") && !tchNextBusBadServer.contains("0")) || (prefix.equals("ksn") && !ksnNextBusBadServer.contains("0")) || (prefix.equals("kin") && !kinNextBusBadServer.contains("0"))) {
                type = 0;
            }
            if (type == 1) {
                NextBusTimeFetcher nextBusTimeFetcher = new NextBusTimeFetcher();
                nextBusTimeFetcher.fetchNextBusTime(cityId, "", null, null, bPushed, true, null, null);

            }
            if (type == 0) {
                MrtEstimateFetcher mrtEstimateFetcher = new MrtEstimateFetcher();
                mrtEstimateFetcher.fetchNextBusTime(cityId, "", null, null, 1, true);
            }
        } catch (Exception ignored) {

        }
    }

    public static HashMap getNextBusTimeByBusSchedule(String[] routeIdAndPlateNumStr) {
        return BusDataHelper.getNextBusTimeByBusSchedule(routeIdAndPlateNumStr);
    }

    public static String getNotificationHintPicPath(String cityId, String busId) {
        return GtfsLoader.getPicUrl(cityId, busId);
    }

    public static HashMap getPlateNumEstimateTime(String cityId, String plateNumStr) {
        return EstimateTimeInfo.getPlateNumEstimateTime(cityId, plateNumStr);
    }

    public static String[] getPlateNumList(String routeIdStr) {
        return GtfsLoader.getPlateNumList(routeIdStr);
    }

    public static HashMap getPlateNumRouteIdLog(String cityId) {
        return GtfsLoader.getPlateNumDates(cityId);
    }

    public static String getRouteMapOrScheduleUrl(String cityId, String routeId, String spaceAsDelimiterOfStationIds) {
        return GtfsLoader.getRouteMapUrl(cityId, routeId, spaceAsDelimiterOfStationIds);
    }

    public static ArrayList getRouteShape(String str, String str2) {
        // An NycBusLocator is used whatever arguments are given.
        return new NycBusLocator().getRouteShape(str, str2);
    }

    public static HashMap getSinBusNearStop(String cityId) {
        return SingaporeBusClient.getBusNearStop(cityId);
    }

    public static JSONObject getStatementJSON(String cityId) {
        return GtfsLoader.queryDbJson(cityId, 0);
    }

    public static String getTrainStationTreeJson(String[] trainStationInfo) {
        return BusDataHelper.getTrainStationTreeJson(trainStationInfo);
    }

    public static String getTripDirection(String cityId, String tripId) {
        try {
            // A fresh map is filled for the one trip and then looked up by tripId. This yields
            // null when the loader adds no entry for that id, or when any exception (including a
            // non-String value) is raised.
            HashMap tripDirectionMap = new HashMap();
            GtfsDataLoader.fillTripDirection(tripDirectionMap, cityId, tripId);
            return (String) tripDirectionMap.get(tripId);
        } catch (Exception ignored) {

        }
        return null;
    }

    public static boolean isHKRealtimeRoute(String routeId) {
        return HongKongBusRealtime.isRealtimeRoute(routeId);
    }

    public static boolean isHKRealtimeWholeRoute(String routeId) {
        return HongKongBusRealtime.isRealtimeWholeRoute(routeId);
    }

    public static boolean isShowStopLocationIdGTFSCity(String cityId) {
        return GtfsCityChecker.isShowStopLocationIdCity(cityId);
    }

    public static boolean isSupportedSmartGuessNextBusRoute(String cityId) {
        try {
            String prefix = cityId.substring(0, 3);
            // For tpe and ntp, the listed source types return true directly. Other types fall
            // through to the estimate-time check. For example, tpe with type 11 returns true here,
            // although the check below would return false for 11.
            if ((prefix.equals("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 30 || DownloadEstimateTime.downloadSourceTypeTpe == 15 || DownloadEstimateTime.downloadSourceTypeTpe == 14 || DownloadEstimateTime.downloadSourceTypeTpe == 5 || DownloadEstimateTime.downloadSourceTypeTpe == 13 || DownloadEstimateTime.downloadSourceTypeTpe == 12 || DownloadEstimateTime.downloadSourceTypeTpe == 11 || DownloadEstimateTime.downloadSourceTypeTpe == 0 || DownloadEstimateTime.downloadSourceTypeTpe == 2)) ||
                    (prefix.equals("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 31 || DownloadEstimateTime.downloadSourceTypeNtp == 30 || DownloadEstimateTime.downloadSourceTypeNtp == 15 || DownloadEstimateTime.downloadSourceTypeNtp == 14 || DownloadEstimateTime.downloadSourceTypeNtp == 5 || DownloadEstimateTime.downloadSourceTypeNtp == 13 || DownloadEstimateTime.downloadSourceTypeNtp == 12 || DownloadEstimateTime.downloadSourceTypeNtp == 11 || DownloadEstimateTime.downloadSourceTypeNtp == 0 || DownloadEstimateTime.downloadSourceTypeNtp == 2))) {
                return true;
            }

            // Exceptions here, such as a null or too-short cityId, make the result false.
            return isSupportedSmartGuessNextBusRouteUseEstimateTime(cityId);
        } catch (Exception ignored) {

        }
        return false;
    }

    public static boolean isSupportedSmartGuessNextBusRouteUseEstimateTime(String cityId) {
        // Each clause pairs a prefix with a source type: "tan" is always supported, "kee" is
        // supported unless its type is 3, and tao, tch and ksn with type 2 count only when
        // bUseMOTCEstimates is false. For example, tch with type 2 and bUseMOTCEstimates true
        // skips this block and then fails the prefix list below, so the result is false.
        if ((cityId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 5) ||
                (cityId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp == 5) ||
                (cityId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 2) ||
                (cityId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp == 2) ||
                (cityId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 30) ||
                (cityId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp == 30) ||
                (cityId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp == 31) ||
                (cityId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 15) ||
                (cityId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp == 15) ||
                (cityId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 13) ||
                (cityId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp == 13) ||
                (cityId.startsWith("tao") && DownloadEstimateTime.downloadSourceTypeTao == 4) ||
                (cityId.startsWith("tao") && DownloadEstimateTime.downloadSourceTypeTao == 5) ||
                (cityId.startsWith("kee") && DownloadEstimateTime.downloadSourceTypeKee != 3) ||
                cityId.startsWith("tan") ||
                ((!DownloadEstimateTime.bUseMOTCEstimates && cityId.startsWith("tao")) && DownloadEstimateTime.downloadSourceTypeTao == 2) ||
                ((!DownloadEstimateTime.bUseMOTCEstimates && cityId.startsWith("tch")) && DownloadEstimateTime.downloadSourceTypeTch == 2) ||
                ((!DownloadEstimateTime.bUseMOTCEstimates && cityId.startsWith("ksn")) && DownloadEstimateTime.downloadSourceTypeKs == 2)) {
            return true;
        }
        // The remaining prefixes depend only on the shared downloadSourceType: any value except 3
        // enables them. A null cityId throws NullPointerException here, and it is not caught in
        // this method.
        return DownloadEstimateTime.downloadSourceType != 3 && (cityId.startsWith("yil") || cityId.startsWith("hsn") || cityId.startsWith("hsc") || cityId.startsWith("hua") || cityId.startsWith("mia") || cityId.startsWith("tai") || cityId.startsWith("chc") || cityId.startsWith("cyi") || cityId.startsWith("cyc") || cityId.startsWith("pin") || cityId.startsWith("nan") || cityId.startsWith("yun"));
    }

    /**
     * Standalone run: the mode flag and database initialisation must come before the query, which
     * then fetches near-stop data for "tch1" from the host and prints the resulting map.
     */
    public static void main(String[] args) {
        GtfsLoader.standaloneMode = true;
        ReadBusInfoDB.initialize(new ArrayList(Arrays.asList("citydb/bustaichungdb")), "Zh_Tw");
        BusDataHelper.downloadMOTCNearStopFromHost = true;
        HashMap newEstimateTimeHashMap = getBusNearStop("tch1", null);
        System.out.println(newEstimateTimeHashMap);
    }

    public static void mergeAccurateStopIdToBusLocation(String cityId, String startLangCode, ArrayList busLocations, HashMap newEstimateHtMap, boolean bCorrectPlateNum) {
        BusDataHelper.mergeAccurateStopIdToBusLocation(cityId, startLangCode, busLocations, newEstimateHtMap, bCorrectPlateNum);
    }

    public static ArrayList parseBusSchedule(JSONArray stopTimeArray, String stopId, String tripId) {
        return BusDataHelper.parseBusSchedule(stopTimeArray, stopId, tripId);
    }

    public static void setBusLocationUpdateInterval(String cityId) {
        // Default used whenever the argument does not parse as an int. For example, "30" sets 30,
        // while "abc" or null both raise NumberFormatException and leave 10.
        int i = 10;
        try {
            i = Integer.parseInt(cityId);
        } catch (Exception ignored) {

        }
        NearbyAPI.busLocationUpdateInterval = i;
    }

    public static void setBusLocationUseOpenSource(String startLangCode) {
        BusDataHelper.busLocationUseOpenSource = startLangCode;
    }

    public static void setCheckFreqRoutes(String spaceAsDelimiterOfStationIds) {
        try {
            // The cache is emptied before the new route setting is stored. Both are static fields
            // of BusDataHelper, so the change is process-wide.
            BusDataHelper.freqRouteCache.clear();
            BusDataHelper.checkFreqRoutes = spaceAsDelimiterOfStationIds;
        } catch (Exception ignored) {

        }
    }

    public static void setCityBusLocationUseEstimateTime(String locationOrTripId) {
        BusDataHelper.setCityBusLocationUseEstimateTime(locationOrTripId);
    }

    public static void setDataTimeOffset() {
        EstimateTimeInfo.setDataTimeOffset();
    }

    public static void setDownloadDelayInfoServer(String cityId) {
        GetTRAInfo.setDownloadDelayInfoServer(cityId);
    }

    public static void setDownloadMOTCAirFromHost(boolean value) {
        FlightScheduleDownloader.downloadMOTCAirFromHost = value;
    }

    public static void setDownloadMOTCBikeFromHost(boolean value) {
        BikeInfoLoader.useHostSource = value;
    }

    public static void setDownloadMOTCBusLocationFromHost(boolean value) {
        BusDataHelper.downloadMOTCBusLocationFromHost = value;
    }

    public static void setDownloadMOTCMRTEstimateTimeFromHost(boolean value) {
        MrtEstimateFetcher.downloadMOTCMRTEstimateTimeFromHost = value;
    }

    public static void setDownloadMOTCNearStopFromHost(boolean value) {
        BusDataHelper.downloadMOTCNearStopFromHost = value;
    }

    public static void setDownloadMOTCRouteMapURLFromHost(boolean value) {
        BusDataHelper.downloadMOTCRouteMapURLFromHost = value;
    }

    public static void setDownloadMOTCRouteShapeFromHost(boolean value) {
        BusDataHelper.downloadMOTCRouteShapeFromHost = value;
    }

    public static void setDownloadRealtimeFlightFlag(String cityId, boolean value) {
        FlightScheduleDownloader.setDownloadRealtimeFlightFlag(cityId, value);
    }

    public static void setDownloadRouteMapUrlDontUseMOTC(String cityId) {
        BusDataHelper.downloadRouteMapUrlDontUseMOTC = cityId;
    }

    public static void setEnableArrivalTimeOffset(String cityName) {
        EstimateTimeInfo.setEnableArrivalTimeOffset(cityName);
    }

    public static void setFillAllStopUpdate(String cityId) {
        GtfsDataLoader.fillAllStopUpdate = cityId;
    }

    public static void setHB(String cityId) {
        BusDataSettings.setHB(cityId);
    }

    public static void setHKCTBNWFBServer(int value) {
        HongKongBusRealtime.ctbNwfbServer = value;
    }

    /**
     * The int argument is stored directly as the NLB access delay. Its unit is set by
     * HongKongBusRealtime.
     */
    public static void setHKNLBAccessDelayTime(int cityId) {
        HongKongBusRealtime.nlbAccessDelayTime = cityId;
    }

    public static void setHKNLBServer(int value) {
        HongKongBusRealtime.nlbServer = value;
    }

    public static void setHKRealtimeLanguage(String lang) {
        HongKongBusRealtime.setRealtimeLanguage(lang);
    }

    public static void setHKWholeRouteId(String spaceAsDelimiterOfStationIds) {
        HongKongBusRealtime.setWholeRouteId(spaceAsDelimiterOfStationIds);
    }

    public static void setIntUseHostSchedule(boolean value) {
        NextBusTimeFetcher.intUseHostSchedule = value;
    }

    public static void setNYCData(String utcOffsetStr) {
        NycBusLocator.setData(utcOffsetStr);
    }

    public static void setNearStopUseOpenSource(String startLangCode) {
        BusDataHelper.nearStopUseOpenSource = startLangCode;
    }

    /**
     * Parses comma-separated "prefix:markers" pairs. For example, "tao:1,kin:10" sets tao to "1"
     * and kin to "10", after which getNextBusTime uses server 0 for tao and skips kin. Entries
     * without exactly one colon, and unknown prefixes, are ignored. A repeated prefix keeps its
     * last value, and prefixes not mentioned keep their earlier value. A null str is caught and
     * changes nothing.
     */
    public static void setNextBusTimeBadServer(String str) {
        try {
            String[] valueItemList = str.split(",");
            for (int listIndex = 0; listIndex < valueItemList.length; listIndex++) {
                String[] valueItem = valueItemList[listIndex].split(":");
                if (valueItem.length == 2) {
                    if (valueItem[0].equals("tao")) {
                        taoNextBusBadServer = valueItem[1];
                    } else if (valueItem[0].equals("tch")) {
                        tchNextBusBadServer = valueItem[1];
                    } else if (valueItem[0].equals("ksn")) {
                        ksnNextBusBadServer = valueItem[1];
                    } else if (valueItem[0].equals("kin")) {
                        kinNextBusBadServer = valueItem[1];
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    public static void setOpenRouteKey(String cityId) {
        OpenRouteClient.setOpenRouteKey(cityId);
    }

    public static void setPName(String cityId) {
        BusDataSettings.setPName(cityId);
    }

    public static String setPlateNumTripTime(ArrayList inBusData, JSONArray stopTimeArray, HashMap stopSeqToStopId, String plateNumStr, String infoId, int startTime, String searchStr, int endTimeSeconds, String language, String originStopId, HashMap averageSingleSegmentTripTimeMap) {
        TripTimeCalculator tripTimeCalculator = new TripTimeCalculator();
        // Override times are applied only when a map is given. Otherwise the calculator keeps its
        // own defaults.
        if (averageSingleSegmentTripTimeMap != null) {
            tripTimeCalculator.setOverrideTimes(averageSingleSegmentTripTimeMap);
        }
        return tripTimeCalculator.buildArrivalList(inBusData, stopTimeArray, stopSeqToStopId, plateNumStr, infoId, startTime, searchStr, endTimeSeconds, language, originStopId);
    }

    public static void setRefinedArrivalTimeRoutes(String cityId) {
        MrtEstimateFetcher.setRefinedArrivalTimeRoutes(cityId);
    }

    public static void setRouteData(String busId) {
        BusDataHelper.setRouteData(busId);
    }

    public static void setRouteMapUrlUseHttps(String routeId) {
        BusDataHelper.routeMapUrlUseHttps = routeId;
    }

    public static String setSCode(JSONObject inCityRegionCache) {
        return ScodeBuilder.setSCode(inCityRegionCache);
    }

    public static void setSGUrlRoot(String cityId) {
        SingaporeBusClient.setUrlRoot(cityId);
    }

    /**
     * Writes the field directly, while setSGUrlRoot sets the root through
     * SingaporeBusClient.setUrlRoot.
     */
    public static void setSinURLRoot(String cityId) {
        SingaporeBusClient.sinUrlRoot = cityId;
    }

    public static void setSingaporeAPI(String spaceAsDelimiterOfStationIds) {
        SingaporeBusClient.setApi(spaceAsDelimiterOfStationIds);
    }

    public static void setSupportedODBike(String cityId) {
        BikeInfoLoader.setOpenDataCities(cityId);
    }

    public static void setTraTimeOut(String cityId) {
        TraTimeoutConfig.setTimeOut(cityId);
    }

    public static void setUrlCacheEnableAndCacheTime(String cityId) {
        ResponseCache.setEnableAndCacheTime(cityId);
    }

    public static void setWDCData(String cityStationUtcOffset) {
        WashingtonBusLocator.setData(cityStationUtcOffset);
    }
}
