/*
 * Holds the tenant identity of one logged activity; Gson fills the three fields, and no other part
 * of the record is mapped here. tenantId is boxed, so it may be null.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Recorded sales visit or transaction; only the tenant fields are read.
 */
public class SalesActivityLogDto implements Serializable {
    @SerializedName("tenant_id")
    private Long tenantId;

    @SerializedName("tenant_code")
    private String tenantCode;

    @SerializedName("tenant_name")
    private String tenantName;

    public Long getTenantId() { return tenantId; }

    public String getTenantCode() { return tenantCode; }

    public String getTenantName() { return tenantName; }
}
