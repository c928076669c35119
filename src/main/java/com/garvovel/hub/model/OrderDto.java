/*
 * Holds one order as parsed by Gson and supplies display values derived from it. formatRupiah
 * turns amounts into rupiah text and is also called by the item and payment classes.
 * getTotalQuantity sums the item lines, and getPaymentMethod reads the same field as
 * getPaymentType. The nested tenant, sales user, items and delivery are plain references, and the
 * setters let callers build or patch an order locally.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Sales order as returned by the server, with its tenant, sales user, items and delivery.
 */
public class OrderDto implements Serializable {

    @SerializedName("id")
    private long id;

    @SerializedName("order_number")
    private String orderNumber;

    /**
     * Boxed, so a missing tenant_id stays null rather than becoming 0.
     */
    @SerializedName("tenant_id")
    private Long tenantId;

    @SerializedName("tenant")
    private TenantDto tenant;

    @SerializedName("sales_id")
    private Long salesId;

    @SerializedName("sales")
    private User sales;

    /**
     * PENDING, SUBMITTED, CONFIRMED, APPROVED, PROCESSING, DELIVERING, SHIPPED, COMPLETED,
     * DELIVERED, CANCELLED, REJECTED, SELESAI_CANVASING.
     */
    @SerializedName("status")
    private String status;

    @SerializedName("total")
    private double total;

    /**
     * COD, CBD or TOP; read by both getPaymentType and getPaymentMethod.
     */
    @SerializedName("payment_type")
    private String paymentType;

    @SerializedName("notes")
    private String notes;

    @SerializedName("ordered_at")
    private String orderedAt;

    /**
     * Primitive, so a body without is_paid reads as unpaid.
     */
    @SerializedName("is_paid")
    private boolean paid;

    @SerializedName("items")
    private List<OrderItemDto> items;

    /**
     * DeliveryDto also has an order field, so an order and its delivery can be nested in either
     * direction.
     */
    @SerializedName("delivery")
    private DeliveryDto delivery;

    public OrderDto() {}

    /**
     * "Rp " plus the amount rounded to whole rupiah with '.' grouping, e.g. 75000 gives
     * "Rp 75.000".
     */
    public static String formatRupiah(double amount) {
        // The separators are set explicitly instead of taken from the locale data, so 1249999.5
        // always rounds to 1250000 and prints "Rp 1.250.000".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("id", "ID"));
        symbols.setGroupingSeparator('.');
        // Never printed, because the "#,###" pattern has no fraction digits.
        symbols.setDecimalSeparator(',');
        return "Rp " + new DecimalFormat("#,###", symbols).format(Math.round(amount));
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getOrderNumber() { return orderNumber; }
    public void setOrderNumber(String orderNumber) { this.orderNumber = orderNumber; }

    public Long getTenantId() { return tenantId; }

    public TenantDto getTenant() { return tenant; }
    public void setTenant(TenantDto tenant) { this.tenant = tenant; }

    public Long getSalesId() { return salesId; }

    public User getSales() { return sales; }

    public String getStatus() { return status; }

    public double getTotal() { return total; }
    public void setTotal(double total) { this.total = total; }

    /**
     * Uses the same rounding as formatRupiah, e.g. a total of 75000.4 shows "Rp 75.000".
     */
    public String getFormattedTotalAmount() { return formatRupiah(total); }

    public String getPaymentType() { return paymentType; }
    public void setPaymentType(String paymentType) { this.paymentType = paymentType; }

    /**
     * The same value as getPaymentType; the server sends only payment_type.
     */
    public String getPaymentMethod() { return paymentType; }

    public String getNotes() { return notes; }

    public String getOrderedAt() { return orderedAt; }

    public boolean isPaid() { return paid; }
    public void setPaid(boolean paid) { this.paid = paid; }

    /**
     * Returns the list itself, not a copy, so changes a caller makes to it show up in
     * getTotalQuantity.
     */
    public List<OrderItemDto> getItems() { return items; }
    public void setItems(List<OrderItemDto> items) { this.items = items; }

    /**
     * Sum of the item quantities; 0 without items.
     */
    public int getTotalQuantity() {
        int sum = 0;
        if (items != null) {
            for (OrderItemDto item : items) {
                // Null lines are skipped, so lines with quantities 2, null and 3 sum to 5.
                if (item != null) sum += item.getQuantity();
            }
        }
        return sum;
    }

    public DeliveryDto getDelivery() { return delivery; }
}
