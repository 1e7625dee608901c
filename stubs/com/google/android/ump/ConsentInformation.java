// Stand-in for the User Messaging Platform's ConsentInformation: consent is not required where the stand-in runs.
// Until the first requestConsentInfoUpdate the status is UNKNOWN; the update succeeds at once and then consent is
// NOT_REQUIRED (REQUIRED after a test's own UserMessagingPlatform.setTestConsentRequired(true)), privacy options are
// NOT_REQUIRED and ads may be requested when consent is not required.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
	public interface ConsentStatus {
		int UNKNOWN = 0;
		int NOT_REQUIRED = 1;
		int REQUIRED = 2;
		int OBTAINED = 3;
	}

	public enum PrivacyOptionsRequirementStatus {
		UNKNOWN,
		NOT_REQUIRED,
		REQUIRED
	}

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError formError);
	}

	private int consentStatus = ConsentStatus.UNKNOWN;
	private PrivacyOptionsRequirementStatus privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN;

	ConsentInformation() {
	}

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
		consentStatus = UserMessagingPlatform.testConsentRequired ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
		privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
		onSuccess.onConsentInfoUpdateSuccess();
	}

	public int getConsentStatus() {
		return consentStatus;
	}

	public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
		return privacyOptionsRequirementStatus;
	}

	public boolean canRequestAds() {
		return consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED;
	}
}
