package com.garvolix.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    // The backend address; the system property garvolix.baseUrl overrides it (tests point it at stubs/).
    public static final String BASE_URL = System.getProperty("garvolix.baseUrl", "http://10.0.2.2:8080");
    public static final String APPLICATION_ID = "com.garvolix.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 63;
    public static final String VERSION_NAME = "0.9.2-A11";
}
