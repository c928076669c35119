package com.garvovel.hub.network;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Central environment controller for the Retrofit setup.
 * Allows switching between Emulator (local), LAN device, Production and a custom server.
 */
public class ApiConfig {
    public static final String DEFAULT_EMULATOR_URL = "http://10.0.2.2:8000/api/v1/";
    public static final String DEFAULT_LAN_URL = "https://sbphub.company.example/api/v1/";
    public static final String DEFAULT_PRODUCTION_URL = "https://sbphub.company.example/api/v1/";

    // SharedPreferences keys
    private static final String PREF_NAME = "sbp_network_prefs";
    private static final String KEY_CUSTOM_IP = "key_custom_server_ip";

    public enum Environment {
        EMULATOR,
        LAN_DEVICE,
        PRODUCTION,
        CUSTOM
    }

    /**
     * Without init or a setter, requests go to production.
     */
    // Volatile, so getBaseUrl reads them without this class's lock: ApiClient calls it while
    // holding its own lock, and the setters here call ApiClient while holding this one.
    private static volatile Environment currentEnvironment = Environment.PRODUCTION;
    private static volatile String customBaseUrl = null;

    // Request timeout limits (seconds)
    public static final int CONNECT_TIMEOUT_SECONDS = 12;
    public static final int READ_TIMEOUT_SECONDS = 15;
    public static final int WRITE_TIMEOUT_SECONDS = 15;

    /**
     * Clears any persisted custom server and switches to the production server.
     */
    public static synchronized void init(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        
        // Remove old custom server setting
        prefs.edit().remove(KEY_CUSTOM_IP)
                .putBoolean("key_migrated_to_sbphub_domain", true).apply();
        
        // customBaseUrl is filled in, but production is selected, so getBaseUrl ignores it.
        customBaseUrl = DEFAULT_PRODUCTION_URL;
        currentEnvironment = Environment.PRODUCTION;
        ApiClient.resetClient();
    }

    /**
     * Saves the server IP/URL and updates the Retrofit base URL.
     * e.g. ip = "192.168.1.10" or "192.168.1.10:8000" or "server.example"
     */
    public static synchronized void saveServerIp(Context context, String ipOrUrl) {
        if (ipOrUrl == null || ipOrUrl.trim().isEmpty()) return;
        
        String clean = ipOrUrl.trim();
        // Strip broken or complete scheme prefixes
        clean = clean.replace("hp://", "")
                     .replace("hps://", "")
                     .replace("http://", "")
                     .replace("https://", "");
        
        // Fix typos
        clean = clean.replace("19.168.", "192.168.");
        
        // Drop everything from the first slash on
        if (clean.contains("/")) {
            clean = clean.substring(0, clean.indexOf("/"));
        }

        String fullUrl;
        if (clean.contains("company.example")) {
            fullUrl = "https://" + clean + "/api/v1/";
        } else {
            // assume local host, include port 8000 if not defined
            if (!clean.contains(":")) {
                clean += ":8000";
            }
            fullUrl = "http://" + clean + "/api/v1/";
        }

        customBaseUrl = fullUrl;
        currentEnvironment = Environment.CUSTOM;
        ApiClient.resetClient();

        // A null context still switches the server but saves nothing.
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_CUSTOM_IP, fullUrl).apply();
        }
    }

    /**
     * Gets a display string of the current server host, suitable for placeholders.
     */
    public static synchronized String getCurrentHostDisplay() {
        String base = getBaseUrl();
        return base.replace("http://", "").replace("https://", "").replace("/api/v1/", "").replace("/", "");
    }

    public static String getBaseUrl() {
        String baseUrl;
        switch (currentEnvironment) {
            case EMULATOR:
                baseUrl = DEFAULT_EMULATOR_URL;
                break;
            case LAN_DEVICE:
                baseUrl = DEFAULT_LAN_URL;
                break;
            case PRODUCTION:
                baseUrl = DEFAULT_PRODUCTION_URL;
                break;
            case CUSTOM:
                // CUSTOM with a blank URL falls back to the emulator address, not production.
                if (customBaseUrl != null && !customBaseUrl.trim().isEmpty()) {
                    baseUrl = customBaseUrl;
                } else {
                    baseUrl = DEFAULT_EMULATOR_URL;
                }
                break;
            default:
                baseUrl = DEFAULT_EMULATOR_URL;
                break;
        }
        
        // Ensure the base URL always has a trailing slash (Retrofit requirement)
        if (!baseUrl.endsWith("/")) {
            // Retrofit rejects a base URL without a trailing slash. Custom URLs from
            // setCustomBaseUrl are not normalized elsewhere.
            baseUrl = baseUrl + "/";
        }
        return baseUrl;
    }

    /**
     * Updates the environment at runtime and rebuilds the client.
     */
    public static synchronized void setEnvironment(Environment environment) {
        currentEnvironment = environment;
        ApiClient.resetClient();
    }

    public static synchronized void setCustomBaseUrl(String url) {
        // The URL is used as given, apart from the trailing slash added in getBaseUrl. It is not
        // saved to preferences.
        customBaseUrl = url;
        currentEnvironment = Environment.CUSTOM;
        ApiClient.resetClient();
    }

    public static synchronized Environment getCurrentEnvironment() {
        return currentEnvironment;
    }
}
