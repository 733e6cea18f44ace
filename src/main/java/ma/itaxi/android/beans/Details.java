/*
 * Holds a trip's details (comments, big, passengers, small, vehicle) and fills them from a JSON
 * object in parseDetails.
 */
package ma.itaxi.android.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent trip details
 */
public class Details {
	
	private String comments;
	
	private int big;
	
	private int passengers;
	
	private int small;
	
	private String vehicle;
	
	/**
	 * Returns null only for null input. Keys are read in order, and the first missing or mistyped
	 * key prints its error and returns the partly filled object. For example, a missing "big"
	 * keeps comments but leaves big, passengers and small at 0 and vehicle null.
	 */
	public static Details parseDetails(JSONObject detailsObject){
		Details details = null;
		
		if(detailsObject == null) return details;

		try{
			details = new Details();
			details.setComments(detailsObject.getString("comments"));
			details.setBig(detailsObject.getInt("big"));
			details.setPassengers(detailsObject.getInt("passengers"));
			details.setSmall(detailsObject.getInt("small"));
			details.setVehicle(detailsObject.getString("vehicle"));
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return details;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public int getBig() {
		return big;
	}

	public void setBig(int big) {
		this.big = big;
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

	public String getVehicle() {
		return vehicle;
	}

	public void setVehicle(String vehicle) {
		this.vehicle = vehicle;
	}

}
