/*
 * Answers the app's JSON API and the Google geocode, nearby-search and directions calls from
 * in-memory tables on the loopback address. Each request is parsed, then routed under one lock.
 * Its Google answers are built from the places table and straight lines, not from real map data.
 */
package backend;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

/**
 * Stands in for the app's backend (the "/traveler/..." JSON API that utils.Services posts to) and
 * for the three Google web services it calls ("/maps/api/geocode/json", ".../place/nearbysearch/json",
 * ".../directions/json"), on 127.0.0.1, with every state in memory, per instance. Point the app at
 * it with the system properties "itaxi.backend" and "itaxi.google" set to url().
 * <ul>
 * <li>Sessions: signup, login and facebooklogin hand out a token. Every other path but those of
 * ANONYMOUS must carry it (sessiontoken, sessionToken or auth.token) with the account's "id", else
 * HTTP 401 (the app then logs out). logout drops the token.</li>
 * <li>SMS codes and e-mails are printed on System.out and kept for smsCode, emailLink and mail. The
 * e-mail confirmation link is served here (GET /traveler/confirmEmail?code=...).</li>
 * <li>Places come from /places.tsv, drivers from /drivers.tsv (both on the class path), coupons
 * from COUPONS. The price rule is at quote.</li>
 * <li>Trips: booktrip makes a trip "searching" (now) or "reserved" (later, or to or from an
 * airport). At each tripstatus a searching trip gets the nearest free driver ("accepted"). Each
 * driverPosition moves that driver STEP metres toward the pickup; there the ride counts as made
 * ("done", the driver waits free at the destination). canceltrip and cancelReservation give
 * "canceled". History lists the done and canceled trips not archived. updateReservation on a trip
 * that is no longer a reservation books it again (the history's "re-use" sends it there).</li>
 * <li>Accounts, trips and favorites take their ids from one counter.</li>
 * </ul>
 * For tests (change what they return between calls): smsCode, emailLink, mail; user(email), the live
 * account (keys of User.parseUser plus password, fbId, balance, custom, predefined: set "blocked",
 * "upgradeNeeded", "balance" or paymentOptions.corporate there); trip(id), the live trip (state,
 * driver, pickup, ...); drivers(), the live drivers (one with a "trip" key is busy); airportQuote(), the
 * last airport price request.
 */
@SuppressWarnings("unchecked")
public class BackendServer {

	static final Map<String, Object> AIRPORT = Map.of("lat", 33.3642, "lng", -7.58167); // Mohammed V, as the app has it
	static final double STEP = 300, SPEED = 30 / 3.6; // metres per driverPosition call; m/s in town
	static final Map<String, Integer> COUPONS = Map.of("BIENVENUE", 20, "ITAXI10", 10); // code -> % off
	static final Map<String, Double> VEHICLES = Map.of("petit-taxi-shared", 1.0, "petit-taxi-private", 1.5,
			"white-taxi", 2.0, "mini-van", 2.5);
	static final List<String> SLOTS = List.of("home", "gym", "work", "school");
	static final List<String> USER_KEYS = List.of("email", "mobile", "firstName", "lastName", "confirmedEmail",
			"confirmedMobile", "confirmedTerms", "blocked", "upgradeNeeded", "paymentOptions");
	static final Set<String> ANONYMOUS = Set.of("login", "signup", "facebooklogin", "forgotPassword", "logout",
			"confirmEmail", "placesearch", "nearbyPlaces", "nearbydrivers", "tripprice", "airporttripprice");

	private final HttpServer http;
	private final Random random = new Random();
	private int seq;
	private final List<Map<String, Object>> places = table("/places.tsv", "title", "address", "city", "lat", "lng");
	private final List<Map<String, Object>> drivers = table("/drivers.tsv", "firstName", "lastName", "carBrand",
			"carModel", "carPlate", "phone", "lat", "lng");
	private final List<Map<String, Object>> users = new ArrayList<>();
	private final Map<String, Map<String, Object>> sessions = new LinkedHashMap<>();
	private final Map<Integer, Map<String, Object>> trips = new LinkedHashMap<>();
	private final Map<String, String> sms = new LinkedHashMap<>(), mails = new LinkedHashMap<>(),
			links = new LinkedHashMap<>();
	private Map<String, Object> airportQuote;
	/** For tests: the geocode reply for this "lat,lng" (as the app asks it) comes a second late, while others go on. */
	public volatile String slowGeocode;
	/** For tests: how many requests have come in, counted before they wait for the server's lock. */
	public final AtomicInteger received = new AtomicInteger();

	private BackendServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::exchange);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
	}

	public synchronized String smsCode(String phone) {
		return sms.get(phone);
	}

	public synchronized String emailLink(String email) {
		return links.get(email.toLowerCase());
	}

	public synchronized String mail(String email) {
		return mails.get(email.toLowerCase());
	}

	public synchronized Map<String, Object> user(String email) {
		return byEmail(email);
	}

	public synchronized Map<String, Object> trip(int id) {
		return trips.get(id);
	}

	public synchronized List<Map<String, Object>> drivers() {
		return drivers;
	}

	/** The last airporttripprice request, as a trip body ("when" holds the date it asked for). */
	public synchronized Map<String, Object> airportQuote() {
		return airportQuote;
	}

	private static class Unauthorized extends RuntimeException {
	}

	private void exchange(HttpExchange x) throws IOException {
		int code = 200;
		Object reply;
		received.incrementAndGet();
		try {
			String path = x.getRequestURI().getPath(), text = new String(x.getRequestBody().readAllBytes(), UTF_8);
			Map<String, Object> q = map();
			for (String kv : Objects.toString(x.getRequestURI().getRawQuery(), "").split("&")) {
				String[] p = kv.split("=", 2);
				if (p.length == 2) q.put(p[0], URLDecoder.decode(p[1], UTF_8));
			}
			if (path.endsWith("/geocode/json") && Objects.equals(q.get("latlng"), slowGeocode))
				LockSupport.parkNanos(1000000000L);
			synchronized (this) {
				reply = route(path, q, text.isBlank() ? map() : (Map<String, Object>) Json.parse(text));
			}
			if (reply == null) {
				code = 404;
				reply = map("error", "no such path: " + path);
			}
		} catch (Unauthorized e) {
			code = 401;
			reply = map("error", "session invalid");
		} catch (RuntimeException e) {
			code = 400;
			reply = map("error", e.toString());
		}
		byte[] out = Json.write(reply).getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		x.sendResponseHeaders(code, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	private Object route(String path, Map<String, Object> q, Map<String, Object> b) {
		if (path.startsWith("/maps/api/")) return google(path.substring(10), q);
		if (!path.startsWith("/traveler/")) return null;
		String p = path.substring(10);
		Map<String, Object> u = ANONYMOUS.contains(p) ? null : me(b);
		int tripId = n(b, b.containsKey("tripid") ? "tripid" : "tripId");
		Map<String, Object> t = trips.get(tripId);
		if (t != null && (u == null || n(t, "userId") != n(u, "id"))) t = null;
		String st = t == null ? "" : s(t, "state");
		switch (p) {
		case "signup": {
			String email = s(b, "email");
			if (byEmail(email) != null) return map("alreadyExists", true, "ok", false);
			if (email.isEmpty() || s(b, "password").isEmpty()) return map("alreadyExists", false, "ok", false);
			return map("alreadyExists", false, "ok", true, "vm", session(newUser(b, "")));
		}
		case "login": {
			Map<String, Object> a = byEmail(s(b, "email"));
			boolean ok = a != null && !s(b, "password").isEmpty() && s(a, "password").equals(s(b, "password"));
			return ok ? session(a) : map("id", -1);
		}
		case "facebooklogin": {
			String fb = s(b, "fbId");
			if (fb.isEmpty()) return map("id", -1);
			Map<String, Object> a = users.stream().filter(v -> fb.equals(v.get("fbId"))).findFirst()
					.orElse(byEmail(s(b, "email")));
			if (a == null) a = newUser(b, fb);
			a.put("fbId", fb);
			return session(a);
		}
		case "forgotPassword": {
			Map<String, Object> a = byEmail(s(b, "email"));
			if (a == null) return map("ok", false, "noAccount", true);
			a.put("password", UUID.randomUUID().toString().substring(0, 8));
			mail(s(a, "email"), "Votre nouveau mot de passe : " + a.get("password"));
			return map("ok", true);
		}
		case "confirmEmail": {
			Map<String, Object> a = users.stream().filter(v -> s(q, "code").equals(v.get("mailCode"))).findFirst()
					.orElse(null);
			if (a != null) a.put("confirmedEmail", true);
			return map("ok", a != null);
		}
		case "logout":
			sessions.remove(token(b));
			return map("ok", true);
		case "confirmterms":
			u.put("confirmedTerms", true);
			return map("ok", true);
		case "setMobile":
			if (s(b, "mobile").isEmpty()) return map("ok", false);
			u.put("mobile", s(b, "mobile"));
			u.put("confirmedMobile", false);
			// fall through: a new number gets a code
		case "newSMSCode":
			if (s(u, "mobile").isEmpty()) return map("ok", false);
			u.put("smsCode", String.format("%04d", random.nextInt(10000)));
			sms.put(s(u, "mobile"), s(u, "smsCode"));
			System.out.println("[sms to " + u.get("mobile") + "] code " + u.get("smsCode"));
			return map("ok", true);
		case "confirmMobile": {
			boolean ok = !s(b, "code").isEmpty() && s(b, "code").equals(u.get("smsCode"));
			if (ok) u.put("confirmedMobile", true);
			return map("ok", ok);
		}
		case "setName":
			if (s(b, "firstName").isEmpty() || s(b, "lastName").isEmpty()) return map("ok", false);
			u.put("firstName", s(b, "firstName"));
			u.put("lastName", s(b, "lastName"));
			return map("ok", true);
		case "setEmail": {
			Map<String, Object> other = byEmail(s(b, "email"));
			if (s(b, "email").isEmpty() || other != null && other != u) return map("ok", false);
			u.put("email", s(b, "email"));
			u.put("confirmedEmail", false);
			return map("ok", confirmationMail(u));
		}
		case "sendEmailConfirmation":
			return map("ok", confirmationMail(u));
		case "isEmailConfirmed":
			return map("confirmed", u.get("confirmedEmail"));
		case "balance":
			return map("ok", true, "balance", d(u, "balance"));

		case "tripprice":
			return quote(b);
		case "booktrip":
			return map("tripid", n(quote(b), "price") == -1 ? -1 : newTrip(u, b));
		case "updateReservation":
			if (t == null) return map("ok", false);
			if (st.equals("reserved")) fill(t, b);
			else newTrip(u, b); // the history's "re-use" sends a past trip here: book it again
			return map("ok", true);
		case "tripstatus": {
			if (st.equals("searching")) dispatch(t);
			if (t == null || !t.containsKey("driver")) return map("accepted", false, "canceled", st.equals("canceled"));
			Map<String, Object> r = driverJson(o(t, "driver"));
			r.putAll(map("accepted", true, "tripid", tripId));
			return r;
		}
		case "extendtrip":
			if (st.equals("searching")) t.put("canwait", n(b, "canwait"));
			return map("ok", st.equals("searching"));
		case "canceltrip":
			return map("ok", cancel(t, "searching", "accepted"));
		case "driverPosition": {
			if (!st.equals("accepted")) return map("approaching", false, "canceled", st.equals("canceled"));
			Map<String, Object> dr = o(t, "driver"), pk = o(t, "pickup");
			double left = dist(dr, pk), f = Math.min(1, STEP / Math.max(left, 1));
			dr.put("lat", d(dr, "lat") + (d(pk, "lat") - d(dr, "lat")) * f);
			dr.put("lng", d(dr, "lng") + (d(pk, "lng") - d(dr, "lng")) * f);
			left = Math.max(0, left - STEP);
			Map<String, Object> r = map("approaching", left > 0, "lat", dr.get("lat"), "lng", dr.get("lng"),
					"distance", (int) left, "duration", (int) (left / SPEED));
			if (left == 0) { // the ride itself is not simulated
				t.put("state", "done");
				dr.remove("trip");
				dr.put("lat", d(o(t, "destination"), "lat"));
				dr.put("lng", d(o(t, "destination"), "lng"));
			}
			return r;
		}
		case "changeTripPickup": {
			Map<String, Object> to = map("lat", d(b, "lat"), "lng", d(b, "lng"));
			boolean ok = st.equals("accepted") && dist(to, o(t, "pickup")) <= 200;
			if (ok) o(t, "pickup").putAll(to);
			return map("ok", ok);
		}
		case "airporttripprice": {
			Map<String, Object> r = quote(airportQuote = airportTrip(b));
			return map("priceMAD", r.get("price"), "coupondvalid", !Boolean.FALSE.equals(r.get("couponvalid")));
		}
		case "bookairportTrip": {
			Map<String, Object> trip = airportTrip(b);
			return map("tripId", n(quote(trip), "price") == -1 ? -1 : newTrip(u, trip));
		}
		case "airportComment":
			if (t != null) o(t, "coupon").put("comment", s(b, "comment"));
			return map("ok", t != null);
		case "reservations":
		case "tripsHistory": {
			List<String> states = p.equals("reservations") ? List.of("reserved") : List.of("done", "canceled");
			return map("ok", true, "reservations", mine(u).stream()
					.filter(v -> states.contains(v.get("state")) && !v.containsKey("archived")).map(this::tripJson)
					.collect(Collectors.toList()));
		}
		case "cancelReservation":
			return map("ok", cancel(t, "reserved"));
		case "archiveTrip":
			if (!List.of("done", "canceled").contains(st)) return map("ok", false);
			t.put("archived", true);
			return map("ok", true);
		case "tripToRateInfo": {
			if (t == null || !t.containsKey("driver")) return map();
			Map<String, Object> dr = o(t, "driver");
			return map("driverPictureUrl", "", "driverFirstName", dr.get("firstName"), "driverLastName",
					dr.get("lastName"), "driverCarBrand", dr.get("carBrand"), "driverCarModel", dr.get("carModel"),
					"driverTaxiNumber", dr.get("carPlate"), "finalPrice", d(t, "price"));
		}
		case "ratetrip":
			if (st.equals("done")) t.putAll(map("rating", n(b, "rating"), "ratingComment", s(b, "comment")));
			return map("ok", st.equals("done"));

		case "favorites": {
			Map<String, Object> pre = map();
			for (String k : SLOTS)
				pre.put(k, o(u, "predefined").getOrDefault(k, map("address", "", "lat", 0, "lng", 0)));
			return map("custom", u.get("custom"), "predefined", pre);
		}
		case "addCustomFavorite": {
			if (s(b, "title").isEmpty()) return map("ok", false);
			Map<String, Object> f = map("id", ++seq);
			f.putAll(favorite(b));
			custom(u).add(f);
			return map("ok", true, "favoriteId", f.get("id"));
		}
		case "updateCustomFavorite": {
			Map<String, Object> f = custom(u).stream().filter(v -> n(v, "id") == n(b, "favoriteId")).findFirst()
					.orElse(null);
			if (f != null) f.putAll(favorite(b));
			return map("ok", f != null);
		}
		case "deleteCustomFavorite":
			return map("ok", custom(u).removeIf(v -> n(v, "id") == n(b, "favoriteId")));
		case "setDefaultFavorite": {
			if (!SLOTS.contains(s(b, "type"))) return map("ok", false);
			Map<String, Object> f = favorite(b);
			f.remove("title");
			o(u, "predefined").put(s(b, "type"), f);
			return map("ok", true);
		}

		case "placesearch": {
			List<String> words = Arrays.asList(norm(s(b, "text")).split("\\W+"));
			return places.stream().filter(v -> words.stream().allMatch(norm(v.get("title") + " "
					+ v.get("address") + " " + v.get("city"))::contains))
					.sorted(Comparator.comparingDouble(v -> b.containsKey("lat") ? dist(v, b) : 0)).limit(10)
					.map(this::placeJson).collect(Collectors.toList());
		}
		case "nearbyPlaces":
			return nearest(b, 10000, 10).stream().map(this::placeJson).collect(Collectors.toList());
		case "placesHistory": {
			Map<String, Object> seen = map();
			for (Map<String, Object> v : mine(u))
				for (String k : List.of("pickup", "destination"))
					seen.putIfAbsent(s(o(v, k), "address"), placeJson(o(v, k)));
			return new ArrayList<>(seen.values());
		}
		case "nearbydrivers": {
			double radius = b.containsKey("radius") ? d(b, "radius") : 5000;
			return drivers.stream().filter(v -> !v.containsKey("trip") && dist(v, b) <= radius)
					.sorted(Comparator.comparingDouble(v -> dist(v, b))).map(BackendServer::driverJson)
					.collect(Collectors.toList());
		}
		default:
			return null;
		}
	}

	/** The three Google web services, with the keys of their real replies that the app reads. */
	private Object google(String api, Map<String, Object> q) {
		// Only the location parameters are read. No API key, language or other parameter is
		// checked, so Google refusals such as REQUEST_DENIED or OVER_QUERY_LIMIT never occur here.
		switch (api) {
		case "geocode/json": {
			// Reverse geocoding gives at most one result: the nearest places.tsv row within 10 km,
			// located at the asked point itself, and ZERO_RESULTS beyond that. Google derives the
			// address from the point, usually with several results, each with its own location.
			Map<String, Object> at = latLng(s(q, "latlng"));
			List<Map<String, Object>> near = nearest(at, 10000, 1);
			if (near.isEmpty()) return map("results", List.of(), "status", "ZERO_RESULTS");
			Map<String, Object> p = near.get(0);
			return map("status", "OK", "results", List.of(map("formatted_address",
					p.get("address") + ", " + p.get("city") + ", Maroc", "address_components",
					List.of(component(s(p, "address"), s(p, "address"), "route"),
							component(s(p, "city"), s(p, "city"), "locality", "political"),
							component("MA", "Maroc", "country", "political")),
					"geometry", map("location", at), "types", List.of("route"))));
		}
		case "place/nearbysearch/json":
			// The query's radius, type and keyword are ignored. The reply is always the table's
			// places within 10 km, nearest first, at most 20 and with no next_page_token; Google
			// filters by those parameters and pages longer lists.
			return map("status", "OK", "results", nearest(latLng(s(q, "location")), 10000, 20).stream()
					.map(p -> map("name", p.get("title"), "vicinity", p.get("address") + ", " + p.get("city"),
							"geometry", map("location", map("lat", p.get("lat"), "lng", p.get("lng"))), "place_id",
							"place-" + p.get("id"), "reference", "place-" + p.get("id"), "types",
							List.of("establishment")))
					.collect(Collectors.toList()));
		case "directions/json": {
			Map<String, Object> a = latLng(s(q, "origin")), z = latLng(s(q, "destination"));
			// The route is a straight line: the polyline holds only the two end points, the
			// distance is the haversine length and the duration assumes SPEED (30 km/h). Google
			// follows the roads and adds steps to each leg. Example: 800 m gives "800 m" and 96 s,
			// shown as round(1.6) = "2 min".
			double m = dist(a, z), sec = m / SPEED;
			String km = m < 1000 ? (int) m + " m" : String.format(Locale.US, "%.1f km", m / 1000);
			long min = Math.max(1, Math.round(sec / 60));
			String time = min < 60 ? min + " min" : min / 60 + " h " + min % 60 + " min";
			return map("status", "OK", "routes", List.of(map("summary", "", "overview_polyline",
					map("points", polyline(d(a, "lat"), d(a, "lng"), d(z, "lat"), d(z, "lng"))), "legs",
					List.of(map("distance", map("text", km, "value", (int) m), "duration",
							map("text", time, "value", (int) sec), "start_location", a, "end_location", z)))));
		}
		default:
			return null;
		}
	}

	/**
	 * tripprice's rule, in DH, from the straight-line distance between pickup and destination:
	 * town fare = (7 + 4 per km) x the vehicle's factor (VEHICLES), shown as -10 % .. +20 % of it,
	 * plus a 5 DH service fee; a trip to or from an airport costs 150 + 3 per km + 20 per passenger
	 * beyond 4 + 5 per big bag, or -2 ("more details needed") beyond 60 km. A known coupon takes its
	 * percentage off; an unknown one gives couponvalid false with a msg. A point at 0,0 gives -1.
	 */
	private Map<String, Object> quote(Map<String, Object> b) {
		Map<String, Object> from = o(b, "pickup"), to = o(b, "destination"), det = o(b, "details"), r = map();
		String coupon = s(o(b, "payment"), "coupon").toUpperCase();
		Integer off = coupon.isEmpty() ? Integer.valueOf(0) : COUPONS.get(coupon);
		if (!coupon.isEmpty())
			r.putAll(map("couponvalid", off != null, "msg", off != null ? "Code promo " + coupon + " : -" + off
					+ " %" : "Code promo inconnu : " + coupon));
		double km = dist(from, to) / 1000, cut = 1 - (off == null ? 0 : off) / 100.0;
		if (d(from, "lat") == 0 && d(from, "lng") == 0 || d(to, "lat") == 0 && d(to, "lng") == 0) {
			r.put("price", -1);
		} else if (is(from, "isAirport") || is(to, "isAirport")) {
			long price = km > 60 ? -2 : Math.round(cut * (150 + 3 * km + 20 * Math.max(0, n(det, "passengers") - 4)
					+ 5 * n(det, "big")));
			r.putAll(map("price", price, "estimateFrom", price, "estimateTo", price, "fee", 0));
		} else {
			double fare = cut * (7 + 4 * km) * VEHICLES.getOrDefault(s(det, "vehicle"), 1.0);
			r.putAll(map("price", Math.round(fare) + 5, "estimateFrom", (long) Math.floor(fare * 0.9), "estimateTo",
					(long) Math.ceil(fare * 1.2), "fee", 5));
		}
		return r;
	}

	/** The body of an airport call turned into a trip body (month 0-based). */
	private Map<String, Object> airportTrip(Map<String, Object> b) {
		Map<String, Object> at = map("address", s(b, "address"), "city", "", "reference", s(b, "address"), "lat",
				d(b, "lat"), "lng", d(b, "lng"), "isAirport", false);
		Map<String, Object> ap = placeJson(nearest(AIRPORT, 5000, 1).get(0));
		ap.put("isAirport", true);
		boolean to = !s(b, "type").equals("from");
		return map("pickup", to ? at : ap, "destination", to ? ap : at, "details", map("passengers",
				b.get("passengers"), "big", b.get("big"), "small", b.get("small"), "vehicle", "mini-van", "comments",
				""), "payment", map("method", "online", "coupon", s(b, "coupon")), "traveler", map("flight",
				s(b, "flight")), "when", map("reservation", true, "year", n(b, "year"), "month",
				n(b, "month") + 1, "day", n(b, "day"), "hr", n(b, "hr"), "min", n(b, "min")));
	}

	private int newTrip(Map<String, Object> u, Map<String, Object> b) {
		Map<String, Object> t = map("tripId", ++seq, "userId", u.get("id"), "canwait", 120);
		fill(t, b);
		trips.put(seq, t);
		return n(t, "tripId");
	}

	/** Sets a trip from a body built like Services.generateJsonTrip. */
	private void fill(Map<String, Object> t, Map<String, Object> b) {
		Map<String, Object> det = o(b, "details"), when = o(b, "when"), price = quote(b);
		boolean later = is(when, "reservation"), airport = is(o(b, "pickup"), "isAirport")
				|| is(o(b, "destination"), "isAirport");
		t.putAll(map("pickup", map(), "destination", map(), "state", later || airport ? "reserved" : "searching",
				"reservation", later, "isAirport", airport, "reservationDate", later ? String.format(
						"%02d/%02d/%04d %02d:%02d", n(when, "day"), n(when, "month"), n(when, "year"), n(when, "hr"),
						n(when, "min")) : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()),
				"numPassengers", Math.max(1, n(det, "passengers")), "details", det, "flight",
				s(o(b, "traveler"), "flight"), "price", price.get("price"), "coupon", map("code",
						s(o(b, "payment"), "coupon"), "comment", s(det, "comments")), "estimate",
				map("from", price.get("estimateFrom"), "to", price.get("estimateTo"))));
		for (String k : List.of("pickup", "destination"))
			for (String f : List.of("address", "city", "reference", "lat", "lng", "isAirport"))
				o(t, k).put(f, o(b, k).getOrDefault(f, ""));
	}

	/** The nearest free driver takes a searching trip. */
	private void dispatch(Map<String, Object> t) {
		drivers.stream().filter(v -> !v.containsKey("trip"))
				.min(Comparator.comparingDouble(v -> dist(v, o(t, "pickup")))).ifPresent(v -> {
					v.put("trip", t.get("tripId"));
					t.put("driver", v);
					t.put("state", "accepted");
				});
	}

	private boolean cancel(Map<String, Object> t, String... states) {
		if (t == null || !Arrays.asList(states).contains(t.get("state"))) return false;
		t.put("state", "canceled");
		Map<String, Object> dr = (Map<String, Object>) t.remove("driver");
		if (dr != null) dr.remove("trip");
		return true;
	}

	private Map<String, Object> tripJson(Map<String, Object> t) {
		return map("tripId", t.get("tripId"), "pickup", placeJson(o(t, "pickup")), "destination",
				placeJson(o(t, "destination")), "driver", driverJson(o(t, "driver")), "canwait", t.get("canwait"),
				"reservation", t.get("reservation"), "isAirport", t.get("isAirport"), "reservationDate",
				t.get("reservationDate"), "numPassengers", t.get("numPassengers"), "coupon", t.get("coupon"),
				"price", map("estimate", t.get("estimate")), "state", t.get("state"));
	}

	private Map<String, Object> placeJson(Map<String, Object> p) {
		String title = s(p, "title").isEmpty() ? s(p, "reference") : s(p, "title");
		if (title.isEmpty() || title.equals("null")) title = s(p, "address");
		return map("id", n(p, "id"), "title", title, "address", s(p, "address"), "city", s(p, "city"), "reference",
				title, "lat", d(p, "lat"), "lng", d(p, "lng"));
	}

	private static Map<String, Object> driverJson(Map<String, Object> v) {
		return map("firstName", s(v, "firstName"), "lastName", s(v, "lastName"), "carModel", s(v, "carModel"),
				"carPlate", s(v, "carPlate"), "picture", "", "phone", s(v, "phone"), "lat", d(v, "lat"), "lng",
				d(v, "lng"));
	}

	private Map<String, Object> newUser(Map<String, Object> b, String fbId) {
		Map<String, Object> u = map("id", ++seq, "email", s(b, "email"), "mobile", "", "firstName",
				s(b, "firstName"), "lastName", s(b, "lastName"), "confirmedEmail", false, "confirmedMobile", false,
				"confirmedTerms", false, "blocked", false, "upgradeNeeded", false, "paymentOptions",
				map("corporate", map("has", false, "name", "")), "password", s(b, "password"), "fbId", fbId,
				"balance", 0.0, "custom", new ArrayList<>(), "predefined", map());
		users.add(u);
		confirmationMail(u);
		return u;
	}

	/** The user object as User.parseUser reads it, with a new session token. */
	private Map<String, Object> session(Map<String, Object> u) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, u);
		Map<String, Object> r = map("id", u.get("id"), "sessiontoken", token);
		for (String k : USER_KEYS) r.put(k, u.get(k));
		return r;
	}

	private Map<String, Object> me(Map<String, Object> b) {
		Map<String, Object> u = sessions.get(token(b));
		if (u == null || n(u, "id") != n(b, "id")) throw new Unauthorized();
		return u;
	}

	private static String token(Map<String, Object> b) {
		for (String k : List.of("sessiontoken", "sessionToken"))
			if (!s(b, k).isEmpty()) return s(b, k);
		return s(o(b, "auth"), "token");
	}

	private Map<String, Object> byEmail(String email) {
		return users.stream().filter(v -> !email.isEmpty() && email.equalsIgnoreCase(s(v, "email"))).findFirst()
				.orElse(null);
	}

	private boolean confirmationMail(Map<String, Object> u) {
		if (s(u, "email").isEmpty()) return false;
		u.put("mailCode", UUID.randomUUID().toString());
		String link = url() + "/traveler/confirmEmail?code=" + u.get("mailCode");
		links.put(s(u, "email").toLowerCase(), link);
		mail(s(u, "email"), "Confirmez votre adresse e-mail : " + link);
		return true;
	}

	private void mail(String to, String text) {
		mails.put(to.toLowerCase(), text);
		System.out.println("[mail to " + to + "] " + text);
	}

	/** The user's trips, newest first. */
	private List<Map<String, Object>> mine(Map<String, Object> u) {
		List<Map<String, Object>> r = trips.values().stream().filter(v -> n(v, "userId") == n(u, "id"))
				.collect(Collectors.toList());
		Collections.reverse(r);
		return r;
	}

	private static List<Map<String, Object>> custom(Map<String, Object> u) {
		return (List<Map<String, Object>>) u.get("custom");
	}

	private static Map<String, Object> favorite(Map<String, Object> b) {
		return map("title", s(b, "title"), "address", s(b, "address"), "lat", d(b, "lat"), "lng", d(b, "lng"));
	}

	private List<Map<String, Object>> nearest(Map<String, Object> at, double radius, int max) {
		return places.stream().filter(v -> dist(v, at) <= radius).sorted(Comparator.comparingDouble(v -> dist(v, at)))
				.limit(max).collect(Collectors.toList());
	}

	private static Map<String, Object> component(String shortName, String longName, String... types) {
		return map("long_name", longName, "short_name", shortName, "types", List.of(types));
	}

	private static Map<String, Object> latLng(String text) {
		String[] v = text.split(",");
		return map("lat", Double.parseDouble(v[0].trim()), "lng", Double.parseDouble(v[1].trim()));
	}

	/** Google's encoded polyline of the given lat, lng pairs. */
	static String polyline(double... latLngs) {
		StringBuilder out = new StringBuilder();
		long[] last = new long[2];
		for (int k = 0; k < latLngs.length; k++) {
			long v = Math.round(latLngs[k] * 1e5), delta = v - last[k % 2];
			last[k % 2] = v;
			for (delta = delta < 0 ? ~(delta << 1) : delta << 1; delta >= 0x20; delta >>= 5)
				out.append((char) ((0x20 | (delta & 0x1f)) + 63));
			out.append((char) (delta + 63));
		}
		return out.toString();
	}

	/** Haversine distance in metres between two maps holding lat and lng. */
	static double dist(Map<String, Object> a, Map<String, Object> b) {
		double r = Math.PI / 180, la1 = d(a, "lat") * r, la2 = d(b, "lat") * r;
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin((d(b, "lng") - d(a, "lng")) * r / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static String norm(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
	}

	/** Rows of a tab-separated resource ('#' lines are comments), numbered from 1 in "id". */
	private static List<Map<String, Object>> table(String name, String... keys) {
		InputStream in = Objects.requireNonNull(BackendServer.class.getResourceAsStream(name), name + " not found");
		List<Map<String, Object>> rows = new ArrayList<>();
		new BufferedReader(new InputStreamReader(in, UTF_8)).lines().filter(l -> !l.isBlank() && !l.startsWith("#"))
				.forEach(l -> {
					String[] v = l.split("\t");
					Map<String, Object> row = map("id", rows.size() + 1);
					for (int k = 0; k < keys.length; k++)
						row.put(keys[k], keys[k].matches("lat|lng") ? Double.parseDouble(v[k]) : v[k]);
					rows.add(row);
				});
		return rows;
	}

	static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < keyValues.length; k += 2) m.put((String) keyValues[k], keyValues[k + 1]);
		return m;
	}

	static Map<String, Object> o(Map<String, Object> m, String k) {
		Object v = m == null ? null : m.get(k);
		return v instanceof Map ? (Map<String, Object>) v : map();
	}

	static String s(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? "" : v.toString().trim();
	}

	static double d(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v instanceof Number ? ((Number) v).doubleValue() : s(m, k).isEmpty() ? 0 : Double.parseDouble(s(m, k));
	}

	static int n(Map<String, Object> m, String k) {
		return (int) d(m, k);
	}

	static boolean is(Map<String, Object> m, String k) {
		return Boolean.parseBoolean(s(m, k));
	}
}
