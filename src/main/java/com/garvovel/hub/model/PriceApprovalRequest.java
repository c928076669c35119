/*
 * Carries a new price-approval submission to the server, with Gson writing each field under its
 * snake_case key. It holds the request-side subset of PriceApprovalDto: no id, code, status,
 * total, admin notes or timestamp. Unlike that record, its getters return stored values unchanged,
 * so nulls pass through as they are.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PriceApprovalRequest implements Serializable {

    /**
     * The boxed ids may be left null, and Gson by default leaves null fields out of the JSON it
     * writes.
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

    /**
     * orderQty and both prices are primitives, so an unset value is sent as 0 rather than left
     * out.
     */
    @SerializedName("order_qty")
    private int orderQty;

    @SerializedName("price_normal")
    private long priceNormal;

    @SerializedName("price_strata")
    private long priceStrata;

    @SerializedName("notes")
    private String notes;

    public PriceApprovalRequest() {}

    /**
     * priceNormal comes before priceStrata. The two share the long type, as do the two Long ids,
     * so swapping either pair compiles but sends the wrong values.
     */
    public PriceApprovalRequest(Long tenantId, String tenantName, Long salesId, String salesName,
                                String productName, String strataTier, int orderQty,
                                long priceNormal, long priceStrata, String notes) {
        this.tenantId = tenantId;
        this.tenantName = tenantName;
        this.salesId = salesId;
        this.salesName = salesName;
        this.productName = productName;
        this.strataTier = strataTier;
        this.orderQty = orderQty;
        this.priceNormal = priceNormal;
        this.priceStrata = priceStrata;
        this.notes = notes;
    }

    public Long getTenantId() { return tenantId; }
    public void setTenantId(Long tenantId) { this.tenantId = tenantId; }

    public String getTenantName() { return tenantName; }
    public void setTenantName(String tenantName) { this.tenantName = tenantName; }

    public Long getSalesId() { return salesId; }
    public void setSalesId(Long salesId) { this.salesId = salesId; }

    public String getSalesName() { return salesName; }
    public void setSalesName(String salesName) { this.salesName = salesName; }

    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }

    public String getStrataTier() { return strataTier; }
    public void setStrataTier(String strataTier) { this.strataTier = strataTier; }

    public int getOrderQty() { return orderQty; }
    public void setOrderQty(int orderQty) { this.orderQty = orderQty; }

    public long getPriceNormal() { return priceNormal; }
    public void setPriceNormal(long priceNormal) { this.priceNormal = priceNormal; }

    public long getPriceStrata() { return priceStrata; }
    public void setPriceStrata(long priceStrata) { this.priceStrata = priceStrata; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
