// Stand-in for Play Age Signals' AgeSignalsManager: answers as Play does for a user outside the regions that the
// policy covers (success, no user status, no ages, no install id), unless a test's own call to
// AgeSignalsManagerFactory.setTestResult / setTestErrorCode set another answer.
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AgeSignalsManager {
	AgeSignalsManager() {
	}

	public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
		if (AgeSignalsManagerFactory.testErrorCode != null)
			return Tasks.forException(new AgeSignalsException(AgeSignalsManagerFactory.testErrorCode));
		return Tasks.forResult(new AgeSignalsResult(null, AgeSignalsManagerFactory.testUserStatus,
				AgeSignalsManagerFactory.testAgeLower, AgeSignalsManagerFactory.testAgeUpper));
	}
}
