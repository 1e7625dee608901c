package com.calretro.busquerysystembeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.StopInfo;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SpokenQueryTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	static MainActivity said(String text) {
		return said(text, AppDriver.LAT, AppDriver.LON);
	}

	static MainActivity said(String text, double lat, double lon) {
		AppDriver.installedFromPlay();
		AppDriver.at(lat, lon);
		MainActivity activity = AppDriver.start();
		ArrayList<String> results = new ArrayList<String>();
		results.add(text);
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
		return activity;
	}

	// the recognizer's text goes to the dialogue manager; without the speech service no intent comes back, and a
	// text naming no stop gets the "don't understand" answer
	@Test
	public void aSpokenQueryNamingNoStopGetsTheDontUnderstandAnswer() throws Exception {
		MainActivity activity = said("我要去火車站");

		assertEquals("我要去火車站", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(answer).getMessage().toString().startsWith("我不太理解你說的話"));
	}

	// a text naming a stop asks for the buses to it: route 103 from Keelung Station (the position) to 海科館; its bus
	// there starts at Keelung Station and has not left yet, and the answer says so
	@Test
	public void aSpokenQueryNamingAStopListsTheBusToIt() throws Exception {
		MainActivity activity = said("我要去海科館");

		assertTrue(AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000));
		RouteListActivity routes = AppDriver.next(activity);
		ListView list = (ListView) routes.findViewById(R.id.lvShowInfoDetaiInfo);
		assertEquals(1, list.getAdapter().getCount());
		StopInfo stop = (StopInfo) list.getAdapter().getItem(0);
		assertEquals("kee03590", stop.routeId);
		assertEquals("kee1001", stop.stopLocationId);
		assertEquals("0", stop.goBack);
		assertEquals("從基隆車站到海科館的103尚未發車", ShadowToast.getTextOfLatestToast());
	}

	// from 海科館 to 八斗子: route 103 leaves Keelung Station every 15 minutes and takes 17 to 海科館, so a bus is always
	// on its way, and the answer gives its time
	@Test
	public void aSpokenQueryNamingAStopABusIsOnItsWayToAnswersWithItsTime() throws Exception {
		MainActivity activity = said("我要去八斗子", 25.13770, 121.80000);

		assertTrue(AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("103公車約\\d+(秒|分鐘)後到達海科館站"));
	}
}
