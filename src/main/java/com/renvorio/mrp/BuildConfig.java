package com.renvorio.mrp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
