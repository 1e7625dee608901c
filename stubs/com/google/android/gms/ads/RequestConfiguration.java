// Stand-in for the Google Mobile Ads SDK's RequestConfiguration: the ad settings the app sets (child-directed tag,
// maximum content rating), kept and readable through the getters.
package com.google.android.gms.ads;

public class RequestConfiguration {
	public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
	public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
	public static final String MAX_AD_CONTENT_RATING_UNSPECIFIED = "";
	public static final String MAX_AD_CONTENT_RATING_G = "G";

	private final int tagForChildDirectedTreatment;
	private final String maxAdContentRating;

	RequestConfiguration(int tagForChildDirectedTreatment, String maxAdContentRating) {
		this.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
		this.maxAdContentRating = maxAdContentRating;
	}

	public int getTagForChildDirectedTreatment() {
		return tagForChildDirectedTreatment;
	}

	public String getMaxAdContentRating() {
		return maxAdContentRating;
	}

	public Builder toBuilder() {
		return new Builder().setTagForChildDirectedTreatment(tagForChildDirectedTreatment).setMaxAdContentRating(maxAdContentRating);
	}

	public static class Builder {
		private int tagForChildDirectedTreatment = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
		private String maxAdContentRating = MAX_AD_CONTENT_RATING_UNSPECIFIED;

		public Builder setTagForChildDirectedTreatment(int tag) {
			tagForChildDirectedTreatment = tag;
			return this;
		}

		public Builder setMaxAdContentRating(String rating) {
			maxAdContentRating = rating;
			return this;
		}

		public RequestConfiguration build() {
			return new RequestConfiguration(tagForChildDirectedTreatment, maxAdContentRating);
		}
	}
}
