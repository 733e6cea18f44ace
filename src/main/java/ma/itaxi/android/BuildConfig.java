package ma.itaxi.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ma.itaxi.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "itaxi";
    public static final int VERSION_CODE = 48;
    public static final String VERSION_NAME = "48";
}
