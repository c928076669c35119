/*
 * Runs the field app's main screen: it drives cash reconciliation for paid orders, checks one
 * order's payment status on the server, and keeps the login session, inactivity timer, GPS
 * tracking and active role in step with the activity lifecycle. Payment data arrives through
 * PaymentManager callbacks that may run off the main thread, so every view update goes through
 * runOnUiThread. The role held in currentRole decides which data onResume reloads and whether GPS
 * is resumed. A 401 from the reconciliation fetch and a session-expiry event both end in
 * onSessionExpired, which stops tracking before redirecting to login.
 */
package com.garvovel.hub;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.garvovel.hub.gps.GpsTrackerManager;
import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.model.OrderDto;
import com.garvovel.hub.model.PaymentDto;
import com.garvovel.hub.model.PaymentStatus;
import com.garvovel.hub.model.User;
import com.garvovel.hub.payment.PaymentManager;
import com.garvovel.hub.session.SessionListener;
import com.garvovel.hub.session.SessionManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as a SessionListener only between onStart and onStop, so session-expiry events
 * reach it only while it is visible.
 */
public class MainActivity extends AppCompatActivity implements SessionListener {

    /**
     * Every view field is null-checked before use, so the payment and reconciliation methods can
     * run even when the current layout lacks those views.
     */
    private TextView tvPosCashSummary;
    /**
     * Both payment-method buttons are disabled once the server confirms the order is paid; nothing
     * in this class enables them again.
     */
    private View btnPosMethodCash, btnPosMethodTransfer;
    private View btnCheckPaymentHistory;
    private TextView tvCheckPaymentHistoryLabel;

    // Driver cash reconciliation
    private TextView tvDriverKasCount;
    /**
     * Targets for loadReconciliationPage: cash total, transfer total, combined total, and the
     * count line that also shows loading and error text.
     */
    private TextView tvDriverKasTotal;
    private TextView tvDriverKasTransfer;
    private TextView tvDriverKasTunai;

    // GPS
    private GpsTrackerManager gpsTrackerManager;

    // Current role
    private String currentRole = "delivery";


    /**
     * Membaca histori pembayaran lunas dari backend dan merinci jumlah serta nominal
     * trasaksi hari ini. Menggunakan backend sebagai pusat data utama.
     */
    private void loadReconciliationPage(int page, final List<PaymentDto> accumulated) {
        // Requests one page of up to 100 PAID payments and chains the next page from inside
        // onSuccess, so only one request per chain is in flight and all pages share the one
        // accumulated list the caller passes in.
        PaymentManager.getInstance().fetchPayments(
                null,
                PaymentStatus.PAID.getServerValue(),
                100,
                page,
                new PaymentManager.PaymentsListCallback() {
            @Override
            public void onSuccess(List<PaymentDto> payments) {
                // The list is appended to and never cleared here, so a caller that restarts
                // reconciliation must pass a new empty list or totals are counted twice.
                accumulated.addAll(payments);
                // Fetch next page if current page had a full batch and we haven't hit limit
                if (payments.size() >= 100 && page < 20) {
                    // Stops after a short page or at page 20; with pages starting at 1, that caps
                    // the ledger at 2000 payments, and any beyond that are left out of the totals.
                    loadReconciliationPage(page + 1, accumulated);
                    return;
                }

                // Finished fetching all pages of history from backend
                double tunai = 0;
                // Sums are built on the callback thread and copied into final locals afterwards so
                // the UI lambda can capture them.
                double transfer = 0;
                int count = 0;
                int countToday = 0;

                for (PaymentDto p : accumulated) {
                    // Filters again on isPaid even though the request asked for PAID status, so
                    // entries the model reports as unpaid never reach the totals.
                    if (!p.isPaid()) continue;
                    String ref = p.getReference() != null ? p.getReference().toUpperCase(Locale.ROOT) : "";
                    String note = p.getNotes() != null ? p.getNotes().toLowerCase(Locale.ROOT) : "";
                    // A reference prefix wins over notes: reference "CASH-7" with notes "transfer
                    // later" counts as cash, while a null reference with notes "Via Transfer"
                    // counts as transfer; anything matching neither falls back to cash.
                    boolean isTransfer = ref.startsWith("TRANSFER") || (!ref.startsWith("CASH") && note.contains("transfer"));

                    if (isTransfer) {
                        transfer += p.getAmount();
                    } else {
                        tunai += p.getAmount();
                    }
                    count++;

                    // Main historical ledger counts "Hari ini" based on backend's paid_at / created_at timestamp
                    String fTime = p.getPaidAt() != null ? p.getPaidAt() : p.getCreatedAt();
                    // Uses paid_at when present and otherwise created_at; an unparsable or empty
                    // timestamp simply is not counted as today, but the payment still counts in
                    // the totals.
                    if (isPaidToday(fTime)) {
                        countToday++;
                    }
                }

                final double fTunai = tunai;
                final double fTransfer = transfer;
                final int fCount = count;
                final int fToday = countToday;

                // Total is computed as cash plus transfer, so it always equals the two shown
                // parts.
                runOnUiThread(() -> {
                    if (tvDriverKasTunai != null) tvDriverKasTunai.setText(OrderDto.formatRupiah(fTunai));
                    if (tvDriverKasTransfer != null) tvDriverKasTransfer.setText(OrderDto.formatRupiah(fTransfer));
                    if (tvDriverKasTotal != null) tvDriverKasTotal.setText(OrderDto.formatRupiah(fTunai + fTransfer));
                    if (tvDriverKasCount != null) {
                        tvDriverKasCount.setText(fCount == 0 ? "Belum ada transaksi lunas" : fCount + " transaksi lunas (" + fToday + " hari ini)");
                    }
                });
            }

            @Override
            public void onError(String message, int httpCode) {
                Log.w("MainActivity", "Gagal memuat rekonsiliasi kas: " + message);
                // A 401 skips the error text and goes through onSessionExpired, which also clears
                // the GPS queue before the login redirect.
                if (httpCode == 401) {
                    runOnUiThread(() -> onSessionExpired());
                    return;
                }
                runOnUiThread(() -> {
                    if (tvDriverKasCount != null) {
                        tvDriverKasCount.setText("Gagal memuat data kas: " + message);
                    }
                });
            }

            @Override
            public void onLoading(boolean isLoading) {
                // Shows the loading text only for the first page, so chained page fetches do not
                // flicker the count line.
                if (isLoading && page == 1) {
                    runOnUiThread(() -> {
                        if (tvDriverKasCount != null) tvDriverKasCount.setText("Memuat data kas...");
                    });
                }
            }
        });
    }

    /**
     * Memeriksa apakah sebuah waktu pembayaran (ISO format) jatuh pada hari ini.
     */
    private boolean isPaidToday(String isoString) {
        // Null or blank input returns false without attempting a parse.
        if (isoString == null || isoString.trim().isEmpty()) return false;
        try {
            // Bersihkan string dari milidetik
            String clean = isoString.trim().replaceAll("\\.\\d+", "");
            Date date;

            if (clean.contains("T")) {
                SimpleDateFormat inFormat;
                // Picks the offset-aware pattern when the text has "+", a trailing "Z", or a "-"
                // after index 10, the date part's last dash; that third test catches negative
                // offsets such as "-05:00".
                if (clean.contains("+") || clean.endsWith("Z") || clean.lastIndexOf('-') > 10) {
                    inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                } else {
                    inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                }
                // A fraction like ".123" was already removed, so a value ending "30.123Z" becomes
                // "30+00:00" here and parses with the XXX pattern.
                if (clean.endsWith("Z")) {
                    clean = clean.substring(0, clean.length() - 1) + "+00:00";
                }
                date = inFormat.parse(clean);
            } else {
                // Values without "T" are read as "yyyy-MM-dd HH:mm:ss" in the device's default
                // time zone.
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(clean);
            }

            if (date == null) return false;
            SimpleDateFormat dayFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Both dates are formatted in the device's default zone, so "today" means the local
            // calendar day; a UTC instant late in the evening can land on the next local day.
            return dayFmt.format(date).equals(dayFmt.format(new Date()));
        } catch (Exception e) {
            // Any parse failure is treated as not today rather than surfaced.
            return false;
        }
    }

    /**
     * Memverifikasi status pembayaran order langsung di server backend.
     */
    private void checkPaymentStatusFromServer(DeliveryDto delivery) {
        // Requires a loaded order object, not just an id, before querying the server.
        if (delivery == null || delivery.getOrder() == null) {
            Toast.makeText(this, "Silakan pilih antaran dengan order valid terlebih dahulu.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Captured before the async call so the not-found dialog can name the order even though it
        // runs later.
        long orderId = delivery.getOrderId();
        if (tvPosCashSummary != null) {
            tvPosCashSummary.setText("Memeriksa status pembayaran di server...");
        }
        // The verification callback has three outcomes: found with some status, not found, or
        // error. Only a paid result changes local state.
        PaymentManager.getInstance().verifyPaymentStatusForOrder(orderId,
                new PaymentManager.PaymentVerificationCallback() {
            @Override
            public void onVerified(PaymentDto payment) {
                runOnUiThread(() -> {
                    // Only a paid result marks the local delivery settled and locks the method
                    // buttons; any other status just shows the server's status and amount and
                    // leaves the buttons usable.
                    if (payment.isPaid()) {
                        // Mark local card as settled to close operational loop immediately
                        markCurrentDeliveryPaid();

                        // Disable payment actions once the server reports the order as paid
                        if (btnPosMethodCash != null) btnPosMethodCash.setEnabled(false);
                        if (btnPosMethodTransfer != null) btnPosMethodTransfer.setEnabled(false);

                        if (tvPosCashSummary != null) {
                            tvPosCashSummary.setText("LUNAS di Server (" + payment.getFormattedAmount()
                                    + ") - " + payment.getPaymentTypeEnum().getDisplayName());
                        }
                        if (tvCheckPaymentHistoryLabel != null) {
                            tvCheckPaymentHistoryLabel.setText("Terverifikasi Lunas di Server");
                        }
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Pembayaran Terverifikasi Lunas")
                                .setMessage("Backend mencatat pembayaran LUNAS untuk order ini.\n\n"
                                        + "• Order ID: #" + payment.getOrderId() + "\n"
                                        + "• No Order: " + (payment.getOrderNumber() != null ? payment.getOrderNumber() : "-") + "\n"
                                        + "• Nominal: " + payment.getFormattedAmount() + "\n"
                                        + "• Tipe: " + payment.getPaymentTypeEnum().getDisplayName() + "\n"
                                        + "• Status: " + payment.getStatus() + "\n"
                                        + "• Waktu Bayar: " + (payment.getPaidAt() != null ? payment.getPaidAt() : "-") + "\n"
                                        + "• Referensi: " + (payment.getReference() != null ? payment.getReference() : "-"))
                                .setPositiveButton("OK", null)
                                .show();
                    } else {
                        // A found but unpaid payment leaves the buttons enabled so the driver can
                        // still collect.
                        if (tvPosCashSummary != null) {
                            tvPosCashSummary.setText("Status Server: " + payment.getStatus()
                                    + " (" + payment.getFormattedAmount() + ")");
                        }
                    }
                });
            }

            @Override
            public void onNotFound(boolean allPagesChecked) {
                // Both the not-found and error branches tell the user to confirm with an admin
                // before paying again, because the server cannot confirm whether an earlier
                // attempt went through.
                runOnUiThread(() -> {
                    if (tvPosCashSummary != null) {
                        tvPosCashSummary.setText("Pembayaran belum tercatat di server. Hubungi admin sebelum mencoba lagi.");
                    }
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Pembayaran Belum Tercatat")
                            .setMessage("Riwayat pembayaran untuk Order #" + orderId + " belum tercatat pada data server.\n\n"
                                    + "PERINGATAN:\nJika Anda baru saja mengalami gangguan koneksi, jangan langsung mengulang pembayaran. "
                                    + "Harap tunggu beberapa saat atau hubungi admin untuk konfirmasi sebelum melakukan pembayaran baru.")
                            .setPositiveButton("Mengerti", null)
                            .show();
                });
            }

            @Override
            public void onError(String message, int httpCode) {
                runOnUiThread(() -> {
                    if (tvPosCashSummary != null) {
                        tvPosCashSummary.setText("Status belum dapat diverifikasi.");
                    }
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Status Belum Dapat Diverifikasi")
                            .setMessage(message + "\n\nStatus pembayaran belum dapat dipastikan karena gangguan koneksi. "
                                    + "Harap hubungi admin sebelum mengulangi pembayaran.")
                            .setPositiveButton("Tutup", null)
                            .show();
                });
            }

            @Override
            public void onLoading(boolean isLoading) {
                // Disabling the check button while a request runs prevents overlapping
                // verification calls from repeated taps.
                runOnUiThread(() -> {
                    if (btnCheckPaymentHistory != null) btnCheckPaymentHistory.setEnabled(!isLoading);
                    if (tvCheckPaymentHistoryLabel != null) {
                        tvCheckPaymentHistoryLabel.setText(isLoading ? "Memeriksa Server..." : "Cek Status Pembayaran (Server)");
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks run in a fixed order: logged in, then inactivity timeout, then record activity,
        // then user validity. Recording activity before the timeout check would refresh the
        // timestamp and the timeout could never fire.
        SessionManager sessionManager = SessionManager.getInstance(this);

        // Check if still logged in
        if (!sessionManager.isLoggedIn()) {
            redirectToLogin("Sesi login Anda telah berakhir.");
            return;
        }

        // Check for inactivity timeout
        if (sessionManager.isSessionTimedOut()) {
            // A timed-out session is cleared before the redirect, unlike the not-logged-in branch,
            // which has nothing to clear.
            sessionManager.clearSession();
            redirectToLogin("Sesi telah berakhir karena tidak membuka aplikasi selama lebih dari 5 menit. Silakan login kembali.");
            return;
        }

        // Refresh timestamp on active resume
        sessionManager.recordActivity();
        // The in-app inactivity timer restarts from this resume; onPause stops it again.
        resetInactivityTimer();

        User user = sessionManager.getCurrentUser();
        // A missing user, an invalid role or an inactive account clears the session, so the next
        // resume lands on the not-logged-in branch.
        if (user == null || !user.hasValidRole() || !user.isActive()) {
            sessionManager.clearSession();
            redirectToLogin("Otorisasi peran tidak valid atau akun tidak aktif.");
            return;
        }

        // Restore selected role if needed
        String serverRole = user.getRole().toLowerCase();
        updateUserProfileUI(user);

        // Non-sales users always use the server role. Sales and canvasing users share one login
        // and choose a mode, trying the current tab first, then the saved preference, then
        // "sales".
        String targetRole = serverRole;
        boolean isUnifiedSales = user.isSales() || user.isCanvasing();
        
        if (isUnifiedSales) {
            android.content.SharedPreferences prefs = getSharedPreferences("sbp_hub_prefs", MODE_PRIVATE);
            String savedMode = prefs.getString("selected_sales_mode", null);
            
            // Favor currentRole if it's a valid tab,
            // otherwise favor savedMode, and default to 'sales' if both are missing/invalid
            if ("sales".equalsIgnoreCase(currentRole) || "canvasing".equalsIgnoreCase(currentRole)) {
                // Example: on first resume currentRole is still "delivery", so a sales user with
                // saved mode "CANVASING" gets targetRole "canvasing" and switchRole runs.
                targetRole = currentRole;
            } else if (savedMode != null && ("sales".equalsIgnoreCase(savedMode) || "canvasing".equalsIgnoreCase(savedMode))) {
                targetRole = savedMode.toLowerCase();
            } else {
                // Default to 'sales' if no valid mode is selected/saved yet
                targetRole = "sales";
            }
        }

        // Compared case-insensitively, while the later refresh checks use exact lowercase matches
        // against currentRole as it stands after any switch.
        if (!targetRole.equalsIgnoreCase(currentRole)) {
            switchRole(targetRole);
        } else {
            // Role is the same: resume GPS tracking if it was stopped
            if ("delivery".equals(currentRole) || "sales".equals(currentRole) || "canvasing".equals(currentRole)) {
                // Tracking resumes only with location permission and only if not already running,
                // because onPause and onStop always stop it.
                if (gpsTrackerManager != null && gpsTrackerManager.hasLocationPermission() && !gpsTrackerManager.isTracking()) {
                    gpsTrackerManager.startTracking();
                }
            }
        }

        // Refresh data for the active role
        if ("sales".equals(currentRole) || "canvasing".equals(currentRole)) {
            // Sales and canvasing reload stores and KPIs; delivery reloads deliveries; any other
            // role reloads nothing.
            loadSalesStores();
            syncOrdersAndRefreshKpi();
        } else if ("delivery".equals(currentRole)) {
            loadDeliveries();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records the time of leaving so the timeout check in the next onResume measures the time
        // spent away.
        SessionManager.getInstance(this).recordActivity();
        stopInactivityTimer();

        // Stop GPS tracking while in background
        if (gpsTrackerManager != null) {
            // Tracking is stopped in onPause, onStop and onDestroy alike, so each exit path ends
            // with tracking off.
            gpsTrackerManager.stopTracking();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the timer as well, since onDestroy can follow without a matching onResume.
        super.onDestroy();
        stopInactivityTimer();
        if (gpsTrackerManager != null) {
            gpsTrackerManager.stopTracking();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Only logged-in sessions have their activity refreshed, so a touch cannot revive a
        // session that has already been cleared.
        SessionManager sm = SessionManager.getInstance(this);
        if (sm.isLoggedIn()) {
            sm.recordActivity();
            resetInactivityTimer();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removeSessionListener in onStop so the singleton drops this activity once it
        // is no longer visible.
        SessionManager.getInstance(this).addSessionListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SessionManager.getInstance(this).removeSessionListener(this);

        if (gpsTrackerManager != null) {
            gpsTrackerManager.stopTracking();
        }
    }

    @Override
    public void onSessionExpired() {
        // Unlike the other stop paths, expiry also clears the queued GPS data so it does not carry
        // over to the next login.
        if (gpsTrackerManager != null) {
            gpsTrackerManager.stopTracking();
            gpsTrackerManager.clearQueue();
        }
        runOnUiThread(() -> redirectToLogin("Sesi login Anda telah berakhir. Silakan login kembali."));
    }

    private int dpToPxDialog(int dp) {
        // Converts dp using the screen density: 16 dp at density 2.0 gives 32 px, rounded to the
        // nearest pixel.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

}
