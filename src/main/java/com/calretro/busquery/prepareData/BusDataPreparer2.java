package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.DBBusInfoToApiAi;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.geo.GeoUtil;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.MRTRoute;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.me.jstott.jcoord.LatLng;

// Helpers for bearings, downloads, route and stop file handling, and station lookups.
/**
 * Prepares route, stop and stop location data files for each operator.
 */
public class BusDataPreparer2 {
  /**
   * Each file reader strips a leading U+FEFF from a line before joining, so the JSON parser sees
   * the text from its first bracket onward.
   */
  public static final String byteOrderMark = "\uFEFF";
  public static String keyToken = "YOUR_APP_ID";
  public static String tokenB = "YOUR_APP_KEY";
  private static final String USER_AGENT = "Mozilla/5.0";
  /**
   * operator codes
   */
  public static String[] operatorCodes = {"int","mia","nan","hsn","hsc","yil","hua","yun","pin","cyc","cyi","tai","chc","kee"};
  /**
   * Folder of an earlier database. buildLocationResult reads its stoplocation file through
   * readStopLocations to take ksn names and bearings, and buildStopNameMap loads it through
   * ReadBusInfoDB. While it is null, the ksn lookup in buildLocationResult is skipped.
   */
  public static String bearingFilePath = null;
  /**
   * whether the Hong Kong bus id map is downloaded again
   */
  public static boolean busy = false;
  /**
   * Read only by addAliasPairs, which walks the odd-indexed entries and keeps every second
   * character of each to form a prefix that it compares with a city name.
   */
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
  /**
   * classifyRouteType returns 6 for these codes, so parseRouteFile, buildStationResult and the
   * route id collectors cut each SubRouteID to six characters. The codes in operatorCodes are cut
   * to five characters.
   */
  public static String[] excludedCodes = {"pen"};
  /**
   * When this is false, checkStopLocationIds returns at once without comparing anything.
   */
  public static boolean useCache = true;
  /**
   * Flat triples. expandAbbreviation compares a name only with the first entry of each triple
   * (indexes 0, 3, 6 and so on) and appends the second entry after a space. For example, "001"
   * becomes "001 " followed by the entry at index 1.
   */
  public static String[] routeColorTable = {"001","藍線","10127","002","藍線","10128","003","藍線","10129","005","黃線","10123","006","黃線","10122","007","綠線","10131","008","綠線","10130","009","綠線","10133","010","綠線","10134","011","綠線","10135","012","綠線","10132","013","紅線","10124","014","紅線","10126","016","紅線","10125"};
  // suffixes appended to ntp route names found in knownIds
  public static String jumpFrogName = "跳蛙";
  public static String enSuffix = "(JumpFrog)";
  /**
   * ids read from the TPE/NTP route page
   */
  public static HashSet knownIds = new HashSet();
  /**
   * Maps operator code plus route id to a map from "stopNameZh_goBack" to seqNo text.
   * buildStationResult replaces it on each call and getSequenceRange reads it, so normalizeRoute
   * can resolve ranges only after buildStationResult has run for the same operator.
   */
  private HashMap cache;
  /**
   * temporary directory
   */
  public String tempDir = "tmp";
  /**
   * if enable debug
   */
  public boolean debugLog = false;
  /**
   * runInThread returns this field once the download thread has joined. AsyncRequestThread
   * receives this instance.
   */
  public boolean fallbackEnabled = false;
  /**
   * getText returns this field as it is.
   */
  public String outputPrefix = "";
  // sub route ids collected by parseRouteFile(), one line per route
  /**
   * content of the subroute file
   */
  public String outputSuffix = "";
  /**
   * Key that checkStatusGood looks up.
   */
  private static String statusGood = "statusgood";
  /**
   * While this is false, fetchRouteIdMap returns an empty map for every operator.
   */
  public static boolean enabled = true;

  /**
   * Returns the initial great-circle bearing from pos1 to pos2 in degrees clockwise from north, in
   * the range [0, 360). For example, a pure eastward step on the equator gives y = sin(dLon) and x
   * = 0, so atan2 yields 90; a pure northward step gives y = 0 and x > 0, so it yields 0.
   */
  public static double calculateBearing(LatLng pos1, LatLng pos2) {
	  double Lat1 = Math.toRadians(pos1.getLat());
	  double Lat2 = Math.toRadians(pos2.getLat());
	  // Longitudes stay in degrees here because only their difference is converted to radians on
	  // the next line.
	  double Long1 = pos1.getLng();
	  double Long2 = pos2.getLng();
	  double dLon = Math.toRadians(Long2 - Long1);
	  double y = Math.sin(dLon) * Math.cos(Lat2);
	  double x = Math.cos(Lat1) * Math.sin(Lat2) - Math.sin(Lat1)
	          * Math.cos(Lat2) * Math.cos(dLon);
	  double brng = Math.atan2(y, x);
	  brng = Math.toDegrees(brng);
	  // atan2 returns -180..180 degrees. Adding 360 and taking the remainder maps -90 to 270 and
	  // leaves 90 at 90.
	  brng = (brng + 360) % 360;
	  return brng;
	}

  /**
   * Limits the decimal text of value to 16 characters. Shorter text passes unchanged. Longer text
   * is formatted again with 16 - dotPos - 1 fraction digits so that the integer part, the dot and
   * the fraction fill 16 characters, and trailing fraction zeros are then cut.
   */
  public static String formatCoordinate(double value){
	  String str = value + "";
	  if (str.length() <= 16) return str;
	  int dotPos = str.indexOf(".");
	  if (dotPos < 0) return str;
	  // With the dot at index 3 the pattern is %.12f, giving 3 + 1 + 12 = 16 characters.
	  // String.format rounds the last digit instead of cutting it.
	  String fixedStr = String.format("%."+(16-dotPos-1)+"f",value);
	  int len = fixedStr.length();
	  int rightExtractPos = fixedStr.length()-1;
	  // strip out extra 0 at the end
	  for (int i=len-1; i>dotPos;i--) {
		  // rightExtractPos ends just before the run of trailing zeros, so "12.300" is cut to
		  // "12.3". The loop never goes past dotPos.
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
		  // The values of this map are the category heading texts that each route name was listed
		  // under, so the second half of each output line is that heading text.
		  HashMap categories = parseRouteCategories(routeCategory);
		  for(int i = 0 ; i < route.length(); i++){
			  JSONObject row = route.getJSONObject(i);
			  String newRouteId = row.getString("routeId");
			  String routeName = row.getString("name");
			  // Names that end with the same two characters as jumpFrogName lose them before the
			  // lookup. This lets a renamed route still match the plain name listed in the HTML.
			  if (routeName.endsWith("跳蛙")) routeName = routeName.substring(0,routeName.length()-2);
			  if (categories.containsKey(routeName)) {
				  String routeId = (String)categories.get(routeName);
				  // The newline is added only between entries, so the result has no trailing
				  // newline. It is empty when nothing matches or when parsing fails.
				  if (!buff.isEmpty()) buff += "\n";
				  buff += prefixType + newRouteId + "@@" + routeId;
			  }
		  }
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
	  return buff;
  }

  /**
   * Writes one CSV line per element of resultJSONData[delimString], with columns in rowNameList
   * order. An empty column name writes an empty field. Columns whose name contains "id" get
   * prefixType prepended, and commas are removed from every value. Non-empty "schedule" text is
   * held back and placed after "@@". The raw value of the last column whose name contains "name"
   * (or "english", for prefix "smr") is appended as an extra field, with commas turned into "/".
   * When filterString is given, rows whose routeId is missing from that array are skipped. Errors
   * are printed, and the text built so far is returned.
   */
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
				  // cnt counts only the written columns, so a comma goes before every column
				  // except the first. A schedule column in the middle of rowNameList therefore
				  // does not leave an empty field.
				  int cnt=0;
				  String schedule="";
				  String accianeSpecialName = "";
				  for(int c = 0; c < rowNameList.size(); c++) {
					  if (rowNameList.get(c).equals("schedule")) {
						  schedule = row.get((String)rowNameList.get(c)).toString();
						  // The schedule keeps its "@@" separator and is joined to the trailing
						  // name field. When no name column produced a value, the schedule is not
						  // written.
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
								  // Each matching column overwrites this, so only the last raw
								  // value survives. Because it is raw, it still holds any
								  // characters that removeSpecialChar strips from the column
								  // itself.
								  accianeSpecialName = tmpColVal;
							  }
							  // for smr, the English column gives the name
							  if (prefixType.equals("smr") && ((String)rowNameList.get(c)).toLowerCase().contains("english")) {
								  accianeSpecialName = tmpColVal;
							  }
							  if (((String)rowNameList.get(c)).toLowerCase().contains("id")) {
								  // The prefix goes before the possibly cleaned value, so routeId
								  // "12" with prefix "ntp" is written as "ntp12".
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

  /**
   * Same as the six-argument form, with no routeId filter.
   */
  private String buildCsvRows(String prefixType,JSONObject resultJSONData, String delimString, ArrayList rowNameList, boolean checkSpecialName) {
	  return buildCsvRows(prefixType, resultJSONData, delimString, null, rowNameList, checkSpecialName);
  }

  /**
   * Strips every parenthesised part from each key before comparing. For example, the key
   * "Stop(North)_0" matches toMatch "Stop_0", and "A(x)B(y)_0" matches "AB_0". The first match in
   * HashMap iteration order wins, and null means no match.
   */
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

  /**
   * Returns "Good" when obj has the statusgood key and checkStatusGood can read it as a string,
   * and an empty string otherwise.
   */
  public static String parseJsonObject(JSONObject obj) {
	  String retString = checkStatusGood(obj);
	  return retString;
  }

  // maps prefixed new route ids to the old route ids listed in the html
  private HashMap mapRouteIdsFromHtml(String prefixType,String routeHTML, String referredPage, JSONObject route) {
	  HashMap newRouteMap = new HashMap();
	  try {
		  JSONArray routeObjects = route.getJSONArray("result");
		  // Each list item that calls go('...') yields one pair: group 1 is the id inside go(...)
		  // and group 2 is the link text. Newlines are removed first because "." in the pattern
		  // does not match line breaks.
		  final String regex = "<li><a href=\"javascript:go\\('(.*?)'\\)\">(.*?)<\\/a><\\/li>";
		  routeHTML = routeHTML.replace("\r\n","");
		  routeHTML = routeHTML.replace("\n","");
          final Pattern pattern = Pattern.compile(regex);
          final Matcher matcher = pattern.matcher(routeHTML);
		  HashMap translationTable = new HashMap();
          while (matcher.find()) {
        	  // "<img.*>" is greedy, so everything from the first "<img" to the last ">" in the
        	  // link text is removed. The cleaned text becomes the key and the id the value; a
        	  // repeated text keeps the last id.
        	  String groupedText = matcher.group(2).replaceAll("<img.*>","").trim();
        	  translationTable.put(groupedText,matcher.group(1).trim());
          }
		  for(int i = 0 ; i < routeObjects.length(); i++){
			  JSONObject row = routeObjects.getJSONObject(i);
			  String newRouteId = row.getString("routeId");
			  String routeName = row.getString("name");
			  // The same suffix trim as in buildRouteIdList, so names with and without the suffix
			  // map to one page entry.
			  if (routeName.endsWith("跳蛙")) routeName = routeName.substring(0,routeName.length()-2);
			  String routeId = (String)translationTable.get(routeName);
			  if (routeId != null) {
				  // Keys carry the operator prefix; for example, route "10023" of ntp becomes
				  // "ntp10023". Names with no page entry are only reported on stderr and are left
				  // out of the map.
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

  /**
   * Reads the stop JSON array (StopID, Bearing, StationID) and returns StopID → bearing. When a
   * stop has no bearing of its own, the station's bearing from bearingTable is used. As a side
   * effect it fills hashTable with StationID → comma-joined StopIDs in file order; for example,
   * stops 11 and 12 of station 5 give "11,12". A stop without StationID keeps only its own
   * bearing, which is empty when missing.
   */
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
			// The file is joined into one string with its line breaks dropped, and then parsed as
			// one JSON array.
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
			  // Every StopID becomes a key, with an empty string when neither the stop nor its
			  // station has a bearing.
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

    // parse the route file and return correct data
    private JSONObject parseRouteFile(String code, String fileName, HashMap zhRouteMap, HashMap enRouteMap, HashSet<String> excludedRouteIdSet) {
        // Builds one route object per RouteID when classifyRouteType gives -1. Otherwise it builds
        // one object per SubRouteID cut to 5 or 6 characters. Ids in excludedRouteIdSet and ids
        // already emitted are skipped. As buildCityData passes them, zhRouteMap holds each route's
        // stop numbered 1 and enRouteMap its last outbound stop, both taken from
        // buildStationResult; together they decide whether the feed's departure and destination
        // are swapped. The method resets outputSuffix and appends "code+id subRouteIds" lines to
        // it. A final pass appends headsigns to the names of the objects gathered in appendList.
        JSONArray dataArray = new JSONArray();
        JSONObject result = new JSONObject();
        try {
            File file = new File(fileName);
            FileInputStream readStream = new FileInputStream(file);
            ArrayList<String> foundIds = new ArrayList<String>();
            InputStreamReader in = new InputStreamReader(readStream, "UTF-8");
            BufferedReader reader = new BufferedReader(in);
            String temp = null;
            StringBuilder stringValue = new StringBuilder();
            while ((temp = reader.readLine()) != null) {
                if (temp.startsWith(byteOrderMark)) {
                    temp = temp.substring(1);
                }
                stringValue.append(temp);
            }
            reader.close();
            in.close();
            readStream.close();

            JSONArray jsonArray = new JSONArray(stringValue.toString());
            // create new array and add entry for output
            JSONArray newArray = new JSONArray();
            HashSet<String> idArray = new HashSet<String>(); // to faster the duplicate search
            // Route objects collected here get "-headsign" appended to name and english after
            // every entry of the file has been built.
            HashSet<JSONObject> appendList = new HashSet<JSONObject>();
            // Cleared so that the subroute text covers only this file. buildCityData writes it out
            // after all other files.
            outputSuffix = "";
            for (int i=0; i<jsonArray.length(); i++) { // this is bus entries

                JSONObject obj = jsonArray.getJSONObject(i);

                String depart = "";
                try {
                    depart = obj.get("DepartureStopNameZh").toString();
                } catch (Exception e) {};
                String dest = "";
                try {
                    dest = obj.get("DestinationStopNameZh").toString();
                } catch (Exception e) {};
                String departEn = "";
                try {
                    departEn = obj.get("DepartureStopNameEn").toString();
                } catch (Exception e) {};
                String destEn = "";
                try {
                    destEn = obj.get("DestinationStopNameEn").toString();
                } catch (Exception e) {};
                String pathDesc = "";
                try {
                    pathDesc = obj.get("FareBufferZoneDescriptionZh").toString();
                } catch (Exception e) {};

                // The English ends fall back to the Chinese text when they are missing or empty.
                if (departEn == null || departEn.isEmpty()) departEn = depart;
                if (destEn == null || destEn.isEmpty()) destEn = dest;

                // check operator name
                String operatorEn = "";
                try {
                    JSONArray operatorNames = obj.getJSONArray("Operators");
                    for (int j=0; j<operatorNames.length();j++) {
                        String oneName = operatorNames.getJSONObject(j).getString("OperatorID");
                        if (!operatorEn.isEmpty()) operatorEn += "&";
                        operatorEn += oneName;
                    }
                } catch (Exception e) { }
                if (!operatorEn.isEmpty()) {
                    // The "##" marker lets the final headsign pass separate the English name from
                    // the operator list. For example, "R##OP1&OP2" with headsign "H" becomes
                    // "R-H##OP1&OP2".
                    operatorEn = "##" + operatorEn;
                }

                // collect the sub route ids
                HashSet<String> headSignSet = new HashSet<String>();
                String subRouteEn = "";
                try {
                    JSONArray subRoutes = obj.getJSONArray("SubRoutes");
                    for (int j = 0; j < subRoutes.length(); j++) {
                        JSONObject subRoute = subRoutes.getJSONObject(j);
                        String id = subRoute.getString("SubRouteID");
                        // The ids are collected in a set, so a repeated SubRouteID appears once,
                        // and the order inside subRouteEn follows HashSet iteration rather than
                        // the feed.
                        headSignSet.add(id);
                    }
                    Iterator iter = headSignSet.iterator();
                    while(iter.hasNext()) {
                        String oneHeaderEn = (String)iter.next();
                        if (!subRouteEn.isEmpty()) subRouteEn += " ";
                        subRouteEn += oneHeaderEn;
                    }
                } catch (Exception e) { }

                // -1: one entry per route, otherwise the length of the sub route id to keep
                int idLength = classifyRouteType(code);

                if (idLength == -1) { // one entry per route
                    String id = obj.getString("RouteID");
                    // Excluded routes are dropped before their id is recorded. buildCityData
                    // passes the routes that have neither a departure nor a destination name.
                    if (excludedRouteIdSet.contains(id)) continue;

                    // find the default name
                    JSONObject zhNameObj = null;
                    try {
                        zhNameObj = obj.getJSONObject("RouteName");
                    } catch (Exception e){}
                    if (zhNameObj == null) {
                        // try to get the subroute name
                        try {
                            zhNameObj = obj.getJSONArray("SubRoutes").getJSONObject(0).getJSONObject("SubRouteName");
                        } catch (Exception e){}
                    }

                    String zhName = "";
                    if (zhNameObj != null) {
                        try {
                            zhName = zhNameObj.getString("Zh_tw");
                        } catch (Exception e) {
                        }
                    }

                    // find correct departure and destination
                    String correctDepart = null, correctDest = null, correctDepartEn = null, correctDestEn = null;

                    // Both lookups use the unprefixed route id. A null result means
                    // buildStationResult kept no such stop for this route, and then no swap is
                    // considered.
                    String zhRouteName = (String)zhRouteMap.get(id);
                    String enRouteName = (String)enRouteMap.get(id);

                    // If the first stop equals the feed's destination, or the last outbound stop
                    // equals its departure, the feed lists the ends the wrong way round. The swap
                    // happens only when departure and destination differ and both stop names are
                    // known and different. For example, departure A and destination B with first
                    // stop B and last outbound stop A give departure B and destination A.
                    if ((zhRouteName != null && zhRouteName.equals(dest)) ||
                            (enRouteName != null && enRouteName.equals(depart))) {
                        if (!dest.equals(depart) && zhRouteName != null && enRouteName != null && !zhRouteName.equals(enRouteName)) { // swap should be corrected
                            System.out.println("Change Dep,Dst " + zhName + " " + id + ":" +  depart + "<->" + dest);
                            correctDepart = dest;
                            correctDest = depart;
                            correctDepartEn = destEn;
                            correctDestEn = departEn;
                        } else {
                            correctDepart = depart;
                            correctDest = dest;
                            correctDepartEn = departEn;
                            correctDestEn = destEn;
                        }
                    } else {
                        correctDepart = depart;
                        correctDest = dest;
                        correctDepartEn = departEn;
                        correctDestEn = destEn;
                    }

                    // The duplicate check follows the swap, so the swap message can print for an
                    // id whose object is then dropped. Only the first object for an id is kept.
                    if (idArray.contains(id)) continue; // this is new entry
                    idArray.add(id);

                    // This is for adding english name
                    String nameEn;
                    if (zhNameObj == null) {
                        zhName = "";
                        nameEn = "";
                    } else {
                        // Unlike the earlier read, this one has no try, so a RouteName lacking
                        // Zh_tw raises an exception into the outer catch. The returned object then
                        // has no result array.
                        zhName = zhNameObj.getString("Zh_tw");
                        nameEn = "";
                        try {
                            nameEn = zhNameObj.getString("En");
                        } catch (Exception e) {
                        }

                        if (nameEn == null || nameEn.isEmpty()) nameEn = zhName;
                    }
                    String name = zhName.replace("\r\n","").replace("\n","");
                    String nameen = nameEn.replace("\r\n","").replace("\n","");

                    // normalizeRoute turns the fare zone description into direction-tagged
                    // sequence ranges such as "0_1-12:1_3-9", using the stop sequence cache from
                    // buildStationResult. An empty string means no range was resolved.
                    String departNote = normalizeRoute(code + id, pathDesc);
                    JSONObject jobj = new JSONObject();
                    jobj.put("routeId", id);
                    if (code.equals("pen")) {
                        name = expandAbbreviation(name);
                        nameen = expandAbbreviation(nameen);
                    }
                    // For tao routes whose name starts with "L", the first sub-route's headsign is
                    // added to the name. The later step that puts the headsign into the
                    // destination is then turned off for them.
                    if (code.equals("tao")) {
                        if (name.startsWith("L")) {
                            String nameAppend = "";
                            try {
                                nameAppend = obj.getJSONArray("SubRoutes").getJSONObject(0).getString("Headsign");
                            } catch (Exception e) {}
                            name += nameAppend;
                        }
                    }
                    String departureOut = correctDepart.replace("\r\n","").replace("\n","");
                    String destOut = correctDest.replace("\r\n","").replace("\n","");
                    String departEnOut = correctDepartEn.replace("\r\n","").replace("\n","");
                    String destEnOut = correctDestEn.replace("\r\n","").replace("\n","");
                    String departNoteOut = departNote.replace("\r\n","").replace("\n","");

                    // knownIds is filled from the route page for ntp before buildCityData calls
                    // this method. A route name found there gets jumpFrogName and enSuffix
                    // appended.
                    if ((code.equals("ntp") ) && knownIds.contains(name)) { // name conflict case
                        name = name + jumpFrogName;
                        nameen = nameen + enSuffix;
                    }

                    try {
                        // When the departure or destination is empty, or both are equal, the first
                        // sub-route's headsign with spaces removed is added after "@@&" to the
                        // destination. This gives the route a visible direction; for example,
                        // destination "X" and headsign "A - B" give "X@@&A-B".
                        String sign = (String) obj.getJSONArray("SubRoutes").getJSONObject(0).getString("Headsign");
                        if (sign != null && !sign.isEmpty()) {
                            sign = sign.replace(" ", "");
                            String[] subList = sign.split("-");
                            boolean dupDepartDestOrg = false; // 0, 1
                            if (departureOut.isEmpty() || destOut.isEmpty() || departureOut.equals(destOut)) {
                                dupDepartDestOrg = true;
                            }

                            if (code.equals("tao") && name.startsWith("L")) {
                                dupDepartDestOrg = false;
                            }

                            if (dupDepartDestOrg) {
                                destOut = destOut + "@@&" + sign;
                            }
                        }
                    } catch (Exception e) {};
                    jobj.put("name", name);
                    jobj.put("departure", departureOut);
                    jobj.put("destination", destOut);

                    // operatorEn is either empty or already starts with "##".
                    jobj.put("english", nameen + operatorEn);
                    if (!departNoteOut.isEmpty()) {
                        // The resolved sequence ranges are carried on the English departure after
                        // "@@", for example "Depot@@0_1-12:1_3-9".
                        jobj.put("departureen", departEnOut + "@@" + departNoteOut);
                    } else {
                        jobj.put("departureen", departEnOut);
                    }
                    jobj.put("destinationen", destEnOut);
                    jobj.put("schedule", "");

                    // Each emitted route adds one line, for example "ntp10023 100231 100232".
                    // buildCityData writes these lines only for ntp and tpe.
                    if (!subRouteEn.isEmpty()) {
                        if (!outputSuffix.isEmpty()) {
                            outputSuffix = outputSuffix + "\n";
                        }
                        outputSuffix = outputSuffix + code + id + " " + subRouteEn;
                    }
                    newArray.put(jobj);
                } else { // one entry per sub route
                    // With idLength 5 or 6, the sub-route id is cut to that length and used as the
                    // route id. Sub-routes that share the prefix therefore collapse into the first
                    // one seen.
                    JSONArray subRoutes = obj.getJSONArray("SubRoutes");
                    for (int j=0; j<subRoutes.length(); j++) {
                        JSONObject subRoute = subRoutes.getJSONObject(j);

                        String idSub = subRoute.getString("SubRouteID");
                        String subZhName = subRoute.getJSONObject("SubRouteName").getString("Zh_tw");
                        String subEnName = "";
                        try {
                            subEnName = subRoute.getJSONObject("SubRouteName").getString("En");
                        } catch (Exception e) {}
                        if (subEnName == null || subEnName.isEmpty()) subEnName = subZhName;

                        // For example, with idLength 5, "1234567" becomes "12345".
                        if (idSub.length() > idLength) {
                            idSub = idSub.substring(0,idLength);
                        }

                        // check duplicate before processing
                        if (excludedRouteIdSet.contains(idSub)) {
                            continue;
                        }

                        // drop a trailing 0 from five-character names
                        if (subZhName.length() == 5 && subZhName.substring(4).equals("0")) {
                            // For example, "11230" becomes "1123". Names of other lengths, or
                            // five-character names that end in another character, are kept.
                            subZhName = subZhName.substring(0, 4);
                        }
                        if (subEnName.length() == 5 && subEnName.substring(4).equals("0")) {
                            subEnName = subEnName.substring(0, 4);
                        }
                        String subZhNameOut = subZhName.replace("\r\n", "").replace("\n", "");
                        String subEnNameOut = subEnName.replace("\r\n", "").replace("\n", "");

                        String headSign = "";
                        try {
                            // Commas become spaces so that the headsign cannot split a field of
                            // the comma-separated output.
                            headSign = commaToSpace(subRoute.getString("Headsign")).replace(",", "");
                        } catch (Exception e) {}

                        String headSignEn = "";
                        try {
                            headSignEn = commaToSpace(subRoute.getString("HeadsignEn")).replace(",", "");
                        } catch (Exception e) {}

                        // A missing English headsign falls back to the Chinese one.
                        if (!headSign.isEmpty() && headSignEn.isEmpty()) {
                            headSignEn = headSign;
                        }

                        // id from subroute can used directly
                        if (idArray.contains(idSub)) continue;

                        String direction = "";
                        try {
                            direction = subRoute.get("Direction").toString();
                        } catch (Exception e) {};

                        idArray.add(idSub);
                        // Direction 2 is treated as direction 0, matching the keys that
                        // buildStationResult writes.
                        if (direction.equals("2")) {
                            direction = "0";
                        }

                        // find correct departure and destination
                        String correctDepart2 = null, correctDest2 = null, correctDepartEn2 = null, correctDestEn2 = null;
                        String zhName2 = (String)zhRouteMap.get(idSub);
                        String enName2 = (String)enRouteMap.get(idSub);
                        if ((zhName2 != null && zhName2.equals(dest)) ||
                                (enName2 != null && enName2.equals(depart))) {
                            // Same swap rule as in the per-route branch, with the added condition
                            // that this sub-route runs in direction 0 (or 2).
                            if (!dest.equals(depart) && zhName2 != null && enName2 != null && !zhName2.equals(enName2) && direction.equals("0")) { // swap should be corrected
                                System.out.println("Change Dep,Dst " + subZhNameOut + " " + idSub + ":" +  depart + "<->" + dest);
                                correctDepart2 = dest;
                                correctDest2 = depart;
                                correctDepartEn2 = destEn;
                                correctDestEn2 = departEn;
                            } else {
                                correctDepart2 = depart;
                                correctDest2 = dest;
                                correctDepartEn2 = departEn;
                                correctDestEn2 = destEn;
                            }
                        } else {
                            correctDepart2 = depart;
                            correctDest2 = dest;
                            correctDepartEn2 = departEn;
                            correctDestEn2 = destEn;
                        }

                        String departNote = normalizeRoute(code + idSub, pathDesc);
                        String subName = subZhNameOut;
                        String subNameEn = subEnNameOut;

                        // check other case
                        JSONObject jobj2 = new JSONObject();
                        if (code.equals("pen")) {
                            // add this headsign and the one of the following direction 1 sub route to the name
                            String headsignName = "";
                            try {
                                // Parentheses become brackets, ":" becomes the full-width colon,
                                // and each run of four digits is split in two. For example,
                                // "(0630)" becomes "[06：30]".
                                headSign = headSign.replace("(", "[").replace(")", "]").replace(":", "：")
                                        .replaceAll("(\\d{2})(\\d{2})", "$1：$2");
                                // When this is the last sub-route, j+1 is past the end and throws,
                                // so the catch clears headsignName and only the sub-route's own
                                // headsign is used.
                                JSONObject subRoute2 = subRoutes.getJSONObject(j+1);
                                String direction2 = subRoute2.get("Direction").toString();
                                // Only the next entry is examined, and only when it shares the cut
                                // id and runs in direction 1.
                                if (idSub.equals(subRoute2.getString("SubRouteID").substring(0, idLength))
                                        && direction2.equals("1")) {
                                    headsignName = commaToSpace(subRoute2.getString("Headsign"));
                                    try {
                                        headsignName = headsignName.replace("(", "[").replace(")", "]").replace(":", "：")
                                                .replaceAll("(\\d{2})(\\d{2})", "$1：$2");
                                    } catch (Exception e) {}
                                }
                            } catch (Exception e) {
                                headsignName = "";
                            }

                            if (!headSign.isEmpty()) headSign = " " + headSign;
                            if (!headsignName.isEmpty()) headsignName = " " + headsignName;

                            String subNameMore = "";
                            if (!headSign.isEmpty() || !headsignName.isEmpty())
                                subNameMore = "-" + headSign + headsignName;

                            // For example, headsigns "A" and "B" give the expanded name followed
                            // by "- A B". The same suffix is added to the English name.
                            subName = expandAbbreviation(subZhNameOut) + subNameMore;
                            subNameEn = expandAbbreviation(subEnNameOut) + subNameMore;
                        } else if (code.equals("kee") && !headSign.isEmpty()) {
                            appendList.add(jobj2);
                        } else {
                            // a route of the same name gets the headsigns appended later
                            JSONObject baseJobj = findByName(newArray, subZhNameOut);
                            if (baseJobj != null) {
                                try {
                                    appendList.add(baseJobj);
                                    appendList.add(jobj2);
                                } catch (Exception e) {}
                            }
                        }

                        String departureOut = correctDepart2.replace("\r\n","").replace("\n","");
                        String destinationOut = correctDest2.replace("\r\n","").replace("\n","");
                        String departureEnOut = correctDepartEn2.replace("\r\n","").replace("\n","");
                        String destinationEnOut = correctDestEn2.replace("\r\n","").replace("\n","");

                        // For these codes the headsign, with spaces removed, is added after "@@&"
                        // to the Chinese destination, and the English headsign is added the same
                        // way to the English destination.
                        if (code.equals("nan") || code.equals("yil") || code.equals("hsc") || code.equals("hsn")
                                || code.equals("pin") || code.equals("mia") || code.equals("chc") || code.equals("cyc")
                                || code.equals("cyi") || code.equals("yun") || code.equals("hua") || code.equals("tai")) {
                            if (headSign != null && !headSign.isEmpty()) {
                                destinationOut = destinationOut + "@@&" + headSign.replace(" ", "");
                            }
                            if (headSignEn != null && !headSignEn.isEmpty()) {
                                destinationEnOut = destinationEnOut + "@@&" + headSignEn;
                            }
                        }

                        String departNoteOut = departNote.replace("\r\n","").replace("\n","");
                        jobj2.put("routeId", idSub);
                        jobj2.put("name", subName);
                        jobj2.put("headsign", headSign);
                        jobj2.put("headsignen", headSignEn);
                        jobj2.put("departure", departureOut);

                        // int is not in the list above. Here it gets the headsign after "@@&"
                        // instead, with its spaces kept.
                        if (code.equals("int") && !headSign.isEmpty()) {
                            jobj2.put("destination", destinationOut + "@@&" + headSign);
                        } else {
                            jobj2.put("destination", destinationOut);
                        }
                        jobj2.put("english", subNameEn + operatorEn);
                        if (!departNoteOut.isEmpty()) {
                            jobj2.put("departureen", departureEnOut + "@@" + departNoteOut);
                        } else {
                            jobj2.put("departureen", departureEnOut);
                        }

                        if (code.equals("int") && !headSignEn.isEmpty()) {
                            jobj2.put("destinationen", destinationEnOut + "@@&" + headSignEn);
                        } else {
                            jobj2.put("destinationen", destinationEnOut);
                        }

                        jobj2.put("schedule", "");

                        if (!subRouteEn.isEmpty()) {
                            if (!outputSuffix.isEmpty()) {
                                outputSuffix = outputSuffix + "\n";
                            }
                            outputSuffix = outputSuffix + code + idSub + " " + subRouteEn;
                        }

                        newArray.put(jobj2);
                    }
                }
            }

            // append the headsign to the name of each collected route
            Iterator baseIter = appendList.iterator();
            while (baseIter.hasNext()) {
                JSONObject baseJobj = (JSONObject) baseIter.next();
                try {
                    String headSignName = baseJobj.getString("headsign");
                    String headsignNameEn = baseJobj.getString("headsignen");
                    String subName = baseJobj.getString("name") + "-" + headSignName;
                    String english = baseJobj.getString("english");
                    String subNameEn;
                    // An English name that carries "##operators" keeps the operators last: "R##OP"
                    // with headsign "H" becomes "R-H##OP".
                    if (english.contains("##")) {
                        String[] parts = english.split("##");
                        subNameEn = parts[0] + "-" + headsignNameEn + "##" + parts[1];
                    } else {
                        subNameEn = english + "-" + headsignNameEn;
                    }
                    baseJobj.put("name", subName);
                    baseJobj.put("english", subNameEn);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            // This is reached only when the whole file parsed. On an earlier exception the
            // returned object has no result key.
            result.put("result", newArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    private JSONObject buildStationResult(String operatorCode, String actualFilePath, HashMap stop0Cache, HashMap stopxCache, HashSet duplicatedRouteID, HashMap stationIDMap, HashMap actualStopLocation, HashSet uniqueStopId, HashSet validRouteNameIDMap)
    {
        // Turns the stop-of-route JSON into one stop object per kept stop, using two passes. The
        // first pass chooses, for each routeID_direction, which feed entry to use. The second pass
        // numbers and emits the stops of the chosen entries. Routes in duplicatedRouteID, or
        // missing from validRouteNameIDMap, are skipped. As side effects it fills stop0Cache with
        // each route's stop numbered 1, stopxCache with its last outbound stop, and stationIDMap
        // with "code+route&stop&dir" → StationID, and it replaces cache for normalizeRoute.
        JSONObject jo = new JSONObject();
        
        JSONArray result = new JSONArray();

        // A fresh cache on every call, so getSequenceRange sees only the routes of this operator's
        // file.
        cache = new HashMap();

        try
        {
            File file = new File(actualFilePath);
            
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            
            // Lines are joined with += and their line breaks are dropped.
            String dataString = "";
            String line = null;
            while ((line = reader.readLine()) != null) {
                if(line.startsWith(byteOrderMark)) {
                    line = line.substring(1);
                }
                dataString += line;
            }
            reader.close();
            inputStreamReader.close();
            fis.close();

            JSONArray ja = new JSONArray(dataString);
    
            // For these codes, a stop visited again within one route direction gets "_1", "_2" and
            // so on added to its stationId.
            boolean addVisitCount = false;
            if( 
                operatorCode.equals("kee") ||
                operatorCode.equals("int") ||
                operatorCode.equals("tai") ||
                operatorCode.equals("hua") ||
                operatorCode.equals("yil") ||
                operatorCode.equals("nan") ||
                operatorCode.equals("chc") ||
                operatorCode.equals("cyc") ||
                operatorCode.equals("cyi") ||
                operatorCode.equals("yun") ||
                operatorCode.equals("mia") ||
                operatorCode.equals("hsn") ||
                operatorCode.equals("hsc") ||
                operatorCode.equals("pin")
            )
            {
                addVisitCount = true;
                System.err.println("Notice: kee has add visit count to stopID, ie: stopid_direction_visit");
            }
            
            
            //index of the route entry used for each routeID_direction; a key pattern entry replaces an earlier one
            HashMap buffer = new HashMap();
            for (int i = 0; i < ja.length(); i++)
            {
                JSONObject oneRoute = ja.getJSONObject(i);
                
                // A KeyPattern flag in the feed, or a RouteName equal to the SubRouteName, marks
                // the main pattern of a route.
                Boolean keyPattern = false;
                try
                {
                    keyPattern = oneRoute.getBoolean("KeyPattern");
                }catch(Exception e)
                {
                }
                
                String routeID = null;

                int returnCode = BusDataPreparer2.classifyRouteType(operatorCode);

                // With a cut of 5 or 6, routes are keyed by the sub-route id prefix. For example,
                // "1234501" and "1234502" both become "12345" and compete for the same buffer
                // slot.
                if (returnCode != -1)
                {
                    routeID = oneRoute.getString("SubRouteID");

                    if (routeID.length() > returnCode)
                    {
                        routeID = routeID.substring(0, returnCode);
                    }
                } else
                {
                    routeID = oneRoute.getString("RouteID");
                }

                if(duplicatedRouteID.contains(routeID))
                {
                    continue;
                }
                if(validRouteNameIDMap.contains(routeID) == false)
                {
                    System.err.println("NonExistRoute in stop: " + routeID);
                    continue;
                }

                String routeName = "";
                try
                {
                    routeName = oneRoute.getJSONObject("RouteName").getString("Zh_tw");
                }
                catch (Exception e)
                {
                }

                String longRouteName = "";
                try
                {
                    longRouteName = oneRoute.getJSONObject("SubRouteName").getString("Zh_tw");
                }
                catch (Exception e)
                {
                }
                
                if(keyPattern == false && routeName.isEmpty() == false && longRouteName.isEmpty() == false)
                {
                    if(routeName.equals(longRouteName))
                    {
                        keyPattern = true;
                    }
                }

                //direction 2 is handled as direction 0
                String goBack = "0";
                String direction = oneRoute.get("Direction").toString();
                if(direction.equals("2") == false)
                {
                    goBack = direction;
                }

                // The first entry for a key is kept unless a later entry is a key pattern, which
                // then replaces it. Among several key patterns, the last one wins.
                if(buffer.get(routeID + "_" + goBack) == null)
                {
                    buffer.put(routeID + "_" + goBack, i);
                }else
                {
                    if (keyPattern == true)
                    {
                        buffer.put(routeID + "_" + goBack, i);
                    }
                }
            }    


            HashMap maxSeqCache = new HashMap();
            HashMap routeNames = new HashMap();
            HashMap routeStopIds = new HashMap();
            // A sentinel, so the per-route name lists are not cleared before the first route.
            String prevRouteID = "xxx";

            for (int i = 0; i < ja.length(); i++)
            {
                JSONObject oneRoute = ja.getJSONObject(i);
                String routeID = null;
                
                int returnCode = BusDataPreparer2.classifyRouteType(operatorCode);
                
                if(returnCode != -1)
                {
                    routeID = oneRoute.getString("SubRouteID");
                    
                    if(routeID.length() > returnCode)
                    {
                        routeID = routeID.substring(0,  returnCode);
                    }
                }else
                {
                    routeID = oneRoute.getString("RouteID");
                }
                
                if(duplicatedRouteID.contains(routeID))
                {
                    continue;
                }
                if(validRouteNameIDMap.contains(routeID) == false)
                {
                    continue;
                }

                String routeName = "";
                try
                {
                    routeName = oneRoute.getJSONObject("RouteName").getString("Zh_tw");
                }catch(Exception e)
                {
                }
                
                String goBack = oneRoute.get("Direction").toString();
                if (goBack.equals("2"))
                {
                    goBack = "0";
                }

                //only the entry chosen in the first pass is used
                if (((Integer) buffer.get(routeID + "_" + goBack)).intValue() != i)
                {
                    // The buffer lookup always finds the key, because both passes apply the same
                    // skips and the same direction mapping.
                    continue;
                }

                JSONArray stops = oneRoute.getJSONArray("Stops");
                // routeNames and routeStopIds gather text for one route id only; they are cleared
                // when the id changes.
                if (prevRouteID.equals(routeID) == false && prevRouteID.equals("xxx") == false)
                {
                    routeNames.clear();
                    routeStopIds.clear();
                }

                // startSeq is the lowest StopSequence, and every sequence is shifted so that the
                // first stop is 1; for example, sequences 0..9 become 1..10. An empty Stops array
                // leaves 99999 and prints the warning.
                int startSeq = 99999;
                for(int k=0;k<stops.length();k++)
                {
                    int stopSequence = stops.getJSONObject(k).getInt("StopSequence");

                    if(stopSequence < startSeq)
                    {
                        startSeq = stopSequence;
                    }
                }

                if (startSeq != 1)
                {
                    System.err.println("Warning: startSeq!=1 -> "+routeID+" "+routeName+" dir:"+goBack+" seq="+startSeq);
                }

                //the last sequence of direction 0 is the offset for the sequences of direction 1
                int maxSeq = -1;
                for(int k=0;k<stops.length();k++)
                {
                    int tempseq = stops.getJSONObject(k).getInt("StopSequence") - startSeq + 1;

                    // Only direction 0 sets maxSeq, so maxSeqCache holds the outbound stop count.
                    // The outbound entry must come before the inbound entry in the file for the
                    // inbound offset to apply.
                    if(tempseq>maxSeq && goBack.equals("0"))
                    {
                        maxSeq = tempseq;
                    }
                }
                // maxSeq stays -1 for direction 1 entries, so they leave maxSeqCache unchanged.
                if(maxSeq != -1)
                {
                    maxSeqCache.put(routeID, maxSeq);
                }

                HashSet includedStopId = new HashSet();
                
                HashMap visitCount = new HashMap();

                for (int j = 0; j < stops.length(); j++)
                {
                    JSONObject stop = stops.getJSONObject(j);
                    String stopID = stop.getString("StopID");
                    
                    // For ksn ids longer than seven characters, only the characters from index 6
                    // up to, but not including, the last character are kept. For example,
                    // "ABCDEF1234X" becomes "1234".
                    if(operatorCode.equals("ksn") && stopID.length() > 7)
                    {
                        String cut = stopID.substring(6);
                        stopID = cut.substring(0, cut.length()-1);
                    }
                    
                    JSONObject stopName = stop.getJSONObject("StopName");
                    String stopNameZh = null;
                    try
                    {
                        stopNameZh = stopName.getString("Zh_tw");
                    }catch(Exception e)
                    {
                    }
                    // A missing name gets a fixed placeholder text. A name containing a fixed
                    // marker text is skipped before anything is recorded for it.
                    if(stopNameZh == null || stopNameZh.isEmpty())
                    {
                        stopNameZh = "未登記";
                    }
                    if(stopNameZh.contains("虛擬站"))
                    {
                        continue;
                    }
                    
                    String stopNameEn = null;
                    try
                    {
                        stopNameEn = stopName.getString("En"); 
                    }catch(Exception e)
                    {
                    }
                    // An English name of "0" counts as missing, and the Chinese name is used
                    // instead.
                    if(stopNameEn == null || stopNameEn.isEmpty() || stopNameEn.equals("0"))
                    {
                        stopNameEn = stopNameZh;
                    }
                    
                    stopNameZh = stopNameZh.replaceAll("\r\n", "");
                    stopNameZh = stopNameZh.replaceAll("\n", "");
                    stopNameZh = stopNameZh.trim();
                    
                    stopNameEn = stopNameEn.replaceAll("\r\n", "");
                    stopNameEn = stopNameEn.replaceAll("\n", "");
                    stopNameEn = stopNameEn.trim();
                    
                    int tempseq = stop.getInt("StopSequence") - startSeq + 1;
                    
                    Integer routeMaxSeq = (Integer) maxSeqCache.get(routeID);
                    int seqNo = tempseq;
                    // Inbound stops continue the outbound numbering. With 12 outbound stops,
                    // inbound sequence 1 becomes seqNo 13.
                    if(routeMaxSeq != null && goBack.equals("1"))
                    {
                        seqNo = tempseq + routeMaxSeq.intValue();
                    }

                    String seq = "" + seqNo;

                    JSONObject jp = stop.getJSONObject("StopPosition");
                    // Coordinates default to "0". formatCoordinate limits each value to 16
                    // characters.
                    String latitude = "0";
                    String longitude = "0";
                    try
                    {
                        double orgLatitudeD = jp.getDouble("PositionLat");
                        double orgLongitudeD = jp.getDouble("PositionLon");
                        latitude = BusDataPreparer2.formatCoordinate(orgLatitudeD);
                        longitude = BusDataPreparer2.formatCoordinate(orgLongitudeD);
                    }catch(Exception e)
                    {
                        System.err.println("No Stop Position: "+routeID + " "+stopNameZh);
                        longitude = "0";
                    }

                    // Lookup key into actualStopLocation, built from the route name (route id for
                    // tao and ksn), the direction and the stop name. The shifted sequence is added
                    // when uniqueStopId lists this route direction as repeating a stop name. This
                    // matches the keys that loadStopFile writes.
                    String routeKey = routeName + "_" + goBack;
                    String findKey = routeKey + "_" + stopNameZh;
                    
                    if (operatorCode.equals("tao") || operatorCode.equals("ksn"))
                    {
                        routeKey = routeID + "_" + goBack;
                        findKey = routeKey + "_" + stopNameZh;
                    }

                    // Uses the first run of digits in the route name, for example "300X" gives
                    // "300_0_stopName". tch tries this key when the full key finds nothing.
                    String findKey_Compatible = BusDataPreparer2.extractLeadingNumber(routeName) + "_" + goBack + "_" + stopNameZh;

                    if(uniqueStopId.contains(routeKey))
                    {
                        findKey = findKey + "_" + tempseq;
                    }

                    // A value found here replaces the feed position.
                    String newLatLon = (String) actualStopLocation.get(findKey);
                    
                    if(operatorCode.equals("tch") && newLatLon == null && findKey_Compatible.equals(findKey) == false)
                    {
                        newLatLon = (String) actualStopLocation.get(findKey_Compatible);
                    }

                    if(newLatLon != null)
                    {
                        // findNearestStop expects "lat,lng,seq" groups joined by "@" and returns
                        // the "lat,lng" of the group whose sequence is closest to tempseq.
                        if(operatorCode.equals("tch"))
                        {
                            newLatLon = findNearestStop(tempseq, newLatLon);
                        }
                        String[] ds = newLatLon.split(",");
                        latitude = ds[0];
                        longitude = ds[1];
                    }

                    String st_stationID = "";
                    try
                    {
                        st_stationID = stop.getString("StationID");
                    }catch(Exception e)
                    {
                    }

                    if(st_stationID.isEmpty() == false)
                    {
                        // The direction is stored 1-based in the key, so goBack "0" gives index 1.
                        int index = Integer.parseInt(goBack) + 1;
                        stationIDMap.put("" + operatorCode + routeID + "&" + stopID + "&" + index, st_stationID);
                    }
                    
                    JSONObject newObj = new JSONObject();
                    newObj.put("routeId", routeID);
                    newObj.put("goBack", goBack);
                    newObj.put("stationNameZh", stopNameZh);
                    newObj.put("stationEn", stopNameEn);
                    newObj.put("seqNo", seq);
                    newObj.put("latitude", latitude);
                    newObj.put("longitude", longitude);

                    String stopIDXX;
                    // For ntp, ksn and kin the stationId also carries the sequence, for example
                    // "123_0_5", so a stop repeated in one direction gets distinct ids. Other
                    // codes use "123_0".
                    if (operatorCode.equals("ntp") || operatorCode.equals("ksn") || operatorCode.equals("kin"))
                    {
                        stopIDXX = stopID + "_" + goBack + "_" + tempseq;
                    }else
                    {
                        stopIDXX = stopID + "_" + goBack;
                    }
                    
                    //a stop visited again on the same route gets its visit count appended
                    if(addVisitCount)
                    {
                        // The first visit stores 0 and keeps the plain id. The second visit
                        // becomes "123_0_1", the third "123_0_2".
                        Integer int1 = (Integer) visitCount.get(stopIDXX);
                        if(int1 != null)
                        {
                            int1++;
                            visitCount.put(stopIDXX, int1);
                            stopIDXX =  stopIDXX + "_" + int1;
                        }else
                        {
                            visitCount.put(stopIDXX, 0);
                        }
                    }

                    newObj.put("stationId", stopIDXX);

                    // includedStopId is new for each route entry, so a stop id, direction and
                    // sequence triple is dropped only when it repeats within the same entry.
                    String includedKey = stopID + "_" + goBack + "_" + tempseq;
                    String old1 = (String) routeNames.get(goBack);
                    if (old1 == null)
                    {
                        routeNames.put(goBack, stopNameZh + " ");
                    } else
                    {
                        routeNames.put(goBack, old1 + stopNameZh + " ");
                    }

                    old1 = (String) routeStopIds.get(goBack);
                    if(old1 == null)
                    {
                        routeStopIds.put(goBack, stopNameZh+"("+stopID+") ");
                    } else
                    {
                        routeStopIds.put(goBack, old1 + stopNameZh+"("+stopID+") ");
                    }

                    if (includedStopId.contains(includedKey) == false)
                    {
                        includedStopId.add(includedKey);
                        result.put(newObj);

                        // Records the stop numbered 1 as the route's first stop, for
                        // parseRouteFile's swap check.
                        if(seq.equals("1"))
                        {
                            stop0Cache.put(routeID, stopNameZh);
                        }

                        // The outbound stop whose seqNo equals the outbound maximum is the route's
                        // last outbound stop.
                        if(goBack.equals("0") && routeMaxSeq != null && seq.equals("" + routeMaxSeq))
                        {
                            stopxCache.put(routeID, stopNameZh);
                        }

                        // Per-route map from "stopNameZh_goBack" to seqNo. A name repeated in one
                        // direction keeps its later seqNo. normalizeRoute passes operator code
                        // plus route id, which matches this key.
                        HashMap routeCache = (HashMap) cache.get("" + operatorCode + routeID);
                        if (routeCache == null)
                        {
                            HashMap submap = new HashMap();
                            submap.put(stopNameZh + "_" + goBack, seq);
                            cache.put("" + operatorCode + routeID, submap);
                        } else
                        {
                            routeCache.put(stopNameZh + "_" + goBack, seq);
                        }
                    }
                }
                prevRouteID = routeID;
            }
            
            jo.put("result", result);
            return jo;
        } catch (Exception e)
        {
            e.printStackTrace();
            return jo;
        }
    }

    private JSONObject buildLocationResult(String operatorCode, HashMap stop0Cache2)
    {
        // Turns the StopRecord map into stoplocation objects. buildReverseStopMap keys the records
        // by "name@lat@lon", so records that share a name and position collapse into one. Each
        // object gets id, name, lat, lon and english set to "stopName@bearing", with "_" when
        // there is no bearing.
        JSONObject jo = new JSONObject();
        
        JSONArray result = new JSONArray();
        try
        {
            HashMap locationData = new HashMap();
            // Only ksn, and only while bearingFilePath is set, loads names and bearings from the
            // earlier stoplocation file. Those values then override the ones held in the records.
            if(operatorCode.equals("ksn") && bearingFilePath != null)
            {
                locationData = readStopLocations(bearingFilePath);
            }

            // Values are "locationId@stopName@bearing".
            HashMap stop0Cache3 = buildReverseStopMap(stop0Cache2);

            ArrayList mapKeys = new ArrayList(stop0Cache3.keySet());
            // The sorted key order sets the row order of the stoplocation file.
            Collections.sort(mapKeys, new KeyComparator(this));
            
            for(int i=0;i<mapKeys.size();i++)
            {
                String key = (String) mapKeys.get(i);
                String name = (String) stop0Cache3.get(key);
                
                String keyVector[] = key.split("@");
                String nameVector[] = name.split("@");
                
                if(locationData.size() > 0)
                {
                    // The English name is replaced only when it equals the Chinese name. The
                    // lookup uses the Chinese name cleaned by removeSpecialChar.
                    if(keyVector[0].equals(nameVector[1]))
                    {
                        String lKey = DBBusInfoToApiAi.removeSpecialChar(nameVector[1]);
                        String newBear = (String) locationData.get(lKey);
                        if(newBear != null)
                        {
                            nameVector[1] = newBear;
                        }
                    }

                    // The stored bearing is looked up by location id and replaces the record's
                    // bearing.
                    String newBear = (String) locationData.get(nameVector[0]);
                    if(newBear != null)
                    {
                        nameVector[2] = newBear;
                    }
                }


                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", nameVector[0]);
                jsonObject.put("english", nameVector[1]+"@"+nameVector[2]);
                jsonObject.put("name", keyVector[0]);
                // lon and lat come from the third and second parts of the "name@lat@lon" key.
                jsonObject.put("lon", keyVector[2]);
                jsonObject.put("lat", keyVector[1]);

                result.put(jsonObject);
            }
            
            jo.put("result", result);
            return jo;
                
                
        } catch (JSONException ex)
        {
            ex.printStackTrace();
        }

        return jo;
    }


    /**
     * Linear scan that returns the first object whose name equals name, or null when none does.
     */
    private JSONObject findByName(JSONArray result, String name)
    {
        for(int i=0;i<result.length();i++)
        {
            JSONObject jo1 = result.getJSONObject(i);
            String temp = jo1.getString("name");
            
            if(temp.equals(name))
            {
                return jo1;
            }
        }
        
        return null;
    }
    
    private void assignStopLocations(String operator, JSONObject jo, HashMap stopMap, HashMap baringMap)
    {
        // Gives each stop object a stopLocationId and builds stopMap, which maps location id →
        // StopRecord. A stop reuses the first existing record with the same Chinese name and
        // identical latitude and longitude text. Otherwise its stationId becomes a new location
        // id, with "_E" added when that id is already taken by a record at another position.
        try
        {
            JSONArray result = jo.getJSONArray("result");

            for (int i = 0; i < result.length(); i++)
            {
                JSONObject station = result.getJSONObject(i);
                
                String stationId = station.getString("stationId");
                String latitude = station.getString("latitude");
                String longitude = station.getString("longitude");
                
                String nameZhTW = station.getString("stationNameZh");
                String stationEnTW = station.getString("stationEn");

                String bearing = null;
                try
                {
                    if(baringMap != null)
                    {
                        // A stationId such as "123_0_2" looks up the bearing stored for "123".
                        bearing = (String) baringMap.get(stationId.split("_")[0]);

                        if(bearing != null)
                        {
                            if(bearing.isEmpty() == false)
                            {
                                station.put("bearing", bearing);
                            }
                        }
                    }
                    
                }catch(Exception e)
                {
                }

                String locationId = stationId;
                station.put("stopLocationId", stationId);

                //reuse an existing location with the same name and position
                boolean flag = false;
                // Every stop scans all records, so the work grows with the square of the stop
                // count.
                Iterator it = stopMap.keySet().iterator();
                while(it.hasNext())
                {
                    String key = (String) it.next();
                    StopRecord value = (StopRecord)stopMap.get(key);

                    if(nameZhTW.equals(value.name) && latitude.equals(value.latitude) && longitude.equals(value.longitude))
                    {
                        locationId = key;
                        flag = true;
                        break;
                    }
                }

                station.getString("routeId");
                if(flag)
                {
                    station.put("stopLocationId", locationId);
                }
                else
                {
                    StopRecord test = (StopRecord) stopMap.get(locationId);
                    if(test != null)
                    {
                        // For example, "123_0" already held by a record at another position
                        // becomes "123_0_E".
                        locationId = locationId + "_E";
                        station.put("stopLocationId", locationId);
                    }

                    // For "123_0", the record of the other direction, "123_1", is checked. For any
                    // other second part, "..._0" is checked.
                    String[] temp = locationId.split("_");
                    if(temp.length > 1)
                    {
                        String nearbyStop = "";
                        if(temp[1].equals("0"))
                        {
                            nearbyStop = "" + temp[0] + "_1";
                        }else
                        {
                            nearbyStop = "" + temp[0] + "_0";
                        }
                        StopRecord test20 = (StopRecord) stopMap.get(nearbyStop);

                        //the stop of the other direction at another position faces the other way
                        if(test20 != null)
                        {
                            // When the other direction's record sits elsewhere (both latitude and
                            // longitude differ) and shows the same bearing, this stop gets the
                            // opposite bearing. For example, both "N" makes this one "S".
                            if(bearing != null && test20.latitude.equals(latitude) == false && test20.longitude.equals(longitude) == false)
                            {
                                if(bearing.equals(test20.bearing))
                                {
                                    bearing = oppositeDirection(bearing);
                                }
                            }
                        }
                    }

                    // Two tch location ids get fixed bearings whatever the data says.
                    if(locationId.equals("46_0") && operator.equals("tch"))
                    {
                        bearing = "W";
                    }
                    
                    String newBearing = locationId.equals("30_1") && operator.equals("tch") ? "E" : bearing;
                    
                    stopMap.put(locationId, new StopRecord(this, locationId, nameZhTW, stationEnTW, latitude, longitude, newBearing));
                }
            }

            
        } catch (JSONException ex)
        {
            ex.printStackTrace();
        }
    }
    
    public static void checkStopLocationIds(JSONObject stationInfoJson, JSONObject stopLocationJson)
    {
        if(useCache == false)
        {
            return;
        }

        // Checks that each stop's stopLocationId (the part before "@@") exists in the stoplocation
        // list with the same Chinese name and a latitude and longitude within 0.0001 of it.
        // Mismatches are printed and only a summary line reports the failure; nothing is thrown.
        System.out.println("Checking stoplocationid and stopid equvallent");
        
        //check if each stationid in station info json can match stoploaction in stop location json

        {

            HashMap stopLocationMap = new HashMap<>();
        
            JSONArray stopLocationArray = stopLocationJson.getJSONArray("result");
            for(int i=0;i<stopLocationArray.length();i++)
            {
                JSONObject one = stopLocationArray.getJSONObject(i);

                String id = one.getString("id");
                String nameZh = one.getString("name");
                String nameEn = one.getString("english");
                double lat = Double.parseDouble(one.get("lat").toString());
                double lon = Double.parseDouble(one.get("lon").toString());
                
                // The Chinese name is passed twice; only name, lat and lon are compared below.
                stopLocationMap.put(id, new StopLocation(id, nameZh, nameEn, nameZh, lat, lon));
            }
            
            JSONArray stationInfoArray = stationInfoJson.getJSONArray("result");
            boolean allpass = true;
            for(int i=0;i<stationInfoArray.length();i++)
            {
                JSONObject one = stationInfoArray.getJSONObject(i);
                
                String nameZh = one.getString("stationNameZh");
                String nameEn = one.getString("stationEn");
                String id = one.getString("stopLocationId");
                double lat = Double.parseDouble(one.get("latitude").toString());
                double lon = Double.parseDouble(one.get("longitude").toString());
                
                String basicLocationId = id.split("@@")[0];
                
                StopLocation dbLoc = (StopLocation) stopLocationMap.get(basicLocationId);
                if(dbLoc == null)
                {
                    System.err.println("Error Locationid: "+basicLocationId);
                    allpass = false;
                }else if(nameZh.equals(dbLoc.name) == false || isNearlyEqual(lat, dbLoc.lat) == false || isNearlyEqual(lon, dbLoc.lon) == false)
                {
                    System.err.println("Error Locationid for name/position not equal: "+dbLoc.locationId + " "+dbLoc.name+" "+dbLoc.nameEng+" "+dbLoc.lat+" "+dbLoc.lon);
                    System.err.println("Error Locationid for name/position not equal: "+basicLocationId + " "+nameZh+" "+nameEn+" "+lat+" "+lon);
                    
                    allpass = false;
                }
            }
            
            if(allpass == false)
            {
                System.err.println("Failed to check stoplocationid and stopid equal");
            }else
            {
                System.out.println("Passed!!!!!!!");
            }
        }
    }

    /**
     * Runs processStopBearings for code tao on a fixed database folder.
     */
    public static void prepareTaoyuan(String[] args) {

        BusDataPreparer2 bdp = new BusDataPreparer2();
        processStopBearings("tao", "citydb2/bustaoyuandb");
    }

    /**
     * The absolute difference must be below 0.0001, about 11 metres of latitude. For example,
     * 25.00004 and 25.0 count as equal.
     */
    public static boolean isNearlyEqual(double a, double b) {
        boolean result = false;
        if (Math.abs(a - b) < 0.0001) {
            result = true;
        }
        return result;
    }

    /**
     * Tests whether a bearing in degrees lies in the sector of a compass label. Each sector spans
     * 90 degrees around its direction, bounds included, so neighbouring sectors overlap; for
     * example, 60 passes for both NE (0..90) and E (45..135). N wraps around 0. An unknown or
     * empty label returns false.
     */
    public static boolean isInDirectionRange(String dirStr, int direction) {
        String[] dir = new String[]{"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        int[] low = new int[]{315, 0, 45, 90, 135, 180, 225, 270};
        int[] up = new int[]{45, 90, 135, 180, 225, 270, 315, 360};
        if (dirStr == null || dirStr.isEmpty()) return false;
        // north wraps around 0 degrees
        if (dirStr.equals("N")) {
            if ((direction >= 315 && direction <= 360) || (direction >= 0 && direction <= 45)) {
                return true;
            }
            return false;
        }
        for (int i = 0; i < dir.length; i++) {
            if (dir[i].equals(dirStr)) {
                return direction >= low[i] && direction <= up[i];
            }
        }
        return false;
    }

    /**
     * Tries up to nTry times to GET fileUrl into savePath, deleting any existing file first; only
     * HTTP 200 counts as success. Each try has a 5 s connect timeout and a 20 s read timeout, and
     * a failed try is retried at once with no delay. Returns false once the tries run out, and at
     * once when nTry is 0 or less.
     */
    private boolean downloadWithRetry(String fileUrl, String savePath, int nTry) {
        boolean result = false;
        while (nTry > 0) {
            try {
                File targetFile = new File(savePath);
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                if (debugLog) {
                    System.out.println("[BUS] Downloading ...." + fileUrl);
                }

                URL url;
                url = new URL(fileUrl);
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                int responseCode;
                httpConn.setRequestMethod("GET");
                // Timeouts are in milliseconds. A timeout raises an IOException, which the catch
                // turns into one failed try.
                httpConn.setConnectTimeout(5000);
                httpConn.setReadTimeout(20000);
                httpConn.setRequestProperty("User-Agent", "Mozilla/5.0");
                responseCode = httpConn.getResponseCode();
                // always check HTTP response code first
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // opens input stream from the HTTP connection
                    InputStream inputStream = httpConn.getInputStream();

                    // opens an output stream to save into file
                    FileOutputStream outputStream = new FileOutputStream(savePath);

                    int bytesRead = -1;
                    // The body is copied in 8 KB chunks, so a large response is never held in
                    // memory as a whole.
                    byte[] buffer = new byte[8192];
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    outputStream.close();
                    inputStream.close();
                    result = true;

                    if (debugLog) {
                        System.out.println("File downloaded to " + savePath);
                    }
                } else {
                    if (debugLog) {
                        System.out
                                .println("No file to download. Server replied HTTP code: " + responseCode);
                    }
                }
                httpConn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (result == true) {
                break;
            } else {
                nTry--;
                if (debugLog) {
                    System.err.println("Retry downloading http, nTry=" + nTry);
                }
            }
        }
        return result;
    }

    /**
     * Returns the sub-route id length used as the route key. The argument is an operator code: for
     * example, "kee" gives 5 (operatorCodes), "pen" gives 6 (excludedCodes), and "tpe" gives -1,
     * which means the route is keyed by RouteID. A code in both lists would get 5, because
     * operatorCodes is checked first.
     */
    public static int classifyRouteType(String routeId) {
        for (String code : operatorCodes) {
            if (routeId.equals(code)) {
                return 5;
            }
        }
        for (String code : excludedCodes) {
            if (routeId.equals(code)) {
                return 6;
            }
        }
        return -1;
    }

    // Turns a "from-to" stop range into an ascending "seq-seq" range for the given direction.
    private String getSequenceRange(String routeId, String stopRange, int goBack) {
        // Looks up each end's seqNo in cache[routeId] by "name_goBack". The lookup first uses the
        // exact key, then findValueByName (which ignores parenthesised parts of the cached names),
        // then the same name with a fixed variant spelling replaced. Returns an empty string for a
        // fixed "none" marker, an unknown route, or an end that is not found. A single name gives
        // a range to itself, so "A" at seq 4 gives "4-4".
        stopRange = stopRange.replace("--", "-");
        if (stopRange.equals("無")) {
            return "";
        }
        // The full-width dash is tried first. Only when it gives fewer than two parts is the ASCII
        // dash tried, so "A-B" gives ["A", "B"]; with three parts, only the first two are used.
        String[] parts = stopRange.split("－");
        if (parts.length < 2) {
            parts = stopRange.split("-");
            if (parts.length < 1) {
                return "";
            }
        }
        if (parts.length == 1) {
            parts = new String[]{stopRange, stopRange};
        }
        HashMap cache3 = (HashMap) cache.get(routeId);
        if (cache3 == null) {
            return "";
        }
        String val1 = (String) cache3.get(parts[0].trim() + "_" + goBack);
        if (val1 == null) {
            val1 = findValueByName(cache3, parts[0].trim() + "_" + goBack);
            if (val1 == null) {
                val1 = findValueByName(cache3, parts[0].trim().replace("臺大", "台大") + "_" + goBack);
                if (val1 == null) {
                    return "";
                }
            }
        }
        String val2 = (String) cache3.get(parts[1].trim() + "_" + goBack);
        if ((val2 == null)) {
            val2 = findValueByName(cache3, parts[1].trim() + "_" + goBack);
            if (val2 == null) {
                val2 = findValueByName(cache3, parts[1].trim().replace("臺大", "台大") + "_" + goBack);
                if (val2 == null) {
                    return "";
                }
            }
        }
        int i1 = Integer.parseInt(val1);
        int i2 = Integer.parseInt(val2);
        // The range is returned in ascending order, so "B-A" with seqs 9 and 4 gives "4-9".
        if (i1 > i2) {
            return i2 + "-" + i1;
        }
        return i1 + "-" + i2;
    }

    private static String checkStatusGood(JSONObject subRoutes0Obj) {
        try {
            if (subRoutes0Obj != null && subRoutes0Obj.has(statusGood)) {
                // the comparison result is ignored: any readable status counts as good
                subRoutes0Obj.getString(statusGood).equals("auhs;amas");
                return "Good";
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Loads a fixed database folder and prints every inbound stop whose stop id and location id
     * pair also occurs outbound on the same route. The stop that is both the last outbound stop
     * and the first inbound stop is skipped.
     */
    public static void reportSameStopIds() {
        String dbPath = "citydb2/bustaichungdb";
        ReadBusInfoDB.initialize(dbPath, "Zh_tw");
        for (String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
            ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
            HashSet<String> stopIds = new HashSet<String>();
            int minSeq0 = 0;
            int minSeq1 = 99999;
            String endStopId0 = null;
            String endStopId1 = null;
            for (StopInfo stopInfo : stopInfoList) {
                if (stopInfo.goBack.equals("0")) {
                    stopIds.add(stopInfo.stopId.split("_")[0] + "_" + stopInfo.stopLocationId);
                }
                // Despite its name, minSeq0 keeps the largest outbound sequenceNo, so endStopId0
                // ends as the last outbound stop.
                if (stopInfo.goBack.equals("0") && stopInfo.sequenceNo > minSeq0) {
                    minSeq0 = stopInfo.sequenceNo;
                    endStopId0 = stopInfo.stopId.split("_")[0];
                }

                if (stopInfo.goBack.equals("1") && stopInfo.sequenceNo < minSeq1) {
                    minSeq1 = stopInfo.sequenceNo;
                    endStopId1 = stopInfo.stopId.split("_")[0];
                }
            }
            for (StopInfo stopInfo : stopInfoList) {
                if (stopInfo.goBack.equals("0")) {
                    continue;
                }
                String location = stopInfo.stopId.split("_")[0];
                String lid = stopInfo.stopLocationId;
                if (location.equals(endStopId1) && location.equals(endStopId0)) {
                    continue;
                }
                if (stopIds.contains(location + "_" + lid)) {
                    RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
                    System.out.println("SameStopId: " + routeId + " " + ri.name
                            + " " + stopInfo.sequenceNo + " " + stopInfo.stopId + " " + stopInfo.name());
                }
            }

        }
    }

    /**
     * Returns the first run of digits anywhere in stopName, or stopName itself when it has no
     * digits. For example, "R12a" gives "12" and "Main" gives "Main".
     */
    public static String extractLeadingNumber(String stopName) {
        Pattern pattern = Pattern.compile("(\\d+).*?");

        Matcher matcher = pattern.matcher(stopName);
        return (matcher.find()) ? matcher.group(1) : stopName;
    }

    /**
     * Maps "prefix+RouteID&StopID" to StationID for every stop under every station in the station
     * JSON. These keys carry no direction. Any read or parse error silently returns what was
     * gathered so far.
     */
    public static HashMap loadStationIdMap(String routeIdPrefix, String stationFn) {
        HashMap outputMap = new HashMap();
        try {
            String stationData = FileUtil.read(stationFn, "UTF-8");
            JSONArray stations = new JSONArray(stationData);
            for (int i = 0; i < stations.length(); i++) {
                JSONObject station = stations.getJSONObject(i);
                String stationId = station.getString("StationID");
                JSONArray stopList = station.getJSONArray("Stops");
                for (int j = 0; j < stopList.length(); j++) {
                    JSONObject stop = stopList.getJSONObject(j);
                    String stopId = stop.getString("StopID");
                    String routeId = stop.getString("RouteID");
                    outputMap.put(routeIdPrefix + "" + routeId + "&" + stopId, stationId);
                }
            }

        } catch (Exception ex) {
        }
        return outputMap;
    }

    /**
     * Rekeys the records by "name@lat@lon", with the value "locationId@stopName@bearing" and "_"
     * for an empty bearing. Records with the same key collapse, and the one iterated last wins, in
     * HashMap order.
     */
    private HashMap buildReverseStopMap(HashMap stopMap) {
        HashMap newMap = new HashMap();
        Iterator keys = stopMap.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            StopRecord stopRecord = (StopRecord) stopMap.get(key);
            String newKey = stopRecord.name + "@" + stopRecord.latitude + "@" + stopRecord.longitude;
            String val1 = stopRecord.bearing;
            if (val1 == null || val1.isEmpty()) {
                val1 = "_";
            }
            newMap.put(newKey, key + "@" + stopRecord.stopName + "@" + val1);
        }
        return newMap;
    }

    /**
     * Makes a TLS context with default key managers the default factory for every later
     * HttpsURLConnection in the process.
     */
    private static void installSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // null trust managers: the platform's default certificate checks apply
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the line counts of the route, stoplocation and stop files as
     * "routes-stoplocations-stops", for example "120-900-3400", to routecount.txt, and writes
     * routeTag to routetag.
     */
    public static void writeRouteCounts(String outDir, String routeTag) {
        try {
            String[] routes = FileUtil.readLine(outDir + "/route");
            String[] stopLocations = FileUtil.readLine(outDir + "/stoplocation");
            String[] stops = FileUtil.readLine(outDir + "/stop");
            String str = routes.length + "-" + stopLocations.length + "-" + stops.length;
            FileUtil.writeFile(outDir + "/routecount.txt", str);
            FileUtil.writeFile(outDir + "/routetag", routeTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only passes the city name on to addAliasPairs.
     */
    public static void resetData(String city) {
        addAliasPairs(city);
    }

    /**
     * Computes a degree bearing for each stop location from route shapes. Each stop is snapped
     * with findNearestSegment (limit 20) to its route direction's shape, and the bearing of that
     * segment is kept; the first value computed for a location is kept. The stoplocation file is
     * then rewritten, and the degrees are added only where they fall in the sector of the stored
     * compass label.
     */
    public static void processStopBearings(String city, String dbPath) {
        System.out.println("Processing stopbearingdegree: " + city);
        // The readers are cleared before initialize so that data loaded from an earlier folder is
        // not mixed in.
        ReadBusInfoDB.clear();
        ReadStopInfo.clear();
        ReadBusInfoDB.initialize(dbPath, "Zh_tw");
        HashMap routeShapeMap = loadStopPolylines(city);

        HashMap idbearing = new HashMap();


        for (String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
            ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
            HashSet<String> goBacks = new HashSet<String>();
            for (StopInfo stopInfo : stopInfos) {
                goBacks.add(stopInfo.goBack);
            }
            for (String goBack : goBacks) {
                // Shapes are keyed "routeId@goBack", as loadStopPolylines builds them. Directions
                // without a shape are skipped.
                ArrayList<LatLng> latlngs = (ArrayList<LatLng>) routeShapeMap.get(routeId + "@" + goBack);
                if (latlngs == null) continue;
                for (StopInfo stopInfo : stopInfos) {
                    if (!stopInfo.goBack.equals(goBack)) continue;
                    if (idbearing.get(stopInfo.stopLocationId) != null) continue;
                    int latlngIdx = GeoUtil.findNearestSegment(new LatLng(stopInfo.lat(), stopInfo.log()),
                            latlngs, false, 20);
                    if (latlngIdx >= 0) {
                        LatLng p1 = latlngs.get(latlngIdx);
                        // The segment runs from latlngIdx to latlngIdx + 1, so the returned index
                        // must be a segment start, not the last point.
                        LatLng p2 = latlngs.get(latlngIdx + 1);
                        double bearing = calculateBearing(p1, p2);
                        // The bearing is truncated to whole degrees, so 271.8 becomes 271.
                        idbearing.put(stopInfo.stopLocationId, (int) bearing);
                    }
                }

            }

        }

        //write it out
        String stopFn = dbPath + "/stoplocation";
        String[] stopLocations = FileUtil.readLine(stopFn);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stopLocations.length; i++) {
            // Column 5 is expected as "english@compassLabel". Rows with at least two parts get
            // "@degrees" only when the label agrees, for example "Main St@E@92", and any third
            // part already there is replaced.
            String[] sa = stopLocations[i].split(",");
            String[] sa2 = sa[4].split("@");
            if (sa2.length >= 2) {
                Integer bearing = (Integer) idbearing.get(sa[0]);
                if (bearing != null) {
                    if (isInDirectionRange(sa2[1], bearing)) {
                        sa[4] = sa2[0] + "@" + sa2[1] + "@" + bearing;
                    }
                }
            }
            for (int j = 0; j < sa.length; j++) {
                if (j > 0) {
                    sb.append(",");
                }
                sb.append(sa[j]);
            }
            sb.append("\n");
        }
        FileUtil.writeFile(stopFn, sb.toString());
    }


    /**
     * Downloads with three tries through downloadWithRetry.
     */
    boolean downloadFile(String fileUrl, String savePath) {
        return downloadWithRetry(fileUrl, savePath, 3);
    }

    /**
     * Collects every route id of the route JSON using the same keying as the other passes: the
     * RouteID, or, for codes with a cut, each SubRouteID cut to 5 or 6 characters.
     * buildStationResult keeps only the stops of routes in this set.
     */
    private HashSet readRouteIdsFromJson(String type, String routeJsonFn) {
        HashSet<String> routeIds = new HashSet<>();

        try {
            File file = new File(routeJsonFn);
            FileInputStream fis = new FileInputStream(file);
            ArrayList<String> lines = new ArrayList<String>();
            InputStreamReader is = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(is);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(byteOrderMark)) {
                    line = line.substring(1);
                }
                sb.append(line);
            }
            br.close();
            is.close();
            fis.close();
            JSONArray flights = new JSONArray(sb.toString());
            for (int i = 0; i < flights.length(); i++) {
                JSONObject flight = flights.getJSONObject(i);
                String routeId = flight.getString("RouteID");
                int cut = classifyRouteType(type);
                if (cut != -1) {
                    JSONArray subRoutes = flight.getJSONArray("SubRoutes");
                    for (int j = 0; j < subRoutes.length(); j++) {
                        JSONObject obj = subRoutes.getJSONObject(j);
                        String subrouteId = obj.getString("SubRouteID");
                        if (subrouteId.length() > cut) {
                            subrouteId = subrouteId.substring(0, cut);
                        }
                        routeIds.add(subrouteId);
                    }
                } else {
                    routeIds.add(routeId);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return routeIds;
    }

    /**
     * Parses the shape text from GtfsLoader. Records are separated by "@@@^" and fields by "^^^":
     * route id, direction and an encoded polyline. The decoded points are densified with step 10
     * and stored under "routeId@direction". Records with fewer than three fields, or that fail to
     * decode, are skipped.
     */
    public static HashMap loadStopPolylines(String city) {
        HashMap hash = new HashMap();
        String stop2Shape = GtfsLoader.getRouteShapeByCity(city);
        String[] sa = stop2Shape.split("@@@\\^");
        for (int i = 0; i < sa.length; i++) {
            String[] sa2 = sa[i].split("\\^\\^\\^");
            if (sa2.length < 3) {
                continue;
            }
            try {
                List<LatLng> latlngs = GeoUtil.densifyPoints(GeoUtil.decodePoints(sa2[2]), 10);
                ArrayList<LatLng> list = new ArrayList<LatLng>();
                list.addAll(latlngs);
                hash.put(sa2[0] + "@" + sa2[1], list);
            } catch (Exception ex) {
            }
        }
        return hash;
    }

    /**
     * Returns the ids of routes whose DepartureStopNameZh and DestinationStopNameZh are both
     * missing or empty, provided the route has a RouteName or a first SubRouteName. Ids are cut as
     * in readRouteIdsFromJson. buildCityData excludes these routes from both the stop file and the
     * route file.
     */
    private HashSet collectRoutesWithoutStops(String type, String routeJsonFn) {
        HashSet<String> routeIds = new HashSet<>();

        try {
            File file = new File(routeJsonFn);
            FileInputStream fis = new FileInputStream(file);
            ArrayList<String> lines = new ArrayList<String>();
            InputStreamReader is = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(is);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(byteOrderMark)) {
                    line = line.substring(1);
                }
                sb.append(line);
            }
            br.close();
            is.close();
            fis.close();
            JSONArray flights = new JSONArray(sb.toString());
            for (int i = 0; i < flights.length(); i++) {
                JSONObject flight = flights.getJSONObject(i);
                String routeId = flight.getString("RouteID");
                String fromStop = "";
                try {
                    fromStop = flight.get("DepartureStopNameZh").toString();
                } catch (Exception ex) {
                }
                String toStop = "";
                try {
                    toStop = flight.get("DestinationStopNameZh").toString();
                } catch (Exception ex) {
                }
                String fromStop2 = "";
                try {
                    fromStop2 = flight.get("DepartureStopNameEn").toString();
                } catch (Exception ex) {
                }
                String toStop2 = "";
                try {
                    toStop2 = flight.get("DestinationStopNameEn").toString();
                } catch (Exception ex) {
                }
                if (fromStop2 == null || fromStop2.isEmpty()) {
                }
                if (toStop2 == null || toStop2.isEmpty()) {
                }

                JSONObject routNameObj0 = null;
                try {
                    routNameObj0 = flight.getJSONObject("RouteName");
                } catch (Exception ex) {
                }
                if (routNameObj0 == null) {
                    // fall back to the first sub-route's name
                    try {
                        JSONArray subRoutes0 = flight.getJSONArray("SubRoutes");
                        JSONObject subRoutes0Obj = subRoutes0.getJSONObject(0);
                        routNameObj0 = subRoutes0Obj.getJSONObject("SubRouteName");
                    } catch (Exception ex) {
                    }
                }

                if (routNameObj0 != null) {
                    String routeName = "";
                    try {
                        routeName = routNameObj0.getString("Zh_tw");
                    } catch (Exception ex) {
                    }
                    String departureStop = "";
                    try {
                        departureStop = routNameObj0.getString("En");
                    } catch (Exception ex) {
                    }
                    if (departureStop == null || departureStop.isEmpty()) {
                    }
                    if (toStop.isEmpty() && fromStop.isEmpty()
                            ) {
                        System.out.println("Empty from-to : " + routeName);
                        int cut = classifyRouteType(type);
                        if (cut != -1) {
                            JSONArray subRoutes = flight.getJSONArray("SubRoutes");
                            for (int j = 0; j < subRoutes.length(); j++) {
                                JSONObject obj = subRoutes.getJSONObject(j);
                                String subrouteId = obj.getString("SubRouteID");
                                if (subrouteId.length() > cut) {
                                    subrouteId = subrouteId.substring(0, cut);
                                }
                                routeIds.add(subrouteId);
                            }
                        } else {
                            routeIds.add(routeId);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return routeIds;
    }


    // The table holds groups of three entries; the entry after a match is its expansion.
    private String expandAbbreviation(String name) {
        // i += 2 together with the loop's i++ steps by three, so only entries 0, 3, 6 and so on
        // are compared. For example, "005" at index 9 returns "005 " followed by entry 10.
        for (int i = 0; i < routeColorTable.length; i++) {
            if (name.equals(routeColorTable[i])) {
                return name + " " + routeColorTable[i + 1];
            }
            i += 2;
        }
        return name;
    }

    public boolean secondaryFlag = false;

    /**
     * Rewrites a route's description so that each segment is separated by "、" and carries its
     * direction, then resolves each segment to a stop sequence range joined by ":".
     */
    private String normalizeRoute(String routeId, String originalRoute) {
        // The fixed replacements rewrite specific descriptions into the "(label)from-to、..." form.
        // They run in order, so a later replacement can match text that an earlier one produced.
        String result = originalRoute
                .replace(";", "、")
                .replace("~", "-")
                .replace("(往)捷運公館-文山二分局(返)景美國中-捷運公館站", "(往)捷運公館-文山二分局、(返)景美國中-捷運公館站")
                .replace("(去)成功國宅-公館 (返)捷運公館站-成功國宅", "(去)成功國宅-公館、(返)捷運公館站-成功國宅")
                .replace("往程(圓環(重慶)-小南門) 返程(小南門-圓環(鈕釦街))", "(往)圓環(重慶)-小南門、(返)小南門-圓環(鈕釦街)")
                .replace("(往)涼州重慶路口-捷運中山站(志仁高中)(返)捷運中山站(志仁高中)－民權大龍街口", "(往)涼州重慶路口-捷運中山站(志仁高中)、(返)捷運中山站(志仁高中)－民權大龍街口")
                .replace("往程(臺大-幸安國小)  返程(信義新生路口-臺大)", "(往程)臺大-幸安國小、(返程)信義新生路口-臺大")
                .replace("(去程)新北大道中興路口－捷運民權西路站  (返程)捷運民權西路站－新北大道化成路口", "(去程)新北大道中興路口－捷運民權西路站、(返程)民權大龍街口－新北大道化成路口")
                .replace("(往)西門國小(臺大醫院北護分院)-東吳大學城中(返)衡陽路-西門國小", "(往)西門國小(臺大醫院北護分院)-東吳大學城中、(返)衡陽路-西門國小")
                .replace("(去程)信義行政中心(信義)─捷運市政府站；(返程)捷運市政府站─信義行政中心(松仁)", "(去程)信義行政中心(信義)─捷運市政府站、(返程)捷運市政府站─信義行政中心(松仁)")
                .replace("(往程)景美國小(景文)-捷運公館站  (返程)捷運公館站-武功國小(興隆)", "(往程)景美國小(景文)-捷運公館站、(返程)捷運公館站-武功國小(興隆)")
                .replace("(往)埔墘-捷運龍山寺站 (返)龍山寺(西園)-埔墘", "(往)埔墘-捷運龍山寺站、(返)龍山寺(西園)-埔墘")
                .replace("(往)三興國小(臨江街觀光夜市)－公館(返)捷運公館站-三興國小(臨江街觀光夜市)", "(往)三興國小(臨江街觀光夜市)－公館、(返)捷運公館站-三興國小(臨江街觀光夜市)")
                .replace("(往)新北大道中興路口－捷運民權西路站  (返)民權大龍街口－新北大道化成路口", "(往)新北大道中興路口－捷運民權西路站、(返)民權大龍街口－新北大道化成路口")
                .replace("(往)環南市場-捷運臺大醫院站 (返)捷運西門站-環南市場", "(往)環南市場-捷運臺大醫院站、(返)捷運西門站-環南市場")
                .replace("捷運善導寺－小南門", "(往)捷運善導寺站－小南門、(返)捷運西門站－捷運善導寺站")
                .replace("士林簡易庭一福林國小", "士林簡易庭－福林國小")
                .replace("(往)成淵高中-捷運忠孝新生、(返)捷運忠孝新生-民權大龍街口", "(往)成淵高中-捷運忠孝新生站、(返)捷運忠孝新生站-民權大龍街口")
                .replace("往程:天良電視台、返程:富信飯店", "(往程)天良電視台、(返程)富信飯店")
                .replace("(往)武功國小(興隆)-捷運公館站(返)捷運公館站-景美國中", "(往)武功國小(興隆)-捷運公館站、(返)捷運公館站-景美國中")
                .replace("(往)社子國小二→涼州重慶路口、(返)涼州重慶路口─洲美橋", "(往)社子國小二-涼州重慶路口、(返)涼州重慶路口─洲美橋")
                .replace("變電所－舊庄一站", "變電所－舊莊一站")
                .replace("信義行政中心(信義)─捷運市政府站", "信義行政中心(信義)-捷運市政府站")
                .replace("萬大國小-連城景平路口", "萬大國小-連城景平路")
                .replace("蘆洲總站－徐匯中學、重陽橋－士林國中", "(往)蘆洲總站－徐匯中學、(往)重陽橋－士林國中、(返)蘆洲總站－捷運徐匯中學站、(返)重陽橋－士林國中")
                .replace("(往)捷運公館-文山二分局、(返)景美國中-捷運公館站", "(往)捷運公館站-文山二分局、(返)景美國中-捷運公館站")
                .replace("(往)圓環(重慶)-小南門、(返)小南門-圓環(鈕釦街)", "(往)圓環(重慶)-小南門、(返)聯合醫院和平院區-圓環(鈕釦街)")
                .replace("西門國小(臺大醫院北護分院)－捷運台大醫院站", "(去)西門國小(臺大醫院北護分院)－捷運台大醫院站、(返)西門國小－捷運台大醫院站")
                .replace("士林監理站-明倫高中、就業服務處-士林監理站", "(往)士林監理站-明倫高中、(返)就業服務處-士林監理站")
                .replace("武功國小(興隆)－捷運古亭站(和平)", "(返)武功國小(興隆)－捷運古亭站(和平)、(往)武功國小(興隆)－捷運台電大樓站")
                .replace("捷運丹鳳站-捷運頭前庄站、臺北橋-南京林森路口、捷運公館站-武功國小", "捷運丹鳳站-捷運頭前庄站、臺北橋-南京林森路口、捷運公館站-武功國小(興隆)")
                .replace("武功國小(興隆)－捷運古亭站(和平)", "(返)武功國小(興隆)－捷運古亭站(和平)、(去)武功國小(興隆)－羅斯福金門街口")
                .replace("士林監理站-明倫高中、就業服務處-士林監理站", "(去)士林監理站-明倫高中、(返)就業服務處-士林監理站")
                .replace("(往)大直國小站－福林國小站、(返)捷運士林站－捷運大直站", "(往)大直國小－福林國小、(返)捷運士林站－捷運大直站")
                .replace("美麗華－捷運劍潭站(中山)", "(去)美麗華－劍潭、(返)美麗華－捷運劍潭站(中山)")
                .replace("去程：捷運竹圍站-大度立德路口、士林監理站-明倫高中；返程：就業服務處-士林監理站、大度立德路口-捷運竹圍站",
                        "(去程)捷運竹圍站-大度立德路口、(去程)士林監理站-明倫高中、(返程)就業服務處-士林監理站、(返程)大度立德路口-捷運竹圍站")
                .replace("洲美橋-涼州重慶路口", "(返程)洲美橋-涼州重慶路口、(去程)洲美橋-涼州重慶路口")
                .replace("(往)西門國小(臺大醫院北護分院)-東吳大學城中、(返)衡陽路-西門國小", "(往)西門國小(臺大醫院北護分院)-東吳大學城中校區、(返)衡陽路-西門國小")
                .replace("(去程)信義行政中心(信義)-捷運市政府站、(返程)捷運市政府站─信義行政中心(松仁)", "(去程)信義行政中心(信義)-捷運市政府站、(返程)捷運市政府站-信義行政中心(松仁)");

        // Second pass: clean up results produced by overlapping replacements above
        result = (result.equals("民權松江路口-銘傳大學")
                ? "(去程)民權松江路口-銘傳大學、(返程)捷運行天宮站-銘傳大學"
                : result)
                .replace("捷運丹鳳站-捷運頭前庄站、西門國小(臺大醫院北護校區)-東吳大學城中校區、捷運六張犁站-軍功新村",
                        "捷運丹鳳站-捷運頭前庄站、(去)西門國小(臺大醫院北護分院)-東吳大學城中校區、捷運六張犁站(和平)-軍功新村、(返)西門國小-東吳大學城中校區")
                .replace("捷運丹鳳站-捷運頭前庄站、臺北橋-南京林森路口、捷運公館站-武功國小(興隆)", "捷運丹鳳站-捷運頭前庄站、捷運台北橋站-南京林森路口、捷運公館站-武功國小(興隆)")
                .replace("(返)(返)武功國小(興隆)－捷運古亭站(和平)、(去)武功國小(興隆)－羅斯福金門街口、(往)武功國小(興隆)－捷運台電大樓站",
                        "(返)武功國小(興隆)－捷運古亭站(和平)、(去)武功國小(興隆)-羅斯福金門街口")
                .replace("(往)社子國小二-涼州重慶路口、(返)涼州重慶路口─洲美橋", "(往)社子國小二-涼州重慶路口、(返)涼州重慶路口-洲美橋")
                .replace("(返程)洲美橋-涼州重慶路口、(去程)洲美橋-涼州重慶路口", "(返程)洲美橋-涼州重慶路口、(去程)社子國小二-涼州重慶路口")
                .replace("(往)(去程)民權松江路口-銘傳大學、(返程)捷運行天宮站-銘傳大學、(返)銘傳大學-捷運行天宮站", "(往)民權松江路口-銘傳大學、(返)銘傳大學-捷運行天宮站");

        // For tpe810 the rewritten two-way text is turned back into the plain range.
        if (routeId.equals("tpe810") && result.equals("(去程)民權松江路口-銘傳大學、(返程)捷運行天宮站-銘傳大學")) {
            result = "民權松江路口-銘傳大學";
        }
        if (result.equals("滬江中學-捷運公館")) {
            result = "滬江中學-捷運公館站";
        }

        if (result.isEmpty()) {
            return "";
        }

        // Segments are split on the ideographic comma "、".
        String[] parts = result.split("、");

        if (parts.length == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        int expectedCount = 0;
        int foundCount = 0;
        // (去)/(往) segments are direction 0, (返)/(往天母) direction 1, unlabelled ones are tried in both
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // && binds tighter than ||, so this reads: starts with "(去", or starts with "(往" but
            // not "(往天母)". The leading parenthesised label is then removed, so "(往程)A-B" is
            // resolved as "A-B" in direction 0.
            if (part.startsWith("(去") || part.startsWith("(往") && !part.startsWith("(往天母)")) {
                part = part.replaceAll("^\\(.*?\\)", "");
                String value = getSequenceRange(routeId, part, 0);
                if (!value.isEmpty()) {
                    if (!builder.toString().isEmpty()) {
                        builder.append(":");
                    }
                    builder.append("0_" + value);
                    foundCount++;
                }
                expectedCount++;
            } else if (part.startsWith("(返")
                    || part.startsWith("(往天母)")
            ) {
                part = part.replaceAll("^\\(.*?\\)", "");
                String value = getSequenceRange(routeId, part, 1);
                if (!value.isEmpty()) {
                    if (!builder.toString().isEmpty()) {
                        builder.append(":");
                    }
                    builder.append("1_" + value);
                    foundCount++;
                }
                expectedCount++;
            } else {
                // An unlabelled segment is tried in both directions and each hit is added. For
                // example, "A-B" found at 2-7 outbound and 3-8 inbound gives "0_2-7:1_3-8".
                String value = getSequenceRange(routeId, part, 0);
                if (!value.isEmpty()) {
                    if (!builder.toString().isEmpty()) {
                        builder.append(":");
                    }
                    builder.append("0_" + value);
                    foundCount++;
                }
                expectedCount++;
                value = getSequenceRange(routeId, part, 1);
                if (!value.isEmpty()) {
                    if (!builder.toString().isEmpty()) {
                        builder.append(":");
                    }
                    builder.append("1_" + value);
                    foundCount++;
                }
                expectedCount++;
            }
        }
        // expectedCount counts the lookups tried and foundCount the successful ones. Unlabelled
        // segments count twice, so a match in one direction only is reported under debugLog.
        if (debugLog && (builder.toString().isEmpty() || expectedCount != foundCount)) {
            System.out.println("****************************NOT FOUND or not Matched: " + routeId);
            System.out.println(builder.toString());
            System.out.println("**** " + result);
        }
        return builder.toString();
    }

	private String commaToSpace(String str) {
		return str.replace(",", " ");
	}

	/**
	 * Turns the operator JSON into lines of the form
	 * "nextStr+OperatorID|nameZh^nameEn^mail^phone^url^$", joined by newlines. One name fills in
	 * for the other when it is missing, operators with no name at all are dropped, and any failure
	 * returns an empty string.
	 */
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

				// A missing OperatorID throws here, which ends the whole read with an empty
				// result.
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

	/**
	 * Returns the text between each pair of double quotes, left to right, with no escape handling.
	 * For example, the text x "b" y "d" gives b and d.
	 */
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
			// Steps through the odd-indexed entries of lookupTable, builds a prefix from
			// characters 0, 2, 4 and so on of each, and stops at the first prefix that name starts
			// with. Any exception is swallowed.
			for (int i = 1; i < lookupTable.length; i += 2) {
				StringBuilder builder = new StringBuilder();

				// Every second character of the entry forms its prefix
				for (int j = 0; j < lookupTable[i].length(); j += 2) 
					builder.append(lookupTable[i].charAt(j));

				// Entries whose prefix does not start name are passed over.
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

	/**
	 * Reads the station JSON into StationID → Bearing, leaving out stations whose Bearing is
	 * missing or empty. loadStopBearings falls back to this map for stops without their own
	 * bearing.
	 */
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

	/**
	 * Puts the https scheme in front and turns the tokens "xx*", "aa+" and "bb-" into "." and
	 * "yy*" and "zz*" into "/", replacing in that order.
	 */
	private static String decodeUrl(String encodedUrl) {
		String url = "https" + "://" + encodedUrl;
		return url.replace("xx*", ".").replace("yy*", "/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
	}
	
	public String getText() {
		return outputPrefix;
	}
	
	/**
	 * Calls ReadBusInfoDB.setFlag with coor and returns coor's decimal text; for example, 42 gives
	 * "42".
	 */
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

	/**
	 * groupStrings holds "lat,lng,seq" groups joined by "@". Returns the "lat,lng" of the group
	 * whose seq is closest to theSequenceNo, and the first group on a tie. For example, seq 5
	 * against "1,2,3@4,5,7" gives "1,2", because both distances are 2.
	 */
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
	
	/**
	 * Reloads the database in the folder outputStationMapFile. It first prints stop keys that
	 * repeat within a route when direction is ignored. It then builds
	 * "routeId&stopId&dir,stationId" lines per route in RouteIdComparator order; stopId is the
	 * part before "_" without its first three characters. Station ids come from the database's
	 * stopIdStationIdMap, or else from stopMap (the stationIDMap of buildStationResult), and
	 * conflicting ids are printed.
	 */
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
				
				// The database id wins over stopMap; a stop found in neither is left out.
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
	
	/**
	 * Writes "key,value" lines sorted with MapKeyComparator. Every line, the last included, ends
	 * in a newline.
	 */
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
	
	/**
	 * Scans the HTML after removing newlines. Each block from "panel panel-default" to the next
	 * "</section>" is one category, named by its heading link text. For the four fixed headings of
	 * interest, every list-item link text (with image tags removed) maps to that heading; a later
	 * section overwrites an earlier one for the same route name. An error ends the scan with what
	 * was found.
	 */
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
				
				// The next search starts five characters into the closing tag, which is past the
				// current panel start, so the loop always moves forward.
				index = end + 5;
			}
		} catch (Exception e) {
			
		}
		
		return routeTypes;
	}
	
	/**
	 * Parses a CSV, skipping its first line, whose rows have exactly eight fields: route, route
	 * name, direction, sequence, Chinese name, English name, longitude, latitude. Each row goes
	 * under "col0_dir_col4" as "lat,lng,col3". The direction is 0 for a fixed outbound marker in
	 * column 2 and 1 for anything else. Repeated keys stack their values with "@", newest first,
	 * giving the groups that findNearestStop reads.
	 */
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
				
				// Rounded to six decimals, for example 25.0478912 becomes 25.047891.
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
	
	/**
	 * Loads the database in bearingFilePath and maps "routeName_dir_stopName" to "lat,lng,seq"
	 * groups joined by "@". Inbound sequences are shifted to start at 1, so inbound 13..20 becomes
	 * 1..8. Same-named stops stack in one value for findNearestStop.
	 */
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
	

	/**
	 * Reads responseMD5 + "_stop" + isBackString + ".json"; url is only printed. Each stop's
	 * "lat,lng" goes under both "routeId_dir_stopName" and "routeId_dir_stopName_seq". When the
	 * name key already exists, the route direction is added to routeIdWithBacks, which later makes
	 * buildStationResult use the key with the sequence. Errors end the read silently.
	 */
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
				// GoBack in this file is 1-based: 1 gives "0" and 2 gives "1".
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

	/**
	 * For each v2 route direction that v3 also lists with more stops, appends the v3 stops whose
	 * StopID is missing from the v2 list. They go at the end, in v3 order. The v2 array, changed
	 * in place, is written to stop3Path. Errors are swallowed, and stop3Path is then not written.
	 */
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
				
				// For each "RouteID&Direction", stores the v3 index and stop count as
				// "index@count". A repeated key keeps the last entry.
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
					
					// Only shorter v2 lists are topped up; lists of equal or greater length stay
					// as they are.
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

	/**
	 * Rebuilds the stoplocation file only when some stop lacks a bearing. The stored locations
	 * become StopRecords, and each stop without a bearing gets one computed from its own position
	 * and the next stop, or the previous stop for the last one. getBearing4 is used when the
	 * stored labels contain no diagonal (NE, NW, SE, SW) label but at least one non-empty label;
	 * otherwise getBearing is used.
	 */
	public void writeStopLocation(String city, String dataFolder, boolean localData){
		ReadStopInfo.clear();
		ReadBusInfoDB.clear();
		ReadBusInfoDB.initialize(dataFolder, "En");
		
		HashMap stopLocationIdMap = ReadBusInfoDB.stopLocationIdMap;
		Set set = stopLocationIdMap.keySet();
		HashMap m = new HashMap();
		ArrayList<String> specificBearings = new ArrayList(Arrays.asList(new String[] {"SW", "SE", "NW", "NE"}));
		boolean containsSpecificBearing = false;
		boolean containsNonSpecificBearing = false;
		for(Object key : set){
			StopLocation location = (StopLocation) stopLocationIdMap.get(key);
			// Location ids lose their first three characters so they match the
			// stopLocationId.substring(3) lookups below.
			String k = ((String) key).substring(3);
			m.put(k, new StopRecord(this, k, location.nameSrc, location.name, location.lat + "", location.lon + "", location.bearing));
			// Detect whether the existing bearings use diagonal directions
			if(specificBearings.contains(location.bearing)){
				containsSpecificBearing = true;
			}
			if(!location.bearing.isEmpty()){
				containsNonSpecificBearing = true;
			}
		}
		boolean addBearing = false;
		for(String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList){
			ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
			String[] dirs;
			// Routes that MRTRoute identifies are processed in direction 0 only.
			if(MRTRoute.isMRTRoute(routeId)){
				dirs = new String[]{ "0" };
			}else{
				dirs = new String[]{ "0", "1" };
			}
			for(String dir : dirs){
				ArrayList<StopInfo> cStops = new ArrayList();
				for(StopInfo st : stopInfos){
					if(!st.goBack.equals(dir)) continue;
					cStops.add(st);
				}
				for(int i = 0; i < cStops.size(); i++){
					StopInfo st = cStops.get(i);
					// A direction with a single stop has no neighbour, so its stop keeps an empty
					// bearing.
					if(st.bearing().isEmpty() && cStops.size() > 1){
						String newBearing;
						if(i == cStops.size() - 1){
							// use gps from prev station
							StopInfo st1 = cStops.get(i - 1);
							StopInfo st2 = cStops.get(i);
							if(containsSpecificBearing == false && containsNonSpecificBearing == true)
								newBearing = GPSDistance.getBearing4(st1.lat().doubleValue(), st1.log().doubleValue(), st2.lat().doubleValue(), st2.log().doubleValue());
							else
								newBearing = GPSDistance.getBearing(st1.lat().doubleValue(), st1.log().doubleValue(), st2.lat().doubleValue(), st2.log().doubleValue());
						}else{
							// use gps from next station
							StopInfo st1 = cStops.get(i);
							StopInfo st2 = cStops.get(i + 1);
							if(containsSpecificBearing == false && containsNonSpecificBearing == true)
								newBearing = GPSDistance.getBearing4(st1.lat().doubleValue(), st1.log().doubleValue(), st2.lat().doubleValue(), st2.log().doubleValue());
							else
								newBearing = GPSDistance.getBearing(st1.lat().doubleValue(), st1.log().doubleValue(), st2.lat().doubleValue(), st2.log().doubleValue());
						}
						// Each bearing-less stop at a shared location overwrites that location's
						// bearing, so the last stop processed wins.
						StopRecord rec = (StopRecord) m.get(st.stopLocationId.substring(3));
						if(rec != null){
							rec.bearing = newBearing;
						}
						addBearing = true;
					}
				}
			}
		}
		// When no stop lacked a bearing, the existing file is left untouched.
		if(addBearing == true){
			JSONObject content = buildLocationResult(city, m);
			String result = buildCsvRows(city, content, "result", new ArrayList(Arrays.asList(new String[]{"id", "lon", "name", "lat", "english"})), localData);
			FileUtil.writeFile(dataFolder + "/" +"stoplocation", result);
		}
	}
	
	/**
	 * Reads code + "_opdroute.json", collects its distinct IDs, and calls loadStopFile once per
	 * batch of 150 with batch numbers from 0. For example, 320 ids give batches 0, 1 and 2 of 150,
	 * 150 and 20. loadStopFile reads the batch file named by the number and only prints the id
	 * list. Errors end the run silently.
	 */
	public void processOperatorRoutes(String code, HashMap routeIdMap, HashSet routeIdGroup){
		try{
			String content = FileUtil.read(code + "_opdroute.json", "UTF-8");
			JSONArray arr = new JSONArray(content);
			int start = 0;
			int index = 0;
			// This local set is separate from the static knownIds field of the same name.
			HashSet knownIds = new HashSet();
			for(int i = 0; i < arr.length(); i++){
				JSONObject obj = arr.getJSONObject(i);
				String id = obj.get("ID").toString();
				knownIds.add(id);
			}
			Iterator iter = knownIds.iterator();
			StringBuilder builder = new StringBuilder();
			// route ids are requested in batches of 150
	    	while(iter.hasNext()){
	    		String routeId = (String) iter.next();
    			if(!builder.toString().isEmpty()) builder.append(",");
    			builder.append(routeId);
    			index++;
    			if(index == 150){
    				loadStopFile(code, start, builder.toString(), routeIdMap, routeIdGroup);
    				start++;
    				index = 0;
    				builder = new StringBuilder();
    			}
	    	}
	    	if(!builder.toString().isEmpty()) loadStopFile(code, start, builder.toString(), routeIdMap, routeIdGroup);
		}catch(Exception ex){
		}
	}
	
	/**
	 * Writes one line per root.item with eight fields taken by fixed names, in the column order
	 * that loadStopCoordinates reads. Commas are removed from each value, and lines are joined
	 * with no trailing newline.
	 */
	public void exportRouteCsv(JSONObject root, String fileName){
		try{
			JSONArray arr = root.getJSONObject("root").getJSONArray("item");
			StringBuilder builder = new StringBuilder();
			for(int i = 0; i < arr.length(); i++){
				JSONObject obj = arr.getJSONObject(i);
				String[] csvFields = new String[]{ "路線", "路線名稱", "方向", "站序", "中文站點名稱", "英文站點名稱", "經度", "緯度" };
				String line = "";
				for(int j = 0; j < csvFields.length; j++){
					// A missing field throws here, which aborts the whole export with a printed
					// trace and no file written.
					String value = obj.get(csvFields[j]).toString();
					if(!line.isEmpty()){
						line += ",";
					}
					// to make simple
					value = value.replace(",", "");
					line += value;
				}
				if(!builder.toString().isEmpty()) builder.append("\n");
				builder.append(line);
			}
			FileUtil.writeFile(fileName, builder.toString());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Starts an AsyncRequestThread and waits for it, so the call blocks like a direct download.
	 * buildCityData passes a URL first and a target file second. Returns fallbackEnabled.
	 */
	public boolean runInThread(String zipName, String city){
		AsyncRequestThread thread = new AsyncRequestThread(this, zipName, city);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return fallbackEnabled;
	}
	/**
	 * For each route in RouteIdComparator order, builds "routeId&stopId&dir,stationId" lines from
	 * the database's stopIdStationIdMap. If any stop lacks an entry, the whole route is fetched
	 * through GtfsLoader.getStationIds, up to three tries with a 5 s sleep after each. Routes
	 * still empty are left out.
	 */
	public String buildStationIds(String city, String dataFolder){
		int counter = 0;
		StringBuilder builder = new StringBuilder();
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize(dataFolder, "Zh_tw");
		HashSet ids = ReadBusInfoDB.allRouteIdList;
		ArrayList al = new ArrayList();
		al.addAll(ids);
		Collections.sort(al, new RouteIdComparator(this));
		for(Object obj : al){
			String routeId = (String) obj;
			String stationIds = "";
			boolean success = true;
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			for(Object obj2 : stops){
				StopInfo stopInfo = (StopInfo) obj2;
				String stationKey = stopInfo.routeId + "&" + stopInfo.stopId.split("_")[0].substring(3) + "&" + (Integer.parseInt(stopInfo.goBack) + 1);
				String stationId = (String) ReadBusInfoDB.stopIdStationIdMap.get(stationKey);
				if(stationId != null){
					if(!stationIds.isEmpty()) stationIds += "\n";
					stationIds += stationKey + "," + stationId;
				}else{
					String name = ReadBusInfoDB.getStopLocationIdName(stopInfo.stopLocationId);
					RouteInfo ri = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
					System.out.println("StationId not exist: " + stationKey + "(" + ri.name + "," + name + ")");
					success = false;
					break;
				}
			}
			if(!success){
				System.out.println("getStationId for route: " + routeId);
				for(int a = 0; a < 3; a++){
					stationIds = GtfsLoader.getStationIds(routeId);
					try {
						System.out.println("Sleep 5 secs");
						Thread.sleep(5000l);
					} catch (Exception ex) {
					}
					
					if(!stationIds.isEmpty()) break;
				}
			}
			if(!stationIds.isEmpty()){
				if(!builder.toString().isEmpty()) builder.append("\n");
				builder.append(stationIds);
				if(counter % 50 == 0){
					System.out.println("Processing statioId " + counter);
				}
				
				counter++;
			}
		}
		return builder.toString();
	}
	
	/**
	 * Returns the stop coordinates that buildStationResult uses as actualStopLocation. Only tao
	 * and ksn load them, through processOperatorRoutes, which also adds to routeIds the route
	 * directions that repeat a stop name. Every other code, and any code while enabled is false,
	 * gets an empty map.
	 */
	public HashMap fetchRouteIdMap(String code, HashSet routeIds){
		HashMap result = new HashMap();
		if(enabled == false) return result;
		if(code.equals("tch")) return result;
		if(code.equals("tao") || code.equals("ksn")){
			processOperatorRoutes(code, result, routeIds);
		}
		
		return result;
	}
	
	/**
	 * buildCityData takes (dir, operator), so operatorCode is used as the output folder and city
	 * as the operator code. writeRouteCounts then gets dataFolder as its tag.
	 */
	public void processOperator(String operatorCode, String city, String dataFolder){
		buildCityData(operatorCode, city);
		if(!city.equals("tra")){
			writeRouteCounts(operatorCode, dataFolder);
		}
	}

	/**
	 * Downloads a list from a fixed endpoint and stores each id under "kee4" + RouteId, skipping
	 * null or blank ids. Then, for each database route with more than one direction, it looks up
	 * the first direction's id, downloads that id's details and stores its backId under the key
	 * for the second direction. ReadBusInfoDB must already be loaded; buildRouteIdMap does this
	 * before calling. An exception ends the method, keeping the entries added so far.
	 */
	public void loadKee4IdMap(HashMap m){
		long t = new Date().getTime();
		// The current time in milliseconds is appended as a request parameter, so each run uses a
		// new URL.
		String url = "ebusxx*klcbaaa+govxx*twyy*IMPzz*jspyy*rwd_apiyy*ajax_ParamInfo.jsp?paramType=GetPathList&TypeId=KL%2C70%2C10&Lang=cht&_=" + t;
		url = decodeUrl(url);
		try{
			downloadFile(url, "tmp/kee4idmap.json");
			String content = FileUtil.read("tmp/kee4idmap.json", "UTF-8");
			JSONArray arr = new JSONArray(content);
			for(int i = 0; i < arr.length(); i++){
				JSONObject obj = arr.getJSONObject(i);
				String id = obj.get("id").toString();
				String routeId = obj.get("RouteId").toString();
				if(routeId.equals("null") || routeId.trim().isEmpty()) continue;
				String routeIdKey = "kee4" + routeId;
				m.put(routeIdKey, id);
			}
			for(String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList){
				RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
				int dirCount = countRouteDirections(routeId);
				if(dirCount <= 1) continue;
				String en = ri.name;
				System.out.print(en + " " + routeId);
				// The key is the route id without its first three characters, followed by "1" for
				// the first direction. For example, database id "abc123" looks up "kee41231" and
				// stores the back id under "kee41232".
				String id = (String) m.get("kee4" + routeId.substring(3) + "1");
				if(id == null){
					System.err.println("--> not found");
					continue;
				}else System.out.println("--> " + id);
				url = "ebusxx*klcbaaa+govxx*twyy*IMPzz*jspyy*rwd_apiyy*ajax_ParamInfo.jsp?paramType=GetPathInfo&RouteId=" + id + "&Lang=cht&_=" + t;
				url = decodeUrl(url);
				String fn = "tmp/kee4idmap" + id + ".json";
				downloadFile(url, fn);
				content = FileUtil.read(fn, "UTF-8");
				JSONObject obj = new JSONObject(content);
				id = obj.get("backId").toString();
				String key = "kee4" + routeId.substring(3) + "2";
				m.put(key, id);
				System.out.println("Add backId: " + key + "-> " + id);
			}
			System.out.println("All Kee4 routes: " + m.size());
		}catch(Exception ex){
			
		}
	}

	/**
	 * Maps each of the eight compass labels to its opposite. Any other text comes back unchanged.
	 */
	public String oppositeDirection(String dir){
		if(dir.equals("S")) return "N";
		else if(dir.equals("N")) return "S";
		else if(dir.equals("E")) return "W";
		else if(dir.equals("W")) return "E";
		else if(dir.equals("NE")) return "SW";
		else if(dir.equals("NW")) return "SE";
		else if(dir.equals("SE")) return "NW";
		else if(dir.equals("SW")) return "NE";
		return dir;
	}

	private HashMap dataMap;
	
	/**
	 * Builds the data files of an operator into dir.
	 * 
	 * @param dir
	 * @param operator
	 */
	public void buildCityData(String dir, String operator) {
		// Reset so that a subroute file is built only from this operator's routes.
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

		// Operators with their own builders write their files and return early. The remaining
		// operators reach the generic feed path below.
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
			// An operator code with no city mapping produces no files.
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
					// The MRT builder returns its route objects in earlyTrainTimeResult, and they
					// are written as the route file.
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

				// Among the dedicated builders, only this one recomputes missing bearings with
				// writeStopLocation before the check.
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

					// Only this branch filters route rows, by the "valid" routeId array of
					// routeResult.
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

				bdl.exportEdinburghData(tempDir, stopLocationResult, stopResult, routeResult,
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
						// busy decides whether the id lists are downloaded again. writeIdMap runs
						// either way, using what is already in dir.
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

				bdp.buildAllJson(tempDir, stopLocationResult, stopResult, routeResult);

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
					// Rail rows use the fixed prefix "cta" for id columns instead of the operator
					// code.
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

				// tan also fetches the newer API's stop list and merges it into the older one, and
				// the merged file replaces sFile for all later steps.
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
				// A missing file, or one that does not start with "[" or starts with "[]",
				// triggers one more download from the StopOfRoute endpoint into the same file.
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

			// Routes with neither a departure nor a destination name are excluded from both the
			// stop file and the route file.
			HashSet<String> hsRouteId = collectRoutesWithoutStops(operator,
					sFile2);
			HashSet<String> hsRouteIdFromJson = readRouteIdsFromJson(operator, sFile2);
			// buildStationResult fills hmRoutes and hmRouteId2Type with each route's first stop
			// and last outbound stop names, and hmCodefromIDs with route/stop/direction →
			// StationID. hsStopsHasEdit receives the route directions that repeat a stop name.
			HashMap<String, String> hmRoutes = new HashMap<String, String>();
			HashMap<String, String> hmRouteId2Type = new HashMap<String, String>();
			HashMap<String, String> hmCodefromIDs = new HashMap<String, String>();
			HashSet<String> hsStopsHasEdit = new HashSet<String>();
			
			// Java evaluates the arguments left to right before the call, so fetchRouteIdMap fills
			// hsStopsHasEdit before buildStationResult reads it.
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

			// StationID is added to the selected fields so that loadStopBearings can fall back to
			// station bearings and build the station → stops map.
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

			// Station bearings are loaded first because loadStopBearings uses them for stops
			// without a Bearing.
			HashMap<String, String> hmStationBearing = loadBearingMap(sStationFile);
			HashMap<String, String> hmStopIdMap = new HashMap<String, String>();
			HashMap<String, String> hmStopBearing = loadStopBearings(sStopLocationFile,
					hmStopIdMap, hmStationBearing);

			HashMap<String, String> hmStopLocations = new HashMap<String, String>();

			// assignStopLocations must run before the stop file is written, because the
			// stopLocationId column is read from jsonStop.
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
			// Only ntp fills knownIds from the page. parseRouteFile runs after this and reads
			// knownIds to rename conflicting route names.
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
				// parseRouteFile ran after buildStationResult, so its swap check and sequence
				// ranges had the stop data they need.
				data = buildCsvRows(operator, jsonRoute, "result", keys, true);
				FileUtil.writeFile(dir + "/route", data);
			}

			if (operator.equals("ntp") || operator.equals("tpe")) {
				// a. file idmap
				{
					String old = tempDir + "/" + "oldRouteId.json";

					// Maps each prefixed route id to the id found in the page fetched above,
					// written as sorted "key,value" lines.
					String html = formatMapLines(mapRouteIdsFromHtml(operator, responseStr, old, jsonRoute));
					FileUtil.writeFile(dir + "/idmap", html);
				}

				// b. file discount
				{
					// Each line pairs a prefixed route id with the category heading it is listed
					// under in the same page.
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
					// The station → stop ids map filled by loadStopBearings, with the operator
					// code as its first line.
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
				// ksn and tan take station ids from the database just written plus hmCodefromIDs.
				// tao and tch take them from the database, falling back to a download for each
				// route.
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

			// Works on the files written above: missing bearings are filled in, then
			// processStopBearings adds degree values to the stoplocation file, and finally the
			// in-memory results are cross-checked.
			writeStopLocation(operator, dir, true);
			BusDataPreparer3.writeOperateWeekdays(dir);

			// stop bearing, station map
			processStopBearings(operator, dir);

			// double check
			checkStopLocationIds(jsonStop, stopLocationResult);

			// outputSuffix holds the lines that parseRouteFile collected; only ntp and tpe write
			// them.
			if (!outputSuffix.isEmpty() && (operator.equals("ntp") || operator.equals("tpe"))) {
				FileUtil.writeFile(dir + "/subroute", outputSuffix);
			}
			
			return;
		}
	}

    // 路灣公車的操作單位列表
    public String fetchOperators(String countyName, String outDir) {
        // Resolves the county name to a city code, downloads the operator list into
        // outDir/operator<county>.json, and returns the lines from readOperatorLines, each
        // prefixed with the county name. An unknown county gives an empty string.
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

    /**
     * Reads a stoplocation file (id, lon, name, lat, english@bearing) into two kinds of entries in
     * one map: Chinese name → English name, and id without its three-character prefix → bearing. A
     * row that fails to split ends the read with the entries already added.
     */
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

    /**
     * Counts the distinct goBack values among the route's stops, for example 2 for a two-way
     * route. ReadStopInfo must already hold the route.
     */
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

    /**
     * Maps each database route id to its RouteInfo.routeId without the first three characters. It
     * then prints that mapping next to the downloaded rno list, reports ids missing on either
     * side, and finally adds the kee4 entries from loadKee4IdMap. The downloaded names are only
     * printed, never stored. Any exception returns the entries gathered so far.
     */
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
                // Em dashes in downloaded names become "-".
                l = l.replace("\u2014", "-");
                routeNames.put(rno, n + "@" + l);
            }

            HashSet routeIds = ReadBusInfoDB.allRouteIdList;

            for (String id : (HashSet<String>) routeIds) {
                if (idMap.get(id) != null)
                    continue;
                RouteInfo ri = ReadBusInfoDB.getRouteInfo(id);
                // The reverse map lets the loop below report downloaded rno values that no
                // database route maps to.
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

    /**
     * Fetches the operator lines of every enabled city into tempDir, sorts the per-city blocks
     * with OperatorNameComparator, and writes them, joined by newlines, to outFile. Nothing is
     * written when every block is empty.
     */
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
