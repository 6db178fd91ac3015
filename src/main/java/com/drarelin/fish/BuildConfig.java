package com.drarelin.fish;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
