/*
 * Holds one store record as parsed by Gson. Setters let code build or edit a tenant's id, code,
 * name, owner, phone, address and sales name. Barcode, coordinates, sales id and status have
 * getters only, so they keep whatever Gson read.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Store (tenant). Ids are boxed so that a placeholder tenant without an id or sales owner keeps
 * null instead of 0.
 */
public class TenantDto implements Serializable {

    /**
     * Stays null for a tenant built in code until setId is called.
     */
    @SerializedName("id")
    private Long id;

    @SerializedName("code")
    private String code;

    /**
     * Has no setter, so only parsed data fills it.
     */
    @SerializedName("barcode")
    private String barcode;

    @SerializedName("name")
    private String name;

    @SerializedName("owner_name")
    private String ownerName;

    @SerializedName("phone")
    private String phone;

    @SerializedName("address")
    private String address;

    /**
     * Boxed, so a store without a recorded position returns null from both getters; assigning that
     * null to a double throws NullPointerException.
     */
    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("longitude")
    private Double longitude;

    /**
     * Boxed, so a store with no sales owner keeps null, unlike the sales name, which has a setter.
     */
    @SerializedName("sales_id")
    private Long salesId;

    @SerializedName("sales_name")
    private String salesName;

    /**
     * "PENDING" until approved, then "active".
     */
    @SerializedName("status")
    private String status;

    public TenantDto() {}

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }

    public String getBarcode() { return barcode; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public Double getLatitude() { return latitude; }

    public Double getLongitude() { return longitude; }

    public Long getSalesId() { return salesId; }

    public String getSalesName() { return salesName; }
    public void setSalesName(String salesName) { this.salesName = salesName; }

    /**
     * The two known values differ in case ("PENDING" versus "active"), so comparisons must match
     * the case or ignore it.
     */
    public String getStatus() { return status; }
}
