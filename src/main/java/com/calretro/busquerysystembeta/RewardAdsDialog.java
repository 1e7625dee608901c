package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * The "No AD" dialog: watching one rewarded ad removes the banner ads for NOADS_HOURS hours. The end of that
 * period is kept in settings slot Config.NOADS_UNTIL_SLOT, which Config.isShowADS reads.
 */
public class RewardAdsDialog {

	public static boolean enableRewardAds = true;

	static final int NOADS_HOURS = 24;

	Activity mActivity;
	Context mContext;
	String mLanguage;
	Runnable mOnReward;		// run after a reward, may be null

	public RewardAdsDialog(Activity activity, Context context, String lang, Runnable onReward) {
		mActivity = activity;
		mContext = context;
		mLanguage = lang;
		mOnReward = onReward;
	}

	public void show() {
		try {
			new AlertDialog.Builder(mActivity)
					.setTitle(Translation.translation(mLanguage, "去除廣告", "No AD"))
					.setMessage(Translation.translation(mLanguage,
							"觀看一則獎勵廣告後, " + NOADS_HOURS + " 小時內不顯示橫幅廣告。",
							"Watch one rewarded ad and the banner ads are removed for " + NOADS_HOURS + " hours."))
					.setPositiveButton(Translation.translation(mLanguage, "觀看廣告", "Watch Ad"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loadRewardedAd();
						}
					})
					.setNegativeButton(Translation.translation(mLanguage, "取消", "Cancel"), null)
					.show();
		} catch (Exception e) {
		}
	}

	void loadRewardedAd() {
		RewardedAd.load(mContext, Config.routeCode, Config.getAdquest(), new RewardedAdLoadCallback() {
			@Override
			public void onAdLoaded(RewardedAd rewardedAd) {
				rewardedAd.show(mActivity, new OnUserEarnedRewardListener() {
					@Override
					public void onUserEarnedReward(RewardItem rewardItem) {
						rewarded();
					}
				});
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "目前沒有廣告, 請稍後再試",
						"No ad now, please try again later"), Toast.LENGTH_LONG).show();
			}
		});
	}

	void rewarded() {
		long until = System.currentTimeMillis() + NOADS_HOURS * 3600000L;
		RecentFilterNearStopHint.writeRecentMode("" + until, Config.NOADS_UNTIL_SLOT);
		try {
			View adLayout = mActivity.findViewById(R.id.rlAdviewText);
			if (adLayout != null)
				adLayout.setVisibility(View.GONE);
			View adView = mActivity.findViewById(R.id.adView);
			if (adView != null)
				adView.setVisibility(View.GONE);
		} catch (Exception e) {
		}
		if (mOnReward != null)
			mOnReward.run();
	}
}
