package com.garvovel.hub.session;

/**
 * Interface to handle token storage.
 */
public interface TokenStorage {
    /**
     * Save bearer token to storage.
     */
    void saveToken(String token);

    /**
     * Retrieve bearer token from storage.
     * Returns null if not found.
     */
    String getToken();

    /**
     * Clear bearer token from storage.
     */
    void clearToken();
}
