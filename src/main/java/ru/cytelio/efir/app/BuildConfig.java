package ru.cytelio.efir.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.cytelio.efir.app";
    public static final String BUILD_TYPE = "release";
    public static final String DEBUG_STAND = "";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "site";
    public static final String STORE = "site";
    public static final boolean URGENT_FSI = true;
    public static final boolean SELF_UPDATE = true;
    public static final int VERSION_CODE = 56;
    public static final String VERSION_NAME = "2.27";
}
