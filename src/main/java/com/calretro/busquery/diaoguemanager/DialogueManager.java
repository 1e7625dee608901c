/*
 * Turns one recognized utterance and the user's position into a reply string and a list of stop
 * data for display. process clears stopInfoList and intentionType. It then picks one branch by the
 * intention id, or, when there is no id, by the longest known stop name found in the spoken text.
 * Each branch calls Util lookups and fills response, stopInfoList, intentionType and sometimes
 * nearStop, fromStation and toStation, which callers read afterwards through the getters.
 * fromStation, toStation and nearStop are not cleared at the start, so they keep earlier values
 * when the branch taken does not set them.
 */
package com.calretro.busquery.diaoguemanager;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class DialogueManager {
	
	/**
	 * Reply used when no branch succeeds, either because no intention matched or because a
	 * required parameter was null.
	 */
	public String dont_understand = "我不太理解你說的話,可以再說一次嗎?\n你可以直接說出要去的站牌名稱或要搭的公車號碼";
	public String noInformation = "找不到最近到站公車的相關資料";
	public String noArrivalBusInformation = "尚未發車";
	
	///////////////////////////////////////////////////////////////
	
	public static final int ITYPE_SHOWROUTESTOP= 0;
	/**
	 * Values of intentionType that tell the caller how to show the result; ITYPE_UNKNOWN stays in
	 * place whenever the branch taken sets none.
	 */
	public static final int ITYPE_SHOWROUTELIST = 1;
	public static final int ITYPE_SHOWNEARSTOP = 2;
	public static final int ITYPE_SHOWARRIVALBUS = 3;
	public static final int ITYPE_SHOWDIRECTIONMAP = 4;
	public static final int ITYPE_UNKNOWN = -1;
	
	
	public String response = "";
	public String query = "";
	public String fromStation = "";
	public String toStation = "";
	/**
	 * Result list of the last process call; it is null after an unmatched intention, and some
	 * branches sort, prune or restore it before returning.
	 */
	public ArrayList<StopInfo> stopInfoList;
	/**
	 * Raw map filled only by the near-stop branch; its keys are cast to String and joined into the
	 * reply.
	 */
	public HashMap nearStop;
	public int intentionType = ITYPE_UNKNOWN;
	/**
	 * Position passed to the last process call, stored as given.
	 */
	public double lat;
	public double log;
	
	//////////////////////////////////////////////////////////////
	
	public DialogueManager(){
	}
	
	//----------------------------
	public int getIntentionType(){return intentionType;}
	public String getResponse(){ return response; }
	public ArrayList<StopInfo> getStopInfoList(){ return stopInfoList; }
	public HashMap getNearStopList(){ return nearStop; }
	
	/**
	 * Requires sluResult to return a non-null intention id and input speech, since both are used
	 * without null checks.
	 */
	public void process(SLUResult sluResult, double lat, double log){
		stopInfoList = null;
		intentionType = ITYPE_UNKNOWN;
		
		this.lat = lat;
		this.log = log;
		query = sluResult.getInputSpeech();
		String intentionId = sluResult.getIntentionId();
		boolean success = false;
		
		// With no intention, the longest stop name contained in the query wins; for example, with
		// names "AB" and "ABC" both in the query, "ABC" is chosen. Because the test uses a strict
		// >, an equal-length name found later in HashSet order does not replace the first one.
		if(intentionId.equals("")){ //-- 若沒有意圖直接有目的地的話,當成是要搜尋到該目的地的公車
			String query = sluResult.getInputSpeech();
			HashSet<String> stopNameList = ReadStopInfo.getStopNameList();
			String maxList = "";
			for(String item: stopNameList){
				if(query.contains(item) && item.length() > maxList.length()){
					maxList = item;
				}
			}
			
			if(!maxList.isEmpty()){
				// Stores the matched name as the station parameter so the nearest-bus-to branch
				// below reads it like a recognized slot.
				sluResult.setParameter("station", maxList); //自己設定destination參數
				intentionId = ApiAiId.IntentNearestBusTo;
			}
		}
		
		// Taken for the nearest-bus-to intent, including when the name match above set that id.
		if( !intentionId.equals(ApiAiId.IntentNearestBus) && 
			(intentionId.equals(ApiAiId.IntentNearestBusTo)) ){

			String destination = sluResult.getParameter("station");
			if(destination != null){
				fromStation = "";
				toStation = destination;
				stopInfoList = Util.getNearestArrivalBusToSomewhere(lat, log, destination, null);
				// When no bus toward the destination is found nearby, every stop with that name is
				// listed instead, and the reply shows a route list rather than arrival times.
				if(stopInfoList.size() == 0){ //找不到最近到站的相關公車資訊,搜尋其他可能路線
				    stopInfoList = Util.getStopInfoByStopName(destination);
					if(stopInfoList.size() == 0){ //end of case
					   response = noInformation;
					   intentionType = ITYPE_SHOWDIRECTIONMAP;
					}
					else{
					    String tmpResponse = "附近沒有公車到"+destination+",以下的公車有經過"+destination;	
						StringBuilder sb = new StringBuilder();
						for(int i = 0; i < stopInfoList.size(); ++i){
							StopInfo sinfo = stopInfoList.get(i);
							if(i > 0) sb.append(",");
							sb.append(sinfo.routeName());
						}
						response = tmpResponse.replace("@@route", sb);
						//-- 排序,把route name從小排到大
						sortStopInfoByRouteName(stopInfoList);
						filterDuplicateRoute(stopInfoList);
						intentionType = ITYPE_SHOWROUTELIST;
					}	
				}
				else{
					// noArrivalBus removes entries with negative estimates from the list it is
					// given. This shallow copy restores the full list when every entry was
					// removed, so the caller still gets stops to show.
					ArrayList<StopInfo> stopInfoListCopy = (ArrayList<StopInfo>) stopInfoList.clone();  //淺拷貝
					String resRes = noArrivalBus(stopInfoList, destination);
					if(resRes != null){
						response = resRes;
						stopInfoList = stopInfoListCopy;
						intentionType = ITYPE_SHOWARRIVALBUS;
					}
					else{ //-- 有最近到站公車
					    // Reached only when noArrivalBus returned null, so the list now holds only
					    // entries with an estimate of 0 or more, and index 0 is the first of
					    // those.
					    StopInfo stopInfo = stopInfoList.get(0);
						String replaceStr = sluResult.getResponseText().replace("@@route", stopInfo.routeName());
					    int time = stopInfo.estimateTime;
                        String busName = stopInfo.name();
					    replaceStr = replaceStr.replace("@@time", convertTimeUnit(time));
					    // Adds the 站 suffix only when it is missing: "X" becomes "X站", and "X站"
					    // stays as it is.
					    busName = busName.endsWith("站")? busName :busName+"站" ;
					    replaceStr = replaceStr.replace("@@station", busName );
					    response = replaceStr;
					    intentionType = ITYPE_SHOWARRIVALBUS;
					}
				}
				success = true;
			}
		}
		else if(intentionId.equals(ApiAiId.IntentNearestBus)){
			// The intention type is set to arrival-bus even when the list is empty and the reply
			// is noInformation.
			stopInfoList = Util.getNearestArrivalBus(lat, log, null);
			if(stopInfoList.size() == 0){
				response = noInformation;
			}
			else{
				ArrayList<StopInfo> stopInfoListCopy = (ArrayList<StopInfo>)stopInfoList.clone();  //淺拷貝
				String res = noArrivalBus(stopInfoList, null);
				if(res != null){
					response = res;
					stopInfoList = stopInfoListCopy;
				}
				else {

				    String replaceStr = this.getTwoWayResponseText(stopInfoList, sluResult.getResponseText());
				    response = replaceStr;
				}
			}
			intentionType = ITYPE_SHOWARRIVALBUS;
			success = true;
		}
		else if(intentionId.equals(ApiAiId.IntentNearStop)){
			// The names are joined before the size check. An empty map then yields an empty
			// string, and the reply falls back to noInformation.
			nearStop = Util.getNearestStop(lat, log);
			
			//-- 組成回覆字串
			String replaceStr = "";
		    StringBuilder stopName = new StringBuilder();
		    HashMap stopNameList = nearStop;
		    for(Iterator it = stopNameList.keySet().iterator(); it.hasNext() ; ){
		    	// A comma goes before every name but the first, giving for example "A,B,C".
		    	stopName.append(stopName.toString().isEmpty() ? "" : ",");
		    	stopName.append((String)it.next());
		    }
			if(nearStop.size() == 0) //-- 沒有找到最近的站牌
			   replaceStr = noInformation;
			else 
			   replaceStr = sluResult.getResponseText().replace("@@station", stopName);
			response = replaceStr;
			intentionType = ITYPE_SHOWNEARSTOP;
			success = true;
		}
		else if(intentionId.equals(ApiAiId.IntentNearestBusRouteTo)){
			String txtStation = sluResult.getParameter("station");
			if(txtStation != null){
						String txtRoute = sluResult.getParameter("routeid"); //-- 路線編號
						// Needs both station and routeid; if either is null, success stays false
						// and the reply is dont_understand.
						if(txtRoute != null){//-- 有指定路線的情形  e.g.附近7131公車到動物園?
							stopInfoList = Util.getNearestArrivalBusToSomewhere(lat, log, txtStation, txtRoute);
							// On an empty list intentionType is not set here, so it stays
							// ITYPE_UNKNOWN even though success becomes true.
							if(stopInfoList.size() == 0){
								response = noInformation;
							}
							else{
								ArrayList<StopInfo> stopInfoListCopy = (ArrayList<StopInfo>)stopInfoList.clone();  //淺拷貝
								String res = noArrivalBus(stopInfoList, txtStation);
								if(res != null){
									response = res;
									stopInfoList = stopInfoListCopy;
								}
								else{
									StopInfo stopInfo = stopInfoList.get(0);
									String replaceStr = sluResult.getResponseText();
									int time = stopInfo.estimateTime;
									String busName = stopInfo.name();
									replaceStr = replaceStr.replace("@@time", convertTimeUnit(time));
									busName = busName.endsWith("站")? busName :busName+"站" ;
									replaceStr = replaceStr.replace("@@station", busName );
								    response = replaceStr;
								}

							    intentionType = ITYPE_SHOWARRIVALBUS;
							}

						    success = true;
					}
			}
		}
		else if(intentionId.equals(ApiAiId.IntentBusStop)){
			String txtRoute = sluResult.getParameter("routeid");
			if(txtRoute != null){
				// Shows the stops of one route; an empty result leaves intentionType at
				// ITYPE_UNKNOWN.
				stopInfoList = Util.getRouteStop(txtRoute);
				if(stopInfoList.size() == 0)
					response = noInformation;
				else{
				    response = sluResult.getResponseText();
				    intentionType = ITYPE_SHOWROUTESTOP;
				}
				success = true;
			}
		}
		else if(intentionId.equals(ApiAiId.IntentBusFromTo)){
			String txtFrom = sluResult.getParameter("fromstation");
			if(txtFrom != null){
				String txtTo = sluResult.getParameter("tostation");
				if(txtTo != null){
					fromStation = txtFrom;
					toStation = txtTo;
					stopInfoList = Util.getRouteInfoFromTo(txtFrom, txtTo);
					if(stopInfoList.size() == 0) {
						response = noInformation;
						intentionType = ITYPE_SHOWDIRECTIONMAP;
					}
					else {
						StringBuilder sb = new StringBuilder();
						for(int i = 0; i < stopInfoList.size(); ++i){
							StopInfo sinfo = stopInfoList.get(i);
							if(i > 0) sb.append(",");
							sb.append(sinfo.routeName());
						}
						response = sluResult.getResponseText().replace("@@route", sb);
						//-- 排序,把route name從小排到大
						filterDuplicateRoute(stopInfoList);
						sortStopInfoByRouteName(stopInfoList);
						intentionType = ITYPE_SHOWROUTELIST;
					}
					success = true;
				}
			}
		}
		else if(intentionId.equals(ApiAiId.IntentBusTo)){
			String txtStation = sluResult.getParameter("station");
			String tmpResponse = sluResult.getResponseText();
			if(txtStation != null){
				fromStation = "";
				toStation = txtStation;
				// Stays true when either lookup returns stops. When only the stop-name fallback
				// returns stops, the reply template is swapped for a fixed "no nearby bus"
				// sentence, and the noInformation set below is then overwritten.
				boolean bFound = true;
				stopInfoList = Util.getNearestArrivalBusToSomewhere(lat, log, txtStation, null);
				if(stopInfoList.size() == 0){ //找不到最近到站的相關公車資訊,搜尋其他可能路線
				    stopInfoList = Util.getStopInfoByStopName(txtStation);
					if(stopInfoList.size() == 0){ //end of case
					   response = noInformation;
					   intentionType = ITYPE_SHOWDIRECTIONMAP;
					   bFound = false;
					}
					else{
					    tmpResponse = "附近沒有公車到"+txtStation+",以下的公車有經過"+txtStation;
					    response = noInformation;
					}
				}
				if(bFound){
					StringBuilder sb = new StringBuilder();
					for(int i = 0; i < stopInfoList.size(); ++i){
						StopInfo sinfo = stopInfoList.get(i);
						if(i > 0) sb.append(",");
						sb.append(sinfo.routeName());
					}
					response = tmpResponse.replace("@@route", sb);
					//-- 排序,把route name從小排到大
					sortStopInfoByRouteName(stopInfoList);
					filterDuplicateRoute(stopInfoList);
					intentionType = ITYPE_SHOWROUTELIST;
				}
				success = true;
			}
		}
		else if(intentionId.equals(ApiAiId.IntentNearestBusFromTo)){
			String txtTo = sluResult.getParameter("tostation");
			if(txtTo != null){
				String txtFrom = sluResult.getParameter("fromstation");
				if(txtFrom != null){
					fromStation = txtFrom;
					toStation = txtTo;
					// Requires both tostation and fromstation; the arrival result is routed from
					// the given origin to the destination.
					stopInfoList = Util.getNearestArrivalBusFromToSomewhere(lat, log, txtFrom, txtTo, null);
					if(stopInfoList.size() == 0) {
						response = noInformation;
						intentionType = ITYPE_SHOWDIRECTIONMAP;
					}
					else {
						ArrayList<StopInfo> stopInfoListCopy = (ArrayList<StopInfo>) stopInfoList.clone();  //淺拷貝
						String res = noArrivalBus(stopInfoList, txtTo);
						if (res != null) {
							response = res;
							stopInfoList = stopInfoListCopy;
						}
						else {
							StopInfo stopInfo = stopInfoList.get(0);
							String replaceStr = sluResult.getResponseText().replace("@@route", stopInfo.routeName());
							int time = stopInfo.estimateTime;
							String busName = stopInfo.name();
							replaceStr = replaceStr.replace("@@time", convertTimeUnit(time));
							busName = busName.endsWith("站") ? busName : busName + "站";
							replaceStr = replaceStr.replace("@@station", busName);
							response = replaceStr;
						}

						intentionType = ITYPE_SHOWARRIVALBUS;
					}

					success = true;
				}
			}
		}
		else if(intentionId.equals(ApiAiId.IntentNearestBusRoute)){
			String txtRoute = sluResult.getParameter("routeid");
			if(txtRoute != null){
				// Nearest arrivals limited to one route; the reply may list both directions
				// through getTwoWayResponseText.
				stopInfoList = Util.getNearestArrivalBus(lat, log, txtRoute);
				if(stopInfoList.size() == 0)
					response = noInformation;
				else{
					ArrayList<StopInfo> stopInfoListCopy = (ArrayList<StopInfo>)stopInfoList.clone();  //淺拷貝
					String res = noArrivalBus(stopInfoList, null);
					if(res != null){
						response = res;
						stopInfoList = stopInfoListCopy;
					}
					else {
					     String replaceStr = this.getTwoWayResponseText(stopInfoList, sluResult.getResponseText());
					     response = replaceStr;
                    }

				    intentionType = ITYPE_SHOWARRIVALBUS;
				}
				success = true;
			}
		}
		else if(intentionId.equals(ApiAiId.IntentNearestBusRouteFromTo)){
			String txtTo = sluResult.getParameter("tostation");
			if(txtTo != null){
				String txtFrom = sluResult.getParameter("fromstation");
				if(txtFrom != null){
					String txtRoute = sluResult.getParameter("routeid"); //-- 路線編號
					if(txtRoute != null){//-- 有指定路線的情形  e.g.附近7131公車到動物園?
						// Needs tostation, fromstation and routeid all non-null; otherwise success
						// stays false.
						stopInfoList = Util.getNearestArrivalBusFromToSomewhere(lat, log, txtFrom, txtTo, txtRoute);
						if(stopInfoList.size() == 0){
							response = noInformation;
						}
						else{
							ArrayList<StopInfo> stopInfoListCopy = (ArrayList<StopInfo>)stopInfoList.clone();  //淺拷貝
							String res = noArrivalBus(stopInfoList, txtTo);
							if(res != null){
								response = res;
								stopInfoList = stopInfoListCopy;
							}
							else{
							    StopInfo stopInfo = stopInfoList.get(0);
						        String replaceStr = sluResult.getResponseText();
						        int time = stopInfo.estimateTime;
						        String busName = stopInfo.name();
						        replaceStr = replaceStr.replace("@@time", convertTimeUnit(time));
						        busName = busName.endsWith("站")? busName :busName+"站" ;
						        replaceStr = replaceStr.replace("@@station", busName );
						        response = replaceStr;
							}
							intentionType = ITYPE_SHOWARRIVALBUS;
						}
						success = true;
					}
				}
			}
		}
		
		// Reached with success false when no branch matched or when a required parameter was null.
		if(!success){ //不知道使用者的意圖
			response = dont_understand;
			return;
		}
	}

	//----------------------------------------------------
	public String getArrivalStationResposeText(StopInfo stopInfo, String replaceStr)
	{
		//-- 加上路線方向(往終點站或起點站)
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
		// Prefixes the direction: goBack "0" points toward routeInfo.destination, and any other
		// value points toward departure. For goBack "0" and destination "D", the prefix is
		// "往D方向的". When no RouteInfo exists, there is no prefix.
		String directionStr = "";
		if(routeInfo != null){
			directionStr = "往" + (stopInfo.goBack.equals("0") ? routeInfo.destination : routeInfo.departure) + "方向的";
		}
		int time = stopInfo.estimateTime;
		replaceStr = replaceStr.replace("@@time", convertTimeUnit(time));
		replaceStr = replaceStr.replace("@@route", stopInfo.routeName());
		String busName = stopInfo.name();
		if ( !busName.endsWith("站")) {
			busName += "站" ;
		}
		replaceStr = replaceStr.replace("@@station", busName);
		return directionStr + replaceStr;
	}

	//----------------------------------------------------
	public String getTwoWayResponseText(ArrayList<StopInfo> stopInfoList, String replaceStr)
	{
		// Uses the first entry, then appends at most one later entry at the same stop name with a
		// different goBack, so one stop can report both directions. This method also writes the
		// response field, besides returning the text. Requires a non-empty list.
		StopInfo stopInfo = stopInfoList.get(0);
		String firstArrivalStr = getArrivalStationResposeText(stopInfo, replaceStr);
		
		String moreArrivalStr = "";
		for(int i = 1 ; i < stopInfoList.size() ; i++){
			if(stopInfoList.get(i).name().equals(stopInfo.name()) && !stopInfoList.get(i).goBack.equals(stopInfo.goBack)){
				moreArrivalStr = ","+getArrivalStationResposeText(stopInfoList.get(i), replaceStr);
				break;
			}
		}
		
		response = firstArrivalStr+moreArrivalStr;	
		return response;
		
	}

	//----------------------------------------------------
	public String convertTimeUnit(int time){
		// Times under 60 are shown in seconds; larger ones are shown in whole minutes, truncated.
		// For example, 59 gives "59秒" and 125 gives "2分鐘". Negative values fall into the seconds
		// branch.
		if(time < 60)
		   return time+"秒";
		else
		   return time/60+"分鐘";
	}  

	//------------------------------------------------------------------------------------		
	public void sortStopInfoByRouteName(ArrayList<StopInfo> stopInfoList){
		//-- 排序,把route name從小排到大
		Collections.sort(stopInfoList, new StopInfoRouteNameComparator(this));
	}
	
	//------------------------------------------------------------------------------------
	public void filterDuplicateRoute(ArrayList<StopInfo> stopInfoList){
		//-- 過濾重複(同路線同方向)的路線
		for(int i = 0; i < stopInfoList.size(); ++i){
			// Removes an entry when a later one has the same routeId and goBack, so the last
			// occurrence of each pair is kept. For example, [A0, B0, A0'] becomes [B0, A0']. The
			// --i re-examines the index after the remove shifts the list.
			StopInfo stopInfo_outer = stopInfoList.get(i);
			boolean bDup = false;
			for(int j = i+1; j < stopInfoList.size(); ++j){
				StopInfo stopInfo = stopInfoList.get(j);
				if(stopInfo_outer.routeId.equals(stopInfo.routeId) && stopInfo_outer.goBack.equals(stopInfo.goBack)){
					bDup = true;
					break;
				}
			}
			if(bDup) {
				stopInfoList.remove(i);
				--i;
			}
		}
	}

	//--------------------------------------------------------------------------------------
	public void filterStopInfoNotArrival(ArrayList<StopInfo> stopInfoList){
		//-- 移除預估到站時間小於0的資料
		for(int i = 0; i < stopInfoList.size(); ++i){
			StopInfo sinfo = stopInfoList.get(i);
			// Drops entries with a negative estimate; an estimate of 0 is kept. The --i re-checks
			// the element that shifted into place.
			if(sinfo.estimateTime < 0){
				stopInfoList.remove(i);
				--i;
			}
		}
	}
	
	//--------------------------------------------------------------------------------------
	public String noArrivalBus(ArrayList<StopInfo> stopInfoList,String destination){
		
		// Reads the first entry's name and route before filtering, because filtering may empty the
		// list. The list must therefore be non-empty on entry, and it is changed in place.
		String station = stopInfoList.get(0).name();
		String route = stopInfoList.get(0).routeName();
		filterStopInfoNotArrival(stopInfoList);
		if(stopInfoList.size() == 0){
			// Builds a message only when every entry had a negative estimate, and also stores it
			// in response. With stop "S", route "R" and destination "D", the message is
			// "從S到D的R尚未發車"; with no destination it is "附近站牌到S的R尚未發車".
			response = destination != null? ("從"+station+"到"+destination): ("附近站牌到"+station);
			response += "的"+route+noArrivalBusInformation;
		}
		else{
			return null;
		}
		return response;
		
	}
	
	//-----------------------------------------------
	public void showAllStopInfo(){
		// Prints nothing when no list has been produced.
		if(stopInfoList != null) 
			Util.printStopInfoList(stopInfoList, false);
	}	
	
}
