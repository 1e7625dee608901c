// Stand-in for the Google Mobile Ads SDK's OnUserEarnedRewardListener: told the reward a watched ad grants.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
	void onUserEarnedReward(RewardItem rewardItem);
}
