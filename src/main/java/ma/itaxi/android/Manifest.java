/*
 * Holds the app's custom permission names as string constants in a nested class.
 */
package ma.itaxi.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ma.itaxi.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="ma.itaxi.android.permission.MAPS_RECEIVE";
    }
}
