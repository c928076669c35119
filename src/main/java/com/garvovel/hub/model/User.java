package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Logged-in user or a user nested in other records. Also cached in preferences as Gson JSON, so
 * the names below are the JSON of both the server and the cache.
 */
public class User implements Serializable {

    /**
     * Primitive, so ids compare by value with ==.
     */
    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    /**
     * One of "delivery", "sales", "canvasing", "admin", "administrator" (case ignored).
     */
    @SerializedName("role")
    private String role;

    @SerializedName("is_active")
    private boolean isActive;

    @SerializedName("phone")
    private String phone;

    @SerializedName("vehicle_plate")
    private String vehiclePlate;

    @SerializedName("area")
    private String area;

    @SerializedName("branch")
    private String branch;

    @SerializedName("avatar")
    private String avatar;

    public long getId() { return id; }

    public String getName() { return name; }

    public String getRole() { return role; }

    public boolean isActive() { return isActive; }

    public String getPhone() { return phone; }

    public String getVehiclePlate() { return vehiclePlate; }

    public String getArea() { return area; }

    public String getBranch() { return branch; }

    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }

    private boolean hasRole(String value) {
        return role != null && value.equalsIgnoreCase(role.trim());
    }

    /**
     * True for "admin" and for "administrator".
     */
    public boolean isAdmin() { return hasRole("admin") || hasRole("administrator"); }

    public boolean isAdministrator() { return hasRole("administrator"); }

    public boolean isSales() { return hasRole("sales"); }

    public boolean isCanvasing() { return hasRole("canvasing"); }

    public boolean isDelivery() { return hasRole("delivery"); }

    /**
     * True for the five known roles. Admins count as valid so that the login screen can turn them
     * away with its own message.
     */
    public boolean hasValidRole() {
        return isAdmin() || isSales() || isCanvasing() || isDelivery();
    }
}
