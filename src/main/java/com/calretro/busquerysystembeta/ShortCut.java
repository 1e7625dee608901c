package com.calretro.busquerysystembeta;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;

// Launcher shortcuts (long press on the app icon). Each one opens WidgetByPassActivity, which starts the
// function: WIDGETACTIVITYTYPE "3" (an app function) with SHOWAPPFUNCTION = the function
// ("ROUTESEARCH", "NEARSTOP", "FAVORITESTOP"), or WIDGETACTIVITYTYPE "superviseduser" (the restricted route search)
public class ShortCut {

	public static String	mLanguage	= "Zh_tw";

	public static void createShortCutMenu(Context context, String lang) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
				return;
			}
			mLanguage = lang;
			ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
			if (shortcutManager == null) {
				return;
			}

			ArrayList<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
			shortcuts.add(makeShortcut(context, "ROUTESEARCH", Translation.translation(lang, "路線查詢", "Route Search"),
					R.drawable.busroute256));
			shortcuts.add(makeShortcut(context, "NEARSTOP", Translation.translation(lang, "附近站牌", "Nearby Stops"),
					R.drawable.stopmap256));
			shortcuts.add(makeShortcut(context, "FAVORITESTOP", Translation.translation(lang, "常用站牌", "Favorite Stops"),
					R.drawable.favorite48));
			shortcutManager.setDynamicShortcuts(shortcuts);
		} catch (Exception e) {
		}
	}

	static ShortcutInfo makeShortcut(Context context, String function, String label, int icon) {
		return new ShortcutInfo.Builder(context, function).setShortLabel(label).setLongLabel(label)
				.setIcon(Icon.createWithResource(context, icon)).setIntent(getAppFunctionIntent(context, function, "3", null)).build();
	}

	// the intent WidgetByPassActivity reads: WIDGETACTIVITYTYPE = activityType, SHOWAPPFUNCTION = appFunction (if any),
	// APPEXTRAPARAMETER = extraParameter "key:value:key:value" (if not empty), Language = mLanguage,
	// ShowWidgetAlert "0" (the widget's hint is not shown on the way)
	public static Intent getAppFunctionIntent(Context context, String appFunction, String activityType, String extraParameter) {
		Intent intent = new Intent(context, WidgetByPassActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("WIDGETACTIVITYTYPE", activityType);
		if (appFunction != null) {
			intent.putExtra("SHOWAPPFUNCTION", appFunction);
		}
		if (extraParameter != null && !extraParameter.isEmpty()) {
			intent.putExtra("APPEXTRAPARAMETER", extraParameter);
		}
		intent.putExtra("Language", mLanguage);
		intent.putExtra("ShowWidgetAlert", "0");
		return intent;
	}
}
