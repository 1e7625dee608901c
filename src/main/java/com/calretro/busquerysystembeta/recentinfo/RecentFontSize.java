package com.calretro.busquerysystembeta.recentinfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.calretro.busquerysystembeta.R;

// Font size and style presets of the arrival lists. A preset index is style * 3 + size:
// size 0 medium, 1 large, 2 headline; style 0 plain, 1 bubble (arrival time with a pointer),
// 2 circle (arrival time in a circle, digits and unit apart), 3 custom colours (RecentStyle custom* keys).
// The chosen index is in fontsize.txt, Hong Kong's whole-route index in hkfontsize.txt.
public class RecentFontSize {

	static final int	STYLE_BUBBLE	= 1;
	static final int	STYLE_CIRCLE	= 2;
	static final int	STYLE_CUSTOM	= 3;

	public static int		customIndex		= STYLE_CUSTOM * 3;

	static final int		PRESET_COUNT	= 12;

	static final int[]		FONT_SIZE		= { R.dimen.abc_text_size_medium_material, R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material };

	static final String[]	ARRIVAL_TEXT_ZH	= { "進站中", "將到站", "未發車", "末班駛離", "今日停駛" };
	static final String[]	ARRIVAL_TEXT_EN	= { "Arriving", "Approaching", "Not Departed", "Last Bus Left", "No Service" };

	public static int getFontIndex() {
		return readIndex("fontsize.txt", 0);
	}

	public static int getHkWholeRouteFontIndex() {
		return readIndex("hkfontsize.txt", getFontIndex());
	}

	static int readIndex(String name, int defaultIndex) {
		try {
			String value = RecentFilterNearStopHint.readFile(name);
			if (value != null) {
				int index = Integer.parseInt(value.trim());
				if (index >= 0 && index < PRESET_COUNT) {
					return index;
				}
			}
		} catch (Exception e) {
		}
		return defaultIndex;
	}

	static int style(int index) {
		return index / 3;
	}

	// dimen resource id of the preset's text size
	public static int getFontSize(int index) {
		return FONT_SIZE[Math.abs(index) % 3];
	}

	// text size of the preset in pixels
	public static float getFontSize(Context context, int index) {
		return context.getResources().getDimension(getFontSize(index));
	}

	// the colour moved towards white by factor (0: the same, 1: white)
	public static int lighter(int color, float factor) {
		int red = (int) ((Color.red(color) * (1 - factor) / 255 + factor) * 255);
		int green = (int) ((Color.green(color) * (1 - factor) / 255 + factor) * 255);
		int blue = (int) ((Color.blue(color) * (1 - factor) / 255 + factor) * 255);
		return Color.argb(Color.alpha(color), Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
	}

	public static boolean isExtraStyle(int index) {
		return style(index) == STYLE_CIRCLE;
	}

	public static boolean isBubbleType(int index) {
		return style(index) == STYLE_BUBBLE;
	}

	// go/back circle before the routes (argument: the style, index / 3)
	public static boolean getShowSeqCircle(int style) {
		return style == STYLE_CIRCLE || style == STYLE_CUSTOM;
	}

	public static boolean getShowSeqCircleFilled(int style) {
		return style == STYLE_CUSTOM;
	}

	// stop name colour, null for the preset's default
	public static Integer getStopNameColor(int index) {
		if (style(index) != STYLE_CUSTOM) {
			return null;
		}
		return RecentStyle.readColor("customstopnamecolor", "#000000");
	}

	public static Integer getStopNameBackgroundColor(int index) {
		if (style(index) != STYLE_CUSTOM) {
			return null;
		}
		return RecentStyle.readColor("customstopnamebackground", "#ffffff");
	}

	// size of the minutes digits in the circle style, pixels
	public static float getCircleDigitFontSize(Context context, int index) {
		return getFontSize(context, index) * 1.3f;
	}

	// size of the arrival time text in the circle style, null for the other styles
	public static Float getTimeDigitFontSize(Context context, int index) {
		if (style(index) != STYLE_CIRCLE) {
			return null;
		}
		return getFontSize(context, index);
	}

	// texts of the arrival states: arriving, approaching, not departed, last bus left, no service
	public static String[] getArrivalTimeText(String lang, int index) {
		if (lang != null && lang.toLowerCase().contains("en")) {
			return ARRIVAL_TEXT_EN.clone();
		}
		return ARRIVAL_TEXT_ZH.clone();
	}

	// pointer of the bubble for gray / orange / darker / black arrival times:
	// 1 the triangle of that colour, 0 none
	public static Integer[] getTrianglePointerType(int index) {
		if (style(index) == STYLE_BUBBLE) {
			return new Integer[] { 1, 1, 1, 1 };
		}
		return new Integer[] { 0, 0, 0, 0 };
	}

	// for the custom style: the list's background colour (RecentStyle custombackground); type 1 = near-stop list
	public static void applyCustomColorRuntime(Activity activity, int index, int type) {
		try {
			if (style(index) != STYLE_CUSTOM || type != 1) {
				return;
			}
			activity.getWindow().getDecorView().setBackgroundColor(RecentStyle.readColor("custombackground", "#ffffff"));
		} catch (Exception e) {
		}
	}

	// arrival time backgrounds for gray / orange / darker / black times (argument: the style, index / 3)
	public static Integer[] getBackgroundDrawableNearestArrivalAndNearestStop(int style) {
		if (style == STYLE_CIRCLE) {
			return new Integer[] { R.drawable.circlebackgroundplatformemptybig, R.drawable.circlebackgroundplatformlightred,
					R.drawable.circlebackgroundplatformemptybigpress, R.drawable.circlebackgroundplatformemptybig };
		}
		return new Integer[] { R.drawable.arrivaltimebggray, R.drawable.arrivaltimebgorange, R.drawable.arrivaltimebgdarker,
				R.drawable.arrivaltimebgblack };
	}

	// text colour of an arrival time; null: the colour of the time (ArrivalTimeColor), as the circle style shows it
	public static Integer getArrivalTimeColorNearestArrivalAndNearestStop(int index, int estimateTime) {
		int style = style(index);
		if (style == STYLE_CIRCLE) {
			return null;
		}
		if (style == STYLE_CUSTOM) {
			return RecentStyle.readColor("customarrivaltimecolor", "#ffffff");
		}
		return Color.WHITE;
	}

	public static void setFontIndex(int index) {
		RecentFilterNearStopHint.writeFile("fontsize.txt", "" + index);
	}
}
