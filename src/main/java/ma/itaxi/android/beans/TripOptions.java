/*
 * Holds the options of the trip being built, mutable through setters and shared by the screens
 * that edit it. The constructor dates it an hour from now. setDateTrip reparses the date text into
 * the year, month, day, hour and minute fields. getDate turns those fields into a Date only for a
 * booked trip. isAirportTrip and hasPromoCode read the flags and the promo code at call time.
 */
package ma.itaxi.android.beans;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ma.itaxi.android.utils.Utils;

/**
 * The trip being built: its two points and its options. The texts are never null, since the
 * dialogs switch on them and the options screen compares them. The month is 1-based, as
 * TaxiReservationDialog gives it.
 */
public class TripOptions {

	private Place start;
	private Place end;

	/**
	 * Defaults for a new trip: one passenger and no small or big luggage.
	 */
	private int passengers = 1;
	private int small;
	private int big;

	private String comment = "";
	private String flight = "";
	/**
	 * Defaults for a new trip; these exact strings are what the dialogs switch on, so any other
	 * spelling matches no case.
	 */
	private String vehicleType = "petit-taxi-shared";
	private String modePayment = "cash";
	/**
	 * Unlike the other texts it starts null, so callers must check it before use.
	 */
	private String promoCode;

	private boolean airportPickup;
	private boolean airportDropOff;
	/**
	 * Read by MainActivity.onPostResume. No screen sets it yet, so it stays false.
	 */
	private boolean addShown;

	/**
	 * true for a trip booked for later, false for a taxi now.
	 */
	private boolean reservation;
	private int year;
	private int month;
	private int day;
	private int hr;
	private int min;
	/**
	 * The date as text, as the options screen writes it or the server sends it.
	 */
	private String dateTrip;

	private int mapType;

	/**
	 * Starts as an immediate trip, dated as TaxiReservationDialog.initDateTimeNow dates one: now
	 * with the hour plus one.
	 */
	public TripOptions() {
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so the third month is stored as 3, and getDate subtracts the
		// 1 again.
		month = cal.get(Calendar.MONTH) + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);
		// The hour is not wrapped: at 23:40 hr becomes 24, which the lenient Calendar.set in
		// getDate rolls to 0:40 of the next day.
		hr = cal.get(Calendar.HOUR_OF_DAY) + 1;
		min = cal.get(Calendar.MINUTE);
	}

	/**
	 * The time of the trip. An immediate trip is always one hour from now, so it is never found
	 * to be in the past.
	 */
	public Date getDate() {
		if (!reservation)
			return Utils.addHoursToDate(new Date(), 1);
		Calendar cal = Calendar.getInstance();
		// Seconds are set to 0, but milliseconds keep the value getInstance read from the clock.
		cal.set(year, month - 1, day, hr, min, 0);
		return cal.getTime();
	}

	public boolean isAirportTrip() {
		return airportPickup || airportDropOff;
	}

	/**
	 * An empty code, blanks or the text "null" count as none.
	 */
	public boolean hasPromoCode() {
		return Utils.check(promoCode);
	}

	/**
	 * Getters & Setters
	 */

	public Place getStart() {
		return start;
	}

	public void setStart(Place start) {
		this.start = start;
	}

	public Place getEnd() {
		return end;
	}

	public void setEnd(Place end) {
		this.end = end;
	}

	public int getPassengers() {
		return passengers;
	}

	public void setPassengers(int passengers) {
		this.passengers = passengers;
	}

	public int getSmall() {
		return small;
	}

	public void setSmall(int small) {
		this.small = small;
	}

	public int getBig() {
		return big;
	}

	public void setBig(int big) {
		this.big = big;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getFlight() {
		return flight;
	}

	public void setFlight(String flight) {
		this.flight = flight;
	}

	public String getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(String vehicleType) {
		this.vehicleType = vehicleType;
	}

	public String getModePayment() {
		return modePayment;
	}

	public void setModePayment(String modePayment) {
		this.modePayment = modePayment;
	}

	public String getPromoCode() {
		return promoCode;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	public boolean isAirportPickup() {
		return airportPickup;
	}

	public void setAirportPickup(boolean airportPickup) {
		this.airportPickup = airportPickup;
	}

	public boolean isAirportDropOff() {
		return airportDropOff;
	}

	public void setAirportDropOff(boolean airportDropOff) {
		this.airportDropOff = airportDropOff;
	}

	public boolean isAddShown() {
		return addShown;
	}

	public boolean isReservation() {
		return reservation;
	}

	public void setReservation(boolean reservation) {
		this.reservation = reservation;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getHr() {
		return hr;
	}

	public void setHr(int hr) {
		this.hr = hr;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	/**
	 * The lists hand a reservation's date over only as this text (day/month/year hour:minute),
	 * while the requests read the fields, so it sets them.
	 */
	public void setDateTrip(String dateTrip) {
		this.dateTrip = dateTrip;
		// find accepts the first match anywhere in the text, so leading words are allowed; any run
		// of non-digits, such as a single space, may separate date from time.
		Matcher m = Pattern.compile("(\\d+)/(\\d+)/(\\d+)\\D+(\\d+):(\\d+)").matcher(dateTrip);
		// When nothing matches, only dateTrip changes and the numeric fields keep their former
		// values.
		if (m.find()) {
			// A \d+ group too large for an int makes parseInt throw NumberFormatException.
			day = Integer.parseInt(m.group(1));
			month = Integer.parseInt(m.group(2));
			year = Integer.parseInt(m.group(3));
			hr = Integer.parseInt(m.group(4));
			min = Integer.parseInt(m.group(5));
		}
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}
}
