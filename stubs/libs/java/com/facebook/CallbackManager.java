// Stand-in for the Facebook SDK's callback manager: hands a login activity result to the callback LoginManager registered for it.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public final class CallbackManager {
	public static final class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private CallbackManager() {
	}

	/** True when the result was a login's and went to the registered callback. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// The data intent is ignored, though the real SDK reads the login result from it.
		return LoginManager.getInstance().onActivityResult(this, requestCode, resultCode);
	}
}
