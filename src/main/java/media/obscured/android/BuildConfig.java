package media.obscured.android;

public final class BuildConfig {
  public static final String ZEROTIER_NETWORK_ID = "";

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "media.obscured.quest";

  public static final String BUILD_TYPE = "release";

  public static final String CLIENT_VERSION = "0.38.1-poc42a";

  public static final boolean SPATIAL_EXPERIENCE = true;

  public static final String BUILD_COMMIT = "73206d4cec1f0db3e9012338de3407599b6a818a";

  public static final String FLAVOR = "quest";

  public static final String PLATFORM_CLIENT_TYPE = "headset";

  public static final int VERSION_CODE = 380100;

  public static final String VERSION_NAME = "0.38.1-poc42a";

}
