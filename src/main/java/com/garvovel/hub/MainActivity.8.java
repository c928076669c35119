/*
 * Drives a home screen that serves three field roles. switchRole checks the session user, falls
 * back to the server-assigned role when the requested one is denied, then rebuilds the header
 * badge, the visible container, the bottom-nav labels and GPS tracking for delivery, sales or
 * canvasing, and sends any other role to login. bindUserAvatar sets a bundled drawable at once and
 * may swap in a bitmap downloaded on a background thread. A new photo from the camera or gallery
 * is cropped and scaled by handleNewProfileBitmap, shown in every avatar view, then posted as
 * Base64 JSON, and the returned avatar URL is stored on the session user.
 */
package com.garvovel.hub;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.garvovel.hub.gps.GpsTrackerManager;
import com.garvovel.hub.navigation.RoleNavigator;
import com.garvovel.hub.session.SessionListener;
import com.garvovel.hub.session.SessionManager;

public class MainActivity extends AppCompatActivity implements SessionListener {

    // ── Header / Nav ─────────────────────────────────────────────────────────
    private TextView tvActiveRoleBadge;
    /**
     * Shown only in delivery mode; switchRole hides it for sales and canvasing and null-checks it
     * each time, so a layout without it still works.
     */
    private TextView tvDelivGpsStatusPill; // GPS status pill di header
    /**
     * switchRole hides both before showing one, so exactly one is visible; sales and canvasing
     * share containerSales.
     */
    private LinearLayout containerDelivery, containerSales;

    // Pelacak GPS
    private GpsTrackerManager gpsTrackerManager;

    // ── Avatar / Roles ───────────────────────────────────────────────────────
    private ImageView ivSalesProfilePhoto, ivSalesAvatarImg, ivDriverProfilePhoto;
    /**
     * These labels are rewritten by updateSalesCanvasingModeUI whenever sales or canvasing mode is
     * entered.
     */
    private TextView tvSalesAvatarModeBadge, tvSalesActiveModeTitle, tvSalesActiveModeSubtitle;
    private TextView tvSalesSwitchModeAkunLabel;
    private View cardCanvasingHistoryHome;
    private MaterialButton btnGoToOrderFromKatalog;
    
    // ── Payment UI Component References ───────────────────────────────────────
    private TextView tvSalesOrderHeaderTitle;
    /**
     * Text of the three payment cards changes with the mode, while the card order COD, CBD, TOP
     * stays fixed.
     */
    private TextView tvPaymentCodTitle, tvPaymentCodDesc;
    private TextView tvPaymentCbdTitle, tvPaymentCbdDesc;
    private TextView tvPaymentTopTitle, tvPaymentTopDesc;
    private View cardPaymentTop;
    
    // ── State ────────────────────────────────────────────────────────────────
    private String currentRole = "delivery";
    /**
     * Passed back into selectPaymentMethod on every switch into sales or canvasing, so the
     * selection is reapplied after the card labels are rewritten.
     */
    private String selectedPaymentMethod = "COD";

    // ── Bottom Nav Custom Icons/Texts ────────────────────────────────────────
    private ImageView ivNav1, ivNav2, ivNav3, ivNav4;
    /**
     * switchRole writes these without null checks, so they must be bound before switchRole is
     * first called.
     */
    private TextView tvNav1, tvNav2, tvNav3, tvNav4;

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
            // Each call starts its own thread with no cancellation, so if the same view is bound
            // twice quickly, the last download to finish sets the image.
            new Thread(() -> {
                try {
                    java.net.URL url = new java.net.URL(httpUrl);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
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
                            runOnUiThread(() -> targetView.setImageBitmap(bitmap));
                        }
                    }
                } catch (Throwable e) {
                    // Silent error or skip if remote image fails, drawable is already set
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
            pickIntent.setType("image/*");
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
                    
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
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
                    .putString("selected_sales_mode", currentRole)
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

}
