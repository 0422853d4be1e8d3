package com.lantaria.big.fish.eat.small.hungryocean;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lantaria.big.fish.eat.small.hungryocean";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 23;
    public static final String VERSION_NAME = "0.8.1";
}
