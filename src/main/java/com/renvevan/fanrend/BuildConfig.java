package com.renvevan.fanrend;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
