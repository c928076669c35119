/*
 * Binds and prepares the sales-side screens of the main activity, which cover the home, catalog,
 * order and account views. The fields below cache view references, and initSalesViews fills them
 * in one pass of findViewById lookups. Along the way it wires the catalog RecyclerView to a
 * SalesCatalogAdapter that shares the productQuantities and productActivePrices collections and
 * calls recalculateCatalogTotal after each quantity change. It also renders a store QR bitmap on a
 * worker thread and posts it to the UI thread, names the four fixed product rows, and selects COD
 * as the starting payment method. A field whose id is absent from the inflated layout stays null,
 * so code using it must check first, as the catalog and QR setup here do.
 */
package com.garvovel.hub;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.garvovel.hub.session.SessionListener;

/**
 * Besides driving the sales screens, the activity receives session events as a SessionListener.
 */
public class MainActivity extends AppCompatActivity implements SessionListener {

    /**
     * Tab labels for the store-visit section, bound in initSalesViews together with the visit
     * container, loading bar and empty-state views.
     */
    private TextView btnTabStoreHariIni, btnTabStoreKemarin, btnTabStoreSemua;

    // ===== SALES VIEW VARIABLES =====
    private View pillLiveGps, pillPromoAktif;
    private View btnSalesAkunLogout;
    private MaterialButton btnSubmitSalesOrder;
    private ImageView ivSalesAvatarImg, ivSalesProfilePhoto;
    private TextView tvSalesGreeting, tvSalesArea, tvSalesProfileName, tvSalesProfileIdRole,
            tvSalesProfileStatus, tvSalesActiveModeTitle, tvSalesActiveModeSubtitle,
            tvSalesOrderHeaderTitle, tvPaymentCodTitle, tvPaymentCodDesc,
            tvPaymentCbdTitle, tvPaymentCbdDesc, tvPaymentTopTitle, tvPaymentTopDesc;

    // Canvasing Home Views binding
    private MaterialButton btnGoToOrderFromKatalog;
    /**
     * Home-screen entry for canvasing history: a card with a subtitle line and a count badge, plus
     * a separate history button bound later.
     */
    private View cardCanvasingHistoryHome;
    private TextView tvCanvasingHistoryHomeSubtitle, tvBadgeCanvasingHistoryHomeCount;
    private View btnSalesScanBarcode, btnSalesRegisterOutlet, btnSalesCanvasingHistory;

    // Store Visit cards
    private LinearLayout containerSalesStoreVisits;
    /**
     * The loading bar, empty layout and its two texts all belong to the same store-visit section
     * as containerSalesStoreVisits.
     */
    private ProgressBar pbSalesStoreLoading;
    private LinearLayout layoutSalesStoreEmpty;
    private TextView tvSalesStoreVisitSectionTitle;
    private TextView tvSalesStoreEmptyTitle, tvSalesStoreEmptyDesc;

    // Views for KPI Target & Total Orders cards
    private View cardKpiTargetKunjungan, cardKpiTotalOrder;
    /**
     * Each KPI card has a value text, a label and a date badge; the value texts are bound early in
     * initSalesViews and the labels and badges further down, next to their cards.
     */
    private TextView tvKpiTargetKunjungan, tvKpiTargetKunjunganLabel, tvKpiTargetKunjunganDateBadge;
    private TextView tvKpiTotalOrder, tvKpiTotalOrderLabel, tvKpiTotalOrderDateBadge;

    // Avatar mode switch button & badge views
    private View btnSalesAvatarModeSwitch, layoutSalesAvatarModeBadge, ivSalesAvatar;
    private TextView tvSalesAvatarModeBadge;
    private View btnChangeSalesProfilePhoto, rowSalesLiveGps, btnSalesBukaDelivery, btnSalesSwitchModeHome;
    // ===== VIEW VARIABLES FOR SALES MODULE =====
    private TextView btnP1Minus, btnP1Plus, btnP2Minus, btnP2Plus, btnP3Minus, btnP3Plus, btnP4Minus, btnP4Plus;
    /**
     * The four quantity fields are EditText rather than TextView, so a quantity can be typed in
     * directly; the catalog search box shares this declaration only because it has the same type.
     */
    private EditText tvP1Qty, tvP2Qty, tvP3Qty, tvP4Qty, etSearchSalesCatalog;
    private TextView tvP1Name, tvP2Name, tvP3Name, tvP4Name, tvP1Price, tvP2Price, tvP3Price, tvP4Price;
    private TextView tvP1TierBadge, tvP2TierBadge, tvP3TierBadge, tvP4TierBadge;
    private View btnOpenStrataApproval;

    // RecyclerView + Adapter pencatatan master Katalog
    private RecyclerView rvSalesCatalog;
    /**
     * Created only inside the rvSalesCatalog null check, so it stays null when the layout has no
     * catalog list.
     */
    private SalesCatalogAdapter salesCatalogAdapter;
    private TextView tvSalesCatalogEmpty;

    // Category Filter Pills
    private TextView chipCategoryAll, chipCategorySaos, chipCategoryKecap, chipCategoryJerigen, chipCategoryLainnya;

    // Savings, order total & checkout bar widgets
    private TextView tvSalesSavings, tvSalesOrderTotalAmount;
    private View katalogCheckoutBar;

    // TOP term rows and their labels
    private View rowTop7Hari, rowTop14Hari, rowTop30Hari, rowTop45Hari, rowTop60Hari;
    private TextView tvLabelTop7Hari, tvLabelTop14Hari, tvLabelTop30Hari, tvLabelTop45Hari, tvLabelTop60Hari;

    // Payment Method Cards & Badges views
    private View cardPaymentCod, cardPaymentCbd, cardPaymentTop;
    private TextView tvBadgeCodSelected, tvBadgeCbdSelected, tvBadgeTopSelected;
    private TextView tvCicilan1, tvCicilan2, tvCicilan3, tvCicilan4, tvCicilan5;
    // Card QR Toko di Katalog
    private TextView tvKatalogStoreName, tvKatalogStoreCode;
    /**
     * Read and written only on the UI thread; the worker thread in initSalesViews builds the
     * bitmap but touches this field only inside the runOnUiThread task.
     */
    private ImageView ivKatalogStoreQr;
    private TextView btnCopyBca, btnCopyBri;
    private View btnScanUlang;

    /**
     * Must run after the activity's content view is set, because findViewById searches that
     * hierarchy and returns null for every id before then. Bindings run in a fixed order, and the
     * calls that act on views come only after the views they need are bound: the catalog list is
     * configured right after its lookup, product names are set after the name views, and the
     * default payment is chosen after the payment cards and badges.
     */
    private void initSalesViews() {
        viewSalesHome = findViewById(R.id.viewSalesHome);
        viewSalesKatalog = findViewById(R.id.viewSalesKatalog);
        viewSalesOrder = findViewById(R.id.viewSalesOrder);
        viewSalesAkun = findViewById(R.id.viewSalesAkun);
        btnSalesAkunLogout = findViewById(R.id.btnSalesAkunLogout);
        rowSalesLiveGps = findViewById(R.id.rowSalesLiveGps);
        btnSalesBukaDelivery = findViewById(R.id.btnSalesBukaDelivery);
        btnSalesSwitchModeHome = findViewById(R.id.btnSalesSwitchModeHome);
        tvSalesActiveModeTitle = findViewById(R.id.tvSalesActiveModeTitle);
        tvSalesActiveModeSubtitle = findViewById(R.id.tvSalesActiveModeSubtitle);
        tvSalesSwitchModeAkunLabel = findViewById(R.id.tvSalesSwitchModeAkunLabel);
        tvSalesOrderHeaderTitle = findViewById(R.id.tvSalesOrderHeaderTitle);
        tvPaymentCodTitle = findViewById(R.id.tvPaymentCodTitle);
        tvPaymentCodDesc = findViewById(R.id.tvPaymentCodDesc);
        tvPaymentCbdTitle = findViewById(R.id.tvPaymentCbdTitle);
        tvPaymentCbdDesc = findViewById(R.id.tvPaymentCbdDesc);
        tvPaymentTopTitle = findViewById(R.id.tvPaymentTopTitle);
        tvPaymentTopDesc = findViewById(R.id.tvPaymentTopDesc);
        btnSalesScanBarcode = findViewById(R.id.btnSalesScanBarcode);
        btnSalesRegisterOutlet = findViewById(R.id.btnSalesRegisterOutlet);
        cardCanvasingHistoryHome = findViewById(R.id.cardCanvasingHistoryHome);
        tvCanvasingHistoryHomeSubtitle = findViewById(R.id.tvCanvasingHistoryHomeSubtitle);
        tvBadgeCanvasingHistoryHomeCount = findViewById(R.id.tvBadgeCanvasingHistoryHomeCount);
        tvKpiTargetKunjungan = findViewById(R.id.tvKpiTargetKunjungan);
        tvKpiTotalOrder = findViewById(R.id.tvKpiTotalOrder);
        btnSalesCanvasingHistory = findViewById(R.id.btnSalesCanvasingHistory);
        ivSalesAvatar = findViewById(R.id.ivSalesAvatar);
        ivSalesAvatarImg = findViewById(R.id.ivSalesAvatarImg);
        ivSalesProfilePhoto = findViewById(R.id.ivSalesProfilePhoto);
        btnChangeSalesProfilePhoto = findViewById(R.id.btnChangeSalesProfilePhoto);
        btnSalesAvatarModeSwitch = findViewById(R.id.btnSalesAvatarModeSwitch);
        layoutSalesAvatarModeBadge = findViewById(R.id.layoutSalesAvatarModeBadge);
        tvSalesAvatarModeBadge = findViewById(R.id.tvSalesAvatarModeBadge);
        pillLiveGps = findViewById(R.id.pillLiveGps);
        tvSalesGreeting = findViewById(R.id.tvSalesGreeting);
        tvSalesArea = findViewById(R.id.tvSalesArea);
        tvSalesProfileName = findViewById(R.id.tvSalesProfileName);
        tvSalesProfileIdRole = findViewById(R.id.tvSalesProfileIdRole);
        tvSalesProfileStatus = findViewById(R.id.tvSalesProfileStatus);
        containerSalesStoreVisits = findViewById(R.id.containerSalesStoreVisits);
        pbSalesStoreLoading        = findViewById(R.id.pbSalesStoreLoading);
        layoutSalesStoreEmpty      = findViewById(R.id.layoutSalesStoreEmpty);
        tvSalesStoreVisitSectionTitle = findViewById(R.id.tvSalesStoreVisitSectionTitle);
        btnTabStoreHariIni         = findViewById(R.id.btnTabStoreHariIni);
        btnTabStoreKemarin         = findViewById(R.id.btnTabStoreKemarin);
        btnTabStoreSemua           = findViewById(R.id.btnTabStoreSemua);
        tvSalesStoreEmptyTitle     = findViewById(R.id.tvSalesStoreEmptyTitle);
        tvSalesStoreEmptyDesc      = findViewById(R.id.tvSalesStoreEmptyDesc);

        // Kartu KPI dengan badge tanggal
        cardKpiTargetKunjungan = findViewById(R.id.cardKpiTargetKunjungan);
        tvKpiTargetKunjunganLabel = findViewById(R.id.tvKpiTargetKunjunganLabel);
        tvKpiTargetKunjunganDateBadge = findViewById(R.id.tvKpiTargetKunjunganDateBadge);

        cardKpiTotalOrder = findViewById(R.id.cardKpiTotalOrder);
        tvKpiTotalOrderLabel = findViewById(R.id.tvKpiTotalOrderLabel);
        tvKpiTotalOrderDateBadge = findViewById(R.id.tvKpiTotalOrderDateBadge);

        // Four fixed product rows P1 to P4, each with a minus control, an editable quantity and a
        // plus control; they are separate from the RecyclerView catalog.
        btnP1Minus = findViewById(R.id.btnP1Minus);
        tvP1Qty = findViewById(R.id.tvP1Qty);
        btnP1Plus = findViewById(R.id.btnP1Plus);

        btnP2Minus = findViewById(R.id.btnP2Minus);
        tvP2Qty = findViewById(R.id.tvP2Qty);
        btnP2Plus = findViewById(R.id.btnP2Plus);

        btnP3Minus = findViewById(R.id.btnP3Minus);
        tvP3Qty = findViewById(R.id.tvP3Qty);
        btnP3Plus = findViewById(R.id.btnP3Plus);

        btnP4Minus = findViewById(R.id.btnP4Minus);
        tvP4Qty = findViewById(R.id.tvP4Qty);
        btnP4Plus = findViewById(R.id.btnP4Plus);

        btnOpenStrataApproval = findViewById(R.id.btnOpenStrataApproval);

        // View bindings for Katalog Search, Category Pills and RecyclerView master
        chipCategoryAll = findViewById(R.id.chipCategoryAll);
        chipCategorySaos = findViewById(R.id.chipCategorySaos);
        chipCategoryKecap = findViewById(R.id.chipCategoryKecap);
        chipCategoryJerigen = findViewById(R.id.chipCategoryJerigen);
        chipCategoryLainnya = findViewById(R.id.chipCategoryLainnya);
        etSearchSalesCatalog = findViewById(R.id.etSearchSalesCatalog);
        rvSalesCatalog = findViewById(R.id.rvSalesCatalog);
        tvSalesCatalogEmpty = findViewById(R.id.tvSalesCatalogEmpty);

        // Inisialisasi RecyclerView Katalog Sales (fixed size, cache 10 item)
        if (rvSalesCatalog != null) {
            rvSalesCatalog.setLayoutManager(new LinearLayoutManager(this));
            // Promises the list that adapter content changes will not resize the RecyclerView
            // itself, so item updates skip a full layout request.
            rvSalesCatalog.setHasFixedSize(true);
            rvSalesCatalog.setNestedScrollingEnabled(true);
            // Keeps up to 10 off-screen rows ready for reuse without rebinding, which helps when
            // the user scrolls back and forth through the catalog.
            rvSalesCatalog.setItemViewCacheSize(10);
            // The lambda ignores the product and newQty arguments and always recomputes the whole
            // catalog total. Because the adapter receives the activity's own quantity and price
            // collections, that recalculation sees the value just changed.
            salesCatalogAdapter = new SalesCatalogAdapter(this, productQuantities, productActivePrices,
                    (product, newQty) -> recalculateCatalogTotal());
            // Attached before the initial product load that follows, so the adapter already exists
            // when that load runs.
            rvSalesCatalog.setAdapter(salesCatalogAdapter);

            // Muat produk master
            loadInitialMasterProducts();
        }

        tvSalesTotalQty = findViewById(R.id.tvSalesTotalQty);
        katalogCheckoutBar = findViewById(R.id.katalogCheckoutBar);

        // TARGET TAGIHAN QR CODE setup dynamic bindings
        tvKatalogStoreName = findViewById(R.id.tvKatalogStoreName);
        tvKatalogStoreCode = findViewById(R.id.tvKatalogStoreCode);

        ivKatalogStoreQr = findViewById(R.id.ivKatalogStoreQr);
        // The QR is only generated when its ImageView exists, so a layout without it starts no
        // thread.
        if (ivKatalogStoreQr != null) {
            // Muat QR code di background thread, tampilkan di UI thread
            new Thread(() -> {
                // Any exception from generation or posting is caught here, and the ImageView then
                // keeps whatever the layout shows.
                try {
                    // A fixed code string is encoded into a 120 by 120 bitmap, the same size
                    // passed as width and height.
                    String demoStoreCode = "SBP-TNN-089";
                    android.graphics.Bitmap qrBitmap = QrCodeGenerator.generateQRCode(demoStoreCode, 120, 120);
                    // View changes must happen on the main thread, so the bitmap built on the
                    // worker thread is handed over with runOnUiThread.
                    runOnUiThread(() -> {
                        // The field is read again when the posted task runs, rather than captured
                        // when the thread starts.
                        if (ivKatalogStoreQr != null) {
                            ivKatalogStoreQr.setImageBitmap(qrBitmap);
                        }
                    });
                } catch (Exception ignored) {
                }
            }).start();
        }

        btnScanUlang = findViewById(R.id.btnScanUlang);

        pillPromoAktif = findViewById(R.id.pillPromoAktif);
        tvP1Name = findViewById(R.id.tvP1Name);
        tvP2Name = findViewById(R.id.tvP2Name);
        tvP3Name = findViewById(R.id.tvP3Name);
        tvP4Name = findViewById(R.id.tvP4Name);

        tvP1Price = findViewById(R.id.tvP1Price);
        tvP2Price = findViewById(R.id.tvP2Price);
        tvP3Price = findViewById(R.id.tvP3Price);
        tvP4Price = findViewById(R.id.tvP4Price);

        tvP1TierBadge = findViewById(R.id.tvP1TierBadge);
        tvP2TierBadge = findViewById(R.id.tvP2TierBadge);
        tvP3TierBadge = findViewById(R.id.tvP3TierBadge);
        tvP4TierBadge = findViewById(R.id.tvP4TierBadge);
        tvSalesSavings = findViewById(R.id.tvSalesSavings);

        // Runs only after tvP1Name through tvP4Name are bound just above; each call passes a row's
        // name view, its display text and the same unit string "Dus".
        setProductName(tvP1Name, "[SPMD] Sambal Pedas Mapan Sachet", "Dus");
        setProductName(tvP2Name, "[SPMK] Sambel Pedas Mapan Botol", "Dus");
        setProductName(tvP3Name, "[SPH] Sambal Pedas Harum", "Dus");
        setProductName(tvP4Name, "[S58D] Sambal 58 Sachet", "Dus");

        tvSalesTotalPrice = findViewById(R.id.tvSalesTotalPrice);
        btnGoToOrderFromKatalog = findViewById(R.id.btnGoToOrderFromKatalog);
        tvSalesOrderTotalAmount = findViewById(R.id.tvSalesOrderTotalAmount);
        btnCopyBca = findViewById(R.id.btnCopyBca);
        btnCopyBri = findViewById(R.id.btnCopyBri);
        btnSubmitSalesOrder = findViewById(R.id.btnSubmitSalesOrder);
        cardPaymentCod = findViewById(R.id.cardPaymentCod);
        cardPaymentCbd = findViewById(R.id.cardPaymentCbd);
        cardPaymentTop = findViewById(R.id.cardPaymentTop);
        tvBadgeCodSelected = findViewById(R.id.tvBadgeCodSelected);
        tvBadgeCbdSelected = findViewById(R.id.tvBadgeCbdSelected);
        tvBadgeTopSelected = findViewById(R.id.tvBadgeTopSelected);
        // Called after the three payment cards and their selected badges are bound, so those
        // fields are assigned when it runs. The instalment labels and TOP term rows bound below
        // are not yet assigned by this method at that point.
        selectPaymentMethod("COD");

        tvCicilan1 = findViewById(R.id.tvCicilan1);
        tvCicilan2 = findViewById(R.id.tvCicilan2);
        tvCicilan3 = findViewById(R.id.tvCicilan3);
        tvCicilan4 = findViewById(R.id.tvCicilan4);
        tvCicilan5 = findViewById(R.id.tvCicilan5);

        // Five TOP term rows, each paired with a label bound just after them; the row and label
        // names carry the same term value.
        rowTop7Hari = findViewById(R.id.rowTop7Hari);
        rowTop14Hari = findViewById(R.id.rowTop14Hari);
        rowTop30Hari = findViewById(R.id.rowTop30Hari);
        rowTop45Hari = findViewById(R.id.rowTop45Hari);
        rowTop60Hari = findViewById(R.id.rowTop60Hari);
        tvLabelTop7Hari = findViewById(R.id.tvLabelTop7Hari);
        tvLabelTop14Hari = findViewById(R.id.tvLabelTop14Hari);
        tvLabelTop30Hari = findViewById(R.id.tvLabelTop30Hari);
        tvLabelTop45Hari = findViewById(R.id.tvLabelTop45Hari);
        tvLabelTop60Hari = findViewById(R.id.tvLabelTop60Hari);
    }
}
