/*
 * Turns raw vehicle records and per-stop estimates into an ordered list of CarInfo display rows
 * for one route. buildArrivalList first matches each vehicle JSON record to a StopInfo, adds a row
 * for it and inserts direction notes when the travel direction flips. It then picks a data source
 * by the route's three-character prefix, chooses the stop with the smallest non-negative estimate
 * as the reference, and projects clock times for that stop and the stops after it. Where a stop
 * has no direct estimate, it projects from travel-time offsets instead. overrideTimes must be set
 * through setOverrideTimes before a call if it is to replace computed estimates in "STOP" mode.
 * adjustTravelTimes and adjustAllTravelTimes rewrite offset maps in place by accumulating per-stop
 * travel-time differences.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from debug and overrideTimes, all working state of buildArrivalList lives in its locals.
 */
public class TripTimeCalculator {

    /**
     * Gates the System.out traces in buildArrivalList and adjustTravelTimes; nothing in this class
     * sets it to true.
     */
    boolean debug = false;

    /**
     * Per-stop estimate map that "STOP" mode uses for companies without a dedicated downloader;
     * when null, ArrivalCalculator.estimateTripTimes supplies the map instead.
     */
    public HashMap overrideTimes = null;

    public TripTimeCalculator() {
    }

    /**
     * Converts "HH:mm" into minutes since midnight, so "07:45" gives 465. Input that does not
     * split into exactly two colon parts (such as "07:45:30") or is not numeric gives 0, which
     * cannot be told apart from midnight.
     */
    private int parseMinutes(String time) {
        try {
            String[] parts = time.split(":");
            if (parts.length == 2) {
                return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    // 计算两个时间（HH:mm格式）之间的秒数，自动处理跨午夜情况
    private int elapsedSeconds(String timeA, String timeB) {
        try {
            // Keeps only the first five characters so that "HH:mm:ss" values still parse, because
            // parseMinutes returns 0 for three-part strings.
            String a = timeA.length() > 5 ? timeA.substring(0, 5) : timeA;
            String b = timeB.length() > 5 ? timeB.substring(0, 5) : timeB;
            int minutes = parseMinutes(a);
            int diff = parseMinutes(b) - minutes;
            // Wraps across midnight: from "23:50" to "00:10" the raw difference is 10 - 1430 =
            // -1420, which becomes 20 after adding 1440, so the method returns 1200 seconds.
            if (diff < 0) diff += 1440;
            return diff * 60;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Linear search that returns the first stop whose stopId matches. It returns null if nothing
     * matches, and also if any exception is thrown (for example on a null list), since the
     * exception ends the search.
     */
    private StopInfo findStopById(ArrayList<StopInfo> stopInfoList, String stopId) {
        try {
            for (int i = 0; i < stopInfoList.size(); ++i) {
                if (stopInfoList.get(i).stopId.equals(stopId))
                    return stopInfoList.get(i);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns the first stop in list order whose goBack equals direction and whose stopId, cut at
     * the first "_", equals routeId. It pairs with findLastStopByDirectionAndRoute so that a
     * caller can compare both ends of the matching range.
     */
    private StopInfo findStopByDirectionAndRoute(ArrayList<StopInfo> stopInfoList,
            String direction, String routeId) {
        if (stopInfoList == null)
            return null;
        for (StopInfo stop : stopInfoList) {
            if (stop.goBack.equals(direction)
                    && stop.stopId.split("_")[0].equals(routeId)) {
                return stop;
            }
        }
        return null;
    }

    /**
     * Signed difference b - a in minutes, with no wrap at midnight: "23:50" to "00:10" gives
     * -1420. The only caller in this class takes the absolute value.
     */
    private int minutesBetween(String timeA, String timeB) {
        try {
            String a = timeA.length() > 5 ? timeA.substring(0, 5) : timeA;
            String b = timeB.length() > 5 ? timeB.substring(0, 5) : timeB;
            return parseMinutes(b) - parseMinutes(a);
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Uses the same filter as findStopByDirectionAndRoute but scans from the end, so it returns
     * the last match; when only one stop matches, both methods return the same stop.
     */
    private StopInfo findLastStopByDirectionAndRoute(ArrayList<StopInfo> stopInfoList,
            String direction, String routeId) {
        if (stopInfoList == null)
            return null;
        for (int i = stopInfoList.size() - 1; i >= 0; --i) {
            StopInfo stop = stopInfoList.get(i);
            if (stop.goBack.equals(direction)
                    && stop.stopId.split("_")[0].equals(routeId)) {
                return stop;
            }
        }
        return null;
    }

    // 给时间（HH:mm格式）加上指定分钟数，处理跨午夜
    private String addMinutesToTime(String time, int minutes) {
        // For example, "23:50" plus 25 gives a total of 1455 and h = 24, which is shown as hour
        // 00, so the result is "00:15".
        int total = parseMinutes(time) + minutes;
        int h = total / 60;
        return String.format("%02d:%02d", h >= 24 ? h - 24 : h, total - h * 60);
    }

    public String extractMarkedField(String input, int index) {
        try {
            Pattern pattern = Pattern.compile("<!--@(.*?)@-->");
            Matcher matcher = pattern.matcher(input);
            int i = 0;
            while (matcher.find()) {
                if (i++ == index) {
                    return matcher.group(1).split("@")[2];
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    // 构建到站预报数据
    // @return "基准站代码,基准站预测到站时间,车辆资料笔数"，无法预测时返回空字符串
    public String buildArrivalList(ArrayList<CarInfo> carInfoList, JSONArray vehicleData,
            HashMap timezoneMap, String fullRouteId, String plateNum,
            int queryDirection, String busRoute, int columnIndex,
            String language, String originStopId) {
        // Remains "" unless the reference stop itself receives a time computed from a source
        // estimate.
        String minStopArrivalTime = "";
        // Replaced by the reference stop's id once that stop is resolved in the projection phase.
        String stopIdHit = "@";
        // Captured after the vehicle-record phase, so the count covers those rows and direction
        // notes but not the projected rows.
        int vehicleCount = 0;
        try {
            String directionA = ""; // 去程名称
            String directionB = ""; // 回程名称
            try {
                String directionLabelPrefix;
                // Any language string containing "en" selects the English wording; the same test
                // is used for every label below.
                if (language.toLowerCase().contains("en")) {
                    directionLabelPrefix = "To ";
                } else {
                    directionLabelPrefix = "往 ";
                }
                // Rows with goBack "0" are labelled with the route's destination and rows with "1"
                // with its departure; both labels stay "" if the lookup fails or finds no route.
                RouteInfo route = ReadBusInfoDB.getRouteInfo(fullRouteId);
                if (route != null) {
                    directionA = directionLabelPrefix + route.destination;
                    directionB = directionLabelPrefix + route.departure;
                }
            } catch (Exception ignored) {
            }

            // Toggled on each detected direction change; it is stored in every vehicle row as 0
            // (true) or 1 (false).
            boolean isGo = true;
            // 取得所有 stop 资料
            ArrayList<StopInfo> allStops = ReadStopInfo.getStopInfoByRouteId(fullRouteId);
            // Deduplication key made by concatenating stop code and time, so a record repeated
            // with the same stop and time is processed once.
            HashSet seenStops = new HashSet();

            // The value "-1" marks that no record has matched yet, so the first match always sets
            // isGo and adds a direction note.
            String direction = "-1";
            int currentSequence = -1;

            // Base time and base travel offset from the most recently matched record; the
            // projection phase later advances from this pair using travel times.
            String customDiffAppendTime = null;
            Integer startAdvance = null;

            // timezoneMap holds both the "timezone" entry and per-stop travel times keyed by stop
            // id; the timezone defaults to 8 when the entry is absent.
            Integer localTimeZone = (Integer) timezoneMap.get("timezone");
            if (localTimeZone == null)
                localTimeZone = 8;

            HashMap stopArrivalTime = new HashMap();
            ArrayList stopPersing = new ArrayList();
            // Each record supplies an id, a stop code "s", a time "t" and a direction "d".
            for (int col0 = 0; col0 < vehicleData.length(); ++col0) {
                JSONObject vehicleJSON = vehicleData.getJSONObject(col0);
                String vehicleId = vehicleJSON.getString("id");
                String stopId = vehicleJSON.getString("s");
                String arrivalTime = vehicleJSON.getString("t");
                String goBack = vehicleJSON.getString("d");

                if (!seenStops.contains(stopId + arrivalTime)) {
                    // The first three characters of fullRouteId joined to the record's id must
                    // equal the part of a stop id before "_". A fullRouteId shorter than three
                    // characters throws here, and the outer catch then returns the initial values.
                    String routePrefix = fullRouteId.substring(0, 3);
                    StopInfo sequenceNo = findStopByDirectionAndRoute(allStops, goBack,
                            routePrefix + vehicleId);

                    if (sequenceNo != null) {
                        // 首末两个匹配站中取序号与车辆资料较接近者，相同时取第一个
                        try {
                            StopInfo lastStop = findLastStopByDirectionAndRoute(allStops, goBack,
                                    fullRouteId.substring(0, 3) + vehicleId);
                            if (lastStop != null
                                    && (sequenceNo.sequenceNo != lastStop.sequenceNo)) {
                                // The record's "s" must parse as an integer; otherwise the
                                // exception keeps the first match. Example: first match at
                                // sequence 2, last at 40 and "s" = "35" gives |35-40| = 5 < |35-2|
                                // = 33, so the last match wins.
                                Integer num = Integer.parseInt(stopId);
                                if (Math.abs(num - lastStop.sequenceNo) < Math
                                        .abs(num - sequenceNo.sequenceNo)) {
                                    sequenceNo = lastStop;
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        if (direction.equals("-1")) {
                            if (goBack.equals("0")) {
                                isGo = true;
                            } else {
                                isGo = false;
                            }

                            addDirectionNote(carInfoList, sequenceNo, goBack, directionB,
                                    directionA);
                        } else if (!direction.equals(goBack)) {
                            // On a direction change isGo is flipped rather than read from goBack,
                            // so it depends on the previous state.
                            isGo = (isGo) ? false : true;
                            addDirectionNote(carInfoList, sequenceNo, goBack, directionB,
                                    directionA);
                        } else {
                            // Only when queryDirection is 1: a sequence number that goes backwards
                            // within the same direction is treated as a new leg, so isGo flips and
                            // a note is added.
                            if (currentSequence != -1 && queryDirection == 1) {
                                if (sequenceNo.sequenceNo < currentSequence) {
                                    isGo = (isGo) ? false : true;
                                    addDirectionNote(carInfoList, sequenceNo, goBack, directionB,
                                            directionA);
                                }
                            }
                        }

                        // Removing index 1 before inserting at index 0 keeps the list as [newest,
                        // previous].
                        if (stopPersing.size() >= 2)
                            stopPersing.remove(1);

                        currentSequence = sequenceNo.sequenceNo;
                        stopArrivalTime.put(sequenceNo.stopId, arrivalTime);

                        stopPersing.add(0, sequenceNo.stopId);

                        carInfoList.add(
                                new CarInfo(String.valueOf(sequenceNo.sequenceNo), sequenceNo.goBack,
                                        sequenceNo.name(), arrivalTime, (isGo) ? 0 : 1, null));
                        seenStops.add(stopId + arrivalTime);

                        if (timezoneMap != null) {
                            // The matched stop's travel offset becomes the base for projection,
                            // with this record's time as the base time; startAdvance becomes null
                            // if the stop has no entry.
                            startAdvance = (Integer) timezoneMap.get(sequenceNo.stopId);
                            customDiffAppendTime = arrivalTime;
                        }
                        direction = goBack;
                    }
                }
            }

            vehicleCount = carInfoList.size();

            // Plate mode needs columnIndex 0 and a non-empty plate; otherwise it returns "" and
            // the vehicle rows already added stay in carInfoList.
            if (!plateNum.startsWith("STOP")) {
                if (columnIndex != 0 || plateNum == null)
                    return "";
                if (plateNum.isEmpty())
                    return "";
            }

            StopInfo currentDummyStop = null;
            if (plateNum.startsWith("STOP")) {
                // In "STOP" mode the plate carries "STOP" followed by a stop id; an unknown id
                // returns "".
                String stopId = plateNum.substring(4);
                for (StopInfo stopI : allStops) {
                    if (stopI.stopId.equals(stopId)) {
                        currentDummyStop = stopI;
                        break;
                    }
                }
                if (currentDummyStop == null)
                    return "";
                ArrayList<StopInfo> currentDummyStopList = new ArrayList<StopInfo>();
                currentDummyStopList.add(currentDummyStop);
                Util.refreshArrivalTime(currentDummyStopList);
            }

            // With a null busRoute the method projects arrival times; otherwise busRoute only
            // carries a two-part end-of-line hint.
            if (busRoute == null) {
                String queryAreas[] = { "0", "1" };
                String companyCode = fullRouteId.substring(0, 3);
                String displayPlateNum = plateNum;
                String tripLabel = "";
                // Starts as timezoneMap; the "FULLTRIP" branch swaps in an empty map.
                HashMap travelTimeMap = timezoneMap;
                HashMap<String, Integer> plateNumEstimateTime = null;
                // These prefixes use dedicated downloaders; "nyc" is included only in plate mode,
                // so "nyc" in "STOP" mode takes the else branch.
                if (companyCode.equals("ttc") || companyCode.equals("edb")
                        || companyCode.equals("lon") || (companyCode.equals("nyc") && !plateNum.startsWith("STOP")) || companyCode.equals("cta")) {
                    if (plateNum.startsWith("STOP")) {
                        // The display plate is taken from the stop's platform marker at
                        // columnIndex, and queryDirection 2 later limits the walk to one
                        // direction.
                        displayPlateNum = extractMarkedField(currentDummyStop.platform, columnIndex);
                        queryDirection = 2;
                    }

                    plateNumEstimateTime = new HashMap();
                    if (companyCode.equals("ttc")) {
                        plateNumEstimateTime = ArrivalTimeDownloader.getTTCVehicleTripArrivalTime(fullRouteId,
                                displayPlateNum, plateNumEstimateTime, null);
                    } else if (companyCode.equals("edb") || companyCode.equals("nyc") || companyCode.equals("cta")) {
                        if (companyCode.equals("cta")) {
                            plateNumEstimateTime = new HashMap();
                            BusDataPreparer busPreparer = new BusDataPreparer();
                            HashMap plateNumTimes = new HashMap();

                            // fetchVehiclePredictions fills plateNumTimes with per-plate maps and
                            // returns sets of plates. As soon as any set contains the plate, that
                            // plate's non-null per-stop times are copied and the loop stops.
                            HashMap<String, HashSet<String>> plateNumOnEstimateTime =
                                    busPreparer.fetchVehiclePredictions(fullRouteId, displayPlateNum, new ArrayList(), plateNumTimes);
                            for (String j : plateNumOnEstimateTime.keySet()) {
                                HashSet<String> plates = plateNumOnEstimateTime.get(j);
                                if (plates.contains(displayPlateNum)) {
                                    HashMap<String, Integer> estimateTimeAll =
                                            (HashMap<String, Integer>) plateNumTimes.get(displayPlateNum);
                                    for (String stopIdF : estimateTimeAll.keySet()) {
                                        Integer et = estimateTimeAll.get(stopIdF);
                                        if (et != null) {
                                            plateNumEstimateTime.put(stopIdF, et);
                                        }
                                    }
                                    break;
                                }
                            }
                        } else if (companyCode.equals("nyc")) {
                            // A "FULLTRIP" entry makes timezoneMap itself the estimate map.
                            if (timezoneMap != null && timezoneMap.containsKey("FULLTRIP")) {
                                // 传入的资料本身即为各站预估时间，此时不使用行驶时间推算
                                plateNumEstimateTime = timezoneMap;
                                travelTimeMap = new HashMap();
                            } else {
                                HashMap<String, Integer> estimateTimes = null;
                                BusDataPreparer4 fallbackPreparer =
                                        new BusDataPreparer4();
                                HashMap<String, HashSet<String>> result =
                                        fallbackPreparer.collectStopVehicles(fullRouteId, plateNumEstimateTime);
                                for (String tripId : result.keySet()) {
                                    HashSet<String> trips = result.get(tripId);
                                    if (trips.contains(displayPlateNum)) {
                                        Integer et = plateNumEstimateTime.get(tripId);
                                        if (et != null) {
                                            estimateTimes = new HashMap<>();
                                            estimateTimes.put(tripId, et);
                                        }
                                        break;
                                    }
                                }
                                plateNumEstimateTime = estimateTimes;
                            }
                        } else {
                            // This downloader fills plateNumEstimateTime in place; its return
                            // value is not used.
                            ArrivalTimeDownloader.downloadEDBRouteVehicle(fullRouteId + "@" + displayPlateNum,
                                    plateNumEstimateTime, null);
                        }
                    } else if (companyCode.equals("lon")) {
                        plateNumEstimateTime = ArrivalTimeDownloader
                                .downloadLonStopArrivalTime(fullRouteId, displayPlateNum, new ArrayList<>());
                    }
                } else {
                    if (plateNum.startsWith("STOP")) {
                        // "STOP" mode for other companies: overrideTimes takes precedence over the
                        // computed estimates.
                        plateNumEstimateTime = overrideTimes;
                        if (plateNumEstimateTime == null) {
                            ArrivalCalculator busTravelTime = new ArrivalCalculator();
                            plateNumEstimateTime = busTravelTime.estimateTripTimes(currentDummyStop, columnIndex);
                        }
                        try {
                            // The trip label is the second "@" piece of the entry at columnIndex;
                            // any failure leaves it "".
                            ArrayList<String> infos = ArrivalTimeDownloader.getGTFSArrivalTimeList(currentDummyStop);
                            String originInfo = infos.get(columnIndex);
                            tripLabel = originInfo.split("@")[1];
                        } catch (Exception ignored) {
                            tripLabel = "";
                        }
                        queryDirection = 2;
                    } else {
                        plateNumEstimateTime = PlateEstimateDownloader.getPlateNumEstimateTime(fullRouteId,
                                plateNum);
                    }
                }

                // Without estimates, "STOP" mode adds a not-yet-departed message row. Both modes
                // return "" here instead of the summary string.
                if (plateNumEstimateTime == null || plateNumEstimateTime.size() == 0) {
                    if (plateNum.startsWith("STOP")) {
                        String vehicleLabel;
                        if (language.toLowerCase().contains("en")) {
                            vehicleLabel = "Vehicle " + displayPlateNum + " not yet departed.";
                        } else {
                            vehicleLabel = "本車" + displayPlateNum + "尚未發車";
                        }
                        if (displayPlateNum.startsWith("STOP")) {
                            if (language.toLowerCase().contains("en")) {
                                vehicleLabel = "Vehicle " + tripLabel + " not yet departed.";
                            } else {
                                vehicleLabel = "本車" + tripLabel + "尚未發車";
                            }
                        }
                        carInfoList.add(new CarInfo(" ", "0", vehicleLabel, "", 2, null));
                    }

                    ReadBusInfoDB.log("plateNumEstimateTime=null || plateNumEstimateTime.size()==0");
                    return "";
                }

                if (debug)
                    System.out.println("PlateNumEstimateTime: " + plateNumEstimateTime);
                ReadBusInfoDB.log("PlateNumEstimateTime: " + plateNumEstimateTime);

                // The reference stop is the one with the smallest non-negative estimate that is
                // not among the two latest observed stops; in "STOP" mode it must also share the
                // queried stop's direction. Example: {A:120, B:45, C:-1} selects B. Ties go to
                // whichever key the HashMap yields first.
                String plateNumEstimateTime_MinStop = null;
                int minEstimateTime = 9999999;
                for (String stopIdF : plateNumEstimateTime.keySet()) {
                    if (plateNum.startsWith("STOP")) {
                        StopInfo stopInfo = findStopById(allStops, stopIdF);
                        if (stopInfo == null || !stopInfo.goBack.equals(currentDummyStop.goBack))
                            continue;
                    }
                    int estimateTime = plateNumEstimateTime.get(stopIdF);
                    if (!stopPersing.contains(stopIdF))
                        if (estimateTime < minEstimateTime && estimateTime >= 0) {
                            minEstimateTime = estimateTime;
                            plateNumEstimateTime_MinStop = stopIdF;
                        }
                }

                // 没有可用的预估站时，从 originStopId 之后最多四站中找有预估时间的站
                Integer fallbackEstimateTime = null;
                if (plateNumEstimateTime_MinStop == null && originStopId != null) {
                    int originIdx = -1;
                    for (int idx = 0; idx < allStops.size(); ++idx) {
                        if (allStops.get(idx).stopId.equals(originStopId)) {
                            originIdx = idx;
                            break;
                        }
                    }
                    if (originIdx >= 0) {
                        // Walk forward to find the nearest future stop with an estimate
                        for (int forward = 0; forward < 4; ++forward) {
                            // The walk follows allStops order regardless of direction and ends at
                            // the last element. The stop's own estimateTime is used, not the
                            // downloaded map.
                            if (originIdx >= allStops.size() - 1) break;
                            originIdx++;
                            StopInfo candidateStop = allStops.get(originIdx);
                            if (candidateStop.estimateTime >= 0) {
                                plateNumEstimateTime_MinStop = candidateStop.stopId;
                                fallbackEstimateTime = candidateStop.estimateTime;
                                break;
                            }
                        }
                    }
                }

                if (plateNumEstimateTime_MinStop == null)
                    return "";

                // The chosen id must exist among the route's stops; otherwise the method returns
                // "".
                StopInfo plateNumEstimateTimeStop = findStopById(allStops, plateNumEstimateTime_MinStop);
                if (plateNumEstimateTimeStop == null)
                    return "";
                stopIdHit = plateNumEstimateTimeStop.stopId;

                String queryGoBack = plateNumEstimateTimeStop.goBack;

                // Mode 2, which "STOP" mode always sets, shows only the reference stop's
                // direction.
                if (queryDirection == 2 && queryGoBack != null) {
                    String dir[] = { queryGoBack };
                    queryAreas = dir;
                }

                // The header row is added once, before the first output row. stop2AddMessage turns
                // on after any row in direction "0", so a "Go Back" separator can come before the
                // first row in direction "1".
                boolean stop1AddMessage = true;
                boolean stop2AddMessage = false;

                // Neither flag is reset between directions. Once the reference stop is passed in
                // direction "0", every stop in "1" qualifies. If the reference stop is in "1", no
                // rows in "0" are emitted.
                boolean isBeforeQueryStation = true;
                boolean hasArrivalTime = false;
                String messageReturnStartingPoint = "";

                for (String qdir : queryAreas) {
                    ArrayList<StopInfo> StopInfoList = new ArrayList<StopInfo>();
                    for (StopInfo stopInfo0 : allStops) {
                        if (stopInfo0.goBack.equals(qdir)) {
                            StopInfoList.add(stopInfo0);
                        }
                    }
                    // Each direction's stops are ordered with StopSequenceComparator2 before the
                    // walk.
                    Collections.sort(StopInfoList, new StopSequenceComparator2(this));
                    Iterator<StopInfo> it = StopInfoList.iterator();
                    boolean setFinished = false;
                    while (it.hasNext()) {
                        StopInfo stopInfo0 = it.next();
                        if (!stopInfo0.goBack.equals(qdir))
                            continue;

                        if (stopInfo0.stopId.equals(plateNumEstimateTime_MinStop)) {
                            isBeforeQueryStation = false;
                        }
                        if (isBeforeQueryStation)
                            continue;

                        // Latches true at the first stop with a direct estimate, or immediately if
                        // a fallback estimate is pending.
                        if (fallbackEstimateTime != null
                                || plateNumEstimateTime.get(stopInfo0.stopId) != null) {
                            hasArrivalTime = true;
                        }
                        if (!hasArrivalTime)
                            continue;

                        Integer estimateTime = plateNumEstimateTime.get(stopInfo0.stopId);
                        // For "lon", a stop with no estimate whose own estimateTime is -1 is
                        // skipped.
                        if (companyCode.equals("lon") && estimateTime == null
                                && stopInfo0.estimateTime == -1)
                            continue;

                        // setFinished is reset for each direction. Once it is true and a base
                        // exists, every later stop in that direction takes the travel-time branch.
                        if (stopInfo0.estimateTime == -98)
                            setFinished = true;

                        String stopArrivalTimeEstimate = "-";
                        boolean fromSource = false;
                        if (startAdvance != null && (estimateTime == null || setFinished)) {
                            // 以最近一个有来源时间的站为基准，按行驶时间推算
                            Integer travelTime = (Integer) travelTimeMap.get(stopInfo0.stopId);
                            if (travelTime == null || stopInfo0.estimateTime == -2
                                    || stopInfo0.estimateTime == -3
                                    || stopInfo0.estimateTime == -4) {
                                setFinished = true;
                                continue;
                            }
                            // Travel-time entries count as minutes: with base time "08:10",
                            // startAdvance 12 and this stop at 20, the estimate is 8 and the
                            // result is "08:18".
                            Integer estimate = travelTime - startAdvance;
                            stopArrivalTimeEstimate = addMinutesToTime(customDiffAppendTime, estimate);
                            if (debug)
                                System.out.println("StartUseTravelTime: " + stopInfo0.sequenceNo + " "
                                        + stopInfo0.stopId + " "
                                        + estimate + " " + stopArrivalTimeEstimate);
                            setFinished = true;
                        } else {
                            // 本站无预估时间时，只使用一次后备预估时间
                            Integer sourceTime;
                            if (estimateTime == null) {
                                if (fallbackEstimateTime == null)
                                    continue;
                                sourceTime = fallbackEstimateTime;
                                fallbackEstimateTime = null;
                            } else {
                                sourceTime = estimateTime;
                            }

                            // Starts from the JVM's local clock. A Util.getCurTimeWithTimeZone
                            // result replaces it unless that result is null, equals "00:00" or the
                            // call throws.
                            Date localTime = new Date();
                            int hours = localTime.getHours();
                            int minutes = localTime.getMinutes();
                            String timeHHmm = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                            try {
                                String timeZoneTime = Util.getCurTimeWithTimeZone(localTimeZone);
                                if (timeZoneTime != null && !timeZoneTime.equals("00:00")) {
                                    timeHHmm = timeZoneTime;
                                }
                            } catch (Exception ignored) {
                            }

                            if (stopInfo0.estimateTime == -2 || stopInfo0.estimateTime == -3
                                    || stopInfo0.estimateTime == -4) {
                                continue;
                            }

                            int minutesAhead;
                            // Estimates are in seconds and become whole minutes: below 30 gives 0,
                            // 30 to 59 gives 1, and otherwise the value is floor-divided by 60, so
                            // 150 gives 2.
                            if (sourceTime < 30)
                                minutesAhead = 0;
                            else if (sourceTime < 60)
                                minutesAhead = 1;
                            else
                                minutesAhead = sourceTime / 60;

                            stopArrivalTimeEstimate = addMinutesToTime(timeHHmm, minutesAhead);

                            if (debug)
                                System.out.println("UseSource: " + stopInfo0.sequenceNo + " " + stopInfo0.stopId
                                        + " "
                                        + minutesAhead + " " + stopArrivalTimeEstimate);

                            // A projected time within five minutes of a time observed for the same
                            // stop, in either direction and without a midnight wrap, is dropped.
                            // For example, "08:12" against an observed "08:15" differs by 3, so no
                            // row is added.
                            String changeStopArrivalTime = (String) stopArrivalTime.get(stopInfo0.stopId);
                            if (changeStopArrivalTime != null) {
                                int diffArrivalTime = minutesBetween(stopArrivalTimeEstimate, changeStopArrivalTime);
                                if (diffArrivalTime < 0)
                                    diffArrivalTime = -diffArrivalTime;
                                if (diffArrivalTime < 5) {
                                    continue;
                                }
                            }

                            // This stop becomes the new base for travel-time projection; if it has
                            // no travel entry, startAdvance becomes null and projection stops.
                            startAdvance = (Integer) travelTimeMap.get(stopInfo0.stopId);
                            customDiffAppendTime = stopArrivalTimeEstimate;
                            if (stopInfo0.stopId.equals(plateNumEstimateTimeStop.stopId)) {
                                minStopArrivalTime = stopArrivalTimeEstimate;
                            }
                            fromSource = true;
                        }

                        if (stop1AddMessage) {
                            String stop1Message = language.toLowerCase().contains("en") ? "Vehicle: " + displayPlateNum
                                    + "\nPredicted stop arrival time" : "本車" + displayPlateNum + "正行駛中\n全程其它各站將到站時間預測";
                            if (displayPlateNum.startsWith("STOP")) {
                                stop1Message = language.toLowerCase().contains("en")
                                        ? "Vehicle: " + tripLabel
                                                + "\nPredicted stop arrival time"
                                        : "以下是本車" + tripLabel + "\n全程其它各站將到站時間預測";
                            }
                            carInfoList.add(new CarInfo(" ", "0", stop1Message, "", 2, null));
                            stop1AddMessage = false;
                        }

                        if (stop2AddMessage) {
                            // The separator appears only when both directions are shown, before
                            // the first row in direction "1", and only once.
                            if (queryAreas.length == 2 && (stopInfo0.goBack.equals("1") && messageReturnStartingPoint.isEmpty())) {
                                String stopMssage = language.toLowerCase().contains("en") ? "Go Back" : "返程";
                                carInfoList
                                        .add(new CarInfo(" ", "0", stopMssage, "", 5, null));
                                messageReturnStartingPoint = stopInfo0.goBack;
                            }
                        }

                        // The row colour is 3 for a time from a source estimate and 4 for a
                        // travel-time projection; in "STOP" mode the queried stop itself gets 5.
                        int color = (fromSource) ? 3 : 4;
                        String stopName = stopInfo0.name();
                        // "nyc" stop names are cut at the first "#", and "ttc" sequence numbers
                        // are shown one higher.
                        if (fullRouteId.startsWith("nyc"))
                            stopName = stopName.split("#")[0];
                        if (plateNum.startsWith("STOP") && stopInfo0.stopId.equals(plateNum.substring(4))) {
                            color = 5;
                        }
                        int sequenceNo = stopInfo0.sequenceNo;
                        if (fullRouteId.startsWith("ttc"))
                            sequenceNo++;
                        carInfoList.add(new CarInfo(String.valueOf(sequenceNo), stopInfo0.goBack, stopName,
                                stopArrivalTimeEstimate, color, stopInfo0));

                        if (stopInfo0.goBack.equals("0")) {
                            stop2AddMessage = true;
                        }
                    }
                }

                // The vehicle-phase rows also count toward this size, so the message is added only
                // when nothing at all was added.
                if (carInfoList.size() == 0 && plateNum.startsWith("STOP")) {
                    String vehicleLabel;
                    if (language.toLowerCase().contains("en")) {
                        vehicleLabel = "Vehicle " + displayPlateNum + " not yet departed.";
                    } else {
                        vehicleLabel = "本車" + displayPlateNum + "尚未發車";
                    }
                    if (displayPlateNum.startsWith("STOP")) {
                        if (language.toLowerCase().contains("en")) {
                            vehicleLabel = "Vehicle " + tripLabel + " not yet departed.";
                        } else {
                            vehicleLabel = "本車" + tripLabel + "尚未發車";
                        }
                    }
                    carInfoList.add(new CarInfo(" ", "0", vehicleLabel, "", 2, null));
                }
            } else {
                try {
                    // A hint of the form "x@y" shows y for English and x otherwise; any other
                    // number of pieces adds nothing.
                    final String[] hintParts = busRoute.split("@");
                    if (hintParts.length == 2) {
                        String endOfLineHint = language.toLowerCase().contains("en")
                                ? hintParts[1]
                                : hintParts[0];
                        carInfoList.add(new CarInfo(" ", "0", endOfLineHint, "", 2, null));
                    }
                } catch (Exception ignored) {
                }
            }

        } catch (Exception ee) {
        }

        // Joins the reference stop id, its computed time and the vehicle-phase row count, for
        // example "S,08:12,3". The outer catch swallows every exception and still returns the
        // values reached so far.
        return stopIdHit + "," + minStopArrivalTime + "," + vehicleCount;
    }

    /**
     * Adds a note row for direction "0" with directionA or for "1" with directionB, taking the
     * row's goBack from stopInfo. An empty label or any other goBack adds nothing, and an
     * exception is swallowed.
     */
    public void addDirectionNote(ArrayList<CarInfo> carInfoList, StopInfo stopInfo, String goBack,
            String directionB, String directionA) {
        try {
            CarInfo carInfo = null;
            if (goBack.equals("0") && !directionA.isEmpty()) {
                carInfo = new CarInfo("", stopInfo.goBack,
                        directionA, "", 6, null);
            } else if (goBack.equals("1") && !directionB.isEmpty()) {
                carInfo = new CarInfo("", stopInfo.goBack,
                        directionB, "", 6, null);
            }
            if (carInfo != null)
                carInfoList.add(carInfo);
        } catch (Exception ignored) {
        }
    }

    /**
     * Anchors on a stop that has an entry in offsetTimes, then walks the later stops in the same
     * direction. Each later stop receives the anchor offset plus 60 times the change in
     * stopOffsetTimes. Example: anchor offset 300 with stopOffset 10, then stops at 14 and 15,
     * gives 540 and 600.
     */
    public void adjustTravelTimes(ArrayList<StopInfo> allStops, String direction,
            HashMap offsetTimes, HashMap stopOffsetTimes) {
        try {
            String firstStopId = null;
            Integer preTime = null;
            Integer travelTimeSchedule = null;
            // The loop does not break, so the anchor is the last stop in list order that has an
            // offset, despite the variable's name.
            for (StopInfo stopInfo0 : allStops) {
                if (!stopInfo0.goBack.equals(direction))
                    continue;
                Integer offsetTime = (Integer) offsetTimes.get(stopInfo0.stopId);
                if (offsetTime == null)
                    continue;
                firstStopId = stopInfo0.stopId;
                preTime = (Integer) stopOffsetTimes.get(stopInfo0.stopId);

                if (debug)
                    System.out.println("UseSourceTime: " + stopInfo0.sequenceNo + " " + stopInfo0.stopId + " "
                            + offsetTime / 60);

                travelTimeSchedule = offsetTime;
            }
            if (firstStopId == null)
                return;
            boolean foundStop = false;
            for (StopInfo stopInfo0 : allStops) {
                if (!stopInfo0.goBack.equals(direction))
                    continue;

                if (stopInfo0.stopId.equals(firstStopId)) {
                    foundStop = true;
                    continue;
                }

                if (foundStop == false)
                    continue;

                Integer travelTimeDownload = (Integer) stopOffsetTimes.get(stopInfo0.stopId);

                if (travelTimeDownload == null)
                    continue;
                // If the anchor has no stopOffsetTimes entry, the first later value becomes the
                // baseline, so that stop's difference is 0 and it receives the anchor offset
                // unchanged.
                if (preTime == null)
                    preTime = travelTimeDownload;

                int overallValdify = travelTimeDownload - preTime;
                travelTimeSchedule = travelTimeSchedule + overallValdify * 60;
                offsetTimes.put(stopInfo0.stopId, travelTimeSchedule);

                if (debug)
                    System.out.println(
                            "UseTravelTime: " + stopInfo0.sequenceNo + " " + stopInfo0.stopId + " "
                                    + travelTimeSchedule / 60);

                // Each step measures from the previous stop that had a value, so stops without
                // values do not break the running total.
                preTime = travelTimeDownload;
            }

        } catch (Exception ee) {
        }
    }

    /**
     * Equivalent to assigning the public field directly; it must be called before buildArrivalList
     * to take effect in "STOP" mode.
     */
    public void setOverrideTimes(HashMap times)
    {
        this.overrideTimes = times;
    }

    /**
     * Each value of offsetTimeMap must be a HashMap and is adjusted in place with the shared
     * stopOffsetTimes. The first exception stops processing of the remaining keys.
     */
    public void adjustAllTravelTimes(ArrayList<StopInfo> allStops, String direction,
            HashMap offsetTimeMap, HashMap stopOffsetTimes) {
        try {
            for (String key : (Set<String>) offsetTimeMap.keySet()) {
                HashMap offsetTimes = (HashMap) offsetTimeMap.get(key);
                adjustTravelTimes(allStops, direction, offsetTimes, stopOffsetTimes);
            }
        } catch (Exception ee) {
        }
    }

}
