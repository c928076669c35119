package com.garvovel.hub.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Standard server envelope: {"success", "message", "data", "errors", "meta"}.
 *
 * @param <T> type of the data payload.
 */
public class ApiResponse<T> {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private T data;

    /**
     * Validation errors of a 422 reply: field name to its messages.
     */
    @SerializedName("errors")
    private Map<String, List<String>> errors;

    /**
     * Paginator data of list replies; null when the server sends none.
     */
    @SerializedName("meta")
    private PaginationMeta meta;

    public ApiResponse() {}

    public boolean isSuccess() { return success; }

    public String getMessage() { return message; }

    public T getData() { return data; }

    public Map<String, List<String>> getErrors() { return errors; }

    public PaginationMeta getMeta() { return meta; }

    /**
     * The first message of the first field in errors; the top-level message when there is none.
     */
    public String getFirstValidationError() {
        if (errors != null) {
            for (List<String> fieldErrors : errors.values()) {
                if (fieldErrors != null && !fieldErrors.isEmpty() && fieldErrors.get(0) != null) {
                    return fieldErrors.get(0);
                }
            }
        }
        return message;
    }
}
