package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Raw body of GET auth/me (not wrapped in ApiResponse): {"user": {...}}.
 */
public class UserResponse implements Serializable {
    @SerializedName("user")
    private User user;

    public User getUser() { return user; }
}
