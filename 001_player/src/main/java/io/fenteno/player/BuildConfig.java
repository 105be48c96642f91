package io.fenteno.player;

public final class BuildConfig {
    
    // Library Info
    public static final String LIBRARY_PACKAGE_NAME = "io.fenteno.player";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String PLAYER_VERSION_NAME = "3.6.2";
    public static final String PLAYER_VERSION_CODE = "36200";
}
