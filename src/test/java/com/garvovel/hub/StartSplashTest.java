/*
 * Robolectric tests that launch SplashActivity and check where it routes for four stored-session
 * states: none, valid, idle past the timeout and rejected by the server. runSplash advances the
 * main looper past the splash delay and then polls until a next activity is started. Each test
 * prepares the session or prefs before calling runSplash, since the splash reads them when it
 * routes.
 */
package com.garvovel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.garvovel.hub.session.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The launcher: Splash routes by the stored session (none, valid, idle too long, revoked). */
public class StartSplashTest extends AppTest {

    /** Runs the splash and returns the screen it starts. */
    private Intent runSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        pointAtStub();
        // Advances the main looper's clock by 1400 ms so the splash's delayed work runs.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        // Routing may wait on a server check, so the test polls instead of asserting right away.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withoutSessionOpensLogin() {
        Intent next = runSplash();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // A plain start without a session carries no timeout reason.
        assertNull(next.getStringExtra("extra_timeout_reason"));
    }

    @Test
    public void validSessionOpensMainInUsersRole() {
        signIn("fajar@company.example");
        Intent next = runSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("delivery", main.getCurrentRole());
        assertEquals(View.VISIBLE, main.findViewById(R.id.containerDelivery).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewDelivList).getVisibility());

        // A sales user comes back in the mode kept from last time.
        signIn("dimas@company.example");
        // Written after signIn, so Main comes back in canvasing instead of asking for a mode.
        context().getSharedPreferences("sbp_hub_prefs", 0).edit().putString("selected_sales_mode", "canvasing").commit();
        main = Robolectric.buildActivity(MainActivity.class, runSplash()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("canvasing", main.getCurrentRole());
        assertEquals(View.VISIBLE, main.findViewById(R.id.containerSales).getVisibility());
    }

    @Test
    public void idleFiveMinutesClearsSessionAndShowsNotice() {
        signIn("fajar@company.example");
        // Puts the last activity one second past the timeout, so the splash treats the session as
        // expired.
        context().getSharedPreferences("sbp_use_session", 0).edit()
                .putLong("key_last_active_time", System.currentTimeMillis() - SessionManager.SESSION_TIMEOUT_MILLIS - 1000).commit();
        Intent next = runSplash();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(SessionManager.getInstance(context()).isLoggedIn());
        // Login built from that intent shows the notice as a toast.
        Robolectric.buildActivity(LoginActivity.class, next).setup();
        assertEquals("Sesi telah berakhir karena tidak membuka aplikasi selama lebih dari 5 menit. Silakan login kembali.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sessionRevokedOnServerOpensLogin() {
        signIn("fajar@company.example");
        // Keeps the user but swaps in a token the stub does not know, so the server check answers
        // 401 and the splash must clear the session.
        SessionManager.getInstance(context()).saveSession("1|revoked", SessionManager.getInstance(context()).getCurrentUser());
        Intent next = runSplash();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(SessionManager.getInstance(context()).isLoggedIn());
    }
}
