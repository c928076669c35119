/*
 * Records a completed proof of delivery locally and shows saved proofs in a delivery detail
 * dialog. The fallback handler builds a POD record, attaches it to the delivery, marks it
 * DELIVERED, resets the capture widgets and redraws the delivery tab. For the detail dialog,
 * bindPodProofsToDetailDialog fills the recipient and time, then passes the proofs to
 * populatePodProofUi: either the ones already on the delivery, or ones fetched from the API when
 * none are held. populatePodProofUi hands each image string to loadBitmapFromUrlOrBase64, which
 * decodes base64 in place or downloads a URL on a worker thread. formatIsoDateTimeIndo turns
 * stored timestamps into display text.
 */
package com.garvovel.hub;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.network.ApiConfig;
import com.garvovel.hub.network.ApiResponse;
import com.garvovel.hub.session.SessionListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements SessionListener {

    /**
     * Set to true by the POD fallback just before it selects tab 0 and re-renders the delivery
     * sub-tab.
     */
    private boolean isDelivHistorySelected = false;

    // State POD
    private boolean hasCapturedPhoto = false;
    private Bitmap lastCapturedPhotoBitmap = null;
    private SignaturePadView signaturePad;
    private android.widget.TextView tvSigPlaceholder;
    private android.widget.ImageView ivRealPhotoPreview;
    private View containerPhotoWatermark;
    private View containerPhotoPlaceholder;
    private android.widget.TextView tvBadgePhotoTaken;

    /**
     * Callback that receives a chosen year and month.
     */
    private interface OnMonthSelectedListener {
        void onMonthSelected(int year, int month);
    }

    /**
     * Applies a successful POD to the in-memory delivery, whether or not a server copy exists. The
     * photo base64 goes into filePath, which populatePodProofUi reads last when looking for a
     * photo source.
     */
    private void handlePodSuccessFallback(DeliveryDto targetDelivery, String recipientName, String photoBase64, String sigBase64, Double latitude, Double longitude) {
        // 1. Buat objek PodProofDto lokal
        com.garvovel.hub.model.PodProofDto localPod = new com.garvovel.hub.model.PodProofDto();
        localPod.setDeliveryId(targetDelivery.getId());
        localPod.setRecipientName(recipientName);
        localPod.setSignatureData(sigBase64);
        localPod.setFilePath(photoBase64);
        localPod.setLatitude(latitude);
        localPod.setLongitude(longitude);
        
        // Pattern Z writes a numeric offset such as +0700, so formatIsoDateTimeIndo later takes
        // its '+' branch with the X pattern. The same string is used for both createdAt and
        // deliveredAt.
        java.text.SimpleDateFormat isoSdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US);
        String nowIso = isoSdf.format(new java.util.Date());
        localPod.setCreatedAt(nowIso);

        // 2. Masukkan ke list podProofs dari delivery lokal
        java.util.List<com.garvovel.hub.model.PodProofDto> pods = targetDelivery.getPodProofs();
        // A delivery with no list yet gets a new one stored back on it, so the appended proof
        // stays reachable through getPodProofs.
        if (pods == null) {
            pods = new java.util.ArrayList<>();
            targetDelivery.setPodProofs(pods);
        }
        pods.add(localPod);
        
        // 3. Update status lokal menjadi DELIVERED dengan string
        targetDelivery.setStatus("DELIVERED");
        targetDelivery.setDeliveredAt(nowIso);
        
        // 4. Update status delivery lokal
        updateLocalDeliveryStatus(targetDelivery.getId(), com.garvovel.hub.model.DeliveryStatus.DELIVERED);
        
        // 5. Bersihkan state POD
        if (signaturePad != null) {
            signaturePad.clear();
        }
        if (tvSigPlaceholder != null) {
            tvSigPlaceholder.setVisibility(View.VISIBLE);
        }
        
        hasCapturedPhoto = false;
        lastCapturedPhotoBitmap = null;
        if (ivRealPhotoPreview != null) ivRealPhotoPreview.setVisibility(View.GONE);
        if (containerPhotoPlaceholder != null) containerPhotoPlaceholder.setVisibility(View.VISIBLE);
        if (tvBadgePhotoTaken != null) tvBadgePhotoTaken.setVisibility(View.GONE);
        if (containerPhotoWatermark != null) containerPhotoWatermark.setVisibility(View.GONE);

        // 6. Notifikasi & Render ulang UI
        Toast.makeText(MainActivity.this, "POD Antaran #" + targetDelivery.getId() + " berhasil diselesaikan & disimpan.", Toast.LENGTH_LONG).show();
        
        // The flag is set before the tab switch and re-render so those calls see the updated
        // value.
        isDelivHistorySelected = true;
        selectTab(0);
        renderCurrentDeliverySubTab();
        refreshPosState();
    }

    /**
     * Fills the detail dialog for a delivery; null input does nothing.
     */
    private void bindPodProofsToDetailDialog(com.garvovel.hub.model.DeliveryDto d, View dialogView) {
        if (d == null || dialogView == null) return;

        android.widget.TextView tvRecipient = dialogView.findViewById(R.id.tvDetailDeliveredRecipient);
        android.widget.TextView tvDeliveredTime = dialogView.findViewById(R.id.tvDetailDeliveredTime);

        // 1. Set laporan penerima & waktu selesai
        String recipientName = "Pelanggan";
        // Recipient defaults to the tenant name, or "Pelanggan" when that is null; a proof's own
        // recipient name later overrides it.
        if (d.getTenantName() != null) {
            recipientName = d.getTenantName();
        }
        if (tvRecipient != null) tvRecipient.setText("Penerima: " + recipientName);
        if (tvDeliveredTime != null) {
            String formattedDate = d.getDeliveredAt() != null ? formatIsoDateTimeIndo(d.getDeliveredAt()) : "-";
            tvDeliveredTime.setText("Waktu Selesai: " + formattedDate);
        }

        // 2. Muat & Tampilkan laporan bukti (pods)
        java.util.List<com.garvovel.hub.model.PodProofDto> pods = d.getPodProofs();
        // Proofs already held, including one added by the fallback, are shown right away without a
        // network call.
        if (pods != null && !pods.isEmpty()) {
            populatePodProofUi(pods, dialogView, d);
        } else {
            // Tarik melalui panggilan API getDeliveryPods asinkron
            ApiClient.getInstance().getApiService().getDeliveryPods(d.getId()).enqueue(new Callback<ApiResponse<java.util.List<com.garvovel.hub.model.PodProofDto>>>() {
                @Override
                public void onResponse(Call<ApiResponse<java.util.List<com.garvovel.hub.model.PodProofDto>>> call,
                                       Response<ApiResponse<java.util.List<com.garvovel.hub.model.PodProofDto>>> response) {
                    // Fetched proofs are cached on the delivery only when the list is non-empty,
                    // so an empty reply leaves the dialog as already filled and a later open asks
                    // the server again.
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        java.util.List<com.garvovel.hub.model.PodProofDto> fetchedPods = response.body().getData();
                        if (!fetchedPods.isEmpty()) {
                            d.setPodProofs(fetchedPods);
                            // The UI update is posted to the main thread before touching the
                            // dialog views.
                            runOnUiThread(() -> populatePodProofUi(fetchedPods, dialogView, d));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<java.util.List<com.garvovel.hub.model.PodProofDto>>> call, Throwable t) {
                    // On failure the dialog keeps the tenant-based recipient and deliveredAt time,
                    // with no images.
                    android.util.Log.d("MainActivity", "Gagal memuat list POD: " + t.getMessage());
                }
            });
        }
    }

    /**
     * Shows only the first proof in the list; any others are ignored.
     */
    private void populatePodProofUi(java.util.List<com.garvovel.hub.model.PodProofDto> pods, View dialogView, com.garvovel.hub.model.DeliveryDto d) {
        if (pods == null || pods.isEmpty() || dialogView == null) return;

        android.widget.TextView tvRecipient = dialogView.findViewById(R.id.tvDetailDeliveredRecipient);
        android.widget.TextView tvDeliveredTime = dialogView.findViewById(R.id.tvDetailDeliveredTime);
        android.widget.ImageView ivPhoto = dialogView.findViewById(R.id.ivDetailPodPhoto);
        android.widget.ImageView ivSignature = dialogView.findViewById(R.id.ivDetailPodSignature);
        android.widget.TextView tvGps = dialogView.findViewById(R.id.tvDetailPodGps);

        com.garvovel.hub.model.PodProofDto proof = pods.get(0);
        
        // Update teks penerima & waktu
        if (tvRecipient != null && proof.getRecipientName() != null && !proof.getRecipientName().trim().isEmpty()) {
            tvRecipient.setText("Penerima: " + proof.getRecipientName());
        }
        if (tvDeliveredTime != null && proof.getCreatedAt() != null) {
            tvDeliveredTime.setText("Waktu Selesai: " + formatIsoDateTimeIndo(proof.getCreatedAt()));
        }

        // Tampilkan koordinat GPS
        if (tvGps != null) {
            // Both coordinates must be present; if either is null, fixed text replaces the
            // coordinates.
            if (proof.getLatitude() != null && proof.getLongitude() != null) {
                tvGps.setText("GPS: Lat " + proof.getLatitude() + ", Long " + proof.getLongitude());
            } else {
                tvGps.setText("GPS: Lokasi Terverifikasi SBP Hub");
            }
        }

        // Muat gambar tanda tangan
        if (ivSignature != null) {
            String sigData = proof.getSignatureData();
            if (sigData != null && !sigData.trim().isEmpty()) {
                loadBitmapFromUrlOrBase64(sigData, ivSignature);
            }
        }

        // Muat gambar bukti foto
        if (ivPhoto != null) {
            // Photo source priority is photoBase64, then fileUrl, then filePath; for example a
            // locally built proof has only filePath set, so the third step supplies its base64.
            String photoData = proof.getPhotoBase64();
            if (photoData == null || photoData.trim().isEmpty()) {
                photoData = proof.getFileUrl();
            }
            if (photoData == null || photoData.trim().isEmpty()) {
                photoData = proof.getFilePath();
            }
            if (photoData != null && !photoData.trim().isEmpty()) {
                loadBitmapFromUrlOrBase64(photoData, ivPhoto);
            }
        }
    }

    /**
     * Puts an image string into the view. Strings that look like base64 are decoded at once;
     * everything else, or base64 that fails to decode, is treated as a URL or path and fetched in
     * the background.
     */
    private void loadBitmapFromUrlOrBase64(String dataOrUrl, android.widget.ImageView imageView) {
        if (dataOrUrl == null || dataOrUrl.trim().isEmpty() || imageView == null) return;

        String input = dataOrUrl.trim();

        // Coba decode langsung sebagai Base64 jika berupa data URI atau string panjang non-URL
        if (input.startsWith("data:image") || (input.length() > 200 && !input.startsWith("http"))) {
            try {
                String pureBase64 = input;
                // Removes a data URI header: "data:image/png;base64,AAAA" becomes "AAAA".
                if (pureBase64.contains(",")) {
                    pureBase64 = pureBase64.substring(pureBase64.indexOf(",") + 1);
                }
                byte[] decodedBytes = android.util.Base64.decode(pureBase64, android.util.Base64.DEFAULT);
                android.graphics.Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                if (decodedBitmap != null) {
                    runOnUiThread(() -> {
                        // Removing the tint and colour filter lets a placeholder icon's styling
                        // not recolour the loaded picture.
                        imageView.setImageTintList(null);
                        imageView.clearColorFilter();
                        imageView.setImageBitmap(decodedBitmap);
                    });
                    return;
                }
            } catch (Exception e) {
                android.util.Log.w("MainActivity", "Gagal decode base64 bitmap: " + e.getMessage());
            }
        }

        // Muat asinkron di thread latar belakang jika berupa URL atau path file
        String baseServerUrl = ApiConfig.getBaseUrl().replace("/api/v1/", "").replaceAll("/+$", "");
        String targetUrl = input;
        if (targetUrl.contains("://localhost") || targetUrl.contains("://127.0.0.1")) {
            targetUrl = targetUrl.replaceAll("https?://[^/]+", baseServerUrl);
        } else if (!targetUrl.startsWith("http://") && !targetUrl.startsWith("https://")) {
            // Tambahkan prefix URL host backend jika berupa path relatif
            String slashInput = targetUrl.startsWith("/") ? targetUrl : "/" + targetUrl;
            // Arahkan ke jalur statis /storage/ backend
            if (!slashInput.startsWith("/storage/")) {
                // Relative paths are put under /storage, so "pods/a.jpg" and "/pods/a.jpg" both
                // become "<root>/storage/pods/a.jpg", while "/storage/x.jpg" is left as is.
                slashInput = "/storage" + slashInput;
            }
            targetUrl = baseServerUrl + slashInput;
        }

        final String finalUrl = targetUrl;
        // Network access happens off the main thread; the result comes back through runOnUiThread.
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL(finalUrl);
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
                // Connect times out after 7 seconds and reading after 10; either failure is only
                // logged and the view keeps its current image.
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(10000);
                connection.setDoInput(true);
                connection.connect();
                java.io.InputStream input1 = connection.getInputStream();
                android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(input1);
                input1.close();
                connection.disconnect();

                if (bitmap != null) {
                    runOnUiThread(() -> {
                        imageView.setImageTintList(null);
                        imageView.clearColorFilter();
                        imageView.setImageBitmap(bitmap);
                    });
                }
            } catch (Exception e) {
                android.util.Log.w("MainActivity", "Gagal unduh gambar dari " + finalUrl + ": " + e.getMessage());
            }
        }).start();
    }

    /**
     * Converts a server timestamp into "dd-MMM-yyyy HH:mm WIB" with Indonesian month names,
     * returning "-" for null or blank input.
     */
    private String formatIsoDateTimeIndo(String isoStr) {
        if (isoStr == null || isoStr.trim().isEmpty()) return "-";
        try {
            String input = isoStr.trim();
            
            // Format keluaran tanggal WIB standar: dd-MMM-yyyy HH:mm
            java.text.SimpleDateFormat outFormat = new java.text.SimpleDateFormat("dd-MMM-yyyy HH:mm 'WIB'", new java.util.Locale("id", "ID"));
            
            if (input.contains("T")) {
                java.text.SimpleDateFormat inFormat;
                // Strings with '+' or a trailing 'Z' are parsed with the X offset pattern; other
                // 'T' strings are read as local time.
                if (input.contains("+") || input.endsWith("Z")) {
                    inFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", java.util.Locale.US);
                } else {
                    inFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
                }
                // Buang pecahan detik agar sesuai pola input
                String regularInput = input.replaceAll("\\.\\d+", "");
                java.util.Date date = inFormat.parse(regularInput);
                if (date != null) {
                    return outFormat.format(date);
                }
            } else if (input.contains(" ")) {
                java.text.SimpleDateFormat inFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
                java.util.Date date = inFormat.parse(input);
                if (date != null) {
                    return outFormat.format(date);
                }
            }
        } catch (Exception e) {
            // Jika gagal parse, kembalikan string mentah
        }
        // Parse failures and unrecognised shapes return the original, untrimmed string.
        return isoStr;
    }
}
