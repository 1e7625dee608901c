package com.calretro.busquerysystembeta;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

// Typefaces of the lists and tiles, from the platform fonts: condensed sans-serif for English texts
// (long names fit a row), the default sans-serif for Chinese texts
public class FontFace {

	static Typeface	mFaceZh	= null;
	static Typeface	mFaceEn	= null;

	public static void init(Context context, String lang) {
		mFaceZh = Typeface.create("sans-serif", Typeface.NORMAL);
		mFaceEn = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
	}

	static Typeface getFace(Context context, String lang) {
		if (mFaceZh == null || mFaceEn == null) {
			init(context, lang);
		}
		return (lang != null && lang.toLowerCase().contains("en")) ? mFaceEn : mFaceZh;
	}

	public static void setFont(String lang, Context context, TextView tv) {
		tv.setTypeface(getFace(context, lang));
	}

	public static void setFont(String lang, Context context, TextView tv, boolean bold) {
		tv.setTypeface(getFace(context, lang), bold ? Typeface.BOLD : Typeface.NORMAL);
	}
}
