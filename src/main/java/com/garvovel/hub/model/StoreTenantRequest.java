/*
 * Carries the editable fields of a tenant, both for creating a tenant and for updating one. The
 * constructor sets every field except status. Status is filled only when setStatus is called
 * afterwards.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of POST tenants and PUT tenants/{id}.
 */
public class StoreTenantRequest implements Serializable {
    @SerializedName("name")
    private String name;

    @SerializedName("code")
    private String code;

    @SerializedName("owner_name")
    private String ownerName;

    @SerializedName("phone")
    private String phone;

    @SerializedName("address")
    private String address;

    /**
     * Boxed, so a store saved without a map position keeps null coordinates.
     */
    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("longitude")
    private Double longitude;

    /**
     * Boxed, so a tenant can be sent without an owning sales user.
     */
    @SerializedName("sales_id")
    private Long salesId;

    @SerializedName("sales_name")
    private String salesName;

    @SerializedName("status")
    private String status;

    public StoreTenantRequest(String name, String code, String ownerName, String phone, String address,
                              Double latitude, Double longitude, Long salesId, String salesName) {
        this.name = name;
        this.code = code;
        this.ownerName = ownerName;
        this.phone = phone;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.salesId = salesId;
        this.salesName = salesName;
    }

    /**
     * Without this call status stays null.
     */
    public void setStatus(String status) { this.status = status; }
}
