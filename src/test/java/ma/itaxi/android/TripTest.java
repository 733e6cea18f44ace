/*
 * Drives a booked trip end to end in Robolectric against the in-memory server that Harness
 * provides. book() books on the server, stores the reservation and opens the search screen. pass()
 * advances the main looper's clock so the app's timers and polls fire, then lets their replies
 * land. Between steps, tests change the server's live trip and driver maps to force a state, or to
 * busy or free the drivers, and then check both the screen and the server. The timings rely on the
 * app's schedule as these tests show it: the first status poll 5 s after booking and a 120 s
 * countdown. Position polls come 3 s after the trip screen appears, then one every 2 s.
 */
package ma.itaxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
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
import ma.itaxi.android.fragments.StartFragment;
import ma.itaxi.android.fragments.TripProgressFragment;
import ma.itaxi.android.utils.Services;

/** A booked taxi: the search, the driver's way to the pickup, the end of the trip and its rating. */
@RunWith(RobolectricTestRunner.class)
public class TripTest extends Harness {

	/**
	 * METRE turns metres into degrees of latitude: 150 m north is 150 * METRE ≈ 0.001351°. The
	 * server measures with a 6371 km haversine, where 1° is about 111195 m, so n * METRE is about
	 * n * 1.0018 m there. For example, 190 gives about 190.3 m and 210 about 210.4 m.
	 */
	static final double LAT = 33.5893, LNG = -7.5913, METRE = 1 / 111000.0; // Gare Casa-Voyageurs; ~1 m of latitude

	/**
	 * Set by book(), so every test calls book(), directly or through accepted(), before using
	 * them.
	 */
	private int tripId;
	private SearchingForTaxiActivity activity;
	private ActivityController<SearchingForTaxiActivity> controller;

	/** Books a taxi now, as ConfirmationFragment does, and opens the search as MainActivity.startPending does. */
	private void book() {
		Context ctx = RuntimeEnvironment.getApplication();
		User user = signIn("ali@itaxi.ma");
		TripOptions options = new TripOptions();
		options.setStart(place("Boulevard Ba Hmad", LAT, LNG));
		options.setEnd(place("Boulevard de la Corniche", 33.5763, -7.7066));
		// optInt reads 0 when the reply has no tripid. The id keys every later lookup of the
		// server's trip through trip().
		tripId = Services.bookTrip(ctx, user, options, 0).optInt("tripid");
		Reservation reservation = Reservation.generateReservation(tripId, options.getStart(), options.getEnd(), 1);
		// The reservation is stored as well as sent in the intent; assertLeft later checks that
		// the stored copy has been removed.
		Reservation.storeReservation(ctx, reservation);
		controller = Robolectric.buildActivity(SearchingForTaxiActivity.class,
				new Intent(ctx, SearchingForTaxiActivity.class).putExtra("reservation", reservation)).setup().visible();
		activity = controller.get();
		settle();
	}

	private static Place place(String address, double lat, double lng) {
		Place place = new Place();
		place.setAddress(address);
		place.setCity("Casablanca");
		place.setLatitude(lat);
		place.setLongitude(lng);
		return place;
	}

	/** Books, lets the first status poll find a driver and the smile pass: the follow-driver screen. */
	private TripProgressFragment accepted() {
		book();
		// The first status poll, at 5 s, gets the nearest free driver. The extra second is needed
		// because waitForTaxi shows the trip fragment is still absent right at 5 s.
		pass(5);
		pass(1);
		return (TripProgressFragment) fragment(TripProgressFragment.class);
	}

	/** Lets simulated time pass (timers, polls), then the replies that it asked for arrive. */
	private static void pass(int seconds) {
		// Advancing the main looper's clock is what runs the app's delayed timers and polls here;
		// tasks due within the span run in time order.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		settle();
	}

	private Fragment fragment(Class<?> type) {
		// Class.toString() gives "class " plus the full name, so this finds only fragments added
		// under that exact tag.
		return activity.getSupportFragmentManager().findFragmentByTag(type.toString());
	}

	private Map<String, Object> trip() {
		// The server's live map: reads see its current state, and puts change what later requests
		// find, which several tests use to force a state.
		return server.trip(tripId);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> at(String key) {
		return (Map<String, Object>) trip().get(key);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void tap(int id) {
		click(activity.findViewById(id));
	}

	/** Answers yes on the confirmation dialog just shown. */
	private static void yes() {
		// Takes the latest dialog Robolectric recorded, so it must follow the tap that opened the
		// confirmation.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
	}

	private static GoogleMap map(Fragment trip) {
		return ((SupportMapFragment) trip.getChildFragmentManager().findFragmentById(R.id.map_road)).getMap();
	}

	private static Marker marker(GoogleMap map, String title) {
		// Returns the first marker with exactly that title, or null. The taxi's marker carries the
		// driver's first name and the pickup's marker carries the pickup address.
		for (Marker marker : map.getMarkers())
			if (title.equals(marker.getTitle()))
				return marker;
		return null;
	}

	private void busyDrivers(boolean busy) {
		// The server's dispatch skips any driver holding a "trip" key, whatever its value, so 0
		// marks every driver busy and removing the key frees them.
		for (Map<String, Object> driver : server.drivers())
			if (busy)
				driver.put("trip", 0);
			else
				driver.remove("trip");
	}

	private void movePickup(Fragment trip, double metresNorth) {
		// Centres the camera metresNorth of the first pickup (LAT), not of the current one, at
		// zoom 18. It then taps txt_cancel, which reads "Valider" in modify mode, so the camera's
		// centre is what gets sent.
		map(trip).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + metresNorth * METRE, LNG), 18));
		settle();
		tap(R.id.txt_cancel);
	}

	private void assertLeft() {
		// Leaving the trip means three things: the stored reservation is cleared, MainActivity is
		// started next, and this activity is finishing.
		assertNull(Reservation.getStoredReservation(activity));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void waitForTaxi() {
		book();
		assertTrue(screen(activity).contains("Recherche d'un taxi"));
		assertEquals("searching", trip().get("state"));
		// At 4 s no status poll has run yet. The poll at 5 s finds a free driver, and the trip
		// screen follows a second later.
		pass(4);
		assertEquals("searching", trip().get("state"));
		pass(1);
		assertEquals("accepted", trip().get("state"));
		assertNull(fragment(TripProgressFragment.class));
		pass(1);
		assertNotNull(fragment(TripProgressFragment.class));
		// The trip screen shows the driver's names, car model and plate exactly as the server's
		// live driver map holds them.
		Map<String, Object> driver = at("driver");
		assertEquals(driver.get("firstName") + " " + driver.get("lastName"), text(R.id.txt_name));
		assertEquals(driver.get("carModel"), text(R.id.txt_car));
		assertEquals(driver.get("carPlate"), text(R.id.txt_imm));
	}

	@Test
	public void extendSearchAfterCountdown() {
		book();
		// With every driver busy, no poll finds anyone, so the 120 s countdown (the server's
		// default canwait) runs out. The button still reads Annuler at 119 s and Réessayer at 120
		// s.
		busyDrivers(true);
		pass(119);
		assertEquals("Annuler", text(R.id.btn_bottom));
		pass(1);
		assertEquals("Réessayer", text(R.id.btn_bottom));
		assertTrue(screen(activity).contains(activity.getString(R.string.frag_pend_no_thx)));
		tap(R.id.btn_bottom);
		assertEquals("Valider", text(R.id.btn_bottom));
		// Choosing 15 minutes is sent as canwait 900 seconds, and the countdown's unit switches
		// from SEC to MIN.
		tap(R.id.txt_15min);
		tap(R.id.btn_bottom);
		assertEquals(900, trip().get("canwait"));
		assertEquals("Annuler", text(R.id.btn_bottom));
		assertEquals("MIN", text(R.id.unit));
		busyDrivers(false);
		// Once drivers are free, the next status poll within 5 s dispatches one.
		pass(5);
		assertEquals("accepted", trip().get("state"));
	}

	@Test
	public void cancelSearch() {
		book();
		tap(R.id.btn_bottom);
		yes();
		assertEquals("canceled", trip().get("state"));
		assertLeft();
		// Destroying the activity and then letting 10 s pass checks that no delayed task is left
		// behind. A status poll scheduled again would show as a non-zero next task time.
		controller.pause().stop().destroy();
		pass(10);
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // no poll goes on
	}

	/** A cancel the server refuses leaves the search going. */
	@Test
	public void refusedCancelKeepsSearching() {
		book();
		// The server cancels only a searching or accepted trip, so forcing "reserved" makes it
		// refuse; the app must show the global error.
		trip().put("state", "reserved");
		tap(R.id.btn_bottom);
		yes();
		assertEquals(activity.getString(R.string.msg_error_global), ShadowToast.getTextOfLatestToast());
		// Back in "searching", the trip is picked up by the next poll within 5 s, which proves
		// polling went on after the refusal.
		trip().put("state", "searching");
		pass(5);
		assertEquals("accepted", trip().get("state"));
	}

	/** Without a stored user (signed out meanwhile) a cancel or an extension can't be sent. */
	@Test
	public void cancelAndExtendSignedOut() {
		book();
		User.clear(activity);
		tap(R.id.btn_bottom);
		yes();
		assertEquals(activity.getString(R.string.msg_error_global), ShadowToast.getTextOfLatestToast());
		assertEquals("searching", trip().get("state"));
		// pass(120) ends the countdown. The first tap opens the extension choice and the second
		// tries to send it.
		pass(120);
		tap(R.id.btn_bottom);
		// Clearing the toast left by the refused cancel ensures the next check sees a toast that
		// the extension raised.
		ShadowToast.reset();
		tap(R.id.btn_bottom);
		assertEquals(activity.getString(R.string.msg_error_global), ShadowToast.getTextOfLatestToast());
		assertEquals("Valider", text(R.id.btn_bottom));
	}

	@Test
	public void followDriver() {
		TripProgressFragment trip = accepted();
		Map<String, Object> driver = at("driver");
		String name = (String) driver.get("firstName");
		// Before any position poll, the taxi marker stands at the driver's starting point and the
		// pickup marker at the booked pickup.
		LatLng taxi = marker(map(trip), name).getPosition(), pickup = marker(map(trip), "Boulevard Ba Hmad").getPosition();
		assertEquals((double) driver.get("lng"), taxi.longitude, 1e-9);
		assertEquals(LNG, pickup.longitude, 1e-9);
		// The route's points come from an encoded polyline rounded to 1e-5 degrees, hence the
		// looser tolerance; the route runs from the taxi to the pickup.
		List<LatLng> route = map(trip).getPolylines().get(0).getPoints();
		assertEquals(taxi.longitude, route.get(0).longitude, 1e-5);
		assertEquals(LNG, route.get(route.size() - 1).longitude, 1e-5);
		pass(3); // the first position poll: the server moves the driver 300 m
		// 500 m left at 30 km/h is 500 / 8.33 ≈ 60 s, shown as 1 min. Each poll moves the driver
		// 300 m: 500 m, then 200 m, then the third poll reaches the pickup because 200 < 300.
		assertEquals("0.5 km", text(R.id.txt_distance));
		assertEquals("1 min", text(R.id.txt_time));
		pass(2);
		assertEquals("0.2 km", text(R.id.txt_distance));
		// Read now, after the second poll. The third poll moves the live map on, so these locals
		// keep the point the marker's move heads for.
		double lat = (double) driver.get("lat"), lng = (double) driver.get("lng");
		pass(4); // the driver arrives; the marker's second 5 s move, begun at the second poll, goes on
		taxi = marker(map(trip), name).getPosition();
		// Four seconds into its 5 s move the marker is still over 50 * METRE (in degrees) away;
		// two seconds later it rests exactly on the second poll's point.
		assertTrue(Math.hypot(lat - taxi.latitude, lng - taxi.longitude) > 50 * METRE);
		pass(2);
		taxi = marker(map(trip), name).getPosition();
		assertEquals(lat, taxi.latitude, 1e-9);
		assertEquals(lng, taxi.longitude, 1e-9);
		// The call button dials rather than calls: it sends ACTION_DIAL with a tel: URI of the
		// driver's phone.
		tap(R.id.img_call);
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + driver.get("phone"), dial.getData().toString());
	}

	@Test
	public void movePickupWhileDriverComes() {
		TripProgressFragment trip = accepted();
		// Modify mode relabels txt_cancel to Valider. 150 m is within the server's 200 m, so the
		// pickup moves and a success toast shows.
		tap(R.id.txt_modify);
		assertEquals("Valider", text(R.id.txt_cancel));
		movePickup(trip, 150);
		assertEquals(LAT + 150 * METRE, (double) at("pickup").get("lat"), 1e-9);
		assertEquals(activity.getString(R.string.frag_road_change_trip_succes), ShadowToast.getTextOfLatestToast());
		assertEquals("Modifier", text(R.id.txt_modify));
		// the taxi, the new pickup and the route are back in place of the circle
		assertTrue(map(trip).getCircles().isEmpty());
		assertNotNull(marker(map(trip), (String) at("driver").get("firstName")));
		assertEquals(LAT + 150 * METRE, marker(map(trip), "Boulevard Ba Hmad").getPosition().latitude, 1e-9);
		assertEquals(1, map(trip).getPolylines().size());
	}

	@Test
	public void cancelTripWhileDriverComes() {
		accepted();
		tap(R.id.txt_cancel);
		yes();
		assertEquals("canceled", trip().get("state"));
		assertLeft();
	}

	/** Back from the trip screen while the marker still moves and the driver has arrived. */
	@Test
	public void leaveTripScreen() {
		accepted();
		pass(7); // three polls: the driver arrives, the marker's last move ends in 3 s
		// Back is pressed while the marker's last move runs. pass(4) outlasts the 3 s left of that
		// move, and the trip fragment must then be gone.
		activity.onBackPressed();
		pass(4);
		assertNull(fragment(TripProgressFragment.class));
	}

	/** The screen turns while the trip's cancel is on its way. */
	@Test
	public void cancelTripWhileScreenTurns() {
		accepted();
		tap(R.id.txt_cancel);
		// The button is clicked directly rather than through yes(), and recreate() follows at
		// once; the check is that the cancel still reaches the server.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		controller.recreate();
		settle();
		assertEquals("canceled", trip().get("state"));
	}

	@Test
	public void finishTripOnceArrived() {
		accepted();
		// Position polls come every 2 s, so 10 rounds (20 s) bound the wait for the arrival that
		// turns the button into Terminer.
		for (int i = 0; i < 10 && !text(R.id.txt_cancel).equals("Terminer"); i++)
			pass(2);
		assertEquals("done", trip().get("state"));
		assertEquals("Terminer", text(R.id.txt_cancel));
		// Once the trip is done, the pickup can no longer be modified; INVISIBLE hides the button
		// but keeps its space in the layout.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.txt_modify).getVisibility());
		tap(R.id.txt_cancel);
		yes();
		assertLeft();
	}

	@Test
	public void rateTrip() {
		Context ctx = RuntimeEnvironment.getApplication();
		book();
		pass(5);
		// Forcing "done" stands in for the ride ending; the server stores a rating only for a done
		// trip.
		trip().put("state", "done");
		// This is a GCM push addressed by action and by the app's package as category; its
		// receiver is expected to start GcmIntentService.
		ctx.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("ma.itaxi.android")
				.putExtra("action", "RATE_TRIP").putExtra("tripId", String.valueOf(tripId)));
		settle();
		Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric records started services without running them, so the service is built and
		// onHandleIntent is called by hand.
		Robolectric.buildService(GcmIntentService.class, push).create().get().onHandleIntent(push);
		NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Evaluation du service", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		RateTripActivity rate = Robolectric.buildActivity(RateTripActivity.class, open).setup().visible().get();
		settle();
		// Opening the rating screen must have removed the notification.
		assertEquals(0, shadowOf(notifications).size());
		Map<String, Object> driver = at("driver");
		assertTrue(screen(rate).contains(driver.get("firstName") + " " + driver.get("lastName")));
		assertTrue(screen(rate).contains(driver.get("carPlate").toString()));
		((RatingBar) rate.findViewById(R.id.rating)).setRating(4);
		((EditText) rate.findViewById(R.id.edit_comment)).setText("Très bien");
		click(rate.findViewById(R.id.btn_send));
		assertEquals(4, trip().get("rating"));
		assertEquals("Très bien", trip().get("ratingComment"));
		assertEquals(MainActivity.class.getName(), shadowOf(rate).getNextStartedActivity().getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get(); // booking again
		// Opening the search and pressing back must return the container to StartFragment.
		click(main.findViewById(R.id.txt_search));
		main.onBackPressed();
		settle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StartFragment);
	}

	/** The search's countdown: polling stops when it ends; an extension restarts both for the time chosen. */
	@Test
	public void countdownAndExtension() {
		book();
		// The first countdown counts in seconds.
		assertEquals("SEC", text(R.id.unit));
		busyDrivers(true);
		pass(120);
		busyDrivers(false);
		// Once the countdown has ended, polling stops, so drivers freed 10 s later still leave the
		// trip searching.
		pass(10);
		assertEquals("searching", trip().get("state"));
		busyDrivers(true);
		tap(R.id.btn_bottom);
		tap(R.id.btn_bottom); // 5 minutes unless another is chosen
		assertEquals(300, trip().get("canwait"));
		pass(299);
		assertEquals("Annuler", text(R.id.btn_bottom));
		pass(1);
		assertEquals("Réessayer", text(R.id.btn_bottom));
		trip().put("state", "canceled"); // the server refuses to extend
		// Réessayer then Valider sends the extension. The server extends only a searching trip, so
		// it refuses and the choice screen stays.
		tap(R.id.btn_bottom);
		tap(R.id.btn_bottom);
		assertEquals(activity.getString(R.string.msg_error_global), ShadowToast.getTextOfLatestToast());
		assertEquals("Valider", text(R.id.btn_bottom));
		tap(R.id.txt_msg); // "no thanks": the trip is dropped here
		assertLeft();
	}

	/** The pickup moves only within 200 m of where it is now. */
	@Test
	public void pickupMovesWithin200m() {
		TripProgressFragment trip = accepted();
		tap(R.id.txt_modify);
		Circle circle = map(trip).getCircles().get(0);
		// The circle marks the allowed area: 200 m around the current pickup.
		assertEquals(200, circle.getRadius(), 0);
		assertEquals(LAT, circle.getCenter().latitude, 1e-9);
		// 210 m north (about 210.4 m to the server) is outside the circle. Nothing changes, no
		// toast shows, and modify mode stays open.
		movePickup(trip, 210);
		assertEquals(LAT, (double) at("pickup").get("lat"), 1e-9);
		assertEquals("Valider", text(R.id.txt_cancel));
		assertNull(ShadowToast.getTextOfLatestToast());
		movePickup(trip, 190);
		assertEquals(LAT + 190 * METRE, (double) at("pickup").get("lat"), 1e-9);
		tap(R.id.txt_modify);
		assertEquals(LAT + 190 * METRE, map(trip).getCircles().get(0).getCenter().latitude, 1e-9);
		// 380 m from the first pickup is only 190 m from the moved one, so it passes: the limit
		// counts from where the pickup is now.
		movePickup(trip, 380);
		assertEquals(LAT + 380 * METRE, (double) at("pickup").get("lat"), 1e-9);
		assertEquals("Modifier", text(R.id.txt_modify));
	}
}
