package com.bellemex.terraria;

/** Automatic generated class. Should not be modified by hand. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.amz.games505.Terraria";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kindle";
  public static final int VERSION_CODE = 12801;
  public static final String VERSION_NAME = "1.2.12801";
  // Fields from build type: release
  public static final boolean JAPAN = false;
  public static final boolean PAID = true;
  public static final long OBB_SIZE = -1l;
  public static final boolean OBB_SKIP = true;
  public static final boolean debuggable = false;
  public static final boolean SHIPPING = true;
}
