/*
 * A holder for app-wide static values: here, one Random created at class load.
 */
package ma.itaxi.android.utils;

import java.util.Random;

public class Constants {

	/**
	 * Shared source of the jitter added to the retry backoff in Services.
	 */
	public static final Random random = new Random();
}
