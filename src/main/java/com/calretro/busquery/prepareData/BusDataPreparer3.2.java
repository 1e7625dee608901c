package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataPreparer3 {
  public static boolean debug;
  public static boolean flagC;
  public static String mrtFare = "mrtfare";
  public static boolean dataDirReady;
  public static HashMap stopCache = new HashMap();
  public HashMap companyNames = new HashMap();
  public HashMap routeFares = new HashMap();
  public HashSet seenStops = new HashSet();
  public String lastStop = "";
  
  public static String buildTimetableHtml(String lang, String routeId, boolean showJSON) {
    StringBuilder sb = new StringBuilder();
    try
    {
      RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
      String sameGoBackRoute = "";
      try {
        HashSet allRoutes = ReadBusInfoDB.allRouteIdList;
        HashMap goBackRouteNumber = new HashMap();
        int counter = 1;
        Iterator localIterator1 = allRoutes.iterator();
        while (localIterator1.hasNext())
        {
          String rid = (String)localIterator1.next();
          RouteInfo ri = ReadBusInfoDB.getRouteInfo(rid);
          if ((ri.companyName != null) && (routeInfo.companyName != null) && (ri.companyName.equals(routeInfo.companyName)))
            if (ri.name.equals(routeInfo.name))
            {
              goBackRouteNumber.put(rid, counter);
              counter++;
            }
        }
        sameGoBackRoute = goBackRouteNumber.get(routeId) + ":" + routeId;
        
        Iterator localIterator2 = allRoutes.iterator();
        while (localIterator2.hasNext()) {
          String rid = (String)localIterator2.next();
          RouteInfo ri = ReadBusInfoDB.getRouteInfo(rid);
          if ((ri.companyName != null) && (routeInfo.companyName != null) && 
            (!ri.routeId.equals(routeId)) && 
            (ri.companyName.equals(routeInfo.companyName))) {
            if (ri.name.equals(routeInfo.name))
              sameGoBackRoute = sameGoBackRoute + "," + goBackRouteNumber.get(rid) + ":" + rid;
          }
        }
      } catch (Exception localException1) {}
      String rawData = BusDataDownloader.getHkSchedule(routeId, showJSON);
      if (showJSON) return rawData;
      JSONObject js = null;
      try {
        js = new JSONObject(rawData);
      }
      catch (Exception localException2) {}
      if (js == null) return rawData;
      
      String fixed = js.get("fixed").toString();
      HashMap depDur = new HashMap();
      try
      {
        JSONArray depT = js.getJSONArray("t");
        for (int i = 0; i < depT.length(); i++) {
          JSONObject dep = depT.getJSONObject(i);
          depDur.put(dep.getString("d"), dep.getString("t"));
        }
      }
      catch (Exception localException3) {}
      
      boolean isFixed = fixed.equals("1");
      
      JSONArray ww = js.getJSONArray("w");
      JSONArray ss = js.getJSONArray("s");
      
      HashMap weekMap = new HashMap();
      for (int i = 0; i < ww.length(); i++) {
        JSONObject dep = ww.getJSONObject(i);
        weekMap.put(dep.getString("w"), dep.getString("d"));
      }
      
      if (ss.length() > 0) {
        sb.append("<table class=wikitable><tr><th><b>");
        if (fixed.equals("1")) sb.append(localize(lang, "服務時間: 依固定班表發車",  "Service Type:<br>Scheduled Time Table"));
        else sb.append(localize(lang, "服務時間: 依間隔時間發車", "Service Type:<br>Departure by Frequency"));
        sb.append("</b></th></tr></table>\n");
      }
      

      String goDis = "";
      String backDis = "";
      try {
        JSONArray dd = js.getJSONArray("d");
        for (int i = 0; i < dd.length(); i++) {
          // a malformed entry is skipped, the remaining ones are still read
          try {
            JSONObject dis = dd.getJSONObject(i);
            String goback = dis.getString("d");
            int meter = dis.getInt("t");
            String strDis = String.format("%.2f", new Object[] { Float.valueOf(meter / 1000.0F) }) + localize(lang, "公里", "Km");
            if ((goback.equals("0")) && (meter != 0)) goDis = localize(lang, "去程距離:", "Trip Distance:") + strDis;
            if ((goback.equals("1")) && (meter != 0)) backDis = localize(lang, "回程距離:", "Trip Distance:") + strDis;
          }
          catch (Exception localException) {}
        }
      }
      catch (Exception localException4) {}
      

      String lgb = "";
      String lwk = "";
      for (int i = 0; i < ss.length(); i++) {
        JSONObject stop = ss.getJSONObject(i);
        String gb = stop.getString("d");
        String time = stop.getString("s");
        String duration = stop.getString("e");
        String twait = stop.getString("t");
        if (!twait.isEmpty()) {
          twait = "" + Integer.parseInt(twait) / 60;
        }
        String dep = (String)weekMap.get(stop.getString("w"));
        if (dep != null) {
          if ((lgb.isEmpty()) || (!gb.equals(lgb))) {
			  sb.append("<table style=\"width: 100%; border-spacing: 0;\"; class=wikitable style=text-align:center; font-size:13px;>"+"<tbody>\n");
			  sb.append("<tr style=\"font-size:16px;\" "+"class=depart>"+"<th>");
			  sb.append(localize(lang, "由 ", "Depart from "));
			  sb.append(gb.equals("0") ? routeInfo.departure : routeInfo.destination);
			  sb.append(localize(lang, " 開出", ""));
			  
			  if (gb.equals("0") && !goDis.isEmpty()) sb = new StringBuilder(sb.toString() + "</th><th>+</th></tr>\n" +"<tr class=content><td>"+ goDis+"</td><td></td></tr>\n");
			  else if (gb.equals("1") && !backDis.isEmpty()) sb = new StringBuilder(sb.toString() + "</th><th>+</th></tr>\n" +"<tr class=content><td>"+ backDis+"</td><td></td></tr>\n"); 
			  else sb.append("</th><th></th></tr>\n");
              sb.append("</tbody></table>\n");
              sb.append("<table class=wikitable style=text-align:center; width:320px; font-size:13px;>"+"<tbody>\n");
              String dt = (String)depDur.get(gb);
              if (dt != null) {
          
				  sb.append("<tr><th colspan=2 style=font-size:16px; "+"class=traveltime>");
				  lgb = gb;
			  	  sb.append( localize(lang, "單趟行程約需: ", "Trip Travel Time: ")+"<font color=blue>" + dt + "</font>" + localize(lang, " 分鐘", " mins"));                 
				  sb.append("</th></tr>\n");
              } else {
				  lgb = gb;
              }
			} else { lgb = gb;}
			if (lwk.isEmpty()|| (!dep.equals(lwk))) {
					sb.append(buildWeekdayHeader(lang, dep));
					sb.append( isFixed ?
								"<tr><th colspan=2 style=width:15%;>" + localize(lang, "發車時間", "Departure") + "</th></tr>\n"
							:
								"<tr><th style=width:15%;>" + localize(lang, "發車時間", "Departure") + "</th><th style=width:30%;>" + localize(lang, "間隔", "Frequency") + "</th></tr>\n");
			}
			
			if (isFixed) {
				sb.append("<tr><td>" + time + "</td><td></td></tr>\n");
			} else {
				duration = twait + localize(lang, "分鐘", "min");				
				if (stop.getString("e").contains("固定")) {
					duration = localize(lang, "固定", "Fixed");
				} else {
				duration = twait + localize(lang, "分鐘", "min");
				time = time + "-" + stop.getString("e");
				}
			sb.append("<tr><td>" + time + "</td><td>" + duration + "</td></tr>\n");
			}
          lwk = dep;
        }
      }
      
      try{
    	  JSONArray si = js.getJSONArray("e");
          for (int i = 0; i < si.length(); i++) {
            String note = si.getString(i);
            if (!note.isEmpty()) sb.append("<tr><th colspan=2><b>" + note.replace("@", "\"") + "</b></th></tr>\n");
          }
      }catch(Exception localException5){}
      sb.append("</tbody></table>\n");
      if (!sameGoBackRoute.isEmpty()) {
        sb.append("##" + sameGoBackRoute);
      }
    } catch (Exception localException6) {}
    return sb.toString();
  }
  
  private HashMap fetchStopIdsConcurrently(ArrayList stopLocIdList)
  {
    ExecutorService es = Executors.newFixedThreadPool(5);
    ArrayList futures = new ArrayList();
    int k = 0; for (int n = stopLocIdList.size(); k < n; k++) {
      futures.add(es.submit(new StopLocationTask(this, (String)stopLocIdList.get(k))));
    }
    
    String stopId = null;
    HashMap locIdStopMap = new HashMap();
    
    try
    {
      for (int i = 0; i < futures.size(); i++) {
        stopId = (String)stopLocIdList.get(i);
        String locId = (String)((Future)futures.get(i)).get();
        System.out.println("Got stopId : " + (i + 1) + "/" + futures.size());
        locIdStopMap.put(stopId, locId);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    es.shutdown();
    return locIdStopMap;
  }
  
  public static void initCompanyAliases() {
    String dantdata = "nwfb,ctb;NWFB,CTB;新巴,城巴";
    loadCompanyAliases(dantdata);
  }
  
  public static void loadCompanyAliases(String databyFor) { stopCache.clear();
    String[] dy = databyFor.split(";");
    for (int i = 0; i < dy.length; i++) {
      String[] value = dy[i].split(",");
      stopCache.put(value[0], value[1]);
    }
  }
  
  public static void main(String[] args) {
	  ReadBusInfoDB.initialize("citydb/bushongkongbus", "Zh_tw");
	  ArrayList<RouteInfo> al = new ArrayList<RouteInfo>();            
	  String a = buildTimetableHtml("Zh_tw", "hkb8584", false);
	  System.out.println(a);
	  for (int i = 0; i < al.size();i++ ) {
		  RouteInfo ri = al.get(i);
		  System.out.println(ri.routeId + " " + ri.name + " " + ri.departure + " - " + ri.destination);
	  }
  }
  
  public static String buildStopKey(StopInfo stopInfo)
  {
    return stopInfo.stopLocationId + "_" + stopInfo.goBack;
  }
  
  public static String mapCompanyName(String cname) {
    if (stopCache == null) return cname;
    String out = (String)stopCache.get(cname);
    if (out != null) return out;
    return cname;
  }
  
  public static void loadWorkWeekdays(HashMap map, String routeId) {
    System.out.println("GetWorkWeekday: " + routeId);
    JSONArray weeksData = BusDataDownloader.getBusFrequency(routeId);
    for (int i = 0; i < weeksData.length(); i++) {
      JSONObject w = weeksData.getJSONObject(i);
      String stopId = w.getString("r");
      String weeks = w.getString("w");
      if ((!stopId.isEmpty()) && (!weeks.isEmpty())) {
        map.put(stopId, weeks);
      }
    }
  }
  

  public static String localize(String lang, String zv, String en)
  {
    if (lang.toLowerCase().contains("en"))
      return en;
    return zv;
  }
  
  public static void checkGmbStopLocations() {
    RouteFareExporter kmb = new RouteFareExporter();
    
    BusDataPreparer3 id = new BusDataPreparer3();
    

    id.buildRouteStops("tmp/RSTOP_GMB.xml", new HashMap(), new JSONObject());
    
    ReadBusInfoDB.initialize("citydb/bushongkonggmb", "Zh_tw");
    Iterator stopLoc = ReadBusInfoDB.stopLocationList.iterator();
    while (stopLoc.hasNext()) {
      StopLocation sl = (StopLocation)stopLoc.next();
      if (!id.routeFares.containsKey(sl.locationId.substring(3))) {
        System.out.println("GBM StopCode not found in stops.txt: " + sl.locationId.substring(3) + " " + sl.name);
      }
      else {
        String gmbLatLon = (String)id.routeFares.get(sl.locationId.substring(3));
        double lat = Double.parseDouble(gmbLatLon.split(",")[0]);
        double lon = Double.parseDouble(gmbLatLon.split(",")[1]);
        
        double as = Math.abs(lat - sl.lat);
        double ad = Math.abs(lon - sl.lon);
        

        if ((as >= 0.00003D) || (ad >= 0.00003D)) {
          System.out.println("Loc too far: " + sl.locationId + " " + sl.lat + "," + sl.lon + " --> " + gmbLatLon);
        }
      }
    }
  }
  

  public static void checkGmbStopLocationsAgainstStops()
  {
    RouteFareExporter kmb = new RouteFareExporter();
    kmb.writeStopFiles("tmp", kmb.stopData);
    
    BusDataPreparer3 id = new BusDataPreparer3();
    id.loadRouteFares("tmp/stops.txt");
    
    ReadBusInfoDB.initialize("citydb/bushongkonggmb", "Zh_tw");
    Iterator stopLoc = ReadBusInfoDB.stopLocationList.iterator();
    while (stopLoc.hasNext()) {
      StopLocation sl = (StopLocation)stopLoc.next();
      if (!id.routeFares.containsKey(sl.locationId.substring(3))) {
        System.out.println("GBM StopCode not found in stops.txt: " + sl.locationId.substring(3) + " " + sl.name);
      }
      else {
        String gmbLatLon = (String)id.routeFares.get(sl.locationId.substring(3));
        double lat = Double.parseDouble(gmbLatLon.split(",")[0]);
        double lon = Double.parseDouble(gmbLatLon.split(",")[1]);
        
        double as = Math.abs(lat - sl.lat);
        double ad = Math.abs(lon - sl.lon);
        

        if ((as >= 0.00003D) || (ad >= 0.00003D)) {
          System.out.println("Loc too far: " + sl.locationId + " " + sl.lat + "," + sl.lon + " --> " + gmbLatLon);
        }
      }
    }
  }
  

  public static HashMap loadMrtStations()
  {
    HashMap out = new HashMap();
    try {
      String result = FileUtil.read("hkmtr/stoplocation.json", "UTF-8");
      if (result == null) {
        BusDataPreparer3 id = new BusDataPreparer3();
        String dn = ServerConfig.urlPrefix(1) + "geodata.example/wms?Request=GetGeoJSON&Layers=mapuser/%E9%A6%99%E6%B8%AF%E5%9C%B0%E9%90%B5%E7%AB%99&sql=SELECT+%2A+FROM+this+ORDER+BY+_id_+ASC";
        result = id.downloadWithRetry(dn, 5, 1000, 4000);
        if (result != null) FileUtil.writeFile("hkmtr/stoplocation.json", result);
      }
      JSONObject js = new JSONObject(result);
      JSONArray jsArray = js.getJSONArray("features");
      for (int i = 0; i < jsArray.length(); i++) {
        JSONObject jsFeature = jsArray.getJSONObject(i);
        String stationId = jsFeature.getJSONObject("properties").getString("Station Code");
        String parentId = jsFeature.getJSONObject("properties").getString("Station ID");
        JSONArray geoObj = jsFeature.getJSONObject("geometry").getJSONArray("coordinates");
        double lat = geoObj.getDouble(1);
        double lon = geoObj.getDouble(0);
        
        out.put(stationId, lat + "," + lon);
        out.put(parentId, stationId);
        System.out.println(stationId + "," + lat + "," + lon);
      }
    }
    catch (Exception localException) {}
    System.out.println("total MRT station:" + out.size());
    return out;
  }
  
  public static String buildWeekdayHeader(String lang, String bits) {
    String[] weekdayHeadersZh = { "一", "二", "三", "四", "五", "六", "日" };
    String[] weekdayHeadersEn = { "Mon", "Tue", "Wed", "Thr", "Fri", "Sat", "Sun" };
    StringBuilder out = new StringBuilder();
    out.append("<tr><th colspan=2 style=background:#90EE90;>");
    out.append(localize(lang,"每星期", ""));
    int day = 0;
    for (int i = 0; i < bits.length(); i++) {
      if (bits.substring(i, i + 1).equals("1")) {
        if ((day > 0) && (lang.toLowerCase().contains("en"))) out.append("/");
        
        out.append(localize(lang,weekdayHeadersZh[i], weekdayHeadersEn[i]));
        day++;
      }
    }
    out.append("</th></tr>");
    return out.toString();
  }
  
  public static void compareHkIdMapping() { 
	  try {
	    HashMap hkId = new HashMap();
	    
	    String rdF = "hkidmap.csv";
	    String[] idHk = FileUtil.readLine(rdF);
	    String[] ua = idHk;int l = ua.length;
	    for (int i = 0; i < l; i++) {
	      String line = ua[i];
	      String[] da = line.split(",");
	      if (da.length == 2) {
	        hkId.put(da[0], da[1]);
	      }
	    }
	    ReadBusInfoDB.initialize("citydb/bushongkongbus", "Zh_tw");
	    ArrayList rid = new ArrayList();
	    rid.addAll(ReadBusInfoDB.londonLaptIdStopId.keySet());
	    
	    HashSet hidSet = new HashSet();
	    HashSet hhs = new HashSet();
	    Iterator localIterator;
	    for (localIterator = rid.iterator(); localIterator.hasNext();) { String rid1 = (String)localIterator.next();
	      if (rid1.startsWith("k2c"))
	      {
	        String rid2 = rid1.substring(3);
	        String hid = (String)ReadBusInfoDB.londonLaptIdStopId.get(rid1);
	        String hidKmb = (String)hkId.get(rid2);
	        if (hidKmb != null) {
	          if (!hid.equals(hidKmb)) {
	            System.out.println("Not equal :" + rid2 + " <--> " + hid + " " + (String)hkId.get(rid2));
	          }
	        }
	        hidSet.add(rid2);
	        hhs.add(hid);
	      } }
	    System.out.println("Klm:" + hidSet.size());
	    System.out.println("Ctb:" + hhs.size());
	    
	    HashMap t = (HashMap)ReadBusInfoDB.londonLaptIdStopId.clone();
	    ReadBusInfoDB.clear();
	    ReadStopInfo.clear();
	    ReadBusInfoDB.initialize("citydb/bushongkongkmb", "Zh_tw");
	    int nota = 0;
	    int total = 0;
	    for (localIterator = ReadBusInfoDB.allRouteIdList.iterator(); localIterator.hasNext();) { String k = (String)localIterator.next();
	      if (!hkId.keySet().contains(k))
	      {

	        System.out.println(nota + ":Not exist idmap in hongkong_idmapping: " + k);
	        nota++;
	        if (t.containsKey("k2c" + k))
	        {

	          System.out.println(total + ":But exist in k2cmap: " + (String)t.get("k2c" + k));
	          total++;
	        }
	      }
	    }
	  } catch (Exception localException1) {}
	}

  public static void exportRouteStops(String citydbFile, String outFn)
  {    try
    {
      ReadBusInfoDB.initialize(citydbFile, "zh_tw");
      ArrayList out = new ArrayList();
      StringBuilder outFileContent = new StringBuilder();
      Iterator localIterator;
      for (localIterator = ReadBusInfoDB.allRouteIdList.iterator(); localIterator.hasNext();) { String rId = (String)localIterator.next();
        ArrayList stops = ReadStopInfo.getStopInfoByRouteId(rId);
        for (int i = 0; i < stops.size(); i++) {
          StopInfo si = (StopInfo)stops.get(i);
          if (si.goBack.equals("0"))
          {

            outFileContent.append(new StringBuilder(String.valueOf(rId)).append(",").append(si.name()).append("\n").toString());
          }
        } }
      FileUtil.writeFile(outFn, outFileContent.toString());
    }
    catch (Exception localException) {}
  }
}
