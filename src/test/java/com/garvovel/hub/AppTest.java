package com.garvovel.hub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvovel.hub.gps.GpsTrackerManager;
import com.garvovel.hub.model.User;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.network.ApiConfig;
import com.garvovel.hub.network.NetworkError;
import com.garvovel.hub.payment.PaymentManager;
import com.garvovel.hub.printer.ThermalPrinterManager;
import com.garvovel.hub.session.SessionManager;
import com.garvovel.stub.StubServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app's own classes against the stub backend (stubs/): a fresh stub per
 * test, the app pointed at it with ApiConfig's own setter, and the app's singletons dropped so that
 * nothing of an earlier test (another stub's port, another user) is carried over.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer stub;

    @Before
    public void startStub() throws Exception {
        for (Class<?> type : new Class<?>[]{SessionManager.class, PaymentManager.class,
                GpsTrackerManager.class, ThermalPrinterManager.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Retrofit answers on the main looper only where it sees Android's VM, as on a device; its
        // platform is chosen once, when the first client is built.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            ApiClient.getInstance().getRetrofit();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        ApiClient.setUnauthorizedHandler(null);
        ApiClient.setTokenProvider(null);
        stub = StubServer.start(0);
        pointAtStub();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** ApiConfig.init (Splash, Login) resets to production; tests call this after it. */
    protected void pointAtStub() {
        ApiConfig.setCustomBaseUrl(stub.baseUrl());
        ApiClient.resetClient();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (Retrofit answers on the main looper). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs in through SessionManager.login against the stub, as LoginActivity does. */
    protected User signIn(String email) {
        AtomicReference<Object> result = new AtomicReference<>();
        SessionManager.getInstance(context()).login(email, "password123", new SessionManager.AuthCallback() {
            @Override
            public void onSuccess(User user) {
                result.set(user);
            }

            @Override
            public void onError(NetworkError error) {
                result.set(error.getMessage());
            }
        });
        waitUntil(() -> result.get() != null);
        assertTrue("login failed: " + result.get(), result.get() instanceof User);
        return (User) result.get();
    }

    /** The text of the TextView with this id under root. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The view under root showing exactly this text, or null. */
    protected static View find(View root, String exact) {
        if (root instanceof TextView && exact.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Rows of one of the stub's in-memory tables: server state the app has no read route for. */
    @SuppressWarnings("unchecked")
    protected List<JsonObject> stubRows(String table) throws Exception {
        Object api = field(stub, "api");
        return (List<JsonObject>) field(field(api, "db"), table);
    }

    protected static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
