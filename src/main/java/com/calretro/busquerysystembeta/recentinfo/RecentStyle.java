package com.calretro.busquerysystembeta.recentinfo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

// Style values of the colour theme: file style.txt, one line "key=value" a value
// (carlogbackgroundgo / back / direction, carlogcolorfactor, carlogtextcolorgoback, nearstopname[background|color],
// nearstoproute[background|color], bluebutton, custom*: colours as "#rrggbb"); and the hint counter (hintcount.txt)
public class RecentStyle {

	public static String readValue(String key, String defaultValue) {
		try {
			String[] lines = RecentFilterNearStopHint.readLines("style.txt");
			if (lines != null) {
				for (int i = 0; i < lines.length; i++) {
					int pos = lines[i].indexOf('=');
					if (pos > 0 && lines[i].substring(0, pos).trim().equals(key)) {
						String value = lines[i].substring(pos + 1).trim();
						if (!value.isEmpty()) {
							return value;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public static Integer readColor(String key, String defaultColor) {
		try {
			return Color.parseColor(readValue(key, defaultColor));
		} catch (Exception e) {
			return Color.parseColor(defaultColor);
		}
	}

	// the theme's button colour (key bluebutton) as a gradient on the buttons; the layout's background otherwise
	public static void updateBlueButtonBackground(Context context, Button[] buttons) {
		try {
			String color = readValue("bluebutton", null);
			if (color == null) {
				return;
			}
			int c = Color.parseColor(color);
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i] == null) {
					continue;
				}
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { RecentFontSize.lighter(c, 0.2f), c });
				gd.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
				buttons[i].setBackground(gd);
			}
		} catch (Exception e) {
		}
	}

	public static int readHintCount() {
		try {
			String value = RecentFilterNearStopHint.readFile("hintcount.txt");
			if (value != null) {
				return Integer.parseInt(value.trim());
			}
		} catch (Exception e) {
		}
		return 0;
	}

	public static void writeHintCount(String count) {
		RecentFilterNearStopHint.writeFile("hintcount.txt", count);
	}

	// the theme's "key=value" lines ("" = the defaults)
	public static void writeStyle(String lines) {
		RecentFilterNearStopHint.writeFile("style.txt", lines);
	}
}
