/*
 * Lets a user identify a store (tenant) by live camera scan, a tenant chip, a search dialog or a
 * typed code, then returns the chosen action to the calling activity. onCreate binds views, starts
 * the laser animation, wires listeners and fetches tenants; the list, narrowed to a sales user's
 * own tenants, feeds QrCodeScannerHelper, the chips and the search dialog. Camera frames go
 * through onPreviewFrame and processDetectedBarcode, which tries findLocalTenant before a server
 * lookup, and every path ends in onTenantIdentified. That method clears isScanning and shows
 * either a denial or the action choice; resumeScanning reopens scanning and finishWithAction logs
 * the visit and finishes.
 */
package com.garvovel.hub;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;

/**
 * Implementing SurfaceHolder.Callback ties opening and releasing the camera to the preview
 * surface's life, and implementing Camera.PreviewCallback routes every preview frame into
 * onPreviewFrame on this same object.
 */
public class ScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Keys of the result intent built in finishWithAction; the caller reads barcode, store name
     * and action under these keys, and the position under the separate literal keys scanned_lat
     * and scanned_lng.
     */
    public static final String EXTRA_SCANNED_BARCODE = "scanned_barcode";
    public static final String EXTRA_SCANNED_STORE = "scanned_store";
    public static final String EXTRA_SCAN_ACTION = "scan_action";

    // Action types
    public static final String ACTION_VISIT = "VISIT";
    /**
     * finishWithAction compares the action to ACTION_VISIT case-insensitively and logs it as
     * CHECKIN; this action, and any other value, is logged as TRANSACTION.
     */
    public static final String ACTION_TRANSACTION = "TRANSACTION";

    // Views
    private SurfaceView svCameraPreview;
    /**
     * Its measured height, minus the laser line's height, sets how far the laser line travels in
     * setupLaserAnimation.
     */
    private FrameLayout viewfinderBox;
    private View laserScanLine;
    private FrameLayout btnBackScanner;
    private LinearLayout btnToggleFlash;
    private android.widget.ImageView ivFlashIcon;
    private TextView tvFlashLabel;
    /**
     * Shows a connecting message while the tenant request runs, then the number of tenants held in
     * allTenants.
     */
    private TextView tvScannerTenantCount;
    /**
     * Hidden while the result card is shown and made visible again by resumeScanning, so the two
     * never show together.
     */
    private LinearLayout bottomControlsContainer;
    private MaterialButton btnSearchStoreScanner;
    private MaterialButton btnManualCodeScanner;
    /**
     * Holds one generated chip per tenant; renderDynamicTenantChips empties and refills it on each
     * tenant load.
     */
    private android.widget.LinearLayout containerScannerChips;

    // Result Card & Access Deny Card Views
    private CardView cardScanResult;
    private android.widget.ImageView ivScanResultIcon;
    private TextView tvScanResultTitle;
    private TextView tvDetectedBarcode;
    private TextView tvDetectedStoreName;
    private TextView tvDetectedStoreSalesPic;
    private TextView tvDetectedStoreOwner;
    private TextView tvDetectedStoreLocation;

    // Special Access Denial Container Views
    private android.widget.LinearLayout layoutAccessDenied;
    private TextView tvAccessDeniedTitle;
    private TextView tvAccessDeniedReason;
    private MaterialButton btnRescanFromDenied;

    // Split action selection buttons
    private android.widget.LinearLayout layoutScanActionChoice;
    /**
     * Both action buttons lead to finishWithAction; they sit in layoutScanActionChoice, which
     * onTenantIdentified hides when access is denied.
     */
    private MaterialButton btnActionVisitOnly;
    private MaterialButton btnOpenOrderFromScan;

    /**
     * Rescan button of the success card; like btnRescanFromDenied it calls resumeScanning.
     */
    private TextView btnRescanBarcode;

    // Camera Variables
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private boolean isCameraReady = false;
    /**
     * Kept across camera release, so startCameraPreview turns the torch back on when the surface
     * is recreated; toggleCameraFlash flips it only when the camera lists torch support.
     */
    private boolean isFlashOn = false;
    /**
     * processDetectedBarcode clears this before a server lookup and onTenantIdentified clears it
     * on every result; resumeScanning is the one place that sets it back to true.
     */
    private boolean isScanning = true; // Prevent duplicate processing when result is showing

    // Result states
    private String detectedBarcode = "SBP-TNN-089";
    /**
     * These starting values are replaced by the first chip while no tenant is detected, and by
     * onTenantIdentified; finishWithAction sends whatever they hold at that moment.
     */
    private String detectedStoreName = "Toko Berkah Barokah";
    /**
     * Null until chips are rendered or a tenant is identified; finishWithAction reads its salesId
     * for the ownership check and its id for the activity log.
     */
    private com.garvovel.hub.model.TenantDto detectedTenant = null;
    /**
     * Created inside a runnable posted after layout, so it can still be null when onResume or
     * onPause run early; both check for null.
     */
    private android.animation.ObjectAnimator laserAnimator;
    /**
     * Receives the tenant list after each load and decodes the raw preview frames handed over by
     * onPreviewFrame.
     */
    private final QrCodeScannerHelper qrCodeScannerHelper = new QrCodeScannerHelper();
    /**
     * In-memory tenant list, cleared and refilled on each load; findLocalTenant, the chips and the
     * search dialog all read from it.
     */
    private final java.util.List<com.garvovel.hub.model.TenantDto> allTenants = new java.util.ArrayList<>();
    /**
     * Wall-clock time in milliseconds of the last frame that passed the 180 ms throttle; starting
     * at zero lets the first frame through.
     */
    private long lastFrameCheckTime = 0;
    /**
     * Count of processed frames in a row that decoded lastCandidateCode at low confidence; two are
     * needed before the code is acted on.
     */
    private int consecutiveMatchCount = 0;
    /**
     * Low-confidence code seen on the previous processed frame; a different code restarts the
     * count at 1, and resumeScanning clears it.
     */
    private String lastCandidateCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status bar & navigation bar hitam
        android.view.Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set for the status and navigation bar
        // colours below to be drawn by the window.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.black));
        window.setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.black));

        // The layout must be set before initViews, because every findViewById there looks up views
        // in this layout.
        setContentView(R.layout.activity_scanner);

        // Order matters: initViews fills the fields that setupLaserAnimation and setupListeners
        // use, and it registers the surface callback, so the camera opens later when the surface
        // is created rather than here.
        initViews();
        setupLaserAnimation();
        setupListeners();

        // Load tenan terdaftar dari server untuk pengisi chips dan validasi
        loadRegisteredTenantsFromServer();
    }

    /**
     * Several of these fields are null-checked where used and others are not; the unchecked ones
     * (preview, viewfinder, laser line, back and flash controls, flash icon and label, barcode,
     * name and location texts, result card, bottom container) must exist in the layout.
     */
    private void initViews() {
        svCameraPreview = findViewById(R.id.svCameraPreview);
        viewfinderBox = findViewById(R.id.viewfinderBox);
        laserScanLine = findViewById(R.id.laserScanLine);
        btnBackScanner = findViewById(R.id.btnBackScanner);
        btnToggleFlash = findViewById(R.id.btnToggleFlash);
        ivFlashIcon = findViewById(R.id.ivFlashIcon);
        tvFlashLabel = findViewById(R.id.tvFlashLabel);
        tvScannerTenantCount = findViewById(R.id.tvScannerTenantCount);
        bottomControlsContainer = findViewById(R.id.bottomControlsContainer);
        btnSearchStoreScanner = findViewById(R.id.btnSearchStoreScanner);
        btnManualCodeScanner = findViewById(R.id.btnManualCodeScanner);
        containerScannerChips = findViewById(R.id.containerScannerChips);

        // Result Card
        cardScanResult = findViewById(R.id.cardScanResult);
        ivScanResultIcon = findViewById(R.id.ivScanResultIcon);
        tvScanResultTitle = findViewById(R.id.tvScanResultTitle);
        tvDetectedBarcode = findViewById(R.id.tvDetectedBarcode);
        tvDetectedStoreName = findViewById(R.id.tvDetectedStoreName);
        tvDetectedStoreSalesPic = findViewById(R.id.tvDetectedStoreSalesPic);
        tvDetectedStoreOwner = findViewById(R.id.tvDetectedStoreOwner);
        tvDetectedStoreLocation = findViewById(R.id.tvDetectedStoreLocation);

        // Access Denied fields
        layoutAccessDenied = findViewById(R.id.layoutAccessDenied);
        tvAccessDeniedTitle = findViewById(R.id.tvAccessDeniedTitle);
        tvAccessDeniedReason = findViewById(R.id.tvAccessDeniedReason);
        btnRescanFromDenied = findViewById(R.id.btnRescanFromDenied);

        // Action Choice
        layoutScanActionChoice = findViewById(R.id.layoutScanActionChoice);
        btnActionVisitOnly = findViewById(R.id.btnActionVisitOnly);
        btnOpenOrderFromScan = findViewById(R.id.btnOpenOrderFromScan);

        btnRescanBarcode = findViewById(R.id.btnRescanBarcode);

        // Initialize Camera SurfaceHolder
        surfaceHolder = svCameraPreview.getHolder();
        // From here on surfaceCreated opens the camera and surfaceDestroyed releases it, with this
        // activity as the callback.
        surfaceHolder.addCallback(this);
    }

    private void setupLaserAnimation() {
        // Run animation continuously across the height of the viewfinder box
        viewfinderBox.post(() -> {
            // Posting defers the measurement until after layout, when heights are real; e.g. a 600
            // px box and a 4 px line give 596 px of travel.
            int maxTranslation = viewfinderBox.getHeight() - laserScanLine.getHeight();
            // A zero or negative difference, as when the line is as tall as the box, falls back to
            // a fixed 400 px travel.
            if (maxTranslation <= 0)
                maxTranslation = 400;

            laserAnimator = android.animation.ObjectAnimator.ofFloat(laserScanLine, "translationY", 0f,
                    (float) maxTranslation);
            laserAnimator.setDuration(1600); // 1.6s down/up
            laserAnimator.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
            // REVERSE with INFINITE repeats makes the line sweep down in 1.6 s, then back up in
            // 1.6 s, without end until cancelled in onPause.
            laserAnimator.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
            laserAnimator.start();
        });
    }

    private void setupListeners() {
        // finish without setResult returns RESULT_CANCELED and no data to the caller.
        btnBackScanner.setOnClickListener(v -> finish());

        btnToggleFlash.setOnClickListener(v -> toggleCameraFlash());

        // Klik pada area jendela viewfinder = Picu Auto-Fokus Kamera
        svCameraPreview.setOnClickListener(v -> triggerAutoFocus());

        // Fungsionalitas Pencarian & Input Manual
        if (btnSearchStoreScanner != null) {
            btnSearchStoreScanner.setOnClickListener(v -> showSearchTenantDialog());
        }
        if (btnManualCodeScanner != null) {
            btnManualCodeScanner.setOnClickListener(v -> showManualCodeDialog());
        }

        // Tombol Aksi Pilihan (Kunjungan Toko vs Pesan Barang)
        if (btnActionVisitOnly != null) {
            // Each action button ends the activity through finishWithAction, which can still
            // refuse with a toast when a sales user does not own the detected tenant.
            btnActionVisitOnly.setOnClickListener(v -> finishWithAction(ACTION_VISIT));
        }
        if (btnOpenOrderFromScan != null) {
            btnOpenOrderFromScan.setOnClickListener(v -> finishWithAction(ACTION_TRANSACTION));
        }

        // Retry from Access Denied view
        if (btnRescanFromDenied != null) {
            // Both rescan buttons share resumeScanning, which hides the card and reopens camera
            // and manual processing.
            btnRescanFromDenied.setOnClickListener(v -> resumeScanning());
        }

        // Rescan from success view
        if (btnRescanBarcode != null) {
            btnRescanBarcode.setOnClickListener(v -> resumeScanning());
        }
    }

    /**
     * Rechecks ownership, reads a cached position, posts an activity log asynchronously, then
     * returns the scan result; the log is fire-and-forget, so the activity finishes without
     * waiting for the server.
     */
    private void finishWithAction(String action) {
        // =========================================================================
        // MODUL PRESENSI: LOG KUNJUNGAN OTOMATIS KE WEB PORTAL MANAGEMENT SALES
        // =========================================================================
        com.garvovel.hub.session.SessionManager session = com.garvovel.hub.session.SessionManager.getInstance(this);
        com.garvovel.hub.model.User currentUser = session.getCurrentUser();

        // Sales and canvasing users must own the tenant: no tenant, a tenant without salesId, or a
        // different salesId stops here with a toast and no result. Example: salesId 7 with user id
        // 9 is refused; non-sales users skip the check entirely.
        boolean isSales = currentUser != null && (currentUser.isSales() || currentUser.isCanvasing());
        if (isSales && (detectedTenant == null || detectedTenant.getSalesId() == null
                || detectedTenant.getSalesId() != currentUser.getId())) {
            android.widget.Toast
                    .makeText(this, "anda bukan PIC toko ini", android.widget.Toast.LENGTH_LONG)
                    .show();
            // Returning keeps the activity open with the result card still shown, so the user can
            // rescan or go back.
            return;
        }

        // 1. Ambil koordinat lokasi terakhir perangkat
        double[] coords = getCurrentGpsCoordinates();
        // Latitude then longitude; without a fix there is no array and no position is sent.
        Double lat = coords != null ? coords[0] : null;
        Double lng = coords != null ? coords[1] : null;

        // 2. Kirim Data Log Kunjungan ke Server Web Apps
        String logAction = ACTION_VISIT.equalsIgnoreCase(action) ? "CHECKIN" : "TRANSACTION";
        String notes = ACTION_VISIT.equalsIgnoreCase(action) ? "Check-in kunjungan toko dari scanner barcode"
                : "Buka transaksi penjualan dari scanner barcode";

        // Null when no tenant is held; the request is still built and sent with the barcode and
        // store name.
        Long tenantId = detectedTenant != null ? detectedTenant.getId() : null;

        // accuracyMeters is passed as the constant 12.0, not read from the location fix, and lat
        // and lng are null when no cached position exists.
        final com.garvovel.hub.model.SalesActivityLogRequest logReq = new com.garvovel.hub.model.SalesActivityLogRequest(
                logAction,
                tenantId,
                detectedBarcode,
                detectedStoreName,
                lat,
                lng,
                12.0f, // accuracyMeters
                notes);

        // Eksekusi pengiriman ke server secara asinkron
        try {
            // enqueue returns at once and both callbacks only write to Logcat, so the log's
            // outcome never changes the result; the surrounding try swallows exceptions thrown
            // while building or enqueuing the call.
            com.garvovel.hub.network.ApiClient.getInstance().getApiService().logSalesActivity(logReq)
                    .enqueue(new retrofit2.Callback<com.garvovel.hub.network.ApiResponse<com.garvovel.hub.model.SalesActivityLogDto>>() {
                        @Override
                        public void onResponse(
                                retrofit2.Call<com.garvovel.hub.network.ApiResponse<com.garvovel.hub.model.SalesActivityLogDto>> call,
                                retrofit2.Response<com.garvovel.hub.network.ApiResponse<com.garvovel.hub.model.SalesActivityLogDto>> response) {
                            // Retrofit calls onResponse for any HTTP reply, error statuses
                            // included, and this branch logs it as sent without checking the
                            // status.
                            android.util.Log.d("ScannerActivity",
                                    "Log " + logAction + " terkirim ke Web Portal");
                        }

                        @Override
                        public void onFailure(
                                retrofit2.Call<com.garvovel.hub.network.ApiResponse<com.garvovel.hub.model.SalesActivityLogDto>> call,
                                Throwable t) {
                            // Reached on network or conversion failures; the message is logged and
                            // nothing is retried.
                            android.util.Log.e("ScannerActivity", "Gagal kirim log aktivitas: " + t.getMessage());
                        }
                    });
        } catch (Exception e) {
        }

        // 3. Berhentikan Activity dengan melaporkan data pemindaian ke parent activity
        Intent result = new Intent();
        // Barcode and store name come from the fields, which onTenantIdentified or the first chip
        // last set.
        result.putExtra(EXTRA_SCANNED_BARCODE, detectedBarcode);
        result.putExtra(EXTRA_SCANNED_STORE, detectedStoreName);
        result.putExtra(EXTRA_SCAN_ACTION, action);
        // lat and lng are boxed Double, so these calls take the Serializable overload; with no
        // cached position the stored value is null rather than a number.
        result.putExtra("scanned_lat", lat);
        result.putExtra("scanned_lng", lng);
        // setResult must come before finish so the caller receives RESULT_OK and this intent.
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Only the last cached fix is used, GPS before network, and no new fix is requested, so the
     * position can be old. Either location permission is enough. Null is returned when there is
     * no LocationManager, no permission, no cached fix, or any exception.
     */
    private double[] getCurrentGpsCoordinates() {
        try {
            android.location.LocationManager lm = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm == null)
                return null;

            // Either permission is accepted; without one no lookup is attempted and the method
            // falls through to return null.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                    androidx.core.content.ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {

                android.location.Location loc = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                if (loc == null) {
                    loc = lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                }
                if (loc != null) {
                    return new double[] { loc.getLatitude(), loc.getLongitude() };
                }
            }
        } catch (Exception e) {
        }
        // Tanpa lokasi perangkat tidak ada koordinat
        return null;
    }

    /**
     * Mencari tenan di memori lokal berdasarkan Kode, Barcode, atau nama
     */
    private com.garvovel.hub.model.TenantDto findLocalTenant(String query) {
        // A null or blank query matches nothing and returns null.
        if (query == null || query.trim().isEmpty()) {
            return null;
        }
        // The query is trimmed and lowercased once; the exact pass compares it with
        // equalsIgnoreCase against trimmed fields, the partial pass against lowercased untrimmed
        // fields.
        String q = query.trim().toLowerCase();

        // 1. Cek kecocokan persis Kode Tenan ("SBP-TNN-089") atau Barcode Fisik tenan
        for (com.garvovel.hub.model.TenantDto t : allTenants) {
            if (t == null)
                continue;
            if (t.getCode() != null && t.getCode().trim().equalsIgnoreCase(q)) {
                return t;
            }
            if (t.getBarcode() != null && t.getBarcode().trim().equalsIgnoreCase(q)) {
                return t;
            }
        }

        // 2. Cek kecocokan parsial kode atau nama tenan
        for (com.garvovel.hub.model.TenantDto t : allTenants) {
            if (t == null)
                continue;
            if (t.getCode() != null && t.getCode().toLowerCase().contains(q)) {
                return t;
            }
            if (t.getName() != null && t.getName().toLowerCase().contains(q)) {
                return t;
            }
        }

        return null;
    }

    /**
     * Proses kode barcode yang dicari via input manual atau kamera live.
     * Memvalidasi otomatis secara lokal di memory ponsel, jika tidak ada maka cari
     * ke backend.
     */
    private void processDetectedBarcode(String code, String source) {
        // Ignoring calls while isScanning is false stops queued camera frames or a second entry
        // from replacing a result that is shown or still awaiting the server.
        if (!isScanning || code == null || code.trim().isEmpty()) {
            return;
        }
        final String cleanCode = code.trim();

        // 1. Validasi Instan Lokal (Memory) -> Menghindari latensi pemrosesan kamera
        // Live
        com.garvovel.hub.model.TenantDto localMatch = findLocalTenant(cleanCode);
        // A local hit is shown at once with no network call; onTenantIdentified then clears
        // isScanning itself.
        if (localMatch != null) {
            onTenantIdentified(localMatch, cleanCode, source);
            return;
        }

        // 2. Jika tidak ada di memori lokal, cari ke server
        isScanning = false; // Block kamera live scanning sementara menunggu respons server
        // Every branch below ends in onTenantIdentified, so a lookup results in a card unless the
        // activity is finishing by then; until then isScanning stays false and further codes are
        // dropped.
        com.garvovel.hub.network.ApiClient.getInstance().getApiService().lookupTenant(cleanCode).enqueue(
                new retrofit2.Callback<com.garvovel.hub.network.ApiResponse<com.garvovel.hub.model.TenantDto>>() {
                    @Override
                    public void onResponse(
                            retrofit2.Call<com.garvovel.hub.network.ApiResponse<com.garvovel.hub.model.TenantDto>> call,
                            retrofit2.Response<com.garvovel.hub.network.ApiResponse<com.garvovel.hub.model.TenantDto>> response) {
                        // Only a successful reply with a non-null data payload counts as found,
                        // and only that branch adds the (Server) suffix to the source shown on the
                        // card.
                        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                            com.garvovel.hub.model.TenantDto remote = response.body().getData();
                            onTenantIdentified(remote, cleanCode, source + " (Server)");
                        } else {
                            // Tenan tidak dijumpai di server -> Buat placeholder Tenan Sales Lain
                            com.garvovel.hub.model.TenantDto unknown = new com.garvovel.hub.model.TenantDto();
                            unknown.setCode(cleanCode);
                            unknown.setName("Toko " + cleanCode);
                            unknown.setSalesName("Sales Lain / Tidak Terdaftar");
                            onTenantIdentified(unknown, cleanCode, source);
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<com.garvovel.hub.network.ApiResponse<com.garvovel.hub.model.TenantDto>> call,
                            Throwable t) {
                        // Jika gagal koneksi jaringan, gunakan placeholder Tenan Sales Lain
                        com.garvovel.hub.model.TenantDto fallback = new com.garvovel.hub.model.TenantDto();
                        fallback.setCode(cleanCode);
                        fallback.setName("Toko " + cleanCode);
                        fallback.setSalesName("Sales Lain");
                        onTenantIdentified(fallback, cleanCode, source);
                    }
                });
    }

    /**
     * Muat data tenan dari server via Retrofit API
     */
    private void loadRegisteredTenantsFromServer() {
        // Replaced by the count text in onTenantsLoaded or onTenantsLoadFallback once the request
        // ends.
        if (tvScannerTenantCount != null) {
            tvScannerTenantCount.setText("Menghubungkan database tenan...");
        }

        // One request, with the two nulls and 100 passed as given; success with data goes to
        // onTenantsLoaded, and an HTTP error, empty body or network failure goes to
        // onTenantsLoadFallback.
        com.garvovel.hub.network.ApiClient.getInstance().getApiService().getTenants(null, null, 100)
                .enqueue(new retrofit2.Callback<com.garvovel.hub.network.ApiResponse<java.util.List<com.garvovel.hub.model.TenantDto>>>() {
                    @Override
                    public void onResponse(
                            retrofit2.Call<com.garvovel.hub.network.ApiResponse<java.util.List<com.garvovel.hub.model.TenantDto>>> call,
                            retrofit2.Response<com.garvovel.hub.network.ApiResponse<java.util.List<com.garvovel.hub.model.TenantDto>>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                            java.util.List<com.garvovel.hub.model.TenantDto> list = response.body().getData();
                            onTenantsLoaded(list);
                        } else {
                            onTenantsLoadFallback();
                        }
                    }

                    @Override
                    public void onFailure(
                            retrofit2.Call<com.garvovel.hub.network.ApiResponse<java.util.List<com.garvovel.hub.model.TenantDto>>> call,
                            Throwable t) {
                        onTenantsLoadFallback();
                    }
                });
    }

    /**
     * Rebuilds allTenants from the server list, then hands the same list to the scanner helper,
     * the count label and the chips; the helper is given the allTenants reference itself.
     */
    private void onTenantsLoaded(java.util.List<com.garvovel.hub.model.TenantDto> list) {
        allTenants.clear();

        // 1. Dapatkan sesi pengguna aktif saat ini
        com.garvovel.hub.session.SessionManager session = com.garvovel.hub.session.SessionManager.getInstance(this);
        com.garvovel.hub.model.User currentUser = session.getCurrentUser();
        boolean isSalesUser = currentUser != null && (currentUser.isSales() || currentUser.isCanvasing());
        // -1 stands for no user; any id of 0 or below skips the ownership filter below, so such a
        // user sees every tenant.
        long currentUserId = currentUser != null ? currentUser.getId() : -1;

        // 2. Filter tenan sesuai otoritas Sales (hanya toko milik Sales tersebut)
        java.util.List<com.garvovel.hub.model.TenantDto> filteredList = new java.util.ArrayList<>();
        if (list != null && !list.isEmpty()) {
            for (com.garvovel.hub.model.TenantDto t : list) {
                if (t == null)
                    continue;
                // Example: a sales user with id 12 keeps only tenants whose salesId is 12, and
                // tenants with a null salesId are dropped; other roles keep every non-null tenant.
                if (isSalesUser && currentUserId > 0) {
                    // Filter tenan sesuai assignment Sales / Canvasing
                    if (t.getSalesId() != null && t.getSalesId() == currentUserId) {
                        filteredList.add(t);
                    }
                } else {
                    // Role non-sales dapat melihat semua toko
                    filteredList.add(t);
                }
            }
        }

        // An empty filtered list leaves allTenants empty for sales users, which shows the
        // no-stores chip, while other roles get the four built-in fallback tenants.
        if (!filteredList.isEmpty()) {
            allTenants.addAll(filteredList);
        } else {
            if (!isSalesUser) {
                initDefaultFallbackTenants();
            }
        }

        // The helper is refreshed after allTenants is final, so it matches what the chips and the
        // search dialog show.
        qrCodeScannerHelper.setRegisteredTenants(allTenants);

        if (tvScannerTenantCount != null) {
            tvScannerTenantCount.setText(allTenants.size() + " Toko Terdaftar Siap Dipindai");
        }
        renderDynamicTenantChips(allTenants);
    }

    /**
     * On load failure sales users get an empty local list, so findLocalTenant finds nothing and
     * every code goes to the server lookup; other roles get the built-in tenants.
     */
    private void onTenantsLoadFallback() {
        allTenants.clear();
        com.garvovel.hub.session.SessionManager session = com.garvovel.hub.session.SessionManager.getInstance(this);
        com.garvovel.hub.model.User currentUser = session.getCurrentUser();
        boolean isSalesUser = currentUser != null && (currentUser.isSales() || currentUser.isCanvasing());

        if (!isSalesUser) {
            initDefaultFallbackTenants();
        }

        qrCodeScannerHelper.setRegisteredTenants(allTenants);
        if (tvScannerTenantCount != null) {
            // The label differs from onTenantsLoaded's so the user can tell a fallback list from a
            // server one.
            tvScannerTenantCount.setText(allTenants.size() + " Toko Siap Dipindai");
        }
        renderDynamicTenantChips(allTenants);
    }

    /**
     * Replaces allTenants with four fixed tenants that carry no salesId or sales name, so a sales
     * user would be denied on each; both callers run it only for non-sales users.
     */
    private void initDefaultFallbackTenants() {
        allTenants.clear();
        com.garvovel.hub.model.TenantDto t1 = new com.garvovel.hub.model.TenantDto();
        t1.setId(89L);
        t1.setCode("SBP-TNN-089");
        t1.setName("Toko Berkah Barokah");
        t1.setOwnerName("Bpk. Joko");
        t1.setAddress("Fatmawati, Jakarta Selatan");
        t1.setPhone("081234567890");

        com.garvovel.hub.model.TenantDto t2 = new com.garvovel.hub.model.TenantDto();
        t2.setId(98L);
        t2.setCode("SBP-TNN-098");
        t2.setName("Mie Ayam Mang Dul");
        t2.setOwnerName("Mang Dul");
        t2.setAddress("Blok M Square, Jakarta Selatan");
        t2.setPhone("081298765432");

        com.garvovel.hub.model.TenantDto t3 = new com.garvovel.hub.model.TenantDto();
        t3.setId(120L);
        t3.setCode("SBP-TNN-120");
        t3.setName("Toko Sembako Ayu");
        t3.setOwnerName("Ibu Ayu");
        t3.setAddress("Cilandak Barat, Jakarta Selatan");
        t3.setPhone("081311223344");

        com.garvovel.hub.model.TenantDto t4 = new com.garvovel.hub.model.TenantDto();
        t4.setId(135L);
        t4.setCode("SBP-TNN-135");
        t4.setName("Warung Padang Saiyo");
        t4.setOwnerName("Uda Syahrir");
        t4.setAddress("Pondok Indah, Jakarta Selatan");
        t4.setPhone("081399887766");

        allTenants.add(t1);
        allTenants.add(t2);
        allTenants.add(t3);
        allTenants.add(t4);
    }

    /**
     * Menampilkan daftar tenan terdaftar sesuai assignment Sales yang login
     */
    private void renderDynamicTenantChips(java.util.List<com.garvovel.hub.model.TenantDto> list) {
        if (containerScannerChips == null)
            return;
        containerScannerChips.removeAllViews();

        // Sizes are in dp and converted to pixels; e.g. at density 2.0 the 14 dp padding is 28 px,
        // the 8 dp margin 16 px and the 36 dp height 72 px.
        float density = getResources().getDisplayMetrics().density;
        int padH = (int) (14 * density);
        int marginEnd = (int) (8 * density);

        // An empty or null list shows a single non-clickable label instead of chips and leaves the
        // detection fields untouched.
        if (list == null || list.isEmpty()) {
            TextView emptyChip = new TextView(this);
            android.widget.LinearLayout.LayoutParams eLp = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    (int) (36 * density));
            emptyChip.setLayoutParams(eLp);
            emptyChip.setBackgroundResource(R.drawable.bg_chip_scanner);
            emptyChip.setGravity(android.view.Gravity.CENTER);
            emptyChip.setPadding(padH, 0, padH, 0);
            emptyChip.setText("Belum Ada Toko Terdaftar untuk Anda");
            emptyChip.setTextColor(android.graphics.Color.parseColor("#94A3B8"));
            emptyChip.setTextSize(12);
            containerScannerChips.addView(emptyChip);
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            final com.garvovel.hub.model.TenantDto t = list.get(i);
            // A missing code is built from the fixed code prefix plus the id, unpadded, e.g. id 42
            // gives the prefix followed by 42; a tap passes that built code on as the barcode.
            final String code = t.getCode() != null ? t.getCode().trim() : "SBP-TNN-" + t.getId();
            final String name = t.getName() != null ? t.getName().trim() : "Tenan SBP";

            TextView chip = new TextView(this);
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    (int) (36 * density));
            // Only chips before the last get an end margin, so the row has no trailing gap.
            if (i < list.size() - 1) {
                lp.setMarginEnd(marginEnd);
            }
            chip.setLayoutParams(lp);
            chip.setBackgroundResource(R.drawable.bg_chip_scanner);
            chip.setGravity(android.view.Gravity.CENTER);
            chip.setPadding(padH, 0, padH, 0);
            chip.setText(name + " (" + code + ")");
            chip.setTextColor(android.graphics.Color.WHITE);
            chip.setTextSize(12);
            chip.setTypeface(null, android.graphics.Typeface.BOLD);
            chip.setClickable(true);
            chip.setFocusable(true);

            chip.setOnClickListener(v -> onTenantIdentified(t, code, "Pilihan Langsung"));
            containerScannerChips.addView(chip);

            // While nothing is identified, the first chip's tenant becomes the default detection,
            // so finishWithAction has a tenant before any scan; the null check keeps later renders
            // from overwriting a real identification.
            if (i == 0 && detectedTenant == null) {
                detectedBarcode = code;
                detectedStoreName = name;
                detectedTenant = t;
            }
        }
    }

    /**
     * Dialog Pencarian Tenan terdaftar dengan Filter Real-time
     */
    private void showSearchTenantDialog() {
        // Builds a dialog listing allTenants with a live text filter; picking an item dismisses
        // the dialog and identifies that tenant directly, without a server lookup.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View dialogView = android.view.LayoutInflater.from(this).inflate(R.layout.dialog_search_tenant, null);
        builder.setView(dialogView);
        android.app.AlertDialog dialog = builder.create();

        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        android.widget.EditText etSearch = dialogView.findViewById(R.id.etSearchTenantScanner);
        android.widget.TextView tvCount = dialogView.findViewById(R.id.tvDialogTenantCount);
        android.widget.LinearLayout containerList = dialogView.findViewById(R.id.containerSearchTenantList);
        android.widget.TextView tvEmpty = dialogView.findViewById(R.id.tvSearchTenantEmpty);
        View btnClose = dialogView.findViewById(R.id.btnCloseSearchTenant);

        com.garvovel.hub.session.SessionManager session = com.garvovel.hub.session.SessionManager.getInstance(this);
        com.garvovel.hub.model.User currentUser = session.getCurrentUser();
        boolean isSalesUser = currentUser != null && (currentUser.isSales() || currentUser.isCanvasing());

        if (tvCount != null) {
            // The count reflects the whole allTenants list, not the number currently matching the
            // filter.
            tvCount.setText(allTenants.size() + (isSalesUser ? " toko terdaftar untuk Anda" : " toko terdaftar di sistem"));
        }

        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }

        // Method untuk me-render list tenan berdasarkan filter keyword pencarian lokal
        Runnable filterRunnable = () -> {
            // Matches a case-insensitive substring in name, code, owner or address; an empty query
            // lists every tenant. The list container is emptied and rebuilt on each run.
            String q = etSearch != null ? etSearch.getText().toString().trim().toLowerCase() : "";
            containerList.removeAllViews();
            int matched = 0;
            float density = getResources().getDisplayMetrics().density;
            int pad = (int) (12 * density);
            int marginB = (int) (8 * density);

            for (com.garvovel.hub.model.TenantDto t : allTenants) {
                String name = t.getName() != null ? t.getName() : "";
                String code = t.getCode() != null ? t.getCode() : "SBP-TNN-" + t.getId();
                String owner = t.getOwnerName() != null ? t.getOwnerName() : "";
                String address = t.getAddress() != null ? t.getAddress() : "";

                // e.g. typing jak matches any tenant whose address contains Jakarta, even when its
                // name and code do not.
                if (q.isEmpty() || name.toLowerCase().contains(q) || code.toLowerCase().contains(q) ||
                        owner.toLowerCase().contains(q) || address.toLowerCase().contains(q)) {
                    matched++;

                    android.widget.LinearLayout item = new android.widget.LinearLayout(this);
                    item.setOrientation(android.widget.LinearLayout.VERTICAL);
                    item.setBackgroundResource(R.drawable.bg_store_card);
                    item.setPadding(pad, pad, pad, pad);

                    android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.bottomMargin = marginB;
                    item.setLayoutParams(lp);
                    item.setClickable(true);
                    item.setFocusable(true);

                    // Row 1: Nama Toko & Badge Code
                    android.widget.LinearLayout row1 = new android.widget.LinearLayout(this);
                    row1.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                    row1.setGravity(android.view.Gravity.CENTER_VERTICAL);

                    TextView tvItemName = new TextView(this);
                    tvItemName.setText(name);
                    tvItemName.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.gray_900));
                    tvItemName.setTextSize(14);
                    tvItemName.setTypeface(null, android.graphics.Typeface.BOLD);
                    // Zero width with weight 1 lets the name take all space left over, which
                    // pushes the code badge to the row's right end.
                    android.widget.LinearLayout.LayoutParams nameParams = new android.widget.LinearLayout.LayoutParams(
                            0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    tvItemName.setLayoutParams(nameParams);
                    row1.addView(tvItemName);

                    TextView tvItemCode = new TextView(this);
                    tvItemCode.setText(code);
                    tvItemCode.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_primary));
                    tvItemCode.setTextSize(11);
                    tvItemCode.setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD);
                    row1.addView(tvItemCode);
                    item.addView(row1);

                    // Row 2 (opsional): Detail Alamat / Pemilik
                    if (!owner.isEmpty() || !address.isEmpty()) {
                        TextView tvDetail = new TextView(this);
                        // Owner and address are joined with a bullet separator; with no owner the
                        // text starts with the separator and the address.
                        String detail = (!owner.isEmpty() ? "👤 " + owner : "") +
                                (!address.isEmpty() ? " • 📍 " + address : "");
                        tvDetail.setText(detail);
                        tvDetail.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.gray_500));
                        tvDetail.setTextSize(11);
                        tvDetail.setPadding(0, (int) (3 * density), 0, 0);
                        item.addView(tvDetail);
                    }

                    // The dialog is dismissed first so the result card is not hidden behind it.
                    item.setOnClickListener(v -> {
                        dialog.dismiss();
                        onTenantIdentified(t, code, "Pilihan Pencarian Database");
                    });

                    containerList.addView(item);
                }
            }

            if (tvEmpty != null) {
                tvEmpty.setVisibility(matched == 0 ? android.view.View.VISIBLE : android.view.View.GONE);
            }
        };

        // Running the filter once before any typing fills the list with every tenant.
        filterRunnable.run();

        if (etSearch != null) {
            etSearch.addTextChangedListener(new android.text.TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke rebuilds the whole list from allTenants.
                    filterRunnable.run();
                }

                @Override
                public void afterTextChanged(android.text.Editable s) {
                }
            });
        }

        dialog.show();
    }

    /**
     * Dialog Input Manual Barcode / Kode Tenan
     */
    private void showManualCodeDialog() {
        // Tampilkan Alert Dialog input teks
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Masukkan Kode Tenan");
        builder.setMessage("Ketik kode barcode / QR Code tenan resmi (misal: SBP-TNN-089 atau 089):");

        // This padding is in raw pixels, so its visual size changes with screen density.
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setHint("SBP-TNN-xxx");
        input.setSingleLine(true);
        input.setPadding(40, 30, 40, 30);
        builder.setView(input);

        // An empty entry only shows a toast; the button still closes the dialog, so the user has
        // to open it again.
        builder.setPositiveButton("Temukan Toko", (dialogInterface, which) -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) {
                Toast.makeText(this, "Silakan masukkan kode tenan", Toast.LENGTH_SHORT).show();
                return;
            }
            // Typed codes take the same local-then-server path as camera codes, including the
            // isScanning check.
            processDetectedBarcode(text, "Input Manual");
        });
        builder.setNegativeButton("Batal", (dialogInterface, which) -> dialogInterface.dismiss());
        builder.show();
    }

    // =========================================================================
    // CAMERA INTERACTIVITY
    // =========================================================================

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera opens only here, so it starts again only when the surface is (re)created.
        startCameraPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is restarted on the changed surface; with no camera open nothing happens,
        // and errors are ignored.
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here frees the camera when the surface goes away; onPause and onDestroy also
        // call stopCamera, which does nothing when no camera is held.
        stopCamera();
    }

    @SuppressWarnings("deprecation")
    private void startCameraPreview(SurfaceHolder holder) {
        try {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none; the next call then throws and lands in the catch.
            camera = Camera.open();
            camera.setDisplayOrientation(90); // Putar sejajar portrait

            Camera.Parameters params = camera.getParameters();
            java.util.List<String> focusModes = params.getSupportedFocusModes();
            // Continuous focus is set only when listed as supported, since setParameters rejects
            // unsupported values with an exception.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // A torch the user turned on comes back with the reopened camera.
            if (isFlashOn) params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);

            camera.setPreviewDisplay(holder);
            // Frames are delivered to onPreviewFrame on the thread that opened the camera, which
            // here is the main thread.
            camera.setPreviewCallback(this);
            camera.startPreview();
            isCameraReady = true;
        } catch (Exception e) {
            isCameraReady = false;
            // Any failure, such as no camera or no permission, leaves chips, search and manual
            // entry working while camera decoding stays off.
            Toast.makeText(this, "Mode Kamera Simulasi Siap (Gunakan Opsi Toko Terdaftar)", Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("deprecation")
    private void stopCamera() {
        if (camera != null) {
            try {
                // Clearing the callback before stopping and releasing keeps frames from arriving
                // for a released camera.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
            }
            // Nulling the field lets toggleCameraFlash, surfaceChanged and triggerAutoFocus see
            // that no camera is held.
            camera = null;
        }
        isCameraReady = false;
    }

    @SuppressWarnings("deprecation")
    private void toggleCameraFlash() {
        if (camera == null) {
            Toast.makeText(this, "Hardware kamera tidak aktif", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            java.util.List<String> flashModes = params.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                // The flag flips only when torch mode is supported, so it never records a torch
                // the camera lacks.
                isFlashOn = !isFlashOn;
                params.setFlashMode(isFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);

                tvFlashLabel.setText(isFlashOn ? "Nyala" : "Flash");
                ivFlashIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(this,
                        isFlashOn ? R.color.sbp_primary : R.color.white));
                Toast.makeText(this, isFlashOn ? "Flash Kamera Dinyalakan" : "Flash Kamera Dimatikan",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Flash / Torch tidak didukung pada kamera ini", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Gagal mengubah mode flash: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("deprecation")
    private void triggerAutoFocus() {
        if (camera != null) {
            try {
                // A one-shot focus pass on tap; its callback does nothing, and errors such as a
                // camera in the wrong state are ignored.
                camera.autoFocus((success, cam) -> {
                    // Nudge focus calibration
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Mengimplementasikan Interface Camera.PreviewCallback untuk membaca frame pratinjau kamera secara menerus
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Checking isScanning first skips decoding entirely while a result is shown or a server
        // lookup is pending.
        if (!isScanning || data == null)
            return;

        // Throttle CPU usage: pemrosesan frame tiap 180ms (sekitar 5-6 FPS)
        long currentTime = System.currentTimeMillis();
        // e.g. frames at t, t+100, t+200 and t+390 ms: t is processed, t+100 is skipped, t+200 is
        // processed, and t+390 is processed because 190 ms have passed.
        if (currentTime - lastFrameCheckTime < 180) {
            return;
        }
        lastFrameCheckTime = currentTime;

        try {
            // Here camera is the callback argument, which shadows the field; the preview size is
            // read on every processed frame.
            Camera.Size size = camera.getParameters().getPreviewSize();
            int width = size.width;
            int height = size.height;

            QrCodeScannerHelper.ScanResult result = qrCodeScannerHelper.processCameraFrame(data, width, height);
            // A frame without a usable code sets the count to 0 but keeps lastCandidateCode, so A,
            // nothing, A leaves A counted at 1 again.
            if (result != null && result.rawCode != null && !result.rawCode.trim().isEmpty()) {
                // Confidence tinggi langsung diproses
                if (result.confidence >= 0.95f) {
                    // Langsung picu proses jika akurat secara instan!
                    consecutiveMatchCount = 0;
                    // At 0.95 or above a single frame is enough; the count is reset, but
                    // lastCandidateCode is left as it was.
                    runOnUiThread(
                            () -> processDetectedBarcode(result.rawCode, "Kamera Live: " + result.matchSource));
                } else {
                    // Debouncing: skor fuzzy confidence lebih rendah, tunggu 2 kali frame berturut-turut konsisten
                    // untuk eliminasi false positive!
                    if (result.rawCode.equals(lastCandidateCode)) {
                        consecutiveMatchCount++;
                    } else {
                        lastCandidateCode = result.rawCode;
                        consecutiveMatchCount = 1;
                    }

                    // Example: A at 0.8 then A at 0.8 fires on the second frame; A, B, A at 0.8
                    // never reaches 2, because each change of code restarts the count at 1.
                    if (consecutiveMatchCount >= 2) {
                        consecutiveMatchCount = 0; // Reset untuk pemindaian mendatang
                        runOnUiThread(() -> processDetectedBarcode(result.rawCode,
                                "Kamera Live: " + result.matchSource));
                    }
                }
            } else {
                consecutiveMatchCount = 0;
            }
        } catch (Exception e) {
            // Abaikan frame yang gagal diproses
        }
    }

    /**
     * Every identification path ends here: it stores the tenant as the current detection, gives
     * beep and vibration feedback, fills the result card, then picks denial or the action choice
     * by ownership.
     */
    private void onTenantIdentified(com.garvovel.hub.model.TenantDto tenant, String code, String source) {
        // A server reply can arrive after the user left; a finished activity shows nothing.
        if (isFinishing() || isDestroyed()) return;
        // Clearing isScanning stops further camera frames and processDetectedBarcode calls while
        // the card is shown; chip and search taps still reach this method.
        isScanning = false;
        detectedTenant = tenant;
        detectedBarcode = code;
        // A tenant without a name gets a fixed store label, and that label is also what
        // finishWithAction returns.
        detectedStoreName = tenant.getName() != null ? tenant.getName() : "Toko SBP";

        // Feedback getar/suara scan secara instan
        try {
            // A new ToneGenerator per beep is released 500 ms later, after the 180 ms tone ends;
            // audio and vibration errors are ignored so they never block the card.
            android.media.ToneGenerator toneGen = new android.media.ToneGenerator(
                    android.media.AudioManager.STREAM_NOTIFICATION, android.media.ToneGenerator.MAX_VOLUME);
            toneGen.startTone(android.media.ToneGenerator.TONE_PROP_BEEP, 180);
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(toneGen::release, 500);
        } catch (Exception e) {
        }
        try {
            android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(140);
            }
        } catch (Exception e) {
        }

        tvDetectedBarcode.setText(code);
        tvDetectedStoreName.setText(detectedStoreName);

        // e.g. owner and phone both set give the owner label followed by the phone in parentheses;
        // with no owner a generic label is used, still followed by a phone when present.
        String owner = tenant.getOwnerName() != null && !tenant.getOwnerName().isEmpty()
                ? "Pemilik: " + tenant.getOwnerName()
                : "Pemilik: Mitra SBP";
        if (tenant.getPhone() != null && !tenant.getPhone().isEmpty()) {
            owner += " (" + tenant.getPhone() + ")";
        }
        if (tvDetectedStoreOwner != null) {
            tvDetectedStoreOwner.setText(owner);
        }

        String location = tenant.getAddress() != null && !tenant.getAddress().isEmpty()
                ? tenant.getAddress()
                : "Lokasi Terdaftar di Sistem";
        // The match source is appended to the location, so the card shows how the tenant was
        // found, such as manual input or a server reply.
        tvDetectedStoreLocation.setText(location + " • " + source);

        // Restriksi akses PIC Sales aktif!
        com.garvovel.hub.model.User currentUser = null;
        // A failure reading the session leaves currentUser null, which counts as non-sales, so no
        // denial follows.
        try {
            currentUser = com.garvovel.hub.session.SessionManager.getInstance(this).getCurrentUser();
        } catch (Exception e) {
        }

        boolean isSales = currentUser != null && (currentUser.isSales() || currentUser.isCanvasing());
        boolean isDenied = false;
        String picSalesName = tenant.getSalesName();
        // A blank sales name is replaced by a generic label used in both the denial texts and the
        // non-sales PIC line.
        if (picSalesName == null || picSalesName.trim().isEmpty()) {
            picSalesName = "PIC Sales Lain";
        }

        // Validasi apakah tenan memiliki pemilik sales tertentu, dan pemiliknya
        // bukanlah user login saat ini
        if (isSales) {
            // Same ownership rule as finishWithAction: a sales user is denied for a tenant with no
            // salesId or a different one, which includes server placeholders and the built-in
            // fallback tenants.
            if (tenant.getSalesId() == null || (currentUser != null && tenant.getSalesId() != currentUser.getId())) {
                isDenied = true;
            }
        }

        if (isDenied) {
            Toast.makeText(this, "anda bukan PIC toko ini", Toast.LENGTH_LONG).show();
            // Feedback getar/suara kuat penolakan di physical level
            try {
                android.media.ToneGenerator toneGen = new android.media.ToneGenerator(
                        android.media.AudioManager.STREAM_NOTIFICATION, android.media.ToneGenerator.MAX_VOLUME);
                // A longer tone (250 ms) and vibration (280 ms) than the success feedback mark a
                // denial.
                toneGen.startTone(android.media.ToneGenerator.TONE_PROP_BEEP, 250);
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(toneGen::release, 500);
            } catch (Exception e) {
            }
            try {
                android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(280);
                }
            } catch (Exception e) {
            }

            if (ivScanResultIcon != null) {
                ivScanResultIcon.setBackgroundTintList(android.content.res.ColorStateList
                        .valueOf(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_red_light)));
                ivScanResultIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_red));
            }

            if (tvScanResultTitle != null) {
                tvScanResultTitle.setText("Akses Ditolak: Bukan PIC Toko");
                tvScanResultTitle.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_red));
            }

            if (tvDetectedStoreSalesPic != null) {
                tvDetectedStoreSalesPic.setText("Bukan PIC Toko (PIC: " + picSalesName + ")");
                tvDetectedStoreSalesPic.setBackgroundResource(R.drawable.bg_card_sales_status_red);
                tvDetectedStoreSalesPic.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_red));
            }

            if (layoutAccessDenied != null) {
                layoutAccessDenied.setVisibility(android.view.View.VISIBLE);
            }
            if (tvAccessDeniedReason != null) {
                tvAccessDeniedReason.setText("anda bukan PIC toko ini\n\nToko \"" + detectedStoreName + "\" terdaftar secara khusus di bawah wewenang PIC: "
                        + picSalesName + ".\n\nSesuai sistem SBP HUB, 1 toko hanya dapat diproses oleh PIC Sales yang bersangkutan.");
            }
            // Hiding the action choice keeps a denied user from reaching finishWithAction through
            // these buttons.
            if (layoutScanActionChoice != null) {
                layoutScanActionChoice.setVisibility(android.view.View.GONE);
            }

            // Alert dialog agar user wajib melihat peringatan penolakan
            // The dialog cannot be cancelled, so its only button, which calls resumeScanning, is
            // the way out.
            new android.app.AlertDialog.Builder(this)
                    .setTitle("Akses Ditolak")
                    .setMessage("anda bukan PIC toko ini\n\nToko \"" + detectedStoreName + "\" (" + code + ") terdaftar di bawah wewenang PIC Sales: "
                            + picSalesName + ".\n\nSistem SBP HUB menetapkan setiap toko khusus untuk 1 PIC Sales. Anda tidak dapat memproses toko milik PIC lain.")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setPositiveButton("Pindai Toko Lain", (d, w) -> resumeScanning())
                    .show();
        } else {
            // Diizinkan! Tampilkan panel action choice success normal
            if (ivScanResultIcon != null) {
                ivScanResultIcon.setBackgroundTintList(android.content.res.ColorStateList
                        .valueOf(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_mint)));
                ivScanResultIcon.setColorFilter(
                        androidx.core.content.ContextCompat.getColor(this, R.color.sbp_primary));
            }
            if (tvScanResultTitle != null) {
                tvScanResultTitle.setText("Pelanggan Terverifikasi");
                tvScanResultTitle.setTextColor(android.graphics.Color.parseColor("#182230"));
            }
            
            if (tvDetectedStoreSalesPic != null) {
                // In this branch a sales user has already passed the ownership check, so the card
                // names the user as PIC.
                if (isSales) {
                    tvDetectedStoreSalesPic.setText("PIC: Anda (" + (currentUser != null ? currentUser.getName() : "Sales") + ")");
                    tvDetectedStoreSalesPic.setBackgroundResource(R.drawable.bg_card_sales_status_green);
                    tvDetectedStoreSalesPic.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_primary));
                } else {
                    tvDetectedStoreSalesPic.setText("PIC: " + picSalesName);
                    tvDetectedStoreSalesPic.setBackgroundResource(R.drawable.bg_pill_gray);
                    tvDetectedStoreSalesPic.setTextColor(android.graphics.Color.parseColor("#596579"));
                }
            }
            if (layoutAccessDenied != null) {
                layoutAccessDenied.setVisibility(android.view.View.GONE);
            }
            if (layoutScanActionChoice != null) {
                layoutScanActionChoice.setVisibility(android.view.View.VISIBLE);
            }
        }

        // The bottom controls and the result card swap visibility here, and resumeScanning swaps
        // them back.
        bottomControlsContainer.setVisibility(View.GONE);
        cardScanResult.setVisibility(View.VISIBLE);

        // Entrance animation fade in
        cardScanResult.setAlpha(0f);
        // Alpha is set to 0 just before, so the card fades in over 250 ms even when it was visible
        // already.
        cardScanResult.animate().alpha(1.0f).setDuration(250).start();
    }

    /**
     * Reverses the card and controls swap and reopens scanning; detection fields keep their last
     * values until the next identification.
     */
    private void resumeScanning() {
        cardScanResult.setVisibility(View.GONE);
        bottomControlsContainer.setVisibility(View.VISIBLE);
        isScanning = true;

        // Reset state debouncing camera stream saat dipindai ulang dari nol
        consecutiveMatchCount = 0;
        // Clearing the candidate means the first low-confidence frame after resuming starts a new
        // count at 1.
        lastCandidateCode = null;

        Toast.makeText(this, "Memulai pemindaian QR Code kembali...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the laser animation cancelled in onPause; before the posted setup runs the
        // animator is null and nothing happens.
        if (laserAnimator != null && !laserAnimator.isRunning()) {
            laserAnimator.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (laserAnimator != null) {
            laserAnimator.cancel();
        }
        // The camera is released whenever the activity leaves the foreground and is opened again
        // only when surfaceCreated runs.
        stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A second stopCamera is harmless, since it does nothing once the camera field is null.
        stopCamera();
    }
}
