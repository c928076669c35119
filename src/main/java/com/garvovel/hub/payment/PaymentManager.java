/*
 * Records delivery payments and reads payment data back through an ApiService, reporting every
 * outcome through the callback interfaces declared at the end. submitDeliveryPayment uses a
 * per-instance AtomicBoolean so that only one submission runs at a time. It checks the session,
 * delivery, access and order total locally before it sends a PAID request for the order total, and
 * it clears the flag on every exit path. The list, detail and verification reads call
 * onLoading(true) first and onLoading(false) before each result or error. Network failures report
 * code 0.
 */
package com.garvovel.hub.payment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.model.OrderDto;
import com.garvovel.hub.model.PaymentDto;
import com.garvovel.hub.model.PaymentStatus;
import com.garvovel.hub.model.PaymentType;
import com.garvovel.hub.model.StorePaymentRequest;
import com.garvovel.hub.model.User;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.network.ApiResponse;
import com.garvovel.hub.network.ApiService;
import com.garvovel.hub.network.PaginationMeta;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Payment manager for recording delivery payments.
 *
 * Authorized: Admin (bypass), assigned driver (or any driver when none is assigned).
 * Denied: Sales, non-assigned drivers.
 *
 * Thread-safe double-submit prevention via AtomicBoolean.
 */
public class PaymentManager {

    /**
     * Passed as the error code when a submit is rejected because another is still in flight, so
     * callers can tell it apart from HTTP codes and the 0 used for network failures.
     */
    public static final int CLIENT_ERROR_BUSY = -2;

    private ApiService apiService;
    /**
     * Set from the winning compareAndSet until a local rejection, the response or the failure
     * clears it; shared only by calls on the same instance, so separately constructed managers do
     * not block each other.
     */
    private final AtomicBoolean isSubmitting = new AtomicBoolean(false);

    private static volatile PaymentManager instance;

    public PaymentManager() {
        this.apiService = ApiClient.getInstance().getApiService();
    }

    /**
     * Uses the supplied service directly instead of asking ApiClient, so no ApiClient lookup
     * happens here.
     */
    public PaymentManager(ApiService apiService) {
        this.apiService = apiService;
    }

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists, and
     * volatile makes the instance that another thread constructed fully visible.
     */
    public static PaymentManager getInstance() {
        if (instance != null) return instance;
        synchronized (PaymentManager.class) {
            if (instance == null) instance = new PaymentManager();
            return instance;
        }
    }

    /**
     * Only later calls use the new service, because calls that were already enqueued hold their
     * own Call objects.
     */
    public void setApiService(ApiService apiService) {
        this.apiService = apiService;
    }

    public boolean isSubmitting() {
        return isSubmitting.get();
    }

    /**
     * Check if user can submit payment for this delivery.
     * Admin: always true. Driver: only the assigned driver, or any driver when none is assigned.
     */
    public boolean canUserSubmitPayment(User user, DeliveryDto delivery) {
        // Returns false for a null user or delivery, so submitDeliveryPayment never reaches the
        // access branch with either one null.
        if (user == null || delivery == null) return false;
        if (user.isAdmin()) return true;
        if (user.isDelivery()) {
            Long assignedDriverId = delivery.getDeliveryUserId();
            // A delivery with no assigned driver is open to any driver; with assigned id 7, only
            // the user whose id is 7 passes.
            return assignedDriverId == null || assignedDriverId.longValue() == user.getId();
        }
        return false;
    }

    /**
     * Submit mobile delivery payment.
     * Status is always PAID. Amount is taken from the order total.
     */
    public void submitDeliveryPayment(User currentUser, DeliveryDto delivery, PaymentType type, String reference, String note, PaymentCallback callback) {
        // compareAndSet claims the flag atomically, so a second tap while a request is pending
        // gets CLIENT_ERROR_BUSY and sends nothing.
        if (!isSubmitting.compareAndSet(false, true)) {
            callback.onError("Transaksi pembayaran sedang diproses. Mohon tunggu.", CLIENT_ERROR_BUSY);
            return;
        }

        if (currentUser == null) {
            // Each local rejection below must reset the flag itself, otherwise every later submit
            // would be refused as busy.
            isSubmitting.set(false);
            callback.onError("Sesi login tidak valid. Harap login terlebih dahulu.", 401);
            return;
        }
        if (delivery == null) {
            isSubmitting.set(false);
            callback.onError("Data antaran tidak valid.", 404);
            return;
        }
        if (!canUserSubmitPayment(currentUser, delivery)) {
            isSubmitting.set(false);
            // The role string is compared without regard to case; any other denied user, including
            // a non-assigned driver, gets the second message.
            if ("SALES".equalsIgnoreCase(currentUser.getRole())) {
                callback.onError("Akses ditolak: Role Sales tidak berhak mencatat pembayaran antaran.", 403);
            } else {
                callback.onError("Akses ditolak: Anda bukan pengemudi yang ditugaskan untuk antaran ini.", 403);
            }
            return;
        }
        OrderDto order = delivery.getOrder();
        if (order == null) {
            isSubmitting.set(false);
            callback.onError("Order terkait pengantaran ini tidak ditemukan.", 404);
            return;
        }

        double total = order.getTotal();
        // NaN, infinite, zero and negative totals are rejected with 422; for example, 0.0 stops
        // here and 150000.0 goes on.
        if (Double.isNaN(total) || Double.isInfinite(total) || total <= 0.0) {
            isSubmitting.set(false);
            callback.onError("Nominal tagihan order tidak valid (harus lebih besar dari Rp0).", 422);
            return;
        }

        // The amount always comes from the order total and the status is always PAID, whatever the
        // caller wants; only the type, reference and note come from the arguments.
        StorePaymentRequest request = new StorePaymentRequest(
                type.getServerValue(),
                Double.valueOf(total),
                PaymentStatus.PAID.getServerValue(),
                reference,
                note
        );

        // Loading is signalled only after the local checks pass, so early rejections never toggle
        // the loading state.
        callback.onLoading(true);

        apiService.storeDeliveryPayment(delivery.getId(), request).enqueue(new Callback<ApiResponse<PaymentDto>>() {
            @Override
            public void onResponse(Call<ApiResponse<PaymentDto>> call, Response<ApiResponse<PaymentDto>> response) {
                // The flag is cleared before any callback runs, so a handler may start a new
                // submit at once.
                isSubmitting.set(false);
                callback.onLoading(false);

                // Success needs a 2xx code with a non-null body and data; a 2xx with null data
                // falls through to the final branch and is reported as an error carrying that
                // code, such as 200.
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    callback.onSuccess(response.body().getData());
                    return;
                }

                if (response.code() == 401) {
                    callback.onError("Sesi login Anda telah berakhir (401). Silakan login kembali.", 401);
                } else if (response.code() == 403) {
                    callback.onError("Akses ditolak: Anda tidak memiliki izin mencatat pembayaran untuk antaran ini (403).", 403);
                } else if (response.code() == 404) {
                    callback.onError("Antaran atau order tidak ditemukan di server (404).", 404);
                } else if (response.code() == 409) {
                    callback.onError("Konflik transaksi: Pembayaran untuk order ini telah diselesaikan sebelumnya (409).", 409);
                } else if (response.code() == 422) {
                    // Only a 422 reads the server's error body, because that is where validation
                    // messages are taken from.
                    String errorMsg = extractErrorMessage(response, "Data pembayaran ditolak oleh validasi server (422).");
                    callback.onError(errorMsg, 422);
                } else if (response.code() == 429) {
                    callback.onError("Terlalu banyak permintaan pembayaran ke server (HTTP 429). Silakan tunggu sejenak.", 429);
                } else {
                    callback.onError("Kesalahan server (HTTP " + response.code() + ").", response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<PaymentDto>> call, Throwable t) {
                isSubmitting.set(false);
                callback.onLoading(false);
                // Code 0 marks a transport failure or timeout, where no HTTP status exists;
                // t.getMessage() may add "null" to the text.
                callback.onError("Koneksi terputus atau batas waktu berakhir: " + t.getMessage(), 0);
            }
        });
    }

    /**
     * Fetch payments from API, optionally filtered by order and status.
     */
    public void fetchPayments(Long orderId, String status, Integer perPage, PaymentsListCallback callback) {
        // Passes a null page, so the page choice is left to whatever the service does when no page
        // is given.
        fetchPayments(orderId, status, perPage, null, callback);
    }

    public void fetchPayments(Long orderId, String status, Integer perPage, Integer page, PaymentsListCallback callback) {
        callback.onLoading(true);
        apiService.getPayments(orderId, status, perPage, page).enqueue(new Callback<ApiResponse<List<PaymentDto>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<PaymentDto>>> call, Response<ApiResponse<List<PaymentDto>>> response) {
                callback.onLoading(false);
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    callback.onSuccess(response.body().getData());
                } else if (response.code() == 401) {
                    callback.onError("Sesi login telah berakhir (401).", 401);
                } else if (response.code() == 403) {
                    callback.onError("Akses ditolak (403).", 403);
                } else {
                    callback.onError("Gagal memuat daftar pembayaran (HTTP " + response.code() + ").", response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<List<PaymentDto>>> call, Throwable t) {
                callback.onLoading(false);
                callback.onError("Gagal terhubung: " + t.getMessage(), 0);
            }
        });
    }

    public void verifyPaymentStatusForOrder(long orderId, PaymentVerificationCallback callback) {
        callback.onLoading(true);
        // Starts at page 1 with 25 items per page; onLoading(true) is sent once here, not once per
        // page.
        verifyPaymentPage(orderId, 1, 25, callback);
    }

    private void verifyPaymentPage(long orderId, int page, int perPage, PaymentVerificationCallback callback) {
        // The order and status filters are null, so each page holds payments for any order, and
        // matching is done on the client by getOrderId.
        apiService.getPayments(null, null, perPage, page).enqueue(new Callback<ApiResponse<List<PaymentDto>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<PaymentDto>>> call, Response<ApiResponse<List<PaymentDto>>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    List<PaymentDto> payments = response.body().getData();
                    for (PaymentDto p : payments) {
                        // The first match ends the scan and the paging, so later payments for the
                        // same order are never looked at.
                        if (p.getOrderId() == orderId) {
                            callback.onLoading(false);
                            callback.onVerified(p);
                            return;
                        }
                    }

                    PaginationMeta meta = response.body().getMeta();
                    // The next page is requested only while the server reports more; for example,
                    // currentPage 2 and lastPage 3 fetch page 3. Missing meta stops after the
                    // current page.
                    if (meta != null && meta.getCurrentPage() < meta.getLastPage()) {
                        verifyPaymentPage(orderId, page + 1, perPage, callback);
                    } else {
                        callback.onLoading(false);
                        // Reached only after every page was scanned without a match, which is
                        // different from an error that leaves the status unknown.
                        callback.onNotFound(true);
                    }
                } else if (response.code() == 401) {
                    callback.onLoading(false);
                    callback.onError("Sesi login telah berakhir (401). Status pembayaran belum dapat diverifikasi.", 401);
                } else if (response.code() == 403) {
                    callback.onLoading(false);
                    callback.onError("Akses ditolak (403). Status pembayaran belum dapat diverifikasi.", 403);
                } else {
                    callback.onLoading(false);
                    callback.onError("Gagal memuat riwayat pembayaran (HTTP " + response.code() + "). Status belum dapat diverifikasi.", response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<List<PaymentDto>>> call, Throwable t) {
                callback.onLoading(false);
                callback.onError("Gagal terhubung ke server saat memeriksa riwayat: " + t.getMessage() + ". Status pembayaran belum dapat diverifikasi. Harap hubungi admin.", 0);
            }
        });
    }

    /**
     * Follows the same loading, success and error pattern as the list fetch, but it also maps 404
     * to its own message.
     */
    public void fetchPaymentDetail(long paymentId, PaymentCallback callback) {
        callback.onLoading(true);
        apiService.getPaymentDetail(paymentId).enqueue(new Callback<ApiResponse<PaymentDto>>() {
            @Override
            public void onResponse(Call<ApiResponse<PaymentDto>> call, Response<ApiResponse<PaymentDto>> response) {
                callback.onLoading(false);
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    callback.onSuccess(response.body().getData());
                } else if (response.code() == 401) {
                    callback.onError("Sesi login telah berakhir (401).", 401);
                } else if (response.code() == 403) {
                    callback.onError("Akses ditolak (403).", 403);
                } else if (response.code() == 404) {
                    callback.onError("Data pembayaran tidak ditemukan (404).", 404);
                } else {
                    callback.onError("Gagal memuat detail pembayaran (HTTP " + response.code() + ").", response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<PaymentDto>> call, Throwable t) {
                callback.onLoading(false);
                callback.onError("Gagal terhubung: " + t.getMessage(), 0);
            }
        });
    }

    /**
     * Reads the error body as text, parses it as a JSON object and returns its "message" field. A
     * missing body, non-JSON text, a non-object root or any other exception leads to defaultMsg.
     */
    private String extractErrorMessage(Response<?> response, String defaultMsg) {
        try {
            if (response.errorBody() != null) {
                String errorBody = response.errorBody().string();
                JsonObject obj = JsonParser.parseString(errorBody).getAsJsonObject();
                if (obj.has("message")) {
                    return obj.get("message").getAsString();
                }
            }
        } catch (Exception ignored) {
        }
        return defaultMsg;
    }

    /**
     * Used both for submitting and for the detail fetch; onLoading(false) always comes before
     * onSuccess or onError.
     */
    public interface PaymentCallback {
        void onLoading(boolean isLoading);
        void onSuccess(PaymentDto payment);
        void onError(String message, int errorCode);
    }

    /**
     * onNotFound is called only with true, after the last page holds no payment for the order;
     * onError means verification could not finish.
     */
    public interface PaymentVerificationCallback {
        void onLoading(boolean isLoading);
        void onVerified(PaymentDto payment);
        void onNotFound(boolean notFound);
        void onError(String message, int errorCode);
    }

    /**
     * Receives the data list as the server returned it for the requested page, with no further
     * filtering.
     */
    public interface PaymentsListCallback {
        void onLoading(boolean isLoading);
        void onSuccess(List<PaymentDto> payments);
        void onError(String message, int errorCode);
    }
}
