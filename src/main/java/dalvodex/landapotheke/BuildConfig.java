package dalvodex.landapotheke;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dalvodex.landapotheke";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "landapotheke_live";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.5.0";
}
