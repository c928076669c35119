package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Quantity price tier of a product. Bounds are inclusive; a null maxQty leaves the top open.
 */
public class PriceStrataDto implements Serializable {

    @SerializedName("product_name")
    private String productName;

    /**
     * "Subdist" tiers are skipped by the sales price lookup.
     */
    @SerializedName("category")
    private String category;

    @SerializedName("tier_label")
    private String tierLabel;

    @SerializedName("min_qty")
    private int minQty;

    @SerializedName("max_qty")
    private Integer maxQty;

    @SerializedName("price_normal")
    private long priceNormal;

    @SerializedName("price_strata")
    private long priceStrata;

    /**
     * Never null: a missing name reads as "", since callers compare it without a null check.
     */
    public String getProductName() { return productName != null ? productName : ""; }

    public String getCategory() { return category; }

    /**
     * Never null: a missing label reads as "", since callers lower-case it without a null check.
     */
    public String getTierLabel() { return tierLabel != null ? tierLabel : ""; }

    public int getMinQty() { return minQty; }

    public Integer getMaxQty() { return maxQty; }

    public long getPriceNormal() { return priceNormal; }

    public long getPriceStrata() { return priceStrata; }
}
