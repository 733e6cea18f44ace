/*
 * Drives MainActivity under Robolectric through its side-menu screens for favorites, reservations
 * and trip history, against the per-test server that Harness starts. Each test first seeds state
 * through the app's own Services calls (addFavorite, book, ride), so the screen's first load
 * already sees it. It then works the UI by view ids and checks both the views and the maps the
 * server stores. The signed-in user from signInUser is shared by every helper and must exist
 * before any Services call. go and back skip settling, so that leaveBeforeTheAnswer can hold a
 * reply while the screen is left.
 */
package ma.itaxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ma.itaxi.android.beans.Favorite;
import ma.itaxi.android.beans.Place;
import ma.itaxi.android.beans.Reservation;
import ma.itaxi.android.beans.TripOptions;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.Services;

/** Favorites, reservations and history, opened from MainActivity's side menu. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class FavoritesAndListsTest extends Harness {

	/**
	 * The key for every server.user lookup here; it must match the account that signInUser
	 * creates, or custom() and the predefined lookup find nothing.
	 */
	private static final String EMAIL = "ali@example.ma";
	/**
	 * GARE is the pickup of every booking made by book and ride, so list rows are checked against
	 * GARE's address as their pickup.
	 */
	private static final Place GARE = place("Gare Casa-Port", "Boulevard Houphou\u00ebt-Boigny", 33.6003, -7.6132);
	private static final Place MALL = place("Morocco Mall", "Boulevard de la Corniche", 33.5763, -7.7066);
	private static final Place TWIN = place("Twin Center", "Boulevard Zerktouni", 33.5862, -7.6330);
	/**
	 * The application context, not the activity, is what the Services calls get, so they can run
	 * before any screen exists.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private User user;
	private MainActivity main;

	@Before
	public void signInUser() {
		user = signIn(EMAIL);
	}

	/**
	 * Builds a new MainActivity on every call. The first settle lets the home screen's own
	 * requests finish before the click; the 200 ms idle runs messages the click posts with a
	 * delay, and the last settle waits for the requests the chosen screen starts.
	 */
	private void open(int menuItem) {
		main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		settle();
		main.findViewById(menuItem).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		settle();
	}

	/**
	 * The reference is set to the title and the city is fixed, so two places differ only by title,
	 * address and coordinates.
	 */
	private static Place place(String title, String address, double lat, double lng) {
		Place p = new Place();
		p.setTitle(title);
		p.setReference(title);
		p.setAddress(address);
		p.setCity("Casablanca");
		p.setLatitude(lat);
		p.setLongitude(lng);
		return p;
	}

	/**
	 * Saves the favorite on the server before any screen opens and copies the server's favoriteId
	 * into the returned object, which editsCustomFavorite compares with the stored map; optInt
	 * yields 0 when the reply lacks the key.
	 */
	private Favorite addFavorite(String title, Place at) {
		Favorite f = Favorite.generateFavorite(title, at);
		f.setId(Services.addCustomFavorite(ctx, user, f).optInt("favoriteId"));
		return f;
	}

	/**
	 * The user's own favorites as the server keeps them under "custom"; the predefined slots such
	 * as work and school live under a separate key.
	 */
	private List<Map<String, Object>> custom() {
		return (List<Map<String, Object>>) server.user(EMAIL).get("custom");
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Counts the adapter's items, rows not laid out included; it assumes the list already has an
	 * adapter, which reservationsLoadWhenBackOnline checks separately while offline.
	 */
	private int rows() {
		return ((RecyclerView) main.findViewById(R.id.reservation_list)).getAdapter().getItemCount();
	}

	/**
	 * Uses the confirm button's text becoming the frag_confirmation_ string as the sign that the
	 * trip screen has loaded and can be confirmed.
	 */
	private void waitPrice() {
		waitFor("price", () -> main.getString(R.string.frag_confirmation_).equals(text(R.id.btn_confirm)));
	}

	/**
	 * Waits for a view with exactly this text anywhere in the window, which is how tests know a
	 * list has loaded.
	 */
	private void waitRows(String text) {
		waitFor(text, () -> find(text) != null);
	}

	/** The view with the id in the row (or screen part) that shows the text. */
	private View in(String text, int id) {
		// Climbs from the view showing the text until an ancestor holds the id, so the id is
		// looked up within that text's own row. For example, in("Club", img_delete) stops at
		// Club's row and returns its delete button, not the button of another row. The text must
		// be on screen, since find returns null otherwise.
		View v = find(text);
		while (v.findViewById(id) == null)
			v = (View) v.getParent();
		return v.findViewById(id);
	}

	private View find(String text) {
		return find(main.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first in child order, returning the first exact match or null. Visibility is not
	 * checked, unlike Harness.collect, so a hidden view matches too; "Club de sport" does not
	 * match "Club".
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	private void moveMap(double lat, double lng) {
		// Searches the child fragments of each top-level fragment and keeps the last
		// SupportMapFragment found, which is the map of the screen shown last.
		SupportMapFragment map = (SupportMapFragment) main.getSupportFragmentManager().getFragments().stream()
				.flatMap(f -> f.getChildFragmentManager().getFragments().stream())
				.filter(f -> f instanceof SupportMapFragment).reduce((a, b) -> b).get();
		// Zoom 18 on the given point; tests then wait for txt_search to show the address of the
		// new position before validating.
		map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 18));
		settle();
	}

	private void toast(String text) {
		// Only the latest toast is compared, so an identical toast left from an earlier step
		// satisfies this at once; favoriteFailuresShowErrorAndKeepRow resets ShadowToast between
		// two equal error messages for that reason.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Picks a menu item without waiting for the requests it starts (while the test holds the server). */
	private void go(int menuItem) {
		main.findViewById(menuItem).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Back to the previous screen, which drops the one shown, without waiting for its requests. */
	private void back() {
		main.getSupportFragmentManager().popBackStackImmediate();
	}

	@Test
	public void listsFavorites() {
		Favorite work = Favorite.generateFavorite("work", TWIN);
		work.setType("work");
		Services.updateDefaultFavorite(ctx, user, work);
		addFavorite("Club", MALL);
		open(R.id.menu_favorites);
		waitRows("Club");
		assertEquals("Boulevard Zerktouni", text(R.id.txt_fav_work_value));
		assertEquals("Boulevard de la Corniche", ((TextView) in("Club", R.id.txt_fav_value)).getText().toString());
	}

	@Test
	public void addsCustomFavorite() {
		// the device is at sea, where the geocoder knows no address: no place is picked
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled first so the simulated fix at sea is the location the add screen
		// starts from.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location sea = new Location(LocationManager.GPS_PROVIDER);
		sea.setLatitude(33.9);
		sea.setLongitude(-9.5);
		shadowOf(lm).simulateLocation(sea);
		open(R.id.menu_favorites);
		click(main.findViewById(R.id.img_plus));
		EditText title = main.findViewById(R.id.edit_title);
		// With an empty title the validate button only sets the field error.
		click(main.findViewById(R.id.btn_validate));
		assertEquals("Champ obligatoire", title.getError().toString());
		title.setText("Club");
		// With a title but no place picked, the toast asks for a spot and nothing reaches the
		// server, as the empty list shows.
		click(main.findViewById(R.id.btn_validate));
		toast(main.getString(R.string.frag_add_fav_msg_select_spot));
		assertTrue(custom().isEmpty());

		// Moving the map onto land gives the geocoder an address; txt_search filling up is the
		// sign that validate will now save.
		moveMap(33.5930, -7.6800);
		waitFor("address", () -> text(R.id.txt_search).length() > 0);
		click(main.findViewById(R.id.btn_validate));
		toast(main.getString(R.string.msg_succes_global));
		assertEquals("Club", custom().get(0).get("title"));
		waitRows("Club");
		// After a successful save the add form has gone from the tree and the list shows the new
		// row.
		assertNull(main.findViewById(R.id.edit_title));
	}

	@Test
	public void editsCustomFavorite() {
		Favorite club = addFavorite("Club", MALL);
		open(R.id.menu_favorites);
		waitRows("Club");
		click(in("Club", R.id.img_edit));
		EditText title = main.findViewById(R.id.edit_title);
		assertEquals("Club", title.getText().toString());
		// The form opens on the stored place, its address followed by a comma and the rest of the
		// address line.
		waitFor("address", () -> text(R.id.txt_search).startsWith("Boulevard de la Corniche,"));
		title.setText("Club de sport");
		moveMap(33.5862, -7.6330);
		waitFor("new address", () -> text(R.id.txt_search).startsWith("Boulevard Zerktouni"));
		click(main.findViewById(R.id.btn_validate));
		toast(main.getString(R.string.msg_succes_global));
		// Editing updates in place: the server still has one favorite, with the same id, the new
		// title and the new latitude.
		assertEquals(1, custom().size());
		Map<String, Object> f = custom().get(0);
		assertEquals(club.getId(), ((Number) f.get("id")).intValue());
		assertEquals("Club de sport", f.get("title"));
		assertEquals(33.5862, (Double) f.get("lat"), 1e-6);
		waitRows("Club de sport");
		// find matches exact text only, so this holds while "Club de sport" is shown.
		assertNull(find("Club"));
	}

	@Test
	public void setsDefaultFavorite() {
		open(R.id.menu_favorites);
		// The school slot's form has a fixed title that cannot be edited.
		click(main.findViewById(R.id.img_edit_school));
		EditText title = main.findViewById(R.id.edit_title);
		assertEquals("\u00c9cole", title.getText().toString());
		assertFalse(title.isEnabled());
		moveMap(33.5425, -7.6418);
		waitFor("address", () -> text(R.id.txt_search).length() > 0);
		click(main.findViewById(R.id.btn_validate));
		toast(main.getString(R.string.msg_succes_global));
		// A predefined slot is saved under "predefined" by its type, and the custom list stays
		// empty, as the last assertion checks.
		Map<String, Object> school = (Map<String, Object>) ((Map<String, Object>) server.user(EMAIL).get("predefined")).get("school");
		assertTrue(school.get("address").toString().startsWith("Route d'El Jadida"));
		assertEquals(-7.6418, (Double) school.get("lng"), 1e-6);
		waitFor("slot", () -> text(R.id.txt_fav_school_value).startsWith("Route d'El Jadida"));
		assertTrue(custom().isEmpty());
	}

	@Test
	public void deletesCustomFavorite() {
		addFavorite("Club", MALL);
		open(R.id.menu_favorites);
		waitRows("Club");
		click(in("Club", R.id.img_delete));
		android.app.Dialog ask = ShadowDialog.getLatestDialog();
		// The dialog's message is the delete string formatted with the favorite's title.
		assertEquals(main.getString(R.string.frag_fav_msg_delete, "Club"), ((TextView) ask.findViewById(R.id.txt_message)).getText().toString());
		click(ask.findViewById(R.id.btn_yes));
		toast(main.getString(R.string.msg_succes_global));
		assertTrue(custom().isEmpty());
		assertNull(find("Club"));
	}

	/** Books through the app's Services: a reservation for tomorrow 10:30, or a taxi now. */
	private int book(boolean later, Place to) {
		TripOptions o = new TripOptions();
		o.setStart(GARE);
		o.setEnd(to);
		o.setPassengers(2);
		// Only a destination whose title starts with the accented airport prefix gets the airport
		// drop-off flag; listsReservations expects that row alone to show the airport icon.
		o.setAirportDropOff(to.getTitle().startsWith("A\u00e9roport"));
		o.setReservation(later);
		// Tomorrow's date: adding a day to the last of a month rolls into day 1 of the next. The
		// month is stored plus one because Calendar counts months from 0.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		o.setYear(c.get(Calendar.YEAR));
		o.setMonth(c.get(Calendar.MONTH) + 1);
		o.setDay(c.get(Calendar.DAY_OF_MONTH));
		o.setHr(10);
		o.setMin(30);
		// The date and time are sent even for a taxi now, when later is false; optInt gives 0 if
		// the reply has no trip id.
		return Services.bookTrip(ctx, user, o, 0).optInt("tripid");
	}

	/** A taxi now, taken by a driver who comes to the pickup: the server then counts the trip done. */
	private int ride(Place to) {
		int id = book(false, to);
		// Reports the traveler at the pickup point before following the driver.
		Services.tripStatus(ctx, user, id, GARE.getLatitude(), GARE.getLongitude());
		Reservation r = Reservation.generateReservation(id, GARE, to, 2);
		// Polls followDriver at the pickup at most 100 times until the server marks the trip done;
		// the assertion then fails instead of looping forever if it never does.
		for (int k = 0; k < 100 && !"done".equals(server.trip(id).get("state")); k++)
			Services.followDriver(ctx, user, r, GARE.getLatitude(), GARE.getLongitude());
		assertEquals("done", server.trip(id).get("state"));
		return id;
	}

	@Test
	public void listsReservations() {
		// Two reservations and one finished ride: the reservations list should show only the two
		// reserved trips, hence rows() is 2.
		int trip = book(true, MALL);
		book(true, Place.generateAirportPlace(ctx));
		ride(MALL);
		open(R.id.menu_reservations);
		waitRows("Morocco Mall");
		Map<String, Object> t = server.trip(trip);
		String date = (String) t.get("reservationDate");
		Map<String, Object> est = (Map<String, Object>) t.get("estimate");
		assertEquals(GARE.getAddress(), ((TextView) in("Morocco Mall", R.id.txt_address)).getText().toString());
		assertEquals(date, ((TextView) in("Morocco Mall", R.id.txt_date)).getText().toString());
		assertEquals("2", ((TextView) in("Morocco Mall", R.id.txt_passagers)).getText().toString());
		// The estimate row reads "from à to DH", built from the server's estimate bounds.
		assertEquals(est.get("from") + " \u00e0 " + est.get("to") + " DH", ((TextView) in("Morocco Mall", R.id.txt_estimation)).getText().toString());
		// The airport icon is hidden on the ordinary row and shown only on the row whose
		// destination is the airport place.
		assertEquals(View.GONE, in("Morocco Mall", R.id.image_airoport).getVisibility());
		assertEquals(View.VISIBLE, in("A\u00e9roport Mohammed V, Casablanca", R.id.image_airoport).getVisibility());
		assertEquals(2, rows());
	}

	@Test
	public void modifiesReservation() {
		int trip = book(true, MALL);
		Object date = server.trip(trip).get("reservationDate");
		open(R.id.menu_reservations);
		waitRows("Morocco Mall");
		click(in("Morocco Mall", R.id.btn_modify));
		waitPrice();
		// The passenger dialog's plus raises the count once, from the 2 that book sets to 3, and
		// the price is then estimated again.
		click(main.findViewById(R.id.lyt_passengers_new));
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		click(d.findViewById(R.id.img_plus));
		click(d.findViewById(R.id.btn_ok));
		waitPrice();
		click(main.findViewById(R.id.btn_confirm));
		waitFor("updated", () -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Votre r\u00e9servation a bien \u00e9t\u00e9 mise \u00e0 jour.") != null);
		// The update keeps the reservation's date and its reserved state and changes only the
		// passenger count.
		assertEquals(3, server.trip(trip).get("numPassengers"));
		assertEquals(date, server.trip(trip).get("reservationDate"));
		assertEquals("reserved", server.trip(trip).get("state"));
	}

	@Test
	public void cancelsReservation() {
		int trip = book(true, MALL);
		open(R.id.menu_reservations);
		waitRows("Morocco Mall");
		click(in("Morocco Mall", R.id.btn_cancel));
		android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.text_cancel_reservation), shadowOf(ask).getMessage().toString());
		// The positive button confirms; the list then empties and shows its empty text.
		click(ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
		waitFor("empty", () -> main.findViewById(R.id.txt_empty_list).getVisibility() == View.VISIBLE);
		assertEquals("canceled", server.trip(trip).get("state"));
		assertEquals(0, rows());
	}

	@Test
	public void listsPastTrips() {
		// A done trip and a canceled taxi both count as past trips, while the airport reservation
		// is still pending and must not be listed, giving 2 rows.
		int done = ride(MALL);
		int canceled = book(false, TWIN);
		assertTrue(Services.cancelTrip(ctx, user, Reservation.generateReservation(canceled, GARE, TWIN, 2)));
		book(true, Place.generateAirportPlace(ctx));
		open(R.id.menu_history);
		waitRows("Morocco Mall");
		assertEquals(server.trip(done).get("reservationDate"), ((TextView) in("Morocco Mall", R.id.txt_date)).getText().toString());
		assertEquals(GARE.getAddress(), ((TextView) in("Twin Center", R.id.txt_address)).getText().toString());
		assertNull(find("A\u00e9roport Mohammed V"));
		assertEquals(2, rows());
	}

	@Test
	public void reusesPastTrip() {
		int done = ride(MALL);
		open(R.id.menu_history);
		waitRows("Morocco Mall");
		// Reusing a past trip fills the trip screen with its destination and books a new trip on
		// confirm.
		click(in("Morocco Mall", R.id.btn_reutiliser));
		waitPrice();
		assertEquals(MALL.getAddress(), text(R.id.txt_end));
		click(main.findViewById(R.id.btn_confirm));
		// The new trip is looked up as done + 1, so this relies on the server numbering trips one
		// after another.
		waitFor("booked", () -> server.trip(done + 1) != null);
		Map<String, Object> again = server.trip(done + 1);
		assertEquals(GARE.getAddress(), ((Map<String, Object>) again.get("pickup")).get("address"));
		assertEquals(MALL.getAddress(), ((Map<String, Object>) again.get("destination")).get("address"));
		assertEquals(2, again.get("numPassengers"));
		// Reusing leaves the old trip done.
		assertEquals("done", server.trip(done).get("state"));
	}

	@Test
	public void archivesPastTrip() {
		int done = ride(MALL);
		int other = ride(TWIN);
		open(R.id.menu_history);
		waitRows("Morocco Mall");
		click(in("Morocco Mall", R.id.btn_archive));
		// Archiving flags the trip on the server and removes its row, leaving only Twin Center.
		waitFor("archived", () -> find("Morocco Mall") == null);
		assertEquals(true, server.trip(done).get("archived"));
		assertEquals(1, rows());
		assertTrue(screen(main).contains("Twin Center"));
		// an archive that the server refuses keeps the row
		server.trip(other).put("state", "reserved");
		click(in("Twin Center", R.id.btn_archive));
		settle();
		assertEquals(1, rows());
	}

	// the "+" goes beyond 7 favorites (4 slots + 4 own); the action bar's add has no limit
	@Test
	public void addButtonGoesBeyondSevenFavorites() {
		for (String t : new String[] { "A", "B", "C" })
			addFavorite(t, MALL);
		open(R.id.menu_favorites);
		waitRows("C");
		// Three own favorites still show the plus.
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_plus).getVisibility());
		// The action bar's add opens the same form; the address comes from the map's current
		// position before validate is pressed.
		click(main.findViewById(R.id.right));
		((EditText) main.findViewById(R.id.edit_title)).setText("D");
		waitFor("address", () -> text(R.id.txt_search).length() > 0);
		click(main.findViewById(R.id.btn_validate));
		waitRows("D");
		assertEquals(4, custom().size());
		// Once a fourth own favorite exists the plus is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.img_plus).getVisibility());
	}

	// "no" sends nothing; a favorite the server no longer has gives the error and stays
	@Test
	public void favoriteFailuresShowErrorAndKeepRow() {
		addFavorite("Club", MALL);
		open(R.id.menu_favorites);
		waitRows("Club");
		click(in("Club", R.id.img_delete));
		// Answering no closes the question without a request, so the server still holds the
		// favorite.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_no));
		assertEquals(1, custom().size());
		// Emptying the server's list makes both the following delete and edit of Club fail on the
		// server side.
		custom().clear();
		click(in("Club", R.id.img_delete));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
		toast(main.getString(R.string.msg_error_global));
		assertTrue(find("Club").isShown());
		// Clears the first error toast so the second identical one is really waited for.
		ShadowToast.reset();
		click(in("Club", R.id.img_edit));
		waitFor("address", () -> text(R.id.txt_search).length() > 0);
		click(main.findViewById(R.id.btn_validate));
		toast(main.getString(R.string.msg_error_global));
		// On a failed save the form stays open and the server's list stays empty.
		assertTrue(main.findViewById(R.id.edit_title).isShown());
		assertTrue(custom().isEmpty());
	}

	// offline the list waits; the connectivity broadcast loads it
	@Test
	public void reservationsLoadWhenBackOnline() {
		book(true, MALL);
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		// With no active network the reservations screen does not load, which the null adapter
		// shows.
		shadowOf(cm).setActiveNetworkInfo(null);
		open(R.id.menu_reservations);
		assertNull(((RecyclerView) main.findViewById(R.id.reservation_list)).getAdapter());
		shadowOf(cm).setActiveNetworkInfo(on);
		// Calls the receiver directly, as the connectivity broadcast would, once the network is
		// back.
		new ConnexionReceiver().onReceive(ctx, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitRows("Morocco Mall");
	}

	// "no" keeps the reservation; a reservation already canceled elsewhere stays listed
	@Test
	public void cancelAsksAndKeepsRowOnFailure() {
		int trip = book(true, MALL);
		open(R.id.menu_reservations);
		waitRows("Morocco Mall");
		click(in("Morocco Mall", R.id.btn_cancel));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE));
		assertEquals("reserved", server.trip(trip).get("state"));
		// Canceling on the server behind the screen's back makes the second cancel fail.
		server.trip(trip).put("state", "canceled");
		click(in("Morocco Mall", R.id.btn_cancel));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE));
		// On that failure the row stays and the empty text stays hidden.
		assertEquals(1, rows());
		assertEquals(View.GONE, main.findViewById(R.id.txt_empty_list).getVisibility());
	}

	// a reservation keeps its own date when modified, so one whose time has passed is refused
	@Test
	public void passedReservationCannotBeModified() {
		int trip = book(true, MALL);
		// A past date stored on the server reaches the modify screen unchanged, as txt_day shows.
		server.trip(trip).put("reservationDate", "01/02/2020 10:30");
		open(R.id.menu_reservations);
		waitRows("Morocco Mall");
		click(in("Morocco Mall", R.id.btn_modify));
		waitPrice();
		assertEquals("01/02/2020", text(R.id.txt_day));
		click(main.findViewById(R.id.btn_confirm));
		toast("La date doit \u00eatre  sup\u00e9rieure \u00e0 la date actuelle");
		// The refused confirm sends no update, so the passenger count is still the 2 that book
		// set.
		assertEquals(2, server.trip(trip).get("numPassengers"));
	}

	// no past trip gives the empty text
	@Test
	public void historyWithoutTripsShowsEmptyText() {
		// Only a pending reservation exists, so the history has no rows and shows its empty text.
		book(true, MALL);
		open(R.id.menu_history);
		waitFor("empty", () -> main.findViewById(R.id.txt_empty_list).getVisibility() == View.VISIBLE);
	}

	// a reply that comes after its screen was left closes its loader and changes nothing else
	@Test
	public void repliesAfterLeavingAreDropped() {
		addFavorite("Club", MALL);
		open(R.id.menu_taxi);
		// The favorites screen is left while its first load is held by the server; it is opened
		// again afterwards, since back removed it.
		leaveBeforeTheAnswer(() -> go(R.id.menu_favorites), this::back);
		go(R.id.menu_favorites);
		waitRows("Club");
		click(in("Club", R.id.img_delete));
		// The delete is held and the screen left; the server still removes the favorite, as the
		// next assertion shows.
		leaveBeforeTheAnswer(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick(), this::back);
		assertTrue(custom().isEmpty());
		go(R.id.menu_favorites);
		click(main.findViewById(R.id.img_plus));
		((EditText) main.findViewById(R.id.edit_title)).setText("Gym");
		waitFor("address", () -> text(R.id.txt_search).length() > 0);
		// The add is held and the screen left; the server still saves Gym.
		leaveBeforeTheAnswer(() -> main.findViewById(R.id.btn_validate).performClick(), this::back);
		assertEquals("Gym", custom().get(0).get("title"));
		// Every loader dialog opened by the held requests has been closed by the late replies.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
	}

	// the connectivity broadcast during the first load starts a second load; both loaders close
	@Test
	public void reloadDuringFirstLoadClosesBothLoaders() {
		book(true, MALL);
		open(R.id.menu_taxi);
		// Holding the server's monitor keeps the first reservations load unanswered while the
		// receiver starts a second one, and idle runs the main-thread work both need before the
		// lock is released.
		synchronized (server) {
			go(R.id.menu_reservations);
			new ConnexionReceiver().onReceive(ctx, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitRows("Morocco Mall");
		// Both loads have been answered and neither loader dialog is left showing.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
	}
}
