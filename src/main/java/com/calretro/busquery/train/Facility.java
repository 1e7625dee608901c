package com.calretro.busquery.train;

// One facility entry of a station: a name and the page that shows it.
// For airports an entry named "na" carries the country code in url.
public class Facility {
	public String name;
	public String url;

	public Facility(String name, String url) {
		this.name = name;
		this.url = url;
	}
}
