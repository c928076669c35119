/*
 * Builds one activity-log body in a single constructor call. Gson serializes each field under its
 * snake_case name, and the class has no getters or setters, so the values are fixed once built.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of POST sales-activity-logs; actionType is "CHECKIN" or "TRANSACTION".
 */
public class SalesActivityLogRequest implements Serializable {
    @SerializedName("action_type")
    private String actionType;

    /**
     * Boxed, so the id can be null while the code and name still identify the tenant.
     */
    @SerializedName("tenant_id")
    private Long tenantId;

    @SerializedName("tenant_code")
    private String tenantCode;

    @SerializedName("tenant_name")
    private String tenantName;

    /**
     * The location fields are boxed, so an activity without a fix holds null rather than 0.
     */
    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("longitude")
    private Double longitude;

    @SerializedName("accuracy")
    private Float accuracy;

    @SerializedName("notes")
    private String notes;

    public SalesActivityLogRequest(String actionType, Long tenantId, String tenantCode, String tenantName,
                                   Double latitude, Double longitude, Float accuracy, String notes) {
        this.actionType = actionType;
        this.tenantId = tenantId;
        this.tenantCode = tenantCode;
        this.tenantName = tenantName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.notes = notes;
    }
}
