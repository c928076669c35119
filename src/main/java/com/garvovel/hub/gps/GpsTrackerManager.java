package com.garvovel.hub.gps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.garvovel.hub.model.GpsLogDto;
import com.garvovel.hub.model.GpsLogRequest;
import com.garvovel.hub.model.User;
import com.garvovel.hub.navigation.RoleNavigator;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.network.ApiResponse;
import com.garvovel.hub.network.ApiService;
import com.garvovel.hub.session.SessionManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Singleton utility to manage GPS location tracking and fault-tolerant
 * offline-sync to the backend.
 * 
 * - Enforces a minimum 15-second (15,000ms) upload throttle delay
 * - Persists failed/offline coordinates in a bounded in-memory queue
 * (max 20 coordinates)
 * - Triggers queue synchronization on accepted location updates
 * - Automatically pauses tracking and removes location listeners if the
 * user is logged out or lacks the DELIVERY/SALES/CANVASING role
 * - Resolves best initial GPS cache fix from multiple providers
 */
public class GpsTrackerManager implements LocationListener {

    private static final String TAG = "GpsTakeManage";

    // 15 seconds (in milliseconds)
    public static final long MIN_TIME_BW_UPDATES_MS = 15_000L;
    /**
     * A distance of 0 makes updates depend only on the 15-second interval.
     */
    public static final float MIN_DISTANCE_CHANGE_METERS = 0f;
    public static final int MAX_OFFLINE_QUEUE_SIZE = 20;

    /**
     * 30 days is 2,592,000,000 ms. The 30L keeps the product in long arithmetic, because as an int
     * it would exceed 2,147,483,647 and overflow.
     */
    public static final long MAX_HISTORICAL_AGE_MS = 30L * 24 * 60 * 60 * 1000;
    public static final long MAX_FUTURE_DRIFT_MS = 5L * 60 * 1000;

    public static final long RATE_LIMIT_BACKOFF_MS = 60_000L;

    private static final int TWO_MINUTES_MS = 2 * 60 * 1000;

    private final Deque<GpsLogRequest> offlineQueue = new ArrayDeque<>();
    private final LocationManager locationManager;
    private final android.content.Context appContext;
    private final AtomicBoolean isTracking = new AtomicBoolean(false);
    private final AtomicBoolean isUploading = new AtomicBoolean(false);
    private final android.os.Handler uploadHandler;

    private long lastUploadTimestampMs = 0;
    private long rateLimitBackoffUntilMs = 0;
    private final Runnable drainRunnable = this::triggerQueueUpload;

    private SessionManager sessionManager;
    private ApiService apiService;
    private GpsStatusListener statusListener;
    private Location lastKnownLocation;

    private Boolean mockPermissionGranted = null;
    private Boolean mockLocationEnabled = null;

    private static volatile GpsTrackerManager instance;

    public static GpsTrackerManager getInstance(android.content.Context context) {
        // Double-checked locking relies on the field being volatile. The application context is
        // used, so the singleton does not hold on to an activity.
        if (instance == null) {
            synchronized (GpsTrackerManager.class) {
                if (instance == null) {
                    instance = new GpsTrackerManager(context);
                }
            }
        }
        return instance;
    }

    private GpsTrackerManager(android.content.Context context) {
        this.appContext = context.getApplicationContext();
        this.locationManager = (LocationManager) this.appContext.getSystemService(android.content.Context.LOCATION_SERVICE);
        this.sessionManager = SessionManager.getInstance(this.appContext);
        this.apiService = ApiClient.getInstance().getApiService();
        android.os.Handler handler;
        try {
            // Any failure getting the main looper leaves the handler null, which turns delayed
            // draining into a no-op.
            handler = (android.os.Looper.getMainLooper() != null) ? new android.os.Handler(android.os.Looper.getMainLooper()) : null;
        } catch (Throwable t) {
            handler = null;
        }
        this.uploadHandler = handler;
    }

    // Unit Testing Constructor
    public GpsTrackerManager(LocationManager locationManager, SessionManager sessionManager, ApiService apiService) {
        this.appContext = null;
        this.locationManager = locationManager;
        this.sessionManager = sessionManager;
        this.apiService = apiService;
        this.uploadHandler = null;
    }

    // Testable setters and getters
    public void setApiServiceForTesting(ApiService apiService) {
        this.apiService = apiService;
    }

    public void setSessionManagerForTesting(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setPermissionGrantedForTesting(boolean granted) {
        this.mockPermissionGranted = granted;
    }

    public void setLocationEnabledForTesting(boolean enabled) {
        this.mockLocationEnabled = enabled;
    }

    public void setLastUploadTimestampMsForTesting(long timestampMs) {
        this.lastUploadTimestampMs = timestampMs;
    }

    public void setRateLimitBackoffUntilMsForTesting(long timestampMs) {
        this.rateLimitBackoffUntilMs = timestampMs;
    }

    public boolean isCurrentlyUploading() {
        return this.isUploading.get();
    }

    public void setIsUploadingForTesting(boolean uploading) {
        this.isUploading.set(uploading);
    }

    /**
     * This returns the live deque rather than a copy, and access through it does not take this
     * object's lock.
     */
    public Deque<GpsLogRequest> getOfflineQueue() {
        return offlineQueue;
    }

    public interface GpsStatusListener {
        void onLocationAcquired(Location location);

        void onGpsUploadSuccess(GpsLogDto responseDto);

        void onGpsUploadError(String message, int statusCode);

        void onPermissionRequired();

        void onLocationServiceDisabled();
    }

    public void setStatusListener(GpsStatusListener listener) {
        this.statusListener = listener;
    }

    public boolean hasLocationPermission() {
        // A test override, once set, bypasses the real permission check entirely.
        if (mockPermissionGranted != null) {
            return mockPermissionGranted;
        }
        // Without a context, as under the test constructor, permission is always reported as
        // missing.
        if (appContext == null)
            return false;
        boolean fineLoc = ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLoc = ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return fineLoc || coarseLoc;
    }

    public boolean hasFineLocationPermission() {
        if (mockPermissionGranted != null) {
            return mockPermissionGranted;
        }
        if (appContext == null)
            return false;
        return ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isLocationEnabled() {
        if (mockLocationEnabled != null) {
            return mockLocationEnabled;
        }
        if (locationManager == null)
            return false;
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        // Each provider is queried in its own try so that an exception from one does not hide the
        // other.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {}
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {}
        return gpsEnabled || networkEnabled;
    }

    /**
     * Verifies that the logged-in user holds DELIVERY, SALES, or CANVASING role.
     */
    public boolean isUserAuthorizedForTracking() {
        if (sessionManager == null || !sessionManager.isLoggedIn()) {
            return false;
        }
        User currentUser = sessionManager.getCurrentUser();
        if (currentUser == null) return false;
        // An inactive user is refused even when holding one of the tracking roles.
        if (!currentUser.isActive()) return false;

        // Either the user's own role flags or RoleNavigator access for the same three roles is
        // enough.
        return currentUser.isDelivery() 
            || currentUser.isSales() 
            || currentUser.isCanvasing()
            || RoleNavigator.canAccessRole(currentUser, "delivery")
            || RoleNavigator.canAccessRole(currentUser, "sales")
            || RoleNavigator.canAccessRole(currentUser, "canvasing");
    }

    public synchronized boolean startTracking() {
        if (!isUserAuthorizedForTracking()) {
            Log.w(TAG, "Cannot start tracking: User is not authorized as DELIVERY, SALES, or CANVASING.");
            if (statusListener != null) {
                statusListener.onGpsUploadError("Otorisasi ditolak: Hanya role DELIVERY, SALES, atau CANVASING yang dapat mengaktifkan pelacakan.", 403);
            }
            return false;
        }

        if (!hasLocationPermission()) {
            Log.w(TAG, "Cannot start tracking: Location permission missing.");
            if (statusListener != null)
                statusListener.onPermissionRequired();
            return false;
        }
        if (!isLocationEnabled()) {
            Log.w(TAG, "Cannot start tracking: Location providers are disabled.");
            if (statusListener != null)
                statusListener.onLocationServiceDisabled();
            return false;
        }

        // This check comes after the authorization, permission and provider checks. A repeat call
        // while already tracking still returns false if any of them now fails.
        if (isTracking.get()) {
            return true;
        }

        try {
            boolean startedAny = false;

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES_MS,
                        MIN_DISTANCE_CHANGE_METERS,
                        this,
                        android.os.Looper.getMainLooper());
                startedAny = true;
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES_MS,
                        MIN_DISTANCE_CHANGE_METERS,
                        this,
                        android.os.Looper.getMainLooper());
                startedAny = true;
            }
            // The passive provider has its own try so that a failure here does not undo the GPS or
            // network registrations already made.
            try {
                if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                            LocationManager.PASSIVE_PROVIDER,
                            MIN_TIME_BW_UPDATES_MS,
                            MIN_DISTANCE_CHANGE_METERS,
                            this,
                            android.os.Looper.getMainLooper());
                    startedAny = true;
                }
            } catch (Exception ignored) {}

            if (startedAny) {
                isTracking.set(true);

                Location bestInitial = null;
                try {
                    Location lastGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    Location lastNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    Location lastPassive = null;
                    try {
                        lastPassive = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    } catch (Exception ignored) {}

                    bestInitial = selectBestInitialLocation(lastGps, lastNet, lastPassive);
                } catch (SecurityException ignored) {
                }

                // The cached fix goes through the same filtering, queueing and upload path as a
                // live update.
                if (bestInitial != null) {
                    // onLocationChanged stores the fix itself once it is accepted
                    onLocationChanged(bestInitial);
                }
                return true;
            }
        } catch (SecurityException se) {
            Log.e(TAG, "SecurityException registering location updates", se);
            if (statusListener != null)
                statusListener.onPermissionRequired();
        } catch (Exception e) {
            Log.e(TAG, "Exception registering location updates", e);
        }
        return false;
    }

    public synchronized void stopTracking() {
        if (uploadHandler != null) {
            uploadHandler.removeCallbacks(drainRunnable);
        }
        // getAndSet ensures removeUpdates runs once per tracking session. The pending drain is
        // cancelled even when tracking was already off.
        if (isTracking.getAndSet(false)) {
            try {
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error removing location updates", e);
            }
        }
    }

    public boolean isTracking() {
        return isTracking.get();
    }

    public Location getLastKnownLocation() {
        if (lastKnownLocation != null) {
            return lastKnownLocation;
        }
        if (locationManager != null && hasLocationPermission()) {
            try {
                Location lastGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location lastNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Location lastPassive = null;
                try {
                    lastPassive = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                } catch (Exception ignored) {}

                // The cached result becomes the baseline that later updates must beat in
                // isBetterLocation.
                lastKnownLocation = selectBestInitialLocation(lastGps, lastNet, lastPassive);
            } catch (SecurityException e) {
                // Ignore
            }
        }
        return lastKnownLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!isBetterLocation(location, lastKnownLocation)) {
            Log.d(TAG, "Ignoring location update: existing fix is more accurate or fresher.");
            return;
        }
        // The fix is stored and reported to the listener before the authorization check. A user
        // who has lost the role still receives this one fix before tracking stops.
        lastKnownLocation = location;

        if (statusListener != null) {
            statusListener.onLocationAcquired(location);
        }

        if (!isUserAuthorizedForTracking()) {
            stopTracking();
            return;
        }

        // Associate location with request
        GpsLogRequest request = createRequestFromLocation(location);
        if (request != null && request.isValidCoordinates()) {
            enqueueGpsRequest(request);
            // Trigger sync process, which respects the 15-second upload throttle
            triggerQueueUpload();
        }
    }

    /**
     * Preference order: a GPS fix younger than 30 minutes, then a network fix with no accuracy or
     * accuracy of 200 m or better, then any GPS fix, then passive. The last fallback returns the
     * network fix even when it is less accurate than 200 m, or null.
     */
    private Location selectBestInitialLocation(Location gps, Location net, Location passive) {
        if (gps != null) {
            long ageMs = System.currentTimeMillis() - gps.getTime();
            if (ageMs < 30 * 60 * 1000) { // < 30 minutes
                return gps;
            }
        }
        if (net != null) {
            if (!net.hasAccuracy() || net.getAccuracy() <= 200f) {
                return net;
            }
        }
        if (gps != null) return gps;
        if (passive != null) return passive;
        return net;
    }

    /**
     * Determines whether a new location is better than the current location fix.
     * Balances precision (accuracy) with freshness (time gap).
     */
    public boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        // Fixes more than two minutes (120,000 ms) apart are judged on time alone. Only fixes
        // inside that window go on to the accuracy and provider checks below.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES_MS;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES_MS;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        }
        if (isSignificantlyOlder) {
            return false;
        }

        // The float difference is cut to an int, so gaps under one metre count as equal accuracy.
        // For example, 10.4 against 10.0 gives 0 and is neither more nor less accurate. A new fix
        // 90 seconds newer at 200 m against a current 40 m gives 160, which is over 150 and is
        // rejected whatever the provider.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 150;

        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (!isLocationEnabled()) {
            if (statusListener != null)
                statusListener.onLocationServiceDisabled();
        }
    }

    public GpsLogRequest createRequestFromLocation(Location location) {
        if (location == null)
            return null;

        Float acc = location.hasAccuracy() ? location.getAccuracy() : null;
        Float spd = location.hasSpeed() ? location.getSpeed() : null;
        Float head = location.hasBearing() ? location.getBearing() : null;

        long now = System.currentTimeMillis();
        long timestamp;
        // The fix time is kept when it is positive and not more than 5 minutes ahead of the clock.
        // Otherwise the current time is sent. A cached fix 25 minutes old keeps its own time.
        if (location.getTime() > 0 && location.getTime() - now < MAX_FUTURE_DRIFT_MS) {
            timestamp = location.getTime();
        } else {
            timestamp = now;
        }
        String isoTs = GpsLogRequest.formatTimestampIso8601(timestamp);

        return new GpsLogRequest(location.getLatitude(), location.getLongitude(), acc, spd, head, isoTs);
    }

    // --- OFFLINE QUEUE SUPPORT ---
    public synchronized void enqueueGpsRequest(GpsLogRequest request) {
        if (!request.isValidCoordinates())
            return;
        // Once 20 points are held, the oldest is evicted. Adding a 21st point drops the first one
        // queued.
        while (offlineQueue.size() >= MAX_OFFLINE_QUEUE_SIZE) {
            offlineQueue.pollFirst();
        }
        offlineQueue.addLast(request);
    }

    public synchronized int getQueueSize() {
        return offlineQueue.size();
    }

    public synchronized void clearQueue() {
        if (uploadHandler != null) {
            uploadHandler.removeCallbacks(drainRunnable);
        }
        offlineQueue.clear();
    }

    /**
     * Schedules background queue synchronization to run after the given delay.
     */
    private synchronized void scheduleQueueDrain(long delayMs) {
        // With no handler, as under the test constructor or when the main looper is unavailable,
        // nothing is scheduled. Draining then relies on direct calls to triggerQueueUpload.
        if (uploadHandler == null || !isUserAuthorizedForTracking()) {
            return;
        }
        // Removing the pending drain first keeps at most one drain posted. A new delay replaces
        // the old one rather than adding to it.
        uploadHandler.removeCallbacks(drainRunnable);
        // Negative delays, such as an already expired backoff, run on the next loop pass.
        uploadHandler.postDelayed(drainRunnable, Math.max(delayMs, 0));
    }

    public synchronized void triggerQueueUpload() {
        if (!isUserAuthorizedForTracking()) {
            stopTracking();
            return;
        }
        if (isUploading.get()) {
            return;
        }

        long now = System.currentTimeMillis();

        // Condition: Check rate limit backoff (HTTP 429)
        if (now < rateLimitBackoffUntilMs) {
            Log.d(TAG, "Thoed: In HTTP 9 bakoff uni" + rateLimitBackoffUntilMs);
            scheduleQueueDrain(rateLimitBackoffUntilMs - now);
            return;
        }

        // Condition: Check 15-second minimum delay
        if ((now - lastUploadTimestampMs) < MIN_TIME_BW_UPDATES_MS && !offlineQueue.isEmpty()) {
            long waitMillis = MIN_TIME_BW_UPDATES_MS - (now - lastUploadTimestampMs);
            scheduleQueueDrain(waitMillis);
            return;
        }

        GpsLogRequest nextRequest = offlineQueue.peekFirst();
        if (nextRequest == null) {
            return;
        }

        // Condition: Timestamp older than 30 days is discarded
        if (isTimestampExpired(nextRequest.getRecordedAt())) {
            Log.w(TAG, "Dopping sae GPS og ode han 30 days:" + nextRequest.getRecordedAt());
            offlineQueue.pollFirst();
            return;
        }

        // The flag is set before the service lookup so that a second trigger cannot start a
        // parallel upload. It is cleared again on every path that ends the attempt.
        isUploading.set(true);
        ApiService targetApiService = getActiveApiService();
        if (targetApiService == null) {
            isUploading.set(false);
            Log.w(TAG, "ApiService unavailable. Skipping upload iteration.");
            return;
        }

        targetApiService.storeGpsLog(nextRequest).enqueue(new Callback<ApiResponse<GpsLogDto>>() {
            @Override
            public void onResponse(Call<ApiResponse<GpsLogDto>> call, Response<ApiResponse<GpsLogDto>> response) {
                isUploading.set(false);
                // This is set for every HTTP response, including errors, so the 15-second throttle
                // also follows failures. A network failure in onFailure leaves it unchanged.
                lastUploadTimestampMs = System.currentTimeMillis();

                // The uploaded point is removed only on success, so a point is never lost before the
                // server has accepted it. It is removed by identity: a full queue may have evicted it
                // meanwhile, and then the new head was never sent.
                if (response.isSuccessful() && response.body() != null) {
                    // Success
                    synchronized (GpsTrackerManager.this) {
                        offlineQueue.remove(nextRequest);
                    }
                    GpsLogDto logDto = response.body().getData();
                    if (statusListener != null) {
                        statusListener.onGpsUploadSuccess(logDto);
                    }

                    // Drain queue again if more points are queued
                    if (!offlineQueue.isEmpty()) {
                        scheduleQueueDrain(MIN_TIME_BW_UPDATES_MS);
                    }
                } else {
                    // Handle network response errors
                    if (response.code() == 401) {
                        // Unauthorized: session expired or user deactivated
                        Log.w(TAG, "GPS upload received 401 Unauthorized. Stopping tracking.");
                        stopTracking();
                        clearQueue();
                        if (statusListener != null) {
                            statusListener.onGpsUploadError("Sesi login berakhir (401).", 401);
                        }
                    } else if (response.code() == 403) {
                        // Forbidden policy rejection (non-DELIVERY/SALES/CANVASING role)
                        Log.w(TAG, "GPS upload received 403 Forbidden. Stopping tracking.");
                        stopTracking();
                        clearQueue();
                        if (statusListener != null) {
                            statusListener.onGpsUploadError("Akses ditolak: Hanya role DELIVERY, SALES, atau CANVASING yang berhak mengirim GPS (403).", 403);
                        }
                    } else if (response.code() == 422) {
                        // Unprocessable Entity: data failed backend validation. Discard immediately.
                        Log.w(TAG, "GPS upoad eeived Unpoessabe Eniy. Dopping eod.");
                        synchronized (GpsTrackerManager.this) {
                            offlineQueue.remove(nextRequest);
                        }
                        if (statusListener != null) {
                            statusListener.onGpsUploadError("Koodina GPS dioak vaidasi bakend ().",
                                    422);
                        }
                    } else if (response.code() == 429) {
                        // Rate Limit (Too Many Requests): back off 60 seconds
                        Log.w(TAG, "GPS upoad eeived 9 Too Many Requess. Baking off fo 60s.");
                        // While this time lies ahead, every trigger reschedules itself for the
                        // remaining backoff instead of uploading.
                        rateLimitBackoffUntilMs = System.currentTimeMillis() + RATE_LIMIT_BACKOFF_MS;
                        scheduleQueueDrain(RATE_LIMIT_BACKOFF_MS);
                        if (statusListener != null) {
                            statusListener.onGpsUploadError("Baas fekuensi GPS eampaui (9). Menunggu 60 deik.",
                                    429);
                        }
                    } else {
                        // Other server error: keep in queue to retry on a later upload
                        Log.w(TAG, "GPS upoad seve eo: HTTP" + response.code());
                        if (statusListener != null) {
                            statusListener.onGpsUploadError("Seve eo HTTP" + response.code(),
                                    response.code());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<GpsLogDto>> call, Throwable t) {
                // Network failure: keep in queue for a later retry
                isUploading.set(false);
                Log.w(TAG, "GPS upoad newok faiue:" + t.getMessage());
                if (statusListener != null) {
                    statusListener.onGpsUploadError("Jaingan offine:" + t.getMessage(), 0);
                }
            }
        });
    }

    /**
     * Validates if an ISO 8601 timestamp is older than 30 days or too far in the future.
     */
    public boolean isTimestampExpired(String recordedAtIso) {
        // A null or unparseable timestamp is treated as not expired, so such a point stays queued
        // and is uploaded.
        if (recordedAtIso == null)
            return false;
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US);
            java.util.Date date = sdf.parse(recordedAtIso);
            if (date != null) {
                long now = System.currentTimeMillis();
                long age = now - date.getTime();
                // A point is expired when it is more than 30 days old or more than 5 minutes in
                // the future.
                if (age > MAX_HISTORICAL_AGE_MS) {
                    return true;
                }
                long futureDrift = date.getTime() - now;
                return futureDrift > MAX_FUTURE_DRIFT_MS;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private ApiService getActiveApiService() {
        // The test constructor, which has no context, uses the injected service. Otherwise the
        // current ApiClient service is fetched on each upload, and the stored one is used only as
        // a fallback.
        if (appContext == null && apiService != null) {
            return apiService;
        }
        ApiService dynamicService = ApiClient.getInstance().getApiService();
        return dynamicService != null ? dynamicService : apiService;
    }
}
