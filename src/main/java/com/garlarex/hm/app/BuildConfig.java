package com.garlarex.hm.app;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
