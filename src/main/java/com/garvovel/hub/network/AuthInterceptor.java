package com.garvovel.hub.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds "Authorization: Bearer &lt;token&gt;" when the provider has a token, and calls the
 * unauthorized handler when the server answers 401. Either argument may be null.
 */
public class AuthInterceptor implements Interceptor {

    private final TokenProvider tokenProvider;
    private final UnauthorizedHandler unauthorizedHandler;

    public AuthInterceptor(TokenProvider tokenProvider, UnauthorizedHandler unauthorizedHandler) {
        this.tokenProvider = tokenProvider;
        this.unauthorizedHandler = unauthorizedHandler;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        String token = tokenProvider != null ? tokenProvider.getToken() : null;
        if (token != null && !token.trim().isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }
        Response response = chain.proceed(builder.build());
        if (response.code() == 401 && unauthorizedHandler != null) {
            unauthorizedHandler.onUnauthorized();
        }
        return response;
    }
}
