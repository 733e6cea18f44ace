/*
 * Holds a signed-in user's profile and moves it between a server JSON object, a set of
 * shared-preference entries and an empty store. parseUser builds a User from JSON, storeUser
 * persists it, getStoredUser rebuilds it later and clear removes it. All three preference methods
 * share one fixed set of thirteen keys, so adding a persisted field means adding its key to
 * storeUser, clear and getStoredUser alike. A stored id above zero is what getStoredUser takes as
 * proof that a user is present.
 */
package ma.itaxi.android.beans;

import android.content.Context;

import java.io.Serializable;

import ma.itaxi.android.utils.PreferencesManager;
import ma.itaxi.android.utils.Utils;

import org.json.JSONObject;

/**
 * This class is created to manage the user profile information
 * 
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;
	private int id;
	private String firstName;
	private String lastName;
	private String email;
	private String phone;
	/**
	 * token appears in toString but parseUser never fills it and storeUser does not persist it, so
	 * it is lost across a store and reload.
	 */
	private String token;
	private String sessionToken;
	private boolean phoneConfirmed;
	private boolean emailConfirmed;
	private boolean termsConfirmed;
	private boolean blocked;
	private boolean upgradeNeeded;
	/**
	 * Both corporate fields come from paymentOptions.corporate in the JSON and are persisted, but
	 * toString leaves them out.
	 */
	private boolean corporatePaymentOptionEnabled;
	private String nameCorporate;

	/**
	 * Returns null only when job is null. Otherwise the User is created before any field is read.
	 * If a key is missing or has the wrong type, the exception is printed and the partly filled
	 * User is still returned. For example, JSON with id 5 and no sessiontoken yields a User with
	 * id 5 and every other field at its default.
	 */
	public static User parseUser(JSONObject job) {
		User user = null;
		if (job != null) {
			try {
				user = new User();
				user.setId(job.getInt("id"));
				// A negative id skips every other field and returns a User carrying only that id.
				// An id of zero passes here, although getStoredUser later treats a stored 0 as no
				// user.
				if (user.getId() >=0) {
					// Each string is read raw with getString, which throws on a missing key. It is
					// kept only if Utils.check accepts it, and otherwise replaced by an empty
					// string.
					user.setSessionToken(Utils.check(job.getString("sessiontoken")) ? job
							.getString("sessiontoken") : "");
					user.setEmail(Utils.check(job.getString("email")) ? job
							.getString("email") : "");
					user.setPhone(Utils.check(job.getString("mobile")) ? job
							.getString("mobile") : "");
					user.setFirstName(Utils.check(job.getString("firstName")) ? job
							.getString("firstName") : "");
					user.setLastName(Utils.check(job.getString("lastName")) ? job
							.getString("lastName") : "");
					// Flags are vetted through their string form but stored from getBoolean; a
					// value that Utils.check rejects becomes false.
					user.setEmailConfirmed(Utils.check(job.getString("confirmedEmail")) ? job
							.getBoolean("confirmedEmail") : false);
					user.setPhoneConfirmed(Utils.check(job.getString("confirmedMobile")) ? job
							.getBoolean("confirmedMobile") : false);
					user.setTermsConfirmed(Utils.check(job.getString("confirmedTerms")) ? job
							.getBoolean("confirmedTerms") : false);
					user.setBlocked(Utils.check(job.getString("blocked")) ? job
							.getBoolean("blocked") : false);
					user.setUpgradeNeeded(Utils.check(job.getString("upgradeNeeded")) ? job
							.getBoolean("upgradeNeeded") : false);
					// The corporate values have no fallback: a missing paymentOptions or corporate
					// object throws, leaving both corporate fields at their defaults.
					user.setCorporatePaymentOptionEnabled(job.getJSONObject(
							"paymentOptions").getJSONObject("corporate")
							.getBoolean("has"));
					user.setNameCorporate(job.getJSONObject("paymentOptions")
							.getJSONObject("corporate").getString("name"));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return user;
	}

	/**
	 * Writes each persisted field under its own key, and mUser must be non-null. getStoredUser
	 * rebuilds a user only when the id written here is above zero.
	 */
	public static void storeUser(Context mContext, User mUser) {
		PreferencesManager.saveIntegerToSharedPreferences(mContext,
				"TAXI_SP_USER_ID", mUser.getId());
		PreferencesManager.saveStringToSharedPreferences(mContext,
				"TAXI_SP_USER_EMAIL", mUser.getEmail());
		PreferencesManager.saveStringToSharedPreferences(mContext,
				"TAXI_SP_USER_FIRST_NAME", mUser.getFirstName());
		PreferencesManager.saveStringToSharedPreferences(mContext,
				"TAXI_SP_USER_LAST_NAME", mUser.getLastName());
		PreferencesManager.saveStringToSharedPreferences(mContext,
				"TAXI_SP_USER_PHONE", mUser.getPhone());
		PreferencesManager.saveBooleanToSharedPreferences(mContext,
				"TAXI_SP_USER_EMAIL_CONFIRMED", mUser.isEmailConfirmed());
		PreferencesManager.saveBooleanToSharedPreferences(mContext,
				"TAXI_SP_USER_PHONE_CONFIRMED", mUser.isPhoneConfirmed());
		PreferencesManager.saveBooleanToSharedPreferences(mContext,
				"TAXI_SP_USER_TERMS_CONFIRMED", mUser.isTermsConfirmed());
		PreferencesManager.saveBooleanToSharedPreferences(mContext,
				"TAXI_SP_USER_BLOCKED", mUser.isBlocked());
		PreferencesManager.saveBooleanToSharedPreferences(mContext,
				"TAXI_SP_USER_UPGRADE_NEEDED", mUser.isUpgradeNeeded());
		PreferencesManager.saveStringToSharedPreferences(mContext,
				"TAXI_SP_USER_SESSION_TOKEN", mUser.getSessionToken());
		PreferencesManager.saveBooleanToSharedPreferences(mContext,
				"TAXI_SP_USER_PAYMENT_OPTION",
				mUser.isCorporatePaymentOptionEnabled());
		PreferencesManager.saveStringToSharedPreferences(mContext,
				"TAXI_SP_USER_CORPORATE_NAME", mUser.getNameCorporate());
	}

	/**
	 * Removes the same thirteen keys that storeUser writes. Keep the two lists identical so that
	 * no field survives a clear.
	 */
	public static void clear(Context mContext) {
		PreferencesManager.removeFromSharedPreferences(mContext,
				"TAXI_SP_USER_ID");
		PreferencesManager.removeFromSharedPreferences(mContext,
				"TAXI_SP_USER_EMAIL");
		PreferencesManager.removeFromSharedPreferences(mContext,
				"TAXI_SP_USER_FIRST_NAME");
		PreferencesManager.removeFromSharedPreferences(mContext,
				"TAXI_SP_USER_LAST_NAME");
		PreferencesManager.removeFromSharedPreferences(mContext,
				"TAXI_SP_USER_PHONE");
		PreferencesManager.removeFromSharedPreferences(mContext,
				"TAXI_SP_USER_EMAIL_CONFIRMED");
		PreferencesManager.removeFromSharedPreferences(mContext,
				"TAXI_SP_USER_PHONE_CONFIRMED");
		PreferencesManager.removeFromSharedPreferences(mContext,
				"TAXI_SP_USER_TERMS_CONFIRMED");
		PreferencesManager.removeFromSharedPreferences(mContext,
				"TAXI_SP_USER_BLOCKED");
		PreferencesManager.removeFromSharedPreferences(mContext,
				"TAXI_SP_USER_UPGRADE_NEEDED");
		PreferencesManager.removeFromSharedPreferences(mContext,
				"TAXI_SP_USER_SESSION_TOKEN");
		PreferencesManager.removeFromSharedPreferences(mContext,
				"TAXI_SP_USER_PAYMENT_OPTION");
		PreferencesManager.removeFromSharedPreferences(mContext,
				"TAXI_SP_USER_CORPORATE_NAME");

	}

	/**
	 * Returns null when the stored id is not above zero or when any read throws.
	 */
	public static User getStoredUser(Context mContext) {
		User user = null;
		try {
			int userId = PreferencesManager.readIntegerFromSharedPreferences(
					mContext, "TAXI_SP_USER_ID");
			if (userId > 0) {
				user = new User();
				// The id is read a second time from the same key instead of reusing userId.
				user.setId(PreferencesManager.readIntegerFromSharedPreferences(
						mContext, "TAXI_SP_USER_ID"));
				user.setEmail(PreferencesManager.readStringFromSharedPreferences(
						mContext, "TAXI_SP_USER_EMAIL"));
				user.setEmailConfirmed(PreferencesManager
						.readBooleanFromSharedPreferences(mContext,
								"TAXI_SP_USER_EMAIL_CONFIRMED"));
				user.setLastName(PreferencesManager
						.readStringFromSharedPreferences(mContext,
								"TAXI_SP_USER_LAST_NAME"));
				user.setFirstName(PreferencesManager
						.readStringFromSharedPreferences(mContext,
								"TAXI_SP_USER_FIRST_NAME"));
				user.setPhone(PreferencesManager
						.readStringFromSharedPreferences(mContext,
								"TAXI_SP_USER_PHONE"));
				user.setPhoneConfirmed(PreferencesManager
						.readBooleanFromSharedPreferences(mContext,
								"TAXI_SP_USER_PHONE_CONFIRMED"));
				user.setSessionToken(PreferencesManager
						.readStringFromSharedPreferences(mContext,
								"TAXI_SP_USER_SESSION_TOKEN"));
				user.setTermsConfirmed(PreferencesManager
						.readBooleanFromSharedPreferences(mContext,
								"TAXI_SP_USER_TERMS_CONFIRMED"));
				user.setBlocked(PreferencesManager
						.readBooleanFromSharedPreferences(mContext,
								"TAXI_SP_USER_BLOCKED"));
				user.setUpgradeNeeded(PreferencesManager
						.readBooleanFromSharedPreferences(mContext,
								"TAXI_SP_USER_UPGRADE_NEEDED"));
				user.setCorporatePaymentOptionEnabled(PreferencesManager
						.readBooleanFromSharedPreferences(mContext,
								"TAXI_SP_USER_PAYMENT_OPTION"));
				user.setNameCorporate(PreferencesManager
						.readStringFromSharedPreferences(mContext,
								"TAXI_SP_USER_CORPORATE_NAME"));

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike parseUser, a failure partway through discards the half-built user rather than
			// returning it.
			user = null;
		}
		return user;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isPhoneConfirmed() {
		return phoneConfirmed;
	}

	public void setPhoneConfirmed(boolean phoneConfirmed) {
		this.phoneConfirmed = phoneConfirmed;
	}

	public boolean isEmailConfirmed() {
		return emailConfirmed;
	}

	public void setEmailConfirmed(boolean emailConfirmed) {
		this.emailConfirmed = emailConfirmed;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public boolean isTermsConfirmed() {
		return termsConfirmed;
	}

	public void setTermsConfirmed(boolean termsConfirmed) {
		this.termsConfirmed = termsConfirmed;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isUpgradeNeeded() {
		return upgradeNeeded;
	}

	public String getNameCorporate() {
		return nameCorporate;
	}

	public void setNameCorporate(String nameCorporate) {
		this.nameCorporate = nameCorporate;
	}

	public boolean isCorporatePaymentOptionEnabled() {
		return corporatePaymentOptionEnabled;
	}

	public void setCorporatePaymentOptionEnabled(
			boolean corporatePaymentOptionEnabled) {
		this.corporatePaymentOptionEnabled = corporatePaymentOptionEnabled;
	}

	public void setUpgradeNeeded(boolean upgradeNeeded) {
		this.upgradeNeeded = upgradeNeeded;
	}

	/**
	 * Includes token and sessionToken but omits the two corporate fields.
	 */
	@Override
	public String toString() {
		return "User [id=" + id + ", firstName=" + firstName + ", lastName="
				+ lastName + ", email=" + email + ", phone=" + phone
				+ ", token=" + token + ", sessionToken=" + sessionToken
				+ ", phoneConfirmed=" + phoneConfirmed + ", emailConfirmed="
				+ emailConfirmed + ", termsConfirmed=" + termsConfirmed
				+ ", blocked=" + blocked + ", upgradeNeeded=" + upgradeNeeded
				+ "]";
	}
}
