package com.tencent.tmgp.ylm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tencent.tmgp.ylm";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.422.0.1";
  public static final int VERSION_CODE = 422;
}
