// Stand-in for Play Age Signals' AgeSignalsRequest: a request for the user's age signals (carries nothing).
package com.google.android.play.agesignals;

public class AgeSignalsRequest {
	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		public AgeSignalsRequest build() {
			return new AgeSignalsRequest();
		}
	}
}
