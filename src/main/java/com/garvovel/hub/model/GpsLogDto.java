/*
 * Read-only view of one stored GPS point as the server returns it; Gson fills the fields and the
 * getters return them unchanged.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Stored GPS point, with the user who sent it.
 */
public class GpsLogDto implements Serializable {

    @SerializedName("id")
    private long id;

    @SerializedName("user")
    private User user;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    /**
     * Boxed, so a point sent without speed reads as null rather than 0.
     */
    @SerializedName("speed")
    private Float speed;

    @SerializedName("recorded_at")
    private String recordedAt;

    /**
     * Boxed, so a missing is_online stays null, which is not the same as false.
     */
    @SerializedName("is_online")
    private Boolean isOnline;

    /**
     * "ONLINE" or "OFFLINE".
     */
    @SerializedName("status")
    private String status;

    public long getId() { return id; }

    public User getUser() { return user; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public Float getSpeed() { return speed; }

    public String getRecordedAt() { return recordedAt; }

    public Boolean getIsOnline() { return isOnline; }

    public String getStatus() { return status; }
}
