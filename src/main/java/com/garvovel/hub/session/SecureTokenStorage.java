/*
 * Persists one bearer token under a fixed key in a private SharedPreferences file, with save, get
 * and clear synchronized on the instance. Constructing it from a Context first moves any token
 * still held in a separate fallback file into the main file, so later reads and clears go through
 * one place.
 */
package com.garvovel.hub.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Implementation of TokenStorage backed by SharedPreferences.
 * Stores tokens in isolated sbp_secure_tokens preferences.
 */
public class SecureTokenStorage implements TokenStorage {

    private static final String PREF_NAME_SECURE = "sbp_secure_tokens";
    private static final String PREF_NAME_FALLBACK = "sbp_fallback_tokens";
    private static final String KEY_SANCTUM_TOKEN = "sanctum_bearer_token";
    private static final String TAG = "SecureTokenStorage";

    private final SharedPreferences sharedPreferences;

    public SecureTokenStorage(Context context) {
        this.sharedPreferences = context.getSharedPreferences(PREF_NAME_SECURE, Context.MODE_PRIVATE);

        // Move the fallback token over if secure token not set, so a later clearToken ends it
        if (!sharedPreferences.contains(KEY_SANCTUM_TOKEN)) {
            SharedPreferences fallback = context.getSharedPreferences(PREF_NAME_FALLBACK, Context.MODE_PRIVATE);
            if (fallback.contains(KEY_SANCTUM_TOKEN)) {
                String oldToken = fallback.getString(KEY_SANCTUM_TOKEN, null);
                if (oldToken != null) {
                    sharedPreferences.edit().putString(KEY_SANCTUM_TOKEN, oldToken).apply();
                }
                // The fallback key is removed whether or not a value was copied, so the fallback
                // file no longer holds the token once the main file has been checked.
                fallback.edit().remove(KEY_SANCTUM_TOKEN).apply();
            }
        }
    }

    // Uses the given preferences directly
    public SecureTokenStorage(SharedPreferences sharedPreferences) {
        // A null preferences object is accepted here: saveToken and clearToken then do nothing,
        // and getToken returns null.
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public synchronized void saveToken(String token) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString(KEY_SANCTUM_TOKEN, token).apply();
        }
    }

    @Override
    public synchronized String getToken() {
        if (sharedPreferences != null) {
            return sharedPreferences.getString(KEY_SANCTUM_TOKEN, null);
        }
        return null;
    }

    @Override
    public synchronized void clearToken() {
        if (sharedPreferences != null) {
            sharedPreferences.edit().remove(KEY_SANCTUM_TOKEN).apply();
        }
    }
}
