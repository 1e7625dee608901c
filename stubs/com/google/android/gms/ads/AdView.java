// Stand-in for the Google Mobile Ads SDK's AdView: a banner View usable in layouts that shows no ad.
// It keeps the last request given to loadAd (getAdRequest) so that a test can see whether the app asked for an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdRequest adRequest;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// no ad: nothing to show, no room taken
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void loadAd(AdRequest adRequest) {
		this.adRequest = adRequest;
	}

	public AdRequest getAdRequest() {
		return adRequest;
	}
}
