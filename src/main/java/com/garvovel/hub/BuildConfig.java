package com.garvovel.hub;

/**
 * Stands in for the BuildConfig file that the Android Gradle build generates; this Maven build
 * does not generate one.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
