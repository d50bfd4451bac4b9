package com.obrozo.mindgame;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
