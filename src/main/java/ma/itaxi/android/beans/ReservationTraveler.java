/*
 * Represents a traveler's booking parsed from server JSON: pickup and destination places, driver,
 * coupon, price estimate, passenger count, date text and two flags. parseReservations walks a JSON
 * array and passes each element to parseReservation. parseReservation hands the nested objects to
 * Place.parsePlaceReservation, Driver.parseDriver, Coupon.parseCoupon and Estimate.parseEstimate.
 * Errors are printed rather than thrown, so callers may receive partly filled objects.
 */
package ma.itaxi.android.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent reservation made by the traveler
 */
public class ReservationTraveler implements Serializable{
	
	private int tripId;
	
	private Place pickup;
	
	private Place destination;
	
	private Driver driver;
	
	private int canwait;
	
	/**
	 * Not filled by parseReservation; the estimate found under "price" goes into estimation
	 * instead.
	 */
	private Price price;
	
	private Coupon coupon;
	
	private Estimate estimation;
	
	private int passengers;
	
	/**
	 * Kept as the raw "reservationDate" text, without parsing.
	 */
	private String dateReservation;
	
	private boolean reservation;
	
	private boolean isAirport;

	/**
	 * Reservation parser
	 * 
	 * @param reservationObject
	 * @return
	 */
	public static ReservationTraveler parseReservation(JSONObject reservationObject){
		ReservationTraveler reservation = null;
		
		if(reservationObject == null) return reservation;
		
		// Keys are read in a fixed order, and the first missing or mistyped key stops parsing and
		// returns the partly filled object. For example, a missing "driver" keeps tripId, pickup
		// and destination, while canwait, the flags, date, passengers, coupon and estimation stay
		// at their defaults.
		try{
			reservation = new ReservationTraveler();
			reservation.setTripId(reservationObject.getInt("tripId"));
			reservation.setPickup(Place.parsePlaceReservation(reservationObject.getJSONObject("pickup")));
			reservation.setDestination(Place.parsePlaceReservation(reservationObject.getJSONObject("destination")));
			reservation.setDriver(Driver.parseDriver(reservationObject.getJSONObject("driver")));
			reservation.setCanwait(reservationObject.getInt("canwait"));
			reservation.setReservation(reservationObject.getBoolean("reservation"));
			reservation.setAirport(reservationObject.getBoolean("isAirport"));
			reservation.setDateReservation(reservationObject.getString("reservationDate"));
			// The JSON key is "numPassengers", not the field name.
			reservation.setPassengers(reservationObject.getInt("numPassengers"));
			// "coupon" must be present as a JSON object; otherwise getJSONObject throws and
			// estimation is never set.
			reservation.setCoupon(Coupon.parseCoupon(reservationObject.getJSONObject("coupon")));
			// Reads the nested price.estimate, so both objects are required.
			reservation.setEstimation(Estimate.parseEstimate(reservationObject.getJSONObject("price").getJSONObject("estimate")));
		}catch(JSONException e){
			e.printStackTrace();
		}
		return reservation;
	}
	
	/**
	 * Reservations parser
	 * 
	 * @param _mReservations
	 * @return
	 */
	public static List<ReservationTraveler> parseReservations(JSONArray _mReservations){
		// Returns null for a null array. A non-object element is skipped with its error printed,
		// so the list can be shorter than the array, and partly filled reservations are still
		// added.
		List<ReservationTraveler> reservations = null;
		
		if(_mReservations == null) return reservations;
		
		reservations = new ArrayList<ReservationTraveler>();
		for (int i=0; i< _mReservations.length();i++) {
			try {
				reservations.add(parseReservation(_mReservations.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return reservations;
	}
	
	public int getTripId() {
		return tripId;
	}

	public void setTripId(int tripId) {
		this.tripId = tripId;
	}

	public Place getPickup() {
		return pickup;
	}

	public void setPickup(Place pickup) {
		this.pickup = pickup;
	}

	public Place getDestination() {
		return destination;
	}

	public void setDestination(Place destination) {
		this.destination = destination;
	}

	public Driver getDriver() {
		return driver;
	}

	public void setDriver(Driver driver) {
		this.driver = driver;
	}

	public int getCanwait() {
		return canwait;
	}

	public void setCanwait(int canwait) {
		this.canwait = canwait;
	}

	public Price getPrice() {
		return price;
	}

	public void setPrice(Price price) {
		this.price = price;
	}

	public Coupon getCoupon() {
		return coupon;
	}

	public void setCoupon(Coupon coupon) {
		this.coupon = coupon;
	}

	public Estimate getEstimation() {
		return estimation;
	}

	public void setEstimation(Estimate estimation) {
		this.estimation = estimation;
	}

	public int getPassengers() {
		return passengers;
	}

	public void setPassengers(int passengers) {
		this.passengers = passengers;
	}

	public String getDateReservation() {
		return dateReservation;
	}

	public void setDateReservation(String dateReservation) {
		this.dateReservation = dateReservation;
	}

	public boolean isReservation() {
		return reservation;
	}

	public void setReservation(boolean reservation) {
		this.reservation = reservation;
	}

	public boolean isAirport() {
		return isAirport;
	}

	public void setAirport(boolean isAirport) {
		this.isAirport = isAirport;
	}

}
