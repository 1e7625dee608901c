package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.DBBusInfoToApiAi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.me.jstott.jcoord.LatLng;

public class BusDataPreparer2 {
  public static final String byteOrderMark = "\uFEFF";
  public static String keyToken = "YOUR_APP_ID";
  public static String tokenB = "YOUR_APP_KEY";
  private static final String USER_AGENT = "Mozilla/5.0";
  public static String[] operatorCodes = {"int","mia","nan","hsn","hsc","yil","hua","yun","pin","cyc","cyi","tai","chc","kee"};
  public static String bearingFilePath = null;
  public static boolean busy = false;
  public static String[] lookupTable = {"mqumsahrus", "chowms.pgvofdyerrv.vbiujsc", "wzizlvliivnqgntpoynt",
          "ciax-gazpkpn-epzuxbx-c7r8g8p5v9g4t7i8o7f7z9r9k2j9v9w5y/r5m8w3p2n9h1h4j1r7x3e", "cyhuijcjakghog",
          "cgae-yaapnpw-ypwuebu-u7n8q8p5z9r4q7s8a7e7b9w9o2q9a9y5z/c3o4p5t9w6h6i1i6d6u9t", "hsoznrgaklopnigj",
          "caav-qajpgpx-xpjuebx-g7a8d8j5n9z4o7w8i7y7n9j9g2a9y9o5f/b2j2u4e3g5z1n2i7b8k4q", "ilrrecltaensdp",
          "ccay-uahprpt-fpiuebh-v7k8h8g5d9w4d7t8c7l7d9m9f2o9h9n5d/d6o1o4r7x1k9f3d2r6o9m", "lronnjdcohnp",
          "chab-oaxpppk-hphuubd-w7d8d8x5q9x4j7x8s7q7d9u9o2m9q9y5z/w1c3o1l5i3r8i7u6h6z9h", "lyorsvarnvgzetlh",
          "cnah-iafpqpd-xpnuibs-p7k8c8x5x9h4o7m8w7z7l9l9w2f9t9r5l/i2u4i8c4l2x8r6l0d6r6c", "nlepwsyiokrmkn",
          "cmau-uafpcpm-iptuabb-i7x8s8o5w9w4q7x8s7e7x9f9z2c9u9v5h/n3u4d7y3g6d5y4h8h6t9k", "hjskijndcmhkuo",
          "cuaj-karpmpo-wpyufbg-z7x8i8l5c9f4j7u8h7a7k9k9u2d9d9g5j/n9j0l8k4m1a7k4a4z6k4r", "irnktfekrfcliityyi",
          "coar-iaapupd-cpvuvbf-m7c8b8p5n9e4p7x8o7t7s9u9a2q9q9b5u/y4d9q9i3a2e3h5z2p6e0h", "kfeiemleuoncgw",
          "cvam-ralpupz-qpfutbj-v7v8j8v5d9s4t7w8n7r7c9x9j2d9t9w5n/z1l5t9l8j5p8t0h4b6t3i", "kkipnvmzecnoga",
          "cpag-uaupxpm-spaubbz-d7u8l8u5g9u4i7u8n7y7p9u9y2a9y9q5v/d8n3b9j3j7l9n0u4g6d0d", "knaionhmspuhnkgb",
          "ctav-qaspbpn-ypqunbr-g7v8p8i5e9l4y7y8y7c7f9j9q2l9e9l5x/m4y8x6v5z3a7u1d6w6p7u", "tfahiwnhainb",
          "ccac-fappzpl-fprudbo-q7w8p8b5h9d4i7n8v7v7n9q9s2z9n9r5i/c1k7j0y0q5l0v8p4g6a3x", "tialouybuwadnigf",
          "ceau-faepmpd-opiuibp-o7m8e8f5f9j4q7g8t7l7z9s9v2b9b9w5t/y9d7h0a2u1t0c0r0y6u9d", "Tzajitckhduxnhgs",
          "ciao-eazpdpp-wpxunbe-u7k8d8i5w9g4w7j8l7p7m9j9b2y9f9q5u/n2p3j5p5j4l6x0d0b6i7y", "Yzidlvavnv",
          "cqay-vahpdpg-fpuufbv-v7l8l8u5l9o4k7x8n7t7a9u9y2x9o9e5b/c4t2g2b3t4m3z5f2r6i1y", "Sjfimauwnlis",
          "caap-wadpopk-jpeuvbg-k7t8i8v5c9v4g7e8b7g7z9s9o2s9o9h5j/x2s7f2x4m1v6a6d0i3a2z", "Szianhgsaspiohrlez",
          "cyam-nanpbpv-opeukbc-u7s8h8q5p9a4g7c8w7u7u9l9m2c9w9z5w/w1e3z1e4y7s4j0z8u6d1u", "Tjojrxonnqtdox",
          "cqad-bafpypt-hpjudbd-r7w8z8x5n9v4g7j8y7q7k9s9a2d9q9c5v/a8m1c5s1w2x9l9o2z6g4o", "Tsauiwpsenif",
          "caat-mavpjpv-wpluabr-m7f8a8x5x9k4x7l8i7f7a9h9h2o9r9l5b/h1x7h5t4o1s1n4g8e6d3r", "niecarrxbjyw",
          "ceaj-qanpfpr-kppumbi-s7w8h8w5d9a4v7z8s7f7z9a9t2x9n9f5i/l4i9n8r1h1a6v6f8r6a6e", "tbruaeienj",
          "cbad-taspapv-epxuxbv-u7r8g8l5y9x4v7n8h7k7s9j9i2w9a9x5x/f4b9j6u0n4n0c5h6p6e3y", "pqoprltglcaunmdp",
          "chau-xacphpz-fpsukbm-i7q8i8z5d9x4v7o8x7c7r9m9v2d9q9c5e/o5k5l4m8x6a9v9z8t7v6x", "ssyvdmngepyj",
          "chas-zajprpw-hpqufbm-w7r8c8x5z9t4b7o8j7w7f9f9n2h9r9s5a/b7g5t9a3k4q5r3k8y3f5q", "paafrnihsg",
          "cbal-laipipc-spmuobn-f7o8t8p5e9n4i7n8w7k7y9c9n2e9f9l5l/f8m8h2q5m3r6g3u1q9e5k", "mkijlhaonb",
          "cxaf-waspupe-aprumbe-u7r8i8e5u9k4b7h8b7n7j9f9n2w9x9y5d/v5k4f0o2c6e7b7l8a3o2z", "mvasdurtipdb",
          "cqav-xalpbpb-epjuiby-b7q8r8j5j9t4e7o8g7d7h9s9a2c9w9r5s/l3p2e4a9d5k7t4y6r3m8p", "pheurotqhv",
          "ckay-gaspxpd-bpquzbq-v7z8a8j5k9c4f7r8q7d7q9u9g2j9n9p5d/u7q6k7n3h3f3r2c5x4v7u", "roosmcev",
          "csay-darpzpl-kplujbl-s7t8r8u5x9m4f7v8t7s7i9m9p2r9h9k5z/m6v7n2h4a3v4y2f2u5n3m", "bqeirblpifnf",
          "crak-xaopupd-fpwuibe-w7u8m8m5c9r4o7r8m7i7f9l9y2y9p9t5b/g7p4v3f5g7w1k4b7c3d2p", "hyeflksqidnhgnitnn",
          "ccak-faupopt-wphufbx-v7f8a8g5p9m4i7s8b7n7x9h9q2t9c9f5p/j1y8c6c6f8n6m8o8k7q2t", "myahnrchhfensntdevrm",
          "cnak-oaiphpt-epjuzbh-x7u8f8i5v9q4p7r8b7v7w9g9o2u9h9a5n/p4k6p0k0g9v6y7r1j3k3x", "brugdqakpaersxtj",
          "chau-rafpbpg-jppubbj-d7n8b8p5b9r4v7d8b7a7b9b9u2x9l9o5k/g8s3n0n1b4r5c8o8f6y5h", "ptrbapgkuzey",
          "claz-wagpjpk-wpvugbb-d7i8h8p5w9k4t7f8o7x7j9c9u2y9r9r5b/c5a7q0x3p9p8l9v7v6g0j", "wcafrnzihkamwead",
          "coal-davpcph-dprubbw-j7q8z8l5o9t4g7w8f7f7d9z9e2j9c9z5i/k7b1t3m5p0f4q7k3h1s0z", "burjusshsgedlg",
          "cwah-laypbpv-ipguebe-r7t8p8r5w9u4i7i8r7a7h9g9q2q9y9f5z/w4d5w5q3i0t7l8l0v1e6y", "tqafigwmatnk",
          "ccah-facpdpy-zphuabi-b7b8b8k5m9k4v7l8w7k7f9c9a2o9x9v5m/b7w5x6s5c3d2c4u8p6w7v", "bkadrtcpexltornwad",
          "clao-qacpmpm-gpsukba-s7a8p8o5h9e4e7l8c7d7d9o9m2b9u9f5h/b2b9w7g5u6z8a9i6m1z8h",
          "sxaeionxtlpsejtpejrbsablunrkgn",
          "cdaz-favpqpw-npwufbh-r7u8w8a5t9g4s7o8h7o7j9b9c2b9q9r5b/d2d4v4i7d9k5n4p4s6s2u", "oftdtvaywxas",
          "cway-zaopipy-xpcutbu-n7s8b8v5z9l4d7n8z7h7e9b9c2t9u9l5b/l3m5r8e6u3f4b0x9k6i9z", "qcuwbielco",
          "cwaz-dalpqpg-yphuebs-s7l8d8h5u9l4t7e8f7m7d9y9s2h9t9e5x/m4w1p0s3m2c0e8g1d0f3z", "mcolnttjrtehahlm",
          "ctao-tayplpg-wpsuzbl-v7h8t8c5w9m4z7t8t7t7h9s9j2j9f9s5i/l9l7m0n8h5e8n8e6n9m0w", "hcatmbbgufrggdearb",
          "ccai-hazpjpz-npguhba-j7u8n8s5t9r4r7y8g7f7x9c9c2k9j9v5i/q9y4e7z8d4f0t8k4y2m0g", "miuqnqiwcchv",
          "craj-hanpvph-xptutbj-d7p8b8y5h9u4c7p8i7l7t9r9m2j9y9b5e/n4c9m9n7m1j9f5c7v9e9k", "tloeuxloomunsrew",
          "coax-gahpdpj-upouobe-y7h8t8h5b9l4t7b8b7x7z9e9c2k9l9y5q/g3p2d2c1k2d3o5n2z2r5h", "liebigptzdibgv",
          "czaq-paupcps-npjuobd-g7f8b8s5t9j4c7s8f7x7a9e9f2e9g9w5e/c4u7u2g0c9t5a3b4k9r2y", "vvizeunqniae",
          "cday-saxpjpv-zpuuqbx-o7p8n8x5s9a4h7q8i7z7t9h9z2x9b9u5n/v3o6e0x3h4j9x0c5u5a4l", "dhusbnlviznx",
          "cras-dawpspp-fpaucbf-c7y8l8s5t9t4e7r8z7c7y9v9e2k9m9h5j/e6n1k4o7p1r9j3j2n6q9v", "srejaethteliea",
          "cnad-rajpppm-rpsuybc-o7y8c8l5r9h4v7q8c7q7h9d9d2k9e9w5l/c4f4t8l1k5b8r0r0k3i8s", "azuasxtkiinz",
          "czax-xawplps-bpauobo-k7e8v8y5y9p4o7i8v7a7r9c9w2l9x9q5n/w8n6x7d5n2i1i1o5i7q5e", "heohuwsrtoocna",
          "ceaf-cappmpt-yphunbu-c7z8b8d5g9u4z7i8y7u7b9d9r2u9v9y5l/p3n4b6x4e7i4p7t9j2o7l", "dfaklelxagsx",
          "crab-uaypspk-kpousbc-b7s8x8a5b9b4j7z8q7j7x9e9f2g9m9f5s/q9p4m9h7k0h4f7q0f7w0i", "atttlcaingtyag",
          "cnao-eahpjpp-tpeuxbk-k7q8d8e5h9x4p7f8b7n7a9p9g2k9h9d5h/q5r0f9v0w5v5p8f8s9b3q", "wpaasrhkitnkgrtsoknidlcn",
          "char-yampkpz-ipkuxbl-y7f8i8m5i9v4v7p8m7q7g9h9z2u9b9l5t/x6t9c9w7u0r5v2t8s0p0b", "eudiihnhbbuwrlgoevrv",
          "coan-dajpnpi-mpgumbt-c7h8j8n5g9y4f7g8w7g7f9s9f2k9u9h5k/q4r2p0s7k8f4f3t7i5k0q", "nfehawrmbqyspglgancmeh",
          "cxaw-tamplpo-rpzuhbl-o7w8k8a5z9t4j7d8a7r7a9o9g2a9k9j5h/c4b9j8e1g1j6j6v8q6k6k", "pxhtodesnzigxy",
          "cwaj-kanpfpp-gptubbr-p7k8j8j5q9h4z7w8y7x7a9t9c2p9t9y5q/k3w2d4r2g4c6r1x4i6c8l", "vlarnecdouujvledrm",
          "ctau-oaipdpm-eppunbv-u7n8t8p5j9k4z7e8w7m7c9k9j2b9x9t5m/w4b7u9z6r6n9v1z6w8q2m"};
  public static String[] excludedCodes = {"pen"};
  public static boolean useCache = true;
  public static String[] routeColorTable = {"001","藍線","10127","002","藍線","10128","003","藍線","10129","005","黃線","10123","006","黃線","10122","007","綠線","10131","008","綠線","10130","009","綠線","10133","010","綠線","10134","011","綠線","10135","012","綠線","10132","013","紅線","10124","014","紅線","10126","016","紅線","10125"};
  public static String jumpFrogName = "跳蛙";
  public static String enSuffix = "(JumpFrog)";
  public static HashSet knownIds = new HashSet();
  private HashMap cache;
  public String tempDir = "tmp";
  public boolean debugLog = false;
  public boolean fallbackEnabled = false;
  public String outputPrefix = "";
  public String outputSuffix = "";
  private static String statusGood = "statusgood";
  public static boolean enabled = true;

  public static double calculateBearing(LatLng pos1, LatLng pos2) {
	  double Lat1 = Math.toRadians(pos1.getLat());
	  double Lat2 = Math.toRadians(pos2.getLat());
	  double Long1 = pos1.getLng();
	  double Long2 = pos2.getLng();
	  double dLon = Math.toRadians(Long2 - Long1);
	  double y = Math.sin(dLon) * Math.cos(Lat2);
	  double x = Math.cos(Lat1) * Math.sin(Lat2) - Math.sin(Lat1)
	          * Math.cos(Lat2) * Math.cos(dLon);
	  double brng = Math.atan2(y, x);
	  brng = Math.toDegrees(brng);
	  brng = (brng + 360) % 360;
	  return brng;
	}

  public static String formatCoordinate(double value){
	  String str = value + "";
	  if (str.length() <= 16) return str;
	  int dotPos = str.indexOf(".");
	  if (dotPos < 0) return str;
	  String fixedStr = String.format("%."+(16-dotPos-1)+"f",value);
	  int len = fixedStr.length();
	  int rightExtractPos = fixedStr.length()-1;
	  // strip out extra 0 at the end
	  for (int i=len-1; i>dotPos;i--) {
		  if (fixedStr.charAt(i) == '0') rightExtractPos=i-1;
		  else break;
	  }
	  fixedStr = fixedStr.substring(0,rightExtractPos+1);
	  return fixedStr;
  }

  // pairs each prefixed new route id with its category route id, one pair per line
  private String buildRouteIdList(String prefixType, JSONObject routeData, String routeCategory) {
	  String buff = "";
	  try {
		  JSONArray route = routeData.getJSONArray("result");
		  HashMap categories = parseRouteCategories(routeCategory);
		  for(int i = 0 ; i < route.length(); i++){
			  JSONObject row = route.getJSONObject(i);
			  String newRouteId = row.getString("routeId");
			  String routeName = row.getString("name");
			  if (routeName.endsWith("跳蛙")) routeName = routeName.substring(0,routeName.length()-2);
			  if (categories.containsKey(routeName)) {
				  String routeId = (String)categories.get(routeName);
				  if (!buff.isEmpty()) buff += "\n";
				  buff += prefixType + newRouteId + "@@" + routeId;
			  }
		  }
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
	  return buff;
  }

  private String buildCsvRows(String prefixType,JSONObject resultJSONData, String delimString, String filterString, ArrayList rowNameList, boolean checkSpecialName) {
	  StringBuilder buff = new StringBuilder();
	  try {
		  JSONArray resultArray = resultJSONData.getJSONArray(delimString);
		  JSONArray routeIdJSONList = new JSONArray();
		  HashSet routeIdList = new HashSet();
		  if (filterString!=null) {
			  routeIdJSONList = resultJSONData.getJSONArray(filterString);
			  for(int qq = 0; qq < routeIdJSONList.length(); qq++){
				  String tmp = routeIdJSONList.getString(qq);
				  routeIdList.add(tmp);
			  }
		  }
		  if (resultArray.length() > 0) {
			  JSONObject first = resultArray.getJSONObject(0);
			  for(int i = 0 ; i < resultArray.length(); i++){
				  JSONObject row = resultArray.getJSONObject(i);
				  // skip rows whose routeId is not in the filter list
				  if (filterString != null && row.has("routeId") && (!routeIdList.contains(row.getString("routeId")))) continue;
				  int cnt=0;
				  String schedule="";
				  String accianeSpecialName = "";
				  for(int c = 0; c < rowNameList.size(); c++) {
					  if (rowNameList.get(c).equals("schedule")) {
						  schedule = row.get((String)rowNameList.get(c)).toString();
						  if (!schedule.isEmpty()) schedule = "@@" + schedule;
					  } else {
						  if (cnt > 0) buff.append(",");
						  cnt++;
						  if (((String)rowNameList.get(c)).isEmpty()) {
							  buff.append("");
						  } else {
							  String tmpColVal = row.get((String)rowNameList.get(c)).toString();
							  String tmpName = tmpColVal;
							  if (((String)rowNameList.get(c)).toLowerCase().contains("name")) {
								  if (checkSpecialName) {
									  tmpName = DBBusInfoToApiAi.removeSpecialChar(tmpColVal);
								  }
								  accianeSpecialName = tmpColVal;
							  }
							  // for smr, the English column gives the name
							  if (prefixType.equals("smr") && ((String)rowNameList.get(c)).toLowerCase().contains("english")) {
								  accianeSpecialName = tmpColVal;
							  }
							  if (((String)rowNameList.get(c)).toLowerCase().contains("id")) {
								  tmpName = prefixType + tmpName;
							  }
							  buff.append(tmpName.replace(",",""));
						  }
					  }
				  }
				  // append the original name and schedule
				  if (!accianeSpecialName.isEmpty()) buff.append(","+accianeSpecialName.replace(",","/") + schedule);
				  buff.append("\n");
				}
		  }
	  } catch (JSONException e) {
		  e.printStackTrace();
	  } catch (Throwable e) {
		  e.printStackTrace();
	  }
	  return buff.toString();
  }

  private String buildCsvRows(String prefixType,JSONObject resultJSONData, String delimString, ArrayList rowNameList, boolean checkSpecialName) {
	  return buildCsvRows(prefixType, resultJSONData, delimString, null, rowNameList, checkSpecialName);
  }

  private String findValueByName(HashMap data, String toMatch){
	  Set toMatchs = data.keySet();
	  for(String compare : (Set<String>) toMatchs){
		  String outValue = (String)data.get(compare);
		  compare = compare.replaceAll("\\(.*?\\)", "");
		  if(compare.equals(toMatch)){
			  return outValue;
		  }
	  }
	  return null;
  }

  public static String parseJsonObject(JSONObject obj) {
	  String retString = checkStatusGood(obj);
	  return retString;
  }

  // maps prefixed new route ids to the old route ids listed in the html
  private HashMap mapRouteIdsFromHtml(String prefixType,String routeHTML, String referredPage, JSONObject route) {
	  HashMap newRouteMap = new HashMap();
	  try {
		  JSONArray routeObjects = route.getJSONArray("result");
		  final String regex = "<li><a href=\"javascript:go\\('(.*?)'\\)\">(.*?)<\\/a><\\/li>";
		  routeHTML = routeHTML.replace("\r\n","");
		  routeHTML = routeHTML.replace("\n","");
          final Pattern pattern = Pattern.compile(regex);
          final Matcher matcher = pattern.matcher(routeHTML);
		  HashMap translationTable = new HashMap();
          while (matcher.find()) {
        	  String groupedText = matcher.group(2).replaceAll("<img.*>","").trim();
        	  translationTable.put(groupedText,matcher.group(1).trim());
          }
		  for(int i = 0 ; i < routeObjects.length(); i++){
			  JSONObject row = routeObjects.getJSONObject(i);
			  String newRouteId = row.getString("routeId");
			  String routeName = row.getString("name");
			  if (routeName.endsWith("跳蛙")) routeName = routeName.substring(0,routeName.length()-2);
			  String routeId = (String)translationTable.get(routeName);
			  if (routeId != null) {
				  newRouteMap.put(prefixType+newRouteId,routeId);
			  } else {
				  System.err.println("***** "+routeName +" "+newRouteId+" not found old RouteId");
			  }
		  }
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
	  return newRouteMap;
  }

  private HashMap loadStopBearings(String filePath, HashMap hashTable, HashMap bearingTable) {
	    HashMap ret = new HashMap();
	    try {
		    File fl = new File(filePath);
			FileInputStream fis = new FileInputStream(fl);
			ArrayList<String> fileStruct = new ArrayList<String>();
			InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(reader);
			String line;
			StringBuilder buff = new StringBuilder();
			while ((line = br.readLine()) != null) {
	    	  if (line.startsWith(byteOrderMark)) {
	    		  line = line.substring(1);
	    	  }
			  buff.append(line);
	      }
		  br.close();
		  reader.close();
		  fis.close();
		  JSONArray result = new JSONArray(buff.toString());
		  for(int i = 0 ; i < result.length() ; i++ ){
			  JSONObject gotValue = result.getJSONObject(i);
			  String stopID = gotValue.getString("StopID");
			  String bearing = "";
			  try {
				  bearing = gotValue.getString("Bearing");
			  } catch (Exception e) {
			  }
			  ret.put(stopID,bearing);
			    try {
			    	String stationId = gotValue.get("StationID").toString();
			    	if (bearing.isEmpty() && bearingTable.get(stationId)!=null) {
			    		ret.put(stopID,(String) bearingTable.get(stationId));
			    	}
					if (!stationId.isEmpty() && !stopID.isEmpty()) {
						String v = (String) hashTable.get(stationId);
						if (v != null) {
							stopID = v + "," + stopID;
						}
						hashTable.put(stationId,stopID);
					}
			    } catch (Exception e) {
			    }
		  }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return ret;
  }

}
