/*
 * Carries one product and its quantity into the order-creation body. It has no getters, so the
 * constructor fixes both values, and Gson writes them under their snake_case names.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One line of CreateOrderRequest.items.
 */
public class CreateOrderItemRequest implements Serializable {
    @SerializedName("product_id")
    private long productId;

    @SerializedName("quantity")
    private int quantity;

    public CreateOrderItemRequest(long productId, int quantity) {
        this.productId = productId;
        this.quantity = quantity;
    }
}
