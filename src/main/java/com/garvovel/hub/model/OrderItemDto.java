/*
 * Holds one order line, either parsed by Gson or built with the full constructor for local lists.
 * The product name comes from product_name or, when that is missing, from the nested product. The
 * subtotal is formatted through OrderDto.formatRupiah. The price fields are stored as given, and
 * nothing here recomputes the subtotal from quantity, unit price and discount.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One line of an order. Also kept in local purchase-order lists saved with Gson.
 */
public class OrderItemDto implements Serializable {

    @SerializedName("id")
    private long id;

    @SerializedName("order_id")
    private long orderId;

    @SerializedName("product_id")
    private long productId;

    @SerializedName("product")
    private ProductDto product;

    @SerializedName("product_name")
    private String productName;

    @SerializedName("quantity")
    private int quantity;

    @SerializedName("unit_price")
    private double unitPrice;

    @SerializedName("discount")
    private double discount;

    @SerializedName("subtotal")
    private double subtotal;

    public OrderItemDto() {}

    /**
     * Leaves productName null, so getProductName falls back to the product's name; pass a product
     * if the line should have a name.
     */
    public OrderItemDto(long id, long orderId, long productId, ProductDto product, int quantity,
                        double unitPrice, double discount, double subtotal) {
        this.id = id;
        this.orderId = orderId;
        this.productId = productId;
        this.product = product;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.discount = discount;
        this.subtotal = subtotal;
    }

    public ProductDto getProduct() { return product; }

    /**
     * Falls back to the product's name when the line carries none.
     */
    public String getProductName() {
        // When neither source gives a name this returns null, and DeliveryDto.getItemSummary then
        // prints its own placeholder.
        if (productName != null) return productName;
        return product != null ? product.getName() : null;
    }

    public int getQuantity() { return quantity; }

    public double getUnitPrice() { return unitPrice; }

    public double getSubtotal() { return subtotal; }

    /**
     * e.g. a subtotal of 37500 gives "Rp 37.500".
     */
    public String getFormattedSubtotal() { return OrderDto.formatRupiah(subtotal); }
}
