/*
 * Draws a driving route between two fixed points. findDirections starts DirectionsTask, whose
 * background step requests the Directions JSON, decodes every route's overview polyline into
 * points and keeps the first route's distance and duration texts. The UI step then adds one red
 * polyline per decoded route to the map, when there is one, and writes the texts into whichever
 * views were given. Data passes from the background step to the UI step only through the task's
 * fields.
 */
package ma.itaxi.android.map;

import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.Services;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks Google Directions for a driving route between two points and draws it on the map. The
 * request runs off the main thread; a failed one draws nothing.
 */
public class Navigator {

	private GoogleMap map;
	private LatLng start;
	private LatLng end;

	public Navigator(GoogleMap map, LatLng start, LatLng end) {
		this.map = map;
		this.start = start;
		this.end = end;
	}

	/**
	 * @param findAlternatives asks for other routes too, and draws each one
	 */
	public void findDirections(boolean findAlternatives) {
		findDirections(findAlternatives, null, null, false);
	}

	/**
	 * Also shows the route's distance and duration, as Google words them, in the two views.
	 * 
	 * @param unused every caller passes false; the form is kept for them
	 */
	public void findDirections(boolean findAlternatives, TextView distance, TextView duration,
			boolean unused) {
		new DirectionsTask(findAlternatives, distance, duration).execute();
	}

	/**
	 * Decodes Google's encoded polyline: each coordinate is the difference from the previous one
	 * in 1e-5 degrees, zigzag-encoded into 5-bit chunks, each chunk plus 63 as a character, with
	 * 0x20 set on every chunk but the last.
	 */
	private static List<LatLng> decode(String encoded) {
		List<LatLng> points = new ArrayList<LatLng>();
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			// Each pass decodes a latitude delta and then a longitude delta, so the text must hold
			// them in pairs.
			int[] delta = new int[2];
			for (int i = 0; i < 2; i++) {
				int b, shift = 0, result = 0;
				do {
					// Each character less 63 is a 6-bit value: the low 5 bits carry data and 0x20
					// marks that more chunks follow.
					b = encoded.charAt(index++) - 63;
					// The first chunk fills bits 0 to 4, the next bits 5 to 9, and so on.
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The low bit gives the sign: result 4 gives delta 2, result 3 gives ~1, which is
				// -2.
				delta[i] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
			}
			lat += delta[0];
			lng += delta[1];
			// Running sums are in 1e-5 degrees, so 3358661 becomes 33.58661.
			points.add(new LatLng(lat / 1e5, lng / 1e5));
		}
		return points;
	}

	private class DirectionsTask extends AsyncTask<Void, Void, Boolean> {

		private boolean findAlternatives;
		private TextView distance, duration;
		private List<List<LatLng>> routes = new ArrayList<List<LatLng>>();
		private String distanceText, durationText;

		public DirectionsTask(boolean findAlternatives, TextView distance, TextView duration) {
			this.findAlternatives = findAlternatives;
			this.distance = distance;
			this.duration = duration;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The system property itaxi.google replaces the host when set; otherwise the public
			// Maps host is used.
			String url = System.getProperty("itaxi.google", "https://maps.googleapis.com")
					+ "/maps/api/directions/json?origin=" + start.latitude + "," + start.longitude
					+ "&destination=" + end.latitude + "," + end.longitude
					+ "&mode=driving&alternatives=" + findAlternatives
					+ "&key=" + "YOUR_GOOGLE_API_KEY";
			// Posted like Services' other Google calls; that method does not use the context.
			String alltext = Services.callPostWebServiceAtUrl(null, url, null, null);
			// A null reply ends the task with false, so onPostExecute draws nothing.
			if (alltext == null)
				return false;
			try {
				JSONArray jsonRoutes = new JSONObject(alltext).getJSONArray("routes");
				for (int i = 0; i < jsonRoutes.length(); i++) {
					routes.add(decode(jsonRoutes.getJSONObject(i).getJSONObject("overview_polyline")
							.getString("points")));
				}
				// The distance and duration of the first route, which is the one Google advises.
				JSONObject leg = jsonRoutes.getJSONObject(0).getJSONArray("legs").getJSONObject(0);
				distanceText = leg.getJSONObject("distance").getString("text");
				durationText = leg.getJSONObject("duration").getString("text");
				return true;
			} catch (JSONException e) {
				Log.e("No route : " + e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result)
				return;
			if (map != null) {
				// Alternatives share one colour and width, so they look alike on the map.
				for (List<LatLng> route : routes) {
					map.addPolyline(new PolylineOptions().addAll(route)
							.color(Color.parseColor("#b72525")).width(8));
				}
			}
			// The short findDirections form passes null views, so it changes only the map.
			if (distance != null)
				distance.setText(distanceText);
			if (duration != null)
				duration.setText(durationText);
		}
	}
}
