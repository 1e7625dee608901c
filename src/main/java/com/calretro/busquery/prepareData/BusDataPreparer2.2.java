package com.calretro.busquery.prepareData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataPreparer2 {

    public static final String byteOrderMark = "\ufeff";

    public static String[] excludedCodes = {"pen"};

    public static boolean useCache = true;

    // suffixes appended to ntp route names found in knownIds
    public static String jumpFrogName = "跳蛙";
    public static String enSuffix = "(JumpFrog)";
    public static HashSet knownIds = new HashSet();

    public boolean fallbackEnabled = false;

    // sub route ids collected by parseRouteFile(), one line per route
    public String outputSuffix = "";

    // parse the route file and return correct data
    private JSONObject parseRouteFile(String code, String fileName, HashMap zhRouteMap, HashMap enRouteMap, HashSet<String> excludedRouteIdSet) {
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
            HashSet<JSONObject> appendList = new HashSet<JSONObject>();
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

                    String zhRouteName = (String)zhRouteMap.get(id);
                    String enRouteName = (String)enRouteMap.get(id);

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

                    if (idArray.contains(id)) continue; // this is new entry
                    idArray.add(id);

                    // This is for adding english name
                    String nameEn;
                    if (zhNameObj == null) {
                        zhName = "";
                        nameEn = "";
                    } else {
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

                    String departNote = fareZoneNote(code + id, pathDesc);
                    JSONObject jobj = new JSONObject();
                    jobj.put("routeId", id);
                    if (code.equals("pen")) {
                        name = expandAbbreviation(name);
                        nameen = expandAbbreviation(nameen);
                    }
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

                    if ((code.equals("ntp") ) && knownIds.contains(name)) { // name conflict case
                        name = name + jumpFrogName;
                        nameen = nameen + enSuffix;
                    }

                    try {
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

                    jobj.put("english", nameen + operatorEn);
                    if (!departNoteOut.isEmpty()) {
                        jobj.put("departureen", departEnOut + "@@" + departNoteOut);
                    } else {
                        jobj.put("departureen", departEnOut);
                    }
                    jobj.put("destinationen", destEnOut);
                    jobj.put("schedule", "");

                    if (!subRouteEn.isEmpty()) {
                        if (!outputSuffix.isEmpty()) {
                            outputSuffix = outputSuffix + "\n";
                        }
                        outputSuffix = outputSuffix + code + id + " " + subRouteEn;
                    }
                    newArray.put(jobj);
                } else { // one entry per sub route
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

                        if (idSub.length() > idLength) {
                            idSub = idSub.substring(0,idLength);
                        }

                        // check duplicate before processing
                        if (excludedRouteIdSet.contains(idSub)) {
                            continue;
                        }

                        // drop a trailing 0 from five-character names
                        if (subZhName.length() == 5 && subZhName.substring(4).equals("0")) {
                            subZhName = subZhName.substring(0, 4);
                        }
                        if (subEnName.length() == 5 && subEnName.substring(4).equals("0")) {
                            subEnName = subEnName.substring(0, 4);
                        }
                        String subZhNameOut = subZhName.replace("\r\n", "").replace("\n", "");
                        String subEnNameOut = subEnName.replace("\r\n", "").replace("\n", "");

                        String headSign = "";
                        try {
                            headSign = commaToSpace(subRoute.getString("Headsign")).replace(",", "");
                        } catch (Exception e) {}

                        String headSignEn = "";
                        try {
                            headSignEn = commaToSpace(subRoute.getString("HeadsignEn")).replace(",", "");
                        } catch (Exception e) {}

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
                        if (direction.equals("2")) {
                            direction = "0";
                        }

                        // find correct departure and destination
                        String correctDepart2 = null, correctDest2 = null, correctDepartEn2 = null, correctDestEn2 = null;
                        String zhName2 = (String)zhRouteMap.get(idSub);
                        String enName2 = (String)enRouteMap.get(idSub);
                        if ((zhName2 != null && zhName2.equals(dest)) ||
                                (enName2 != null && enName2.equals(depart))) {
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

                        String departNote = fareZoneNote(code + idSub, pathDesc);
                        String subName = subZhNameOut;
                        String subNameEn = subEnNameOut;

                        // check other case
                        JSONObject jobj2 = new JSONObject();
                        if (code.equals("pen")) {
                            // add this headsign and the one of the following direction 1 sub route to the name
                            String headsignName = "";
                            try {
                                headSign = headSign.replace("(", "[").replace(")", "]").replace(":", "：")
                                        .replaceAll("(\\d{2})(\\d{2})", "$1：$2");
                                JSONObject subRoute2 = subRoutes.getJSONObject(j+1);
                                String direction2 = subRoute2.get("Direction").toString();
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

            result.put("result", newArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

}
