/*
 * Holds a delivery proof submission sent to the server through Gson: the proof type, who received
 * the goods, a photo and signature as strings, the capture location and notes. It has no logic of
 * its own. Callers fill it through the seven-argument constructor or the setters, and nothing
 * checks that the fields agree with the chosen proof type.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StorePodRequest implements Serializable {
    @SerializedName("proof_type")
    private String proofType;

    @SerializedName("recipient_name")
    private String recipientName;

    /**
     * The photo travels inline as base64 text, so the JSON body grows with the image size.
     */
    @SerializedName("photo_base64")
    private String photoBase64;

    @SerializedName("signature_data")
    private String signatureData;

    /**
     * The coordinates are boxed so a missing location can be left null instead of being sent as
     * 0,0.
     */
    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("longitude")
    private Double longitude;

    @SerializedName("notes")
    private String notes;

    public StorePodRequest() {}

    /**
     * The adjacent String and Double parameters share types, so swapping two of them compiles
     * without error but stores values in the wrong fields.
     */
    public StorePodRequest(String proofType, String recipientName, String photoBase64,
                           String signatureData, Double latitude, Double longitude, String notes) {
        this.proofType = proofType;
        this.recipientName = recipientName;
        this.photoBase64 = photoBase64;
        this.signatureData = signatureData;
        this.latitude = latitude;
        this.longitude = longitude;
        this.notes = notes;
    }

    // Getters & Setters
    public String getProofType() { return proofType; }
    public void setProofType(String proofType) { this.proofType = proofType; }

    public String getRecipientName() { return recipientName; }
    public void setRecipientName(String recipientName) { this.recipientName = recipientName; }

    public String getPhotoBase64() { return photoBase64; }
    public void setPhotoBase64(String photoBase64) { this.photoBase64 = photoBase64; }

    public String getSignatureData() { return signatureData; }
    public void setSignatureData(String signatureData) { this.signatureData = signatureData; }

    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }

    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
