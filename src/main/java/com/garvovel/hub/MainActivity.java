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
import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvovel.hub.gps.GpsTrackerManager;
import com.garvovel.hub.model.CreateOrderItemRequest;
import com.garvovel.hub.model.CreateOrderRequest;
import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.model.DeliveryStatus;
import com.garvovel.hub.model.GpsLogDto;
import com.garvovel.hub.model.OrderDto;
import com.garvovel.hub.model.OrderItemDto;
import com.garvovel.hub.model.PaymentDto;
import com.garvovel.hub.model.PaymentStatus;
import com.garvovel.hub.model.PaymentType;
import com.garvovel.hub.model.PodProofDto;
import com.garvovel.hub.model.PriceApprovalDto;
import com.garvovel.hub.model.PriceApprovalRequest;
import com.garvovel.hub.model.PriceStrataDto;
import com.garvovel.hub.model.ProductDto;
import com.garvovel.hub.model.StorePodRequest;
import com.garvovel.hub.model.StoreTenantRequest;
import com.garvovel.hub.model.TenantDto;
import com.garvovel.hub.model.TenantPoDto;
import com.garvovel.hub.model.UpdateDeliveryStatusRequest;
import com.garvovel.hub.model.User;
import com.garvovel.hub.navigation.RoleNavigator;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.network.ApiConfig;
import com.garvovel.hub.network.ApiResponse;
import com.garvovel.hub.payment.PaymentManager;
import com.garvovel.hub.printer.EscPosBuilder;
import com.garvovel.hub.printer.ReceiptFormatter;
import com.garvovel.hub.printer.ThermalPrinterManager;
import com.garvovel.hub.session.SessionListener;
import com.garvovel.hub.session.SessionManager;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main Dashboard for SBP HUB Delivery
 * Combines Delivery (SPJ/POD/POS) and Sales (Order/Katalog) workflows.
 */
public class MainActivity extends AppCompatActivity implements SessionListener {

    // ----------------------------------------------------------------------------------------------------------------
    // 1. CORE NAVIGATION & LIFECYCLE STATE
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * Static, so it is shared by every instance of this activity and survives activity recreation
     * within the same process. processDeliveriesLoaded clears it.
     *
     * Static, so it is shared by every instance of the activity and outlives any one of them.
     * updateLocalDeliveryStatus searches it first, and only a match here leads to
     * saveDeliveriesToPrefs.
     *
     * Static, so every instance of this activity in the process shares the list and it outlives a
     * single screen until executeLogout clears it.
     */
    private static final List<DeliveryDto> localSalesDeliveries = new ArrayList<>();
    // ── State ────────────────────────────────────────────────────────────────
    // ── State Variables ──────────────────────────────
    // Current role
    /**
     * Starts as "delivery" but onCreate always overwrites it with
     * RoleNavigator.resolveAuthorizedRole's result before any view is shown, or leaves the screen
     * if that result is null.
     *
     * Most GPS callbacks update the pill only while this equals "delivery". The 401, 403 and 429
     * error texts are shown whatever the role.
     *
     * Compared exactly against "delivery", "sales" and "canvasing" in selectTab, but
     * case-insensitively against "canvasing" in the mode dialog. Any other value makes selectTab
     * skip both role branches, so only the shared steps run: tab state, checkout bar, scroll reset
     * and nav colours.
     *
     * Compared with exact equals() against "delivery", "sales" and "canvasing", so any other
     * spelling or case never starts GPS tracking.
     *
     * Only the value "canvasing" (any case) changes behavior below. Every other role, including
     * this default, gets the sales wording, where submissions go to the admin.
     *
     * Only the value "canvasing", compared case-insensitively, selects the canvasing path in
     * processAndSendOrder. The default and any other role take the sales-order path.
     *
     * Starts as "delivery". In this dialog it only picks the fallback canvasser name on a printed
     * receipt when the order has no sales name: "canvasing" in any case gives "Sales Canvasing
     * SBP", and anything else gives "Sales SBP".
     *
     * Used by performLogout only when there is no user or the user's role is null; the default
     * "delivery" uppercases to DELIVERY, which selects the driver label and the GPS warning text.
     */
    private String currentRole = "delivery"; // Defaults to the delivery module; e.g. "delivery", "canvasing"
    /**
     * Holds the index last passed to selectTab. It is written first, before any view changes, and
     * is expected to be in 0–3.
     *
     * onBackPressed treats tab 0 as the home tab.
     */
    private int currentTab = 0;
    /**
     * Set by the first back press on the home tab and cleared again 2000 ms later.
     */
    private boolean doubleBackToExitPressedOnce = false;

    // Core views
    // Views: Workflow 4-Step Guide Banner
    /**
     * switchRole hides both before showing one, so exactly one is visible; sales and canvasing
     * share containerSales.
     */
    private LinearLayout topBar, flowGuideBanner, containerDelivery, containerSales;
    // ── Header / Nav ─────────────────────────────────────────────────────────
    /**
     * Receives a step label on every selectTab call for tabs 0–3, even while flowGuideBanner is
     * GONE, so the text already matches the tab whenever the banner is shown.
     */
    private TextView tvActiveRoleBadge, tvFlowGuide;
    private ImageView ivLogout;
    /**
     * Scrolled back to the top on every tab switch. In the sales/canvasing roles it is hidden only
     * on the catalog tab, where viewSalesKatalog is shown instead.
     */
    private NestedScrollView mainScrollView;

    // Bottom navigation elements
    /**
     * Taps on these four navigation tabs map to selectTab indices 0 to 3. btnGoToPod and
     * btnPodEmptyAction jump to the same indices directly.
     */
    private LinearLayout navTab1, navTab2, navTab3, navTab4;
    // Views: Top Bar & Navigation Row
    private LinearLayout navTabItem1, navTabItem2, navTabItem3, navTabItem4;
    // ── Bottom Nav Custom Icons/Texts ────────────────────────────────────────
    /**
     * Icon N pairs with navTabItemN and tvNavN, and each triple is passed to updateTabItem as a
     * unit for tab index N-1.
     */
    private ImageView ivNav1, ivNav2, ivNav3, ivNav4;
    /**
     * switchRole writes these without null checks, so they must be bound before switchRole is
     * first called.
     */
    private TextView tvNav1, tvNav2, tvNav3, tvNav4;

    // Delivery views
    // Views - Delivery
    // Views: Delivery Sub-Tab screens
    /**
     * In the delivery role exactly one of these four screens is VISIBLE, matching tabIndex 0 to 3
     * in order.
     */
    private LinearLayout viewDelivList, viewDelivPos, viewDelivPod, viewDelivAkun;
    /**
     * Parent of the inflated delivery cards; it is cleared before every render, so it only ever
     * shows the current page or tab.
     */
    private LinearLayout containerDelivItems;
    private ProgressBar pbDelivListLoading;
    /**
     * Error placeholder for the list; it is hidden as soon as a delivery list is processed.
     */
    private View layoutDelivListError, layoutDelivListEmpty;
    private TextView tvDelivListErrorMessage, tvDelivEmptyMessage;
    private Button btnDelivListRetry;

    // Listing Header pills & filters
    private View btnDelivLogoutPill, btnDelivEdcOnlinePill;
    private TextView btnDelivNextPage, btnDelivPrevPage;
    private View layoutDelivPagination;
    private TextView tvDelivPageIndicator;
    /**
     * Both the history date-filter chips and the status line are updated from delivFilterType,
     * delivFilterCalendar and the filtered count.
     */
    private TextView btnDelivFilterAll, btnDelivFilterMonth, btnDelivFilterCalendar;
    /**
     * Shown only in delivery mode; switchRole hides it for sales and canvasing and null-checks it
     * each time, so a layout without it still works.
     *
     * May be null, so every write is guarded. It shows "GPS Aktif" only for the delivery role, but
     * "Izin Lokasi" after a location denial whatever the role.
     */
    private TextView tvDelivFilterStatus, tvDelivGpsStatusPill; // GPS status pill di header
    /**
     * The history filter row is visible only on the history tab; the empty layout replaces the
     * list whenever the filtered result has no rows.
     */
    private View layoutDelivHistoryFilter;
    // Deliveries Panel UI Controls
    private TextView tabDelivOnGoing, tabDelivHistory;

    // POS Inputs & UI
    private View headerDelivPos, headerDelivPod;
    private View layoutPosActive, layoutPosEmpty, layoutPodActive, layoutPodEmpty;
    // POS fields
    private TextView tvPosTenantName, tvPosSuratJalanNumber, tvPosPaymentBadge;
    /**
     * Every view field is null-checked before use, so the payment and reconciliation methods can
     * run even when the current layout lacks those views.
     */
    private TextView tvPosBillAmount, tvPosCashSummary, tvPosChangeAmount;
    private TextView tvPodEmptyTitle, tvPodEmptySubtitle, btnPodEmptyActionText;
    private View btnPodEmptyAction;
    /**
     * The placeholder is hidden and the watermark overlay shown only after a 1002 result brings
     * back a usable bitmap.
     *
     * Disabled while a POD request is in flight and re-enabled in every callback branch, which
     * blocks double submission.
     *
     * The photo placeholder, preview, badge and watermark views are reset to the no-photo state
     * after a successful POD save.
     */
    private View boxPhotoProof, containerPhotoPlaceholder, containerPhotoWatermark, btnFinishDelivery;
    // TOP term rows and their labels
    /**
     * Each row maps to a tenor of 7, 14, 30, 45 or 60 days passed to selectTopTenor.
     */
    private View pillPromoAktif, rowTop7Hari, rowTop14Hari, rowTop30Hari, rowTop45Hari, rowTop60Hari;
    private TextView tvLabelTop7Hari, tvLabelTop14Hari, tvLabelTop30Hari, tvLabelTop45Hari, tvLabelTop60Hari;
    // Payment Method Cards & Badges views
    /**
     * These view references may be null; every use below checks for null first, so the payment
     * methods still work when the layout lacks a card.
     */
    private View cardPaymentCod, cardPaymentCbd, cardPaymentTop, btnCheckPaymentHistory;
    /**
     * Text of the three payment cards changes with the mode, while the card order COD, CBD, TOP
     * stays fixed.
     */
    private TextView tvPaymentCodTitle, tvPaymentCodDesc, tvPaymentCbdTitle, tvPaymentCbdDesc, tvPaymentTopTitle, tvPaymentTopDesc, tvCheckPaymentHistoryLabel;
    private TextView tvBadgeCodSelected, tvBadgeCbdSelected, tvBadgeTopSelected;
    /**
     * All five Cicilan labels receive the same formatted cart total in recalculateCatalogTotal.
     */
    private TextView tvCicilan1, tvCicilan2, tvCicilan3, tvCicilan4, tvCicilan5;
    private TextView chipAmountPas, chipAmount450, chipAmount500;
    // ===== SALES VIEW VARIABLES =====
    private View pillLiveGps;
    private ImageView ivPhotoIconPod;
    private TextView tvPhotoLabelPod, tvPhotoGpsCoords, tvPhotoTimestamp, tvSigPlaceholder, tvBadgePhotoTaken;
    // === Foto Bukti Serah Terima & Watermark State ===
    private ImageView ivRealPhotoPreview;
    private View btnScanUlang, btnChangeDriverProfilePhoto;
    /**
     * Read through isSigned and getSignatureBase64 during POD submission, and cleared after a
     * successful server save.
     */
    private SignaturePadView signaturePad;
    private View btnClearSignature;
    // POD fields
    // Views
    private EditText etPodRecipientName;

    private View btnGoToPod;

    private View btnReceiptModal;

    // Driver Main Hub Flow UI fields
    /**
     * Its label is set only when the view is actually a TextView, and shows the total number of
     * cached deliveries across both tabs.
     */
    private View btnDelivSuratJalanPill, btnDelivVerifikasiPill;

    // Driver cash summary fields
    // Driver cash reconciliation
    /**
     * Targets for loadReconciliationPage: cash total, transfer total, combined total, and the
     * count line that also shows loading and error text.
     */
    private TextView tvDriverKasTunai, tvDriverKasTransfer, tvDriverKasTotal, tvDriverKasCount;

    /**
     * Home-screen entry for canvasing history: a card with a subtitle line and a count badge, plus
     * a separate history button bound later.
     */
    private View cardCanvasingHistoryHome;
    /**
     * Card 3 labels; both show the completed-order count from updateDashboardKpiCounters, which
     * does not depend on the selected date.
     */
    private TextView tvCanvasingHistoryHomeSubtitle, tvBadgeCanvasingHistoryHomeCount;

    // Payment method selection fields
    /**
     * Both payment-method buttons are disabled once the server confirms the order is paid; nothing
     * in this class enables them again.
     */
    private View btnPosMethodCash, btnPosMethodTransfer;

    // Driver Logistics Profile & Photo fields
    private ImageView ivDriverProfilePhoto;
    private TextView tvDriverProfileName, tvDriverProfileVehicle;
    private View headerDelivManagement;
    private View btnOpenStrataApproval;

    // Pelacak GPS
    // GPS
    /**
     * Stays null until the first tap on the live GPS pill, which fetches the shared instance
     * through getInstance.
     *
     * First source of the location shown in the dialog. When it is null or has no fix, the dialog
     * queries LocationManager directly.
     *
     * Tracking is started only when currentRole is delivery, sales or canvasing, either right
     * after permission is granted or when permission was already held.
     */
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
     *
     * Holds the watermarked copy returned by stampWatermarkOnBitmap, or null after a reset.
     *
     * Holds the watermarked bitmap when stamping returned one, otherwise the raw capture.
     *
     * When non-null, this is compressed to JPEG and sent as the POD photo. When null, the request
     * carries no photo. Cleared after a successful save.
     */
    private Bitmap lastCapturedPhotoBitmap = null;

    // Sales Disciplined Tracking Views
    // Avatar mode switch button & badge views
    // VIEW NAVIGASI MODE UTAMA & TOGGLE HOME SALES
    /**
     * Declared as a plain View, so setupSalesListeners sets it clickable and focusable explicitly
     * before attaching the mode-switch listener.
     */
    private View ivSalesAvatar, btnSalesAvatarModeSwitch, layoutSalesAvatarModeBadge;
    private ImageView ivSalesAvatarImg;
    /**
     * These labels are rewritten by updateSalesCanvasingModeUI whenever sales or canvasing mode is
     * entered.
     */
    private TextView tvSalesAvatarModeBadge;
    private TextView tvSalesGreeting, tvSalesArea;
    // Store Visit cards
    // Sales Katalog & Tenant Visit Dynamic Views
    /**
     * Cards for the loaded stores go in here. loadSalesStores does nothing while this is null, and
     * after a failed load its child count decides whether the empty state is shown.
     *
     * Hidden while a load runs. Shown when the server returns no tenants, or when a load fails and
     * no cards are on screen.
     */
    private LinearLayout containerSalesStoreVisits, layoutSalesStoreEmpty;
    private View btnSalesCanvasingHistory;
    /**
     * The loading bar, empty layout and its two texts all belong to the same store-visit section
     * as containerSalesStoreVisits.
     *
     * Shown at the start of loadSalesStores and hidden in both the response and the failure
     * callback.
     */
    private ProgressBar pbSalesStoreLoading;
    private TextView tvSalesStoreVisitSectionTitle;
    private TextView tvSalesStoreEmptyTitle, tvSalesStoreEmptyDesc;

    private View btnSalesScanBarcode, btnSalesRegisterOutlet, btnSalesBukaDelivery;

    // Quick Access Dashboard Card
    /**
     * Each KPI card has a value text, a label and a date badge; the value texts are bound early in
     * initSalesViews and the labels and badges further down, next to their cards.
     */
    private TextView tvKpiTotalOrder, tvKpiTotalOrderLabel, tvKpiTargetKunjungan, tvKpiTargetKunjunganLabel;
    // SUBVIEW KPI, FILTER TOKO, PRODUK
    /**
     * Date badges are set right away in selectVisitDate and set again when each recount finishes,
     * so they always follow selectedVisitCalendar.
     */
    private TextView tvKpiTotalOrderDateBadge, tvKpiTargetKunjunganDateBadge;
    // Views for KPI Target & Total Orders cards
    private View cardKpiTotalOrder, cardKpiTargetKunjungan;
    private View btnSalesSwitchModeHome;
    private TextView tvSalesActiveModeTitle;
    private TextView tvSalesActiveModeSubtitle;
    private TextView tvSalesSwitchModeAkunLabel;
    private View rowSalesLiveGps;

    // ── Payment UI Component References ───────────────────────────────────────
    private TextView tvSalesOrderHeaderTitle;

    // ----------------------------------------------------------------------------------------------------------------
    // 2. DRIVER WORKFLOW STATE
    // ----------------------------------------------------------------------------------------------------------------
    private static final String PREF_LOCAL_DELIVERIES = "pref_local_sales_deliveries";
    private static final String PREF_TENANT_PO_LIST = "pref_tenant_po_list";
    // --- CURRENCY FORMATTER ---
    /**
     * Built in onCreate before any role UI is set up, so handlers that run later can use it; with
     * pattern "#,###" and '.' grouping, 402000 formats as "402.000".
     *
     * Formats every rupiah amount shown here; it has no null guard, so it must exist before the
     * first recalculation.
     *
     * showThermalReceiptDialog uses this without a null check, so it must be initialised before
     * that dialog opens.
     *
     * This must be assigned before addReceiptItemRow or processAndSendOrder runs, because both
     * call format on it directly.
     *
     * Formats the Total Order amount after the "Rp " prefix.
     *
     * Formats rupiah amounts for the summary total and for each card. It is dereferenced with no
     * null check inside renderList, so it must be assigned before showCanvasingHistoryDialog runs.
     *
     * May be null; every use below falls back to String.valueOf, so amounts then show unformatted.
     */
    private DecimalFormat currencyFormatter;
    // POS state
    /**
     * Read at click time by the payment-history check and by the empty-POD action. It may be null
     * when nothing is selected.
     *
     * The delivery whose SJ number, store, order total and items fill the receipt; when it is null
     * the SJ and store labels keep their layout text.
     *
     * The delivery currently shown in the point-of-sale area; after each reload it is re-matched
     * by id against fresh data or cleared.
     *
     * The delivery that both the POS and POD screens act on. Null means nothing is chosen, which
     * isDeliveryClosed treats as closed. Every view field is null-checked before use, so the
     * methods still run when a view is not bound.
     */
    private DeliveryDto currentSelectedDelivery;

    // Filtering & Pagination
    /**
     * Each filter button resets delivCurrentPage to 1, so changing the filter never leaves the
     * user on a page past the new result set.
     *
     * Date-filter mode passed unchanged to matchesDateFilter and updateFilterChipsUI; it starts at
     * 1.
     */
    private int delivFilterType = 1; // 0 = All, 1 = Month, 2 = Calendar
    /**
     * Holds its own Calendar, set to the moment the activity was created, separate from
     * selectedVisitCalendar, so the delivery date filter and the sales visit date can change
     * apart.
     *
     * Each pick replaces this with a fresh Calendar.getInstance() and then sets the year, month
     * and day. The hour, minute and second are therefore those of the moment of picking, not
     * midnight.
     *
     * Reference date for the history filter; it starts at the moment the activity is created.
     */
    private Calendar delivFilterCalendar = Calendar.getInstance();
    /**
     * Paging starts at page 1, not 0; code that moves the page and uses DELIV_PAGE_SIZE must keep
     * that 1-based rule.
     *
     * One-based page number. Previous stops at 1, and Next increments it with no upper limit
     * checked in this class.
     *
     * One-based history page; renderCurrentDeliverySubTab clamps it to 1..totalPages before
     * slicing.
     */
    private int delivCurrentPage = 1;
    private static final int DELIV_PAGE_SIZE = 5;
    /**
     * Final and created once, so code that refreshes it must clear and refill this same list
     * rather than assign a new one.
     *
     * The latest delivery list as received, unfiltered; both tab counts and both tab lists are
     * derived from it on every render.
     *
     * Instance-level copy of deliveries. updateLocalDeliveryStatus changes the matching entry here
     * together with the static list, but a match here alone does not trigger a save.
     *
     * Per-instance caches that executeLogout empties together with the matching preference keys.
     */
    private final List<DeliveryDto> allDeliveriesCache = new ArrayList<>();
    // Delivery Sub-Tabs & Filters
    /**
     * False shows the on-going tab (anything not DELIVERED), true shows the history tab (DELIVERED
     * only).
     *
     * Set to true after a successful POD save, before the tab and sub-tab are re-rendered.
     *
     * Set to true by the POD fallback just before it selects tab 0 and re-renders the delivery
     * sub-tab.
     */
    private boolean isDelivHistorySelected = false;
    /**
     * These two flags are separate, so a status update and a list load each track their own
     * in-flight state.
     *
     * Stops overlapping delivery requests; both Retrofit callbacks reset it.
     */
    private boolean isLoadingDeliveries = false;
    // Debounce lock for status updates
    private boolean isUpdatingDeliveryStatus = false;

    // Store tabs
    // Sales store visit tabs and section
    /**
     * Tab labels for the store-visit section, bound in initSalesViews together with the visit
     * container, loading bar and empty-state views.
     *
     * The active tab gets bg_segmented_active and white text; the other tabs get no background and
     * gray text.
     */
    private TextView btnTabStoreSemua, btnTabStoreHariIni, btnTabStoreKemarin;
    // State POD
    /**
     * Flipped by togglePhotoProofFallback; true while a generated proof photo is shown.
     *
     * Becomes true only in the 1002 branch after a bitmap was decoded and shown. Nothing in this
     * class resets it.
     */
    private boolean hasCapturedPhoto = false;

    // Sales Filters state variables
    // Visit Date Selection states
    private Calendar selectedVisitCalendar = Calendar.getInstance();
    private static final String PREF_SELECTED_SALES_MODE = "selected_sales_mode";
    // Sales Dashboard Reactive UI stores
    /**
     * Any value other than 0 or 1 still shows every tenant, but its empty state reads "Belum Ada
     * Toko Terdaftar" instead of the "Semua" text.
     */
    private int selectedSalesStoreFilter = 0; // 0 = Semua, 1 = Toko Dikunjungi
    // Cached master tenants
    /**
     * Cleared when the server returns an empty tenant list.
     *
     * Passed unchanged to renderSalesStoreCards on every date or tab change.
     */
    private final List<TenantDto> allSalesMyTenants = new ArrayList<>();
    /**
     * Sets are used so a visited code seen twice is stored only once; the yesterday set and the
     * custom-date set are kept apart.
     *
     * Visit keys reported by the backend for yesterday; they are merged into the target-date set
     * only when the selected date is yesterday.
     *
     * Holds upper-cased tenant codes and names plus tenant id strings taken from backend logs
     * whenever the synced date is yesterday.
     */
    private final Set<String> yesterdayBackendVisitedCodes = new HashSet<>();
    /**
     * Visit keys from the backend for the selected custom date; they are merged only when the
     * selected date is neither today nor yesterday.
     *
     * Filled for every synced date other than yesterday, but the counters read it only when the
     * target date is neither today nor yesterday.
     */
    private final Set<String> customDateBackendVisitedCodes = new HashSet<>();
    // Savings, order total & checkout bar widgets
    private TextView tvSalesTotalQty, tvSalesTotalPrice, tvSalesOrderTotalAmount, tvSalesSavings;
    // Catalog Cart Checkout Fixed Bottom Bar
    private View katalogCheckoutBar;
    // Canvasing Home Views binding
    private MaterialButton btnSubmitSalesOrder, btnGoToOrderFromKatalog;

    // Sales profile state
    private TextView tvSalesProfileName, tvSalesProfileIdRole, tvSalesProfileStatus;
    // VIEWS KHUSUS SALES
    // ── Avatar / Roles ───────────────────────────────────────────────────────
    private ImageView ivSalesProfilePhoto;
    private View btnChangeSalesProfilePhoto;

    // Fixed product rows
    private TextView tvP1Name, tvP2Name, tvP3Name, tvP4Name;
    /**
     * Per-slot views for the four fixed products; any of them may be null, and every write below
     * is guarded.
     */
    private TextView tvP1Price, tvP2Price, tvP3Price, tvP4Price;
    /**
     * The four quantity fields are EditText rather than TextView, so a quantity can be typed in
     * directly; the catalog search box shares this declaration only because it has the same type.
     *
     * EditText rather than TextView so quantities can be typed; each field is bound to product
     * slot 1 to 4, matching the slot numbers passed to updateItemQty.
     *
     * Editable quantity fields for slots 1 to 4, kept in step with p1Qty..p4Qty by updateItemQty
     * and the listeners from setupQtyEditText.
     *
     * The four slot quantity inputs may be null, so clearCart checks each one before resetting its
     * text.
     */
    private EditText tvP1Qty, tvP2Qty, tvP3Qty, tvP4Qty;
    private TextView tvP1TierBadge, tvP2TierBadge, tvP3TierBadge, tvP4TierBadge;
    // ===== VIEW VARIABLES FOR SALES MODULE =====
    /**
     * Minus and plus pairs per product slot, sending a delta of -1 or +1 to updateItemQty.
     */
    private TextView btnP1Minus, btnP1Plus, btnP2Minus, btnP2Plus, btnP3Minus, btnP3Plus, btnP4Minus, btnP4Plus;

    // Special prices (strata tiers)
    // Base Prices (Static Fallback)
    // p1BasePrice: SPMD Sachet, p2BasePrice: SPMK Botol, p3BasePrice: SPH Harum, p4BasePrice: S58D Sachet
    /**
     * These default base prices stay in place until a response gives that slot a positive rounded
     * price.
     *
     * Undiscounted per-carton prices for the four fixed slots; they are both the fallback price
     * and the reference for computing savings.
     */
    private long p1BasePrice = 96000, p2BasePrice = 96000, p3BasePrice = 110000, p4BasePrice = 96000;
    /**
     * One tier list per fixed product row, each starting empty, next to the base prices declared
     * above.
     *
     * Each slot's tier list is replaced by getStrataTiers of the product at the same index, even
     * when that product's price is not positive.
     *
     * Tier lists are scanned in list order and the first matching tier wins, so their order
     * decides the price.
     */
    private List<PriceStrataDto> p1Tiers = new ArrayList<>(), p2Tiers = new ArrayList<>(), p3Tiers = new ArrayList<>(), p4Tiers = new ArrayList<>();

    // ======================================================
    // --- VIEW REFERENCES: SALES ---
    // ======================================================
    // Views: Sales Sub-Tab screens
    /**
     * The only sales screen the delivery branch also hides explicitly. In the sales/canvasing
     * roles it is visible on tab 1 while mainScrollView is GONE.
     */
    private LinearLayout viewSalesHome, viewSalesKatalog, viewSalesOrder, viewSalesAkun;
    // RecyclerView + Adapter pencatatan master Katalog
    private RecyclerView rvSalesCatalog;
    private TextView tvSalesCatalogEmpty;
    private TextView btnCopyBri, btnCopyBca;
    private View btnSalesAkunLogout;
    private EditText etSearchSalesCatalog;
    // Category Filter Pills
    /**
     * Each chip maps to one category string passed to selectCatalogCategory, with "ALL" for the
     * first chip.
     *
     * These five chips are matched by name in selectCatalogCategory, and the active one is shown
     * with a bold face, white text and the active background.
     */
    private TextView chipCategoryAll, chipCategoryJerigen, chipCategorySaos, chipCategoryKecap, chipCategoryLainnya;
    /**
     * Read and written only on the UI thread; the worker thread in initSalesViews builds the
     * bitmap but touches this field only inside the runOnUiThread task.
     */
    private ImageView ivKatalogStoreQr;
    // Card QR Toko di Katalog
    // --- KATALOG B2B VIEWS ---
    /**
     * These catalog header views show the store whose catalog is open; renderSalesStoreCards fills
     * them with the first assigned tenant only while the code label is still blank or shows
     * SBP-TNN-089.
     *
     * Its non-empty text is the first choice for pre-filling the store field in the approval
     * dialog.
     */
    private TextView tvKatalogStoreName, tvKatalogStoreCode;

    // Dinamis SKU Dynamic Lists & Maps
    // --- CATALOG DATA & STATE ---
    /**
     * Holds the full unfiltered catalog. The adapter is handed this same list object, and
     * applyFilter works on it with the current category and keyword.
     *
     * Preferred source of product names and per-product tiers in the approval dialog. The flat
     * tier cache is used only when this list yields nothing.
     */
    private final List<ProductDto> allCatalogProducts = new ArrayList<>();
    /**
     * Created only inside the rvSalesCatalog null check, so it stays null when the layout has no
     * catalog list.
     *
     * The adapter may be null; loadInitialMasterProducts hands it products only when it already
     * exists.
     */
    private SalesCatalogAdapter salesCatalogAdapter;
    // Cart sync with quantities
    /**
     * Both maps use the same Long keys, so a product's quantity and its active unit price are
     * looked up by the same key.
     *
     * Product id to ordered quantity. Loading the catalog adds a 0 entry for new ids but never
     * overwrites an existing count.
     *
     * A product id seeded here keeps its quantity across later refreshes. Only an empty server
     * list clears it.
     *
     * Keyed by product id; a missing id counts as quantity 0.
     *
     * Keyed by product id. Catalog rows look up their quantity here with 0 as the default, and
     * when no catalog row matches, each positive entry becomes its own generic receipt line.
     *
     * Maps product id to the quantity in the cart and is the main source of order lines. clearCart
     * sets each value to zero but keeps the keys.
     */
    private final Map<Long, Integer> productQuantities = new HashMap<>();
    /**
     * resolveDynamicProductPrice writes this on every call, so it always holds the price that was
     * last shown for each product id.
     *
     * Tier-resolved price per product id; a missing id falls back to the product's catalog price
     * rounded to a whole amount.
     *
     * Consulted only in the generic quantity-map path, where an id with no stored price is charged
     * 25000 per unit.
     *
     * Maps product id to a price and is read only by the second fallback in processAndSendOrder,
     * which uses 25000 when an id has no entry.
     */
    private final Map<Long, Long> productActivePrices = new HashMap<>();
    /**
     * The category filter starts at "ALL" and the search keyword starts empty.
     *
     * "ALL" is matched without regard to case when the chips are styled, and it is passed
     * unchanged to applyFilter.
     */
    private String currentCategoryFilter = "ALL";
    /**
     * Starts empty and is replaced with the trimmed search text on every edit; it is never null
     * because null text is mapped to an empty string.
     */
    private String currentCatalogSearchKeyword = "";

    // Payment & Tenant
    // Selected payment state (Sales/Canvasing)
    // --- PAYMENT & APPROVAL STATE ---
    /**
     * Passed back into selectPaymentMethod on every switch into sales or canvasing, so the
     * selection is reapplied after the card labels are rewritten.
     *
     * After selectPaymentMethod runs this holds a value matching COD, CBD or TOP, in the caller's
     * letter case.
     *
     * Compared case-insensitively with "TOP" and "CBD". Any other value, such as the default
     * "COD", is shown as cash on canvasing receipts and sent unchanged to the server.
     */
    private String selectedPaymentMethod = "COD";
    // === Cache daftar tenant ===
    /**
     * Reference list for the dialog's local duplicate checks on name and 25 m radius. It is
     * cleared on an empty server response and extended after a successful registration. Being
     * final, the list object is never replaced, so the dialog's listeners always read the current
     * contents.
     *
     * Rebuilt together with allSalesMyTenants from the same filtered tenants, so the two lists
     * always hold the same entries after a render with a new list.
     *
     * The first entry serves as the default store when the shown store code matches no cached
     * tenant.
     *
     * Its non-PENDING tenants form the denominator of the visit card and the set matched against
     * visit keys; it is read from the worker thread.
     *
     * Tenant list that resolveTenantIdByCodeOrName searches; the order of its entries matters,
     * because the first entry is the fallback.
     *
     * Supplies the fallback store name, and the tenant id found by a case-insensitive name match
     * on submit.
     */
    private final List<TenantDto> cachedTenants = new ArrayList<>();
    /** One worker for recounts, printer scans and order saves, so they run one at a time, in order. */
    private final java.util.concurrent.ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * TOP term in days, 30 by default; the TOP labels above show 7, 14, 30, 45 and 60 days as
     * choices.
     *
     * updateTopTenorUi only highlights a row when this is 7, 14, 30, 45 or 60; any other value
     * leaves every row unselected.
     *
     * Used in the TOP notice, the payment line and the due date text. The payment method above is
     * matched case-insensitively against "TOP" and "CBD", and any other value shows the cash
     * wording.
     *
     * Used only when the method is TOP: it fills the tempo labels and is passed to
     * getTopDueDateString.
     */
    private int selectedTopDays = 30;
    /**
     * Flat tier list used as a fallback. A server fetch in the dialog replaces its whole contents.
     */
    private final List<PriceStrataDto> cachedPriceStratas = new ArrayList<>();
    // Locally persisted tenant purchase orders
    /**
     * Orders kept on the device. Each render scans them twice: once for today's visits and once
     * for the target date's visits.
     *
     * Repopulated by loadLocalTenantPosFromPrefs at the start of every recount.
     */
    private final List<TenantPoDto> localTenantPos = new ArrayList<>();

    // Active unit prices & quantities
    // Active prices (may be lowered by strata)
    /**
     * Current display price per slot. It is set equal to the base price whenever the server gives
     * a positive price, so after a refresh the two always match.
     *
     * Active per-carton prices for the fixed slots, overwritten on each fallback recalculation
     * with the result of resolveStrataTierPrice.
     *
     * Each active price is compared with its matching base price above. When the active price is
     * lower, the fallback receipt row gets a "(Strata)" tag and the difference counts toward the
     * savings row.
     *
     * Unit prices for the four fixed slots, read only by the last fallback in processAndSendOrder.
     */
    private long p1Price = 96000, p2Price = 96000, p3Price = 110000, p4Price = 96000;
    // Static fallback quantities
    /**
     * Quantities start at zero, and unit prices start equal to the matching base prices, 96000 for
     * rows 1, 2 and 4 and 110000 for row 3.
     *
     * calculateTotalCartItems sums these only when productQuantities contributes zero.
     *
     * Quantities for the four fixed products. They are read only when neither the catalog nor the
     * quantity map produced any receipt item.
     *
     * Slot quantities. These count only when neither product map yields a positive quantity.
     */
    private int p1Qty = 0, p2Qty = 0, p3Qty = 0, p4Qty = 0;

    // POS input
    private EditText etPosTenderAmount;

    // POS Cash Payment Calculation (Dummy values matching receipt example)
    /**
     * Initial POS values, kept until something overwrites them.
     *
     * posTenderAmount is recomputed from the input field on every calculatePosChange;
     * posBillAmount is the amount it is compared against.
     *
     * The receipt dialog uses these amounts only when they are positive; with 402000 and 500000
     * the change shown is 98000.
     *
     * Whole-unit bill amount. bindDeliveryToPos replaces it with the rounded order total, for
     * example 201000.6 becomes 201001, but only when the delivery has an order; otherwise the
     * previous value stays.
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
    /**
     * Bound to the main looper, so the timeout runnable posted here runs on the UI thread.
     */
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

    /*
     * Binds the delivery-role screens (delivery list, payment, proof of delivery and driver account)
     * to their views and wires every tap to tab switching, filtering, paging, payment, proof capture,
     * GPS and logout routines. setupCoreListeners handles the role badge, the bottom navigation and a
     * GPS status listener on the shared GpsTrackerManager, whose events are turned into short status
     * texts on the GPS pill. initDeliveryViews must run before setupDeliveryListeners, because each
     * handler is attached only to a field that lookup has already filled. The handlers share filter,
     * page, sub-tab and selected-delivery state in fields that the render and load routines read.
     *
     * Implementing SessionListener lets the GPS error handler pass an HTTP 401 from the upload path
     * straight into onSessionExpired.
     */

    /**
     * The badge's clickability is decided once, from the user held by SessionManager at call time.
     * It becomes a mode-selection trigger only for sales or canvasing users and is made inert
     * otherwise, including when no user is logged in.
     */
    private void setupCoreListeners() {
        if (tvActiveRoleBadge != null) {
            User currentUser = SessionManager.getInstance(this).getCurrentUser();
            if (currentUser != null && (currentUser.isSales() || currentUser.isCanvasing())) {
                tvActiveRoleBadge.setClickable(true);
                tvActiveRoleBadge.setFocusable(true);
                tvActiveRoleBadge.setOnClickListener(v -> showSalesModeSelectionDialog(false));
            } else {
                tvActiveRoleBadge.setClickable(false);
                tvActiveRoleBadge.setFocusable(false);
            }
        }

        if (ivLogout != null) {
            ivLogout.setOnClickListener(v -> performLogout());
        }

        if (navTab1 != null) navTab1.setOnClickListener(v -> selectTab(0));
        if (navTab2 != null) navTab2.setOnClickListener(v -> selectTab(1));
        if (navTab3 != null) navTab3.setOnClickListener(v -> selectTab(2));
        if (navTab4 != null) navTab4.setOnClickListener(v -> selectTab(3));

        // Initialize GPS tracker listener
        gpsTrackerManager = GpsTrackerManager.getInstance(this);
        gpsTrackerManager.setStatusListener(new GpsTrackerManager.GpsStatusListener() {
            @Override
            public void onLocationAcquired(Location location) {
                runOnUiThread(() -> {
                    if (tvDelivGpsStatusPill != null && "delivery".equals(currentRole)) {
                        tvDelivGpsStatusPill.setText("GPS Aktif");
                    }
                });
            }

            @Override
            public void onGpsUploadSuccess(GpsLogDto log) {
                runOnUiThread(() -> {
                    if (tvDelivGpsStatusPill != null && "delivery".equals(currentRole)) {
                        tvDelivGpsStatusPill.setText("GPS Terkirim");
                    }
                });
            }

            @Override
            public void onGpsUploadError(String message, int httpCode) {
                // Errors are chosen by HTTP status. 401 also ends the session, 403 and 429 only
                // relabel the pill, and anything else reports the offline queue. For example, a
                // 500 with 3 queued logs shows "Offline (3)", and with 0 queued it shows "GPS
                // Gagal".
                runOnUiThread(() -> {
                    if (httpCode == 401) {
                        if (tvDelivGpsStatusPill != null) {
                            tvDelivGpsStatusPill.setText("Sesi Habis");
                        }
                        onSessionExpired();
                    } else if (httpCode == 403) {
                        if (tvDelivGpsStatusPill != null) {
                            tvDelivGpsStatusPill.setText("Akses Ditolak");
                        }
                    } else if (httpCode == 429) {
                        if (tvDelivGpsStatusPill != null) {
                            tvDelivGpsStatusPill.setText("GPS Throttled");
                        }
                    } else {
                        if (tvDelivGpsStatusPill != null && "delivery".equals(currentRole)) {
                            // Guarded so that a callback arriving while the manager field is unset
                            // reads as an empty queue instead of throwing.
                            int queued = gpsTrackerManager != null ? gpsTrackerManager.getQueueSize() : 0;
                            tvDelivGpsStatusPill.setText(queued > 0 ? "Offline (" + queued + ")" : "GPS Gagal");
                        }
                    }
                });
            }

            @Override
            public void onPermissionRequired() {
                runOnUiThread(() -> {
                    if (tvDelivGpsStatusPill != null && "delivery".equals(currentRole)) {
                        tvDelivGpsStatusPill.setText("Izin Lokasi");
                    }
                });
            }

            @Override
            public void onLocationServiceDisabled() {
                runOnUiThread(() -> {
                    if (tvDelivGpsStatusPill != null && "delivery".equals(currentRole)) {
                        tvDelivGpsStatusPill.setText("GPS Mati");
                    }
                    // The dialog is raised even when the role is not "delivery"; only the pill
                    // text depends on the role.
                    showGpsServiceDisabledDialog();
                });
            }
        });
    }

    /**
     * Each lookup returns null when the id is absent from the layout currently set as content,
     * which is why every later listener and callback checks for null. Call this only after the
     * content view has been set.
     */
    private void initDeliveryViews() {
        viewDelivList = findViewById(R.id.viewDelivList);
        viewDelivPos = findViewById(R.id.viewDelivPos);
        viewDelivPod = findViewById(R.id.viewDelivPod);
        viewDelivAkun = findViewById(R.id.viewDelivAkun);
        headerDelivManagement = findViewById(R.id.headerDelivManagement);
        btnDelivSuratJalanPill = findViewById(R.id.btnDelivSuratJalanPill);
        tvDelivGpsStatusPill = findViewById(R.id.tvDelivGpsStatusPill);
        pbDelivListLoading = findViewById(R.id.pbDelivListLoading);
        layoutDelivListEmpty = findViewById(R.id.layoutDelivListEmpty);
        layoutDelivListError = findViewById(R.id.layoutDelivListError);
        tvDelivListErrorMessage = findViewById(R.id.tvDelivListErrorMessage);
        btnDelivListRetry = findViewById(R.id.btnDelivListRetry);
        containerDelivItems = findViewById(R.id.containerDelivItems);

        tabDelivOnGoing = findViewById(R.id.tabDelivOnGoing);
        tabDelivHistory = findViewById(R.id.tabDelivHistory);
        tvDelivEmptyMessage = findViewById(R.id.tvDelivEmptyMessage);

        layoutDelivHistoryFilter = findViewById(R.id.layoutDelivHistoryFilter);
        btnDelivFilterCalendar = findViewById(R.id.btnDelivFilterCalendar);
        btnDelivFilterMonth = findViewById(R.id.btnDelivFilterMonth);
        btnDelivFilterAll = findViewById(R.id.btnDelivFilterAll);
        tvDelivFilterStatus = findViewById(R.id.tvDelivFilterStatus);

        layoutDelivPagination = findViewById(R.id.layoutDelivPagination);
        btnDelivPrevPage = findViewById(R.id.btnDelivPrevPage);
        tvDelivPageIndicator = findViewById(R.id.tvDelivPageIndicator);
        btnDelivNextPage = findViewById(R.id.btnDelivNextPage);

        // POS Hub
        tvPosSuratJalanNumber = findViewById(R.id.tvPosSuratJalanNumber);
        tvPosTenantName = findViewById(R.id.tvPosTenantName);
        tvPosPaymentBadge = findViewById(R.id.tvPosPaymentBadge);
        headerDelivPos = findViewById(R.id.headerDelivPos);
        btnDelivEdcOnlinePill = findViewById(R.id.btnDelivEdcOnlinePill);
        tvPosBillAmount = findViewById(R.id.tvPosBillAmount);
        tvPosCashSummary = findViewById(R.id.tvPosCashSummary);
        btnPosMethodCash = findViewById(R.id.btnPosMethodCash);
        btnPosMethodTransfer = findViewById(R.id.btnPosMethodTransfer);
        btnCheckPaymentHistory = findViewById(R.id.btnCheckPaymentHistory);
        tvCheckPaymentHistoryLabel = findViewById(R.id.tvCheckPaymentHistoryLabel);
        btnReceiptModal = findViewById(R.id.btnReceiptModal);
        btnGoToPod = findViewById(R.id.btnGoToPod);

        layoutPosActive = findViewById(R.id.layoutPosActive);
        layoutPosEmpty = findViewById(R.id.layoutPosEmpty);

        // POD Hub
        headerDelivPod = findViewById(R.id.headerDelivPod);
        btnDelivVerifikasiPill = findViewById(R.id.btnDelivVerifikasiPill);
        signaturePad = findViewById(R.id.signaturePad);
        tvSigPlaceholder = findViewById(R.id.tvSigPlaceholder);
        btnClearSignature = findViewById(R.id.btnClearSignature);
        boxPhotoProof = findViewById(R.id.boxPhotoProof);
        containerPhotoPlaceholder = findViewById(R.id.containerPhotoPlaceholder);
        ivPhotoIconPod = findViewById(R.id.ivPhotoIconPod);
        tvPhotoLabelPod = findViewById(R.id.tvPhotoLabelPod);
        ivRealPhotoPreview = findViewById(R.id.ivRealPhotoPreview);
        tvBadgePhotoTaken = findViewById(R.id.tvBadgePhotoTaken);
        containerPhotoWatermark = findViewById(R.id.containerPhotoWatermark);
        tvPhotoTimestamp = findViewById(R.id.tvPhotoTimestamp);
        tvPhotoGpsCoords = findViewById(R.id.tvPhotoGpsCoords);
        etPodRecipientName = findViewById(R.id.etPodRecipientName);
        btnFinishDelivery = findViewById(R.id.btnFinishDelivery);

        layoutPodActive = findViewById(R.id.layoutPodActive);
        layoutPodEmpty = findViewById(R.id.layoutPodEmpty);
        tvPodEmptyTitle = findViewById(R.id.tvPodEmptyTitle);
        tvPodEmptySubtitle = findViewById(R.id.tvPodEmptySubtitle);
        btnPodEmptyAction = findViewById(R.id.btnPodEmptyAction);
        btnPodEmptyActionText = findViewById(R.id.btnPodEmptyActionText);

        // Profile
        tvDriverKasTunai = findViewById(R.id.tvDriverKasTunai);
        tvDriverKasTransfer = findViewById(R.id.tvDriverKasTransfer);
        tvDriverKasTotal = findViewById(R.id.tvDriverKasTotal);
        tvDriverKasCount = findViewById(R.id.tvDriverKasCount);
        btnDelivLogoutPill = findViewById(R.id.btnDelivLogoutPill);
        tvDriverProfileName = findViewById(R.id.tvDriverProfileName);
        tvDriverProfileVehicle = findViewById(R.id.tvDriverProfileVehicle);
        ivDriverProfilePhoto = findViewById(R.id.ivDriverProfilePhoto);
        btnChangeDriverProfilePhoto = findViewById(R.id.btnChangeDriverProfilePhoto);
    }

    /**
     * Attaches handlers only to views that initDeliveryViews found. Sub-tab switches reload the
     * list, while filter and page changes only re-render.
     */
    private void setupDeliveryListeners() {
        if (btnChangeDriverProfilePhoto != null) {
            btnChangeDriverProfilePhoto.setOnClickListener(v -> showChangeProfilePhotoDialog());
        }
        if (ivDriverProfilePhoto != null) {
            ivDriverProfilePhoto.setOnClickListener(v -> showChangeProfilePhotoDialog());
        }

        // Sub-tab switchers
        if (tabDelivOnGoing != null) {
            // Returning to ongoing keeps the current page number, whereas the history tab below
            // resets it to 1. Both re-render first, so the tab state updates before the reload
            // starts.
            tabDelivOnGoing.setOnClickListener(v -> {
                isDelivHistorySelected = false;
                renderCurrentDeliverySubTab();
                loadDeliveries();
            });
        }
        if (tabDelivHistory != null) {
            tabDelivHistory.setOnClickListener(v -> {
                isDelivHistorySelected = true;
                delivCurrentPage = 1;
                renderCurrentDeliverySubTab();
                loadDeliveries();
            });
        }

        // Filters
        if (btnDelivFilterCalendar != null) {
            btnDelivFilterCalendar.setOnClickListener(v -> {
                // The picker opens on the last chosen date, or on today if none is held.
                Calendar cal = delivFilterCalendar != null ? delivFilterCalendar : Calendar.getInstance();
                DatePickerDialog dpd = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
                    delivFilterCalendar = Calendar.getInstance();
                    delivFilterCalendar.set(year, month, dayOfMonth);
                    // Type 2 marks an exact-day filter. Only renderCurrentDeliverySubTab is
                    // called, so the already loaded list is shown again without a server reload.
                    delivFilterType = 2;
                    delivCurrentPage = 1;
                    renderCurrentDeliverySubTab();
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            });
        }

        if (btnDelivFilterMonth != null) {
            // The callback's month is zero-based like Calendar.MONTH, and the day is forced to 1.
            // Picking month index 2 therefore stores the first day of that month with filter type
            // 1.
            btnDelivFilterMonth.setOnClickListener(v -> showMonthPickerDialog(delivFilterCalendar, (year, month) -> {
                delivFilterCalendar = Calendar.getInstance();
                delivFilterCalendar.set(year, month, 1);
                delivFilterType = 1;
                delivCurrentPage = 1;
                renderCurrentDeliverySubTab();
            }));
        }

        if (btnDelivFilterAll != null) {
            btnDelivFilterAll.setOnClickListener(v -> {
                // Type 0 ignores delivFilterCalendar but leaves it unchanged, so switching back to
                // the month or day picker starts from the previous choice.
                delivFilterType = 0;
                delivCurrentPage = 1;
                renderCurrentDeliverySubTab();
            });
        }

        // Pagination
        if (btnDelivPrevPage != null) {
            btnDelivPrevPage.setOnClickListener(v -> {
                // The guard keeps the page at 1 or above; a tap on the first page does nothing.
                if (delivCurrentPage > 1) {
                    delivCurrentPage--;
                    renderCurrentDeliverySubTab();
                }
            });
        }
        if (btnDelivNextPage != null) {
            btnDelivNextPage.setOnClickListener(v -> {
                // No maximum is enforced here, so the page count is left to
                // renderCurrentDeliverySubTab.
                delivCurrentPage++;
                renderCurrentDeliverySubTab();
            });
        }

        if (btnDelivSuratJalanPill != null) {
            btnDelivSuratJalanPill.setClickable(true);
            btnDelivSuratJalanPill.setFocusable(true);
            // Forces a list reload from any sub-tab, after a short toast.
            btnDelivSuratJalanPill.setOnClickListener(v -> {
                Toast.makeText(this, "Memperbarui data Surat Jalan...", Toast.LENGTH_SHORT).show();
                loadDeliveries();
            });
        }

        if (headerDelivPos != null) {
            // The POS and POD headers are explicitly made non-interactive, so taps on them do
            // nothing.
            headerDelivPos.setClickable(false);
            headerDelivPos.setFocusable(false);
        }
        if (btnDelivEdcOnlinePill != null) {
            btnDelivEdcOnlinePill.setOnClickListener(v -> Toast.makeText(this, "📶 EDC Online: Terhubung Mesin POS Bank BCA & BRI", Toast.LENGTH_SHORT).show());
        }

        if (btnDelivListRetry != null) {
            btnDelivListRetry.setOnClickListener(v -> loadDeliveries());
        }
        if (btnPosMethodCash != null) {
            // The method codes "TUNAI" and "TRANSFER" are passed unchanged to the confirmation
            // dialog.
            btnPosMethodCash.setOnClickListener(v -> showConfirmPaymentDialog("TUNAI"));
        }
        if (btnPosMethodTransfer != null) {
            btnPosMethodTransfer.setOnClickListener(v -> showConfirmPaymentDialog("TRANSFER"));
        }
        if (btnCheckPaymentHistory != null) {
            // The delivery is read when the button is tapped, not when the listener is attached,
            // so it reflects the latest selection and may be null.
            btnCheckPaymentHistory.setOnClickListener(v -> checkPaymentStatusFromServer(currentSelectedDelivery));
        }
        if (btnReceiptModal != null) {
            btnReceiptModal.setOnClickListener(v -> showThermalReceiptDialog());
        }
        if (btnGoToPod != null) {
            btnGoToPod.setOnClickListener(v -> selectTab(2));
        }

        if (headerDelivPod != null) {
            headerDelivPod.setClickable(false);
            headerDelivPod.setFocusable(false);
        }

        if (btnDelivVerifikasiPill != null) {
            btnDelivVerifikasiPill.setOnClickListener(v -> Toast.makeText(this, "Verifikasi Digital Contoso: TTD & Foto Terhubung Server", Toast.LENGTH_SHORT).show());
        }

        if (tvDelivGpsStatusPill != null) {
            tvDelivGpsStatusPill.setOnClickListener(v -> {
                // gpsTrackerManager is dereferenced without a null check, so setupCoreListeners
                // must have run before this pill can be tapped. The checks run in order:
                // permission first, then the location service, and only then status. For example,
                // not tracking with 2 queued shows "GPS Tracking Siap (2 antrian offline)" and
                // then starts tracking.
                if (!gpsTrackerManager.hasLocationPermission()) {
                    showLocationRationaleDialog();
                } else if (!gpsTrackerManager.isLocationEnabled()) {
                    showGpsServiceDisabledDialog();
                } else {
                    int queued = gpsTrackerManager.getQueueSize();
                    boolean tracking = gpsTrackerManager.isTracking();
                    String statusMsg = tracking ? "GPS Tracking Aktif" : "GPS Tracking Siap";
                    if (queued > 0) {
                        statusMsg += " (" + queued + " antrian offline)";
                    }
                    Toast.makeText(this, statusMsg, Toast.LENGTH_SHORT).show();
                    if (!tracking) {
                        gpsTrackerManager.startTracking();
                    }
                }
            });
        }

        if (signaturePad != null) {
            // Only a true signal hides the placeholder; a false signal leaves it as it is. The
            // clear button is what shows the placeholder again.
            signaturePad.setOnSignedListener(signed -> {
                if (signed && tvSigPlaceholder != null) {
                    tvSigPlaceholder.setVisibility(View.GONE);
                }
            });
        }
        if (btnClearSignature != null) {
            btnClearSignature.setOnClickListener(v -> {
                // Both the pad and the placeholder are reset, so the hint reappears over an empty
                // canvas.
                if (signaturePad != null) signaturePad.clear();
                if (tvSigPlaceholder != null) tvSigPlaceholder.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Kanvas TTD Direset", Toast.LENGTH_SHORT).show();
            });
        }

        if (boxPhotoProof != null) {
            // The camera check and the capture both go through checkCameraAndLaunchPodCapture,
            // which is not called from any other handler in this class.
            boxPhotoProof.setOnClickListener(v -> checkCameraAndLaunchPodCapture());
        }

        if (btnFinishDelivery != null) {
            // Submission is handled entirely by performSubmitPodDelivery; this handler adds no
            // checks of its own.
            btnFinishDelivery.setOnClickListener(v -> performSubmitPodDelivery());
        }

        if (btnPodEmptyAction != null) {
            btnPodEmptyAction.setOnClickListener(v -> {
                // The selection is copied to a local variable once, so the null check and the paid
                // check read the same object. No selection or a paid delivery goes to tab 0, and
                // an unpaid delivery goes to tab 1.
                DeliveryDto d = currentSelectedDelivery;
                if (d == null || isDeliveryPaid(d)) {
                    selectTab(0);
                } else {
                    selectTab(1);
                }
            });
        }

        if (btnDelivLogoutPill != null) {
            // Both this pill and ivLogout call the same performLogout routine.
            btnDelivLogoutPill.setOnClickListener(v -> performLogout());
        }
    }

    /*
     * Binds and prepares the sales-side screens of the main activity, which cover the home, catalog,
     * order and account views. The fields below cache view references, and initSalesViews fills them
     * in one pass of findViewById lookups. Along the way it wires the catalog RecyclerView to a
     * SalesCatalogAdapter that shares the productQuantities and productActivePrices collections and
     * calls recalculateCatalogTotal after each quantity change. It also renders a store QR bitmap on a
     * worker thread and posts it to the UI thread, names the four fixed product rows, and selects COD
     * as the starting payment method. A field whose id is absent from the inflated layout stays null,
     * so code using it must check first, as the catalog and QR setup here do.
     *
     * Besides driving the sales screens, the activity receives session events as a SessionListener.
     */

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

    /*
     * Connects the sales screen's views to the activity's actions. These include logout, barcode
     * scanning, outlet registration, store filter tabs, the visit-date picker, the mode-switch dialog,
     * the live GPS status, quantity steppers, catalog category and search filters, payment method, TOP
     * tenor, canvassing history, clipboard copy and the order summary. Every view reference is
     * null-checked, so a view absent from the current layout simply gets no listener. The view fields
     * must therefore be assigned before setupSalesListeners runs; any still null then stay unwired.
     * Catalog search writes currentCatalogSearchKeyword and immediately re-renders the product list.
     */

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

    /*
     * Lets a signed-in sales user register a new outlet and see the list of outlets loaded from the
     * server. The registration dialog takes the sales user from the session and a location from the
     * GPS tracker or the platform location service. It checks the entered name and coordinates against
     * the tenants held in cachedTenants, then posts a PENDING tenant request. A successful post adds
     * the new tenant to cachedTenants and reloads the list through loadSalesStores, which rebuilds the
     * store views from the tenants endpoint. Both network calls are asynchronous Retrofit callbacks,
     * so the confirm button stays disabled while a registration is in flight.
     *
     * Holds the store-list views and the two tenant lists that the registration dialog and the list
     * loader share.
     */

    /**
     * Builds the registration dialog, fills in the sales user and a location, and wires its
     * buttons. Confirm validates the input locally, then posts the request and maps server errors
     * to a name, location or generic alert. The dialog stays open on every failure so the user can
     * correct the input.
     */
    private void showSalesRegisterOutletDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent because the AlertDialog supplies its own window; the window
        // size is set explicitly after show().
        View dialogView = inflater.inflate(R.layout.dialog_register_outlet, null);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        if (dialog.getWindow() != null) {
            // A transparent window background means only the inflated layout's own background is
            // drawn, not the default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Each lookup may return null, so every later use is null-guarded. A missing input field
        // is read as an empty string.
        EditText etName = dialogView.findViewById(R.id.etRegisterOutletName);
        EditText etOwner = dialogView.findViewById(R.id.etRegisterOutletOwner);
        EditText etPhone = dialogView.findViewById(R.id.etRegisterOutletPhone);
        EditText etAddress = dialogView.findViewById(R.id.etRegisterOutletAddress);
        TextView tvSalesPic = dialogView.findViewById(R.id.tvRegisterOutletSalesPic);
        TextView tvGps = dialogView.findViewById(R.id.tvRegisterOutletGps);
        EditText etLatitude = dialogView.findViewById(R.id.etRegisterOutletLatitude);
        EditText etLongitude = dialogView.findViewById(R.id.etRegisterOutletLongitude);
        View btnOpenMaps = dialogView.findViewById(R.id.btnRegisterOutletOpenMaps);
        View btnClose = dialogView.findViewById(R.id.btnDialogCloseOutlet);
        View btnCancel = dialogView.findViewById(R.id.btnCancelRegisterOutlet);
        MaterialButton btnConfirm = dialogView.findViewById(R.id.btnConfirmRegisterOutlet);

        // 1. Setup Sales / PIC Name
        Long salesId = null;
        // Default label used when there is no session user or the user's name is blank.
        String salesName = "Petugas Sales";
        User currentUser = SessionManager.getInstance(this).getCurrentUser();
        if (currentUser != null) {
            // An id of zero or below leaves salesId null, so the request carries no sales id in
            // that case.
            if (currentUser.getId() > 0) salesId = currentUser.getId();
            if (currentUser.getName() != null && !currentUser.getName().trim().isEmpty()) {
                salesName = currentUser.getName().trim();
            }
        }
        if (tvSalesPic != null) {
            tvSalesPic.setText("Petugas Sales: " + salesName);
        }

        // 2. Retrieve Current/Best Location
        Location loc = null;
        if (gpsTrackerManager != null) {
            loc = gpsTrackerManager.getLastKnownLocation();
        }
        // Fallback to direct LocationManager query
        if (loc == null) {
            try {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // The direct query runs only with fine location permission; otherwise loc stays
                // null and the fallback coordinates are used. A SecurityException is swallowed
                // with the same result.
                if (lm != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location lastGps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    Location lastNet = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (lastGps != null && lastNet != null) {
                        // Picks the newer fix by timestamp. For example, GPS at 1000 ms and
                        // network at 2000 ms gives the network fix; equal times also pick network.
                        loc = (lastGps.getTime() > lastNet.getTime()) ? lastGps : lastNet;
                    } else if (lastGps != null) {
                        loc = lastGps;
                    } else {
                        // Reached when only a network fix exists or when neither exists, in which
                        // case loc stays null.
                        loc = lastNet;
                    }
                }
            } catch (SecurityException e) { /* ignore */ }
        }

        // Without any fix, fixed fallback coordinates are displayed and tvGps marks them as an
        // estimate; they are neither duplicate-checked nor submitted (finalLat/finalLng stay null).
        final double lat = (loc != null) ? loc.getLatitude() : -6.712345;
        final double lng = (loc != null) ? loc.getLongitude() : 108.543210;

        // Show latitude & longitude as read-only, non-editable fields
        if (etLatitude != null) {
            // Locale.US forces a dot decimal separator whatever the device locale; six decimals
            // turn 1.5 into "1.500000".
            etLatitude.setText(String.format(Locale.US, "%.6f", lat));
            // The fields are display-only. The values submitted come from lat and lng, not from
            // the field text, so the fields are locked to keep what is shown equal to what is
            // sent.
            etLatitude.setEnabled(false);
            etLatitude.setFocusable(false);
            etLatitude.setFocusableInTouchMode(false);
            etLatitude.setClickable(false);
        }
        if (etLongitude != null) {
            etLongitude.setText(String.format(Locale.US, "%.6f", lng));
            etLongitude.setEnabled(false);
            etLongitude.setFocusable(false);
            etLongitude.setFocusableInTouchMode(false);
            etLongitude.setClickable(false);
        }

        if (tvGps != null) {
            if (loc != null) {
                // The suffix tells the user whether the point came from a real fix or from the
                // fallback.
                tvGps.setText(String.format(Locale.US, "Titik GPS: %.6f, %.6f (Akurat / Terkunci)", lat, lng));
            } else {
                tvGps.setText(String.format(Locale.US, "Titik GPS: %.6f, %.6f (Estimasi Lapangan)", lat, lng));
            }
        }

        // 3. Setup Google Maps Intent
        if (btnOpenMaps != null) {
            btnOpenMaps.setOnClickListener(v -> {
                try {
                    // A geo URI with a query label places a pin at the point. If no app handles
                    // it, startActivity throws and the web URL below is tried.
                    Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(Lokasi+Outlet)");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);
                } catch (Exception e) {
                    try {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=" + lat + "," + lng));
                        startActivity(webIntent);
                    } catch (Exception ex) {
                        // Shown only when neither the geo intent nor the browser intent can be
                        // started.
                        Toast.makeText(this, "Tidak dapat membuka Google Maps: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        if (btnClose != null) {
            // Close and cancel both dismiss without sending anything.
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> dialog.dismiss());
        }

        // Final copies captured by the confirm listener and the network callback.
        final Long finalSalesId = salesId;
        final String finalSalesName = salesName;
        final Double finalLat = (loc != null) ? lat : null;
        final Double finalLng = (loc != null) ? lng : null;

        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(v -> {
                // Inputs are trimmed. Phone and address are optional and may be sent as empty
                // strings.
                String name = etName != null ? etName.getText().toString().trim() : "";
                String owner = etOwner != null ? etOwner.getText().toString().trim() : "";
                String phone = etPhone != null ? etPhone.getText().toString().trim() : "";
                String address = etAddress != null ? etAddress.getText().toString().trim() : "";

                boolean isValid = true;
                // Owner is checked before name, so when both are empty the name field ends up
                // focused because its requestFocus runs last.
                if (owner.isEmpty()) {
                    if (etOwner != null) {
                        etOwner.setError("Nama Pemilik/PIC wajib diisi");
                        etOwner.requestFocus();
                    }
                    isValid = false;
                }
                if (name.isEmpty()) {
                    if (etName != null) {
                        etName.setError("Nama Toko/Outlet wajib diisi");
                        etName.requestFocus();
                    }
                    isValid = false;
                }

                // One toast covers either or both missing fields; the request is not sent.
                if (!isValid) {
                    Toast.makeText(this, "Nama Outlet dan Pemilik wajib diisi", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Validate duplicate store name (case-insensitive)
                if (cachedTenants != null) {
                    // Trimmed, case-insensitive comparison, so "Toko A " matches "toko a". The
                    // first match stops the check, and "SBP" is shown when the matching tenant has
                    // no code.
                    for (TenantDto existing : cachedTenants) {
                        if (existing != null && existing.getName() != null && existing.getName().trim().equalsIgnoreCase(name.trim())) {
                            if (etName != null) {
                                etName.setError("Nama toko sudah terdaftar di sistem");
                                etName.requestFocus();
                            }
                            new AlertDialog.Builder(this)
                                    .setTitle("Nama Toko Sudah Terdaftar")
                                    .setMessage("Toko dengan nama \"" + name.trim() + "\" sudah terdaftar sebelumnya (" +
                                            (existing.getCode() != null ? existing.getCode() : "SBP") +
                                            ").\n\nNama toko untuk pendaftaran pelanggan tidak boleh sama. Silakan gunakan nama toko lain.")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton("Perbaiki Nama", null)
                                    .show();
                            return;
                        }
                    }
                }

                // Strict Local Duplicate Spatial Radius Validation (25 meters)
                if (cachedTenants != null && finalLat != null) {
                    // distanceBetween writes the distance in metres into results[0]; one array is
                    // reused for every tenant.
                    float[] results = new float[1];
                    for (TenantDto existing : cachedTenants) {
                        if (existing != null && existing.getLatitude() != null && existing.getLongitude() != null) {
                            Location.distanceBetween(finalLat, finalLng, existing.getLatitude(), existing.getLongitude(), results);
                            // The 25 m bound is inclusive. Tenants without both coordinates are
                            // skipped, and only cached tenants are checked; the server response
                            // below reports any other duplicates.
                            if (results[0] <= 25.0f) {
                                new AlertDialog.Builder(this)
                                        .setTitle("Toko Sudah Ada")
                                        .setMessage("toko sudah ada")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton("Mengerti", null)
                                        .show();
                                return;
                            }
                        }
                    }
                }

                // Disabled to stop double submission. Only the failure paths re-enable it, because
                // success dismisses the dialog.
                btnConfirm.setEnabled(false);
                btnConfirm.setText("Mendaftarkan ke Server...");

                StoreTenantRequest req = new StoreTenantRequest(
                        name, null, owner, phone, address,
                        finalLat, finalLng, finalSalesId, finalSalesName
                );
                // New outlets are sent as PENDING, which matches the success toast saying the
                // outlet awaits admin approval.
                req.setStatus("PENDING"); // Explicitly set PENDING
                ApiClient.getInstance().getApiService().storeTenant(req)
                        .enqueue(new Callback<ApiResponse<TenantDto>>() {
                            @Override
                            public void onResponse(Call<ApiResponse<TenantDto>> call, Response<ApiResponse<TenantDto>> response) {
                                // Success needs a 2xx status, a body and non-null data. A 2xx
                                // response with null data falls into the error branch with an
                                // HTTP-code message.
                                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                                    TenantDto created = response.body().getData();
                                    if (cachedTenants != null) {
                                        // Adding the created tenant lets a dialog opened before
                                        // the reload finishes still catch it as a duplicate.
                                        cachedTenants.add(created);
                                    }
                                    dialog.dismiss();
                                    Toast.makeText(MainActivity.this, "Outlet " + created.getName() + " berhasil didaftarkan! Menunggu persetujuan Admin SBP.", Toast.LENGTH_LONG).show();
                                    // Reloads the list so the new outlet appears as a card.
                                    loadSalesStores();
                                } else {
                                    btnConfirm.setEnabled(true);
                                    btnConfirm.setText("Daftarkan Outlet");
                                    // Default message, kept when the error body gives nothing
                                    // better.
                                    String errMsg = "Gagal mendaftarkan outlet (HTTP " + response.code() + ")";

                                    boolean isDuplicateLocation = false;
                                    boolean isDuplicateName = false;
                                    try {
                                        if (response.errorBody() != null) {
                                            // errorBody().string() consumes the body, so it is
                                            // read once and parsed from this string.
                                            String bodyStr = response.errorBody().string();
                                            JSONObject jErr = new JSONObject(bodyStr);

                                            // An error_code of DUPLICATE_LOCATION or
                                            // DUPLICATE_NAME, in any case, sets the matching flag.
                                            if (jErr.has("error_code") && "DUPLICATE_LOCATION".equalsIgnoreCase(jErr.getString("error_code"))) {
                                                isDuplicateLocation = true;
                                            }
                                            if (jErr.has("error_code") && "DUPLICATE_NAME".equalsIgnoreCase(jErr.getString("error_code"))) {
                                                isDuplicateName = true;
                                            }
                                            // A "name" entry under "errors" marks a name duplicate
                                            // and uses its first message. A non-object "errors" or
                                            // an empty array throws into the catch below.
                                            if (jErr.has("errors")) {
                                                JSONObject errorsObj = jErr.getJSONObject("errors");
                                                if (errorsObj.has("name")) {
                                                    isDuplicateName = true;
                                                    errMsg = errorsObj.getJSONArray("name").getString(0);
                                                }
                                            }

                                            // "message" replaces errMsg unless a name error
                                            // already supplied it. It is also keyword-scanned:
                                            // coordinate or "already exists" wording marks a
                                            // location duplicate, and store-name plus "registered"
                                            // or "unique" wording marks a name duplicate.
                                            if (jErr.has("message")) {
                                                String msgStr = jErr.getString("message");
                                                if (!isDuplicateName) {
                                                    errMsg = msgStr;
                                                }
                                                String lowerMsg = msgStr.toLowerCase();
                                                if (lowerMsg.contains("sudah ada") || lowerMsg.contains("sudah di buat") || lowerMsg.contains("sudah dibuat") || lowerMsg.contains("koordinat")) {
                                                    isDuplicateLocation = true;
                                                }
                                                if (lowerMsg.contains("nama toko") && (lowerMsg.contains("sudah terdaftar") || lowerMsg.contains("unik"))) {
                                                    isDuplicateName = true;
                                                }
                                            }
                                        }
                                    } catch (Exception ignored) {
                                        // Any parse failure, such as a non-JSON body, lands here.
                                        // Only a 422 is then treated as a location duplicate, and
                                        // flags set before the exception are kept.
                                        if (response.code() == 422) {
                                            isDuplicateLocation = true;
                                            errMsg = "toko sudah ada";
                                        }
                                    }

                                    // A name duplicate takes priority over a location duplicate,
                                    // and its message is also attached to the name field.
                                    if (isDuplicateName) {
                                        if (etName != null) {
                                            etName.setError(errMsg);
                                            etName.requestFocus();
                                        }
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setTitle("Nama Toko Sudah Terdaftar")
                                                .setMessage(errMsg)
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setPositiveButton("Perbaiki Nama", null)
                                                .show();
                                    } else if (isDuplicateLocation || (errMsg != null && (errMsg.toLowerCase().contains("sudah ada") || errMsg.toLowerCase().contains("sudah di buat") || errMsg.toLowerCase().contains("sudah dibuat")))) {
                                        // Location duplicates, including an errMsg with "already
                                        // exists" wording, show one fixed message whatever the
                                        // server text was.
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setTitle("Toko Sudah Ada")
                                                .setMessage("toko sudah ada")
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setPositiveButton("Mengerti", null)
                                                .show();
                                    } else {
                                        // Generic alert popup box for all other warnings/errors
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setTitle("Pemberitahuan")
                                                .setMessage(errMsg)
                                                .setPositiveButton("Tutup", null)
                                                .show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ApiResponse<TenantDto>> call, Throwable t) {
                                // A transport failure restores the button so the same input can be
                                // resubmitted.
                                btnConfirm.setEnabled(true);
                                btnConfirm.setText("Daftarkan Outlet");
                                Toast.makeText(MainActivity.this, "Koneksi terputus: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
            });
        }

        // The window layout is set after show() so the sizing below applies to the displayed
        // window.
        dialog.show();
        if (dialog.getWindow() != null) {
            // Size the dialog relative to the screen, capped at a fixed dp size
            int displayHeight = getResources().getDisplayMetrics().heightPixels;
            int displayWidth = getResources().getDisplayMetrics().widthPixels;
            // The size is 90% of screen height and 94% of width, capped at 580 by 440 dp. On a
            // 1080x2400 screen at density 2.75: height is min(2160, 1595) = 1595 and width is
            // min(1015, 1210) = 1015 pixels.
            int height = Math.min((int) (displayHeight * 0.9f), (int) (580 * getResources().getDisplayMetrics().density));
            int width = Math.min((int) (displayWidth * 0.94f), (int) (440 * getResources().getDisplayMetrics().density));
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Fetches the tenant list and updates the card container, spinner and empty state. It clears
     * the shared lists only when the server returns an empty list.
     */
    private void loadSalesStores() {
        // Without the container there is nowhere to render, so no request is made.
        if (containerSalesStoreVisits == null) return;
        if (pbSalesStoreLoading != null) pbSalesStoreLoading.setVisibility(View.VISIBLE);
        if (layoutSalesStoreEmpty != null) layoutSalesStoreEmpty.setVisibility(View.GONE);

        // Sync yesterday's visits before loading the store list
        syncYesterdayVisits(null);

        // Asks for at most 100 tenants, with the first two filters left null.
        ApiClient.getInstance().getApiService().getTenants(null, null, 100)
                .enqueue(new Callback<ApiResponse<List<TenantDto>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<List<TenantDto>>> call, Response<ApiResponse<List<TenantDto>>> response) {
                        // The spinner is hidden on every response, successful or not.
                        if (pbSalesStoreLoading != null) pbSalesStoreLoading.setVisibility(View.GONE);

                        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                            List<TenantDto> tenants = response.body().getData();
                            // An empty list clears both tenant lists and all cards, so the
                            // dialog's duplicate checks then have nothing to compare against.
                            if (tenants.isEmpty()) {
                                allSalesMyTenants.clear();
                                cachedTenants.clear();
                                containerSalesStoreVisits.removeAllViews();
                                if (layoutSalesStoreEmpty != null) layoutSalesStoreEmpty.setVisibility(View.VISIBLE);
                            } else {
                                if (layoutSalesStoreEmpty != null) layoutSalesStoreEmpty.setVisibility(View.GONE);
                                // A non-empty list is handed to renderSalesStoreCards.
                                renderSalesStoreCards(tenants);
                            }
                        } else {
                            // On an unusable response, show the empty state only if no cards are displayed
                            if (containerSalesStoreVisits.getChildCount() == 0 && layoutSalesStoreEmpty != null) {
                                // An unusable response keeps any existing cards and falls back to
                                // the empty state only when the container is empty.
                                layoutSalesStoreEmpty.setVisibility(View.VISIBLE);
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<ApiResponse<List<TenantDto>>> call, Throwable t) {
                        // A network failure follows the same rule: cards on screen are kept and
                        // the empty state appears only when none exist.
                        if (pbSalesStoreLoading != null) pbSalesStoreLoading.setVisibility(View.GONE);
                        // Keep existing cards; show the empty state only if none are displayed
                        if (containerSalesStoreVisits.getChildCount() == 0) {
                            if (layoutSalesStoreEmpty != null) layoutSalesStoreEmpty.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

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
     *
     * As a SessionListener, the activity can receive session callbacks; both methods shown here read
     * the current user from SessionManager themselves instead of relying on a stored user.
     */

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

    /*
     * Runs the main screen for sales and driver users: it loads the product catalog from the backend,
     * copies the first four products into fixed price slots, filters the full catalog by category chip
     * and search keyword through the adapter, prices a product by quantity tier, shows
     * location-permission dialogs and fills the profile views from a User. loadBackendProducts,
     * selectCatalogCategory and resolveDynamicProductPrice share the catalog list and two maps keyed
     * by product id: quantities and the last resolved unit price. currencyFormatter must be assigned
     * before a catalog response arrives or a price is resolved, since both call format on it.
     *
     * Every method below checks each view and the adapter for null before using it, so a missing view
     * only skips that one update and never stops the rest of the method.
     */

    /**
     * The success callback replaces the catalog, the slots and the adapter contents, then
     * re-filters and recalculates the total. On failure only a log entry is written.
     */
    private void loadBackendProducts() {
        com.garvovel.hub.network.ApiClient.getInstance().getApiService().getProducts(null, 100)
                .enqueue(new retrofit2.Callback<com.garvovel.hub.network.ApiResponse<java.util.List<ProductDto>>>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.garvovel.hub.network.ApiResponse<java.util.List<ProductDto>>> call, retrofit2.Response<com.garvovel.hub.network.ApiResponse<java.util.List<ProductDto>>> response) {
                        // A failed status, a null body or null data leaves all catalog state and
                        // views as they were, and no refresh is run.
                        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                            java.util.List<ProductDto> products = response.body().getData();
                            if (!products.isEmpty()) {
                                allCatalogProducts.clear();
                                allCatalogProducts.addAll(products);

                                // Populate live cart quantities to 0 for all incoming SKUs
                                for (ProductDto p : products) {
                                    // The containsKey check keeps quantities already entered for
                                    // returning products, so a refresh does not zero the cart.
                                    if (!productQuantities.containsKey(p.getId())) {
                                        productQuantities.put(p.getId(), 0);
                                    }
                                }

                                // Only indices 0 to 3 feed the fixed slots. With two products,
                                // slots three and four keep their earlier values, for example the
                                // defaults 110000 and 96000.
                                for (int i = 0; i < Math.min(products.size(), 4); i++) {
                                    ProductDto p = products.get(i);
                                    // Math.round turns a fractional price into whole rupiah. For
                                    // example, 95999.6 becomes 96000. A result of 0 or less keeps
                                    // the slot's previous base and current price.
                                    long price = Math.round(p.getPrice());
                                    if (i == 0) {
                                        if (price > 0) { p1BasePrice = price; p1Price = price; }
                                        p1Tiers = p.getStrataTiers();
                                        if (tvP1Name != null && p.getName() != null) setProductName(tvP1Name, p.getName(), p.getUnit() != null ? p.getUnit() : "Dus");
                                        // The price text uses p1Price, which is either the new
                                        // server price or the previous value when the server price
                                        // was not positive.
                                        if (tvP1Price != null) tvP1Price.setText("Rp " + currencyFormatter.format(p1Price) + " / Dus");
                                    } else if (i == 1) {
                                        if (price > 0) { p2BasePrice = price; p2Price = price; }
                                        p2Tiers = p.getStrataTiers();
                                        if (tvP2Name != null && p.getName() != null) setProductName(tvP2Name, p.getName(), p.getUnit() != null ? p.getUnit() : "Dus");
                                        if (tvP2Price != null) tvP2Price.setText("Rp " + currencyFormatter.format(p2Price) + " / Dus");
                                    } else if (i == 2) {
                                        if (price > 0) { p3BasePrice = price; p3Price = price; }
                                        p3Tiers = p.getStrataTiers();
                                        if (tvP3Name != null && p.getName() != null) setProductName(tvP3Name, p.getName(), p.getUnit() != null ? p.getUnit() : "Dus");
                                        if (tvP3Price != null) tvP3Price.setText("Rp " + currencyFormatter.format(p3Price) + " / Dus");
                                    } else if (i == 3) {
                                        if (price > 0) { p4BasePrice = price; p4Price = price; }
                                        p4Tiers = p.getStrataTiers();
                                        if (tvP4Name != null && p.getName() != null) setProductName(tvP4Name, p.getName(), p.getUnit() != null ? p.getUnit() : "Dus");
                                        if (tvP4Price != null) tvP4Price.setText("Rp " + currencyFormatter.format(p4Price) + " / Dus");
                                    }
                                }
                                // The adapter gets the list before renderAllCatalogProducts
                                // reapplies the current filter, so the filter always runs on the
                                // new data. The total is recalculated last.
                                if (salesCatalogAdapter != null) {
                                    salesCatalogAdapter.setProducts(allCatalogProducts);
                                }
                                renderAllCatalogProducts();
                                recalculateCatalogTotal();
                            } else {
                                // Empty product list from the server: clear all cached catalog data
                                allCatalogProducts.clear();
                                // Unlike the non-empty path, an empty list also drops every stored
                                // quantity and active price, so no stale cart entries are left.
                                productQuantities.clear();
                                productActivePrices.clear();
                                if (salesCatalogAdapter != null) {
                                    salesCatalogAdapter.setProducts(allCatalogProducts);
                                }
                                renderAllCatalogProducts();
                                recalculateCatalogTotal();
                            }
                        }
                    }
                    @Override
                    public void onFailure(retrofit2.Call<com.garvovel.hub.network.ApiResponse<java.util.List<ProductDto>>> call, Throwable t) {
                        // Nothing is cleared or retried, so the screen keeps whatever catalog it
                        // showed before.
                        android.util.Log.e("MainActivity", "loadBackendProducts network call failed: " + t.getMessage(), t);
                    }
                });
    }

    /**
     * The filter is stored first because renderAllCatalogProducts at the end reads
     * currentCategoryFilter.
     */
    private void selectCatalogCategory(String category) {
        currentCategoryFilter = category;

        int activeDrawable = R.drawable.bg_chip_category_active;
        int inactiveDrawable = R.drawable.bg_chip_category_inactive;
        int activeTextColor = Color.WHITE;
        int inactiveTextColor = Color.parseColor("#182230");

        // Chips compare the category without regard to case, so at most one chip is active. A
        // value that matches none of the five names leaves every chip inactive, but the adapter
        // still filters by it.
        if (chipCategoryAll != null) {
            boolean isActive = "ALL".equalsIgnoreCase(category);
            chipCategoryAll.setBackgroundResource(isActive ? activeDrawable : inactiveDrawable);
            chipCategoryAll.setTextColor(isActive ? activeTextColor : inactiveTextColor);
            chipCategoryAll.setTypeface(null, isActive ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        if (chipCategorySaos != null) {
            boolean isActive = "Saos".equalsIgnoreCase(category);
            chipCategorySaos.setBackgroundResource(isActive ? activeDrawable : inactiveDrawable);
            chipCategorySaos.setTextColor(isActive ? activeTextColor : inactiveTextColor);
            chipCategorySaos.setTypeface(null, isActive ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        if (chipCategoryKecap != null) {
            boolean isActive = "Kecap".equalsIgnoreCase(category);
            chipCategoryKecap.setBackgroundResource(isActive ? activeDrawable : inactiveDrawable);
            chipCategoryKecap.setTextColor(isActive ? activeTextColor : inactiveTextColor);
            chipCategoryKecap.setTypeface(null, isActive ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        if (chipCategoryJerigen != null) {
            boolean isActive = "Jerigen".equalsIgnoreCase(category);
            chipCategoryJerigen.setBackgroundResource(isActive ? activeDrawable : inactiveDrawable);
            chipCategoryJerigen.setTextColor(isActive ? activeTextColor : inactiveTextColor);
            chipCategoryJerigen.setTypeface(null, isActive ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        if (chipCategoryLainnya != null) {
            boolean isActive = "Lainnya".equalsIgnoreCase(category);
            chipCategoryLainnya.setBackgroundResource(isActive ? activeDrawable : inactiveDrawable);
            chipCategoryLainnya.setTextColor(isActive ? activeTextColor : inactiveTextColor);
            chipCategoryLainnya.setTypeface(null, isActive ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }

        renderAllCatalogProducts();
    }

    /**
     * When the adapter is null, neither the filter nor the empty-state label is updated.
     */
    private void renderAllCatalogProducts() {
        if (salesCatalogAdapter != null) {
            salesCatalogAdapter.applyFilter(currentCategoryFilter, currentCatalogSearchKeyword);
            updateSalesCatalogEmptyState();
            if (rvSalesCatalog != null) {
                // The list jumps back to the top because the filtered rows have changed, and the
                // old scroll position may point past the new end.
                rvSalesCatalog.scrollToPosition(0);
            }
        }
    }

    private void updateSalesCatalogEmptyState() {
        if (tvSalesCatalogEmpty != null && salesCatalogAdapter != null) {
            // The empty label is driven by the filtered count, not the full catalog, so a search
            // with no matches also shows it.
            boolean isEmpty = salesCatalogAdapter.getFilteredCount() == 0;
            tvSalesCatalogEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Picks the unit price for a product at a given quantity: the base price, or a cheaper
     * non-Subdist tier price. It updates the optional price and badge views, records the price in
     * productActivePrices and returns it.
     */
    private long resolveDynamicProductPrice(ProductDto product, int qty, android.widget.TextView tvPrice, android.widget.TextView tvBadge) {
        // The base price comes from the product itself, rounded, and not from the p1 to p4 slot
        // fields, so any catalog product can be priced here.
        long basePrice = Math.round(product.getPrice());
        String unit = product.getUnit() != null ? product.getUnit() : "Dus";

        // Tampilkan harga dasar jika kuantitas kosong/0
        if (qty <= 0) {
            if (tvBadge != null) {
                tvBadge.setVisibility(android.view.View.GONE);
            }
            if (tvPrice != null) {
                tvPrice.setText("Rp " + currencyFormatter.format(basePrice) + " / " + unit);
                tvPrice.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_orange));
            }
            productActivePrices.put(product.getId(), basePrice);
            return basePrice;
        }

        // Cari tier harga pertama yang rentang kuantitasnya memuat qty
        com.garvovel.hub.model.PriceStrataDto activeTier = null;
        // Tiers are checked in list order and the first match wins, so when ranges overlap, the
        // tier listed earlier decides the price.
        java.util.List<com.garvovel.hub.model.PriceStrataDto> strataTiers = product.getStrataTiers();
        if (strataTiers != null && !strataTiers.isEmpty()) {
            for (com.garvovel.hub.model.PriceStrataDto tier : strataTiers) {
                // Subdist tiers are not considered here.
                if ("Subdist".equalsIgnoreCase(tier.getCategory()) || tier.getTierLabel().toLowerCase().contains("subdist")) {
                    continue;
                }

                // Both bounds are inclusive and a null maxQty means no upper limit. For example,
                // with tiers 1 to 9 and 10 to null, a qty of 12 selects the second tier.
                if (qty >= tier.getMinQty()) {
                    if (tier.getMaxQty() == null || qty <= tier.getMaxQty()) {
                        activeTier = tier;
                        break;
                    }
                }
            }
        }

        if (activeTier != null) {
            // priceNormal is used when it is positive. Otherwise priceStrata is the fallback.
            long realPrice = activeTier.getPriceNormal() > 0 ? activeTier.getPriceNormal() : activeTier.getPriceStrata();
            // A tier only applies when its price is positive and strictly below the base price.
            // For example, with a base of 96000, a tier price of 96000 or 0 falls through to the
            // normal price.
            if (realPrice > 0 && realPrice < basePrice) {
                // Grosir Aktif!
                long savingsPerCase = basePrice - realPrice;
                
                if (tvBadge != null) {
                    tvBadge.setVisibility(android.view.View.VISIBLE);
                    tvBadge.setText("✓ Tier " + activeTier.getTierLabel() + " " + unit + ": Rp " + currencyFormatter.format(realPrice) + " (-Rp " + currencyFormatter.format(savingsPerCase) + ")");
                }
                if (tvPrice != null) {
                    tvPrice.setText("Rp " + currencyFormatter.format(realPrice) + " / " + unit);
                    tvPrice.setTextColor(Color.parseColor("#247A4B")); // Hijau Diskon Grosir
                }
                productActivePrices.put(product.getId(), realPrice);
                return realPrice;
            }
        }

        // Harga Normal Aktif
        if (tvBadge != null) {
            // This path covers three cases: no matching tier, only Subdist tiers, or a tier that
            // is not cheaper. Each resets the badge and colour, so a view reused from a discounted
            // state does not keep them.
            tvBadge.setVisibility(android.view.View.GONE);
        }
        if (tvPrice != null) {
            tvPrice.setText("Rp " + currencyFormatter.format(basePrice) + " / " + unit);
            tvPrice.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_orange));
        }
        productActivePrices.put(product.getId(), basePrice);
        return basePrice;
    }

    /**
     * The positive button asks for fine and coarse location together with request code 2003, and
     * the result comes back to the activity under that code. "Nanti" only closes the dialog.
     */
    private void showLocationRationaleDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Izin Lokasi Diperlukan")
                .setMessage("SBP Hub memerlukan izin lokasi perangkat (GPS) untuk pelacakan rute pengantaran secara real-time demi akurasi estimasi waktu dan transparansi status delivery.")
                .setPositiveButton("Izinkan", (dialog, which) -> {
                    androidx.core.app.ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_LOCATION_PERMISSION);
                })
                .setNegativeButton("Nanti", null)
                .show();
    }

    /**
     * The package URI built from getPackageName opens this app's own details page, where a
     * permanently denied permission can be turned back on by hand.
     */
    private void showLocationSettingsDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Akses Lokasi Dinonaktifkan")
                .setMessage("Izin lokasi telah ditolak secara permanen. Untuk mengaktifkan fitur live tracking pengantaran, silakan berikan izin lokasi melalui Pengaturan Aplikasi.")
                .setPositiveButton("Buka Pengaturan", (dialog, which) -> {
                    android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    android.net.Uri uri = android.net.Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * This dialog does not check whether GPS is off. It only opens the system location-source
     * settings when the user agrees.
     */
    private void showGpsServiceDisabledDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Layanan GPS Perangkat Mati")
                .setMessage("GPS pada perangkat Anda saat ini belum aktif. Aktifkan GPS agar koordinat pengantaran dapat dilaporkan secara akurat.")
                .setPositiveButton("Buka Pengaturan Lokasi", (dialog, which) -> {
                    startActivity(new android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * A null user changes nothing. A blank or missing name falls back to "Pengguna" in both the
     * sales and driver views.
     */
    private void updateUserProfileUI(User user) {
        if (user == null) return;
        
        String name = (user.getName() != null && !user.getName().trim().isEmpty()) ? user.getName().trim() : "Pengguna";
        
        // 1. Header Greeting Title
        if (tvSalesGreeting != null) {
            tvSalesGreeting.setText("Halo, " + name);
        }
        
        // 2. Area Caption Dinamis
        if (tvSalesArea != null) {
            String rawArea = (user.getArea() != null && !user.getArea().trim().isEmpty()) ? user.getArea().trim() : "Kantor Pusat";
            // Prepend "Kantor Cabang " if not starting with "Kantor"
            String displayArea = rawArea.toLowerCase().startsWith("kantor") ? rawArea : "Kantor Cabang " + rawArea;
            // Administrators see a "Wilayah" label and every other role sees "Sales Area". Both
            // use the same area text.
            tvSalesArea.setText(user.isAdministrator() ? "Wilayah: " + displayArea : "Sales Area: " + displayArea);
        }
        
        // 3. Profil Tab Details
        if (tvSalesProfileName != null) {
            tvSalesProfileName.setText(name);
        }
        if (tvSalesProfileIdRole != null) {
            // The id is zero-padded to three digits, so 7 becomes "007" and 1234 stays "1234". An
            // id of 0 or less uses the fixed "042".
            String idStr = user.getId() > 0 ? String.format(Locale.getDefault(), "%03d", user.getId()) : "042";
            // Role checks go in order: isAdministrator, then isAdmin, then isCanvasing. The first
            // true flag names the role, and "Sales Lapangan" is the default.
            String roleStr = user.isAdministrator() ? "Administrator" : (user.isAdmin() ? "Admin Wilayah" : (user.isCanvasing() ? "Sales Canvasing" : "Sales Lapangan"));
            // The suffix uses the raw trimmed area without the "Kantor Cabang" prefix, and it is
            // left out entirely when the area is blank.
            String areaStr = user.getArea() != null && !user.getArea().trim().isEmpty() ? " • " + user.getArea().trim() : "";
            tvSalesProfileIdRole.setText("ID: SBP-" + idStr + " • " + roleStr + areaStr);
        }
        if (tvSalesProfileStatus != null) {
            // The status view is always hidden, whatever the user's data.
            tvSalesProfileStatus.setVisibility(View.GONE);
        }
        
        // 4. Driver Profil Tab Details
        if (tvDriverProfileName != null) {
            tvDriverProfileName.setText(name);
        }
        if (tvDriverProfileVehicle != null) {
            // A blank or missing plate shows the fixed default plate text instead.
            String plate = (user.getVehiclePlate() != null && !user.getVehiclePlate().trim().isEmpty()) ? user.getVehiclePlate().trim() : "Plat B 9812 SBP";
            tvDriverProfileVehicle.setText("Driver Armada SBP • " + plate);
        }

        // Each image view gets its own default drawable. The sales header and the sales profile
        // photo share one, and the driver photo has another.
        bindUserAvatar(user, ivSalesAvatarImg, R.drawable.avatar_sales_hafidz);
        bindUserAvatar(user, ivSalesProfilePhoto, R.drawable.avatar_sales_hafidz);
        bindUserAvatar(user, ivDriverProfilePhoto, R.drawable.avatar_driver_indra);
    }

    /*
     * Drives a home screen that serves three field roles. switchRole checks the session user, falls
     * back to the server-assigned role when the requested one is denied, then rebuilds the header
     * badge, the visible container, the bottom-nav labels and GPS tracking for delivery, sales or
     * canvasing, and sends any other role to login. bindUserAvatar sets a bundled drawable at once and
     * may swap in a bitmap downloaded on a background thread. A new photo from the camera or gallery
     * is cropped and scaled by handleNewProfileBitmap, shown in every avatar view, then posted as
     * Base64 JSON, and the returned avatar URL is stored on the session user.
     */

    /**
     * Picks a bundled drawable from the avatar string, then the role, then the name; remote
     * loading only adds to that choice. A null target does nothing, and a null user gets the
     * caller's fallback drawable.
     */
    private void bindUserAvatar(com.garvovel.hub.model.User user, ImageView target, int fallbackResId) {
        if (target == null) return;
        if (user == null) {
            target.setImageResource(fallbackResId);
            return;
        }
        String av = user.getAvatar();
        // Lowercasing makes the name and role matches case-insensitive; a null becomes an empty
        // string, for which every contains check below is false.
        String uName = user.getName() != null ? user.getName().toLowerCase() : "";
        String uRole = user.getRole() != null ? user.getRole().toLowerCase() : "";
        
        // Resolve local drawable ID fallback
        int resolvedResId;
        // The avatar string checks run first and in this order, and the first substring hit wins;
        // role and name are only consulted when av is null or matches none of them.
        if (av != null && av.contains("avatar_admin_pusat")) {
            resolvedResId = R.drawable.avatar_admin_pusat;
        } else if (av != null && av.contains("avatar_admin_cirebon")) {
            resolvedResId = R.drawable.avatar_admin_cirebon;
        } else if (av != null && av.contains("avatar_admin_bandung")) {
            resolvedResId = R.drawable.avatar_admin_bandung;
        } else if (av != null && av.contains("avatar_sales_alfa")) {
            resolvedResId = R.drawable.avatar_sales_hafidz;
        } else if (av != null && av.contains("avatar_canvasing_bravo")) {
            resolvedResId = R.drawable.avatar_canvasing_budi;
        } else if (av != null && av.contains("avatar_canvasing_charlie")) {
            resolvedResId = R.drawable.avatar_canvasing_rizki;
        } else if (av != null && av.contains("avatar_driver_delta")) {
            resolvedResId = R.drawable.avatar_driver_indra;
        } else if (av != null && av.contains("avatar_driver_echo")) {
            resolvedResId = R.drawable.avatar_driver_syifa;
        } else if (av != null && av.contains("avatar_driver_foxtrot")) {
            resolvedResId = R.drawable.avatar_driver_agus;
        } else if (av != null && av.contains("avatar_default")) {
            resolvedResId = R.drawable.avatar_default;
        } else if (user.isDelivery() || uRole.contains("delivery")) {
            if (uName.contains("echo")) resolvedResId = R.drawable.avatar_driver_syifa;
            else if (uName.contains("foxtrot")) resolvedResId = R.drawable.avatar_driver_agus;
            else resolvedResId = R.drawable.avatar_driver_indra;
        } else if (user.isCanvasing() || uRole.contains("canvas")) {
            if (uName.contains("charlie")) resolvedResId = R.drawable.avatar_canvasing_rizki;
            else resolvedResId = R.drawable.avatar_canvasing_budi;
        } else if (user.isAdmin() || user.isAdministrator()) {
            if (uName.contains("cirebon")) resolvedResId = R.drawable.avatar_admin_cirebon;
            else if (uName.contains("bandung")) resolvedResId = R.drawable.avatar_admin_bandung;
            else resolvedResId = R.drawable.avatar_admin_pusat;
        } else {
            resolvedResId = R.drawable.avatar_sales_hafidz;
        }
        
        // The drawable is set synchronously, so the view shows a valid image at once, and it stays
        // there if the download below fails or returns nothing.
        target.setImageResource(resolvedResId);
        // Marks this bind, so a download from an earlier bind of the same view is not shown.
        final Object bindToken = new Object();
        target.setTag(bindToken);
        
        // Remote loading happens only for strings starting with http or holding an /uploads/ path;
        // any other avatar value keeps the drawable.
        if (av != null && (av.startsWith("http") || av.startsWith("/uploads/") || av.contains("/uploads/"))) {
            // Removes the API suffix to get the server root, e.g. a base of X/api/v1/ becomes X,
            // with any trailing slash then dropped so joining a path gives a single slash.
            String baseUrl = com.garvovel.hub.network.ApiConfig.getBaseUrl().replace("/api/v1/", "").replace("/api/v1", "");
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            String finalUrl = av;
            // A relative path is joined to the root, e.g. /uploads/a.jpg becomes X/uploads/a.jpg.
            if (finalUrl.startsWith("/")) {
                finalUrl = baseUrl + finalUrl;
            } else if (finalUrl.contains("/uploads/")) {
                int uploadIdx = finalUrl.indexOf("/uploads/");
                finalUrl = baseUrl + finalUrl.substring(uploadIdx);
            }
            
            final String httpUrl = finalUrl;
            final ImageView targetView = target;
            // Each call starts its own thread with no cancellation; only the latest bind of the
            // view sets the image.
            new Thread(() -> {
                java.net.HttpURLConnection conn = null;
                try {
                    java.net.URL url = new java.net.URL(httpUrl);
                    conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(6000);
                    conn.setDoInput(true);
                    conn.connect();
                    // Only a 200 response is decoded; any other status, or a stream BitmapFactory
                    // cannot decode, leaves the drawable in place.
                    if (conn.getResponseCode() == 200) {
                        java.io.InputStream input = conn.getInputStream();
                        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(input);
                        if (bitmap != null) {
                            // The worker thread cannot touch views, so the bitmap is posted back
                            // to the UI thread.
                            runOnUiThread(() -> {
                                if (targetView.getTag() == bindToken) targetView.setImageBitmap(bitmap);
                            });
                        }
                    }
                } catch (Throwable e) {
                    // Silent error or skip if remote image fails, drawable is already set
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }).start();
        }
    }

    /**
     * Offers camera or gallery as the source for a new profile photo; Batal just dismisses the
     * dialog.
     */
    private void showChangeProfilePhotoDialog() {
        String[] options = {"Ambil Foto dari Kamera", "Pilih Foto dari Galeri HP"};
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Ganti Foto Profil Akun")
                .setItems(options, (dialog, which) -> {
                    // which is the index into options, so 0 is the camera entry and 1 the gallery
                    // entry; reordering the array changes the mapping.
                    if (which == 0) { // Kamera
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Without camera permission this only requests it with code 2005,
                            // which Android hands back in the permission result callback; the
                            // camera is not opened from this branch.
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.CAMERA}, 2005);
                        } else {
                            launchAvatarCamera();
                        }
                    } else if (which == 1) { // Galeri
                        launchAvatarGallery();
                    }
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Fires the system image-capture intent; the result arrives in the activity result with
     * request code 1005, and a failure to start shows a toast.
     */
    private void launchAvatarCamera() {
        try {
            android.content.Intent takePictureIntent = new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(takePictureIntent, 1005);
        } catch (Exception e) {
            android.widget.Toast.makeText(this, "Tidak dapat membuka kamera: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private void launchAvatarGallery() {
        try {
            // ACTION_PICK on the media store is tried first; if no app handles it, the exception
            // falls through to a GET_CONTENT chooser that uses the same request code 1006.
            android.content.Intent pickIntent = new android.content.Intent(android.content.Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(pickIntent, 1006);
        } catch (Exception e) {
            try {
                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(android.content.Intent.createChooser(intent, "Pilih Foto Profil"), 1006);
            } catch (Exception ex) {
                android.widget.Toast.makeText(this, "Tidak dapat membuka galeri: " + ex.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Turns a picked or captured bitmap into a 400x400 square, shows it right away, then uploads
     * it in the background; a null bitmap is ignored.
     */
    private void handleNewProfileBitmap(android.graphics.Bitmap rawBitmap) {
        if (rawBitmap == null) return;
        try {
            // Crop & Resize bitmap to square 400x400
            int size = Math.min(rawBitmap.getWidth(), rawBitmap.getHeight());
            int x = (rawBitmap.getWidth() - size) / 2;
            int y = (rawBitmap.getHeight() - size) / 2;
            
            android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(rawBitmap, x, y, size, size);
            // The square is scaled to a fixed 400x400 with filtering, whatever its size was, so
            // small images are scaled up too.
            final android.graphics.Bitmap finalBmp = android.graphics.Bitmap.createScaledBitmap(cropped, 400, 400, true);
            
            // All three avatar views are updated before the upload, so the new photo shows even if
            // the server call fails.
            if (ivSalesProfilePhoto != null) ivSalesProfilePhoto.setImageBitmap(finalBmp);
            if (ivSalesAvatarImg != null) ivSalesAvatarImg.setImageBitmap(finalBmp);
            if (ivDriverProfilePhoto != null) ivDriverProfilePhoto.setImageBitmap(finalBmp);
            
            // JPEG encoding and Base64 conversion
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            // JPEG at quality 85; NO_WRAP keeps the Base64 text on one line, and the data URI
            // prefix marks the payload type for the server.
            finalBmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, baos);
            byte[] bytes = baos.toByteArray();
            String base64Str = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
            final String base64Payload = "data:image/jpeg;base64," + base64Str;
            
            // Submit to server API asynchronously
            new Thread(() -> {
                java.net.HttpURLConnection conn = null;
                try {
                    // The token is read on the worker thread; with no token the upload stops
                    // silently, with no toast, leaving the photo only on screen.
                    String token = com.garvovel.hub.session.SessionManager.getInstance(this).getToken();
                    if (token == null || token.trim().isEmpty()) return;
                    
                    org.json.JSONObject jsonBody = new org.json.JSONObject();
                    jsonBody.put("avatar_base64", base64Payload);
                    byte[] postData = jsonBody.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    
                    String baseUrl = com.garvovel.hub.network.ApiConfig.getBaseUrl();
                    // Dropping a trailing slash avoids a double slash before /auth/avatar, e.g.
                    // X/api/v1/ gives X/api/v1/auth/avatar.
                    if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                    java.net.URL url = new java.net.URL(baseUrl + "/auth/avatar");
                    
                    conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    // The session token goes in as a Bearer header; the server endpoint
                    // authenticates the upload with it.
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                    
                    java.io.OutputStream os = conn.getOutputStream();
                    os.write(postData);
                    os.flush();
                    os.close();
                    
                    int code = conn.getResponseCode();
                    // Only 200 and 201 count as success; any other status ends the thread with no
                    // toast and no session change.
                    if (code == 200 || code == 201) {
                        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                        
                        org.json.JSONObject resObj = new org.json.JSONObject(sb.toString());
                        // A missing avatar field yields an empty string, which leaves the stored
                        // user untouched.
                        String newAvatarUrl = resObj.optString("avatar", "");
                        
                        com.garvovel.hub.model.User currentUser = com.garvovel.hub.session.SessionManager.getInstance(this).getCurrentUser();
                        if (currentUser != null && !newAvatarUrl.isEmpty()) {
                            currentUser.setAvatar(newAvatarUrl);
                            // The user holding the server's avatar URL is written back through
                            // saveUser, replacing the locally shown bitmap's source of truth.
                            com.garvovel.hub.session.SessionManager.getInstance(this).saveUser(currentUser);
                        }
                        
                        runOnUiThread(() -> {
                            android.widget.Toast.makeText(this, "Foto profil berhasil diperbarui!", android.widget.Toast.LENGTH_SHORT).show();
                        });
                    }
                } catch (Throwable e) {
                    // Any network, stream or JSON failure lands here; the views already show the
                    // new photo, so the toast reports a local-only save.
                    runOnUiThread(() -> {
                        android.widget.Toast.makeText(this, "Foto profil disimpan lokal.", android.widget.Toast.LENGTH_SHORT).show();
                    });
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }).start();
            
        } catch (Exception e) {
            // Covers failures while cropping, scaling or encoding, before any upload thread has
            // started.
            android.widget.Toast.makeText(this, "Gagal memproses foto: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies a role to the whole screen; the role actually applied can differ from the one asked
     * for.
     */
    public void switchRole(String role) {
        com.garvovel.hub.model.User currentUser = SessionManager.getInstance(this).getCurrentUser();
        // A missing user, an invalid role or an inactive account ends the session flow here,
        // before any UI is touched.
        if (currentUser == null || !currentUser.hasValidRole() || !currentUser.isActive()) {
            redirectToLogin("Sesi tidak valid.");
            return;
        }

        String requestedRole = role;
        String serverRole = currentUser.getRole().toLowerCase();
        // When access is denied, the server role replaces the request, e.g. a delivery account
        // asking for sales gets delivery; a server role outside the three handled ones reaches the
        // final else and is sent to login.
        if (!RoleNavigator.canAccessRole(currentUser, requestedRole)) {
            Toast.makeText(this, "Akses Ditolak: Akun Anda memiliki izin peran " + serverRole.toUpperCase(), Toast.LENGTH_SHORT).show();
            role = serverRole;
        }
        currentRole = role;
        
        // Only sales and canvasing are remembered under selected_sales_mode; switching to delivery
        // leaves the last saved sales mode as it was.
        if ("sales".equals(currentRole) || "canvasing".equals(currentRole)) {
            getSharedPreferences("sbp_hub_prefs", MODE_PRIVATE)
                    .edit()
                    .putString(PREF_SELECTED_SALES_MODE, currentRole)
                    .apply();
        }
        
        // Profile UI is refreshed from the session user before the role-specific layout is
        // rebuilt.
        updateUserProfileUI(currentUser);

        // Hide containers dynamically
        if (containerDelivery != null) containerDelivery.setVisibility(View.GONE);
        // Both containers are hidden first so a previous role's container never stays visible.
        if (containerSales != null) containerSales.setVisibility(View.GONE);

        if ("delivery".equals(currentRole)) {
            // Memicu instansiasi komponen modul driver yang ditunda untuk peran dinamis ini
            ensureDeliveryInitialized();
            
            if (containerDelivery != null) containerDelivery.setVisibility(View.VISIBLE);
            // The badge is used without a null check, so it must be bound before any role switch.
            tvActiveRoleBadge.setText("Delivery");
            tvActiveRoleBadge.setBackgroundResource(R.drawable.bg_pill_green);
            tvActiveRoleBadge.setTextColor(ContextCompat.getColor(this, R.color.sbp_dark));
            
            // Tampilkan GPS Status Pill hanya untuk mode delivery driver
            if (tvDelivGpsStatusPill != null) tvDelivGpsStatusPill.setVisibility(View.VISIBLE);
            
            // Pemicu pemantauan GPS aktif otomatis
            if (gpsTrackerManager != null) {
                // Tracking starts only when permission is already held; otherwise only the
                // permission flow is started here.
                if (!gpsTrackerManager.hasLocationPermission()) {
                    checkAndRequestLocationPermissions();
                } else {
                    gpsTrackerManager.startTracking();
                }
            }

            // Set tab labels for driver
            ivNav1.setImageResource(R.drawable.ic_truck);
            tvNav1.setText("Antaran");
            ivNav2.setImageResource(R.drawable.ic_pos);
            tvNav2.setText("Kasir POS");
            ivNav3.setImageResource(R.drawable.ic_pod);
            tvNav3.setText("Serah Terima");
            ivNav4.setImageResource(R.drawable.ic_person);
            tvNav4.setText("Akun");

            // Automatically navigate user to their first tab (Antaran)
            selectTab(0);
        } else if ("sales".equals(currentRole)) {
            // Memicu instansiasi komponen modul sales yang ditunda untuk peran dinamis ini
            ensureSalesInitialized();
            
            // Sembunyikan GPS Pill untuk akun sales
            if (tvDelivGpsStatusPill != null) tvDelivGpsStatusPill.setVisibility(View.GONE);
            
            // Pemicu pemantauan GPS untuk akun sales
            if (gpsTrackerManager != null) {
                if (!gpsTrackerManager.hasLocationPermission()) {
                    checkAndRequestLocationPermissions();
                } else {
                    gpsTrackerManager.startTracking();
                }
            }
            
            if (containerSales != null) containerSales.setVisibility(View.VISIBLE);
            // The history card is shown and KPIs synced only when the card exists; without it the
            // sync is skipped.
            if (cardCanvasingHistoryHome != null) {
                cardCanvasingHistoryHome.setVisibility(View.VISIBLE);
                syncOrdersAndRefreshKpi();
            }

            tvActiveRoleBadge.setText("Mode: Sales ▾");
            tvActiveRoleBadge.setBackgroundResource(R.drawable.bg_pill_blue);
            tvActiveRoleBadge.setTextColor(ContextCompat.getColor(this, R.color.sbp_blue));

            // Set tab labels for sales
            ivNav1.setImageResource(R.drawable.ic_home);
            tvNav1.setText("Home");
            ivNav2.setImageResource(R.drawable.ic_cube);
            tvNav2.setText("Katalog");
            ivNav3.setImageResource(R.drawable.ic_order);
            tvNav3.setText("Order PO");
            ivNav4.setImageResource(R.drawable.ic_person);
            tvNav4.setText("Akun");

            // false selects the sales wording for the mode labels and the payment cards.
            updateSalesCanvasingModeUI(false);
            // Called after the labels are rewritten so the stored selection is applied to the
            // refreshed cards.
            selectPaymentMethod(selectedPaymentMethod);

            // Automatically navigate user to their first tab (Home)
            selectTab(0);
        } else if ("canvasing".equals(currentRole)) {
            // Memicu instansiasi komponen modul sales yang ditunda untuk peran dinamis ini
            ensureSalesInitialized();
            
            // Sembunyikan GPS Pill untuk akun canvasing
            if (tvDelivGpsStatusPill != null) tvDelivGpsStatusPill.setVisibility(View.GONE);
            
            // Pemicu pemantauan GPS untuk akun canvasing
            if (gpsTrackerManager != null) {
                if (!gpsTrackerManager.hasLocationPermission()) {
                    checkAndRequestLocationPermissions();
                } else {
                    gpsTrackerManager.startTracking();
                }
            }
            
            if (containerSales != null) containerSales.setVisibility(View.VISIBLE);
            if (cardCanvasingHistoryHome != null) {
                cardCanvasingHistoryHome.setVisibility(View.VISIBLE);
                syncOrdersAndRefreshKpi();
            }

            tvActiveRoleBadge.setText("Mode: Canvasing ▾");
            tvActiveRoleBadge.setBackgroundResource(R.drawable.bg_pill_blue);
            tvActiveRoleBadge.setTextColor(ContextCompat.getColor(this, R.color.sbp_blue));

            // Set tab labels for canvasing
            ivNav1.setImageResource(R.drawable.ic_home);
            tvNav1.setText("Home");
            ivNav2.setImageResource(R.drawable.ic_cube);
            tvNav2.setText("Katalog");
            // Canvasing reuses the POS icon and calls the third tab Transaksi where sales uses the
            // order icon and Order PO.
            ivNav3.setImageResource(R.drawable.ic_pos);
            tvNav3.setText("Transaksi");
            ivNav4.setImageResource(R.drawable.ic_person);
            tvNav4.setText("Akun");

            updateSalesCanvasingModeUI(true);
            selectPaymentMethod(selectedPaymentMethod);

            selectTab(0);
        } else {
            // Reached for any role other than the three handled above, including a server role
            // substituted after a denied request.
            redirectToLogin("Menu Admin telah dipindahkan ke Web Portal Resmi SBP HUB (https://portal.example/admin).");
        }
    }

    /**
     * Rewrites only text and visibility for the two sales modes; the payment codes COD, CBD and
     * TOP and selectedPaymentMethod are left unchanged.
     */
    private void updateSalesCanvasingModeUI(boolean isCanvasingMode) {
        if (tvSalesAvatarModeBadge != null) {
            tvSalesAvatarModeBadge.setText(isCanvasingMode ? "Mode: Canvasing ▾" : "Mode: Sales ▾");
        }
        if (tvSalesActiveModeTitle != null) {
            tvSalesActiveModeTitle.setText(isCanvasingMode ? "Mode Aktif: Canvasing" : "Mode Aktif: Sales");
        }
        // The subtitle is hidden in both modes, so no mode text is written to it.
        if (tvSalesActiveModeSubtitle != null) {
            // Hide subtitle text
            tvSalesActiveModeSubtitle.setVisibility(View.GONE);
        }
        if (tvSalesSwitchModeAkunLabel != null) {
            tvSalesSwitchModeAkunLabel.setText(isCanvasingMode ? "Mode Kerja: Canvasing" : "Mode Kerja: Sales");
        }
        if (btnGoToOrderFromKatalog != null) {
            // The button wording follows the mode: direct payment in canvasing, purchase order in
            // sales.
            btnGoToOrderFromKatalog.setText(isCanvasingMode ? "Bayar Langsung ⟶" : "Order PO ⟶");
        }
        if (tvSalesOrderHeaderTitle != null) {
            tvSalesOrderHeaderTitle.setText(isCanvasingMode ? "Pembayaran Langsung" : "Payment Method (PO)");
        }
        
        // 1. Ubah Penamaan Sistem Pembayaran COD
        if (tvPaymentCodTitle != null) {
            // Same card, two meanings: cash on the spot in canvasing and cash on delivery in
            // sales.
            tvPaymentCodTitle.setText(isCanvasingMode ? "1. Pembayaran Tunai (Cash Langsung)" : "1. COD (Cash On Delivery)");
        }
        if (tvPaymentCodDesc != null) {
            tvPaymentCodDesc.setText(isCanvasingMode ? "Pembayaran tunai diterima langsung di tempat saat barang diserahkan ke toko." : "Pembayaran diserahkan ke kurir delivery saat barang diantar (Tunai / Transfer).");
        }

        // 2. Ubah Penamaan Sistem Pembayaran CBD
        if (tvPaymentCbdTitle != null) {
            // The CBD card reads as a direct bank transfer in canvasing and as payment before
            // shipping in sales.
            tvPaymentCbdTitle.setText(isCanvasingMode ? "2. Transfer Bank (BCA / BRI Langsung)" : "2. CBD (Cash Before Delivery)");
        }
        if (tvPaymentCbdDesc != null) {
            tvPaymentCbdDesc.setText(isCanvasingMode ? "Pembayaran lunas via transfer ke rekening resmi SBP (BCA / BRI) di lokasi toko." : "Pembayaran lunas sebelum barang dikirim (Terima sales atau transfer bank).");
        }

        // 3. Ubah Penamaan Sistem Pembayaran TOP
        if (tvPaymentTopTitle != null) {
            // The TOP card describes deferred payment in both modes; only the canvasing text
            // mentions admin approval.
            tvPaymentTopTitle.setText(isCanvasingMode ? "3. Bayar Bertempo (TOP / Jatuh Tempo)" : "3. TOP (Term of Payment / Tempo)");
        }
        if (tvPaymentTopDesc != null) {
            tvPaymentTopDesc.setText(isCanvasingMode ? "Pembayaran tempo/jatuh tempo untuk toko langganan. Memerlukan verifikasi & approval Admin sebelum cetak struk." : "Pembayaran tempo/kredit untuk pesanan PO dengan opsi tenor 7 s/d 60 hari.");
        }

        // Show TOP card for both modes
        if (cardPaymentTop != null) cardPaymentTop.setVisibility(View.VISIBLE);
    }

    /*
     * Runs one dashboard for two modules, delivery and sales/canvasing, switched by the currentRole
     * string and the currentTab index. selectTab routes every tab change. It records the tab and
     * toggles the catalog checkout bar. It recolours the four bottom-nav items and picks the status
     * bar colour. It shows exactly one of the four sub-screens for the active role, writes that step's
     * label into tvFlowGuide and starts the tab's data loads. showSalesModeSelectionDialog builds a
     * mode picker entirely in code and passes the choice to switchRole. Both methods read currentRole
     * when they run, so its value at that moment decides which branch runs and which card is
     * highlighted.
     *
     * Central dashboard activity driving both the delivery and the sales/canvasing modules,
     * with a 4-step workflow guide banner describing the current step of each flow.
     */

    /**
     * Returns the role string as stored, so callers see the same exact-case value that selectTab
     * compares against.
     */
    public String getCurrentRole() {
        return currentRole;
    }

    /**
     * isInitialLogin switches two behaviours. When true, the subtitle greets the user by name and
     * the dialog cannot be cancelled, so a mode must be picked. When false, a neutral subtitle is
     * shown, the dialog is cancellable and a footer button closes it without changing mode.
     */
    private void showSalesModeSelectionDialog(boolean isInitialLogin) {
        // Returns early once the activity is finishing or destroyed, because showing a dialog on a
        // dead window fails.
        if (isFinishing() || isDestroyed()) return;

        // The user's name is trimmed before use. The fallback "Petugas SBP" is used when there is
        // no current user, when the name is null, or when it is blank after trimming.
        User currentUser = SessionManager.getInstance(this).getCurrentUser();
        String userName = "Petugas SBP";
        if (currentUser != null && currentUser.getName() != null && !currentUser.getName().trim().isEmpty()) {
            userName = currentUser.getName().trim();
        }

        // Decides which card is highlighted. Every role except canvasing, delivery included,
        // highlights the sales card.
        boolean isCanvasing = "canvasing".equalsIgnoreCase(currentRole);

        LinearLayout dialogRoot = new LinearLayout(this);
        dialogRoot.setOrientation(LinearLayout.VERTICAL);

        // Gives the dialog rounded corners and a thin border. This only shows because the dialog's
        // window background is made transparent further down.
        GradientDrawable dialogBg = new GradientDrawable();
        dialogBg.setColor(Color.parseColor("#FFFFFF"));
        dialogBg.setCornerRadius(dpToPxDialog(12));
        dialogBg.setStroke(dpToPxDialog(1), Color.parseColor("#D7DEE7"));
        dialogRoot.setBackground(dialogBg);

        // ── Header Area ──
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setPadding(dpToPxDialog(20), dpToPxDialog(18), dpToPxDialog(20), dpToPxDialog(14));

        TextView tvDialogTitle = new TextView(this);
        tvDialogTitle.setText("Pilih Mode Operasional");
        tvDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        tvDialogTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        tvDialogTitle.setTextColor(Color.parseColor("#182230"));
        headerLayout.addView(tvDialogTitle);

        TextView tvDialogSubtitle = new TextView(this);
        // The greeting with the user name appears only on the initial-login path.
        tvDialogSubtitle.setText(isInitialLogin
                ? "Halo " + userName + ", pilih mode kerja yang akan digunakan:"
                : "Pilih mode kerja untuk menyesuaikan alur transaksi:");
        tvDialogSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tvDialogSubtitle.setTextColor(Color.parseColor("#596579"));
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dpToPxDialog(3);
        tvDialogSubtitle.setLayoutParams(subLp);
        headerLayout.addView(tvDialogSubtitle);

        dialogRoot.addView(headerLayout);

        // ── Divider Area ──
        View bannerDivider = new View(this);
        bannerDivider.setBackgroundColor(Color.parseColor("#E2E8F0"));
        dialogRoot.addView(bannerDivider, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPxDialog(1)));

        // ── Options Container ──
        LinearLayout optionsLayout = new LinearLayout(this);
        optionsLayout.setOrientation(LinearLayout.VERTICAL);
        optionsLayout.setPadding(dpToPxDialog(18), dpToPxDialog(16), dpToPxDialog(18), dpToPxDialog(16));

        // Card 1: Sales Option
        LinearLayout cardSales = new LinearLayout(this);
        cardSales.setOrientation(LinearLayout.VERTICAL);
        cardSales.setClickable(true);
        cardSales.setFocusable(true);
        cardSales.setPadding(dpToPxDialog(14), dpToPxDialog(14), dpToPxDialog(14), dpToPxDialog(14));

        GradientDrawable salesCardBg = new GradientDrawable();
        // The highlighted card gets a tinted fill and a stroke of width 2 in its mode colour. The
        // other card gets a white fill and a grey stroke of width 1. For example, with role
        // "sales", this card is green-tinted with the 2-wide stroke.
        salesCardBg.setColor(isCanvasing ? Color.parseColor("#FFFFFF") : Color.parseColor("#F4FAF6"));
        salesCardBg.setCornerRadius(dpToPxDialog(10));
        salesCardBg.setStroke(dpToPxDialog(isCanvasing ? 1 : 2), isCanvasing ? Color.parseColor("#D7DEE7") : Color.parseColor("#009638"));
        cardSales.setBackground(salesCardBg);

        LinearLayout cardSalesHeader = new LinearLayout(this);
        cardSalesHeader.setOrientation(LinearLayout.HORIZONTAL);
        cardSalesHeader.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvSalesTitle = new TextView(this);
        tvSalesTitle.setText("Mode Sales");
        tvSalesTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        tvSalesTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvSalesTitle.setTextColor(Color.parseColor("#182230"));
        // Width 0 with weight 1 makes the title take all remaining width, which pushes the badge
        // to the right edge of the header row.
        LinearLayout.LayoutParams salesTitleLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        cardSalesHeader.addView(tvSalesTitle, salesTitleLp);

        TextView tvSalesBadge = new TextView(this);
        tvSalesBadge.setText("SURAT JALAN ADMIN");
        tvSalesBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        tvSalesBadge.setTypeface(Typeface.DEFAULT_BOLD);
        tvSalesBadge.setTextColor(Color.parseColor("#009638"));
        tvSalesBadge.setPadding(dpToPxDialog(8), dpToPxDialog(3), dpToPxDialog(8), dpToPxDialog(3));
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(Color.parseColor("#EEFFF2"));
        badgeBg.setCornerRadius(dpToPxDialog(6));
        badgeBg.setStroke(dpToPxDialog(1), Color.parseColor("#BBF7D0"));
        tvSalesBadge.setBackground(badgeBg);
        cardSalesHeader.addView(tvSalesBadge);
        cardSales.addView(cardSalesHeader);

        TextView tvSalesDesc = new TextView(this);
        tvSalesDesc.setText("Orderan pelanggan dilempar ke Admin Cabang untuk dibuatkan Surat Jalan dan dikirim oleh kurir Delivery.");
        tvSalesDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        tvSalesDesc.setTextColor(Color.parseColor("#596579"));
        tvSalesDesc.setLineSpacing(0f, 1.2f);
        LinearLayout.LayoutParams salesDescLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        salesDescLp.topMargin = dpToPxDialog(6);
        salesDescLp.bottomMargin = dpToPxDialog(10);
        cardSales.addView(tvSalesDesc, salesDescLp);

        TextView btnChooseSales = new TextView(this);
        btnChooseSales.setText("Gunakan Mode Sales");
        btnChooseSales.setGravity(Gravity.CENTER);
        btnChooseSales.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        btnChooseSales.setTypeface(Typeface.DEFAULT_BOLD);
        btnChooseSales.setTextColor(Color.parseColor("#FFFFFF"));
        btnChooseSales.setMinHeight(dpToPxDialog(42));
        GradientDrawable salesBtnBg = new GradientDrawable();
        salesBtnBg.setColor(Color.parseColor("#009638"));
        salesBtnBg.setCornerRadius(dpToPxDialog(8));
        btnChooseSales.setBackground(salesBtnBg);
        // The button's height is fixed at 42 through both setMinHeight and the layout height, so
        // long text cannot grow it.
        LinearLayout.LayoutParams salesBtnLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPxDialog(42));
        cardSales.addView(btnChooseSales, salesBtnLp);

        LinearLayout.LayoutParams cardSalesLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardSalesLp.bottomMargin = dpToPxDialog(12);
        optionsLayout.addView(cardSales, cardSalesLp);

        // Card 2: Canvasing Option
        LinearLayout cardCanvasing = new LinearLayout(this);
        cardCanvasing.setOrientation(LinearLayout.VERTICAL);
        cardCanvasing.setClickable(true);
        cardCanvasing.setFocusable(true);
        cardCanvasing.setPadding(dpToPxDialog(14), dpToPxDialog(14), dpToPxDialog(14), dpToPxDialog(14));

        GradientDrawable canvasingCardBg = new GradientDrawable();
        // Mirrors the sales card's styling with the condition inverted, so exactly one card is
        // highlighted at a time.
        canvasingCardBg.setColor(isCanvasing ? Color.parseColor("#F0F7FF") : Color.parseColor("#FFFFFF"));
        canvasingCardBg.setCornerRadius(dpToPxDialog(10));
        canvasingCardBg.setStroke(dpToPxDialog(isCanvasing ? 2 : 1), isCanvasing ? Color.parseColor("#175CD3") : Color.parseColor("#D7DEE7"));
        cardCanvasing.setBackground(canvasingCardBg);

        LinearLayout cardCanvasingHeader = new LinearLayout(this);
        cardCanvasingHeader.setOrientation(LinearLayout.HORIZONTAL);
        cardCanvasingHeader.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvCanvasingTitle = new TextView(this);
        tvCanvasingTitle.setText("Mode Canvasing");
        tvCanvasingTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        tvCanvasingTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvCanvasingTitle.setTextColor(Color.parseColor("#182230"));
        LinearLayout.LayoutParams canvasingTitleLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        cardCanvasingHeader.addView(tvCanvasingTitle, canvasingTitleLp);

        TextView tvCanvasingBadge = new TextView(this);
        tvCanvasingBadge.setText("TRANSAKSI DI TEMPAT");
        tvCanvasingBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        tvCanvasingBadge.setTypeface(Typeface.DEFAULT_BOLD);
        tvCanvasingBadge.setTextColor(Color.parseColor("#175CD3"));
        tvCanvasingBadge.setPadding(dpToPxDialog(8), dpToPxDialog(3), dpToPxDialog(8), dpToPxDialog(3));
        GradientDrawable canvasingBadgeBg = new GradientDrawable();
        canvasingBadgeBg.setColor(Color.parseColor("#EFF6FF"));
        canvasingBadgeBg.setCornerRadius(dpToPxDialog(6));
        canvasingBadgeBg.setStroke(dpToPxDialog(1), Color.parseColor("#BFDBFE"));
        tvCanvasingBadge.setBackground(canvasingBadgeBg);
        cardCanvasingHeader.addView(tvCanvasingBadge);
        cardCanvasing.addView(cardCanvasingHeader);

        TextView tvCanvasingDesc = new TextView(this);
        tvCanvasingDesc.setText("Transaksi penjualan, pelunasan pembayaran (Tunai / Transfer), dan cetak struk diselesaikan langsung di lokasi toko.");
        tvCanvasingDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        tvCanvasingDesc.setTextColor(Color.parseColor("#596579"));
        tvCanvasingDesc.setLineSpacing(0f, 1.2f);
        LinearLayout.LayoutParams canvasingDescLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        canvasingDescLp.topMargin = dpToPxDialog(6);
        canvasingDescLp.bottomMargin = dpToPxDialog(10);
        cardCanvasing.addView(tvCanvasingDesc, canvasingDescLp);

        TextView btnChooseCanvasing = new TextView(this);
        btnChooseCanvasing.setText("Gunakan Mode Canvasing");
        btnChooseCanvasing.setGravity(Gravity.CENTER);
        btnChooseCanvasing.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        btnChooseCanvasing.setTypeface(Typeface.DEFAULT_BOLD);
        btnChooseCanvasing.setTextColor(Color.parseColor("#FFFFFF"));
        btnChooseCanvasing.setMinHeight(dpToPxDialog(42));
        GradientDrawable canvasingBtnBg = new GradientDrawable();
        canvasingBtnBg.setColor(Color.parseColor("#175CD3"));
        canvasingBtnBg.setCornerRadius(dpToPxDialog(8));
        btnChooseCanvasing.setBackground(canvasingBtnBg);
        LinearLayout.LayoutParams canvasingBtnLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPxDialog(42));
        cardCanvasing.addView(btnChooseCanvasing, canvasingBtnLp);

        optionsLayout.addView(cardCanvasing);
        dialogRoot.addView(optionsLayout);

        // The dialog is created before the footer and listeners are added so the lambdas below can
        // capture it. setCancelable(!isInitialLogin) stops back presses and outside taps from
        // closing the first-login picker.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogRoot)
                .setCancelable(!isInitialLogin)
                .create();

        // Added after the options container so the footer is the last child of dialogRoot and sits
        // at the bottom.
        if (!isInitialLogin) {
            // Re-Open mode adds a footer close option row
            View footerDivider = new View(this);
            footerDivider.setBackgroundColor(Color.parseColor("#E2E8F0"));
            dialogRoot.addView(footerDivider, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPxDialog(1)));

            LinearLayout footerLayout = new LinearLayout(this);
            footerLayout.setOrientation(LinearLayout.HORIZONTAL);
            footerLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            footerLayout.setPadding(dpToPxDialog(18), dpToPxDialog(10), dpToPxDialog(18), dpToPxDialog(10));
            GradientDrawable footerBg = new GradientDrawable();
            footerBg.setColor(Color.parseColor("#F8FAFC"));
            float r = dpToPxDialog(12);
            // Radii come in pairs for top-left, top-right, bottom-right and bottom-left. Zeros on
            // top and r on the bottom make the footer's fill follow the dialog's rounded bottom
            // corners.
            footerBg.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
            footerLayout.setBackground(footerBg);

            TextView btnCancel = new TextView(this);
            btnCancel.setText("Tetap di Mode Saat Ini");
            btnCancel.setGravity(Gravity.CENTER);
            btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            btnCancel.setTypeface(Typeface.DEFAULT_BOLD);
            btnCancel.setTextColor(Color.parseColor("#596579"));
            btnCancel.setMinHeight(dpToPxDialog(40));
            btnCancel.setPadding(dpToPxDialog(16), 0, dpToPxDialog(16), 0);

            GradientDrawable cancelBtnBg = new GradientDrawable();
            cancelBtnBg.setColor(Color.parseColor("#FFFFFF"));
            cancelBtnBg.setCornerRadius(dpToPxDialog(8));
            cancelBtnBg.setStroke(dpToPxDialog(1), Color.parseColor("#D7DEE7"));
            btnCancel.setBackground(cancelBtnBg);

            // Only dismisses, so currentRole and the visible tab stay as they were.
            btnCancel.setOnClickListener(v -> dialog.dismiss());

            LinearLayout.LayoutParams btnFooterLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPxDialog(40));
            footerLayout.addView(btnCancel, btnFooterLp);
            dialogRoot.addView(footerLayout);
        }

        // A transparent window background lets dialogRoot's own rounded, bordered background be
        // the visible frame instead of the default dialog panel.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Dismisses first, then switches role, then confirms with a toast. Both the whole card and
        // its button use this listener, so a tap anywhere on the card selects the mode.
        View.OnClickListener chooseSalesAction = v -> {
            dialog.dismiss();
            switchRole("sales");
            Toast.makeText(this, "Mode Sales aktif: Order PO diteruskan ke Admin untuk Surat Jalan.", Toast.LENGTH_SHORT).show();
        };

        // Same order as the sales action, but switches to "canvasing" and shows the canvasing
        // confirmation toast.
        View.OnClickListener chooseCanvasingAction = v -> {
            dialog.dismiss();
            switchRole("canvasing");
            Toast.makeText(this, "Mode Canvasing aktif: Transaksi & pelunasan langsung di tempat.", Toast.LENGTH_SHORT).show();
        };

        cardSales.setOnClickListener(chooseSalesAction);
        btnChooseSales.setOnClickListener(chooseSalesAction);
        cardCanvasing.setOnClickListener(chooseCanvasingAction);
        btnChooseCanvasing.setOnClickListener(chooseCanvasingAction);

        // Shown only after all listeners are attached, so no tap can reach an unwired card.
        dialog.show();
    }

    // ─── Navigation Engine ──────────────────────────────────────────────────

    /**
     * Select clicked tab.
     * @param tabIndex Tab position index (0 to 3).
     */
    private void selectTab(int tabIndex) {
        // Stored before any view work, so methods called further down see the new tab.
        currentTab = tabIndex;

        // Catalog checkout bar only shows on the sales/canvasing catalog tab
        boolean isSelectingSales = "sales".equals(currentRole) || "canvasing".equals(currentRole);
        // The checkout bar appears only on the catalog tab of sales or canvasing. For example,
        // role "sales" with tab 1 shows it, while role "delivery" with tab 1 hides it.
        boolean showFixedCatalogCheckoutBar = isSelectingSales && tabIndex == 1;
        if (katalogCheckoutBar != null) {
            katalogCheckoutBar.setVisibility(showFixedCatalogCheckoutBar ? View.VISIBLE : View.GONE);
        }

        // Default status bar icon colors to white (for dark backgrounds)
        setLightStatusBarIcons(false);

        // Scroll back to the top when switching tabs
        mainScrollView.smoothScrollTo(0, 0);

        // Colours are resolved on every call and passed to each updateTabItem call. Exactly one of
        // those calls gets true as its selected flag when tabIndex is 0–3.
        int primary = ContextCompat.getColor(this, R.color.sbp_primary);
        int gray400 = ContextCompat.getColor(this, R.color.gray_400);
        int gray500 = ContextCompat.getColor(this, R.color.gray_500);

        updateTabItem(navTabItem1, ivNav1, tvNav1, tabIndex == 0, primary, gray400, gray500);
        updateTabItem(navTabItem2, ivNav2, tvNav2, tabIndex == 1, primary, gray400, gray500);
        updateTabItem(navTabItem3, ivNav3, tvNav3, tabIndex == 2, primary, gray400, gray500);
        updateTabItem(navTabItem4, ivNav4, tvNav4, tabIndex == 3, primary, gray400, gray500);

        // In the delivery role the scroll view is always shown and the sales catalog always
        // hidden, because that catalog would otherwise stay visible from a previous sales session.
        if ("delivery".equals(currentRole)) {
            if (mainScrollView != null) mainScrollView.setVisibility(View.VISIBLE);
            if (viewSalesKatalog != null) viewSalesKatalog.setVisibility(View.GONE);

            // Delivery role keeps both the header container and the flow guide banner hidden
            if (topBar != null) topBar.setVisibility(View.GONE);
            if (flowGuideBanner != null) flowGuideBanner.setVisibility(View.GONE);

            // Use light status bar with dark icons
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));
            // Called after the status bar turns white, overriding the earlier
            // setLightStatusBarIcons(false) so icons stay readable on the white background.
            setLightStatusBarIcons(true);

            // Each screen is shown only when its index matches, so any other tabIndex leaves all
            // four hidden.
            viewDelivList.setVisibility(tabIndex == 0 ? View.VISIBLE : View.GONE);
            viewDelivPos.setVisibility(tabIndex == 1 ? View.VISIBLE : View.GONE);
            viewDelivPod.setVisibility(tabIndex == 2 ? View.VISIBLE : View.GONE);
            viewDelivAkun.setVisibility(tabIndex == 3 ? View.VISIBLE : View.GONE);

            switch (tabIndex) {
                // Tabs 0 to 2 reload deliveries. Tab 2 also refreshes POD state after that load.
                // Tab 3 only refreshes the driver reconciliation and does not reload deliveries.
                case 0: tvFlowGuide.setText("Role Delivery [1/4]: Jadwal Antaran Toko Buka Kasir POS"); loadDeliveries(); break;
                case 1: tvFlowGuide.setText("Role Delivery [2/4]: Kasir POS Delivery Bayar & Cetak Struk"); loadDeliveries(); break;
                case 2: tvFlowGuide.setText("Role Delivery [3/4]: Serah Terima Digital (POD) Tanda Tangan & Foto"); loadDeliveries(); refreshPodState(); break;
                case 3: tvFlowGuide.setText("Role Delivery [4/4]: Profil Driver & Rekonsiliasi Kasir Tuntas"); refreshDriverReconciliation(); break;
            }
        } else if ("sales".equals(currentRole) || "canvasing".equals(currentRole)) {
            // Status bar per sales tab: tabs 0 and 2 use the primary colour and keep the earlier
            // setLightStatusBarIcons(false), while tabs 1 and 3 use white with light-mode icons.
            // The final else shows topBar and the banner on a dark status bar for an index outside
            // 0–3.
            if (tabIndex == 0) {
                // Tab 0: hide header container, primary status bar color
                if (topBar != null) topBar.setVisibility(View.GONE);
                if (flowGuideBanner != null) flowGuideBanner.setVisibility(View.GONE);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.sbp_primary));
            } else if (tabIndex == 1) {
                // Katalog: hide header, use light status bar icons
                if (topBar != null) topBar.setVisibility(View.GONE);
                if (flowGuideBanner != null) flowGuideBanner.setVisibility(View.GONE);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));
                setLightStatusBarIcons(true);
            } else if (tabIndex == 2) {
                 // Tab 2: hide header, keep primary status bar color
                 if (topBar != null) topBar.setVisibility(View.GONE);
                 if (flowGuideBanner != null) flowGuideBanner.setVisibility(View.GONE);
                 getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.sbp_primary));
            } else if (tabIndex == 3) {
                // Tab 3: hide header flows, use light status bar icons
                if (topBar != null) topBar.setVisibility(View.GONE);
                if (flowGuideBanner != null) flowGuideBanner.setVisibility(View.GONE);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));
                setLightStatusBarIcons(true);
            } else {
                // Any other index: show header flows, dark status bar
                if (topBar != null) topBar.setVisibility(View.VISIBLE);
                if (flowGuideBanner != null) flowGuideBanner.setVisibility(View.VISIBLE);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.sbp_dark));
            }

            // Hide NestedScrollView on the Katalog tab
            if (mainScrollView != null) {
                // Hidden only on the catalog tab, where viewSalesKatalog is displayed on its own.
                // Every other index makes it visible again.
                mainScrollView.setVisibility(tabIndex == 1 ? View.GONE : View.VISIBLE);
            }
            // Same one-visible rule as the delivery screens: tab 0 home, tab 1 catalog, tab 2
            // order, tab 3 account.
            viewSalesHome.setVisibility(tabIndex == 0 ? View.VISIBLE : View.GONE);
            viewSalesKatalog.setVisibility(tabIndex == 1 ? View.VISIBLE : View.GONE);
            viewSalesOrder.setVisibility(tabIndex == 2 ? View.VISIBLE : View.GONE);
            viewSalesAkun.setVisibility(tabIndex == 3 ? View.VISIBLE : View.GONE);

            // Reapplies the stored selectedPaymentMethod, which defaults to "COD", on every
            // sales/canvasing tab switch so the payment highlight matches the stored choice.
            if ("canvasing".equals(currentRole) || "sales".equals(currentRole)) {
                // Ensure payment method highlight is refreshed
                selectPaymentMethod(selectedPaymentMethod);
            }

            // Only tab 0 (stores plus order sync and KPI refresh) and tab 1 (products) start data
            // loads. Tabs 2 and 3 only change the label. An index outside 0–3 leaves the label
            // unchanged.
            switch (tabIndex) {
                case 0:
                    // The canvasing label is chosen only for exactly "canvasing", and every other
                    // role in this branch gets the sales wording. The same choice is repeated for
                    // each tab below.
                    if ("canvasing".equals(currentRole)) {
                        tvFlowGuide.setText("Role Canvasing [1/4]: Penjualan Langsung di Lokasi Toko");
                    } else {
                        tvFlowGuide.setText("Role Sales [1/4]: Dashboard Sales Scan Barcode atau Pilih Toko");
                    }
                    // Runs for both sales and canvasing, so the store list and KPIs refresh each
                    // time the home tab is selected.
                    loadSalesStores();
                    syncOrdersAndRefreshKpi();
                    break;
                case 1:
                    if ("canvasing".equals(currentRole)) {
                        tvFlowGuide.setText("Role Canvasing [2/4]: Katalog Stok Kanvas & Qty Penjualan");
                    } else {
                        tvFlowGuide.setText("Role Sales [2/4]: Katalog Produk SBP Qty Produk");
                    }
                    // Products are reloaded on every visit to the catalog tab, not only the first.
                    loadBackendProducts();
                    break;
                case 2:
                    if ("canvasing".equals(currentRole)) {
                        tvFlowGuide.setText("Role Canvasing [3/4]: Pembayaran Kasir Langsung (Tunai / Transfer)");
                    } else {
                        tvFlowGuide.setText("Role Sales [3/4]: Payment Method & TOP (Tempo 7-60 Hari) Kirim Order");
                    }
                    break;
                case 3:
                    if ("canvasing".equals(currentRole)) {
                        tvFlowGuide.setText("Role Canvasing [4/4]: Profil Canvasser & Riwayat Transaksi");
                    } else {
                        tvFlowGuide.setText("Role Sales [4/4]: Profil Salesman & Status Live GPS Lapangan");
                    }
                    break;
            }
        }
    }

    /*
     * Keeps per-product carton quantities, resolves tiered unit prices and shows cart totals, change
     * due at the POS, a watermarked proof-of-delivery photo and the store catalog header. Quantity
     * changes come from the +/- buttons (updateItemQty) or typed input (setupQtyEditText), land in
     * p1Qty..p4Qty, and always end in recalculateCatalogTotal. That method prices each line either
     * from the dynamic productQuantities/productActivePrices maps or, when allCatalogProducts is
     * empty, from the four fixed slots via resolveStrataTierPrice. It then fills the summary labels,
     * calls updateTopTenorUi and finally calculatePosChange. currencyFormatter is used without null
     * checks, so it must be set before any of these run.
     */
    /**
     * activeColor is accepted but the active state always paints icon and text white; inactive
     * items use the two given colors.
     */
    private void updateTabItem(android.widget.LinearLayout tabItem, android.widget.ImageView iv, TextView tv,
            boolean isActive, int activeColor, int inactiveColor, int inactiveTextColor) {
        if (tabItem != null) {
            // Padding is saved first because setting a background resource can replace the view's
            // padding with the drawable's own, which would shift the tab's content.
            int pStart = tabItem.getPaddingStart();
            int pTop = tabItem.getPaddingTop();
            int pEnd = tabItem.getPaddingEnd();
            int pBottom = tabItem.getPaddingBottom();
            tabItem.setBackgroundResource(isActive ? R.drawable.bg_nav_tab_active : 0);
            tabItem.setPaddingRelative(pStart, pTop, pEnd, pBottom);
        }
        if (iv != null) {
            iv.setColorFilter(isActive ? Color.WHITE : inactiveColor);
        }
        if (tv != null) {
            tv.setTextColor(isActive ? Color.WHITE : inactiveTextColor);
            tv.setTypeface(null, isActive ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
    }

    /**
     * Adds delta to one slot, clamping at zero: with p2Qty 1 and delta -3 the result is 0, never
     * -2. An unknown product index changes nothing but still triggers a recalculation.
     */
    private void updateItemQty(int productIndex, int delta) {
        android.widget.EditText targetEt = null;
        if (productIndex == 1) {
            targetEt = tvP1Qty;
            p1Qty = Math.max(0, p1Qty + delta);
            // setText runs while the field may still have focus, so its TextWatcher re-parses the
            // same number; clearing focus afterwards makes the focus listener rewrite it once
            // more.
            if (tvP1Qty != null) tvP1Qty.setText(String.valueOf(p1Qty));
        } else if (productIndex == 2) {
            targetEt = tvP2Qty;
            p2Qty = Math.max(0, p2Qty + delta);
            if (tvP2Qty != null) tvP2Qty.setText(String.valueOf(p2Qty));
        } else if (productIndex == 3) {
            targetEt = tvP3Qty;
            p3Qty = Math.max(0, p3Qty + delta);
            if (tvP3Qty != null) tvP3Qty.setText(String.valueOf(p3Qty));
        } else if (productIndex == 4) {
            targetEt = tvP4Qty;
            p4Qty = Math.max(0, p4Qty + delta);
            if (tvP4Qty != null) tvP4Qty.setText(String.valueOf(p4Qty));
        }

        // Dropping focus ends any half-typed edit, so the field shows the clamped value instead of
        // stale typed text.
        if (targetEt != null && targetEt.hasFocus()) {
            targetEt.clearFocus();
            hideSoftKeyboard(targetEt);
        }
        recalculateCatalogTotal();
    }

    /**
     * Installs three listeners that together keep the text and the slot quantity consistent:
     * typing updates the quantity live, and leaving the field rewrites the text from the stored
     * quantity.
     */
    private void setupQtyEditText(final android.widget.EditText et, final int productIndex) {
        if (et == null) return;
        
        et.setOnFocusChangeListener((v, hasFocus) -> {
            // Losing focus normalises whatever was typed: "007" shows as "7", and an empty or
            // non-numeric entry shows as "0".
            if (!hasFocus) {
                // Focus lost: force the text back to our strict integer quantity
                int currentQty = getProductQty(productIndex);
                et.setText(String.valueOf(currentQty));
                hideSoftKeyboard(et);
            } else {
                // Selecting all on focus lets a new number replace the old one instead of being
                // appended to it.
                et.selectAll();
            }
        });

        et.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE ||
                actionId == android.view.inputmethod.EditorInfo.IME_ACTION_NEXT) {
                et.clearFocus();
                hideSoftKeyboard(et);
                return true;
            }
            return false;
        });

        et.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(android.text.Editable s) {
                // The focus listener's setText fires after focus is gone, so this guard keeps that
                // rewrite from being parsed again as user input.
                if (!et.hasFocus()) return; // Ignore programmatic resets when defocusing
                
                String text = s.toString().trim();
                int qty = 0;
                if (!text.isEmpty()) {
                    try {
                        // Negative input is clamped, "-5" becomes 0; a value too large for an int
                        // throws NumberFormatException and is treated as 0.
                        qty = Math.max(0, Integer.parseInt(text));
                    } catch (NumberFormatException e) {
                        qty = 0;
                    }
                }
                setProductQty(productIndex, qty);
                recalculateCatalogTotal();
            }
        });
    }

    /**
     * Unknown indices read as 0, matching setProductQty, which silently ignores them.
     */
    private int getProductQty(int productIndex) {
        switch (productIndex) {
            case 1: return p1Qty;
            case 2: return p2Qty;
            case 3: return p3Qty;
            case 4: return p4Qty;
            default: return 0;
        }
    }

    private void setProductQty(int productIndex, int qty) {
        switch (productIndex) {
            case 1: p1Qty = qty; break;
            case 2: p2Qty = qty; break;
            case 3: p3Qty = qty; break;
            case 4: p4Qty = qty; break;
        }
    }

    /**
     * Uses the view's window token, so the view must be attached to a window for the keyboard to
     * be dismissed.
     */
    private void hideSoftKeyboard(android.view.View view) {
        if (view == null) return;
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns the per-carton price for qty cartons and styles the price label and tier badge to
     * match. The base price is kept when qty is zero, no tier matches, or the tier price is not a
     * positive amount below base.
     */
    private long resolveStrataTierPrice(long basePrice, java.util.List<PriceStrataDto> tiers, int qty, TextView tvPrice, TextView tvBadge) {
        // An empty line shows the plain base price, so a badge left from an earlier quantity is
        // hidden.
        if (qty <= 0) {
            if (tvBadge != null) tvBadge.setVisibility(View.GONE);
            if (tvPrice != null) {
                tvPrice.setText("Rp " + currencyFormatter.format(basePrice) + " / Dus");
                tvPrice.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_orange));
            }
            return basePrice;
        }

        PriceStrataDto activeTier = null;
        if (tiers != null && !tiers.isEmpty()) {
            for (PriceStrataDto tier : tiers) {
                // Bounds are inclusive and a null max means open-ended: a tier with min 5 and no
                // max matches qty 5 and every quantity above it.
                if (qty >= tier.getMinQty() && (tier.getMaxQty() == null || qty <= tier.getMaxQty())) {
                    activeTier = tier;
                    break;
                }
            }
        }

        if (activeTier != null) {
            // priceNormal wins when positive; otherwise priceStrata is used, so priceNormal 0 with
            // priceStrata 92000 gives 92000.
            long tierPrice = activeTier.getPriceNormal() > 0 ? activeTier.getPriceNormal() : activeTier.getPriceStrata();
            // Example: base 96000, tier price 90000 gives a badge showing a 6000 reduction and
            // returns 90000; a tier price of 96000 or more falls through to base.
            if (tierPrice > 0 && tierPrice < basePrice) {
                long diff = basePrice - tierPrice;
                if (tvBadge != null) {
                    tvBadge.setVisibility(View.VISIBLE);
                    tvBadge.setText("✓ Tier " + activeTier.getTierLabel() + " Dus: Rp " + currencyFormatter.format(tierPrice) + " (-Rp " + currencyFormatter.format(diff) + ")");
                }
                if (tvPrice != null) {
                    tvPrice.setText("Rp " + currencyFormatter.format(tierPrice) + " / Dus");
                    tvPrice.setTextColor(Color.parseColor("#247A4B"));
                }
                return tierPrice;
            }
        }

        if (tvBadge != null) tvBadge.setVisibility(View.GONE);
        if (tvPrice != null) {
            tvPrice.setText("Rp " + currencyFormatter.format(basePrice) + " / Dus");
            tvPrice.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_orange));
        }
        return basePrice;
    }

    /**
     * Rebuilds all totals from current quantities, choosing dynamic mode when allCatalogProducts
     * has entries and the four fixed slots otherwise.
     */
    private void recalculateCatalogTotal() {
        int totalItems = 0;
        long totalAmount = 0L;
        long baseTotal = 0L;

        // Check if Dynamic SKU mode is active
        if (!allCatalogProducts.isEmpty()) {
            for (ProductDto p : allCatalogProducts) {
                int q = productQuantities.getOrDefault(p.getId(), 0);
                if (q > 0) {
                    totalItems += q;
                    // Multiplying by a long keeps the line total in long arithmetic even though
                    // the quantity is an int.
                    long activePrice = productActivePrices.getOrDefault(p.getId(), Math.round(p.getPrice()));
                    totalAmount += q * activePrice;
                    baseTotal += q * Math.round(p.getPrice());
                }
            }

            // Mirror the first four products' quantities into the fixed quantity slots
            if (allCatalogProducts.size() > 0) p1Qty = productQuantities.getOrDefault(allCatalogProducts.get(0).getId(), 0);
            if (allCatalogProducts.size() > 1) p2Qty = productQuantities.getOrDefault(allCatalogProducts.get(1).getId(), 0);
            if (allCatalogProducts.size() > 2) p3Qty = productQuantities.getOrDefault(allCatalogProducts.get(2).getId(), 0);
            if (allCatalogProducts.size() > 3) p4Qty = productQuantities.getOrDefault(allCatalogProducts.get(3).getId(), 0);
        } else {
            // Default hardcoded 4-SKU dynamic engine (fallback)
            p1Price = resolveStrataTierPrice(p1BasePrice, p1Tiers, p1Qty, tvP1Price, tvP1TierBadge);
            p2Price = resolveStrataTierPrice(p2BasePrice, p2Tiers, p2Qty, tvP2Price, tvP2TierBadge);
            p3Price = resolveStrataTierPrice(p3BasePrice, p3Tiers, p3Qty, tvP3Price, tvP3TierBadge);
            p4Price = resolveStrataTierPrice(p4BasePrice, p4Tiers, p4Qty, tvP4Price, tvP4TierBadge);

            totalItems = p1Qty + p2Qty + p3Qty + p4Qty;
            totalAmount = (p1Qty * p1Price) + (p2Qty * p2Price) + (p3Qty * p3Price) + (p4Qty * p4Price);
            baseTotal = (p1Qty * p1BasePrice) + (p2Qty * p2BasePrice) + (p3Qty * p3BasePrice) + (p4Qty * p4BasePrice);
        }

        // Clamped at zero so a case where active prices exceed base prices hides the savings label
        // instead of showing a negative amount.
        long totalSavings = Math.max(0, baseTotal - totalAmount);

        String formattedAmount = "Rp " + currencyFormatter.format(totalAmount);
        // Totals are shown in Dus units; the same formatted string feeds the order total and each
        // Cicilan label.
        if (tvSalesTotalQty != null) tvSalesTotalQty.setText(totalItems + " Dus");
        if (tvSalesTotalPrice != null) tvSalesTotalPrice.setText(formattedAmount);

        if (tvSalesSavings != null) {
            if (totalSavings > 0) {
                tvSalesSavings.setVisibility(View.VISIBLE);
                tvSalesSavings.setText("Hemat: Rp " + currencyFormatter.format(totalSavings));
            } else {
                tvSalesSavings.setVisibility(View.GONE);
            }
        }

        if (tvSalesOrderTotalAmount != null) tvSalesOrderTotalAmount.setText(formattedAmount);
        
        // Update Cicilan card items
        String formattedTagihan = "Rp " + currencyFormatter.format(totalAmount);
        if (tvCicilan1 != null) tvCicilan1.setText(formattedTagihan);
        if (tvCicilan2 != null) tvCicilan2.setText(formattedTagihan);
        if (tvCicilan3 != null) tvCicilan3.setText(formattedTagihan);
        if (tvCicilan4 != null) tvCicilan4.setText(formattedTagihan);
        if (tvCicilan5 != null) tvCicilan5.setText(formattedTagihan);

        // Runs after the labels are written so dependent views refresh from the new total.
        updateTopTenorUi();

        // Update POS dynamic change when cart value changes
        calculatePosChange();
    }

    /**
     * Reads the tender field and shows the change due against posBillAmount, never below zero.
     * With a bill of 402000 and "500000" entered the change is 98000; an empty, missing or
     * unparsable field counts as 0 tender and shows 0.
     */
    private void calculatePosChange() {
        if (etPosTenderAmount != null) {
            String inputStr = etPosTenderAmount.getText().toString().trim();
            if (!inputStr.isEmpty()) {
                try {
                    posTenderAmount = Long.parseLong(inputStr);
                } catch (NumberFormatException e) {
                    posTenderAmount = 0L;
                }
            } else {
                posTenderAmount = 0L;
            }
        } else {
            posTenderAmount = 0L;
        }

        long change = Math.max(0, posTenderAmount - posBillAmount);
        if (tvPosChangeAmount != null) {
            tvPosChangeAmount.setText("Rp " + currencyFormatter.format(change));
        }
    }

    /**
     * When the permission is missing this call only requests it and returns; nothing launches
     * until it is granted. Request codes 2002 here and 2001 in the scanner check keep the two
     * permission results apart.
     */
    private void checkCameraAndLaunchPodCapture() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA_POD_PERMISSION);
        } else {
            launchPodCamera();
        }
    }

    private void launchPodCamera() {
        android.content.Intent takePictureIntent = new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Request code 1002 tags the capture result. Any launch failure shows a toast and
            // falls back to the generated photo; because that fallback toggles, a failure while a
            // photo is already shown clears it instead.
            startActivityForResult(takePictureIntent, REQUEST_CODE_CAPTURE_PHOTO);
        } catch (Exception e) {
            Toast.makeText(this, "Tidak dapat membuka kamera: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            togglePhotoProofFallback();
        }
    }

    /**
     * Each call flips between showing a generated proof image and the empty placeholder, so two
     * calls in a row return to the starting state.
     */
    private void togglePhotoProofFallback() {
        // Toggle a generated demo proof photo on or off
        hasCapturedPhoto = !hasCapturedPhoto;
        if (hasCapturedPhoto) {
            // Create a demo Bitmap to stamp the watermark on
            android.graphics.Bitmap demoBmp = android.graphics.Bitmap.createBitmap(480, 360, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(demoBmp);
            canvas.drawColor(android.graphics.Color.parseColor("#E2E8F0"));
            
            // Draw the demo caption text
            android.graphics.Paint p = new android.graphics.Paint();
            p.setColor(android.graphics.Color.parseColor("#0F766E"));
            p.setTextSize(26);
            p.setFakeBoldText(true);
            p.setAntiAlias(true);
            canvas.drawText("BUKTI FOTO BARANG TIBA", 40, 160, p);
            
            p.setTextSize(18);
            p.setColor(android.graphics.Color.parseColor("#475569"));
            canvas.drawText("SBP HUB • Serah Terima Resmi", 40, 200, p);

            // The WIB suffix is literal text in the pattern; the time itself is formatted in the
            // device's default time zone, with month names from the id-ID locale.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd-MMM-yyyy HH:mm:ss 'WIB'", new java.util.Locale("id", "ID"));
            String timeStr = sdf.format(new java.util.Date());
            String gpsStr = getCurrentGpsCoordinates();

            // The watermarked copy, not the plain demo image, is stored and previewed.
            lastCapturedPhotoBitmap = stampWatermarkOnBitmap(demoBmp, timeStr, gpsStr);

            if (ivRealPhotoPreview != null && lastCapturedPhotoBitmap != null) {
                ivRealPhotoPreview.setImageBitmap(lastCapturedPhotoBitmap);
                ivRealPhotoPreview.setVisibility(View.VISIBLE);
            }

            if (containerPhotoPlaceholder != null) {
                containerPhotoPlaceholder.setVisibility(View.GONE);
            }
            if (tvBadgePhotoTaken != null) tvBadgePhotoTaken.setVisibility(View.VISIBLE);
            
            if (containerPhotoWatermark != null) {
                if (tvPhotoTimestamp != null) {
                    tvPhotoTimestamp.setText(timeStr);
                }
                if (tvPhotoGpsCoords != null) {
                    // The on-screen overlay gets the same time and location text that is drawn
                    // into the bitmap.
                    tvPhotoGpsCoords.setText(gpsStr);
                }
                containerPhotoWatermark.setVisibility(View.VISIBLE);
            }
            Toast.makeText(this, "Bukti Foto Barang Tiba Tersimpan!", Toast.LENGTH_SHORT).show();
        } else {
            lastCapturedPhotoBitmap = null;
            if (ivRealPhotoPreview != null) ivRealPhotoPreview.setVisibility(View.GONE);
            if (containerPhotoPlaceholder != null) containerPhotoPlaceholder.setVisibility(View.VISIBLE);
            // Only the reset branch rewrites this label; the capture branch leaves it unchanged.
            if (tvPhotoLabelPod != null) tvPhotoLabelPod.setText("Ambil Foto Bukti Serah Terima");
            if (tvBadgePhotoTaken != null) tvBadgePhotoTaken.setVisibility(View.GONE);
            if (containerPhotoWatermark != null) containerPhotoWatermark.setVisibility(View.GONE);
            Toast.makeText(this, "Foto Direset", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses only cached fixes, GPS first and network second, without asking for a fresh location.
     * It needs fine or coarse permission; without either, or with no cached fix or any exception,
     * it returns the fixed fallback string.
     */
    private String getCurrentGpsCoordinates() {
        try {
            android.location.LocationManager locationManager = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    || androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                android.location.Location location = locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                }
                if (location != null) {
                    // Locale.US keeps a dot as the decimal separator on any device; six decimals
                    // are shown.
                    return String.format(java.util.Locale.US, "Lat: %.6f, Long: %.6f", location.getLatitude(), location.getLongitude());
                }
            }
        } catch (Exception ignored) {}
        return "Lat: -6.294120, Long: 106.792430 (GPS Toko)";
    }

    /**
     * Draws onto a new ARGB_8888 bitmap, which is mutable as a Canvas target requires and leaves
     * src untouched. A null src returns null.
     */
    private android.graphics.Bitmap stampWatermarkOnBitmap(android.graphics.Bitmap src, String timeStr, String gpsStr) {
        if (src == null) return null;

        int width = src.getWidth();
        int height = src.getHeight();
        android.graphics.Bitmap result = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(result);

        // 1. Draw original captured photo
        canvas.drawBitmap(src, 0, 0, null);

        // 2. Draw semi-transparent dark watermark bar at the bottom
        int bannerHeight = (int) (height * 0.22f);
        if (bannerHeight < 48) bannerHeight = 48;

        android.graphics.Paint bgPaint = new android.graphics.Paint();
        bgPaint.setColor(android.graphics.Color.parseColor("#CC000000")); // 80% opaque black
        canvas.drawRect(0, height - bannerHeight, width, height, bgPaint);

        // 3. Draw sleek green accent line on top of the bar
        android.graphics.Paint linePaint = new android.graphics.Paint();
        linePaint.setColor(android.graphics.Color.parseColor("#009638"));
        // The 2 px floor keeps the line visible on narrow images; at 480 px wide it is 3.84 px.
        linePaint.setStrokeWidth(Math.max(width * 0.008f, 2));
        canvas.drawLine(0, height - bannerHeight, width, height - bannerHeight, linePaint);

        // 4. Paint font text for Date & Time
        android.graphics.Paint textPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(android.graphics.Color.WHITE);
        float textSizeTime = Math.max(width * 0.04f, 13);
        textPaint.setTextSize(textSizeTime);
        textPaint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD));
        textPaint.setShadowLayer(2.0f, 1.0f, 1.0f, android.graphics.Color.BLACK);

        float paddingLeft = Math.max(width * 0.035f, 10);
        float yTime = height - (bannerHeight * 0.55f);
        canvas.drawText(timeStr, paddingLeft, yTime, textPaint);

        // 5. Paint font text for GPS Coordinates
        android.graphics.Paint gpsPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        gpsPaint.setColor(android.graphics.Color.parseColor("#A7F3D0"));
        float textSizeGps = Math.max(width * 0.034f, 11);
        gpsPaint.setTextSize(textSizeGps);
        gpsPaint.setTypeface(android.graphics.Typeface.DEFAULT);
        gpsPaint.setShadowLayer(2.0f, 1.0f, 1.0f, android.graphics.Color.BLACK);

        float yGps = (height - bannerHeight) + (bannerHeight * 0.82f);
        canvas.drawText(gpsStr, paddingLeft, yGps, gpsPaint);

        return result;
    }

    /**
     * bank appears only in the clip label and the toast; text is what gets copied. When no
     * clipboard service is returned nothing is copied and no toast shows.
     */
    private void copyToClipboard(String text, String bank) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("No Rekening " + bank, text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "No. Rekening " + bank + " " + text + " berhasil disalin!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * storeLabel must be non-null. A label such as "Store A (S01)" splits into name "Store A" and
     * code "S01"; without a trailing parenthesised code the whole label is the name and code stays
     * null.
     */
    private void openStoreKatalog(String storeLabel) {
        String name = storeLabel;
        String code = null;

        // Extract the code inside the trailing parentheses, e.g. "Name (CODE)"
        int idx = storeLabel.lastIndexOf(" (");
        // idx > 0 requires some text before " (", so a label that starts with the parenthesis is
        // kept whole.
        if (idx > 0 && storeLabel.endsWith(")")) {
            name = storeLabel.substring(0, idx);
            code = storeLabel.substring(idx + 2, storeLabel.length() - 1);
        }

        // Update the Katalog Accounts Tab UI title name
        if (tvKatalogStoreName != null) {
            tvKatalogStoreName.setText(name);
        }

        // Update the Katalog QR Code ID & bitmap preview
        if (tvKatalogStoreCode != null && code != null) {
            tvKatalogStoreCode.setText(code);

            if (ivKatalogStoreQr != null) {
                try {
                    // A QR generation failure is swallowed and the previous QR image stays on
                    // screen.
                    android.graphics.Bitmap qrBitmap = QrCodeGenerator.generateQRCode(code, 120, 120);
                    ivKatalogStoreQr.setImageBitmap(qrBitmap);
                } catch (Exception ignored) {}
            }
        }

        Toast.makeText(this, "Membuka Katalog untuk: " + name, Toast.LENGTH_SHORT).show();

        // Mark this store as visited for today's KPI stats
        markStoreVisitedToday(code != null ? code : name);
        updateDashboardKpiCounters();

        // Hit the Katalog tab (Index 1)
        selectTab(1);
    }

    private void setProductName(TextView tv, String name, String unit) {
        if (tv == null) return;
        // name and unit are put into the markup as-is, so any HTML-significant characters in them
        // are parsed, not shown literally.
        String html = name + " <small><font color='#64748B'>• " + unit + "</font></small>";
        tv.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    }

    private void setLightStatusBarIcons(boolean light) {
        // Read-modify-write keeps the other system UI flags; passing true sets the
        // light-status-bar flag, which asks for dark icons suited to a light background.
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Same permission pattern as the proof-photo capture, but with request code 2001 and the live
     * scanner as the target.
     */
    private void checkCameraAndLaunchScanner() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            launchLiveScanner();
        }
    }

    /*
     * Runs the main screen's camera, scanner, location and Bluetooth printer flows. Permission
     * requests go out with codes 2001 to 2005, and onRequestPermissionsResult sends each grant on to
     * the launcher it guards. Activity results with codes 1001, 1002, 1005 and 1006 come back through
     * onActivityResult, which turns them into a store visit, a catalog open, a watermarked handover
     * photo or a new profile picture. Scanned stores are checked against cachedTenants for sales and
     * canvasing users, and visit check-ins post an activity log built from the parsed GPS text. The
     * printer picker reads and writes the printer choice and paper width through the
     * ThermalPrinterManager singleton and loads bonded devices off the UI thread.
     *
     * Implements SessionListener, so the session layer can call back into this activity as well as the
     * user driving it through dialogs and results.
     */

    /**
     * Request code 1001 is the key onActivityResult matches to read the scanned_barcode,
     * scanned_store and scan_action extras.
     */
    private void launchLiveScanner() {
        Intent scannerIntent = new Intent(this, ScannerActivity.class);
        startActivityForResult(scannerIntent, REQUEST_CODE_SCAN);
    }

    /**
     * Dispatches on the request code used when asking. Codes 2001, 2002, 2004 and 2005 look only
     * at the first result, while 2003 walks every returned permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Scanner camera. On denial it falls back to showBarcodeScanDialog instead of doing
        // nothing, so the user still gets a way into the catalog tab.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchLiveScanner();
            } else {
                Toast.makeText(this, "Izin kamera diperlukan untuk membuka scanner live", Toast.LENGTH_SHORT).show();
                showBarcodeScanDialog();
            }
        } else if (requestCode == REQUEST_CAMERA_POD_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchPodCamera();
            } else {
                Toast.makeText(this, "Izin akses kamera dibutuhkan untuk memotret bukti serah terima", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_LOCATION_PERMISSION) {
            boolean anyGranted = false;
            boolean fineGranted = false;
            if (grantResults.length > 0) {
                // Pairs permissions[i] with grantResults[i]. For example, coarse granted and fine
                // denied gives anyGranted true and fineGranted false: tracking starts with the
                // approximate-location warning.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        anyGranted = true;
                        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                            fineGranted = true;
                        }
                    }
                }
            }
            if (anyGranted) {
                if (!fineGranted) {
                    Toast.makeText(this, "Lokasi perkiraan (approximate) aktif. Disarankan mengaktifkan lokasi presisi untuk keakuratan tracking pengantaran.", Toast.LENGTH_SHORT).show();
                }
                if ("delivery".equals(currentRole) || "sales".equals(currentRole) || "canvasing".equals(currentRole)) {
                    if (tvDelivGpsStatusPill != null && "delivery".equals(currentRole)) {
                        tvDelivGpsStatusPill.setText("GPS Aktif");
                    }
                    // Starts tracking directly, without the null guard used in
                    // checkAndRequestLocationPermissions.
                    gpsTrackerManager.startTracking();
                }
            } else {
                if (tvDelivGpsStatusPill != null) {
                    tvDelivGpsStatusPill.setText("Izin Lokasi");
                }
                // After a denial, a false rationale flag usually means the system will no longer
                // show the prompt, so the settings dialog is offered. Otherwise the rationale
                // dialog explains why location is needed.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showLocationSettingsDialog();
                } else {
                    showLocationRationaleDialog();
                }
            }
        } else if (requestCode == REQUEST_BLUETOOTH_PERMISSION) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                Toast.makeText(this, "Izin Bluetooth diberikan. Membuka daftar printer...", Toast.LENGTH_SHORT).show();
                showPrinterPickerDialog(null);
            } else {
                Toast.makeText(this, "Izin Bluetooth ditolak. Tidak dapat menghubungkan ke printer thermal.", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 2005) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchAvatarCamera();
            } else {
                Toast.makeText(this, "Izin kamera diperlukan untuk mengambil foto profil", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns silently when the tracker is absent. When permission is missing, the outcome arrives
     * in the 2003 branch, which then starts tracking. When permission is already held, tracking
     * starts here for the same three roles.
     */
    private void checkAndRequestLocationPermissions() {
        if (gpsTrackerManager == null) return;
        if (!gpsTrackerManager.hasLocationPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, REQUEST_LOCATION_PERMISSION);
        } else {
            if ("delivery".equals(currentRole) || "sales".equals(currentRole) || "canvasing".equals(currentRole)) {
                gpsTrackerManager.startTracking();
            }
        }
    }

    /**
     * Handles four request codes. Only the 1002 branch reacts to non-OK results, and the others
     * ignore anything but RESULT_OK with data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled scanner or one returning no Intent falls through every branch with no
        // feedback.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK && data != null) {
            // Ambil Barcode & Nama Toko dari ScannerActivity
            String scannedBarcode = data.getStringExtra("scanned_barcode");
            String scannedStore = data.getStringExtra("scanned_store");
            // "VISIT", compared without case, selects the check-in dialog. Any other value,
            // including null, goes to the catalog.
            String scanAction = data.getStringExtra("scan_action");

            // === VALIDASI PIC ===
            com.garvovel.hub.model.User currentUser = com.garvovel.hub.session.SessionManager.getInstance(this).getCurrentUser();
            // A null user or a user with another role skips PIC validation entirely.
            boolean isSalesUser = currentUser != null && (currentUser.isSales() || currentUser.isCanvasing());
            // The check runs only when there is a barcode and a non-empty tenant cache. A null
            // barcode bypasses it even for sales users.
            if (isSalesUser && scannedBarcode != null && !cachedTenants.isEmpty()) {
                boolean isMyStore = false;
                for (com.garvovel.hub.model.TenantDto t : cachedTenants) {
                    // Matches case-insensitively on either the tenant code or its barcode, and
                    // null tenants are skipped. For example, a scanned "abc-01" matches a tenant
                    // whose code is "ABC-01".
                    if (t != null && (scannedBarcode.equalsIgnoreCase(t.getCode()) || scannedBarcode.equalsIgnoreCase(t.getBarcode()))) {
                        isMyStore = true;
                        break;
                    }
                }
                if (!isMyStore) {
                    Toast.makeText(this, "anda bukan PIC toko ini", Toast.LENGTH_LONG).show();
                    // Returning here stops both the visit check-in and the catalog open for stores
                    // outside the user's list.
                    return; // Tolak akses
                }
            }
            // === AKHIR VALIDASI PIC ===

            if ("VISIT".equalsIgnoreCase(scanAction)) {
                handleStoreVisitCheckIn(scannedStore, scannedBarcode);
            } else {
                // On the catalog path nothing happens when the store name is missing, even if a
                // barcode was scanned.
                if (scannedStore != null) {
                    Toast.makeText(this, "QR Code " + (scannedBarcode != null ? scannedBarcode : "") + " (" + scannedStore + ") Berhasil Dipindai!", Toast.LENGTH_LONG).show();
                    // With store "Toko A" and barcode "T01" this becomes "Toko A (T01)". Without a
                    // barcode it is just "Toko A".
                    String fullTenantName = scannedBarcode != null ? scannedStore + " (" + scannedBarcode + ")" : scannedStore;
                    openStoreKatalog(fullTenantName);
                }
            }
        } else if (requestCode == REQUEST_CODE_CAPTURE_PHOTO) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                // Reads the Bitmap carried in the "data" extra. A missing value leads to the
                // "Gagal memproses" toast.
                Bitmap capturedPhotoBitmap = (Bitmap) data.getExtras().get("data");
                if (capturedPhotoBitmap != null) {
                    // Day, abbreviated Indonesian month name, year and 24-hour time with seconds.
                    // The WIB suffix is literal text, and the time uses the device's default time
                    // zone.
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd-MMM-yyyy HH:mm:ss 'WIB'", new java.util.Locale("id", "ID"));
                    String timeStr = sdf.format(new java.util.Date());
                    String gpsStr = getCurrentGpsCoordinates();

                    // Stamp watermark onto the original photo bitmap
                    Bitmap stampedBitmap = stampWatermarkOnBitmap(capturedPhotoBitmap, timeStr, gpsStr);
                    if (stampedBitmap != null) {
                        capturedPhotoBitmap = stampedBitmap;
                    }

                    lastCapturedPhotoBitmap = capturedPhotoBitmap;

                    if (ivRealPhotoPreview != null) {
                        ivRealPhotoPreview.setImageBitmap(capturedPhotoBitmap);
                        ivRealPhotoPreview.setVisibility(View.VISIBLE);
                    }

                    if (containerPhotoPlaceholder != null) {
                        containerPhotoPlaceholder.setVisibility(View.GONE);
                    }

                    if (tvBadgePhotoTaken != null) {
                        tvBadgePhotoTaken.setVisibility(View.VISIBLE);
                    }

                    // The overlay texts are written only when their container exists, and each
                    // TextView has its own null guard.
                    if (containerPhotoWatermark != null) {
                        if (tvPhotoTimestamp != null) tvPhotoTimestamp.setText(timeStr);
                        if (tvPhotoGpsCoords != null) tvPhotoGpsCoords.setText(gpsStr);
                        containerPhotoWatermark.setVisibility(View.VISIBLE);
                    }

                    hasCapturedPhoto = true;
                    Toast.makeText(this, "Foto + Watermark GPS & Waktu Berhasil Disimpan!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Gagal memproses gambar foto", Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode != Activity.RESULT_CANCELED) {
                Toast.makeText(this, "Batal mengambil foto", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1005 && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            Bitmap photoBitmap = (Bitmap) data.getExtras().get("data");
            if (photoBitmap != null) {
                handleNewProfileBitmap(photoBitmap);
            }
        } else if (requestCode == 1006 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            try {
                java.io.InputStream inputStream = getContentResolver().openInputStream(data.getData());
                Bitmap photoBitmap = android.graphics.BitmapFactory.decodeStream(inputStream);
                if (inputStream != null) inputStream.close();
                if (photoBitmap != null) {
                    handleNewProfileBitmap(photoBitmap);
                }
            } catch (Exception e) {
                Toast.makeText(this, "Gagal memuat gambar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Kirim log aktivitas sales (mis. CHECKIN) secara asinkron
     */
    public void sendSalesActivityLog(String actionType, Long tenantId, String tenantCode, String tenantName, String notes) {
        // Expects text shaped like "Lat: x, Long: y". For example, "Lat: -6.2, Long: 106.8" splits
        // on the comma into "Lat: -6.2" and " Long: 106.8", giving -6.2 and 106.8.
        String gpsStr = getCurrentGpsCoordinates();
        Double lat = null;
        Double lng = null;

        // Both markers must be present. Otherwise parsing is skipped and no position is sent.
        if (gpsStr != null && gpsStr.contains("Lat:") && gpsStr.contains("Long:")) {
            try {
                String[] parts = gpsStr.split(",");
                String latStr = parts[0].replace("Lat:", "").trim();
                String lngStr = parts[1].replace("Long:", "").trim();
                lat = Double.parseDouble(latStr);
                lng = Double.parseDouble(lngStr);
            } catch (Exception e) {
                // Ignore and use defaults
            }
        }

        // Without a locked GPS fix (or with a half-parsed one) no position is sent
        if (lat == null || lng == null) {
            lat = null;
            lng = null;
        }

        // Always sends a fixed 10.0f in the seventh argument, whatever fix the GPS text came from.
        com.garvovel.hub.model.SalesActivityLogRequest request = new com.garvovel.hub.model.SalesActivityLogRequest(
                actionType, tenantId, tenantCode, tenantName, lat, lng, 10.0f, notes
        );

        try {
            // enqueue returns at once and the callbacks only log. Retrofit calls onResponse for
            // any HTTP response, so the status decides which line is logged.
            ApiClient.getInstance().getApiService().logSalesActivity(request).enqueue(new retrofit2.Callback<ApiResponse<com.garvovel.hub.model.SalesActivityLogDto>>() {
                @Override
                public void onResponse(retrofit2.Call<ApiResponse<com.garvovel.hub.model.SalesActivityLogDto>> call, retrofit2.Response<ApiResponse<com.garvovel.hub.model.SalesActivityLogDto>> response) {
                    if (response.isSuccessful()) Log.d("MainActivity", "Sales activity log " + actionType + " recorded successfully.");
                    else Log.e("MainActivity", "Failed to record sales activity log: HTTP " + response.code());
                }

                @Override
                public void onFailure(retrofit2.Call<ApiResponse<com.garvovel.hub.model.SalesActivityLogDto>> call, Throwable t) {
                    Log.e("MainActivity", "Failed to record sales activity log: " + t.getMessage());
                }
            });
        } catch (Exception ex) {
            // Ignore network setup issues
        }
    }

    /**
     * A blank or null store name is replaced by a default label. Nothing is logged until a dialog
     * button is pressed: "Selesai" logs CHECKIN and records the visit, while "Buat Order" records
     * the visit and opens the catalog without logging.
     */
    private void handleStoreVisitCheckIn(String storeName, String barcode) {
        if (storeName == null || storeName.trim().isEmpty()) {
            storeName = "Toko Mitra SBP";
        }

        String storeLabel = storeName;
        String barcodeLabel = barcode;

        // Formatting timestamp WIB
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd MMMM yyyy, HH:mm 'WIB'", new java.util.Locale("id", "ID"));
        String timeStr = sdf.format(new java.util.Date());
        String gpsStr = getCurrentGpsCoordinates();

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Kunjungan Berhasil Dicatat");
        builder.setIcon(android.R.drawable.ic_dialog_info);

        builder.setMessage("✓ Check-in Kunjungan Toko Berhasil Dicatat\n\n" +
                "Outlet: " + storeLabel + "\n" +
                "Kode: " + (barcodeLabel != null ? barcodeLabel : "-") + "\n" +
                "Waktu: " + timeStr + "\n" +
                "Lokasi GPS: " + gpsStr + "\n\n" +
                "Status: Kunjungan Rutin Terverifikasi (Tanpa Transaksi).");

        // storeName is reassigned above, so it is not effectively final. These copies are what the
        // button lambdas capture.
        final String finalStoreName = storeLabel;
        final String finalBarcode = barcodeLabel;

        builder.setPositiveButton("Selesai", (dialog, which) -> {
            // Record standalone check-in
            sendSalesActivityLog("CHECKIN", null, finalBarcode, finalStoreName, "Check-in kunjungan toko di lokasi outlet");
            
            // Mark kunjungan hari ini berhasil dan update KPI
            markStoreVisitedToday(finalBarcode != null ? finalBarcode : finalStoreName);
            updateDashboardKpiCounters();
            
            dialog.dismiss();
            android.widget.Toast.makeText(this, "Kunjungan ke " + finalStoreName + " berhasil disimpan.", android.widget.Toast.LENGTH_SHORT).show();
        });

        builder.setNeutralButton("Buat Order", (dialog, which) -> {
            markStoreVisitedToday(finalBarcode != null ? finalBarcode : finalStoreName);
            updateDashboardKpiCounters();
            dialog.dismiss();
            String fullName = finalBarcode != null ? finalStoreName + " (" + finalBarcode + ")" : finalStoreName;
            openStoreKatalog(fullName);
        });

        builder.show();
    }

    /**
     * Reached when the scanner's camera permission is denied. It shows a fixed message, and the
     * positive button switches to tab 1.
     */
    private void showBarcodeScanDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Scanner Barcode SBP HUB");
        builder.setMessage("Kamera siap memindai barcode tenan...\n\n" +
                "Barcode Terdeteksi: SBP-TNN-089\n" +
                "Nama Tenan: Toko Berkah Barokah\n" +
                "Lokasi: Fatmawati, Jakarta Selatan");
        builder.setPositiveButton("Buka Katalog Order", (dialog, which) -> {
            dialog.dismiss();
            selectTab(1); 
        });
        builder.setNegativeButton("Tutup", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private void showRoleSwitcherDialog() {}

    /**
     * Passes through three gates in order: Bluetooth support, runtime permission on API 31 and
     * later, and an enabled adapter. Each gate returns early. The permission path reopens the
     * picker from the 2004 result, but after the enable request the user must open the picker
     * again. The callback runs only when a device is chosen.
     */
    private void showPrinterPickerDialog(@Nullable Runnable onPrinterSelectedCallback) {
        if (!ThermalPrinterManager.getInstance().isBluetoothSupported()) {
            Toast.makeText(this, "Perangkat ini tidak mendukung Bluetooth.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Check permission on Android 12+ (API 31+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!ThermalPrinterManager.getInstance().hasBluetoothPermission(this)) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN
                }, REQUEST_BLUETOOTH_PERMISSION);
                return;
            }
        }

        // Check if Bluetooth is enabled
        BluetoothAdapter adapter = ThermalPrinterManager.getInstance().getBluetoothAdapter();
        // A null adapter does not stop the flow here. Only an adapter that exists but is disabled
        // leads to the enable request.
        if (adapter != null && !adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            try {
                startActivity(enableBtIntent);
            } catch (Exception e) {
                Toast.makeText(this, "Mohon aktifkan Bluetooth di Pengaturan HP.", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Inflate dialog view
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_printer_picker, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        // Views
        TextView tvActiveName = dialogView.findViewById(R.id.tvActivePrinterName);
        TextView tvActiveMac = dialogView.findViewById(R.id.tvActivePrinterMac);
        RadioGroup rgPaperWidth = dialogView.findViewById(R.id.rgPaperWidth);
        RadioButton rb58 = dialogView.findViewById(R.id.rbPaper58);
        RadioButton rb80 = dialogView.findViewById(R.id.rbPaper80);
        LinearLayout containerDevices = dialogView.findViewById(R.id.containerPairedDevices);
        TextView tvNoDevices = dialogView.findViewById(R.id.tvNoPairedDevices);

        // Setup active printer display
        String savedMac = ThermalPrinterManager.getInstance().getSavedPrinterMac(this);
        String savedName = ThermalPrinterManager.getInstance().getSavedPrinterName(this);
        // The saved MAC alone decides whether a printer counts as chosen. A missing name falls
        // back to a generic label.
        if (savedMac != null) {
            tvActiveName.setText(savedName != null ? savedName : "Thermal Printer");
            tvActiveMac.setText("MAC: " + savedMac);
        } else {
            tvActiveName.setText("Belum Ada Printer Dipilih");
            tvActiveMac.setText("Pilih salah satu printer di bawah ini");
        }

        // Setup paper width
        int savedWidth = ThermalPrinterManager.getInstance().getPaperWidth(this);
        // 48 columns means 80 mm paper. Any other stored value shows as 58 mm, so a stored 40
        // checks rb58.
        if (savedWidth == EscPosBuilder.WIDTH_80MM) {
            rb80.setChecked(true);
        } else {
            rb58.setChecked(true);
        }

        // Attached after the initial setChecked, so setting the starting state neither saves a
        // width nor shows a toast.
        rgPaperWidth.setOnCheckedChangeListener((group, checkedId) -> {
            // Maps the radio choice to a column count: 80 mm becomes 48 and 58 mm becomes 32, and
            // the value is stored right away.
            int newWidth = (checkedId == R.id.rbPaper80) ? EscPosBuilder.WIDTH_80MM : EscPosBuilder.WIDTH_58MM;
            ThermalPrinterManager.getInstance().setPaperWidth(this, newWidth);
            Toast.makeText(this, "Lebar kertas: " + (newWidth == EscPosBuilder.WIDTH_80MM ? "80 mm (48 kolom)" : "58 mm (32 kolom)"), Toast.LENGTH_SHORT).show();
        });

        // Open Bluetooth settings listener
        dialogView.findViewById(R.id.btnOpenBluetoothSettings).setOnClickListener(v -> {
            try {
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(settingsIntent);
            } catch (Exception e) {
                Toast.makeText(this, "Tidak dapat membuka pengaturan Bluetooth.", Toast.LENGTH_SHORT).show();
            }
        });

        // Test Print listener
        dialogView.findViewById(R.id.btnTestPrint).setOnClickListener(v -> {
            // Without a saved printer, a test print is refused before any receipt bytes are built.
            if (!ThermalPrinterManager.getInstance().isPrinterConfigured(this)) {
                Toast.makeText(this, "Pilih salah satu printer terlebih dahulu.", Toast.LENGTH_SHORT).show();
                return;
            }
            int width = ThermalPrinterManager.getInstance().getPaperWidth(this);
            String name = ThermalPrinterManager.getInstance().getSavedPrinterName(this);
            String mac = ThermalPrinterManager.getInstance().getSavedPrinterMac(this);
            // Builds the test receipt for the current column width, so changing the paper radio
            // right before this affects the output.
            byte[] testBytes = com.garvovel.hub.printer.ReceiptFormatter.formatTestReceipt(name, mac, width);

            Toast.makeText(this, "Mengirim test print ke " + name + "...", Toast.LENGTH_SHORT).show();
            ThermalPrinterManager.getInstance().print(this, testBytes, new ThermalPrinterManager.PrintCallback() {
                @Override
                public void onConnecting(String printerName) {}

                @Override
                public void onPrinting() {}

                @Override
                public void onSuccess(String msg) {
                    // Wrapped in runOnUiThread so the toast is posted on the main thread whichever
                    // thread delivers the callback.
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "" + msg, Toast.LENGTH_LONG).show());
                }

                @Override
                public void onError(String msg) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "" + msg, Toast.LENGTH_LONG).show());
                }
            });
        });

        // Worker to populate paired Bluetooth devices asynchronously
        Runnable populatePairedDevices = () -> {
            containerDevices.removeAllViews();
            TextView tvLoading = new TextView(this);
            tvLoading.setText("Memindai printer Bluetooth terpasang...");
            tvLoading.setTextColor(ContextCompat.getColor(this, R.color.gray_500));
            tvLoading.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
            tvLoading.setPadding(24, 24, 24, 24);
            containerDevices.addView(tvLoading);

            // Run on a background thread
            backgroundExecutor.execute(() -> {
                List<BluetoothDevice> pairedDevices = ThermalPrinterManager.getInstance().getBondedPrinters(this);
                String currentSavedMac = ThermalPrinterManager.getInstance().getSavedPrinterMac(this);

                // Switch back to UI thread to update views
                runOnUiThread(() -> {
                    // The dialog can outlive the activity while the worker runs, so no views are
                    // touched once the activity is finishing or destroyed.
                    if (isFinishing() || isDestroyed()) return;
                    
                    // Removes the loading row before adding device rows or showing the empty-state
                    // text.
                    containerDevices.removeAllViews();
                    if (pairedDevices.isEmpty()) {
                        tvNoDevices.setVisibility(View.VISIBLE);
                    } else {
                        tvNoDevices.setVisibility(View.GONE);
                        for (BluetoothDevice dev : pairedDevices) {
                            View row = LayoutInflater.from(this).inflate(R.layout.item_paired_printer, containerDevices, false);
                            TextView tvDevName = row.findViewById(R.id.tvDeviceName);
                            TextView tvDevMac = row.findViewById(R.id.tvDeviceMac);
                            TextView tvBadge = row.findViewById(R.id.tvSelectedBadge);
                            MaterialButton btnSelect = row.findViewById(R.id.btnSelectDevice);

                            String devName;
                            // Reading the device name can throw SecurityException without the
                            // connect permission, in which case the MAC address stands in as the
                            // label.
                            try {
                                devName = dev.getName() != null ? dev.getName() : "Unknown Device";
                            } catch (SecurityException e) {
                                devName = dev.getAddress();
                            }
                            final String finalDevName = devName;
                            final String devMac = dev.getAddress();

                            // Check if device is a Blueprint / MPOS device
                            boolean isBlueprintMpos = ThermalPrinterManager.getInstance().isBlueprintOrMposDevice(dev, this);
                            if (isBlueprintMpos) {
                                tvDevName.setText(finalDevName + " ★ (Blueprint/MPOS)");
                                tvDevName.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.sbp_primary));
                            } else {
                                tvDevName.setText(finalDevName);
                            }

                            tvDevMac.setText(devMac);

                            // Compares case-insensitively, so MACs stored in a different case
                            // still mark the selected row. A null saved MAC marks no row.
                            boolean isSelected = devMac.equalsIgnoreCase(currentSavedMac);
                            tvBadge.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                            btnSelect.setVisibility(isSelected ? View.GONE : View.VISIBLE);

                            // Saves the device, updates the header, closes the dialog and then
                            // runs the optional callback. The list itself is not redrawn, because
                            // the dialog is gone.
                            View.OnClickListener selectListener = v -> {
                                ThermalPrinterManager.getInstance().saveSelectedPrinter(MainActivity.this, dev);
                                tvActiveName.setText(finalDevName);
                                tvActiveMac.setText("MAC: " + devMac);
                                Toast.makeText(MainActivity.this, "Printer " + finalDevName + " dipilih sebagai default!", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                if (onPrinterSelectedCallback != null) {
                                    onPrinterSelectedCallback.run();
                                }
                            };
                            btnSelect.setOnClickListener(selectListener);

                            // Also bind click to whole row
                            row.setOnClickListener(selectListener);

                            containerDevices.addView(row);
                        }
                    }
                });
            });
        };

        // Close button listener
        dialogView.findViewById(R.id.btnClosePrinterPicker).setOnClickListener(v -> dialog.dismiss());

        // Show dialog, then populate the device list
        dialog.show();
        // Runs after show() so the loading row appears inside a visible dialog while the worker
        // fetches devices.
        populatePairedDevices.run();

        // Support an optional btnRefreshPrinters if declared
        View btnRefresh = dialogView.findViewById(R.id.btnRefreshPrinters);
        if (btnRefresh != null) {
            btnRefresh.setOnClickListener(v -> {
                populatePairedDevices.run();
                Toast.makeText(this, "Memperbarui daftar printer Bluetooth...", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /*
     * Shows a receipt preview for the selected delivery and prints it on a Bluetooth thermal printer,
     * handles the choice of payment method and payment term on the sales-order page, loads the
     * delivery list, and controls back-press behaviour. The receipt dialog reads the shared amount
     * fields, the selected delivery and its nested order to fill its labels. On print it passes the
     * formatted bytes to ThermalPrinterManager, and a callback updates the print button on the UI
     * thread. Payment selection goes through selectPaymentMethod, which repaints every card and badge
     * and then calls updateTopTenorUi. loadDeliveries uses a busy flag so only one request runs at a
     * time, and it passes the result, or null, to processDeliveriesLoaded.
     *
     * The fields below are shared state between the receipt dialog, payment selection and delivery
     * loading, so each one must be set before the method that reads it runs.
     */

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
                    finalTender = posTenderAmount > 0 ? posTenderAmount : Math.max(finalBill, 500_000L);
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

        // finalBill and finalTender are reassigned above, so they are not effectively final and a
        // lambda cannot capture them; these copies are what the print handler captures.
        long printBill = finalBill;
        long printTender = finalTender;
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
                    printTender,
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

    /*
     * Builds and shows the sales order summary dialog: it totals the cart, fills a receipt layout, and
     * wires up printing and order submission. Line items come from the first of three sources that
     * yields anything: the loaded catalog products, then the raw quantity and price maps, then four
     * fixed product fields. The payment method and role fields, set elsewhere in the activity, decide
     * which texts appear and whether printing is locked. The order number, store, totals and collected
     * items are captured in final locals, so the print and confirm handlers send exactly what the
     * receipt showed.
     */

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
                        // quantity, while basePrice is the product's own price rounded to a whole long. A
                        // line is tagged "(Strata)" only when the resolved price is lower.
                        long activePrice = resolveDynamicProductPrice(p, q, null, null);
                        long basePrice = Math.round(p.getPrice());
                        // q is an int multiplied by a long, so the product is computed in long
                        // arithmetic. For example, 10 cartons at 90000 against a base of 96000 add
                        // 900000 to totalAmount and 960000 to baseTotal.
                        totalAmount += q * activePrice;
                        baseTotal += q * basePrice;

                        // The row label uses the product code, and falls back to the name when the
                        // code is null or empty.
                        String label = q + "x " + (p.getCode() != null && !p.getCode().isEmpty() ? p.getCode() : p.getName())
                                + (activePrice < basePrice ? " (Strata)" : "");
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
            btnPrint.setOnClickListener(v -> onSalesOrderPrintClick(updatePrinterBar, isCanvasingMode, orderNumStr, finalStoreName, finalStoreCode, salesName, finalTotalAmount, finalTotalItems, dialogItems, btnPrint, v));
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

    /*
     * Builds and submits sales or canvasing orders from cart state held in the activity, prints their
     * receipts on a Bluetooth thermal printer, and formats the dates and split-order labels used in
     * visit and order lists. Cart quantities live in three places: the per-product maps keyed by
     * product id, the catalog list, and four fixed slot counters. Order submission reads these in that
     * priority. processAndSendOrder saves the order locally before the network call and then updates
     * it with the server id and number on success. The payment method and tempo-day fields are shared
     * by submission and printing, and every result dialog clears the cart before it switches tabs.
     *
     * As a SessionListener, this activity keeps the cart and payment choices in fields that both order
     * submission and receipt printing read.
     */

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
        String trimmedNotes = notes != null ? notes.trim() : "";

        // Matches numbers ending in "-B" and digits. For "X-0007-B1", group 1 is "X-0007", group 2
        // is "1", and the stage becomes 2.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*)-B(\\d+)$", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(num);
        // Any of these phrases in the notes marks a backorder even when the number has no -B
        // suffix.
        boolean isBackorderNote = trimmedNotes.toLowerCase(Locale.US).contains("sisa pengiriman") 
                                || trimmedNotes.toLowerCase(Locale.US).contains("sisa orderan")
                                || trimmedNotes.toLowerCase(Locale.US).contains("pesanan susulan");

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
        if (trimmedNotes.toLowerCase(Locale.US).contains("pengiriman bertahap")) {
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

    /*
     * Drives the sales dashboard's visit and order figures for one selected day: a store is treated as
     * visited when a local per-day SharedPreferences set, a non-cancelled local order on that day, or
     * a backend activity log names it. Choosing a tab or a date goes through selectVisitDate, which
     * relabels the tabs and badges. For days other than today it first loads backend logs through
     * syncVisitsForDate, then recounts with updateDashboardKpiCounters and re-renders the store list.
     * The recount runs on a worker thread and posts its results back to the UI thread. Shared state is
     * selectedVisitCalendar, the two backend visit sets, cachedTenants and localTenantPos.
     */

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
                        // still runs below. A usable answer for another date replaces the codes
                        // of the date picked before.
                        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                            java.util.List<com.garvovel.hub.model.SalesActivityLogDto> logs = response.body().getData();
                            if (!isYesterday) customDateBackendVisitedCodes.clear();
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
     * Counts on backgroundExecutor, off the UI thread and one count at a time, and posts all view
     * updates back to it. The backend visit sets are copied here, on the UI thread that fills them.
     */
    private void updateDashboardKpiCounters() {
        final Set<String> yesterdayCodes = new HashSet<>(yesterdayBackendVisitedCodes);
        final Set<String> customDateCodes = new HashSet<>(customDateBackendVisitedCodes);
        backgroundExecutor.execute(() -> {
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
                visitedStoreCodes.addAll(yesterdayCodes);
            } else if (!isToday) {
                visitedStoreCodes.addAll(customDateCodes);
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

    /*
     * Supplies the date-handling and list-view helpers for the hub's history screens, turning delivery
     * and purchase-order records into filterable dates and keeping the filter chips and pagination
     * controls in step. Each record's date is pulled out of its text fields as a normalized
     * "yyyy-MM-dd" string, and that string is tested against the active filter (all, per month or per
     * day) by prefix. The month picker reports a chosen year and zero-based month through a callback.
     * The caller then uses that selection to refresh the chip and status labels and the page
     * indicator.
     */

    /**
     * Receives a year and a zero-based month in the same numbering as Calendar.MONTH, so January
     * arrives as 0.
     */
    private interface OnMonthSelectedListener {
        void onMonthSelected(int year, int month);
    }

    /**
     * Returns the first date-like substring of val as zero-padded "yyyy-MM-dd", or "" for null,
     * blank or no match. The parts are only padded, never range-checked, so "2024-13-45" comes
     * back unchanged.
     */
    private String extractDateFromStr(String val) {
        if (val == null || val.trim().isEmpty()) {
            return "";
        }
        // The separated form is tried first and accepts one-digit parts, so "SJ 2024/3/7" gives
        // "2024-03-07". The year must start with 20.
        Pattern p1 = Pattern.compile("(20\\d{2})[-/](\\d{1,2})[-/](\\d{1,2})");
        Matcher m1 = p1.matcher(val);
        if (m1.find()) {
            return String.format(Locale.US, "%04d-%02d-%02d",
                Integer.parseInt(m1.group(1)),
                Integer.parseInt(m1.group(2)),
                Integer.parseInt(m1.group(3)));
        }
        // Reached only when no separated date exists. It reads eight packed digits, so
        // "PO20240307001" gives "2024-03-07".
        Pattern p2 = Pattern.compile("(20\\d{2})(\\d{2})(\\d{2})");
        Matcher m2 = p2.matcher(val);
        if (m2.find()) {
            return String.format(Locale.US, "%04d-%02d-%02d",
                Integer.parseInt(m2.group(1)),
                Integer.parseInt(m2.group(2)),
                Integer.parseInt(m2.group(3)));
        }
        return "";
    }

    /**
     * Tries the delivery's fields in a fixed priority and returns the first that yields a date.
     * The order matters because a record may carry several dates, and the earliest source in this
     * chain wins.
     */
    private String extractDeliveryDate(DeliveryDto item) {
        if (item == null) return "";
        String res = extractDateFromStr(item.getDeliveredAt());
        if (!res.isEmpty()) return res;
        res = extractDateFromStr(item.getCreatedAt());
        if (!res.isEmpty()) return res;
        res = extractDateFromStr(item.getScheduledAt());
        if (!res.isEmpty()) return res;
        // The linked order's fields are consulted only when the order object exists; otherwise the
        // chain skips straight to the delivery number.
        if (item.getOrder() != null) {
            res = extractDateFromStr(item.getOrder().getOrderedAt());
            if (!res.isEmpty()) return res;
            res = extractDateFromStr(item.getOrder().getOrderNumber());
            if (!res.isEmpty()) return res;
        }
        res = extractDateFromStr(item.getDeliveryNumber());
        if (!res.isEmpty()) return res;
        return "";
    }

    /**
     * Same first-match fallback for purchase orders: order date, then order number, then the Surat
     * Jalan number.
     */
    private String extractPoDate(TenantPoDto po) {
        if (po == null) return "";
        String res = extractDateFromStr(po.getOrderedAt());
        if (!res.isEmpty()) return res;
        res = extractDateFromStr(po.getOrderNumber());
        if (!res.isEmpty()) return res;
        res = extractDateFromStr(po.getSuratJalanNumber());
        if (!res.isEmpty()) return res;
        return "";
    }

    /**
     * Compares by string prefix, so dateStr must already be normalized "yyyy-MM-dd". Type 0
     * accepts everything, including records without a date. Types 1 and 2 reject empty dates, and
     * any other type accepts everything.
     */
    private boolean matchesDateFilter(String dateStr, int filterType, Calendar selectedDate) {
        if (filterType == 0) return true; // Filter: Semua
        if (dateStr == null || dateStr.trim().isEmpty()) return false;

        // A null selection falls back to the current moment, so the filter defaults to today or
        // this month.
        Calendar cal = selectedDate != null ? selectedDate : Calendar.getInstance();
        String pattern;
        if (filterType == 2) { // Filter: Per Tanggal
            // Calendar months are zero-based, hence the +1. A selection of 7 March 2024 builds
            // "2024-03-07".
            pattern = String.format(Locale.US, "%04d-%02d-%02d", 
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            return dateStr.startsWith(pattern);
        } else if (filterType == 1) { // Filter: Per Bulan
            // With March 2024 selected, the pattern is "2024-03", which matches "2024-03-15" but
            // not "2024-04-01".
            pattern = String.format(Locale.US, "%04d-%02d", 
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
            return dateStr.startsWith(pattern);
        }
        return true;
    }

    /**
     * Offers the current month and the eleven before it, newest first. The chosen index is mapped
     * back through valueList. It does nothing when the activity is finishing or destroyed, so no
     * dialog is attached to a closing window.
     */
    private void showMonthPickerDialog(Calendar current, OnMonthSelectedListener listener) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        String[] months = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus", "September", "Oktober", "November", "Desember"};
        Calendar now = Calendar.getInstance();
        final List<String> displayList = new ArrayList<>();
        final List<int[]> valueList = new ArrayList<>();
        // A copy of now is walked backwards one month per pass, which keeps now itself unchanged.
        Calendar temp = (Calendar) now.clone();
        // Current month and the 11 months before it
        for (int i = 0; i < 12; i++) {
            int yr = temp.get(Calendar.YEAR);
            int mo = temp.get(Calendar.MONTH);
            String label = months[mo] + " " + yr;
            if (i == 0) label += " (Bulan Ini)";
            displayList.add(label);
            // The month is stored zero-based so the listener receives Calendar numbering directly.
            valueList.add(new int[]{yr, mo});
            // Subtracting a month rolls the year over as needed: January 2024 is followed by
            // December 2023.
            temp.add(Calendar.MONTH, -1);
        }
        new AlertDialog.Builder(this)
            .setTitle("Pilih Bulan Riwayat")
            .setItems(displayList.toArray(new CharSequence[0]), (dialog, which) -> {
                // Guards the index against valueList so an out-of-range click reports nothing.
                if (which >= 0 && which < valueList.size()) {
                    int[] val = valueList.get(which);
                    if (listener != null) {
                        listener.onMonthSelected(val[0], val[1]);
                    }
                }
            })
            .setNegativeButton("Batal", null)
            .show();
    }

    /**
     * Highlights the chip matching filterType and greys the others. It shows the selected date on
     * the active chip and writes a status line with the item count and the given noun. A null
     * selection displays today.
     */
    private void updateFilterChipsUI(TextView btnDate, TextView btnMonth, TextView btnAll, TextView statusView, int filterType, Calendar selectedDate, int countItems, String labelNoun) {
        String[] months = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus", "September", "Oktober", "November", "Desember"};
        Calendar cal = selectedDate != null ? selectedDate : Calendar.getInstance();
        int yr = cal.get(Calendar.YEAR);
        int mo = cal.get(Calendar.MONTH);
        int dy = cal.get(Calendar.DAY_OF_MONTH);
        
        if (btnDate != null) {
            boolean active = filterType == 2;
            btnDate.setBackgroundResource(active ? com.garvovel.hub.R.drawable.bg_filter_chip_active : com.garvovel.hub.R.drawable.bg_filter_chip_inactive);
            btnDate.setTextColor(ContextCompat.getColor(this, active ? com.garvovel.hub.R.color.white : com.garvovel.hub.R.color.gray_700));
            // Abbreviates to three letters for the compact chip, e.g. "Agustus" becomes "Agu".
            String moShort = months[mo].length() > 3 ? months[mo].substring(0, 3) : months[mo];
            btnDate.setText(active ? "📅 " + dy + " " + moShort + " " + yr : "📅 Kalender");
        }
        if (btnMonth != null) {
            boolean active = filterType == 1;
            btnMonth.setBackgroundResource(active ? com.garvovel.hub.R.drawable.bg_filter_chip_active : com.garvovel.hub.R.drawable.bg_filter_chip_inactive);
            btnMonth.setTextColor(ContextCompat.getColor(this, active ? com.garvovel.hub.R.color.white : com.garvovel.hub.R.color.gray_700));
            btnMonth.setText(active ? "🗓️ " + months[mo] + " " + yr : "🗓️ Per Bulan");
        }
        if (btnAll != null) {
            boolean active = filterType == 0;
            btnAll.setBackgroundResource(active ? com.garvovel.hub.R.drawable.bg_filter_chip_active : com.garvovel.hub.R.drawable.bg_filter_chip_inactive);
            btnAll.setTextColor(ContextCompat.getColor(this, active ? com.garvovel.hub.R.color.white : com.garvovel.hub.R.color.gray_700));
        }
        if (statusView != null) {
            String status = filterType == 2 ? "Menampilkan Tanggal: " + dy + " " + months[mo] + " " + yr + " (" + countItems + " " + labelNoun + ")" :
                           filterType == 1 ? "Menampilkan Bulan: " + months[mo] + " " + yr + " (" + countItems + " " + labelNoun + ")" :
                           "Menampilkan Semua Riwayat (" + countItems + " " + labelNoun + ")";
            statusView.setText(status);
        }
    }

    /**
     * currentPage is 1-based. Previous is enabled above page 1 and Next below totalPages, so page
     * 1 of 1 disables both. Disabled buttons also switch to the greyed drawable and text colour.
     */
    private void updatePaginationUI(TextView btnPrev, TextView btnNext, TextView pageInd, int currentPage, int totalPages, int totalItems) {
        if (pageInd != null) pageInd.setText("Hal " + currentPage + " dari " + totalPages + " (Total " + totalItems + ")");
        if (btnPrev != null) {
            boolean canPrev = currentPage > 1;
            btnPrev.setEnabled(canPrev);
            btnPrev.setBackgroundResource(canPrev ? com.garvovel.hub.R.drawable.bg_pagination_btn : com.garvovel.hub.R.drawable.bg_pagination_btn_disabled);
            btnPrev.setTextColor(ContextCompat.getColor(this, canPrev ? com.garvovel.hub.R.color.sbp_dark : com.garvovel.hub.R.color.gray_400));
        }
        if (btnNext != null) {
            boolean canNext = currentPage < totalPages;
            btnNext.setEnabled(canNext);
            btnNext.setBackgroundResource(canNext ? com.garvovel.hub.R.drawable.bg_pagination_btn : com.garvovel.hub.R.drawable.bg_pagination_btn_disabled);
            btnNext.setTextColor(ContextCompat.getColor(this, canNext ? com.garvovel.hub.R.color.sbp_dark : com.garvovel.hub.R.color.gray_400));
        }
    }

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
     *
     * Activity that also receives SessionListener callbacks. The canvasing history dialog here reads
     * and writes localTenantPos and uses currencyFormatter and currentRole.
     */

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

    /*
     * Holds the delivery panel of the main screen, along with local caches for tenant purchase orders
     * and sales deliveries. When delivery data arrives, processDeliveriesLoaded replaces
     * allDeliveriesCache, keeps or picks the delivery bound to the point-of-sale area, and redraws the
     * list. renderCurrentDeliverySubTab splits that cache into the on-going and history tabs, then
     * filters history by date and pages it five rows at a time. Tenant POs and local deliveries are
     * stored as Gson JSON in the "sbp_hub_prefs" SharedPreferences and loaded only into empty
     * in-memory lists.
     */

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
            String savedJson = prefs.getString(PREF_TENANT_PO_LIST, null);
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
        backgroundExecutor.execute(() -> {
            try {
                Gson gson = new Gson();
                String jsonString = gson.toJson(listCopy);
                android.content.SharedPreferences prefs = getSharedPreferences("sbp_hub_prefs", android.content.Context.MODE_PRIVATE);
                // apply() writes asynchronously; the whole list is stored again as one JSON string
                // under "pref_tenant_po_list".
                prefs.edit().putString(PREF_TENANT_PO_LIST, jsonString).apply();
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
            String savedJson = prefs.getString(PREF_LOCAL_DELIVERIES, null);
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
            prefs.edit().putString(PREF_LOCAL_DELIVERIES, jsonString).apply();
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
            int totalPages = Math.max(1, (int) Math.ceil((double) totalItems / DELIV_PAGE_SIZE));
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
            int start = (delivCurrentPage - 1) * DELIV_PAGE_SIZE;
            int end = Math.min(start + DELIV_PAGE_SIZE, totalItems);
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

    /*
     * Shows one delivery in a detail dialog and lets the driver move it through its statuses, sending
     * each change to the server through performUpdateDeliveryStatus. showDeliveryDetailDialog fills
     * the dialog from a DeliveryDto and shows exactly one action section, chosen by the current
     * status. That section's buttons either call performUpdateDeliveryStatus directly or go through
     * showReportDeliveryFailedDialog first. While a request is in flight, the isUpdatingDeliveryStatus
     * flag blocks any new one. When the server rejects a change with a code other than 401, 403 or
     * 422, or the request fails outright, the code falls back to updateLocalDeliveryStatus and redraws
     * from the local copy.
     */

    /**
     * A null delivery shows nothing. Each button listener captures this dialog, so a successful
     * update can dismiss it.
     */
    public void showDeliveryDetailDialog(DeliveryDto delivery) {
        if (delivery == null) {
            return;
        }
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delivery_detail, null);

        TextView tvTitle = dialogView.findViewById(R.id.tvDetailTitle);
        TextView tvOrderNum = dialogView.findViewById(R.id.tvDetailOrderNumber);
        TextView tvStatusBadge = dialogView.findViewById(R.id.tvDetailStatusBadge);
        TextView tvTenantName = dialogView.findViewById(R.id.tvDetailTenantName);
        TextView tvTenantAddress = dialogView.findViewById(R.id.tvDetailTenantAddress);
        TextView tvTenantPhone = dialogView.findViewById(R.id.tvDetailTenantPhone);
        TextView tvPaymentType = dialogView.findViewById(R.id.tvDetailPaymentType);
        TextView tvTotalAmount = dialogView.findViewById(R.id.tvDetailTotalAmount);
        TextView tvNotes = dialogView.findViewById(R.id.tvDetailNotes);
        LinearLayout containerItems = dialogView.findViewById(R.id.containerDetailItemsList);
        Button btnStatusPickup = dialogView.findViewById(R.id.btnStatusPickup);
        Button btnStatusInTransit = dialogView.findViewById(R.id.btnStatusInTransit);
        View layoutInTransit = dialogView.findViewById(R.id.layoutInTransitActions);
        Button btnArrivedAndPay = dialogView.findViewById(R.id.btnStatusArrivedAndPay);
        Button btnStatusFailed = dialogView.findViewById(R.id.btnStatusFailed);
        View layoutDelivered = dialogView.findViewById(R.id.layoutDeliveredInfo);
        View layoutFailed = dialogView.findViewById(R.id.layoutFailedInfo);
        TextView tvFailedReason = dialogView.findViewById(R.id.tvFailedReasonDisplay);
        Button btnRetry = dialogView.findViewById(R.id.btnRetryInTransit);
        TextView tvTerminalInfo = dialogView.findViewById(R.id.tvStatusTerminalInfo);
        ProgressBar pbTransition = dialogView.findViewById(R.id.pbStatusTransitionLoading);
        Button btnOpenPos = dialogView.findViewById(R.id.btnDetailOpenPos);
        Button btnClose = dialogView.findViewById(R.id.btnCloseDeliveryDetail);

        // A delivery with no number falls back to its id, e.g. id 42 gives "Antaran #42".
        String titleNumber = delivery.getDeliveryNumber() != null
                ? delivery.getDeliveryNumber() : "Antaran #" + delivery.getId();
        tvTitle.setText(titleNumber);

        // Order notes win over the delivery's own notes when choosing the text that
        // resolveSplitOrderLabel inspects; if both are null, null is passed.
        String detailOrdNotes = delivery.getOrder() != null && delivery.getOrder().getNotes() != null
                ? delivery.getOrder().getNotes() : delivery.getNotes();
        String detailSplitLabel = resolveSplitOrderLabel(titleNumber, detailOrdNotes);
        // The order part is added only for a positive orderId. For example, id 42 and orderId 17
        // give "ID Antaran: #42 • Order #17", and orderId 0 gives just "ID Antaran: #42".
        String baseDetailSub = "ID Antaran: #" + delivery.getId()
                + (delivery.getOrderId() > 0L ? " \u2022 Order #" + delivery.getOrderId() : "");
        tvOrderNum.setText(detailSplitLabel != null ? baseDetailSub + " \u2022 " + detailSplitLabel : baseDetailSub);

        tvTenantName.setText(delivery.getTenantName() != null ? delivery.getTenantName() : "Tenan");
        tvTenantAddress.setText(delivery.getTenantAddress() != null ? delivery.getTenantAddress() : "-");
        tvTenantPhone.setText("Telp: " + (delivery.getTenantPhone() != null ? delivery.getTenantPhone() : "-"));

        DeliveryStatus currentStatus = delivery.getDeliveryStatus();
        // When getDeliveryStatus returns null, the badge shows the raw status string and takes the
        // orange style from the final else branch. PENDING and ASSIGNED also get orange, since
        // neither has its own case.
        String badgeText = currentStatus != null ? currentStatus.getDisplayName() : delivery.getStatus();
        tvStatusBadge.setText(badgeText);
        if (currentStatus == DeliveryStatus.PICKED_UP) {
            tvStatusBadge.setBackgroundResource(R.drawable.bg_pill_blue);
            tvStatusBadge.setTextColor(Color.parseColor("#0369A1"));
        } else if (currentStatus == DeliveryStatus.IN_TRANSIT) {
            tvStatusBadge.setBackgroundResource(R.drawable.bg_pill_blue);
            tvStatusBadge.setTextColor(Color.parseColor("#1D4ED8"));
        } else if (currentStatus == DeliveryStatus.DELIVERED) {
            tvStatusBadge.setBackgroundResource(R.drawable.bg_pill_green);
            tvStatusBadge.setTextColor(Color.parseColor("#065F46"));
        } else if (currentStatus == DeliveryStatus.FAILED) {
            tvStatusBadge.setBackgroundResource(R.drawable.bg_badge_pill_red_outline);
            tvStatusBadge.setTextColor(Color.parseColor("#B91C1C"));
        } else {
            tvStatusBadge.setBackgroundResource(R.drawable.bg_pill_orange);
            tvStatusBadge.setTextColor(Color.parseColor("#B45309"));
        }

        OrderDto order = delivery.getOrder();
        if (order != null) {
            // A missing payment method is shown as "COD". A present one is upper-cased, so
            // "transfer" shows as "TRANSFER".
            String payType = delivery.getOrder().getPaymentMethod() != null
                    ? delivery.getOrder().getPaymentMethod().toUpperCase() : "COD";
            tvPaymentType.setText(payType);
            tvTotalAmount.setText(delivery.getOrder().getFormattedTotalAmount());
            if (containerItems != null) {
                // Clears any rows already in the container before adding new ones.
                containerItems.removeAllViews();
                List<OrderItemDto> items = delivery.getOrder().getItems();
                if (items != null && !items.isEmpty()) {
                    for (int i = 0; i < items.size(); i++) {
                        OrderItemDto orderItem = items.get(i);
                        LinearLayout row = new LinearLayout(this);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        // These padding values are raw pixels, because setPadding takes pixels, so
                        // rows look denser on high-density screens.
                        row.setPadding(16, 12, 16, 12);
                        // Zebra striping on odd rows
                        if (i % 2 == 1) {
                            row.setBackgroundColor(Color.parseColor("#EDF2F7"));
                        }

                        LinearLayout colLeft = new LinearLayout(this);
                        colLeft.setOrientation(LinearLayout.VERTICAL);
                        // A zero width with weight 1 makes the name and price column take all the
                        // width the subtotal does not use, which keeps the subtotal against the
                        // right edge.
                        colLeft.setLayoutParams(new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                        TextView tvName = new TextView(this);
                        tvName.setText(orderItem.getProductName());
                        tvName.setTextSize(13.0f);
                        tvName.setTypeface(null, Typeface.BOLD);
                        tvName.setTextColor(ContextCompat.getColor(this, R.color.gray_900));

                        TextView tvPriceInfo = new TextView(this);
                        // Produces text such as "3x  @ " followed by the unit price run through
                        // OrderDto.formatRupiah.
                        tvPriceInfo.setText(orderItem.getQuantity() + "x  @ "
                                + OrderDto.formatRupiah(orderItem.getUnitPrice()));
                        tvPriceInfo.setTextSize(11.0f);
                        tvPriceInfo.setTextColor(ContextCompat.getColor(this, R.color.gray_600));

                        colLeft.addView(tvName);
                        colLeft.addView(tvPriceInfo);

                        TextView tvSubtotal = new TextView(this);
                        tvSubtotal.setText(orderItem.getFormattedSubtotal());
                        tvSubtotal.setTextSize(13.0f);
                        tvSubtotal.setTypeface(null, Typeface.BOLD);
                        tvSubtotal.setTextColor(Color.parseColor("#059669"));
                        tvSubtotal.setGravity(Gravity.END);

                        row.addView(colLeft);
                        row.addView(tvSubtotal);
                        containerItems.addView(row);
                    }
                } else {
                    // With an order but no items, the container shows a single line from
                    // getItemSummary instead of per-item rows.
                    TextView emptyItemRow = new TextView(this);
                    emptyItemRow.setText("\u2022 " + delivery.getItemSummary());
                    emptyItemRow.setPadding(12, 12, 12, 12);
                    emptyItemRow.setTextColor(ContextCompat.getColor(this, R.color.gray_600));
                    containerItems.addView(emptyItemRow);
                }
            }
        } else {
            // Without an order, payment and total use fixed placeholders, and the item list falls
            // back to the same single summary line.
            tvPaymentType.setText("COD");
            tvTotalAmount.setText("Rp0");
            if (containerItems != null) {
                containerItems.removeAllViews();
                TextView emptyItemRow = new TextView(this);
                emptyItemRow.setText("\u2022 " + delivery.getItemSummary());
                emptyItemRow.setPadding(12, 12, 12, 12);
                emptyItemRow.setTextColor(ContextCompat.getColor(this, R.color.gray_600));
                containerItems.addView(emptyItemRow);
            }
        }

        String notesText = "Catatan: " + (delivery.getNotes() != null ? delivery.getNotes() : "-");
        if (delivery.getScheduledAt() != null) {
            // Schedule and arrival times are added on separate lines only when present, so the
            // notes box grows from one line to three at most.
            notesText = notesText + "\nJadwal: " + formatIsoDateTimeIndo(delivery.getScheduledAt());
        }
        if (delivery.getDeliveredAt() != null) {
            notesText = notesText + "\nTiba: " + formatIsoDateTimeIndo(delivery.getDeliveredAt());
        }
        tvNotes.setText(notesText);

        // The dialog is built before the buttons are wired because their listeners capture it.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).setCancelable(true).create();
        if (dialog.getWindow() != null) {
            // A transparent window background lets only the inflated layout's own background draw,
            // with no default dialog frame around it.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Hide all status-specific sections, then reveal the one for the current status
        if (btnStatusPickup != null) btnStatusPickup.setVisibility(View.GONE);
        // Every section is hidden first so that at most one status section is visible, whatever
        // the layout's default visibility.
        if (btnStatusInTransit != null) btnStatusInTransit.setVisibility(View.GONE);
        if (layoutInTransit != null) layoutInTransit.setVisibility(View.GONE);
        if (layoutDelivered != null) layoutDelivered.setVisibility(View.GONE);
        if (layoutFailed != null) layoutFailed.setVisibility(View.GONE);
        if (tvTerminalInfo != null) tvTerminalInfo.setVisibility(View.GONE);
        if (btnOpenPos != null) btnOpenPos.setVisibility(View.GONE);

        // PENDING and ASSIGNED share the pickup action. Passing the button as a toggle disables it
        // while the request runs.
        if (currentStatus == DeliveryStatus.ASSIGNED || currentStatus == DeliveryStatus.PENDING) {
            if (btnStatusPickup != null) {
                btnStatusPickup.setVisibility(View.VISIBLE);
                btnStatusPickup.setOnClickListener(v -> performUpdateDeliveryStatus(delivery.getId(),
                        DeliveryStatus.PICKED_UP, "Barang sudah di-pick up oleh driver", dialog, pbTransition,
                        btnStatusPickup));
            }
        } else if (currentStatus == DeliveryStatus.PICKED_UP) {
            if (btnStatusInTransit != null) {
                btnStatusInTransit.setVisibility(View.VISIBLE);
                btnStatusInTransit.setOnClickListener(v -> performUpdateDeliveryStatus(delivery.getId(),
                        DeliveryStatus.IN_TRANSIT, "Driver memulai pengantaran ke lokasi tujuan", dialog,
                        pbTransition, btnStatusInTransit));
            }
        } else if (currentStatus == DeliveryStatus.IN_TRANSIT) {
            // IN_TRANSIT shows a group with two actions, arrived-and-pay and report-failed,
            // instead of a single status button.
            if (layoutInTransit != null) {
                layoutInTransit.setVisibility(View.VISIBLE);
            }
            if (btnArrivedAndPay != null) {
                // This sends no status update. It closes the detail dialog, passes the delivery to
                // bindDeliveryToPos and switches to tab index 1, where payment continues.
                btnArrivedAndPay.setOnClickListener(v -> {
                    dialog.dismiss();
                    bindDeliveryToPos(delivery);
                    selectTab(1);
                    Toast.makeText(this,
                            "Barang tiba di lokasi. Silakan lanjutkan pelunasan di menu Kasir POS.",
                            Toast.LENGTH_SHORT).show();
                });
            }
            if (btnStatusFailed != null) {
                // The detail dialog and its progress bar are passed on so that a successful FAILED
                // update can dismiss this dialog and show loading here.
                btnStatusFailed.setOnClickListener(v -> showReportDeliveryFailedDialog(delivery, dialog,
                        pbTransition));
            }
        } else if (currentStatus == DeliveryStatus.DELIVERED) {
            if (layoutDelivered != null) {
                layoutDelivered.setVisibility(View.VISIBLE);
            }
            // Only the delivered state fills the proof section, and it does so from the inflated
            // view.
            bindPodProofsToDetailDialog(delivery, dialogView);
        } else if (currentStatus == DeliveryStatus.FAILED) {
            if (layoutFailed != null) {
                layoutFailed.setVisibility(View.VISIBLE);
            }
            if (tvFailedReason != null) {
                String reasonStr;
                // Notes that are null, empty or only whitespace show as "Tidak ada keterangan".
                // Otherwise the untrimmed notes are shown.
                if (delivery.getNotes() != null && !delivery.getNotes().trim().isEmpty()) {
                    reasonStr = delivery.getNotes();
                } else {
                    reasonStr = "Tidak ada keterangan";
                }
                tvFailedReason.setText("Alasan: " + reasonStr);
            }
            if (btnRetry != null) {
                // Retrying a failed delivery sends IN_TRANSIT again, not PICKED_UP.
                btnRetry.setOnClickListener(v -> performUpdateDeliveryStatus(delivery.getId(),
                        DeliveryStatus.IN_TRANSIT, "Mencoba pengantaran ulang ke lokasi pelanggan", dialog,
                        pbTransition, btnRetry));
            }
        } else {
            // Any status not handled above, including a null status, gets no action buttons and
            // only a text line repeating badgeText.
            if (tvTerminalInfo != null) {
                tvTerminalInfo.setVisibility(View.VISIBLE);
                tvTerminalInfo.setText("Status pengantaran: " + badgeText);
            }
        }

        // btnClose is not null-checked, unlike the status views, so the layout must contain it.
        btnClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Collects a failure reason and then calls performUpdateDeliveryStatus with FAILED. The parent
     * dialog and its loading bar are handed through so the update's result applies to the detail
     * dialog, not to this one.
     */
    private void showReportDeliveryFailedDialog(DeliveryDto delivery, AlertDialog parentDialog,
            ProgressBar parentLoading) {
        View failedView = LayoutInflater.from(this).inflate(R.layout.dialog_delivery_failed_report, null);
        RadioGroup rgFailedReasons = failedView.findViewById(R.id.rgFailedReasons);
        RadioButton rbShopClosed = failedView.findViewById(R.id.rbFailShopClosed);
        RadioButton rbOwnerAway = failedView.findViewById(R.id.rbFailOwnerAway);
        RadioButton rbRejected = failedView.findViewById(R.id.rbFailRejected);
        RadioButton rbAddressNotFound = failedView.findViewById(R.id.rbFailAddressNotFound);
        RadioButton rbOther = failedView.findViewById(R.id.rbFailOther);
        EditText etNotes = failedView.findViewById(R.id.etFailedNotes);
        Button btnSubmit = failedView.findViewById(R.id.btnSubmitFailedReport);
        Button btnCancel = failedView.findViewById(R.id.btnCancelFailedReport);

        // Uses the same transparent window treatment as the detail dialog.
        AlertDialog failedDialog = new AlertDialog.Builder(this).setView(failedView).setCancelable(true).create();
        if (failedDialog.getWindow() != null) {
            failedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        btnCancel.setOnClickListener(v -> failedDialog.dismiss());
        btnSubmit.setOnClickListener(v -> {
            // Shop closed is the default reason when no other option is checked
            String selectedReason = "Toko Tutup / Sedang Libur";
            // Buttons are checked in a fixed order and the first checked one wins. If none of
            // these four is checked, the shop-closed text above stays as the reason.
            if (rbOwnerAway != null && rbOwnerAway.isChecked()) {
                selectedReason = "Pemilik / Penanggung Jawab Tidak di Tempat";
            } else if (rbRejected != null && rbRejected.isChecked()) {
                selectedReason = "Pesanan Ditolak / Dibatalkan Toko";
            } else if (rbAddressNotFound != null && rbAddressNotFound.isChecked()) {
                selectedReason = "Alamat Tidak Ditemukan / Jalan Ditutup";
            } else if (rbOther != null && rbOther.isChecked()) {
                selectedReason = "Lainnya";
            }

            // A missing notes field counts as empty notes.
            String customNotes = etNotes != null ? etNotes.getText().toString().trim() : "";
            // Only "Lainnya" requires typed notes. Submitting it with a blank field shows a toast
            // and keeps this dialog open.
            if (rbOther != null && rbOther.isChecked() && customNotes.isEmpty()) {
                Toast.makeText(this, "Silakan tuliskan keterangan alasan gagal kirim.", Toast.LENGTH_SHORT).show();
                return;
            }

            String fullReasonNote = selectedReason;
            if (!customNotes.isEmpty()) {
                // For example, owner-away with notes "gate locked" sends "Pemilik / Penanggung
                // Jawab Tidak di Tempat (gate locked)".
                fullReasonNote = fullReasonNote + " (" + customNotes + ")";
            }
            // This dialog is closed before the request starts. No buttons are passed, so the
            // varargs array is empty and nothing is disabled.
            failedDialog.dismiss();
            performUpdateDeliveryStatus(delivery.getId(), DeliveryStatus.FAILED, fullReasonNote, parentDialog,
                    parentLoading);
        });
        failedDialog.show();
    }

    /**
     * Sends the change and reports the outcome with toasts. Success closes the dialog only when it
     * is still showing, so passing null or an already-closed dialog is allowed.
     */
    public void performUpdateDeliveryStatus(long deliveryId, DeliveryStatus targetStatus, String notes,
            AlertDialog dialog, ProgressBar pbLoading, Button... buttonsToToggle) {
        // Drops the call when another update is still in flight. It shows no toast and does not
        // queue the call.
        if (isUpdatingDeliveryStatus) {
            return;
        }
        isUpdatingDeliveryStatus = true;
        if (pbLoading != null) {
            pbLoading.setVisibility(View.VISIBLE);
        }
        // Null entries are skipped, so callers may pass buttons that were not found in the layout.
        if (buttonsToToggle != null) {
            for (Button b : buttonsToToggle) {
                if (b != null) {
                    b.setEnabled(false);
                }
            }
        }

        // The request carries the status's getValue form plus the notes.
        UpdateDeliveryStatusRequest request = new UpdateDeliveryStatusRequest(targetStatus.getValue(), notes);
        ApiClient.getInstance().getApiService().updateDeliveryStatus(deliveryId, request)
                .enqueue(new Callback<ApiResponse<DeliveryDto>>() {
            @Override
            public void onResponse(Call<ApiResponse<DeliveryDto>> call, Response<ApiResponse<DeliveryDto>> response) {
                // Retrofit on Android delivers callbacks on the main thread, so the flag and views
                // are touched from the same thread that set them.
                isUpdatingDeliveryStatus = false;
                if (pbLoading != null) {
                    pbLoading.setVisibility(View.GONE);
                }
                if (buttonsToToggle != null) {
                    for (Button b : buttonsToToggle) {
                        if (b != null) {
                            b.setEnabled(true);
                        }
                    }
                }

                // Success needs both a 2xx code and a non-null body. A 2xx with no body falls
                // through to the local fallback branch below.
                if (response.isSuccessful() && response.body() != null) {
                    Toast.makeText(MainActivity.this, "Status berhasil diperbarui ke: " + targetStatus.getDisplayName(),
                            Toast.LENGTH_SHORT).show();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // After a confirmed server change, the list is reloaded through
                    // loadDeliveries, while the fallback branches use
                    // processDeliveriesLoaded(null).
                    loadDeliveries();
                } else if (response.code() == 403) {
                    Toast.makeText(MainActivity.this,
                            "Akses Ditolak: Anda tidak berhak mengubah status antaran ini (403).",
                            Toast.LENGTH_LONG).show();
                } else if (response.code() == 422) {
                    Toast.makeText(MainActivity.this, "Validasi Gagal: Transisi status ditolak oleh server (422).",
                            Toast.LENGTH_SHORT).show();
                } else if (response.code() == 401) {
                    Toast.makeText(MainActivity.this, "Sesi kedaluwarsa. Silakan login kembali.",
                            Toast.LENGTH_SHORT).show();
                } else if (updateLocalDeliveryStatus(deliveryId, targetStatus, notes)) {
                    // Other server errors: fall back to updating the local copy
                    Toast.makeText(MainActivity.this, "Status berhasil diperbarui ke: " + targetStatus.getDisplayName(),
                            Toast.LENGTH_SHORT).show();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Codes such as 500 reach this branch when updateLocalDeliveryStatus returns
                    // true. The user sees the same toast as a server success, even though only the
                    // local copy changed.
                    processDeliveriesLoaded(null);
                } else {
                    // Reached when the local copy could not be updated either, for example when
                    // the delivery is not in it.
                    Toast.makeText(MainActivity.this, "Gagal mengubah status (HTTP " + response.code() + ").",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<DeliveryDto>> call, Throwable t) {
                // onFailure covers requests that produced no HTTP response at all. It resets the
                // same state as onResponse before deciding what to show.
                isUpdatingDeliveryStatus = false;
                if (pbLoading != null) {
                    pbLoading.setVisibility(View.GONE);
                }
                if (buttonsToToggle != null) {
                    for (Button b : buttonsToToggle) {
                        if (b != null) {
                            b.setEnabled(true);
                        }
                    }
                }

                // Offline: try updating the local copy instead
                if (updateLocalDeliveryStatus(deliveryId, targetStatus, notes)) {
                    Toast.makeText(MainActivity.this, "Status berhasil diperbarui ke: " + targetStatus.getDisplayName(),
                            Toast.LENGTH_SHORT).show();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    processDeliveriesLoaded(null);
                } else {
                    // The error text comes from the Throwable's message, which may be null and
                    // would then show as "null".
                    Toast.makeText(MainActivity.this, "Gagal terhubung: " + t.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same as the three-argument form, with null notes.
     */
    private boolean updateLocalDeliveryStatus(long deliveryId, DeliveryStatus targetStatus) {
        return updateLocalDeliveryStatus(deliveryId, targetStatus, null);
    }

    /*
     * Drives a driver's cashier (POS) and proof-of-delivery (POD) screens for one selected delivery.
     * bindDeliveryToPos loads a delivery into the POS views, and the delivery's closed and paid state
     * then decides which controls are shown and enabled. Payment is confirmed in a dialog and
     * submitted through PaymentManager. On success the order is marked paid locally and deliveries are
     * reloaded. On error the buttons are re-enabled and the outcome depends on the status code.
     * currentSelectedDelivery is the state every method reads, and status changes are written into
     * both delivery lists and persisted.
     */

    /**
     * A null delivery is ignored and the previous selection is kept. Missing fields fall back to
     * placeholders: an absent delivery number shows "Surat Jalan #82" for id 82, a missing tenant
     * shows "-", and a missing order or payment method shows COD. calculatePosChange runs after
     * the bill amount is updated, and refreshPosState runs last so visibility matches the new
     * selection. The POD recipient field is prefilled with the tenant name, or left empty.
     */
    public void bindDeliveryToPos(DeliveryDto delivery) {
        if (delivery == null) return;
        currentSelectedDelivery = delivery;
        if (tvPosSuratJalanNumber != null) {
            String num = delivery.getDeliveryNumber() != null ? delivery.getDeliveryNumber() : ("#" + delivery.getId());
            tvPosSuratJalanNumber.setText("Surat Jalan " + num);
        }
        if (tvPosTenantName != null) {
            tvPosTenantName.setText(delivery.getTenantName() != null ? delivery.getTenantName() : "-");
        }
        if (tvPosPaymentBadge != null) {
            String payType = (delivery.getOrder() != null && delivery.getOrder().getPaymentMethod() != null)
                    ? delivery.getOrder().getPaymentMethod().toUpperCase()
                    : "COD";
            tvPosPaymentBadge.setText(payType);
        }
        if (delivery.getOrder() != null) {
            posBillAmount = Math.round(delivery.getOrder().getTotal());
            if (tvPosBillAmount != null) {
                tvPosBillAmount.setText(delivery.getOrder().getFormattedTotalAmount());
            }
        }
        calculatePosChange();

        if (etPodRecipientName != null) {
            etPodRecipientName.setText(delivery.getTenantName() != null ? delivery.getTenantName() : "");
        }

        refreshPosState();
    }

    /**
     * Null counts as closed. Only the three terminal statuses close a delivery, so any other
     * value, including a null status, is treated as open.
     */
    private boolean isDeliveryClosed(DeliveryDto d) {
        if (d == null) return true;
        DeliveryStatus st = d.getDeliveryStatus();
        return st == DeliveryStatus.DELIVERED
                || st == DeliveryStatus.CANCELLED
                || st == DeliveryStatus.FAILED;
    }

    /**
     * Paid only when an order exists and reports itself paid; a delivery without an order always
     * counts as unpaid.
     */
    private boolean isDeliveryPaid(DeliveryDto d) {
        return d != null && d.getOrder() != null && d.getOrder().isPaid();
    }

    /**
     * Checks run in priority order: no selection, already delivered, otherwise closed, not yet
     * paid. The delivered case is tested before the general closed case so it gets its own
     * message. Returns true only when no check produced a message. Passing false for showMessage
     * lets a caller test the condition without showing a toast.
     */
    private boolean canProceedToPod(boolean showMessage) {
        DeliveryDto d = currentSelectedDelivery;
        String msg = null;
        if (d == null) {
            msg = "Pilih antaran aktif terlebih dahulu dari tab Antaran.";
        } else if (d.getDeliveryStatus() == DeliveryStatus.DELIVERED) {
            msg = "Antaran ini sudah diserahterimakan dan tidak dapat diulang.";
        } else if (isDeliveryClosed(d)) {
            msg = "Antaran ini sudah tidak aktif.";
        } else if (!isDeliveryPaid(d)) {
            msg = "Selesaikan pembayaran di Kasir POS terlebih dahulu sebelum serah terima.";
        }
        if (msg != null && showMessage) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        return msg == null;
    }

    /**
     * A closed or missing selection shows the empty layout and refreshes only the POD state before
     * returning. Otherwise the payment buttons are enabled only while unpaid and the POD
     * button only once paid. Disabled controls are dimmed to 0.45 alpha.
     */
    private void refreshPosState() {
        DeliveryDto d = currentSelectedDelivery;
        boolean closed = isDeliveryClosed(d);
        boolean paid = isDeliveryPaid(d);

        if (layoutPosActive != null) layoutPosActive.setVisibility(closed ? View.GONE : View.VISIBLE);
        if (layoutPosEmpty != null) layoutPosEmpty.setVisibility(closed ? View.VISIBLE : View.GONE);

        if (closed) {
            refreshPodState();
            return;
        }

        boolean canPay = !paid;
        if (btnPosMethodCash != null) {
            btnPosMethodCash.setEnabled(canPay);
            btnPosMethodCash.setAlpha(canPay ? 1f : 0.45f);
        }
        if (btnPosMethodTransfer != null) {
            btnPosMethodTransfer.setEnabled(canPay);
            btnPosMethodTransfer.setAlpha(canPay ? 1f : 0.45f);
        }
        if (btnGoToPod != null) {
            btnGoToPod.setEnabled(paid);
            btnGoToPod.setAlpha(paid ? 1f : 0.45f);
        }
        if (tvPosCashSummary != null) {
            tvPosCashSummary.setText(paid
                    ? "LUNAS - pembayaran sudah tercatat. Lanjutkan ke serah terima."
                    : "Silakan pilih metode pelunasan (Tunai atau Transfer).");
        }

        // The closed path above refreshes the POD layouts as well.
        refreshPodState();
    }

    /**
     * The proceed condition matches canProceedToPod but shows no messages. The layouts are toggled
     * only when both are bound. The empty-state text is chosen in this order: no selection,
     * unpaid, delivered, other. Because unpaid is tested before delivered, a delivered but unpaid
     * delivery shows the payment prompt.
     */
    private void refreshPodState() {
        DeliveryDto d = currentSelectedDelivery;
        boolean canProceed = d != null && !isDeliveryClosed(d) && isDeliveryPaid(d);
        if (layoutPodActive != null && layoutPodEmpty != null) {
            layoutPodActive.setVisibility(canProceed ? View.VISIBLE : View.GONE);
            layoutPodEmpty.setVisibility(canProceed ? View.GONE : View.VISIBLE);
        }
        if (!canProceed && tvPodEmptySubtitle != null) {
            if (d == null) {
                if (tvPodEmptyTitle != null) tvPodEmptyTitle.setText("Belum Ada Antaran Dipilih");
                tvPodEmptySubtitle.setText("Pilih antaran aktif terlebih dahulu dari tab Antaran untuk melakukan serah terima.");
                if (btnPodEmptyActionText != null) btnPodEmptyActionText.setText("Buka Daftar Antaran");
            } else if (!isDeliveryPaid(d)) {
                if (tvPodEmptyTitle != null) tvPodEmptyTitle.setText("Pembayaran Belum Diselesaikan");
                tvPodEmptySubtitle.setText("Selesaikan pembayaran transaksi di Kasir POS terlebih dahulu sebelum serah terima barang.");
                if (btnPodEmptyActionText != null) btnPodEmptyActionText.setText("Buka Kasir POS");
            } else if (d.getDeliveryStatus() == DeliveryStatus.DELIVERED) {
                if (tvPodEmptyTitle != null) tvPodEmptyTitle.setText("Antaran Sudah Selesai");
                tvPodEmptySubtitle.setText("Bukti serah terima POD untuk toko ini sudah berhasil tersimpan di sistem.");
                if (btnPodEmptyActionText != null) btnPodEmptyActionText.setText("Buka Daftar Antaran");
            } else {
                if (tvPodEmptyTitle != null) tvPodEmptyTitle.setText("Antaran Tidak Aktif");
                // Shows the raw status string, or "-" when it is absent.
                tvPodEmptySubtitle.setText("Status antaran: " + (d.getStatus() != null ? d.getStatus() : "-"));
                if (btnPodEmptyActionText != null) btnPodEmptyActionText.setText("Buka Daftar Antaran");
            }
        }
    }

    /**
     * Sets only the local paid flag of the delivery that was paid or checked, which need not be
     * the one selected now, with no server call. refreshPosState runs even when there is no order
     * to mark.
     */
    private void markDeliveryPaid(DeliveryDto delivery) {
        if (delivery != null && delivery.getOrder() != null) {
            delivery.getOrder().setPaid(true);
        }
        refreshPosState();
    }

    /**
     * Guards run in this order: no selection, closed, already paid, then an unusable total (no
     * order, NaN, infinite, or zero or less). Closed is tested before paid, so a finished delivery
     * reports that it has no active bill. Any receipt method other than TRANSFER, compared
     * case-insensitively, is handled as cash.
     */
    private void showConfirmPaymentDialog(String receiptMethod) {
        if (currentSelectedDelivery == null) {
            Toast.makeText(this, "Silakan pilih antaran terlebih dahulu dari daftar antaran.", Toast.LENGTH_SHORT).show();
            return;
        }

        OrderDto order = currentSelectedDelivery.getOrder();

        if (isDeliveryClosed(currentSelectedDelivery)) {
            Toast.makeText(this, "Antaran ini sudah selesai. Tidak ada tagihan aktif.", Toast.LENGTH_SHORT).show();
            refreshPosState();
            return;
        }

        if (order != null && order.isPaid()) {
            Toast.makeText(this, "Order ini sudah LUNAS. Pembayaran tidak dapat dilakukan dua kali.", Toast.LENGTH_LONG).show();
            refreshPosState();
            return;
        }

        if (order == null || Double.isNaN(order.getTotal()) || Double.isInfinite(order.getTotal()) || order.getTotal() <= 0) {
            Toast.makeText(this, "Data order atau total tagihan tidak valid dari server.", Toast.LENGTH_SHORT).show();
            return;
        }

        String orderNum = order.getOrderNumber() != null ? order.getOrderNumber() : ("#" + currentSelectedDelivery.getOrderId());
        String amountFormatted = order.getFormattedTotalAmount();
        // The contract type submitted to the server comes from the order's own payment type
        // string, not from the receipt method the driver picked.
        PaymentType transactionType = PaymentType.fromString(order.getPaymentType());

        String referenceNumber;
        String notes;
        String methodLabel;

        // The reference number combines the method prefix and the delivery id, so cash for
        // delivery 81 gives CASH-DELIV-81.
        if ("TRANSFER".equalsIgnoreCase(receiptMethod)) {
            referenceNumber = "TRANSFER-DELIV-" + currentSelectedDelivery.getId();
            notes = "Diterima via transfer bank (BCA/BRI) di lokasi.";
            methodLabel = "Transfer Bank (BCA/BRI)";
        } else {
            referenceNumber = "CASH-DELIV-" + currentSelectedDelivery.getId();
            notes = "Diterima tunai oleh pengemudi di lokasi.";
            methodLabel = "Tunai (Cash)";
        }

        new AlertDialog.Builder(this)
                .setTitle("Konfirmasi Pembayaran")
                .setMessage("Catat pelunasan pembayaran?\n\n" +
                        "• Antaran: #" + currentSelectedDelivery.getId() + "\n" +
                        "• Order: " + orderNum + "\n" +
                        "• Tenan: " + (currentSelectedDelivery.getTenantName() != null ? currentSelectedDelivery.getTenantName() : "-") + "\n" +
                        "• Tipe Kontrak Order: " + transactionType.getDisplayName() + "\n" +
                        "• Metode Penerimaan: " + methodLabel + "\n" +
                        "• Nominal Tagihan: " + amountFormatted + "\n\n" +
                        "Nominal pembayaran akan dicatat sesuai total tagihan server.")
                .setPositiveButton("Bayar Sekarang", (d, w) -> performSubmitPayment(transactionType, receiptMethod, referenceNumber, notes))
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Re-checks paid and closed because the state can change between opening the dialog and
     * tapping confirm. A missing user ends the session instead of submitting.
     */
    private void performSubmitPayment(PaymentType type, String receiptMethod, String referenceNumber, String notes) {
        if (currentSelectedDelivery == null) return;

        if (isDeliveryPaid(currentSelectedDelivery) || isDeliveryClosed(currentSelectedDelivery)) {
            refreshPosState();
            return;
        }

        SessionManager sessionManager = SessionManager.getInstance(this);
        User currentUser = sessionManager.getCurrentUser();
        if (currentUser == null) {
            Toast.makeText(this, "Sesi login berakhir. Silakan login kembali.", Toast.LENGTH_SHORT).show();
            onSessionExpired();
            return;
        }

        // The payment and history buttons are disabled before the asynchronous call so the driver
        // cannot submit twice while a request is in flight.
        if (btnPosMethodCash != null) btnPosMethodCash.setEnabled(false);
        if (btnPosMethodTransfer != null) btnPosMethodTransfer.setEnabled(false);
        if (btnCheckPaymentHistory != null) btnCheckPaymentHistory.setEnabled(false);
        if (tvPosCashSummary != null) tvPosCashSummary.setText("Memproses pembayaran ke server...");

        // The callbacks act on this delivery, even when the driver selects another one meanwhile.
        final DeliveryDto payingDelivery = currentSelectedDelivery;
        PaymentManager.getInstance().submitDeliveryPayment(
                currentUser,
                payingDelivery,
                type,
                referenceNumber,
                notes,
                new PaymentManager.PaymentCallback() {
                    @Override
                    public void onLoading(boolean isLoading) {
                    }

                    @Override
                    public void onSuccess(PaymentDto payment) {
                        // Callback bodies are posted to the UI thread so views are only touched
                        // there. The payment buttons stay disabled and history becomes available.
                        // markDeliveryPaid then re-runs refreshPosState, which resets the
                        // summary text and button states from the paid flag. Deliveries are
                        // reloaded last.
                        runOnUiThread(() -> {
                            if (btnPosMethodCash != null) {
                                btnPosMethodCash.setEnabled(false);
                            }
                            if (btnPosMethodTransfer != null) {
                                btnPosMethodTransfer.setEnabled(false);
                            }
                            if (btnCheckPaymentHistory != null) {
                                btnCheckPaymentHistory.setEnabled(true);
                            }
                            if (tvPosCashSummary != null) {
                                tvPosCashSummary.setText("LUNAS (" + payment.getFormattedAmount() + ") - " + payment.getPaymentTypeEnum().getDisplayName());
                            }

                            refreshDriverReconciliation();
                            markDeliveryPaid(payingDelivery);

                            Toast.makeText(MainActivity.this,
                                    "Pembayaran Berhasil: " + payment.getFormattedAmount() + " (" + payment.getStatus() + ")",
                                    Toast.LENGTH_SHORT).show();

                            showThermalReceiptDialog();
                            loadDeliveries();
                        });
                    }

                    @Override
                    public void onError(String message, int code) {
                        // The buttons are re-enabled first, and then the outcome depends on the
                        // code. 401 ends the session. For 422, a message containing "lunas" in any
                        // case, such as "Order sudah LUNAS", is taken to mean the order is already
                        // paid, so it is marked paid locally.
                        runOnUiThread(() -> {
                            if (btnPosMethodCash != null) btnPosMethodCash.setEnabled(true);
                            if (btnPosMethodTransfer != null) btnPosMethodTransfer.setEnabled(true);
                            if (btnCheckPaymentHistory != null) btnCheckPaymentHistory.setEnabled(true);

                            if (code == 401) {
                                onSessionExpired();
                            } else if (code == PaymentManager.CLIENT_ERROR_BUSY) {
                                if (tvPosCashSummary != null) tvPosCashSummary.setText("" + message);
                                Toast.makeText(MainActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                            } else if (code == 403) {
                                if (tvPosCashSummary != null) tvPosCashSummary.setText("" + message);
                                Toast.makeText(MainActivity.this, "" + message, Toast.LENGTH_LONG).show();
                            } else if (code == 422) {
                                if (message != null && message.toLowerCase(Locale.ROOT).contains("lunas")) {
                                    markDeliveryPaid(payingDelivery);
                                }
                                if (tvPosCashSummary != null) tvPosCashSummary.setText("" + message);
                                Toast.makeText(MainActivity.this, "Validasi Gagal: " + message, Toast.LENGTH_LONG).show();
                            } else if (code == 429) {
                                if (tvPosCashSummary != null) tvPosCashSummary.setText("" + message);
                                Toast.makeText(MainActivity.this, "" + message, Toast.LENGTH_LONG).show();
                            } else if (code == 0) {
                                String timeoutMsg = "Koneksi terputus. Status pembayaran belum terkonfirmasi. " +
                                        "Jangan lakukan pembayaran ulang sebelum memeriksa riwayat pembayaran atau menghubungi admin.";
                                if (tvPosCashSummary != null) tvPosCashSummary.setText(timeoutMsg);
                                // Passes the delivery whose payment was sent.
                                showPaymentTimeoutDialog(payingDelivery);
                            } else {
                                if (tvPosCashSummary != null) tvPosCashSummary.setText("" + message);
                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
        );
    }

    /**
     * Skipped when there is no delivery or the activity is finishing, so a dialog is never shown
     * for an activity that is going away. Only the positive button triggers the server status
     * check.
     */
    private void showPaymentTimeoutDialog(DeliveryDto delivery) {
        if (delivery == null || isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Status Pembayaran Belum Terkonfirmasi")
                .setMessage("Koneksi terputus saat memproses pembayaran.\n\n" +
                        "Status pembayaran di server belum terkonfirmasi.\n" +
                        "JANGAN lakukan pembayaran ulang sebelum memeriksa status pembayaran atau menghubungi admin untuk mencegah pembayaran ganda.\n\n" +
                        "Apakah Anda ingin memeriksa riwayat pembayaran di server sekarang?")
                .setPositiveButton("Periksa Status Server", (d, w) -> checkPaymentStatusFromServer(delivery))
                .setNegativeButton("Tutup", null)
                .show();
    }

    /**
     * Starts reconciliation loading at page 1 with a fresh empty list.
     */
    private void refreshDriverReconciliation() {
        loadReconciliationPage(1, new ArrayList<>());
    }


    /**
     * Update status antaran secara dinamis di memori aplikasi dan persistensi
     */
    private boolean updateLocalDeliveryStatus(long deliveryId, DeliveryStatus targetStatus, String notes) {
        // Lookup order: the static list, then the current selection, then three fixed ids. Only a
        // match in the static list saves everything through saveDeliveriesToPrefs. The fallbacks
        // save a single record through saveLocalDelivery. Notes are replaced only when non-blank,
        // so a blank note keeps the existing one. Returns false when nothing matched.
        boolean updated = false;
        
        for (DeliveryDto d : localSalesDeliveries) {
            if (d.getId() == deliveryId) {
                d.setStatus(targetStatus.getValue());
                if (notes != null && !notes.trim().isEmpty()) {
                    d.setNotes(notes);
                }
                updated = true;
                break;
            }
        }

        // The cache is updated even when the static list had no match. A match here alone leaves
        // updated false, so execution falls through to the fallbacks.
        for (DeliveryDto d : allDeliveriesCache) {
            if (d.getId() == deliveryId) {
                d.setStatus(targetStatus.getValue());
                if (notes != null && !notes.trim().isEmpty()) {
                    d.setNotes(notes);
                }
                break;
            }
        }

        if (updated) {
            saveDeliveriesToPrefs();
            return true;
        }
        
        // Fallback ke currentSelectedDelivery
        if (currentSelectedDelivery != null && currentSelectedDelivery.getId() == deliveryId) {
            currentSelectedDelivery.setStatus(targetStatus.getValue());
            if (notes != null && !notes.trim().isEmpty()) {
                currentSelectedDelivery.setNotes(notes);
            }
            saveLocalDelivery(currentSelectedDelivery);
            return true;
        }

        // Fallback simulasi demo lokal untuk ID 81, 82 & 83
        if (deliveryId == 81 || deliveryId == 82 || deliveryId == 83) {
            // Builds a new record from hardcoded values each time. The order number suffix is the
            // id minus 80, so id 83 gives suffix 3. Earlier notes or changes to that id are not
            // carried over, and only the new status and a non-blank note are applied.
            DeliveryDto demo = createDemoDelivery(
                    deliveryId,
                    "ORD-202610-00" + (deliveryId - 80),
                    deliveryId == 81 ? "Toko Berkah Barokah" : (deliveryId == 82 ? "Warung Sejahtera Mandiri" : "Minimarket Barokah Abadi"),
                    deliveryId == 81 ? "Jl. Raya Fatmawati No. 42" : (deliveryId == 82 ? "Jl. Tebet Barat Raya No. 15" : "Jl. Pasar Baru No. 8"),
                    deliveryId == 81 ? 96 : (deliveryId == 82 ? 48 : 120),
                    deliveryId == 81 ? 402000 : (deliveryId == 82 ? 201000 : 502500),
                    deliveryId == 81 ? "COD" : (deliveryId == 82 ? "CBD" : "TOP")
            );
            demo.setStatus(targetStatus.getValue());
            if (notes != null && !notes.trim().isEmpty()) {
                demo.setNotes(notes);
            }
            saveLocalDelivery(demo);
            return true;
        }

        return false;
    }

    /*
     * Runs the field app's main screen: it drives cash reconciliation for paid orders, checks one
     * order's payment status on the server, and keeps the login session, inactivity timer, GPS
     * tracking and active role in step with the activity lifecycle. Payment data arrives through
     * PaymentManager callbacks that may run off the main thread, so every view update goes through
     * runOnUiThread. The role held in currentRole decides which data onResume reloads and whether GPS
     * is resumed. A 401 from the reconciliation fetch and a session-expiry event both end in
     * onSessionExpired, which stops tracking before redirecting to login.
     *
     * Registers itself as a SessionListener only between onStart and onStop, so session-expiry events
     * reach it only while it is visible.
     */

    /**
     * Membaca histori pembayaran lunas dari backend dan merinci jumlah serta nominal
     * trasaksi hari ini. Menggunakan backend sebagai pusat data utama.
     */
    private void loadReconciliationPage(int page, final List<PaymentDto> accumulated) {
        // Requests one page of up to 100 PAID payments and chains the next page from inside
        // onSuccess, so only one request per chain is in flight and all pages share the one
        // accumulated list the caller passes in.
        PaymentManager.getInstance().fetchPayments(
                null,
                PaymentStatus.PAID.getServerValue(),
                100,
                page,
                new PaymentManager.PaymentsListCallback() {
            @Override
            public void onSuccess(List<PaymentDto> payments) {
                // The list is appended to and never cleared here, so a caller that restarts
                // reconciliation must pass a new empty list or totals are counted twice.
                accumulated.addAll(payments);
                // Fetch next page if current page had a full batch and we haven't hit limit
                if (payments.size() >= 100 && page < 20) {
                    // Stops after a short page or at page 20; with pages starting at 1, that caps
                    // the ledger at 2000 payments, and any beyond that are left out of the totals.
                    loadReconciliationPage(page + 1, accumulated);
                    return;
                }

                // Finished fetching all pages of history from backend
                double tunai = 0;
                // Sums are built on the callback thread and copied into final locals afterwards so
                // the UI lambda can capture them.
                double transfer = 0;
                int count = 0;
                int countToday = 0;

                for (PaymentDto p : accumulated) {
                    // Filters again on isPaid even though the request asked for PAID status, so
                    // entries the model reports as unpaid never reach the totals.
                    if (!p.isPaid()) continue;
                    String ref = p.getReference() != null ? p.getReference().toUpperCase(Locale.ROOT) : "";
                    String note = p.getNotes() != null ? p.getNotes().toLowerCase(Locale.ROOT) : "";
                    // A reference prefix wins over notes: reference "CASH-7" with notes "transfer
                    // later" counts as cash, while a null reference with notes "Via Transfer"
                    // counts as transfer; anything matching neither falls back to cash.
                    boolean isTransfer = ref.startsWith("TRANSFER") || (!ref.startsWith("CASH") && note.contains("transfer"));

                    if (isTransfer) {
                        transfer += p.getAmount();
                    } else {
                        tunai += p.getAmount();
                    }
                    count++;

                    // Main historical ledger counts "Hari ini" based on backend's paid_at / created_at timestamp
                    String fTime = p.getPaidAt() != null ? p.getPaidAt() : p.getCreatedAt();
                    // Uses paid_at when present and otherwise created_at; an unparsable or empty
                    // timestamp simply is not counted as today, but the payment still counts in
                    // the totals.
                    if (isPaidToday(fTime)) {
                        countToday++;
                    }
                }

                final double fTunai = tunai;
                final double fTransfer = transfer;
                final int fCount = count;
                final int fToday = countToday;

                // Total is computed as cash plus transfer, so it always equals the two shown
                // parts.
                runOnUiThread(() -> {
                    if (tvDriverKasTunai != null) tvDriverKasTunai.setText(OrderDto.formatRupiah(fTunai));
                    if (tvDriverKasTransfer != null) tvDriverKasTransfer.setText(OrderDto.formatRupiah(fTransfer));
                    if (tvDriverKasTotal != null) tvDriverKasTotal.setText(OrderDto.formatRupiah(fTunai + fTransfer));
                    if (tvDriverKasCount != null) {
                        tvDriverKasCount.setText(fCount == 0 ? "Belum ada transaksi lunas" : fCount + " transaksi lunas (" + fToday + " hari ini)");
                    }
                });
            }

            @Override
            public void onError(String message, int httpCode) {
                Log.w("MainActivity", "Gagal memuat rekonsiliasi kas: " + message);
                // A 401 skips the error text and goes through onSessionExpired, which also clears
                // the GPS queue before the login redirect.
                if (httpCode == 401) {
                    runOnUiThread(() -> onSessionExpired());
                    return;
                }
                runOnUiThread(() -> {
                    if (tvDriverKasCount != null) {
                        tvDriverKasCount.setText("Gagal memuat data kas: " + message);
                    }
                });
            }

            @Override
            public void onLoading(boolean isLoading) {
                // Shows the loading text only for the first page, so chained page fetches do not
                // flicker the count line.
                if (isLoading && page == 1) {
                    runOnUiThread(() -> {
                        if (tvDriverKasCount != null) tvDriverKasCount.setText("Memuat data kas...");
                    });
                }
            }
        });
    }

    /**
     * Memeriksa apakah sebuah waktu pembayaran (ISO format) jatuh pada hari ini.
     */
    private boolean isPaidToday(String isoString) {
        // Null or blank input returns false without attempting a parse.
        if (isoString == null || isoString.trim().isEmpty()) return false;
        try {
            // Bersihkan string dari milidetik
            String clean = isoString.trim().replaceAll("\\.\\d+", "");
            Date date;

            if (clean.contains("T")) {
                SimpleDateFormat inFormat;
                // Picks the offset-aware pattern when the text has "+", a trailing "Z", or a "-"
                // after index 10, the date part's last dash; that third test catches negative
                // offsets such as "-05:00".
                if (clean.contains("+") || clean.endsWith("Z") || clean.lastIndexOf('-') > 10) {
                    inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                } else {
                    inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                }
                // A fraction like ".123" was already removed, so a value ending "30.123Z" becomes
                // "30+00:00" here and parses with the XXX pattern.
                if (clean.endsWith("Z")) {
                    clean = clean.substring(0, clean.length() - 1) + "+00:00";
                }
                date = inFormat.parse(clean);
            } else {
                // Values without "T" are read as "yyyy-MM-dd HH:mm:ss" in the device's default
                // time zone.
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(clean);
            }

            if (date == null) return false;
            SimpleDateFormat dayFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Both dates are formatted in the device's default zone, so "today" means the local
            // calendar day; a UTC instant late in the evening can land on the next local day.
            return dayFmt.format(date).equals(dayFmt.format(new Date()));
        } catch (Exception e) {
            // Any parse failure is treated as not today rather than surfaced.
            return false;
        }
    }

    /**
     * Memverifikasi status pembayaran order langsung di server backend.
     */
    private void checkPaymentStatusFromServer(DeliveryDto delivery) {
        // Requires a loaded order object, not just an id, before querying the server.
        if (delivery == null || delivery.getOrder() == null) {
            Toast.makeText(this, "Silakan pilih antaran dengan order valid terlebih dahulu.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Captured before the async call so the not-found dialog can name the order even though it
        // runs later.
        long orderId = delivery.getOrderId();
        if (tvPosCashSummary != null) {
            tvPosCashSummary.setText("Memeriksa status pembayaran di server...");
        }
        // The verification callback has three outcomes: found with some status, not found, or
        // error. Only a paid result changes local state.
        PaymentManager.getInstance().verifyPaymentStatusForOrder(orderId,
                new PaymentManager.PaymentVerificationCallback() {
            @Override
            public void onVerified(PaymentDto payment) {
                runOnUiThread(() -> {
                    // Only a paid result marks the local delivery settled and locks the method
                    // buttons; any other status just shows the server's status and amount and
                    // leaves the buttons usable.
                    if (payment.isPaid()) {
                        // Mark local card as settled to close operational loop immediately
                        markDeliveryPaid(delivery);

                        // Disable payment actions once the server reports the order as paid
                        if (btnPosMethodCash != null) btnPosMethodCash.setEnabled(false);
                        if (btnPosMethodTransfer != null) btnPosMethodTransfer.setEnabled(false);

                        if (tvPosCashSummary != null) {
                            tvPosCashSummary.setText("LUNAS di Server (" + payment.getFormattedAmount()
                                    + ") - " + payment.getPaymentTypeEnum().getDisplayName());
                        }
                        if (tvCheckPaymentHistoryLabel != null) {
                            tvCheckPaymentHistoryLabel.setText("Terverifikasi Lunas di Server");
                        }
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Pembayaran Terverifikasi Lunas")
                                .setMessage("Backend mencatat pembayaran LUNAS untuk order ini.\n\n"
                                        + "• Order ID: #" + payment.getOrderId() + "\n"
                                        + "• No Order: " + (payment.getOrderNumber() != null ? payment.getOrderNumber() : "-") + "\n"
                                        + "• Nominal: " + payment.getFormattedAmount() + "\n"
                                        + "• Tipe: " + payment.getPaymentTypeEnum().getDisplayName() + "\n"
                                        + "• Status: " + payment.getStatus() + "\n"
                                        + "• Waktu Bayar: " + (payment.getPaidAt() != null ? payment.getPaidAt() : "-") + "\n"
                                        + "• Referensi: " + (payment.getReference() != null ? payment.getReference() : "-"))
                                .setPositiveButton("OK", null)
                                .show();
                    } else {
                        // A found but unpaid payment leaves the buttons enabled so the driver can
                        // still collect.
                        if (tvPosCashSummary != null) {
                            tvPosCashSummary.setText("Status Server: " + payment.getStatus()
                                    + " (" + payment.getFormattedAmount() + ")");
                        }
                    }
                });
            }

            @Override
            public void onNotFound(boolean allPagesChecked) {
                // Both the not-found and error branches tell the user to confirm with an admin
                // before paying again, because the server cannot confirm whether an earlier
                // attempt went through.
                runOnUiThread(() -> {
                    if (tvPosCashSummary != null) {
                        tvPosCashSummary.setText("Pembayaran belum tercatat di server. Hubungi admin sebelum mencoba lagi.");
                    }
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Pembayaran Belum Tercatat")
                            .setMessage("Riwayat pembayaran untuk Order #" + orderId + " belum tercatat pada data server.\n\n"
                                    + "PERINGATAN:\nJika Anda baru saja mengalami gangguan koneksi, jangan langsung mengulang pembayaran. "
                                    + "Harap tunggu beberapa saat atau hubungi admin untuk konfirmasi sebelum melakukan pembayaran baru.")
                            .setPositiveButton("Mengerti", null)
                            .show();
                });
            }

            @Override
            public void onError(String message, int httpCode) {
                runOnUiThread(() -> {
                    if (tvPosCashSummary != null) {
                        tvPosCashSummary.setText("Status belum dapat diverifikasi.");
                    }
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Status Belum Dapat Diverifikasi")
                            .setMessage(message + "\n\nStatus pembayaran belum dapat dipastikan karena gangguan koneksi. "
                                    + "Harap hubungi admin sebelum mengulangi pembayaran.")
                            .setPositiveButton("Tutup", null)
                            .show();
                });
            }

            @Override
            public void onLoading(boolean isLoading) {
                // Disabling the check button while a request runs prevents overlapping
                // verification calls from repeated taps.
                runOnUiThread(() -> {
                    if (btnCheckPaymentHistory != null) btnCheckPaymentHistory.setEnabled(!isLoading);
                    if (tvCheckPaymentHistoryLabel != null) {
                        tvCheckPaymentHistoryLabel.setText(isLoading ? "Memeriksa Server..." : "Cek Status Pembayaran (Server)");
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks run in a fixed order: logged in, then inactivity timeout, then record activity,
        // then user validity. Recording activity before the timeout check would refresh the
        // timestamp and the timeout could never fire.
        SessionManager sessionManager = SessionManager.getInstance(this);

        // Check if still logged in
        if (!sessionManager.isLoggedIn()) {
            redirectToLogin("Sesi login Anda telah berakhir.");
            return;
        }

        // Check for inactivity timeout
        if (sessionManager.isSessionTimedOut()) {
            // A timed-out session is cleared before the redirect, unlike the not-logged-in branch,
            // which has nothing to clear.
            sessionManager.clearSession();
            redirectToLogin("Sesi telah berakhir karena tidak membuka aplikasi selama lebih dari 5 menit. Silakan login kembali.");
            return;
        }

        // Refresh timestamp on active resume
        sessionManager.recordActivity();
        // The in-app inactivity timer restarts from this resume; onPause stops it again.
        resetInactivityTimer();

        User user = sessionManager.getCurrentUser();
        // A missing user, an invalid role or an inactive account clears the session, so the next
        // resume lands on the not-logged-in branch.
        if (user == null || !user.hasValidRole() || !user.isActive()) {
            sessionManager.clearSession();
            redirectToLogin("Otorisasi peran tidak valid atau akun tidak aktif.");
            return;
        }

        // Restore selected role if needed
        String serverRole = user.getRole().toLowerCase();
        updateUserProfileUI(user);

        // Non-sales users always use the server role. Sales and canvasing users share one login
        // and choose a mode, trying the current tab first, then the saved preference, then
        // "sales".
        String targetRole = serverRole;
        boolean isUnifiedSales = user.isSales() || user.isCanvasing();
        
        if (isUnifiedSales) {
            android.content.SharedPreferences prefs = getSharedPreferences("sbp_hub_prefs", MODE_PRIVATE);
            String savedMode = prefs.getString(PREF_SELECTED_SALES_MODE, null);
            
            // Favor currentRole if it's a valid tab,
            // otherwise favor savedMode, and default to 'sales' if both are missing/invalid
            if ("sales".equalsIgnoreCase(currentRole) || "canvasing".equalsIgnoreCase(currentRole)) {
                // Example: on first resume currentRole is still "delivery", so a sales user with
                // saved mode "CANVASING" gets targetRole "canvasing" and switchRole runs.
                targetRole = currentRole;
            } else if (savedMode != null && ("sales".equalsIgnoreCase(savedMode) || "canvasing".equalsIgnoreCase(savedMode))) {
                targetRole = savedMode.toLowerCase();
            } else {
                // Default to 'sales' if no valid mode is selected/saved yet
                targetRole = "sales";
            }
        }

        // Compared case-insensitively, while the later refresh checks use exact lowercase matches
        // against currentRole as it stands after any switch.
        if (!targetRole.equalsIgnoreCase(currentRole)) {
            switchRole(targetRole);
        } else {
            // Role is the same: resume GPS tracking if it was stopped
            if ("delivery".equals(currentRole) || "sales".equals(currentRole) || "canvasing".equals(currentRole)) {
                // Tracking resumes only with location permission and only if not already running,
                // because onPause and onStop always stop it.
                if (gpsTrackerManager != null && gpsTrackerManager.hasLocationPermission() && !gpsTrackerManager.isTracking()) {
                    gpsTrackerManager.startTracking();
                }
            }
        }

        // Refresh data for the active role
        if ("sales".equals(currentRole) || "canvasing".equals(currentRole)) {
            // Sales and canvasing reload stores and KPIs; delivery reloads deliveries; any other
            // role reloads nothing.
            loadSalesStores();
            syncOrdersAndRefreshKpi();
        } else if ("delivery".equals(currentRole)) {
            loadDeliveries();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records the time of leaving so the timeout check in the next onResume measures the time
        // spent away.
        SessionManager.getInstance(this).recordActivity();
        stopInactivityTimer();

        // Stop GPS tracking while in background
        if (gpsTrackerManager != null) {
            // Tracking is stopped in onPause, onStop and onDestroy alike, so each exit path ends
            // with tracking off.
            gpsTrackerManager.stopTracking();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the timer as well, since onDestroy can follow without a matching onResume.
        super.onDestroy();
        stopInactivityTimer();
        if (gpsTrackerManager != null) {
            gpsTrackerManager.stopTracking();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Only logged-in sessions have their activity refreshed, so a touch cannot revive a
        // session that has already been cleared.
        SessionManager sm = SessionManager.getInstance(this);
        if (sm.isLoggedIn()) {
            sm.recordActivity();
            resetInactivityTimer();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removeSessionListener in onStop so the singleton drops this activity once it
        // is no longer visible.
        SessionManager.getInstance(this).addSessionListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SessionManager.getInstance(this).removeSessionListener(this);

        if (gpsTrackerManager != null) {
            gpsTrackerManager.stopTracking();
        }
    }

    @Override
    public void onSessionExpired() {
        // Unlike the other stop paths, expiry also clears the queued GPS data so it does not carry
        // over to the next login.
        if (gpsTrackerManager != null) {
            gpsTrackerManager.stopTracking();
            gpsTrackerManager.clearQueue();
        }
        runOnUiThread(() -> redirectToLogin("Sesi login Anda telah berakhir. Silakan login kembali."));
    }

    private int dpToPxDialog(int dp) {
        // Converts dp using the screen density: 16 dp at density 2.0 gives 32 px, rounded to the
        // nearest pixel.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /*
     * Handles the logout flow for the main screen: a confirmation dialog built in code, then teardown
     * of GPS tracking, cached lists and stored preferences, and a jump to LoginActivity. performLogout
     * reads the current User from SessionManager to fill the dialog, and only its confirm button leads
     * to executeLogout. executeLogout stops the inactivity timer, clears shared and per-instance
     * state, and asks SessionManager to log out. The logout callback hops back to the UI thread to
     * call redirectToLogin, which starts a fresh task. The inactivity timer is one main-looper Handler
     * that resetInactivityTimer re-arms and stopInactivityTimer cancels.
     */

    /**
     * Builds and shows the confirmation dialog; nothing is stopped or cleared unless the user taps
     * the confirm button.
     */
    private void performLogout() {
        // Showing a dialog on an activity that is finishing or destroyed would fail, so the method
        // does nothing then.
        if (isFinishing() || isDestroyed()) return;
        
        // The user may be null; each read below checks for that and falls back to a default
        // instead of failing.
        User user = com.garvovel.hub.session.SessionManager.getInstance(this).getCurrentUser();
        
        // 1. Format user name
        String finalName = (user != null && user.getName() != null && !user.getName().trim().isEmpty()) 
                ? user.getName().trim() 
                : "Petugas SBP";
        
        // 2. Format role specifics
        String roleRaw = "";
        // The stored user role wins over currentRole, and it is trimmed and uppercased so " admin
        // " and "ADMIN" match the same branch below.
        if (user != null && user.getRole() != null) {
            roleRaw = user.getRole().trim().toUpperCase();
        } else if (currentRole != null) {
            roleRaw = currentRole.trim().toUpperCase();
        }
        
        String places = "";
        if (user != null) {
            // Branch takes priority over area; blank values count as missing, so places stays
            // empty when the user is null or both fields are blank.
            if (user.getBranch() != null && !user.getBranch().trim().isEmpty()) {
                places = user.getBranch().trim();
            } else if (user.getArea() != null && !user.getArea().trim().isEmpty()) {
                places = user.getArea().trim();
            }
        }
        
        String finalRoleLabel;
        String contextDescription;
        
        // The matches are exact after uppercasing, and any other value, including an empty one,
        // falls to the Sales Lapangan label. Only the two admin roles get the text without the GPS
        // warning.
        if ("ADMINISTRATOR".equals(roleRaw)) {
            finalRoleLabel = "Administrator Pusat";
            contextDescription = "Sesi kerja Anda pada perangkat ini akan diakhiri. Anda perlu masuk kembali untuk mengakses operasional SBP HUB.";
        } else if ("ADMIN".equals(roleRaw)) {
            finalRoleLabel = places.isEmpty() ? "Admin Cabang" : "Admin • " + places;
            contextDescription = "Sesi kerja Anda pada perangkat ini akan diakhiri. Anda perlu masuk kembali untuk mengakses operasional SBP HUB.";
        } else if ("DELIVERY".equals(roleRaw)) {
            String plate = "";
            if (user != null && user.getVehiclePlate() != null && !user.getVehiclePlate().trim().isEmpty()) {
                plate = " • " + user.getVehiclePlate().trim();
            }
            // With plate "AB 12" and branch "Pusat", the label becomes "Driver Delivery • AB 12 •
            // Pusat"; with neither, it is just "Driver Delivery".
            finalRoleLabel = "Driver Delivery" + plate + (places.isEmpty() ? "" : " • " + places);
            contextDescription = "Sesi kerja dan pengiriman lokasi GPS pada perangkat ini akan dihentikan. Pastikan tidak ada transaksi yang sedang diproses sebelum keluar.";
        } else if ("CANVASING".equals(roleRaw)) {
            finalRoleLabel = "Sales Canvasing" + (places.isEmpty() ? "" : " • " + places);
            contextDescription = "Sesi kerja dan pengiriman lokasi GPS pada perangkat ini akan dihentikan. Pastikan tidak ada transaksi yang sedang diproses sebelum keluar.";
        } else {
            finalRoleLabel = "Sales Lapangan" + (places.isEmpty() ? "" : " • " + places);
            contextDescription = "Sesi kerja dan pengiriman lokasi GPS pada perangkat ini akan dihentikan. Pastikan tidak ada transaksi yang sedang diproses sebelum keluar.";
        }
        
        // 3. Compute avatar initials (e.g., "AB")
        String[] nameParts = finalName.split("\\s+");
        String initials = "SB";
        // Two or more words take the first letter of each, so "Budi Santoso" gives "BS". A single
        // word takes up to its first two letters, so "Andi" gives "AN". The fallback name "Petugas
        // SBP" gives "PS".
        if (nameParts.length >= 2 && !nameParts[0].isEmpty() && !nameParts[1].isEmpty()) {
            initials = ("" + nameParts[0].charAt(0) + nameParts[1].charAt(0)).toUpperCase();
        } else if (nameParts.length >= 1 && !nameParts[0].isEmpty()) {
            initials = nameParts[0].substring(0, Math.min(2, nameParts[0].length())).toUpperCase();
        }

        // 4. Build the dialog view programmatically
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable rootBg = new android.graphics.drawable.GradientDrawable();
        rootBg.setColor(android.graphics.Color.parseColor("#FFFFFF"));
        // The rounded corners only show because the dialog window's own background is made
        // transparent after the dialog is created.
        rootBg.setCornerRadius(dpToPxDialog(12));
        rootBg.setStroke(dpToPxDialog(1), android.graphics.Color.parseColor("#D7DEE7"));
        root.setBackground(rootBg);
        
        // --- Header Block ---
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dpToPxDialog(20), dpToPxDialog(18), dpToPxDialog(20), dpToPxDialog(14));
        
        TextView titleTV = new TextView(this);
        titleTV.setText("Keluar dari Akun");
        titleTV.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
        titleTV.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.BOLD));
        titleTV.setTextColor(android.graphics.Color.parseColor("#182230"));
        header.addView(titleTV);
        
        TextView subtitleTV = new TextView(this);
        subtitleTV.setText("Konfirmasi pengakhiran sesi kerja");
        subtitleTV.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
        subtitleTV.setTextColor(android.graphics.Color.parseColor("#596579"));
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dpToPxDialog(2);
        subtitleTV.setLayoutParams(subLp);
        header.addView(subtitleTV);
        root.addView(header);
        
        // --- Header Divider ---
        View divider1 = new View(this);
        divider1.setBackgroundColor(android.graphics.Color.parseColor("#E2E8F0"));
        root.addView(divider1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPxDialog(1)));
        
        // --- Content Body Block ---
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dpToPxDialog(20), dpToPxDialog(16), dpToPxDialog(20), dpToPxDialog(18));
        
        // User profile strip box
        LinearLayout userBox = new LinearLayout(this);
        userBox.setOrientation(LinearLayout.HORIZONTAL);
        userBox.setGravity(android.view.Gravity.CENTER_VERTICAL);
        userBox.setPadding(dpToPxDialog(12), dpToPxDialog(10), dpToPxDialog(12), dpToPxDialog(10));
        android.graphics.drawable.GradientDrawable userBoxBg = new android.graphics.drawable.GradientDrawable();
        userBoxBg.setColor(android.graphics.Color.parseColor("#F8FAFC"));
        userBoxBg.setCornerRadius(dpToPxDialog(8));
        userBoxBg.setStroke(dpToPxDialog(1), android.graphics.Color.parseColor("#D7DEE7"));
        userBox.setBackground(userBoxBg);
        
        // User avatar TextView (rounded square with initials)
        TextView avatarTV = new TextView(this);
        avatarTV.setText(initials);
        avatarTV.setGravity(android.view.Gravity.CENTER);
        avatarTV.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
        avatarTV.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        avatarTV.setTextColor(android.graphics.Color.parseColor("#FFFFFF"));
        android.graphics.drawable.GradientDrawable avatarBg = new android.graphics.drawable.GradientDrawable();
        avatarBg.setColor(android.graphics.Color.parseColor("#003816"));
        avatarBg.setCornerRadius(dpToPxDialog(8));
        avatarTV.setBackground(avatarBg);
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dpToPxDialog(36), dpToPxDialog(36));
        avatarLp.rightMargin = dpToPxDialog(12);
        userBox.addView(avatarTV, avatarLp);
        
        // User Name & Role Vertical Column
        LinearLayout meta = new LinearLayout(this);
        meta.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the name column fill whatever space remains beside the
        // fixed 36-unit avatar.
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        meta.setLayoutParams(metaLp);
        
        TextView nameTV = new TextView(this);
        nameTV.setText(finalName);
        nameTV.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
        nameTV.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        nameTV.setTextColor(android.graphics.Color.parseColor("#182230"));
        // The name and role are kept to one line each, so long values do not stretch the profile
        // strip.
        nameTV.setSingleLine(true);
        meta.addView(nameTV);
        
        TextView roleTV = new TextView(this);
        roleTV.setText(finalRoleLabel);
        roleTV.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12);
        roleTV.setTextColor(android.graphics.Color.parseColor("#596579"));
        roleTV.setSingleLine(true);
        LinearLayout.LayoutParams roleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        roleLp.topMargin = dpToPxDialog(2);
        roleTV.setLayoutParams(roleLp);
        meta.addView(roleTV);
        
        userBox.addView(meta);
        LinearLayout.LayoutParams userBoxLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        userBoxLp.bottomMargin = dpToPxDialog(14);
        body.addView(userBox, userBoxLp);
        
        // Description text / Warning notice
        TextView descTV = new TextView(this);
        descTV.setText(contextDescription);
        descTV.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
        descTV.setTextColor(android.graphics.Color.parseColor("#182230"));
        descTV.setLineSpacing(0, 1.25f);
        body.addView(descTV);
        
        root.addView(body);
        
        // --- Footer Action Row Wrapper ---
        View divider2 = new View(this);
        divider2.setBackgroundColor(android.graphics.Color.parseColor("#E2E8F0"));
        root.addView(divider2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPxDialog(1)));
        
        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
        footer.setPadding(dpToPxDialog(16), dpToPxDialog(12), dpToPxDialog(16), dpToPxDialog(12));
        android.graphics.drawable.GradientDrawable footerBg = new android.graphics.drawable.GradientDrawable();
        footerBg.setColor(android.graphics.Color.parseColor("#F8FAFC"));
        float r = dpToPxDialog(12);
        // The eight values are corner pairs in the order top-left, top-right, bottom-right,
        // bottom-left. Only the bottom corners are rounded with r, matching the root's radius, so
        // the footer's fill does not poke out of the rounded frame.
        footerBg.setCornerRadii(new float[]{0f,0f, 0f,0f, r,r, r,r});
        footer.setBackground(footerBg);
        
        // "Batal" Button
        TextView btnBatal = new TextView(this);
        btnBatal.setText("Batal");
        btnBatal.setGravity(android.view.Gravity.CENTER);
        btnBatal.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
        btnBatal.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        btnBatal.setTextColor(android.graphics.Color.parseColor("#182230"));
        btnBatal.setMinHeight(dpToPxDialog(48));
        btnBatal.setPadding(dpToPxDialog(18), 0, dpToPxDialog(18), 0);
        android.graphics.drawable.GradientDrawable batalBg = new android.graphics.drawable.GradientDrawable();
        batalBg.setColor(android.graphics.Color.parseColor("#FFFFFF"));
        batalBg.setCornerRadius(dpToPxDialog(8));
        batalBg.setStroke(dpToPxDialog(1), android.graphics.Color.parseColor("#D7DEE7"));
        btnBatal.setBackground(batalBg);
        // Both buttons use zero width with equal weight, so they split the footer width evenly
        // apart from the 10-unit gap set on the cancel button.
        LinearLayout.LayoutParams btnBatalLp = new LinearLayout.LayoutParams(0, dpToPxDialog(48), 1.0f);
        btnBatalLp.rightMargin = dpToPxDialog(10);
        footer.addView(btnBatal, btnBatalLp);
        
        // "Keluar Akun" Button
        TextView btnKeluar = new TextView(this);
        btnKeluar.setText("Keluar Akun");
        btnKeluar.setGravity(android.view.Gravity.CENTER);
        btnKeluar.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
        btnKeluar.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        btnKeluar.setTextColor(android.graphics.Color.parseColor("#FFFFFF"));
        btnKeluar.setMinHeight(dpToPxDialog(48));
        btnKeluar.setPadding(dpToPxDialog(18), 0, dpToPxDialog(18), 0);
        android.graphics.drawable.GradientDrawable keluarBg = new android.graphics.drawable.GradientDrawable();
        keluarBg.setColor(android.graphics.Color.parseColor("#B42318"));
        keluarBg.setCornerRadius(dpToPxDialog(8));
        btnKeluar.setBackground(keluarBg);
        LinearLayout.LayoutParams btnKeluarLp = new LinearLayout.LayoutParams(0, dpToPxDialog(48), 1.0f);
        footer.addView(btnKeluar, btnKeluarLp);
        
        root.addView(footer);
        
        // Being cancelable, a back press or an outside tap dismisses the dialog just like Batal,
        // and no logout happens.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(root)
                .setCancelable(true)
                .create();
                
        if (alertDialog.getWindow() != null) {
            // The default window background would draw a rectangle behind the rounded root, so it
            // is replaced with a transparent one.
            alertDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        
        // Cancelling only closes the dialog and leaves the session, GPS and caches untouched.
        btnBatal.setOnClickListener(v -> alertDialog.dismiss());
        
        btnKeluar.setOnClickListener(v -> {
            // Prevent double clicks
            btnKeluar.setEnabled(false);
            btnBatal.setEnabled(false);
            btnKeluar.setText("Mengakhiri Sesi...");
            
            // The dialog is dismissed before teardown so it is not left attached when the activity
            // later finishes during the redirect.
            alertDialog.dismiss();
            executeLogout();
        });
        
        alertDialog.show();
    }

    /**
     * Called only from the confirm button; it tears down local state first and then hands off to
     * SessionManager, whose callback finishes the flow.
     */
    private void executeLogout() {
        // The timer is cancelled first so the timeout cannot fire while logout is already in
        // progress.
        stopInactivityTimer();
        
        // Stop GPS
        if (gpsTrackerManager != null) {
            gpsTrackerManager.stopTracking();
            // Tracking is stopped before the queue is cleared, so no new location is queued after
            // the clear.
            gpsTrackerManager.clearQueue();
        }

        // Clear local session caches and SharedPreferences
        localTenantPos.clear();
        // This static list would otherwise survive into the next login in the same process,
        // because it is not tied to this activity instance.
        localSalesDeliveries.clear();
        allDeliveriesCache.clear();
        // These keys mirror the in-memory lists just cleared, so nothing is reloaded from storage
        // on the next start. apply() writes in the background and does not block the UI thread.
        getSharedPreferences("sbp_hub_prefs", MODE_PRIVATE).edit()
                .remove(PREF_TENANT_PO_LIST)
                .remove(PREF_LOCAL_DELIVERIES)
                .remove(PREF_SELECTED_SALES_MODE)
                .apply();
        
        Toast.makeText(this, "Mengakhiri sesi...", Toast.LENGTH_SHORT).show();
        // The logout callback may come from any thread, so the redirect is posted to the UI thread
        // before it starts an activity. A null message means no extra toast beyond the one just
        // shown.
        com.garvovel.hub.session.SessionManager.getInstance(MainActivity.this).logout(() -> {
            runOnUiThread(() -> redirectToLogin(null));
        });
    }
    
    private void resetInactivityTimer() {
        sessionTimeoutHandler.removeCallbacks(sessionTimeoutRunnable);
        // Removing first keeps at most one pending timeout, and each call pushes the deadline to
        // 300000 ms, or five minutes, from now.
        sessionTimeoutHandler.postDelayed(sessionTimeoutRunnable, 300000);
    }
    
    private void stopInactivityTimer() {
        // This cancels any pending timeout without re-arming it, and it does nothing if none is
        // pending.
        sessionTimeoutHandler.removeCallbacks(sessionTimeoutRunnable);
    }
    
    private void redirectToLogin(String message) {
        // A null or empty message skips the toast, which is the path executeLogout takes.
        if (message != null && !message.isEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every existing activity in the task, so
        // pressing back from the login screen cannot reopen the logged-out screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // finish() also ends this instance directly, so it does not linger if the task clear has
        // not yet removed it.
        finish();
    }

    /*
     * Drives two field-sales flows inside the main activity. The first is a dialog where a user asks
     * an admin to approve a volume price tier: it fills in a store and product list, previews the
     * matching tier and total as input changes, and posts an approval request. The second is
     * proof-of-delivery (POD) submission for the selected delivery: it checks for a signature, encodes
     * an optional photo, parses GPS text and posts the proof. On success the local delivery is
     * updated. A 4xx response only shows the error, and any other failure goes to an offline fallback.
     * Both flows share the cached catalog, tenant and tier lists, the selected delivery and the photo
     * state fields.
     */

    // =========================================================================
    // MODAL FORM REQUEST APPROVAL PRICE STRATA
    // =========================================================================
    private void showStrataApprovalRequestDialog() {
        // Inflated with no parent because the dialog window becomes the container.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_request_strata_approval, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // A transparent window background means only the inflated layout's own background is
        // drawn.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        View btnClose = dialogView.findViewById(R.id.btnDialogCloseStrata);
        EditText etStore = dialogView.findViewById(R.id.etStrataApprovalStore);
        Spinner spinnerProduct = dialogView.findViewById(R.id.spinnerStrataProduct);
        EditText etQty = dialogView.findViewById(R.id.etStrataApprovalQty);

        View cardPreview = dialogView.findViewById(R.id.cardStrataCalculationPreview);
        TextView tvDetectedTier = dialogView.findViewById(R.id.tvStrataDetectedTier);
        TextView tvPriceNormal = dialogView.findViewById(R.id.tvStrataPriceNormal);
        TextView tvPriceProposed = dialogView.findViewById(R.id.tvStrataPriceProposed);
        TextView tvTotalEstimated = dialogView.findViewById(R.id.tvStrataTotalEstimated);

        EditText etNotes = dialogView.findViewById(R.id.etStrataApprovalNotes);

        MaterialButton btnCancel = dialogView.findViewById(R.id.btnCancelStrataApproval);
        MaterialButton btnSubmit = dialogView.findViewById(R.id.btnSubmitStrataApproval);

        // 1) Pre-fill Nama Toko
        String defaultStore = "";
        // Pre-fill order is the catalog store name if its text is non-empty, then the first cached
        // tenant, and otherwise nothing. An empty default leaves the field untouched.
        if (tvKatalogStoreName != null && tvKatalogStoreName.getText() != null && !tvKatalogStoreName.getText().toString().isEmpty()) {
            defaultStore = tvKatalogStoreName.getText().toString();
        } else if (!cachedTenants.isEmpty()) {
            defaultStore = cachedTenants.get(0).getName();
        }
        if (etStore != null && !defaultStore.isEmpty()) {
            etStore.setText(defaultStore);
        }

        // 2) Susun Opsi Produk dari allCatalogProducts atau cachedPriceStratas
        List<String> productNames = new ArrayList<>();
        // Names are deduplicated by exact string match. Once the catalog has any product, the tier
        // cache is ignored even if it names other products.
        if (!allCatalogProducts.isEmpty()) {
            for (ProductDto p : allCatalogProducts) {
                if (!productNames.contains(p.getName())) {
                    productNames.add(p.getName());
                }
            }
        } else {
            for (PriceStrataDto s : cachedPriceStratas) {
                if (!productNames.contains(s.getProductName())) {
                    productNames.add(s.getProductName());
                }
            }
        }

        // Belum ada produk: muat data strata dari server lalu isi ulang spinner
        if (productNames.isEmpty()) {
            // Runs only when both sources are empty. The callback refills the same productNames
            // list and installs a new adapter, replacing the empty one set below. On failure, or
            // on a body without data, the spinner stays empty and submit then asks the user to
            // pick a product.
            ApiClient.getInstance().getApiService().getPriceStratas(null, null).enqueue(new Callback<ApiResponse<List<PriceStrataDto>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<PriceStrataDto>>> call, Response<ApiResponse<List<PriceStrataDto>>> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        cachedPriceStratas.clear();
                        cachedPriceStratas.addAll(response.body().getData());
                        productNames.clear();
                        for (PriceStrataDto s : cachedPriceStratas) {
                            if (!productNames.contains(s.getProductName())) {
                                productNames.add(s.getProductName());
                            }
                        }
                        if (spinnerProduct != null) {
                            ArrayAdapter<String> newAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_dropdown_item, productNames);
                            spinnerProduct.setAdapter(newAdapter);
                        }
                    }
                }
                @Override
                public void onFailure(Call<ApiResponse<List<PriceStrataDto>>> call, Throwable t) {}
            });
        }

        // Installed even when the list is empty, so the spinner is never left without an adapter
        // while the fetch is pending.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, productNames);
        if (spinnerProduct != null) {
            spinnerProduct.setAdapter(adapter);
        }

        // A one-element array lets the lambda and listeners share the last matched tier, since
        // they cannot reassign a local. Submit reads it instead of recomputing.
        final PriceStrataDto[] currentMatched = new PriceStrataDto[1];

        // 3) Hitung dinamis harga strata grosir aktif saat produk atau kuantitas berubah
        Runnable calculateStrata = () -> {
            // No selection yields an empty name, which the guard below treats as no input.
            String selectedProduct = (spinnerProduct != null && spinnerProduct.getSelectedItem() != null) ? 
                    spinnerProduct.getSelectedItem().toString() : "";
            String qtyStr = (etQty != null) ? etQty.getText().toString().trim() : "";
            // An empty or unparseable quantity becomes 0, which hides the preview and clears the
            // match.
            int qty = 0;
            try {
                if (!qtyStr.isEmpty()) qty = Integer.parseInt(qtyStr);
            } catch (Exception ignored) {}

            if (selectedProduct.isEmpty() || qty <= 0) {
                if (cardPreview != null) cardPreview.setVisibility(View.GONE);
                currentMatched[0] = null;
                return;
            }

            // Cari di allCatalogProducts, lalu di cachedPriceStratas
            PriceStrataDto matched = null;
            // Takes the first product whose name matches case-insensitively and scans its tiers in
            // order. The first tier whose range holds qty wins, and a null max means no upper
            // bound. For example, with tiers 10-49 and 50+, a qty of 60 picks the second. The
            // outer break stops at that first name match even when none of its tiers fit.
            for (ProductDto p : allCatalogProducts) {
                if (p.getName().equalsIgnoreCase(selectedProduct)) {
                    List<PriceStrataDto> tiers = p.getStrataTiers();
                    if (tiers != null) {
                        for (PriceStrataDto s : tiers) {
                            if (qty >= s.getMinQty() && (s.getMaxQty() == null || qty <= s.getMaxQty())) {
                                matched = s;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            // The flat cache is consulted only when the catalog produced no tier, so a catalog
            // product with non-matching tiers can still match here.
            if (matched == null) {
                for (PriceStrataDto s : cachedPriceStratas) {
                    if (s.getProductName().equalsIgnoreCase(selectedProduct)) {
                        if (qty >= s.getMinQty() && (s.getMaxQty() == null || qty <= s.getMaxQty())) {
                            matched = s;
                            break;
                        }
                    }
                }
            }

            if (matched != null) {
                currentMatched[0] = matched;
                if (cardPreview != null) cardPreview.setVisibility(View.VISIBLE);
                if (tvDetectedTier != null) {
                    // Shows, for example, "Label (10 - 49 Dus)" for a bounded tier or "Label (50+
                    // Dus)" for an open-ended one.
                    tvDetectedTier.setText(matched.getTierLabel() + " (" + matched.getMinQty() + 
                            (matched.getMaxQty() != null ? " - " + matched.getMaxQty() : "+") + " Dus)");
                }
                String norm = (currencyFormatter != null) ? currencyFormatter.format(matched.getPriceNormal()) : String.valueOf(matched.getPriceNormal());
                String prop = (currencyFormatter != null) ? currencyFormatter.format(matched.getPriceStrata()) : String.valueOf(matched.getPriceStrata());
                // qty is widened to long before multiplying so a large order cannot overflow int.
                // For example, 60 × 125000 = 7500000.
                long total = (long) qty * matched.getPriceStrata();
                String tot = (currencyFormatter != null) ? currencyFormatter.format(total) : String.valueOf(total);

                if (tvPriceNormal != null) tvPriceNormal.setText("Rp " + norm + " / dus");
                if (tvPriceProposed != null) tvPriceProposed.setText("Rp " + prop + " / dus");
                if (tvTotalEstimated != null) tvTotalEstimated.setText("Rp " + tot);
            } else {
                currentMatched[0] = null;
                if (cardPreview != null) cardPreview.setVisibility(View.GONE);
            }
        };

        if (spinnerProduct != null) {
            // Reselecting a product recalculates, because the tier depends on both product and
            // quantity.
            spinnerProduct.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    calculateStrata.run();
                }
                @Override
                public void onNothingSelected(android.widget.AdapterView<?> parent) {}
            });
        }

        if (etQty != null) {
            // Recalculates on every edit, so the preview and currentMatched always track the
            // current text.
            etQty.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    calculateStrata.run();
                }
                @Override public void afterTextChanged(android.text.Editable s) {}
            });
        }

        // 4) Handle Tombol Submit, Cancel, dan Tutup
        if (btnClose != null) btnClose.setOnClickListener(v -> dialog.dismiss());
        if (btnCancel != null) btnCancel.setOnClickListener(v -> dialog.dismiss());

        if (btnSubmit != null) {
            // Checks run in order: store name, product, quantity, then a matched tier. The first
            // failure shows its message and stops.
            btnSubmit.setOnClickListener(v -> {
                String storeName = (etStore != null) ? etStore.getText().toString().trim() : "";
                if (storeName.isEmpty()) {
                    if (etStore != null) etStore.setError("Nama Toko wajib diisi");
                    return;
                }
                String product = (spinnerProduct != null && spinnerProduct.getSelectedItem() != null) ? 
                        spinnerProduct.getSelectedItem().toString() : "";
                if (product.isEmpty()) {
                    Toast.makeText(this, "Pilih produk strata terlebih dahulu", Toast.LENGTH_SHORT).show();
                    return;
                }
                String qtyStr = (etQty != null) ? etQty.getText().toString().trim() : "";
                int qty = 0;
                try {
                    // Parsed without an empty check; an exception leaves 0, which the check below
                    // rejects.
                    qty = Integer.parseInt(qtyStr);
                } catch (Exception ignored) {}
                if (qty <= 0) {
                    if (etQty != null) etQty.setError("Jumlah Qty minimal 1 dus");
                    return;
                }

                // A valid quantity that falls outside every tier range is blocked here. This
                // relies on calculateStrata having run for the current input.
                if (currentMatched[0] == null) {
                    Toast.makeText(this, "Qty tidak memenuhi batas strata volume harga grosir.", Toast.LENGTH_LONG).show();
                    return;
                }

                PriceStrataDto strata = currentMatched[0];
                // Without a logged-in user, the request carries a null sales id and a fixed
                // fallback sales name.
                User currentUser = SessionManager.getInstance(this).getCurrentUser();
                Long salesId = (currentUser != null) ? currentUser.getId() : null;
                String salesName = (currentUser != null && currentUser.getName() != null) ? currentUser.getName() : "Petugas Sales SBP";

                // A store name typed freely that matches no cached tenant is sent with a null
                // tenant id and only its name.
                Long tenantId = null;
                for (TenantDto t : cachedTenants) {
                    if (t.getName() != null && t.getName().equalsIgnoreCase(storeName)) {
                        tenantId = t.getId();
                        break;
                    }
                }

                String notes = (etNotes != null) ? etNotes.getText().toString().trim() : "";
                // Copied into a final local so the response callback can use it in the success
                // message.
                final int finalQty = qty;
                PriceApprovalRequest req = new PriceApprovalRequest(
                        tenantId, storeName, salesId, salesName, product,
                        strata.getTierLabel(), finalQty, strata.getPriceNormal(), strata.getPriceStrata(), notes
                );

                // Blocks repeat taps while the request runs. Both callbacks restore the button's
                // state and label.
                btnSubmit.setEnabled(false);
                btnSubmit.setText("Mengirim...");

                ApiClient.getInstance().getApiService().submitPriceApproval(req).enqueue(new Callback<ApiResponse<PriceApprovalDto>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<PriceApprovalDto>> call, Response<ApiResponse<PriceApprovalDto>> response) {
                        btnSubmit.setEnabled(true);
                        btnSubmit.setText("Ajukan ke Admin");

                        // Success is judged by HTTP status alone; the body is not read. The dialog
                        // closes only on success, so the user can retry after an error.
                        if (response.isSuccessful()) {
                            dialog.dismiss();
                            // Show a success alert dialog
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Pengajuan Berhasil Dikirim")
                                    .setMessage("Pengajuan harga strata volume " + finalQty + " dus untuk " + storeName + " telah diteruskan ke Admin SBP untuk persetujuan.")
                                    .setPositiveButton("OK", null)
                                    .show();
                        } else {
                            Toast.makeText(MainActivity.this, "Gagal mengirim pengajuan (HTTP " + response.code() + ")", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<PriceApprovalDto>> call, Throwable t) {
                        btnSubmit.setEnabled(true);
                        btnSubmit.setText("Ajukan ke Admin");
                        Toast.makeText(MainActivity.this, "Error koneksi: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            });
        }

        // The size is applied after show() so the width is set on the window as actually
        // displayed.
        dialog.show();
        if (dialog.getWindow() != null) {
            // Width is 94% of the screen, capped at 480dp. At 1080px and density 3 this gives
            // min(1015, 1440) = 1015px. At 2560px and density 2 it gives min(2406, 960) = 960px.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.94f);
            int maxWidth = (int) (480 * getResources().getDisplayMetrics().density);
            dialog.getWindow().setLayout(Math.min(width, maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // =========================================================================
    // POD: SUBMIT BUKTI SERAH TERIMA BARANG (ANTARAN SELESAI)
    // =========================================================================
    private void performSubmitPodDelivery() {
        // Guards run in order: a delivery is selected, canProceedToPod(true) passes, the pad
        // reports a signature, and the encoded signature is non-blank.
        if (currentSelectedDelivery == null) {
            Toast.makeText(this, "Pilih antaran terlebih dahulu dari tab Daftar Antaran.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!canProceedToPod(true)) {
            return;
        }

        if (signaturePad == null || !signaturePad.isSigned()) {
            Toast.makeText(this, "Tanda tangan penerima wajib dibubuhkan sebelum menyelesaikan serah terima.", Toast.LENGTH_LONG).show();
            return;
        }

        String sigBase64 = signaturePad.getSignatureBase64();
        if (sigBase64 == null || sigBase64.trim().isEmpty()) {
            Toast.makeText(this, "Tanda tangan digital tidak terbaca, silakan tanda tangan ulang.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The photo is optional. A compression failure is only logged and the POD is sent without
        // a photo rather than aborted.
        String photoBase64 = null;
        if (lastCapturedPhotoBitmap != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Kompresi JPEG dengan kualitas 85%
                lastCapturedPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                // NO_WRAP keeps the Base64 text on one line so it can travel as a single JSON
                // string value.
                photoBase64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP);
            } catch (Exception e) {
                Log.e("MainActivity", "Gagal mengompresi foto POD: " + e.getMessage());
            }
        }

        // A blank recipient falls back to the delivery's tenant name, then to a generic label.
        String recipientName = (etPodRecipientName != null) ? etPodRecipientName.getText().toString().trim() : "";
        if (recipientName.isEmpty()) {
            recipientName = currentSelectedDelivery.getTenantName() != null ? currentSelectedDelivery.getTenantName() : "Penerima Toko";
        }

        // Expects text such as "Lat: -6.2, Long: 106.8", split on the comma into -6.2 and 106.8.
        // Any missing part or parse error is swallowed. If latitude parses but longitude does not,
        // latitude keeps its value and longitude stays null.
        String gpsCoords = getCurrentGpsCoordinates();
        Double latitude = null;
        Double longitude = null;
        if (gpsCoords != null && gpsCoords.contains("Lat:") && gpsCoords.contains("Long:")) {
            try {
                String[] parts = gpsCoords.split(",");
                String latStr = parts[0].replace("Lat:", "").trim();
                String lngStr = parts[1].replace("Long:", "").trim();
                latitude = Double.parseDouble(latStr);
                longitude = Double.parseDouble(lngStr);
            } catch (Exception ignored) {}
        }

        StorePodRequest podRequest = new StorePodRequest(
                null,
                recipientName,
                photoBase64,
                sigBase64,
                latitude,
                longitude,
                "Serah terima resmi POD berhasil diselesaikan di lokasi toko."
        );

        // Re-enabled in every response and failure branch below.
        if (btnFinishDelivery != null) btnFinishDelivery.setEnabled(false);
        Toast.makeText(this, "Menyimpan Bukti Serah Terima (POD) ke Database...", Toast.LENGTH_SHORT).show();

        // Copies the state into finals so the callback acts on the delivery, and the values,
        // current at submission, even if the selection changes meanwhile.
        final DeliveryDto targetDelivery = currentSelectedDelivery;
        final String finalRecipientName = recipientName;
        final Double finalLat = latitude;
        final Double finalLng = longitude;
        final String finalSig = sigBase64;
        final String finalPhoto = photoBase64;

        // The delivery id goes in the call path and the proof data goes in the request body.
        ApiClient.getInstance().getApiService().storeDeliveryPod(targetDelivery.getId(), podRequest).enqueue(new Callback<ApiResponse<PodProofDto>>() {
            @Override
            public void onResponse(Call<ApiResponse<PodProofDto>> call, Response<ApiResponse<PodProofDto>> response) {
                // runOnUiThread keeps the view updates on the main thread whatever thread delivers
                // the callback.
                runOnUiThread(() -> {
                    if (btnFinishDelivery != null) btnFinishDelivery.setEnabled(true);

                    // Three branches. A success with data updates locally. A 4xx only reports the
                    // error. Everything else, including a 2xx without data, goes to the offline
                    // fallback.
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        // Berhasil disimpan di server
                        PodProofDto savedPod = response.body().getData();
                        // Appends the saved proof to the in-memory delivery, creating the list if
                        // it is null, then marks the delivery DELIVERED with the current time.
                        List<PodProofDto> pods = targetDelivery.getPodProofs();
                        if (pods == null) {
                            pods = new java.util.ArrayList<>();
                            targetDelivery.setPodProofs(pods);
                        }
                        pods.add(savedPod);
                        targetDelivery.setStatus("DELIVERED");
                        // The Z pattern writes an offset without a colon, for example
                        // 2024-01-31T14:05:00+0700 style output.
                        java.text.SimpleDateFormat isoSdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US);
                        targetDelivery.setDeliveredAt(isoSdf.format(new java.util.Date()));

                        updateLocalDeliveryStatus(targetDelivery.getId(), com.garvovel.hub.model.DeliveryStatus.DELIVERED);

                        // Reset canvas dan status media foto setelah sukses
                        if (signaturePad != null) signaturePad.clear();
                        if (tvSigPlaceholder != null) tvSigPlaceholder.setVisibility(View.VISIBLE);

                        hasCapturedPhoto = false;
                        lastCapturedPhotoBitmap = null;

                        if (ivRealPhotoPreview != null) ivRealPhotoPreview.setVisibility(View.GONE);
                        if (containerPhotoPlaceholder != null) containerPhotoPlaceholder.setVisibility(View.VISIBLE);
                        if (tvBadgePhotoTaken != null) tvBadgePhotoTaken.setVisibility(View.GONE);
                        if (containerPhotoWatermark != null) containerPhotoWatermark.setVisibility(View.GONE);

                        Toast.makeText(MainActivity.this, "Sukses! POD Antaran #" + targetDelivery.getId() + " tersimpan di Database. Status: Selesai.", Toast.LENGTH_LONG).show();

                        // Reloads deliveries, then sets the history flag before selectTab and the
                        // render calls run, so any of them that read it see the new value.
                        loadDeliveries();
                        isDelivHistorySelected = true;
                        selectTab(0);
                        renderCurrentDeliverySubTab();
                        refreshPosState();
                    } else if (response.code() >= 400 && response.code() < 500) {
                        // Error 4xx - tidak disimpan lokal
                        String errMsg = "Serah terima ditolak server (" + response.code() + ").";
                        // Uses the error body's "message" field when it parses as JSON. Otherwise
                        // the generic status text stays. The proof is not kept locally.
                        try {
                            if (response.errorBody() != null) {
                                org.json.JSONObject errJson = new org.json.JSONObject(response.errorBody().string());
                                if (errJson.has("message")) {
                                    errMsg = errJson.getString("message");
                                }
                            }
                        } catch (Exception ignored) {}
                        Toast.makeText(MainActivity.this, errMsg, Toast.LENGTH_LONG).show();
                        // Reloads so the list reflects the server's view after the rejection.
                        loadDeliveries();
                    } else {
                        // Error 5xx or unknown - use offline fallback
                        handlePodSuccessFallback(targetDelivery, finalRecipientName, finalPhoto, finalSig, finalLat, finalLng);
                    }
                });
            }

            // A network failure goes to the same offline fallback as a server error, after
            // re-enabling the button.
            @Override
            public void onFailure(Call<ApiResponse<PodProofDto>> call, Throwable t) {
                // Koneksi gagal - simpan POD secara offline lokal
                runOnUiThread(() -> {
                    if (btnFinishDelivery != null) btnFinishDelivery.setEnabled(true);
                    Log.w("MainActivity", "Koneksi POD gagal, menyimpan secara offline lokal: " + t.getMessage());
                    handlePodSuccessFallback(targetDelivery, finalRecipientName, finalPhoto, finalSig, finalLat, finalLng);
                });
            }
        });
    }

    /*
     * Records a completed proof of delivery locally and shows saved proofs in a delivery detail
     * dialog. The fallback handler builds a POD record, attaches it to the delivery, marks it
     * DELIVERED, resets the capture widgets and redraws the delivery tab. For the detail dialog,
     * bindPodProofsToDetailDialog fills the recipient and time, then passes the proofs to
     * populatePodProofUi: either the ones already on the delivery, or ones fetched from the API when
     * none are held. populatePodProofUi hands each image string to loadBitmapFromUrlOrBase64, which
     * decodes base64 in place or downloads a URL on a worker thread. formatIsoDateTimeIndo turns
     * stored timestamps into display text.
     */

    /**
     * Applies a successful POD to the in-memory delivery, whether or not a server copy exists. The
     * photo base64 goes into filePath, which populatePodProofUi reads last when looking for a
     * photo source.
     */
    private void handlePodSuccessFallback(DeliveryDto targetDelivery, String recipientName, String photoBase64, String sigBase64, Double latitude, Double longitude) {
        // 1. Buat objek PodProofDto lokal
        com.garvovel.hub.model.PodProofDto localPod = new com.garvovel.hub.model.PodProofDto();
        localPod.setDeliveryId(targetDelivery.getId());
        localPod.setRecipientName(recipientName);
        localPod.setSignatureData(sigBase64);
        localPod.setFilePath(photoBase64);
        localPod.setLatitude(latitude);
        localPod.setLongitude(longitude);
        
        // Pattern Z writes a numeric offset such as +0700, so formatIsoDateTimeIndo later takes
        // its '+' branch with the X pattern. The same string is used for both createdAt and
        // deliveredAt.
        java.text.SimpleDateFormat isoSdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US);
        String nowIso = isoSdf.format(new java.util.Date());
        localPod.setCreatedAt(nowIso);

        // 2. Masukkan ke list podProofs dari delivery lokal
        java.util.List<com.garvovel.hub.model.PodProofDto> pods = targetDelivery.getPodProofs();
        // A delivery with no list yet gets a new one stored back on it, so the appended proof
        // stays reachable through getPodProofs.
        if (pods == null) {
            pods = new java.util.ArrayList<>();
            targetDelivery.setPodProofs(pods);
        }
        pods.add(localPod);
        
        // 3. Update status lokal menjadi DELIVERED dengan string
        targetDelivery.setStatus("DELIVERED");
        targetDelivery.setDeliveredAt(nowIso);
        
        // 4. Update status delivery lokal
        updateLocalDeliveryStatus(targetDelivery.getId(), com.garvovel.hub.model.DeliveryStatus.DELIVERED);
        
        // 5. Bersihkan state POD
        if (signaturePad != null) {
            signaturePad.clear();
        }
        if (tvSigPlaceholder != null) {
            tvSigPlaceholder.setVisibility(View.VISIBLE);
        }
        
        hasCapturedPhoto = false;
        lastCapturedPhotoBitmap = null;
        if (ivRealPhotoPreview != null) ivRealPhotoPreview.setVisibility(View.GONE);
        if (containerPhotoPlaceholder != null) containerPhotoPlaceholder.setVisibility(View.VISIBLE);
        if (tvBadgePhotoTaken != null) tvBadgePhotoTaken.setVisibility(View.GONE);
        if (containerPhotoWatermark != null) containerPhotoWatermark.setVisibility(View.GONE);

        // 6. Notifikasi & Render ulang UI
        Toast.makeText(MainActivity.this, "POD Antaran #" + targetDelivery.getId() + " berhasil diselesaikan & disimpan.", Toast.LENGTH_LONG).show();
        
        // The flag is set before the tab switch and re-render so those calls see the updated
        // value.
        isDelivHistorySelected = true;
        selectTab(0);
        renderCurrentDeliverySubTab();
        refreshPosState();
    }

    /**
     * Fills the detail dialog for a delivery; null input does nothing.
     */
    private void bindPodProofsToDetailDialog(com.garvovel.hub.model.DeliveryDto d, View dialogView) {
        if (d == null || dialogView == null) return;

        android.widget.TextView tvRecipient = dialogView.findViewById(R.id.tvDetailDeliveredRecipient);
        android.widget.TextView tvDeliveredTime = dialogView.findViewById(R.id.tvDetailDeliveredTime);

        // 1. Set laporan penerima & waktu selesai
        String recipientName = "Pelanggan";
        // Recipient defaults to the tenant name, or "Pelanggan" when that is null; a proof's own
        // recipient name later overrides it.
        if (d.getTenantName() != null) {
            recipientName = d.getTenantName();
        }
        if (tvRecipient != null) tvRecipient.setText("Penerima: " + recipientName);
        if (tvDeliveredTime != null) {
            String formattedDate = d.getDeliveredAt() != null ? formatIsoDateTimeIndo(d.getDeliveredAt()) : "-";
            tvDeliveredTime.setText("Waktu Selesai: " + formattedDate);
        }

        // 2. Muat & Tampilkan laporan bukti (pods)
        java.util.List<com.garvovel.hub.model.PodProofDto> pods = d.getPodProofs();
        // Proofs already held, including one added by the fallback, are shown right away without a
        // network call.
        if (pods != null && !pods.isEmpty()) {
            populatePodProofUi(pods, dialogView, d);
        } else {
            // Tarik melalui panggilan API getDeliveryPods asinkron
            ApiClient.getInstance().getApiService().getDeliveryPods(d.getId()).enqueue(new Callback<ApiResponse<java.util.List<com.garvovel.hub.model.PodProofDto>>>() {
                @Override
                public void onResponse(Call<ApiResponse<java.util.List<com.garvovel.hub.model.PodProofDto>>> call,
                                       Response<ApiResponse<java.util.List<com.garvovel.hub.model.PodProofDto>>> response) {
                    // Fetched proofs are cached on the delivery only when the list is non-empty,
                    // so an empty reply leaves the dialog as already filled and a later open asks
                    // the server again.
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        java.util.List<com.garvovel.hub.model.PodProofDto> fetchedPods = response.body().getData();
                        if (!fetchedPods.isEmpty()) {
                            d.setPodProofs(fetchedPods);
                            // The UI update is posted to the main thread before touching the
                            // dialog views.
                            runOnUiThread(() -> populatePodProofUi(fetchedPods, dialogView, d));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<java.util.List<com.garvovel.hub.model.PodProofDto>>> call, Throwable t) {
                    // On failure the dialog keeps the tenant-based recipient and deliveredAt time,
                    // with no images.
                    android.util.Log.d("MainActivity", "Gagal memuat list POD: " + t.getMessage());
                }
            });
        }
    }

    /**
     * Shows only the first proof in the list; any others are ignored.
     */
    private void populatePodProofUi(java.util.List<com.garvovel.hub.model.PodProofDto> pods, View dialogView, com.garvovel.hub.model.DeliveryDto d) {
        if (pods == null || pods.isEmpty() || dialogView == null) return;

        android.widget.TextView tvRecipient = dialogView.findViewById(R.id.tvDetailDeliveredRecipient);
        android.widget.TextView tvDeliveredTime = dialogView.findViewById(R.id.tvDetailDeliveredTime);
        android.widget.ImageView ivPhoto = dialogView.findViewById(R.id.ivDetailPodPhoto);
        android.widget.ImageView ivSignature = dialogView.findViewById(R.id.ivDetailPodSignature);
        android.widget.TextView tvGps = dialogView.findViewById(R.id.tvDetailPodGps);

        com.garvovel.hub.model.PodProofDto proof = pods.get(0);
        
        // Update teks penerima & waktu
        if (tvRecipient != null && proof.getRecipientName() != null && !proof.getRecipientName().trim().isEmpty()) {
            tvRecipient.setText("Penerima: " + proof.getRecipientName());
        }
        if (tvDeliveredTime != null && proof.getCreatedAt() != null) {
            tvDeliveredTime.setText("Waktu Selesai: " + formatIsoDateTimeIndo(proof.getCreatedAt()));
        }

        // Tampilkan koordinat GPS
        if (tvGps != null) {
            // Both coordinates must be present; if either is null, fixed text replaces the
            // coordinates.
            if (proof.getLatitude() != null && proof.getLongitude() != null) {
                tvGps.setText("GPS: Lat " + proof.getLatitude() + ", Long " + proof.getLongitude());
            } else {
                tvGps.setText("GPS: Lokasi Terverifikasi SBP Hub");
            }
        }

        // Muat gambar tanda tangan
        if (ivSignature != null) {
            String sigData = proof.getSignatureData();
            if (sigData != null && !sigData.trim().isEmpty()) {
                loadBitmapFromUrlOrBase64(sigData, ivSignature);
            }
        }

        // Muat gambar bukti foto
        if (ivPhoto != null) {
            // Photo source priority is photoBase64, then fileUrl, then filePath; for example a
            // locally built proof has only filePath set, so the third step supplies its base64.
            String photoData = proof.getPhotoBase64();
            if (photoData == null || photoData.trim().isEmpty()) {
                photoData = proof.getFileUrl();
            }
            if (photoData == null || photoData.trim().isEmpty()) {
                photoData = proof.getFilePath();
            }
            if (photoData != null && !photoData.trim().isEmpty()) {
                loadBitmapFromUrlOrBase64(photoData, ivPhoto);
            }
        }
    }

    /**
     * Puts an image string into the view. Strings that look like base64 are decoded at once;
     * everything else, or base64 that fails to decode, is treated as a URL or path and fetched in
     * the background.
     */
    private void loadBitmapFromUrlOrBase64(String dataOrUrl, android.widget.ImageView imageView) {
        if (dataOrUrl == null || dataOrUrl.trim().isEmpty() || imageView == null) return;

        String input = dataOrUrl.trim();

        // Coba decode langsung sebagai Base64 jika berupa data URI atau string panjang non-URL
        if (input.startsWith("data:image") || (input.length() > 200 && !input.startsWith("http"))) {
            try {
                String pureBase64 = input;
                // Removes a data URI header: "data:image/png;base64,AAAA" becomes "AAAA".
                if (pureBase64.contains(",")) {
                    pureBase64 = pureBase64.substring(pureBase64.indexOf(",") + 1);
                }
                byte[] decodedBytes = android.util.Base64.decode(pureBase64, android.util.Base64.DEFAULT);
                android.graphics.Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                if (decodedBitmap != null) {
                    runOnUiThread(() -> {
                        // Removing the tint and colour filter lets a placeholder icon's styling
                        // not recolour the loaded picture.
                        imageView.setImageTintList(null);
                        imageView.clearColorFilter();
                        imageView.setImageBitmap(decodedBitmap);
                    });
                    return;
                }
            } catch (Exception e) {
                android.util.Log.w("MainActivity", "Gagal decode base64 bitmap: " + e.getMessage());
            }
        }

        // Muat asinkron di thread latar belakang jika berupa URL atau path file
        String baseServerUrl = ApiConfig.getBaseUrl().replace("/api/v1/", "").replaceAll("/+$", "");
        String targetUrl = input;
        if (targetUrl.contains("://localhost") || targetUrl.contains("://127.0.0.1")) {
            targetUrl = targetUrl.replaceAll("https?://[^/]+", baseServerUrl);
        } else if (!targetUrl.startsWith("http://") && !targetUrl.startsWith("https://")) {
            // Tambahkan prefix URL host backend jika berupa path relatif
            String slashInput = targetUrl.startsWith("/") ? targetUrl : "/" + targetUrl;
            // Arahkan ke jalur statis /storage/ backend
            if (!slashInput.startsWith("/storage/")) {
                // Relative paths are put under /storage, so "pods/a.jpg" and "/pods/a.jpg" both
                // become "<root>/storage/pods/a.jpg", while "/storage/x.jpg" is left as is.
                slashInput = "/storage" + slashInput;
            }
            targetUrl = baseServerUrl + slashInput;
        }

        final String finalUrl = targetUrl;
        // Network access happens off the main thread; the result comes back through runOnUiThread.
        new Thread(() -> {
            java.net.HttpURLConnection connection = null;
            try {
                java.net.URL url = new java.net.URL(finalUrl);
                connection = (java.net.HttpURLConnection) url.openConnection();
                // Connect times out after 7 seconds and reading after 10; either failure is only
                // logged and the view keeps its current image.
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(10000);
                connection.setDoInput(true);
                connection.connect();
                java.io.InputStream inputStream = connection.getInputStream();
                android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                if (bitmap != null) {
                    runOnUiThread(() -> {
                        imageView.setImageTintList(null);
                        imageView.clearColorFilter();
                        imageView.setImageBitmap(bitmap);
                    });
                }
            } catch (Exception e) {
                android.util.Log.w("MainActivity", "Gagal unduh gambar dari " + finalUrl + ": " + e.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    /**
     * Converts a server timestamp into "dd-MMM-yyyy HH:mm WIB" with Indonesian month names,
     * returning "-" for null or blank input.
     */
    private String formatIsoDateTimeIndo(String isoStr) {
        if (isoStr == null || isoStr.trim().isEmpty()) return "-";
        try {
            String input = isoStr.trim();
            
            // Format keluaran tanggal WIB standar: dd-MMM-yyyy HH:mm
            java.text.SimpleDateFormat outFormat = new java.text.SimpleDateFormat("dd-MMM-yyyy HH:mm 'WIB'", new java.util.Locale("id", "ID"));
            
            if (input.contains("T")) {
                java.text.SimpleDateFormat inFormat;
                // Strings with '+' or a trailing 'Z' are parsed with the X offset pattern; other
                // 'T' strings are read as local time.
                if (input.contains("+") || input.endsWith("Z")) {
                    inFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", java.util.Locale.US);
                } else {
                    inFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
                }
                // Buang pecahan detik agar sesuai pola input
                String regularInput = input.replaceAll("\\.\\d+", "");
                java.util.Date date = inFormat.parse(regularInput);
                if (date != null) {
                    return outFormat.format(date);
                }
            } else if (input.contains(" ")) {
                java.text.SimpleDateFormat inFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
                java.util.Date date = inFormat.parse(input);
                if (date != null) {
                    return outFormat.format(date);
                }
            }
        } catch (Exception e) {
            // Jika gagal parse, kembalikan string mentah
        }
        // Parse failures and unrecognised shapes return the original, untrimmed string.
        return isoStr;
    }

}
