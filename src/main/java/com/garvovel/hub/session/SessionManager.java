/*
 * Keeps the app's logged-in state: the bearer token lives in a TokenStorage, while the cached user
 * as JSON and the last-activity time live in a separate SharedPreferences. login, validateSession
 * and logout enqueue calls on an ApiService and send every outcome through postToMain, after
 * saving, refreshing or clearing the local session. The constructor gives ApiClient a provider
 * that reads the token from this manager; clearSession removes that provider and saveSession
 * installs it again. saveUser routes ApiClient's unauthorized signal to notifySessionExpired,
 * which clears the session and then tells each registered SessionListener.
 */
package com.garvovel.hub.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.garvovel.hub.model.AuthResponse;
import com.garvovel.hub.model.LoginRequest;
import com.garvovel.hub.model.User;
import com.garvovel.hub.model.UserResponse;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.network.ApiResponse;
import com.garvovel.hub.network.ApiService;
import com.garvovel.hub.network.NetworkError;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * SessionManager handles:
 * - Token storage/retrieval via TokenStorage
 * - Caching user details fetched from the profile API
 * - Token injection via ApiClient
 * - Session check & logout triggers
 */
public class SessionManager {

    /**
     * Five minutes in milliseconds, 300000, measured against the time stamped by recordActivity.
     */
    public static final long SESSION_TIMEOUT_MILLIS = 5 * 60 * 1000;
    private static final String KEY_LAST_ACTIVE_TIME = "key_last_active_time";
    private static final String PREF_USER = "sbp_use_session";
    private static final String KEY_CACHED_USER = "ahed_use_json";
    /**
     * Volatile so the unsynchronized first null check in getInstance sees a fully constructed
     * manager published by another thread.
     */
    private static volatile SessionManager instance;
    private final TokenStorage tokenStorage;
    private final SharedPreferences userPreferences;
    private final Gson gson;
    private final Handler mainHandler;
    /**
     * Guarded by this instance's lock; notifySessionExpired loops over a copy, so listeners added
     * or removed meanwhile do not affect that loop.
     */
    private final List<SessionListener> listeners;
    /**
     * In-memory copy of the user, rebuilt from the cached JSON at construction only when a
     * non-blank token exists.
     */
    private User currentUser;
    private final ApiService injectedApiService;

    /**
     * Creates a manager with the given dependencies; a null apiService falls back to ApiClient's.
     */
    public SessionManager(TokenStorage tokenStorage, SharedPreferences userPreferences, ApiService apiService) {
        this.listeners = new ArrayList<>();
        this.tokenStorage = tokenStorage;
        this.userPreferences = userPreferences;
        this.injectedApiService = apiService;
        this.gson = new Gson();
        // The handler stays null when no main Looper is returned or the Looper call throws, and
        // postToMain then runs callbacks on the calling thread.
        Handler handler = null;
        try {
            if (Looper.getMainLooper() != null) {
                handler = new Handler(Looper.getMainLooper());
            }
        } catch (Throwable ignore) {
            // No main looper available; callbacks run directly
        }
        this.mainHandler = handler;
        
        // Relies on tokenStorage and userPreferences being assigned above, and runs before the
        // token provider is installed.
        loadCachedUser();
        
        // Supply the stored token to ApiClient
        ApiClient.setTokenProvider(this::getToken);
    }

    /**
     * Double-checked lazy creation: the first caller's application context builds the
     * Context-backed token storage and the user preferences file, with a null ApiService so
     * requests use ApiClient's. Later calls ignore the context argument and return the existing
     * instance, including one placed through setInstance.
     */
    public static SessionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    Context appContext = context.getApplicationContext();
                    TokenStorage storage = new SecureTokenStorage(appContext);
                    SharedPreferences prefs = appContext.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);
                    instance = new SessionManager(storage, prefs, null);
                }
            }
        }
        return instance;
    }

    /**
     * Never creates an instance; it throws IllegalStateException until getInstance(Context) or
     * setInstance has supplied one.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    throw new IllegalStateException("SessionManage mus be iniiaized wih Conex fis.");
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the shared SessionManager instance.
     */
    public static synchronized void setInstance(SessionManager customInstance) {
        // Swapping the instance does not rebind ApiClient's token provider, which stays as last
        // set by a constructor, saveSession or clearSession.
        instance = customInstance;
    }

    /**
     * Save user details for session preservation
     */
    public synchronized void saveUser(User user) {
        // Unlike saveSession, this writes no token and no activity time. It is the only place in
        // this class that registers notifySessionExpired as ApiClient's unauthorized handler.
        this.currentUser = user;
        // A null user clears only the in-memory copy; the previously cached JSON remains, and
        // loadCachedUser would restore it while a token is present.
        if (userPreferences != null && user != null) {
            userPreferences.edit().putString(KEY_CACHED_USER, gson.toJson(user)).apply();
        }
        // Hook listener callback directly
        ApiClient.setUnauthorizedHandler(this::notifySessionExpired);
    }

    private ApiService getApiService() {
        // An injected service wins; otherwise ApiClient's shared service is fetched on every call.
        return injectedApiService != null ? injectedApiService : ApiClient.getInstance().getApiService();
    }

    private synchronized void loadCachedUser() {
        String token = tokenStorage != null ? tokenStorage.getToken() : null;
        // Without a non-blank token the cached JSON is ignored even if present, so getCurrentUser
        // returns null rather than a profile left over from a cleared token.
        if (token == null || token.trim().isEmpty() || userPreferences == null) {
            currentUser = null;
            return;
        }
        String json = userPreferences.getString(KEY_CACHED_USER, null);
        if (json != null) {
            try {
                // Malformed JSON is treated like a missing cache instead of failing construction.
                currentUser = gson.fromJson(json, User.class);
            } catch (Exception e) {
                currentUser = null;
            }
        }
    }

    public synchronized boolean isLoggedIn() {
        // A whitespace-only token such as " " counts as logged out.
        String token = getToken();
        return token != null && !token.trim().isEmpty();
    }

    /**
     * Retrieve bearer token from token storage.
     */
    public synchronized String getToken() {
        return tokenStorage != null ? tokenStorage.getToken() : null;
    }

    /**
     * Retrieve cached user profile details.
     */
    public synchronized User getCurrentUser() {
        return currentUser;
    }

    /**
     * Save bearer token and user profile locally.
     */
    public synchronized void saveSession(String token, User user) {
        if (tokenStorage != null) {
            tokenStorage.saveToken(token);
        }
        this.currentUser = user;
        if (userPreferences != null && user != null) {
            userPreferences.edit().putString(KEY_CACHED_USER, gson.toJson(user)).apply();
        }
        // Stamps a fresh activity time so a new login is not judged against an older stored value.
        recordActivity();
        // Reinstalls the provider that clearSession removed, so requests after a re-login carry
        // the new token.
        ApiClient.setTokenProvider(this::getToken);
    }

    public synchronized void recordActivity() {
        if (userPreferences != null) {
            userPreferences.edit().putLong(KEY_LAST_ACTIVE_TIME, System.currentTimeMillis()).apply();
        }
    }

    public synchronized long getLastActiveTime() {
        return userPreferences != null ? userPreferences.getLong(KEY_LAST_ACTIVE_TIME, 0L) : 0L;
    }

    public synchronized boolean isSessionTimedOut() {
        if (!isLoggedIn()) return false;
        long lastActive = getLastActiveTime();
        // Zero means no activity was recorded or it was cleared, which counts as not timed out.
        // Example: last active at 1000 and now at 301001 gives 300001 > 300000, so it is timed
        // out; exactly 300000 elapsed is not.
        if (lastActive <= 0) return false;
        return (System.currentTimeMillis() - lastActive) > SESSION_TIMEOUT_MILLIS;
    }

    /**
     * Same storage as saveUser but without registering the unauthorized handler; validateSession
     * uses it to store a refreshed profile.
     */
    public synchronized void updateUser(User user) {
        this.currentUser = user;
        if (userPreferences != null && user != null) {
            userPreferences.edit().putString(KEY_CACHED_USER, gson.toJson(user)).apply();
        }
    }

    /**
     * Clear cached token and user session.
     */
    public synchronized void clearSession() {
        if (tokenStorage != null) {
            tokenStorage.clearToken();
        }
        this.currentUser = null;
        if (userPreferences != null) {
            // Removing the activity time makes getLastActiveTime return 0, so isSessionTimedOut
            // reports false until recordActivity runs again.
            userPreferences.edit().remove(KEY_CACHED_USER).remove(KEY_LAST_ACTIVE_TIME).apply();
        }
        // After this, ApiClient has no token provider until saveSession runs.
        ApiClient.setTokenProvider(null);
    }

    /**
     * Interface for handling login response callback.
     */
    public interface AuthCallback {
        void onSuccess(User user);
        void onError(NetworkError error);
    }

    /**
     * Callback for session validation results.
     */
    public interface ValidateCallback {
        void onValid(User user);
        void onInvalid(String message);
        void onNetworkError(NetworkError error);
    }

    /**
     * Perform login via API request and store the resulting token and user.
     */
    public void login(String email, String password, AuthCallback callback) {
        LoginRequest request = new LoginRequest(email, password);
        // Nothing is stored on an HTTP error or a failure; the NetworkError built from the
        // response or throwable goes to onError.
        getApiService().login(request).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    AuthResponse authResponse = response.body();
                    User user = authResponse.getUser();
                    // The role and active checks run before saveSession, so a rejected account
                    // leaves no token behind and gets a FORBIDDEN 403 error.
                    if (user == null || !user.hasValidRole() || !user.isActive()) {
                        postToMain(() -> callback.onError(
                                new NetworkError(NetworkError.Type.FORBIDDEN, 403, "Otorisasi peran tidak valid atau akun tidak aktif.", null)
                        ));
                        return;
                    }
                    // The session is saved on the callback's thread before onSuccess is posted, so
                    // the token is in place when the caller reacts.
                    saveSession(authResponse.getToken(), authResponse.getUser());
                    postToMain(() -> callback.onSuccess(authResponse.getUser()));
                } else {
                    NetworkError error = NetworkError.fromResponse(response);
                    postToMain(() -> callback.onError(error));
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                NetworkError error = NetworkError.fromThrowable(t);
                postToMain(() -> callback.onError(error));
            }
        });
    }

    /**
     * Validates current saved session by requesting the user profile.
     * If successful, caches/updates profile. On 401/403 or an invalid account, clears session.
     */
    public void validateSession(ValidateCallback callback) {
        // Without a token no request is made, and onInvalid is reported instead.
        if (!isLoggedIn()) {
            postToMain(() -> callback.onInvalid("Tidak ada sesi aktif. Silakan login."));
            return;
        }

        getApiService().getProfile().enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                // A successful response lacking a body or user falls through to the code checks;
                // with a 2xx code it ends in onNetworkError and the session is kept.
                if (response.isSuccessful() && response.body() != null && response.body().getUser() != null) {
                    User verifiedUser = response.body().getUser();
                    // The account rules from login apply again, so a role or status change on the
                    // server ends the session locally.
                    if (!verifiedUser.hasValidRole() || !verifiedUser.isActive()) {
                        clearSession();
                        postToMain(() -> callback.onInvalid("Otorisasi peran tidak valid atau akun tidak aktif."));
                        return;
                    }
                    updateUser(verifiedUser);
                    postToMain(() -> callback.onValid(verifiedUser));
                } else if (response.code() == 401) {
                    clearSession();
                    postToMain(() -> callback.onInvalid("Sesi login telah berakhir. Silakan login kembali."));
                } else if (response.code() == 403) {
                    clearSession();
                    postToMain(() -> callback.onInvalid("Akun Anda tidak aktif atau telah dinonaktifkan."));
                } else {
                    NetworkError error = NetworkError.fromResponse(response);
                    postToMain(() -> callback.onNetworkError(error));
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                NetworkError error = NetworkError.fromThrowable(t);
                postToMain(() -> callback.onNetworkError(error));
            }
        });
    }

    public interface LogoutCallback {
        void onComplete();
    }

    /**
     * Call the backend logout API, then clear session credentials whatever the result.
     */
    public void logout(LogoutCallback callback) {
        // The local session stays intact until the request completes; both the response and
        // failure paths clear it, and a null callback is allowed.
        getApiService().logout().enqueue(new Callback<ApiResponse<Void>>() {
            @Override
            public void onResponse(Call<ApiResponse<Void>> call, Response<ApiResponse<Void>> response) {
                clearSession();
                if (callback != null) {
                    postToMain(callback::onComplete);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Void>> call, Throwable t) {
                clearSession();
                if (callback != null) {
                    postToMain(callback::onComplete);
                }
            }
        });
    }

    /**
     * Adds a session event listener.
     */
    public synchronized void addSessionListener(SessionListener listener) {
        // Null and already-registered listeners are ignored, so each listener gets at most one
        // expiry call per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a session event listener.
     */
    public synchronized void removeSessionListener(SessionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Handles session expiration event triggered globally from network layer.
     */
    public void notifySessionExpired() {
        // Listener calls go through postToMain: off the main thread they are posted and run after
        // the session is already cleared, while on the main thread they run inline with this lock
        // still held.
        synchronized (this) {
            // 1. Wipe cached auth tokens
            clearSession();
            // 2. Notify active listeners
            List<SessionListener> copy;
            synchronized (this) {
                copy = new ArrayList<>(listeners);
            }
            for (SessionListener listener : copy) {
                postToMain(listener::onSessionExpired);
            }
        }
    }

    /**
     * Every callback in this class goes through here; without a main handler the runnable runs at
     * once on the calling thread.
     */
    private void postToMain(Runnable runnable) {
        if (mainHandler == null) {
            runnable.run();
            return;
        }
        try {
            // On the main thread the runnable runs inline, below, keeping its order relative to the
            // caller's following code.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post(runnable);
                return;
            }
        } catch (Throwable t) {
            // If the looper check or post throws, the runnable runs on the current thread so the
            // callback is not lost. A throwing runnable is not run a second time.
        }
        runnable.run();
    }
}
