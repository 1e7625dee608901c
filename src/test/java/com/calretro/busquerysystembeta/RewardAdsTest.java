package com.calretro.busquerysystembeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.view.View;

import com.google.android.gms.ads.rewarded.RewardedAd;

import standin.StandIn;

// The "No AD" button: a rewarded ad watched to the end removes the banner ads
@RunWith(RobolectricTestRunner.class)
public class RewardAdsTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	@After
	public void noReward() {
		RewardedAd.setTestReward(null, 0);
	}

	static MainActivity watchAnAd() {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		MainActivity activity = AppDriver.start();
		View noAd = activity.findViewById(R.id.btnMainSubFuncMask);
		assertEquals(View.VISIBLE, noAd.getVisibility());
		noAd.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("去除廣告", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle(300);
		return activity;
	}

	@Test
	public void withNoAdToShowThereIsNoRewardAndTheBannerStays() throws Exception {
		MainActivity activity = watchAnAd();

		assertEquals("目前沒有廣告, 請稍後再試", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		assertTrue(Config.isShowADS(0));
	}

	@Test
	public void aRewardHidesTheBanner() throws Exception {
		RewardedAd.setTestReward("noads", 1);
		MainActivity activity = watchAnAd();

		assertEquals(View.GONE, activity.findViewById(R.id.rlAdviewText).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		assertFalse(Config.isShowADS(0));
	}
}
