package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;

// Prepares Hong Kong MTR, light rail and MTR bus data files and fare SQL scripts.
public class BusDataPreparer3 {
	public static String mrtFare = "mrtfare";
	public static String dataDir;
	public static String busDataDir = "HKBusDataXML";
	public static HashMap stopCache = new HashMap();
	public static boolean enableBusExtras = true;
	public static boolean verbose = true;
	public HashMap companyNames = new HashMap();
	public HashSet seenStops = new HashSet();
	public HashMap ctbToKmbNames = new HashMap();
	public HashMap loadStopLocations(String dataDir) {
		HashMap map = new HashMap();
		 
		String road = dataDir+"/stoplocation2.csv";
		 
		String[] line = FileUtil.readLine(road);
		if (line == null) {
		 
			System.err.println("Cant find " + road);
			
			return map;
		}

		
		for (int i = 0; i < line.length; i++)	if(!line[i].isEmpty()) {
			String item[] = line[i].split(",") ;
			if(item.length == 3) {
				map.put(item[0],item[1].trim()+","+item[2].trim());
			}
		}
		return map;
	}
	public void  writeMtrFares(String out) {
		try {
		 
			HashMap stationNames = this.loadStopLocations("hkmtr");
			HashMap busLocations = new HashMap();
			String results =this.downloadWithRetry(ServerConfig.urlPrefix(1)+"opendata.mtr.com.hk/data/mtr_lines_and_stations.csv", 5, 1000, 4000);
			FileUtil.writeFile("hkmtr/mtr_lines_and_stations.csv",results);
			String[] lines = FileUtil.readLine("hkmtr/mtr_lines_and_stations.csv");
			for (int i = 1; i < lines.length; i++) {
				String items[] = CsvLineParser.splitCsvLine(lines[i]);
				busLocations.put(items[5], items[4]);
			}
			String[] lrtLocationLine = FileUtil.readLine("hkmtr/line.csv");
			for(int i=0;i<lrtLocationLine.length;i+=3) {
				busLocations.put(lrtLocationLine[i+2],lrtLocationLine[i+1]);
			}
			ArrayList mrtnamelist = new ArrayList();
			ArrayList mrtidlist = new ArrayList();
			Iterator it = busLocations.keySet().iterator();
			while(it.hasNext()) {
				String key = (String)it.next();
				mrtnamelist.add(key);
				mrtidlist.add( (String)busLocations.get(key));
			}
			System.err.println("Please update hkmtr/route-stop.csv manually if updated!!!!");
			lines = FileUtil.readLine("hkmtr/route-stop.csv");
			StringBuilder routebuf = new StringBuilder();

			ArrayList tmplist = new ArrayList();
			StringBuilder stopbuf = new StringBuilder();
			HashMap stopmap = new HashMap();

			HashMap stopLocationMap = new HashMap();

			String line = "", lineid = "", linename="";
			for (int i = 0; i < lines.length; i++) {
				
				String items[] = lines[i].split(" ");
			
				String text = "";
				for (int k = 1; k < items.length; k++) {
					if (k > 1 ){
						text += " ";
					}
					text += items[k];
				}
			 
				
				if (!items[0].startsWith("Line:")) {		  //stop
					String stopno = items[0];
					if(text.equals("Price Edward")) {
						text=text.replace("Price Edward","Prince Edward");
					}
					String stopid = this.findMappedName(mrtidlist, mrtnamelist,text);
					tmplist.add(stopno + "@" + stopid + "@" + text);
				} else {	// line

				 	if (tmplist.size() > 0)
						this.appendMtrLine( "hkr", line, lineid,linename, tmplist, routebuf, stopbuf, stopmap, stopLocationMap);
 
					 
					tmplist.clear();
					line = "hkr" + items[0].substring(5);
					lineid = this.findMappedName(mrtidlist, mrtnamelist,text);
					System.out.println("Line: " + line + " " + lineid + " " + text);
					linename = text;
					
				}
				 
				 
			}

			// write last line
			if (tmplist.size() > 0)
				this.appendMtrLine( "hkr", line, lineid, linename, tmplist, routebuf, stopbuf, stopmap, stopLocationMap);

			StringBuilder stopbuf2 = new StringBuilder();
			ArrayList keylist = new ArrayList();
			keylist.addAll(stopmap.keySet());

			Collections.sort(keylist, new StopKeyComparator(this));
			it = keylist.iterator();

			while (it.hasNext()) {
				String key = (String) it.next();
				
				String stdata = (String) stopmap.get(key);
				
				
				String[] pt2 = stdata.split(","); 
				String stopid=pt2[0], stopname=pt2[1];
				
				double lon=0, lat=0;
				String loc = (String)stopLocationMap.get(key);

				if (loc != null) {
					String lloc[] = loc.split(",");
					lon = Double.parseDouble(lloc[0].trim());
					lat = Double.parseDouble(lloc[1].trim());
				} else {
					
					loc = (String)stationNames.get(stopid);
					
					
					if (loc == null ){
						
						System.out.println("Can't find location: "+stopid+" "+stopname+" "+key);
						
						
						
					}
					else {
						lon = Double.parseDouble(loc.split(",")[0]);
						String ssd = loc.split(",")[1];
						
					
						lat = Double.parseDouble(ssd);
					
					}
					
				}
				stopbuf2.append(key + "," + lat + "," + stopid + "," + lon + "," + stopname + "," + stopid + "\n");
			}
		 
			
			stopbuf2.append("hklxxx,0.0,xxx,0.0,xxx,xxx"+"\n");
			
		 
			File outdir = new File(out);
		 
			if(!outdir.exists()) {
				
				outdir.mkdirs();	 
			}
			FileUtil.writeFile(out+"/stop",stopbuf.toString());
			FileUtil.writeFile(out+"/stoplocation",stopbuf2.toString());
			FileUtil.writeFile(out+"/route",routebuf.toString());
		 
			System.out.println("If you want to get new MRT fare data, please call getMTRFare(\""+out+"\")");

		} catch (Exception e) {
		}
	}
	// Escapes backslashes and doubles single quotes so the text can be placed inside a SQL string literal.
	private static String escapeSql(String text) {
		return text == null ? null : text.replace("\\", "\\\\").replace("'", "''");
	}
	public void buildMtrFareSql(String dataDir) {
		try {
			ReadBusInfoDB.initialize(dataDir,"Zh_tw");
			String citycode="";
			Iterator it = ReadBusInfoDB.allRouteIdList.iterator();
			if(it.hasNext()) {
				String routeid = (String)it.next();
				citycode = routeid.substring(0,3);
			}	
			String results =  this.downloadWithRetry(ServerConfig.urlPrefix(1)+"opendata.mtr.com.hk/data/mtr_lines_and_stations.csv", 5, 1000, 4000);
			FileUtil.writeFile("hkmtr/mtrlinesstations.csv", results);
			results = results.replace("\r\n", "\n");
			String lines[] = results.split("\n");

			HashMap stationcodenamemap = new HashMap();

			String items[] = lines[0].split(",");

			for (int i = 1; i < lines.length; i++) {
				String itm[] = lines[i].split(",");
				if (itm.length == items.length) {

					for (int j = 0; j < itm.length; j++) {
						itm[j] = itm[j].replace("\"", "");
					}
					stationcodenamemap.put(citycode+itm[2], itm[3]);
					
				} else
					System.err.println("Error csv columns: " + lines[i]);
			}

			results =  this.downloadWithRetry(ServerConfig.urlPrefix(1)+"opendata.mtr.com.hk/data/mtr_lines_fares.csv", 5, 1000, 4000);
			FileUtil.writeFile("hkmtr/mtrfare.csv", results);
			results = results.replace("\r\n", "\n");
			lines = results.split("\n");

			HashMap faremap = new HashMap();

			items = lines[0].split(",");

			for (int i = 1; i < lines.length; i++) {
				String itm[] = lines[i].split(",");

				if (itm.length == items.length) {

					for (int j = 0; j < itm.length; j++) {
						itm[j] = itm[j].replace("\"", "");
					}

					faremap.put(itm[1]+"-"+itm[3], itm[7]+"@"+itm[11]+"@"+itm[12]);
				} else
					System.err.println("Error csv columns: " + lines[i]);
			}
			StringBuilder sb = new StringBuilder();
			sb.append("/*!40101 SET NAMES utf8 */;"+"\n");
			sb.append("delete from hkfare3 where citycode='"+escapeSql(citycode)+"';\n");
			it = ReadBusInfoDB.stopLocationIdMap.keySet().iterator();
			int count = 0;
			while (it.hasNext()) {
				String busLocId = (String) it.next();
				StopLocation sl = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(busLocId);
				String src = sl.name;
				String mrtLocId = (String)stationcodenamemap.get(sl.locationId);
				if(mrtLocId==null) continue;
				
				Iterator it2 = ReadBusInfoDB.allRouteIdList.iterator();
				while(it2.hasNext()) {
					String routeid = (String)it2.next();
					ArrayList arr = ReadStopInfo.getStopInfoByRouteId(routeid);
					for(int i=0;i<arr.size();i++) {
						StopInfo si = (StopInfo)arr.get(i);
						if(!si.goBack.equals("0")) continue;
						String dsname = si.name();
						String busdstid = si.stopId;
						String busDstLocId = si.stopLocationId;
						String mrtDstLocId = (String)stationcodenamemap.get(busDstLocId);
						if(mrtDstLocId==null) continue;
						String f = (String)faremap.get(mrtLocId+"-"+mrtDstLocId);
						if(f==null) continue;
						String fa[] = f.split("@");

						sb.append("insert into hkfare3 (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traveltime) values ('"
								+escapeSql(citycode)+"','"+escapeSql(src)+"','"+escapeSql(routeid)+"','"+escapeSql(busdstid)+"','"+escapeSql(dsname)+"','"+escapeSql(fa[0])+"','"+escapeSql(fa[1])+"','"+escapeSql(fa[2])+"','');"+"\n");

				 
						count++;
					}
				}
	 
			 
			}
			System.out.println("Total got fare info size: "+count);
	 
			FileUtil.writeFile("hkmtr/fare.sql", sb.toString());
			
			System.out.println("SQL write to "+"hkmtr/fare.sql");
			Scanner scan = new Scanner(System.in);
			System.out.println("Upload fare data to server?(y/n)");
			String yn = scan.nextLine();	
			if(yn.startsWith("y")) {
				uploadBusData("hkmtr/fare.sql");
			}		
		} catch (Exception e) {
		}
	}
	public void buildLightRailFareSql(String dataDir) {
		try {
			
			ReadBusInfoDB.initialize(dataDir,"Zh_tw");
			String citycode="";
			Iterator it = ReadBusInfoDB.allRouteIdList.iterator();
			if(it.hasNext()) {
				String routeid = (String)it.next();
				citycode = routeid.substring(0,3);
			}				
	 		//from-to stop codes / normal@easy@discount
			String results =  this.downloadWithRetry(ServerConfig.urlPrefix(1)+"opendata.mtr.com.hk/data/light_rail_fares.csv", 5, 1000, 4000);
			FileUtil.writeFile("hkmtr/lrtrailfare.csv", results);
			results = results.replace("\r\n", "\n");
			String lines[] = results.split("\n");

			HashMap faremap = new HashMap();

			String items[] = lines[0].split(",");

			for (int i = 1; i < lines.length; i++) {
				String itm[] = lines[i].split(",");

				if (itm.length == items.length) {

					for (int j = 0; j < itm.length; j++) {
						itm[j] = itm[j].replace("\"", "");
					}
		 
					faremap.put(itm[0]+"-"+itm[1], itm[8]+"@"+itm[9]+"@"+itm[10]);
		 
				} else
					System.err.println("Error csv columns: " + lines[i]);
			}
			StringBuilder sb = new StringBuilder();
			sb.append("/*!40101 SET NAMES utf8 */;\n");
			sb.append("delete from hkfare3 where citycode='"+escapeSql(citycode)+"';\n");
			it = ReadBusInfoDB.stopLocationIdMap.keySet().iterator();
				int count=0;
			while (it.hasNext()) {
				
				String busLocId = (String) it.next();
				StopLocation sl = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(busLocId);
				String src = sl.name;
				String mrtLocIdA = sl.locationId.substring(3);
				if(mrtLocIdA==null) continue;
				Iterator it2 = ReadBusInfoDB.allRouteIdList.iterator();
				while(it2.hasNext()) {
					String routeid = (String)it2.next();
					ArrayList arr = ReadStopInfo.getStopInfoByRouteId(routeid);
					for(int i=0;i<arr.size();i++) {
						StopInfo si = (StopInfo)arr.get(i);
						if(!si.goBack.equals("0")) continue;
						String dsname = si.name();
						String busdstid = si.stopId;
						String busDstLocId = si.stopLocationId.substring(3);	
						String f = (String)faremap.get(mrtLocIdA+"-"+busDstLocId);
						if(f==null) continue;
						String fa[] = f.split("@");

						sb.append("insert into hkfare3 (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traveltime) values ('"
								+escapeSql(citycode)+"','"+escapeSql(src)+"','"+escapeSql(routeid)+"','"+escapeSql(busdstid)+"','"+escapeSql(dsname)+"','"+escapeSql(fa[0])+"','"+escapeSql(fa[1])+"','"+escapeSql(fa[2])+"','');"+"\n");

						count++;
					}
				}				
			}
	 
			System.out.println("Total got fare info size: "+count);
			FileUtil.writeFile("hkmtr/lrtfare.sql", sb.toString());
			
			System.out.println("SQL write to "+"hkmtr/lrtfare.sql");
			Scanner scan = new Scanner(System.in);
			System.out.println("Upload fare data to server?(y/n)");
			String yn = scan.nextLine();	
			if(yn.startsWith("y")) {
				uploadBusData("hkmtr/lrtfare.sql");
			}		
		} catch (Exception e) {
		}
	}
	public void writeBusRoutesAndStops(String out) {
		try {
			String results =  this.downloadWithRetry(ServerConfig.urlPrefix(1)+"opendata.mtr.com.hk/data/mtr_bus_routes.csv", 5, 1000, 4000);
		 
			results = results.replace("\r\n", "\n");
			String lines[] = results.split("\n");

			StringBuilder sbr = new StringBuilder();

			HashSet circularRoutes = new HashSet();

			String items[] = lines[0].split(",");

			for (int i = 1; i < lines.length; i++) {
				String itm[] = CsvLineParser.splitCsvLine(lines[i]);
				if (itm.length == items.length) {

					for (int j = 0; j < itm.length; j++) {
						itm[j] = itm[j].replace("\"", "");
					}

					String line = "hkm" + itm[6];
					String company = itm[0];
					String linedescch = itm[2].replace(",","");
					String linedesc = itm[1].replace(",","");
					boolean iscircular = false;
					if (linedescch.contains("Circular")) {
						iscircular = true;
						circularRoutes.add(line);
					}
					String origin = iscircular ? "" : linedesc.split("\u81f3")[0].replace(",","")
							.replace(" ","");
					String dst = linedesc.split("\u81f3")[1].replace(",","")
							.replace(" ", "");
					String dstdesc = dst + "@@" + linedesc;
					String origindesc = iscircular ? "" : linedescch.split(" to ")[0].replace(",","");
					String dstdescch = linedescch.split(" to ")[1].replace(",","") + "@@" + linedescch;
					String companyName = this.companySuffix("LRT");
					sbr.append(dstdesc + "," + origin + "," + company + "##\u6e2f\u9435\u5df4\u58eb"+companyName +"," + line + ","
							+ company + "##LRT"+companyName + "," +  dstdescch + ","
							+ origindesc + "," + company + "##\u6e2f\u9435\u5df4\u58eb"+companyName+"\n");
				
					
				} else
					System.out.println("Columns not equal with first line: " + lines[i]);
			}
			System.out.println("CircularRoutes: " + circularRoutes);
			results =  this.downloadWithRetry(ServerConfig.urlPrefix(1)+"opendata.mtr.com.hk/data/mtr_bus_stops.csv", 5, 1000, 4000);
	 
			
			results = results.replace("\r\n", "\n");

			lines = results.split("\n");

			StringBuilder sbs = new StringBuilder();
			StringBuilder sbsl = new StringBuilder();

			HashSet stopLocations = new HashSet();
			items = lines[0].split(",");
			int pval = 0 ;
			for (int i = 1; i < lines.length; i++) {
				String itm[] =CsvLineParser.splitCsvLine(lines[i]);
				
				if (items.length == itm.length) {
					for(int n=0;n<itm.length;n++) {
						itm[n] = itm[n].trim();
					}
					String stopnamech = itm[7].replace(",", " ");
				 
					if (stopnamech.length()!=stopnamech.getBytes().length) {
						System.err.println("Line#"+(i+1)+":Not english name:"+stopnamech);
						continue;
					}
					String englishSecondName = itm[6].replace(",", "").replace(" (", "(");
					String stopnameen = stopnamech;
					String stopid = "hkm"+itm[3];
					if(stopid.contains("K53*")) {
						itm[0]="K53*";
					}
					String lat = itm[4];
					String lon = itm[5];
					String line = "hkm"+itm[8];
					String goback = itm[1].equals("O") ? "0" : itm[1].equals("I") ? "1" : "0";
					int norderi = Integer.parseInt(itm[2].replace(".00", ""));
					if(goback.equals("0"))
						pval =  norderi ;
					if(goback.equals("1"))
						norderi+= pval ;
					String norder = String.valueOf(norderi);
					sbs.append(goback + "," + norder + "," + line + "," + stopid + "_" + goback + "," + stopid+"\n");
					if (!stopLocations.contains(stopid)) {
						sbsl.append(stopid+","+lon+","+englishSecondName+","+lat+","+stopnameen+","+englishSecondName+"\n");
						stopLocations.add(stopid);
					}
					
					
				} else {
					System.err.println("not equal columns: " + lines[i]);
				}
			}

			 
			 
			
			File outdir = new File(out);
		 
			if(!outdir.exists()) {
				
				outdir.mkdirs();
				
			}
			FileUtil.writeFile(out+"/stop",sbs.toString());
			FileUtil.writeFile(out+"/stoplocation",sbsl.toString());
			FileUtil.writeFile(out+"/route",sbr.toString());

		} catch (Exception e) {
			
		}
	}
	
}
