/*
 * Drives two field-sales flows inside the main activity. The first is a dialog where a user asks
 * an admin to approve a volume price tier: it fills in a store and product list, previews the
 * matching tier and total as input changes, and posts an approval request. The second is
 * proof-of-delivery (POD) submission for the selected delivery: it checks for a signature, encodes
 * an optional photo, parses GPS text and posts the proof. On success the local delivery is
 * updated. A 4xx response only shows the error, and any other failure goes to an offline fallback.
 * Both flows share the cached catalog, tenant and tier lists, the selected delivery and the photo
 * state fields.
 */
package com.garvovel.hub;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.model.PodProofDto;
import com.garvovel.hub.model.PriceApprovalDto;
import com.garvovel.hub.model.PriceApprovalRequest;
import com.garvovel.hub.model.PriceStrataDto;
import com.garvovel.hub.model.ProductDto;
import com.garvovel.hub.model.StorePodRequest;
import com.garvovel.hub.model.TenantDto;
import com.garvovel.hub.model.User;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.network.ApiResponse;
import com.garvovel.hub.session.SessionListener;
import com.garvovel.hub.session.SessionManager;
import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements SessionListener {

    /**
     * May be null; every use below falls back to String.valueOf, so amounts then show unformatted.
     */
    private DecimalFormat currencyFormatter;

    // Views

    private EditText etPodRecipientName;

    /**
     * Read through isSigned and getSignatureBase64 during POD submission, and cleared after a
     * successful server save.
     */
    private SignaturePadView signaturePad;

    /**
     * Disabled while a POD request is in flight and re-enabled in every callback branch, which
     * blocks double submission.
     */
    private View btnFinishDelivery;

    /**
     * The photo placeholder, preview, badge and watermark views are reset to the no-photo state
     * after a successful POD save.
     */
    private View containerPhotoPlaceholder;
    private android.widget.ImageView ivRealPhotoPreview;
    private TextView tvBadgePhotoTaken;
    private View containerPhotoWatermark;
    private TextView tvSigPlaceholder;
    /**
     * Its non-empty text is the first choice for pre-filling the store field in the approval
     * dialog.
     */
    private TextView tvKatalogStoreName;

    // POS state

    private DeliveryDto currentSelectedDelivery = null;
    /**
     * Set to true after a successful POD save, before the tab and sub-tab are re-rendered.
     */
    private boolean isDelivHistorySelected = false;
    private boolean hasCapturedPhoto = false;
    /**
     * When non-null, this is compressed to JPEG and sent as the POD photo. When null, the request
     * carries no photo. Cleared after a successful save.
     */
    private Bitmap lastCapturedPhotoBitmap = null;

    /**
     * Preferred source of product names and per-product tiers in the approval dialog. The flat
     * tier cache is used only when this list yields nothing.
     */
    private final List<ProductDto> allCatalogProducts = new ArrayList<>();
    /**
     * Supplies the fallback store name, and the tenant id found by a case-insensitive name match
     * on submit.
     */
    private final List<TenantDto> cachedTenants = new ArrayList<>();
    /**
     * Flat tier list used as a fallback. A server fetch in the dialog replaces its whole contents.
     */
    private final List<PriceStrataDto> cachedPriceStratas = new ArrayList<>();

    // =========================================================================
    // MODAL FORM REQUEST APPROVAL PRICE STRATA
    // =========================================================================
    private void showStrataApprovalRequestDialog() {
        // Inflated with no parent because the dialog window becomes the container.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_request_strata_approval, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // A transparent window background means only the inflated layout's own background is
        // drawn.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        View btnClose = dialogView.findViewById(R.id.btnDialogCloseStrata);
        EditText etStore = dialogView.findViewById(R.id.etStrataApprovalStore);
        Spinner spinnerProduct = dialogView.findViewById(R.id.spinnerStrataProduct);
        EditText etQty = dialogView.findViewById(R.id.etStrataApprovalQty);

        View cardPreview = dialogView.findViewById(R.id.cardStrataCalculationPreview);
        TextView tvDetectedTier = dialogView.findViewById(R.id.tvStrataDetectedTier);
        TextView tvPriceNormal = dialogView.findViewById(R.id.tvStrataPriceNormal);
        TextView tvPriceProposed = dialogView.findViewById(R.id.tvStrataPriceProposed);
        TextView tvTotalEstimated = dialogView.findViewById(R.id.tvStrataTotalEstimated);

        EditText etNotes = dialogView.findViewById(R.id.etStrataApprovalNotes);

        MaterialButton btnCancel = dialogView.findViewById(R.id.btnCancelStrataApproval);
        MaterialButton btnSubmit = dialogView.findViewById(R.id.btnSubmitStrataApproval);

        // 1) Pre-fill Nama Toko
        String defaultStore = "";
        // Pre-fill order is the catalog store name if its text is non-empty, then the first cached
        // tenant, and otherwise nothing. An empty default leaves the field untouched.
        if (tvKatalogStoreName != null && tvKatalogStoreName.getText() != null && !tvKatalogStoreName.getText().toString().isEmpty()) {
            defaultStore = tvKatalogStoreName.getText().toString();
        } else if (!cachedTenants.isEmpty()) {
            defaultStore = cachedTenants.get(0).getName();
        }
        if (etStore != null && !defaultStore.isEmpty()) {
            etStore.setText(defaultStore);
        }

        // 2) Susun Opsi Produk dari allCatalogProducts atau cachedPriceStratas
        List<String> productNames = new ArrayList<>();
        // Names are deduplicated by exact string match. Once the catalog has any product, the tier
        // cache is ignored even if it names other products.
        if (!allCatalogProducts.isEmpty()) {
            for (ProductDto p : allCatalogProducts) {
                if (!productNames.contains(p.getName())) {
                    productNames.add(p.getName());
                }
            }
        } else {
            for (PriceStrataDto s : cachedPriceStratas) {
                if (!productNames.contains(s.getProductName())) {
                    productNames.add(s.getProductName());
                }
            }
        }

        // Belum ada produk: muat data strata dari server lalu isi ulang spinner
        if (productNames.isEmpty()) {
            // Runs only when both sources are empty. The callback refills the same productNames
            // list and installs a new adapter, replacing the empty one set below. On failure, or
            // on a body without data, the spinner stays empty and submit then asks the user to
            // pick a product.
            ApiClient.getInstance().getApiService().getPriceStratas(null, null).enqueue(new Callback<ApiResponse<List<PriceStrataDto>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<PriceStrataDto>>> call, Response<ApiResponse<List<PriceStrataDto>>> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        cachedPriceStratas.clear();
                        cachedPriceStratas.addAll(response.body().getData());
                        productNames.clear();
                        for (PriceStrataDto s : cachedPriceStratas) {
                            if (!productNames.contains(s.getProductName())) {
                                productNames.add(s.getProductName());
                            }
                        }
                        if (spinnerProduct != null) {
                            ArrayAdapter<String> newAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_dropdown_item, productNames);
                            spinnerProduct.setAdapter(newAdapter);
                        }
                    }
                }
                @Override
                public void onFailure(Call<ApiResponse<List<PriceStrataDto>>> call, Throwable t) {}
            });
        }

        // Installed even when the list is empty, so the spinner is never left without an adapter
        // while the fetch is pending.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, productNames);
        if (spinnerProduct != null) {
            spinnerProduct.setAdapter(adapter);
        }

        // A one-element array lets the lambda and listeners share the last matched tier, since
        // they cannot reassign a local. Submit reads it instead of recomputing.
        final PriceStrataDto[] currentMatched = new PriceStrataDto[1];

        // 3) Hitung dinamis harga strata grosir aktif saat produk atau kuantitas berubah
        Runnable calculateStrata = () -> {
            // No selection yields an empty name, which the guard below treats as no input.
            String selectedProduct = (spinnerProduct != null && spinnerProduct.getSelectedItem() != null) ? 
                    spinnerProduct.getSelectedItem().toString() : "";
            String qtyStr = (etQty != null) ? etQty.getText().toString().trim() : "";
            // An empty or unparseable quantity becomes 0, which hides the preview and clears the
            // match.
            int qty = 0;
            try {
                if (!qtyStr.isEmpty()) qty = Integer.parseInt(qtyStr);
            } catch (Exception ignored) {}

            if (selectedProduct.isEmpty() || qty <= 0) {
                if (cardPreview != null) cardPreview.setVisibility(View.GONE);
                currentMatched[0] = null;
                return;
            }

            // Cari di allCatalogProducts, lalu di cachedPriceStratas
            PriceStrataDto matched = null;
            // Takes the first product whose name matches case-insensitively and scans its tiers in
            // order. The first tier whose range holds qty wins, and a null max means no upper
            // bound. For example, with tiers 10-49 and 50+, a qty of 60 picks the second. The
            // outer break stops at that first name match even when none of its tiers fit.
            for (ProductDto p : allCatalogProducts) {
                if (p.getName().equalsIgnoreCase(selectedProduct)) {
                    List<PriceStrataDto> tiers = p.getStrataTiers();
                    if (tiers != null) {
                        for (PriceStrataDto s : tiers) {
                            if (qty >= s.getMinQty() && (s.getMaxQty() == null || qty <= s.getMaxQty())) {
                                matched = s;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            // The flat cache is consulted only when the catalog produced no tier, so a catalog
            // product with non-matching tiers can still match here.
            if (matched == null) {
                for (PriceStrataDto s : cachedPriceStratas) {
                    if (s.getProductName().equalsIgnoreCase(selectedProduct)) {
                        if (qty >= s.getMinQty() && (s.getMaxQty() == null || qty <= s.getMaxQty())) {
                            matched = s;
                            break;
                        }
                    }
                }
            }

            if (matched != null) {
                currentMatched[0] = matched;
                if (cardPreview != null) cardPreview.setVisibility(View.VISIBLE);
                if (tvDetectedTier != null) {
                    // Shows, for example, "Label (10 - 49 Dus)" for a bounded tier or "Label (50+
                    // Dus)" for an open-ended one.
                    tvDetectedTier.setText(matched.getTierLabel() + " (" + matched.getMinQty() + 
                            (matched.getMaxQty() != null ? " - " + matched.getMaxQty() : "+") + " Dus)");
                }
                String norm = (currencyFormatter != null) ? currencyFormatter.format(matched.getPriceNormal()) : String.valueOf(matched.getPriceNormal());
                String prop = (currencyFormatter != null) ? currencyFormatter.format(matched.getPriceStrata()) : String.valueOf(matched.getPriceStrata());
                // qty is widened to long before multiplying so a large order cannot overflow int.
                // For example, 60 × 125000 = 7500000.
                long total = (long) qty * matched.getPriceStrata();
                String tot = (currencyFormatter != null) ? currencyFormatter.format(total) : String.valueOf(total);

                if (tvPriceNormal != null) tvPriceNormal.setText("Rp " + norm + " / dus");
                if (tvPriceProposed != null) tvPriceProposed.setText("Rp " + prop + " / dus");
                if (tvTotalEstimated != null) tvTotalEstimated.setText("Rp " + tot);
            } else {
                currentMatched[0] = null;
                if (cardPreview != null) cardPreview.setVisibility(View.GONE);
            }
        };

        if (spinnerProduct != null) {
            // Reselecting a product recalculates, because the tier depends on both product and
            // quantity.
            spinnerProduct.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    calculateStrata.run();
                }
                @Override
                public void onNothingSelected(android.widget.AdapterView<?> parent) {}
            });
        }

        if (etQty != null) {
            // Recalculates on every edit, so the preview and currentMatched always track the
            // current text.
            etQty.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    calculateStrata.run();
                }
                @Override public void afterTextChanged(android.text.Editable s) {}
            });
        }

        // 4) Handle Tombol Submit, Cancel, dan Tutup
        if (btnClose != null) btnClose.setOnClickListener(v -> dialog.dismiss());
        if (btnCancel != null) btnCancel.setOnClickListener(v -> dialog.dismiss());

        if (btnSubmit != null) {
            // Checks run in order: store name, product, quantity, then a matched tier. The first
            // failure shows its message and stops.
            btnSubmit.setOnClickListener(v -> {
                String storeName = (etStore != null) ? etStore.getText().toString().trim() : "";
                if (storeName.isEmpty()) {
                    if (etStore != null) etStore.setError("Nama Toko wajib diisi");
                    return;
                }
                String product = (spinnerProduct != null && spinnerProduct.getSelectedItem() != null) ? 
                        spinnerProduct.getSelectedItem().toString() : "";
                if (product.isEmpty()) {
                    Toast.makeText(this, "Pilih produk strata terlebih dahulu", Toast.LENGTH_SHORT).show();
                    return;
                }
                String qtyStr = (etQty != null) ? etQty.getText().toString().trim() : "";
                int qty = 0;
                try {
                    // Parsed without an empty check; an exception leaves 0, which the check below
                    // rejects.
                    qty = Integer.parseInt(qtyStr);
                } catch (Exception ignored) {}
                if (qty <= 0) {
                    if (etQty != null) etQty.setError("Jumlah Qty minimal 1 dus");
                    return;
                }

                // A valid quantity that falls outside every tier range is blocked here. This
                // relies on calculateStrata having run for the current input.
                if (currentMatched[0] == null) {
                    Toast.makeText(this, "Qty tidak memenuhi batas strata volume harga grosir.", Toast.LENGTH_LONG).show();
                    return;
                }

                PriceStrataDto strata = currentMatched[0];
                // Without a logged-in user, the request carries a null sales id and a fixed
                // fallback sales name.
                User currentUser = SessionManager.getInstance(this).getCurrentUser();
                Long salesId = (currentUser != null) ? currentUser.getId() : null;
                String salesName = (currentUser != null && currentUser.getName() != null) ? currentUser.getName() : "Petugas Sales SBP";

                // A store name typed freely that matches no cached tenant is sent with a null
                // tenant id and only its name.
                Long tenantId = null;
                for (TenantDto t : cachedTenants) {
                    if (t.getName() != null && t.getName().equalsIgnoreCase(storeName)) {
                        tenantId = t.getId();
                        break;
                    }
                }

                String notes = (etNotes != null) ? etNotes.getText().toString().trim() : "";
                // Copied into a final local so the response callback can use it in the success
                // message.
                final int finalQty = qty;
                PriceApprovalRequest req = new PriceApprovalRequest(
                        tenantId, storeName, salesId, salesName, product,
                        strata.getTierLabel(), finalQty, strata.getPriceNormal(), strata.getPriceStrata(), notes
                );

                // Blocks repeat taps while the request runs. Both callbacks restore the button's
                // state and label.
                btnSubmit.setEnabled(false);
                btnSubmit.setText("Mengirim...");

                ApiClient.getInstance().getApiService().submitPriceApproval(req).enqueue(new Callback<ApiResponse<PriceApprovalDto>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<PriceApprovalDto>> call, Response<ApiResponse<PriceApprovalDto>> response) {
                        btnSubmit.setEnabled(true);
                        btnSubmit.setText("Ajukan ke Admin");

                        // Success is judged by HTTP status alone; the body is not read. The dialog
                        // closes only on success, so the user can retry after an error.
                        if (response.isSuccessful()) {
                            dialog.dismiss();
                            // Show a success alert dialog
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Pengajuan Berhasil Dikirim")
                                    .setMessage("Pengajuan harga strata volume " + finalQty + " dus untuk " + storeName + " telah diteruskan ke Admin SBP untuk persetujuan.")
                                    .setPositiveButton("OK", null)
                                    .show();
                        } else {
                            Toast.makeText(MainActivity.this, "Gagal mengirim pengajuan (HTTP " + response.code() + ")", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<PriceApprovalDto>> call, Throwable t) {
                        btnSubmit.setEnabled(true);
                        btnSubmit.setText("Ajukan ke Admin");
                        Toast.makeText(MainActivity.this, "Error koneksi: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            });
        }

        // The size is applied after show() so the width is set on the window as actually
        // displayed.
        dialog.show();
        if (dialog.getWindow() != null) {
            // Width is 94% of the screen, capped at 480dp. At 1080px and density 3 this gives
            // min(1015, 1440) = 1015px. At 2560px and density 2 it gives min(2406, 960) = 960px.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.94f);
            int maxWidth = (int) (480 * getResources().getDisplayMetrics().density);
            dialog.getWindow().setLayout(Math.min(width, maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // =========================================================================
    // POD: SUBMIT BUKTI SERAH TERIMA BARANG (ANTARAN SELESAI)
    // =========================================================================
    private void performSubmitPodDelivery() {
        // Guards run in order: a delivery is selected, canProceedToPod(true) passes, the pad
        // reports a signature, and the encoded signature is non-blank.
        if (currentSelectedDelivery == null) {
            Toast.makeText(this, "Pilih antaran terlebih dahulu dari tab Daftar Antaran.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!canProceedToPod(true)) {
            return;
        }

        if (signaturePad == null || !signaturePad.isSigned()) {
            Toast.makeText(this, "Tanda tangan penerima wajib dibubuhkan sebelum menyelesaikan serah terima.", Toast.LENGTH_LONG).show();
            return;
        }

        String sigBase64 = signaturePad.getSignatureBase64();
        if (sigBase64 == null || sigBase64.trim().isEmpty()) {
            Toast.makeText(this, "Tanda tangan digital tidak terbaca, silakan tanda tangan ulang.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The photo is optional. A compression failure is only logged and the POD is sent without
        // a photo rather than aborted.
        String photoBase64 = null;
        if (lastCapturedPhotoBitmap != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Kompresi JPEG dengan kualitas 85%
                lastCapturedPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                // NO_WRAP keeps the Base64 text on one line so it can travel as a single JSON
                // string value.
                photoBase64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP);
            } catch (Exception e) {
                Log.e("MainActivity", "Gagal mengompresi foto POD: " + e.getMessage());
            }
        }

        // A blank recipient falls back to the delivery's tenant name, then to a generic label.
        String recipientName = (etPodRecipientName != null) ? etPodRecipientName.getText().toString().trim() : "";
        if (recipientName.isEmpty()) {
            recipientName = currentSelectedDelivery.getTenantName() != null ? currentSelectedDelivery.getTenantName() : "Penerima Toko";
        }

        // Expects text such as "Lat: -6.2, Long: 106.8", split on the comma into -6.2 and 106.8.
        // Any missing part or parse error is swallowed. If latitude parses but longitude does not,
        // latitude keeps its value and longitude stays null.
        String gpsCoords = getCurrentGpsCoordinates();
        Double latitude = null;
        Double longitude = null;
        if (gpsCoords != null && gpsCoords.contains("Lat:") && gpsCoords.contains("Long:")) {
            try {
                String[] parts = gpsCoords.split(",");
                String latStr = parts[0].replace("Lat:", "").trim();
                String lngStr = parts[1].replace("Long:", "").trim();
                latitude = Double.parseDouble(latStr);
                longitude = Double.parseDouble(lngStr);
            } catch (Exception ignored) {}
        }

        StorePodRequest podRequest = new StorePodRequest(
                null,
                recipientName,
                photoBase64,
                sigBase64,
                latitude,
                longitude,
                "Serah terima resmi POD berhasil diselesaikan di lokasi toko."
        );

        // Re-enabled in every response and failure branch below.
        if (btnFinishDelivery != null) btnFinishDelivery.setEnabled(false);
        Toast.makeText(this, "Menyimpan Bukti Serah Terima (POD) ke Database...", Toast.LENGTH_SHORT).show();

        // Copies the state into finals so the callback acts on the delivery, and the values,
        // current at submission, even if the selection changes meanwhile.
        final DeliveryDto targetDelivery = currentSelectedDelivery;
        final String finalRecipientName = recipientName;
        final Double finalLat = latitude;
        final Double finalLng = longitude;
        final String finalSig = sigBase64;
        final String finalPhoto = photoBase64;

        // The delivery id goes in the call path and the proof data goes in the request body.
        ApiClient.getInstance().getApiService().storeDeliveryPod(targetDelivery.getId(), podRequest).enqueue(new Callback<ApiResponse<PodProofDto>>() {
            @Override
            public void onResponse(Call<ApiResponse<PodProofDto>> call, Response<ApiResponse<PodProofDto>> response) {
                // runOnUiThread keeps the view updates on the main thread whatever thread delivers
                // the callback.
                runOnUiThread(() -> {
                    if (btnFinishDelivery != null) btnFinishDelivery.setEnabled(true);

                    // Three branches. A success with data updates locally. A 4xx only reports the
                    // error. Everything else, including a 2xx without data, goes to the offline
                    // fallback.
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        // Berhasil disimpan di server
                        PodProofDto savedPod = response.body().getData();
                        // Appends the saved proof to the in-memory delivery, creating the list if
                        // it is null, then marks the delivery DELIVERED with the current time.
                        List<PodProofDto> pods = targetDelivery.getPodProofs();
                        if (pods == null) {
                            pods = new java.util.ArrayList<>();
                            targetDelivery.setPodProofs(pods);
                        }
                        pods.add(savedPod);
                        targetDelivery.setStatus("DELIVERED");
                        // The Z pattern writes an offset without a colon, for example
                        // 2024-01-31T14:05:00+0700 style output.
                        java.text.SimpleDateFormat isoSdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US);
                        targetDelivery.setDeliveredAt(isoSdf.format(new java.util.Date()));

                        updateLocalDeliveryStatus(targetDelivery.getId(), com.garvovel.hub.model.DeliveryStatus.DELIVERED);

                        // Reset canvas dan status media foto setelah sukses
                        if (signaturePad != null) signaturePad.clear();
                        if (tvSigPlaceholder != null) tvSigPlaceholder.setVisibility(View.VISIBLE);

                        hasCapturedPhoto = false;
                        lastCapturedPhotoBitmap = null;

                        if (ivRealPhotoPreview != null) ivRealPhotoPreview.setVisibility(View.GONE);
                        if (containerPhotoPlaceholder != null) containerPhotoPlaceholder.setVisibility(View.VISIBLE);
                        if (tvBadgePhotoTaken != null) tvBadgePhotoTaken.setVisibility(View.GONE);
                        if (containerPhotoWatermark != null) containerPhotoWatermark.setVisibility(View.GONE);

                        Toast.makeText(MainActivity.this, "Sukses! POD Antaran #" + targetDelivery.getId() + " tersimpan di Database. Status: Selesai.", Toast.LENGTH_LONG).show();

                        // Reloads deliveries, then sets the history flag before selectTab and the
                        // render calls run, so any of them that read it see the new value.
                        loadDeliveries();
                        isDelivHistorySelected = true;
                        selectTab(0);
                        renderCurrentDeliverySubTab();
                        refreshPosState();
                    } else if (response.code() >= 400 && response.code() < 500) {
                        // Error 4xx - tidak disimpan lokal
                        String errMsg = "Serah terima ditolak server (" + response.code() + ").";
                        // Uses the error body's "message" field when it parses as JSON. Otherwise
                        // the generic status text stays. The proof is not kept locally.
                        try {
                            if (response.errorBody() != null) {
                                org.json.JSONObject errJson = new org.json.JSONObject(response.errorBody().string());
                                if (errJson.has("message")) {
                                    errMsg = errJson.getString("message");
                                }
                            }
                        } catch (Exception ignored) {}
                        Toast.makeText(MainActivity.this, errMsg, Toast.LENGTH_LONG).show();
                        // Reloads so the list reflects the server's view after the rejection.
                        loadDeliveries();
                    } else {
                        // Error 5xx or unknown - use offline fallback
                        handlePodSuccessFallback(targetDelivery, finalRecipientName, finalPhoto, finalSig, finalLat, finalLng);
                    }
                });
            }

            // A network failure goes to the same offline fallback as a server error, after
            // re-enabling the button.
            @Override
            public void onFailure(Call<ApiResponse<PodProofDto>> call, Throwable t) {
                // Koneksi gagal - simpan POD secara offline lokal
                runOnUiThread(() -> {
                    if (btnFinishDelivery != null) btnFinishDelivery.setEnabled(true);
                    Log.w("MainActivity", "Koneksi POD gagal, menyimpan secara offline lokal: " + t.getMessage());
                    handlePodSuccessFallback(targetDelivery, finalRecipientName, finalPhoto, finalSig, finalLat, finalLng);
                });
            }
        });
    }
}
