/*
 * Robolectric tests that drive MainActivity and RegistrationActivity through the profile screen,
 * the start-up prompts, the connectivity banner, the hotline dialog, the terms screen, the leave
 * dialog and push notifications. Each test checks both the views and the account maps exposed by
 * the inherited server object. Most tests sign in with signIn, build a fresh activity with launch,
 * and then drive views with click, settle and waitFor inherited from Harness. The helpers build on
 * one another: menu opens a screen through the sliding menu, profile uses menu and then waits for
 * the balance, and edit fills and submits a profile dialog. The push tests skip the activities:
 * push broadcasts a message, runs the started GcmIntentService by hand, and reads back the
 * notification posted under its id.
 */
package ma.itaxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ma.itaxi.android.beans.User;
import ma.itaxi.android.fragments.ConditionsFragment;
import ma.itaxi.android.fragments.ConfirmPhoneFragment;
import ma.itaxi.android.fragments.ProfilFragment;
import ma.itaxi.android.fragments.StartFragment;
import ma.itaxi.android.fragments.VerifyFragment;
import ma.itaxi.android.utils.Services;

/** The profile jobs and the system jobs of the main screen: prompts, banner, hotline, terms, leaving, pushes. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndSystemTest extends Harness {

	/**
	 * The account signed in by all but the push tests; the tests expect it to start with first
	 * name Ali, last name Amrani and mobile +212600000001.
	 */
	private static final String EMAIL = "ali@itaxi.ma";
	/**
	 * Field ids in the order edit fills them; for NAME the first value lands in edit_name, which
	 * changeName shows to be the last name, and the second in edit_name2, the first name.
	 */
	private static final int[] NAME = { R.id.edit_name, R.id.edit_name2 }, MAIL = { R.id.edit_email },
			PHONE = { R.id.edit_phone };
	/**
	 * Used for system services, broadcasts and resource strings throughout.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Every call builds a new activity, so wifiPrompt and promptsAndBannerFollowTheDevice can
	 * launch twice and see whether a prompt comes back.
	 */
	private static MainActivity launch() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		settle();
		return a;
	}

	/** Opens the side menu and picks the item; the switch runs 150 ms later. */
	private static Fragment menu(MainActivity a, int item, Class<?> screen) {
		a.mSlidingMenu.showMenu();
		click(a.findViewById(item));
		// The switch is posted with a delay, so a plain check right after the click would still
		// see the old fragment; waitFor polls until the container holds an instance of screen.
		waitFor(screen.getSimpleName(), () -> screen.isInstance(current(a)));
		return current(a);
	}

	/**
	 * Null while no fragment has been added to R.id.container.
	 */
	private static Fragment current(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Opens the profile from the menu and waits for the balance. */
	private View profile(MainActivity a) {
		View v = menu(a, R.id.menu_account, ProfilFragment.class).getView();
		// The balance turning visible is the signal that the profile data has arrived; the
		// assertions on name, phone, mail and resend buttons in callers depend on this wait.
		waitFor("balance", () -> v.findViewById(R.id.txt_solde).getVisibility() == View.VISIBLE);
		return v;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts, so both INVISIBLE and GONE give false.
	 */
	private static boolean shown(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Opens an edit dialog of the profile, types the values into its fields in order, and taps ok. */
	private static Dialog edit(View profile, int button, int[] fields, String... values) {
		// The dialog is taken as the latest one shown, so the click must open it before this
		// lookup.
		click(profile.findViewById(button));
		Dialog d = ShadowDialog.getLatestDialog();
		// Fields beyond values.length keep their prefilled text; with no values, as in the phone
		// case of unchangedValuesAreNotSent, the current value is submitted unchanged.
		for (int i = 0; i < values.length; i++)
			((EditText) d.findViewById(fields[i])).setText(values[i]);
		click(d.findViewById(R.id.btn_ok));
		settle();
		// Returned so callers can check whether the dialog stayed open after a rejected or
		// unchanged entry.
		return d;
	}

	/**
	 * Null when no toast has been shown, which profileFieldChecksSendNothing relies on.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Expected texts come from the resources, formatted with args, so the tests follow the strings
	 * rather than one language.
	 */
	private String s(int id, Object... args) {
		return app.getString(id, args);
	}

	@Test
	public void viewProfile() {
		signIn(EMAIL);
		// Set before launch so the profile's first load sees it: 12.5 is shown with two decimals
		// as "12.50 DH".
		server.user(EMAIL).put("balance", 12.5);
		MainActivity a = launch();
		View p = profile(a);
		assertEquals("Ali Amrani", text(p, R.id.txt_name));
		assertEquals("+212600000001", text(p, R.id.txt_phone));
		assertEquals(EMAIL, text(p, R.id.txt_mail));
		assertEquals("12.50 DH", text(p, R.id.txt_solde));
		// phone confirmed, e-mail not yet
		assertFalse(shown(p, R.id.btn_resend_tel));
		assertTrue(shown(p, R.id.btn_resend_email));
		// the avatar in the menu opens the same screen
		menu(a, R.id.menu_taxi, StartFragment.class);
		click(a.findViewById(R.id.img_profil));
		assertTrue(current(a) instanceof ProfilFragment);
	}

	@Test
	public void changeName() {
		signIn(EMAIL);
		MainActivity a = launch();
		View p = profile(a);
		// "Bennani" goes to edit_name and "Sara" to edit_name2, matching lastName and firstName on
		// the server below.
		edit(p, R.id.img_edit_name, NAME, "Bennani", "Sara");
		assertEquals(s(R.string.msg_succes_global), toast());
		assertEquals("Sara", server.user(EMAIL).get("firstName"));
		assertEquals("Bennani", server.user(EMAIL).get("lastName"));
		assertEquals("Sara Bennani", text(p, R.id.txt_name));
		// the menu header (the menu comes first in the sliding frame) reads the stored user
		assertEquals("Sara Bennani", text(a.mSlidingMenu, R.id.txt_name));
	}

	@Test
	public void changeEmail() {
		signIn(EMAIL);
		// Confirming the e-mail first hides the resend button, so its return later proves that the
		// address change reset the confirmation.
		server.user(EMAIL).put("confirmedEmail", true);
		MainActivity a = launch();
		View p = profile(a);
		assertFalse(shown(p, R.id.btn_resend_email));
		edit(p, R.id.img_edit_mail, MAIL, "sara@itaxi.ma");
		assertEquals(s(R.string.msg_succes_global), toast());
		// After the change, the account is looked up under the new address.
		Map<String, Object> account = server.user("sara@itaxi.ma");
		assertEquals(false, account.get("confirmedEmail"));
		assertNotNull(server.emailLink("sara@itaxi.ma"));
		assertEquals("sara@itaxi.ma", text(p, R.id.txt_mail));
		assertTrue(shown(p, R.id.btn_resend_email));
	}

	@Test
	public void changePhoneAndReverify() {
		signIn(EMAIL);
		MainActivity a = launch();
		View p = profile(a);
		edit(p, R.id.img_edit_phone, PHONE, "+212611111111");
		assertEquals(s(R.string.msg_succes_global), toast());
		assertEquals("+212611111111", server.user(EMAIL).get("mobile"));
		assertEquals(false, server.user(EMAIL).get("confirmedMobile"));
		assertEquals("+212611111111", text(p, R.id.txt_phone));
		assertTrue(shown(p, R.id.btn_resend_tel));
		click(p.findViewById(R.id.btn_resend_tel));
		// Resending for the phone leaves MainActivity and starts RegistrationActivity.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
		// Built from the recorded intent so the registration screen receives its extras; these
		// lead it to show VerifyFragment with the new number filled in.
		RegistrationActivity r = Robolectric.buildActivity(RegistrationActivity.class, next).setup().visible().get();
		settle();
		Fragment f = r.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(f instanceof VerifyFragment);
		View verify = f.getView();
		assertEquals("+212611111111", text(verify, R.id.edt_phone));
		click(verify.findViewById(R.id.btn_validate));
		waitFor("code screen", () -> r.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConfirmPhoneFragment);
		View confirm = r.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		((EditText) confirm.findViewById(R.id.edit_code)).setText(server.smsCode("+212611111111"));
		click(confirm.findViewById(R.id.btn_validate));
		// The confirmation is answered asynchronously, so the test waits on the server flag and
		// then settles before reading the toast.
		waitFor("confirmed", () -> Boolean.TRUE.equals(server.user(EMAIL).get("confirmedMobile")));
		settle();
		assertEquals(s(R.string.frag_conf_succes), toast());
		assertTrue(User.getStoredUser(r).isPhoneConfirmed());
		// On success, registration hands control back by starting MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resendEmailConfirmation() {
		signIn(EMAIL);
		// The link is captured before the resend so a new link can be told apart from the one
		// issued at sign-in.
		String first = server.emailLink(EMAIL);
		MainActivity a = launch();
		View p = profile(a);
		click(p.findViewById(R.id.btn_resend_email));
		settle();
		// The success text is msg_forgot_pwd_succes formatted with the address.
		assertEquals(s(R.string.msg_forgot_pwd_succes, EMAIL), toast());
		assertNotEquals(first, server.emailLink(EMAIL));
	}

	@Test
	public void gpsOffPrompt() {
		signIn(EMAIL);
		// Disabled before launch, because the GPS check runs when the activity starts.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity a = launch();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		click(d.findViewById(R.id.btn_yes));
		assertFalse(d.isShowing());
		// Settings are opened for a result, so the check uses the next activity started for a
		// result.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void wifiPrompt() {
		signIn(EMAIL);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		launch();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(s(R.string.frag_profil_wifi), ((TextView) d.findViewById(R.id.txt_message)).getText().toString());
		// Choosing "don't show" is remembered across launches.
		click(d.findViewById(R.id.btn_dont_show));
		assertFalse(d.isShowing());
		launch();
		// The latest dialog is still the old one, which shows that the second launch created no
		// new wifi prompt.
		assertTrue(ShadowDialog.getLatestDialog() == d);
	}

	@Test
	public void connectivityBanner() {
		signIn(EMAIL);
		MainActivity a = launch();
		View banner = a.findViewById(R.id.txt_connexion);
		assertEquals(View.GONE, banner.getVisibility());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the online state can be restored after the offline step.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network counts as offline; the broadcast makes the activity re-read the
		// state.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void callHotline() {
		signIn(EMAIL);
		MainActivity a = launch();
		a.mSlidingMenu.showMenu();
		click(a.findViewById(R.id.menu_support));
		assertDials(a);
		// With the stored user cleared, RegistrationActivity can be built on its own and shows its
		// hotline entry, which must open the same dialog.
		User.clear(app);
		RegistrationActivity r = Robolectric.buildActivity(RegistrationActivity.class).setup().visible().get();
		settle();
		click(r.findViewById(R.id.lyt_hotline));
		assertDials(r);
	}

	private void assertDials(android.app.Activity a) {
		Dialog d = ShadowDialog.getLatestDialog();
		String number = s(R.string.frag_conf_aero_tel);
		// The message joins the hotline label and the number with " : ".
		assertEquals(s(R.string.menu_hotline) + " : " + number, ((TextView) d.findViewById(R.id.txt_message)).getText().toString());
		click(d.findViewById(R.id.btn_yes));
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number is dialled through ACTION_DIAL with a tel: URI built from the same resource
		// string as the message.
		assertEquals("tel:" + number, dial.getDataString());
	}

	@Test
	public void readTerms() {
		signIn(EMAIL);
		MainActivity a = launch();
		a.mSlidingMenu.showMenu();
		click(a.findViewById(R.id.menu_cgu));
		Fragment f = current(a);
		assertTrue(f instanceof ConditionsFragment);
		// Picking an item also closes the sliding menu.
		assertFalse(a.mSlidingMenu.isMenuShowing());
		assertTrue(screen(a).contains(s(R.string.menu_cgu)));
		WebView web = f.getView().findViewById(R.id.webview);
		// The terms are loaded from a file bundled in the app's assets.
		assertEquals("file:///android_asset/terms.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void leaveApp() {
		signIn(EMAIL);
		MainActivity a = launch();
		Fragment start = current(a);
		// Back on the start screen asks whether to leave.
		a.onBackPressed();
		Dialog d = ShadowDialog.getLatestDialog();
		click(d.findViewById(R.id.btn_no));
		assertFalse(d.isShowing());
		assertTrue(current(a) instanceof StartFragment);
		// Answering "no" puts a new StartFragment in place rather than keeping the old instance.
		assertNotEquals(start, current(a));
		assertFalse(a.isFinishing());
		// A second back followed by "yes" finishes the activity.
		a.onBackPressed();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
		assertTrue(a.isFinishing());
	}

	/** Delivers a push as the host does and runs the service it starts; returns the notification posted. */
	private Notification push(String action, String... extras) {
		// The category is the app's package, so the broadcast reaches this app's receiver; action
		// is always set, even to null as in pushRules.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("action", action);
		// Extras come as key/value pairs; an odd count would throw on extras[i + 1].
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		app.sendOrderedBroadcast(intent, null);
		settle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent is called directly and synchronously, so any notification is posted
		// before the lookup below.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		// Null when nothing was posted under NOTIFICATION_ID, which pushRules checks for.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	private static void assertNotice(Notification n, String text, Class<?> opens) {
		assertEquals(text, shadowOf(n).getContentText().toString());
		// The screen a notification opens is read from the intent saved in its content intent.
		assertEquals(opens.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushNotifications() {
		Notification n = push("Taxi_Approaching", "tripId", "7");
		assertNotice(n, s(R.string.push_taxi_approaching), SearchingForTaxiActivity.class);
		// The trip id from the push is passed on to the screen the notification opens.
		assertEquals("7", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("tripId"));
		assertNotice(push("Taxi_Almost_There"), s(R.string.push_taxi_almost_there), SearchingForTaxiActivity.class);
		assertNotice(push("generic_message", "message", "Bonne route"), "Bonne route", MainActivity.class);
	}

	private static String error(Dialog d, int field) {
		// String.valueOf turns a missing error into "null", so a wrong field fails the equality
		// check instead of throwing.
		return String.valueOf(((EditText) d.findViewById(field)).getError());
	}

	@Test
	public void profileFieldChecksSendNothing() {
		signIn(EMAIL);
		View p = profile(launch());
		// A single space counts as an empty first name, so the dialog stays open with the error.
		Dialog d = edit(p, R.id.img_edit_name, NAME, "Amrani", " ");
		assertEquals("Champ obligatoire", error(d, R.id.edit_name2));
		assertTrue(d.isShowing());
		// An address without "@" is refused.
		d = edit(p, R.id.img_edit_mail, MAIL, "ali.itaxi.ma");
		assertEquals("Adresse email invalide", error(d, R.id.edit_email));
		d = edit(p, R.id.img_edit_phone, PHONE, "");
		assertEquals("Champ obligatoire", error(d, R.id.edit_phone));
		assertTrue(d.isShowing());
		// No toast at all shows that no request was answered.
		assertNull(toast());
		Map<String, Object> account = server.user(EMAIL);
		assertEquals("Ali", account.get("firstName"));
		assertEquals("+212600000001", account.get("mobile"));
	}

	@Test
	public void unchangedValuesAreNotSent() {
		signIn(EMAIL);
		View p = profile(launch());
		// The same message is expected for each of the three dialogs.
		String none = s(R.string.frag_profil_msg_no_changes);
		// the check ignores case
		assertTrue(edit(p, R.id.img_edit_name, NAME, "AMRANI", "ali").isShowing());
		assertEquals(none, toast());
		assertTrue(edit(p, R.id.img_edit_mail, MAIL, "Ali@Itaxi.ma").isShowing());
		assertEquals(none, toast());
		// No values are typed, so the prefilled phone is submitted as is.
		assertTrue(edit(p, R.id.img_edit_phone, PHONE).isShowing());
		assertEquals(none, toast());
		// Exactly three toasts, one per unchanged submission.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("Ali", server.user(EMAIL).get("firstName"));
	}

	@Test
	public void profileFollowsTheServer() {
		Services.subscribe(app, "sara@itaxi.ma", "Sara", "Bennani", "secret");
		signIn(EMAIL);
		server.user(EMAIL).put("confirmedEmail", true);
		MainActivity a = launch();
		// At launch the stored user still shows the e-mail as unconfirmed even though the server
		// has it confirmed.
		assertFalse(User.getStoredUser(a).isEmailConfirmed());
		View p = profile(a);
		// the e-mail check stores the confirmation and hides the resend button
		assertTrue(User.getStoredUser(a).isEmailConfirmed());
		assertFalse(shown(p, R.id.btn_resend_email));
		// an address another account holds is refused: nothing changes here
		edit(p, R.id.img_edit_mail, MAIL, "sara@itaxi.ma");
		assertEquals(s(R.string.msg_error_global), toast());
		assertEquals(EMAIL, text(p, R.id.txt_mail));
		assertEquals(EMAIL, User.getStoredUser(a).getEmail());
		assertTrue(User.getStoredUser(a).isEmailConfirmed());
	}

	@Test
	public void promptsAndBannerFollowTheDevice() {
		signIn(EMAIL);
		// offline at start: the banner shows at once; wifi off: "yes" turns it on
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// Offline before launch, so the banner must be shown from the start and not only after a
		// broadcast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity a = launch();
		assertEquals(View.VISIBLE, a.findViewById(R.id.txt_connexion).getVisibility());
		Dialog wifi = ShadowDialog.getLatestDialog();
		click(wifi.findViewById(R.id.btn_yes));
		assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		// back with the menu open only closes the menu
		a.mSlidingMenu.showMenu();
		a.onBackPressed();
		assertFalse(a.mSlidingMenu.isMenuShowing());
		// The back press opened no leave dialog; the latest dialog is still the wifi prompt.
		assertTrue(ShadowDialog.getLatestDialog() == wifi);
		// GPS off: "no" only closes the prompt
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// A fresh launch with GPS off brings up the GPS prompt.
		a = launch();
		Dialog d = ShadowDialog.getLatestDialog();
		click(d.findViewById(R.id.btn_no));
		assertFalse(d.isShowing());
		// "No" starts no settings activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void pushRules() {
		// while the searching screen is in front, "taxi approaching" posts nothing
		SearchingForTaxiActivity.active = true;
		try {
			assertNull(push("Taxi_Approaching", "tripId", "7"));
		} finally {
			SearchingForTaxiActivity.active = false;
		}
		// A push with no action posts nothing.
		assertNull(push(null));
		// the generic action is matched without case; a new push replaces the last
		assertNotice(push("Generic_Message", "message", "Bonne route"), "Bonne route", MainActivity.class);
		assertNotice(push("Taxi_Almost_There"), s(R.string.push_taxi_almost_there), SearchingForTaxiActivity.class);
		// Both pushes use the same notification id, so only one notification remains.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	// replies that come after the profile was left are dropped; a change the server made is stored
	@Test
	public void repliesAfterLeavingProfile() {
		signIn(EMAIL);
		MainActivity a = launch();
		leaveBeforeTheAnswer(() -> {
			a.mSlidingMenu.showMenu();
			a.findViewById(R.id.menu_account).performClick();
			// Idling 200 ms covers the 150 ms delay of the menu switch, so the profile is in place
			// before it is popped.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}, a.getSupportFragmentManager()::popBackStackImmediate);
		View p = profile(a);
		click(p.findViewById(R.id.img_edit_name));
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_name)).setText("Bennani");
		((EditText) d.findViewById(R.id.edit_name2)).setText("Sara");
		leaveBeforeTheAnswer(() -> d.findViewById(R.id.btn_ok).performClick(),
				a.getSupportFragmentManager()::popBackStackImmediate);
		// The server applied the change, and the stored user was updated even though the profile
		// screen had gone.
		assertEquals("Sara", server.user(EMAIL).get("firstName"));
		assertEquals("Sara", User.getStoredUser(app).getFirstName());
	}
}
