package com.bramerio.unite;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.bramerio.unite";

    public static final String VERSION_NAME = "6.96";

    public static final int VERSION_CODE = 124;

    public static final String BUILD_TYPE = "release";

    public static final String CANLI_ANAHTAR = "";

    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
