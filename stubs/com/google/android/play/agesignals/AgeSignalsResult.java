// Stand-in for Play Age Signals' AgeSignalsResult: the user status, the age range and the install id (each may be null).
package com.google.android.play.agesignals;

public class AgeSignalsResult {
	private final String installId;
	private final Integer userStatus;
	private final Integer ageLower;
	private final Integer ageUpper;

	AgeSignalsResult(String installId, Integer userStatus, Integer ageLower, Integer ageUpper) {
		this.installId = installId;
		this.userStatus = userStatus;
		this.ageLower = ageLower;
		this.ageUpper = ageUpper;
	}

	public String installId() {
		return installId;
	}

	public Integer userStatus() {
		return userStatus;
	}

	public Integer ageLower() {
		return ageLower;
	}

	public Integer ageUpper() {
		return ageUpper;
	}
}
