/*
 * Holds the delivery panel of the main screen, along with local caches for tenant purchase orders
 * and sales deliveries. When delivery data arrives, processDeliveriesLoaded replaces
 * allDeliveriesCache, keeps or picks the delivery bound to the point-of-sale area, and redraws the
 * list. renderCurrentDeliverySubTab splits that cache into the on-going and history tabs, then
 * filters history by date and pages it five rows at a time. Tenant POs and local deliveries are
 * stored as Gson JSON in the "sbp_hub_prefs" SharedPreferences and loaded only into empty
 * in-memory lists.
 */
package com.garvovel.hub;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvovel.hub.model.DeliveryStatus;
import com.garvovel.hub.model.OrderDto;
import com.garvovel.hub.model.OrderItemDto;
import com.garvovel.hub.model.ProductDto;
import com.garvovel.hub.model.TenantDto;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.network.ApiResponse;
import com.garvovel.hub.session.SessionListener;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements SessionListener {

    // Deliveries Panel UI Controls
    private TextView tabDelivOnGoing, tabDelivHistory, tvDelivFilterStatus;
    /**
     * Both the history date-filter chips and the status line are updated from delivFilterType,
     * delivFilterCalendar and the filtered count.
     */
    private TextView btnDelivFilterCalendar, btnDelivFilterMonth, btnDelivFilterAll;
    /**
     * Parent of the inflated delivery cards; it is cleared before every render, so it only ever
     * shows the current page or tab.
     */
    private LinearLayout containerDelivItems;
    /**
     * The history filter row is visible only on the history tab; the empty layout replaces the
     * list whenever the filtered result has no rows.
     */
    private View layoutDelivHistoryFilter, layoutDelivListEmpty;
    private View layoutDelivPagination;
    /**
     * Its label is set only when the view is actually a TextView, and shows the total number of
     * cached deliveries across both tabs.
     */
    private View btnDelivSuratJalanPill;
    private TextView btnDelivPrevPage, btnDelivNextPage, tvDelivPageIndicator;
    private TextView tvDelivEmptyMessage;
    /**
     * Error placeholder for the list; it is hidden as soon as a delivery list is processed.
     */
    private View layoutDelivListError;

    /**
     * Date-filter mode passed unchanged to matchesDateFilter and updateFilterChipsUI; it starts at
     * 1.
     */
    private int delivFilterType = 1;
    /**
     * Reference date for the history filter; it starts at the moment the activity is created.
     */
    private Calendar delivFilterCalendar = Calendar.getInstance();
    /**
     * One-based history page; renderCurrentDeliverySubTab clamps it to 1..totalPages before
     * slicing.
     */
    private int delivCurrentPage = 1;
    /**
     * The latest delivery list as received, unfiltered; both tab counts and both tab lists are
     * derived from it on every render.
     */
    private final List<com.garvovel.hub.model.DeliveryDto> allDeliveriesCache = new ArrayList<>();
    /**
     * False shows the on-going tab (anything not DELIVERED), true shows the history tab (DELIVERED
     * only).
     */
    private boolean isDelivHistorySelected = false;
    /**
     * The delivery currently shown in the point-of-sale area; after each reload it is re-matched
     * by id against fresh data or cleared.
     */
    private com.garvovel.hub.model.DeliveryDto currentSelectedDelivery;

    /** Resolves the tenant ID based on tenant code or name. */
    private long resolveTenantIdByCodeOrName(String tenantCode, String tenantName) {
        // 1. Try matching by code from cached list
        if (tenantCode != null) {
            // Codes are trimmed and compared case-insensitively, so " t001 " matches a cached code
            // "T001"; the first cached tenant that matches wins.
            String trimmedCode = tenantCode.trim();
            for (com.garvovel.hub.model.TenantDto t : cachedTenants) {
                if (t != null && t.getCode() != null && trimmedCode.equalsIgnoreCase(t.getCode().trim())) {
                    return t.getId();
                }
            }
        }
        // 2. Try matching by name from cached list
        if (tenantName != null) {
            // Names are matched the same way as codes, but only after no code has matched.
            String trimmedName = tenantName.trim();
            for (com.garvovel.hub.model.TenantDto t : cachedTenants) {
                if (t != null && t.getName() != null && trimmedName.equalsIgnoreCase(t.getName().trim())) {
                    return t.getId();
                }
            }
        }

        // 3. Fallback to the first cached tenant
        if (cachedTenants != null && !cachedTenants.isEmpty()) {
            // Whenever the cache holds at least one tenant, the method returns here at the latest,
            // so the fixed table below is only reached when the cache is empty.
            return cachedTenants.get(0).getId();
        }

        // 4. Hardcoded defaults by code or name
        if (tenantCode != null) {
            // Substring checks run in this order and the first hit returns, so a code containing
            // "006" yields 14 and one containing "017" yields 18. A code that contains several of
            // these substrings gets the id of the earliest check.
            if (tenantCode.contains("001")) return 1L;
            if (tenantCode.contains("002")) return 2L;
            if (tenantCode.contains("003")) return 3L;
            if (tenantCode.contains("004")) return 4L;
            if (tenantCode.contains("005")) return 5L;
            if (tenantCode.contains("006")) return 14L;
            if (tenantCode.contains("015")) return 15L;
            if (tenantCode.contains("016")) return 16L;
            if (tenantCode.contains("017")) return 18L;
        }
        if (tenantName != null) {
            // Lower-cased with Locale.US so that the comparison does not depend on the device
            // language.
            String lowerName = tenantName.toLowerCase(Locale.US);
            if (lowerName.contains("surabraja")) return 1L;
            if (lowerName.contains("berkah")) return 2L;
            if (lowerName.contains("cahaya") || lowerName.contains("rejeki")) return 4L;
            if (lowerName.contains("hahaf")) return 18L;
        }

        // Reached when both inputs are null or match nothing, including when the cache is empty.
        return 1L; // Global fallback
    }

    // ==========================================
    //   LOCAL CACHE (in-memory + SharedPreferences)
    // ==========================================
    private final List<com.garvovel.hub.model.TenantPoDto> localTenantPos = new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this activity and survives activity recreation
     * within the same process. processDeliveriesLoaded clears it.
     */
    private static final List<com.garvovel.hub.model.DeliveryDto> localSalesDeliveries = new ArrayList<>();
    /**
     * Tenant list that resolveTenantIdByCodeOrName searches; the order of its entries matters,
     * because the first entry is the fallback.
     */
    private final List<TenantDto> cachedTenants = new ArrayList<>();

    /**
     * Upserts a PO: an entry with the same id or the same non-null order number is replaced in
     * place. Otherwise the PO is inserted at the front, so the newest entries come first. Every
     * change is persisted right away.
     */
    private void saveLocalTenantPo(com.garvovel.hub.model.TenantPoDto po) {
        if (po == null) return;
        for (int i = 0; i < localTenantPos.size(); i++) {
            if (localTenantPos.get(i).getId() == po.getId() ||
                (localTenantPos.get(i).getOrderNumber() != null && localTenantPos.get(i).getOrderNumber().equals(po.getOrderNumber()))) {
                localTenantPos.set(i, po);
                saveTenantPosToPrefs();
                return;
            }
        }
        localTenantPos.add(0, po);
        saveTenantPosToPrefs();
    }

    private void loadLocalTenantPosFromPrefs() {
        // Loads only into an empty list, so data already in memory is never overwritten. Call it
        // before anything is added, because otherwise the stored list is skipped and the next save
        // replaces it with the in-memory list.
        if (!localTenantPos.isEmpty()) return;
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("sbp_hub_prefs", android.content.Context.MODE_PRIVATE);
            String savedJson = prefs.getString("pref_tenant_po_list", null);
            if (savedJson != null && !savedJson.trim().isEmpty()) {
                Gson gson = new Gson();
                // A TypeToken is needed so that Gson builds TenantPoDto elements rather than
                // generic maps.
                Type type = new TypeToken<List<com.garvovel.hub.model.TenantPoDto>>() {}.getType();
                List<com.garvovel.hub.model.TenantPoDto> loaded = gson.fromJson(savedJson, type);
                // A stored value of "null" makes Gson return null, and a parse failure falls into
                // the catch; in both cases the list stays empty.
                if (loaded != null) {
                    localTenantPos.addAll(loaded);
                }
            }
        } catch (Exception e) {
        }
    }

    private void saveTenantPosToPrefs() {
        // A snapshot is taken on the calling thread, so later edits to localTenantPos cannot
        // change what the background task serializes.
        List<com.garvovel.hub.model.TenantPoDto> listCopy = new ArrayList<>(localTenantPos);
        java.util.concurrent.Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                Gson gson = new Gson();
                String jsonString = gson.toJson(listCopy);
                android.content.SharedPreferences prefs = getSharedPreferences("sbp_hub_prefs", android.content.Context.MODE_PRIVATE);
                // apply() writes asynchronously; the whole list is stored again as one JSON string
                // under "pref_tenant_po_list".
                prefs.edit().putString("pref_tenant_po_list", jsonString).apply();
            } catch (Exception e) {
            }
        });
    }

    /**
     * Same upsert rule as saveLocalTenantPo, but the match is by id only: an existing id is
     * replaced in place, and a new id goes to the front.
     */
    private void saveLocalDelivery(com.garvovel.hub.model.DeliveryDto deliv) {
        if (deliv == null) return;
        for (int i = 0; i < localSalesDeliveries.size(); i++) {
            if (localSalesDeliveries.get(i).getId() == deliv.getId()) {
                localSalesDeliveries.set(i, deliv);
                saveDeliveriesToPrefs();
                return;
            }
        }
        localSalesDeliveries.add(0, deliv);
        saveDeliveriesToPrefs();
    }

    private void loadLocalDeliveriesFromPrefs() {
        // Same load-once rule as loadLocalTenantPosFromPrefs, applied to the static delivery list
        // under "pref_local_sales_deliveries".
        if (!localSalesDeliveries.isEmpty()) return;
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("sbp_hub_prefs", android.content.Context.MODE_PRIVATE);
            String savedJson = prefs.getString("pref_local_sales_deliveries", null);
            if (savedJson != null && !savedJson.trim().isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<com.garvovel.hub.model.DeliveryDto>>() {}.getType();
                List<com.garvovel.hub.model.DeliveryDto> loaded = gson.fromJson(savedJson, type);
                if (loaded != null) {
                    localSalesDeliveries.addAll(loaded);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the PO save, this serializes the live static list on the calling thread instead of a
     * copy on a worker.
     */
    private void saveDeliveriesToPrefs() {
        try {
            Gson gson = new Gson();
            String jsonString = gson.toJson(localSalesDeliveries);
            android.content.SharedPreferences prefs = getSharedPreferences("sbp_hub_prefs", android.content.Context.MODE_PRIVATE);
            prefs.edit().putString("pref_local_sales_deliveries", jsonString).apply();
        } catch (Exception e) {
        }
    }

    // Demo helper to quickly wrap products into a delivery DTO
    private com.garvovel.hub.model.DeliveryDto createDemoDelivery(long id, String orderNum, String tenantName, String tenantAddr, int qty, long total, String payMethod) {
        // The tenant carries only a name and an address, so other tenant fields stay at their
        // defaults.
        TenantDto tenant = new TenantDto();
        tenant.setName(tenantName);
        tenant.setAddress(tenantAddr);

        java.util.List<OrderItemDto> demoItems = new ArrayList<>();
        // A single line of one fixed product at unit price 4000.0 with the given qty; the line
        // total is the passed total, not qty times the price.
        demoItems.add(new OrderItemDto(1L, id, 1L, new ProductDto(1L, "PRD-001", "Sambal Pedas Mapan", 4000.0, "sachet"), qty, 4000.0, 0.0, total));

        // The order shares the delivery's id, so getOrderId, getId and the order's own id all
        // equal the id argument.
        OrderDto parentOrder = new OrderDto();
        parentOrder.setId(id);
        parentOrder.setOrderNumber(orderNum);
        parentOrder.setTenant(tenant);
        parentOrder.setTotal(total);
        parentOrder.setPaymentType(payMethod);
        parentOrder.setItems(demoItems);

        com.garvovel.hub.model.DeliveryDto deliv = new com.garvovel.hub.model.DeliveryDto();
        deliv.setId(id);
        deliv.setOrderId(id);
        deliv.setOrder(parentOrder);
        // Demo deliveries always start as ASSIGNED, which renders an orange strip and a "Pick Up"
        // label.
        deliv.setStatus("ASSIGNED"); // Yang baru ditugaskan menunggu kurir mengambil barang
        deliv.setNotes("Pengantaran Reguler SBP");
        return deliv;
    }

    /**
     * Entry point after deliveries are fetched. Both lists are emptied first, so a null argument
     * leaves an empty panel, and locally saved deliveries in the static list are dropped at this
     * point.
     */
    private void processDeliveriesLoaded(List<com.garvovel.hub.model.DeliveryDto> data) {
        localSalesDeliveries.clear();
        allDeliveriesCache.clear();

        if (data != null) {
            allDeliveriesCache.addAll(data);
        }

        // A successful load hides any earlier error placeholder.
        if (layoutDelivListError != null) layoutDelivListError.setVisibility(View.GONE);

        // Sinkronisasikan state POS dengan antaran yang sedang dipilih
        if (currentSelectedDelivery != null) {
            // Looks up the selection by id so that the point-of-sale area is rebound to the fresh
            // object rather than the stale one. If the id is gone, the selection is cleared and a
            // default is chosen below.
            com.garvovel.hub.model.DeliveryDto match = null;
            for (com.garvovel.hub.model.DeliveryDto d : allDeliveriesCache) {
                if (d.getId() == currentSelectedDelivery.getId()) {
                    match = d;
                    break;
                }
            }
            if (match != null) {
                bindDeliveryToPos(match);
            } else {
                currentSelectedDelivery = null;
            }
        }

        // Jika belum ada yang dipilih, cari antaran aktif (bukan DELIVERED/CANCELLED) untuk mengisi POS secara default
        if (currentSelectedDelivery == null) {
            // Picks the first delivery that is neither DELIVERED nor CANCELLED; a delivery with a
            // null status also qualifies.
            for (com.garvovel.hub.model.DeliveryDto d : allDeliveriesCache) {
                if (d.getDeliveryStatus() != DeliveryStatus.DELIVERED &&
                    d.getDeliveryStatus() != DeliveryStatus.CANCELLED) {
                    bindDeliveryToPos(d);
                    break;
                }
            }
            // When every delivery is finished, the first one is bound so the point-of-sale area is
            // not left empty while the list has data. This relies on bindDeliveryToPos having set
            // currentSelectedDelivery in the loop above.
            if (currentSelectedDelivery == null && !allDeliveriesCache.isEmpty()) {
                bindDeliveryToPos(allDeliveriesCache.get(0));
            }
        }

        // Runs after the binding so that the refreshed state reflects the chosen delivery before
        // the list is drawn.
        refreshPosState();

        // Render UI list berdasarkan sub-tab yang aktif
        renderCurrentDeliverySubTab();
    }

    // ────── Render: On Going / Riwayat ──────────────────────────────────────

    private void renderCurrentDeliverySubTab() {
        // Nothing is drawn before the views are bound; the counts and filters below also wait for
        // that.
        if (containerDelivItems == null) return;

        // Hitung jumlah untuk masing-masing tab
        int onGoingCount = 0;
        int historyCount = 0;
        // Only DELIVERED counts as history; CANCELLED, FAILED and a null status all count as on
        // going. This matches the filter below, so the tab counts equal the unfiltered lists.
        for (com.garvovel.hub.model.DeliveryDto item : allDeliveriesCache) {
            if (item.getDeliveryStatus() == DeliveryStatus.DELIVERED) {
                historyCount++;
            } else {
                onGoingCount++;
            }
        }

        if (tabDelivOnGoing != null) tabDelivOnGoing.setText("On Going (" + onGoingCount + ")");
        if (tabDelivHistory != null) tabDelivHistory.setText("Riwayat (" + historyCount + ")");

        if (btnDelivSuratJalanPill instanceof TextView) {
            ((TextView) btnDelivSuratJalanPill).setText(allDeliveriesCache.size() + " Surat Jalan");
        }

        // Styling active state
        if (!isDelivHistorySelected) {
            // Exactly one tab gets the active background and white text, and the other has its
            // background removed and grey text.
            if (tabDelivOnGoing != null) {
                tabDelivOnGoing.setBackgroundResource(R.drawable.bg_subtab_active);
                tabDelivOnGoing.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
            if (tabDelivHistory != null) {
                tabDelivHistory.setBackground(null);
                tabDelivHistory.setTextColor(ContextCompat.getColor(this, R.color.gray_500));
            }
        } else {
            if (tabDelivHistory != null) {
                tabDelivHistory.setBackgroundResource(R.drawable.bg_subtab_active);
                tabDelivHistory.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
            if (tabDelivOnGoing != null) {
                tabDelivOnGoing.setBackground(null);
                tabDelivOnGoing.setTextColor(ContextCompat.getColor(this, R.color.gray_500));
            }
        }

        // Filter data lokal
        List<com.garvovel.hub.model.DeliveryDto> filtered = new ArrayList<>();
        // Same split as the counts above: each item goes to exactly one of the two tabs.
        for (com.garvovel.hub.model.DeliveryDto item : allDeliveriesCache) {
            boolean isDelivered = item.getDeliveryStatus() == DeliveryStatus.DELIVERED;
            if (!isDelivHistorySelected && !isDelivered) {
                filtered.add(item);
            } else if (isDelivHistorySelected && isDelivered) {
                filtered.add(item);
            }
        }

        if (isDelivHistorySelected) {
            if (layoutDelivHistoryFilter != null) layoutDelivHistoryFilter.setVisibility(View.VISIBLE);

            // Terapkan filter tanggal
            List<com.garvovel.hub.model.DeliveryDto> dateFiltered = new ArrayList<>();
            for (com.garvovel.hub.model.DeliveryDto item : filtered) {
                // Each delivery's extracted date string is tested against the current filter mode
                // and reference date; only history rows are date-filtered.
                String dStr = extractDeliveryDate(item);
                if (matchesDateFilter(dStr, delivFilterType, delivFilterCalendar)) {
                    dateFiltered.add(item);
                }
            }

            int totalItems = dateFiltered.size();
            updateFilterChipsUI(btnDelivFilterCalendar, btnDelivFilterMonth, btnDelivFilterAll,
                    tvDelivFilterStatus, delivFilterType, delivFilterCalendar, totalItems, "Antaran");

            // Pages hold five rows, with at least one page. For example, 12 rows gives ceil(2.4) =
            // 3 pages, and 0 rows still gives 1 page.
            int totalPages = Math.max(1, (int) Math.ceil((double) totalItems / 5.0));
            // Clamping keeps the page valid after the filter shrinks the result; for example, page
            // 4 with 12 rows becomes page 3.
            if (delivCurrentPage > totalPages) delivCurrentPage = totalPages;
            if (delivCurrentPage < 1) delivCurrentPage = 1;

            if (layoutDelivPagination != null) {
                // The pager is hidden when the date filter leaves no rows.
                layoutDelivPagination.setVisibility(totalItems > 0 ? View.VISIBLE : View.GONE);
                updatePaginationUI(btnDelivPrevPage, btnDelivNextPage, tvDelivPageIndicator,
                        delivCurrentPage, totalPages, totalItems);
            }

            // Page 3 of 12 rows gives start 10 and end 12. With 0 rows, start 0 is not below 0, so
            // the list is empty.
            int start = (delivCurrentPage - 1) * 5;
            int end = Math.min(start + 5, totalItems);
            if (start < totalItems) {
                // The sublist is copied into a new list rather than kept as a view over
                // dateFiltered.
                filtered = new ArrayList<>(dateFiltered.subList(start, end));
            } else {
                filtered = new ArrayList<>();
            }
        } else {
            // The on-going tab shows every matching row, with no date filter and no pages.
            if (layoutDelivHistoryFilter != null) layoutDelivHistoryFilter.setVisibility(View.GONE);
            if (layoutDelivPagination != null) layoutDelivPagination.setVisibility(View.GONE);
        }

        // An empty result clears the old cards and shows a message that depends on the tab.
        if (filtered.isEmpty()) {
            containerDelivItems.removeAllViews();
            containerDelivItems.setVisibility(View.GONE);
            if (layoutDelivListEmpty != null) {
                layoutDelivListEmpty.setVisibility(View.VISIBLE);
                if (tvDelivEmptyMessage != null) {
                    tvDelivEmptyMessage.setText(isDelivHistorySelected
                            ? "Belum ada riwayat antaran yang selesai pada periode ini."
                            : "Tidak ada antaran yang sedang berjalan.");
                }
            }
        } else {
            if (layoutDelivListEmpty != null) layoutDelivListEmpty.setVisibility(View.GONE);
            containerDelivItems.setVisibility(View.VISIBLE);
            renderDeliveryItems(filtered);
        }
    }

    private void renderDeliveryItems(List<com.garvovel.hub.model.DeliveryDto> deliveries) {
        if (containerDelivItems == null) return;
        // Old cards are removed before new ones are inflated, so repeated renders do not pile up.
        containerDelivItems.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (com.garvovel.hub.model.DeliveryDto item : deliveries) {
            // Passing the parent with attachToRoot set to false applies the container's layout
            // params; the card is added explicitly at the end.
            View card = inflater.inflate(R.layout.item_delivery_card, containerDelivItems, false);

            View statusStrip    = card.findViewById(R.id.viewStatusStrip);
            TextView tvOrderNum = card.findViewById(R.id.tvCardOrderNumber);
            TextView tvTenantName = card.findViewById(R.id.tvCardTenantName);
            TextView tvAddress  = card.findViewById(R.id.tvCardTenantAddress);
            TextView tvItems    = card.findViewById(R.id.tvCardItemsSummary);
            TextView tvStatus   = card.findViewById(R.id.tvCardStatusDescription);
            TextView tvPayment  = card.findViewById(R.id.tvCardPaymentBadge);
            View btnAction      = card.findViewById(R.id.btnCardAction);
            TextView tvBtnLabel = card.findViewById(R.id.tvCardActionLabel);

            // Falls back to "Antaran #id" when there is no delivery number, and that same text is
            // passed to resolveSplitOrderLabel.
            String displayOrderNum = item.getDeliveryNumber() != null
                    ? item.getDeliveryNumber() : ("Antaran #" + item.getId());
            tvOrderNum.setText(displayOrderNum);
            tvTenantName.setText(item.getTenantName() != null ? item.getTenantName() : "Tenan Pengantaran");
            tvAddress.setText(item.getTenantAddress() != null ? item.getTenantAddress() : "-");
            tvItems.setText(item.getItemSummary());

            DeliveryStatus status = item.getDeliveryStatus();
            // Uses the enum's display name when the status string maps to a DeliveryStatus, and
            // the raw status string otherwise.
            String statusName = status != null ? status.getDisplayName() : item.getStatus();
            
            // Notes on the parent order take precedence over the delivery's own notes.
            String cardOrderNotes = item.getOrder() != null && item.getOrder().getNotes() != null
                    ? item.getOrder().getNotes() : item.getNotes();
            String cardSplitLabel = resolveSplitOrderLabel(displayOrderNum, cardOrderNotes);
            tvStatus.setText(cardSplitLabel != null
                    ? "• Status: " + statusName + "  •  " + cardSplitLabel
                    : "• Status: " + statusName);

            // Warna strip berdasarkan status antaran
            if (statusStrip != null) {
                // DELIVERED and any unlisted status share the teal strip, IN_TRANSIT is purple,
                // and PICKED_UP and ASSIGNED are orange.
                if (status == DeliveryStatus.DELIVERED) {
                    statusStrip.setBackgroundResource(R.drawable.bg_strip_deliv_teal);
                } else if (status == DeliveryStatus.IN_TRANSIT) {
                    statusStrip.setBackgroundResource(R.drawable.bg_strip_deliv_purple);
                } else if (status == DeliveryStatus.PICKED_UP || status == DeliveryStatus.ASSIGNED) {
                    statusStrip.setBackgroundResource(R.drawable.bg_strip_deliv_orange);
                } else {
                    statusStrip.setBackgroundResource(R.drawable.bg_strip_deliv_teal);
                }
            }

            // Shows COD unless the order has a payment method, which is then upper-cased; the
            // total is appended only when an order is present, for example "TRANSFER: " plus the
            // formatted amount.
            String payType = "COD";
            if (item.getOrder() != null && item.getOrder().getPaymentMethod() != null) {
                payType = item.getOrder().getPaymentMethod().toUpperCase();
            }
            String priceFormatted = item.getOrder() != null ? (": " + item.getOrder().getFormattedTotalAmount()) : "";
            tvPayment.setText(payType + priceFormatted);

            // Tapping the card binds the delivery to the point-of-sale area before opening its
            // detail dialog; the action button below does the same.
            card.setOnClickListener(v -> {
                bindDeliveryToPos(item);
                showDeliveryDetailDialog(item);
            });

            // Label tombol berdasarkan status
            if (status == DeliveryStatus.DELIVERED) {
                // The label follows the delivery flow: ASSIGNED or PENDING shows Pick Up,
                // PICKED_UP shows Mulai Kirim, and IN_TRANSIT shows Tiba / Bayar. DELIVERED and
                // unlisted statuses show Detail.
                if (tvBtnLabel != null) tvBtnLabel.setText("Detail");
            } else if (status == DeliveryStatus.ASSIGNED || status == DeliveryStatus.PENDING) {
                if (tvBtnLabel != null) tvBtnLabel.setText("Pick Up");
            } else if (status == DeliveryStatus.PICKED_UP) {
                if (tvBtnLabel != null) tvBtnLabel.setText("Mulai Kirim");
            } else if (status == DeliveryStatus.IN_TRANSIT) {
                if (tvBtnLabel != null) tvBtnLabel.setText("Tiba / Bayar");
            } else if (status == DeliveryStatus.FAILED) {
                if (tvBtnLabel != null) tvBtnLabel.setText("Gagal");
            } else {
                if (tvBtnLabel != null) tvBtnLabel.setText("Detail");
            }

            // Each card's listeners capture their own item, so a tap always opens the delivery
            // that card shows.
            if (btnAction != null) {
                btnAction.setOnClickListener(v -> {
                    bindDeliveryToPos(item);
                    showDeliveryDetailDialog(item);
                });
            }

            // Cards are added in list order, so the order of the filtered page is kept on screen.
            containerDelivItems.addView(card);
        }
    }

    // ────── API: Antaran ──────────────────────────────────────────────────────

    public void loadDeliveryDetail(long id) {
        // 1. Coba cari secara lokal dulu
        for (com.garvovel.hub.model.DeliveryDto d : localSalesDeliveries) {
            // Looks in the static local list first, then at the current selection, and calls the
            // network only when both miss. After processDeliveriesLoaded has run, the local list
            // is empty, so only the selection check can hit.
            if (d.getId() == id) {
                showDeliveryDetailDialog(d);
                return;
            }
        }
        if (currentSelectedDelivery != null && currentSelectedDelivery.getId() == id) {
            showDeliveryDetailDialog(currentSelectedDelivery);
            return;
        }

        // 2. Fallback ke network API jika belum ada di cache lokal
        Toast.makeText(MainActivity.this, "Memuat detail antaran...", Toast.LENGTH_SHORT).show();
        // Retrofit's enqueue runs the request off the main thread and, on Android, delivers the
        // callbacks on the main thread, which is why they can show Toasts directly.
        ApiClient.getInstance().getApiService().getDeliveryDetail(id).enqueue(new Callback<ApiResponse<com.garvovel.hub.model.DeliveryDto>>() {
            @Override
            public void onResponse(Call<ApiResponse<com.garvovel.hub.model.DeliveryDto>> call, Response<ApiResponse<com.garvovel.hub.model.DeliveryDto>> response) {
                // Success requires a 2xx code, a body and non-null data; anything else falls
                // through to the code-specific messages.
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    showDeliveryDetailDialog(response.body().getData());
                } else {
                    // 404, 403 and 401 each get their own message, and every other code shows its
                    // number.
                    if (response.code() == 404) {
                        Toast.makeText(MainActivity.this, "Antaran #" + id + " tidak ditemukan (404).", Toast.LENGTH_SHORT).show();
                    } else if (response.code() == 403) {
                        Toast.makeText(MainActivity.this, "Akses Ditolak: Anda bukan pemilik antaran ini (403).", Toast.LENGTH_SHORT).show();
                    } else if (response.code() == 401) {
                        Toast.makeText(MainActivity.this, "Sesi kedaluwarsa. Silakan login kembali.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "Gagal memuat detail (HTTP " + response.code() + ").", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<com.garvovel.hub.model.DeliveryDto>> call, Throwable t) {
                // Covers transport failures such as no connection or a timeout; t.getMessage() may
                // be null, which string concatenation prints as "null".
                Toast.makeText(MainActivity.this, "Gagal terhubung: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
