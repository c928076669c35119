/*
 * Lets a signed-in sales user register a new outlet and see the list of outlets loaded from the
 * server. The registration dialog takes the sales user from the session and a location from the
 * GPS tracker or the platform location service. It checks the entered name and coordinates against
 * the tenants held in cachedTenants, then posts a PENDING tenant request. A successful post adds
 * the new tenant to cachedTenants and reloads the list through loadSalesStores, which rebuilds the
 * store views from the tenants endpoint. Both network calls are asynchronous Retrofit callbacks,
 * so the confirm button stays disabled while a registration is in flight.
 */
package com.garvovel.hub;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.garvovel.hub.gps.GpsTrackerManager;
import com.garvovel.hub.model.StoreTenantRequest;
import com.garvovel.hub.model.TenantDto;
import com.garvovel.hub.model.User;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.network.ApiResponse;
import com.garvovel.hub.session.SessionListener;
import com.garvovel.hub.session.SessionManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the store-list views and the two tenant lists that the registration dialog and the list
 * loader share.
 */
public class MainActivity extends AppCompatActivity implements SessionListener {

    /**
     * Cards for the loaded stores go in here. loadSalesStores does nothing while this is null, and
     * after a failed load its child count decides whether the empty state is shown.
     */
    private LinearLayout containerSalesStoreVisits;
    /**
     * Hidden while a load runs. Shown when the server returns no tenants, or when a load fails and
     * no cards are on screen.
     */
    private LinearLayout layoutSalesStoreEmpty;

    /**
     * Shown at the start of loadSalesStores and hidden in both the response and the failure
     * callback.
     */
    private ProgressBar pbSalesStoreLoading;
    /**
     * First source of the location shown in the dialog. When it is null or has no fix, the dialog
     * queries LocationManager directly.
     */
    private GpsTrackerManager gpsTrackerManager;

    /**
     * Cleared when the server returns an empty tenant list.
     */
    private final List<TenantDto> allSalesMyTenants = new ArrayList<>();

    /**
     * Reference list for the dialog's local duplicate checks on name and 25 m radius. It is
     * cleared on an empty server response and extended after a successful registration. Being
     * final, the list object is never replaced, so the dialog's listeners always read the current
     * contents.
     */
    private final List<TenantDto> cachedTenants = new ArrayList<>();

    /**
     * Builds the registration dialog, fills in the sales user and a location, and wires its
     * buttons. Confirm validates the input locally, then posts the request and maps server errors
     * to a name, location or generic alert. The dialog stays open on every failure so the user can
     * correct the input.
     */
    private void showSalesRegisterOutletDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent because the AlertDialog supplies its own window; the window
        // size is set explicitly after show().
        View dialogView = inflater.inflate(R.layout.dialog_register_outlet, null);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        if (dialog.getWindow() != null) {
            // A transparent window background means only the inflated layout's own background is
            // drawn, not the default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Each lookup may return null, so every later use is null-guarded. A missing input field
        // is read as an empty string.
        EditText etName = dialogView.findViewById(R.id.etRegisterOutletName);
        EditText etOwner = dialogView.findViewById(R.id.etRegisterOutletOwner);
        EditText etPhone = dialogView.findViewById(R.id.etRegisterOutletPhone);
        EditText etAddress = dialogView.findViewById(R.id.etRegisterOutletAddress);
        TextView tvSalesPic = dialogView.findViewById(R.id.tvRegisterOutletSalesPic);
        TextView tvGps = dialogView.findViewById(R.id.tvRegisterOutletGps);
        EditText etLatitude = dialogView.findViewById(R.id.etRegisterOutletLatitude);
        EditText etLongitude = dialogView.findViewById(R.id.etRegisterOutletLongitude);
        View btnOpenMaps = dialogView.findViewById(R.id.btnRegisterOutletOpenMaps);
        View btnClose = dialogView.findViewById(R.id.btnDialogCloseOutlet);
        View btnCancel = dialogView.findViewById(R.id.btnCancelRegisterOutlet);
        MaterialButton btnConfirm = dialogView.findViewById(R.id.btnConfirmRegisterOutlet);

        // 1. Setup Sales / PIC Name
        Long salesId = null;
        // Default label used when there is no session user or the user's name is blank.
        String salesName = "Petugas Sales";
        User currentUser = SessionManager.getInstance(this).getCurrentUser();
        if (currentUser != null) {
            // An id of zero or below leaves salesId null, so the request carries no sales id in
            // that case.
            if (currentUser.getId() > 0) salesId = currentUser.getId();
            if (currentUser.getName() != null && !currentUser.getName().trim().isEmpty()) {
                salesName = currentUser.getName().trim();
            }
        }
        if (tvSalesPic != null) {
            tvSalesPic.setText("Petugas Sales: " + salesName);
        }

        // 2. Retrieve Current/Best Location
        Location loc = null;
        if (gpsTrackerManager != null) {
            loc = gpsTrackerManager.getLastKnownLocation();
        }
        // Fallback to direct LocationManager query
        if (loc == null) {
            try {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // The direct query runs only with fine location permission; otherwise loc stays
                // null and the fallback coordinates are used. A SecurityException is swallowed
                // with the same result.
                if (lm != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location lastGps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    Location lastNet = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (lastGps != null && lastNet != null) {
                        // Picks the newer fix by timestamp. For example, GPS at 1000 ms and
                        // network at 2000 ms gives the network fix; equal times also pick network.
                        loc = (lastGps.getTime() > lastNet.getTime()) ? lastGps : lastNet;
                    } else if (lastGps != null) {
                        loc = lastGps;
                    } else {
                        // Reached when only a network fix exists or when neither exists, in which
                        // case loc stays null.
                        loc = lastNet;
                    }
                }
            } catch (SecurityException e) { /* ignore */ }
        }

        // Without any fix, fixed fallback coordinates are used. These same values are displayed,
        // duplicate-checked and submitted, and tvGps marks them as an estimate.
        final double lat = (loc != null) ? loc.getLatitude() : -6.712345;
        final double lng = (loc != null) ? loc.getLongitude() : 108.543210;

        // Show latitude & longitude as read-only, non-editable fields
        if (etLatitude != null) {
            // Locale.US forces a dot decimal separator whatever the device locale; six decimals
            // turn 1.5 into "1.500000".
            etLatitude.setText(String.format(Locale.US, "%.6f", lat));
            // The fields are display-only. The values submitted come from lat and lng, not from
            // the field text, so the fields are locked to keep what is shown equal to what is
            // sent.
            etLatitude.setEnabled(false);
            etLatitude.setFocusable(false);
            etLatitude.setFocusableInTouchMode(false);
            etLatitude.setClickable(false);
        }
        if (etLongitude != null) {
            etLongitude.setText(String.format(Locale.US, "%.6f", lng));
            etLongitude.setEnabled(false);
            etLongitude.setFocusable(false);
            etLongitude.setFocusableInTouchMode(false);
            etLongitude.setClickable(false);
        }

        if (tvGps != null) {
            if (loc != null) {
                // The suffix tells the user whether the point came from a real fix or from the
                // fallback.
                tvGps.setText(String.format(Locale.US, "Titik GPS: %.6f, %.6f (Akurat / Terkunci)", lat, lng));
            } else {
                tvGps.setText(String.format(Locale.US, "Titik GPS: %.6f, %.6f (Estimasi Lapangan)", lat, lng));
            }
        }

        // 3. Setup Google Maps Intent
        if (btnOpenMaps != null) {
            btnOpenMaps.setOnClickListener(v -> {
                try {
                    // A geo URI with a query label places a pin at the point. If no app handles
                    // it, startActivity throws and the web URL below is tried.
                    Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(Lokasi+Outlet)");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);
                } catch (Exception e) {
                    try {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=" + lat + "," + lng));
                        startActivity(webIntent);
                    } catch (Exception ex) {
                        // Shown only when neither the geo intent nor the browser intent can be
                        // started.
                        Toast.makeText(this, "Tidak dapat membuka Google Maps: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        if (btnClose != null) {
            // Close and cancel both dismiss without sending anything.
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> dialog.dismiss());
        }

        // Final copies captured by the confirm listener and the network callback.
        final Long finalSalesId = salesId;
        final String finalSalesName = salesName;
        final double finalLat = lat;
        final double finalLng = lng;

        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(v -> {
                // Inputs are trimmed. Phone and address are optional and may be sent as empty
                // strings.
                String name = etName != null ? etName.getText().toString().trim() : "";
                String owner = etOwner != null ? etOwner.getText().toString().trim() : "";
                String phone = etPhone != null ? etPhone.getText().toString().trim() : "";
                String address = etAddress != null ? etAddress.getText().toString().trim() : "";

                boolean isValid = true;
                // Owner is checked before name, so when both are empty the name field ends up
                // focused because its requestFocus runs last.
                if (owner.isEmpty()) {
                    if (etOwner != null) {
                        etOwner.setError("Nama Pemilik/PIC wajib diisi");
                        etOwner.requestFocus();
                    }
                    isValid = false;
                }
                if (name.isEmpty()) {
                    if (etName != null) {
                        etName.setError("Nama Toko/Outlet wajib diisi");
                        etName.requestFocus();
                    }
                    isValid = false;
                }

                // One toast covers either or both missing fields; the request is not sent.
                if (!isValid) {
                    Toast.makeText(this, "Nama Outlet dan Pemilik wajib diisi", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Validate duplicate store name (case-insensitive)
                if (cachedTenants != null) {
                    // Trimmed, case-insensitive comparison, so "Toko A " matches "toko a". The
                    // first match stops the check, and "SBP" is shown when the matching tenant has
                    // no code.
                    for (TenantDto existing : cachedTenants) {
                        if (existing != null && existing.getName() != null && existing.getName().trim().equalsIgnoreCase(name.trim())) {
                            if (etName != null) {
                                etName.setError("Nama toko sudah terdaftar di sistem");
                                etName.requestFocus();
                            }
                            new AlertDialog.Builder(this)
                                    .setTitle("Nama Toko Sudah Terdaftar")
                                    .setMessage("Toko dengan nama \"" + name.trim() + "\" sudah terdaftar sebelumnya (" +
                                            (existing.getCode() != null ? existing.getCode() : "SBP") +
                                            ").\n\nNama toko untuk pendaftaran pelanggan tidak boleh sama. Silakan gunakan nama toko lain.")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton("Perbaiki Nama", null)
                                    .show();
                            return;
                        }
                    }
                }

                // Strict Local Duplicate Spatial Radius Validation (25 meters)
                if (cachedTenants != null) {
                    // distanceBetween writes the distance in metres into results[0]; one array is
                    // reused for every tenant.
                    float[] results = new float[1];
                    for (TenantDto existing : cachedTenants) {
                        if (existing != null && existing.getLatitude() != null && existing.getLongitude() != null) {
                            Location.distanceBetween(finalLat, finalLng, existing.getLatitude(), existing.getLongitude(), results);
                            // The 25 m bound is inclusive. Tenants without both coordinates are
                            // skipped, and only cached tenants are checked; the server response
                            // below reports any other duplicates.
                            if (results[0] <= 25.0f) {
                                new AlertDialog.Builder(this)
                                        .setTitle("Toko Sudah Ada")
                                        .setMessage("toko sudah ada")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton("Mengerti", null)
                                        .show();
                                return;
                            }
                        }
                    }
                }

                // Disabled to stop double submission. Only the failure paths re-enable it, because
                // success dismisses the dialog.
                btnConfirm.setEnabled(false);
                btnConfirm.setText("Mendaftarkan ke Server...");

                StoreTenantRequest req = new StoreTenantRequest(
                        name, null, owner, phone, address,
                        finalLat, finalLng, finalSalesId, finalSalesName
                );
                // New outlets are sent as PENDING, which matches the success toast saying the
                // outlet awaits admin approval.
                req.setStatus("PENDING"); // Explicitly set PENDING
                ApiClient.getInstance().getApiService().storeTenant(req)
                        .enqueue(new Callback<ApiResponse<TenantDto>>() {
                            @Override
                            public void onResponse(Call<ApiResponse<TenantDto>> call, Response<ApiResponse<TenantDto>> response) {
                                // Success needs a 2xx status, a body and non-null data. A 2xx
                                // response with null data falls into the error branch with an
                                // HTTP-code message.
                                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                                    TenantDto created = response.body().getData();
                                    if (cachedTenants != null) {
                                        // Adding the created tenant lets a dialog opened before
                                        // the reload finishes still catch it as a duplicate.
                                        cachedTenants.add(created);
                                    }
                                    dialog.dismiss();
                                    Toast.makeText(MainActivity.this, "Outlet " + created.getName() + " berhasil didaftarkan! Menunggu persetujuan Admin SBP.", Toast.LENGTH_LONG).show();
                                    // Reloads the list so the new outlet appears as a card.
                                    loadSalesStores();
                                } else {
                                    btnConfirm.setEnabled(true);
                                    btnConfirm.setText("Daftarkan Outlet");
                                    // Default message, kept when the error body gives nothing
                                    // better.
                                    String errMsg = "Gagal mendaftarkan outlet (HTTP " + response.code() + ")";

                                    boolean isDuplicateLocation = false;
                                    boolean isDuplicateName = false;
                                    try {
                                        if (response.errorBody() != null) {
                                            // errorBody().string() consumes the body, so it is
                                            // read once and parsed from this string.
                                            String bodyStr = response.errorBody().string();
                                            JSONObject jErr = new JSONObject(bodyStr);

                                            // An error_code of DUPLICATE_LOCATION or
                                            // DUPLICATE_NAME, in any case, sets the matching flag.
                                            if (jErr.has("error_code") && "DUPLICATE_LOCATION".equalsIgnoreCase(jErr.getString("error_code"))) {
                                                isDuplicateLocation = true;
                                            }
                                            if (jErr.has("error_code") && "DUPLICATE_NAME".equalsIgnoreCase(jErr.getString("error_code"))) {
                                                isDuplicateName = true;
                                            }
                                            // A "name" entry under "errors" marks a name duplicate
                                            // and uses its first message. A non-object "errors" or
                                            // an empty array throws into the catch below.
                                            if (jErr.has("errors")) {
                                                JSONObject errArr = jErr.getJSONObject("errors");
                                                if (errArr.has("name")) {
                                                    isDuplicateName = true;
                                                    errMsg = errArr.getJSONArray("name").getString(0);
                                                }
                                            }

                                            // "message" replaces errMsg unless a name error
                                            // already supplied it. It is also keyword-scanned:
                                            // coordinate or "already exists" wording marks a
                                            // location duplicate, and store-name plus "registered"
                                            // or "unique" wording marks a name duplicate.
                                            if (jErr.has("message")) {
                                                String msgStr = jErr.getString("message");
                                                if (!isDuplicateName) {
                                                    errMsg = msgStr;
                                                }
                                                String lowerMsg = msgStr.toLowerCase();
                                                if (lowerMsg.contains("sudah ada") || lowerMsg.contains("sudah di buat") || lowerMsg.contains("sudah dibuat") || lowerMsg.contains("koordinat")) {
                                                    isDuplicateLocation = true;
                                                }
                                                if (lowerMsg.contains("nama toko") && (lowerMsg.contains("sudah terdaftar") || lowerMsg.contains("unik"))) {
                                                    isDuplicateName = true;
                                                }
                                            }
                                        }
                                    } catch (Exception ignored) {
                                        // Any parse failure, such as a non-JSON body, lands here.
                                        // Only a 422 is then treated as a location duplicate, and
                                        // flags set before the exception are kept.
                                        if (response.code() == 422) {
                                            isDuplicateLocation = true;
                                            errMsg = "toko sudah ada";
                                        }
                                    }

                                    // A name duplicate takes priority over a location duplicate,
                                    // and its message is also attached to the name field.
                                    if (isDuplicateName) {
                                        if (etName != null) {
                                            etName.setError(errMsg);
                                            etName.requestFocus();
                                        }
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setTitle("Nama Toko Sudah Terdaftar")
                                                .setMessage(errMsg)
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setPositiveButton("Perbaiki Nama", null)
                                                .show();
                                    } else if (isDuplicateLocation || (errMsg != null && (errMsg.toLowerCase().contains("sudah ada") || errMsg.toLowerCase().contains("sudah di buat") || errMsg.toLowerCase().contains("sudah dibuat")))) {
                                        // Location duplicates, including an errMsg with "already
                                        // exists" wording, show one fixed message whatever the
                                        // server text was.
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setTitle("Toko Sudah Ada")
                                                .setMessage("toko sudah ada")
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setPositiveButton("Mengerti", null)
                                                .show();
                                    } else {
                                        // Generic alert popup box for all other warnings/errors
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setTitle("Pemberitahuan")
                                                .setMessage(errMsg)
                                                .setPositiveButton("Tutup", null)
                                                .show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ApiResponse<TenantDto>> call, Throwable t) {
                                // A transport failure restores the button so the same input can be
                                // resubmitted.
                                btnConfirm.setEnabled(true);
                                btnConfirm.setText("Daftarkan Outlet");
                                Toast.makeText(MainActivity.this, "Koneksi terputus: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
            });
        }

        // The window layout is set after show() so the sizing below applies to the displayed
        // window.
        dialog.show();
        if (dialog.getWindow() != null) {
            // Size the dialog relative to the screen, capped at a fixed dp size
            int displayHeight = getResources().getDisplayMetrics().heightPixels;
            int displayWidth = getResources().getDisplayMetrics().widthPixels;
            // The size is 90% of screen height and 94% of width, capped at 580 by 440 dp. On a
            // 1080x2400 screen at density 2.75: height is min(2160, 1595) = 1595 and width is
            // min(1015, 1210) = 1015 pixels.
            int height = Math.min((int) (displayHeight * 0.9f), (int) (580 * getResources().getDisplayMetrics().density));
            int width = Math.min((int) (displayWidth * 0.94f), (int) (440 * getResources().getDisplayMetrics().density));
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Fetches the tenant list and updates the card container, spinner and empty state. It clears
     * the shared lists only when the server returns an empty list.
     */
    private void loadSalesStores() {
        // Without the container there is nowhere to render, so no request is made.
        if (containerSalesStoreVisits == null) return;
        if (pbSalesStoreLoading != null) pbSalesStoreLoading.setVisibility(View.VISIBLE);
        if (layoutSalesStoreEmpty != null) layoutSalesStoreEmpty.setVisibility(View.GONE);

        // Sync yesterday's visits before loading the store list
        syncYesterdayVisits(null);

        // Asks for at most 100 tenants, with the first two filters left null.
        ApiClient.getInstance().getApiService().getTenants(null, null, 100)
                .enqueue(new Callback<ApiResponse<List<TenantDto>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<List<TenantDto>>> call, Response<ApiResponse<List<TenantDto>>> response) {
                        // The spinner is hidden on every response, successful or not.
                        if (pbSalesStoreLoading != null) pbSalesStoreLoading.setVisibility(View.GONE);

                        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                            List<TenantDto> tenants = response.body().getData();
                            // An empty list clears both tenant lists and all cards, so the
                            // dialog's duplicate checks then have nothing to compare against.
                            if (tenants.isEmpty()) {
                                allSalesMyTenants.clear();
                                cachedTenants.clear();
                                containerSalesStoreVisits.removeAllViews();
                                if (layoutSalesStoreEmpty != null) layoutSalesStoreEmpty.setVisibility(View.VISIBLE);
                            } else {
                                if (layoutSalesStoreEmpty != null) layoutSalesStoreEmpty.setVisibility(View.GONE);
                                // A non-empty list is handed to renderSalesStoreCards.
                                renderSalesStoreCards(tenants);
                            }
                        } else {
                            // On an unusable response, show the empty state only if no cards are displayed
                            if (containerSalesStoreVisits.getChildCount() == 0 && layoutSalesStoreEmpty != null) {
                                // An unusable response keeps any existing cards and falls back to
                                // the empty state only when the container is empty.
                                layoutSalesStoreEmpty.setVisibility(View.VISIBLE);
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<ApiResponse<List<TenantDto>>> call, Throwable t) {
                        // A network failure follows the same rule: cards on screen are kept and
                        // the empty state appears only when none exist.
                        if (pbSalesStoreLoading != null) pbSalesStoreLoading.setVisibility(View.GONE);
                        // Keep existing cards; show the empty state only if none are displayed
                        if (containerSalesStoreVisits.getChildCount() == 0) {
                            if (layoutSalesStoreEmpty != null) layoutSalesStoreEmpty.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

}
