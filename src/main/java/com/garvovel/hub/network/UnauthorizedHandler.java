package com.garvovel.hub.network;

/**
 * Callback yang dipicu ketika server membalas 401 (sesi tidak lagi sah).
 */
public interface UnauthorizedHandler {
    /**
     * Takes no arguments; the implementer must reach session state itself.
     */
    void onUnauthorized();
}
