/*
 * Robolectric tests for GPS tracking, from a driver's MainActivity through the shared
 * GpsTrackerManager to rows the stub server stores under "gpsLogs", with the status pill text as
 * the visible result. Simulated fixes go through the shadow LocationManager, and uploads are
 * asynchronous, so assertions wait with waitUntil. A separate test builds its own manager over an
 * intercepted ApiService to show how each HTTP code changes the offline queue. The last test
 * checks the page and JavaScript that LiveGpsMapView loads and evaluates.
 */
package com.garvovel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.garvovel.hub.gps.GpsTrackerManager;
import com.garvovel.hub.model.GpsLogDto;
import com.garvovel.hub.model.GpsLogRequest;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.network.ApiConfig;
import com.garvovel.hub.network.ApiService;
import com.garvovel.hub.session.SessionManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** GPS tracking from Main to POST gps/logs (J21), its upload rules, and the LiveGpsMapView library view. */
public class GpsTest extends AppTest {

    /**
     * The system LocationManager whose shadow receives the simulated fixes; the upload-rules test
     * also passes it to a manager it constructs directly.
     */
    private final LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
    /**
     * Starts at wall-clock time and grows with every reportFix, so each fix is stamped later than
     * the one before.
     */
    private long fixTime = System.currentTimeMillis();

    /**
     * Grants both location permissions to the application itself, so a permission check passes
     * without any dialog.
     */
    private void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Builds a GPS-provider fix with 5 m accuracy, hands it to the shadow LocationManager, then
     * idles the main looper so listener callbacks posted there run before the method returns.
     */
    private void reportFix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        // The system hands a listener at most one fix per requested interval (15 s).
        l.setTime(fixTime += GpsTrackerManager.MIN_TIME_BW_UPDATES_MS);
        // Derives the elapsed-realtime stamp from the same millisecond value, for example 1,000 ms
        // gives 1,000,000,000 ns, so both clocks of the fix agree.
        l.setElapsedRealtimeNanos(fixTime * 1_000_000L);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void driverMainTracksUploadsAtIntervalPausesAndEndsSessionOn401() throws Exception {
        // Permission is granted before setup, so MainActivity can start tracking when it is
        // created instead of asking for it.
        grantLocation();
        signIn("fajar@company.example");
        // Other tests may have added rows, so counts are taken relative to this baseline.
        int before = stubRows("gpsLogs").size();
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = ctl.get();
        ShadowLooper.idleMainLooper();
        GpsTrackerManager gps = GpsTrackerManager.getInstance(context());
        TextView pill = main.findViewById(R.id.tvDelivGpsStatusPill);
        assertTrue(gps.isTracking());

        reportFix(-6.712, 108.543);
        // The pill reads "GPS Terkirim" only after a post succeeds, which is why the test waits on
        // it before checking the stored row.
        waitUntil(() -> "GPS Terkirim".contentEquals(pill.getText()));
        assertEquals(before + 1, stubRows("gpsLogs").size());
        JsonObject sent = stubRows("gpsLogs").get(before);
        assertEquals(-6.712, sent.get("latitude").getAsDouble(), 1e-9);
        assertEquals(108.543, sent.get("longitude").getAsDouble(), 1e-9);

        // A second fix inside the 15 s interval waits in the queue; it goes out when the interval is over.
        reportFix(-6.713, 108.544);
        assertEquals("GPS Aktif", pill.getText().toString());
        assertEquals(1, gps.getQueueSize());
        assertEquals(before + 1, stubRows("gpsLogs").size());
        // Moving the last-upload stamp back one full interval makes the interval look elapsed
        // without real waiting; idling the looper by 15 s then runs any upload that was scheduled
        // with a delay.
        gps.setLastUploadTimestampMsForTesting(System.currentTimeMillis() - GpsTrackerManager.MIN_TIME_BW_UPDATES_MS);
        ShadowLooper.idleMainLooper(GpsTrackerManager.MIN_TIME_BW_UPDATES_MS, TimeUnit.MILLISECONDS);
        waitUntil(() -> gps.getQueueSize() == 0 && "GPS Terkirim".contentEquals(pill.getText()));
        assertEquals(before + 2, stubRows("gpsLogs").size());

        // Tracking follows the activity lifecycle: pausing stops it and resuming starts it again.
        ctl.pause();
        assertFalse(gps.isTracking());
        ctl.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(gps.isTracking());

        // Offline (nothing listens on port 1): the fix stays queued and the pill counts it.
        ApiConfig.setCustomBaseUrl("http://127.0.0.1:1/api/v1/");
        // Clearing the stamp keeps the interval check from holding back this fix, so the failure
        // comes from the dead port alone.
        gps.setLastUploadTimestampMsForTesting(0);
        reportFix(-6.714, 108.545);
        waitUntil(() -> "Offline (1)".contentEquals(pill.getText()));
        // Restores the stub as the base URL; the fix queued while offline stays in the queue.
        pointAtStub();

        // The token is revoked on the server (signed out elsewhere): the next upload gets 401.
        assertEquals(200, ApiClient.getInstance().getApiService().logout().execute().code());
        gps.setLastUploadTimestampMsForTesting(0);
        reportFix(-6.715, 108.546);
        // The 401 handling opens LoginActivity, so the test waits until an activity start is
        // recorded.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("Sesi Habis", pill.getText().toString());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sesi login Anda telah berakhir"));
        assertFalse(gps.isTracking());
        // The queue is empty, including the fix that was left queued while offline.
        assertEquals(0, gps.getQueueSize());
    }

    @Test
    public void withoutPermissionMainAsksForItAndSalesAndCanvasingTrackToo() {
        // No permission is granted here, so MainActivity must ask for it.
        signIn("fajar@company.example");
        MainActivity driver = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        GpsTrackerManager gps = GpsTrackerManager.getInstance(context());
        TextView pill = driver.findViewById(R.id.tvDelivGpsStatusPill);
        assertFalse(gps.isTracking());
        ShadowActivity.PermissionsRequest asked = shadowOf(driver).getLastRequestedPermission();
        // 2003 is the request code the activity uses; the result callbacks below pass the same
        // code back.
        assertEquals(2003, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(asked.requestedPermissions));
        driver.onRequestPermissionsResult(2003, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Izin Lokasi", pill.getText().toString());
        assertFalse(gps.isTracking());
        // The permission is granted before a granted result is delivered, so the system state
        // agrees with the result array.
        grantLocation();
        driver.onRequestPermissionsResult(2003, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("GPS Aktif", pill.getText().toString());
        assertTrue(gps.isTracking());

        for (String user : new String[]{"dimas@company.example", "canvasing@company.example"}) {
            // Stopping first means isTracking can only become true again if the new user's
            // MainActivity starts tracking.
            gps.stopTracking();
            signIn(user);
            Robolectric.buildActivity(MainActivity.class).setup();
            ShadowLooper.idleMainLooper();
            assertTrue(user, gps.isTracking());
        }
    }

    /** Answers POST gps/logs with the given HTTP code instead of passing it to the stub (0 = pass). */
    private int cannedCode;
    /**
     * Counts every request that passes the interceptor, canned or forwarded, so the assertions
     * below count upload attempts.
     */
    private int posts;

    @Test
    public void uploadRulesIntervalErrorCodesAndQueueBound() {
        signIn("fajar@company.example");
        // Copies the app's Retrofit and OkHttp client and adds an interceptor that either forwards
        // to the stub or returns a canned response with a JSON error body.
        ApiService api = ApiClient.getInstance().getRetrofit().newBuilder()
                .client(ApiClient.getInstance().getOkHttpClient().newBuilder().addInterceptor(chain -> {
                    posts++;
                    if (cannedCode == 0) return chain.proceed(chain.request());
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(cannedCode).message("canned").body(ResponseBody.create(
                                    MediaType.get("application/json"), "{\"success\":false,\"message\":\"x\"}")).build();
                }).build()).build().create(ApiService.class);
        // A directly constructed manager keeps this test's queue and timers apart from the
        // singleton and routes its posts through the counting API.
        GpsTrackerManager gps = new GpsTrackerManager(lm, SessionManager.getInstance(context()), api);
        // Twenty-one points have latitudes -6.00, -6.01 … -6.20. The queue bound is twenty, so
        // -6.00 is evicted and -6.01 becomes the head.
        for (int i = 0; i < 21; i++) {
            gps.enqueueGpsRequest(new GpsLogRequest(-6 - i / 100.0, 108, 5f, null, null,
                    GpsLogRequest.formatTimestampIso8601(System.currentTimeMillis())));
        }
        assertEquals(GpsTrackerManager.MAX_OFFLINE_QUEUE_SIZE, gps.getQueueSize());
        assertEquals(-6.01, new Gson().toJsonTree(gps.getOfflineQueue().peekFirst())
                .getAsJsonObject().get("latitude").getAsDouble(), 1e-9); // the oldest fix was dropped

        // 200: the head is removed; a second trigger inside 15 s sends nothing.
        upload(gps);
        // After a 200 the head is removed, so the queue goes from 20 to 19 after one post.
        assertEquals(19, gps.getQueueSize());
        gps.triggerQueueUpload();
        assertEquals(1, posts);
        // A full queue evicts the point in flight: its success removes no other point.
        gps.enqueueGpsRequest(new GpsLogRequest(-7, 108, 5f, null, null, GpsLogRequest.formatTimestampIso8601(System.currentTimeMillis())));
        gps.setLastUploadTimestampMsForTesting(0);
        gps.triggerQueueUpload();
        gps.enqueueGpsRequest(new GpsLogRequest(-7.01, 108, 5f, null, null, GpsLogRequest.formatTimestampIso8601(System.currentTimeMillis())));
        // When the eviction race ends the queue still holds 20, because the success removed no
        // other point. That was post 2.
        waitUntil(() -> !gps.isCurrentlyUploading());
        assertEquals(20, gps.getQueueSize());
        // 500: the head is kept for a retry.
        cannedCode = 500;
        // Post 3 gets a 500, and the queue stays at 20.
        upload(gps);
        assertEquals(20, gps.getQueueSize());
        // 422: the rejected head is dropped.
        cannedCode = 422;
        // Post 4 gets a 422, and the queue drops to 19.
        upload(gps);
        assertEquals(19, gps.getQueueSize());
        // 429: the head is kept and no upload goes out during the 60 s back-off, even after 15 s.
        cannedCode = 429;
        // Post 5 gets a 429. The next trigger, with the interval stamp cleared, is still blocked
        // by the back-off, so the count stays at 5.
        upload(gps);
        assertEquals(19, gps.getQueueSize());
        gps.setLastUploadTimestampMsForTesting(0);
        gps.triggerQueueUpload();
        assertEquals(5, posts);
        // Clearing the back-off lets the 401 case post.
        gps.setRateLimitBackoffUntilMsForTesting(0);
        // 401: tracking stops and the queue is emptied.
        cannedCode = 401;
        upload(gps);
        assertEquals(0, gps.getQueueSize());
        assertEquals(6, posts);
    }

    /**
     * Clears the interval stamp so the trigger is not suppressed, then waits until the upload in
     * flight has finished.
     */
    private void upload(GpsTrackerManager gps) {
        gps.setLastUploadTimestampMsForTesting(0);
        gps.triggerQueueUpload();
        waitUntil(() -> !gps.isCurrentlyUploading());
    }

    @Test
    public void liveMapViewLoadsItsPageAndHandsLogsAndFocusToIt() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        LiveGpsMapView map = new LiveGpsMapView(host);
        // Attaching the view runs its posted page load.
        host.setContentView(map); // post() runs once the view is attached, as in a layout
        // The page handed to loadDataWithBaseURL defines window.setFleetMarkers, which the
        // telemetry calls below rely on.
        assertTrue(shadowOf(map).getLastLoadDataWithBaseURL().data.contains("window.setFleetMarkers"));
        // The second log has no plate and no status, which shows that optional fields may be
        // missing.
        List<GpsLogDto> logs = new Gson().fromJson("[{\"id\":1,\"latitude\":-6.712,\"longitude\":108.543,"
                + "\"user\":{\"name\":\"Fajar\",\"vehicle_plate\":\"E 1234 AB\"},\"status\":\"ONLINE\"},"
                + "{\"id\":2,\"latitude\":-6.9,\"longitude\":107.6,\"user\":{\"name\":\"Rina\"}}]",
                new TypeToken<List<GpsLogDto>>() {}.getType());
        map.renderFleetTelemetry(logs);
        ShadowLooper.idleMainLooper();
        String js = shadowOf(map).getLastEvaluatedJavascript();
        // The call is guarded by a typeof check, so it does nothing if it runs before the page
        // defines the function.
        assertTrue(js, js.startsWith("if(typeof window.setFleetMarkers === 'function'){ window.setFleetMarkers(["));
        // Each log is mapped to a marker: latitude becomes lat, longitude becomes lng and the
        // user's vehicle_plate becomes plate.
        for (String part : new String[]{"\"name\":\"Fajar\"", "\"lat\":-6.712", "\"lng\":108.543", "\"plate\":\"E 1234 AB\"",
                "\"name\":\"Rina\"", "\"lat\":-6.9", "\"lng\":107.6"}) {
            assertTrue(part + " in " + js, js.contains(part));
        }
        // Focusing evaluates focusFleetMarker with the coordinates and the name as a quoted
        // string.
        map.focusLocation(-6.9, 107.6, "Rina");
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(map).getLastEvaluatedJavascript().contains("window.focusFleetMarker(-6.9, 107.6, \"Rina\")"));
    }
}
