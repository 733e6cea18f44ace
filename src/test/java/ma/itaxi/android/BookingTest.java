/*
 * Drives MainActivity under Robolectric against the server kept by the Harness base class. Tests
 * sign in, simulate a GPS fix and move the map cameras to pick points. They tap through the start,
 * end, search, favorites and confirmation screens, then check screen text, toasts, started intents
 * and the trips the server recorded. The helpers all read the current fragment through the main
 * field, so open or confirmation must run before them. Geocoding and pricing answer asynchronously
 * and are awaited with waitFor; server.slowGeocode delays the answer for one point, so tests can
 * check that a late address never replaces a newer one.
 */
package ma.itaxi.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ma.itaxi.android.beans.Place;
import ma.itaxi.android.beans.Reservation;
import ma.itaxi.android.beans.TripOptions;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.fragments.ConfirmationFragment;
import ma.itaxi.android.fragments.EndFragment;
import ma.itaxi.android.fragments.PickFavoritesFragment;
import ma.itaxi.android.fragments.SearchFragment;
import ma.itaxi.android.fragments.StartFragment;
import ma.itaxi.android.fragments.ToTerminalFragment;
import ma.itaxi.android.utils.FragmentsManager;
import ma.itaxi.android.utils.PreferencesManager;
import ma.itaxi.android.utils.Services;

/** Booking a taxi from the main screens: pickup, destination, options, price, booking now or later. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest extends Harness {

	/**
	 * Set by open; every view helper below reaches the current screen through it.
	 */
	private MainActivity main;

	/** Signs in, puts the device at the given point and opens the start screen. */
	private void open(double lat, double lng) {
		// signIn runs only for a new account, so tests that signed in and changed the account
		// first keep that account.
		if (server.user("ali@example.ma") == null)
			signIn("ali@example.ma");
		Context ctx = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// The fix is simulated before the activity is built, so the start screen's first location
		// read already finds it.
		main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		settle();
	}

	private Fragment shown() {
		// The container holds whichever screen is current, so the helpers below follow each screen
		// change without being told.
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private GoogleMap map(int id) {
		// Each screen hosts its map in a child fragment, found by the map's own id.
		return ((SupportMapFragment) shown().getChildFragmentManager().findFragmentById(id)).getMap();
	}

	private ViewGroup group(int id) {
		return shown().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) shown().getView().findViewById(id)).getText().toString();
	}

	private void next() {
		click(shown().getView().findViewById(R.id.btn_next));
	}

	/** From the start screen at the device's place to the destination screen at the point given. */
	private void endAt(double lat, double lng, String address) {
		// next is pressed only once the pickup is set, since the start screen moves on with it.
		waitFor("the pickup", () -> main.getTripOptions().getStart() != null);
		next();
		assertTrue(shown() instanceof EndFragment);
		// The end screen first fills the end from the device's place; the camera moves only after
		// that, so the address waited for next belongs to the point given.
		waitFor("the device's address", () -> main.getTripOptions().getEnd() != null);
		map(R.id.map_end).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16));
		// startsWith is used because the field shows more after the street, as in the full
		// "Boulevard Zerktouni, Casablanca, Maroc" checked in another test.
		waitFor("the destination", () -> text(R.id.txt_search).startsWith(address));
	}

	/** Opens at the pickup given and goes on to the confirmation screen with its price. */
	private void confirmation(double lat, double lng, double endLat, double endLng, String endAddress) {
		open(lat, lng);
		endAt(endLat, endLng, endAddress);
		next();
		// The confirmation screen shows an empty price until the estimate returns, so both
		// conditions are needed.
		waitFor("the price", () -> shown() instanceof ConfirmationFragment && text(R.id.txt_price).length() > 0);
	}

	private Dialog dialog() {
		// Each option opens a new dialog, so the latest one is the dialog that option just opened.
		return ShadowDialog.getLatestDialog();
	}

	private void press(Dialog dialog, int id) {
		click(dialog.findViewById(id));
	}

	/** Signs in again after the account changed on the server, which stores the user anew. */
	private void account(String key, Object value) {
		// The map from server.user is changed in place, so the server answers with the new value
		// at the next sign-in.
		server.user("ali@example.ma").put(key, value);
		Services.signInWithEmail(RuntimeEnvironment.getApplication(), "ali@example.ma", "secret");
	}

	private String lineTwo() {
		View line = dialog().findViewById(R.id.txt_lineTwo);
		// Dialogs without a second line give an empty string, so startsWith checks inside waitFor
		// stay false instead of throwing.
		return line == null ? "" : ((TextView) line).getText().toString();
	}

	@Test
	public void pickupFollowsTheMap() {
		open(33.5862, -7.6330);
		// The first address comes from the simulated fix.
		waitFor("the device's address", () -> text(R.id.txt_search).startsWith("Boulevard Zerktouni"));
		map(R.id.map_start).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(33.5893, -7.5913), 16));
		waitFor("the centre's address", () -> text(R.id.txt_search).startsWith("Boulevard Ba Hmad"));
		// The pickup takes the camera centre, not the device's place.
		assertEquals(33.5893, main.getTripOptions().getStart().getLatitude(), 1e-6);
		// img_location recentres the map on the device.
		click(shown().getView().findViewById(R.id.img_location));
		waitFor("recentred", () -> text(R.id.txt_search).startsWith("Boulevard Zerktouni"));
		click(shown().getView().findViewById(R.id.img_satelite));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(R.id.map_start).getMapType());
		server.slowGeocode = "33.5893,-7.5913"; // the first of two quick moves gets its address last
		map(R.id.map_start).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(33.5893, -7.5913), 16));
		// idle runs the work queued by this move, but its slow reply is still due when the
		// recentre below happens.
		shadowOf(Looper.getMainLooper()).idle();
		click(shown().getView().findViewById(R.id.img_location));
		// Checked right after the click: the recentre sets both the field and the pickup back to
		// the device's place at once.
		assertTrue(text(R.id.txt_search).startsWith("Boulevard Zerktouni"));
		assertEquals(33.5862, main.getTripOptions().getStart().getLatitude(), 1e-6);
	}

	/** The start screen's wait for the first fix and its guide's auto-hide go with the screen. */
	@Test
	public void leavingBeforeTheFirstFixLeavesNothingQueued() {
		signIn("ali@example.ma");
		ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup().visible();
		settle();
		// No fix was simulated in this test, so the screen is still waiting for one.
		assertTrue(start.get().waitingForInitialLocation);
		start.pause().stop().destroy();
		// After idling a second, a next scheduled task time of zero means nothing stays queued
		// once the activity is destroyed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void destinationMustBeFartherThan200m() {
		open(33.5862, -7.6330);
		endAt(33.5862, -7.6330 + 0.00205, "Boulevard Zerktouni"); // 190 m east
		// A destination 190 m away must keep the user on the end screen.
		next();
		assertEquals(main.getString(R.string.frag_end_distance), ShadowToast.getTextOfLatestToast());
		assertTrue(shown() instanceof EndFragment);
		server.slowGeocode = "33.5893,-7.5913"; // a quick move on: this address comes last
		map(R.id.map_end).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(33.5893, -7.5913), 16));
		shadowOf(Looper.getMainLooper()).idle();
		// 0.00227 degrees here is the 211 m noted below, just past the 200 m limit.
		map(R.id.map_end).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(33.5862, -7.6330 + 0.00227), 16));
		// Waiting on this exact longitude, computed by the same double expression, shows the slow
		// earlier reply did not leave the end at the other point.
		waitFor("the destination", () -> main.getTripOptions().getEnd().getLongitude() == -7.6330 + 0.00227);
		next(); // 211 m east
		assertTrue(shown() instanceof ConfirmationFragment);
		// The end keeps the address of the last move, not that of the slow one.
		assertEquals("Boulevard Zerktouni, Casablanca, Maroc", text(R.id.txt_end));
	}

	@Test
	public void searchSetsThePickup() {
		User user = signIn("ali@example.ma");
		TripOptions past = new TripOptions();
		past.setStart(place(33.6003, -7.6132, "Boulevard Houphouët-Boigny"));
		past.setEnd(place(33.5763, -7.7066, "Boulevard de la Corniche"));
		// A past trip booked directly through Services gives the history its two rows, one for its
		// start and one for its end.
		Services.bookTrip(RuntimeEnvironment.getApplication(), user, past, 0);
		open(33.5862, -7.6330);
		click(shown().getView().findViewById(R.id.txt_search));
		assertTrue(shown() instanceof SearchFragment);
		waitFor("history and nearby", () -> group(R.id.lyt_places_arround).getChildCount() > 0
				&& group(R.id.lyt_places_historique).getChildCount() == 2);
		// The screen text lists the history rows first, then the nearby heading and its first
		// place.
		assertTrue(screen(main).contains("Boulevard Houphouët-Boigny\nBoulevard de la Corniche\nÀ proximité\nTwin Center"));
		((TextView) shown().getView().findViewById(R.id.edit_search)).setText("Ma");
		// settle lets any search for the two-letter text finish; no rows appear, while the longer
		// text below gives one.
		settle();
		assertEquals(0, group(R.id.lyt_places_search).getChildCount());
		((TextView) shown().getView().findViewById(R.id.edit_search)).setText("Marina");
		waitFor("the results", () -> group(R.id.lyt_places_search).getChildCount() == 1);
		// Picking a result returns to the start screen with the result's address in the field and
		// its title on the pickup.
		click(group(R.id.lyt_places_search).getChildAt(0).findViewById(R.id.lytPlace));
		assertTrue(shown() instanceof StartFragment);
		assertEquals("Boulevard des Almohades", text(R.id.txt_search));
		assertEquals("Casablanca Marina", main.getTripOptions().getStart().getTitle());
	}

	/** Picks the favorite given (added to the account on the first call) from the action bar. */
	private void favorite(String title, double lat, double lng) {
		// The server's favorites list is changed in place; each added row gets id 90 plus the list
		// size, so ids differ between calls.
		List<Map<String, Object>> custom = (List<Map<String, Object>>) server.user("ali@example.ma").get("custom");
		custom.add(Map.of("id", 90 + custom.size(), "title", title, "address", title + ", rue", "lat", lat, "lng", lng));
		// Drops the favorites saved in preferences, so the list is read again and includes the row
		// just added.
		PreferencesManager.saveStringToSharedPreferences(main, "TAXI_SP_FAVORITES", null);
		click(main.findViewById(R.id.actionBarView).findViewById(R.id.right));
		waitFor("the favorites", () -> shown() instanceof PickFavoritesFragment && screen(main).contains(title));
		ViewGroup rows = group(R.id.lyt_favorites);
		// getChildCount() - 2 picks the row before last, where the favorite just added is
		// expected.
		click(rows.getChildAt(rows.getChildCount() - 2).findViewById(R.id.txt_fav_value));
	}

	@Test
	public void favoriteSetsTheDestination() {
		open(33.5862, -7.6330);
		waitFor("the pickup", () -> main.getTripOptions().getStart() != null);
		next();
		// Opened from the end screen, the favorite becomes the destination, and the field shows
		// its address rather than its title.
		favorite("Bureau", 33.5457, -7.6348);
		assertTrue(shown() instanceof EndFragment);
		assertEquals("Bureau, rue", text(R.id.txt_search));
		assertEquals(33.5457, main.getTripOptions().getEnd().getLatitude(), 1e-6);
	}

	private static Place place(double lat, double lng, String address) {
		Place p = new Place();
		p.setLatitude(lat);
		p.setLongitude(lng);
		p.setAddress(address);
		return p;
	}

	private void option(int id) {
		click(shown().getView().findViewById(id));
	}

	/**
	 * Opens the option's dialog, fills the field given and confirms, all on the latest dialog.
	 */
	private void type(int option, int field, String text) {
		option(option);
		Dialog d = dialog();
		((TextView) d.findViewById(field)).setText(text);
		press(d, R.id.btn_confirm);
	}

	/** Books for later in the reservation dialog: the day so many days ahead, at the time given. */
	private Calendar later(int days, int hour, int minute) {
		// The day is computed before the dialog opens and returned, so the caller formats the same
		// date it entered.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		option(R.id.lyt_reservation_new);
		Dialog when = dialog();
		press(when, R.id.radio_reservation);
		press(when, R.id.txt_reservationDate);
		// Pressing the date field opens a DatePickerDialog, which becomes the latest dialog.
		DatePickerDialog date = (DatePickerDialog) dialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		click(date.getButton(DialogInterface.BUTTON_POSITIVE));
		// The time picker may not open, as when a past day is refused, so it is handled only when
		// shown.
		if (dialog() instanceof TimePickerDialog) {
			TimePickerDialog time = (TimePickerDialog) dialog();
			time.updateTime(hour, minute);
			click(time.getButton(DialogInterface.BUTTON_POSITIVE));
		}
		// when is still the reservation dialog captured before the pickers opened.
		press(when, R.id.btn_confirm);
		return day;
	}

	@Test
	public void tripOptions() {
		signIn("ali@example.ma");
		// A corporate payment option is granted on the server, and the sign-in after it brings
		// that option into the app.
		server.user("ali@example.ma").put("paymentOptions", Map.of("corporate", Map.of("has", true, "name", "OCP")));
		Services.signInWithEmail(RuntimeEnvironment.getApplication(), "ali@example.ma", "secret");
		confirmation(33.5862, -7.6330, 33.5893, -7.5913, "Boulevard Ba Hmad");
		option(R.id.lyt_passengers_new);
		Dialog d = dialog();
		// The toast shows the limit was hit; the count checked below stays at 3.
		for (int k = 0; k < 3; k++)
			press(d, R.id.img_plus);
		assertEquals("Le nombre maximal est de 3", ShadowToast.getTextOfLatestToast());
		press(d, R.id.btn_ok);
		option(R.id.lyt_private);
		d = dialog();
		press(d, R.id.radio_prive);
		press(d, R.id.btn_confirm);
		option(R.id.lyt_payment);
		d = dialog();
		press(d, R.id.radioCorporate);
		press(d, R.id.btn_confirm);
		// The coupon is typed with blanks around it and must show trimmed.
		type(R.id.lyt_coupon_new, R.id.edit_coupon, " itaxi10 ");
		type(R.id.lyt_comment, R.id.editText_comment, "Porte B");
		// Tomorrow at 10:59; the price below differs from the plain estimate once all these
		// options apply.
		Calendar day = later(1, 10, 59);
		waitFor("the new price", () -> text(R.id.txt_price).equals("27 à 37 DH*"));
		assertEquals("3", text(R.id.txt_passengers));
		assertEquals("Privé", text(R.id.txt_privateCar));
		assertEquals("itaxi10", text(R.id.txt_promo));
		assertEquals("Porte B", text(R.id.txt_comment));
		// The screen shows day/month/year with a one-based month, so Calendar's month gets +1.
		assertEquals(String.format("%02d/%02d/%d", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1,
				day.get(Calendar.YEAR)), text(R.id.txt_day));
		assertEquals("10:59", text(R.id.txt_hour));
		assertEquals("corporate", main.getTripOptions().getModePayment());
	}

	@Test
	public void priceEstimateWithRetryAndUnknownCoupon() {
		confirmation(33.5862, -7.6330, 33.5893, -7.5913, "Boulevard Ba Hmad");
		assertEquals("TARIF ESTIMÉ \n20 à 28 DH*\n(Compteur + 5 DH de frais de service)",
				String.join("\n", text(R.id.txt_tarif), text(R.id.txt_price), text(R.id.txt_priceDetail)));
		click(shown().getView().findViewById(R.id.lyt_price));
		assertEquals("Calcul du tarif", ((TextView) dialog().findViewById(R.id.txt_title)).getText().toString());
		dialog().dismiss();
		Place end = main.getTripOptions().getEnd();
		end.setLatitude(0); // the server cannot price a point at 0,0
		end.setLongitude(0);
		// Any option change asks for a new price; with the end at 0,0 it fails and the retry row
		// replaces the price row.
		type(R.id.lyt_comment, R.id.editText_comment, "Porte B");
		waitFor("the retry", () -> group(R.id.lyt_try).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, group(R.id.lyt_price).getVisibility());
		assertEquals("Réessayer", text(R.id.btn_confirm));
		end.setLatitude(33.5893);
		end.setLongitude(-7.5913);
		// While pricing has failed, btn_confirm serves as the retry button.
		click(shown().getView().findViewById(R.id.btn_confirm));
		waitFor("the price again", () -> text(R.id.btn_confirm).equals("Commander"));
		assertEquals(View.VISIBLE, group(R.id.lyt_price).getVisibility());
		assertEquals("20 à 28 DH*", text(R.id.txt_price));
		// The retry only prices again: no trip exists under the id a booking would take.
		assertNull(server.trip(2));
		type(R.id.lyt_coupon_new, R.id.edit_coupon, "NOPE");
		// An unknown coupon brings a toast that names the code.
		waitFor("the coupon's message", () -> "Code promo inconnu : NOPE".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void bookNowOpensTheSearch() {
		confirmation(33.5862, -7.6330, 33.5893, -7.5913, "Boulevard Ba Hmad");
		click(shown().getView().findViewById(R.id.btn_confirm));
		// A one-element array lets the lambda hand back the intent it found.
		Intent[] next = new Intent[1];
		waitFor("the search screen", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(SearchingForTaxiActivity.class.getName(), next[0].getComponent().getClassName());
		// The main activity finishes once the search screen starts.
		assertTrue(main.isFinishing());
		// The intent carries the booked reservation, whose id finds the trip on the server.
		Reservation booked = (Reservation) next[0].getSerializableExtra("reservation");
		Map<String, Object> trip = server.trip(booked.getId());
		assertEquals("searching", trip.get("state"));
		assertEquals("Boulevard Ba Hmad, Casablanca, Maroc", ((Map<?, ?>) trip.get("destination")).get("address"));
		// Starting the search activity with that same intent must show its pending fragment.
		SearchingForTaxiActivity search = Robolectric.buildActivity(SearchingForTaxiActivity.class, next[0]).setup().get();
		assertNotNull(search.getSupportFragmentManager().findFragmentById(R.id.containerPending));
	}

	@Test
	public void bookForLater() {
		confirmation(33.5862, -7.6330, 33.5893, -7.5913, "Boulevard Ba Hmad");
		// Two days ahead at 10:59, so the time is always in the future.
		Calendar day = later(2, 10, 59);
		click(shown().getView().findViewById(R.id.btn_confirm));
		// Booking for later returns to the start screen and shows a dialog about a coming SMS.
		waitFor("the confirmation", () -> lineTwo().startsWith("Vous receverez un sms"));
		assertTrue(shown() instanceof StartFragment);
		String when = String.format("%02d/%02d/%d 10:59", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1,
				day.get(Calendar.YEAR));
		// The server stores the date as day/month/year and hour:minute, with a one-based month.
		assertEquals(when, server.trip(2).get("reservationDate"));
		click(main.findViewById(R.id.menu_reservations));
		// The reservations list shows the same date text.
		waitFor("the reservations", () -> screen(main).contains(when));
	}

	@Test
	public void airportTrip() {
		signIn("ali@example.ma");
		// A confirmed e-mail lets the airport booking go through without the request that
		// bookingGates checks.
		account("confirmedEmail", true);
		confirmation(33.3672, -7.5876, 33.5862, -7.6330, "Boulevard Zerktouni");
		// The airport pickup gets a fixed fare under a title without ESTIMÉ, instead of an
		// estimated range.
		assertEquals("TARIF \n224 DH", text(R.id.txt_tarif) + "\n" + text(R.id.txt_price));
		assertEquals(View.VISIBLE, group(R.id.lyt_airport).getVisibility());
		// Airport trips hide the private car option.
		assertEquals(View.GONE, group(R.id.lyt_private).getVisibility());
		option(R.id.lyt_payment);
		// Cash is hidden for airport trips, so confirming keeps the online payment.
		assertEquals(View.GONE, dialog().findViewById(R.id.radioCash).getVisibility());
		press(dialog(), R.id.btn_confirm);
		assertEquals("online", text(R.id.txt_payment));
		option(R.id.lyt_small_bags);
		press(dialog(), R.id.img_plus);
		press(dialog(), R.id.btn_ok);
		option(R.id.lyt_big_bags);
		press(dialog(), R.id.img_plus);
		press(dialog(), R.id.img_plus);
		press(dialog(), R.id.btn_ok);
		assertEquals("1 2", text(R.id.txt_small_bags) + " " + text(R.id.txt_big_bags)); // counted from none
		// Booking without a flight number is refused with a toast.
		click(shown().getView().findViewById(R.id.btn_confirm));
		assertEquals("Merci d'indiquer le nombre du vol", ShadowToast.getTextOfLatestToast());
		// An empty number is refused with its own toast and the dialog stays open, hence the
		// cancel press after it.
		type(R.id.lyt_number_flight, R.id.edit_vol, "");
		assertEquals(main.getString(R.string.frag_aero_msg_error_flight), ShadowToast.getTextOfLatestToast());
		press(dialog(), R.id.btn_cancel);
		type(R.id.lyt_number_flight, R.id.edit_vol, "AT 205");
		assertEquals("AT 205", text(R.id.txt_flight));
		click(shown().getView().findViewById(R.id.btn_confirm));
		waitFor("the confirmation", () -> lineTwo().startsWith("Vous receverez un email pour payer en ligne"));
		// Airport bookings are stored as reserved, with the flight and the airport flag.
		Map<String, Object> trip = server.trip(2);
		assertEquals("reserved", trip.get("state"));
		assertEquals("AT 205", trip.get("flight"));
		assertEquals(true, trip.get("isAirport"));
	}

	@Test
	public void airportDetection() {
		open(33.3642 + 0.0440, -7.58167); // 4.88 km north of Casablanca's airport
		waitFor("an airport pickup", () -> group(R.id.lyt_airport).getVisibility() == View.VISIBLE);
		// 4.88 km shows the airport box and 5.12 km hides it, so the pickup limit lies between the
		// two.
		map(R.id.map_start).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(33.3642 + 0.0462, -7.58167), 16));
		waitFor("a town pickup", () -> group(R.id.lyt_airport).getVisibility() == View.GONE); // 5.12 km
		next();
		// 2.66 km hides the box and 2.33 km shows it, so the drop-off limit lies between them and
		// is tighter than the pickup one.
		favorite("Menara", 31.607031 + 0.0240, -8.0392456); // 2.66 km from Marrakech's airport
		assertEquals(View.GONE, group(R.id.lyt_airport).getVisibility());
		favorite("Menara proche", 31.607031 + 0.0210, -8.0392456); // 2.33 km
		assertEquals(View.VISIBLE, group(R.id.lyt_airport).getVisibility());
		// The drop-off flag follows the box.
		assertTrue(main.getTripOptions().isAirportDropOff());
	}

	@Test
	public void airportPriceBeyond60kmNeedsDetails() {
		open(33.3672, -7.5876);
		waitFor("the pickup", () -> main.getTripOptions().getStart() != null);
		next();
		// From the airport to this favorite is beyond 60 km, so no fare is given and the screen
		// asks for details instead.
		favorite("Rabat", 34.0209, -6.8416);
		next();
		waitFor("the price", () -> shown() instanceof ConfirmationFragment && text(R.id.txt_price).length() > 0);
		assertEquals("Plus de détails requis", text(R.id.txt_price));
		assertEquals("Complétez votre réservation et un agent vous contactera pour plus de détails.", text(R.id.txt_priceDetail));
	}

	@Test
	public void bookingGates() {
		signIn("ali@example.ma");
		confirmation(33.3672, -7.5876, 33.5862, -7.6330, "Boulevard Zerktouni");
		// The pickup is the airport, so a flight number is entered first to pass that check.
		type(R.id.lyt_number_flight, R.id.edit_vol, "AT 205");
		account("blocked", true);
		// No wait is needed: the redirect happens within the click.
		click(shown().getView().findViewById(R.id.btn_confirm));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("skip", false));
		account("blocked", false);
		click(shown().getView().findViewById(R.id.btn_confirm));
		// With the e-mail unconfirmed, booking asks for confirmation and books nothing.
		waitFor("the e-mail request", () -> dialog().isShowing() && dialog().findViewById(R.id.txt_message) != null);
		assertEquals(main.getString(R.string.frag_conf_aero_confirm_email),
				((TextView) dialog().findViewById(R.id.txt_message)).getText().toString());
		assertNull(server.trip(2));
		dialog().dismiss();
		// Confirmed only on the server: the app learns it when booking again and saves it to the
		// stored user, as checked below.
		server.user("ali@example.ma").put("confirmedEmail", true);
		click(shown().getView().findViewById(R.id.btn_confirm));
		waitFor("the booking", () -> server.trip(2) != null && lineTwo().startsWith("Vous receverez un email"));
		assertTrue(User.getStoredUser(main).isEmailConfirmed());
		// the same check while editing that booking updates it instead of booking again
		account("confirmedEmail", false);
		// The app's stored user now says unconfirmed while the server says confirmed, so editing
		// goes through only if the booking path asks the server again.
		server.user("ali@example.ma").put("confirmedEmail", true);
		click(main.findViewById(R.id.menu_reservations));
		waitFor("the reservations", () -> main.findViewById(R.id.reservation_list) != null
				&& ((ViewGroup) main.findViewById(R.id.reservation_list)).getChildCount() == 1);
		// Modifying the one reservation reopens the confirmation screen with its options.
		click(((ViewGroup) main.findViewById(R.id.reservation_list)).getChildAt(0).findViewById(R.id.btn_modify));
		waitFor("the price", () -> shown() instanceof ConfirmationFragment && text(R.id.txt_price).length() > 0);
		type(R.id.lyt_number_flight, R.id.edit_vol, "AT 206");
		click(shown().getView().findViewById(R.id.btn_confirm));
		// Waiting for either outcome makes a second booking fail the next assertion instead of
		// timing out.
		waitFor("the answer", () -> server.trip(3) != null || "AT 206".equals(server.trip(2).get("flight")));
		assertNull(server.trip(3));
	}

	@Test
	public void airportDropOffAsksForThePhone() {
		signIn("ali@example.ma");
		account("confirmedEmail", true);
		open(33.5862, -7.6330);
		waitFor("the pickup", () -> main.getTripOptions().getStart() != null);
		next();
		favorite("Terminal 1", 33.3672, -7.5876);
		next();
		waitFor("the price", () -> shown() instanceof ConfirmationFragment && text(R.id.txt_price).length() > 0);
		assertTrue(main.getTripOptions().isAirportDropOff());
		// An unconfirmed phone sends the user to registration without the skip extra, unlike the
		// blocked account.
		account("confirmedMobile", false);
		click(shown().getView().findViewById(R.id.btn_confirm));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.hasExtra("skip"));
	}

	private String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	/** The airport screens, joined as the side menu joins them: date wheels, price and booking on the date chosen. */
	@Test
	public void airportTerminalDate() {
		signIn("ali@example.ma");
		account("confirmedEmail", true);
		open(33.5862, -7.6330);
		FragmentsManager.switchContentAnim(main, new ToTerminalFragment(), ToTerminalFragment.class.toString(),
				R.id.container, true, true, false);
		settle();
		Calendar now = Calendar.getInstance();
		option(R.id.lyt_date);
		press(dialog(), R.id.img_up_day);
		// The day wheel wraps: on the month's last day, e.g. 31 % 31 + 1, it shows 1, and on the
		// 15th it shows 16.
		assertEquals(String.valueOf(now.get(Calendar.DAY_OF_MONTH) % now.getActualMaximum(Calendar.DAY_OF_MONTH) + 1),
				dialogText(R.id.txt_day));
		// Back to today, then one year ahead.
		press(dialog(), R.id.img_down_day);
		press(dialog(), R.id.img_up_year);
		press(dialog(), R.id.btn_ok);
		map(R.id.map_to_terminal).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(33.5862, -7.6330), 16));
		waitFor("the address", () -> text(R.id.txt_search).length() > 0);
		next();
		waitFor("the price", () -> shown().getView().findViewById(R.id.btn_terminal_confirm) != null
				&& text(R.id.txt_price).endsWith(" DH"));
		// The quote the server last received carries the chosen year.
		assertEquals(now.get(Calendar.YEAR) + 1, ((Map<?, ?>) server.airportQuote().get("when")).get("year"));
		option(R.id.lyt_date);
		press(dialog(), R.id.img_up_year);
		press(dialog(), R.id.btn_ok);
		assertEquals(now.get(Calendar.YEAR) + 2, ((Map<?, ?>) server.airportQuote().get("when")).get("year"));
		System.setProperty("itaxi.backend", "http://127.0.0.1:9"); // a price that fails, then one that comes
		option(R.id.lyt_passengers);
		press(dialog(), R.id.img_plus);
		press(dialog(), R.id.btn_ok);
		// A failed price hides the price row.
		assertEquals(View.GONE, group(R.id.lyt_price).getVisibility());
		System.setProperty("itaxi.backend", server.url());
		option(R.id.lyt_passengers);
		press(dialog(), R.id.img_plus);
		press(dialog(), R.id.btn_ok);
		assertEquals(View.VISIBLE, group(R.id.lyt_price).getVisibility());
		assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.img_coupon).getVisibility());
		// The date text on screen is what the server must store.
		String when = text(R.id.txt_day) + " " + text(R.id.txt_hour);
		click(shown().getView().findViewById(R.id.btn_terminal_confirm));
		waitFor("the booking", () -> server.trip(2) != null);
		assertEquals(when, server.trip(2).get("reservationDate"));
		// Both plus presses count, the one made while the price failed included, for 3 passengers.
		assertEquals(3, server.trip(2).get("numPassengers"));
	}

	@Test
	public void pastDateAndUnconfirmedPhoneAreRefused() {
		confirmation(33.5862, -7.6330, 33.5893, -7.5913, "Boulevard Ba Hmad");
		// Yesterday is refused at the date step, which is why later checks for a time picker
		// before using one.
		later(-1, 0, 0);
		assertEquals("Merci de réserver au futur !", ShadowToast.getTextOfLatestToast());
		// An hour ahead, wrapping to 0 after 23; two days ahead any hour is in the future.
		int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24;
		later(2, hour, 0); // another day keeps its minutes, whatever the hour
		waitFor("the time", () -> text(R.id.txt_hour).equals(String.format("%02d:00", hour)));
		Calendar ago = Calendar.getInstance(); // the time chosen has passed while the screen stayed open
		ago.add(Calendar.HOUR_OF_DAY, -1);
		TripOptions options = main.getTripOptions();
		options.setYear(ago.get(Calendar.YEAR));
		// TripOptions holds one-based months, unlike Calendar.
		options.setMonth(ago.get(Calendar.MONTH) + 1);
		options.setDay(ago.get(Calendar.DAY_OF_MONTH));
		// The minute stays as chosen, 0, so one hour back is in the past whatever the current
		// minute.
		options.setHr(ago.get(Calendar.HOUR_OF_DAY));
		click(shown().getView().findViewById(R.id.btn_confirm));
		// The date is checked again at confirm, not only when it is picked.
		assertEquals("La date doit être  supérieure à la date actuelle", ShadowToast.getTextOfLatestToast());
		assertNull(server.trip(2));
		// The date is still past, yet registration opens, so the phone check comes before the date
		// check.
		account("confirmedMobile", false);
		click(shown().getView().findViewById(R.id.btn_confirm));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.hasExtra("skip"));
	}
}
