/*
 * Holds one payment as parsed by Gson and reads its raw strings through the PaymentType and
 * PaymentStatus helpers. There are no setters, and the type and paid state are worked out again on
 * each call rather than stored, so they always follow the parsed fields. Amounts are shown through
 * OrderDto.formatRupiah, rounded to whole rupiah.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Payment recorded for an order.
 */
public class PaymentDto implements Serializable {

    @SerializedName("id")
    private long id;

    @SerializedName("order_id")
    private long orderId;

    @SerializedName("order_number")
    private String orderNumber;

    /**
     * Raw text from the server; getPaymentTypeEnum turns it into a PaymentType on each call.
     */
    @SerializedName("payment_type")
    private String paymentType;

    @SerializedName("amount")
    private double amount;

    /**
     * A PaymentStatus value: PENDING, PAID, PARTIAL, FAILED, CANCELLED.
     */
    @SerializedName("status")
    private String status;

    @SerializedName("reference")
    private String reference;

    @SerializedName("notes")
    private String notes;

    @SerializedName("paid_at")
    private String paidAt;

    @SerializedName("created_at")
    private String createdAt;

    public long getOrderId() { return orderId; }

    public String getOrderNumber() { return orderNumber; }

    public double getAmount() { return amount; }

    public String getFormattedAmount() { return OrderDto.formatRupiah(amount); }

    /**
     * Never null: a missing or unknown type reads as COD.
     */
    public PaymentType getPaymentTypeEnum() { return PaymentType.fromString(paymentType); }

    public String getStatus() { return status; }

    /**
     * Only a status that PaymentStatus.fromString maps to PAID counts; any other parsed status
     * reads as unpaid.
     */
    public boolean isPaid() { return PaymentStatus.fromString(status) == PaymentStatus.PAID; }

    public String getReference() { return reference; }

    public String getNotes() { return notes; }

    public String getPaidAt() { return paidAt; }

    public String getCreatedAt() { return createdAt; }
}
