package com.garvovel.hub.network;

/**
 * Abstraksi untuk membaca bearer token sesi aktif.
 */
public interface TokenProvider {
    /**
     * Returns the active session's bearer token; callers choose how to attach it.
     */
    String getToken();
}
