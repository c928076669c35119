package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Body of POST gps/logs. Accuracy, speed and heading are boxed so a fix without them sends null.
 */
public class GpsLogRequest implements Serializable {

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("accuracy")
    private Float accuracy;

    @SerializedName("speed")
    private Float speed;

    @SerializedName("heading")
    private Float heading;

    /**
     * ISO 8601 in UTC, e.g. "2024-01-31T07:05:00Z".
     */
    @SerializedName("recorded_at")
    private String recordedAt;

    public GpsLogRequest(double latitude, double longitude, Float accuracy, Float speed, Float heading,
                         String recordedAt) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.heading = heading;
        this.recordedAt = recordedAt;
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd'T'HH:mm:ssXXX" in UTC, which prints the zone as
     * "Z".
     */
    public static String formatTimestampIso8601(long epochMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(epochMillis));
    }

    /**
     * True when both values are numbers within -90..90 and -180..180.
     */
    public boolean isValidCoordinates() {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && latitude >= -90 && latitude <= 90
                && longitude >= -180 && longitude <= 180;
    }

    public String getRecordedAt() { return recordedAt; }
}
