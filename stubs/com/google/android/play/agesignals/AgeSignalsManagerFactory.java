// Stand-in for Play Age Signals' AgeSignalsManagerFactory: makes the stand-in AgeSignalsManager.
// setTestResult(userStatus, ageLower, ageUpper) and setTestErrorCode(code) are for a test's own call only: the next
// checks answer that status and ages, or fail with an AgeSignalsException of that code. setTestResult(null, null, null)
// restores the default answer (no user status). Nothing in src/main calls them.
package com.google.android.play.agesignals;

import android.content.Context;

public class AgeSignalsManagerFactory {
	static Integer testUserStatus = null;
	static Integer testAgeLower = null;
	static Integer testAgeUpper = null;
	static Integer testErrorCode = null;

	public static AgeSignalsManager create(Context context) {
		return new AgeSignalsManager();
	}

	public static void setTestResult(Integer userStatus, Integer ageLower, Integer ageUpper) {
		testUserStatus = userStatus;
		testAgeLower = ageLower;
		testAgeUpper = ageUpper;
		testErrorCode = null;
	}

	public static void setTestErrorCode(int errorCode) {
		testErrorCode = errorCode;
	}
}
