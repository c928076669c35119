/*
 * Holds the two credentials for the login call; Gson serializes them as email and password, and
 * the class has no getters.
 */
package com.garvovel.hub.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of POST auth/login.
 */
public class LoginRequest implements Serializable {
    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
