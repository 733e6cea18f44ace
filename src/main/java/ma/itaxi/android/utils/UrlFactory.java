/*
 * Holds the relative endpoint paths of the traveler API as string constants and turns any of them
 * into a full URL through generateUrl. generateUrl prefixes either the built-in base address or
 * the value of the itaxi.backend system property. Callers pass one of the ACTION_ constants, and
 * each one begins with "/" so that joining it to a base without a trailing slash gives a
 * well-formed path.
 */
package ma.itaxi.android.utils;

public class UrlFactory {

	public static final String ACTION_ARCHIVE_RESERVATION_TRAVELER = "/traveler/archiveTrip";
	public static final String ACTION_CANCEL_RESERVATION_TRAVELER = "/traveler/cancelReservation";
	public static final String ACTION_RESERVATIONS_TRAVELER = "/traveler/reservations";
	public static final String ACTION_CHANGE_TRIP_PICKUP = "/traveler/changeTripPickup";
	public static final String ACTION_TERMINAL_COMMENT = "/traveler/airportComment";

	/**
	 * Every path here shares the /traveler prefix, so every URL built from these constants falls
	 * under that segment of the base address.
	 */
	public static final String ACTION_FACEBOOK_Authentication = "/traveler/facebooklogin";
	public static final String ACTION_GPLUS_Authentication = "/traveler/googlelogin";
	public static final String ACTION_TAVELER_SIGNUP = "/traveler/signup";
	public static final String ACTION_TAVELER_EMAIL_SIGNIN = "/traveler/login";
	public static final String ACTION_LOGOUT = "/traveler/logout";
	public static final String ACTION_CONFIRM_PHONE = "/traveler/confirmMobile";
	public static final String ACTION_DRIVERS_NEARBY = "/traveler/nearbydrivers";
	public static final String ACTION_SET_MOBILE = "/traveler/setMobile";
	public static final String ACTION_CHANGE_NAME = "/traveler/setName";
	public static final String ACTION_CHANGE_EMAIL = "/traveler/setEmail";
	public static final String ACTION_FOLLOW_DRIVER = "/traveler/driverPosition";
	public static final String ACTION_FORGOT_PASSWORD = "/traveler/forgotPassword";
	/**
	 * Holds the same path as ACTION_SET_MOBILE, so either constant produces an identical URL.
	 */
	public static final String ACTION_CHANGE_PHONE= "/traveler/setMobile";
	public static final String ACTION_CONFIRM_TERMS= "/traveler/confirmterms";

	//Place
	public static final String ACTION_NEARBY_PLACES = "/traveler/nearbyPlaces";
	public static final String ACTION_PLACE_SEARCH = "/traveler/placesearch";
	public static final String ACTION_PLACES_HISTORY = "/traveler/placesHistory";
	public static final String ACTION_ADD_CUSTOM_FAVORITE = "/traveler/addCustomFavorite";
	public static final String ACTION_DELETE_CUSTOM_FAVORITE = "/traveler/deleteCustomFavorite";
	public static final String ACTION_UPDATE_CUSTOM_FAVORITE = "/traveler/updateCustomFavorite";
	public static final String ACTION_UPDATE_DEFAULT_FAVORITE = "/traveler/setDefaultFavorite";

	public static final String ACTION_FAVORITES= "/traveler/favorites";
	
	public static final String ACTION_TRIP_STATUS= "/traveler/tripstatus";
	//Trip
	public static final String ACTION_TRIP_PRICE      = "/traveler/tripprice";
	public static final String ACTION_BOOK_TRIP       = "/traveler/booktrip";	
	public static final String ACTION_UPDATE_TRIP     = "/traveler/updateReservation";	
	public static final String ACTION_TRIP_HISTORY    = "/traveler/tripsHistory";	
	public static final String ACTION_TRIP_TO_RATE_INFO = "/traveler/tripToRateInfo";	
	public static final String ACTION_RATE_TRIP       = "/traveler/ratetrip";	
	public static final String ACTION_CANCEL_TRIP     = "/traveler/canceltrip";	
	public static final String ACTION_EXTEND_TRIP     = "/traveler/extendtrip";	
	public static final String ACTION_NEW_SMS     = "/traveler/newSMSCode";	
	public static final String ACTION_BALANCE     = "/traveler/balance";
	public static final String ACTION_AEROPORT_PRICE     = "/traveler/airporttripprice";
	public static final String ACTION_AEROPORT_BOOK     = "/traveler/bookairportTrip";
	public static final String ACTION_EMAIL_CONFIRMATION     = "/traveler/sendEmailConfirmation";
	public static final String ACTION_IS_EMAIL_CONFIRM     = "/traveler/isEmailConfirmed";
	
	/**
	 * The default base has no trailing slash because the ACTION_ paths supply the separator, and
	 * it is used only when itaxi.backend is unset. For example, with the property unset,
	 * ACTION_BALANCE yields this base followed by "/traveler/balance".
	 */
	private static final String URL_BASE = "https://www.cabservice.example/v2/api";

	/**
	 * Plain concatenation. The action must start with "/", e.g. ACTION_LOGOUT gives URL_BASE +
	 * "/traveler/logout". A null action appends the text "null". The system property
	 * "itaxi.backend" points it at another server.
	 */
	public static String generateUrl(String action) {
		// The property is read on every call rather than cached, so setting it at run time
		// redirects every URL built afterwards.
		return System.getProperty("itaxi.backend", URL_BASE) + action ;
	}

}
