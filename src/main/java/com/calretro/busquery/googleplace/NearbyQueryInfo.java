package com.calretro.busquery.googleplace;

import java.util.ArrayList;

//-- Result of one nearby query: the points found and the token of the next page (null = none)
public class NearbyQueryInfo {

	public String nextPageToken;
	public ArrayList<NearbyInfo> nearbyInfoList;

	public NearbyQueryInfo(String nextPageToken, ArrayList<NearbyInfo> nearbyInfoList) {
		this.nextPageToken = nextPageToken;
		this.nearbyInfoList = nearbyInfoList != null ? nearbyInfoList : new ArrayList<NearbyInfo>();
	}
}
