package com.calretro.busquerysystembeta.service;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import com.calretro.busquerysystembeta.RouteStopActivity;

import java.util.ArrayList;
import java.util.Locale;

// The platform TextToSpeech: speaks the text given to the constructor, and each text given after it, in order, as soon as the engine is ready,
// in Taiwanese Mandarin for the Taiwan cities, else in English
public class TTS implements TextToSpeech.OnInitListener {

	TextToSpeech	tts;
	Locale			mLocale;
	boolean			bReady		= false;
	ArrayList<String>	mPending	= new ArrayList<String>();

	public TTS(Activity activity, String text, String cityId) {
		boolean bTaiwan = RouteStopActivity.isTaiwanCity(cityId) || cityId.equals("twn") || cityId.equals("any");
		mLocale = bTaiwan ? Locale.TAIWAN : Locale.ENGLISH;
		mPending.add(text);
		tts = new TextToSpeech(activity, this);
	}

	// the same from a context that is not an activity (the arrival-alarm service CarTrackingNotification)
	public TTS(android.content.Context context, String text, String cityId) {
		boolean bTaiwan = RouteStopActivity.isTaiwanCity(cityId) || cityId.equals("twn") || cityId.equals("any");
		mLocale = bTaiwan ? Locale.TAIWAN : Locale.ENGLISH;
		mPending.add(text);
		tts = new TextToSpeech(context, this);
	}

	@Override
	public synchronized void onInit(int status) {
		if (status != TextToSpeech.SUCCESS) {
			return;
		}
		try {
			tts.setLanguage(mLocale);
		} catch (Exception e) {
		}
		bReady = true;
		for (String text : mPending) {
			speakNow(text);
		}
		mPending.clear();
	}

	// speaks the text now, or once the engine is ready
	public synchronized void speak(String text) {
		if (!bReady) {
			mPending.add(text);
			return;
		}
		speakNow(text);
	}

	void speakNow(String text) {
		try {
			tts.speak(text, TextToSpeech.QUEUE_ADD, null, "busquery");
		} catch (Exception e) {
		}
	}

	public void shutDown() {
		try {
			tts.stop();
			tts.shutdown();
		} catch (Exception e) {
		}
	}
}
