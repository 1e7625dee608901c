package com.calretro.busquerysystembeta;

import android.view.MenuItem;
import android.view.SubMenu;

import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;

import java.util.ArrayList;
import java.util.HashMap;

// Chinese / English texts. lang is "Zh_tw" or "En" (any language containing "en" is English).
// translation(zh) uses the language of setLanguage and a table zh -> en: the texts below plus the city group's
// translation file (settings slot 80, written by MainActivity.changeConfigFile), one line "zh,en" a text.
public class Translation {

	static String					mLanguage	= "Zh_tw";
	static HashMap<String, String>	zhEnTable	= null;

	static final String[][]			TEXTS		= {
			{ "移除常用站牌", "Favorite stop removed" },
			{ "查無路線圖", "No route map" },
			{ "查無排班表", "No timetable" },
			{ "路線查詢", "Route Search" },
			{ "附近站牌", "Nearby Stops" },
			{ "台鐵火車時刻表", "TRA Timetable" },
			{ "高鐵時刻表", "THSR Timetable" },
			{ "最近一班公車", "Nearest Bus" },
			{ "常用站牌", "Favorite Stops" },
			{ "GPS裝置未開啟,無法定位!", "GPS device not opened!" },
			{ "請注意,若在室內定位會比較不準確", "Note: Indoor GPS accuracy is not good" },
			{ "APP評分/評論", "Rate this App" },
			{ "前往評分", "Rate Now" },
			{ "現在先不用", "Not Now" },
			{ "謝謝您使用本APP，我們邀請您在Play商店留下您的評分或體驗，幫助更多人了解這個APP",
					"Thank you for using this App. Please rate it or share your experience on the Play Store to help others know it." },
			{ "往", "To" },
			{ "離下次資料更新", "Next update in" },
			{ "秒", "s" },
			{ "發車時刻表", "Departure Timetable" } };

	public static void setLanguage(String lang) {
		if (lang != null) {
			mLanguage = lang;
		}
		zhEnTable = null;
	}

	static boolean isEnglish(String lang) {
		return lang != null && lang.toLowerCase().contains("en");
	}

	static synchronized HashMap<String, String> getTable() {
		if (zhEnTable == null) {
			HashMap<String, String> table = new HashMap<String, String>();
			for (int i = 0; i < TEXTS.length; i++) {
				table.put(TEXTS[i][0], TEXTS[i][1]);
			}
			try {
				String data = RecentFilterNearStopHint.readRecentMode(80);
				if (data != null) {
					String[] lines = data.split("\n");
					for (int i = 0; i < lines.length; i++) {
						String line = lines[i].trim();
						int pos = line.indexOf(',');
						if (line.startsWith("#") || pos <= 0) {
							continue;
						}
						table.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
					}
				}
			} catch (Exception e) {
			}
			zhEnTable = table;
		}
		return zhEnTable;
	}

	// the text in the language set by setLanguage (Chinese texts without an English one stay as they are)
	public static String translation(String zh) {
		if (zh == null || !isEnglish(mLanguage)) {
			return zh;
		}
		String en = getTable().get(zh);
		return en != null ? en : zh;
	}

	public static String translation(String lang, String zh, String en) {
		return isEnglish(lang) ? en : zh;
	}

	// a name by its synonym table ("value,chinese,english" lines): the Chinese or the English synonym
	public static String translation(String zh, SynonymProcess synonymProcess) {
		try {
			ArrayList synonyms = synonymProcess.getSynonyms(zh);
			if (synonyms != null && synonyms.size() > 0) {
				if (isEnglish(mLanguage) && synonyms.size() > 1) {
					return (String) synonyms.get(1);
				}
				return (String) synonyms.get(0);
			}
		} catch (Exception e) {
		}
		return translation(zh);
	}

	// the titles of the menu's items in the current language
	public static void translateMenu(SubMenu subMenu) {
		try {
			for (int i = 0; i < subMenu.size(); i++) {
				MenuItem item = subMenu.getItem(i);
				if (item.getTitle() != null) {
					item.setTitle(translation(item.getTitle().toString()));
				}
			}
		} catch (Exception e) {
		}
	}
}
