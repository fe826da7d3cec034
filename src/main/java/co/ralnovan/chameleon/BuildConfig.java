package co.ralnovan.chameleon;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.akzonobel.tn.astral";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "preview";
  public static final int VERSION_CODE = 350163;
  public static final String VERSION_NAME = "35.0.1";
}
