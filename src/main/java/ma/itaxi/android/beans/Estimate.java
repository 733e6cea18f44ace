/*
 * Keeps a reservation's price range as two serializable doubles, filled only by parseEstimate and
 * read through the getters.
 */
package ma.itaxi.android.beans;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The price range of a reservation, in DH.
 */
public class Estimate implements Serializable {

	private static final long serialVersionUID = 1L;

	private double from;

	private double to;

	/**
	 * Parser for "price" → "estimate" of a reservation. Keys read: "from", "to" (numbers, 0 when
	 * missing). Returns null for a null object.
	 */
	public static Estimate parseEstimate(JSONObject _estimate) {
		if (_estimate == null)
			return null;
		Estimate estimate = new Estimate();
		// A missing or non-numeric bound becomes 0, so an absent range reads as 0 to 0.
		estimate.from = _estimate.optDouble("from", 0);
		estimate.to = _estimate.optDouble("to", 0);
		return estimate;
	}

	public double getFrom() {
		return from;
	}

	public double getTo() {
		return to;
	}
}
