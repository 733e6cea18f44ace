// Stand-in for the Facebook SDK's user profile: the current one is whatever a test or a run has set (none by default).
package com.facebook;

public final class Profile {
	private static volatile Profile current;

	private final String id, firstName, lastName;

	public Profile(String id, String firstName, String lastName) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public static Profile getCurrentProfile() {
		return current;
	}

	public static void setCurrentProfile(Profile profile) {
		current = profile;
	}

	public String getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}
