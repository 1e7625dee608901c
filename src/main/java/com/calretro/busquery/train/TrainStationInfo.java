package com.calretro.busquery.train;

import java.util.ArrayList;

// A train station (or airport): names, id, position, facilities and, for airports, the country code
public class TrainStationInfo {
	public String nameZh;
	public String nameEn;
	public String id;
	public double lat;
	public double lon;
	public ArrayList facility;
	public String countryCode = "";

	public TrainStationInfo(String nameZh, String nameEn, String id, double lat, double lon, ArrayList facility) {
		this.nameZh = nameZh;
		this.nameEn = nameEn;
		this.id = id;
		this.lat = lat;
		this.lon = lon;
		this.facility = (facility != null) ? facility : new ArrayList();
	}
}
