package com.calretro.busquery.dbinfo;

/**
 * 路線資訊 (one line of the "route" file)
 */
public class RouteInfo {

	public String routeId = "";        //------路線代號 (city prefix + id)
	public String name = "";           //------路線名稱
	public String departure = "";      //------起點站 (goBack 1 goes to it)
	public String destination = "";    //------終點站 (goBack 0 goes to it)
	public String companyName = "";    //------業者 ("name[#color]")
	public String companyNameEn = "";
	public String weekday = null;      //------營運日 (operateweekday), null = every day
	public String headSign = null;
	public String shortName = "";      //------leading digits of the name
	public boolean startWithDigit = false;

	private String nameEn;
	private String departureEn;
	private String destinationEn;
	private String departureTag;
	private String destinationTag;
	private String routeColor;
	private String cityName;
	private String nameSrc = "";
	private String agencyId = "";

	public RouteInfo(String routeId, String name, String departure, String destination,
			String nameEn, String departureEn, String destinationEn,
			String departureTag, String destinationTag, String routeColor,
			String cityName, String companyName) {
		this.routeId = routeId;
		this.name = name;
		this.departure = departure;
		this.destination = destination;
		this.nameEn = nameEn;
		this.departureEn = departureEn;
		this.destinationEn = destinationEn;
		this.departureTag = departureTag;
		this.destinationTag = destinationTag;
		this.routeColor = routeColor;
		this.cityName = cityName;
		this.companyName = (companyName == null) ? "" : companyName;
		this.companyNameEn = this.companyName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyNameEn(String companyNameEn) {
		this.companyNameEn = companyNameEn;
	}

	public void setNameSrc(String nameSrc) {
		this.nameSrc = nameSrc;
	}

	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}

	public void setAgencyId(String agencyId) {
		this.agencyId = agencyId;
	}
}
