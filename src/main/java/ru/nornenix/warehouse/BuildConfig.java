package ru.nornenix.warehouse;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.nornenix.warehouse";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 154;
    public static final String VERSION_NAME = "1.6.4";
}
