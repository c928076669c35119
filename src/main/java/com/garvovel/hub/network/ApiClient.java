package com.garvovel.hub.network;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garvovel.hub.BuildConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Central Retrofit client manager.
 * Supports dynamic Token Provisioning and fail-safe timeout limits.
 */
public class ApiClient {
    private static final String TAG = "ApiClient";
    /**
     * Fields are volatile so the unlocked read in getInstance and the lazy getters see fully built
     * objects.
     */
    private static volatile Retrofit retrofit = null;
    private static volatile ApiService apiService = null;
    private static volatile okhttp3.OkHttpClient okHttpClient = null;
    private static volatile ApiClient instance;

    // Singleton; builds the client immediately
    private ApiClient() {
        buildRetrofit();
    }

    public static ApiClient getInstance() {
        // Double-checked locking: the fast path skips the lock once the instance exists.
        if (instance != null) {
            return instance;
        }
        synchronized (ApiClient.class) {
            if (instance == null) {
                instance = new ApiClient();
            }
            return instance;
        }
    }

    // Runtime providers for all Authorization headers and 401 callbacks
    private static TokenProvider currentTokenProvider;
    private static UnauthorizedHandler currentUnauthorizedHandler;

    /**
     * AuthInterceptor takes the provider when it is built, so a new provider takes effect only
     * after the client is rebuilt.
     */
    public static synchronized void setTokenProvider(TokenProvider tokenProvider) {
        currentTokenProvider = tokenProvider;
        resetClient(); // Rebuild so interceptor catches it
    }

    public static synchronized void setUnauthorizedHandler(UnauthorizedHandler unauthorizedHandler) {
        currentUnauthorizedHandler = unauthorizedHandler;
        resetClient(); // Rebuild so interceptor catches it
    }

    /**
     * If no instance exists yet, this only clears the fields. The first getInstance builds with
     * the current configuration.
     */
    public static synchronized void resetClient() {
        retrofit = null;
        apiService = null;
        okHttpClient = null;
        if (instance != null) {
            instance.buildRetrofit(); // Rebuild immediately with the current configuration
        }
    }

    private synchronized void buildRetrofit() {
        // Explicit fail-safe timeouts
        okhttp3.OkHttpClient.Builder httpClientBuilder = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        // Register custom authentication interceptor
        httpClientBuilder.addInterceptor(new AuthInterceptor(currentTokenProvider, currentUnauthorizedHandler));

        // Secure HTTP logging interceptor to view requests during development
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(
                message -> Log.d(TAG, message)
        );
        // Redact sensitive headers
        loggingInterceptor.redactHeader("Authorization");
        loggingInterceptor.redactHeader("Cookie");
        loggingInterceptor.redactHeader("Set-Cookie");

        if (BuildConfig.DEBUG) {
            // Debug builds log headers only. Release builds log nothing.
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS); // avoid bodies to prevent PII leakage
        } else {
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        }
        httpClientBuilder.addInterceptor(loggingInterceptor);

        okHttpClient = httpClientBuilder.build();

        // Configure JSON parser with general date parsing rules
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .serializeNulls()
                .create();

        // Read on every rebuild, so environment changes apply through resetClient.
        String baseUrl = ApiConfig.getBaseUrl();

        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        apiService = retrofit.create(ApiService.class);
    }

    /**
     * Access underlying configured Retrofit instance.
     * @return Retrofit
     */
    public Retrofit getRetrofit() {
        // Rebuilds if a reset left the fields empty.
        if (retrofit == null) {
            buildRetrofit();
        }
        return retrofit;
    }

    /**
     * Access the compiled API service interface.
     * @return ApiService
     */
    public ApiService getApiService() {
        if (apiService == null) {
            buildRetrofit();
        }
        return apiService;
    }

    /**
     * Get OkHttpClient for sharing configured instances.
     */
    public okhttp3.OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            buildRetrofit();
        }
        return okHttpClient;
    }
}
