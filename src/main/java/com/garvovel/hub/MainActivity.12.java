/*
 * Shows a receipt preview for the selected delivery and prints it on a Bluetooth thermal printer,
 * handles the choice of payment method and payment term on the sales-order page, loads the
 * delivery list, and controls back-press behaviour. The receipt dialog reads the shared amount
 * fields, the selected delivery and its nested order to fill its labels. On print it passes the
 * formatted bytes to ThermalPrinterManager, and a callback updates the print button on the UI
 * thread. Payment selection goes through selectPaymentMethod, which repaints every card and badge
 * and then calls updateTopTenorUi. loadDeliveries uses a busy flag so only one request runs at a
 * time, and it passes the result, or null, to processDeliveriesLoaded.
 */
package com.garvovel.hub;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.printer.ReceiptFormatter;
import com.garvovel.hub.printer.ThermalPrinterManager;
import com.garvovel.hub.session.SessionListener;
import java.util.List;

/**
 * The fields below are shared state between the receipt dialog, payment selection and delivery
 * loading, so each one must be set before the method that reads it runs.
 */
public class MainActivity extends AppCompatActivity implements SessionListener {

    // ── State Variables ──────────────────────────────

    private String currentRole = "delivery"; // e.g. "delivery", "canvasing"
    /**
     * onBackPressed treats tab 0 as the home tab.
     */
    private int currentTab = 0;
    /**
     * Set by the first back press on the home tab and cleared again 2000 ms later.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Stops overlapping delivery requests; both Retrofit callbacks reset it.
     */
    private boolean isLoadingDeliveries = false;

    /**
     * After selectPaymentMethod runs this holds a value matching COD, CBD or TOP, in the caller's
     * letter case.
     */
    private String selectedPaymentMethod = "COD";
    /**
     * updateTopTenorUi only highlights a row when this is 7, 14, 30, 45 or 60; any other value
     * leaves every row unselected.
     */
    private int selectedTopDays = 30;

    // POS Cash Payment Calculation (Dummy values matching receipt example)
    private long posBillAmount = 402_000L;
    /**
     * The receipt dialog uses these amounts only when they are positive; with 402000 and 500000
     * the change shown is 98000.
     */
    private long posTenderAmount = 500_000L;

    /**
     * calculateTotalCartItems sums these only when productQuantities contributes zero.
     */
    private int p1Qty = 0, p2Qty = 0, p3Qty = 0, p4Qty = 0;

    /**
     * showThermalReceiptDialog uses this without a null check, so it must be initialised before
     * that dialog opens.
     */
    private java.text.DecimalFormat currencyFormatter;

    /**
     * These view references may be null; every use below checks for null first, so the payment
     * methods still work when the layout lacks a card.
     */
    private android.view.View cardPaymentCod, cardPaymentCbd, cardPaymentTop;
    private android.widget.TextView tvBadgeCodSelected, tvBadgeCbdSelected, tvBadgeTopSelected;
    private android.widget.TextView tvLabelTop7Hari, tvLabelTop14Hari, tvLabelTop30Hari, tvLabelTop45Hari, tvLabelTop60Hari;
    private android.view.View rowTop7Hari, rowTop14Hari, rowTop30Hari, rowTop45Hari, rowTop60Hari;
    private android.widget.LinearLayout containerDelivItems;
    private android.widget.ProgressBar pbDelivListLoading;
    private android.view.View layoutDelivListEmpty, layoutDelivListError;

    private com.google.android.material.button.MaterialButton btnSubmitSalesOrder;

    /**
     * The delivery whose SJ number, store, order total and items fill the receipt; when it is null
     * the SJ and store labels keep their layout text.
     */
    private DeliveryDto currentSelectedDelivery;

    /**
     * Builds the dialog and fills it in this order: time, driver, amounts, delivery details and
     * items, then printer state. It then wires the click handlers and shows the dialog.
     */
    private void showThermalReceiptDialog() {
        // Inflated with no parent because the AlertDialog hosts the view.
        android.view.View dialogView = android.view.LayoutInflater.from(this).inflate(R.layout.dialog_thermal_receipt, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        // Bind dynamic fields
        TextView tvDateTime = dialogView.findViewById(R.id.tvReceiptDateTime);
        TextView tvSjNumber = dialogView.findViewById(R.id.tvReceiptSjNumber);
        TextView tvStoreName = dialogView.findViewById(R.id.tvReceiptStoreName);
        TextView tvDriverName = dialogView.findViewById(R.id.tvReceiptDriverName);
        LinearLayout containerItems = dialogView.findViewById(R.id.containerReceiptItems);
        TextView tvTotalAmount = dialogView.findViewById(R.id.tvReceiptTotalAmount);
        TextView tvTender = dialogView.findViewById(R.id.tvReceiptTender);
        TextView tvChange = dialogView.findViewById(R.id.tvReceiptChange);
        TextView tvSelectedPrinter = dialogView.findViewById(R.id.tvReceiptSelectedPrinter);
        TextView tvPrinterStatus = dialogView.findViewById(R.id.tvReceiptPrinterStatus);
        com.google.android.material.button.MaterialButton btnPrint = dialogView.findViewById(R.id.btnPrintReceiptAction);

        // Fill date/time
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd-MMM-yyyy HH:mm 'WIB'", new java.util.Locale("id", "ID"));
        tvDateTime.setText("Waktu : " + sdf.format(new java.util.Date()));

        // Active user details
        com.garvovel.hub.model.User currentUser = com.garvovel.hub.session.SessionManager.getInstance(this).getCurrentUser();
        // Fixed default text is used for the name or the plate when there is no user or that field
        // is null.
        String driverName = (currentUser != null && currentUser.getName() != null) ? currentUser.getName() : "Andi Wijaya";
        String carNumber = (currentUser != null && currentUser.getVehiclePlate() != null) ? currentUser.getVehiclePlate() : "B-0000-AAA";
        tvDriverName.setText("Driver: " + driverName + " (" + carNumber + ")");

        // Construct calculations
        long finalBill = posBillAmount > 0 ? posBillAmount : 402_000L;
        long finalTender = posTenderAmount > 0 ? posTenderAmount : Math.max(finalBill, 500_000L);
        long finalChange = Math.max(0L, finalTender - finalBill);
        boolean itemsShown = false;

        // Fill selected delivery / SJ details
        if (currentSelectedDelivery != null) {
            // Uses the delivery number when present, otherwise "SJ-" followed by the id.
            String sjNum = currentSelectedDelivery.getDeliveryNumber() != null
                    ? currentSelectedDelivery.getDeliveryNumber()
                    : "SJ-" + currentSelectedDelivery.getId();
            tvSjNumber.setText("No.SJ : " + sjNum);

            String storeName = currentSelectedDelivery.getTenantName() != null
                    ? currentSelectedDelivery.getTenantName()
                    : "Warung Sejahtera Abadi";
            tvStoreName.setText("Toko  : " + storeName);

            // Read the nested OrderDto from the DeliveryDto
            if (currentSelectedDelivery.getOrder() != null) {
                com.garvovel.hub.model.OrderDto order = currentSelectedDelivery.getOrder();

                // Prefer actual order total amount if available
                if (order.getTotal() > 0) {
                    finalBill = Math.round(order.getTotal());
                    finalChange = Math.max(0L, finalTender - finalBill);
                }

                // Populate real order items if available
                List<com.garvovel.hub.model.OrderItemDto> items = order.getItems();
                // Items are listed only when the list is non-empty and the container exists;
                // otherwise itemsShown stays false and the plain total line is used instead.
                if (items != null && !items.isEmpty() && containerItems != null) {
                    // Removes the rows from the layout before adding the real items.
                    containerItems.removeAllViews();
                    int totalPcs = 0;
                    for (com.garvovel.hub.model.OrderItemDto item : items) {
                        // totalPcs adds up quantities, not rows, so two items of 3 and 2 make "5
                        // Pcs".
                        totalPcs += item.getQuantity();
                        TextView tvItem = new TextView(this);
                        tvItem.setTypeface(android.graphics.Typeface.MONOSPACE);
                        tvItem.setTextSize(11);
                        tvItem.setTextColor(android.graphics.Color.BLACK);

                        // Product name is cut to 20 characters to fit the row
                        String productName = item.getProductName();
                        if (productName != null && productName.length() > 20) {
                            productName = productName.substring(0, 20);
                        }
                        // The quantity and name are left-aligned in 22 columns and the amount is
                        // right-aligned in 8. The subtotal is rounded to a whole number first, so
                        // 45000.4 is printed from 45000.
                        String row = String.format("%-22s Rp %8s",
                                item.getQuantity() + "x " + productName,
                                currencyFormatter.format(Math.round(item.getSubtotal())));
                        tvItem.setText(row);
                        containerItems.addView(tvItem);
                    }
                    tvTotalAmount.setText("TOTAL TAGIHAN (" + totalPcs + " Pcs)       : Rp " + currencyFormatter.format(finalBill));
                    itemsShown = true;
                }
            }
        }

        // Covers a null delivery, a null order and an empty item list; all three show the total
        // without a piece count.
        if (!itemsShown) {
            tvTotalAmount.setText("TOTAL TAGIHAN               : Rp " + currencyFormatter.format(finalBill));
        }
        tvTender.setText("TUNAI DITERIMA               : Rp " + currencyFormatter.format(finalTender));
        tvChange.setText("KEMBALIAN                    : Rp  " + currencyFormatter.format(finalChange));

        // Refresh printer name and status labels from the saved printer
        Runnable updatePrinterBar = () -> {
            String pName = ThermalPrinterManager.getInstance().getSavedPrinterName(this);
            String pMac = ThermalPrinterManager.getInstance().getSavedPrinterMac(this);
            if (pMac != null) {
                tvSelectedPrinter.setText("Printer: " + (pName != null ? pName : "Thermal Printer"));
                tvPrinterStatus.setText("Siap mencetak (" + pMac + ")");
            } else {
                tvSelectedPrinter.setText("Printer: Belum Dipilih");
                tvPrinterStatus.setText("Klik untuk memilih printer Bluetooth");
            }
        };
        // Run once now so the labels are correct as soon as the dialog opens.
        updatePrinterBar.run();

        // On card status click, pop up printer selector
        dialogView.findViewById(R.id.cardPrinterStatus).setOnClickListener(v -> {
            // The picker receives the refresh runnable so the labels can follow whatever is chosen
            // there.
            showPrinterPickerDialog(updatePrinterBar);
        });

        // Define buttons
        dialogView.findViewById(R.id.btnCloseReceipt).setOnClickListener(v -> dialog.dismiss());

        // finalBill is reassigned above, so it is not effectively final and a lambda cannot
        // capture it; this copy is what the print handler captures.
        long printBill = finalBill;
        btnPrint.setOnClickListener(v -> {
            // With no printer configured, nothing is formatted or sent; the picker opens instead.
            if (!ThermalPrinterManager.getInstance().isPrinterConfigured(this)) {
                android.widget.Toast.makeText(this, "Silakan pilih printer Bluetooth terlebih dahulu", android.widget.Toast.LENGTH_SHORT).show();
                showPrinterPickerDialog(() -> updatePrinterBar.run());
                return;
            }

            // Get receipt width and format bytes
            int width = ThermalPrinterManager.getInstance().getPaperWidth(this);
            byte[] bytesToPrint = ReceiptFormatter.formatPosReceipt(
                    currentSelectedDelivery,
                    currentUser,
                    "TUNAI",
                    printBill,
                    finalTender,
                    width
            );

            // Disable print action while processing
            btnPrint.setEnabled(false);
            btnPrint.setText("Mengirim data...");

            // Every callback wraps its view changes in runOnUiThread so the views are only touched
            // from the main thread.
            ThermalPrinterManager.getInstance().print(this, bytesToPrint, new ThermalPrinterManager.PrintCallback() {
                @Override
                public void onConnecting(String printerName) {
                    runOnUiThread(() -> btnPrint.setText("Menghubungkan..."));
                }
                @Override
                public void onPrinting() {
                    runOnUiThread(() -> btnPrint.setText("Mencetak struk..."));
                }
                @Override
                public void onSuccess(String message) {
                    // On success the button is restored, the message is shown in a toast and the
                    // receipt dialog closes.
                    runOnUiThread(() -> {
                        btnPrint.setEnabled(true);
                        btnPrint.setText("Cetak Struk");
                        android.widget.Toast.makeText(MainActivity.this, "" + message, android.widget.Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    });
                }
                @Override
                public void onError(String errorMessage) {
                    // On error the receipt dialog stays open, and an alert offers the printer
                    // picker so the user can retry.
                    runOnUiThread(() -> {
                        btnPrint.setEnabled(true);
                        btnPrint.setText("Cetak Struk");
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Gagal Mencetak Struk")
                                .setMessage(errorMessage)
                                .setPositiveButton("Pilih Printer", (d, w) -> showPrinterPickerDialog(updatePrinterBar))
                                .setNegativeButton("Tutup", null)
                                .show();
                    });
                }
            });
        });

        dialog.show();
    }

    // ── Back Press: return to first tab, then double press to exit ────────────────

    @Override
    public void onBackPressed() {
        // From any other tab, Back returns to tab 0 and does not count toward exiting.
        if (currentTab != 0) {
            selectTab(0);
            return;
        }
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        // The first press sets the flag, and the delayed task clears it after 2000 ms; only a
        // second press inside that window reaches super.onBackPressed.
        this.doubleBackToExitPressedOnce = true;
        android.widget.Toast.makeText(this, "Tekan sekali lagi untuk keluar dari SBP HUB", android.widget.Toast.LENGTH_SHORT).show();
        new android.os.Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    /**
     * Runs only for users who can access the "delivery" role, and only when no load is already
     * running.
     */
    public void loadDeliveries() {
        com.garvovel.hub.model.User user = com.garvovel.hub.session.SessionManager.getInstance(this).getCurrentUser();
        // Returns before any UI change, so users without the role never see the loading state.
        if (user == null || !com.garvovel.hub.navigation.RoleNavigator.canAccessRole(user, "delivery")) {
            return;
        }
        // Retrofit delivers enqueue callbacks on the Android main thread, so this check-then-set
        // on the main thread prevents a second overlapping request.
        if (isLoadingDeliveries) return;
        isLoadingDeliveries = true;

        // Show loading state if UI components are available
        if (pbDelivListLoading != null) pbDelivListLoading.setVisibility(android.view.View.VISIBLE);
        if (layoutDelivListEmpty != null) layoutDelivListEmpty.setVisibility(android.view.View.GONE);
        if (layoutDelivListError != null) layoutDelivListError.setVisibility(android.view.View.GONE);
        if (containerDelivItems != null) containerDelivItems.setVisibility(android.view.View.GONE);

        com.garvovel.hub.network.ApiClient.getInstance().getApiService().getDeliveries(null, 25)
                .enqueue(new retrofit2.Callback<com.garvovel.hub.network.ApiResponse<List<DeliveryDto>>>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.garvovel.hub.network.ApiResponse<List<DeliveryDto>>> call,
                                           retrofit2.Response<com.garvovel.hub.network.ApiResponse<List<DeliveryDto>>> response) {
                        // The flag is reset before processing, so a later call can start a new
                        // load.
                        isLoadingDeliveries = false;
                        if (pbDelivListLoading != null) pbDelivListLoading.setVisibility(android.view.View.GONE);

                        List<DeliveryDto> serverDeliveries = null;
                        // A non-2xx status or an empty body leaves the list null; a 401 also shows
                        // a session-expired toast.
                        if (response.isSuccessful() && response.body() != null) {
                            serverDeliveries = response.body().getData();
                        } else if (response.code() == 401) {
                            android.widget.Toast.makeText(MainActivity.this, "Sesi kedaluwarsa. Silakan login kembali.", android.widget.Toast.LENGTH_SHORT).show();
                        }

                        // processDeliveriesLoaded receives null for HTTP errors, 401s and network
                        // failures alike, and a list only on success.
                        processDeliveriesLoaded(serverDeliveries);
                    }

                    @Override
                    public void onFailure(retrofit2.Call<com.garvovel.hub.network.ApiResponse<List<DeliveryDto>>> call, Throwable t) {
                        isLoadingDeliveries = false;
                        if (pbDelivListLoading != null) pbDelivListLoading.setVisibility(android.view.View.GONE);
                        processDeliveriesLoaded(null);
                    }
                });
    }

    // Cart sync with quantities
    private final java.util.Map<Long, Integer> productQuantities = new java.util.HashMap<>();

    // ── Sales Order Page Logic (for Sales & Canvasing) ───────────────────────────

    private void selectPaymentMethod(String method) {
        // Selects a payment method and refreshes the COD, CBD and TOP cards, the badges, the tenor
        // rows and the submit label to match.
        boolean isCanvasing = "canvasing".equalsIgnoreCase(currentRole);

        // Any value other than TOP or CBD, including null, becomes COD. Checks are
        // case-insensitive, so "top" is stored and treated as TOP.
        if (!"TOP".equalsIgnoreCase(method) && !"CBD".equalsIgnoreCase(method)) {
            method = "COD";
        }
        selectedPaymentMethod = method;

        boolean isCod = "COD".equalsIgnoreCase(method);
        boolean isCbd = "CBD".equalsIgnoreCase(method);
        boolean isTop = "TOP".equalsIgnoreCase(method);

        // Update Card Backgrounds
        if (cardPaymentCod != null) {
            cardPaymentCod.setBackgroundResource(isCod ? R.drawable.bg_card_cod_selected : R.drawable.bg_card_payment_unselected);
        }
        if (tvBadgeCodSelected != null) {
            tvBadgeCodSelected.setText(isCod ? "Dipilih" : "Pilih");
            tvBadgeCodSelected.setBackgroundResource(isCod ? R.drawable.bg_pill_cod : R.drawable.bg_pill_payment_unselected);
            tvBadgeCodSelected.setTextColor(isCod ? android.graphics.Color.parseColor("#00838F") : android.graphics.Color.parseColor("#64748B"));
        }

        // The CBD and TOP cards are made visible on every call, whatever the role.
        if (cardPaymentCbd != null) {
            cardPaymentCbd.setVisibility(android.view.View.VISIBLE);
            cardPaymentCbd.setBackgroundResource(isCbd ? R.drawable.bg_card_cbd_selected : R.drawable.bg_card_payment_unselected);
        }
        if (tvBadgeCbdSelected != null) {
            tvBadgeCbdSelected.setText(isCbd ? "Dipilih" : "Pilih");
            tvBadgeCbdSelected.setBackgroundResource(isCbd ? R.drawable.bg_pill_cbd : R.drawable.bg_pill_payment_unselected);
            tvBadgeCbdSelected.setTextColor(isCbd ? android.graphics.Color.parseColor("#7B1FA2") : android.graphics.Color.parseColor("#64748B"));
        }

        if (cardPaymentTop != null) {
            cardPaymentTop.setVisibility(android.view.View.VISIBLE);
            cardPaymentTop.setBackgroundResource(isTop ? R.drawable.bg_card_top_selected : R.drawable.bg_card_payment_unselected);
        }
        if (tvBadgeTopSelected != null) {
            tvBadgeTopSelected.setText(isTop ? "Dipilih (" + selectedTopDays + " Hari)" : "Pilih");
            tvBadgeTopSelected.setBackgroundResource(isTop ? R.drawable.bg_pill_top : R.drawable.bg_pill_payment_unselected);
            tvBadgeTopSelected.setTextColor(android.graphics.Color.parseColor(isTop ? "#BF360C" : "#64748B"));
        }

        // Refreshes the tenor rows; it also rewrites the TOP badge with the same values set just
        // above.
        updateTopTenorUi();

        // Update Action Button Labels
        if (btnSubmitSalesOrder != null) {
            if (isCanvasing) {
                if (isTop) {
                    btnSubmitSalesOrder.setText("Ajukan Transaksi Canvasing (TOP " + selectedTopDays + " Hari)");
                } else if (isCbd) {
                    btnSubmitSalesOrder.setText("Selesaikan Transaksi Langsung (Transfer)");
                } else {
                    btnSubmitSalesOrder.setText("Selesaikan Transaksi Langsung (Tunai)");
                }
            } else {
                // For example, TOP with 30 days gives "Lanjut Ringkasan PO (TOP 30 Hari)", and COD
                // gives "Lanjut Ringkasan PO (COD)".
                btnSubmitSalesOrder.setText("Lanjut Ringkasan PO (" + (isTop ? "TOP " + selectedTopDays + " Hari" : method) + ")");
            }
        }
    }

    private void selectTopTenor(int days) {
        // The days must be stored before selectPaymentMethod runs, so the badge and button labels
        // it writes show the new tenor.
        selectedTopDays = days;
        selectPaymentMethod("TOP");
        updateTopTenorUi();
        // Shows the due date computed from today plus the chosen number of days.
        android.widget.Toast.makeText(this, "Metode TOP dipilih: Tempo " + days + " Hari (Jatuh tempo: " + getTopDueDateString(days) + ")", android.widget.Toast.LENGTH_SHORT).show();
    }

    private void updateTopTenorUi() {
        boolean isTopSelected = "TOP".equalsIgnoreCase(selectedPaymentMethod);

        // A row is highlighted only when TOP is the current method and its day count matches
        // selectedTopDays; choosing COD or CBD clears every row.
        if (rowTop7Hari != null) rowTop7Hari.setBackgroundResource((isTopSelected && selectedTopDays == 7) ? R.drawable.bg_installment_row_selected : R.drawable.bg_installment_row);
        if (rowTop14Hari != null) rowTop14Hari.setBackgroundResource((isTopSelected && selectedTopDays == 14) ? R.drawable.bg_installment_row_selected : R.drawable.bg_installment_row);
        if (rowTop30Hari != null) rowTop30Hari.setBackgroundResource((isTopSelected && selectedTopDays == 30) ? R.drawable.bg_installment_row_selected : R.drawable.bg_installment_row);
        if (rowTop45Hari != null) rowTop45Hari.setBackgroundResource((isTopSelected && selectedTopDays == 45) ? R.drawable.bg_installment_row_selected : R.drawable.bg_installment_row);
        if (rowTop60Hari != null) rowTop60Hari.setBackgroundResource((isTopSelected && selectedTopDays == 60) ? R.drawable.bg_installment_row_selected : R.drawable.bg_installment_row);

        if (tvLabelTop7Hari != null) tvLabelTop7Hari.setText((isTopSelected && selectedTopDays == 7) ? "✓ 7 Hari (Dipilih) :" : "7 Hari :");
        if (tvLabelTop14Hari != null) tvLabelTop14Hari.setText((isTopSelected && selectedTopDays == 14) ? "✓ 14 Hari (Dipilih) :" : "14 Hari :");
        if (tvLabelTop30Hari != null) tvLabelTop30Hari.setText((isTopSelected && selectedTopDays == 30) ? "✓ 30 Hari (Dipilih) :" : "30 Hari :");
        if (tvLabelTop45Hari != null) tvLabelTop45Hari.setText((isTopSelected && selectedTopDays == 45) ? "✓ 45 Hari (Dipilih) :" : "45 Hari :");
        if (tvLabelTop60Hari != null) tvLabelTop60Hari.setText((isTopSelected && selectedTopDays == 60) ? "✓ 60 Hari (Dipilih) :" : "60 Hari :");

        if (tvBadgeTopSelected != null) {
            tvBadgeTopSelected.setText(isTopSelected ? "Dipilih (" + selectedTopDays + " Hari)" : "Pilih");
            tvBadgeTopSelected.setBackgroundResource(isTopSelected ? R.drawable.bg_pill_top : R.drawable.bg_pill_payment_unselected);
            tvBadgeTopSelected.setTextColor(android.graphics.Color.parseColor(isTopSelected ? "#BF360C" : "#64748B"));
        }
    }

    private String getTopDueDateString(int days) {
        // Adds the days to the current date; Calendar carries past the end of the year into the
        // next year.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.add(java.util.Calendar.DAY_OF_YEAR, days);
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd-MMM-yyyy", new java.util.Locale("id", "ID"));
        return sdf.format(cal.getTime());
    }

    /**
     * Sums the quantities in productQuantities, falling back to the four fixed counters.
     */
    private int calculateTotalCartItems() {
        int total = 0;
        if (productQuantities != null) {
            for (Integer q : productQuantities.values()) {
                // Null, zero and negative entries are skipped, so the values {2, 0, -1, 3} give 5.
                if (q != null && q > 0) {
                    total += q;
                }
            }
        }
        // Fall back to the fixed product counters when the map holds nothing
        if (total == 0) {
            total = p1Qty + p2Qty + p3Qty + p4Qty;
        }
        return total;
    }
}
