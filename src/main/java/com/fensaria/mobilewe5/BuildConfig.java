package com.fensaria.mobilewe5;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
