/*
 * Robolectric tests that drive the store scan from MainActivity's home scan button through
 * ScannerActivity and back, checking both the screens and the activity logs the stub server
 * records. openMain must run first: openScanner clicks a button on the stored main activity and
 * keeps the result request in scanRequest, and returnToMain replays that same request with the
 * scanner's result. frame paints a synthetic QR into a camera-sized preview buffer, and
 * showToCamera pushes it through the activity's own camera callback. logged reads the stub's logs
 * back so each test can compare counts and fields before and after an action.
 */
package com.garvovel.hub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvovel.hub.model.TenantDto;
import com.garvovel.hub.network.ApiClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 7: the store scan (J13) and the visit check-in it leads to (J14). */
public class ScanStoreTest extends AppTest {

    /**
     * Both frame and processCameraFrame use these sizes, so the buffer length and the dimensions
     * passed to the decoder stay in step.
     */
    static final int W = 640, H = 480; // ShadowCamera's default preview size

    MainActivity main;
    /**
     * Set by openScanner and read by returnToMain, so the result goes back against the request
     * MainActivity actually made.
     */
    ShadowActivity.IntentForResult scanRequest;

    void openMain(String email) {
        signIn(email);
        Intent intent = new Intent(context(), MainActivity.class).putExtra("prompt_sales_mode", true);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work the activity posted during setup before any test touches its views.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the home scan button with the camera allowed and starts the scanner it asked for. */
    ScannerActivity openScanner() {
        // With the camera already granted, the click starts the scanner; without it, MainActivity
        // asks for the permission instead, as the no-camera test shows with request code 2001.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.btnSalesScanBarcode).performClick();
        do { // skips the permission requests MainActivity makes on its own
            scanRequest = shadowOf(main).getNextStartedActivityForResult();
        } while (scanRequest.intent.getComponent() == null);
        // The scanner is started for a result under request code 1001.
        assertEquals(1001, scanRequest.requestCode);
        assertEquals(ScannerActivity.class.getName(), scanRequest.intent.getComponent().getClassName());
        // The scanner is built from the captured intent, so it receives exactly the extras
        // MainActivity sent.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scanRequest.intent).setup().get();
        // Waits for the tenant list to load, so later scans and searches have stores to match
        // against.
        waitUntil(() -> text(scanner, R.id.tvScannerTenantCount).contains("Siap Dipindai"));
        return scanner;
    }

    /** Hands the scanner's result back to MainActivity as the system would. */
    void returnToMain(ScannerActivity scanner) {
        // The scanner must have finished itself after the tapped action; its result code and data
        // are then read from the shadow.
        assertTrue(scanner.isFinishing());
        ShadowActivity s = shadowOf(scanner);
        shadowOf(main).receiveResult(scanRequest.intent, s.getResultCode(), s.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** A camera-sized preview frame (NV21) whose luminance shows the code's QR upright, centred in the viewfinder. */
    static byte[] frame(String code) {
        // NV21 holds W*H luminance bytes followed by W*H/2 chroma bytes: 640*480*3/2 = 460800.
        byte[] data = new byte[W * H * 3 / 2];
        // Every byte, chroma included, starts at 235, so the background reads as a light, even
        // frame.
        Arrays.fill(data, (byte) 235);
        // A null code leaves the frame blank, which the decoder test uses as the no-QR case.
        if (code == null) return data;
        Bitmap qr = QrCodeGenerator.generateQRCode(code, 290, 290);
        // x0 = 240 - 145 = 95 and y0 = 283 - 145 = 138.
        int x0 = H / 2 - 145, y0 = 283 - 145; // portrait screen position; the sensor is turned 90°
        for (int y = 0; y < 290; y++) {
            for (int x = 0; x < 290; x++) {
                // QR pixel (x, y) lands on sensor row H-1-(x0+x) and column y0+y. For example, (0,
                // 0) goes to row 384, column 138, so the whole code spans rows 95 to 384 and
                // columns 138 to 427. Black maps to luminance 10 and white to 245.
                data[(H - 1 - (x0 + x)) * W + y0 + y] = (byte) (Color.red(qr.getPixel(x, y)) * 235 / 255 + 10);
            }
        }
        return data;
    }

    /** Opens the camera as the preview surface's creation does and hands it one frame. */
    static void showToCamera(ScannerActivity scanner, String code) throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Registers a camera at index 0, so the activity's camera open has one to find.
        ShadowCamera.addCameraInfo(0, info);
        SurfaceView preview = scanner.findViewById(R.id.svCameraPreview);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        // Iterating over a copy means a callback that changes the holder's list during the loop
        // does not disturb the iteration.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
        // The private camera field should have been set by surfaceCreated; reading it by
        // reflection confirms the camera opened and gives a handle to feed frames to.
        java.lang.reflect.Field field = ScannerActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        assertNotNull("camera not opened", camera);
        // The preview callback runs inside this call, so a caller can assert on the scan result
        // right after it returns.
        shadowOf(camera).invokePreviewCallback(frame(code));
    }

    static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The action types of today's logs the stub holds for a store code (newest first), read with the app's HTTP client. */
    List<String> loggedActions(String code) {
        return logged(code, "action_type");
    }

    /** One field of those logs, null where the log holds none. */
    List<String> logged(String code, String key) {
        // Asks the stub for today's logs only.
        okhttp3.Request req = new okhttp3.Request.Builder().url(stub.baseUrl() + "sales-activity-logs?date_preset=today").build();
        List<String> actions = new ArrayList<>();
        // Uses the app's client, so the call goes out the same way the app's own requests do.
        try (okhttp3.Response res = ApiClient.getInstance().getOkHttpClient().newCall(req).execute()) {
            // The response is expected as an object whose "data" array holds the logs.
            for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(res.body().string()).getAsJsonObject().getAsJsonArray("data")) {
                com.google.gson.JsonObject log = e.getAsJsonObject();
                // Keeps the server's order and only the logs for this tenant code; a JSON null
                // becomes a Java null.
                if (code.equals(log.get("tenant_code").getAsString())) actions.add(log.get(key).isJsonNull() ? null : log.get(key).getAsString());
            }
        } catch (java.io.IOException e) {
            // Wrapping the IOException lets callers, and lambdas passed to waitUntil, avoid
            // declaring it.
            throw new RuntimeException(e);
        }
        return actions;
    }

    @Test
    public void scanStoreQrThenVisitOnlyLogsCheckInAndMarksVisited() throws Exception {
        openMain("dimas@company.example");
        TextView kpi = main.findViewById(R.id.tvKpiTargetKunjungan);
        // The KPI shows visited stores over target.
        waitUntil(() -> kpi.getText().toString().equals("1 / 2 Toko")); // TNN-001 has an order today
        // The baseline count lets the later check count only the logs this flow adds.
        int logged = loggedActions("TNN-002").size();
        ScannerActivity scanner = openScanner();

        showToCamera(scanner, "TNN-002");
        assertTrue(shown(scanner, R.id.cardScanResult));
        assertTrue(shown(scanner, R.id.layoutScanActionChoice));
        assertEquals("Toko Sumber Rejeki", text(scanner, R.id.tvDetectedStoreName));
        // The location label marks that the store came from the live camera.
        assertTrue(text(scanner, R.id.tvDetectedStoreLocation).contains("Kamera Live"));

        scanner.findViewById(R.id.btnActionVisitOnly).performClick();
        returnToMain(scanner);
        // The scanner's result makes MainActivity open the visit dialog.
        androidx.appcompat.app.AlertDialog visit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(visit.isShowing());
        visit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The second of the two target stores is now counted.
        waitUntil(() -> kpi.getText().toString().equals("2 / 2 Toko"));
        // the scanner and the visit dialog each log a check-in (newest first)
        waitUntil(() -> loggedActions("TNN-002").size() == logged + 2);
        assertEquals(Arrays.asList("CHECKIN", "CHECKIN"), loggedActions("TNN-002").subList(0, 2));
        // no location fix: neither check-in claims a position
        assertEquals(Arrays.asList(null, null), logged("TNN-002", "latitude").subList(0, 2));
    }

    @Test
    public void searchStoreThenOpenOrderOpensCatalogForIt() {
        openMain("dimas@company.example");
        ScannerActivity scanner = openScanner();
        scanner.findViewById(R.id.btnSearchStoreScanner).performClick();
        android.app.Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.etSearchTenantScanner)).setText("sumber");
        ViewGroup rows = search.findViewById(R.id.containerSearchTenantList);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        assertEquals("Toko Sumber Rejeki", text(scanner, R.id.tvDetectedStoreName));

        // Opening an order from the scan returns to MainActivity, which shows the catalog for the
        // chosen store.
        scanner.findViewById(R.id.btnOpenOrderFromScan).performClick();
        returnToMain(scanner);
        assertTrue(shown(main, R.id.viewSalesKatalog));
        assertEquals("Toko Sumber Rejeki", text(main, R.id.tvKatalogStoreName));
        assertEquals("TNN-002", text(main, R.id.tvKatalogStoreCode));
        // The newest TNN-002 log records the transaction.
        waitUntil(() -> loggedActions("TNN-002").get(0).equals("TRANSACTION"));
    }

    @Test
    public void frameWithStoreQrIsFoundAndEmptyFrameIsNot() {
        // The tenants carry only codes, which is all the match needs.
        List<TenantDto> tenants = new ArrayList<>();
        for (String code : new String[]{"TNN-001", "TNN-002"}) {
            TenantDto t = new TenantDto();
            t.setCode(code);
            tenants.add(t);
        }
        QrCodeScannerHelper helper = new QrCodeScannerHelper();
        helper.setRegisteredTenants(tenants);
        QrCodeScannerHelper.ScanResult found = helper.processCameraFrame(frame("TNN-002"), W, H);
        // The decoded code resolves to the registered object itself, with full confidence.
        assertSame(tenants.get(1), found.tenant);
        assertEquals(1.0f, found.confidence, 0f);
        // A frame without a QR yields no result.
        assertNull(helper.processCameraFrame(frame(null), W, H));
    }

    @Test
    public void noCameraShowsFallbackAndOtherSalesStoreIsRefused() {
        openMain("dimas@company.example");
        // The camera is not granted yet, so the click requests the permission under code 2001
        // instead of starting the scanner.
        main.findViewById(R.id.btnSalesScanBarcode).performClick();
        assertEquals(2001, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(2001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Denial leads to a fallback dialog that offers the order catalog instead.
        androidx.appcompat.app.AlertDialog fallback = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(fallback.isShowing());
        assertEquals("Buka Katalog Order", fallback.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // a typed code of another sales' store is looked up on the server and refused
        ScannerActivity scanner = openScanner();
        scanner.findViewById(R.id.btnManualCodeScanner).performClick();
        AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(typed).getView()).setText("TNN-005");
        typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal only comes after the server lookup, hence the wait.
        waitUntil(() -> shown(scanner, R.id.layoutAccessDenied));
        assertEquals("anda bukan PIC toko ini", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(scanner, R.id.layoutScanActionChoice));
        // The refused store's name stays shown, but no actions are offered.
        assertEquals("Toko Sinar Harapan", text(scanner, R.id.tvDetectedStoreName));
        // Dismissing the access-denied alert clears the result card.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(shown(scanner, R.id.cardScanResult));

        // a chip of the user's own store is accepted
        ((ViewGroup) scanner.findViewById(R.id.containerScannerChips)).getChildAt(0).performClick();
        assertTrue(shown(scanner, R.id.layoutScanActionChoice));
        assertEquals("Toko Berkah Jaya", text(scanner, R.id.tvDetectedStoreName));

        // back while a typed code is still looked up: the late refusal opens no dialog
        scanner.findViewById(R.id.btnRescanBarcode).performClick();
        scanner.findViewById(R.id.btnManualCodeScanner).performClick();
        AlertDialog typedAgain = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(typedAgain).getView()).setText("TNN-005");
        typedAgain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back is pressed before the lookup for TNN-005 has replied.
        scanner.findViewById(R.id.btnBackScanner).performClick();
        ShadowLooper.idleMainLooper();
        okhttp3.Dispatcher calls = ApiClient.getInstance().getOkHttpClient().dispatcher();
        // Waits for the pending lookup to complete; the looper is idled afterwards so any callback
        // it posted runs.
        waitUntil(() -> calls.runningCallsCount() == 0);
        ShadowLooper.idleMainLooper();
        // No newer alert than the typed-code dialog means the late reply opened nothing.
        assertSame(typedAgain, ShadowAlertDialog.getLatestAlertDialog());
    }
}
