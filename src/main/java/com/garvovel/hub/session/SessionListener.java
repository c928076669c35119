package com.garvovel.hub.session;

/**
 * Interface to listen for global session state events, such as session expiration.
 */
public interface SessionListener {
    /**
     * Triggered when the session has expired. The active session has already been
     * wiped locally when this callback runs.
     */
    void onSessionExpired();
}
