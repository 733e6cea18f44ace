/*
 * Drives RegistrationActivity, and MainActivity for logout and a stale session, through onboarding
 * against the per-test server. account creates and signs in a real server user with chosen flags,
 * while stored only writes a local user, so start-up routing can be tested without any server
 * call. start builds the activity and settles it, and next reads which activity or intent it
 * launched. status posts a session body straight to the server to check whether a token still
 * works there.
 */
package ma.itaxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Profile;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ma.itaxi.android.beans.Reservation;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.fragments.AuthentificationFragment;
import ma.itaxi.android.fragments.CGUFragment;
import ma.itaxi.android.fragments.ConfirmPhoneFragment;
import ma.itaxi.android.fragments.VerifyFragment;
import ma.itaxi.android.utils.Services;

/** The onboarding jobs: the start route, sign-up, sign-in, Facebook, forgotten password, terms, phone, blocked, upgrade, logout. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends Harness {

	private static final String EMAIL = "ali@itaxi.ma";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The current profile is kept process-wide, so one set by a Facebook test would otherwise leak
	 * into the next test.
	 */
	@After
	public void noProfile() {
		Profile.setCurrentProfile(null);
	}

	/** An account made on the server with the flags given (key, value pairs), then signed in and stored. */
	private User account(Object... flags) {
		// Key, value pairs are applied after sign-up and before sign-in, so the stored user
		// carries them; account("confirmedTerms", true) gives terms done and the phone still to
		// verify.
		Services.subscribe(app, EMAIL, "Ali", "Amrani", "secret");
		for (int i = 0; i < flags.length; i += 2)
			server.user(EMAIL).put((String) flags[i], flags[i + 1]);
		return Services.signInWithEmail(app, EMAIL, "secret");
	}

	/** Stores a user with these flags, as a previous sign-in would have. */
	private void stored(boolean blocked, boolean upgrade, boolean terms, boolean phone) {
		// A local user with id 7 and no session token; start-up routing reads only these flags.
		User u = new User();
		u.setId(7);
		u.setBlocked(blocked);
		u.setUpgradeNeeded(upgrade);
		u.setTermsConfirmed(terms);
		u.setPhoneConfirmed(phone);
		User.storeUser(app, u);
	}

	private static RegistrationActivity start(Intent intent) {
		// Every call builds a new activity, and the settle lets its start-up requests and routing
		// finish.
		RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().visible().get();
		settle();
		return a;
	}

	private static RegistrationActivity start() {
		return start(null);
	}

	private static Fragment top(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static View screenOf(RegistrationActivity a) {
		return top(a).getView();
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static String error(View root, int id) {
		CharSequence e = ((EditText) root.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private String s(int id, Object... args) {
		return app.getString(id, args);
	}

	private static String next(android.app.Activity a) {
		// The shadow hands out each started intent once, so a second call gives the next one or
		// null. An explicit intent gives its class name; an implicit one gives action and data,
		// such as the dial action followed by the tel: number.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getData();
	}

	/** Opens a sub-view of the login screen (txt_connexion or txt_subscribe) and returns the fragment's view. */
	private static View open(RegistrationActivity a, int link) {
		click(screenOf(a).findViewById(link));
		return screenOf(a);
	}

	/** The HTTP status the server gives a call to a path guarded by the session. */
	private int status(String path, User u) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		// Writing a body makes the connection a POST; the JSON carries the id and token the server
		// checks, giving 200 for a live session and 401 after logout.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("{\"id\":" + u.getId() + ",\"sessionToken\":\"" + u.getSessionToken() + "\"}")
					.getBytes(StandardCharsets.UTF_8));
		}
		return c.getResponseCode();
	}

	@Test
	public void routeAtStart() {
		// With no stored user the login fragment is shown.
		assertTrue(top(start()) instanceof AuthentificationFragment);
		// each flag wins over those after it: blocked, upgrade, terms, phone
		stored(true, true, false, false);
		start();
		assertEquals(s(R.string.frag_conf_aero_blocked), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_message));
		stored(false, true, false, false);
		start();
		// The upgrade dialog has a yes button but no txt_message, which tells it apart from the
		// blocked dialog.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.txt_message));
		stored(false, false, false, false);
		assertTrue(top(start()) instanceof CGUFragment);
		stored(false, false, true, false);
		assertTrue(top(start()) instanceof VerifyFragment);
		stored(false, false, true, true);
		RegistrationActivity a = start();
		// A user with every flag confirmed goes straight to MainActivity, and the registration
		// screen finishes.
		assertEquals(MainActivity.class.getName(), next(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void signUpWithEmail() {
		RegistrationActivity a = start();
		View v = open(a, R.id.txt_subscribe);
		type(v, R.id.edit_name, "Amrani");
		type(v, R.id.edit_name2, "Ali");
		type(v, R.id.edit_email, EMAIL);
		type(v, R.id.edit_password, "secret");
		click(v.findViewById(R.id.btn_validate));
		waitFor("terms", () -> top(a) instanceof CGUFragment);
		// edit_name feeds the last name and edit_name2 the first name.
		assertEquals("Ali", server.user(EMAIL).get("firstName"));
		assertEquals("Amrani", server.user(EMAIL).get("lastName"));
		assertEquals(server.user(EMAIL).get("id"), User.getStoredUser(a).getId());
		// the same e-mail again
		User.clear(app);
		RegistrationActivity b = start();
		View w = open(b, R.id.txt_subscribe);
		type(w, R.id.edit_name, "Bennani");
		type(w, R.id.edit_name2, "Sara");
		// The same address in upper case counts as the existing account: the toast appears, the
		// first account is unchanged and nothing is stored.
		type(w, R.id.edit_email, EMAIL.toUpperCase());
		type(w, R.id.edit_password, "other");
		click(w.findViewById(R.id.btn_validate));
		assertEquals(s(R.string.msg_account_already_exist), toast());
		assertEquals("Ali", server.user(EMAIL).get("firstName"));
		assertNull(User.getStoredUser(b));
	}

	@Test
	public void signInWithEmail() throws Exception {
		account("confirmedTerms", true, "confirmedMobile", true);
		User.clear(app);
		RegistrationActivity a = start();
		View v = open(a, R.id.txt_connexion);
		type(v, R.id.edit_login, EMAIL);
		type(v, R.id.edit_pwd, "wrong");
		click(v.findViewById(R.id.btn_connect));
		// A wrong password shows the toast and neither stores a user nor starts an activity.
		assertEquals(s(R.string.msg_wrong_auth), toast());
		assertNull(User.getStoredUser(a));
		assertNull(next(a));
		type(v, R.id.edit_pwd, "secret");
		click(v.findViewById(R.id.btn_connect));
		assertEquals(MainActivity.class.getName(), next(a));
		User u = User.getStoredUser(a);
		assertEquals(EMAIL, u.getEmail());
		// The stored token is accepted by the server on a guarded path.
		assertEquals(200, status("/traveler/balance", u));
		// back from the sign-in view returns to the first login view
		a.onBackPressed();
		assertNotNull(screenOf(a).findViewById(R.id.txt_subscribe));
	}

	@Test
	public void signInWithFacebook() {
		// The fbId links the server account to the profile used below.
		account("confirmedTerms", true, "confirmedMobile", true, "fbId", "fb-42");
		User.clear(app);
		RegistrationActivity a = start();
		View v = open(a, R.id.txt_connexion);
		// no profile: the stand-in cancels, nothing happens
		click(v.findViewById(R.id.lyt_facebook_login));
		assertNull(User.getStoredUser(a));
		assertNull(toast());
		Profile.setCurrentProfile(new Profile("fb-42", "Ali", "Amrani"));
		click(v.findViewById(R.id.lyt_facebook_login));
		waitFor("main", () -> User.getStoredUser(a) != null);
		// The extra settle lets the activity start that follows storing the user take place.
		settle();
		assertEquals(EMAIL, User.getStoredUser(a).getEmail());
		assertEquals(MainActivity.class.getName(), next(a));
		// an unknown Facebook profile makes a new account, which then accepts the terms
		User.clear(app);
		RegistrationActivity b = start();
		Profile.setCurrentProfile(new Profile("fb-43", "Sara", "Bennani"));
		// An unknown profile signs up a new account, which goes on to the terms step.
		click(open(b, R.id.txt_subscribe).findViewById(R.id.lyt_facebook_login));
		waitFor("terms", () -> top(b) instanceof CGUFragment);
		assertEquals("Sara", User.getStoredUser(b).getFirstName());
	}

	@Test
	public void forgotPassword() {
		account();
		User.clear(app);
		RegistrationActivity a = start();
		View v = open(a, R.id.txt_connexion);
		type(v, R.id.edit_login, EMAIL);
		type(v, R.id.edit_pwd, "wrong");
		click(v.findViewById(R.id.btn_connect));
		click(v.findViewById(R.id.txt_password_forgotten));
		Dialog d = ShadowDialog.getLatestDialog();
		// prefilled with the last e-mail tried
		assertEquals(EMAIL, text(d.getWindow().getDecorView(), R.id.edit_pwd));
		click(d.findViewById(R.id.btn_recup));
		assertEquals(s(R.string.msg_forgot_pwd_succes, EMAIL), toast());
		assertFalse(d.isShowing());
		String mail = server.mail(EMAIL);
		// The new password is the last space-separated word of the mail the server recorded;
		// signing in with it shows the reset worked.
		String pwd = mail.substring(mail.lastIndexOf(' ') + 1);
		assertEquals(EMAIL, Services.signInWithEmail(app, EMAIL, pwd).getEmail());
		// an unknown e-mail: failure, and the dialog opens again
		click(v.findViewById(R.id.txt_password_forgotten));
		Dialog e = ShadowDialog.getLatestDialog();
		type(e.getWindow().getDecorView(), R.id.edit_pwd, "nobody@itaxi.ma");
		click(e.findViewById(R.id.btn_recup));
		assertEquals(s(R.string.msg_forgot_pwd_fail, "nobody@itaxi.ma"), toast());
		// After a failure a new dialog is shown rather than the old one being kept.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog() != e);
	}

	@Test
	public void acceptTerms() throws Exception {
		account();
		RegistrationActivity a = start();
		assertTrue(top(a) instanceof CGUFragment);
		click(screenOf(a).findViewById(R.id.txt_cgu));
		Dialog d = ShadowDialog.getLatestDialog();
		WebView web = d.findViewById(R.id.web);
		// The terms dialog loads the bundled asset, which must exist and be non-empty.
		assertEquals("file:///android_asset/terms.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(app.getAssets().open("terms.html").read() != -1);
		click(d.findViewById(R.id.btn_yes));
		assertFalse(d.isShowing());
		click(screenOf(a).findViewById(R.id.btn_validate));
		waitFor("phone step", () -> top(a) instanceof VerifyFragment);
		// Validating confirms the terms on the server and in the stored user, then moves on to the
		// phone step.
		assertEquals(true, server.user(EMAIL).get("confirmedTerms"));
		assertTrue(User.getStoredUser(a).isTermsConfirmed());
	}

	@Test
	public void verifyPhone() {
		account("confirmedTerms", true);
		RegistrationActivity a = start();
		View v = screenOf(a);
		// The phone field starts with the country prefix.
		assertEquals("+212", text(v, R.id.edt_phone));
		type(v, R.id.edt_phone, "+212611111111");
		click(v.findViewById(R.id.btn_validate));
		waitFor("code screen", () -> top(a) instanceof ConfirmPhoneFragment);
		View c = screenOf(a);
		assertEquals("+212611111111", text(c, R.id.txt_phone));
		type(c, R.id.edit_code, "99999");
		click(c.findViewById(R.id.btn_validate));
		assertEquals(s(R.string.frag_conf_code_match), toast());
		// A wrong code leaves the mobile unconfirmed on the server.
		assertEquals(false, server.user(EMAIL).get("confirmedMobile"));
		// no code received: back to the number, which asks for a new one
		click(c.findViewById(R.id.btn_new_code));
		Dialog d = ShadowDialog.getLatestDialog();
		// The retry dialog shows the try count, here 1 after the first code.
		assertEquals(s(R.string.frag_conf_try, "1"), text(d.getWindow().getDecorView(), R.id.txt_message));
		click(d.findViewById(R.id.btn_yes));
		assertTrue(top(a) instanceof VerifyFragment);
		click(screenOf(a).findViewById(R.id.btn_validate));
		waitFor("new code", () -> top(a) instanceof ConfirmPhoneFragment);
		c = screenOf(a);
		// The code the server recorded for this number is the one that confirms it.
		type(c, R.id.edit_code, server.smsCode("+212611111111"));
		click(c.findViewById(R.id.btn_validate));
		assertEquals(s(R.string.frag_conf_succes), toast());
		assertEquals(true, server.user(EMAIL).get("confirmedMobile"));
		assertEquals("+212611111111", User.getStoredUser(a).getPhone());
		assertEquals(MainActivity.class.getName(), next(a));
	}

	@Test
	public void blockedAccount() {
		stored(true, false, true, true);
		RegistrationActivity a = start();
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(s(R.string.frag_conf_aero_call), text(d, R.id.btn_yes));
		assertEquals(s(R.string.frag_conf_aero_okey), text(d, R.id.btn_no));
		// A blocked user is cleared from storage as soon as the dialog shows.
		assertNull(User.getStoredUser(a));
		click(d.findViewById(R.id.btn_yes));
		// Yes dials the support number and finishes the screen.
		assertEquals(Intent.ACTION_DIAL + " tel:" + s(R.string.frag_conf_aero_tel), next(a));
		assertTrue(a.isFinishing());
		// close
		stored(true, false, true, true);
		RegistrationActivity b = start();
		// No closes the dialog and finishes without starting anything.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_no));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(next(b));
		assertTrue(b.isFinishing());
	}

	@Test
	public void upgradeNeeded() {
		stored(false, true, true, true);
		RegistrationActivity a = start();
		Dialog d = ShadowDialog.getLatestDialog();
		assertNull(User.getStoredUser(a));
		click(d.findViewById(R.id.btn_yes));
		assertFalse(d.isShowing());
		// Yes opens the store page for the app's package and closes the dialog.
		assertEquals(Intent.ACTION_VIEW + " market://details?id=ma.itaxi.android", next(a));
	}

	@Test
	public void logout() throws Exception {
		User u = signIn(EMAIL);
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		settle();
		// The sliding menu is opened before its item is clicked.
		m.mSlidingMenu.showMenu();
		click(m.findViewById(R.id.menu_disconnect));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(s(R.string.frag_profil_diconnect), text(d.getWindow().getDecorView(), R.id.txt_message));
		click(d.findViewById(R.id.btn_yes));
		waitFor("signed out", () -> m.isFinishing());
		assertNull(User.getStoredUser(m));
		// Logout ends the session on the server too: the old token now gets 401.
		assertEquals(401, status("/traveler/balance", u));
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), i.getComponent().getClassName());
		// The started intent opens on the login fragment.
		assertTrue(top(start(i)) instanceof AuthentificationFragment);
	}

	@Test
	public void fieldChecks() {
		RegistrationActivity a = start();
		View v = open(a, R.id.txt_subscribe);
		click(v.findViewById(R.id.btn_validate));
		assertEquals("Champ obligatoire", error(v, R.id.edit_name));
		type(v, R.id.edit_name, "Amrani");
		type(v, R.id.edit_name2, "Ali");
		type(v, R.id.edit_email, "ali@itaxi");
		type(v, R.id.edit_password, "secret");
		click(v.findViewById(R.id.btn_validate));
		assertEquals("Adresse email invalide", error(v, R.id.edit_email));
		type(v, R.id.edit_email, EMAIL);
		type(v, R.id.edit_password, "ab");
		click(v.findViewById(R.id.btn_validate));
		assertEquals(s(R.string.msg_error_pwd), error(v, R.id.edit_password));
		// A too-short password clears the field, and no account is created.
		assertEquals("", text(v, R.id.edit_password));
		assertNull(server.user(EMAIL));
		// sign-in: an empty password sends nothing
		a.onBackPressed();
		View c = open(a, R.id.txt_connexion);
		type(c, R.id.edit_login, EMAIL);
		click(c.findViewById(R.id.btn_connect));
		assertEquals("Champ obligatoire", error(c, R.id.edit_pwd));
		// No toast means no sign-in request was sent.
		assertNull(toast());
		// forgotten password: a malformed e-mail keeps the dialog and sends no mail
		click(c.findViewById(R.id.txt_password_forgotten));
		Dialog d = ShadowDialog.getLatestDialog();
		type(d.getWindow().getDecorView(), R.id.edit_pwd, "ali");
		click(d.findViewById(R.id.btn_recup));
		assertTrue(d.isShowing());
		// A malformed address keeps the dialog open with the field error, and no toast appears.
		assertEquals("Adresse email invalide", error(d.getWindow().getDecorView(), R.id.edit_pwd));
		assertNull(toast());
	}

	@Test
	public void onboardingOrder() {
		// the flags of the sign-in reply route: a blocked account gets the dialog, its user cleared
		account("confirmedTerms", true, "confirmedMobile", true, "blocked", true);
		User.clear(app);
		RegistrationActivity a = start();
		View v = open(a, R.id.txt_connexion);
		type(v, R.id.edit_login, EMAIL);
		type(v, R.id.edit_pwd, "secret");
		click(v.findViewById(R.id.btn_connect));
		assertEquals(s(R.string.frag_conf_aero_blocked), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_message));
		// A blocked flag in the sign-in reply shows the blocked dialog, leaves no stored user and
		// starts nothing.
		assertNull(User.getStoredUser(a));
		assertNull(next(a));
		// "skip" passes over the phone step only
		Intent skip = new Intent(app, RegistrationActivity.class).putExtra("skip", true);
		stored(false, false, false, false);
		// With skip, a user without terms still gets the terms step, while a user with terms goes
		// to MainActivity without the phone step.
		assertTrue(top(start(skip)) instanceof CGUFragment);
		stored(false, false, true, false);
		assertEquals(MainActivity.class.getName(), next(start(skip)));
	}

	@Test
	public void staleTokenLogsOut() {
		User u = signIn(EMAIL);
		// A token the server does not know, stored as if from an earlier sign-in.
		u.setSessionToken("stale");
		User.storeUser(app, u);
		Reservation r = new Reservation();
		r.setId(5);
		// A stored reservation is added to show that the forced logout clears it too.
		Reservation.storeReservation(app, r);
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		settle();
		m.mSlidingMenu.showMenu();
		// The first guarded request made from the favorites screen gets the session refused, which
		// signs the user out and opens the login screen.
		click(m.findViewById(R.id.menu_favorites));
		waitFor("signed out", () -> m.isFinishing());
		assertNull(User.getStoredUser(m));
		assertNull(Reservation.getStoredReservation(m));
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(top(start(i)) instanceof AuthentificationFragment);
	}

	// a sign-in reply that comes after the screen was turned is dropped
	@Test
	public void signInReplyAfterTurningIsDropped() {
		account("confirmedTerms", true, "confirmedMobile", true);
		User.clear(app);
		ActivityController<RegistrationActivity> c = Robolectric.buildActivity(RegistrationActivity.class).setup().visible();
		settle();
		View v = open(c.get(), R.id.txt_connexion);
		type(v, R.id.edit_login, EMAIL);
		type(v, R.id.edit_pwd, "wrong");
		// The activity is recreated while the wrong-password reply is held, so the reply reaches
		// the old instance; the new one stays on the login fragment.
		leaveBeforeTheAnswer(() -> v.findViewById(R.id.btn_connect).performClick(), c::recreate);
		assertTrue(top(c.get()) instanceof AuthentificationFragment);
	}
}
