/*
 * Builds saved places from server JSON, from a locally stored JSON string, or from a Place.
 * parseLocalFavorites reads the "custom" array through parseFavorites and parseFovorite, then
 * reads the four fixed keys home, gym, work and school through parsePredefinedFovorite. getPlace
 * and getLatLng convert a favorite back for trip and map use. JSON errors are printed, not thrown,
 * so callers may receive partly filled objects.
 */
package ma.itaxi.android.beans;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

import ma.itaxi.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent user favorite place
 */
public class Favorite implements Serializable{

	private static final long serialVersionUID = 1L;

	private int id;

	private String name;

	private String adress;

	private double latitude;

	private double longitude;

	/**
	 * The type of the favorite place
	 * home, gym, work, school
	 */
	private String type;

	/**
	 * Parser for predefined favorite
	 * @param _type
	 * @param _favorite
	 * @return
	 */
	public static Favorite parsePredefinedFovorite(String _type, JSONObject _favorite) {

		Favorite _mFavorite = null;

		if (_favorite == null)
			return _mFavorite;

		// On a JSONException the partly filled object is still returned, not null.
		try {
			_mFavorite = new Favorite();
			// When Utils.check rejects a string value, the address falls back to "" and lat or lng
			// to 0. getString still throws if the key is absent.
			_mFavorite.setAdress(Utils.check(_favorite.getString("address")) ? _favorite.getString("address"): "");
			// Name and type both take the predefined key, for example "home".
			_mFavorite.setName(_type);
			_mFavorite.setType(_type);
			_mFavorite.setLatitude(Utils.check(_favorite.getString("lat")) ? _favorite.getDouble("lat") : 0);
			_mFavorite.setLongitude(Utils.check(_favorite.getString("lng")) ? _favorite.getDouble("lng") : 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return _mFavorite;
	}

	/**
	 * Parser for favorite place
	 * 
	 * @param _favorite
	 * @return
	 */
	public static Favorite parseFovorite(JSONObject _favorite) {

		Favorite _mFavorite = null;

		if (_favorite == null)
			return _mFavorite;

		try {
			_mFavorite = new Favorite();
			_mFavorite.setId(_favorite.getInt("id"));
			_mFavorite.setAdress(_favorite.getString("address"));
			_mFavorite.setName(_favorite.getString("title"));
			_mFavorite.setLatitude(_favorite.getDouble("lat"));
			_mFavorite.setLongitude(_favorite.getDouble("lng"));
			// Type stays null for entries parsed here, while predefined entries carry their key as
			// type.
			_mFavorite.setType(null);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return _mFavorite;
	}
	
	/**
	 * Parse favorite list
	 * 
	 * @param _favorites
	 * @return
	 */
	public static ArrayList<Favorite> parseFavorites(JSONArray _favorites){
		// Returns null for a null array. An element that is not a JSON object is skipped with its
		// error printed, so the list can be shorter than the array. Elements that parseFovorite
		// only partly filled are still added.
		ArrayList<Favorite> favorites = null;
		
		if(_favorites == null) return favorites;
		
		favorites = new ArrayList<Favorite>();
		
		for (int i=0; i< _favorites.length();i++) {
			try {
				favorites.add(parseFovorite(_favorites.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return favorites;
	}

	/**
	 * Parse local favorite places
	 * @param _favoritePlaces
	 * @return
	 */
	public static ArrayList<Favorite> parseLocalFavorites(String _favoritePlaces) {
		// Never null: the list starts empty and is returned empty if the string is not valid JSON.
		ArrayList<Favorite> _mFavorites = new ArrayList<Favorite>();
		JSONObject _favorites = null;
		
		try {
			_favorites = new JSONObject(_favoritePlaces);


	// Parsing custom favorites places
			if (_favorites.has("custom")) 
				_mFavorites.addAll(parseFavorites(_favorites.getJSONArray("custom")));

	// Parsing predefined favorites places
			if (_favorites.has("predefined")) {

				// All four keys must be present. A missing one throws and ends parsing, and
				// favorites added before it are kept. For example, no "gym" keeps the custom
				// entries and home but drops work and school. The list order is custom entries
				// first, then home, gym, work, school.
				JSONObject _predefined;
				//parse home
				_predefined = _favorites.getJSONObject("predefined").getJSONObject("home");
				_mFavorites.add(parsePredefinedFovorite("home", _predefined));
				//parse gym
				_predefined = _favorites.getJSONObject("predefined").getJSONObject("gym");
				_mFavorites.add(parsePredefinedFovorite("gym", _predefined));
				//parse work
				_predefined = _favorites.getJSONObject("predefined").getJSONObject("work");
				_mFavorites.add(parsePredefinedFovorite("work", _predefined));
				//parse school
				_predefined = _favorites.getJSONObject("predefined").getJSONObject("school");
				_mFavorites.add(parsePredefinedFovorite("school", _predefined));

			}
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return _mFavorites;
	}

	/**
	 * Generate new instance of the favorite object
	 * using two parametres
	 * @param name
	 * @param place
	 */
	public static Favorite generateFavorite(String name, Place place) {
		// Id stays 0 and type stays null; only the name, coordinates and address come from the
		// arguments.
		Favorite _mFavorite = new Favorite();
		_mFavorite.setName(name);
		_mFavorite.setLatitude(place.getLatitude());
		_mFavorite.setLongitude(place.getLongitude());
		_mFavorite.setAdress(place.getAddress());

		return _mFavorite;
	}

	/**
	 * Update a favorite place
	 * @param favorite
	 * @param name
	 * @param place
	 */
	public static Favorite updateFavorite(Favorite favorite, String name,
			Place place) {
		// Changes and returns the same object passed in; id and type are left untouched.
		favorite.setName(name);
		favorite.setLatitude(place.getLatitude());
		favorite.setLongitude(place.getLongitude());
		favorite.setAdress(place.getAddress());

		return favorite;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAdress() {
		return adress;
	}

	public void setAdress(String adress) {
		this.adress = adress;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "Favorite [id=" + id + ", name=" + name + ", adress=" + adress
				+ ", latitude=" + latitude + ", longitude=" + longitude
				+ ", type=" + type + "]";
	}

	/**
	 * Get the latitude & longitude of this favorite place as instance
	 * of LatLng
	 * @return
	 */
	public LatLng getLatLng() {
		// Builds a new LatLng from the stored coordinates on each call.
		return new LatLng(this.latitude, this.longitude);
	}

	/**
	 * Return the favorite place as a place object
	 * @return
	 */
	public Place getPlace() {

		// Only the address and coordinates carry over; the name, id and type are not copied to the
		// Place.
		Place place = new Place();
		place.setAddress(this.adress);
		place.setLatitude(this.latitude);
		place.setLongitude(this.longitude);
		return place;
	}
	

}
