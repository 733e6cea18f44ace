// Stand-in for Google Play services' ad request.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	AdRequest() {
	}

	public static final class Builder {
		public Builder setRequestAgent(String agent) {
			// The agent is dropped, unlike Play services.
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
