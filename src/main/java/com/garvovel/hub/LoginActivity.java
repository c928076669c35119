/*
 * Signs a user in from the login screen: inputs are checked locally, short usernames are turned
 * into full email addresses, and the pair is passed to SessionManager's login with a callback. The
 * button and both fields are locked while the request runs and unlocked in either callback. On
 * success, administrators are logged straight back out and shown a dialog that can open the web
 * portal in a browser; sales and canvasing users have their stored mode cleared and go to
 * MainActivity with a prompt flag; all other users go to MainActivity directly. Failures are shown
 * on the fields, as a connection dialog, or as a toast.
 */
package com.garvovel.hub;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.garvovel.hub.model.User;
import com.garvovel.hub.network.ApiConfig;
import com.garvovel.hub.network.ApiResponse;
import com.garvovel.hub.network.NetworkError;
import com.garvovel.hub.session.SessionManager;

import java.util.List;
import java.util.Map;

/**
 * Activity Masuk Aplikasi SBP HUB.
 * Mendukung role Sales, Canvasing dan Delivery; Administrator dialihkan ke Web Portal.
 * Dilengkapi dengan pemetaan username singkat dan penanganan error spesifik.
 */
public class LoginActivity extends AppCompatActivity {

    public static final String EXTRA_ROLE = "extra_role";
    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_SALES = "sales";
    public static final String ROLE_CANVASING = "canvasing";
    public static final String ROLE_DELIVERY = "delivery";
    /**
     * Intent extra set to true only for sales or canvasing users when starting MainActivity; it is
     * never set for other roles.
     */
    public static final String EXTRA_PROMPT_SALES_MODE = "prompt_sales_mode";

    private EditText etUsername;
    private EditText etPassword;
    private MaterialButton btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Pastikan ApiConfig terinisialisasi
        ApiConfig.init(this);
        
        setContentView(R.layout.activity_login);

        // Mengatur warna status bar dan navigation bar
        Window window = getWindow();
        // The flag is needed for the two colour calls below to take effect; the status bar and
        // navigation bar get the same green.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.sbp_wave_green));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.sbp_wave_green));

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);

        // Each tap runs the whole login path; repeated taps during a request are blocked because
        // setLoadingState disables the button.
        btnLogin.setOnClickListener(v -> performLogin());

        // Cek apakah ada pemberitahuan timeout dari Intent
        String timeoutNotice = getIntent().getStringExtra("extra_timeout_reason");
        // A caller can pass a message under "extra_timeout_reason"; when it is absent or empty,
        // nothing is shown.
        if (!TextUtils.isEmpty(timeoutNotice)) {
            Toast.makeText(this, timeoutNotice, Toast.LENGTH_LONG).show();
        }
    }

    private void performLogin() {
        // Both inputs are trimmed, so a password with leading or trailing spaces is sent without
        // them; null text becomes empty and fails the checks below.
        String emailInput = etUsername.getText() != null ? etUsername.getText().toString().trim() : "";
        String passInput = etPassword.getText() != null ? etPassword.getText().toString().trim() : "";

        // Validasi lokal antarmuka (Cepat dan Praktis)
        if (TextUtils.isEmpty(emailInput)) {
            etUsername.setError("Email / Username wajib diisi.");
            etUsername.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(passInput)) {
            etPassword.setError("Password wajib diisi.");
            etPassword.requestFocus();
            return;
        }

        // Pemetaan username singkat menjadi email resmi
        String targetEmail = emailInput;
        // The matching ignores case, and the first branch that matches wins, so each alias maps to
        // one fixed address. For example, "Driver" becomes the delivery address. "user1" has no @,
        // so it falls through to the last branch and gets the default domain added. Any input
        // containing @ that is not an alias is sent unchanged.
        if ("admin".equalsIgnoreCase(emailInput)) {
            targetEmail = "admin.pusat@hq.example";
        } else if ("sales".equalsIgnoreCase(emailInput) || "dimas".equalsIgnoreCase(emailInput)) {
            targetEmail = "dimas@company.example";
        } else if ("canvasing".equalsIgnoreCase(emailInput) || "canvasser".equalsIgnoreCase(emailInput) ||
                "canvas".equalsIgnoreCase(emailInput) || "eko".equalsIgnoreCase(emailInput)) {
            targetEmail = "canvasing@company.example";
        } else if ("fajar".equalsIgnoreCase(emailInput) || "delivery".equalsIgnoreCase(emailInput) ||
                "driver".equalsIgnoreCase(emailInput)) {
            targetEmail = "fajar@company.example";
        } else if ("rina".equalsIgnoreCase(emailInput) || "arina".equalsIgnoreCase(emailInput)) {
            targetEmail = "rina@company.example";
        } else if ("wulan".equalsIgnoreCase(emailInput)) {
            targetEmail = "wulan@company.example";
        } else if (!emailInput.contains("@")) {
            // Username tanpa @ dilengkapi dengan domain bawaan
            targetEmail = emailInput + "@company.example";
        }

        // The UI is locked before the request starts; each callback unlocks it again unless the
        // activity is already finishing.
        setLoadingState(true);

        SessionManager.getInstance(this).login(targetEmail, passInput, new SessionManager.AuthCallback() {
            @Override
            public void onSuccess(User user) {
                // The result can arrive after the activity has been closed, so UI work is skipped
                // in that case.
                if (isFinishing()) return;
                setLoadingState(false);

                // The role is lowercased for the comparisons below; a null user or a null role
                // falls back to delivery, which leads to the plain welcome path. A missing name
                // falls back to "Pengguna".
                String role = (user != null && user.getRole() != null) ? user.getRole().toLowerCase() : ROLE_DELIVERY;
                String name = (user != null && user.getName() != null) ? user.getName() : "Pengguna";

                // A user counts as admin through the isAdmin flag or the role text "admin" or
                // "administrator". The session is logged out, with no callback, before the dialog,
                // so no admin session stays active in the app.
                if (user != null && (user.isAdmin() || ROLE_ADMIN.equalsIgnoreCase(role) || "administrator".equalsIgnoreCase(role))) {
                    // Admin / Administrator: Aplikasi Android Ditiadakan, Redirect ke Web Portal
                    SessionManager.getInstance(LoginActivity.this).logout(null);
                    
                    // The dialog is not cancelable, so only its buttons close it, and the user
                    // stays on the login screen afterwards.
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle("Akses Web Portal Khusus Administrator")
                            .setMessage("Halo " + name + ",\n\nMenu Administrator & Admin pada aplikasi mobile telah ditiadakan dan dialihkan sepenuhnya ke Web Portal Resmi SBP HUB.\n\nSilakan buka Web Portal melalui browser untuk mengelola Surat Jalan, Master Harga, Radar GPS, dan Akun:\nhttps://webportal.example/admin")
                            .setCancelable(false)
                            .setPositiveButton("Buka Web Portal", (dialog, which) -> {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://webportal.example/admin"));
                                startActivity(browserIntent);
                            })
                            .setNegativeButton("Tutup", null)
                            .show();
                    // Returning here keeps administrators from reaching MainActivity.
                    return;
                }

                // Cek apakah user termasuk Sales atau Canvasing
                boolean hasUnifiedSalesCanvasing = (user != null && (user.isSales() || user.isCanvasing() || ROLE_SALES.equalsIgnoreCase(role) || ROLE_CANVASING.equalsIgnoreCase(role)));

                // For sales or canvasing users, "selected_sales_mode" is removed from
                // "sbp_hub_prefs" before MainActivity starts, so no earlier choice is left stored.
                if (hasUnifiedSalesCanvasing) {
                    // Reset mode terpilih agar pilihan Sales vs Canvasing muncul kembali
                    getSharedPreferences("sbp_hub_prefs", MODE_PRIVATE).edit().remove("selected_sales_mode").apply();
                    Toast.makeText(LoginActivity.this, "Selamat datang, " + name + ". Silakan pilih mode operasional.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginActivity.this, "Selamat datang, " + name + " (" + role.toUpperCase() + ")", Toast.LENGTH_SHORT).show();
                }

                // Masuk ke halaman utama
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                if (hasUnifiedSalesCanvasing) {
                    intent.putExtra(EXTRA_PROMPT_SALES_MODE, true);
                }
                // NEW_TASK together with CLEAR_TASK clears the existing task, so Back from
                // MainActivity does not return to this screen; finish() also closes this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(NetworkError error) {
                if (isFinishing()) return;
                setLoadingState(false);

                // For validation errors, only the first message in the "email" and "password"
                // lists is placed on the fields. The email message goes on the username field even
                // when the typed alias was mapped to another address. The general message is then
                // shown as a toast as well.
                if (error.getType() == NetworkError.Type.VALIDATION_ERROR) {
                    // Tampilkan pesan kesalahan field-level spesifik dari server
                    ApiResponse<?> resp = error.getErrorResponse();
                    if (resp != null && resp.getErrors() != null) {
                        Map<String, List<String>> errors = resp.getErrors();
                        if (errors.containsKey("email") && errors.get("email") != null && !errors.get("email").isEmpty()) {
                            etUsername.setError(errors.get("email").get(0));
                        }
                        if (errors.containsKey("password") && errors.get("password") != null && !errors.get("password").isEmpty()) {
                            etPassword.setError(errors.get("password").get(0));
                        }
                    }
                    Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                } else if (error.getType() == NetworkError.Type.NETWORK_FAILURE) {
                    // Server tidak dapat dihubungi
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle("Gagal Terhubung ke Server")
                            .setMessage("Aplikasi tidak dapat menghubungi server backend Cloudflare:\n" 
                                    + ApiConfig.getBaseUrl() + "\n\nPastikan koneksi internet aktif dan server Cloudflare Tunnel sedang berjalan.")
                            .setPositiveButton("Coba Lagi", null)
                            .show();
                } else {
                    // Any other error type only shows its message; the fields keep their input so
                    // the user can retry.
                    Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The null checks cover calls made before the views have been looked up in onCreate.
     */
    private void setLoadingState(boolean isLoading) {
        if (btnLogin != null) {
            btnLogin.setEnabled(!isLoading);
            btnLogin.setText(isLoading ? "Menghubungkan Server..." : "Masuk ke Aplikasi");
        }
        if (etUsername != null) etUsername.setEnabled(!isLoading);
        if (etPassword != null) etPassword.setEnabled(!isLoading);
    }
}
