// Stand-in for the Facebook SDK's login result: its profile is Profile.getCurrentProfile().
package com.facebook.login;

/**
 * Carries no access token or granted permissions, unlike the real SDK's result.
 */
public final class LoginResult {
	LoginResult() {
	}
}
