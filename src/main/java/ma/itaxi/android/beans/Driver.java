/*
 * Builds Driver beans from the server's JSON. parseDriver reads one object, parseDriverPending
 * reuses it on a whole trip-status reply, and parseDrivers maps it over an array. The bean stays
 * serializable for Bundles, and getLatLng turns the stored coordinates into a map point on each
 * call. Only the coordinates can change after parsing, through their setters.
 */
package ma.itaxi.android.beans;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The taxi driver of a trip. It goes into Bundles, so it keeps only plain fields; LatLng is built
 * on demand.
 */
public class Driver implements Serializable {

	/**
	 * Fixed at 1, so Java serialization does not reject a stored Driver just because the class was
	 * recompiled.
	 */
	private static final long serialVersionUID = 1L;

	private String firstName;

	/**
	 * The last name.
	 */
	private String name;

	private String carModel;

	private String carPlate;

	/**
	 * URL of the driver's photo.
	 */
	private String picture;

	private String phone;

	/**
	 * 0 means the position is not known.
	 */
	private double latitude;

	private double longitude;

	/**
	 * Parser for a driver object. Keys read, all optional: "firstName", "lastName", "carModel",
	 * "carPlate", "picture", "phone" (strings), "lat", "lng" (numbers). A missing string stays
	 * null, a missing number 0. Returns null for a null object.
	 */
	public static Driver parseDriver(JSONObject _driver) {
		if (_driver == null)
			return null;
		Driver driver = new Driver();
		// The explicit null default makes a missing key yield null rather than the empty string
		// optString gives otherwise.
		driver.firstName = _driver.optString("firstName", null);
		driver.name = _driver.optString("lastName", null);
		driver.carModel = _driver.optString("carModel", null);
		driver.carPlate = _driver.optString("carPlate", null);
		driver.picture = _driver.optString("picture", null);
		driver.phone = _driver.optString("phone", null);
		// A missing or non-numeric value falls back to 0, the unknown-position marker.
		driver.latitude = _driver.optDouble("lat", 0);
		driver.longitude = _driver.optDouble("lng", 0);
		return driver;
	}

	/**
	 * Parser for the whole tripstatus reply of an accepted trip, which carries the driver's keys
	 * flat, the same keys parseDriver reads. Throws nothing, since it runs inside a Runnable.
	 */
	public static Driver parseDriverPending(JSONObject _status) {
		return parseDriver(_status);
	}

	/**
	 * Parser for a bare JSON array of drivers; each element is read by parseDriver.
	 */
	public static ArrayList<Driver> parseDrivers(JSONArray _drivers) throws JSONException {
		ArrayList<Driver> drivers = new ArrayList<Driver>();
		for (int i = 0; i < _drivers.length(); i++) {
			// getJSONObject throws JSONException on an element that is not an object, JSON null
			// included, which aborts the whole list; a returned list therefore never holds null.
			drivers.add(parseDriver(_drivers.getJSONObject(i)));
		}
		return drivers;
	}

	/**
	 * Getters & Setters
	 */

	public String getFirstName() {
		return firstName;
	}

	public String getName() {
		return name;
	}

	public String getCarModel() {
		return carModel;
	}

	public String getCarPlate() {
		return carPlate;
	}

	public String getPicture() {
		return picture;
	}

	public String getPhone() {
		return phone;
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

	/**
	 * A new LatLng per call from the current fields, so it reflects any later setLatitude or
	 * setLongitude.
	 */
	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}
}
