package io.fenteno.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.fenteno.player";
  public static final String BUILD_TYPE = "release";
  public static final String PLAYER_VERSION_NAME = "4.2.3";
  public static final String PLAYER_VERSION_CODE = "42300";
}
