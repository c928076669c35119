/*
 * Carries one proof of delivery between the server, local lists and the screens. The setters let a
 * proof be built locally from the recipient, signature, position and time. Photo and signature
 * travel as text: the photo as Base64 or a file reference, and signature_data as the Base64 PNG
 * that SignaturePadView produces.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Stored proof of delivery. A photo comes as photo_base64, file_url or file_path (a relative
 * path served under the host's /storage/).
 */
public class PodProofDto implements Serializable {

    /**
     * The id and deliveryId fields are primitive, so absent values read as 0.
     */
    @SerializedName("id")
    private long id;

    @SerializedName("delivery_id")
    private long deliveryId;

    @SerializedName("recipient_name")
    private String recipientName;

    @SerializedName("photo_base64")
    private String photoBase64;

    @SerializedName("file_url")
    private String fileUrl;

    @SerializedName("file_path")
    private String filePath;

    @SerializedName("signature_data")
    private String signatureData;

    /**
     * Latitude and longitude are boxed, so a missing position stays null instead of reading as
     * 0.0, which is itself a valid coordinate.
     */
    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("longitude")
    private Double longitude;

    @SerializedName("created_at")
    private String createdAt;

    public PodProofDto() {}

    /**
     * The delivery id can be set but has no getter here.
     */
    public void setDeliveryId(long deliveryId) { this.deliveryId = deliveryId; }

    public String getRecipientName() { return recipientName; }
    public void setRecipientName(String recipientName) { this.recipientName = recipientName; }

    public String getPhotoBase64() { return photoBase64; }

    public String getFileUrl() { return fileUrl; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    public String getSignatureData() { return signatureData; }
    public void setSignatureData(String signatureData) { this.signatureData = signatureData; }

    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }

    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }

    public String getCreatedAt() { return createdAt; }
    /**
     * Stored as the given text; no format is checked here.
     */
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
}
