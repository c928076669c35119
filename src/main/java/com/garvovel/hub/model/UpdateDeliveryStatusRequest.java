package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of POST deliveries/{id}/status; status is a DeliveryStatus value such as "PICKED_UP".
 */
public class UpdateDeliveryStatusRequest implements Serializable {
    @SerializedName("status")
    private String status;

    @SerializedName("notes")
    private String notes;

    public UpdateDeliveryStatusRequest(String status, String notes) {
        this.status = status;
        this.notes = notes;
    }
}
