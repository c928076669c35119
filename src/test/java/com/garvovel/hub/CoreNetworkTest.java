package com.garvovel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.garvovel.hub.model.TenantDto;
import com.garvovel.hub.model.User;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.network.ApiConfig;
import com.garvovel.hub.network.ApiService;
import com.garvovel.hub.network.NetworkCallback;
import com.garvovel.hub.network.NetworkError;
import com.garvovel.hub.session.SessionManager;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** ApiConfig's server forms, AuthInterceptor's header and 401 hand-off, NetworkError from a reply. */
public class CoreNetworkTest extends AppTest {

    /** ApiClient keeps its 401 handler across tests; drop the one this test's session registered. */
    @After
    public void dropUnauthorizedHandler() {
        ApiClient.setUnauthorizedHandler(null);
    }

    private static ApiService api() {
        return ApiClient.getInstance().getApiService();
    }

    @Test
    public void serverAddressForms() throws Exception {
        SharedPreferences prefs = context().getSharedPreferences("sbp_network_prefs", 0);
        // Scheme, path and spaces are dropped; the stub is reached at the address that remains.
        ApiConfig.saveServerIp(context(), " http://127.0.0.1:" + stub.port() + "/admin/login ");
        assertEquals(stub.baseUrl(), ApiConfig.getBaseUrl());
        assertEquals(stub.baseUrl(), prefs.getString("key_custom_server_ip", null));
        signIn("fajar@company.example");

        String[][] forms = {
                {"192.168.1.10", "http://192.168.1.10:8000/api/v1/"},
                {"hp://19.168.1.10:9000/", "http://192.168.1.10:9000/api/v1/"},
                {"hps://sbphub.company.example/api/v1", "https://sbphub.company.example/api/v1/"}};
        for (String[] form : forms) {
            ApiConfig.saveServerIp(context(), form[0]);
            assertEquals(form[0], form[1], ApiConfig.getBaseUrl());
        }
        ApiConfig.saveServerIp(context(), "  ");
        assertEquals("https://sbphub.company.example/api/v1/", ApiConfig.getBaseUrl());
        // Splash and Login start from production and forget the saved server.
        ApiConfig.init(context());
        assertEquals(ApiConfig.DEFAULT_PRODUCTION_URL, ApiConfig.getBaseUrl());
        assertNull(prefs.getString("key_custom_server_ip", null));

        // A client rebuild and a server change at the same time: neither waits on the other for good.
        Thread rebuild = new Thread(() -> { for (int i = 0; i < 200; i++) ApiClient.resetClient(); });
        Thread change = new Thread(() -> { for (int i = 0; i < 200; i++) ApiConfig.setEnvironment(ApiConfig.Environment.PRODUCTION); });
        rebuild.setDaemon(true);
        change.setDaemon(true);
        rebuild.start();
        change.start();
        rebuild.join(20_000);
        change.join(20_000);
        assertFalse("deadlocked", rebuild.isAlive() || change.isAlive());
    }

    @Test
    public void bearerTokenAndUnauthorizedHandOff() throws Exception {
        SessionManager session = SessionManager.getInstance(context());
        assertEquals("no token, no header", 401, api().getDeliveries(null, null).execute().code());
        User fajar = signIn("fajar@company.example");
        // The stub knows the driver only from "Authorization: Bearer <token>".
        assertEquals(6, api().getDeliveries(null, null).execute().body().getData().size());

        AtomicReference<NetworkError> missing = new AtomicReference<>();
        api().lookupTenant("TIDAK-ADA").enqueue(new NetworkCallback<TenantDto>() {
            @Override public void onSuccess(TenantDto data, String message) { throw new AssertionError(message); }
            @Override public void onError(NetworkError error) { missing.set(error); }
        });
        waitUntil(() -> missing.get() != null);
        assertEquals(NetworkError.Type.NOT_FOUND, missing.get().getType());
        assertEquals("Toko dengan kode TIDAK-ADA tidak ditemukan.", missing.get().getMessage());

        // saveUser (as after a profile photo upload) hands 401s to the session.
        session.saveUser(fajar);
        AtomicBoolean expired = new AtomicBoolean();
        session.addSessionListener(() -> expired.set(true));
        api().logout().execute(); // the token is revoked on the server, the app still holds it
        assertTrue(session.isLoggedIn());
        assertEquals(401, api().getDeliveries(null, null).execute().code());
        waitUntil(expired::get);
        assertFalse(session.isLoggedIn());
        assertNull(session.getCurrentUser());
    }
}
