// Stand-in for the User Messaging Platform's UserMessagingPlatform: one ConsentInformation; no form is ever needed,
// so the consent form and the privacy-options form are dismissed at once with no error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
	private static ConsentInformation consentInformation;

	public static synchronized ConsentInformation getConsentInformation(Context context) {
		if (consentInformation == null)
			consentInformation = new ConsentInformation();
		return consentInformation;
	}

	public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		listener.onConsentFormDismissed(null);
	}

	public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		listener.onConsentFormDismissed(null);
	}
}
