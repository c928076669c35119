/*
 * Drives the main screen for the delivery, sales and canvasing roles. onCreate checks the session,
 * rejects invalid, inactive or admin users, and resolves one authorized role from the intent
 * extra, the saved sales mode or a default. It then binds the shared views, shows only the
 * container for that role, and binds that role's views once through the ensure*Initialized guards.
 * switchRole and, for sales roles, product loading run in a posted task after onCreate returns.
 * The many fields hold state shared by later handlers: delivery paging and filters, POS amounts,
 * catalog quantities and prices, tier lists, and the session-timeout runnable.
 */
package com.garvovel.hub;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.garvovel.hub.gps.GpsTrackerManager;
import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.model.PriceStrataDto;
import com.garvovel.hub.model.ProductDto;
import com.garvovel.hub.model.TenantDto;
import com.garvovel.hub.model.TenantPoDto;
import com.garvovel.hub.model.User;
import com.garvovel.hub.navigation.RoleNavigator;
import com.garvovel.hub.session.SessionListener;
import com.garvovel.hub.session.SessionManager;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Main Dashboard for SBP HUB Delivery
 * Combines Delivery (SPJ/POD/POS) and Sales (Order/Katalog) workflows.
 */
public class MainActivity extends AppCompatActivity implements SessionListener {

    // ----------------------------------------------------------------------------------------------------------------
    // 1. CORE NAVIGATION & LIFECYCLE STATE
    // ----------------------------------------------------------------------------------------------------------------
    private static final List<DeliveryDto> localSalesDeliveries = new ArrayList<>();
    /**
     * Starts as "delivery" but onCreate always overwrites it with
     * RoleNavigator.resolveAuthorizedRole's result before any view is shown, or leaves the screen
     * if that result is null.
     */
    private String currentRole = "delivery";
    private int currentTab = 0;
    private boolean doubleBackToExitPressedOnce = false;

    // Core views
    private LinearLayout topBar, flowGuideBanner, containerDelivery, containerSales;
    private TextView tvActiveRoleBadge, tvFlowGuide;
    private ImageView ivLogout;
    private NestedScrollView mainScrollView;

    // Bottom navigation elements
    private LinearLayout navTab1, navTab2, navTab3, navTab4;
    private LinearLayout navTabItem1, navTabItem2, navTabItem3, navTabItem4;
    private ImageView ivNav1, ivNav2, ivNav3, ivNav4;
    private TextView tvNav1, tvNav2, tvNav3, tvNav4;

    // Delivery views
    private LinearLayout viewDelivList, viewDelivPos, viewDelivPod, viewDelivAkun;
    private LinearLayout containerDelivItems;
    private ProgressBar pbDelivListLoading;
    private View layoutDelivListError, layoutDelivListEmpty;
    private TextView tvDelivListErrorMessage, tvDelivEmptyMessage;
    private Button btnDelivListRetry;

    // Listing Header pills & filters
    private View btnDelivLogoutPill, btnDelivEdcOnlinePill;
    private TextView btnDelivNextPage, btnDelivPrevPage;
    private View layoutDelivPagination;
    private TextView tvDelivPageIndicator;
    private TextView btnDelivFilterAll, btnDelivFilterMonth, btnDelivFilterCalendar;
    private TextView tvDelivFilterStatus, tvDelivGpsStatusPill;
    private View layoutDelivHistoryFilter;
    private TextView tabDelivOnGoing, tabDelivHistory;

    // POS Inputs & UI
    private View headerDelivPos, headerDelivPod;
    private View layoutPosActive, layoutPosEmpty, layoutPodActive, layoutPodEmpty;
    private TextView tvPosTenantName, tvPosSuratJalanNumber, tvPosPaymentBadge;
    private TextView tvPosBillAmount, tvPosCashSummary, tvPosChangeAmount;
    private TextView tvPodEmptyTitle, tvPodEmptySubtitle, btnPodEmptyActionText;
    private View btnPodEmptyAction;
    private View boxPhotoProof, containerPhotoPlaceholder, containerPhotoWatermark, btnFinishDelivery;
    private View pillPromoAktif, rowTop7Hari, rowTop14Hari, rowTop30Hari, rowTop45Hari, rowTop60Hari;
    private TextView tvLabelTop7Hari, tvLabelTop14Hari, tvLabelTop30Hari, tvLabelTop45Hari, tvLabelTop60Hari;
    private View cardPaymentCod, cardPaymentCbd, cardPaymentTop, btnCheckPaymentHistory;
    private TextView tvPaymentCodTitle, tvPaymentCodDesc, tvPaymentCbdTitle, tvPaymentCbdDesc, tvPaymentTopTitle, tvPaymentTopDesc, tvCheckPaymentHistoryLabel;
    private TextView tvBadgeCodSelected, tvBadgeCbdSelected, tvBadgeTopSelected;
    private TextView tvCicilan1, tvCicilan2, tvCicilan3, tvCicilan4, tvCicilan5;
    private TextView chipAmountPas, chipAmount450, chipAmount500;
    private View pillLiveGps;
    private ImageView ivPhotoIconPod;
    private TextView tvPhotoLabelPod, tvPhotoGpsCoords, tvPhotoTimestamp, tvSigPlaceholder, tvBadgePhotoTaken;
    private ImageView ivRealPhotoPreview;
    private View btnScanUlang, btnChangeDriverProfilePhoto;
    private SignaturePadView signaturePad;
    private View btnClearSignature;
    private EditText etPodRecipientName;

    private View btnGoToPod;

    private View btnReceiptModal;

    // Driver Main Hub Flow UI fields
    private View btnDelivSuratJalanPill, btnDelivVerifikasiPill;

    // Driver cash summary fields
    private TextView tvDriverKasTunai, tvDriverKasTransfer, tvDriverKasTotal, tvDriverKasCount;

    private View cardCanvasingHistoryHome;
    private TextView tvCanvasingHistoryHomeSubtitle, tvBadgeCanvasingHistoryHomeCount;

    // Payment method selection fields
    private View btnPosMethodCash, btnPosMethodTransfer;

    // Driver Logistics Profile & Photo fields
    private ImageView ivDriverProfilePhoto;
    private TextView tvDriverProfileName, tvDriverProfileVehicle;
    private View headerDelivManagement;
    private View btnOpenStrataApproval;

    private GpsTrackerManager gpsTrackerManager;

    /**
     * The scan and photo request codes and the four permission request codes all differ, so one
     * result callback can tell apart which request answered.
     */
    private static final int REQUEST_CODE_SCAN = 1001;
    private static final int REQUEST_CODE_CAPTURE_PHOTO = 1002;
    private static final int REQUEST_CAMERA_PERMISSION = 2001;
    private static final int REQUEST_CAMERA_POD_PERMISSION = 2002;
    private static final int REQUEST_LOCATION_PERMISSION = 2003;
    private static final int REQUEST_BLUETOOTH_PERMISSION = 2004;
    /**
     * Holds the last captured bitmap; it starts null, so a screen that reads it must handle the
     * case where no photo has been taken yet.
     */
    private Bitmap lastCapturedPhotoBitmap = null;

    // Sales Disciplined Tracking Views
    private View ivSalesAvatar, btnSalesAvatarModeSwitch, layoutSalesAvatarModeBadge;
    private ImageView ivSalesAvatarImg;
    private TextView tvSalesAvatarModeBadge;
    private TextView tvSalesGreeting, tvSalesArea;
    private LinearLayout containerSalesStoreVisits, layoutSalesStoreEmpty;
    private View btnSalesCanvasingHistory;
    private ProgressBar pbSalesStoreLoading;
    private TextView tvSalesStoreVisitSectionTitle;
    private TextView tvSalesStoreEmptyTitle, tvSalesStoreEmptyDesc;

    private View btnSalesScanBarcode, btnSalesRegisterOutlet, btnSalesBukaDelivery;

    private TextView tvKpiTotalOrder, tvKpiTotalOrderLabel, tvKpiTargetKunjungan, tvKpiTargetKunjunganLabel;
    private TextView tvKpiTotalOrderDateBadge, tvKpiTargetKunjunganDateBadge;
    private View cardKpiTotalOrder, cardKpiTargetKunjungan;
    private View btnSalesSwitchModeHome;
    private TextView tvSalesActiveModeTitle;
    private TextView tvSalesActiveModeSubtitle;
    private TextView tvSalesSwitchModeAkunLabel;
    private View rowSalesLiveGps;

    private TextView tvSalesOrderHeaderTitle;

    // ----------------------------------------------------------------------------------------------------------------
    // 2. DRIVER WORKFLOW STATE
    // ----------------------------------------------------------------------------------------------------------------
    private static final String PREF_LOCAL_DELIVERIES = "pref_local_sales_deliveries";
    private static final String PREF_TENANT_PO_LIST = "pref_tenant_po_list";
    /**
     * Built in onCreate before any role UI is set up, so handlers that run later can use it; with
     * pattern "#,###" and '.' grouping, 402000 formats as "402.000".
     */
    private DecimalFormat currencyFormatter;
    private DeliveryDto currentSelectedDelivery;

    // Filtering & Pagination
    private int delivFilterType = 1;
    /**
     * Holds its own Calendar, set to the moment the activity was created, separate from
     * selectedVisitCalendar, so the delivery date filter and the sales visit date can change
     * apart.
     */
    private Calendar delivFilterCalendar = Calendar.getInstance();
    /**
     * Paging starts at page 1, not 0; code that moves the page and uses DELIV_PAGE_SIZE must keep
     * that 1-based rule.
     */
    private int delivCurrentPage = 1;
    private static final int DELIV_PAGE_SIZE = 5;
    /**
     * Final and created once, so code that refreshes it must clear and refill this same list
     * rather than assign a new one.
     */
    private final List<DeliveryDto> allDeliveriesCache = new ArrayList<>();
    private boolean isDelivHistorySelected = false;
    /**
     * These two flags are separate, so a status update and a list load each track their own
     * in-flight state.
     */
    private boolean isLoadingDeliveries = false;
    private boolean isUpdatingDeliveryStatus = false;

    // Store tabs
    private TextView btnTabStoreSemua, btnTabStoreHariIni, btnTabStoreKemarin;
    private boolean hasCapturedPhoto = false;

    private Calendar selectedVisitCalendar = Calendar.getInstance();
    private static final String PREF_SELECTED_SALES_MODE = "selected_sales_mode";
    private int selectedSalesStoreFilter = 0;
    private final List<TenantDto> allSalesMyTenants = new ArrayList<>();
    /**
     * Sets are used so a visited code seen twice is stored only once; the yesterday set and the
     * custom-date set are kept apart.
     */
    private final Set<String> yesterdayBackendVisitedCodes = new HashSet<>();
    private final Set<String> customDateBackendVisitedCodes = new HashSet<>();
    private TextView tvSalesTotalQty, tvSalesTotalPrice, tvSalesOrderTotalAmount, tvSalesSavings;
    private View katalogCheckoutBar;
    private MaterialButton btnSubmitSalesOrder, btnGoToOrderFromKatalog;

    // Sales profile state
    private TextView tvSalesProfileName, tvSalesProfileIdRole, tvSalesProfileStatus;
    private ImageView ivSalesProfilePhoto;
    private View btnChangeSalesProfilePhoto;

    // Fixed product rows
    private TextView tvP1Name, tvP2Name, tvP3Name, tvP4Name;
    private TextView tvP1Price, tvP2Price, tvP3Price, tvP4Price;
    private EditText tvP1Qty, tvP2Qty, tvP3Qty, tvP4Qty;
    private TextView tvP1TierBadge, tvP2TierBadge, tvP3TierBadge, tvP4TierBadge;
    private TextView btnP1Minus, btnP1Plus, btnP2Minus, btnP2Plus, btnP3Minus, btnP3Plus, btnP4Minus, btnP4Plus;

    // Special prices (strata tiers)
    private long p1BasePrice = 96000, p2BasePrice = 96000, p3BasePrice = 110000, p4BasePrice = 96000;
    /**
     * One tier list per fixed product row, each starting empty, next to the base prices declared
     * above.
     */
    private List<PriceStrataDto> p1Tiers = new ArrayList<>(), p2Tiers = new ArrayList<>(), p3Tiers = new ArrayList<>(), p4Tiers = new ArrayList<>();

    // ======================================================
    // --- VIEW REFERENCES: SALES ---
    // ======================================================
    private LinearLayout viewSalesHome, viewSalesKatalog, viewSalesOrder, viewSalesAkun;
    private RecyclerView rvSalesCatalog;
    private TextView tvSalesCatalogEmpty;
    private TextView btnCopyBri, btnCopyBca;
    private View btnSalesAkunLogout;
    private EditText etSearchSalesCatalog;
    private TextView chipCategoryAll, chipCategoryJerigen, chipCategorySaos, chipCategoryKecap, chipCategoryLainnya;
    private ImageView ivKatalogStoreQr;
    private TextView tvKatalogStoreName, tvKatalogStoreCode;

    private final List<ProductDto> allCatalogProducts = new ArrayList<>();
    private SalesCatalogAdapter salesCatalogAdapter;
    /**
     * Both maps use the same Long keys, so a product's quantity and its active unit price are
     * looked up by the same key.
     */
    private final Map<Long, Integer> productQuantities = new HashMap<>();
    private final Map<Long, Long> productActivePrices = new HashMap<>();
    /**
     * The category filter starts at "ALL" and the search keyword starts empty.
     */
    private String currentCategoryFilter = "ALL";
    private String currentCatalogSearchKeyword = "";

    // Payment & Tenant
    private String selectedPaymentMethod = "COD";
    private final List<TenantDto> cachedTenants = new ArrayList<>();
    /**
     * TOP term in days, 30 by default; the TOP labels above show 7, 14, 30, 45 and 60 days as
     * choices.
     */
    private int selectedTopDays = 30;
    private final List<PriceStrataDto> cachedPriceStratas = new ArrayList<>();
    private final List<TenantPoDto> localTenantPos = new ArrayList<>();

    // Active unit prices & quantities
    private long p1Price = 96000, p2Price = 96000, p3Price = 110000, p4Price = 96000;
    /**
     * Quantities start at zero, and unit prices start equal to the matching base prices, 96000 for
     * rows 1, 2 and 4 and 110000 for row 3.
     */
    private int p1Qty = 0, p2Qty = 0, p3Qty = 0, p4Qty = 0;

    // POS input
    private EditText etPosTenderAmount;

    /**
     * Initial POS values, kept until something overwrites them.
     */
    private long posBillAmount = 402000, posTenderAmount = 500000;
    private String posPaymentMethod = "tunai";
    /**
     * Guard flags read by ensureDeliveryInitialized and ensureSalesInitialized, so each role's
     * views are bound and its listeners attached at most once per activity instance.
     */
    private boolean isDeliveryInitialized = false;
    private boolean isSalesInitialized = false;

    // ======================================================
    // 4. AUTO-LOGOUT SESSION TIMEOUT TIMER
    // ======================================================
    private final android.os.Handler sessionTimeoutHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final Runnable sessionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the check once the activity is finishing or destroyed, so a late callback
            // cannot start a second redirect from a dead screen.
            if (!isFinishing() && !isDestroyed()) {
                SessionManager sm = SessionManager.getInstance(MainActivity.this);
                // Needs both checks: a user who already logged out is not redirected again, and a
                // live session is cleared only after SessionManager reports it timed out.
                if (sm.isLoggedIn() && sm.isSessionTimedOut()) {
                    // The session is cleared before the redirect, so the login screen never sees a
                    // stale logged-in state.
                    sm.clearSession();
                    redirectToLogin("Sesi Anda telah berakhir karena tidak ada aktivitas selama 5 menit. Silakan login kembali.");
                }
            }
        }
    };

    // ======================================================
    // LIFECYCLE OVERRIDES
    // ======================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call in the init methods below, or
        // those calls would find nothing.
        setContentView(R.layout.activity_main);

        // System bar colors
        Window window = getWindow();
        // This flag must be set for the status and navigation bar colors below to be drawn by the
        // window.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_dark));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.white));

        // The light navigation bar flag exists only from API 26, so older devices keep their
        // default icon colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // OR-ing keeps the system UI flags already set while adding dark navigation icons,
            // which stay visible on the white bar.
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        // Initialize currency formatter
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("id", "ID"));
        // The '.' grouping separator is set explicitly so the pattern's ',' always prints as '.',
        // whatever the symbols for this locale say.
        symbols.setGroupingSeparator('.');
        currencyFormatter = new DecimalFormat("#,###", symbols);

        // 1. Enforce session authentication
        SessionManager sessionManager = SessionManager.getInstance(this);
        // With no session, the method returns at once, so no view or role state is ever built for
        // an anonymous user.
        if (!sessionManager.isLoggedIn()) {
            redirectToLogin("Sesi login tidak ditemukan. Silakan login terlebih dahulu.");
            return;
        }

        // 2. Retrieve and check user active role
        User user = sessionManager.getCurrentUser();
        // A missing user, an invalid role or an inactive account all clear the session first, so
        // the next launch also starts from login.
        if (user == null || !user.hasValidRole() || !user.isActive()) {
            sessionManager.clearSession();
            redirectToLogin("Otorisasi peran tidak valid atau akun tidak aktif.");
            return;
        }

        // 3. Administrators are logged out and pointed to the web portal
        if (user != null && (user.isAdmin() || "admin".equalsIgnoreCase(user.getRole()) || "administrator".equalsIgnoreCase(user.getRole()))) {
            sessionManager.clearSession();
            redirectToLogin("Menu Administrator & Admin telah dipindahkan ke Web Portal Resmi SBP HUB (https://hub-portal.example/admin). Silakan akses melalui browser.");
            return;
        }

        // 4. Prioritize active mode selected on the unified login screen
        String intentRoleExtra = null;
        // getIntent is null-checked before reading extras, so a missing intent just leaves the
        // extra null.
        if (getIntent() != null) {
            intentRoleExtra = getIntent().getStringExtra("extra_role");
        }

        // Sales and canvasing users are handled together because they share one saved mode and the
        // same prompt logic.
        boolean isUnifiedSalesCanvasing = user.isSales() || user.isCanvasing();
        // The saved sales mode lives in the private "sbp_hub_prefs" file.
        android.content.SharedPreferences prefs = getSharedPreferences("sbp_hub_prefs", MODE_PRIVATE);
        String savedSalesMode = prefs.getString(PREF_SELECTED_SALES_MODE, null);
        // The mode dialog is shown for a sales or canvasing user when the intent asks for it or
        // when no mode was ever saved; for example, a first launch with no saved mode always
        // prompts.
        boolean shouldPromptSalesMode = isUnifiedSalesCanvasing &&
                ((getIntent() != null && getIntent().getBooleanExtra("prompt_sales_mode", false)) || savedSalesMode == null);

        // Precedence for sales and canvasing users is: intent extra first, then saved mode, then
        // "sales"; for other users the extra stays as the intent gave it, possibly null.
        if (isUnifiedSalesCanvasing && intentRoleExtra == null && savedSalesMode != null) {
            intentRoleExtra = savedSalesMode;
        } else if (isUnifiedSalesCanvasing && intentRoleExtra == null) {
            intentRoleExtra = "sales";
        }

        // 5. Resolve authorized role based on user records and intent extras
        currentRole = RoleNavigator.resolveAuthorizedRole(user, intentRoleExtra);
        // A null result means the user may not use the requested role, so the session is cleared
        // and the screen is left before any view is bound.
        if (currentRole == null) {
            sessionManager.clearSession();
            redirectToLogin("Otorisasi peran tidak valid atau akun tidak aktif.");
            return;
        }

        // 6. Initialize UI & Listeners
        initCoreViews();
        setupCoreListeners();
        updateUserProfileUI(user);
        // findViewById returns null when the layout has no such id, so each container is
        // null-checked before its visibility is set.
        if (containerDelivery != null) {
            containerDelivery.setVisibility("delivery".equals(currentRole) ? View.VISIBLE : View.GONE);
        }
        if (containerSales != null) {
            containerSales.setVisibility(("sales".equals(currentRole) || "canvasing".equals(currentRole)) ? View.VISIBLE : View.GONE);
        }
        // Only the active role's views are bound here; the other role stays unbound until its
        // ensure method is called.
        if ("delivery".equals(currentRole)) {
            ensureDeliveryInitialized();
        } else if ("sales".equals(currentRole) || "canvasing".equals(currentRole)) {
            ensureSalesInitialized();
        }

        // Switch role UI on the next pass of the main looper
        final boolean promptSalesModeDialog = shouldPromptSalesMode;
        // Posted to the main looper so switchRole and product loading run after onCreate has
        // returned and all the fields above are set.
        new Handler(Looper.getMainLooper()).post(() -> {
            // The activity may have finished between posting and running, such as after a fast
            // redirect, so the task does nothing in that case.
            if (!isFinishing() && !isDestroyed()) {
                switchRole(currentRole);
                if ("sales".equals(currentRole) || "canvasing".equals(currentRole)) {
                    // Products load only for sales and canvasing roles; the mode dialog opens
                    // afterwards, and only when the flag captured in onCreate asked for it.
                    loadBackendProducts();
                    if (promptSalesModeDialog) {
                        showSalesModeSelectionDialog(true);
                    }
                }
            }
        });
    }

    /**
     * Idempotent: the first call binds delivery views and then listeners in that order, and later
     * calls return at once, so it can be called from any place that shows delivery content.
     */
    private void ensureDeliveryInitialized() {
        if (!isDeliveryInitialized) {
            initDeliveryViews();
            setupDeliveryListeners();
            isDeliveryInitialized = true;
        }
    }

    /**
     * Same once-only rule as the delivery version: sales views are bound before sales listeners
     * are attached, and the flag is set only after both finish.
     */
    private void ensureSalesInitialized() {
        if (!isSalesInitialized) {
            initSalesViews();
            setupSalesListeners();
            isSalesInitialized = true;
        }
    }

    /**
     * Binds only the views shared by all roles: top bar, scroll view, both role containers and the
     * four-tab bottom navigation; any id missing from the layout leaves its field null.
     */
    private void initCoreViews() {
        topBar = findViewById(R.id.topBar);
        flowGuideBanner = findViewById(R.id.flowGuideBanner);
        tvActiveRoleBadge = findViewById(R.id.tvActiveRoleBadge);
        ivLogout = findViewById(R.id.ivLogout);
        tvFlowGuide = findViewById(R.id.tvFlowGuide);
        mainScrollView = findViewById(R.id.mainScrollView);

        // Both containers are always bound here, whatever the role, because onCreate sets the
        // visibility of each.
        containerDelivery = findViewById(R.id.containerDelivery);
        containerSales = findViewById(R.id.containerSales);

        // Navbar components
        navTab1 = findViewById(R.id.navTab1);
        // Each of the four tabs has a matching outer layout, inner item, icon and label, bound in
        // the same 1 to 4 order so code that styles tab n can use the fields with the same number.
        navTab2 = findViewById(R.id.navTab2);
        navTab3 = findViewById(R.id.navTab3);
        navTab4 = findViewById(R.id.navTab4);
        navTabItem1 = findViewById(R.id.navTabItem1);
        navTabItem2 = findViewById(R.id.navTabItem2);
        navTabItem3 = findViewById(R.id.navTabItem3);
        navTabItem4 = findViewById(R.id.navTabItem4);
        ivNav1 = findViewById(R.id.ivNav1);
        ivNav2 = findViewById(R.id.ivNav2);
        ivNav3 = findViewById(R.id.ivNav3);
        ivNav4 = findViewById(R.id.ivNav4);
        tvNav1 = findViewById(R.id.tvNav1);
        tvNav2 = findViewById(R.id.tvNav2);
        tvNav3 = findViewById(R.id.tvNav3);
        tvNav4 = findViewById(R.id.tvNav4);
    }

}
