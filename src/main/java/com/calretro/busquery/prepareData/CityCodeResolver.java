package com.calretro.busquery.prepareData;

/**
 * City code (3-letter route id prefix) to the name the data sources use:
 * the MOTC City of a Taiwan bus city ("Taipei", "InterCity", ...), the MOTC rail
 * operator of a Taiwan metro ("KRTC", ...), or the name of a foreign city that the
 * data builders and the arrival-time kernel switch on ("London", "HongKongBus", ...).
 * "" = unknown city.
 */
public class CityCodeResolver {

	// code, name, DB folder (as in CityTable.cityNames) or ""
	private static final String[][] CITIES = {
		{"tpe", "Taipei", "busdb"},
		{"ntp", "NewTaipei", "busnewtpedb"},
		{"tao", "Taoyuan", "bustaoyuandb"},
		{"tch", "Taichung", "bustaichungdb"},
		{"tan", "Tainan", "bustainan"},
		{"ksn", "Kaohsiung", "busksdb"},
		{"kee", "Keelung", "buskeelungdb"},
		{"hsn", "Hsinchu", "bushsinchu"},
		{"hsc", "HsinchuCounty", "bushsinchucounty"},
		{"mia", "MiaoliCounty", "busmiaoli"},
		{"chc", "ChanghuaCounty", "buschanghua"},
		{"nan", "NantouCounty", "busnantou"},
		{"yun", "YunlinCounty", "busyunlin"},
		{"cyc", "Chiayi", "buschiayi"},
		{"cyi", "ChiayiCounty", "buschiayicounty"},
		{"pin", "PingtungCounty", "buspingtung"},
		{"yil", "YilanCounty", "busyilan"},
		{"hua", "HualienCounty", "bushualien"},
		{"tai", "TaitungCounty", "bustaitung"},
		{"kin", "KinmenCounty", "buskinmeng"},
		{"pen", "PenghuCounty", "buspenghu"},
		{"len", "LienchiangCounty", "buslienchiang"},
		{"int", "InterCity", "busintercity"},
		{"tmr", "TaipeiMRT", "mrttaipei"},
		{"kmr", "KRTC", "mrtkaohsung"},
		{"klr", "KLRT", ""},
		{"alr", "NTALRT", ""},
		{"dlr", "NTDLRT", ""},
		{"tcr", "TMRT", ""},
		{"tam", "TYMC", "mrttaoyuan"},
		{"smr", "SingaporeMRT", ""},
		{"sin", "Singapore", ""},
		{"nyc", "Newyork", ""},
		{"ny2", "Newyork2", ""},
		{"wil", "Willington", ""},
		{"lon", "London", "buslondon"},
		{"lot", "LondonTube", ""},
		{"edb", "Edinburgh", "busedinburgh"},
		{"hkb", "HongKongBus", ""},
		{"hkg", "HongKongGmb", ""},
		{"hkt", "HongKongTram", ""},
		{"hkf", "HongKongFerry", ""},
		{"hkr", "HongKongMTR", ""},
		{"hkl", "HongKongLightRail", ""},
		{"hkm", "HongKongMTRBus", ""},
		{"cta", "Chicago", "buschicago"},
		{"rom", "Rome", ""},
		{"bru", "Brussels", ""},
		{"bar", "Barcelona", ""},
		{"syd", "Sydney", ""},
		{"hon", "Honolulu", ""},
		{"wdc", "Washington", ""},
		{"wdt", "WashingtonMetro", ""},
		{"ttc", "Toronto", ""},
		{"act", "Oakland", ""},
		{"sfm", "SanFrancisco", ""},
		{"sct", "SantaCruz", ""},
		{"los", "LosAngeles", ""},
		{"lat", "LosAngelesRail", ""},
		{"sep", "Philadelphia", ""},
		{"ptl", "Portland", "busportland"},
		{"tou", "Toulouse", "bustoulouse"},
		{"oct", "Ottawa", ""},
		{"dub", "Dublin", ""},
		{"iri", "Ireland", ""},
		{"ire", "Ireland", ""},
		{"htp", "HTP", ""},
	};

	// city code of the arrival-time kernel -> MOTC City ("" = not supported)
	public static String resolveCityCode(String cityCode) {
		return lookup(cityCode);
	}

	// operator code of the data builders -> MOTC City or pseudo city ("" = unknown)
	public static String resolveCity(String operator) {
		return lookup(operator);
	}

	// city/metro code, or DB folder name of CityTable.cityNames -> MOTC City or rail operator
	public static String getCityCode(String codeOrFolder) {
		if (codeOrFolder == null) return "";
		for (int i = 0; i < CITIES.length; i++) {
			if (!CITIES[i][2].isEmpty() && CITIES[i][2].equals(codeOrFolder)) return CITIES[i][1];
		}
		return lookup(codeOrFolder);
	}

	// city code -> MOTC City used by the bike APIs
	public static String toCityName(String cityCode) {
		return lookup(cityCode);
	}

	private static String lookup(String code) {
		if (code == null || code.length() < 3) return "";
		String prefix = code.substring(0, 3);
		for (int i = 0; i < CITIES.length; i++) {
			if (CITIES[i][0].equals(prefix)) return CITIES[i][1];
		}
		try {
			// GTFS cities are configured at run time
			if (ArrivalCalculator.isGtfsCity(prefix)) return "GTFS";
		} catch (Exception exc) {
		}
		return "";
	}
}
