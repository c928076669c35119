/*
 * Shows one delivery in a detail dialog and lets the driver move it through its statuses, sending
 * each change to the server through performUpdateDeliveryStatus. showDeliveryDetailDialog fills
 * the dialog from a DeliveryDto and shows exactly one action section, chosen by the current
 * status. That section's buttons either call performUpdateDeliveryStatus directly or go through
 * showReportDeliveryFailedDialog first. While a request is in flight, the isUpdatingDeliveryStatus
 * flag blocks any new one. When the server rejects a change with a code other than 401, 403 or
 * 422, or the request fails outright, the code falls back to updateLocalDeliveryStatus and redraws
 * from the local copy.
 */
package com.garvovel.hub;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.model.DeliveryStatus;
import com.garvovel.hub.model.OrderDto;
import com.garvovel.hub.model.OrderItemDto;
import com.garvovel.hub.model.UpdateDeliveryStatusRequest;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.network.ApiResponse;
import com.garvovel.hub.session.SessionListener;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements SessionListener {

    // Debounce lock for status updates
    private boolean isUpdatingDeliveryStatus = false;

    /**
     * A null delivery shows nothing. Each button listener captures this dialog, so a successful
     * update can dismiss it.
     */
    public void showDeliveryDetailDialog(DeliveryDto delivery) {
        if (delivery == null) {
            return;
        }
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delivery_detail, null);

        TextView tvTitle = dialogView.findViewById(R.id.tvDetailTitle);
        TextView tvOrderNum = dialogView.findViewById(R.id.tvDetailOrderNumber);
        TextView tvStatusBadge = dialogView.findViewById(R.id.tvDetailStatusBadge);
        TextView tvTenantName = dialogView.findViewById(R.id.tvDetailTenantName);
        TextView tvTenantAddress = dialogView.findViewById(R.id.tvDetailTenantAddress);
        TextView tvTenantPhone = dialogView.findViewById(R.id.tvDetailTenantPhone);
        TextView tvPaymentType = dialogView.findViewById(R.id.tvDetailPaymentType);
        TextView tvTotalAmount = dialogView.findViewById(R.id.tvDetailTotalAmount);
        TextView tvNotes = dialogView.findViewById(R.id.tvDetailNotes);
        LinearLayout containerItems = dialogView.findViewById(R.id.containerDetailItemsList);
        Button btnStatusPickup = dialogView.findViewById(R.id.btnStatusPickup);
        Button btnStatusInTransit = dialogView.findViewById(R.id.btnStatusInTransit);
        View layoutInTransit = dialogView.findViewById(R.id.layoutInTransitActions);
        Button btnArrivedAndPay = dialogView.findViewById(R.id.btnStatusArrivedAndPay);
        Button btnStatusFailed = dialogView.findViewById(R.id.btnStatusFailed);
        View layoutDelivered = dialogView.findViewById(R.id.layoutDeliveredInfo);
        View layoutFailed = dialogView.findViewById(R.id.layoutFailedInfo);
        TextView tvFailedReason = dialogView.findViewById(R.id.tvFailedReasonDisplay);
        Button btnRetry = dialogView.findViewById(R.id.btnRetryInTransit);
        TextView tvTerminalInfo = dialogView.findViewById(R.id.tvStatusTerminalInfo);
        ProgressBar pbTransition = dialogView.findViewById(R.id.pbStatusTransitionLoading);
        Button btnOpenPos = dialogView.findViewById(R.id.btnDetailOpenPos);
        Button btnClose = dialogView.findViewById(R.id.btnCloseDeliveryDetail);

        // A delivery with no number falls back to its id, e.g. id 42 gives "Antaran #42".
        String titleNumber = delivery.getDeliveryNumber() != null
                ? delivery.getDeliveryNumber() : "Antaran #" + delivery.getId();
        tvTitle.setText(titleNumber);

        // Order notes win over the delivery's own notes when choosing the text that
        // resolveSplitOrderLabel inspects; if both are null, null is passed.
        String detailOrdNotes = delivery.getOrder() != null && delivery.getOrder().getNotes() != null
                ? delivery.getOrder().getNotes() : delivery.getNotes();
        String detailSplitLabel = resolveSplitOrderLabel(titleNumber, detailOrdNotes);
        // The order part is added only for a positive orderId. For example, id 42 and orderId 17
        // give "ID Antaran: #42 • Order #17", and orderId 0 gives just "ID Antaran: #42".
        String baseDetailSub = "ID Antaran: #" + delivery.getId()
                + (delivery.getOrderId() > 0L ? " \u2022 Order #" + delivery.getOrderId() : "");
        tvOrderNum.setText(detailSplitLabel != null ? baseDetailSub + " \u2022 " + detailSplitLabel : baseDetailSub);

        tvTenantName.setText(delivery.getTenantName() != null ? delivery.getTenantName() : "Tenan");
        tvTenantAddress.setText(delivery.getTenantAddress() != null ? delivery.getTenantAddress() : "-");
        tvTenantPhone.setText("Telp: " + (delivery.getTenantPhone() != null ? delivery.getTenantPhone() : "-"));

        DeliveryStatus currentStatus = delivery.getDeliveryStatus();
        // When getDeliveryStatus returns null, the badge shows the raw status string and takes the
        // orange style from the final else branch. PENDING and ASSIGNED also get orange, since
        // neither has its own case.
        String badgeText = currentStatus != null ? currentStatus.getDisplayName() : delivery.getStatus();
        tvStatusBadge.setText(badgeText);
        if (currentStatus == DeliveryStatus.PICKED_UP) {
            tvStatusBadge.setBackgroundResource(R.drawable.bg_pill_blue);
            tvStatusBadge.setTextColor(Color.parseColor("#0369A1"));
        } else if (currentStatus == DeliveryStatus.IN_TRANSIT) {
            tvStatusBadge.setBackgroundResource(R.drawable.bg_pill_blue);
            tvStatusBadge.setTextColor(Color.parseColor("#1D4ED8"));
        } else if (currentStatus == DeliveryStatus.DELIVERED) {
            tvStatusBadge.setBackgroundResource(R.drawable.bg_pill_green);
            tvStatusBadge.setTextColor(Color.parseColor("#065F46"));
        } else if (currentStatus == DeliveryStatus.FAILED) {
            tvStatusBadge.setBackgroundResource(R.drawable.bg_badge_pill_red_outline);
            tvStatusBadge.setTextColor(Color.parseColor("#B91C1C"));
        } else {
            tvStatusBadge.setBackgroundResource(R.drawable.bg_pill_orange);
            tvStatusBadge.setTextColor(Color.parseColor("#B45309"));
        }

        OrderDto order = delivery.getOrder();
        if (order != null) {
            // A missing payment method is shown as "COD". A present one is upper-cased, so
            // "transfer" shows as "TRANSFER".
            String payType = delivery.getOrder().getPaymentMethod() != null
                    ? delivery.getOrder().getPaymentMethod().toUpperCase() : "COD";
            tvPaymentType.setText(payType);
            tvTotalAmount.setText(delivery.getOrder().getFormattedTotalAmount());
            if (containerItems != null) {
                // Clears any rows already in the container before adding new ones.
                containerItems.removeAllViews();
                List<OrderItemDto> items = delivery.getOrder().getItems();
                if (items != null && !items.isEmpty()) {
                    for (int i = 0; i < items.size(); i++) {
                        OrderItemDto orderItem = items.get(i);
                        LinearLayout row = new LinearLayout(this);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        // These padding values are raw pixels, because setPadding takes pixels, so
                        // rows look denser on high-density screens.
                        row.setPadding(16, 12, 16, 12);
                        // Zebra striping on odd rows
                        if (i % 2 == 1) {
                            row.setBackgroundColor(Color.parseColor("#EDF2F7"));
                        }

                        LinearLayout colLeft = new LinearLayout(this);
                        colLeft.setOrientation(LinearLayout.VERTICAL);
                        // A zero width with weight 1 makes the name and price column take all the
                        // width the subtotal does not use, which keeps the subtotal against the
                        // right edge.
                        colLeft.setLayoutParams(new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                        TextView tvName = new TextView(this);
                        tvName.setText(orderItem.getProductName());
                        tvName.setTextSize(13.0f);
                        tvName.setTypeface(null, Typeface.BOLD);
                        tvName.setTextColor(ContextCompat.getColor(this, R.color.gray_900));

                        TextView tvPriceInfo = new TextView(this);
                        // Produces text such as "3x  @ " followed by the unit price run through
                        // OrderDto.formatRupiah.
                        tvPriceInfo.setText(orderItem.getQuantity() + "x  @ "
                                + OrderDto.formatRupiah(orderItem.getUnitPrice()));
                        tvPriceInfo.setTextSize(11.0f);
                        tvPriceInfo.setTextColor(ContextCompat.getColor(this, R.color.gray_600));

                        colLeft.addView(tvName);
                        colLeft.addView(tvPriceInfo);

                        TextView tvSubtotal = new TextView(this);
                        tvSubtotal.setText(orderItem.getFormattedSubtotal());
                        tvSubtotal.setTextSize(13.0f);
                        tvSubtotal.setTypeface(null, Typeface.BOLD);
                        tvSubtotal.setTextColor(Color.parseColor("#059669"));
                        tvSubtotal.setGravity(Gravity.END);

                        row.addView(colLeft);
                        row.addView(tvSubtotal);
                        containerItems.addView(row);
                    }
                } else {
                    // With an order but no items, the container shows a single line from
                    // getItemSummary instead of per-item rows.
                    TextView emptyItemRow = new TextView(this);
                    emptyItemRow.setText("\u2022 " + delivery.getItemSummary());
                    emptyItemRow.setPadding(12, 12, 12, 12);
                    emptyItemRow.setTextColor(ContextCompat.getColor(this, R.color.gray_600));
                    containerItems.addView(emptyItemRow);
                }
            }
        } else {
            // Without an order, payment and total use fixed placeholders, and the item list falls
            // back to the same single summary line.
            tvPaymentType.setText("COD");
            tvTotalAmount.setText("Rp0");
            if (containerItems != null) {
                containerItems.removeAllViews();
                TextView emptyItemRow = new TextView(this);
                emptyItemRow.setText("\u2022 " + delivery.getItemSummary());
                emptyItemRow.setPadding(12, 12, 12, 12);
                emptyItemRow.setTextColor(ContextCompat.getColor(this, R.color.gray_600));
                containerItems.addView(emptyItemRow);
            }
        }

        String notesText = "Catatan: " + (delivery.getNotes() != null ? delivery.getNotes() : "-");
        if (delivery.getScheduledAt() != null) {
            // Schedule and arrival times are added on separate lines only when present, so the
            // notes box grows from one line to three at most.
            notesText = notesText + "\nJadwal: " + formatIsoDateTimeIndo(delivery.getScheduledAt());
        }
        if (delivery.getDeliveredAt() != null) {
            notesText = notesText + "\nTiba: " + formatIsoDateTimeIndo(delivery.getDeliveredAt());
        }
        tvNotes.setText(notesText);

        // The dialog is built before the buttons are wired because their listeners capture it.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).setCancelable(true).create();
        if (dialog.getWindow() != null) {
            // A transparent window background lets only the inflated layout's own background draw,
            // with no default dialog frame around it.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Hide all status-specific sections, then reveal the one for the current status
        if (btnStatusPickup != null) btnStatusPickup.setVisibility(View.GONE);
        // Every section is hidden first so that at most one status section is visible, whatever
        // the layout's default visibility.
        if (btnStatusInTransit != null) btnStatusInTransit.setVisibility(View.GONE);
        if (layoutInTransit != null) layoutInTransit.setVisibility(View.GONE);
        if (layoutDelivered != null) layoutDelivered.setVisibility(View.GONE);
        if (layoutFailed != null) layoutFailed.setVisibility(View.GONE);
        if (tvTerminalInfo != null) tvTerminalInfo.setVisibility(View.GONE);
        if (btnOpenPos != null) btnOpenPos.setVisibility(View.GONE);

        // PENDING and ASSIGNED share the pickup action. Passing the button as a toggle disables it
        // while the request runs.
        if (currentStatus == DeliveryStatus.ASSIGNED || currentStatus == DeliveryStatus.PENDING) {
            if (btnStatusPickup != null) {
                btnStatusPickup.setVisibility(View.VISIBLE);
                btnStatusPickup.setOnClickListener(v -> performUpdateDeliveryStatus(delivery.getId(),
                        DeliveryStatus.PICKED_UP, "Barang sudah di-pick up oleh driver", dialog, pbTransition,
                        btnStatusPickup));
            }
        } else if (currentStatus == DeliveryStatus.PICKED_UP) {
            if (btnStatusInTransit != null) {
                btnStatusInTransit.setVisibility(View.VISIBLE);
                btnStatusInTransit.setOnClickListener(v -> performUpdateDeliveryStatus(delivery.getId(),
                        DeliveryStatus.IN_TRANSIT, "Driver memulai pengantaran ke lokasi tujuan", dialog,
                        pbTransition, btnStatusInTransit));
            }
        } else if (currentStatus == DeliveryStatus.IN_TRANSIT) {
            // IN_TRANSIT shows a group with two actions, arrived-and-pay and report-failed,
            // instead of a single status button.
            if (layoutInTransit != null) {
                layoutInTransit.setVisibility(View.VISIBLE);
            }
            if (btnArrivedAndPay != null) {
                // This sends no status update. It closes the detail dialog, passes the delivery to
                // bindDeliveryToPos and switches to tab index 1, where payment continues.
                btnArrivedAndPay.setOnClickListener(v -> {
                    dialog.dismiss();
                    bindDeliveryToPos(delivery);
                    selectTab(1);
                    Toast.makeText(this,
                            "Barang tiba di lokasi. Silakan lanjutkan pelunasan di menu Kasir POS.",
                            Toast.LENGTH_SHORT).show();
                });
            }
            if (btnStatusFailed != null) {
                // The detail dialog and its progress bar are passed on so that a successful FAILED
                // update can dismiss this dialog and show loading here.
                btnStatusFailed.setOnClickListener(v -> showReportDeliveryFailedDialog(delivery, dialog,
                        pbTransition));
            }
        } else if (currentStatus == DeliveryStatus.DELIVERED) {
            if (layoutDelivered != null) {
                layoutDelivered.setVisibility(View.VISIBLE);
            }
            // Only the delivered state fills the proof section, and it does so from the inflated
            // view.
            bindPodProofsToDetailDialog(delivery, dialogView);
        } else if (currentStatus == DeliveryStatus.FAILED) {
            if (layoutFailed != null) {
                layoutFailed.setVisibility(View.VISIBLE);
            }
            if (tvFailedReason != null) {
                String reasonStr;
                // Notes that are null, empty or only whitespace show as "Tidak ada keterangan".
                // Otherwise the untrimmed notes are shown.
                if (delivery.getNotes() != null && !delivery.getNotes().trim().isEmpty()) {
                    reasonStr = delivery.getNotes();
                } else {
                    reasonStr = "Tidak ada keterangan";
                }
                tvFailedReason.setText("Alasan: " + reasonStr);
            }
            if (btnRetry != null) {
                // Retrying a failed delivery sends IN_TRANSIT again, not PICKED_UP.
                btnRetry.setOnClickListener(v -> performUpdateDeliveryStatus(delivery.getId(),
                        DeliveryStatus.IN_TRANSIT, "Mencoba pengantaran ulang ke lokasi pelanggan", dialog,
                        pbTransition, btnRetry));
            }
        } else {
            // Any status not handled above, including a null status, gets no action buttons and
            // only a text line repeating badgeText.
            if (tvTerminalInfo != null) {
                tvTerminalInfo.setVisibility(View.VISIBLE);
                tvTerminalInfo.setText("Status pengantaran: " + badgeText);
            }
        }

        // btnClose is not null-checked, unlike the status views, so the layout must contain it.
        btnClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Collects a failure reason and then calls performUpdateDeliveryStatus with FAILED. The parent
     * dialog and its loading bar are handed through so the update's result applies to the detail
     * dialog, not to this one.
     */
    private void showReportDeliveryFailedDialog(DeliveryDto delivery, AlertDialog parentDialog,
            ProgressBar parentLoading) {
        View failedView = LayoutInflater.from(this).inflate(R.layout.dialog_delivery_failed_report, null);
        RadioGroup rgFailedReasons = failedView.findViewById(R.id.rgFailedReasons);
        RadioButton rbShopClosed = failedView.findViewById(R.id.rbFailShopClosed);
        RadioButton rbOwnerAway = failedView.findViewById(R.id.rbFailOwnerAway);
        RadioButton rbRejected = failedView.findViewById(R.id.rbFailRejected);
        RadioButton rbAddressNotFound = failedView.findViewById(R.id.rbFailAddressNotFound);
        RadioButton rbOther = failedView.findViewById(R.id.rbFailOther);
        EditText etNotes = failedView.findViewById(R.id.etFailedNotes);
        Button btnSubmit = failedView.findViewById(R.id.btnSubmitFailedReport);
        Button btnCancel = failedView.findViewById(R.id.btnCancelFailedReport);

        // Uses the same transparent window treatment as the detail dialog.
        AlertDialog failedDialog = new AlertDialog.Builder(this).setView(failedView).setCancelable(true).create();
        if (failedDialog.getWindow() != null) {
            failedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        btnCancel.setOnClickListener(v -> failedDialog.dismiss());
        btnSubmit.setOnClickListener(v -> {
            // Shop closed is the default reason when no other option is checked
            String selectedReason = "Toko Tutup / Sedang Libur";
            // Buttons are checked in a fixed order and the first checked one wins. If none of
            // these four is checked, the shop-closed text above stays as the reason.
            if (rbOwnerAway != null && rbOwnerAway.isChecked()) {
                selectedReason = "Pemilik / Penanggung Jawab Tidak di Tempat";
            } else if (rbRejected != null && rbRejected.isChecked()) {
                selectedReason = "Pesanan Ditolak / Dibatalkan Toko";
            } else if (rbAddressNotFound != null && rbAddressNotFound.isChecked()) {
                selectedReason = "Alamat Tidak Ditemukan / Jalan Ditutup";
            } else if (rbOther != null && rbOther.isChecked()) {
                selectedReason = "Lainnya";
            }

            // A missing notes field counts as empty notes.
            String customNotes = etNotes != null ? etNotes.getText().toString().trim() : "";
            // Only "Lainnya" requires typed notes. Submitting it with a blank field shows a toast
            // and keeps this dialog open.
            if (rbOther != null && rbOther.isChecked() && customNotes.isEmpty()) {
                Toast.makeText(this, "Silakan tuliskan keterangan alasan gagal kirim.", Toast.LENGTH_SHORT).show();
                return;
            }

            String fullReasonNote = selectedReason;
            if (!customNotes.isEmpty()) {
                // For example, owner-away with notes "gate locked" sends "Pemilik / Penanggung
                // Jawab Tidak di Tempat (gate locked)".
                fullReasonNote = fullReasonNote + " (" + customNotes + ")";
            }
            // This dialog is closed before the request starts. No buttons are passed, so the
            // varargs array is empty and nothing is disabled.
            failedDialog.dismiss();
            performUpdateDeliveryStatus(delivery.getId(), DeliveryStatus.FAILED, fullReasonNote, parentDialog,
                    parentLoading);
        });
        failedDialog.show();
    }

    /**
     * Sends the change and reports the outcome with toasts. Success closes the dialog only when it
     * is still showing, so passing null or an already-closed dialog is allowed.
     */
    public void performUpdateDeliveryStatus(long deliveryId, DeliveryStatus targetStatus, String notes,
            AlertDialog dialog, ProgressBar pbLoading, Button... buttonsToToggle) {
        // Drops the call when another update is still in flight. It shows no toast and does not
        // queue the call.
        if (isUpdatingDeliveryStatus) {
            return;
        }
        isUpdatingDeliveryStatus = true;
        if (pbLoading != null) {
            pbLoading.setVisibility(View.VISIBLE);
        }
        // Null entries are skipped, so callers may pass buttons that were not found in the layout.
        if (buttonsToToggle != null) {
            for (Button b : buttonsToToggle) {
                if (b != null) {
                    b.setEnabled(false);
                }
            }
        }

        // The request carries the status's getValue form plus the notes.
        UpdateDeliveryStatusRequest request = new UpdateDeliveryStatusRequest(targetStatus.getValue(), notes);
        ApiClient.getInstance().getApiService().updateDeliveryStatus(deliveryId, request)
                .enqueue(new Callback<ApiResponse<DeliveryDto>>() {
            @Override
            public void onResponse(Call<ApiResponse<DeliveryDto>> call, Response<ApiResponse<DeliveryDto>> response) {
                // Retrofit on Android delivers callbacks on the main thread, so the flag and views
                // are touched from the same thread that set them.
                isUpdatingDeliveryStatus = false;
                if (pbLoading != null) {
                    pbLoading.setVisibility(View.GONE);
                }
                if (buttonsToToggle != null) {
                    for (Button b : buttonsToToggle) {
                        if (b != null) {
                            b.setEnabled(true);
                        }
                    }
                }

                // Success needs both a 2xx code and a non-null body. A 2xx with no body falls
                // through to the local fallback branch below.
                if (response.isSuccessful() && response.body() != null) {
                    Toast.makeText(MainActivity.this, "Status berhasil diperbarui ke: " + targetStatus.getDisplayName(),
                            Toast.LENGTH_SHORT).show();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // After a confirmed server change, the list is reloaded through
                    // loadDeliveries, while the fallback branches use
                    // processDeliveriesLoaded(null).
                    loadDeliveries();
                } else if (response.code() == 403) {
                    Toast.makeText(MainActivity.this,
                            "Akses Ditolak: Anda tidak berhak mengubah status antaran ini (403).",
                            Toast.LENGTH_LONG).show();
                } else if (response.code() == 422) {
                    Toast.makeText(MainActivity.this, "Validasi Gagal: Transisi status ditolak oleh server (422).",
                            Toast.LENGTH_SHORT).show();
                } else if (response.code() == 401) {
                    Toast.makeText(MainActivity.this, "Sesi kedaluwarsa. Silakan login kembali.",
                            Toast.LENGTH_SHORT).show();
                } else if (updateLocalDeliveryStatus(deliveryId, targetStatus, notes)) {
                    // Other server errors: fall back to updating the local copy
                    Toast.makeText(MainActivity.this, "Status berhasil diperbarui ke: " + targetStatus.getDisplayName(),
                            Toast.LENGTH_SHORT).show();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Codes such as 500 reach this branch when updateLocalDeliveryStatus returns
                    // true. The user sees the same toast as a server success, even though only the
                    // local copy changed.
                    processDeliveriesLoaded(null);
                } else {
                    // Reached when the local copy could not be updated either, for example when
                    // the delivery is not in it.
                    Toast.makeText(MainActivity.this, "Gagal mengubah status (HTTP " + response.code() + ").",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<DeliveryDto>> call, Throwable t) {
                // onFailure covers requests that produced no HTTP response at all. It resets the
                // same state as onResponse before deciding what to show.
                isUpdatingDeliveryStatus = false;
                if (pbLoading != null) {
                    pbLoading.setVisibility(View.GONE);
                }
                if (buttonsToToggle != null) {
                    for (Button b : buttonsToToggle) {
                        if (b != null) {
                            b.setEnabled(true);
                        }
                    }
                }

                // Offline: try updating the local copy instead
                if (updateLocalDeliveryStatus(deliveryId, targetStatus, notes)) {
                    Toast.makeText(MainActivity.this, "Status berhasil diperbarui ke: " + targetStatus.getDisplayName(),
                            Toast.LENGTH_SHORT).show();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    processDeliveriesLoaded(null);
                } else {
                    // The error text comes from the Throwable's message, which may be null and
                    // would then show as "null".
                    Toast.makeText(MainActivity.this, "Gagal terhubung: " + t.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same as the three-argument form, with null notes.
     */
    private boolean updateLocalDeliveryStatus(long deliveryId, DeliveryStatus targetStatus) {
        return updateLocalDeliveryStatus(deliveryId, targetStatus, null);
    }
}
