/*
 * Builds and shows the sales order summary dialog: it totals the cart, fills a receipt layout, and
 * wires up printing and order submission. Line items come from the first of three sources that
 * yields anything: the loaded catalog products, then the raw quantity and price maps, then four
 * fixed product fields. The payment method and role fields, set elsewhere in the activity, decide
 * which texts appear and whether printing is locked. The order number, store, totals and collected
 * items are captured in final locals, so the print and confirm handlers send exactly what the
 * receipt showed.
 */
package com.garvovel.hub;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.garvovel.hub.model.OrderItemDto;
import com.garvovel.hub.model.ProductDto;
import com.garvovel.hub.model.TenantDto;
import com.garvovel.hub.model.User;
import com.garvovel.hub.printer.ThermalPrinterManager;
import com.garvovel.hub.session.SessionListener;
import com.garvovel.hub.session.SessionManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements SessionListener {

    /**
     * Only the value "canvasing" (any case) changes behavior below. Every other role, including
     * this default, gets the sales wording, where submissions go to the admin.
     */
    private String currentRole = "delivery";

    // --- CURRENCY FORMATTER ---
    private java.text.DecimalFormat currencyFormatter;

    // --- KATALOG B2B VIEWS ---
    private TextView tvKatalogStoreName, tvKatalogStoreCode;

    // Base Prices (Static Fallback)
    private long p1BasePrice = 96000;  // SPMD Sachet
    private long p2BasePrice = 96000;  // SPMK Botol
    private long p3BasePrice = 110000; // SPH Harum
    private long p4BasePrice = 96000; // S58D Sachet

    // Active prices (may be lowered by strata)
    private long p1Price = 96000L;
    /**
     * Each active price is compared with its matching base price above. When the active price is
     * lower, the fallback receipt row gets a "(Strata)" tag and the difference counts toward the
     * savings row.
     */
    private long p2Price = 96000L;
    private long p3Price = 110000L;
    private long p4Price = 96000L;

    // Static fallback quantities
    private int p1Qty = 0;
    /**
     * Quantities for the four fixed products. They are read only when neither the catalog nor the
     * quantity map produced any receipt item.
     */
    private int p2Qty = 0;
    private int p3Qty = 0;
    private int p4Qty = 0;

    // --- CATALOG DATA & STATE ---
    private final List<ProductDto> allCatalogProducts = new ArrayList<>();
    /**
     * Keyed by product id. Catalog rows look up their quantity here with 0 as the default, and
     * when no catalog row matches, each positive entry becomes its own generic receipt line.
     */
    private final Map<Long, Integer> productQuantities = new HashMap<>();
    /**
     * Consulted only in the generic quantity-map path, where an id with no stored price is charged
     * 25000 per unit.
     */
    private final Map<Long, Long> productActivePrices = new HashMap<>();

    // --- PAYMENT & APPROVAL STATE ---
    private String selectedPaymentMethod = "COD";
    /**
     * Used in the TOP notice, the payment line and the due date text. The payment method above is
     * matched case-insensitively against "TOP" and "CBD", and any other value shows the cash
     * wording.
     */
    private int selectedTopDays = 30;

    /**
     * The first entry serves as the default store when the shown store code matches no cached
     * tenant.
     */
    private final List<TenantDto> cachedTenants = new ArrayList<>();

    /**
     * currencyFormatter must be set before this runs, because the total is always formatted with
     * it. Each call builds a fresh dialog and a fresh random order number, so opening it twice
     * gives two different numbers.
     */
    private void showSalesOrderSummaryDialog() {
        int totalItems = calculateTotalCartItems();

        // An empty cart never opens the dialog. The user gets a long toast and tab index 1 is
        // selected instead.
        if (totalItems <= 0) {
            Toast.makeText(this, "Keranjang belanja masih kosong! Silakan isi kuantiti produk di Katalog.", Toast.LENGTH_LONG)
                    .show();
            selectTab(1);
            return;
        }

        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_sales_order_receipt, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        // Every view looked up below is null-checked before use, so the layout may omit any of
        // them without this method failing.
        TextView tvOrderNum = dialogView.findViewById(R.id.tvSalesReceiptOrderNum);
        TextView tvDateTime = dialogView.findViewById(R.id.tvSalesReceiptDateTime);
        TextView tvSalesName = dialogView.findViewById(R.id.tvSalesReceiptSalesName);
        TextView tvStoreName = dialogView.findViewById(R.id.tvSalesReceiptStoreName);
        TextView tvStoreCode = dialogView.findViewById(R.id.tvSalesReceiptStoreCode);
        TextView tvHeaderSubtitle = dialogView.findViewById(R.id.tvSalesReceiptHeaderSubtitle);
        android.widget.LinearLayout containerItems = dialogView.findViewById(R.id.containerSalesReceiptItems);
        TextView tvTotalQty = dialogView.findViewById(R.id.tvSalesReceiptTotalQty);
        TextView tvTotalAmount = dialogView.findViewById(R.id.tvSalesReceiptTotalAmount);
        TextView tvPaymentMethod = dialogView.findViewById(R.id.tvSalesReceiptPaymentMethod);
        TextView tvInstallment = dialogView.findViewById(R.id.tvSalesReceiptInstallment);
        TextView tvSelectedPrinter = dialogView.findViewById(R.id.tvSalesReceiptSelectedPrinter);
        TextView tvPrinterStatus = dialogView.findViewById(R.id.tvSalesReceiptPrinterStatus);
        MaterialButton btnPrint = dialogView.findViewById(R.id.btnPrintSalesOrderReceipt);
        MaterialButton btnConfirm = dialogView.findViewById(R.id.btnConfirmSendToDelivery);
        View btnClose = dialogView.findViewById(R.id.btnCloseSalesReceipt);

        // Approval Views
        TextView tvAdminFooterNotice = dialogView.findViewById(R.id.tvSalesReceiptAdminFooterNotice);
        View cardTopApprovalNotice = dialogView.findViewById(R.id.cardTopApprovalNotice);
        TextView tvTopApprovalNoticeDesc = dialogView.findViewById(R.id.tvTopApprovalNoticeDesc);

        // Determine current roles
        boolean isTop = "TOP".equalsIgnoreCase(selectedPaymentMethod);
        boolean isCanvasingMode = "canvasing".equalsIgnoreCase(currentRole);

        // Configure visual logic for TOP Approval Flow
        if (isTop) {
            if (cardTopApprovalNotice != null) {
                cardTopApprovalNotice.setVisibility(View.VISIBLE);
            }
            if (tvTopApprovalNoticeDesc != null) {
                tvTopApprovalNoticeDesc.setText("Metode pembayaran TOP (Tempo " + selectedTopDays + " Hari) wajib disetujui Admin SBP HUB. " +
                        (isCanvasingMode ? "Pengajuan canvasing TOP diteruskan ke Admin untuk persetujuan." : "Sales TIDAK BISA mencetak struk sebelum pengajuan ini disetujui Admin."));
            }
            if (tvHeaderSubtitle != null) {
                tvHeaderSubtitle.setText(isCanvasingMode ? "PENGAJUAN CANVASING TOP (MENUNGGU APPROVAL)" : "PENGAJUAN ORDER TOP (MENUNGGU APPROVAL ADMIN)");
                tvHeaderSubtitle.setTextColor(Color.parseColor("#D97706")); // Amber Orange
            }
            if (tvAdminFooterNotice != null) {
                tvAdminFooterNotice.setVisibility(View.VISIBLE);
                tvAdminFooterNotice.setText("* Pembayaran TOP memerlukan persetujuan Admin sebelum Cetak Struk *");
                tvAdminFooterNotice.setTextColor(Color.parseColor("#B45309"));
            }
            if (btnConfirm != null) {
                btnConfirm.setText(isCanvasingMode ? "Ajukan Transaksi TOP ke Admin" : "Ajukan Order TOP ke Admin");
                btnConfirm.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#D97706")));
            }
            if (btnPrint != null) {
                btnPrint.setText("Menunggu Approval Admin (Struk Terkunci)");
                btnPrint.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#9E9E9E")));
            }
        } else {
            // Cash / CBD mode
            if (isCanvasingMode) {
                if (cardTopApprovalNotice != null) {
                    cardTopApprovalNotice.setVisibility(View.GONE);
                }
                if (tvHeaderSubtitle != null) {
                    tvHeaderSubtitle.setText("STRUK TRANSAKSI LANGSUNG (CANVASING)");
                    tvHeaderSubtitle.setTextColor(Color.parseColor("#00695C"));
                }
                if (btnConfirm != null) {
                    btnConfirm.setText("Selesaikan Transaksi Langsung");
                    btnConfirm.setBackgroundTintList(android.content.res.ColorStateList.valueOf(ContextCompat.getColor(this, R.color.sbp_primary)));
                }
                if (tvAdminFooterNotice != null) {
                    tvAdminFooterNotice.setVisibility(View.GONE);
                }
                if (btnPrint != null) {
                    btnPrint.setText("Cetak Struk Order");
                    btnPrint.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#00796B")));
                }
            } else {
                if (cardTopApprovalNotice != null) {
                    cardTopApprovalNotice.setVisibility(View.GONE);
                }
                if (tvHeaderSubtitle != null) {
                    tvHeaderSubtitle.setText("STRUK RINGKASAN ORDER (SALES)");
                    tvHeaderSubtitle.setTextColor(ContextCompat.getColor(this, R.color.sbp_primary));
                }
                if (tvAdminFooterNotice != null) {
                    tvAdminFooterNotice.setVisibility(View.VISIBLE);
                    tvAdminFooterNotice.setText("* Pesanan diteruskan ke Admin untuk Surat Jalan *");
                    tvAdminFooterNotice.setTextColor(ContextCompat.getColor(this, R.color.gray_600));
                }
                if (btnConfirm != null) {
                    btnConfirm.setText("Kirim Pesanan ke Admin");
                    btnConfirm.setBackgroundTintList(android.content.res.ColorStateList.valueOf(ContextCompat.getColor(this, R.color.sbp_primary)));
                }
                if (btnPrint != null) {
                    btnPrint.setText("Cetak Struk Order");
                    btnPrint.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#00796B")));
                }
            }
        }

        // Math.random() returns a value in [0, 1), so the suffix is truncated from [1000, 10000)
        // and always has four digits. For example, 0.5 gives 0.5 × 9000 + 1000 = 5500, producing
        // "ORD-<yyyyMMdd>-5500".
        String dateStr = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault()).format(new java.util.Date());
        String orderNumStr = "ORD-" + dateStr + "-" + (int) (Math.random() * 9000 + 1000);
        if (tvOrderNum != null) {
            tvOrderNum.setText("No. Order : " + orderNumStr);
        }

        // The Indonesian locale only affects month names. 'WIB' is a quoted literal, so the time
        // is printed in the device's default time zone whatever that is.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd-MMM-yyyy HH:mm 'WIB'", new java.util.Locale("id", "ID"));
        if (tvDateTime != null) {
            tvDateTime.setText("Waktu     : " + sdf.format(new java.util.Date()));
        }

        // Falls back to a fixed sales label when no user is logged in or the user has no name.
        User currentUser = SessionManager.getInstance(this).getCurrentUser();
        String salesName = (currentUser != null && currentUser.getName() != null)
                ? currentUser.getName()
                : "Petugas Sales SBP";
        if (tvSalesName != null) {
            tvSalesName.setText("Petugas   : " + salesName);
        }

        // Store name and code are read back from the catalog header views and trimmed. Each is
        // replaced by a fixed default when its view is missing or blank.
        String currentStore = (tvKatalogStoreName != null && tvKatalogStoreName.getText() != null && !tvKatalogStoreName.getText().toString().trim().isEmpty())
                ? tvKatalogStoreName.getText().toString().trim()
                : "Toko Berkah Barokah";
        String currentCode = (tvKatalogStoreCode != null && tvKatalogStoreCode.getText() != null && !tvKatalogStoreCode.getText().toString().trim().isEmpty())
                ? tvKatalogStoreCode.getText().toString().trim()
                : "SBP-TNN-089";

        // When tenants are cached, two cases switch the store to the first cached tenant: a code
        // that matches no tenant, or the hard-coded default code itself. The replacement is
        // written back into the catalog header, so later calls find a match.
        if (cachedTenants != null && !cachedTenants.isEmpty()) {
            boolean matched = false;
            for (TenantDto t : cachedTenants) {
                if (t != null && t.getCode() != null && t.getCode().equalsIgnoreCase(currentCode)) {
                    matched = true;
                    break;
                }
            }
            if (!matched || "SBP-TNN-089".equalsIgnoreCase(currentCode)) {
                TenantDto defaultTenant = cachedTenants.get(0);
                if (defaultTenant != null) {
                    if (defaultTenant.getName() != null) {
                        currentStore = defaultTenant.getName();
                    }
                    // A tenant without a code gets one built from its id. Because the prefix
                    // always ends in "00", id 7 gives "SBP-TNN-007" and id 12 gives
                    // "SBP-TNN-0012".
                    currentCode = (defaultTenant.getCode() != null) ? defaultTenant.getCode() : "SBP-TNN-00" + defaultTenant.getId();
                    if (tvKatalogStoreName != null) tvKatalogStoreName.setText(currentStore);
                    if (tvKatalogStoreCode != null) tvKatalogStoreCode.setText(currentCode);
                }
            }
        }

        // Final copies let the lambdas and the print callback capture the resolved store.
        final String finalStoreName = currentStore;
        final String finalStoreCode = currentCode;

        if (tvStoreName != null) {
            tvStoreName.setText("Tenan/Toko: " + finalStoreName);
        }
        if (tvStoreCode != null) {
            tvStoreCode.setText("Kode Toko : " + finalStoreCode);
        }

        // baseTotal prices the same cart at base prices. Only its excess over totalAmount is
        // shown, as savings.
        long totalAmount = 0;
        long baseTotal = 0;
        final java.util.List<OrderItemDto> dialogItems = new java.util.ArrayList<>();

        // All pricing happens inside this block. If the layout lacks the item container, the
        // totals stay zero and no items are collected.
        if (containerItems != null) {
            // Cleared first so the container holds only rows from this call.
            containerItems.removeAllViews();
            // Tier one covers catalog products with a positive quantity in productQuantities.
            if (!allCatalogProducts.isEmpty()) {
                for (ProductDto p : allCatalogProducts) {
                    int q = productQuantities.getOrDefault(p.getId(), 0);
                    if (q > 0) {
                        // The charged price comes from resolveDynamicProductPrice with the
                        // quantity, while bp is the product's own price rounded to a whole long. A
                        // line is tagged "(Strata)" only when the resolved price is lower.
                        long activePrice = resolveDynamicProductPrice(p, q, null, null);
                        long bp = Math.round(p.getPrice());
                        // q is an int multiplied by a long, so the product is computed in long
                        // arithmetic. For example, 10 cartons at 90000 against a base of 96000 add
                        // 900000 to totalAmount and 960000 to baseTotal.
                        totalAmount += q * activePrice;
                        baseTotal += q * bp;

                        // The row label uses the product code, and falls back to the name when the
                        // code is null or empty.
                        String label = q + "x " + (p.getCode() != null && !p.getCode().isEmpty() ? p.getCode() : p.getName())
                                + (activePrice < bp ? " (Strata)" : "");
                        addReceiptItemRow(containerItems, label, q * activePrice);

                        // The same id fills the first and third constructor positions. The final
                        // argument is the line subtotal as a double, matching the amount shown in
                        // the row.
                        dialogItems.add(new OrderItemDto(
                                p.getId(),
                                0L,
                                p.getId(),
                                p,
                                q,
                                activePrice,
                                0.0,
                                (double) q * activePrice
                        ));
                    }
                }
            }

            // Tier two runs only when tier one produced nothing, for example when the catalog is
            // empty or none of its products has a quantity.
            if (dialogItems.isEmpty() && productQuantities != null) {
                for (Map.Entry<Long, Integer> entry : productQuantities.entrySet()) {
                    if (entry.getValue() != null && entry.getValue() > 0) {
                        long pId = entry.getKey();
                        int q = entry.getValue();
                        // For example, a quantity of 3 for id 42 with no stored price becomes "3x
                        // Produk #42" at 3 × 25000 = 75000. Base and active totals get the same
                        // amount, so this tier never produces savings.
                        long price = productActivePrices.getOrDefault(pId, 25000L);

                        totalAmount += q * price;
                        baseTotal += q * price;

                        String label = q + "x Produk #" + pId;
                        addReceiptItemRow(containerItems, label, q * price);

                        // A ProductDto is built from the id alone, with a derived code and name,
                        // because no catalog product was found for it.
                        dialogItems.add(new OrderItemDto(
                                pId,
                                0L,
                                pId,
                                new ProductDto(pId, "PRD-" + pId, "Produk #" + pId, price, "Dus"),
                                q,
                                price,
                                0.0,
                                (double) q * price
                        ));
                    }
                }
            }

            // Tier three uses the four fixed fields and runs only when both earlier tiers came up
            // empty.
            if (dialogItems.isEmpty()) {
                if (p1Qty > 0) {
                    String label = p1Qty + "x SPMD Sachet" + (p1Price < p1BasePrice ? " (Strata)" : "");
                    addReceiptItemRow(containerItems, label, p1Qty * p1Price);
                    dialogItems.add(new OrderItemDto(1L, 0L, 1L, new ProductDto(1L, "SPMD", "[SPMD] Sambal Pedas Mapan Sachet", p1Price, "Dus"), p1Qty, p1Price, 0.0, (double) p1Qty * p1Price));
                }
                if (p2Qty > 0) {
                    String label = p2Qty + "x SPMK Botol" + (p2Price < p2BasePrice ? " (Strata)" : "");
                    addReceiptItemRow(containerItems, label, p2Qty * p2Price);
                    dialogItems.add(new OrderItemDto(2L, 0L, 2L, new ProductDto(2L, "SPMK", "[SPMK] Sambel Pedas Mapan Botol", p2Price, "Dus"), p2Qty, p2Price, 0.0, (double) p2Qty * p2Price));
                }
                if (p3Qty > 0) {
                    String label = p3Qty + "x SPH Harum" + (p3Price < p3BasePrice ? " (Strata)" : "");
                    addReceiptItemRow(containerItems, label, p3Qty * p3Price);
                    dialogItems.add(new OrderItemDto(3L, 0L, 3L, new ProductDto(3L, "SPH", "[SPH] Sambal Pedas Harum", p3Price, "Dus"), p3Qty, p3Price, 0.0, (double) p3Qty * p3Price));
                }
                if (p4Qty > 0) {
                    String label = p4Qty + "x S58D Sachet" + (p4Price < p4BasePrice ? " (Strata)" : "");
                    addReceiptItemRow(containerItems, label, p4Qty * p4Price);
                    dialogItems.add(new OrderItemDto(4L, 0L, 4L, new ProductDto(4L, "S58D", "[S58D] Sambal 58 Sachet", p4Price, "Dus"), p4Qty, p4Price, 0.0, (double) p4Qty * p4Price));
                }

                // Totals are assigned outright here. This branch only runs when no earlier tier
                // added anything, so no earlier sum is lost.
                totalAmount = (p1Qty * p1Price) + (p2Qty * p2Price) + (p3Qty * p3Price) + (p4Qty * p4Price);
                baseTotal = (p1Qty * p1BasePrice) + (p2Qty * p2BasePrice) + (p3Qty * p3BasePrice) + (p4Qty * p4BasePrice);
            }

            // Clamped at zero so that a resolved price above the base never yields a negative
            // savings row. For example, a base of 960000 and a total of 900000 give a "Hemat
            // Strata Grosir" row of -60000.
            long totalSavings = Math.max(0L, baseTotal - totalAmount);
            if (totalSavings > 0) {
                addReceiptItemRow(containerItems, "Hemat Strata Grosir", -totalSavings);
            }
        }

        final long finalTotalAmount = totalAmount;
        final int finalTotalItems = totalItems;

        if (tvTotalQty != null) {
            // The piece count is the carton count times 24, so 3 cartons show 72 Pcs. totalItems
            // comes from calculateTotalCartItems, not from the rows above, so the two are computed
            // independently.
            tvTotalQty.setText("TOTAL BELANJA : " + totalItems + " Karton (" + (totalItems * 24) + " Pcs)");
        }
        if (tvTotalAmount != null) {
            tvTotalAmount.setText("TOTAL TAGIHAN : Rp " + currencyFormatter.format(totalAmount));
        }

        // The default wording depends on role: canvasing shows on-the-spot cash, and other roles
        // show cash on delivery.
        String methodDisplay = isCanvasingMode ? "TUNAI (Cash Langsung di Tempat)" : "COD (Cash On Delivery)";
        if ("TOP".equalsIgnoreCase(selectedPaymentMethod)) {
            methodDisplay = "TOP (Tempo " + selectedTopDays + " Hari)";
            if (tvPaymentMethod != null) {
                tvPaymentMethod.setTextColor(Color.parseColor("#BF360C"));
            }
            if (tvInstallment != null) {
                tvInstallment.setVisibility(View.VISIBLE);
                // The due date text comes from getTopDueDateString with the same day count shown
                // on the line.
                tvInstallment.setText("SKEMA TOP     : Tempo " + selectedTopDays + " Hari (Jatuh Tempo: " + getTopDueDateString(selectedTopDays) + ")");
            }
        } else if ("CBD".equalsIgnoreCase(selectedPaymentMethod)) {
            // CBD is also relabelled by role: canvasing shows it as a direct bank transfer.
            methodDisplay = isCanvasingMode ? "TRANSFER BANK (BCA / BRI Langsung)" : "CBD (Cash Before Delivery - Bayar di Muka)";
            if (tvPaymentMethod != null) {
                tvPaymentMethod.setTextColor(Color.parseColor("#4A148C"));
            }
            if (tvInstallment != null) {
                tvInstallment.setVisibility(View.GONE);
            }
        } else {
            if (tvPaymentMethod != null) {
                tvPaymentMethod.setTextColor(Color.parseColor("#00695C"));
            }
            if (tvInstallment != null) {
                tvInstallment.setVisibility(View.GONE);
            }
        }
        if (tvPaymentMethod != null) {
            tvPaymentMethod.setText("METODE BAYAR  : " + methodDisplay);
        }

        // Re-reads the payment method and the saved printer on every run, so running it again
        // after a printer is picked shows the current choice.
        Runnable updatePrinterBar = () -> {
            if ("TOP".equalsIgnoreCase(selectedPaymentMethod)) {
                if (tvSelectedPrinter != null) {
                    tvSelectedPrinter.setText("Printer: Struk Terkunci (TOP)");
                }
                if (tvPrinterStatus != null) {
                    tvPrinterStatus.setText("Pencetakan struk dikunci hingga disetujui Admin");
                }
            } else {
                String pName = ThermalPrinterManager.getInstance().getSavedPrinterName(this);
                String pMac = ThermalPrinterManager.getInstance().getSavedPrinterMac(this);

                // The saved MAC alone decides whether the printer counts as ready. A missing name
                // just falls back to a generic printer label.
                if (pMac != null) {
                    if (tvSelectedPrinter != null) {
                        tvSelectedPrinter.setText("Printer: " + (pName != null ? pName : "Thermal Printer"));
                    }
                    if (tvPrinterStatus != null) {
                        tvPrinterStatus.setText("Siap mencetak (" + pMac + ")");
                    }
                } else {
                    if (tvSelectedPrinter != null) {
                        tvSelectedPrinter.setText("Printer: Belum Dipilih");
                    }
                    if (tvPrinterStatus != null) {
                        tvPrinterStatus.setText("Klik untuk memilih printer Bluetooth");
                    }
                }
            }
        };
        updatePrinterBar.run();

        View cardPrinter = dialogView.findViewById(R.id.cardSalesReceiptPrinterStatus);
        if (cardPrinter != null) {
            // Tapping the printer card opens the picker, except for TOP orders, which only show a
            // toast.
            cardPrinter.setOnClickListener(v -> {
                if ("TOP".equalsIgnoreCase(selectedPaymentMethod)) {
                    Toast.makeText(this, "Pencetakan struk dikunci hingga disetujui Admin", Toast.LENGTH_SHORT).show();
                    return;
                }
                // updatePrinterBar is passed to showPrinterPickerDialog as its Runnable argument.
                showPrinterPickerDialog(updatePrinterBar);
            });
        }

        if (btnPrint != null) {
            btnPrint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Receipt printing stays locked until a TOP order is approved
                    if ("TOP".equalsIgnoreCase(selectedPaymentMethod)) {
                        Toast.makeText(MainActivity.this, "Pencetakan struk dikunci hingga disetujui Admin", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // No printer chosen yet: let the user pick one first
                    if (ThermalPrinterManager.getInstance().getSavedPrinterMac(MainActivity.this) == null) {
                        showPrinterPickerDialog(updatePrinterBar);
                        return;
                    }

                        // Print the receipt, then send the order
                        btnPrint.setEnabled(false);
                        // The button was just disabled, so a second tap cannot start another print
                        // while this one runs. Both callbacks re-enable it and restore its label.
                        btnPrint.setText("Sedang Mencetak Struk...");
                        // The captured order number, store, totals and items are passed so the
                        // printed receipt matches the dialog.
                        ThermalPrinterManager.getInstance().printSalesOrderReceipt(
                                MainActivity.this,
                                isCanvasingMode,
                                orderNumStr,
                                finalStoreName,
                                finalStoreCode,
                                salesName,
                                finalTotalAmount,
                                finalTotalItems,
                                dialogItems,
                                new ThermalPrinterManager.PrintCallback() {
                                    @Override
                                    public void onSuccess() {
                                        btnPrint.setEnabled(true);
                                        btnPrint.setText("Cetak Struk Order");
                                        // Only a successful print submits the order, under the
                                        // same order number. Unlike the confirm path, the dialog
                                        // is not dismissed here.
                                        processAndSendOrder(orderNumStr, finalStoreName, finalStoreCode, finalTotalAmount, finalTotalItems);
                                    }

                                    @Override
                                    public void onError(String error) {
                                        btnPrint.setEnabled(true);
                                        btnPrint.setText("Cetak Struk Order");
                                        // On failure nothing is submitted, and the button is
                                        // usable again for another attempt.
                                        Toast.makeText(MainActivity.this, "Gagal mencetak struk: " + error, Toast.LENGTH_LONG).show();
                                    }
                                }
                        );
                }
            });
        }

        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(v -> {
                // Dismisses before submitting, so on this path the order goes through
                // processAndSendOrder without any print.
                dialog.dismiss();
                processAndSendOrder(orderNumStr, finalStoreName, finalStoreCode, finalTotalAmount, finalTotalItems);
            });
        }

        if (btnClose != null) {
            // Closing only dismisses the dialog and leaves the cart fields untouched. Reopening it
            // generates a new order number.
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }

        dialog.show();
    }
}
