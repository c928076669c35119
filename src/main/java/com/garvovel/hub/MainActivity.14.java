/*
 * Builds and submits sales or canvasing orders from cart state held in the activity, prints their
 * receipts on a Bluetooth thermal printer, and formats the dates and split-order labels used in
 * visit and order lists. Cart quantities live in three places: the per-product maps keyed by
 * product id, the catalog list, and four fixed slot counters. Order submission reads these in that
 * priority. processAndSendOrder saves the order locally before the network call and then updates
 * it with the server id and number on success. The payment method and tempo-day fields are shared
 * by submission and printing, and every result dialog clears the cart before it switches tabs.
 */
package com.garvovel.hub;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.garvovel.hub.model.CreateOrderItemRequest;
import com.garvovel.hub.model.CreateOrderRequest;
import com.garvovel.hub.model.OrderDto;
import com.garvovel.hub.model.OrderItemDto;
import com.garvovel.hub.model.ProductDto;
import com.garvovel.hub.model.TenantPoDto;
import com.garvovel.hub.model.User;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.network.ApiResponse;
import com.garvovel.hub.printer.ReceiptFormatter;
import com.garvovel.hub.printer.ThermalPrinterManager;
import com.garvovel.hub.session.SessionListener;
import com.garvovel.hub.session.SessionManager;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * As a SessionListener, this activity keeps the cart and payment choices in fields that both order
 * submission and receipt printing read.
 */
public class MainActivity extends AppCompatActivity implements SessionListener {

    /**
     * This must be assigned before addReceiptItemRow or processAndSendOrder runs, because both
     * call format on it directly.
     */
    private DecimalFormat currencyFormatter;
    private SalesCatalogAdapter salesCatalogAdapter;
    /**
     * The four slot quantity inputs may be null, so clearCart checks each one before resetting its
     * text.
     */
    private EditText tvP1Qty;
    private EditText tvP2Qty;
    private EditText tvP3Qty;
    private EditText tvP4Qty;
    /**
     * Only the value "canvasing", compared case-insensitively, selects the canvasing path in
     * processAndSendOrder. The default and any other role take the sales-order path.
     */
    private String currentRole = "delivery";
    private final List<ProductDto> allCatalogProducts = new ArrayList<>();
    /**
     * Maps product id to the quantity in the cart and is the main source of order lines. clearCart
     * sets each value to zero but keeps the keys.
     */
    private final Map<Long, Integer> productQuantities = new HashMap<>();
    /**
     * Maps product id to a price and is read only by the second fallback in processAndSendOrder,
     * which uses 25000 when an id has no entry.
     */
    private final Map<Long, Long> productActivePrices = new HashMap<>();
    /**
     * Compared case-insensitively with "TOP" and "CBD". Any other value, such as the default
     * "COD", is shown as cash on canvasing receipts and sent unchanged to the server.
     */
    private String selectedPaymentMethod = "COD";
    /**
     * Used only when the method is TOP: it fills the tempo labels and is passed to
     * getTopDueDateString.
     */
    private int selectedTopDays = 30;
    /**
     * Unit prices for the four fixed slots, read only by the last fallback in processAndSendOrder.
     */
    private long p1Price = 96000L;
    private long p2Price = 96000L;
    private long p3Price = 110000L;
    private long p4Price = 96000L;
    /**
     * Slot quantities. These count only when neither product map yields a positive quantity.
     */
    private int p1Qty = 0;
    private int p2Qty = 0;
    private int p3Qty = 0;
    private int p4Qty = 0;

    /** INTERFACE LISTENER: Cetak Struk Canvasing atau Order Biasa */
    void onSalesOrderPrintClick(Runnable updatePrinterBar,
            boolean isCanvasingMode, String orderNumStr, String finalStoreName, String finalStoreCode, String salesName,
            long finalTotalAmount, int finalTotalItems, List dialogItems, MaterialButton btnPrint, View v) {
        // TOP payments need admin approval before a receipt may be printed
        if ("TOP".equalsIgnoreCase(selectedPaymentMethod)) {
            new AlertDialog.Builder(this).setTitle("Struk Terkunci (Perlu Approval Admin)")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Pembayaran toko menggunakan metode TOP (Tempo " + selectedTopDays
                    + " Hari) memerlukan persetujuan (approval) Admin terlebih dahulu.\n\nPetugas belum dapat mencetak struk transaksi sebelum Admin memberikan persetujuan.")
                    .setPositiveButton("Mengerti", null).show();
            return;
        }
        // Without a configured printer, the picker opens with updatePrinterBar and the method
        // returns, so the user must tap print again after choosing one.
        if (!ThermalPrinterManager.getInstance().isPrinterConfigured(this)) {
            Toast.makeText(this, "Silakan pilih printer Bluetooth terlebih dahulu", Toast.LENGTH_SHORT).show();
            showPrinterPickerDialog(updatePrinterBar);
            return;
        }
        // The receipt bytes are laid out for this paper width, so it is read before either
        // formatter is called.
        int paperWidth = ThermalPrinterManager.getInstance().getPaperWidth(this);
        byte[] receiptBytes;
        // Canvasing receipts show readable payment labels: CBD becomes the transfer label and
        // every other non-TOP method becomes cash.
        if (isCanvasingMode) {
            String printPayment;
            if ("TOP".equalsIgnoreCase(selectedPaymentMethod)) {
                printPayment = "TOP (" + selectedTopDays + " Hari)";
            } else {
                printPayment = "CBD".equalsIgnoreCase(selectedPaymentMethod) ? "TRANSFER (BCA/BRI)" : "TUNAI (CASH)";
            }
            receiptBytes = ReceiptFormatter.formatCanvasingReceipt(orderNumStr, finalStoreName, finalStoreCode,
                    salesName, finalTotalAmount, finalTotalItems, printPayment, dialogItems, paperWidth);
        } else {
            // Ordinary sales receipts print the raw method string, such as "COD", and expand only
            // TOP into "TOP (30 Hari)" when the tempo is 30 days.
            String printPayment = "TOP".equalsIgnoreCase(selectedPaymentMethod) ? "TOP (" + selectedTopDays + " Hari)"
                    : selectedPaymentMethod;
            receiptBytes = ReceiptFormatter.formatSalesOrderReceipt(orderNumStr, finalStoreName, finalStoreCode,
                    salesName, finalTotalAmount, finalTotalItems, printPayment, dialogItems, paperWidth);
        }
        // The button stays disabled during the print so repeated taps cannot send the job twice.
        // Only onSuccess or onError enables it again.
        btnPrint.setEnabled(false);
        btnPrint.setText("Mengirim ke Printer...");
        // Each callback posts its button or toast change through runOnUiThread, so the view is
        // only touched on the main thread whatever thread the printer manager calls from.
        ThermalPrinterManager.getInstance().print(this, receiptBytes, new ThermalPrinterManager.PrintCallback() {
            @Override
            public void onConnecting(String printerName) {
                runOnUiThread(() -> btnPrint.setText("Menghubungkan..."));
            }

            @Override
            public void onPrinting() {
                runOnUiThread(() -> btnPrint.setText("Mencetak..."));
            }

            @Override
            public void onSuccess(String message) {
                runOnUiThread(() -> {
                    btnPrint.setEnabled(true);
                    btnPrint.setText("Struk Berhasil Dicetak");
                    Toast.makeText(MainActivity.this, "Struk ringkasan pesanan berhasil dicetak!", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(String errorMessage) {
                runOnUiThread(() -> {
                    btnPrint.setEnabled(true);
                    // The label returns to its idle text so the user can retry the print with the
                    // same receipt bytes.
                    btnPrint.setText("Cetak Struk Order");
                    Toast.makeText(MainActivity.this, "Gagal mencetak: " + errorMessage, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /** MENAMBAHKAN BARIS ITEM KE KOLOM SIMULASI STRUK UI SALES/CANVASING */
    private void addReceiptItemRow(LinearLayout container, String title, long subtotal) {
        TextView tv = new TextView(this);
        // A monospace font keeps the padded columns from String.format lined up from row to row.
        tv.setTypeface(android.graphics.Typeface.MONOSPACE);
        tv.setTextSize(11f);
        tv.setTextColor(android.graphics.Color.BLACK);
        // Titles longer than 22 characters are cut so they fit the 22-wide left column. A
        // 30-character title keeps only its first 22.
        String shortTitle = title.length() > 22 ? title.substring(0, 22) : title;
        // The title is left-justified and padded to 22, and the amount is right-justified in 8. An
        // amount wider than 8 characters pushes the row past the column instead of being cut.
        String text = String.format(Locale.US, "%-22s Rp %8s", shortTitle, currencyFormatter.format(subtotal));
        tv.setText(text);
        container.addView(tv);
    }


    private void clearCart() {
        // The fixed slots are reset together with their inputs so the last fallback in
        // processAndSendOrder cannot resend old quantities.
        p1Qty = 0; p2Qty = 0; p3Qty = 0; p4Qty = 0;
        if (tvP1Qty != null) tvP1Qty.setText("0");
        if (tvP2Qty != null) tvP2Qty.setText("0");
        if (tvP3Qty != null) tvP3Qty.setText("0");
        if (tvP4Qty != null) tvP4Qty.setText("0");
        
        // Only values are replaced on existing keys, so the map is not structurally changed and
        // iterating keySet does not throw.
        for (Long pId : productQuantities.keySet()) {
            productQuantities.put(pId, 0);
        }
        // The adapter is refreshed before the empty state and total are recalculated, so all three
        // reflect the zeroed quantities.
        if (salesCatalogAdapter != null) salesCatalogAdapter.notifyDataSetChanged();
        updateSalesCatalogEmptyState();
        recalculateCatalogTotal();
    }

    /** ====================================================================================== */
    /** FUNGSI HELPER CANVASING: PEMROSESAN & LOGIKA KIRIM ORDER         */
    /** ====================================================================================== */

    /** HELPER: MEMPROSES DAN MENGIRIM DATA KE SERVER SBP HUB */
    private void processAndSendOrder(String orderNumber, String storeName, String storeCode, long totalAmount, int totalItems) {
        boolean isCanvasing = "canvasing".equalsIgnoreCase(currentRole);
        android.widget.Toast.makeText(this, isCanvasing ? "Menyimpan transaksi canvasing..." : "Mengirim pesanan ke Admin...", android.widget.Toast.LENGTH_SHORT).show();
        
        java.util.ArrayList<CreateOrderItemRequest> itemsReq = new java.util.ArrayList<>();
        // The current time serves as a temporary order id for the local record and every item.
        // onResponse replaces it when the server returns a positive id.
        long poId = System.currentTimeMillis();
        java.util.ArrayList<OrderItemDto> poItems = new java.util.ArrayList<>();

        // First source: catalog products with a positive quantity, priced through
        // resolveDynamicProductPrice with that quantity.
        if (!allCatalogProducts.isEmpty()) {
            for (ProductDto p : allCatalogProducts) {
                int q = productQuantities.getOrDefault(p.getId(), 0);
                if (q > 0) {
                    itemsReq.add(new CreateOrderItemRequest(p.getId(), q));
                    long activePrice = resolveDynamicProductPrice(p, q, null, null);
                    // The line total is quantity times the resolved price as a double, with 0.0 in
                    // the preceding slot. For example, 3 × 96000 gives 288000.0.
                    poItems.add(new OrderItemDto(p.getId(), poId, p.getId(), p, q, activePrice, 0.0, (double) q * activePrice));
                }
            }
        }

        // This second source runs only when the catalog gave no lines. It builds placeholder
        // products named from the id and uses 25000 when productActivePrices has no price.
        if (itemsReq.isEmpty() && productQuantities != null) {
            for (java.util.Map.Entry<Long, Integer> entry : productQuantities.entrySet()) {
                if (entry.getValue() != null && entry.getValue() > 0) {
                    long pId = entry.getKey();
                    int q = entry.getValue();
                    long price = productActivePrices.getOrDefault(pId, 25000L);
                    itemsReq.add(new CreateOrderItemRequest(pId, q));
                    poItems.add(new OrderItemDto(pId, poId, pId, new ProductDto(pId, "PRD-" + pId, "Produk #" + pId, price, "Dus"), q, price, 0.0, (double) q * price));
                }
            }
        }

        // Last source: the four fixed slots with ids 1 to 4 and their slot prices. totalAmount and
        // totalItems still come from the caller and are not recomputed from these lines.
        if (itemsReq.isEmpty()) {
            if (p1Qty > 0) { itemsReq.add(new CreateOrderItemRequest(1L, p1Qty)); poItems.add(new OrderItemDto(1L, poId, 1L, new ProductDto(1L, "SPMD", "[SPMD] Sambal Pedas Mapan Sachet", p1Price, "Dus"), p1Qty, p1Price, 0.0, (double) p1Qty * p1Price)); }
            if (p2Qty > 0) { itemsReq.add(new CreateOrderItemRequest(2L, p2Qty)); poItems.add(new OrderItemDto(2L, poId, 2L, new ProductDto(2L, "SPMK", "[SPMK] Sambel Pedas Mapan Botol", p2Price, "Dus"), p2Qty, p2Price, 0.0, (double) p2Qty * p2Price)); }
            if (p3Qty > 0) { itemsReq.add(new CreateOrderItemRequest(3L, p3Qty)); poItems.add(new OrderItemDto(3L, poId, 3L, new ProductDto(3L, "SPH", "[SPH] Sambal Pedas Harum", p3Price, "Dus"), p3Qty, p3Price, 0.0, (double) p3Qty * p3Price)); }
            if (p4Qty > 0) { itemsReq.add(new CreateOrderItemRequest(4L, p4Qty)); poItems.add(new OrderItemDto(4L, poId, 4L, new ProductDto(4L, "S58D", "[S58D] Sambal 58 Sachet", p4Price, "Dus"), p4Qty, p4Price, 0.0, (double) p4Qty * p4Price)); }
        }

        long resolvedTenantId = resolveTenantIdByCodeOrName(storeCode, storeName);
        // Only TOP adds a suffix. With 30 days, it appends " [TOP 30 Hari - Jatuh Tempo: " plus
        // the due-date string and "]".
        String topSuffix = "TOP".equalsIgnoreCase(selectedPaymentMethod) ? " [TOP " + selectedTopDays + " Hari - Jatuh Tempo: " + getTopDueDateString(selectedTopDays) + "]" : "";
        String canvasPayLabel = "TOP".equalsIgnoreCase(selectedPaymentMethod) ? "TOP " + selectedTopDays + " HARI" : ("CBD".equalsIgnoreCase(selectedPaymentMethod) ? "TRANSFER BCA/BRI" : "TUNAI");
        // For example, a canvasing order paid with COD gets the notes "Transaksi Canvasing
        // (TUNAI): " followed by the order number. A sales order gets "Pesanan Sales: " followed
        // by the number and any TOP suffix.
        String orderNotes = (isCanvasing ? "Transaksi Canvasing (" + canvasPayLabel + "): " : "Pesanan Sales: ") + orderNumber + topSuffix;

        CreateOrderRequest orderReq = new CreateOrderRequest(
                resolvedTenantId, storeCode, selectedPaymentMethod, orderNotes, itemsReq, isCanvasing
        );

        User currentUser = SessionManager.getInstance(this).getCurrentUser();
        // Falls back to a role-based staff label when there is no session user or the user has no
        // name.
        String staffName = currentUser != null && currentUser.getName() != null ? currentUser.getName() : (isCanvasing ? "Petugas Canvasing SBP" : "Petugas Sales SBP");
        // isOrderToday later finds this dd/MM/yyyy part with contains, so locally saved orders
        // count as today's.
        String dateStr = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new java.util.Date());

        // Canvasing maps non-TOP methods to transfer or cash labels as the receipt does. Sales
        // orders keep the raw method.
        String poPaymentMethod;
        if ("TOP".equalsIgnoreCase(selectedPaymentMethod)) {
            poPaymentMethod = "TOP (" + selectedTopDays + " Hari)";
        } else {
            poPaymentMethod = selectedPaymentMethod;
            if (isCanvasing) {
                if ("CBD".equalsIgnoreCase(poPaymentMethod)) poPaymentMethod = "TRANSFER (BCA/BRI)";
                else poPaymentMethod = "TUNAI (CASH)";
            }
        }

        TenantPoDto newPo = new TenantPoDto(
                poId, orderNumber, storeName, storeCode,
                "Jl. Melati No. 12", "0812-0000-0000",
                staffName, totalAmount, totalItems, poPaymentMethod, dateStr, poItems
        );
        newPo.setNotes(orderNotes);
        
        // Status depends on payment and role: TOP waits for admin approval, canvasing is marked
        // finished, and any other sale waits for a delivery note.
        boolean isTop = "TOP".equalsIgnoreCase(selectedPaymentMethod);
        if (isTop) newPo.setStatus("MENUNGGU_APPROVAL_ADMIN");
        else newPo.setStatus(isCanvasing ? "SELESAI_CANVASING" : "MENUNGGU_SURAT_JALAN");

        // The visit and the local record are saved before the request is queued, so the order
        // stays on the device even when the request fails.
        markStoreVisitedToday(storeCode);
        saveLocalTenantPo(newPo);
        updateDashboardKpiCounters();

        ApiClient.getInstance().getApiService().createOrder(orderReq).enqueue(new Callback<ApiResponse<OrderDto>>() {
            @Override
            public void onResponse(Call<ApiResponse<OrderDto>> call, Response<ApiResponse<OrderDto>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    OrderDto created = response.body().getData();
                    // The temporary id and the local order number are replaced only by a positive
                    // id or a non-null number from the server. The record is then saved again.
                    if (created.getId() > 0) newPo.setId(created.getId());
                    if (created.getOrderNumber() != null) newPo.setOrderNumber(created.getOrderNumber());
                    saveLocalTenantPo(newPo);
                    updateDashboardKpiCounters();

                    // The activity log uses the server order number when present and the local one
                    // otherwise.
                    sendSalesActivityLog("TRANSACTION", resolvedTenantId, storeCode, storeName,
                            "Transaksi order berhasil: " + (created.getOrderNumber() != null ? created.getOrderNumber() : orderNumber) + " (Rp " + currencyFormatter.format(totalAmount) + ")");

                    runOnUiThread(() -> android.widget.Toast.makeText(MainActivity.this, "Transaksi tersimpan di server SBP HUB!", android.widget.Toast.LENGTH_SHORT).show());
                } else {
                    runOnUiThread(() -> {
                        String errMsg = "Gagal simpan ke server";
                        // The HTTP code is added only when an error body exists. Any exception
                        // while reading it is ignored so the toast still appears.
                        try { if (response.errorBody() != null) errMsg += " (" + response.code() + ")"; } catch (Exception ignored) {}
                        android.widget.Toast.makeText(MainActivity.this, errMsg, android.widget.Toast.LENGTH_LONG).show();
                    });
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<OrderDto>> call, Throwable t) {
                // The request is not retried here. The copy saved earlier stays in local storage.
                runOnUiThread(() -> android.widget.Toast.makeText(MainActivity.this, "Koneksi offline: order disimpan di memori lokal", android.widget.Toast.LENGTH_SHORT).show());
            }
        });

        // The result dialog opens right after the request is queued, without waiting for the
        // response. Each dialog cannot be cancelled and every button clears the cart, then selects
        // tab 1 for a new order or tab 0 otherwise.
        if (isTop) {
            updateCanvasingHomeBadge();
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Pengajuan Pembayaran TOP Terkirim")
                    .setMessage("No. Pengajuan : " + orderNumber + "\nPelanggan/Toko : " + storeName + "\nTotal Tagihan : Rp " + currencyFormatter.format(totalAmount) + "\nMetode Bayar : TOP (Tempo " + selectedTopDays + " Hari)\nJatuh Tempo : " + getTopDueDateString(selectedTopDays) + "\n\nCatatan Operasional:\nPengajuan pembayaran TOP telah diteruskan ke Admin SBP HUB untuk verifikasi kredit.\nSesuai SOP, struk transaksi resmi dapat dicetak setelah Admin menyetujui pengajuan ini.")
                    .setPositiveButton("Order Baru", (d, w) -> { clearCart(); selectTab(1); })
                    .setNeutralButton("Lihat Riwayat", (d, w) -> { clearCart(); selectTab(0); showCanvasingHistoryDialog(); })
                    .setNegativeButton("Ke Beranda", (d, w) -> { clearCart(); selectTab(0); })
                    .setCancelable(false)
                    .show();
        } else if (isCanvasing) {
            updateCanvasingHomeBadge();
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Transaksi Canvasing Berhasil Disimpan!")
                    .setMessage("No. Transaksi : " + orderNumber + "\nPelanggan/Toko : " + storeName + "\nTotal Transaksi : Rp " + currencyFormatter.format(totalAmount) + "\nMetode Bayar : " + poPaymentMethod + "\n\nTransaksi penjualan langsung telah selesai & tersimpan di sistem SBP HUB.")
                    .setPositiveButton("Transaksi Baru", (d, w) -> { clearCart(); selectTab(1); })
                    .setNeutralButton("Lihat Riwayat", (d, w) -> { clearCart(); selectTab(0); showCanvasingHistoryDialog(); })
                    .setNegativeButton("Selesai", (d, w) -> { clearCart(); selectTab(0); })
                    .setCancelable(false)
                    .show();
        } else {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Pesanan Berhasil Dikirim!")
                    .setMessage("No. PO : " + orderNumber + "\nToko : " + storeName + "\nTotal : Rp " + currencyFormatter.format(totalAmount) + "\nMetode : " + poPaymentMethod + "\n\nPesanan telah masuk ke sistem untuk diproses oleh Admin & Delivery.")
                    .setPositiveButton("Order Baru", (d, w) -> { clearCart(); selectTab(1); })
                    .setNegativeButton("Kembali ke Dashboard", (d, w) -> { clearCart(); selectTab(0); })
                    .setCancelable(false)
                    .show();
        }
    }

    private void updateCanvasingHomeBadge() {
        // The badge refresh is the same as the dashboard KPI refresh.
        updateDashboardKpiCounters();
    }

    /** MENENTUKAN APAKAH PESANAN INI MERUPAKAN SISA ORDER / TAHAP */
    private String resolveSplitOrderLabel(String orderNumber, String notes) {
        // Null inputs become empty strings so the regex and keyword checks never see null.
        String num = orderNumber != null ? orderNumber.trim() : "";
        String n = notes != null ? notes.trim() : "";

        // Matches numbers ending in "-B" and digits. For "X-0007-B1", group 1 is "X-0007", group 2
        // is "1", and the stage becomes 2.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*)-B(\\d+)$", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(num);
        // Any of these phrases in the notes marks a backorder even when the number has no -B
        // suffix.
        boolean isBackorderNote = n.toLowerCase(Locale.US).contains("sisa pengiriman") 
                                || n.toLowerCase(Locale.US).contains("sisa orderan")
                                || n.toLowerCase(Locale.US).contains("pesanan susulan");

        if (m.matches() || isBackorderNote) {
            String parentNum = m.matches() ? m.group(1) : "";
            // The stage defaults to 2 when only the notes matched or when the digits are too large
            // for an int.
            int stage = 2;
            if (m.matches()) {
                try {
                    stage = Integer.parseInt(m.group(2)) + 1;
                } catch (Exception ignored) {}
            }

            String shortParent = "";
            if (!parentNum.isEmpty()) {
                // The short parent is the last dash segment of the parent number, so "X-0007"
                // gives "0007".
                String[] parts = parentNum.split("-");
                if (parts.length > 0) shortParent = parts[parts.length - 1];
            }

            // Check whether the parent order is from an earlier day, using the date in its number (ORD-YYYYMMDD)
            boolean isPrevDay = false;
            // When the suffix regex did not match, the date is searched in the full number, and
            // only the first eight digits after "ORD-" are used.
            java.util.regex.Matcher dm = java.util.regex.Pattern.compile("ORD-(\\d{8})", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(parentNum.isEmpty() ? num : parentNum);
            if (dm.find()) {
                String ordDate = dm.group(1);
                String todayDate = new java.text.SimpleDateFormat("yyyyMMdd", Locale.US).format(new java.util.Date());
                // Both dates are fixed-width yyyyMMdd strings, so comparing them as text gives the
                // same order as comparing the dates.
                if (ordDate != null && ordDate.compareTo(todayDate) < 0) {
                    isPrevDay = true;
                }
            }

            String label = isPrevDay ? "Sisa Orderan Kemarin (Tahap " + stage + ")" : "Sisa Orderan (Tahap " + stage + ")";
            if (!shortParent.isEmpty()) label += " • dari #" + shortParent;
            return label;
        }

        // Notes mentioning a staged delivery mark the first stage
        if (n.toLowerCase(Locale.US).contains("pengiriman bertahap")) {
            return "Kirim Sebagian (Tahap 1)";
        }

        // Null means the order is not part of a split delivery.
        return null;
    }

    /** MEMBANTU DATETIME: CEK VISIT = HARI INI ATAU TIDAK */
    private boolean isDateToday(java.util.Calendar cal) {
        // A null date counts as today, which the badge and title formatters rely on for their
        // default labels.
        if (cal == null) return true;
        java.util.Calendar today = java.util.Calendar.getInstance();
        // Year and day of year are compared in the default time zone, so the time of day is
        // ignored.
        return cal.get(java.util.Calendar.YEAR) == today.get(java.util.Calendar.YEAR) &&
               cal.get(java.util.Calendar.DAY_OF_YEAR) == today.get(java.util.Calendar.DAY_OF_YEAR);
    }

    /** MEMBANTU DATETIME: CEK VISIT = KEMARIN ATAU TIDAK */
    private boolean isDateYesterday(java.util.Calendar cal) {
        if (cal == null) return false;
        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        // Calendar moves back across year boundaries, so on January 1 this compares against
        // December 31 of the previous year.
        yesterday.add(java.util.Calendar.DAY_OF_YEAR, -1);
        return cal.get(java.util.Calendar.YEAR) == yesterday.get(java.util.Calendar.YEAR) &&
               cal.get(java.util.Calendar.DAY_OF_YEAR) == yesterday.get(java.util.Calendar.DAY_OF_YEAR);
    }

    /** MEMBANTU DATETIME: FORMAT TANGGAL LABEL TAB KUNJUNGAN TOKO */
    private String formatVisitDateBadge(java.util.Calendar cal) {
        // Dates other than today and yesterday show day and short month names in Indonesian,
        // followed by the caret.
        if (cal == null || isDateToday(cal)) return "Hari Ini ▾";
        if (isDateYesterday(cal)) return "Kemarin ▾";
        
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd MMM ▾", new java.util.Locale("id", "ID"));
        return sdf.format(cal.getTime());
    }

    /** MEMBANTU DATETIME: FORMAT TANGGAL LABEL TAB KUNJUNGAN TOKO TANPA CARET */
    private String formatVisitDateBadgeNoArrow(java.util.Calendar cal) {
        if (cal == null || isDateToday(cal)) return "Hari Ini";
        if (isDateYesterday(cal)) return "Kemarin";
        
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd MMM", new java.util.Locale("id", "ID"));
        return sdf.format(cal.getTime());
    }

    /** MEMBANTU DATETIME: FORMAT TANGGAL UNTUK JUDUL HALAMAN LIST KUNJUNGAN TOKO */
    private String formatVisitDateTitle(java.util.Calendar cal) {
        if (cal == null || isDateToday(cal)) return "KUNJUNGAN TOKO HARI INI";
        if (isDateYesterday(cal)) return "RIWAYAT KUNJUNGAN KEMARIN";
        
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd MMMM yyyy", new java.util.Locale("id", "ID"));
        // The long Indonesian month name is shown in upper case after the fixed prefix.
        return "RIWAYAT KUNJUNGAN: " + sdf.format(cal.getTime()).toUpperCase();
    }

    /** MENGECEK APAKAH ORDER DILAKUKAN HARI INI */
    private boolean isOrderToday(TenantPoDto po) {
        if (po == null) return false;
        String dateStr = po.getOrderedAt();
        // Orders with no date, a blank date or "-" are treated as today's.
        if (dateStr == null || dateStr.trim().isEmpty() || "-".equals(dateStr.trim())) return true;

        java.util.Date now = new java.util.Date();
        // The three formats cover ISO, slash and dash day-first dates. Because contains is used, a
        // trailing time such as " 14:05" still matches.
        String todayYmd = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        String todayDmy = new java.text.SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now);
        String todayDmyDash = new java.text.SimpleDateFormat("dd-MM-yyyy", Locale.US).format(now);

        return dateStr.contains(todayYmd) || dateStr.contains(todayDmy) || dateStr.contains(todayDmyDash);
    }

}
