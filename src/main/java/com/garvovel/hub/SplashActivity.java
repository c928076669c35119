/*
 * Splash screen that plays entry animations, initializes ApiConfig and, after 1400 ms, decides
 * where to send the user. With no session or an inactive one it opens login; otherwise it asks the
 * server to validate the session and opens the main screen or login from the result and the user's
 * role. When the server cannot be reached it routes by the cached user instead. Both navigation
 * methods share hasNavigated, so only the first route taken starts an activity.
 */
package com.garvovel.hub;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.garvovel.hub.model.User;
import com.garvovel.hub.navigation.RoleNavigator;
import com.garvovel.hub.network.ApiConfig;
import com.garvovel.hub.network.NetworkError;
import com.garvovel.hub.session.SessionManager;

public class SplashActivity extends AppCompatActivity {
    private ImageView ivHeaderWave;
    private ImageView ivFooterWave;
    private ImageView ivSplashLogo;
    /**
     * Set by the first navigation; later navigation calls and the delayed check do nothing once it
     * is true.
     */
    private boolean hasNavigated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Window window = getWindow();
        // This flag is needed for the status and navigation bar colors set below to take effect.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.sbp_wave_green));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.sbp_wave_green));

        ivHeaderWave = findViewById(R.id.ivHeaderWave);
        ivFooterWave = findViewById(R.id.ivFooterWave);
        ivSplashLogo = findViewById(R.id.ivSplashLogo);

        // Trigger entry animations
        startSplashAnimations();

        // Initialize ApiConfig
        ApiConfig.init(this);

        // Wait 1400 milliseconds, then verify the session and role mapping
        new Handler(Looper.getMainLooper()).postDelayed(this::checkSessionAndNavigate, 1400);
    }

    /**
     * Session guard:
     * 1. Route existing sessions by cached user role on network error.
     * 2. Send the user to login when the server rejects the session.
     * 3. Enforce the inactivity timeout.
     */
    private void checkSessionAndNavigate() {
        // The delayed check can fire after the user has already left, so a finishing activity is
        // skipped.
        if (hasNavigated || isFinishing()) return;

        SessionManager sessionManager = SessionManager.getInstance(this);

        if (!sessionManager.isLoggedIn()) {
            navigateToLogin(null);
            return;
        }

        // Check if session has timed out due to inactivity
        if (sessionManager.isSessionTimedOut()) {
            // The session is cleared before leaving so login starts without stale credentials; the
            // message travels as an intent extra.
            sessionManager.clearSession();
            navigateToLogin("Sesi telah berakhir karena tidak membuka aplikasi selama lebih dari 5 menit. Silakan login kembali.");
            return;
        }

        // Update last activity timestamp on successful launch within limits
        sessionManager.recordActivity();

        // Ask the server whether the session is still valid
        sessionManager.validateSession(new SessionManager.ValidateCallback() {
            @Override
            public void onValid(User user) {
                // Confirmed authenticated session, direct them to correct portal
                RoleNavigator.Destination destination = RoleNavigator.determineDestinationForUser(user);
                // Every non-login destination opens MainActivity; the destination itself is not
                // passed on.
                if (destination != RoleNavigator.Destination.LOGIN) {
                    navigateToMain();
                } else {
                    sessionManager.clearSession();
                    navigateToLogin(null);
                }
            }

            @Override
            public void onInvalid(String reason) {
                // The server's reason is not forwarded, so login opens without a message.
                navigateToLogin(null);
            }

            @Override
            public void onNetworkError(NetworkError error) {
                // Offline: keep them logged in and route by the cached user profile
                User cachedUser = sessionManager.getCurrentUser();
                RoleNavigator.Destination destination = RoleNavigator.determineDestinationForUser(cachedUser);

                if (destination != RoleNavigator.Destination.LOGIN) {
                    navigateToMain();
                } else {
                    // No known role profile - redirect to Login
                    sessionManager.clearSession();
                    navigateToLogin(null);
                }
            }
        });
    }

    /**
     * synchronized makes the check-and-set of hasNavigated atomic, so concurrent callbacks cannot
     * both start an activity. The reason is attached under "extra_timeout_reason" only when it is
     * not blank.
     */
    private synchronized void navigateToLogin(String reason) {
        if (hasNavigated || isFinishing()) return;
        hasNavigated = true;
        
        Intent intent = new Intent(this, LoginActivity.class);
        if (reason != null && !reason.trim().isEmpty()) {
            intent.putExtra("extra_timeout_reason", reason);
        }
        // Clearing the task leaves the splash out of the back stack, so Back never returns here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private synchronized void navigateToMain() {
        if (hasNavigated || isFinishing()) return;
        hasNavigated = true;
        
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Views start offset and transparent, then move to their layout positions. Waves slide 500 px
     * in over 850 ms; the logo scales from half size with an overshoot of tension 1.4, starting
     * 200 ms late and running 1050 ms, so it settles at 1250 ms, before the 1400 ms session check.
     */
    private void startSplashAnimations() {
        // Initial settings
        ivHeaderWave.setTranslationY(-500f);
        ivHeaderWave.setAlpha(0f);
        ivFooterWave.setTranslationY(500f);
        ivFooterWave.setAlpha(0f);
        ivSplashLogo.setScaleX(0.5f);
        ivSplashLogo.setScaleY(0.5f);
        ivSplashLogo.setAlpha(0f);

        // Waves: slide in with deceleration
        ivHeaderWave.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(850)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        // Mirrors the header wave, sliding up from below.
        ivFooterWave.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(850)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        // Logo zoom & fade: overshoot spring effect
        ivSplashLogo.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(1050)
                .setStartDelay(200)
                .setInterpolator(new OvershootInterpolator(1.4f))
                .start();
    }
}
