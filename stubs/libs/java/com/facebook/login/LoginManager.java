// Stand-in for the Facebook SDK's login manager: a login succeeds only when a profile has been set (Profile.setCurrentProfile), else it is cancelled.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public final class LoginManager {
	/** The request code a login result comes back with. */
	public static final int REQUEST_CODE = 0xface;

	private static final LoginManager INSTANCE = new LoginManager();

	private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<CallbackManager, FacebookCallback<LoginResult>>();

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbacks.put(callbackManager, callback);
	}

	/**
	 * Does nothing in this stub, so a set profile stays current; the real SDK clears the access
	 * token and current profile.
	 */
	public void logOut() {
	}

	/** Starts no sign-in screen: the fragment gets the result in onActivityResult on the main looper, OK when a profile is set. */
	public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
		// The permissions argument goes unused.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				fragment.onActivityResult(REQUEST_CODE, Profile.getCurrentProfile() != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
			}
		});
	}

	/** Called by CallbackManager.onActivityResult: hands a login result to the callback registered on that manager. */
	public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode) {
		FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
		if (requestCode != REQUEST_CODE || callback == null)
			return false;
		if (resultCode == Activity.RESULT_OK)
			callback.onSuccess(new LoginResult());
		else
			callback.onCancel();
		return true;
	}
}
