// Stand-in for the Google Mobile Ads SDK's RewardedAd. There is no ad to show: load() answers onAdFailedToLoad
// (no fill) and no reward is ever granted, unless a test's own call to setTestReward(type, amount) sets a reward;
// then load() succeeds and show() of each loaded ad grants that reward once. setTestReward(null, 0) clears it.
// Nothing in src/main calls setTestReward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
	private static RewardItem testReward = null;

	private RewardItem reward;

	private RewardedAd(RewardItem reward) {
		this.reward = reward;
	}

	public static void setTestReward(String type, int amount) {
		testReward = (type == null) ? null : new RewardItem(type, amount);
	}

	public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
		RewardItem item = testReward;
		if (item == null)
			callback.onAdFailedToLoad(new LoadAdError("No fill."));
		else
			callback.onAdLoaded(new RewardedAd(item));
	}

	public void show(Activity activity, OnUserEarnedRewardListener listener) {
		RewardItem item = reward;
		reward = null;
		if (item != null && listener != null)
			listener.onUserEarnedReward(item);
	}
}
