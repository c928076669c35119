package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Delivery of one order to a tenant. Also kept in local lists saved with Gson.
 */
public class DeliveryDto implements Serializable {

    /**
     * Primitive, so ids compare by value with ==.
     */
    @SerializedName("id")
    private long id;

    @SerializedName("order_id")
    private long orderId;

    @SerializedName("delivery_number")
    private String deliveryNumber;

    /**
     * A DeliveryStatus value: PENDING, ASSIGNED, PICKED_UP, IN_TRANSIT, DELIVERED, FAILED,
     * CANCELLED.
     */
    @SerializedName("status")
    private String status;

    @SerializedName("notes")
    private String notes;

    @SerializedName("scheduled_at")
    private String scheduledAt;

    @SerializedName("delivered_at")
    private String deliveredAt;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("tenant_name")
    private String tenantName;

    @SerializedName("tenant_address")
    private String tenantAddress;

    @SerializedName("tenant_phone")
    private String tenantPhone;

    @SerializedName("item_summary")
    private String itemSummary;

    @SerializedName("delivery_user_id")
    private Long deliveryUserId;

    @SerializedName("driver")
    private User driver;

    @SerializedName("order")
    private OrderDto order;

    @SerializedName("pod_proofs")
    private List<PodProofDto> podProofs;

    public DeliveryDto() {}

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public long getOrderId() { return orderId; }
    public void setOrderId(long orderId) { this.orderId = orderId; }

    public OrderDto getOrder() { return order; }
    public void setOrder(OrderDto order) { this.order = order; }

    public String getDeliveryNumber() { return deliveryNumber; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    /**
     * The status as a DeliveryStatus, or null when the status is missing or unknown.
     */
    public DeliveryStatus getDeliveryStatus() {
        if (status == null) return null;
        for (DeliveryStatus s : DeliveryStatus.values()) {
            if (s.getValue().equalsIgnoreCase(status.trim())) {
                return s;
            }
        }
        return null;
    }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getScheduledAt() { return scheduledAt; }

    public String getDeliveredAt() { return deliveredAt; }
    public void setDeliveredAt(String deliveredAt) { this.deliveredAt = deliveredAt; }

    public String getCreatedAt() { return createdAt; }

    private TenantDto orderTenant() {
        return order != null ? order.getTenant() : null;
    }

    /**
     * tenant_name when sent, otherwise the name of the order's tenant.
     */
    public String getTenantName() {
        if (tenantName != null) return tenantName;
        TenantDto tenant = orderTenant();
        return tenant != null ? tenant.getName() : null;
    }

    public String getTenantAddress() {
        if (tenantAddress != null) return tenantAddress;
        TenantDto tenant = orderTenant();
        return tenant != null ? tenant.getAddress() : null;
    }

    public String getTenantPhone() {
        if (tenantPhone != null) return tenantPhone;
        TenantDto tenant = orderTenant();
        return tenant != null ? tenant.getPhone() : null;
    }

    /**
     * item_summary when sent, otherwise "2x Name, 1x Name" from the order's items, or "-".
     */
    public String getItemSummary() {
        if (itemSummary != null) return itemSummary;
        StringBuilder sb = new StringBuilder();
        if (order != null && order.getItems() != null) {
            for (OrderItemDto item : order.getItems()) {
                if (item == null) continue;
                if (sb.length() > 0) sb.append(", ");
                String name = item.getProductName();
                sb.append(item.getQuantity()).append("x ").append(name != null ? name : "Produk");
            }
        }
        return sb.length() > 0 ? sb.toString() : "-";
    }

    public User getDriver() { return driver; }

    /**
     * The assigned driver's id: delivery_user_id, else the nested driver's id; null when no driver
     * is assigned.
     */
    public Long getDeliveryUserId() {
        if (deliveryUserId != null) return deliveryUserId;
        return driver != null && driver.getId() > 0 ? driver.getId() : null;
    }

    /**
     * May be null. A list from Gson or from setPodProofs is returned as is, so callers can add to
     * it.
     */
    public List<PodProofDto> getPodProofs() { return podProofs; }
    public void setPodProofs(List<PodProofDto> podProofs) { this.podProofs = podProofs; }
}
