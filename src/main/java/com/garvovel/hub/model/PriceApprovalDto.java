/*
 * Holds one price-approval record as Gson reads it from the server: who asked, for which tenant
 * and product, at what normal and strata price, and the admin's decision. Every String getter
 * replaces null with a display default. The isPending, isApproved and isRejected checks read
 * status through getStatus, so a record with no status counts as pending.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PriceApprovalDto implements Serializable {

    @SerializedName("id")
    private long id;

    @SerializedName("approval_code")
    private String approvalCode;

    /**
     * tenantId and salesId are boxed so an absent value stays null, while the primitive quantity
     * and price fields read as 0 when the JSON omits them.
     */
    @SerializedName("tenant_id")
    private Long tenantId;

    @SerializedName("tenant_name")
    private String tenantName;

    @SerializedName("sales_id")
    private Long salesId;

    @SerializedName("sales_name")
    private String salesName;

    @SerializedName("product_name")
    private String productName;

    @SerializedName("strata_tier")
    private String strataTier;

    @SerializedName("order_qty")
    private int orderQty;

    @SerializedName("price_normal")
    private long priceNormal;

    @SerializedName("price_strata")
    private long priceStrata;

    /**
     * Taken as sent by the server; nothing here recomputes it from quantity and prices.
     */
    @SerializedName("total_estimated")
    private long totalEstimated;

    @SerializedName("notes")
    private String notes;

    @SerializedName("status")
    private String status; // PENDING, APPROVED, REJECTED

    @SerializedName("admin_notes")
    private String adminNotes;

    @SerializedName("created_at")
    private String createdAt;

    public PriceApprovalDto() {}

    // ─── Getters / Setters ─────────────────────────────────

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    /**
     * Falls back to a code built from the numeric id when none was sent, e.g. id 42 gives
     * "APR-42"; an id never set gives "APR-0".
     */
    public String getApprovalCode() {
        return approvalCode != null ? approvalCode : "APR-" + id;
    }
    public void setApprovalCode(String approvalCode) { this.approvalCode = approvalCode; }

    public Long getTenantId() { return tenantId; }
    public void setTenantId(Long tenantId) { this.tenantId = tenantId; }

    public String getTenantName() { return tenantName != null ? tenantName : "-"; }
    public void setTenantName(String tenantName) { this.tenantName = tenantName; }

    public Long getSalesId() { return salesId; }
    public void setSalesId(Long salesId) { this.salesId = salesId; }

    /**
     * An absent sales name shows as the fixed label "Sales SBP", unlike the "-" used by the other
     * name fields.
     */
    public String getSalesName() { return salesName != null ? salesName : "Sales SBP"; }
    public void setSalesName(String salesName) { this.salesName = salesName; }

    public String getProductName() { return productName != null ? productName : "-"; }
    public void setProductName(String productName) { this.productName = productName; }

    public String getStrataTier() { return strataTier != null ? strataTier : "-"; }
    public void setStrataTier(String strataTier) { this.strataTier = strataTier; }

    public int getOrderQty() { return orderQty; }
    public void setOrderQty(int orderQty) { this.orderQty = orderQty; }

    public long getPriceNormal() { return priceNormal; }
    public void setPriceNormal(long priceNormal) { this.priceNormal = priceNormal; }

    public long getPriceStrata() { return priceStrata; }
    public void setPriceStrata(long priceStrata) { this.priceStrata = priceStrata; }

    public long getTotalEstimated() { return totalEstimated; }
    public void setTotalEstimated(long totalEstimated) { this.totalEstimated = totalEstimated; }

    public String getNotes() { return notes != null ? notes : ""; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getStatus() { return status != null ? status : "PENDING"; }
    public void setStatus(String status) { this.status = status; }

    public String getAdminNotes() { return adminNotes != null ? adminNotes : ""; }
    public void setAdminNotes(String adminNotes) { this.adminNotes = adminNotes; }

    public String getCreatedAt() { return createdAt != null ? createdAt : ""; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }

    /**
     * The comparison ignores case, so "pending" and "Pending" both count; any other text makes all
     * three checks false.
     */
    public boolean isPending() {
        return "PENDING".equalsIgnoreCase(getStatus());
    }

    public boolean isApproved() {
        return "APPROVED".equalsIgnoreCase(getStatus());
    }

    public boolean isRejected() {
        return "REJECTED".equalsIgnoreCase(getStatus());
    }
}
