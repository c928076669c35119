/*
 * Builds the sales store list and the catalog header for the main screen, and seeds the product
 * catalog from a bundled JSON asset. renderSalesStoreCards narrows the incoming tenants to those
 * assigned to the signed-in sales or canvasing user, caches them, and rebuilds one card per tenant
 * in containerSalesStoreVisits. Which cards show, and which badge each one gets, depends on the
 * visit state: today's and the target date's visit keys come from the helper methods, from local
 * orders in localTenantPos, and from backend sets for yesterday or another date.
 * selectedVisitCalendar and selectedSalesStoreFilter pick that date and filter.
 * loadInitialMasterProducts fills allCatalogProducts and productQuantities once, then pushes them
 * to the adapter and the catalog views.
 */
package com.garvovel.hub;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.garvovel.hub.model.ProductDto;
import com.garvovel.hub.model.TenantDto;
import com.garvovel.hub.model.TenantPoDto;
import com.garvovel.hub.session.SessionListener;
import java.util.Calendar;

/**
 * As a SessionListener, the activity can receive session callbacks; both methods shown here read
 * the current user from SessionManager themselves instead of relying on a stored user.
 */
public class MainActivity extends AppCompatActivity implements SessionListener {

    // Sales Katalog & Tenant Visit Dynamic Views
    private LinearLayout containerSalesStoreVisits;
    private TextView tvSalesStoreEmptyTitle;
    private TextView tvSalesStoreEmptyDesc;
    private LinearLayout layoutSalesStoreEmpty;
    /**
     * These catalog header views show the store whose catalog is open; renderSalesStoreCards fills
     * them with the first assigned tenant only while the code label is still blank or shows
     * SBP-TNN-089.
     */
    private TextView tvKatalogStoreName;
    private TextView tvKatalogStoreCode;
    private ImageView ivKatalogStoreQr;
    /**
     * The adapter may be null; loadInitialMasterProducts hands it products only when it already
     * exists.
     */
    private SalesCatalogAdapter salesCatalogAdapter;

    // Sales Filters state variables
    private Calendar selectedVisitCalendar = java.util.Calendar.getInstance();
    /**
     * Any value other than 0 or 1 still shows every tenant, but its empty state reads "Belum Ada
     * Toko Terdaftar" instead of the "Semua" text.
     */
    private int selectedSalesStoreFilter = 0; // 0 = Semua, 1 = Toko Dikunjungi


    // Cached master tenants
    private final java.util.List<com.garvovel.hub.model.TenantDto> allSalesMyTenants = new java.util.ArrayList<>();
    /**
     * Visit keys reported by the backend for yesterday; they are merged into the target-date set
     * only when the selected date is yesterday.
     */
    private final java.util.Set<String> yesterdayBackendVisitedCodes = new java.util.HashSet<>();
    /**
     * Visit keys from the backend for the selected custom date; they are merged only when the
     * selected date is neither today nor yesterday.
     */
    private final java.util.Set<String> customDateBackendVisitedCodes = new java.util.HashSet<>();
    private final java.util.List<ProductDto> allCatalogProducts = new java.util.ArrayList<>();
    /**
     * Product id to ordered quantity. Loading the catalog adds a 0 entry for new ids but never
     * overwrites an existing count.
     */
    private final java.util.Map<Long, Integer> productQuantities = new java.util.HashMap<>();
    /**
     * Rebuilt together with allSalesMyTenants from the same filtered tenants, so the two lists
     * always hold the same entries after a render with a new list.
     */
    private final java.util.List<TenantDto> cachedTenants = new java.util.ArrayList<>();
    /**
     * Orders kept on the device. Each render scans them twice: once for today's visits and once
     * for the target date's visits.
     */
    private final java.util.List<TenantPoDto> localTenantPos = new java.util.ArrayList<>();
    /**
     * Passing allSalesMyTenants itself, or null, re-renders from the cached tenants without
     * rebuilding the cache. That lets a date or filter change redraw the cards without the source
     * list. The method always ends by calling updateDashboardKpiCounters, whether or not any card
     * was drawn.
     */
    private void renderSalesStoreCards(java.util.List<com.garvovel.hub.model.TenantDto> tenants) {
        if (containerSalesStoreVisits == null) return;
        
        // Extract session user to check role
        com.garvovel.hub.model.User currentU = null;
        // Any failure while reading the session leaves currentU null, which turns off the
        // per-sales filtering below, so every tenant is kept.
        try {
            currentU = com.garvovel.hub.session.SessionManager.getInstance(this).getCurrentUser();
        } catch (Exception ignored) {}
        
        // Only sales or canvasing users with a positive id are restricted to their own tenants;
        // other roles see every non-null tenant.
        boolean isSalesUser = currentU != null && (currentU.isSales() || currentU.isCanvasing());
        long currentUserId = (currentU != null) ? currentU.getId() : -1;
        
        // Filter tenants based on Sales assignment
        if (tenants != null && tenants != allSalesMyTenants) {
            // Both caches are cleared before refilling, so a new list fully replaces the earlier
            // one. Duplicate tenants in the input are kept as duplicates.
            allSalesMyTenants.clear();
            cachedTenants.clear();
            for (com.garvovel.hub.model.TenantDto t : tenants) {
                if (t == null) continue;
                if (isSalesUser && currentUserId > 0) {
                    // A tenant with no sales id is dropped for a sales user. For user 42, a tenant
                    // with sales id 42 is kept, while one with 7 or null is skipped.
                    if (t.getSalesId() == null || t.getSalesId() != currentUserId) {
                        continue;
                    }
                }
                allSalesMyTenants.add(t);
                cachedTenants.add(t);
            }
        }
        // The first assigned tenant becomes the catalog's store only when the code label is
        // missing, empty, or shows SBP-TNN-089. Once a real code is displayed, later renders leave
        // the header alone.
        if (!allSalesMyTenants.isEmpty() && (tvKatalogStoreCode == null || tvKatalogStoreCode.getText() == null || tvKatalogStoreCode.getText().toString().trim().isEmpty() || "SBP-TNN-089".equals(tvKatalogStoreCode.getText().toString().trim()))) {
            com.garvovel.hub.model.TenantDto def = allSalesMyTenants.get(0);
            String defName = def.getName() != null ? def.getName() : "Toko SBP";
            // Without a code the label is built from the id; tenant id 15 gives "SBP-TNN-15". The
            // same fallback is used on the cards, so the header and the card match.
            final String defCode = def.getCode() != null ? def.getCode() : "SBP-TNN-" + def.getId();
            if (tvKatalogStoreName != null) {
                tvKatalogStoreName.setText(defName);
            }
            if (tvKatalogStoreCode != null) {
                tvKatalogStoreCode.setText(defCode);
                if (ivKatalogStoreQr != null) {
                    // The QR bitmap is built off the main thread, and the result is posted back
                    // with runOnUiThread because views may only be touched on the UI thread. A
                    // failure is ignored and leaves the previous image.
                    new Thread(() -> {
                        try {
                            final android.graphics.Bitmap qr = QrCodeGenerator.generateQRCode(defCode, 120, 120);
                            runOnUiThread(() -> {
                                if (ivKatalogStoreQr != null) {
                                    ivKatalogStoreQr.setImageBitmap(qr);
                                }
                            });
                        } catch (Exception ignored) {}
                    }).start();
                }
            }
        }

        
        // Filter tenants based on selectedVisitCalendar and selectedSalesStoreFilter
        java.util.Calendar targetCal = (selectedVisitCalendar != null) ? selectedVisitCalendar : java.util.Calendar.getInstance();
        // Today and yesterday are worked out from the selected calendar; when neither holds, the
        // target is treated as a custom date for the backend set and the labels.
        boolean isToday = isDateToday(targetCal);
        boolean isYesterday = isDateYesterday(targetCal);
        
        // Today's visits (local)
        java.util.Set<String> visitedTodayCodes = new java.util.HashSet<>(getVisitedStoresToday());
        // Local orders dated today add their code and name, trimmed and upper-cased, so a code "
        // ab-1 " becomes "AB-1" and matches a tenant code of "ab-1".
        for (TenantPoDto po : localTenantPos) {
            if (po != null && isOrderToday(po)) {
                if (po.getStoreCode() != null && !po.getStoreCode().trim().isEmpty()) {
                    visitedTodayCodes.add(po.getStoreCode().trim().toUpperCase());
                }
                if (po.getStoreName() != null && !po.getStoreName().trim().isEmpty()) {
                    visitedTodayCodes.add(po.getStoreName().trim().toUpperCase());
                }
            }
        }
        
        // Visits on target date (local)
        java.util.Set<String> visitedTargetDateCodes = new java.util.HashSet<>(getVisitedStoresForDate(targetCal));
        // The same scan repeated for the target date. When the target is today, this set and the
        // today set end up with the same local entries.
        for (TenantPoDto po : localTenantPos) {
            if (po != null && isOrderOnDate(po, targetCal)) {
                if (po.getStoreCode() != null && !po.getStoreCode().trim().isEmpty()) {
                    visitedTargetDateCodes.add(po.getStoreCode().trim().toUpperCase());
                }
                if (po.getStoreName() != null && !po.getStoreName().trim().isEmpty()) {
                    visitedTargetDateCodes.add(po.getStoreName().trim().toUpperCase());
                }
            }
        }
        
        // Add backend sets to determine which stores have visits for the targeted dates
        if (isYesterday) {
            // For today, only local data counts; no backend set is merged.
            visitedTargetDateCodes.addAll(yesterdayBackendVisitedCodes);
        } else if (!isToday) {
            visitedTargetDateCodes.addAll(customDateBackendVisitedCodes);
        }
        
        java.util.List<com.garvovel.hub.model.TenantDto> displayTenants = new java.util.ArrayList<>();
        // In the visited filter, a tenant matches if its upper-cased code, its upper-cased name,
        // or its id as text is in the target set. An id match can only come from the helper or
        // backend sets, because the order loops add only codes and names.
        if (selectedSalesStoreFilter == 1) { // "Toko Dikunjungi"
            for (com.garvovel.hub.model.TenantDto t : allSalesMyTenants) {
                if (t == null) continue;
                String c = t.getCode() != null ? t.getCode().trim().toUpperCase() : "";
                String n = t.getName() != null ? t.getName().trim().toUpperCase() : "";
                String idStr = String.valueOf(t.getId());
                // An empty code or name is compared as "", so it matches only if "" was put into
                // the set. The order loops never add a blank value.
                if (visitedTargetDateCodes.contains(c) || visitedTargetDateCodes.contains(n) || visitedTargetDateCodes.contains(idStr)) {
                    displayTenants.add(t);
                }
            }
        } else {
            // Filter 0 = "Semua" (Tampilkan semua tenan sales)
            displayTenants.addAll(allSalesMyTenants);
        }
        
        // All old cards are removed first, so each render replaces the list rather than appending
        // to it.
        containerSalesStoreVisits.removeAllViews();
        // When nothing is shown, the empty title and description are chosen by the filter and the
        // date. In the visited filter, yesterday, a custom date and today each get their own
        // wording, and a custom date is formatted in Indonesian locale.
        if (displayTenants.isEmpty()) {
            if (layoutSalesStoreEmpty != null) {
                layoutSalesStoreEmpty.setVisibility(View.VISIBLE);
                // Adjust empty states descriptions according to selected filter
                if (tvSalesStoreEmptyTitle != null) {
                    if (selectedSalesStoreFilter == 1) {
                        if (isYesterday) {
                            tvSalesStoreEmptyTitle.setText("Tidak Ada Kunjungan Kemarin");
                        } else if (!isToday) {
                            String df = new java.text.SimpleDateFormat("dd MMM yyyy", new java.util.Locale("id", "ID")).format(targetCal.getTime());
                            tvSalesStoreEmptyTitle.setText("Tidak Ada Kunjungan (" + df + ")");
                        } else {
                            tvSalesStoreEmptyTitle.setText("Tidak Ada Kunjungan");
                        }
                    } else if (selectedSalesStoreFilter == 0) {
                        tvSalesStoreEmptyTitle.setText("Belum Ada Toko Ditugaskan");
                    } else {
                        tvSalesStoreEmptyTitle.setText("Belum Ada Toko Terdaftar");
                    }
                }
                if (tvSalesStoreEmptyDesc != null) {
                    if (selectedSalesStoreFilter == 1) {
                        if (isYesterday) {
                            tvSalesStoreEmptyDesc.setText("Belum ada riwayat kunjungan toko atau transaksi penjualan yang tercatat pada hari kemarin.");
                        } else if (!isToday) {
                            String df = new java.text.SimpleDateFormat("dd MMMM yyyy", new java.util.Locale("id", "ID")).format(targetCal.getTime());
                            tvSalesStoreEmptyDesc.setText("Belum ada riwayat kunjungan toko atau transaksi penjualan yang tercatat pada tanggal " + df + ".");
                        } else {
                            tvSalesStoreEmptyDesc.setText("Belum ada riwayat kunjungan toko hari ini.");
                        }
                    } else {
                        tvSalesStoreEmptyDesc.setText("Belum ada data toko/tenan terdaftar di server database.\nSilakan hubungi Admin atau daftarkan tenan baru.");
                    }
                }
            }
            // Update KPI cards even if list is empty
            updateDashboardKpiCounters();
            // The early return skips hiding the empty layout and building cards; the KPI counters
            // are still refreshed just above.
            return;
        }
        if (layoutSalesStoreEmpty != null) {
            layoutSalesStoreEmpty.setVisibility(View.GONE);
        }

        // Each card is laid out as an icon box, a weighted text column and an action button, all
        // built in code for one tenant.
        for (com.garvovel.hub.model.TenantDto t : displayTenants) {
            final String storeName = t.getName() != null ? t.getName() : "Toko SBP";
            // Missing text fields get placeholder values. A "-" owner or an empty phone is later
            // left out of the meta line.
            final String storeCode = t.getCode() != null ? t.getCode() : "SBP-TNN-" + t.getId();
            final String storePic = t.getOwnerName() != null ? t.getOwnerName() : "-";
            final String storePhone = t.getPhone() != null ? t.getPhone() : "";
            final String storeAddress = t.getAddress() != null ? t.getAddress() : "-";
            final String fullLabel = storeName + " (" + storeCode + ")";
            
            // Check whether the store was visited today or on the target date
            String c = t.getCode() != null ? t.getCode().trim().toUpperCase() : "";
            String n = t.getName() != null ? t.getName().trim().toUpperCase() : "";
            String idStr = String.valueOf(t.getId());
            
            // Both flags use the same three keys as the visited filter. A card may be visited
            // today, on the target date, or both.
            boolean isVisitedToday = visitedTodayCodes.contains(c) || visitedTodayCodes.contains(n) || visitedTodayCodes.contains(idStr);
            boolean isVisitedTarget = visitedTargetDateCodes.contains(c) || visitedTargetDateCodes.contains(n) || visitedTargetDateCodes.contains(idStr);

            // Sizes are written in dp and turned into pixels with density; at density 2.0 the 8dp
            // top margin is 16px and the padding is 28px by 24px.
            float density = getResources().getDisplayMetrics().density;
            // The status is compared after trimming and ignoring case, so " pending " also counts
            // as pending.
            boolean isPending = (t.getStatus() != null && "PENDING".equalsIgnoreCase(t.getStatus().trim()));

            android.widget.LinearLayout card = new android.widget.LinearLayout(this);
            android.widget.LinearLayout.LayoutParams cardParams = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            cardParams.topMargin = (int) (8 * density);
            card.setLayoutParams(cardParams);
            card.setBackgroundResource(R.drawable.bg_store_card);
            card.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            card.setGravity(android.view.Gravity.CENTER_VERTICAL);
            int padH = (int) (14 * density);
            int padV = (int) (12 * density);
            card.setPadding(padH, padV, padH, padV);
            card.setClickable(true);
            card.setFocusable(true);

            // 1. Left Avatar/Icon Container
            android.widget.FrameLayout iconBox = new android.widget.FrameLayout(this);
            int iconBoxSize = (int) (38 * density);
            android.widget.LinearLayout.LayoutParams iconBoxParams = new android.widget.LinearLayout.LayoutParams(iconBoxSize, iconBoxSize);
            iconBox.setLayoutParams(iconBoxParams);
            iconBox.setBackgroundResource(R.drawable.bg_store_avatar);

            android.widget.ImageView ivStore = new android.widget.ImageView(this);
            int ivIconSize = (int) (20 * density);
            android.widget.FrameLayout.LayoutParams ivParams = new android.widget.FrameLayout.LayoutParams(ivIconSize, ivIconSize);
            ivParams.gravity = android.view.Gravity.CENTER;
            ivStore.setLayoutParams(ivParams);
            ivStore.setImageResource(R.drawable.ic_nav_tenan_buildings);
            ivStore.setColorFilter(Color.parseColor("#009638"));
            iconBox.addView(ivStore);

            // 2. Middle Details Container
            android.widget.LinearLayout textContainer = new android.widget.LinearLayout(this);
            // Width 0 with weight 1 lets the text column take whatever space the icon and button
            // leave, so long names shrink instead of pushing the button off the card.
            android.widget.LinearLayout.LayoutParams textParams = new android.widget.LinearLayout.LayoutParams(
                    0,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f);
            textParams.setMarginStart((int) (12 * density));
            textParams.setMarginEnd((int) (10 * density));
            textContainer.setLayoutParams(textParams);
            textContainer.setOrientation(android.widget.LinearLayout.VERTICAL);

            // Header Row: Store Name & Visit Badge (if visited)
            android.widget.LinearLayout headerRow = new android.widget.LinearLayout(this);
            headerRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            headerRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
            android.widget.LinearLayout.LayoutParams headerParams = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            headerRow.setLayoutParams(headerParams);

            android.widget.TextView tvName = new android.widget.TextView(this);
            tvName.setText(storeName);
            tvName.setTextColor(Color.parseColor("#0F172A"));
            tvName.setTextSize(14f);
            tvName.setTypeface(null, android.graphics.Typeface.BOLD);
            tvName.setSingleLine(true);
            tvName.setEllipsize(android.text.TextUtils.TruncateAt.END);
            // The name also gets weight 1 inside the header row, so a badge next to it keeps its
            // size and the name is ellipsized instead.
            android.widget.LinearLayout.LayoutParams nameParams = new android.widget.LinearLayout.LayoutParams(
                    0,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f);
            tvName.setLayoutParams(nameParams);
            headerRow.addView(tvName);
            
            // Target-date badge in the visited filter, otherwise a badge for today's visit
            if (selectedSalesStoreFilter == 1 && isVisitedTarget) {
                // In the visited filter, a match on the target date gives a sky-coloured badge
                // labelled "Kemarin", the short date, or "Hari Ini". Outside that case, a visit
                // today gives the green "Hari Ini" badge. A card never shows both badges.
                android.widget.TextView tvVisitBadge = new android.widget.TextView(this);
                if (isYesterday) {
                    tvVisitBadge.setText("Kemarin");
                } else if (!isToday) {
                    String df = new java.text.SimpleDateFormat("dd MMM", new java.util.Locale("id", "ID")).format(targetCal.getTime());
                    tvVisitBadge.setText(df);
                } else {
                    tvVisitBadge.setText("Hari Ini");
                }
                tvVisitBadge.setTextColor(Color.parseColor("#0284C7"));
                tvVisitBadge.setTextSize(10f);
                tvVisitBadge.setTypeface(null, android.graphics.Typeface.BOLD);
                int bPadH = (int) (6 * density);
                int bPadV = (int) (2 * density);
                tvVisitBadge.setPadding(bPadH, bPadV, bPadH, bPadV);
                
                android.graphics.drawable.GradientDrawable vbBg = new android.graphics.drawable.GradientDrawable();
                vbBg.setColor(Color.parseColor("#F0F9FF")); // Sky background
                vbBg.setCornerRadius(6 * density);
                vbBg.setStroke((int) (1 * density), Color.parseColor("#BAE6FD"));
                tvVisitBadge.setBackground(vbBg);
                
                android.widget.LinearLayout.LayoutParams vbParams = new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                vbParams.setMarginStart((int) (6 * density));
                tvVisitBadge.setLayoutParams(vbParams);
                headerRow.addView(tvVisitBadge);
            } else if (isVisitedToday) {
                // This branch also runs in the visited filter when the target date did not match
                // but the store was visited today.
                android.widget.TextView tvVisitBadge = new android.widget.TextView(this);
                tvVisitBadge.setText("Hari Ini");
                tvVisitBadge.setTextColor(Color.parseColor("#059669"));
                tvVisitBadge.setTextSize(10f);
                tvVisitBadge.setTypeface(null, android.graphics.Typeface.BOLD);
                int bPadH = (int) (6 * density);
                int bPadV = (int) (2 * density);
                tvVisitBadge.setPadding(bPadH, bPadV, bPadH, bPadV);
                
                android.graphics.drawable.GradientDrawable vbBg = new android.graphics.drawable.GradientDrawable();
                vbBg.setColor(Color.parseColor("#F0FDF4"));
                vbBg.setCornerRadius(6 * density);
                vbBg.setStroke((int) (1 * density), Color.parseColor("#BBF7D0"));
                tvVisitBadge.setBackground(vbBg);
                
                android.widget.LinearLayout.LayoutParams vbParams = new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                vbParams.setMarginStart((int) (6 * density));
                tvVisitBadge.setLayoutParams(vbParams);
                headerRow.addView(tvVisitBadge);
            }
            textContainer.addView(headerRow);

            // Meta details (Store Code \u2022 PIC Name (Phone))
            android.widget.TextView tvMeta = new android.widget.TextView(this);
            StringBuilder sbMeta = new StringBuilder(storeCode);
            // With owner "Budi" and no phone the meta reads "CODE • Budi". With no owner and phone
            // "0812" it reads "CODE (0812)".
            if (!"-".equals(storePic)) {
                sbMeta.append(" \u2022 ").append(storePic);
            }
            if (!storePhone.isEmpty()) {
                sbMeta.append(" (").append(storePhone).append(")");
            }
            tvMeta.setText(sbMeta.toString());
            tvMeta.setTextColor(Color.parseColor("#64748B"));
            tvMeta.setTextSize(11.5f);
            tvMeta.setSingleLine(true);
            tvMeta.setEllipsize(android.text.TextUtils.TruncateAt.END);
            android.widget.LinearLayout.LayoutParams metaParams = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            metaParams.topMargin = (int) (2 * density);
            tvMeta.setLayoutParams(metaParams);
            textContainer.addView(tvMeta);

            // Address details
            android.widget.TextView tvAddr = new android.widget.TextView(this);
            tvAddr.setText(storeAddress);
            tvAddr.setTextColor(Color.parseColor("#94A3B8"));
            tvAddr.setTextSize(11f);
            tvAddr.setSingleLine(true);
            tvAddr.setEllipsize(android.text.TextUtils.TruncateAt.END);
            android.widget.LinearLayout.LayoutParams addrParams = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            addrParams.topMargin = (int) (1.5f * density);
            tvAddr.setLayoutParams(addrParams);
            textContainer.addView(tvAddr);
            
            // Pending warning if PENDING
            if (isPending) {
                android.widget.TextView tvPendingNotice = new android.widget.TextView(this);
                tvPendingNotice.setText("\u26a0 Menunggu persetujuan Admin");
                tvPendingNotice.setTextColor(Color.parseColor("#D97706"));
                tvPendingNotice.setTextSize(10.5f);
                tvPendingNotice.setTypeface(null, android.graphics.Typeface.BOLD);
                android.widget.LinearLayout.LayoutParams pParams = new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                pParams.topMargin = (int) (3 * density);
                tvPendingNotice.setLayoutParams(pParams);
                textContainer.addView(tvPendingNotice);
            }

            // 3. Right Choose/Badge Button Action
            android.widget.TextView btnSelect = new android.widget.TextView(this);
            btnSelect.setTypeface(null, android.graphics.Typeface.BOLD);
            btnSelect.setGravity(android.view.Gravity.CENTER);
            
            // A pending tenant cannot open the catalog: both the card and its button only show a
            // toast.
            if (isPending) {
                btnSelect.setText("Pending");
                btnSelect.setTextColor(Color.parseColor("#92400E"));
                android.graphics.drawable.GradientDrawable pendingBg = new android.graphics.drawable.GradientDrawable();
                pendingBg.setColor(Color.parseColor("#FEF3C7"));
                pendingBg.setCornerRadius(8 * density);
                pendingBg.setStroke((int) (1 * density), Color.parseColor("#FDE68A"));
                btnSelect.setBackground(pendingBg);
                btnSelect.setTextSize(11f);
                android.widget.LinearLayout.LayoutParams badgeParams = new android.widget.LinearLayout.LayoutParams(
                        (int)(72 * density),
                        (int)(32 * density));
                btnSelect.setLayoutParams(badgeParams);
                
                // Prevent selection for Pending stores
                View.OnClickListener pendingListener = v -> Toast.makeText(
                        MainActivity.this, 
                        "Outlet ini sedang menunggu persetujuan Admin SBP sebelum dapat melakukan order.", 
                        Toast.LENGTH_LONG).show();
                // The same listener is set on the card and the button, so tapping anywhere on the
                // card acts like the button.
                card.setOnClickListener(pendingListener);
                btnSelect.setOnClickListener(pendingListener);
            } else {
                btnSelect.setText("Pilih");
                btnSelect.setTextColor(Color.WHITE);
                btnSelect.setBackgroundResource(R.drawable.bg_btn_store_action);
                btnSelect.setTextSize(12f);
                android.widget.LinearLayout.LayoutParams badgeParams = new android.widget.LinearLayout.LayoutParams(
                        (int)(64 * density),
                        (int)(32 * density));
                btnSelect.setLayoutParams(badgeParams);
                
                // Enable selection for non-pending stores
                View.OnClickListener selectListener = v -> openStoreKatalog(fullLabel);
                // The label passed on is "name (code)" with the same placeholders used on the
                // card.
                card.setOnClickListener(selectListener);
                btnSelect.setOnClickListener(selectListener);
            }

            // The order of these addView calls sets the left-to-right layout: icon, details, then
            // the button.
            card.addView(iconBox);
            card.addView(textContainer);
            card.addView(btnSelect);

            containerSalesStoreVisits.addView(card);
        }
        // Refresh KPI counters after rendering all cards
        updateDashboardKpiCounters();
    }

    /**
     * Runs at most once in effect: it returns at once when products are already loaded. A failed
     * or empty load leaves the list empty, so a later call tries again.
     */
    private void loadInitialMasterProducts() {
        // A non-empty catalog, from this asset or anywhere else that fills it, stops the asset
        // from replacing it.
        if (!allCatalogProducts.isEmpty()) return;
        com.garvovel.hub.model.User currentU = null;
        try {
            currentU = com.garvovel.hub.session.SessionManager.getInstance(this).getCurrentUser();
        } catch (Exception ignored) {}

        // Any error from the asset read or the JSON parse is caught below and only logged, and the
        // catalog is left unchanged.
        try {
            // Branch Isolation: Skip loading initial Cirebon products if user belongs to a different branch
            if (currentU != null) {
                String uBranch = currentU.getBranch();
                // The area stands in for the branch only when the branch is null. With neither
                // set, or with no user at all, the asset is loaded.
                if (uBranch == null && currentU.getArea() != null) {
                    uBranch = currentU.getArea();
                }
                // The check is a case-insensitive substring match. "Cirebon Timur" loads the
                // products, while "Bandung" returns early and leaves the catalog empty.
                if (uBranch != null && !uBranch.toLowerCase().contains("cirebon")) {
                    Log.i("MainActivity", "Skipping Cirebon initial master products for branch: " + uBranch);
                    return;
                }
            }

            // The whole asset is read into one buffer sized by available() and decoded as UTF-8
            // before parsing.
            java.io.InputStream is = getAssets().open("master_products.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            
            // The TypeToken keeps the generic List<ProductDto> type, which Gson needs to build
            // ProductDto items instead of untyped maps.
            java.lang.reflect.Type listType = new com.google.gson.reflect.TypeToken<java.util.List<com.garvovel.hub.model.ProductDto>>() {}.getType();
            java.util.List<com.garvovel.hub.model.ProductDto> products = new com.google.gson.Gson().fromJson(json, listType);
            
            // Null or empty parse results change nothing, so the catalog and the quantities stay
            // as they were.
            if (products != null && !products.isEmpty()) {
                allCatalogProducts.clear();
                allCatalogProducts.addAll(products);
                
                for (com.garvovel.hub.model.ProductDto p : products) {
                    // Only ids not yet in the map get a 0 quantity, so counts entered before the
                    // load survive it.
                    if (!productQuantities.containsKey(p.getId())) {
                        productQuantities.put(p.getId(), 0);
                    }
                }
                // The adapter gets the shared allCatalogProducts list itself, not the freshly
                // parsed one.
                if (salesCatalogAdapter != null) {
                    salesCatalogAdapter.setProducts(allCatalogProducts);
                }
                // The catalog views are redrawn and the total is recalculated after the quantities
                // are seeded, so the total reflects every product id.
                renderAllCatalogProducts();
                recalculateCatalogTotal();
                Log.i("MainActivity", "Successfully loaded " + products.size() + " master products from assets!");
            }
        } catch (Exception e) {
            // The exception is logged with its stack trace. No message is shown to the user, and
            // the catalog stays empty.
            Log.e("MainActivity", "Failed to load master_products.json from assets: " + e.getMessage(), e);
        }
    }

}
