/*
 * Handles the logout flow for the main screen: a confirmation dialog built in code, then teardown
 * of GPS tracking, cached lists and stored preferences, and a jump to LoginActivity. performLogout
 * reads the current User from SessionManager to fill the dialog, and only its confirm button leads
 * to executeLogout. executeLogout stops the inactivity timer, clears shared and per-instance
 * state, and asks SessionManager to log out. The logout callback hops back to the UI thread to
 * call redirectToLogin, which starts a fresh task. The inactivity timer is one main-looper Handler
 * that resetInactivityTimer re-arms and stopInactivityTimer cancels.
 */
package com.garvovel.hub;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.garvovel.hub.gps.GpsTrackerManager;
import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.model.TenantPoDto;
import com.garvovel.hub.model.User;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements com.garvovel.hub.session.SessionListener {
    /**
     * Static, so every instance of this activity in the process shares the list and it outlives a
     * single screen until executeLogout clears it.
     */
    private static final List<DeliveryDto> localSalesDeliveries = new ArrayList<>();
    private GpsTrackerManager gpsTrackerManager;
    /**
     * Used by performLogout only when there is no user or the user's role is null; the default
     * "delivery" uppercases to DELIVERY, which selects the driver label and the GPS warning text.
     */
    private String currentRole = "delivery";
    /**
     * Per-instance caches that executeLogout empties together with the matching preference keys.
     */
    private final List<DeliveryDto> allDeliveriesCache = new ArrayList<>();
    private final List<TenantPoDto> localTenantPos = new ArrayList<>();

    /**
     * Bound to the main looper, so the timeout runnable posted here runs on the UI thread.
     */
    private final Handler sessionTimeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds and shows the confirmation dialog; nothing is stopped or cleared unless the user taps
     * the confirm button.
     */
    private void performLogout() {
        // Showing a dialog on an activity that is finishing or destroyed would fail, so the method
        // does nothing then.
        if (isFinishing() || isDestroyed()) return;
        
        // The user may be null; each read below checks for that and falls back to a default
        // instead of failing.
        User user = com.garvovel.hub.session.SessionManager.getInstance(this).getCurrentUser();
        
        // 1. Format user name
        String finalName = (user != null && user.getName() != null && !user.getName().trim().isEmpty()) 
                ? user.getName().trim() 
                : "Petugas SBP";
        
        // 2. Format role specifics
        String roleRaw = "";
        // The stored user role wins over currentRole, and it is trimmed and uppercased so " admin
        // " and "ADMIN" match the same branch below.
        if (user != null && user.getRole() != null) {
            roleRaw = user.getRole().trim().toUpperCase();
        } else if (currentRole != null) {
            roleRaw = currentRole.trim().toUpperCase();
        }
        
        String places = "";
        if (user != null) {
            // Branch takes priority over area; blank values count as missing, so places stays
            // empty when the user is null or both fields are blank.
            if (user.getBranch() != null && !user.getBranch().trim().isEmpty()) {
                places = user.getBranch().trim();
            } else if (user.getArea() != null && !user.getArea().trim().isEmpty()) {
                places = user.getArea().trim();
            }
        }
        
        String finalRoleLabel;
        String kontekstDescription;
        
        // The matches are exact after uppercasing, and any other value, including an empty one,
        // falls to the Sales Lapangan label. Only the two admin roles get the text without the GPS
        // warning.
        if ("ADMINISTRATOR".equals(roleRaw)) {
            finalRoleLabel = "Administrator Pusat";
            kontekstDescription = "Sesi kerja Anda pada perangkat ini akan diakhiri. Anda perlu masuk kembali untuk mengakses operasional SBP HUB.";
        } else if ("ADMIN".equals(roleRaw)) {
            finalRoleLabel = places.isEmpty() ? "Admin Cabang" : "Admin • " + places;
            kontekstDescription = "Sesi kerja Anda pada perangkat ini akan diakhiri. Anda perlu masuk kembali untuk mengakses operasional SBP HUB.";
        } else if ("DELIVERY".equals(roleRaw)) {
            String plate = "";
            if (user != null && user.getVehiclePlate() != null && !user.getVehiclePlate().trim().isEmpty()) {
                plate = " • " + user.getVehiclePlate().trim();
            }
            // With plate "AB 12" and branch "Pusat", the label becomes "Driver Delivery • AB 12 •
            // Pusat"; with neither, it is just "Driver Delivery".
            finalRoleLabel = "Driver Delivery" + plate + (places.isEmpty() ? "" : " • " + places);
            kontekstDescription = "Sesi kerja dan pengiriman lokasi GPS pada perangkat ini akan dihentikan. Pastikan tidak ada transaksi yang sedang diproses sebelum keluar.";
        } else if ("CANVASING".equals(roleRaw)) {
            finalRoleLabel = "Sales Canvasing" + (places.isEmpty() ? "" : " • " + places);
            kontekstDescription = "Sesi kerja dan pengiriman lokasi GPS pada perangkat ini akan dihentikan. Pastikan tidak ada transaksi yang sedang diproses sebelum keluar.";
        } else {
            finalRoleLabel = "Sales Lapangan" + (places.isEmpty() ? "" : " • " + places);
            kontekstDescription = "Sesi kerja dan pengiriman lokasi GPS pada perangkat ini akan dihentikan. Pastikan tidak ada transaksi yang sedang diproses sebelum keluar.";
        }
        
        // 3. Compute avatar initials (e.g., "AB")
        String[] nameParts = finalName.split("\\s+");
        String initials = "SB";
        // Two or more words take the first letter of each, so "Budi Santoso" gives "BS". A single
        // word takes up to its first two letters, so "Andi" gives "AN". The fallback name "Petugas
        // SBP" gives "PS".
        if (nameParts.length >= 2 && !nameParts[0].isEmpty() && !nameParts[1].isEmpty()) {
            initials = ("" + nameParts[0].charAt(0) + nameParts[1].charAt(0)).toUpperCase();
        } else if (nameParts.length >= 1 && !nameParts[0].isEmpty()) {
            initials = nameParts[0].substring(0, Math.min(2, nameParts[0].length())).toUpperCase();
        }

        // 4. Build the dialog view programmatically
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable rootBg = new android.graphics.drawable.GradientDrawable();
        rootBg.setColor(android.graphics.Color.parseColor("#FFFFFF"));
        // The rounded corners only show because the dialog window's own background is made
        // transparent after the dialog is created.
        rootBg.setCornerRadius(dpToPxDialog(12));
        rootBg.setStroke(dpToPxDialog(1), android.graphics.Color.parseColor("#D7DEE7"));
        root.setBackground(rootBg);
        
        // --- Header Block ---
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dpToPxDialog(20), dpToPxDialog(18), dpToPxDialog(20), dpToPxDialog(14));
        
        TextView titleTV = new TextView(this);
        titleTV.setText("Keluar dari Akun");
        titleTV.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
        titleTV.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.BOLD));
        titleTV.setTextColor(android.graphics.Color.parseColor("#182230"));
        header.addView(titleTV);
        
        TextView subtitleTV = new TextView(this);
        subtitleTV.setText("Konfirmasi pengakhiran sesi kerja");
        subtitleTV.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
        subtitleTV.setTextColor(android.graphics.Color.parseColor("#596579"));
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dpToPxDialog(2);
        subtitleTV.setLayoutParams(subLp);
        header.addView(subtitleTV);
        root.addView(header);
        
        // --- Header Divider ---
        View divider1 = new View(this);
        divider1.setBackgroundColor(android.graphics.Color.parseColor("#E2E8F0"));
        root.addView(divider1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPxDialog(1)));
        
        // --- Content Body Block ---
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dpToPxDialog(20), dpToPxDialog(16), dpToPxDialog(20), dpToPxDialog(18));
        
        // User profile strip box
        LinearLayout userBox = new LinearLayout(this);
        userBox.setOrientation(LinearLayout.HORIZONTAL);
        userBox.setGravity(android.view.Gravity.CENTER_VERTICAL);
        userBox.setPadding(dpToPxDialog(12), dpToPxDialog(10), dpToPxDialog(12), dpToPxDialog(10));
        android.graphics.drawable.GradientDrawable userBoxBg = new android.graphics.drawable.GradientDrawable();
        userBoxBg.setColor(android.graphics.Color.parseColor("#F8FAFC"));
        userBoxBg.setCornerRadius(dpToPxDialog(8));
        userBoxBg.setStroke(dpToPxDialog(1), android.graphics.Color.parseColor("#D7DEE7"));
        userBox.setBackground(userBoxBg);
        
        // User avatar TextView (rounded square with initials)
        TextView avatarTV = new TextView(this);
        avatarTV.setText(initials);
        avatarTV.setGravity(android.view.Gravity.CENTER);
        avatarTV.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
        avatarTV.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        avatarTV.setTextColor(android.graphics.Color.parseColor("#FFFFFF"));
        android.graphics.drawable.GradientDrawable avatarBg = new android.graphics.drawable.GradientDrawable();
        avatarBg.setColor(android.graphics.Color.parseColor("#003816"));
        avatarBg.setCornerRadius(dpToPxDialog(8));
        avatarTV.setBackground(avatarBg);
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dpToPxDialog(36), dpToPxDialog(36));
        avatarLp.rightMargin = dpToPxDialog(12);
        userBox.addView(avatarTV, avatarLp);
        
        // User Name & Role Vertical Column
        LinearLayout meta = new LinearLayout(this);
        meta.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the name column fill whatever space remains beside the
        // fixed 36-unit avatar.
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        meta.setLayoutParams(metaLp);
        
        TextView nameTV = new TextView(this);
        nameTV.setText(finalName);
        nameTV.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
        nameTV.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        nameTV.setTextColor(android.graphics.Color.parseColor("#182230"));
        // The name and role are kept to one line each, so long values do not stretch the profile
        // strip.
        nameTV.setSingleLine(true);
        meta.addView(nameTV);
        
        TextView roleTV = new TextView(this);
        roleTV.setText(finalRoleLabel);
        roleTV.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12);
        roleTV.setTextColor(android.graphics.Color.parseColor("#596579"));
        roleTV.setSingleLine(true);
        LinearLayout.LayoutParams roleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        roleLp.topMargin = dpToPxDialog(2);
        roleTV.setLayoutParams(roleLp);
        meta.addView(roleTV);
        
        userBox.addView(meta);
        LinearLayout.LayoutParams userBoxLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        userBoxLp.bottomMargin = dpToPxDialog(14);
        body.addView(userBox, userBoxLp);
        
        // Description text / Warning notice
        TextView descTV = new TextView(this);
        descTV.setText(kontekstDescription);
        descTV.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
        descTV.setTextColor(android.graphics.Color.parseColor("#182230"));
        descTV.setLineSpacing(0, 1.25f);
        body.addView(descTV);
        
        root.addView(body);
        
        // --- Footer Action Row Wrapper ---
        View divider2 = new View(this);
        divider2.setBackgroundColor(android.graphics.Color.parseColor("#E2E8F0"));
        root.addView(divider2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPxDialog(1)));
        
        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
        footer.setPadding(dpToPxDialog(16), dpToPxDialog(12), dpToPxDialog(16), dpToPxDialog(12));
        android.graphics.drawable.GradientDrawable footerBg = new android.graphics.drawable.GradientDrawable();
        footerBg.setColor(android.graphics.Color.parseColor("#F8FAFC"));
        float r = dpToPxDialog(12);
        // The eight values are corner pairs in the order top-left, top-right, bottom-right,
        // bottom-left. Only the bottom corners are rounded with r, matching the root's radius, so
        // the footer's fill does not poke out of the rounded frame.
        footerBg.setCornerRadii(new float[]{0f,0f, 0f,0f, r,r, r,r});
        footer.setBackground(footerBg);
        
        // "Batal" Button
        TextView btnBatal = new TextView(this);
        btnBatal.setText("Batal");
        btnBatal.setGravity(android.view.Gravity.CENTER);
        btnBatal.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
        btnBatal.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        btnBatal.setTextColor(android.graphics.Color.parseColor("#182230"));
        btnBatal.setMinHeight(dpToPxDialog(48));
        btnBatal.setPadding(dpToPxDialog(18), 0, dpToPxDialog(18), 0);
        android.graphics.drawable.GradientDrawable batalBg = new android.graphics.drawable.GradientDrawable();
        batalBg.setColor(android.graphics.Color.parseColor("#FFFFFF"));
        batalBg.setCornerRadius(dpToPxDialog(8));
        batalBg.setStroke(dpToPxDialog(1), android.graphics.Color.parseColor("#D7DEE7"));
        btnBatal.setBackground(batalBg);
        // Both buttons use zero width with equal weight, so they split the footer width evenly
        // apart from the 10-unit gap set on the cancel button.
        LinearLayout.LayoutParams btnBatalLp = new LinearLayout.LayoutParams(0, dpToPxDialog(48), 1.0f);
        btnBatalLp.rightMargin = dpToPxDialog(10);
        footer.addView(btnBatal, btnBatalLp);
        
        // "Keluar Akun" Button
        TextView btnKeluar = new TextView(this);
        btnKeluar.setText("Keluar Akun");
        btnKeluar.setGravity(android.view.Gravity.CENTER);
        btnKeluar.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
        btnKeluar.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        btnKeluar.setTextColor(android.graphics.Color.parseColor("#FFFFFF"));
        btnKeluar.setMinHeight(dpToPxDialog(48));
        btnKeluar.setPadding(dpToPxDialog(18), 0, dpToPxDialog(18), 0);
        android.graphics.drawable.GradientDrawable keluarBg = new android.graphics.drawable.GradientDrawable();
        keluarBg.setColor(android.graphics.Color.parseColor("#B42318"));
        keluarBg.setCornerRadius(dpToPxDialog(8));
        btnKeluar.setBackground(keluarBg);
        LinearLayout.LayoutParams btnKeluarLp = new LinearLayout.LayoutParams(0, dpToPxDialog(48), 1.0f);
        footer.addView(btnKeluar, btnKeluarLp);
        
        root.addView(footer);
        
        // Being cancelable, a back press or an outside tap dismisses the dialog just like Batal,
        // and no logout happens.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(root)
                .setCancelable(true)
                .create();
                
        if (alertDialog.getWindow() != null) {
            // The default window background would draw a rectangle behind the rounded root, so it
            // is replaced with a transparent one.
            alertDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        
        // Cancelling only closes the dialog and leaves the session, GPS and caches untouched.
        btnBatal.setOnClickListener(v -> alertDialog.dismiss());
        
        btnKeluar.setOnClickListener(v -> {
            // Prevent double clicks
            btnKeluar.setEnabled(false);
            btnBatal.setEnabled(false);
            btnKeluar.setText("Mengakhiri Sesi...");
            
            // The dialog is dismissed before teardown so it is not left attached when the activity
            // later finishes during the redirect.
            alertDialog.dismiss();
            executeLogout();
        });
        
        alertDialog.show();
    }

    /**
     * Called only from the confirm button; it tears down local state first and then hands off to
     * SessionManager, whose callback finishes the flow.
     */
    private void executeLogout() {
        // The timer is cancelled first so the timeout cannot fire while logout is already in
        // progress.
        stopInactivityTimer();
        
        // Stop GPS
        if (gpsTrackerManager != null) {
            gpsTrackerManager.stopTracking();
            // Tracking is stopped before the queue is cleared, so no new location is queued after
            // the clear.
            gpsTrackerManager.clearQueue();
        }

        // Clear local session caches and SharedPreferences
        localTenantPos.clear();
        // This static list would otherwise survive into the next login in the same process,
        // because it is not tied to this activity instance.
        localSalesDeliveries.clear();
        allDeliveriesCache.clear();
        // These keys mirror the in-memory lists just cleared, so nothing is reloaded from storage
        // on the next start. apply() writes in the background and does not block the UI thread.
        getSharedPreferences("sbp_hub_prefs", MODE_PRIVATE).edit()
                .remove("pref_tenant_po_list")
                .remove("pref_local_sales_deliveries")
                .remove("selected_sales_mode")
                .apply();
        
        Toast.makeText(this, "Mengakhiri sesi...", Toast.LENGTH_SHORT).show();
        // The logout callback may come from any thread, so the redirect is posted to the UI thread
        // before it starts an activity. A null message means no extra toast beyond the one just
        // shown.
        com.garvovel.hub.session.SessionManager.getInstance(MainActivity.this).logout(() -> {
            runOnUiThread(() -> redirectToLogin(null));
        });
    }
    
    private void resetInactivityTimer() {
        sessionTimeoutHandler.removeCallbacks(sessionTimeoutRunnable);
        // Removing first keeps at most one pending timeout, and each call pushes the deadline to
        // 300000 ms, or five minutes, from now.
        sessionTimeoutHandler.postDelayed(sessionTimeoutRunnable, 300000);
    }
    
    private void stopInactivityTimer() {
        // This cancels any pending timeout without re-arming it, and it does nothing if none is
        // pending.
        sessionTimeoutHandler.removeCallbacks(sessionTimeoutRunnable);
    }
    
    private void redirectToLogin(String message) {
        // A null or empty message skips the toast, which is the path executeLogout takes.
        if (message != null && !message.isEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every existing activity in the task, so
        // pressing back from the login screen cannot reopen the logged-out screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // finish() also ends this instance directly, so it does not linger if the task clear has
        // not yet removed it.
        finish();
    }

}
