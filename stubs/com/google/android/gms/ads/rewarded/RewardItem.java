// Stand-in for the Google Mobile Ads SDK's RewardItem: the type and amount of a reward.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
	private final String type;
	private final int amount;

	RewardItem(String type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	public String getType() {
		return type;
	}

	public int getAmount() {
		return amount;
	}
}
