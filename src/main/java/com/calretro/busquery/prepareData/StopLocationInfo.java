package com.calretro.busquery.prepareData;

// A metro station as read from the MOTC Station list (MetroDataBuilder)
class StopLocationInfo {
	final MetroDataBuilder owner;
	String id;
	String name;
	String english;
	String latitude;
	String longitude;

	StopLocationInfo(MetroDataBuilder owner, String id, String name, String english, String latitude, String longitude) {
		this.owner = owner;
		this.id = id;
		this.name = name;
		this.english = english;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
