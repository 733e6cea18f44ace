package ma.itaxi.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over one private preferences file named "TAXI_". With a null context, saves and
 * removes do nothing and reads return their default.
 */
public class PreferencesManager {

	/**
	 * Cached from the first context passed in and then reused for every later call, whatever
	 * context those calls pass.
	 */
	private static SharedPreferences mSharedPreferences;

	private static SharedPreferences getInstance(Context mContext){
		if (mSharedPreferences == null) {
			// MODE_PRIVATE keeps the file readable only by this app.
			mSharedPreferences = mContext.getSharedPreferences("TAXI_",
					Context.MODE_PRIVATE);	 
		}		
		
		return mSharedPreferences ;
	}

	/**
	 * Save s string to SharedPreferences
	 * 
	 * @param mContext
	 * @param key
	 * @param value
	 */
	public static void saveStringToSharedPreferences(Context mContext,
			String key, String value) {
		if (mContext != null) {
			SharedPreferences mSharedPreferences = getInstance(mContext) ;
			if (mSharedPreferences != null) {
				// commit() writes synchronously, so the value is on disk when this returns. Its
				// boolean result is not checked.
				mSharedPreferences.edit().putString(key, value).commit();
			}
		}
	}

	/**
	 * Read s string from SharedPreferences
	 * 
	 * @param mContext
	 * @param key
	 * @return
	 */
	public static String readStringFromSharedPreferences(Context mContext,
			String key) {
		String result = null;
		if (mContext != null) {
			SharedPreferences mSharedPreferences = getInstance(mContext) ;
			if (mSharedPreferences != null) {
				// A missing key, a stored null and a null context all give null.
				result = mSharedPreferences.getString(key, null);
			}
		}

		return result;
	}

	/**
	 * Save s boolean to SharedPreferences
	 * 
	 * @param mContext
	 * @param key
	 * @param value
	 */
	public static void saveBooleanToSharedPreferences(Context mContext,
			String key, boolean value) {
		if (mContext != null) {
			SharedPreferences mSharedPreferences = getInstance(mContext) ;
			if (mSharedPreferences != null) {
				mSharedPreferences.edit().putBoolean(key, value).commit();
			}
		}
	}

	/**
	 * Read s boolean from SharedPreferences
	 * 
	 * @param mContext
	 * @param key
	 * @return
	 */
	public static boolean readBooleanFromSharedPreferences(Context mContext,
			String key) {
		boolean result = false;
		if (mContext != null) {
			SharedPreferences mSharedPreferences = getInstance(mContext) ;
			if (mSharedPreferences != null) {
				// A missing key reads as false, the same as a stored false.
				result = mSharedPreferences.getBoolean(key, false);
			}
		}

		return result;
	}

	/**
	 * Save s integer to SharedPreferences
	 * 
	 * @param mContext
	 * @param key
	 * @param value
	 */
	public static void saveIntegerToSharedPreferences(Context mContext,
			String key, int value) {
		if (mContext != null) {
			SharedPreferences mSharedPreferences = getInstance(mContext) ;
			if (mSharedPreferences != null) {
				mSharedPreferences.edit().putInt(key, value).commit();
			}
		}
	}

	/**
	 * Read s integer from SharedPreferences
	 * 
	 * @param mContext
	 * @param key
	 * @return
	 */
	public static int readIntegerFromSharedPreferences(Context mContext,
			String key) {
		// -1 is the default, so a stored -1 cannot be told apart from a missing key.
		int result = -1;
		if (mContext != null) {
			SharedPreferences mSharedPreferences = getInstance(mContext) ;
			if (mSharedPreferences != null) {
				result = mSharedPreferences.getInt(key, -1);
			}
		}

		return result;
	}

	/**
	 * Save s long to SharedPreferences
	 * 
	 * @param mContext
	 * @param key
	 * @param value
	 */
	public static void saveLongToSharedPreferences(Context mContext,
			String key, long value) {
		if (mContext != null) {
			SharedPreferences mSharedPreferences = getInstance(mContext) ;
			if (mSharedPreferences != null) {
				mSharedPreferences.edit().putLong(key, value).commit();
			}
		}
	}

	/**
	 * Read s long from SharedPreferences
	 * 
	 * @param mContext
	 * @param key
	 * @return
	 */
	public static long readLongFromSharedPreferences(Context mContext,
			String key) {
		// As with integers, a stored -1 reads the same as a missing key.
		long result = -1;
		if (mContext != null) {
			SharedPreferences mSharedPreferences = getInstance(mContext) ;
			if (mSharedPreferences != null) {
				result = mSharedPreferences.getLong(key, -1);
			}
		}

		return result;
	}

	public static void removeFromSharedPreferences(Context mContext, String key) {
		if (mContext != null) {
			SharedPreferences mSharedPreferences = getInstance(mContext) ;
			if (mSharedPreferences != null) {
				mSharedPreferences.edit().remove(key).commit();
			}
		}
	}

	public static void removeAllSharedPreferences(Context mContext) {
		if (mContext != null) {
			SharedPreferences mSharedPreferences = getInstance(mContext) ;
			if (mSharedPreferences != null) {
				// Clears every key in the "TAXI_" file, not only keys written through this class.
				mSharedPreferences.edit().clear().commit();
			}
		}
	}
}
