/*
 * Builds the payload for recording a payment: type, amount, status, reference and notes,
 * serialized by Gson. The static factories fill in a default type and always set the status to
 * PAID. isValidAmount lets callers check the amount before sending.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StorePaymentRequest implements Serializable {
    @SerializedName("payment_type")
    private String paymentType;

    /**
     * Boxed so it can be null, which isValidAmount treats as invalid.
     */
    @SerializedName("amount")
    private Double amount;

    @SerializedName("status")
    private String status;

    @SerializedName("reference")
    private String reference;

    @SerializedName("notes")
    private String notes;

    public StorePaymentRequest() {}

    public StorePaymentRequest(String paymentType, Double amount, String status,
                               String reference, String notes) {
        this.paymentType = paymentType;
        this.amount = amount;
        this.status = status;
        this.reference = reference;
        this.notes = notes;
    }

    /**
     * A null or blank type falls back to COD; any other text is kept as given, without checking it
     * against PaymentType. The status is the PAID server value.
     */
    public static StorePaymentRequest createCashPayment(String paymentType, double amount, String reference, String notes) {
        String type = paymentType != null && !paymentType.trim().isEmpty()
                ? paymentType
                : PaymentType.COD.getServerValue();
        return new StorePaymentRequest(
                type,
                amount,
                PaymentStatus.PAID.getServerValue(),
                reference,
                notes
        );
    }

    /**
     * Shorthand that always records the payment as COD.
     */
    public static StorePaymentRequest createCashPayment(double amount, String reference, String notes) {
        return createCashPayment(PaymentType.COD.getServerValue(), amount, reference, notes);
    }

    /**
     * Built the same way as createCashPayment: a blank type defaults to COD and the status is
     * PAID.
     */
    public static StorePaymentRequest createTransferPayment(String paymentType, double amount, String reference, String notes) {
        String type = paymentType != null && !paymentType.trim().isEmpty()
                ? paymentType
                : PaymentType.COD.getServerValue();
        return new StorePaymentRequest(
                type,
                amount,
                PaymentStatus.PAID.getServerValue(),
                reference,
                notes
        );
    }

    public static StorePaymentRequest createTransferPayment(double amount, String reference, String notes) {
        return createTransferPayment(PaymentType.COD.getServerValue(), amount, reference, notes);
    }

    public String getPaymentType() { return paymentType; }
    public void setPaymentType(String paymentType) { this.paymentType = paymentType; }

    public Double getAmount() { return amount; }
    public void setAmount(Double amount) { this.amount = amount; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getReference() { return reference; }
    public void setReference(String reference) { this.reference = reference; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    /**
     * Accepts only finite amounts above zero, e.g. 1500.0 passes while 0.0, -5.0, NaN or a null
     * amount fail.
     */
    public boolean isValidAmount() {
        return amount != null
                && !Double.isNaN(amount)
                && !Double.isInfinite(amount)
                && amount > 0;
    }
}
