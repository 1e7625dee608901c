package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * Display name of a city from its 3-letter code (or from any id that starts with it).
 */
public class CityNameResolver {

	static String[] cityNames = {
		"tpe", "臺北市", "ntp", "新北市", "kee", "基隆市", "tao", "桃園市", "hsn", "新竹市",
		"hsc", "新竹縣", "mia", "苗栗縣", "tch", "臺中市", "chc", "彰化縣", "nan", "南投縣",
		"yun", "雲林縣", "cyc", "嘉義市", "cyi", "嘉義縣", "tan", "臺南市", "ksn", "高雄市",
		"pin", "屏東縣", "yil", "宜蘭縣", "hua", "花蓮縣", "tai", "臺東縣", "pen", "澎湖縣",
		"kin", "金門縣", "len", "連江縣", "int", "公路客運", "tra", "臺鐵",
		"tmr", "臺北捷運", "kmr", "高雄捷運", "klr", "高雄輕軌", "tam", "桃園機場捷運", "tcr", "臺中捷運",
		"dlr", "淡海輕軌", "alr", "安坑輕軌", "smr", "新加坡地鐵",
		"sin", "新加坡", "hkg", "香港", "hkb", "香港", "hkm", "香港", "hkl", "香港", "hkr", "香港",
		"lon", "倫敦", "lot", "倫敦", "edb", "愛丁堡", "dub", "都柏林", "ire", "愛爾蘭",
		"nyc", "紐約", "cta", "芝加哥", "wdc", "華盛頓", "wdt", "華盛頓", "los", "洛杉磯",
		"lat", "洛杉磯", "sfm", "舊金山", "act", "奧克蘭", "sct", "聖塔克魯茲", "sep", "費城",
		"ttc", "多倫多", "hon", "檀香山", "ptl", "波特蘭", "syd", "雪梨", "wil", "威靈頓",
		"tou", "土魯斯", "bar", "巴塞隆納", "bru", "布魯塞爾", "rom", "羅馬", "vcv", "溫哥華",
		"sea", "西雅圖", "oct", "渥太華"};

	static HashMap nameMap = null;

	public static String getCityName(String cityId) {
		if (cityId == null || cityId.length() < 3) return cityId;
		if (nameMap == null) {
			HashMap map = new HashMap();
			for (int i = 0; i + 1 < cityNames.length; i += 2) {
				map.put(cityNames[i], cityNames[i + 1]);
			}
			nameMap = map;
		}
		String name = (String) nameMap.get(cityId.substring(0, 3).toLowerCase());
		return (name != null) ? name : cityId;
	}
}
