/*
 * Three static methods map debug, error and warning levels to android.util.Log.
 */
package ma.itaxi.android.utils;

/**
 * Static facade over android.util.Log with one tag. A null message is logged as "null", since
 * android.util.Log rejects null and Services logs every raw reply, null on a failed request.
 */
public class Log {

	/**
	 * Every call shares this tag, so filtering logcat by it shows all app logs.
	 */
	private static final String TAG = "iTaxi";

	public static void d(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		android.util.Log.w(TAG, String.valueOf(msg));
	}
}
