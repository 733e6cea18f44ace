// Stand-in for the Facebook SDK's entry point: nothing to initialise, as no sign-in service is reached.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	public static String getSdkVersion() {
		// A fixed text, unlike the real SDK's version number.
		return "stand-in";
	}

	public static void sdkInitialize(Context context) {
	}
}
