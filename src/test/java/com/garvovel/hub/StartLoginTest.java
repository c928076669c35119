/*
 * Robolectric tests that drive the login screen by typing credentials and clicking the login
 * button, then check field errors, the stored session and which activity Login starts next.
 * tapLogin builds a fresh LoginActivity on every call and stores it in the login field, which
 * reachMain and the assertions read, so it must run first in each test. Server replies arrive
 * asynchronously, so tests poll with waitUntil before asserting on their effects. reachMain and
 * tapInDialog then carry the flow into Main and through its dialogs, idling the main looper after
 * each step.
 */
package com.garvovel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.garvovel.hub.session.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

/** The login screen: field checks, server errors, and where each role lands. */
public class StartLoginTest extends AppTest {

    /**
     * Set by each tapLogin call; a second call replaces it with a new screen, as in the
     * empty-field test.
     */
    private LoginActivity login;

    /** Types the credentials into the login screen and taps "Masuk". */
    private void tapLogin(String user, String password) {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs after setup and before the click, so whatever it configures is in place when the
        // click sends its request.
        pointAtStub();
        ((EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        // The click only starts the attempt; each test waits or idles before reading the outcome.
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Waits for Login to start Main and opens it as the app does. */
    private MainActivity reachMain() {
        // peek leaves the intent queued so the following getNextStartedActivity can take it off.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Main is built from the very intent Login started, so its extras reach Main as they would
        // on a device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs work Main posted during setup, such as the mode picker that the sales test taps
        // right after this returns.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Clicks the view showing exactly this text inside the latest dialog. */
    private static void tapInDialog(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails early if the latest dialog was already dismissed, instead of clicking inside a
        // closed window.
        assertTrue(dialog.isShowing());
        View found = find(dialog.getWindow().getDecorView(), label);
        // The label is the failure message, so a miss names the text that was not found.
        assertNotNull(label, found);
        found.performClick();
        // Lets the click's posted work run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void emptyFieldShowsErrorAndSendsNothing() {
        // A whitespace-only username must count as empty; the second tapLogin builds a new screen,
        // so each error is read on its own attempt.
        tapLogin("  ", "password123");
        assertEquals("Email / Username wajib diisi.", ((EditText) login.findViewById(R.id.etUsername)).getError().toString());
        tapLogin("fajar", "");
        assertEquals("Password wajib diisi.", ((EditText) login.findViewById(R.id.etPassword)).getError().toString());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        // Idling first gives any posted work from the clicks a chance to run, so the checks below
        // would catch a login or a started screen.
        ShadowLooper.idleMainLooper();
        assertFalse(SessionManager.getInstance(context()).isLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsServersFieldError() {
        // The stub's login answers 422 with this message under the password field, and the screen
        // must show it on that field.
        tapLogin("fajar", "salah");
        EditText password = login.findViewById(R.id.etPassword);
        // The reply is asynchronous, so the error only appears after the request completes.
        waitUntil(() -> password.getError() != null);
        assertEquals("Password salah.", password.getError().toString());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void driverReachesDeliveryScreens() {
        tapLogin("fajar", "password123");
        MainActivity main = reachMain();
        // A delivery user lands on the delivery container with its list screen showing and the
        // first nav label set.
        assertEquals("delivery", main.getCurrentRole());
        assertEquals(View.VISIBLE, main.findViewById(R.id.containerDelivery).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.containerSales).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewDelivList).getVisibility());
        assertEquals("Antaran", text(main.getWindow().getDecorView(), R.id.tvNav1));
    }

    @Test
    public void salesUserChoosesModeAndScreensFollowIt() {
        SharedPreferences prefs = context().getSharedPreferences("sbp_hub_prefs", 0);
        // A mode is kept before login so the test can show it is not reused: Main still asks for
        // one.
        prefs.edit().putString("selected_sales_mode", "canvasing").commit();
        tapLogin("dimas", "password123");
        MainActivity main = reachMain();
        // Login drops the kept mode and Main asks for one.
        tapInDialog("Gunakan Mode Canvasing");
        assertEquals("canvasing", prefs.getString("selected_sales_mode", null));
        assertEquals("canvasing", main.getCurrentRole());
        // Payment titles and the third nav label follow the chosen mode; sales restores the PO
        // wording below.
        assertEquals("1. Pembayaran Tunai (Cash Langsung)", text(main.getWindow().getDecorView(), R.id.tvPaymentCodTitle));
        assertEquals("2. Transfer Bank (BCA / BRI Langsung)", text(main.getWindow().getDecorView(), R.id.tvPaymentCbdTitle));
        assertEquals("3. Bayar Bertempo (TOP / Jatuh Tempo)", text(main.getWindow().getDecorView(), R.id.tvPaymentTopTitle));
        assertEquals("Transaksi", text(main.getWindow().getDecorView(), R.id.tvNav3));

        // The badge reopens the picker; sales brings the PO wording back.
        main.findViewById(R.id.tvActiveRoleBadge).performClick();
        tapInDialog("Gunakan Mode Sales");
        assertEquals("sales", prefs.getString("selected_sales_mode", null));
        assertEquals("1. COD (Cash On Delivery)", text(main.getWindow().getDecorView(), R.id.tvPaymentCodTitle));
        assertEquals("2. CBD (Cash Before Delivery)", text(main.getWindow().getDecorView(), R.id.tvPaymentCbdTitle));
        assertEquals("3. TOP (Term of Payment / Tempo)", text(main.getWindow().getDecorView(), R.id.tvPaymentTopTitle));
        assertEquals("Order PO", text(main.getWindow().getDecorView(), R.id.tvNav3));
        assertEquals("Mode: Sales ▾", text(main.getWindow().getDecorView(), R.id.tvActiveRoleBadge));
    }

    @Test
    public void adminIsLoggedOutAndShownWebPortal() throws Exception {
        // A holder is needed because the listener lambda can only capture effectively final
        // variables.
        AtomicReference<String> token = new AtomicReference<>();
        SharedPreferences tokens = context().getSharedPreferences("sbp_secure_tokens", 0);
        // Records every non-null value written to the token prefs, so the token survives in the
        // holder after logout removes it; a removal reads back null and is skipped.
        SharedPreferences.OnSharedPreferenceChangeListener keep = (p, key) -> {
            if (p.getString(key, null) != null) token.set(p.getString(key, null));
        };
        // Registered before the click so the write made during login is seen; the local variable
        // keeps the listener strongly reachable, since SharedPreferences holds listeners only
        // weakly.
        tokens.registerOnSharedPreferenceChangeListener(keep);
        tapLogin("admin", "password123");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Akses Web Portal Khusus Administrator", text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        // The admin's session is cleared while the dialog is up, and no Main is started.
        waitUntil(() -> !SessionManager.getInstance(context()).isLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The server no longer knows the token.
        okhttp3.Response me = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(stub.baseUrl() + "auth/me").header("Authorization", "Bearer " + token.get()).build()).execute();
        // The stub drops a token on logout and answers 401 for an unknown one, so this shows the
        // app logged the admin out on the server too.
        assertEquals(401, me.code());

        // The positive button opens the portal address in a VIEW intent started from Login.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent portal = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals("https://webportal.example/admin", portal.getDataString());
    }
}
