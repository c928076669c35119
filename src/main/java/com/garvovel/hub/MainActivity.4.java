/*
 * Connects the sales screen's views to the activity's actions. These include logout, barcode
 * scanning, outlet registration, store filter tabs, the visit-date picker, the mode-switch dialog,
 * the live GPS status, quantity steppers, catalog category and search filters, payment method, TOP
 * tenor, canvassing history, clipboard copy and the order summary. Every view reference is
 * null-checked, so a view absent from the current layout simply gets no listener. The view fields
 * must therefore be assigned before setupSalesListeners runs; any still null then stay unwired.
 * Catalog search writes currentCatalogSearchKeyword and immediately re-renders the product list.
 */
package com.garvovel.hub;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.garvovel.hub.gps.GpsTrackerManager;
import com.garvovel.hub.model.User;
import com.garvovel.hub.session.SessionListener;
import com.garvovel.hub.session.SessionManager;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements SessionListener {
    /**
     * Starts empty and is replaced with the trimmed search text on every edit; it is never null
     * because null text is mapped to an empty string.
     */
    private String currentCatalogSearchKeyword = "";
    /**
     * Stays null until the first tap on the live GPS pill, which fetches the shared instance
     * through getInstance.
     */
    private GpsTrackerManager gpsTrackerManager;

    // ========================================================================
    // VIEWS KHUSUS SALES
    // ========================================================================
    private ImageView ivSalesProfilePhoto;
    /**
     * Declared as a plain View, so setupSalesListeners sets it clickable and focusable explicitly
     * before attaching the mode-switch listener.
     */
    private View ivSalesAvatar;
    private View btnChangeSalesProfilePhoto;
    /**
     * EditText rather than TextView so quantities can be typed; each field is bound to product
     * slot 1 to 4, matching the slot numbers passed to updateItemQty.
     */
    private EditText tvP1Qty, tvP2Qty, tvP3Qty, tvP4Qty;
    /**
     * Each chip maps to one category string passed to selectCatalogCategory, with "ALL" for the
     * first chip.
     */
    private TextView chipCategoryAll, chipCategorySaos, chipCategoryKecap, chipCategoryJerigen, chipCategoryLainnya;
    private EditText etSearchSalesCatalog;
    private MaterialButton btnGoToOrderFromKatalog, btnSubmitSalesOrder;
    private View pillPromoAktif, cardPaymentCod, cardPaymentCbd, cardPaymentTop;
    /**
     * Each row maps to a tenor of 7, 14, 30, 45 or 60 days passed to selectTopTenor.
     */
    private View rowTop7Hari, rowTop14Hari, rowTop30Hari, rowTop45Hari, rowTop60Hari;
    private View cardCanvasingHistoryHome, btnSalesCanvasingHistory;
    private View btnSalesAkunLogout, rowSalesLiveGps;

    // VIEW NAVIGASI MODE UTAMA & TOGGLE HOME SALES
    private View btnSalesAvatarModeSwitch;
    private View btnSalesSwitchModeHome;
    private View layoutSalesAvatarModeBadge;
    private TextView tvSalesAvatarModeBadge;

    // ====================================================================
    // SUBVIEW KPI, FILTER TOKO, PRODUK
    // ====================================================================
    private TextView tvKpiTargetKunjunganDateBadge, tvKpiTotalOrderDateBadge;
    private View cardKpiTargetKunjungan, cardKpiTotalOrder;
    private View btnSalesRegisterOutlet, btnSalesScanBarcode, btnScanUlang, btnOpenStrataApproval, btnSalesBukaDelivery;
    private TextView btnTabStoreHariIni, btnTabStoreKemarin, btnTabStoreSemua;

    /**
     * Minus and plus pairs per product slot, sending a delta of -1 or +1 to updateItemQty.
     */
    private TextView btnP1Minus, btnP1Plus, btnP2Minus, btnP2Plus, btnP3Minus, btnP3Plus, btnP4Minus, btnP4Plus;
    private TextView btnCopyBca, btnCopyBri;
    private View pillLiveGps, btnDelivLogoutPill;

    // ========================================================================
    // LOGIKA KHUSUS SALES
    // ========================================================================
    private void setupSalesListeners() {
        // The change button and the photo itself open the same dialog, so either one works as the
        // entry point.
        if (btnChangeSalesProfilePhoto != null) btnChangeSalesProfilePhoto.setOnClickListener(v -> showChangeProfilePhotoDialog());
        if (ivSalesProfilePhoto != null) ivSalesProfilePhoto.setOnClickListener(v -> showChangeProfilePhotoDialog());
        if (btnSalesAkunLogout != null) btnSalesAkunLogout.setOnClickListener(v -> performLogout());

        // Logout Pill Delivery
        View btnDelivLogout = findViewById(R.id.btnDelivLogoutPill);
        // Looked up by id here instead of through a field, so it is null and skipped when the
        // layout has no such view.
        if (btnDelivLogout != null) btnDelivLogout.setOnClickListener(v -> performLogout());

        // Scanner Barcode
        if (btnSalesScanBarcode != null) {
            btnSalesScanBarcode.setOnClickListener(v -> checkCameraAndLaunchScanner());
        }

        // Register Outlet Baru
        if (btnSalesRegisterOutlet != null) {
            btnSalesRegisterOutlet.setOnClickListener(v -> showSalesRegisterOutletDialog());
        }

        // Filter Aktivitas Toko
        if (btnTabStoreHariIni != null) {
            // Filter indices follow the tab order: 0 for HariIni, 1 for Kemarin, 2 for Semua.
            btnTabStoreHariIni.setOnClickListener(v -> switchSalesStoreFilter(0));
        }
        if (btnTabStoreKemarin != null) {
            btnTabStoreKemarin.setOnClickListener(v -> switchSalesStoreFilter(1));
        }
        if (btnTabStoreSemua != null) {
            btnTabStoreSemua.setOnClickListener(v -> switchSalesStoreFilter(2));
        }

        // Pilih tanggal kunjungan
        if (cardKpiTargetKunjungan != null) {
            // Both KPI cards and both date badges open the same visit-date picker, so the whole
            // card area acts as one target.
            cardKpiTargetKunjungan.setOnClickListener(v -> showVisitDatePickerDialog());
        }
        if (tvKpiTargetKunjunganDateBadge != null) {
            tvKpiTargetKunjunganDateBadge.setOnClickListener(v -> showVisitDatePickerDialog());
        }

        // Card Order juga membuka pemilih tanggal jika diklik
        if (cardKpiTotalOrder != null) {
            cardKpiTotalOrder.setOnClickListener(v -> showVisitDatePickerDialog());
        }
        if (tvKpiTotalOrderDateBadge != null) {
            tvKpiTotalOrderDateBadge.setOnClickListener(v -> showVisitDatePickerDialog());
        }

        // One listener instance is shared by four avatar and badge views; this path always passes
        // false to the mode dialog.
        View.OnClickListener modeSwitchListener = v -> showSalesModeSelectionDialog(false);

        if (ivSalesAvatar != null) {
            ivSalesAvatar.setClickable(true);
            ivSalesAvatar.setFocusable(true);
            ivSalesAvatar.setOnClickListener(modeSwitchListener);
        }
        if (btnSalesAvatarModeSwitch != null) btnSalesAvatarModeSwitch.setOnClickListener(modeSwitchListener);
        if (layoutSalesAvatarModeBadge != null) layoutSalesAvatarModeBadge.setOnClickListener(modeSwitchListener);
        if (tvSalesAvatarModeBadge != null) tvSalesAvatarModeBadge.setOnClickListener(modeSwitchListener);

        if (pillLiveGps != null) {
            pillLiveGps.setOnClickListener(v -> {
                // Lazy fetch, so the tracker is only obtained once the user actually taps the
                // pill.
                if (gpsTrackerManager == null) {
                    gpsTrackerManager = GpsTrackerManager.getInstance(this);
                }

                // 1. Cek izin lokasi (GPS Permission)
                if (!gpsTrackerManager.hasLocationPermission()) {
                    checkAndRequestLocationPermissions();
                    return;
                }

                // 2. Cek Layanan GPS Physical Switch
                if (!gpsTrackerManager.isLocationEnabled()) {
                    showGpsServiceDisabledDialog();
                    return;
                }

                // 3. Tampilkan Status Live & Poin Bakunya dengan spesifik
                int queued = gpsTrackerManager.getQueueSize();
                boolean tracking = gpsTrackerManager.isTracking();
                Location loc = gpsTrackerManager.getLastKnownLocation();
                
                // Shown while the tracker has no last known location yet.
                String coordStr = "Mencari sinyal...";
                if (loc != null) {
                    // Locale.US keeps a dot as the decimal separator whatever the device locale;
                    // latitude -6.2 and longitude 106.816666 become "-6.20000, 106.81667".
                    coordStr = String.format(Locale.US, "%.5f, %.5f", loc.getLatitude(), loc.getLongitude());
                }

                // Ambil nama sales yang sedang login
                User u = SessionManager.getInstance(this).getCurrentUser();
                // Falls back to "Sales" when there is no logged-in user or the user has no name.
                String sName = (u != null && u.getName() != null) ? u.getName().trim() : "Sales";

                // The wording reflects tracking as read before this tap, so the first tap reports
                // "GPS Siap" even though tracking starts just below.
                String statusMsg = tracking ? "🟢 Live GPS Aktif: " + sName + " (" + coordStr + ")" : "GPS Siap: " + sName + " (" + coordStr + ")";
                if (queued > 0) {
                    statusMsg += " [" + queued + " pending]";
                }

                Toast.makeText(this, statusMsg, Toast.LENGTH_SHORT).show();

                // Mulai tracking jika belum berjalan
                if (!tracking) {
                    gpsTrackerManager.startTracking();
                }
            });
        }

        if (btnP1Minus != null) btnP1Minus.setOnClickListener(v -> updateItemQty(1, -1));
        if (btnP1Plus != null) btnP1Plus.setOnClickListener(v -> updateItemQty(1, 1));
        if (btnP2Minus != null) btnP2Minus.setOnClickListener(v -> updateItemQty(2, -1));
        if (btnP2Plus != null) btnP2Plus.setOnClickListener(v -> updateItemQty(2, 1));
        if (btnP3Minus != null) btnP3Minus.setOnClickListener(v -> updateItemQty(3, -1));
        if (btnP3Plus != null) btnP3Plus.setOnClickListener(v -> updateItemQty(3, 1));
        if (btnP4Minus != null) btnP4Minus.setOnClickListener(v -> updateItemQty(4, -1));
        if (btnP4Plus != null) btnP4Plus.setOnClickListener(v -> updateItemQty(4, 1));

        // Listener input ketik manual pada kolom EditText kuantitas item (Katalog)
        setupQtyEditText(tvP1Qty, 1);
        setupQtyEditText(tvP2Qty, 2);
        setupQtyEditText(tvP3Qty, 3);
        setupQtyEditText(tvP4Qty, 4);

        if (btnOpenStrataApproval != null) {
            btnOpenStrataApproval.setOnClickListener(v -> showStrataApprovalRequestDialog());
        }

        // Listener Filter Kategori Katalog
        if (chipCategoryAll != null) chipCategoryAll.setOnClickListener(v -> selectCatalogCategory("ALL"));
        if (chipCategorySaos != null) chipCategorySaos.setOnClickListener(v -> selectCatalogCategory("Saos"));
        if (chipCategoryKecap != null) chipCategoryKecap.setOnClickListener(v -> selectCatalogCategory("Kecap"));
        if (chipCategoryJerigen != null) chipCategoryJerigen.setOnClickListener(v -> selectCatalogCategory("Jerigen"));
        if (chipCategoryLainnya != null) chipCategoryLainnya.setOnClickListener(v -> selectCatalogCategory("Lainnya"));

        // Listener Live Pencarian Produk Katalog (Search Box)
        if (etSearchSalesCatalog != null) {
            etSearchSalesCatalog.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // onTextChanged fires on every edit, so the catalog re-renders on each
                    // keystroke; trimming means leading or trailing spaces alone never change the
                    // filter.
                    currentCatalogSearchKeyword = s != null ? s.toString().trim() : "";
                    renderAllCatalogProducts();
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }

        // Runs once after the quantity listeners are wired, so the displayed total matches the
        // current quantities before any interaction.
        recalculateCatalogTotal();

        if (btnGoToOrderFromKatalog != null) {
            // Jumps to tab index 2 from the catalog.
            btnGoToOrderFromKatalog.setOnClickListener(v -> selectTab(2));
        }
        if (btnScanUlang != null) {
            btnScanUlang.setOnClickListener(v -> {
                checkCameraAndLaunchScanner();
            });
        }
        if (pillPromoAktif != null) {
            // Shows a fixed informational dialog; the null positive listener just dismisses it.
            pillPromoAktif.setOnClickListener(v ->
                    new AlertDialog.Builder(this)
                    .setTitle("Promo Aktif Niaga")
                    .setMessage("• Diskon 5% untuk pembelian min. 4 karton produk Sambal Mapan.\n• Gratis ongkir area Jakarta Selatan untuk order di atas Rp 400.000.\n• Fasilitas tempo TOP (7, 14, 30, 45, 60 hari) tersedia.")
                    .setPositiveButton("Mengerti", null)
                    .show());
        }

        // Metode Pembayaran
        if (cardPaymentCod != null) cardPaymentCod.setOnClickListener(v -> selectPaymentMethod("COD"));
        if (cardPaymentCbd != null) cardPaymentCbd.setOnClickListener(v -> selectPaymentMethod("CBD"));
        if (cardPaymentTop != null) cardPaymentTop.setOnClickListener(v -> selectPaymentMethod("TOP"));

        // Pilihan Tempo TOP
        if (rowTop7Hari != null) rowTop7Hari.setOnClickListener(v -> selectTopTenor(7));
        if (rowTop14Hari != null) rowTop14Hari.setOnClickListener(v -> selectTopTenor(14));
        if (rowTop30Hari != null) rowTop30Hari.setOnClickListener(v -> selectTopTenor(30));
        if (rowTop45Hari != null) rowTop45Hari.setOnClickListener(v -> selectTopTenor(45));
        if (rowTop60Hari != null) rowTop60Hari.setOnClickListener(v -> selectTopTenor(60));

        // Buka Riwayat Canvasing
        if (cardCanvasingHistoryHome != null) cardCanvasingHistoryHome.setOnClickListener(v -> showCanvasingHistoryDialog());
        if (btnSalesCanvasingHistory != null) btnSalesCanvasingHistory.setOnClickListener(v -> showCanvasingHistoryDialog());

        // Salin Rekening Bank
        if (btnCopyBca != null) btnCopyBca.setOnClickListener(v -> copyToClipboard("123-456-7890", "BCA - PT Contoh Niaga Abadi"));
        if (btnCopyBri != null) btnCopyBri.setOnClickListener(v -> copyToClipboard("000000000000000", "BRI - Contoh Niaga Cab Jakarta"));

        // Submit Order Sales
        if (btnSubmitSalesOrder != null) {
            // Submitting opens the summary dialog first rather than sending the order directly.
            btnSubmitSalesOrder.setOnClickListener(v -> showSalesOrderSummaryDialog());
        }
        if (btnSalesAkunLogout != null) {
            btnSalesAkunLogout.setOnClickListener(v -> performLogout());
        }
        if (rowSalesLiveGps != null) {
            // Unlike the GPS pill, this row only shows a fixed toast and never reads or starts
            // gpsTrackerManager.
            rowSalesLiveGps.setOnClickListener(v -> Toast.makeText(this, "Status Live GPS Sales: AKTIF (Akurasi Tinggi - Online)", Toast.LENGTH_SHORT).show());
        }

        if (btnSalesBukaDelivery != null) {
            // Forced visible whenever present, whatever visibility the layout gives it, and it
            // opens the same mode dialog as the avatar.
            btnSalesBukaDelivery.setVisibility(View.VISIBLE);
            btnSalesBukaDelivery.setOnClickListener(v -> showSalesModeSelectionDialog(false));
        }

        if (btnSalesSwitchModeHome != null) {
            // Opens the same mode selection dialog, with the same false argument, as the avatar
            // views.
            btnSalesSwitchModeHome.setOnClickListener(v -> showSalesModeSelectionDialog(false));
        }
    }

}
