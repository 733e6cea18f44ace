/*
 * Wraps the app's HTTP calls to the taxi backend and to the Google geocoding and nearby-search web
 * services, as blocking static methods. Most public methods fill a JSONObject and pass it to
 * callUrl, which adds device, app and login data, POSTs it as JSON and returns the raw body. The
 * caller then parses that body into beans, a JSONObject, a boolean, or null when anything fails.
 * The two Google lookups build a query-string URL instead and go through callPostWebServiceAtUrl.
 * The only shared state is the stored User and shared preferences, and callUrl can log the user
 * out and open RegistrationActivity on a 401.
 */
package ma.itaxi.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ma.itaxi.android.RegistrationActivity;
import ma.itaxi.android.beans.Driver;
import ma.itaxi.android.beans.Favorite;
import ma.itaxi.android.beans.Place;
import ma.itaxi.android.beans.Reservation;
import ma.itaxi.android.beans.ReservationTraveler;
import ma.itaxi.android.beans.TripOptions;
import ma.itaxi.android.beans.User;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so every call builds its own HTTP client and request, and
 * nothing is kept between calls except what User and PreferencesManager store.
 */
public class Services {

	/**
	 * POSTs to a full URL with optional form parameters and an optional Basic credential, and
	 * returns the body only for HTTP 200. Every other outcome returns null: another status, an I/O
	 * failure or any other exception. In this class it is called only for the Google lookups, with
	 * null params and null token, so those requests carry no body and no Authorization header.
	 */
	public static String callPostWebServiceAtUrl(Context mContext, String url,
			Map<String, String> params, String userAndPasswordToken) {

		try {
			// create HTTP post request with timeouts
			HttpParams parametres = new BasicHttpParams();
			// 15000 ms is applied twice: once to opening the connection and once as the socket
			// timeout between reads. A stalled server therefore makes the call fail after about 15
			// s of silence, not after 15 s in total.
			HttpConnectionParams.setConnectionTimeout(parametres, 15000);
			HttpConnectionParams.setSoTimeout(parametres, 15000);
			DefaultHttpClient httpclient = new DefaultHttpClient(parametres);

			HttpPost httpost = new HttpPost(url);
			// generate authentication header for user name / password
			if (userAndPasswordToken != null) {
				// NO_WRAP keeps the encoded credential on one line, because Base64's default flags
				// add a line break that would end the header early.
				String auth = Base64.encodeToString(
						userAndPasswordToken.getBytes(), Base64.NO_WRAP);
				String base64EncodedCredentials = "Basic " + auth;

				httpost.setHeader("Authorization", base64EncodedCredentials);
				httpost.setHeader("Content-Type",
						"application/x-www-form-urlencoded");
			}
			// add parameters
			if (params != null) {
				// Each map entry becomes one form pair. Their order is the map's iteration order,
				// and a null map leaves the POST with no entity at all.
				Iterator<Map.Entry<String, String>> it = params.entrySet()
						.iterator();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				while (it.hasNext()) {
					Map.Entry<String, String> param = it.next();
					nameValuePairs.add(new BasicNameValuePair(param.getKey(),
							param.getValue()));
				}

				httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}

			// exponential backoff retry
			long backoff = 2000
					+ Constants.random.nextInt(1000);
			// The loop bound allows one attempt. Its failure reaches the catch below with i equal
			// to 1, breaks out, and ends at the final return null.
			for (int i = 1; i <= 1; i++) {
				Log.d("Attempt #" + i + " to call service : " + url);

				try {
					// execute HTTP post request
					HttpResponse response = httpclient.execute(httpost);
					// check HTTP response status code
					int status = response.getStatusLine().getStatusCode();
					// For a non-200 status the body is read and logged before the IOException is
					// thrown, so the server's error text shows up in the log even though the
					// caller only gets null.
					if (status != 200) {
						String responseString = Utils.convertStreamToString(response.getEntity()
								.getContent());
						Log.e("Server Response "+responseString );
						throw new IOException("Post failed with error code "
								+ status);
					} else {

							// On 200 the entity's stream is turned into a String by
							// Utils.convertStreamToString, and that text is returned as is,
							// without any parsing.
							return Utils.convertStreamToString(response.getEntity().getContent());
					}
				} catch (IOException e) {
					// if maximum number of attempts is reached
					if (i == 1) {
						break;
					}
					try {
						// sleep for backoff period
						Log.d("Sleeping for " + backoff
								+ " ms before retry");
						Thread.sleep(backoff);
					} catch (InterruptedException e1) {
						// interrupted - exit
						Log
						.d("Thread interrupted: abort remaining retries!");
						Thread.currentThread().interrupt();
						return null;
					}
					// increase backoff exponentially
					backoff *= 2;
				}
			}

		} catch (Exception e) {

			// This outer catch covers failures from building the request, such as an illegal URL
			// or unencodable parameters. They are printed, and control falls to the null return.
			e.printStackTrace();
		}
		return null;
	}



	/**
	 * Sends with redirect set to true, so the 401 handling in the overload below applies. Every
	 * callUrl call in this class goes through with redirect true, either by this overload or, in
	 * tripPrice, by passing it directly.
	 */
	private static String callUrl(Context mContext,String url, JSONObject params, boolean appendToken) {
		return callUrl(mContext, url, params, true, appendToken);
	}

	/**
	 * Adds standard fields to params, POSTs it as UTF-8 JSON, and returns the whole response body
	 * whatever the status code, or null on any exception. params is changed in place, so a
	 * caller's object still holds "env", "auth" and possibly "id" or "sessiontoken" afterwards.
	 */
	private static String callUrl(Context mContext,String url, JSONObject params, boolean redirect, boolean appendToken) {
		int SERVICE_TIMEOUT = 30 * 1000;
		// The stored user is read once here. It supplies the "auth" block and the fallback id and
		// token, even for methods that were handed a User of their own.
		User mUser = User.getStoredUser(mContext);

		try {
			
			//os
			JSONObject env = new JSONObject();
			// The "env" block describes the device and app: brand, model, fixed os "android", OS
			// release, version code, push token and package name.
			env.put("brand", Build.BRAND);
			env.put("model", Build.MODEL);
			env.put("os", "android");
			env.put("osv", Build.VERSION.RELEASE);

			int versionCode = mContext.getPackageManager().getPackageInfo(mContext
					.getPackageName(), 0).versionCode;
			
			env.put("vc", versionCode);
			// The push token is read from the same preferences key that signInWithEmail,
			// generateJsonTrip and airportTripBook send as "pushToken". If nothing is stored
			// there, the value depends on PreferencesManager.
			env.put("push", PreferencesManager.readStringFromSharedPreferences(mContext,"TAXI_SP_CGM_KEY"));
			env.put("app", mContext.getPackageName());
			
			params.put("env", env);
			
			//append authentication user infos
			JSONObject auth = new JSONObject();
			// With no stored user, id goes out as -1 and token as an empty string, both in "auth"
			// and in the top-level fallbacks below.
			auth.put("id", mUser != null ? mUser.getId() : -1);
			auth.put("token", mUser != null ? mUser.getSessionToken() : "");
			
			params.put("auth",auth);
			
			//append user information
			if(!params.has("id"))
				params.put("id", mUser != null ? mUser.getId() : -1);
			
			// Both spellings are checked, so a body that already has "sessionToken" (as in
			// myFavorites) does not also get a lowercase "sessiontoken". A body with neither
			// spelling, such as getPlaces, gets the stored user's token.
			if(!params.has("sessiontoken") && !params.has("sessionToken"))
				params.put("sessiontoken", mUser != null ? mUser.getSessionToken() : "");
			
		} catch (Exception e) {
			// Any failure while adding these fields, including a NameNotFoundException from the
			// package lookup or a null params, is only logged. The request still goes ahead with
			// whatever was put before the failure.
			Log.e("Unable to append authentication info to call");
		}

		HttpParams parametres = new BasicHttpParams();
		// The backend calls allow 30 s to connect and 30 s of read silence, double the limit used
		// for the Google lookups above.
		HttpConnectionParams.setConnectionTimeout(parametres, SERVICE_TIMEOUT);
		HttpConnectionParams.setSoTimeout(parametres, SERVICE_TIMEOUT);
		HttpClient httpclient = new DefaultHttpClient(parametres);
		HttpPost httppost = new HttpPost(url);
		
		httppost.addHeader("Cookie", "UserID=4855");

		String alltext = null;
	
		try {
			Log.w("URL : " + url);
			StringEntity se = new StringEntity(params.toString());
			
			se.setContentType(new BasicHeader("Content-Type", "application/json; charset=UTF-8"));
			
		 
			
			httppost.setHeader(new BasicHeader("User-Agent", "ANDROID_APP"));
			httppost.setHeader(new BasicHeader("Content-Type", "application/json; charset=UTF-8"));
			
			// The body is the JSON text encoded as UTF-8; "UTF8" is a charset alias Java accepts.
			// A null params throws here inside the try, so nothing is sent and the method returns
			// null.
			httppost.setEntity(new ByteArrayEntity(params.toString().getBytes("UTF8")));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			
			// Only 401 and 307 get special handling below. Every other status, including 4xx and
			// 5xx, still has its body returned as if it were a success, and callers tell errors
			// apart only by the JSON they parse.
			int statusCode = response.getStatusLine().getStatusCode();
			
			
			if(redirect){
				// On 401 the stored user and reservation are cleared, then registration is started
				// and the current screen finished. The cast needs an Activity context. With any
				// other context it throws, the catch below logs it, and the method returns null
				// after the user has already been cleared.
				if(statusCode == 401){//Not Authorized
					User.clear(mContext);
					Reservation.clearStoredReservation(mContext);
					//start regstration activity
					Intent intent = new Intent(mContext, RegistrationActivity.class);
					mContext.startActivity(intent);
					((Activity)mContext).finish();
				}
				else if(statusCode == 307){
					Log.d("erreur 307");
				}
			}

			// The body is still read after a 401, so a caller can receive the error JSON even
			// though the session has just been wiped.
			if (entity != null) {
				InputStream instream = entity.getContent();
				StringBuilder result = new StringBuilder();
				// InputStreamReader without a charset uses the platform default, which is UTF-8 on
				// Android, matching what the backend is sent.
				BufferedReader rd = new BufferedReader(new InputStreamReader(instream));

				String line;
				while ((line = rd.readLine()) != null) {
					// A line separator is added after every line, including the last, so the text
					// always ends with one. The JSON parsers used by the callers ignore that
					// trailing whitespace.
					result.append(line
							+ System.getProperty("line.separator"));

				}

				instream.close();
				alltext = result.toString();
			}

		} catch (Exception e) {
			Log.e( e.toString());
			// Any exception while sending or reading, such as a timeout, an unreachable host or
			// the cast above, turns into a null result, which every caller treats as failure.
			alltext = null;
		} finally {
			// Each call creates its own client, and shutting its connection manager down here
			// frees the socket whether the call succeeded or not.
			httpclient.getConnectionManager().shutdown();
		}

		return alltext;
	}

	/**
	 * Signs in with a Facebook id plus profile fields. On a parsable reply that User.parseUser
	 * accepts, it stores that user and returns it. A null body, invalid JSON or a null from
	 * parseUser all give null, and nothing is stored.
	 */
	public static User auth_facebook(Context mContext, String idFb, String email, String prenom,
			String nom) {
		JSONObject params = new JSONObject();
		try {
			params.put("fbId", idFb);
			params.put("email", email);
			params.put("firstName", prenom);
			params.put("lastName", nom);


		} catch (Exception e) {
			e.printStackTrace();
		}

		// The stored user at this point may be missing or stale, so callUrl's "auth" block goes
		// out with -1 and "" or with the old session until storeUser replaces it.
		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_FACEBOOK_Authentication),
				params, true);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json != null) {
					User mUser = User.parseUser(json);
					if (mUser != null) {
						User.storeUser(mContext, mUser);
						return mUser;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Registers an email account and returns the server's reply JSON as is, without storing a
	 * user, unlike the sign-in methods. If the package lookup fails, the fields put before it are
	 * still sent.
	 */
	public static JSONObject subscribe(Context mContext, String email, String prenom, String nom,
			String pwd) {
		JSONObject params = new JSONObject();
		try {
			params.put("email", email);
			params.put("password", pwd);
			params.put("firstName", prenom);
			params.put("lastName", nom);


			params.put("osVersion", Build.VERSION.RELEASE);
			params.put("deviceBrand", Build.BRAND);
			params.put("deviceModel", Build.MODEL);
			// versionCode and versionName come from two separate getPackageInfo calls. A
			// NameNotFoundException from the first skips both, and the request goes out without
			// either.
			int versionCode = mContext.getPackageManager().getPackageInfo(mContext
					.getPackageName(), 0).versionCode;
			params.put("appVersionCode", versionCode);

			String versionName = mContext.getPackageManager().getPackageInfo(mContext
					.getPackageName(), 0).versionName;
			params.put("appVersionName", versionName);


		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_TAVELER_SIGNUP),
				params, true);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return new JSONObject(alltext);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Email sign-in. It sends device and app details plus the push token, and on success stores
	 * and returns the parsed User, the same way auth_facebook does.
	 */
	public static User signInWithEmail(Context mContext, String email, String pwd) {
		JSONObject params = new JSONObject();
		try {
			params.put("email", email);
			params.put("password", pwd);


			params.put("osVersion", Build.VERSION.RELEASE);
			params.put("deviceBrand", Build.BRAND);
			params.put("deviceModel", Build.MODEL);
			int versionCode = mContext.getPackageManager().getPackageInfo(mContext
					.getPackageName(), 0).versionCode;
			params.put("appVersionCode", versionCode);

			String versionName = mContext.getPackageManager().getPackageInfo(mContext
					.getPackageName(), 0).versionName;
			params.put("appVersionName", versionName);

			// Besides this body-level "os" and "pushToken", callUrl adds the same data again
			// inside "env"; the backend gets both copies.
			params.put("os", "android");

			params.put("pushToken", PreferencesManager.readStringFromSharedPreferences(mContext, "TAXI_SP_CGM_KEY"));

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_TAVELER_EMAIL_SIGNIN),
				params, true);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json != null) {
					User mUser = User.parseUser(json);
					if (mUser != null) {
						User.storeUser(mContext, mUser);
						return mUser;

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Reverse-geocodes a position into a Place through the Google Geocoding API, using only the
	 * first result. An empty or missing "results" array, a failed call or any parse error gives
	 * null.
	 */
	public static Place getAdress(Context mContext,double currentLatitude, double currentLongitude) {

		// %7C is the percent-encoded "|", so result_type asks for street_address or route results
		// in one request.
		String filter = "%7C";
		// The host can be overridden with the "itaxi.google" system property, and defaults to the
		// public Google host.
		String url = System.getProperty("itaxi.google", "https://maps.googleapis.com") + "/maps/api/geocode/json?"
				+ "&latlng=" + currentLatitude+","+currentLongitude
				+ "&result_type=street_address" + filter + "route"+
				 "&key=" + "YOUR_GOOGLE_API_KEY";

		String alltext = callPostWebServiceAtUrl(mContext, url, null, null);

		Log.w( alltext);

		// traitement
		if (alltext != null) {
			try {
				JSONArray jsonArray = new JSONObject(alltext)
				.getJSONArray("results");

				if (jsonArray != null && jsonArray.length() > 0) {
					String address = jsonArray.getJSONObject(0).getString(
							"formatted_address");
					// The reference is the short_name of the first address component of the first
					// result.
					String reference = jsonArray.getJSONObject(0)
							.getJSONArray("address_components")
							.getJSONObject(0).getString("short_name");

					jsonArray.getJSONObject(0).getJSONArray(
							"types").getString(0);

					String city = "";
					// The country suffix is cut only when it appears after the start. For example,
					// "Rue A 1, 1200 Town, Switzerland" becomes "Rue A 1, 1200 Town", and an
					// address without the suffix is kept unchanged.
					if(address.lastIndexOf(", Switzerland")>0){
						address = address.substring(0, address.lastIndexOf(", Switzerland"));
					}
					JSONArray addressCompoenents = jsonArray.getJSONObject(0).getJSONArray("address_components");
					for(int i=0;i<addressCompoenents.length();i++){
						JSONObject ac = addressCompoenents.getJSONObject(i);
						
						// The match is a substring test on the types array's JSON text, so
						// "sublocality" types match too. Every matching component overwrites city,
						// so the last one in the list wins, and city stays "" if none match.
						if(ac.getJSONArray("types")!=null && ac.getJSONArray("types").toString().contains("locality")){
							city = ac.optString("short_name");
						}
					}
					
					Place place = new Place();
					place.setAddress(address);
					place.setLatitude(currentLatitude);
					place.setLongitude(currentLongitude);
					place.setReference(reference);
					place.setCity(city);
					return place;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Lists establishments near a point through the Google Places nearby search, ranked by
	 * distance. It returns null when the call fails, the reply lacks "results" or parsing throws.
	 */
	public static ArrayList<Place> getAllPlacesNearBy(Context mContext,double lat, double lng) {

		ArrayList<Place> list = null;
		// Get Places With Google Api
		String url = System.getProperty("itaxi.google", "https://maps.googleapis.com") + "/maps/api/place/nearbysearch/json";
		// Append the query params to the url
		StringBuilder sb = new StringBuilder(url);
		try {
			// API key
			sb.append("?key="+"YOUR_GOOGLE_API_KEY");
			// Specify location
			sb.append("&location=" + lat + "," + lng);
			// Rank by distance
			sb.append("&rankby=distance");
			// Specify type
			String PLACE_TYPE = "establishment|bank|restaurant|health|food|cafe|lodging|pharmacy";
			// URLEncoder turns each "|" in the type list into %7C. If the charset lookup throws,
			// the URL is sent without any types filter.
			sb.append("&types=" + URLEncoder.encode(PLACE_TYPE, "utf8"));




		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String alltext = callPostWebServiceAtUrl(mContext, sb.toString(), null, null);
		Log.w( alltext);

		// traitement
		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				// A reply without "results" leaves list null, so callers get null rather than an
				// empty list.
				if (json.has("results")) {
					JSONArray jsonArray = json.getJSONArray("results");
					if (jsonArray != null) {
						list = Place.parsePlacesNearBy(jsonArray);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;

	}

	/**
	 * Asks the backend for places matching partial text near the current position. The reply must
	 * be a top-level JSON array, and anything else makes the parse throw and the method return
	 * null.
	 */
	public static ArrayList<Place> getPlaces(Context mContext, String partialAddress, LatLng currentPosition) {
		JSONObject params = new JSONObject();
		// This catch takes any Exception, so a null currentPosition does not escape. The request
		// still goes out with "text" alone.
		try {
			params.put("text", partialAddress);
			params.put("lat", currentPosition.latitude);
			params.put("lng", currentPosition.longitude);

		} catch (Exception e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_PLACE_SEARCH),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return Place.parsePlaces(new JSONArray(alltext));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * Fetches drivers around a point from the backend and parses the reply as a JSON array. Only
	 * JSONException is caught while building, so a null latLng throws a NullPointerException out
	 * of the method.
	 */
	public static ArrayList<Driver> getDrivers(Context mContext, LatLng latLng) {
		JSONObject params = new JSONObject();
		try {
			params.put("narrow", true);
			params.put("radius", 5000);

			params.put("lat", latLng.latitude);
			params.put("lng", latLng.longitude);


		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_DRIVERS_NEARBY),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return Driver.parseDrivers(new JSONArray(alltext));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Asks the backend to send a new SMS code for the given user. mUser must be non-null, because
	 * only JSONException is caught around its getters. The reply JSON is returned unparsed, or
	 * null.
	 */
	public static JSONObject requestNewSms(Context mContext, User mUser) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser.getId());
			params.put("sessiontoken", mUser.getSessionToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_NEW_SMS),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return new JSONObject(alltext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Sends the SMS code and returns the reply's "ok" flag. A reply without "ok", invalid JSON or
	 * a failed call all give false, so false does not by itself mean the code was refused.
	 */
	public static boolean confirmPhone(Context mContext, User mUser, String code) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser.getId());
			params.put("sessiontoken", mUser.getSessionToken());
			params.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_CONFIRM_PHONE),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("ok")) {
					return json.getBoolean("ok");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Records the user's acceptance of the terms. mUser must be non-null, and the result follows
	 * the same "ok"-or-false rule as confirmPhone.
	 */
	public static boolean confirmTerms(Context mContext, User mUser) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser.getId());
			params.put("sessiontoken", mUser.getSessionToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_CONFIRM_TERMS),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("ok")) {
					return json.getBoolean("ok");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Sets the user's mobile number. mUser must be non-null, and true is returned only when the
	 * reply carries "ok" set to true.
	 */
	public static boolean setPhone(Context mContext, User mUser, String mobile) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser.getId());
			params.put("sessiontoken", mUser.getSessionToken());
			params.put("mobile", mobile);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_SET_MOBILE),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("ok")) {
					return json.getBoolean("ok");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Gets a price quote for the trip. Because edit is false, generateJsonTrip leaves out tripId,
	 * so the tripId argument has no effect here.
	 */
	public static JSONObject tripPrice(Context mContext, User mUser, TripOptions mTripOptions, int tripId) {
		JSONObject params = generateJsonTrip(mContext,mUser, mTripOptions, false, tripId);

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_TRIP_PRICE),
				params, true, true);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return new JSONObject(alltext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Books the trip described by mTripOptions and returns the server's reply. As in tripPrice,
	 * edit is false, so tripId is not sent.
	 */
	public static JSONObject bookTrip(Context mContext, User mUser, TripOptions mTripOptions, int tripId) {
		JSONObject params = generateJsonTrip(mContext,mUser, mTripOptions, false, tripId);

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_BOOK_TRIP),
				params, true);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return new JSONObject(alltext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Builds the nested trip body used by tripPrice, bookTrip and updateReservation. mTripOptions
	 * and both its start and end places must be non-null, since a NullPointerException is not
	 * caught here. A JSON or package-lookup failure returns null. callUrl then fails on that null
	 * body and returns null without sending anything, so the calling method also returns null.
	 */
	public static JSONObject generateJsonTrip(Context mContext,User mUser, TripOptions mTripOptions, boolean edit, int tripId) {
		JSONObject params = new JSONObject();

		JSONObject details =  new JSONObject();
		JSONObject payment =  new JSONObject();
		JSONObject traveler =  new JSONObject();
		JSONObject destination =  new JSONObject();
		JSONObject pickup =  new JSONObject();
		JSONObject when =  new JSONObject();
		try {
			Place mStartPlace = mTripOptions.getStart();
			Place mEndPlace   = mTripOptions.getEnd();
			
			details.put("comments", mTripOptions.getComment()!= null ? mTripOptions.getComment() : "");
			details.put("big", mTripOptions.getBig());
			details.put("passengers", mTripOptions.getPassengers());
			details.put("small", mTripOptions.getSmall());
			// Empty or null choices fall back to defaults: vehicle "petit-taxi-shared", payment
			// method "cash" and an empty coupon.
			details.put("vehicle", (mTripOptions.getVehicleType()!=null && mTripOptions.getVehicleType().length() > 0) ? mTripOptions.getVehicleType() : "petit-taxi-shared");
			
			payment.put("method", (mTripOptions.getModePayment()!=null && mTripOptions.getModePayment().length() > 0) ? mTripOptions.getModePayment() : "cash");
			payment.put("coupon", (mTripOptions.getPromoCode()!=null && mTripOptions.getPromoCode().length() > 0) ? mTripOptions.getPromoCode() : "");
			payment.put("corporateId", -1);
			payment.put("assistanceId",  -1);
			payment.put("assistanceId",  -1);
			payment.put("reference","");
			
			// The traveler's name, email and mobile are always sent as empty strings. Only the
			// flight number comes from the options.
			traveler.put("firstname","");
			traveler.put("lastname","");
			traveler.put("email","");
			traveler.put("mobile","");
			traveler.put("flight",(mTripOptions.getFlight()!=null && mTripOptions.getFlight().length() > 0) ? mTripOptions.getFlight() : "");
			
			destination.put("address",	 mEndPlace.getAddress());
			destination.put("city",	 mEndPlace.getCity());
			destination.put("isAirport",  mTripOptions.isAirportDropOff());
			destination.put("lat",	 mEndPlace.getLatitude());
			destination.put("lng",	 mEndPlace.getLongitude());
			// Adding "" turns a null destination reference into the text "null". The pickup
			// reference below is put as is, and org.json drops a key whose value is null.
			destination.put("reference",	mEndPlace.getReference()+"");
			
			pickup.put("address",	 mStartPlace.getAddress());
			pickup.put("city",	 mStartPlace.getCity());
			pickup.put("isAirport",  mTripOptions.isAirportPickup());
			pickup.put("lat",	 mStartPlace.getLatitude());
			pickup.put("lng",	 mStartPlace.getLongitude());
			pickup.put("reference",	 mStartPlace.getReference());
			
			when.put("reservation",	mTripOptions.isReservation());
			when.put("year",	 mTripOptions.getYear());
			when.put("month",	 mTripOptions.getMonth());
			when.put("day",	 mTripOptions.getDay());
			when.put("hr",	mTripOptions.getHr());
			when.put("min",	 mTripOptions.getMin());
			
			
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessiontoken", mUser != null ? mUser.getSessionToken() : "");
			
			// Only the edit path, used by updateReservation, adds "tripId". The server tells an
			// update from a new trip by this key together with the endpoint.
			if(edit){
				params.put("tripId", tripId);
			}
			params.put("os","android");
			int versionCode;
			
			versionCode = mContext.getPackageManager().getPackageInfo(mContext
					.getPackageName(), 0).versionCode;
			
			params.put("appVersionCode", versionCode);
			params.put("pushToken", PreferencesManager.readStringFromSharedPreferences(mContext, "TAXI_SP_CGM_KEY"));
				
			params.put("details", details);
			params.put("payment", payment);
			params.put("traveler", traveler);
			params.put("destination", destination);
			params.put("pickup", pickup);
			params.put("when", when);

			
			return params;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Polls a trip's status, sending the caller's position as lat and lng. The key here is
	 * lowercase "tripid", while followDriver and rate use "tripId", so each endpoint's spelling
	 * has to be kept as it is.
	 */
	public static JSONObject tripStatus(Context mContext,User mUser, int tripId, double latitude, double longitude) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessiontoken", mUser != null ? mUser.getSessionToken() : "");
			params.put("tripid", tripId);
			params.put("lat", latitude);
			params.put("lng", longitude);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_TRIP_STATUS),
				params, true);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return new JSONObject(alltext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * tripStatus for a trip id given as text, as the rating screens hold it, and with no position
	 * (0, 0). A null or non-numeric id gives null and sends nothing.
	 */
	public static JSONObject tripStatus2(Context mContext, User mUser, String tripId) {
		try {
			return tripStatus(mContext, mUser, Integer.parseInt(tripId), 0, 0);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Fetches the rating data for a trip given as text. Integer.valueOf throws
	 * NumberFormatException on a null or non-numeric id, and that is not caught here, unlike in
	 * tripStatus2.
	 */
	public static JSONObject tripToRateInfo(Context mContext, User mUser, String id) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessiontoken", mUser != null ? mUser.getSessionToken() : "");
			params.put("tripid",  Integer.valueOf(id));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_TRIP_TO_RATE_INFO),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return new JSONObject(alltext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}



	/**
	 * Cancels the active trip and returns the reply's "ok" flag, or false. A null reservation
	 * sends tripid -1 instead of throwing.
	 */
	public static boolean cancelTrip(Context mContext, User mUser, Reservation mReservation) {
		JSONObject params = new JSONObject();
		try {
			
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessiontoken", mUser != null ? mUser.getSessionToken() : "");
			params.put("tripid",   mReservation != null ? mReservation.getId() : -1);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_CANCEL_TRIP),
				params, true);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("ok")) {
					return json.getBoolean("ok");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Sends a new wait time for the trip as "canwait", with the same null handling and
	 * "ok"-or-false result as cancelTrip.
	 */
	public static boolean extendTrip(Context mContext, User mUser, Reservation mReservation, int canwait) {
		JSONObject params = new JSONObject();
		try {

			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessiontoken", mUser != null ? mUser.getSessionToken() : "");
			params.put("tripid",   mReservation != null ? mReservation.getId() : -1);
			params.put("canwait", canwait);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_EXTEND_TRIP),
				params, true);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("ok")) {
					return json.getBoolean("ok");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Loads the user's favorites: first the custom ones, then the four predefined ones in a fixed
	 * order. The raw reply is saved to preferences before parsing, so even a body that fails to
	 * parse replaces the saved copy.
	 */
	public static ArrayList<Favorite> myFavorites(Context mContext,User mUser) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_FAVORITES),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				
				//Save in Prefs
				PreferencesManager.saveStringToSharedPreferences(mContext, "TAXI_SP_FAVORITES", alltext);
				
				ArrayList<Favorite> mPlaces = new ArrayList<Favorite>();
				JSONObject json = new JSONObject(alltext);
				if (json.has("custom")) {
					JSONArray jsonArray = json.getJSONArray("custom");
					mPlaces.addAll(Favorite.parseFavorites(jsonArray));
				}
				// All four predefined keys must be present. If any is missing, getJSONObject
				// throws, and the whole method returns null, losing the custom favorites already
				// parsed.
				if (json.has("predefined")) {
					//"home"
					JSONObject jsonHome = json.getJSONObject("predefined").getJSONObject("home");
					mPlaces.add(Favorite.parsePredefinedFovorite("home", jsonHome));
					//"gym"
					JSONObject jsonGym = json.getJSONObject("predefined").getJSONObject("gym");
					mPlaces.add(Favorite.parsePredefinedFovorite("gym", jsonGym));
					//"work"
					JSONObject jsonWork = json.getJSONObject("predefined").getJSONObject("work");
					mPlaces.add(Favorite.parsePredefinedFovorite("work", jsonWork));
					//"school"
					JSONObject jsonSchool = json.getJSONObject("predefined").getJSONObject("school");
					mPlaces.add(Favorite.parsePredefinedFovorite("school", jsonSchool));
				}
				return mPlaces;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Creates a custom favorite from the given name, address and position, and returns the reply
	 * JSON. mFavorite must be non-null.
	 */
	public static JSONObject addCustomFavorite(Context mContext, User mUser, Favorite mFavorite) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");
			params.put("title", mFavorite.getName());
			params.put("address", mFavorite.getAdress());
			params.put("lat", mFavorite.getLatitude());
			params.put("lng", mFavorite.getLongitude());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_ADD_CUSTOM_FAVORITE),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return new JSONObject(alltext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Deletes a custom favorite by id. A null favorite sends -1, and the result is the reply's
	 * "ok" flag, or false.
	 */
	public static boolean deleteCustomFavorite(Context mContext, User mUser, Favorite mFavorite) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");
			params.put("favoriteId", mFavorite != null ? mFavorite.getId() : -1);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_DELETE_CUSTOM_FAVORITE),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("ok")) {
					return json.getBoolean("ok");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Updates a custom favorite by its id. It sends the same fields as addCustomFavorite plus
	 * "favoriteId". mFavorite must be non-null.
	 */
	public static JSONObject updateCustomFavorite(Context mContext, User mUser, Favorite mFavorite) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");
			params.put("favoriteId", mFavorite.getId());
			params.put("title", mFavorite.getName());
			params.put("address", mFavorite.getAdress());
			params.put("lat", mFavorite.getLatitude());
			params.put("lng", mFavorite.getLongitude());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_UPDATE_CUSTOM_FAVORITE),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return new JSONObject(alltext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Updates a predefined favorite, identified by its "type" rather than an id, with a new
	 * address and position.
	 */
	public static JSONObject updateDefaultFavorite(Context mContext, User mUser, Favorite mFavorite) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");
			params.put("type", mFavorite.getType());
			params.put("address", mFavorite.getAdress());
			params.put("lat", mFavorite.getLatitude());
			params.put("lng", mFavorite.getLongitude());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_UPDATE_DEFAULT_FAVORITE),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return new JSONObject(alltext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Sends the traveler's position for a trip and returns the reply, presumably the driver's
	 * progress. mReservation must be non-null, since its id is read without a check.
	 */
	public static JSONObject followDriver(Context mContext, User mUser, Reservation mReservation, double lat, double lng) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");
			params.put("tripId", mReservation.getId());
			params.put("lat", lat);
			params.put("lng", lng);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_FOLLOW_DRIVER),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return new JSONObject(alltext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Gets a price for an airport trip to or from the given place. Payment is always sent as
	 * "online", and place and date must be non-null.
	 */
	public static JSONObject airportTripPrice(Context mContext, User mUser, String airportType, Place place, String flight,int passengers, int big, int small, Date date, String coupon) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessiontoken", mUser != null ? mUser.getSessionToken() : "");

			params.put("lat", place.getLatitude());
			params.put("lng", place.getLongitude());
			params.put("address", place.getAddress());
			params.put("passengers", passengers);
			params.put("small", small);
			params.put("big", big);
			params.put("payment", "online");
			params.put("flight", flight);
			params.put("type", airportType);
			params.put("coupon",coupon != null && coupon.length() > 0   ? coupon : "");


			// The price is asked for the trip's date. Calendar.MONTH is zero-based, so March goes
			// out as 2.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);

			int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

			int hr = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);

			params.put("day", currentDay);
			params.put("month", month);
			params.put("year", year);
			params.put("hr", hr);
			params.put("min", min);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_AEROPORT_PRICE),
				params, true);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return new JSONObject(alltext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Books an airport trip with the same fields as airportTripPrice, plus os and app version
	 * code. The date fields are read from the Date directly instead of through a Calendar.
	 */
	public static JSONObject airportTripBook(Context mContext, User mUser,String airportType, Place place, String flight,int passengers, int big, int small, Date date, String coupon) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessiontoken", mUser != null ? mUser.getSessionToken() : "");

			params.put("lat", place.getLatitude());
			params.put("lng", place.getLongitude());
			params.put("address", place.getAddress());
			params.put("passengers", passengers);
			params.put("small", small);
			params.put("big", big);
			params.put("payment", "online");
			params.put("flight", flight);
			params.put("type", airportType);
			params.put("coupon",coupon != null && coupon.length() > 0   ? coupon : "");


			// java.util.Date fields follow their own bases. getYear counts years since 1900, so 1900
			// is added to send the same full year as airportTripPrice. getMonth is zero-based
			// and getDate is the day of the month. A null date throws out of this method.
			params.put("day", date.getDate());
			params.put("month", date.getMonth());
			params.put("year", date.getYear() + 1900);
			params.put("hr", date.getHours());
			params.put("min", date.getMinutes());
			params.put("os","android");
			int versionCode;

			versionCode = mContext.getPackageManager().getPackageInfo(mContext
					.getPackageName(), 0).versionCode;

			params.put("appVersionCode", versionCode);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_AEROPORT_BOOK),
				params, true);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return new JSONObject(alltext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Rates a trip and returns the reply JSON. tripId must be numeric text, because
	 * Integer.valueOf throws an uncaught NumberFormatException otherwise.
	 */
	public static JSONObject rate(Context mContext, User mUser, String tripId, int rate, String comment) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");

			params.put("tripId", Integer.valueOf(tripId));
			params.put("rating", rate);
			params.put("comment", comment);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_RATE_TRIP),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return new JSONObject(alltext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Sends a free-text comment for a trip given by its int id, and returns the reply's "ok" flag,
	 * or false.
	 */
	public static boolean sendComment(Context mContext, User mUser, String comment, int tripId) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");
			params.put("comment", comment);
			params.put("tripId", tripId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_TERMINAL_COMMENT),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("ok")) {
					return json.getBoolean("ok");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Changes one profile item per call, and the first case that matches wins. Both names go
	 * first, then mobile, then email. For example, first name, last name and mobile given together
	 * send only the names. A lone first name falls through to the mobile check. mUser must be
	 * non-null.
	 */
	public static boolean changeProfil(Context mContext, User mUser, String firstName, String lastName, String mobile, String email) {
		JSONObject params = new JSONObject();
		String url = "";
		try {
			params.put("id", mUser.getId());
			params.put("sessiontoken", mUser.getSessionToken());
			if (lastName != null && firstName != null) {
				params.put("firstName", firstName);
				params.put("lastName", lastName);
				url = UrlFactory.ACTION_CHANGE_NAME;
			} else if (mobile != null) {
				params.put("mobile", mobile);
				url = UrlFactory.ACTION_CHANGE_PHONE;
			}else if (email != null) {
				params.put("email", email);
				url = UrlFactory.ACTION_CHANGE_EMAIL;
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(url),params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("ok")) {
					return json.getBoolean("ok");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static boolean changeTripPickup(Context mContext, User mUser, Reservation reservation, double newLat, double newLng) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");
			params.put("tripId", reservation != null ? reservation.getId() : -1);
			params.put("lat", newLat);
			params.put("lng", newLng);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_CHANGE_TRIP_PICKUP),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("ok")) {
					return json.getBoolean("ok");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Requests a password reset. True is returned only when the reply has "ok" set to true, so a
	 * "noAccount" reply, a failed call or invalid JSON all give false.
	 */
	public static boolean forgotPassword(Context mContext, String email) {
		JSONObject params = new JSONObject();
		try {
			params.put("email", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_FORGOT_PASSWORD),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("ok") && json.getBoolean("ok")) {
					return true;
				}else
					if(json.has("noAccount")){
						json.getBoolean("noAccount");
					}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Asks the backend to send the email confirmation message, and returns the reply's "ok" flag,
	 * or false.
	 */
	public static boolean emailConfirmation(Context mContext, User mUser) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_EMAIL_CONFIRMATION),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("ok")) {
					return json.getBoolean("ok");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Reads whether the user's email is confirmed from the reply's "confirmed" key. A missing key
	 * or any failure gives false.
	 */
	public static boolean isEmailConfirmed(Context mContext, User mUser) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_IS_EMAIL_CONFIRM),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("confirmed")) {
					return json.getBoolean("confirmed");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Returns the user's balance when the reply's "ok" is true. getBoolean throws if "ok" is
	 * missing, and that is caught. As a result a false "ok", a missing key, invalid JSON and a
	 * failed call all return 0, the same as a real zero balance.
	 */
	public static double getbalance(Context mContext, User mUser) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_BALANCE),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if(json.getBoolean("ok"))
					return json.getDouble("balance");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0d;
	}

	/**
	 * Fetches the traveler's reservations. The reply needs an "ok" key, whose value is not
	 * checked, and a "reservations" array. Any failure, including a list type other than ArrayList
	 * from parseReservations, is caught and returns null.
	 */
	public static ArrayList<ReservationTraveler> getReservationsTraveler(
			Context mContext,User mUser) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);


			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_RESERVATIONS_TRAVELER),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("ok")) {
					JSONArray jsonArray = json.getJSONArray("reservations");
					if (jsonArray != null) {
						return (ArrayList<ReservationTraveler>) ReservationTraveler.parseReservations(jsonArray);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same request and parsing as getReservationsTraveler against the trip-history endpoint,
	 * returning past trips as ReservationTraveler items or null.
	 */
	public static ArrayList<ReservationTraveler> getListHistory(
			Context mContext,User mUser) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_TRIP_HISTORY),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("ok")) {
					JSONArray jsonArray = json.getJSONArray("reservations");
					if (jsonArray != null) {
						return (ArrayList<ReservationTraveler>) ReservationTraveler.parseReservations(jsonArray);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Cancels a reservation by id. It takes the user from storage instead of a parameter, and with
	 * no stored user it sends -1 and "". The result is the reply's "ok" flag, or false.
	 */
	public static boolean cancelReservation(Context mContext, int resId) {
		JSONObject params = new JSONObject();
		User mUser = User.getStoredUser(mContext);
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");
			params.put("tripId", resId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_CANCEL_RESERVATION_TRAVELER),
				params, false);
		Log.d("resp cancel : " + alltext + " id " + resId);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("ok")) {
					return json.getBoolean("ok");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	

	/**
	 * Edits an existing reservation. edit is true, so resId goes out as "tripId" inside the full
	 * trip body from generateJsonTrip.
	 */
	public static JSONObject updateReservation(Context mContext,User mUser, TripOptions mTripOptions, int resId) {
		JSONObject params = generateJsonTrip(mContext,mUser, mTripOptions, true, resId);

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_UPDATE_TRIP),
				params, true);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return new JSONObject(alltext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Archives a reservation by id, using the stored user the same way cancelReservation does.
	 */
	public static boolean archiveReservation(Context mContext, int resId) {
		JSONObject params = new JSONObject();
		User mUser = User.getStoredUser(mContext);
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");
			params.put("tripId", resId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_ARCHIVE_RESERVATION_TRAVELER),
				params, false);
		Log.d("resp archive : " + alltext + " id " + resId);

		if (alltext != null) {
			try {
				JSONObject json = new JSONObject(alltext);
				if (json.has("ok")) {
					return json.getBoolean("ok");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Fetches places the user has used before. The reply must be a top-level JSON array; otherwise
	 * the result is null.
	 */
	public static ArrayList<Place> getPlacesHistory(Context mContext, User mUser) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_PLACES_HISTORY),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return Place.parsePlaces(new JSONArray(alltext));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Asks the backend, not Google, for places near a position, and parses a top-level JSON array
	 * as getPlaces does. A null position throws out of the method.
	 */
	public static ArrayList<Place> getNearbyPlaces(Context mContext,LatLng mCurrentLatlng) {
		JSONObject params = new JSONObject();
		try {
			params.put("lat", mCurrentLatlng.latitude);
			params.put("lng", mCurrentLatlng.longitude);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_NEARBY_PLACES),
				params, false);
		Log.e(alltext);

		if (alltext != null) {
			try {
				return Place.parsePlaces(new JSONArray(alltext));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		return null;
	}

	/**
	 * Tells the backend the session is ending. It returns true whatever the reply, and it does not
	 * clear the stored user itself.
	 */
	public static boolean logout(
			Context mContext,User mUser) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", mUser != null ? mUser.getId() : -1);
			params.put("sessionToken", mUser != null ? mUser.getSessionToken() : "");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String alltext = callUrl(mContext, UrlFactory.generateUrl(UrlFactory.ACTION_LOGOUT),
				params, false);
		Log.e(alltext);

		return true;
	}


}
