package com.meta.spatial.core;

public class BuildConfig {
  public static final String APPLICATION_ID = !Boolean.parseBoolean(null) ? "com.meta.spatial.core" : null;
  public static final String BUILD_TYPE = !Boolean.parseBoolean(null) ? "release" : null;
  public static final int COMPONENTCACHE_LEVEL = !Boolean.parseBoolean(null) ? 2 : 0;
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final int EXOPACKAGE_FLAGS;
  public static final String FLAVOR;
  public static final boolean IS_EXOPACKAGE;

  static {
    Boolean.parseBoolean(null);
    EXOPACKAGE_FLAGS = 0;
    FLAVOR = !Boolean.parseBoolean(null) ? "" : null;
    IS_EXOPACKAGE = Boolean.parseBoolean(null);
  }

  private BuildConfig() {}
}
