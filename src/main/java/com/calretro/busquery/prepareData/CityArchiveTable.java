package com.calretro.busquery.prepareData;

/**
 * City DB archives (citydb5/<name> on the host) of the Taiwan app: the entries
 * after the "BusQueryTaiwan" marker, up to the "0" terminator.
 */
public class CityArchiveTable {

	public static String[] zipNames = {
		"BusQueryTaiwan",
		"busdb.zip", "busnewtpedb.zip", "bustaoyuandb.zip", "bustaichungdb.zip", "bustainan.zip",
		"busksdb.zip", "buskeelungdb.zip", "bushsinchu.zip", "bushsinchucounty.zip", "busmiaoli.zip",
		"buschanghua.zip", "busnantou.zip", "busyunlin.zip", "buschiayi.zip", "buschiayicounty.zip",
		"buspingtung.zip", "busyilan.zip", "bushualien.zip", "bustaitung.zip", "buskinmeng.zip",
		"buspenghu.zip", "buslienchiang.zip", "busintercity.zip",
		"0"
	};
}
