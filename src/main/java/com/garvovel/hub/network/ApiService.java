/*
 * Declares the server's REST endpoints as a Retrofit interface, so each method only describes a
 * request and returns a Call that does nothing until it is executed or enqueued. Paths are
 * relative and resolve against whatever base URL the Retrofit instance was built with. Most typed
 * endpoints return the ApiResponse<T> envelope, which NetworkCallback<T> handles by unwrapping
 * data and message on success and turning HTTP or transport failures into NetworkError. The raw
 * ResponseBody methods bypass that envelope. Boxed query arguments are left out of the URL when
 * null, so passing null drops a filter instead of sending it empty.
 */
package com.garvovel.hub.network;

import com.garvovel.hub.model.AuthResponse;
import com.garvovel.hub.model.CreateOrderRequest;
import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.model.GpsLogDto;
import com.garvovel.hub.model.GpsLogRequest;
import com.garvovel.hub.model.LoginRequest;
import com.garvovel.hub.model.OrderDto;
import com.garvovel.hub.model.PaymentDto;
import com.garvovel.hub.model.PodProofDto;
import com.garvovel.hub.model.PriceApprovalDto;
import com.garvovel.hub.model.PriceApprovalRequest;
import com.garvovel.hub.model.PriceStrataDto;
import com.garvovel.hub.model.ProductDto;
import com.garvovel.hub.model.SalesActivityLogDto;
import com.garvovel.hub.model.SalesActivityLogRequest;
import com.garvovel.hub.model.StorePaymentRequest;
import com.garvovel.hub.model.StorePodRequest;
import com.garvovel.hub.model.StoreTenantRequest;
import com.garvovel.hub.model.StoreUserRequest;
import com.garvovel.hub.model.TenantDto;
import com.garvovel.hub.model.UpdateDeliveryStatusRequest;
import com.garvovel.hub.model.User;
import com.garvovel.hub.model.UserResponse;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {

    // ── Auth ────────────────────────────────────────────────────────────────
    @POST("auth/login")
    Call<AuthResponse> login(@Body LoginRequest request);

    /**
     * Like login, this returns its own response type rather than the ApiResponse envelope, so a
     * NetworkCallback cannot be attached to either call and callers must inspect the Response
     * themselves.
     */
    @GET("auth/me")
    Call<UserResponse> getProfile();

    /**
     * With Void as the type argument only the success flag and message carry information; through
     * NetworkCallback, onSuccess receives null data here.
     */
    @POST("auth/logout")
    Call<ApiResponse<Void>> logout();

    // ── Health ──────────────────────────────────────────────────────────────
    @GET("health")
    Call<ApiResponse<Map<String, Object>>> checkHealth();

    // ── Tenants ─────────────────────────────────────────────────────────────
    @GET("tenants/lookup")
    Call<ApiResponse<TenantDto>> lookupTenant(@Query("code") String code);

    /**
     * Every filter is a boxed type, so getTenants(null, null, null) sends no search, status or
     * per_page parameter at all and leaves filtering and page size to the server.
     */
    @GET("tenants")
    Call<ApiResponse<List<TenantDto>>> getTenants(
            @Query("search") String search,
            @Query("status") String status,
            @Query("per_page") Integer perPage
    );

    /**
     * Creation and update share StoreTenantRequest as the body.
     */
    @POST("tenants")
    Call<ApiResponse<TenantDto>> storeTenant(@Body StoreTenantRequest request);

    /**
     * The update differs from storeTenant only by the id in the path, which is a primitive long
     * and therefore can never be omitted.
     */
    @PUT("tenants/{id}")
    Call<ApiResponse<TenantDto>> updateTenant(@Path("id") long id, @Body StoreTenantRequest request);

    // ── Admin Tenant Management ─────────────────────────────────────────────
    @POST("admin/tenants/{id}/approve")
    Call<ApiResponse<TenantDto>> approveTenant(@Path("id") long id);

    /**
     * Data is typed as Object, so whatever the server puts there reaches callers as Gson's untyped
     * form, such as a map, a list or null.
     */
    @DELETE("admin/tenants/{id}")
    Call<ApiResponse<Object>> deleteTenant(@Path("id") long id);

    // ── Admin Users ─────────────────────────────────────────────────────────
    @GET("admin/users")
    Call<ApiResponse<List<User>>> getAdminUsers(
            @Query("role") String role,
            @Query("search") String search,
            @Query("is_active") Boolean isActive,
            @Query("per_page") Integer perPage
    );

    /**
     * Creation uses a typed request, whereas updates of the same resource go through a free-form
     * map.
     */
    @POST("admin/users")
    Call<ApiResponse<User>> storeAdminUser(@Body StoreUserRequest request);

    /**
     * The body is a map, so the caller decides exactly which fields are sent, and their JSON names
     * are the map keys.
     */
    @PUT("admin/users/{id}")
    Call<ApiResponse<User>> updateAdminUser(@Path("id") long id, @Body Map<String, Object> body);

    @DELETE("admin/users/{id}")
    Call<ApiResponse<Object>> deleteAdminUser(@Path("id") long id);

    /**
     * No body is sent; the resulting state is decided entirely by the server and comes back as the
     * updated User.
     */
    @POST("admin/users/{id}/toggle-status")
    Call<ApiResponse<User>> toggleUserStatus(@Path("id") long id);

    // ── Orders ──────────────────────────────────────────────────────────────
    @GET("orders")
    Call<ApiResponse<List<OrderDto>>> getOrders(
            @Query("status") String status,
            @Query("per_page") Integer perPage
    );

    @POST("orders")
    Call<ApiResponse<OrderDto>> createOrder(@Body CreateOrderRequest request);

    /**
     * Same query parameters and result type as getOrders, only under the admin prefix, so the same
     * list handling works for both.
     */
    @GET("admin/orders")
    Call<ApiResponse<List<OrderDto>>> getAdminOrders(
            @Query("status") String status,
            @Query("per_page") Integer perPage
    );

    // ── Deliveries ──────────────────────────────────────────────────────────
    @GET("deliveries")
    Call<ApiResponse<List<DeliveryDto>>> getDeliveries(
            @Query("status") String status,
            @Query("per_page") Integer perPage
    );

    /**
     * Fetches one delivery by id; the list form is getDeliveries.
     */
    @GET("deliveries/{id}")
    Call<ApiResponse<DeliveryDto>> getDeliveryDetail(@Path("id") long id);

    /**
     * Scheduling takes a free-form map body, so field names and values are whatever the caller
     * puts in the map.
     */
    @POST("deliveries")
    Call<ApiResponse<DeliveryDto>> scheduleDelivery(@Body Map<String, Object> body);

    /**
     * Status changes go through a POST sub-route carrying a typed request rather than a PUT on the
     * delivery itself.
     */
    @POST("deliveries/{id}/status")
    Call<ApiResponse<DeliveryDto>> updateDeliveryStatus(
            @Path("id") long id,
            @Body UpdateDeliveryStatusRequest request
    );

    // ── Products ────────────────────────────────────────────────────────────
    @GET("products")
    Call<ApiResponse<List<ProductDto>>> getProducts(
            @Query("status") String status,
            @Query("per_page") Integer perPage
    );

    // ── GPS ─────────────────────────────────────────────────────────────────
    @POST("gps/logs")
    Call<ApiResponse<GpsLogDto>> storeGpsLog(@Body GpsLogRequest request);

    /**
     * A null perPage omits the parameter and leaves paging to the server.
     */
    @GET("gps/logs")
    Call<ApiResponse<List<GpsLogDto>>> getGpsLogs(@Query("per_page") Integer perPage);

    @GET("gps/logs/{id}")
    Call<ApiResponse<GpsLogDto>> getGpsLogDetail(@Path("id") long id);

    // ── Admin GPS ───────────────────────────────────────────────────────────
    @GET("admin/gps/latest")
    Call<ApiResponse<List<GpsLogDto>>> getAdminGpsLatest();

    /**
     * userId is a boxed Long, so null omits user_id from the query and the request is not narrowed
     * to one user.
     */
    @GET("admin/gps")
    Call<ApiResponse<List<GpsLogDto>>> getAdminGpsLogs(
            @Query("user_id") Long userId,
            @Query("per_page") Integer perPage
    );

    // ── Payments ────────────────────────────────────────────────────────────
    @GET("payments")
    Call<ApiResponse<List<PaymentDto>>> getPayments(
            @Query("order_id") Long orderId,
            @Query("status") String status,
            @Query("per_page") Integer perPage,
            @Query("page") Integer page
    );

    /**
     * Fetches one payment by id; getPayments is the filtered and paged list form.
     */
    @GET("payments/{id}")
    Call<ApiResponse<PaymentDto>> getPaymentDetail(@Path("id") long id);

    // ── POD ─────────────────────────────────────────────────────────────────
    @GET("deliveries/{id}/pod")
    Call<ApiResponse<List<PodProofDto>>> getDeliveryPods(@Path("id") long id);

    // ── Raw requests to resolved URLs ───────────────────────────────────────
    @GET
    Call<ResponseBody> getRaw(@Url String url);

    @POST
    Call<ResponseBody> postRaw(@Url String url, @Body RequestBody body);

    /**
     * Sent as multipart form data: the file part carries its own form name and filename, and each
     * PartMap entry becomes one more form field named by its key.
     */
    @Multipart
    @POST
    Call<ResponseBody> uploadFileRaw(
            @Url String url,
            @Part MultipartBody.Part file,
            @PartMap Map<String, RequestBody> parts
    );

    // ── Payments (deliveries sub-routes) ─────────────────────────────────────
    @POST("deliveries/{id}/payment")
    Call<ApiResponse<PaymentDto>> storeDeliveryPayment(
            @Path("id") long id,
            @Body StorePaymentRequest request
    );

    // ── POD (deliveries sub-routes) ──────────────────────────────────────────
    @POST("deliveries/{id}/pod")
    Call<ApiResponse<PodProofDto>> storeDeliveryPod(
            @Path("id") long id,
            @Body StorePodRequest request
    );

    // ── Price Stratas ────────────────────────────────────────────────────────
    @GET("price-stratas")
    Call<ApiResponse<List<PriceStrataDto>>> getPriceStratas(
            @Query("category") String category,
            @Query("search") String search,
            @Query("exclude_subdist") Boolean excludeSubdist
    );

    /**
     * This overload sends no exclude_subdist parameter, which gives the same request as calling
     * the three-argument form with null.
     */
    @GET("price-stratas")
    Call<ApiResponse<List<PriceStrataDto>>> getPriceStratas(
            @Query("category") String category,
            @Query("search") String search
    );

    // ── Price Approvals ──────────────────────────────────────────────────────
    @GET("price-approvals")
    Call<ApiResponse<List<PriceApprovalDto>>> getPriceApprovals(
            @Query("status") String status,
            @Query("search") String search
    );

    /**
     * Submits a request with a typed body; approval and rejection below are separate admin routes
     * keyed by the id returned here.
     */
    @POST("price-approvals")
    Call<ApiResponse<PriceApprovalDto>> submitPriceApproval(
            @Body PriceApprovalRequest request
    );

    /**
     * Approve and reject take the same shape of free-form map body, so any note or adjusted value
     * is sent under keys the caller chooses.
     */
    @POST("admin/price-approvals/{id}/approve")
    Call<ApiResponse<PriceApprovalDto>> approvePriceApproval(
            @Path("id") long id,
            @Body Map<String, Object> body
    );

    @POST("admin/price-approvals/{id}/reject")
    Call<ApiResponse<PriceApprovalDto>> rejectPriceApproval(
            @Path("id") long id,
            @Body Map<String, Object> body
    );

    // ── Sales Activity Logs ──────────────────────────────────────────────────
    @GET("sales-activity-logs")
    Call<ApiResponse<List<SalesActivityLogDto>>> getSalesActivityLogs(
            @Query("date_preset") String datePreset,
            @Query("date") String date,
            @Query("sales_id") Long salesId,
            @Query("per_page") Integer perPage
    );

    /**
     * Logs an activity with a typed body; the result is the stored log entry, not the list
     * returned by getSalesActivityLogs.
     */
    @POST("sales-activity-logs")
    Call<ApiResponse<SalesActivityLogDto>> logSalesActivity(
            @Body SalesActivityLogRequest request
    );
}
