package com.calretro.busquery.prepareData;

/**
 * Taiwan bus city DB folders (under citydb/); cityIndexes: all of them,
 * enabledCityIndexes: those the data builders fetch operator lists for.
 */
public class CityTable {

	public static String[] cityNames = {
		"busdb", "busnewtpedb", "bustaoyuandb", "bustaichungdb", "bustainan", "busksdb",
		"buskeelungdb", "bushsinchu", "bushsinchucounty", "busmiaoli", "buschanghua",
		"busnantou", "busyunlin", "buschiayi", "buschiayicounty", "buspingtung", "busyilan",
		"bushualien", "bustaitung", "buskinmeng", "buspenghu", "buslienchiang", "busintercity"
	};

	public static int[] cityIndexes = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22
	};

	public static int[] enabledCityIndexes = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22
	};
}
