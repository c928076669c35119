/*
 * Robolectric tests covering logout and the inactivity timeout as MainActivity handles them.
 * openMain grants fine location, signs in and builds the activity, after which GPS tracking is
 * expected to be running. tapAndFindInDialog taps a view, then locates a labelled button in the
 * newest dialog so each test can cancel or confirm. The logout test seeds preferences and a GPS
 * request, cancels once, then confirms, and checks which state is cleared, which survives, and
 * that the server refuses the old token. The timeout test backdates the stored last-active time,
 * because the session check reads the wall clock rather than the looper's clock.
 */
package com.garvovel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import com.garvovel.hub.gps.GpsTrackerManager;
import com.garvovel.hub.model.GpsLogRequest;
import com.garvovel.hub.session.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Logout (J22) and the 5-minute inactivity timeout (J23) from MainActivity. */
public class SessionTest extends AppTest {

    /** Taps the view and returns the button with the given text in the dialog it opened. */
    private static View tapAndFindInDialog(View view, String button) {
        view.performClick();
        // Runs the posted work so the dialog is showing before it is searched.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View found = find(dialog.getWindow().getDecorView(), button);
        // The button text is the failure message, so a missing label names itself.
        assertNotNull(button, found);
        return found;
    }

    private MainActivity openMain(String email) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn(email);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void logoutAsksFirstThenStopsGpsClearsStateAndRevokesToken() throws Exception {
        SharedPreferences prefs = context().getSharedPreferences("sbp_hub_prefs", Context.MODE_PRIVATE);
        // Three of these keys are expected to be cleared by logout; the visited-stores key is
        // expected to survive.
        prefs.edit().putString("pref_tenant_po_list", "[]").putString("pref_local_sales_deliveries", "[]")
                .putString("selected_sales_mode", "sales")
                .putStringSet("visited_stores_20260101", Collections.singleton("Toko A")).commit();
        MainActivity main = openMain("dimas@company.example");
        GpsTrackerManager gps = GpsTrackerManager.getInstance(context());
        assertTrue(gps.isTracking());
        // The token is kept so the test can later prove the server revoked it.
        String token = SessionManager.getInstance(context()).getToken();

        // Cancelling must leave the session, GPS tracking and the current screen untouched.
        tapAndFindInDialog(main.findViewById(R.id.ivLogout), "Batal").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(SessionManager.getInstance(context()).isLoggedIn());
        assertTrue(gps.isTracking());
        assertNull(shadowOf(main).peekNextStartedActivity());

        // A queued request makes the later zero queue size show that logout empties the queue.
        gps.enqueueGpsRequest(new GpsLogRequest(-6.7, 108.5, null, null, null, null));
        tapAndFindInDialog(main.findViewById(R.id.btnSalesAkunLogout), "Keluar Akun").performClick();
        // Logout completes asynchronously, so the test waits for the login screen to be started.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // These flags start login in a fresh task, so back cannot return to MainActivity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertFalse(SessionManager.getInstance(context()).isLoggedIn());
        assertFalse(gps.isTracking());
        assertEquals(0, gps.getQueueSize());
        assertFalse(prefs.contains("pref_tenant_po_list"));
        assertFalse(prefs.contains("pref_local_sales_deliveries"));
        assertFalse(prefs.contains("selected_sales_mode"));
        assertTrue(prefs.contains("visited_stores_20260101"));
        // The server has dropped the token.
        assertEquals(401, new OkHttpClient().newCall(new Request.Builder().url(stub.baseUrl() + "auth/me")
                .header("Authorization", "Bearer " + token).build()).execute().code());

        // The driver's logout pill asks the same question.
        MainActivity driver = openMain("fajar@company.example");
        // The driver account logs out through a different control but gets the same confirmation.
        tapAndFindInDialog(driver.findViewById(R.id.btnDelivLogoutPill), "Keluar Akun");
    }

    @Test
    public void fiveMinutesWithoutInteractionEndTheSessionAndInteractionRestartsTheTimer() {
        MainActivity main = openMain("fajar@company.example");
        SharedPreferences session = context().getSharedPreferences("sbp_use_session", Context.MODE_PRIVATE);
        // Four idle minutes stay under the timeout.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        // The touch records a new last-active time and restarts the timer.
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        long touched = session.getLong("key_last_active_time", 0);
        // The looper's clock is not the wall clock the session check reads: move the recorded
        // activity back by the time the looper is about to pass.
        session.edit().putLong("key_last_active_time", touched - SessionManager.SESSION_TIMEOUT_MILLIS - 1).commit();
        // Although the stored time already looks expired, nothing fires here, because the timer
        // the touch restarted is not yet due.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES); // 8 min after opening, 4 after the touch
        assertTrue(SessionManager.getInstance(context()).isLoggedIn());
        assertNull(shadowOf(main).peekNextStartedActivity());

        // The restarted timer fires, finds the backdated time expired, ends the session and
        // returns to login with a toast.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES); // 5 min after the touch
        assertFalse(SessionManager.getInstance(context()).isLoggedIn());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Sesi Anda telah berakhir karena tidak ada aktivitas selama 5 menit. Silakan login kembali.",
                ShadowToast.getTextOfLatestToast());
    }
}
