/*
 * Describes a booked trip (start and end address and coordinates, passengers, date), built from
 * two Places and kept in shared preferences under fixed TAXI_SP_RESA_ keys. storeReservation
 * writes seven keys, getStoredReservation rebuilds the object when the stored id is positive, and
 * clearStoredReservation removes those same seven keys. The three methods must keep their key
 * lists in step. Passengers and date are never written, so a reloaded reservation has 0 and null
 * for them.
 */
package ma.itaxi.android.beans;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

import ma.itaxi.android.utils.PreferencesManager;

public class Reservation implements Serializable{

	private static final long serialVersionUID = 1L;

	private int id;

	private double startLatitude;

	private double startLongitude;

	private double endLatitude;

	private double endLongitude;

	private String startAdress;

	private String endAdress;

	private int passengers;

	/**
	 * Left null by generateReservation and getStoredReservation; only setDate fills it.
	 */
	private Date date;

	/**
	 * Generate reservation object
	 * @param id
	 * @param start
	 * @param end
	 * @param passengers
	 * @return
	 */
	public static Reservation generateReservation(int id, Place start, Place end, int passengers){

		// Both places are dereferenced, so neither may be null; the date is not set.
		Reservation mReservation = new Reservation();
		mReservation.setId(id);
		mReservation.setStartAdress(start.getAddress());
		mReservation.setStartLatitude(start.getLatitude());
		mReservation.setStartLongitude(start.getLongitude());
		mReservation.setEndAdress(end.getAddress());
		mReservation.setEndLatitude(end.getLatitude());
		mReservation.setEndLongitude(end.getLongitude());
		mReservation.setPassengers(passengers);

		return mReservation;
	}

	/**
	 * Save Reservation into share preferences
	 * @param mContext
	 * @param mReservation
	 */
	public static void storeReservation(Context mContext, Reservation mReservation){

		// Coordinates are written as strings by concatenation, for example 33.5731 becomes
		// "33.5731", and getStoredReservation reads them back with Double.parseDouble. Passengers
		// and date are not written.
		PreferencesManager.saveIntegerToSharedPreferences(mContext, "TAXI_SP_RESA_ID", mReservation.getId());
		PreferencesManager.saveStringToSharedPreferences(mContext, "TAXI_SP_RESA_START_ADRESS", mReservation.getStartAdress());
		PreferencesManager.saveStringToSharedPreferences(mContext, "TAXI_SP_RESA_END_ADRESS", mReservation.getEndAdress());
		PreferencesManager.saveStringToSharedPreferences(mContext, "TAXI_SP_RESA_END_LATITUDE", mReservation.getEndLatitude()+"");
		PreferencesManager.saveStringToSharedPreferences(mContext, "TAXI_SP_RESA_END_LONGITUDE", mReservation.getEndLongitude()+"");
		PreferencesManager.saveStringToSharedPreferences(mContext, "TAXI_SP_RESA_START_LATITUDE", mReservation.getStartLatitude()+"");
		PreferencesManager.saveStringToSharedPreferences(mContext, "TAXI_SP_RESA_START_LONGITUDE", mReservation.getStartLongitude()+"");

	}

	/**
	 * Return the stored reservation object if exist, null otherwise
	 * @param mContext
	 * @return
	 */
	public static Reservation getStoredReservation(Context mContext){

		Reservation mReservation = null;

		int id = PreferencesManager.readIntegerFromSharedPreferences(mContext, "TAXI_SP_RESA_ID");

		// A reservation stored with an id of 0 or below is never read back; null is returned
		// instead.
		if(id > 0){

			mReservation = new Reservation();
			mReservation.setId(id);
			mReservation.setStartAdress(PreferencesManager.readStringFromSharedPreferences(mContext, "TAXI_SP_RESA_START_ADRESS"));
			mReservation.setEndAdress(PreferencesManager.readStringFromSharedPreferences(mContext, "TAXI_SP_RESA_END_ADRESS"));
			// If the text read back for a coordinate is not a number, parseDouble throws and
			// nothing here catches it.
			mReservation.setEndLatitude(Double.parseDouble(PreferencesManager.readStringFromSharedPreferences(mContext,"TAXI_SP_RESA_END_LATITUDE")));
			mReservation.setEndLongitude(Double.parseDouble(PreferencesManager.readStringFromSharedPreferences(mContext,"TAXI_SP_RESA_END_LONGITUDE")));
			mReservation.setStartLatitude(Double.parseDouble(PreferencesManager.readStringFromSharedPreferences(mContext,"TAXI_SP_RESA_START_LATITUDE")));
			mReservation.setStartLongitude(Double.parseDouble(PreferencesManager.readStringFromSharedPreferences(mContext,"TAXI_SP_RESA_START_LONGITUDE")));

		}

		return mReservation;
	}

	/**
	 * Remove a stored resa
	 * @param mContext
	 */
	public static void clearStoredReservation(Context mContext){

		// Removes exactly the seven keys that storeReservation writes.
		PreferencesManager.removeFromSharedPreferences(mContext, "TAXI_SP_RESA_ID");
		PreferencesManager.removeFromSharedPreferences(mContext, "TAXI_SP_RESA_START_ADRESS");
		PreferencesManager.removeFromSharedPreferences(mContext, "TAXI_SP_RESA_END_ADRESS");
		PreferencesManager.removeFromSharedPreferences(mContext, "TAXI_SP_RESA_END_LATITUDE");
		PreferencesManager.removeFromSharedPreferences(mContext, "TAXI_SP_RESA_END_LONGITUDE");
		PreferencesManager.removeFromSharedPreferences(mContext, "TAXI_SP_RESA_START_LATITUDE");
		PreferencesManager.removeFromSharedPreferences(mContext, "TAXI_SP_RESA_START_LONGITUDE");

	}

	/** Getters & Setters
	 */

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(double startLatitude) {
		this.startLatitude = startLatitude;
	}

	public double getStartLongitude() {
		return startLongitude;
	}

	public void setStartLongitude(double startLongitude) {
		this.startLongitude = startLongitude;
	}

	public double getEndLatitude() {
		return endLatitude;
	}

	public void setEndLatitude(double endLatitude) {
		this.endLatitude = endLatitude;
	}

	public double getEndLongitude() {
		return endLongitude;
	}

	public void setEndLongitude(double endLongitude) {
		this.endLongitude = endLongitude;
	}

	public String getStartAdress() {
		return startAdress;
	}

	public void setStartAdress(String startAdress) {
		this.startAdress = startAdress;
	}

	public String getEndAdress() {
		return endAdress;
	}

	public void setEndAdress(String endAdress) {
		this.endAdress = endAdress;
	}

	public int getPassengers() {
		return passengers;
	}

	public void setPassengers(int passengers) {
		this.passengers = passengers;
	}
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}	
	/**
	 * Getters latitude & longitude as LatLng instance
	 * @return
	 */
	public LatLng getStartLatLng() {
		// Builds a new LatLng from the start fields on each call; getEndLatLng does the same with
		// the end fields.
		return new LatLng(this.startLatitude, this.startLongitude);
	}
	
	/**
	 * Getters latitude & longitude as LatLng instance
	 * @return
	 */
	public LatLng getEndLatLng() {
		return new LatLng(this.endLatitude, this.endLongitude);
	}
}
