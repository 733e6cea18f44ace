/*
 * Gathers static helpers the screens call directly: connectivity checks through system services,
 * loaders, toasts and dialogs, text-field checks that mark the failing field, intents for the
 * dialer, the store and the Wi-Fi settings, date arithmetic, price formatting and stream reading.
 * The methods keep no state; showDialogCall reuses call for its yes button and isConnected
 * delegates to isOnline. Each date helper builds a fresh Calendar in the device's default zone, so
 * its results follow that zone.
 */
package ma.itaxi.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

import ma.itaxi.android.R;

/**
 * Static helpers shared by the screens: network state, dialogs and toasts, field checks, device
 * actions and dates. Months are zero-based here, as in Calendar.
 */
public class Utils {

	/**
	 * True when the device has a connected network.
	 */
	public static boolean isOnline(Context mContext) {
		// getActiveNetworkInfo gives null when no network is active, as in airplane mode, so the
		// null test must come first; a network that is still connecting also gives false.
		NetworkInfo info = ((ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The same test as isOnline. Callers skip their request silently when it is false.
	 */
	public static boolean isConnected(Context mContext) {
		return isOnline(mContext);
	}

	/**
	 * Creates and shows a modal loader with the message. The caller only dismisses it.
	 */
	public static ProgressDialog getLoader(Context mContext, String message) {
		ProgressDialog progress = new ProgressDialog(mContext);
		progress.setMessage(message);
		// With cancel off, back cannot close the loader, so the request that owns it must dismiss
		// it on success and on failure alike or the screen stays blocked.
		progress.setCancelable(false);
		progress.show();
		return progress;
	}

	/**
	 * Does nothing with a null context, e.g. a reply that arrives after the fragment has left.
	 */
	public static void showToast(Context mContext, String message) {
		if (mContext != null)
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	public static void hideKeyboard(Activity activity) {
		// When nothing has focus the decor view supplies the window token, so the keyboard is
		// hidden for the same window without dereferencing a null view.
		View view = activity.getCurrentFocus();
		if (view == null)
			view = activity.getWindow().getDecorView();
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * True for a usable JSON text: not null, not blank and not the "null" that getString gives
	 * for a JSON null. "true" and "false" pass.
	 */
	public static boolean check(String value) {
		// The null test runs first so trim is never called on null. "null" is matched exactly, so
		// "NULL" and " null " pass, while "   " fails on the trim.
		return value != null && value.trim().length() > 0 && !value.equals("null");
	}

	/**
	 * True when the field holds more than blanks. Otherwise the field shows an error and takes
	 * the focus.
	 */
	public static boolean validateEdit(EditText edit) {
		if (edit.getEditableText().toString().trim().length() > 0)
			return true;
		edit.setError("Champ obligatoire");
		edit.requestFocus();
		return false;
	}

	/**
	 * Note the sense: true when the address is INVALID, so callers go on with
	 * !validateEmailAdress. The field then shows an error and takes the focus.
	 */
	public static boolean validateEmailAdress(EditText edit) {
		if (Patterns.EMAIL_ADDRESS.matcher(edit.getEditableText().toString()).matches())
			return false;
		edit.setError("Adresse email invalide");
		edit.requestFocus();
		return true;
	}

	/**
	 * Opens the dialer with the number; the user places the call.
	 */
	public static void call(Context mContext, String phone) {
		// ACTION_DIAL only fills in the dialer, so no call permission is needed; the number is
		// appended to tel: as given.
		mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	/**
	 * Asks whether to call the hotline; yes opens the dialer with its number.
	 */
	public static void showDialogCall(final Context mContext) {
		// The layout is set in onCreate of this anonymous subclass, so its views exist only once
		// show() runs; the translucent no-title theme leaves all drawing to dialog_ask.
		Dialog mDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_ask);
				final String number = mContext.getString(R.string.frag_conf_aero_tel);
				((TextView) findViewById(R.id.txt_message)).setText(mContext
						.getString(R.string.menu_hotline) + " : " + number);
				((TextView) findViewById(R.id.btn_yes)).setText(mContext
						.getString(R.string.frag_conf_aero_call));
				findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						call(mContext, number);
					}
				});
				findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}
		};
		mDialog.setCancelable(true);
		mDialog.show();
	}

	/**
	 * Opens this app's page in the store app, or on the web when there is no store app.
	 */
	public static void goToStore(Context mContext) {
		String id = mContext.getPackageName();
		try {
			// market: URIs resolve only when a store app is installed; without one startActivity
			// throws ActivityNotFoundException and the catch falls back to the web page for the
			// same id.
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
		} catch (ActivityNotFoundException e) {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
		}
	}

	public static boolean checkWifi(Context mContext) {
		return ((WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.isWifiEnabled();
	}

	/**
	 * Since Android 10 apps may no longer switch Wi-Fi on, so the Wi-Fi settings open instead.
	 */
	public static void turnWifiEnable(Context mContext) {
		// setWifiEnabled returns false when the change is refused, and only then the settings
		// screen opens; when it succeeds nothing is shown.
		if (!((WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.setWifiEnabled(true))
			mContext.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	/**
	 * Does nothing with a null context, e.g. a timer that ends after the fragment has left.
	 */
	public static void vibrate(Context mContext, int ms) {
		// The int widens to the milliseconds of vibrate(long), so 500 vibrates for half a second.
		if (mContext != null)
			((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ms);
	}

	public static Location LatLngToLocation(double latitude, double longitude) {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	public static Date addHoursToDate(Date date, int hours) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// add carries over into days, months and years, so 23:00 plus 2 hours gives 01:00 on the
		// next day; negative hours go back.
		cal.add(Calendar.HOUR_OF_DAY, hours);
		return cal.getTime();
	}

	/**
	 * month is zero-based; seconds are 0.
	 */
	public static Date composingDate(int year, int month, int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, hour, minute, 0);
		// set leaves the milliseconds from getInstance in place; clearing them keeps two dates
		// built from the same fields equal.
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Number of days in the month; month is zero-based.
	 */
	public static int maxDays(int year, int month) {
		Calendar cal = Calendar.getInstance();
		// clear drops the current time and fields before set, and getActualMaximum then gives, for
		// example, 29 for month 1 of a leap year and 28 otherwise.
		cal.clear();
		cal.set(year, month, 1);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * A price with at most two decimals and no trailing zeros, e.g. 45.0 gives "45".
	 */
	public static String formating(double value) {
		// Each # is an optional digit, so 12.5 gives "12.5" and 45.678 gives "45.68"; the
		// separator follows the default locale, so it may be a comma.
		return new DecimalFormat("#.##").format(value);
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		InputStreamReader reader = new InputStreamReader(is, "UTF-8");
		StringBuilder sb = new StringBuilder();
		// read returns -1 only at the end and may fill less than the buffer, so just the first n
		// chars are appended.
		char[] buffer = new char[4096];
		for (int n; (n = reader.read(buffer)) != -1;)
			sb.append(buffer, 0, n);
		reader.close();
		return sb.toString();
	}

	public static boolean isUpperToNow(Date date) {
		return date.after(new Date());
	}
}
