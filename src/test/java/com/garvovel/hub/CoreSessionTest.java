/*
 * Exercises SessionManager and RoleNavigator against the stub and the app's shared preferences. It
 * covers a full login, restore, validate and logout cycle; rejected logins and how NetworkError
 * carries the reason; restoring a stored session and the five-minute inactivity timeout; and the
 * role rules that pick a screen or an allowed role. session() always goes through getInstance.
 * setInstance(null) simulates an app restart, so the next call builds a manager from what was
 * persisted.
 */
package com.garvovel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvovel.hub.model.User;
import com.garvovel.hub.navigation.RoleNavigator;
import com.garvovel.hub.navigation.RoleNavigator.Destination;
import com.garvovel.hub.network.ApiConfig;
import com.garvovel.hub.network.NetworkError;
import com.garvovel.hub.session.SessionManager;
import com.google.gson.Gson;

import org.junit.Test;

import okhttp3.ResponseBody;
import retrofit2.Response;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** SessionManager and RoleNavigator: login, validation, logout, stored session, timeout, roles. */
public class CoreSessionTest extends AppTest {

    /**
     * Goes through getInstance on each call, so after setInstance(null) the next call rebuilds the
     * manager from storage.
     */
    private SessionManager session() {
        return SessionManager.getInstance(context());
    }

    /** validateSession's outcome: the user, "invalid: message", or the NetworkError. */
    private Object validate() {
        AtomicReference<Object> r = new AtomicReference<>();
        session().validateSession(new SessionManager.ValidateCallback() {
            @Override public void onValid(User user) { r.set(user); }
            @Override public void onInvalid(String message) { r.set("invalid: " + message); }
            // A network error is stored as the NetworkError object itself, which keeps it apart
            // from a User and from the "invalid: " string.
            @Override public void onNetworkError(NetworkError error) { r.set(error); }
        });
        waitUntil(() -> r.get() != null);
        return r.get();
    }

    private NetworkError failedLogin(String email, String password) {
        AtomicReference<NetworkError> r = new AtomicReference<>();
        session().login(email, password, new SessionManager.AuthCallback() {
            // onSuccess throws, so an accepted login fails the test at once.
            @Override public void onSuccess(User user) { throw new AssertionError("login accepted"); }
            @Override public void onError(NetworkError error) { r.set(error); }
        });
        waitUntil(() -> r.get() != null);
        // Every refused login must leave no session behind; the check runs for each failure case.
        assertFalse(session().isLoggedIn());
        return r.get();
    }

    @Test
    public void loginValidateLogoutAgainstTheStub() {
        User fajar = signIn("fajar@company.example");
        // The token is kept so it can be put back by hand after the server has forgotten it.
        String token = session().getToken();
        // A new manager, as after an app restart, reads the token and the cached user back.
        SessionManager.setInstance(null);
        assertEquals(token, session().getToken());
        assertEquals("Fajar Nugroho", session().getCurrentUser().getName());
        assertEquals(Destination.MAIN_DELIVERY, RoleNavigator.determineDestination(session()));
        // validateSession asks the stub about the restored token; the user it returns must match
        // the signed-in one by id.
        assertEquals(fajar.getId(), ((User) validate()).getId());

        AtomicBoolean done = new AtomicBoolean();
        // logout completes asynchronously; the runnable flags completion and waitUntil idles the
        // main looper until it has run.
        session().logout(() -> done.set(true));
        waitUntil(done::get);
        assertFalse(session().isLoggedIn());
        assertNull(session().getCurrentUser());
        assertEquals(Destination.LOGIN, RoleNavigator.determineDestination(session()));
        // The server forgot the token: put back by hand, it gets a 401 and the session is wiped.
        session().saveSession(token, fajar);
        // A 401 during validation is reported through onInvalid, not onNetworkError.
        assertEquals("invalid: Sesi login telah berakhir. Silakan login kembali.", validate());
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void rejectedLoginsSayWhyAndStoreNothing() throws Exception {
        // A wrong password gets a 422 from the stub, which NetworkError maps to VALIDATION_ERROR
        // with the field's message as its text.
        NetworkError wrong = failedLogin("fajar@company.example", "salah");
        assertEquals(NetworkError.Type.VALIDATION_ERROR, wrong.getType());
        assertEquals(422, wrong.getStatusCode());
        assertEquals("Password salah.", wrong.getMessage());
        // Empty credentials give errors for both fields, kept in the order email then password;
        // the message is the first field's first entry.
        NetworkError empty = failedLogin("", "");
        assertEquals("Email wajib diisi.", empty.getMessage());
        assertEquals(Arrays.asList("email", "password"), new ArrayList<>(empty.getErrorResponse().getErrors().keySet()));
        // The first field error wins over a general message.
        NetworkError general = NetworkError.fromResponse(Response.error(422, ResponseBody.create(null,
                "{\"message\":\"The given data was invalid.\",\"errors\":{\"code\":[\"Kode wajib diisi.\"]}}")));
        // Response.error builds the 422 reply without any network call, so fromResponse is checked
        // on the raw body alone; the errors entry wins over the top-level message.
        assertEquals("Kode wajib diisi.", general.getMessage());
        // The server accepts the inactive driver's password; the app refuses the account.
        NetworkError inactive = failedLogin("agus@company.example", "password123");
        // The app's refusal of an inactive account comes back typed as FORBIDDEN.
        assertEquals(NetworkError.Type.FORBIDDEN, inactive.getType());
        // Nothing listens on the port: a transport failure.
        int closedPort;
        // Binding port 0 picks a free loopback port; closing the socket at once leaves nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        ApiConfig.setCustomBaseUrl("http://127.0.0.1:" + closedPort + "/api/v1/");
        NetworkError down = failedLogin("fajar@company.example", "password123");
        assertEquals(NetworkError.Type.NETWORK_FAILURE, down.getType());
        assertEquals(-1002, down.getStatusCode());
    }

    @Test
    public void storedSessionAndFiveMinuteTimeout() {
        // The cached user is written straight into the session preferences, in the snake_case form
        // Gson reads into User.
        String cached = "{\"id\":4,\"name\":\"Fajar Nugroho\",\"role\":\"delivery\",\"is_active\":true}";
        context().getSharedPreferences("sbp_use_session", 0).edit().putString("ahed_use_json", cached).commit();
        // A cached user without a token is not restored.
        assertNull(session().getCurrentUser());
        // With no token there is no session, so there is nothing to time out either.
        assertFalse(session().isSessionTimedOut());
        // A token of the older fallback store is taken over, and with it the cached user.
        context().getSharedPreferences("sbp_fallback_tokens", 0).edit()
                .putString("sanctum_bearer_token", "4|old").commit();
        // Drops the manager so the next call builds a new one that reads both preference stores
        // again.
        SessionManager.setInstance(null);
        assertEquals("4|old", session().getToken());
        assertEquals("Fajar Nugroho", session().getCurrentUser().getName());

        assertFalse("no activity recorded yet", session().isSessionTimedOut());
        // 4 × 60000 + 55000 = 295000 ms ago, 5 s inside the 300000 ms limit, so the session has
        // not timed out.
        lastActive(System.currentTimeMillis() - 4 * 60_000 - 55_000);
        assertFalse(session().isSessionTimedOut());
        // 5 × 60000 + 1 = 300001 ms ago, 1 ms past the limit, so the session has timed out.
        lastActive(System.currentTimeMillis() - 5 * 60_000 - 1);
        assertTrue(session().isSessionTimedOut());
        // recordActivity moves the last active time to now, which clears the timeout.
        session().recordActivity();
        assertFalse(session().isSessionTimedOut());
        session().clearSession();
        // clearSession resets the last active time to 0 and drops the token.
        assertEquals(0L, session().getLastActiveTime());
        assertNull(session().getToken());
        // After the logout a restart does not bring the fallback token back.
        SessionManager.setInstance(null);
        assertNull(session().getToken());
    }

    /**
     * Writes the last active time straight into the session preferences, so the timeout can be
     * tested without waiting.
     */
    private void lastActive(long millis) {
        context().getSharedPreferences("sbp_use_session", 0).edit().putLong("key_last_active_time", millis).commit();
    }

    @Test
    public void roleDecisions() {
        // The role strings vary in case ("Canvasing", "CANVASING", "DELIVERY"), so the checks
        // below also show that role matching ignores case.
        User sales = user("sales", true);
        User canvasing = user("Canvasing", true);
        User driver = user("delivery", true);
        User admin = user("admin", true);
        assertEquals(Destination.MAIN_SALES, RoleNavigator.determineDestinationForUser(sales));
        assertEquals(Destination.MAIN_CANVASING, RoleNavigator.determineDestinationForUser(canvasing));
        assertEquals(Destination.MAIN_DELIVERY, RoleNavigator.determineDestinationForUser(driver));
        // Admin, an unknown role and an inactive user with a known role all land on LOGIN.
        assertEquals(Destination.LOGIN, RoleNavigator.determineDestinationForUser(admin));
        assertEquals(Destination.LOGIN, RoleNavigator.determineDestinationForUser(user("delivery", false)));
        assertEquals(Destination.LOGIN, RoleNavigator.determineDestinationForUser(user("gudang", true)));

        // A sales user may take the canvasing role, which comes back in lowercase. A role a user
        // may not take falls back to the user's own role, and an inactive user gets null.
        assertEquals("canvasing", RoleNavigator.resolveAuthorizedRole(sales, "CANVASING"));
        assertEquals("sales", RoleNavigator.resolveAuthorizedRole(sales, "delivery"));
        assertEquals("delivery", RoleNavigator.resolveAuthorizedRole(driver, "sales"));
        assertNull(RoleNavigator.resolveAuthorizedRole(user("sales", false), "sales"));

        // A canvasing user may open sales, but a sales user may not open delivery, and admin may
        // not open even its own role.
        assertTrue(RoleNavigator.canAccessRole(canvasing, "sales"));
        assertFalse(RoleNavigator.canAccessRole(sales, "delivery"));
        assertTrue(RoleNavigator.canAccessRole(driver, "DELIVERY"));
        assertFalse(RoleNavigator.canAccessRole(driver, "sales"));
        assertFalse(RoleNavigator.canAccessRole(admin, "admin"));
    }

    /**
     * Builds a User through Gson from a small JSON object with a fixed id of 9, so only the role
     * and is_active vary.
     */
    private static User user(String role, boolean active) {
        return new Gson().fromJson("{\"id\":9,\"role\":\"" + role + "\",\"is_active\":" + active + "}", User.class);
    }
}
