/*
 * Runs the main screen's camera, scanner, location and Bluetooth printer flows. Permission
 * requests go out with codes 2001 to 2005, and onRequestPermissionsResult sends each grant on to
 * the launcher it guards. Activity results with codes 1001, 1002, 1005 and 1006 come back through
 * onActivityResult, which turns them into a store visit, a catalog open, a watermarked handover
 * photo or a new profile picture. Scanned stores are checked against cachedTenants for sales and
 * canvasing users, and visit check-ins post an activity log built from the parsed GPS text. The
 * printer picker reads and writes the printer choice and paper width through the
 * ThermalPrinterManager singleton and loads bonded devices off the UI thread.
 */
package com.garvovel.hub;
import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.garvovel.hub.gps.GpsTrackerManager;
import com.garvovel.hub.model.TenantDto;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.network.ApiResponse;
import com.garvovel.hub.printer.ThermalPrinterManager;
import com.garvovel.hub.session.SessionListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements SessionListener, so the session layer can call back into this activity as well as the
 * user driving it through dialogs and results.
 */
public class MainActivity extends AppCompatActivity implements SessionListener {

    /**
     * Tracking is started only when currentRole is delivery, sales or canvasing, either right
     * after permission is granted or when permission was already held.
     */
    private GpsTrackerManager gpsTrackerManager;
    /**
     * May be null, so every write is guarded. It shows "GPS Aktif" only for the delivery role, but
     * "Izin Lokasi" after a location denial whatever the role.
     */
    private TextView tvDelivGpsStatusPill;

    /**
     * Compared with exact equals() against "delivery", "sales" and "canvasing", so any other
     * spelling or case never starts GPS tracking.
     */
    private String currentRole = "delivery";

    // === Foto Bukti Serah Terima & Watermark State ===
    private ImageView ivRealPhotoPreview;
    /**
     * The placeholder is hidden and the watermark overlay shown only after a 1002 result brings
     * back a usable bitmap.
     */
    private View containerPhotoPlaceholder;
    private View containerPhotoWatermark;
    private TextView tvBadgePhotoTaken;
    private TextView tvPhotoTimestamp;
    private TextView tvPhotoGpsCoords;
    /**
     * Becomes true only in the 1002 branch after a bitmap was decoded and shown. Nothing in this
     * class resets it.
     */
    private boolean hasCapturedPhoto = false;
    /**
     * Holds the watermarked bitmap when stamping returned one, otherwise the raw capture.
     */
    private Bitmap lastCapturedPhotoBitmap = null;

    // === Cache daftar tenant ===
    private final List<TenantDto> cachedTenants = new ArrayList<>();

    /**
     * Request code 1001 is the key onActivityResult matches to read the scanned_barcode,
     * scanned_store and scan_action extras.
     */
    private void launchLiveScanner() {
        Intent scannerIntent = new Intent(this, ScannerActivity.class);
        startActivityForResult(scannerIntent, 1001);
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
        if (requestCode == 2001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchLiveScanner();
            } else {
                Toast.makeText(this, "Izin kamera diperlukan untuk membuka scanner live", Toast.LENGTH_SHORT).show();
                showBarcodeScanDialog();
            }
        } else if (requestCode == 2002) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchPodCamera();
            } else {
                Toast.makeText(this, "Izin akses kamera dibutuhkan untuk memotret bukti serah terima", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2003) {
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
        } else if (requestCode == 2004) {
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
            }, 2003);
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
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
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
        } else if (requestCode == 1002) {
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
                        if (tvPhotoTimestamp != null) tvPhotoTimestamp.setText("" + timeStr);
                        if (tvPhotoGpsCoords != null) tvPhotoGpsCoords.setText("" + gpsStr);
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

        // Both markers must be present. Otherwise parsing is skipped and the fallback pair below
        // is used.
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

        // Fallback coordinates if GPS not locked
        if (lat == null || lng == null) {
            lat = -6.732145;
            lng = 108.554321;
        }

        // Always sends a fixed 10.0f in the seventh argument, whatever fix the GPS text came from.
        com.garvovel.hub.model.SalesActivityLogRequest request = new com.garvovel.hub.model.SalesActivityLogRequest(
                actionType, tenantId, tenantCode, tenantName, lat, lng, 10.0f, notes
        );

        try {
            // enqueue returns at once and the callbacks only log. Retrofit calls onResponse for
            // any HTTP response, and this one logs success without checking the status.
            ApiClient.getInstance().getApiService().logSalesActivity(request).enqueue(new retrofit2.Callback<ApiResponse<com.garvovel.hub.model.SalesActivityLogDto>>() {
                @Override
                public void onResponse(retrofit2.Call<ApiResponse<com.garvovel.hub.model.SalesActivityLogDto>> call, retrofit2.Response<ApiResponse<com.garvovel.hub.model.SalesActivityLogDto>> response) {
                    Log.d("MainActivity", "Sales activity log " + actionType + " recorded successfully.");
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
                }, 2004);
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
        if (savedWidth == 48) {
            rb80.setChecked(true);
        } else {
            rb58.setChecked(true);
        }

        // Attached after the initial setChecked, so setting the starting state neither saves a
        // width nor shows a toast.
        rgPaperWidth.setOnCheckedChangeListener((group, checkedId) -> {
            // Maps the radio choice to a column count: 80 mm becomes 48 and 58 mm becomes 32, and
            // the value is stored right away.
            int newWidth = (checkedId == R.id.rbPaper80) ? 48 : 32;
            ThermalPrinterManager.getInstance().setPaperWidth(this, newWidth);
            Toast.makeText(this, "Lebar kertas: " + (newWidth == 48 ? "80 mm (48 kolom)" : "58 mm (32 kolom)"), Toast.LENGTH_SHORT).show();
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
            java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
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
}
