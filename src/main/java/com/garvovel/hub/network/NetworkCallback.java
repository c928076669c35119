package com.garvovel.hub.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Helper abstract class utama untuk menangani hasil pemanggilan Retrofit API.
 * Otomatis mengekstrak data dari ApiResponse<T> dan membungkus error menjadi NetworkError bersih.
 *
 * @param <T> Tipe objek data murni yang dikembalikan (misal OrderDto).
 */
public abstract class NetworkCallback<T> implements Callback<ApiResponse<T>> {

    /**
     * data and message are both null when a 2xx reply has no body.
     */
    public abstract void onSuccess(T data, String message);
    public abstract void onError(NetworkError error);

    @Override
    public void onResponse(Call<ApiResponse<T>> call, Response<ApiResponse<T>> response) {
        if (response.isSuccessful()) {
            ApiResponse<T> apiRes = response.body();
            if (apiRes != null && apiRes.isSuccess()) {
                onSuccess(apiRes.getData(), apiRes.getMessage());
            } else if (apiRes != null) {
                // API returned 2xx but with success = false (e.g. 200 OK with success: false)
                NetworkError error = new NetworkError(
                        NetworkError.Type.UNKNOWN,
                        response.code(),
                        apiRes.getMessage() != null ? apiRes.getMessage() : "Permintaan tidak berhasil.",
                        apiRes
                );
                // The type is UNKNOWN even though the HTTP status is 2xx, because the failure is
                // reported inside the body.
                onError(error);
            } else {
                // Empty responses (like 204 No Content) are considered success but data is null
                onSuccess(null, null);
            }
        } else {
            // Non-2xx replies are parsed from errorBody, since body() is null for them.
            NetworkError error = NetworkError.fromResponse(response);
            onError(error);
        }
    }

    @Override
    public void onFailure(Call<ApiResponse<T>> call, Throwable t) {
        // Reached when no HTTP reply was received or conversion threw; no status code exists.
        NetworkError error = NetworkError.fromThrowable(t);
        onError(error);
    }
}
