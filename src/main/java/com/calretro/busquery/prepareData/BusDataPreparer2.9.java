package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataPreparer2 {

    public static String[] excludedCodes = { "pen" };
    public static final String byteOrderMark = "\uFEFF";
    public static boolean useCache = true;
    public static HashSet knownIds = new HashSet();
    public static boolean busy = false;
    public String tempDir = "tmp";

    // 路灣公車的操作單位列表
    public String fetchOperators(String countyName, String outDir) {
        String cityCode = CityCodeResolver.getCityCode(countyName);
        String addr = "";
        String tempFile = "";

        if (cityCode.isEmpty())
            return "";

        addr = ApiConfig.getAPI_BASE() + "/Bus/Operator/City/" + cityCode + "?$top=100000&$format=JSON&$select=OperatorID,OperatorName,OperatorEmail,OperatorUrl,OperatorPhone";

        if (cityCode.equals("InterCity"))
            addr = ApiConfig.getAPI_BASE() + "/Bus/Operator/InterCity?$top=100000&$format=JSON&$select=OperatorID,OperatorName,OperatorEmail,OperatorUrl,OperatorPhone";

        tempFile = outDir + "/operator" + countyName + ".json";

        runInThread(addr, tempFile);
        return readOperatorLines(countyName, tempFile);
    }

    public HashMap readStopLocations(String outDir) {
        HashMap mapStopNames = new HashMap();
        String[] lines;

        try {
            lines = FileUtil.readLine(outDir + "/stoplocation");

            for (int i = 0; i < lines.length; ++i) {
                String[] sp = lines[i].split(",");
                mapStopNames.put(sp[2], sp[4].split("@")[0]);
                mapStopNames.put(sp[0].substring(3), sp[4].split("@")[1]);
            }
        } catch (Exception e) {
        }

        return mapStopNames;
    }

    public int countRouteDirections(String routeId) {
        ArrayList list;
        HashSet set = new HashSet();
        list = ReadStopInfo.getStopInfoByRouteId(routeId);

        for (int i = 0; i < list.size(); ++i) {
            StopInfo si = (StopInfo) list.get(i);
            set.add(si.goBack);
        }

        return set.size();
    }

    public HashMap buildRouteIdMap(String dataDir) {
        HashMap idMap = new HashMap();
        String urlAddr = decodeUrl("wwwxx*taiwanbusaa+twyy*eBUSPagezz*Queryyy*wszz*getData.ashx?type=21&key=%E5%9F%BA%E9%9A%86%E5%B8%82%E5%85%AC%E8%BB%8A%E8%99%95&lan=C");
        // reverse of idMap
        HashMap idMapRev = new HashMap();
        try {
            String tempFile = "tmp/keeidmap.json";
            downloadFile(urlAddr, tempFile);
            String ss = FileUtil.read(tempFile, "UTF-8");

            ReadBusInfoDB.clear();
            ReadBusInfoDB.initialize(dataDir, "Zh_tw");

            JSONArray array = new JSONArray(ss);

            // rno -> srno@name
            HashMap routeNames = new HashMap();

            int i;

            for (i = 0; i < array.length(); ++i) {
                JSONObject obj = array.getJSONObject(i);
                String rno = obj.getString("rno");
                String n = obj.getString("srno");
                String l = obj.getString("name");
                l = l.replace("\u2014", "-");
                routeNames.put(rno, n + "@" + l);
            }

            HashSet routeIds = ReadBusInfoDB.allRouteIdList;

            for (String id : (HashSet<String>) routeIds) {
                if (idMap.get(id) != null)
                    continue;
                RouteInfo ri = ReadBusInfoDB.getRouteInfo(id);
                idMap.put(id, ri.routeId.substring(3));
                idMapRev.put(ri.routeId.substring(3), id);
            }

            System.out.println("----------------");
            ArrayList<String> allroutes = new ArrayList<>();
            allroutes.addAll(routeIds);
            Collections.sort(allroutes, new RouteIdComparator(this));
            // verify
            for (String r : allroutes) {
                if (idMap.get(r) == null) {
                    RouteInfo ri = ReadBusInfoDB.getRouteInfo(r);
                    System.err.println("Cant find : " + ri.routeId + " " + ri.name);
                    continue;
                }
                RouteInfo ri = ReadBusInfoDB.getRouteInfo(r);
                String km = (String) idMap.get(r);
                String kpps = (String) routeNames.get(km);
                System.out.println(ri.routeId + " " + ri.name + " -> " + km + " " + kpps);
            }

            for (Object s : routeNames.keySet()) {
                String v = (String) routeNames.get((String) s);
                if (idMapRev.get((String) s) == null) {
                    System.err.println("Cant find idMapRev: " + (String) s + " " + v);
                    continue;
                }
            }
            System.out.println("Allroutes: " + allroutes.size());

            loadKee4IdMap(idMap);

        } catch (Exception e) {
        }

        return idMap;
    }

    public void writeRouteList(String outFile) {
        // write the operator lines of all cities to outFile

        ArrayList<String> lines = new ArrayList<>();
        StringBuilder operatorText;
        operatorText = new StringBuilder();

        for (int i = 0; i < CityTable.enabledCityIndexes.length; ++i) {
            String opn = CityTable.cityNames[CityTable.enabledCityIndexes[i]];
            String r = fetchOperators(opn, tempDir);
            if (r != null & !r.isEmpty())
                lines.add(r);
        }

        Collections.sort(lines, new OperatorNameComparator(this));
        Iterator it = lines.iterator();

        String l;

        while (it.hasNext()) {
            l = (String) it.next();
            if (!operatorText.toString().isEmpty())
                operatorText.append("\n");
            operatorText.append(l);

        }
        if (!operatorText.toString().isEmpty())
            FileUtil.writeFile(outFile, operatorText.toString());
    }

}
