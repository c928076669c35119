/*
 * Drives the sales dashboard's visit and order figures for one selected day: a store is treated as
 * visited when a local per-day SharedPreferences set, a non-cancelled local order on that day, or
 * a backend activity log names it. Choosing a tab or a date goes through selectVisitDate, which
 * relabels the tabs and badges. For days other than today it first loads backend logs through
 * syncVisitsForDate, then recounts with updateDashboardKpiCounters and re-renders the store list.
 * The recount runs on a worker thread and posts its results back to the UI thread. Shared state is
 * selectedVisitCalendar, the two backend visit sets, cachedTenants and localTenantPos.
 */
package com.garvovel.hub;

import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.garvovel.hub.model.TenantDto;
import com.garvovel.hub.model.TenantPoDto;
import com.garvovel.hub.model.User;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.network.ApiResponse;
import com.garvovel.hub.session.SessionListener;
import com.garvovel.hub.session.SessionManager;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity implements SessionListener {

    /**
     * Card 3 labels; both show the completed-order count from updateDashboardKpiCounters, which
     * does not depend on the selected date.
     */
    private TextView tvBadgeCanvasingHistoryHomeCount;
    private TextView tvCanvasingHistoryHomeSubtitle;

    // Quick Access Dashboard Card
    private TextView tvKpiTargetKunjungan;
    /**
     * Date badges are set right away in selectVisitDate and set again when each recount finishes,
     * so they always follow selectedVisitCalendar.
     */
    private TextView tvKpiTargetKunjunganDateBadge;
    private TextView tvKpiTotalOrder;
    private TextView tvKpiTotalOrderDateBadge;

    // Sales store visit tabs and section
    private TextView btnTabStoreHariIni;
    /**
     * The active tab gets bg_segmented_active and white text; the other tabs get no background and
     * gray text.
     */
    private TextView btnTabStoreKemarin;
    private TextView btnTabStoreSemua;
    private ProgressBar pbSalesStoreLoading;
    private TextView tvSalesStoreVisitSectionTitle;

    // Visit Date Selection states
    private Calendar selectedVisitCalendar = Calendar.getInstance();

    // Sales Dashboard Reactive UI stores
    private int selectedSalesStoreFilter = 0;
    /**
     * Passed unchanged to renderSalesStoreCards on every date or tab change.
     */
    private final List<TenantDto> allSalesMyTenants = new ArrayList<>();
    /**
     * Holds upper-cased tenant codes and names plus tenant id strings taken from backend logs
     * whenever the synced date is yesterday.
     */
    private final Set<String> yesterdayBackendVisitedCodes = new HashSet<>();
    /**
     * Filled for every synced date other than yesterday, but the counters read it only when the
     * target date is neither today nor yesterday.
     */
    private final Set<String> customDateBackendVisitedCodes = new HashSet<>();

    /**
     * Compares against yesterday on the device clock by substring, so any timestamp containing one
     * of three date forms matches; for example a value that begins with the yyyy-MM-dd form
     * followed by a time still matches.
     */
    private boolean isOrderYesterday(TenantPoDto po) {
        if (po == null) return false;
        String dateStr = po.getOrderedAt();
        // A blank or "-" order date can never count as yesterday.
        if (dateStr == null || dateStr.trim().isEmpty() || "-".equals(dateStr.trim())) {
            return false;
        }
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.add(java.util.Calendar.DAY_OF_YEAR, -1);
        java.util.Date yesterday = cal.getTime();

        String yesterdayYmd = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(yesterday);
        String yesterdayDmy = new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US).format(yesterday);
        String yesterdayDmyDash = new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US).format(yesterday);

        // The three forms cover year-first with dashes and day-first with slashes or dashes; a
        // string in any other layout never matches.
        return dateStr.contains(yesterdayYmd) || dateStr.contains(yesterdayDmy) || dateStr.contains(yesterdayDmyDash);
    }

    /**
     * Uses the same three-form substring match as isOrderYesterday, but for any given day.
     */
    private boolean isOrderOnDate(TenantPoDto po, Calendar cal) {
        if (po == null) return false;
        String dateStr = po.getOrderedAt();
        if (dateStr == null || dateStr.trim().isEmpty() || "-".equals(dateStr.trim())) {
            // An order with no usable date counts only toward today, so undated orders raise
            // today's visits and revenue but never a past day's.
            return isDateToday(cal);
        }
        java.util.Date day = cal.getTime();
        String ymd = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(day);
        String dmy = new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US).format(day);
        String dmyDash = new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US).format(day);
        return dateStr.contains(ymd) || dateStr.contains(dmy) || dateStr.contains(dmyDash);
    }

    /**
     * Each day's visits live under "visited_stores_" plus yyyyMMdd in sbp_hub_prefs; a copy is
     * returned so callers can add to it without touching the set held by SharedPreferences.
     */
    private Set<String> getVisitedStoresToday() {
        String key = "visited_stores_" + new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
        android.content.SharedPreferences prefs = getSharedPreferences("sbp_hub_prefs", android.content.Context.MODE_PRIVATE);
        return new java.util.HashSet<>(prefs.getStringSet(key, new java.util.HashSet<>()));
    }

    /**
     * Same lookup keyed by the previous calendar day.
     */
    private Set<String> getVisitedStoresYesterday() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.add(java.util.Calendar.DAY_OF_YEAR, -1);
        String key = "visited_stores_" + new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(cal.getTime());
        android.content.SharedPreferences prefs = getSharedPreferences("sbp_hub_prefs", android.content.Context.MODE_PRIVATE);
        return new java.util.HashSet<>(prefs.getStringSet(key, new java.util.HashSet<>()));
    }

    /**
     * General form used by the recount; the key uses only the date of cal, not its time.
     */
    private Set<String> getVisitedStoresForDate(Calendar cal) {
        String key = "visited_stores_" + new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(cal.getTime());
        android.content.SharedPreferences prefs = getSharedPreferences("sbp_hub_prefs", android.content.Context.MODE_PRIVATE);
        return new java.util.HashSet<>(prefs.getStringSet(key, new java.util.HashSet<>()));
    }

    /**
     * Blank or null codes are ignored; the code is stored trimmed and upper-cased so it matches
     * the upper-cased keys compared in updateDashboardKpiCounters.
     */
    private void markStoreVisitedToday(String storeCode) {
        if (storeCode == null || storeCode.trim().isEmpty()) return;
        String key = "visited_stores_" + new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
        android.content.SharedPreferences prefs = getSharedPreferences("sbp_hub_prefs", android.content.Context.MODE_PRIVATE);
        // Edits a copy and stores that new set, rather than changing the instance returned by
        // getStringSet, which SharedPreferences may not persist.
        Set<String> visited = new java.util.HashSet<>(prefs.getStringSet(key, new java.util.HashSet<>()));
        visited.add(storeCode.trim().toUpperCase());
        prefs.edit().putStringSet(key, visited).apply();
    }

    /**
     * Requests up to 100 activity logs for the day, scoped to the signed-in user when an id is
     * known, and merges the tenants they name into one of the backend visit sets.
     */
    private void syncVisitsForDate(Calendar cal, Runnable onComplete) {
        // Stays null when there is no user, the id is not positive, or the session lookup throws;
        // the request is then sent without a sales filter.
        Long salesId = null;
        try {
            User u = SessionManager.getInstance(this).getCurrentUser();
            if (u != null && u.getId() > 0) {
                salesId = u.getId();
            }
        } catch (Exception ignored) {}

        // Exactly one of the two parameters is set: a preset for yesterday or today, otherwise the
        // date as yyyy-MM-dd.
        String datePreset = null;
        String specificDate = null;
        if (isDateYesterday(cal)) {
            datePreset = "yesterday";
        } else if (isDateToday(cal)) {
            datePreset = "today";
        } else {
            specificDate = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(cal.getTime());
        }

        // Captured before the async call so the callback adds into the set that matches the
        // requested date.
        final boolean isYesterday = isDateYesterday(cal);

        ApiClient.getInstance().getApiService()
                .getSalesActivityLogs(datePreset, specificDate, salesId, 100)
                .enqueue(new retrofit2.Callback<com.garvovel.hub.network.ApiResponse<java.util.List<com.garvovel.hub.model.SalesActivityLogDto>>>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.garvovel.hub.network.ApiResponse<java.util.List<com.garvovel.hub.model.SalesActivityLogDto>>> call,
                                           retrofit2.Response<com.garvovel.hub.network.ApiResponse<java.util.List<com.garvovel.hub.model.SalesActivityLogDto>>> response) {
                        // A failed or empty response leaves both sets unchanged, but onComplete
                        // still runs below.
                        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                            java.util.List<com.garvovel.hub.model.SalesActivityLogDto> logs = response.body().getData();
                            for (com.garvovel.hub.model.SalesActivityLogDto log : logs) {
                                if (log == null) continue;
                                // Each log adds up to three keys (code, name and id), so a tenant
                                // later matches by any of them; missing fields become empty
                                // strings and are skipped.
                                String code = log.getTenantCode() != null ? log.getTenantCode().trim().toUpperCase() : "";
                                String name = log.getTenantName() != null ? log.getTenantName().trim().toUpperCase() : "";
                                String idStr = log.getTenantId() != null ? String.valueOf(log.getTenantId()) : "";
                                if (isYesterday) {
                                    if (!code.isEmpty()) yesterdayBackendVisitedCodes.add(code);
                                    if (!name.isEmpty()) yesterdayBackendVisitedCodes.add(name);
                                    if (!idStr.isEmpty()) yesterdayBackendVisitedCodes.add(idStr);
                                } else {
                                    if (!code.isEmpty()) customDateBackendVisitedCodes.add(code);
                                    if (!name.isEmpty()) customDateBackendVisitedCodes.add(name);
                                    if (!idStr.isEmpty()) customDateBackendVisitedCodes.add(idStr);
                                }
                            }
                        }
                        // onComplete runs on the UI thread after both success and failure, so the
                        // loading spinner shown by selectVisitDate is always hidden.
                        if (onComplete != null) {
                            runOnUiThread(onComplete);
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<com.garvovel.hub.network.ApiResponse<java.util.List<com.garvovel.hub.model.SalesActivityLogDto>>> call, Throwable t) {
                        if (onComplete != null) {
                            runOnUiThread(onComplete);
                        }
                    }
                });
    }

    /**
     * Shortcut for syncing the previous calendar day.
     */
    private void syncYesterdayVisits(Runnable onComplete) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        syncVisitsForDate(yesterday, onComplete);
    }

    private void showVisitDatePickerDialog() {
        // No dialog is built once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;

        // AlertDialog visit date selector
        String[] options = new String[3];
        Calendar now = Calendar.getInstance();
        // Indonesian locale, so month abbreviations in the option labels are Indonesian.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", new Locale("id", "ID"));
        options[0] = "Hari Ini (" + sdf.format(now.getTime()) + ")";

        Calendar yest = Calendar.getInstance();
        yest.add(Calendar.DAY_OF_YEAR, -1);
        options[1] = "Kemarin (" + sdf.format(yest.getTime()) + ")";
        options[2] = "Pilih Tanggal dari Kalender 📅";

        new AlertDialog.Builder(this)
                .setTitle("Pilih Tanggal Kunjungan")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        selectVisitDate(Calendar.getInstance());
                    } else if (which == 1) {
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DAY_OF_YEAR, -1);
                        selectVisitDate(cal);
                    } else {
                        openNativeDatePicker();
                    }
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * The picker opens on the currently selected day, or on today when none is set.
     */
    private void openNativeDatePicker() {
        Calendar cur = selectedVisitCalendar != null ? selectedVisitCalendar : Calendar.getInstance();
        android.app.DatePickerDialog datePicker = new android.app.DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            Calendar chosen = Calendar.getInstance();
            // Calendar.getInstance keeps the current time of day and changes only the date; the
            // picker's month is zero-based, which matches Calendar.
            chosen.set(year, month, dayOfMonth);
            selectVisitDate(chosen);
        }, cur.get(Calendar.YEAR), cur.get(Calendar.MONTH), cur.get(Calendar.DAY_OF_MONTH));
        datePicker.getDatePicker().setMaxDate(System.currentTimeMillis()); // Prevent future dates
        datePicker.show();
    }

    /**
     * Clones the argument so later changes to the caller's Calendar cannot move the selection.
     */
    private void selectVisitDate(Calendar chosen) {
        selectedVisitCalendar = (Calendar) chosen.clone();

        // Render Badge labels
        if (tvKpiTargetKunjunganDateBadge != null) {
            tvKpiTargetKunjunganDateBadge.setText(formatVisitDateBadge(selectedVisitCalendar));
        }
        if (tvKpiTotalOrderDateBadge != null) {
            tvKpiTotalOrderDateBadge.setText(formatVisitDateBadgeNoArrow(selectedVisitCalendar));
        }

        // Re-replicate/filter Sales Store Visit cards on dashboard
        if (isDateToday(selectedVisitCalendar)) {
            selectedSalesStoreFilter = 0;
            if (btnTabStoreHariIni != null) { btnTabStoreHariIni.setBackgroundResource(R.drawable.bg_segmented_active); btnTabStoreHariIni.setTextColor(android.graphics.Color.WHITE); }
            if (btnTabStoreKemarin != null) { btnTabStoreKemarin.setBackgroundResource(0); btnTabStoreKemarin.setTextColor(android.graphics.Color.parseColor("#475569")); }
            if (btnTabStoreSemua != null) { btnTabStoreSemua.setBackgroundResource(0); btnTabStoreSemua.setTextColor(android.graphics.Color.parseColor("#475569")); }
            if (tvSalesStoreVisitSectionTitle != null) {
                tvSalesStoreVisitSectionTitle.setText(formatVisitDateTitle(selectedVisitCalendar));
            }
            // Refresh counters and store list from local data
            updateDashboardKpiCounters();
            renderSalesStoreCards(allSalesMyTenants);
        } else if (isDateYesterday(selectedVisitCalendar)) {
            // Yesterday and custom dates both load backend logs before recounting, so their counts
            // include other devices' visits once the call returns.
            selectedSalesStoreFilter = 1;
            if (btnTabStoreHariIni != null) { btnTabStoreHariIni.setBackgroundResource(0); btnTabStoreHariIni.setTextColor(android.graphics.Color.parseColor("#475569")); }
            if (btnTabStoreKemarin != null) { btnTabStoreKemarin.setBackgroundResource(R.drawable.bg_segmented_active); btnTabStoreKemarin.setTextColor(android.graphics.Color.WHITE); }
            if (btnTabStoreSemua != null) { btnTabStoreSemua.setBackgroundResource(0); btnTabStoreSemua.setTextColor(android.graphics.Color.parseColor("#475569")); }
            if (tvSalesStoreVisitSectionTitle != null) {
                tvSalesStoreVisitSectionTitle.setText(formatVisitDateTitle(selectedVisitCalendar));
            }
            // Sync backend visits, then refresh counters and store list
            if (pbSalesStoreLoading != null) pbSalesStoreLoading.setVisibility(android.view.View.VISIBLE);
            syncVisitsForDate(selectedVisitCalendar, () -> {
                if (pbSalesStoreLoading != null) pbSalesStoreLoading.setVisibility(android.view.View.GONE);
                updateDashboardKpiCounters();
                renderSalesStoreCards(allSalesMyTenants);
            });
        } else {
            // Custom date selected: no tab is highlighted
            selectedSalesStoreFilter = 1; // filtered as a past date
            if (btnTabStoreHariIni != null) { btnTabStoreHariIni.setBackgroundResource(0); btnTabStoreHariIni.setTextColor(android.graphics.Color.parseColor("#475569")); }
            if (btnTabStoreKemarin != null) { btnTabStoreKemarin.setBackgroundResource(0); btnTabStoreKemarin.setTextColor(android.graphics.Color.parseColor("#475569")); }
            if (btnTabStoreSemua != null) { btnTabStoreSemua.setBackgroundResource(0); btnTabStoreSemua.setTextColor(android.graphics.Color.parseColor("#475569")); }
            if (tvSalesStoreVisitSectionTitle != null) {
                tvSalesStoreVisitSectionTitle.setText(formatVisitDateTitle(selectedVisitCalendar));
            }
            if (pbSalesStoreLoading != null) pbSalesStoreLoading.setVisibility(android.view.View.VISIBLE);
            syncVisitsForDate(selectedVisitCalendar, () -> {
                if (pbSalesStoreLoading != null) pbSalesStoreLoading.setVisibility(android.view.View.GONE);
                updateDashboardKpiCounters();
                renderSalesStoreCards(allSalesMyTenants);
            });
        }
    }

    /**
     * Tabs 0 and 1 route through selectVisitDate; tab 2 changes neither selectedVisitCalendar nor
     * the KPI cards and only re-renders the full list.
     */
    private void switchSalesStoreFilter(int index) {
        if (index == 0) {
            Calendar today = Calendar.getInstance();
            selectVisitDate(today);
        } else if (index == 1) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            selectVisitDate(yesterday);
        } else {
            selectedSalesStoreFilter = 2;
            if (btnTabStoreHariIni != null) { btnTabStoreHariIni.setBackgroundResource(0); btnTabStoreHariIni.setTextColor(android.graphics.Color.parseColor("#475569")); }
            if (btnTabStoreKemarin != null) { btnTabStoreKemarin.setBackgroundResource(0); btnTabStoreKemarin.setTextColor(android.graphics.Color.parseColor("#475569")); }
            if (btnTabStoreSemua != null) { btnTabStoreSemua.setBackgroundResource(R.drawable.bg_segmented_active); btnTabStoreSemua.setTextColor(android.graphics.Color.WHITE); }
            if (tvSalesStoreVisitSectionTitle != null) {
                tvSalesStoreVisitSectionTitle.setText("SEMUA TOKO TERDAFTAR");
            }
            renderSalesStoreCards(allSalesMyTenants);
        }
    }

    /**
     * Each call starts a new single-thread executor, counts off the UI thread, and posts all view
     * updates back to it.
     */
    private void updateDashboardKpiCounters() {
        Executors.newSingleThreadExecutor().execute(() -> {
            // Local orders are reloaded first, so orders saved by syncOrdersAndRefreshKpi are
            // included.
            loadLocalTenantPosFromPrefs();

            // 1. Calculate Total Acc Stores in cache
            int totalAccStores = 0;
            for (TenantDto t : cachedTenants) {
                if (t == null) continue;
                // A store counts as accepted when its status is null or anything other than
                // PENDING, ignoring case and surrounding spaces.
                boolean isAcc = t.getStatus() == null || !"PENDING".equalsIgnoreCase(t.getStatus().trim());
                if (isAcc) totalAccStores++;
            }

            // Resolve selected target period calendar
            Calendar targetCal = (selectedVisitCalendar != null) ? selectedVisitCalendar : Calendar.getInstance();
            boolean isToday = isDateToday(targetCal);
            boolean isYesterday = isDateYesterday(targetCal);

            // 2. Combine Visited count (SharedPreferences + Orders in targeted day + Backend visits on targeted day)
            Set<String> visitedStoreCodes = new HashSet<>(getVisitedStoresForDate(targetCal));
            long totalOrderOnDate = 0;
            int completedCount = 0;

            for (TenantPoDto po : localTenantPos) {
                if (po == null) continue;
                String stat = po.getStatus() != null ? po.getStatus().toUpperCase() : "";
                // Cancelled, rejected and DIBATALKAN orders add neither a visit nor revenue.
                boolean isCancelled = "DIBATALKAN".equals(stat) || "CANCELLED".equals(stat) || "REJECTED".equals(stat);

                // Filter: Hanya hitung kunjungan & omzet dari orderan di tanggal target dan tidak dibatalkan
                if (!isCancelled && isOrderOnDate(po, targetCal)) {
                    if (po.getStoreCode() != null && !po.getStoreCode().trim().isEmpty()) {
                        visitedStoreCodes.add(po.getStoreCode().trim().toUpperCase());
                    }
                    if (po.getStoreName() != null && !po.getStoreName().trim().isEmpty()) {
                        visitedStoreCodes.add(po.getStoreName().trim().toUpperCase());
                    }
                    // Revenue is summed as a long across all qualifying orders of the target day.
                    totalOrderOnDate += po.getTotalAmount();
                }

                // Count completed canvasing orders (independent of target date, shows all historical completions)
                if ("SELESAI_CANVASING".equals(stat) ||
                        "COMPLETED".equals(stat) ||
                        "DELIVERED".equals(stat) ||
                        "CONFIRMED".equals(stat) ||
                        "APPROVED".equals(stat) ||
                        "SELESAI_TERKIRIM".equals(stat) ||
                        (po.getNotes() != null && po.getNotes().toLowerCase().contains("canvasing"))) {
                    completedCount++;
                }
            }

            // Integrate Backend-cached visited stores
            if (isYesterday) {
                visitedStoreCodes.addAll(yesterdayBackendVisitedCodes);
            } else if (!isToday) {
                visitedStoreCodes.addAll(customDateBackendVisitedCodes);
            }

            // Count overlaps/matches between cached accounts & merged codes
            int visitedCount = 0;
            for (TenantDto t : cachedTenants) {
                if (t == null) continue;
                boolean isAcc = (t.getStatus() == null || !"PENDING".equalsIgnoreCase(t.getStatus().trim()));
                if (!isAcc) continue;

                String storeCode = t.getCode() != null ? t.getCode().trim().toUpperCase() : "";
                String storeName = t.getName() != null ? t.getName().trim().toUpperCase() : "";
                String idStr = String.valueOf(t.getId());

                // For example, a tenant with code " ab01 " becomes AB01 and counts if any order,
                // log or pref entry contributed AB01, its upper-cased name, or its id string.
                if (visitedStoreCodes.contains(storeCode) || visitedStoreCodes.contains(storeName) || visitedStoreCodes.contains(idStr)) {
                    visitedCount++;
                }
            }

            // Clamp visitedCount to totalAccStores; without cached stores fall back to the visited set size
            if (totalAccStores > 0 && visitedCount > totalAccStores) {
                visitedCount = totalAccStores;
            } else if (totalAccStores == 0 && !visitedStoreCodes.isEmpty()) {
                totalAccStores = visitedStoreCodes.size();
                visitedCount = totalAccStores;
            }

            // Copied into finals so the UI-thread lambda can capture them.
            final int finalVisited = visitedCount;
            final int finalTotalAcc = totalAccStores;
            final long finalTotalOrder = totalOrderOnDate;
            final int finalCompletedCount = completedCount;
            final String badgeText = formatVisitDateBadge(targetCal);
            final String badgeTextNoArrow = formatVisitDateBadgeNoArrow(targetCal);

            runOnUiThread(() -> {
                // Update Card 1: Visiting Target
                if (tvKpiTargetKunjungan != null) {
                    tvKpiTargetKunjungan.setText(finalVisited + " / " + finalTotalAcc + " Toko");
                }
                if (tvKpiTargetKunjunganDateBadge != null) {
                    tvKpiTargetKunjunganDateBadge.setText(badgeText);
                }
                // Update Card 2: Total Orders
                if (tvKpiTotalOrder != null) {
                    // currencyFormatter is read here on the UI thread and must be set before the
                    // first recount finishes.
                    tvKpiTotalOrder.setText("Rp " + currencyFormatter.format(finalTotalOrder));
                }
                if (tvKpiTotalOrderDateBadge != null) {
                    tvKpiTotalOrderDateBadge.setText(badgeTextNoArrow);
                }
                // Update Card 3: Completed Canvasing Badge and Subtitle
                if (tvBadgeCanvasingHistoryHomeCount != null) {
                    tvBadgeCanvasingHistoryHomeCount.setText(finalCompletedCount + " Selesai");
                }
                if (tvCanvasingHistoryHomeSubtitle != null) {
                    tvCanvasingHistoryHomeSubtitle.setText(finalCompletedCount + " transaksi selesai • Klik untuk riwayat & cetak");
                }
            });
        });
    }

    /**
     * Shows counts from local data at once, then fetches up to 100 orders, stores them locally and
     * recounts if any were saved.
     */
    private void syncOrdersAndRefreshKpi() {
        // First render existing local counted metrics immediately
        updateDashboardKpiCounters();

        // Re-sync orders from the backend into local storage
        ApiClient.getInstance().getApiService().getOrders(null, 100)
                .enqueue(new retrofit2.Callback<ApiResponse<java.util.List<com.garvovel.hub.model.OrderDto>>>() {
                    @Override
                    public void onResponse(retrofit2.Call<ApiResponse<java.util.List<com.garvovel.hub.model.OrderDto>>> call, retrofit2.Response<ApiResponse<java.util.List<com.garvovel.hub.model.OrderDto>>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                            java.util.List<com.garvovel.hub.model.OrderDto> serverOrders = response.body().getData();
                            com.garvovel.hub.model.User currentU = null;
                            try { currentU = SessionManager.getInstance(MainActivity.this).getCurrentUser(); } catch (Exception ignored) {}
                            long currentUserId = currentU != null ? currentU.getId() : -1;
                            boolean isSalesUser = currentU != null && (currentU.isSales() || currentU.isCanvasing());

                            boolean updated = false;
                            for (com.garvovel.hub.model.OrderDto o : serverOrders) {
                                if (o == null) continue;

                                // Sales users only keep their own orders
                                if (isSalesUser && currentUserId > 0 && o.getSalesId() != null && o.getSalesId() > 0
                                        && o.getSalesId() != currentUserId) continue;

                                // Orders that fromOrderDto cannot convert (null result) are
                                // skipped and do not trigger a recount.
                                com.garvovel.hub.model.TenantPoDto po = com.garvovel.hub.model.TenantPoDto.fromOrderDto(o);
                                if (po != null) {
                                    saveLocalTenantPo(po);
                                    updated = true;
                                }
                            }
                            if (updated) {
                                // The second recount reloads local orders, so the counts reflect
                                // what saveLocalTenantPo just stored.
                                runOnUiThread(() -> updateDashboardKpiCounters()); // Recalculate & update KPI dashboard
                            }
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ApiResponse<java.util.List<com.garvovel.hub.model.OrderDto>>> call, Throwable t) {
                        // Silently ignore, stays local
                    }
                });
    }

    /**
     * Formats the Total Order amount after the "Rp " prefix.
     */
    private DecimalFormat currencyFormatter;

    /**
     * Its non-PENDING tenants form the denominator of the visit card and the set matched against
     * visit keys; it is read from the worker thread.
     */
    private final List<TenantDto> cachedTenants = new ArrayList<>();
    /**
     * Repopulated by loadLocalTenantPosFromPrefs at the start of every recount.
     */
    private final List<TenantPoDto> localTenantPos = new ArrayList<>();

}
