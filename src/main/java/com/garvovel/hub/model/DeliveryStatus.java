/*
 * Models a delivery's lifecycle as a fixed state machine. fromString turns a server string into a
 * constant, allowedTransitions lists the next legal states, and canTransitionTo checks a proposed
 * move against that list. DELIVERED and CANCELLED have no successors and are the only terminal
 * states, while FAILED can go back to IN_TRANSIT.
 */
package com.garvovel.hub.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum DeliveryStatus {
    PENDING("PENDING", "Menunggu Driver"),
    ASSIGNED("ASSIGNED", "Ditugaskan ke Driver"),
    PICKED_UP("PICKED_UP", "Sedang di Pick Up"),
    IN_TRANSIT("IN_TRANSIT", "Dalam Pengantaran"),
    DELIVERED("DELIVERED", "Selesai Terkirim"),
    FAILED("FAILED", "Gagal Kirim"),
    CANCELLED("CANCELLED", "Dibatalkan");

    private final String value;
    private final String displayName;

    DeliveryStatus(String value, String displayName) {
        this.value = value;
        this.displayName = displayName;
    }

    public String getValue()       { return value; }
    public String getDisplayName() { return displayName; }

    /**
     * Matches value case-insensitively after trimming, so " in_transit " gives IN_TRANSIT; null or
     * any unmatched text falls back to PENDING.
     */
    public static DeliveryStatus fromString(String statusStr) {
        if (statusStr == null) return PENDING;
        for (DeliveryStatus s : values()) {
            if (s.value.equalsIgnoreCase(statusStr.trim())) {
                return s;
            }
        }
        return PENDING;
    }

    /**
     * The returned lists are fixed-size or immutable, so callers must copy one before adding to
     * it. A delivery cannot skip steps: PICKED_UP to DELIVERED is refused because IN_TRANSIT must
     * come first.
     */
    public List<DeliveryStatus> allowedTransitions() {
        switch (this) {
            case PENDING:
                return Arrays.asList(ASSIGNED, CANCELLED);
            case ASSIGNED:
                return Arrays.asList(PICKED_UP, CANCELLED);
            case PICKED_UP:
                return Arrays.asList(IN_TRANSIT, FAILED, CANCELLED);
            case IN_TRANSIT:
                return Arrays.asList(DELIVERED, FAILED, CANCELLED);
            case FAILED:
                // Boleh retry
                return Arrays.asList(IN_TRANSIT, CANCELLED);
            case DELIVERED:
            case CANCELLED:
            default:
                return Collections.emptyList();
        }
    }

    public boolean canTransitionTo(DeliveryStatus target) {
        if (target == null) return false;
        return allowedTransitions().contains(target);
    }

    public boolean isTerminal() {
        return this == DELIVERED || this == CANCELLED;
    }
}
