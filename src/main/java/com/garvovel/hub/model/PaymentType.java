/*
 * Lists the three payment terms an order can use, each with its server code, a display name and a
 * description; fromString turns server text into a constant.
 */
package com.garvovel.hub.model;

public enum PaymentType {
    COD("COD", "Cash on Delivery", "Bayar Saat Tiba"),
    CBD("CBD", "Cash Before Delivery", "Bayar di Muka"),
    TOP("TOP", "Term of Payment", "Termin Pembayaran");

    private final String serverValue;
    private final String displayName;
    private final String description;

    PaymentType(String serverValue, String displayName, String description) {
        this.serverValue = serverValue;
        this.displayName = displayName;
        this.description = description;
    }

    public String getServerValue() { return serverValue; }
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }

    /**
     * Trims and upper-cases before comparing, so " top " gives TOP; null, blank or unknown text
     * falls back to COD.
     */
    public static PaymentType fromString(String type) {
        if (type == null || type.trim().isEmpty()) return COD;
        String clean = type.trim().toUpperCase();
        for (PaymentType pt : values()) {
            if (pt.serverValue.equals(clean) || pt.name().equals(clean)) {
                return pt;
            }
        }
        return COD;
    }
}
