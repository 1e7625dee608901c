// Stand-in for the User Messaging Platform's UserMessagingPlatform: one ConsentInformation; no form is ever needed,
// so the consent form and the privacy-options form are dismissed at once with no error. A test's own call to
// setTestConsentRequired(true) makes the next consent updates answer REQUIRED (a form that was not answered);
// setTestConsentRequired(false) restores the default. Nothing in src/main calls it.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
	private static ConsentInformation consentInformation;
	static boolean testConsentRequired = false;

	public static void setTestConsentRequired(boolean required) {
		testConsentRequired = required;
	}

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
