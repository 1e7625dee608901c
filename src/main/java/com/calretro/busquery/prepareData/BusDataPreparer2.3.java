package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.DBBusInfoToApiAi;
import com.calretro.busquery.dbinfo.StopLocation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusDataPreparer2
{
    public static final String byteOrderMark = "\uFEFF";
    
    public static String keyToken = "YOUR_KEY_TOKEN";
    
    
    private HashMap cache;
    
    public static String[] operatorCodes = {
        "int",
        "mia",
        "nan",
        "hsn",
        "hsc",
        "yil",
        "hua",
        "yun",
        "pin",
        "cyc",
        "cyi",
        "tai",
        "chc",
        "kee",
    };

    public static String bearingFilePath = null;
    
    public static String[] excludedCodes =
    {
        "pen",
    };
    
    public static boolean useCache = true;

    public static boolean enabled =
        true;

    
    
    private JSONObject buildStationResult(String operatorCode, String actualFilePath, HashMap stop0Cache, HashMap stopxCache, HashSet duplicatedRouteID, HashMap stationIDMap, HashMap actualStopLocation, HashSet uniqueStopId, HashSet validRouteNameIDMap)
    {
        JSONObject jo = new JSONObject();
        
        JSONArray result = new JSONArray();

        cache = new HashMap();

        try
        {
            File file = new File(actualFilePath);
            
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            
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
                
                Boolean keyPattern = false;
                try
                {
                    keyPattern = oneRoute.getBoolean("KeyPattern");
                }catch(Exception e)
                {
                }
                
                String routeID = null;

                int returnCode = BusDataPreparer2.classifyRouteType(operatorCode);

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
                    continue;
                }

                JSONArray stops = oneRoute.getJSONArray("Stops");
                if (prevRouteID.equals(routeID) == false && prevRouteID.equals("xxx") == false)
                {
                    routeNames.clear();
                    routeStopIds.clear();
                }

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

                    if(tempseq>maxSeq && goBack.equals("0"))
                    {
                        maxSeq = tempseq;
                    }
                }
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
                    if(routeMaxSeq != null && goBack.equals("1"))
                    {
                        seqNo = tempseq + routeMaxSeq.intValue();
                    }

                    String seq = "" + seqNo;

                    JSONObject jp = stop.getJSONObject("StopPosition");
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

                    String routeKey = routeName + "_" + goBack;
                    String findKey = routeKey + "_" + stopNameZh;
                    
                    if (operatorCode.equals("tao") || operatorCode.equals("ksn"))
                    {
                        routeKey = routeID + "_" + goBack;
                        findKey = routeKey + "_" + stopNameZh;
                    }

                    String findKey_Compatible = BusDataPreparer2.extractLeadingNumber(routeName) + "_" + goBack + "_" + stopNameZh;

                    if(uniqueStopId.contains(routeKey))
                    {
                        findKey = findKey + "_" + tempseq;
                    }

                    String newLatLon = (String) actualStopLocation.get(findKey);
                    
                    if(operatorCode.equals("tch") && newLatLon == null && findKey_Compatible.equals(findKey) == false)
                    {
                        newLatLon = (String) actualStopLocation.get(findKey_Compatible);
                    }

                    if(newLatLon != null)
                    {
                        if(operatorCode.equals("tch"))
                        {
                            newLatLon = adjustLatLon(tempseq, newLatLon);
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

                        if(seq.equals("1"))
                        {
                            stop0Cache.put(routeID, stopNameZh);
                        }

                        if(goBack.equals("0") && routeMaxSeq != null && seq.equals("" + routeMaxSeq))
                        {
                            stopxCache.put(routeID, stopNameZh);
                        }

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
        JSONObject jo = new JSONObject();
        
        JSONArray result = new JSONArray();
        try
        {
            HashMap locationData = new HashMap();
            if(operatorCode.equals("ksn") && bearingFilePath != null)
            {
                locationData = readStopLocations(bearingFilePath);
            }

            HashMap stop0Cache3 = buildReverseStopMap(stop0Cache2);

            ArrayList mapKeys = new ArrayList(stop0Cache3.keySet());
            Collections.sort(mapKeys, new KeyComparator(this));
            
            for(int i=0;i<mapKeys.size();i++)
            {
                String key = (String) mapKeys.get(i);
                String name = (String) stop0Cache3.get(key);
                
                String keyVector[] = key.split("@");
                String nameVector[] = name.split("@");
                
                if(locationData.size() > 0)
                {
                    if(keyVector[0].equals(nameVector[1]))
                    {
                        String lKey = DBBusInfoToApiAi.removeSpecialChar(nameVector[1]);
                        String newBear = (String) locationData.get(lKey);
                        if(newBear != null)
                        {
                            nameVector[1] = newBear;
                        }
                    }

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
                        locationId = locationId + "_E";
                        station.put("stopLocationId", locationId);
                    }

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
                            if(bearing != null && test20.latitude.equals(latitude) == false && test20.longitude.equals(longitude) == false)
                            {
                                if(test20.bearing.equals(bearing))
                                {
                                    bearing = oppositeDirection(bearing);
                                }
                            }
                        }
                    }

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

}
