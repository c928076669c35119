/*
 * Turns every failed call into one value carrying a category, a status code and a displayable
 * message. fromResponse classifies an HTTP status and, when the error body parses as ApiResponse,
 * prefers the server's own text. fromThrowable classifies transport exceptions and uses negative
 * codes so they never collide with HTTP statuses. NetworkCallback calls fromResponse only for
 * non-2xx replies and builds its own UNKNOWN error when a 2xx body reports success as false.
 */
package com.garvovel.hub.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Representasi error jaringan standar yang telah dibersihkan dan diformat untuk Android.
 */
public class NetworkError {

    /**
     * The status-based constants come from fromResponse, and NETWORK_FAILURE and PARSE_ERROR only
     * from fromThrowable; SUCCESS appears only if fromResponse is handed a 2xx response.
     */
    public enum Type {
        SUCCESS,               // 200 - 299
        BAD_REQUEST,           // 400
        UNAUTHENTICATED,       // 401
        FORBIDDEN,             // 403
        NOT_FOUND,             // 404
        CONFLICT,              // 409
        VALIDATION_ERROR,      // 422
        RATE_LIMITED,          // 429
        SERVER_ERROR,          // 500 - 599
        NETWORK_FAILURE,       // Timeout, Connection Error, No Internet
        PARSE_ERROR,           // Malformed Server Payload / Throwable
        UNKNOWN                // Other errors
    }

    private final Type type;
    private final int statusCode;
    private final String message;
    /**
     * Holds the parsed error envelope when one could be read, otherwise null, so callers can reach
     * details beyond the single message.
     */
    private final ApiResponse<?> errorResponse;

    public NetworkError(Type type, int statusCode, String message, ApiResponse<?> errorResponse) {
        this.type = type;
        this.statusCode = statusCode;
        this.message = message;
        this.errorResponse = errorResponse;
    }

    public Type getType() {
        return type;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public ApiResponse<?> getErrorResponse() {
        return errorResponse;
    }

    /**
     * Memetakan error body respons (HTTP Response) dari server ke bentuk NetworkError bersih.
     */
    public static NetworkError fromResponse(Response<?> response) {
        if (response == null) {
            // -1 marks a missing response and cannot clash with HTTP statuses or with the -1001 to
            // -1004 codes from fromThrowable.
            return new NetworkError(Type.UNKNOWN, -1, "Respons kosong dari server.", null);
        }

        int code = response.code();
        Type type;

        if (code >= 200 && code < 300) {
            type = Type.SUCCESS;
        } else if (code == 400) {
            type = Type.BAD_REQUEST;
        } else if (code == 401) {
            type = Type.UNAUTHENTICATED;
        } else if (code == 403) {
            type = Type.FORBIDDEN;
        } else if (code == 404) {
            type = Type.NOT_FOUND;
        } else if (code == 409) {
            type = Type.CONFLICT;
        } else if (code == 422) {
            type = Type.VALIDATION_ERROR;
        } else if (code == 429) {
            type = Type.RATE_LIMITED;
        } else if (code >= 500 && code < 600) {
            type = Type.SERVER_ERROR;
        } else {
            // Statuses without their own constant, such as 418, end up here as UNKNOWN.
            type = Type.UNKNOWN;
        }

        // The default text is chosen first, so it survives an absent, blank or unparseable error
        // body.
        String userFriendlyMessage = defaultMessageForCode(code);
        ApiResponse<?> parsedBody = null;

        ResponseBody errorBody = response.errorBody();
        if (errorBody != null) {
            try {
                // string() consumes the body, so it can be read only once; from here on the
                // payload exists only in rawJson.
                String rawJson = errorBody.string();
                Gson gson = new Gson();
                parsedBody = gson.fromJson(rawJson, new TypeToken<ApiResponse<Object>>(){}.getType());
                
                if (parsedBody != null) {
                    // A 422 always takes the first validation error, even when the envelope also
                    // has a message. Other codes take the server message only if it is non-blank:
                    // for example a 404 whose body has message "Order not found" yields NOT_FOUND
                    // with that text, while a blank message keeps the 404 default.
                    if (code == 422) {
                        userFriendlyMessage = parsedBody.getFirstValidationError();
                    } else if (parsedBody.getMessage() != null && !parsedBody.getMessage().trim().isEmpty()) {
                        userFriendlyMessage = parsedBody.getMessage();
                    }
                }
            } catch (Exception ignored) {
                // Failed to parse error payload, keep default code message
            }
        }

        return new NetworkError(type, code, userFriendlyMessage, parsedBody);
    }

    /**
     * Memetakan error Throwable (Timeout, DNS, Connection failure) ke bentuk NetworkError bersih.
     */
    public static NetworkError fromThrowable(Throwable t) {
        // SocketTimeoutException, UnknownHostException and ConnectException are all subclasses of
        // IOException, so these checks must come before the generic IOException branch or every
        // case would be reported as -1003.
        if (t instanceof SocketTimeoutException) {
            return new NetworkError(Type.NETWORK_FAILURE, -1001, 
                    "Koneksi ke server waktu habis (Request timeout).", null);
        } else if (t instanceof UnknownHostException || t instanceof ConnectException) {
            return new NetworkError(Type.NETWORK_FAILURE, -1002, 
                    "Tidak dapat terhubung ke server SBP. Periksa koneksi internet Anda.", null);
        } else if (t instanceof IOException) {
            // Any other I/O failure appends the exception's own message to the text.
            return new NetworkError(Type.NETWORK_FAILURE, -1003, 
                    "Gangguan komunikasi jaringan: " + t.getMessage(), null);
        } else {
            // Anything that is not an IOException, such as a runtime exception thrown while
            // converting the body, is reported as PARSE_ERROR.
            return new NetworkError(Type.PARSE_ERROR, -1004, 
                    "Gagal memproses data respons server.", null);
        }
    }

    /**
     * Only 500, 502, 503 and 504 share the server-outage text; a 501 is still typed SERVER_ERROR
     * but gets the generic default, "Terjadi kesalahan dengan kode status: 501".
     */
    private static String defaultMessageForCode(int code) {
        switch (code) {
            case 400: return "Permintaan data tidak valid (Bad Request).";
            case 401: return "Sesi login telah berakhir atau token tidak valid. Silakan login kembali.";
            case 403: return "Akses ditolak. Anda tidak memiliki izin untuk fitur ini.";
            case 404: return "Data atau rute tidak ditemukan di server (404).";
            case 409: return "Terjadi konflik data pada server.";
            case 422: return "Data yang dikirimkan tidak memenuhi syarat validasi.";
            case 429: return "Terlalu banyak permintaan dalam waktu singkat. Harap tunggu beberapa saat.";
            case 500:
            case 502:
            case 503:
            case 504: return "Terjadi gangguan pada server pusat SBP. Silakan coba kembali nanti.";
            default:  return "Terjadi kesalahan dengan kode status: " + code;
        }
    }
}
