// Stand-in for the User Messaging Platform's ConsentRequestParameters: the app's consent-request settings, kept.
package com.google.android.ump;

public class ConsentRequestParameters {
	private final boolean tagForUnderAgeOfConsent;

	ConsentRequestParameters(boolean tagForUnderAgeOfConsent) {
		this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
	}

	public boolean isTagForUnderAgeOfConsent() {
		return tagForUnderAgeOfConsent;
	}

	public static class Builder {
		private boolean tagForUnderAgeOfConsent = false;

		public Builder setTagForUnderAgeOfConsent(boolean tag) {
			tagForUnderAgeOfConsent = tag;
			return this;
		}

		public ConsentRequestParameters build() {
			return new ConsentRequestParameters(tagForUnderAgeOfConsent);
		}
	}
}
