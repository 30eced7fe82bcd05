package com.bravovex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
