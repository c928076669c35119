/*
 * Keeps per-product carton quantities, resolves tiered unit prices and shows cart totals, change
 * due at the POS, a watermarked proof-of-delivery photo and the store catalog header. Quantity
 * changes come from the +/- buttons (updateItemQty) or typed input (setupQtyEditText), land in
 * p1Qty..p4Qty, and always end in recalculateCatalogTotal. That method prices each line either
 * from the dynamic productQuantities/productActivePrices maps or, when allCatalogProducts is
 * empty, from the four fixed slots via resolveStrataTierPrice. It then fills the summary labels,
 * calls updateTopTenorUi and finally calculatePosChange. currencyFormatter is used without null
 * checks, so it must be set before any of these run.
 */
package com.garvovel.hub;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.garvovel.hub.model.PriceStrataDto;
import com.garvovel.hub.model.ProductDto;
import com.garvovel.hub.session.SessionListener;

// This file is an excerpt of the larger MainActivity class. It holds the catalog quantity and
// pricing logic, the POS change calculation, the proof-of-delivery photo capture with watermark,
// and a few UI helpers. The following members are declared elsewhere in the class and are used here:
//   private void selectTab(int tabIndex)
//   private void launchLiveScanner()
//   private void updateTopTenorUi()
//   private void markStoreVisitedToday(String storeCode)
//   private void updateDashboardKpiCounters()
public class MainActivity extends AppCompatActivity implements SessionListener {

    /**
     * Per-slot views for the four fixed products; any of them may be null, and every write below
     * is guarded.
     */
    private TextView tvP1Price, tvP2Price, tvP3Price, tvP4Price;
    private TextView tvP1TierBadge, tvP2TierBadge, tvP3TierBadge, tvP4TierBadge;
    private TextView tvSalesTotalQty, tvSalesTotalPrice, tvSalesSavings;
    /**
     * All five Cicilan labels receive the same formatted cart total in recalculateCatalogTotal.
     */
    private TextView tvCicilan1, tvCicilan2, tvCicilan3, tvCicilan4, tvCicilan5;
    private TextView tvSalesOrderTotalAmount;
    /**
     * Editable quantity fields for slots 1 to 4, kept in step with p1Qty..p4Qty by updateItemQty
     * and the listeners from setupQtyEditText.
     */
    private android.widget.EditText tvP1Qty, tvP2Qty, tvP3Qty, tvP4Qty;

    private android.widget.EditText etPosTenderAmount;
    private android.widget.TextView tvPosChangeAmount;

    private View containerPhotoPlaceholder;
    private android.widget.ImageView ivRealPhotoPreview;
    private TextView tvPhotoTimestamp, tvPhotoGpsCoords, tvPhotoLabelPod, tvBadgePhotoTaken;
    private View containerPhotoWatermark;
    /**
     * Flipped by togglePhotoProofFallback; true while a generated proof photo is shown.
     */
    private boolean hasCapturedPhoto = false;

    /**
     * Holds the watermarked copy returned by stampWatermarkOnBitmap, or null after a reset.
     */
    private android.graphics.Bitmap lastCapturedPhotoBitmap = null;

    private TextView tvKatalogStoreName, tvKatalogStoreCode;
    private android.widget.ImageView ivKatalogStoreQr;

    /**
     * Formats every rupiah amount shown here; it has no null guard, so it must exist before the
     * first recalculation.
     */
    private java.text.DecimalFormat currencyFormatter;

    /**
     * Undiscounted per-carton prices for the four fixed slots; they are both the fallback price
     * and the reference for computing savings.
     */
    private long p1BasePrice = 96000L, p2BasePrice = 96000L, p3BasePrice = 110000L, p4BasePrice = 96000L;
    /**
     * Tier lists are scanned in list order and the first matching tier wins, so their order
     * decides the price.
     */
    private java.util.List<PriceStrataDto> p1Tiers = new java.util.ArrayList<>();
    private java.util.List<PriceStrataDto> p2Tiers = new java.util.ArrayList<>();
    private java.util.List<PriceStrataDto> p3Tiers = new java.util.ArrayList<>();
    private java.util.List<PriceStrataDto> p4Tiers = new java.util.ArrayList<>();

    // Dinamis SKU Dynamic Lists & Maps
    private final java.util.List<ProductDto> allCatalogProducts = new java.util.ArrayList<>();
    /**
     * Keyed by product id; a missing id counts as quantity 0.
     */
    private final java.util.Map<Long, Integer> productQuantities = new java.util.HashMap<>();
    /**
     * Tier-resolved price per product id; a missing id falls back to the product's catalog price
     * rounded to a whole amount.
     */
    private final java.util.Map<Long, Long> productActivePrices = new java.util.HashMap<>();

    /**
     * Active per-carton prices for the fixed slots, overwritten on each fallback recalculation
     * with the result of resolveStrataTierPrice.
     */
    private long p1Price = 96000L, p2Price = 96000L, p3Price = 110000L, p4Price = 96000L;
    private int p1Qty = 0, p2Qty = 0, p3Qty = 0, p4Qty = 0;

    /**
     * posTenderAmount is recomputed from the input field on every calculatePosChange;
     * posBillAmount is the amount it is compared against.
     */
    private long posBillAmount = 402000L, posTenderAmount = 500000L;

    /**
     * activeColor is accepted but the active state always paints icon and text white; inactive
     * items use the two given colors.
     */
    private void updateTabItem(android.widget.LinearLayout tabItem, android.widget.ImageView iv, TextView tv,
            boolean isActive, int activeColor, int inactiveColor, int inactiveTextColor) {
        if (tabItem != null) {
            // Padding is saved first because setting a background resource can replace the view's
            // padding with the drawable's own, which would shift the tab's content.
            int pStart = tabItem.getPaddingStart();
            int pTop = tabItem.getPaddingTop();
            int pEnd = tabItem.getPaddingEnd();
            int pBottom = tabItem.getPaddingBottom();
            tabItem.setBackgroundResource(isActive ? R.drawable.bg_nav_tab_active : 0);
            tabItem.setPaddingRelative(pStart, pTop, pEnd, pBottom);
        }
        if (iv != null) {
            iv.setColorFilter(isActive ? 0xFFFFFFFF : inactiveColor);
        }
        if (tv != null) {
            tv.setTextColor(isActive ? 0xFFFFFFFF : inactiveTextColor);
            tv.setTypeface(null, isActive ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
    }

    /**
     * Adds delta to one slot, clamping at zero: with p2Qty 1 and delta -3 the result is 0, never
     * -2. An unknown product index changes nothing but still triggers a recalculation.
     */
    private void updateItemQty(int product, int delta) {
        android.widget.EditText targetEt = null;
        if (product == 1) {
            targetEt = tvP1Qty;
            p1Qty = Math.max(0, p1Qty + delta);
            // setText runs while the field may still have focus, so its TextWatcher re-parses the
            // same number; clearing focus afterwards makes the focus listener rewrite it once
            // more.
            if (tvP1Qty != null) tvP1Qty.setText(String.valueOf(p1Qty));
        } else if (product == 2) {
            targetEt = tvP2Qty;
            p2Qty = Math.max(0, p2Qty + delta);
            if (tvP2Qty != null) tvP2Qty.setText(String.valueOf(p2Qty));
        } else if (product == 3) {
            targetEt = tvP3Qty;
            p3Qty = Math.max(0, p3Qty + delta);
            if (tvP3Qty != null) tvP3Qty.setText(String.valueOf(p3Qty));
        } else if (product == 4) {
            targetEt = tvP4Qty;
            p4Qty = Math.max(0, p4Qty + delta);
            if (tvP4Qty != null) tvP4Qty.setText(String.valueOf(p4Qty));
        }

        // Dropping focus ends any half-typed edit, so the field shows the clamped value instead of
        // stale typed text.
        if (targetEt != null && targetEt.hasFocus()) {
            targetEt.clearFocus();
            hideSoftKeyboard(targetEt);
        }
        recalculateCatalogTotal();
    }

    /**
     * Installs three listeners that together keep the text and the slot quantity consistent:
     * typing updates the quantity live, and leaving the field rewrites the text from the stored
     * quantity.
     */
    private void setupQtyEditText(final android.widget.EditText et, final int productIndex) {
        if (et == null) return;
        
        et.setOnFocusChangeListener((v, hasFocus) -> {
            // Losing focus normalises whatever was typed: "007" shows as "7", and an empty or
            // non-numeric entry shows as "0".
            if (!hasFocus) {
                // Focus lost: force the text back to our strict integer quantity
                int currentQty = getProductQty(productIndex);
                et.setText(String.valueOf(currentQty));
                hideSoftKeyboard(et);
            } else {
                // Selecting all on focus lets a new number replace the old one instead of being
                // appended to it.
                et.selectAll();
            }
        });

        et.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE ||
                actionId == android.view.inputmethod.EditorInfo.IME_ACTION_NEXT) {
                et.clearFocus();
                hideSoftKeyboard(et);
                return true;
            }
            return false;
        });

        et.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(android.text.Editable s) {
                // The focus listener's setText fires after focus is gone, so this guard keeps that
                // rewrite from being parsed again as user input.
                if (!et.hasFocus()) return; // Ignore programmatic resets when defocusing
                
                String text = s.toString().trim();
                int qty = 0;
                if (!text.isEmpty()) {
                    try {
                        // Negative input is clamped, "-5" becomes 0; a value too large for an int
                        // throws NumberFormatException and is treated as 0.
                        qty = Math.max(0, Integer.parseInt(text));
                    } catch (NumberFormatException e) {
                        qty = 0;
                    }
                }
                setProductQty(productIndex, qty);
                recalculateCatalogTotal();
            }
        });
    }

    /**
     * Unknown indices read as 0, matching setProductQty, which silently ignores them.
     */
    private int getProductQty(int productIndex) {
        switch (productIndex) {
            case 1: return p1Qty;
            case 2: return p2Qty;
            case 3: return p3Qty;
            case 4: return p4Qty;
            default: return 0;
        }
    }

    private void setProductQty(int productIndex, int qty) {
        switch (productIndex) {
            case 1: p1Qty = qty; break;
            case 2: p2Qty = qty; break;
            case 3: p3Qty = qty; break;
            case 4: p4Qty = qty; break;
        }
    }

    /**
     * Uses the view's window token, so the view must be attached to a window for the keyboard to
     * be dismissed.
     */
    private void hideSoftKeyboard(android.view.View view) {
        if (view == null) return;
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns the per-carton price for qty cartons and styles the price label and tier badge to
     * match. The base price is kept when qty is zero, no tier matches, or the tier price is not a
     * positive amount below base.
     */
    private long resolveStrataTierPrice(long basePrice, java.util.List<PriceStrataDto> tiers, int qty, TextView tvPrice, TextView tvBadge) {
        // An empty line shows the plain base price, so a badge left from an earlier quantity is
        // hidden.
        if (qty <= 0) {
            if (tvBadge != null) tvBadge.setVisibility(View.GONE);
            if (tvPrice != null) {
                tvPrice.setText("Rp " + currencyFormatter.format(basePrice) + " / Dus");
                tvPrice.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_orange));
            }
            return basePrice;
        }

        PriceStrataDto activeTier = null;
        if (tiers != null && !tiers.isEmpty()) {
            for (PriceStrataDto tier : tiers) {
                // Bounds are inclusive and a null max means open-ended: a tier with min 5 and no
                // max matches qty 5 and every quantity above it.
                if (qty >= tier.getMinQty() && (tier.getMaxQty() == null || qty <= tier.getMaxQty())) {
                    activeTier = tier;
                    break;
                }
            }
        }

        if (activeTier != null) {
            // priceNormal wins when positive; otherwise priceStrata is used, so priceNormal 0 with
            // priceStrata 92000 gives 92000.
            long tierPrice = activeTier.getPriceNormal() > 0 ? activeTier.getPriceNormal() : activeTier.getPriceStrata();
            // Example: base 96000, tier price 90000 gives a badge showing a 6000 reduction and
            // returns 90000; a tier price of 96000 or more falls through to base.
            if (tierPrice > 0 && tierPrice < basePrice) {
                long diff = basePrice - tierPrice;
                if (tvBadge != null) {
                    tvBadge.setVisibility(View.VISIBLE);
                    tvBadge.setText("✓ Tier " + activeTier.getTierLabel() + " Dus: Rp " + currencyFormatter.format(tierPrice) + " (-Rp " + currencyFormatter.format(diff) + ")");
                }
                if (tvPrice != null) {
                    tvPrice.setText("Rp " + currencyFormatter.format(tierPrice) + " / Dus");
                    tvPrice.setTextColor(Color.parseColor("#247A4B"));
                }
                return tierPrice;
            }
        }

        if (tvBadge != null) tvBadge.setVisibility(View.GONE);
        if (tvPrice != null) {
            tvPrice.setText("Rp " + currencyFormatter.format(basePrice) + " / Dus");
            tvPrice.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_orange));
        }
        return basePrice;
    }

    /**
     * Rebuilds all totals from current quantities, choosing dynamic mode when allCatalogProducts
     * has entries and the four fixed slots otherwise.
     */
    private void recalculateCatalogTotal() {
        int totalItems = 0;
        long totalAmount = 0L;
        long baseTotal = 0L;

        // Check if Dynamic SKU mode is active
        if (!allCatalogProducts.isEmpty()) {
            for (ProductDto p : allCatalogProducts) {
                int q = productQuantities.getOrDefault(p.getId(), 0);
                if (q > 0) {
                    totalItems += q;
                    // Multiplying by a long keeps the line total in long arithmetic even though
                    // the quantity is an int.
                    long activePrice = productActivePrices.getOrDefault(p.getId(), Math.round(p.getPrice()));
                    totalAmount += q * activePrice;
                    baseTotal += q * Math.round(p.getPrice());
                }
            }

            // Mirror the first four products' quantities into the fixed quantity slots
            if (allCatalogProducts.size() > 0) p1Qty = productQuantities.getOrDefault(allCatalogProducts.get(0).getId(), 0);
            if (allCatalogProducts.size() > 1) p2Qty = productQuantities.getOrDefault(allCatalogProducts.get(1).getId(), 0);
            if (allCatalogProducts.size() > 2) p3Qty = productQuantities.getOrDefault(allCatalogProducts.get(2).getId(), 0);
            if (allCatalogProducts.size() > 3) p4Qty = productQuantities.getOrDefault(allCatalogProducts.get(3).getId(), 0);
        } else {
            // Default hardcoded 4-SKU dynamic engine (fallback)
            p1Price = resolveStrataTierPrice(p1BasePrice, p1Tiers, p1Qty, tvP1Price, tvP1TierBadge);
            p2Price = resolveStrataTierPrice(p2BasePrice, p2Tiers, p2Qty, tvP2Price, tvP2TierBadge);
            p3Price = resolveStrataTierPrice(p3BasePrice, p3Tiers, p3Qty, tvP3Price, tvP3TierBadge);
            p4Price = resolveStrataTierPrice(p4BasePrice, p4Tiers, p4Qty, tvP4Price, tvP4TierBadge);

            totalItems = p1Qty + p2Qty + p3Qty + p4Qty;
            totalAmount = (p1Qty * p1Price) + (p2Qty * p2Price) + (p3Qty * p3Price) + (p4Qty * p4Price);
            baseTotal = (p1Qty * p1BasePrice) + (p2Qty * p2BasePrice) + (p3Qty * p3BasePrice) + (p4Qty * p4BasePrice);
        }

        // Clamped at zero so a case where active prices exceed base prices hides the savings label
        // instead of showing a negative amount.
        long totalSavings = Math.max(0, baseTotal - totalAmount);

        String formattedAmount = "Rp " + currencyFormatter.format(totalAmount);
        // Totals are shown in Dus units; the same formatted string feeds the order total and each
        // Cicilan label.
        if (tvSalesTotalQty != null) tvSalesTotalQty.setText(totalItems + " Dus");
        if (tvSalesTotalPrice != null) tvSalesTotalPrice.setText(formattedAmount);

        if (tvSalesSavings != null) {
            if (totalSavings > 0) {
                tvSalesSavings.setVisibility(View.VISIBLE);
                tvSalesSavings.setText("Hemat: Rp " + currencyFormatter.format(totalSavings));
            } else {
                tvSalesSavings.setVisibility(View.GONE);
            }
        }

        if (tvSalesOrderTotalAmount != null) tvSalesOrderTotalAmount.setText(formattedAmount);
        
        // Update Cicilan card items
        String formattedTagihan = "Rp " + currencyFormatter.format(totalAmount);
        if (tvCicilan1 != null) tvCicilan1.setText(formattedTagihan);
        if (tvCicilan2 != null) tvCicilan2.setText(formattedTagihan);
        if (tvCicilan3 != null) tvCicilan3.setText(formattedTagihan);
        if (tvCicilan4 != null) tvCicilan4.setText(formattedTagihan);
        if (tvCicilan5 != null) tvCicilan5.setText(formattedTagihan);

        // Runs after the labels are written so dependent views refresh from the new total.
        updateTopTenorUi();

        // Update POS dynamic change when cart value changes
        calculatePosChange();
    }

    /**
     * Reads the tender field and shows the change due against posBillAmount, never below zero.
     * With a bill of 402000 and "500000" entered the change is 98000; an empty, missing or
     * unparsable field counts as 0 tender and shows 0.
     */
    private void calculatePosChange() {
        if (etPosTenderAmount != null) {
            String inputStr = etPosTenderAmount.getText().toString().trim();
            if (!inputStr.isEmpty()) {
                try {
                    posTenderAmount = Long.parseLong(inputStr);
                } catch (NumberFormatException e) {
                    posTenderAmount = 0L;
                }
            } else {
                posTenderAmount = 0L;
            }
        } else {
            posTenderAmount = 0L;
        }

        long change = Math.max(0, posTenderAmount - posBillAmount);
        if (tvPosChangeAmount != null) {
            tvPosChangeAmount.setText("Rp " + currencyFormatter.format(change));
        }
    }

    /**
     * When the permission is missing this call only requests it and returns; nothing launches
     * until it is granted. Request codes 2002 here and 2001 in the scanner check keep the two
     * permission results apart.
     */
    private void checkCameraAndLaunchPodCapture() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 2002);
        } else {
            launchPodCamera();
        }
    }

    private void launchPodCamera() {
        android.content.Intent takePictureIntent = new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Request code 1002 tags the capture result. Any launch failure shows a toast and
            // falls back to the generated photo; because that fallback toggles, a failure while a
            // photo is already shown clears it instead.
            startActivityForResult(takePictureIntent, 1002);
        } catch (Exception e) {
            Toast.makeText(this, "Tidak dapat membuka kamera: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            togglePhotoProofFallback();
        }
    }

    /**
     * Each call flips between showing a generated proof image and the empty placeholder, so two
     * calls in a row return to the starting state.
     */
    private void togglePhotoProofFallback() {
        // Toggle a generated demo proof photo on or off
        hasCapturedPhoto = !hasCapturedPhoto;
        if (hasCapturedPhoto) {
            // Create a demo Bitmap to stamp the watermark on
            android.graphics.Bitmap demoBmp = android.graphics.Bitmap.createBitmap(480, 360, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(demoBmp);
            canvas.drawColor(android.graphics.Color.parseColor("#E2E8F0"));
            
            // Draw the demo caption text
            android.graphics.Paint p = new android.graphics.Paint();
            p.setColor(android.graphics.Color.parseColor("#0F766E"));
            p.setTextSize(26);
            p.setFakeBoldText(true);
            p.setAntiAlias(true);
            canvas.drawText("BUKTI FOTO BARANG TIBA", 40, 160, p);
            
            p.setTextSize(18);
            p.setColor(android.graphics.Color.parseColor("#475569"));
            canvas.drawText("SBP HUB • Serah Terima Resmi", 40, 200, p);

            // The WIB suffix is literal text in the pattern; the time itself is formatted in the
            // device's default time zone, with month names from the id-ID locale.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd-MMM-yyyy HH:mm:ss 'WIB'", new java.util.Locale("id", "ID"));
            String timeStr = "" + sdf.format(new java.util.Date());
            String gpsStr = getCurrentGpsCoordinates();

            // The watermarked copy, not the plain demo image, is stored and previewed.
            lastCapturedPhotoBitmap = stampWatermarkOnBitmap(demoBmp, timeStr, gpsStr);

            if (ivRealPhotoPreview != null && lastCapturedPhotoBitmap != null) {
                ivRealPhotoPreview.setImageBitmap(lastCapturedPhotoBitmap);
                ivRealPhotoPreview.setVisibility(View.VISIBLE);
            }

            if (containerPhotoPlaceholder != null) {
                containerPhotoPlaceholder.setVisibility(View.GONE);
            }
            if (tvBadgePhotoTaken != null) tvBadgePhotoTaken.setVisibility(View.VISIBLE);
            
            if (containerPhotoWatermark != null) {
                if (tvPhotoTimestamp != null) {
                    tvPhotoTimestamp.setText(timeStr);
                }
                if (tvPhotoGpsCoords != null) {
                    // The on-screen overlay gets the same time and location text that is drawn
                    // into the bitmap.
                    tvPhotoGpsCoords.setText("" + gpsStr);
                }
                containerPhotoWatermark.setVisibility(View.VISIBLE);
            }
            Toast.makeText(this, "Bukti Foto Barang Tiba Tersimpan!", Toast.LENGTH_SHORT).show();
        } else {
            lastCapturedPhotoBitmap = null;
            if (ivRealPhotoPreview != null) ivRealPhotoPreview.setVisibility(View.GONE);
            if (containerPhotoPlaceholder != null) containerPhotoPlaceholder.setVisibility(View.VISIBLE);
            // Only the reset branch rewrites this label; the capture branch leaves it unchanged.
            if (tvPhotoLabelPod != null) tvPhotoLabelPod.setText("Ambil Foto Bukti Serah Terima");
            if (tvBadgePhotoTaken != null) tvBadgePhotoTaken.setVisibility(View.GONE);
            if (containerPhotoWatermark != null) containerPhotoWatermark.setVisibility(View.GONE);
            Toast.makeText(this, "Foto Direset", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses only cached fixes, GPS first and network second, without asking for a fresh location.
     * It needs fine or coarse permission; without either, or with no cached fix or any exception,
     * it returns the fixed fallback string.
     */
    private String getCurrentGpsCoordinates() {
        try {
            android.location.LocationManager locationManager = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    || androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                android.location.Location location = locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                }
                if (location != null) {
                    // Locale.US keeps a dot as the decimal separator on any device; six decimals
                    // are shown.
                    return String.format(java.util.Locale.US, "Lat: %.6f, Long: %.6f", location.getLatitude(), location.getLongitude());
                }
            }
        } catch (Exception ignored) {}
        return "Lat: -6.294120, Long: 106.792430 (GPS Toko)";
    }

    /**
     * Draws onto a new ARGB_8888 bitmap, which is mutable as a Canvas target requires and leaves
     * src untouched. A null src returns null.
     */
    private android.graphics.Bitmap stampWatermarkOnBitmap(android.graphics.Bitmap src, String timeStr, String gpsStr) {
        if (src == null) return null;

        int width = src.getWidth();
        int height = src.getHeight();
        android.graphics.Bitmap result = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(result);

        // 1. Draw original captured photo
        canvas.drawBitmap(src, 0, 0, null);

        // 2. Draw semi-transparent dark watermark bar at the bottom
        int bannerHeight = (int) (height * 0.22f);
        if (bannerHeight < 48) bannerHeight = 48;

        android.graphics.Paint bgPaint = new android.graphics.Paint();
        bgPaint.setColor(android.graphics.Color.parseColor("#CC000000")); // 80% opaque black
        canvas.drawRect(0, height - bannerHeight, width, height, bgPaint);

        // 3. Draw sleek green accent line on top of the bar
        android.graphics.Paint linePaint = new android.graphics.Paint();
        linePaint.setColor(android.graphics.Color.parseColor("#009638"));
        // The 2 px floor keeps the line visible on narrow images; at 480 px wide it is 3.84 px.
        linePaint.setStrokeWidth(Math.max(width * 0.008f, 2));
        canvas.drawLine(0, height - bannerHeight, width, height - bannerHeight, linePaint);

        // 4. Paint font text for Date & Time
        android.graphics.Paint textPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(android.graphics.Color.WHITE);
        float textSizeTime = Math.max(width * 0.04f, 13);
        textPaint.setTextSize(textSizeTime);
        textPaint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD));
        textPaint.setShadowLayer(2.0f, 1.0f, 1.0f, android.graphics.Color.BLACK);

        float paddingLeft = Math.max(width * 0.035f, 10);
        float yTime = height - (bannerHeight * 0.55f);
        canvas.drawText("" + timeStr, paddingLeft, yTime, textPaint);

        // 5. Paint font text for GPS Coordinates
        android.graphics.Paint gpsPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        gpsPaint.setColor(android.graphics.Color.parseColor("#A7F3D0"));
        float textSizeGps = Math.max(width * 0.034f, 11);
        gpsPaint.setTextSize(textSizeGps);
        gpsPaint.setTypeface(android.graphics.Typeface.DEFAULT);
        gpsPaint.setShadowLayer(2.0f, 1.0f, 1.0f, android.graphics.Color.BLACK);

        float yGps = (height - bannerHeight) + (bannerHeight * 0.82f);
        canvas.drawText("" + gpsStr, paddingLeft, yGps, gpsPaint);

        return result;
    }

    /**
     * bank appears only in the clip label and the toast; text is what gets copied. When no
     * clipboard service is returned nothing is copied and no toast shows.
     */
    private void copyToClipboard(String text, String bank) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("No Rekening " + bank, text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "No. Rekening " + bank + " " + text + " berhasil disalin!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * storeLabel must be non-null. A label such as "Store A (S01)" splits into name "Store A" and
     * code "S01"; without a trailing parenthesised code the whole label is the name and code stays
     * null.
     */
    private void openStoreKatalog(String storeLabel) {
        String name = storeLabel;
        String code = null;

        // Extract the code inside the trailing parentheses, e.g. "Name (CODE)"
        int idx = storeLabel.lastIndexOf(" (");
        // idx > 0 requires some text before " (", so a label that starts with the parenthesis is
        // kept whole.
        if (idx > 0 && storeLabel.endsWith(")")) {
            name = storeLabel.substring(0, idx);
            code = storeLabel.substring(idx + 2, storeLabel.length() - 1);
        }

        // Update the Katalog Accounts Tab UI title name
        if (tvKatalogStoreName != null) {
            tvKatalogStoreName.setText(name);
        }

        // Update the Katalog QR Code ID & bitmap preview
        if (tvKatalogStoreCode != null && code != null) {
            tvKatalogStoreCode.setText(code);

            if (ivKatalogStoreQr != null) {
                try {
                    // A QR generation failure is swallowed and the previous QR image stays on
                    // screen.
                    android.graphics.Bitmap qrBitmap = QrCodeGenerator.generateQRCode(code, 120, 120);
                    ivKatalogStoreQr.setImageBitmap(qrBitmap);
                } catch (Exception ignored) {}
            }
        }

        Toast.makeText(this, "Membuka Katalog untuk: " + name, Toast.LENGTH_SHORT).show();

        // Mark this store as visited for today's KPI stats
        markStoreVisitedToday(code != null ? code : name);
        updateDashboardKpiCounters();

        // Hit the Katalog tab (Index 1)
        selectTab(1);
    }

    private void setProductName(TextView tv, String name, String size) {
        if (tv == null) return;
        // name and size are put into the markup as-is, so any HTML-significant characters in them
        // are parsed, not shown literally.
        String html = name + " <small><font color='#64748B'>• " + size + "</font></small>";
        tv.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    }

    private void setLightStatusBarIcons(boolean light) {
        // Read-modify-write keeps the other system UI flags; passing true sets the
        // light-status-bar flag, which asks for dark icons suited to a light background.
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Same permission pattern as the proof-photo capture, but with request code 2001 and the live
     * scanner as the target.
     */
    private void checkCameraAndLaunchScanner() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 2001);
        } else {
            launchLiveScanner();
        }
    }

}
