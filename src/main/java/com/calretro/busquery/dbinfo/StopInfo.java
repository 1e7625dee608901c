/*
 * Describes one route's call at one stop: direction, sequence number, arrival estimate and
 * platform. Location details are not stored here but looked up on every call in
 * ReadBusInfoDB.stopLocationIdMap by stopLocationId. When bSpecificStopLocation is set,
 * stopLocationId is instead a caret-separated record of route name, stop name, latitude and
 * longitude, which routeName always parses and the other accessors parse when the map has no
 * entry.
 */
package com.calretro.busquery.dbinfo;

import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.MRTRoute;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 站牌資訊(經過哪個站)
 */
public class StopInfo implements Serializable{
	

	private static final long serialVersionUID = 1L;
	
	public String routeId="";          //------路線代號
	public String stopId = "";         //------站的id (一站有多個位置)
	public String stopLocationId = "";           //------站的實際位置id
	public String extraInfo = null;
	public String goBack = "";         //------去返程 (0,1)--> (去,返)
	public int sequenceNo = 0;         //------站和站之間的編號
	public int estimateTime = 0;
	public String nameEng;
	public String plateNum = "";
	public String platform = "";
	public String transferPlatform;
	
	
	public int visit = 0;	
	
	public boolean bSpecificStopLocation = false; //是否為實際石標位置
	
	public StopInfo(String routeId, String stopId, String stopLocationId, String goBack, int sequenceNo,
			int estimateTime, String platform, String plateNum) {
		this.routeId = routeId;
		this.stopId = stopId;
		this.stopLocationId = stopLocationId;
		this.goBack = goBack;
		this.sequenceNo = sequenceNo;
		this.estimateTime = estimateTime;
		this.platform = platform;
		this.plateNum = plateNum;
		visit = 0;
		bSpecificStopLocation = false;
	}

   public void setVisit(int visit){
		this.visit =visit;
	}
	
	public String bearing(){
		StopLocation sl = (StopLocation)ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
		if(sl == null)
			return "";
		
		// Any exception inside this block, including a routeId shorter than three characters or an
		// index out of range, falls through to the stop's own bearing.
		try {
			if(!MRTRoute.isMRTRouteCode(routeId.substring(0, 3)) ||
				!goBack.equals("1")){
				throw new Exception();
			}
			ArrayList<StopInfo> infoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			// Picks the matching stop in the other half of the route's list; with 10 entries,
			// sequenceNo 7 gives 10 - 7 = 3 and sequenceNo 2 gives 5 - 2 = 3.
			int idx = sequenceNo > infoList.size() / 2 ? infoList.size() - sequenceNo : infoList.size() / 2 - sequenceNo;
			StopLocation mirrorSl = (StopLocation)ReadBusInfoDB.stopLocationIdMap.get(infoList.get(idx).stopLocationId);
			// The mirrored stop's bearing is reversed because that stop is passed in the opposite
			// direction.
			if(mirrorSl != null)
				return GPSDistance.reverseBearing(mirrorSl.bearing);
		}
		catch(Exception ex){
			
		}
		return sl.bearing;
	}
	
	public Double lat(){
		StopLocation sl = (StopLocation)ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
		// Without a map entry and without the flag, the method returns 0.
		if(sl == null && bSpecificStopLocation){
			return Double.parseDouble(stopLocationId.split("\\^")[2]);
		}
		return sl != null  ? sl.lat: 0;
	}
	
	public Double log(){
		StopLocation sl = (StopLocation)ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
		if(sl == null && bSpecificStopLocation){
			return Double.parseDouble(stopLocationId.split("\\^")[3]);
		}
		return sl != null  ? sl.lon: 0;
	}
	
	public String name(){
		StopLocation sl = (StopLocation)ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
		if(sl == null && bSpecificStopLocation){
			return stopLocationId.split("\\^")[1];
		}
		return sl != null ? sl.name: "";
	}
	
	public String nameSrc(){
		StopLocation sl = (StopLocation)ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
		if(sl == null && bSpecificStopLocation){
			return stopLocationId.split("\\^")[1];
		}
		return sl != null ? sl.nameSrc: "";
	}
	
	public String routeName(){
		// The flag alone decides this, even when the map holds the location.
		if(bSpecificStopLocation){
			return stopLocationId.split("\\^")[0];
		}
		String routeName = ReadBusInfoDB.getRouteName(routeId);
		return routeName;
	}

}
