package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Raw body of POST auth/login (not wrapped in ApiResponse): {"token": "...", "user": {...}}.
 */
public class AuthResponse implements Serializable {
    @SerializedName("token")
    private String token;

    @SerializedName("user")
    private User user;

    public String getToken() { return token; }

    public User getUser() { return user; }
}
