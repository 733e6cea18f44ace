/*
 * Builds Place beans from two JSON shapes: the app server's flat objects and Google's Nearby
 * Search results. It also makes a fixed airport place. Each parser fills the fields through the
 * setters. The server parser tolerates missing keys, while the Google one needs the geometry path
 * and throws when it is absent. getLatLng and getLocation derive map and location objects from the
 * stored coordinates on each call, so changes made through the setters show at once.
 */
package ma.itaxi.android.beans;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

import ma.itaxi.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point of a trip, a search result or a favorite. It goes into Bundles, so it keeps only plain
 * fields; LatLng and Location are built on demand.
 */
public class Place implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;

	private String title;

	private String address;

	private String city;

	private String reference;

	private double latitude;

	private double longitude;

	/**
	 * Parser for a place of the app server, as in the placesearch, placesHistory and nearbyPlaces
	 * lists and the "pickup" / "destination" of a reservation. Keys read, all optional:
	 * "id" (int), "title", "address", "city", "reference" (strings), "lat", "lng" (numbers).
	 * A missing string stays null, a missing number 0. Returns null for a null object.
	 */
	public static Place parsePlaceReservation(JSONObject _place) {
		if (_place == null)
			return null;
		Place place = new Place();
		// optInt yields 0 for a missing id, so a place without one reads as id 0.
		place.setId(_place.optInt("id"));
		place.setTitle(_place.optString("title", null));
		place.setAddress(_place.optString("address", null));
		place.setCity(_place.optString("city", null));
		place.setReference(_place.optString("reference", null));
		place.setLatitude(_place.optDouble("lat", 0));
		place.setLongitude(_place.optDouble("lng", 0));
		return place;
	}

	/**
	 * Parser for a bare JSON array of app server places; each element is read by
	 * parsePlaceReservation.
	 */
	public static ArrayList<Place> parsePlaces(JSONArray _places) throws JSONException {
		ArrayList<Place> places = new ArrayList<Place>();
		for (int i = 0; i < _places.length(); i++) {
			// As in Driver.parseDrivers, an element that is not an object throws and aborts the
			// whole list.
			places.add(parsePlaceReservation(_places.getJSONObject(i)));
		}
		return places;
	}

	/**
	 * Parser for the "results" of Google's Places Nearby Search. Keys read: "name" (title),
	 * "vicinity" (address), "place_id" (reference), "geometry" → "location" → "lat" / "lng".
	 */
	public static ArrayList<Place> parsePlacesNearBy(JSONArray _results) throws JSONException {
		ArrayList<Place> places = new ArrayList<Place>();
		for (int i = 0; i < _results.length(); i++) {
			JSONObject result = _results.getJSONObject(i);
			// getJSONObject throws on a result lacking geometry or location, so the whole list
			// fails with JSONException rather than skipping that one result.
			JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
			// Nearby results carry no id, so it stays 0.
			Place place = new Place();
			place.setTitle(result.optString("name", null));
			place.setAddress(result.optString("vicinity", null));
			place.setReference(result.optString("place_id", null));
			// Unlike the server parser, lat and lng are required here; getDouble throws when
			// either is missing.
			place.setLatitude(location.getDouble("lat"));
			place.setLongitude(location.getDouble("lng"));
			places.add(place);
		}
		return places;
	}

	/**
	 * The Casablanca Mohammed V airport, at the point TripOptionsFragment.isAirport measures from.
	 */
	public static Place generateAirportPlace(Context mContext) {
		// A fresh instance per call, so a caller may change it without affecting others; id stays
		// 0 and reference null.
		Place place = new Place();
		place.setTitle("Aéroport Mohammed V");
		place.setAddress("Aéroport Mohammed V, Casablanca");
		place.setCity("Casablanca");
		place.setLatitude(33.3642);
		place.setLongitude(-7.58167);
		return place;
	}

	/**
	 * Getters & Setters
	 */

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}

	public Location getLocation() {
		return Utils.LatLngToLocation(latitude, longitude);
	}
}
