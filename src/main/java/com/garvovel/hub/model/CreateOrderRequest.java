/*
 * Carries the body of an order-creation call. Gson maps each field to the snake_case key in its
 * SerializedName, so tenant, payment type, notes, item lines and a direct-transaction flag travel
 * as one JSON object. Callers either fill it through one of the three constructors or start empty
 * and use the setters, and nothing here checks the values.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreateOrderRequest {
    @SerializedName("tenant_id")
    private long tenantId;

    /**
     * Stays null unless the five- or six-argument constructor or the setter supplies it.
     */
    @SerializedName("tenant_code")
    private String tenantCode;

    @SerializedName("payment_type")
    private String paymentType;

    @SerializedName("notes")
    private String notes;

    @SerializedName("items")
    private List<CreateOrderItemRequest> items;

    /**
     * Primitive, so it stays false unless the six-argument constructor or the setter sets it, and
     * Gson writes it under is_direct_transaction.
     */
    @SerializedName("is_direct_transaction")
    private boolean isDirectTransaction;

    public CreateOrderRequest() {}

    public CreateOrderRequest(long tenantId, String paymentType, String notes,
                             List<CreateOrderItemRequest> items) {
        this.tenantId = tenantId;
        this.paymentType = paymentType;
        this.notes = notes;
        // The list is stored by reference, so later changes the caller makes to that same list
        // show up in this request.
        this.items = items;
    }

    public CreateOrderRequest(long tenantId, String tenantCode, String paymentType, String notes,
                             List<CreateOrderItemRequest> items) {
        this.tenantId = tenantId;
        this.tenantCode = tenantCode;
        this.paymentType = paymentType;
        this.notes = notes;
        this.items = items;
    }

    public CreateOrderRequest(long tenantId, String tenantCode, String paymentType, String notes,
                             List<CreateOrderItemRequest> items, boolean isDirectTransaction) {
        this.tenantId = tenantId;
        this.tenantCode = tenantCode;
        this.paymentType = paymentType;
        this.notes = notes;
        this.items = items;
        this.isDirectTransaction = isDirectTransaction;
    }

    public long getTenantId() { return tenantId; }
    public void setTenantId(long tenantId) { this.tenantId = tenantId; }

    public String getTenantCode() { return tenantCode; }
    public void setTenantCode(String tenantCode) { this.tenantCode = tenantCode; }

    public String getPaymentType() { return paymentType; }
    public void setPaymentType(String paymentType) { this.paymentType = paymentType; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public List<CreateOrderItemRequest> getItems() { return items; }
    public void setItems(List<CreateOrderItemRequest> items) { this.items = items; }

    public boolean isDirectTransaction() { return isDirectTransaction; }
    /**
     * Named without the is prefix so the pair follows the bean convention for a boolean property.
     */
    public void setDirectTransaction(boolean directTransaction) { isDirectTransaction = directTransaction; }
}
