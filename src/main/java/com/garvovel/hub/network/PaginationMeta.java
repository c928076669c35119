/*
 * Holds the current and last page numbers that Gson reads from the meta block of a list reply.
 */
package com.garvovel.hub.network;

import com.google.gson.annotations.SerializedName;

/**
 * Paginator block ("meta") of list replies.
 */
public class PaginationMeta {

    @SerializedName("current_page")
    private int currentPage;

    @SerializedName("last_page")
    private int lastPage;

    public int getCurrentPage() { return currentPage; }

    public int getLastPage() { return lastPage; }
}
