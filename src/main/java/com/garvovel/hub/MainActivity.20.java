/*
 * Drives a driver's cashier (POS) and proof-of-delivery (POD) screens for one selected delivery.
 * bindDeliveryToPos loads a delivery into the POS views, and the delivery's closed and paid state
 * then decides which controls are shown and enabled. Payment is confirmed in a dialog and
 * submitted through PaymentManager. On success the order is marked paid locally and deliveries are
 * reloaded. On error the buttons are re-enabled and the outcome depends on the status code.
 * currentSelectedDelivery is the state every method reads, and status changes are written into
 * both delivery lists and persisted.
 */
package com.garvovel.hub;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.model.DeliveryStatus;
import com.garvovel.hub.model.OrderDto;
import com.garvovel.hub.model.PaymentDto;
import com.garvovel.hub.model.PaymentType;
import com.garvovel.hub.model.User;
import com.garvovel.hub.payment.PaymentManager;
import com.garvovel.hub.session.SessionListener;
import com.garvovel.hub.session.SessionManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements SessionListener {

    /**
     * Static, so it is shared by every instance of the activity and outlives any one of them.
     * updateLocalDeliveryStatus searches it first, and only a match here leads to
     * saveDeliveriesToPrefs.
     */
    private static final List<DeliveryDto> localSalesDeliveries = new ArrayList<>();

    // POS fields

    private TextView tvPosSuratJalanNumber, tvPosTenantName, tvPosPaymentBadge, tvPosBillAmount, tvPosCashSummary;
    private View btnPosMethodCash;
    private View btnPosMethodTransfer;
    private View btnCheckPaymentHistory;
    private View layoutPosActive, layoutPosEmpty;
    private View btnGoToPod;
    /**
     * The delivery that both the POS and POD screens act on. Null means nothing is chosen, which
     * isDeliveryClosed treats as closed. Every view field is null-checked before use, so the
     * methods still run when a view is not bound.
     */
    private DeliveryDto currentSelectedDelivery;

    // POD fields
    private EditText etPodRecipientName;
    private View layoutPodActive, layoutPodEmpty;
    private TextView tvPodEmptyTitle, tvPodEmptySubtitle;
    private TextView btnPodEmptyActionText;

    /**
     * Instance-level copy of deliveries. updateLocalDeliveryStatus changes the matching entry here
     * together with the static list, but a match here alone does not trigger a save.
     */
    private final List<DeliveryDto> allDeliveriesCache = new ArrayList<>();
    /**
     * Whole-unit bill amount. bindDeliveryToPos replaces it with the rounded order total, for
     * example 201000.6 becomes 201001, but only when the delivery has an order; otherwise the
     * previous value stays.
     */
    private long posBillAmount = 402000;


    /**
     * A null delivery is ignored and the previous selection is kept. Missing fields fall back to
     * placeholders: an absent delivery number shows "Surat Jalan #82" for id 82, a missing tenant
     * shows "-", and a missing order or payment method shows COD. calculatePosChange runs after
     * the bill amount is updated, and refreshPosState runs last so visibility matches the new
     * selection. The POD recipient field is prefilled with the tenant name, or left empty.
     */
    public void bindDeliveryToPos(DeliveryDto delivery) {
        if (delivery == null) return;
        currentSelectedDelivery = delivery;
        if (tvPosSuratJalanNumber != null) {
            String num = delivery.getDeliveryNumber() != null ? delivery.getDeliveryNumber() : ("#" + delivery.getId());
            tvPosSuratJalanNumber.setText("Surat Jalan " + num);
        }
        if (tvPosTenantName != null) {
            tvPosTenantName.setText(delivery.getTenantName() != null ? delivery.getTenantName() : "-");
        }
        if (tvPosPaymentBadge != null) {
            String payType = (delivery.getOrder() != null && delivery.getOrder().getPaymentMethod() != null)
                    ? delivery.getOrder().getPaymentMethod().toUpperCase()
                    : "COD";
            tvPosPaymentBadge.setText(payType);
        }
        if (delivery.getOrder() != null) {
            posBillAmount = Math.round(delivery.getOrder().getTotal());
            if (tvPosBillAmount != null) {
                tvPosBillAmount.setText(delivery.getOrder().getFormattedTotalAmount());
            }
        }
        calculatePosChange();

        if (etPodRecipientName != null) {
            etPodRecipientName.setText(delivery.getTenantName() != null ? delivery.getTenantName() : "");
        }

        refreshPosState();
    }

    /**
     * Null counts as closed. Only the three terminal statuses close a delivery, so any other
     * value, including a null status, is treated as open.
     */
    private boolean isDeliveryClosed(DeliveryDto d) {
        if (d == null) return true;
        DeliveryStatus st = d.getDeliveryStatus();
        return st == DeliveryStatus.DELIVERED
                || st == DeliveryStatus.CANCELLED
                || st == DeliveryStatus.FAILED;
    }

    /**
     * Paid only when an order exists and reports itself paid; a delivery without an order always
     * counts as unpaid.
     */
    private boolean isDeliveryPaid(DeliveryDto d) {
        return d != null && d.getOrder() != null && d.getOrder().isPaid();
    }

    /**
     * Checks run in priority order: no selection, already delivered, otherwise closed, not yet
     * paid. The delivered case is tested before the general closed case so it gets its own
     * message. Returns true only when no check produced a message. Passing false for showMessage
     * lets a caller test the condition without showing a toast.
     */
    private boolean canProceedToPod(boolean showMessage) {
        DeliveryDto d = currentSelectedDelivery;
        String msg = null;
        if (d == null) {
            msg = "Pilih antaran aktif terlebih dahulu dari tab Antaran.";
        } else if (d.getDeliveryStatus() == DeliveryStatus.DELIVERED) {
            msg = "Antaran ini sudah diserahterimakan dan tidak dapat diulang.";
        } else if (isDeliveryClosed(d)) {
            msg = "Antaran ini sudah tidak aktif.";
        } else if (!isDeliveryPaid(d)) {
            msg = "Selesaikan pembayaran di Kasir POS terlebih dahulu sebelum serah terima.";
        }
        if (msg != null && showMessage) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        return msg == null;
    }

    /**
     * A closed or missing selection shows the empty layout and returns before any button or POD
     * state is touched. Otherwise the payment buttons are enabled only while unpaid and the POD
     * button only once paid. Disabled controls are dimmed to 0.45 alpha.
     */
    private void refreshPosState() {
        DeliveryDto d = currentSelectedDelivery;
        boolean closed = isDeliveryClosed(d);
        boolean paid = isDeliveryPaid(d);

        if (layoutPosActive != null) layoutPosActive.setVisibility(closed ? View.GONE : View.VISIBLE);
        if (layoutPosEmpty != null) layoutPosEmpty.setVisibility(closed ? View.VISIBLE : View.GONE);

        if (closed) return;

        boolean canPay = !paid;
        if (btnPosMethodCash != null) {
            btnPosMethodCash.setEnabled(canPay);
            btnPosMethodCash.setAlpha(canPay ? 1f : 0.45f);
        }
        if (btnPosMethodTransfer != null) {
            btnPosMethodTransfer.setEnabled(canPay);
            btnPosMethodTransfer.setAlpha(canPay ? 1f : 0.45f);
        }
        if (btnGoToPod != null) {
            btnGoToPod.setEnabled(paid);
            btnGoToPod.setAlpha(paid ? 1f : 0.45f);
        }
        if (tvPosCashSummary != null) {
            tvPosCashSummary.setText(paid
                    ? "LUNAS - pembayaran sudah tercatat. Lanjutkan ke serah terima."
                    : "Silakan pilih metode pelunasan (Tunai atau Transfer).");
        }

        // Reached only for an open delivery. On the closed path above, the POD layouts keep
        // whatever visibility they had before.
        refreshPodState();
    }

    /**
     * The proceed condition matches canProceedToPod but shows no messages. The layouts are toggled
     * only when both are bound. The empty-state text is chosen in this order: no selection,
     * unpaid, delivered, other. Because unpaid is tested before delivered, a delivered but unpaid
     * delivery shows the payment prompt.
     */
    private void refreshPodState() {
        DeliveryDto d = currentSelectedDelivery;
        boolean canProceed = d != null && !isDeliveryClosed(d) && isDeliveryPaid(d);
        if (layoutPodActive != null && layoutPodEmpty != null) {
            layoutPodActive.setVisibility(canProceed ? View.VISIBLE : View.GONE);
            layoutPodEmpty.setVisibility(canProceed ? View.GONE : View.VISIBLE);
        }
        if (!canProceed && tvPodEmptySubtitle != null) {
            if (d == null) {
                if (tvPodEmptyTitle != null) tvPodEmptyTitle.setText("Belum Ada Antaran Dipilih");
                tvPodEmptySubtitle.setText("Pilih antaran aktif terlebih dahulu dari tab Antaran untuk melakukan serah terima.");
                if (btnPodEmptyActionText != null) btnPodEmptyActionText.setText("Buka Daftar Antaran");
            } else if (!isDeliveryPaid(d)) {
                if (tvPodEmptyTitle != null) tvPodEmptyTitle.setText("Pembayaran Belum Diselesaikan");
                tvPodEmptySubtitle.setText("Selesaikan pembayaran transaksi di Kasir POS terlebih dahulu sebelum serah terima barang.");
                if (btnPodEmptyActionText != null) btnPodEmptyActionText.setText("Buka Kasir POS");
            } else if (d.getDeliveryStatus() == DeliveryStatus.DELIVERED) {
                if (tvPodEmptyTitle != null) tvPodEmptyTitle.setText("Antaran Sudah Selesai");
                tvPodEmptySubtitle.setText("Bukti serah terima POD untuk toko ini sudah berhasil tersimpan di sistem.");
                if (btnPodEmptyActionText != null) btnPodEmptyActionText.setText("Buka Daftar Antaran");
            } else {
                if (tvPodEmptyTitle != null) tvPodEmptyTitle.setText("Antaran Tidak Aktif");
                // Shows the raw status string, or "-" when it is absent.
                tvPodEmptySubtitle.setText("Status antaran: " + (d.getStatus() != null ? d.getStatus() : "-"));
                if (btnPodEmptyActionText != null) btnPodEmptyActionText.setText("Buka Daftar Antaran");
            }
        }
    }

    /**
     * Sets only the local paid flag, with no server call. refreshPosState runs even when there is
     * no order to mark.
     */
    private void markCurrentDeliveryPaid() {
        if (currentSelectedDelivery != null && currentSelectedDelivery.getOrder() != null) {
            currentSelectedDelivery.getOrder().setPaid(true);
        }
        refreshPosState();
    }

    /**
     * Guards run in this order: no selection, closed, already paid, then an unusable total (no
     * order, NaN, infinite, or zero or less). Closed is tested before paid, so a finished delivery
     * reports that it has no active bill. Any receipt method other than TRANSFER, compared
     * case-insensitively, is handled as cash.
     */
    private void showConfirmPaymentDialog(String receiptMethod) {
        if (currentSelectedDelivery == null) {
            Toast.makeText(this, "Silakan pilih antaran terlebih dahulu dari daftar antaran.", Toast.LENGTH_SHORT).show();
            return;
        }

        OrderDto order = currentSelectedDelivery.getOrder();

        if (isDeliveryClosed(currentSelectedDelivery)) {
            Toast.makeText(this, "Antaran ini sudah selesai. Tidak ada tagihan aktif.", Toast.LENGTH_SHORT).show();
            refreshPosState();
            return;
        }

        if (order != null && order.isPaid()) {
            Toast.makeText(this, "Order ini sudah LUNAS. Pembayaran tidak dapat dilakukan dua kali.", Toast.LENGTH_LONG).show();
            refreshPosState();
            return;
        }

        if (order == null || Double.isNaN(order.getTotal()) || Double.isInfinite(order.getTotal()) || order.getTotal() <= 0) {
            Toast.makeText(this, "Data order atau total tagihan tidak valid dari server.", Toast.LENGTH_SHORT).show();
            return;
        }

        String orderNum = order.getOrderNumber() != null ? order.getOrderNumber() : ("#" + currentSelectedDelivery.getOrderId());
        String amountFormatted = order.getFormattedTotalAmount();
        // The contract type submitted to the server comes from the order's own payment type
        // string, not from the receipt method the driver picked.
        PaymentType transactionType = PaymentType.fromString(order.getPaymentType());

        String referenceNumber;
        String notes;
        String methodLabel;

        // The reference number combines the method prefix and the delivery id, so cash for
        // delivery 81 gives CASH-DELIV-81.
        if ("TRANSFER".equalsIgnoreCase(receiptMethod)) {
            referenceNumber = "TRANSFER-DELIV-" + currentSelectedDelivery.getId();
            notes = "Diterima via transfer bank (BCA/BRI) di lokasi.";
            methodLabel = "Transfer Bank (BCA/BRI)";
        } else {
            referenceNumber = "CASH-DELIV-" + currentSelectedDelivery.getId();
            notes = "Diterima tunai oleh pengemudi di lokasi.";
            methodLabel = "Tunai (Cash)";
        }

        new AlertDialog.Builder(this)
                .setTitle("Konfirmasi Pembayaran")
                .setMessage("Catat pelunasan pembayaran?\n\n" +
                        "• Antaran: #" + currentSelectedDelivery.getId() + "\n" +
                        "• Order: " + orderNum + "\n" +
                        "• Tenan: " + (currentSelectedDelivery.getTenantName() != null ? currentSelectedDelivery.getTenantName() : "-") + "\n" +
                        "• Tipe Kontrak Order: " + transactionType.getDisplayName() + "\n" +
                        "• Metode Penerimaan: " + methodLabel + "\n" +
                        "• Nominal Tagihan: " + amountFormatted + "\n\n" +
                        "Nominal pembayaran akan dicatat sesuai total tagihan server.")
                .setPositiveButton("Bayar Sekarang", (d, w) -> performSubmitPayment(transactionType, receiptMethod, referenceNumber, notes))
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Re-checks paid and closed because the state can change between opening the dialog and
     * tapping confirm. A missing user ends the session instead of submitting.
     */
    private void performSubmitPayment(PaymentType type, String receiptMethod, String referenceNumber, String notes) {
        if (currentSelectedDelivery == null) return;

        if (isDeliveryPaid(currentSelectedDelivery) || isDeliveryClosed(currentSelectedDelivery)) {
            refreshPosState();
            return;
        }

        SessionManager sessionManager = SessionManager.getInstance(this);
        User currentUser = sessionManager.getCurrentUser();
        if (currentUser == null) {
            Toast.makeText(this, "Sesi login berakhir. Silakan login kembali.", Toast.LENGTH_SHORT).show();
            onSessionExpired();
            return;
        }

        // The payment and history buttons are disabled before the asynchronous call so the driver
        // cannot submit twice while a request is in flight.
        if (btnPosMethodCash != null) btnPosMethodCash.setEnabled(false);
        if (btnPosMethodTransfer != null) btnPosMethodTransfer.setEnabled(false);
        if (btnCheckPaymentHistory != null) btnCheckPaymentHistory.setEnabled(false);
        if (tvPosCashSummary != null) tvPosCashSummary.setText("Memproses pembayaran ke server...");

        PaymentManager.getInstance().submitDeliveryPayment(
                currentUser,
                currentSelectedDelivery,
                type,
                referenceNumber,
                notes,
                new PaymentManager.PaymentCallback() {
                    @Override
                    public void onLoading(boolean isLoading) {
                    }

                    @Override
                    public void onSuccess(PaymentDto payment) {
                        // Callback bodies are posted to the UI thread so views are only touched
                        // there. The payment buttons stay disabled and history becomes available.
                        // markCurrentDeliveryPaid then re-runs refreshPosState, which resets the
                        // summary text and button states from the paid flag. Deliveries are
                        // reloaded last.
                        runOnUiThread(() -> {
                            if (btnPosMethodCash != null) {
                                btnPosMethodCash.setEnabled(false);
                            }
                            if (btnPosMethodTransfer != null) {
                                btnPosMethodTransfer.setEnabled(false);
                            }
                            if (btnCheckPaymentHistory != null) {
                                btnCheckPaymentHistory.setEnabled(true);
                            }
                            if (tvPosCashSummary != null) {
                                tvPosCashSummary.setText("LUNAS (" + payment.getFormattedAmount() + ") - " + payment.getPaymentTypeEnum().getDisplayName());
                            }

                            refreshDriverReconciliation();
                            markCurrentDeliveryPaid();

                            Toast.makeText(MainActivity.this,
                                    "Pembayaran Berhasil: " + payment.getFormattedAmount() + " (" + payment.getStatus() + ")",
                                    Toast.LENGTH_SHORT).show();

                            showThermalReceiptDialog();
                            loadDeliveries();
                        });
                    }

                    @Override
                    public void onError(String message, int code) {
                        // The buttons are re-enabled first, and then the outcome depends on the
                        // code. 401 ends the session. For 422, a message containing "lunas" in any
                        // case, such as "Order sudah LUNAS", is taken to mean the order is already
                        // paid, so it is marked paid locally.
                        runOnUiThread(() -> {
                            if (btnPosMethodCash != null) btnPosMethodCash.setEnabled(true);
                            if (btnPosMethodTransfer != null) btnPosMethodTransfer.setEnabled(true);
                            if (btnCheckPaymentHistory != null) btnCheckPaymentHistory.setEnabled(true);

                            if (code == 401) {
                                onSessionExpired();
                            } else if (code == -2) {
                                if (tvPosCashSummary != null) tvPosCashSummary.setText("" + message);
                                Toast.makeText(MainActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                            } else if (code == 403) {
                                if (tvPosCashSummary != null) tvPosCashSummary.setText("" + message);
                                Toast.makeText(MainActivity.this, "" + message, Toast.LENGTH_LONG).show();
                            } else if (code == 422) {
                                if (message != null && message.toLowerCase(Locale.ROOT).contains("lunas")) {
                                    markCurrentDeliveryPaid();
                                }
                                if (tvPosCashSummary != null) tvPosCashSummary.setText("" + message);
                                Toast.makeText(MainActivity.this, "Validasi Gagal: " + message, Toast.LENGTH_LONG).show();
                            } else if (code == 429) {
                                if (tvPosCashSummary != null) tvPosCashSummary.setText("" + message);
                                Toast.makeText(MainActivity.this, "" + message, Toast.LENGTH_LONG).show();
                            } else if (code == 0) {
                                String timeoutMsg = "Koneksi terputus. Status pembayaran belum terkonfirmasi. " +
                                        "Jangan lakukan pembayaran ulang sebelum memeriksa riwayat pembayaran atau menghubungi admin.";
                                if (tvPosCashSummary != null) tvPosCashSummary.setText(timeoutMsg);
                                // Passes the delivery that is selected when the callback runs.
                                showPaymentTimeoutDialog(currentSelectedDelivery);
                            } else {
                                if (tvPosCashSummary != null) tvPosCashSummary.setText("" + message);
                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
        );
    }

    /**
     * Skipped when there is no delivery or the activity is finishing, so a dialog is never shown
     * for an activity that is going away. Only the positive button triggers the server status
     * check.
     */
    private void showPaymentTimeoutDialog(DeliveryDto delivery) {
        if (delivery == null || isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Status Pembayaran Belum Terkonfirmasi")
                .setMessage("Koneksi terputus saat memproses pembayaran.\n\n" +
                        "Status pembayaran di server belum terkonfirmasi.\n" +
                        "JANGAN lakukan pembayaran ulang sebelum memeriksa status pembayaran atau menghubungi admin untuk mencegah pembayaran ganda.\n\n" +
                        "Apakah Anda ingin memeriksa riwayat pembayaran di server sekarang?")
                .setPositiveButton("Periksa Status Server", (d, w) -> checkPaymentStatusFromServer(delivery))
                .setNegativeButton("Tutup", null)
                .show();
    }

    /**
     * Starts reconciliation loading at page 1 with a fresh empty list.
     */
    private void refreshDriverReconciliation() {
        loadReconciliationPage(1, new ArrayList<>());
    }


    /**
     * Update status antaran secara dinamis di memori aplikasi dan persistensi
     */
    private boolean updateLocalDeliveryStatus(long deliveryId, DeliveryStatus targetStatus, String notes) {
        // Lookup order: the static list, then the current selection, then three fixed ids. Only a
        // match in the static list saves everything through saveDeliveriesToPrefs. The fallbacks
        // save a single record through saveLocalDelivery. Notes are replaced only when non-blank,
        // so a blank note keeps the existing one. Returns false when nothing matched.
        boolean updated = false;
        
        for (DeliveryDto d : localSalesDeliveries) {
            if (d.getId() == deliveryId) {
                d.setStatus(targetStatus.getValue());
                if (notes != null && !notes.trim().isEmpty()) {
                    d.setNotes(notes);
                }
                updated = true;
                break;
            }
        }

        // The cache is updated even when the static list had no match. A match here alone leaves
        // updated false, so execution falls through to the fallbacks.
        for (DeliveryDto d : allDeliveriesCache) {
            if (d.getId() == deliveryId) {
                d.setStatus(targetStatus.getValue());
                if (notes != null && !notes.trim().isEmpty()) {
                    d.setNotes(notes);
                }
                break;
            }
        }

        if (updated) {
            saveDeliveriesToPrefs();
            return true;
        }
        
        // Fallback ke currentSelectedDelivery
        if (currentSelectedDelivery != null && currentSelectedDelivery.getId() == deliveryId) {
            currentSelectedDelivery.setStatus(targetStatus.getValue());
            if (notes != null && !notes.trim().isEmpty()) {
                currentSelectedDelivery.setNotes(notes);
            }
            saveLocalDelivery(currentSelectedDelivery);
            return true;
        }

        // Fallback simulasi demo lokal untuk ID 81, 82 & 83
        if (deliveryId == 81 || deliveryId == 82 || deliveryId == 83) {
            // Builds a new record from hardcoded values each time. The order number suffix is the
            // id minus 80, so id 83 gives suffix 3. Earlier notes or changes to that id are not
            // carried over, and only the new status and a non-blank note are applied.
            DeliveryDto demo = createDemoDelivery(
                    deliveryId,
                    "ORD-202610-00" + (deliveryId - 80),
                    deliveryId == 81 ? "Toko Berkah Barokah" : (deliveryId == 82 ? "Warung Sejahtera Mandiri" : "Minimarket Barokah Abadi"),
                    deliveryId == 81 ? "Jl. Raya Fatmawati No. 42" : (deliveryId == 82 ? "Jl. Tebet Barat Raya No. 15" : "Jl. Pasar Baru No. 8"),
                    deliveryId == 81 ? 96 : (deliveryId == 82 ? 48 : 120),
                    deliveryId == 81 ? 402000 : (deliveryId == 82 ? 201000 : 502500),
                    deliveryId == 81 ? "COD" : (deliveryId == 82 ? "CBD" : "TOP")
            );
            demo.setStatus(targetStatus.getValue());
            if (notes != null && !notes.trim().isEmpty()) {
                demo.setNotes(notes);
            }
            saveLocalDelivery(demo);
            return true;
        }

        return false;
    }
}
