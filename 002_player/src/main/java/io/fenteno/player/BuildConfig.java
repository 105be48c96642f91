package io.fenteno.player;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE_NAME = "io.fenteno.player";
  public static final boolean DEBUG = false;
  public static final String PLAYER_VERSION_CODE = "42200";
  public static final String PLAYER_VERSION_NAME = "4.2.2";

}
