/*
 * Drives the launcher's start path end to end against the stub: the splash screen's hand-off to
 * login, a login typed into the form, and the jump to the main screen, printing each screen it
 * reaches. Each activity is built from the intent the previous one started. pointAtStub is called
 * again after Splash and Login are set up, because their init resets the server address to
 * production.
 */
package com.garvovel.hub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The app's start, as the launcher runs it: Splash, then Login, then (after a scripted login) Main.
 * Also the README's start command: `mvn -B test -Dtest=AppStartTest` prints each screen it reaches.
 */
public class AppStartTest extends AppTest {

    @Test
    public void splashOpensLoginAndLoginOpensMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        pointAtStub();
        // Runs the main looper 1500 ms ahead, so any work the splash posts with a delay up to that
        // long has run before the started intent is read.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent toLogin = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        System.out.println("Screen: LoginActivity");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        pointAtStub();
        ((EditText) login.findViewById(R.id.etUsername)).setText(System.getProperty("start.user", "fajar"));
        ((EditText) login.findViewById(R.id.etPassword)).setText("password123");
        login.findViewById(R.id.btnLogin).performClick();
        // The login reply arrives on the main looper, so waitUntil idles it until LoginActivity
        // has started another activity.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent toMain = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: MainActivity, role " + main.getCurrentRole());
    }
}
