/*
 * Models payment states, each with its server string, a display label and its legal next states.
 * fromString reads server text into a constant and allowedTransitions gives the moves from each
 * state. isTerminal agrees with allowedTransitions: PAID and CANCELLED are exactly the states with
 * no successors.
 */
package com.garvovel.hub.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum PaymentStatus {
    PENDING("PENDING", "Menunggu Pembayaran"),
    PAID("PAID", "Lunas"),
    PARTIAL("PARTIAL", "Sebagian"),
    FAILED("FAILED", "Gagal"),
    CANCELLED("CANCELLED", "Dibatalkan");

    private final String serverValue;
    private final String displayName;

    PaymentStatus(String serverValue, String displayName) {
        this.serverValue = serverValue;
        this.displayName = displayName;
    }

    public String getServerValue() { return serverValue; }
    public String getDisplayName() { return displayName; }

    /**
     * Get allowed state transitions.
     */
    public List<PaymentStatus> allowedTransitions() {
        // PARTIAL cannot return to PENDING, and a FAILED payment can be retried as PENDING or
        // settled directly as PAID.
        switch (this) {
            case PENDING:
                return Arrays.asList(PAID, PARTIAL, FAILED, CANCELLED);
            case PARTIAL:
                return Arrays.asList(PAID, FAILED, CANCELLED);
            case PAID:
                return Collections.emptyList();
            case FAILED:
                return Arrays.asList(PENDING, PAID);
            case CANCELLED:
                return Collections.emptyList();
            default:
                return Collections.emptyList();
        }
    }

    public boolean isTerminal() {
        // Only PAID and CANCELLED are terminal
        // FAILED allows retry (to PENDING or PAID)
        return this == PAID || this == CANCELLED;
    }

    /**
     * Parse from string (server value or enum name)
     */
    public static PaymentStatus fromString(String status) {
        // Null, blank or unknown input gives PENDING. The input is trimmed and upper-cased first,
        // so "paid" matches PAID by either its server value or its enum name.
        if (status == null || status.trim().isEmpty()) return PENDING;
        String clean = status.trim().toUpperCase();
        for (PaymentStatus ps : values()) {
            if (ps.serverValue.equals(clean) || ps.name().equals(clean)) {
                return ps;
            }
        }
        return PENDING;
    }
}
