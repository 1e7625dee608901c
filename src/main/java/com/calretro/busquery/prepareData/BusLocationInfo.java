package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.io.Serializable;

/**
 * Position of one vehicle of a route, as the bus-location downloads give it
 * (handed to the route map, so it is Serializable like StopInfo).
 */
public class BusLocationInfo implements Serializable {
	public String plateNum;       // vehicle id or plate number
	public double lat;
	public double lon;
	public int direction;         // goBack of the route, 0 or 1
	public String stopId;         // stop the vehicle is at or comes to next, "" if unknown
	public String heading;        // compass heading in degrees ("" if unknown)
	public String routeId = null; // route of the vehicle, null if not known
	public StopInfo stopInfo = null;

	public BusLocationInfo(String plateNum, double lat, double lon, int direction, String stopId, String heading) {
		this.plateNum = plateNum;
		this.lat = lat;
		this.lon = lon;
		this.direction = direction;
		this.stopId = (stopId == null) ? "" : stopId;
		this.heading = (heading == null) ? "" : heading;
	}
}
