package ru.zalnovel.app;

public final class BuildConfig {
    public static final String API_BASE_URL = "http://127.0.0.1:18080/";
    public static final String APPLICATION_ID = "ru.zalnovel.app";
    public static final String APP_LINK_HOST = "dev.health-app.example";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String FIREBASE_API_KEY = "";
    public static final String FIREBASE_APP_ID = "";
    public static final String FIREBASE_PROJECT_ID = "";
    public static final String FIREBASE_SENDER_ID = "";
    public static final int VERSION_CODE = 171;
    public static final String VERSION_NAME = "0.31.107";
}
