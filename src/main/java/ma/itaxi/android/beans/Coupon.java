/*
 * Holds a reservation's coupon as a serializable bean: parseCoupon builds it from the JSON object,
 * and getComment hands out its text to callers.
 */
package ma.itaxi.android.beans;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The coupon of a reservation. Only its comment is used.
 */
public class Coupon implements Serializable {

	private static final long serialVersionUID = 1L;

	private String comment;

	/**
	 * Parser for "coupon" of a reservation. Key read: "comment" (string, "" when missing, so the
	 * comment is never null). Returns null for a null object.
	 */
	public static Coupon parseCoupon(JSONObject _coupon) {
		if (_coupon == null)
			return null;
		Coupon coupon = new Coupon();
		coupon.comment = _coupon.optString("comment");
		return coupon;
	}

	public String getComment() {
		return comment;
	}
}
