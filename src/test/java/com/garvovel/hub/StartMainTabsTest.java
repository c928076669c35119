/*
 * Robolectric tests that sign in as each role, open Main with the kept sales mode, and click the
 * four bottom tabs from last to first. After each click exactly the tapped tab's screen must be
 * visible and the other three gone. The catalog tab swaps the scroll view for the checkout bar, so
 * those two views and the role container are checked per tab.
 */
package com.garvovel.hub;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Main for each role: the four bottom tabs each show their own screen. */
public class StartMainTabsTest extends AppTest {

    /**
     * Index i here pairs with screens[i] passed to tapEveryTab.
     */
    private static final int[] TABS = {R.id.navTab1, R.id.navTab2, R.id.navTab3, R.id.navTab4};

    /** Signs in, opens Main in the kept mode and taps every tab, last to first. */
    private void tapEveryTab(String email, String mode, String role, int container, int... screens) {
        signIn(email);
        if (mode != null) {
            // Written before Main is built so Main reads the mode during setup; null skips it for
            // the delivery role.
            context().getSharedPreferences("sbp_hub_prefs", 0).edit().putString("selected_sales_mode", mode).commit();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(role, main.getCurrentRole());
        // Going last to first ends on tab 0, whose screen was showing at start, so switching back
        // to it is covered too.
        for (int tab = TABS.length - 1; tab >= 0; tab--) {
            main.findViewById(TABS[tab]).performClick();
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < screens.length; i++) {
                // The message names role, tab and screen so a failure points at the exact pair.
                assertEquals(role + " tab " + tab + " screen " + i, i == tab ? View.VISIBLE : View.GONE,
                        main.findViewById(screens[i]).getVisibility());
            }
            // The catalog stands outside the scroll view, which it replaces on its tab.
            boolean katalog = screens[tab] == R.id.viewSalesKatalog;
            assertEquals(katalog ? View.GONE : View.VISIBLE, main.findViewById(R.id.mainScrollView).getVisibility());
            assertEquals(katalog ? View.VISIBLE : View.GONE, main.findViewById(R.id.katalogCheckoutBar).getVisibility());
            // Off the catalog tab the role's container must stay visible around the screen.
            if (!katalog) assertEquals(View.VISIBLE, main.findViewById(container).getVisibility());
        }
        // The tabs' loads answer without a crash.
        long settled = System.currentTimeMillis() + 1000;
        // Used as a one-second pause so the loads the tabs started can finish within the test.
        waitUntil(() -> System.currentTimeMillis() > settled);
    }

    @Test
    public void deliveryTabs() {
        tapEveryTab("fajar@company.example", null, "delivery", R.id.containerDelivery,
                R.id.viewDelivList, R.id.viewDelivPos, R.id.viewDelivPod, R.id.viewDelivAkun);
    }

    @Test
    public void salesTabs() {
        tapEveryTab("dimas@company.example", "sales", "sales", R.id.containerSales,
                R.id.viewSalesHome, R.id.viewSalesKatalog, R.id.viewSalesOrder, R.id.viewSalesAkun);
    }

    @Test
    public void canvasingTabs() {
        tapEveryTab("canvasing@company.example", "canvasing", "canvasing", R.id.containerSales,
                R.id.viewSalesHome, R.id.viewSalesKatalog, R.id.viewSalesOrder, R.id.viewSalesAkun);
    }
}
