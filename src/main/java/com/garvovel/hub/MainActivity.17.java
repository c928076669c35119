/*
 * Builds and runs the canvasing transaction history dialog. It reads the locally stored tenant
 * purchase orders and keeps those whose status, notes or payment method mark them as canvasing or
 * TOP orders, then shows them as cards with search, date filters and pages of five. A single
 * renderList Runnable recomputes the filtered list, the summary count and revenue, and the current
 * page from shared one-element arrays. Every filter, paging button, search keystroke and the
 * server sync calls it again. After the first render the dialog fetches up to 100 server orders,
 * merges new or changed ones into the same list, persists them and redraws. Each card's print
 * button turns an approved or non-TOP order into receipt bytes and sends them to the Bluetooth
 * thermal printer.
 */
package com.garvovel.hub;

import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.garvovel.hub.model.TenantPoDto;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.printer.ReceiptFormatter;
import com.garvovel.hub.printer.ThermalPrinterManager;
import com.garvovel.hub.session.SessionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that also receives SessionListener callbacks. The canvasing history dialog here reads
 * and writes localTenantPos and uses currencyFormatter and currentRole.
 */
public class MainActivity extends AppCompatActivity implements SessionListener {
    // Locally persisted tenant purchase orders
    private final List<TenantPoDto> localTenantPos = new ArrayList<>();
    /**
     * Starts as "delivery". In this dialog it only picks the fallback canvasser name on a printed
     * receipt when the order has no sales name: "canvasing" in any case gives "Sales Canvasing
     * SBP", and anything else gives "Sales SBP".
     */
    private String currentRole = "delivery";
    /**
     * Formats rupiah amounts for the summary total and for each card. It is dereferenced with no
     * null check inside renderList, so it must be assigned before showCanvasingHistoryDialog runs.
     */
    private DecimalFormat currencyFormatter;

    /**
     * Opens the dialog and returns at once, leaving the list to be redrawn later by the UI
     * handlers and the server callback. It builds views and shows a dialog, so it must run on the
     * main thread.
     */
    private void showCanvasingHistoryDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_canvasing_history, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // The transparent window background means only the inflated layout's own drawing shows,
        // not the default dialog panel behind it.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View btnClose = dialogView.findViewById(R.id.btnDialogCloseCanvasingHistory);
        TextView tvSummaryCount = dialogView.findViewById(R.id.tvCanvasingHistorySummaryCount);
        TextView tvSummaryTotal = dialogView.findViewById(R.id.tvCanvasingHistorySummaryTotal);
        EditText etSearch = dialogView.findViewById(R.id.etCanvasingHistorySearch);
        ProgressBar pbLoading = dialogView.findViewById(R.id.pbCanvasingHistoryLoading);
        LinearLayout containerItems = dialogView.findViewById(R.id.containerCanvasingHistoryItems);
        View layoutEmpty = dialogView.findViewById(R.id.layoutCanvasingHistoryEmpty);

        // Filtering & Pagination State & UI
        final int[] canvasingFilterType = {1}; // 0 = Seluruh, 1 = Bulan, 2 = Kalender
        // Filter state lives in one-element arrays because lambdas and anonymous classes may only
        // capture effectively final locals; the array reference stays final while its slot is
        // reassigned. The type starts at 1 with today's Calendar, so the first render passes the
        // month filter type and the current date to matchesDateFilter.
        final java.util.Calendar[] canvasingFilterCal = {java.util.Calendar.getInstance()};
        // Page numbers are 1-based. renderList clamps this slot into 1..totalPages on every run,
        // so handlers may move it without checking the upper bound.
        final int[] canvasingCurrentPage = {1};



        TextView btnFilterCalendar = dialogView.findViewById(R.id.btnCanvasingFilterCalendar);
        TextView btnFilterMonth = dialogView.findViewById(R.id.btnCanvasingFilterMonth);
        TextView btnFilterAll = dialogView.findViewById(R.id.btnCanvasingFilterAll);
        TextView tvFilterStatus = dialogView.findViewById(R.id.tvCanvasingFilterStatus);

        View layoutPagination = dialogView.findViewById(R.id.layoutCanvasingPagination);
        TextView btnPrevPage = dialogView.findViewById(R.id.btnCanvasingPrevPage);
        TextView tvPageIndicator = dialogView.findViewById(R.id.tvCanvasingPageIndicator);
        TextView btnNextPage = dialogView.findViewById(R.id.btnCanvasingNextPage);

        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }

        // Ensure local POs are loaded
        loadLocalTenantPosFromPrefs();

        // Collect canvasing transactions (known order statuses, canvasing notes or TOP payment method), newest first
        List<TenantPoDto> canvasingOrders = new ArrayList<>();
        // Walking backward puts the later-stored entries first. The list holds the same object
        // references as localTenantPos, so mutating an entry through canvasingOrders also changes
        // it there.
        for (int i = localTenantPos.size() - 1; i >= 0; i--) {
            TenantPoDto po = localTenantPos.get(i);
            // A null status becomes "", so the equals checks below simply fail instead of
            // throwing. Upper-casing makes them case-insensitive.
            String stat = po.getStatus() != null ? po.getStatus().toUpperCase() : "";
            // An order qualifies by any listed status, by "canvasing" anywhere in its notes (any
            // case), or by "TOP" anywhere in its payment method. For example, an order with status
            // "PENDING" and neither marker is left out, because "PENDING" is not in this list.
            boolean isCanvasingOrder = "SELESAI_CANVASING".equals(stat) || "COMPLETED".equals(stat) || "DELIVERED".equals(stat) ||
                    "SELESAI_TERKIRIM".equals(stat) ||
                    "CONFIRMED".equals(stat) || "APPROVED".equals(stat) || "SURAT_JALAN_TERBIT".equals(stat) ||
                    "SEDANG_DI_PICK_UP".equals(stat) || "PICKED_UP".equals(stat) || "PROCESSING".equals(stat) || "DIPROSES_GUDANG".equals(stat) ||
                    "DALAM_PENGIRIMAN".equals(stat) || "DELIVERING".equals(stat) || "IN_TRANSIT".equals(stat) ||
                    "CANCELLED".equals(stat) || "REJECTED".equals(stat) || "DIBATALKAN".equals(stat) ||
                    "MENUNGGU_APPROVAL_ADMIN".equals(stat) || "SUBMITTED".equals(stat) || "MENUNGGU_PERSETUJUAN".equals(stat) ||
                    (po.getNotes() != null && po.getNotes().toLowerCase().contains("canvasing")) ||
                    (po.getPaymentMethod() != null && po.getPaymentMethod().toUpperCase().contains("TOP"));
            if (isCanvasingOrder) {
                canvasingOrders.add(po);
            }
        }

        // Draw and filter orders list
        Runnable renderList = () -> {
            // Without the item container there is nothing to draw, so the summary, filter chips
            // and pagination are not updated either.
            if (containerItems == null) return;
            // Every run rebuilds all cards from scratch, so no stale card survives a filter,
            // search or page change.
            containerItems.removeAllViews();
            // The query is trimmed and lower-cased. A missing field or blank text yields "", which
            // matches every order.
            String query = etSearch != null && etSearch.getText() != null ? etSearch.getText().toString().trim().toLowerCase() : "";

            // Converts the dp values below into pixels. For example, at a density of 2.0 the 10dp
            // card margin becomes 20 pixels and the 14dp padding becomes 28.
            float density = getResources().getDisplayMetrics().density;

            // 1. Filter orders
            List<TenantPoDto> filtered = new ArrayList<>();
            // Sums the filtered orders' totals, except TOP orders that are still pending or were
            // rejected. It is reset on every run, so it always matches the current search and date
            // filter.
            long totalRevenue = 0;

            for (TenantPoDto po : canvasingOrders) {
                String store = po.getStoreName() != null ? po.getStoreName() : "Toko";
                // An order without a number is shown and searched as "ORD-" plus its id, for
                // example "ORD-42".
                String num = po.getOrderNumber() != null ? po.getOrderNumber() : ("ORD-" + po.getId());
                // The search matches a substring of the lower-cased store name or order number.
                // For example, the query "ord-4" keeps an order shown as "ORD-42".
                if (!query.isEmpty() && !(store.toLowerCase().contains(query) || num.toLowerCase().contains(query))) {
                    continue;
                }

                // The order's date string comes from extractPoDate and is tested against the
                // current filter type and Calendar by matchesDateFilter. Orders that fail are
                // neither counted nor summed.
                String dStr = extractPoDate(po);
                if (!matchesDateFilter(dStr, canvasingFilterType[0], canvasingFilterCal[0])) {
                    continue;
                }

                filtered.add(po);
                // Here TOP is detected from the payment method or from "TOP" anywhere in the
                // upper-cased notes. This is wider than the payment-method-only check used when
                // collecting orders.
                boolean isTop = (po.getPaymentMethod() != null && po.getPaymentMethod().toUpperCase().contains("TOP")) ||
                        (po.getNotes() != null && po.getNotes().toUpperCase().contains("TOP"));
                String st = po.getStatus() != null ? po.getStatus().toUpperCase() : "";
                // Notes containing "DISETUJUI ADMIN" count as admin approval whatever the status.
                boolean hasAdminApprovalInNotes = po.getNotes() != null && po.getNotes().toUpperCase().contains("DISETUJUI ADMIN");

                // Approved means a TOP order with one of the listed progress statuses or the
                // approval note. COMPLETED, DELIVERED and SELESAI_CANVASING are not in this list.
                boolean isTopApproved = isTop && (
                        "CONFIRMED".equals(st) || "APPROVED".equals(st) || "SURAT_JALAN_TERBIT".equals(st) ||
                                "SEDANG_DI_PICK_UP".equals(st) || "DALAM_PENGIRIMAN".equals(st) || "SELESAI_TERKIRIM".equals(st) ||
                                "PROCESSING".equals(st) || "DELIVERING".equals(st) || "DISETUJUI_SIAP_KIRIM".equals(st) || "DISETUJUI_ADMIN".equals(st) ||
                                hasAdminApprovalInNotes
                );
                boolean isTopRejected = isTop && ("CANCELLED".equals(st) || "REJECTED".equals(st) || "DIBATALKAN".equals(st));
                // Pending is the catch-all case. A TOP order that is neither approved nor rejected
                // is pending unless its status is one of the four final ones. For example, a TOP
                // order with "SUBMITTED" is pending, while a TOP order with "COMPLETED" is none of
                // the three flags and is treated like a finished order.
                boolean isTopPending = isTop && !isTopApproved && !isTopRejected && (
                        "MENUNGGU_APPROVAL_ADMIN".equalsIgnoreCase(st) || "SUBMITTED".equalsIgnoreCase(st) || "PENDING".equalsIgnoreCase(st) || "MENUNGGU_PERSETUJUAN".equalsIgnoreCase(st) ||
                                (!"SELESAI_CANVASING".equals(st) && !"COMPLETED".equals(st) && !"DELIVERED".equals(st) && !"SELESAI_TERKIRIM".equals(st))
                );

                // Example: three filtered orders of 100000 cash, 250000 TOP with status SUBMITTED
                // and 80000 TOP with status COMPLETED give a revenue of 180000.
                if (!isTopPending && !isTopRejected) {
                    totalRevenue += po.getTotalAmount();
                }
            }

            // The count includes pending and rejected TOP orders even though their amounts are
            // left out of the revenue. In the example above it still reads "3 Transaksi".
            int totalCount = filtered.size();

            // Perbarui statistik ringkasan secara responsif
            if (tvSummaryCount != null) {
                tvSummaryCount.setText(totalCount + " Transaksi");
            }
            if (tvSummaryTotal != null) {
                // The total is shown with the "Rp " prefix and currencyFormatter's grouping. It is
                // recomputed on each render, so search and filters update it immediately.
                tvSummaryTotal.setText("Rp " + currencyFormatter.format(totalRevenue));
            }

            // 2. Perbarui UI Filter Chips (Highlight state)
            updateFilterChipsUI(btnFilterCalendar, btnFilterMonth, btnFilterAll, tvFilterStatus, canvasingFilterType[0], canvasingFilterCal[0], totalCount, "Transaksi");

            // 3. Handle Pagination
            int totalPages = Math.max(1, (int) Math.ceil(totalCount / 5.0));
            // Example: 12 matches give ceil(12 / 5.0) = 3 pages. If the page was 4 after a Next
            // tap, or a search shrank the list, it is pulled back to 3. Zero matches still give
            // one page, so the page never drops to 0.
            if (canvasingCurrentPage[0] > totalPages) canvasingCurrentPage[0] = totalPages;
            if (canvasingCurrentPage[0] < 1) canvasingCurrentPage[0] = 1;

            if (layoutPagination != null) {
                // The paging controls are hidden when nothing matches. updatePaginationUI still
                // receives the clamped page, the page count and the match count either way.
                layoutPagination.setVisibility(totalCount > 0 ? View.VISIBLE : View.GONE);
                updatePaginationUI(btnPrevPage, btnNextPage, tvPageIndicator, canvasingCurrentPage[0], totalPages, totalCount);
            }

            // 4. Render the filtered list items
            if (filtered.isEmpty()) {
                // Returning here leaves the container empty and shows only the empty-state view;
                // the summary and chips were already updated above.
                if (layoutEmpty != null) layoutEmpty.setVisibility(View.VISIBLE);
                return;
            } else {
                if (layoutEmpty != null) layoutEmpty.setVisibility(View.GONE);
            }

            // Calculate range
            int startIndex = (canvasingCurrentPage[0] - 1) * 5;
            // Example: page 3 of 12 matches gives startIndex 10 and endIndex min(15, 12) = 12, so
            // the last two orders are drawn. The clamp above keeps startIndex below totalCount
            // whenever the list is non-empty.
            int endIndex = Math.min(startIndex + 5, totalCount);

            // subList is a view of filtered, which is a fresh local list on each run, so the view
            // is never read after its backing list changes.
            List<TenantPoDto> listToRender = filtered.subList(startIndex, endIndex);

            // The TOP flags are recomputed per card because the loop above keeps no per-order
            // results. Both copies must change together, or a card's badge and button can disagree
            // with the revenue figure.
            for (TenantPoDto po : listToRender) {
                String store = po.getStoreName() != null ? po.getStoreName() : "Toko";
                String num = po.getOrderNumber() != null ? po.getOrderNumber() : ("ORD-" + po.getId());
                boolean isTop = (po.getPaymentMethod() != null && po.getPaymentMethod().toUpperCase().contains("TOP")) ||
                        (po.getNotes() != null && po.getNotes().toUpperCase().contains("TOP"));
                String st = po.getStatus() != null ? po.getStatus().toUpperCase() : "";
                boolean hasAdminApprovalInNotes = po.getNotes() != null && po.getNotes().toUpperCase().contains("DISETUJUI ADMIN");

                boolean isTopApproved = isTop && (
                        "CONFIRMED".equals(st) || "APPROVED".equals(st) || "SURAT_JALAN_TERBIT".equals(st) ||
                                "SEDANG_DI_PICK_UP".equals(st) || "DALAM_PENGIRIMAN".equals(st) || "SELESAI_TERKIRIM".equals(st) ||
                                "PROCESSING".equals(st) || "DELIVERING".equals(st) || "DISETUJUI_SIAP_KIRIM".equals(st) || "DISETUJUI_ADMIN".equals(st) ||
                                hasAdminApprovalInNotes
                );
                boolean isTopRejected = isTop && ("CANCELLED".equals(st) || "REJECTED".equals(st) || "DIBATALKAN".equals(st));
                boolean isTopPending = isTop && !isTopApproved && !isTopRejected && (
                        "MENUNGGU_APPROVAL_ADMIN".equalsIgnoreCase(st) || "SUBMITTED".equalsIgnoreCase(st) || "PENDING".equalsIgnoreCase(st) || "MENUNGGU_PERSETUJUAN".equalsIgnoreCase(st) ||
                                (!"SELESAI_CANVASING".equals(st) && !"COMPLETED".equals(st) && !"DELIVERED".equals(st) && !"SELESAI_TERKIRIM".equals(st))
                );

                // Each order becomes a white CardView holding a vertical LinearLayout. It contains
                // a header row with the number, date and status badge, then a divider, the store
                // line, an optional item summary, and a bottom row with the amount and the print
                // button.
                CardView card = new CardView(this);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                cardParams.bottomMargin = (int) (10 * density);
                card.setLayoutParams(cardParams);
                card.setRadius(10 * density);
                card.setCardElevation(1.5f * density);
                card.setCardBackgroundColor(Color.WHITE);

                LinearLayout root = new LinearLayout(this);
                root.setOrientation(LinearLayout.VERTICAL);
                int pad = (int) (14 * density);
                root.setPadding(pad, pad, pad, pad);

                // Row 1: Order Number, Date & Status Badge
                LinearLayout row1 = new LinearLayout(this);
                row1.setOrientation(LinearLayout.HORIZONTAL);
                row1.setGravity(Gravity.CENTER_VERTICAL);

                LinearLayout colHeader = new LinearLayout(this);
                colHeader.setOrientation(LinearLayout.VERTICAL);
                colHeader.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                TextView tvNum = new TextView(this);
                tvNum.setText(num);
                tvNum.setTypeface(null, android.graphics.Typeface.BOLD);
                tvNum.setTextSize(13.5f);
                tvNum.setTextColor(ContextCompat.getColor(this, R.color.sbp_dark));

                TextView tvDate = new TextView(this);
                String dateBase = po.getOrderedAt() != null ? po.getOrderedAt() : "-";
                // resolveSplitOrderLabel may return a label for this order number and notes. When
                // it does, the label is appended after the date with a bullet and the date line
                // takes a separate color; null leaves the plain date in gray.
                String splitLbl = resolveSplitOrderLabel(num, po.getNotes());
                if (splitLbl != null) {
                    dateBase += "  •  " + splitLbl;
                }
                tvDate.setText(dateBase);
                tvDate.setTextSize(10.5f);
                tvDate.setTextColor(splitLbl != null ? Color.parseColor("#946200") : ContextCompat.getColor(this, R.color.gray_500));

                colHeader.addView(tvNum);
                colHeader.addView(tvDate);

                TextView tvBadge = new TextView(this);
                int pillPadH = (int) (9 * density);
                int pillPadV = (int) (3.5f * density);
                tvBadge.setPadding(pillPadH, pillPadV, pillPadH, pillPadV);
                tvBadge.setTextSize(10.5f);
                tvBadge.setTypeface(null, android.graphics.Typeface.BOLD);

                // Badge precedence: the pick-up, delivery and surat-jalan statuses are checked
                // before the TOP flags. So a TOP order in DALAM_PENGIRIMAN shows "Dalam
                // Pengiriman" rather than "Disetujui Admin". Anything not matched above falls
                // through to "Selesai".
                GradientDrawable badgeDrawable = new GradientDrawable();
                badgeDrawable.setCornerRadius(6f * density);

                // Set pill colors based on status
                if ("SEDANG_DI_PICK_UP".equals(st) || "PICKED_UP".equals(st) || "PROCESSING".equals(st)) {
                    badgeDrawable.setColor(Color.parseColor("#E0F2FE"));
                    badgeDrawable.setStroke((int) (1 * density), Color.parseColor("#BAE6FD"));
                    tvBadge.setBackground(badgeDrawable);
                    tvBadge.setTextColor(Color.parseColor("#0369A1"));
                    tvBadge.setText("Sedang di Pick Up");
                } else if ("DALAM_PENGIRIMAN".equals(st) || "DELIVERING".equals(st) || "IN_TRANSIT".equals(st)) {
                    badgeDrawable.setColor(Color.parseColor("#EFF6FF"));
                    badgeDrawable.setStroke((int) (1 * density), Color.parseColor("#BFDBFE"));
                    tvBadge.setBackground(badgeDrawable);
                    tvBadge.setTextColor(Color.parseColor("#1D4ED8"));
                    tvBadge.setText("Dalam Pengiriman");
                } else if ("SURAT_JALAN_TERBIT".equals(st)) {
                    badgeDrawable.setColor(Color.parseColor("#EEFFF2"));
                    badgeDrawable.setStroke((int) (1 * density), Color.parseColor("#BBF7D0"));
                    tvBadge.setBackground(badgeDrawable);
                    tvBadge.setTextColor(Color.parseColor("#009638"));
                    tvBadge.setText("Surat Jalan Terbit");
                } else if (isTopPending) {
                    badgeDrawable.setColor(Color.parseColor("#FFFBEB"));
                    badgeDrawable.setStroke((int) (1 * density), Color.parseColor("#FDE68A"));
                    tvBadge.setBackground(badgeDrawable);
                    tvBadge.setTextColor(Color.parseColor("#B45309"));
                    tvBadge.setText("Menunggu Approval");
                } else if (isTopApproved) {
                    badgeDrawable.setColor(Color.parseColor("#EEFFF2"));
                    badgeDrawable.setStroke((int) (1 * density), Color.parseColor("#BBF7D0"));
                    tvBadge.setBackground(badgeDrawable);
                    tvBadge.setTextColor(Color.parseColor("#009638"));
                    tvBadge.setText("Disetujui Admin");
                } else if (isTopRejected) {
                    badgeDrawable.setColor(Color.parseColor("#FEF2F2"));
                    badgeDrawable.setStroke((int) (1 * density), Color.parseColor("#FECACA"));
                    tvBadge.setBackground(badgeDrawable);
                    tvBadge.setTextColor(Color.parseColor("#DC2626"));
                    tvBadge.setText("Ditolak Admin");
                } else {
                    badgeDrawable.setColor(Color.parseColor("#EEFFF2"));
                    badgeDrawable.setStroke((int) (1 * density), Color.parseColor("#BBF7D0"));
                    tvBadge.setBackground(badgeDrawable);
                    tvBadge.setTextColor(ContextCompat.getColor(this, R.color.sbp_primary));
                    tvBadge.setText("Selesai");
                }

                row1.addView(colHeader);
                row1.addView(tvBadge);
                root.addView(row1);

                // Horizontal rule divider
                View div = new View(this);
                LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * density));
                divParams.topMargin = (int) (8 * density);
                divParams.bottomMargin = (int) (8 * density);
                div.setLayoutParams(divParams);
                div.setBackgroundColor(Color.parseColor("#F1F5F9"));
                root.addView(div);

                // Row 2: Store Name & Code
                TextView tvStore = new TextView(this);
                // A missing store code shows as "-" on the card, while the printed receipt uses
                // "SBP-TNN" instead.
                tvStore.setText(store + " (" + (po.getStoreCode() != null ? po.getStoreCode() : "-") + ")");
                tvStore.setTypeface(null, android.graphics.Typeface.BOLD);
                tvStore.setTextSize(13f);
                tvStore.setTextColor(ContextCompat.getColor(this, R.color.gray_900));
                root.addView(tvStore);

                // Row 3: Short Products List
                if (po.getItems() != null && !po.getItems().isEmpty()) {
                    // Builds a comma-separated summary such as "3x Teh, 1x Gula". A missing
                    // product or product name shows as "Produk", and the row is skipped entirely
                    // when the order has no items.
                    StringBuilder sbItems = new StringBuilder();
                    for (com.garvovel.hub.model.OrderItemDto it : po.getItems()) {
                        if (sbItems.length() > 0) sbItems.append(", ");
                        String pName = (it.getProduct() != null && it.getProduct().getName() != null) ? it.getProduct().getName() : "Produk";
                        sbItems.append(it.getQuantity()).append("x ").append(pName);
                    }

                    TextView tvItemsDesc = new TextView(this);
                    tvItemsDesc.setText(sbItems.toString());
                    tvItemsDesc.setTextSize(11.5f);
                    tvItemsDesc.setTextColor(ContextCompat.getColor(this, R.color.gray_600));
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    itemParams.topMargin = (int) (3 * density);
                    tvItemsDesc.setLayoutParams(itemParams);
                    root.addView(tvItemsDesc);
                }

                // Row 4: Total Amount & Actions
                LinearLayout rowBottom = new LinearLayout(this);
                rowBottom.setOrientation(LinearLayout.HORIZONTAL);
                rowBottom.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams rowBtmParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowBtmParams.topMargin = (int) (10 * density);
                rowBottom.setLayoutParams(rowBtmParams);

                LinearLayout colAmount = new LinearLayout(this);
                colAmount.setOrientation(LinearLayout.VERTICAL);
                colAmount.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                TextView tvTotalLabel = new TextView(this);
                // A null payment method is labeled "TUNAI", the same default the receipt uses.
                String pMethod = po.getPaymentMethod() != null ? po.getPaymentMethod() : "TUNAI";
                tvTotalLabel.setText("Total Tagihan " + "\u2022" + " " + pMethod);
                tvTotalLabel.setTextSize(11f);
                tvTotalLabel.setTextColor(ContextCompat.getColor(this, R.color.gray_500));

                TextView tvTotalVal = new TextView(this);
                tvTotalVal.setText("Rp " + currencyFormatter.format(po.getTotalAmount()));
                tvTotalVal.setTypeface(null, android.graphics.Typeface.BOLD);
                tvTotalVal.setTextSize(15f);
                // The amount takes the pending or rejected color so that it matches the badge,
                // marking amounts that the summary revenue leaves out.
                tvTotalVal.setTextColor(
                        isTopPending ? Color.parseColor("#B45309") :
                        isTopRejected ? Color.parseColor("#DC2626") :
                        ContextCompat.getColor(this, R.color.sbp_dark)
                );

                colAmount.addView(tvTotalLabel);
                colAmount.addView(tvTotalVal);
                rowBottom.addView(colAmount);

                // Print / Reprint Action Button
                com.google.android.material.button.MaterialButton btnPrintReprint = new com.google.android.material.button.MaterialButton(this, null, com.google.android.material.R.attr.materialButtonStyle);
                // The button mirrors the TOP state: pending and rejected orders get an outlined
                // informational button, and every other order gets a filled print button.
                if (isTopPending) {
                    btnPrintReprint.setText("Menunggu Approval");
                    btnPrintReprint.setTextSize(11.5f);
                    btnPrintReprint.setTextColor(Color.parseColor("#B45309"));
                    btnPrintReprint.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFBEB")));
                    btnPrintReprint.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#FDE68A")));
                    btnPrintReprint.setStrokeWidth((int) (1 * density));
                    btnPrintReprint.setIconResource(R.drawable.ic_order);
                    btnPrintReprint.setIconTint(ColorStateList.valueOf(Color.parseColor("#B45309")));
                } else if (isTopRejected) {
                    btnPrintReprint.setText("Ditolak Admin");
                    btnPrintReprint.setTextSize(11.5f);
                    btnPrintReprint.setTextColor(Color.parseColor("#DC2626"));
                    btnPrintReprint.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEF2F2")));
                    btnPrintReprint.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#FECACA")));
                    btnPrintReprint.setStrokeWidth((int) (1 * density));
                    btnPrintReprint.setIconResource(R.drawable.ic_order);
                    btnPrintReprint.setIconTint(ColorStateList.valueOf(Color.parseColor("#DC2626")));
                } else {
                    btnPrintReprint.setText("Cetak Struk");
                    btnPrintReprint.setTextSize(11.5f);
                    btnPrintReprint.setTextColor(Color.WHITE);
                    btnPrintReprint.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#009638")));
                    btnPrintReprint.setStrokeWidth(0);
                    btnPrintReprint.setIconResource(R.drawable.ic_print);
                    btnPrintReprint.setIconTint(ColorStateList.valueOf(Color.WHITE));
                }
                btnPrintReprint.setIconSize((int) (15 * density));
                btnPrintReprint.setCornerRadius((int) (8 * density));
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (36 * density));
                btnPrintReprint.setLayoutParams(btnParams);
                btnPrintReprint.setPadding((int) (12 * density), 0, (int) (12 * density), 0);

                // Copies made for the click listener. The listener also reads po and the TOP flags
                // as they were when the card was drawn, so a later sync only affects the button
                // after renderList runs again.
                final String finalNum = num;
                final String finalStore = store;
                final com.google.android.material.button.MaterialButton finalBtnPrintReprint = btnPrintReprint;
                btnPrintReprint.setOnClickListener(vPrint -> {
                    // Pending and rejected TOP orders never reach the printer; the tap only
                    // explains their state in an alert and returns.
                    if (isTopPending) {
                        new AlertDialog.Builder(this)
                                .setTitle("Menunggu Verifikasi Admin")
                                .setMessage("Transaksi TOP " + finalNum + " sedang dalam proses verifikasi kelayakan kredit oleh Admin SBP HUB.\n\nStruk transaksi resmi dapat dicetak setelah Admin menyetujui pengajuan ini.")
                                .setPositiveButton("Tutup", null)
                                .show();
                        return;
                    }
                    if (isTopRejected) {
                        new AlertDialog.Builder(this)
                                .setTitle("Pengajuan Ditolak")
                                .setMessage("Pengajuan TOP " + finalNum + " telah ditolak oleh Admin SBP HUB.")
                                .setPositiveButton("Tutup", null)
                                .show();
                        return;
                    }

                    // Without a configured printer, the tap opens the printer picker and stops, so
                    // this tap does not print.
                    if (!ThermalPrinterManager.getInstance().isPrinterConfigured(this)) {
                        Toast.makeText(this, "Silakan pilih printer Bluetooth terlebih dahulu", Toast.LENGTH_SHORT).show();
                        showPrinterPickerDialog(null);
                        return;
                    }

                    // The paper width from the printer settings is passed to the formatter, so the
                    // receipt bytes are built for that width.
                    int paperWidth = ThermalPrinterManager.getInstance().getPaperWidth(this);
                    // The order's own sales name wins. Only when it is null does the fallback
                    // depend on currentRole.
                    String canvasserName = po.getSalesName() != null ? po.getSalesName() : ("canvasing".equalsIgnoreCase(currentRole) ? "Sales Canvasing SBP" : "Sales SBP");
                    // A missing store code and payment method get the defaults "SBP-TNN" and
                    // "TUNAI". The item list is passed as stored and may be null or empty.
                    byte[] receiptBytes = ReceiptFormatter.formatCanvasingReceipt(
                            finalNum,
                            finalStore,
                            po.getStoreCode() != null ? po.getStoreCode() : "SBP-TNN",
                            canvasserName,
                            po.getTotalAmount(),
                            po.getTotalItems(),
                            po.getPaymentMethod() != null ? po.getPaymentMethod() : "TUNAI",
                            po.getItems(),
                            paperWidth
                    );

                    // Disabling the button before the asynchronous print blocks a second tap from
                    // sending a duplicate receipt until a callback re-enables it.
                    finalBtnPrintReprint.setEnabled(false);
                    finalBtnPrintReprint.setText("Mencetak...");

                    // Only onSuccess and onError change the UI; the connecting and printing
                    // progress callbacks are ignored.
                    ThermalPrinterManager.getInstance().print(this, receiptBytes, new ThermalPrinterManager.PrintCallback() {
                        @Override
                        public void onConnecting(String printerName) {
                        }

                        @Override
                        public void onPrinting() {
                        }

                        @Override
                        public void onSuccess(String message) {
                            // Switches to the main thread with runOnUiThread before touching the
                            // button or showing a Toast. After success the button stays enabled
                            // with "Struk Dicetak", so tapping it again prints another copy.
                            runOnUiThread(() -> {
                                finalBtnPrintReprint.setEnabled(true);
                                finalBtnPrintReprint.setText("Struk Dicetak");
                                Toast.makeText(MainActivity.this, "Struk transaksi " + finalNum + " berhasil dicetak!", Toast.LENGTH_SHORT).show();
                            });
                        }

                        @Override
                        public void onError(String errorMessage) {
                            // On failure the label returns to "Cetak Struk" and the printer's
                            // error text is shown with the longer Toast duration.
                            runOnUiThread(() -> {
                                finalBtnPrintReprint.setEnabled(true);
                                finalBtnPrintReprint.setText("Cetak Struk");
                                Toast.makeText(MainActivity.this, "Gagal mencetak: " + errorMessage, Toast.LENGTH_LONG).show();
                            });
                        }
                    });
                });
                rowBottom.addView(btnPrintReprint);
                root.addView(rowBottom);

                card.addView(root);
                containerItems.addView(card);
            }
        };

        // Wire filters
        if (btnFilterCalendar != null) {
            btnFilterCalendar.setOnClickListener(v -> {
                // The date picker opens on the currently filtered date, falling back to today if
                // the Calendar slot is null.
                java.util.Calendar c = canvasingFilterCal[0] != null ? canvasingFilterCal[0] : java.util.Calendar.getInstance();
                new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
                    // A new Calendar replaces the slot rather than mutating the old one. set()
                    // changes only year, month and day, so the current time of day is kept. The
                    // type becomes 2 and the page resets to 1 before redrawing.
                    canvasingFilterCal[0] = java.util.Calendar.getInstance();
                    canvasingFilterCal[0].set(year, month, dayOfMonth);
                    canvasingFilterType[0] = 2;
                    canvasingCurrentPage[0] = 1;
                    renderList.run();
                }, c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH)).show();
            });
        }

        if (btnFilterMonth != null) {
            btnFilterMonth.setOnClickListener(v -> {
                // The month picker opens on the current filter Calendar. Its result is stored as
                // day 1 of the chosen month with type 1, and the page resets so the new result
                // starts at its first page.
                showMonthPickerDialog(canvasingFilterCal[0], (year, month) -> {
                    canvasingFilterCal[0] = java.util.Calendar.getInstance();
                    canvasingFilterCal[0].set(year, month, 1);
                    canvasingFilterType[0] = 1;
                    canvasingCurrentPage[0] = 1;
                    renderList.run();
                });
            });
        }

        if (btnFilterAll != null) {
            // "All" sets type 0 but keeps the last chosen Calendar. A later month or calendar tap
            // therefore opens its picker on that earlier date.
            btnFilterAll.setOnClickListener(v -> {
                canvasingFilterType[0] = 0;
                canvasingCurrentPage[0] = 1;
                renderList.run();
            });
        }

        if (btnPrevPage != null) {
            // Prev is guarded at page 1, so it never lets the page go below the first.
            btnPrevPage.setOnClickListener(v -> {
                if (canvasingCurrentPage[0] > 1) {
                    canvasingCurrentPage[0]--;
                    renderList.run();
                }
            });
        }

        if (btnNextPage != null) {
            btnNextPage.setOnClickListener(v -> {
                // Next has no upper check. renderList pulls an overshoot back to totalPages, so
                // repeated taps on the last page just redraw it.
                canvasingCurrentPage[0]++;
                renderList.run();
            });
        }

        // Initial Render of Local Orders
        renderList.run();

        if (etSearch != null) {
            // Every text change resets to page 1 and rebuilds all cards synchronously. The watcher
            // is attached after the first render, so that render does not go through it.
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    canvasingCurrentPage[0] = 1;
                    renderList.run();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        // Sync with the order history from the server
        if (pbLoading != null) pbLoading.setVisibility(View.VISIBLE);
        retrofit2.Call<com.garvovel.hub.network.ApiResponse<java.util.List<com.garvovel.hub.model.OrderDto>>> callActiveOrders =
                ApiClient.getInstance().getApiService().getOrders(null, 100);
        // The request is queued asynchronously with null and 100 passed to getOrders, so the
        // dialog first shows local data. On Android, Retrofit delivers these callbacks on the main
        // thread, which lets them touch the views directly.
        callActiveOrders.enqueue(new retrofit2.Callback<com.garvovel.hub.network.ApiResponse<java.util.List<com.garvovel.hub.model.OrderDto>>>() {
            @Override
            public void onResponse(retrofit2.Call<com.garvovel.hub.network.ApiResponse<java.util.List<com.garvovel.hub.model.OrderDto>>> call, retrofit2.Response<com.garvovel.hub.network.ApiResponse<java.util.List<com.garvovel.hub.model.OrderDto>>> response) {
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                // An unsuccessful response, a missing body or null data leaves the list as it is,
                // after only hiding the spinner.
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    java.util.List<com.garvovel.hub.model.OrderDto> serverOrders = response.body().getData();

                    boolean updated = false;
                    for (com.garvovel.hub.model.OrderDto o : serverOrders) {
                        // Orders that fromOrderDto returns as null are skipped.
                        TenantPoDto po = TenantPoDto.fromOrderDto(o);
                        if (po != null) {
                            String st = po.getStatus() != null ? po.getStatus().toUpperCase() : "";
                            // The server-side test accepts only these seven statuses plus the TOP
                            // and "canvasing" markers. For example, a server order in
                            // DALAM_PENGIRIMAN without either marker is not added, although the
                            // local test would keep it.
                            boolean isCanvasingOrTop = "SELESAI_CANVASING".equals(st) || "COMPLETED".equals(st) || "DELIVERED".equals(st) ||
                                    "CONFIRMED".equals(st) || "APPROVED".equals(st) || "CANCELLED".equals(st) || "REJECTED".equals(st) ||
                                    (po.getPaymentMethod() != null && po.getPaymentMethod().toUpperCase().contains("TOP")) ||
                                    (po.getNotes() != null && po.getNotes().toLowerCase().contains("canvasing"));

                            if (isCanvasingOrTop) {
                                boolean exists = false;
                                for (TenantPoDto ex : canvasingOrders) {
                                    // A match by equal id or by equal order number counts as the
                                    // same order. Only the first match is updated, and then the
                                    // inner loop breaks.
                                    if (ex.getId() == po.getId() || (ex.getOrderNumber() != null && ex.getOrderNumber().equals(po.getOrderNumber()))) {
                                        exists = true;
                                        // Update item only if status, notes, or items have changed
                                        boolean itemUpdated = false;
                                        String newStatus = po.getStatus();
                                        // Status changes are detected case-insensitively, so
                                        // "completed" versus "COMPLETED" is not an update. A null
                                        // server status never overwrites the local one.
                                        if (newStatus != null && !newStatus.equalsIgnoreCase(ex.getStatus())) {
                                            ex.setStatus(newStatus);
                                            itemUpdated = true;
                                        }
                                        String newNotes = po.getNotes();
                                        // Notes are compared exactly, and null server notes keep
                                        // the local ones.
                                        if (newNotes != null && !newNotes.equals(ex.getNotes())) {
                                            ex.setNotes(newNotes);
                                            itemUpdated = true;
                                        }
                                        // Items are filled in only when the local entry has none;
                                        // an existing local item list is never replaced by the
                                        // server's.
                                        if (po.getItems() != null && !po.getItems().isEmpty() && (ex.getItems() == null || ex.getItems().isEmpty())) {
                                            ex.setItems(po.getItems());
                                            itemUpdated = true;
                                        }
                                        // Only entries that actually changed are passed to
                                        // saveLocalTenantPo, so an unchanged server list writes
                                        // nothing.
                                        if (itemUpdated) {
                                            saveLocalTenantPo(ex);
                                            updated = true;
                                        }
                                        break;
                                    }
                                }
                                if (!exists) {
                                    // New server orders go to the front, the same end as the
                                    // newest local orders, and are passed to saveLocalTenantPo.
                                    canvasingOrders.add(0, po);
                                    saveLocalTenantPo(po);
                                    updated = true;
                                }
                            }
                        }
                    }
                    // The redraw and the home badge refresh happen only when something changed. An
                    // unchanged sync leaves the current page, search and filters on screen as they
                    // are.
                    if (updated) {
                        renderList.run();
                        // Update the counter badge on the home card
                        updateCanvasingHomeBadge();
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<com.garvovel.hub.network.ApiResponse<java.util.List<com.garvovel.hub.model.OrderDto>>> call, Throwable t) {
                // A network failure only hides the spinner. The dialog keeps showing local orders
                // without any error message.
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
            }
        });

        // The dialog is shown after all wiring and the first render, so it opens already populated
        // with local orders while the server request is still pending.
        dialog.show();
    }
}
