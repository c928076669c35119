/*
 * Keeps one shared helper that lists paired Bluetooth devices, remembers the chosen printer in
 * app-private preferences, and sends ready-made byte data to it over an RFCOMM socket. The saved
 * address, name and paper width all live in one preferences file. print reads the address back,
 * turns it into a device and hands it to printToDevice. printToDevice runs its checks on the
 * caller's thread, then does the connect and write on a single background thread, so jobs run one
 * at a time in the order submitted. Progress and results reach the caller through PrintCallback,
 * posted to the main thread.
 */
package com.garvovel.hub.printer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThermalPrinterManager {

    private static final String TAG = "ThermalPrinterManager";
    /**
     * Preferences file name and keys. Every getter and setter below opens this same file in
     * private mode, so renaming any of these strings loses previously saved settings.
     */
    private static final String PREFS_NAME = "sbp_thermal_printer_prefs";
    private static final String KEY_PRINTER_MAC = "printer_mac";
    private static final String KEY_PRINTER_NAME = "printer_name";
    private static final String KEY_PAPER_WIDTH = "paper_width";

    // SPP UUID standar industri Bluetooth
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Created lazily by getInstance. That method is synchronized, so concurrent first calls still
     * end up with one manager and one executor.
     */
    private static ThermalPrinterManager instance;
    /**
     * A single worker thread means a second print request waits until the first job has closed its
     * socket.
     */
    private final ExecutorService executor;
    /**
     * Bound to the main looper so callback methods can update UI even though the work runs on the
     * executor thread.
     */
    private final Handler mainHandler;

    private ThermalPrinterManager() {
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized ThermalPrinterManager getInstance() {
        if (instance == null) {
            instance = new ThermalPrinterManager();
        }
        return instance;
    }

    /**
     * Looked up on every call rather than cached. It is null on hardware without Bluetooth, and
     * the checks below rely on that.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothSupported() {
        return getBluetoothAdapter() != null;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean hasBluetoothPermission(Context context) {
        // On API 31 and later, only the runtime grant of BLUETOOTH_CONNECT is checked. This
        // permission guards device names, bonded devices and connecting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(
                    context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        // Di bawah Android 12 (S) tidak perlu izin runtime BLUETOOTH_CONNECT
        return true;
    }

    /**
     * Returns every bonded device, not only printers; filtering by name is left to
     * isBlueprintOrMposDevice. The result is an empty list, never null, when permission is
     * missing, Bluetooth is off or nothing is paired.
     */
    @SuppressLint("MissingPermission")
    public List<BluetoothDevice> getBondedPrinters(Context context) {
        if (!hasBluetoothPermission(context) || !isBluetoothEnabled()) {
            return Collections.emptyList();
        }
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) return Collections.emptyList();

        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        if (pairedDevices == null || pairedDevices.isEmpty()) {
            return Collections.emptyList();
        }
        // Copied into a new ArrayList so callers get an indexable, modifiable list.
        return new ArrayList<>(pairedDevices);
    }

    /**
     * The address is always stored. The name falls back to the generic label when permission is
     * missing, when getName returns null, or when reading it throws SecurityException.
     */
    @SuppressLint("MissingPermission")
    public void saveSelectedPrinter(Context context, BluetoothDevice device) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = "Thermal Printer";
        try {
            if (hasBluetoothPermission(context)) {
                name = device.getName() != null ? device.getName() : "Thermal Printer";
            }
        } catch (SecurityException e) {
            // Ignore
        }
        prefs.edit()
                .putString(KEY_PRINTER_MAC, device.getAddress())
                .putString(KEY_PRINTER_NAME, name)
                .apply();
    }

    /**
     * Removes only the printer entries; the paper width setting is kept.
     */
    public void clearSelectedPrinter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .remove(KEY_PRINTER_MAC)
                .remove(KEY_PRINTER_NAME)
                .apply();
    }

    public String getSavedPrinterMac(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_PRINTER_MAC, null);
    }

    public String getSavedPrinterName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_PRINTER_NAME, null);
    }

    /**
     * An empty stored string counts as not configured, the same as a missing key.
     */
    public boolean isPrinterConfigured(Context context) {
        String mac = getSavedPrinterMac(context);
        return mac != null && !mac.isEmpty();
    }

    /**
     * Defaults to EscPosBuilder.WIDTH_58MM until setPaperWidth stores a value, which it writes as
     * given.
     */
    public int getPaperWidth(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_PAPER_WIDTH, EscPosBuilder.WIDTH_58MM);
    }

    public void setPaperWidth(Context context, int width) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_PAPER_WIDTH, width).apply();
    }

    /**
     * Rebuilds a device object from the stored address. getRemoteDevice throws
     * IllegalArgumentException for a malformed address; that is turned into null, so print reports
     * that no printer is selected.
     */
    public BluetoothDevice getSavedPrinterDevice(Context context) {
        String mac = getSavedPrinterMac(context);
        if (mac == null || mac.isEmpty() || !isBluetoothSupported()) {
            return null;
        }
        try {
            BluetoothAdapter adapter = getBluetoothAdapter();
            if (adapter != null) {
                return adapter.getRemoteDevice(mac);
            }
        } catch (IllegalArgumentException e) {
            // MAC tidak valid
        }
        return null;
    }

    /**
     * Nothing is returned; the outcome arrives only through the callback.
     */
    public void print(Context context, byte[] data, PrintCallback callback) {
        BluetoothDevice device = getSavedPrinterDevice(context);
        printToDevice(context, device, data, callback);
    }

    /**
     * All calls arrive on the main thread. A job that passes the checks reports onConnecting, then
     * either onPrinting followed by onSuccess or onError, or onError directly when connecting
     * fails. A failed check yields only onError.
     */
    public interface PrintCallback {
        void onConnecting(String printerName);
        void onPrinting();
        void onSuccess(String message);
        void onError(String error);
    }

    /**
     * Each notify helper does nothing for a null callback, so printing without a listener is
     * allowed.
     */
    private void notifyConnecting(PrintCallback callback, String name) {
        if (callback != null) {
            mainHandler.post(() -> callback.onConnecting(name));
        }
    }

    private void notifyPrinting(PrintCallback callback) {
        if (callback != null) {
            mainHandler.post(callback::onPrinting);
        }
    }

    private void notifySuccess(PrintCallback callback, String msg) {
        if (callback != null) {
            mainHandler.post(() -> callback.onSuccess(msg));
        }
    }

    private void notifyError(PrintCallback callback, String error) {
        if (callback != null) {
            mainHandler.post(() -> callback.onError(error));
        }
    }

    @SuppressLint("MissingPermission")
    public void printToDevice(Context context, BluetoothDevice device, byte[] data, PrintCallback callback) {
        if (!isBluetoothSupported()) {
            notifyError(callback, "Perangkat ini tidak mendukung Bluetooth.");
            return;
        }
        if (!isBluetoothEnabled()) {
            notifyError(callback, "Bluetooth pada smartphone belum aktif. Mohon aktifkan Bluetooth terlebih dahulu.");
            return;
        }
        if (!hasBluetoothPermission(context)) {
            notifyError(callback, "Izin Bluetooth (BLUETOOTH_CONNECT) belum diberikan pada aplikasi.");
            return;
        }
        if (device == null) {
            notifyError(callback, "Belum ada printer Bluetooth yang dipilih. Silakan pilih printer terlebih dahulu.");
            return;
        }

        // Falls back to the MAC address when the device has no name. It is computed once so every
        // message uses the same label.
        String finalDeviceName = device.getName() != null ? device.getName() : device.getAddress();
        
        notifyConnecting(callback, finalDeviceName);

        executor.execute(() -> {
            BluetoothSocket socket = null;
            OutputStream outputStream = null;
            try {
                BluetoothAdapter adapter = getBluetoothAdapter();
                // Discovery is cancelled before connecting because an ongoing scan interferes with
                // RFCOMM connections; the 200 ms pause lets the scan stop.
                if (adapter != null && adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {}
                }

                // ----------------- MULTI-STRATEGY SOCKET CONNECTION -----------------
                // STRATEGI 1: Insecure RFCOMM dengan SPP UUID
                // STRATEGI 2: Secure RFCOMM dengan SPP UUID
                // STRATEGI 3: Insecure RFCOMM Channel 1 via Reflection
                // STRATEGI 4: Secure RFCOMM Channel 1 via Reflection
                socket = createAndConnectSocket(device, finalDeviceName);
                // --------------------------------------------------------------------

                notifyPrinting(callback);

                outputStream = socket.getOutputStream();
                
                // Kirim data per 256 byte dengan jeda 12 ms di antara setiap potongan
                int chunkSize = 256;
                // Example: 600 bytes go out as 256, 256 and 88, with a flush and a 12 ms pause
                // after each. Math.min keeps the last write inside the array. An empty array skips
                // the loop and still reports success.
                int offset = 0;
                while (offset < data.length) {
                    int len = Math.min(chunkSize, data.length - offset);
                    outputStream.write(data, offset, len);
                    outputStream.flush();
                    offset += len;
                    
                    try {
                        Thread.sleep(12);
                    } catch (InterruptedException ignored) {}
                }

                // Jeda sebelum menutup socket Bluetooth
                try {
                    // Pause before the finally block closes the socket, so the last bytes written
                    // can reach the printer.
                    Thread.sleep(350);
                } catch (InterruptedException ignored) {}

                notifySuccess(callback, "Struk berhasil dicetak ke " + finalDeviceName);

            } catch (SecurityException e) {
                // Reached when permission is revoked between the earlier check and the connect or
                // write.
                notifyError(callback, "Izin akses Bluetooth ditolak sistem: " + e.getMessage()
                        + ". Pastikan izin Perangkat Sekitar (Nearby Devices) diaktifkan di Info Aplikasi.");
            } catch (IOException e) {
                // Covers both the failure of every connect strategy and write errors during
                // printing; both get the same connection hint.
                notifyError(callback, "Gagal koneksi ke printer [" + finalDeviceName + "]. Pastikan:\n"
                        + "1. Printer MPOS Blueprint 332 menyala\n"
                        + "2. Sudah dipasangkan (PIN: 0000 atau 1234)\n"
                        + "3. Berada dalam jarak dekat (< 5 meter).");
            } catch (Exception e) {
                // Any other exception also ends in onError, so the caller is always told the
                // outcome.
                notifyError(callback, "Terjadi kesalahan saat mencetak: " + e.getMessage());
            } finally {
                // Stream and socket are closed in separate try blocks, so an error closing one
                // does not stop the other. This runs after success and failure alike.
                try {
                    if (outputStream != null) outputStream.close();
                } catch (IOException ignored) {}
                try {
                    if (socket != null) socket.close();
                } catch (IOException ignored) {}
            }
        });
    }

    /**
     * Membuat socket Bluetooth dan melakukan koneksi dengan beberapa strategi fallback.
     */
    @SuppressLint("MissingPermission")
    private BluetoothSocket createAndConnectSocket(BluetoothDevice device, String deviceName) throws IOException {
        // Tries four ways in turn, pausing 150 ms between attempts, and returns the first socket
        // whose connect succeeds. Each failed socket is closed before the next attempt.
        BluetoothSocket socket = null;
        // Strategy 1's error is discarded. Strategy 2 either returns or assigns this, so the final
        // throw always has a value. Later strategies replace it only with an IOException, so a
        // reflection failure keeps the earlier connect error.
        IOException lastIoException;

        // STRATEGI 1: Coba koneksi InsecureRfcommSocketToServiceRecord menggunakan SPP_UUID Standar
        try {
            socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return socket;
        } catch (IOException e1) {
            closeQuietly(socket);
            socket = null;
        }

        // Jeda singkat sebelum strategi berikutnya
        try { Thread.sleep(150); } catch (InterruptedException ignored) {}

        // STRATEGI 2: Coba koneksi RfcommSocketToServiceRecord (secure) menggunakan SPP_UUID Standar
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return socket;
        } catch (IOException e2) {
            lastIoException = e2;
            closeQuietly(socket);
            socket = null;
        }

        // Jeda singkat
        try { Thread.sleep(150); } catch (InterruptedException ignored) {}

        // STRATEGI 3: Coba Reflection createInsecureRfcommSocket(1)
        try {
            // The reflective factory opens a socket on fixed RFCOMM channel 1, skipping the
            // service lookup by UUID. A failure to find or invoke the method is caught by the
            // broad catch and moves on to the next strategy.
            Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
            socket = (BluetoothSocket) m.invoke(device, 1);
            // A null result falls through to the next strategy without touching lastIoException.
            if (socket != null) {
                socket.connect();
                return socket;
            }
        } catch (Exception e3) {
            if (e3 instanceof IOException) {
                lastIoException = (IOException) e3;
            }
            closeQuietly(socket);
            socket = null;
        }

        // Jeda singkat
        try { Thread.sleep(150); } catch (InterruptedException ignored) {}

        // STRATEGI 4: Coba Reflection createRfcommSocket(1)
        try {
            // Same as strategy 3, but using the secure factory method.
            Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
            socket = (BluetoothSocket) m.invoke(device, 1);
            if (socket != null) {
                socket.connect();
                return socket;
            }
        } catch (Exception e4) {
            if (e4 instanceof IOException) {
                lastIoException = (IOException) e4;
            }
            closeQuietly(socket);
        }

        // Semua strategi gagal: lempar IOException terakhir
        throw lastIoException;
    }

    /**
     * Accepts null and swallows any close error, so cleanup inside a catch block cannot replace
     * the connect error being kept.
     */
    private void closeQuietly(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Deteksi apakah nama perangkat Bluetooth adalah model printer yang didukung (Blueprint, MPOS, POS, Printer).
     */
    public boolean isBlueprintOrMposDevice(BluetoothDevice device, Context context) {
        // Case-insensitive substring match on the device name. A missing permission or a null name
        // gives false. Example: "MyPOS-01" becomes "mypos-01" and matches on "pos".
        if (device == null) return false;
        try {
            String name = hasBluetoothPermission(context) ? device.getName() : null;
            if (name == null) return false;
            String lowerName = name.toLowerCase();
            return lowerName.contains("blueprint") || 
                   lowerName.contains("m332") || 
                   lowerName.contains("bp-") || 
                   lowerName.contains("pos") || 
                   lowerName.contains("printer") || 
                   lowerName.contains("thermal") ||
                   lowerName.contains("m58") ||
                   lowerName.contains("rpp") ||
                   lowerName.contains("innerprinter") ||
                   lowerName.contains("senraise") ||
                   lowerName.contains("h10");
        } catch (SecurityException e) {
            // getName can throw SecurityException when permission is revoked after the check; the
            // device is then treated as not a printer.
            return false;
        }
    }
}
