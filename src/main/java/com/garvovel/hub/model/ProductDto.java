/*
 * Holds one catalog product, filled by Gson from either source, with a short constructor for
 * building one in code. That constructor sets only id, code, name, price and unit, and leaves
 * category and the strata tiers null.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Catalog product, from GET products and from the master_products.json asset.
 */
public class ProductDto implements Serializable {

    @SerializedName("id")
    private long id;

    @SerializedName("code")
    private String code;

    @SerializedName("name")
    private String name;

    /**
     * The base unit price; quantity-based prices come from the strata tiers.
     */
    @SerializedName("price")
    private double price;

    @SerializedName("unit")
    private String unit;

    /**
     * "Saos", "Kecap", "Jerigen" or "Lainnya".
     */
    @SerializedName("category")
    private String category;

    /**
     * Gson leaves this null, not empty, when strata_tiers is absent, because the field has no
     * initial value.
     */
    @SerializedName("strata_tiers")
    private List<PriceStrataDto> strataTiers;

    public ProductDto() {}

    public ProductDto(long id, String code, String name, double price, String unit) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.price = price;
        this.unit = unit;
    }

    public long getId() { return id; }

    public String getCode() { return code; }

    public String getName() { return name; }

    public double getPrice() { return price; }

    public String getUnit() { return unit; }

    public String getCategory() { return category; }

    /**
     * May be null when the product has no tiers.
     */
    public List<PriceStrataDto> getStrataTiers() { return strataTiers; }
}
