package com.ralralia.android.aj.aqyver;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
