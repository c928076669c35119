/*
 * Runs the main screen for sales and driver users: it loads the product catalog from the backend,
 * copies the first four products into fixed price slots, filters the full catalog by category chip
 * and search keyword through the adapter, prices a product by quantity tier, shows
 * location-permission dialogs and fills the profile views from a User. loadBackendProducts,
 * selectCatalogCategory and resolveDynamicProductPrice share the catalog list and two maps keyed
 * by product id: quantities and the last resolved unit price. currencyFormatter must be assigned
 * before a catalog response arrives or a price is resolved, since both call format on it.
 */
package com.garvovel.hub;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.garvovel.hub.model.ProductDto;
import com.garvovel.hub.model.User;
import com.garvovel.hub.session.SessionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every method below checks each view and the adapter for null before using it, so a missing view
 * only skips that one update and never stops the rest of the method.
 */
public class MainActivity extends AppCompatActivity implements SessionListener {
    private ImageView ivDriverProfilePhoto;
    private ImageView ivSalesAvatarImg;
    private ImageView ivSalesProfilePhoto;
    private TextView tvDriverProfileName;
    private TextView tvDriverProfileVehicle;
    private TextView tvP1Name;
    private TextView tvP1Price;
    private TextView tvP2Name;
    private TextView tvP2Price;
    private TextView tvP3Name;
    private TextView tvP3Price;
    private TextView tvP4Name;
    private TextView tvP4Price;
    private TextView tvSalesArea;
    private TextView tvSalesCatalogEmpty;
    private TextView tvSalesGreeting;
    private TextView tvSalesProfileIdRole;
    private TextView tvSalesProfileName;
    private TextView tvSalesProfileStatus;
    /**
     * These five chips are matched by name in selectCatalogCategory, and the active one is shown
     * with a bold face, white text and the active background.
     */
    private TextView chipCategoryAll;
    private TextView chipCategorySaos;
    private TextView chipCategoryKecap;
    private TextView chipCategoryJerigen;
    private TextView chipCategoryLainnya;

    private RecyclerView rvSalesCatalog;
    private SalesCatalogAdapter salesCatalogAdapter;

    /**
     * These default base prices stay in place until a response gives that slot a positive rounded
     * price.
     */
    private long p1BasePrice = 96000L;
    private long p2BasePrice = 96000L;
    private long p3BasePrice = 110000L;
    private long p4BasePrice = 96000L;

    /**
     * Each slot's tier list is replaced by getStrataTiers of the product at the same index, even
     * when that product's price is not positive.
     */
    private java.util.List<com.garvovel.hub.model.PriceStrataDto> p1Tiers = new java.util.ArrayList<>();
    private java.util.List<com.garvovel.hub.model.PriceStrataDto> p2Tiers = new java.util.ArrayList<>();
    private java.util.List<com.garvovel.hub.model.PriceStrataDto> p3Tiers = new java.util.ArrayList<>();
    private java.util.List<com.garvovel.hub.model.PriceStrataDto> p4Tiers = new java.util.ArrayList<>();

    /**
     * Holds the full unfiltered catalog. The adapter is handed this same list object, and
     * applyFilter works on it with the current category and keyword.
     */
    private final List<ProductDto> allCatalogProducts = new ArrayList<>();
    /**
     * A product id seeded here keeps its quantity across later refreshes. Only an empty server
     * list clears it.
     */
    private final Map<Long, Integer> productQuantities = new HashMap<>();
    /**
     * resolveDynamicProductPrice writes this on every call, so it always holds the price that was
     * last shown for each product id.
     */
    private final Map<Long, Long> productActivePrices = new HashMap<>();

    /**
     * "ALL" is matched without regard to case when the chips are styled, and it is passed
     * unchanged to applyFilter.
     */
    private String currentCategoryFilter = "ALL";
    private String currentCatalogSearchKeyword = "";
    private DecimalFormat currencyFormatter;
    /**
     * Current display price per slot. It is set equal to the base price whenever the server gives
     * a positive price, so after a refresh the two always match.
     */
    private long p1Price = 96000L;
    private long p2Price = 96000L;
    private long p3Price = 110000L;
    private long p4Price = 96000L;

    /**
     * The success callback replaces the catalog, the slots and the adapter contents, then
     * re-filters and recalculates the total. On failure only a log entry is written.
     */
    private void loadBackendProducts() {
        com.garvovel.hub.network.ApiClient.getInstance().getApiService().getProducts(null, 100)
                .enqueue(new retrofit2.Callback<com.garvovel.hub.network.ApiResponse<java.util.List<ProductDto>>>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.garvovel.hub.network.ApiResponse<java.util.List<ProductDto>>> call, retrofit2.Response<com.garvovel.hub.network.ApiResponse<java.util.List<ProductDto>>> response) {
                        // A failed status, a null body or null data leaves all catalog state and
                        // views as they were, and no refresh is run.
                        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                            java.util.List<ProductDto> products = response.body().getData();
                            if (!products.isEmpty()) {
                                allCatalogProducts.clear();
                                allCatalogProducts.addAll(products);

                                // Populate live cart quantities to 0 for all incoming SKUs
                                for (ProductDto p : products) {
                                    // The containsKey check keeps quantities already entered for
                                    // returning products, so a refresh does not zero the cart.
                                    if (!productQuantities.containsKey(p.getId())) {
                                        productQuantities.put(p.getId(), 0);
                                    }
                                }

                                // Only indices 0 to 3 feed the fixed slots. With two products,
                                // slots three and four keep their earlier values, for example the
                                // defaults 110000 and 96000.
                                for (int i = 0; i < Math.min(products.size(), 4); i++) {
                                    ProductDto p = products.get(i);
                                    // Math.round turns a fractional price into whole rupiah. For
                                    // example, 95999.6 becomes 96000. A result of 0 or less keeps
                                    // the slot's previous base and current price.
                                    long price = Math.round(p.getPrice());
                                    if (i == 0) {
                                        if (price > 0) { p1BasePrice = price; p1Price = price; }
                                        p1Tiers = p.getStrataTiers();
                                        if (tvP1Name != null && p.getName() != null) setProductName(tvP1Name, p.getName(), p.getUnit() != null ? p.getUnit() : "Dus");
                                        // The price text uses p1Price, which is either the new
                                        // server price or the previous value when the server price
                                        // was not positive.
                                        if (tvP1Price != null) tvP1Price.setText("Rp " + currencyFormatter.format(p1Price) + " / Dus");
                                    } else if (i == 1) {
                                        if (price > 0) { p2BasePrice = price; p2Price = price; }
                                        p2Tiers = p.getStrataTiers();
                                        if (tvP2Name != null && p.getName() != null) setProductName(tvP2Name, p.getName(), p.getUnit() != null ? p.getUnit() : "Dus");
                                        if (tvP2Price != null) tvP2Price.setText("Rp " + currencyFormatter.format(p2Price) + " / Dus");
                                    } else if (i == 2) {
                                        if (price > 0) { p3BasePrice = price; p3Price = price; }
                                        p3Tiers = p.getStrataTiers();
                                        if (tvP3Name != null && p.getName() != null) setProductName(tvP3Name, p.getName(), p.getUnit() != null ? p.getUnit() : "Dus");
                                        if (tvP3Price != null) tvP3Price.setText("Rp " + currencyFormatter.format(p3Price) + " / Dus");
                                    } else if (i == 3) {
                                        if (price > 0) { p4BasePrice = price; p4Price = price; }
                                        p4Tiers = p.getStrataTiers();
                                        if (tvP4Name != null && p.getName() != null) setProductName(tvP4Name, p.getName(), p.getUnit() != null ? p.getUnit() : "Dus");
                                        if (tvP4Price != null) tvP4Price.setText("Rp " + currencyFormatter.format(p4Price) + " / Dus");
                                    }
                                }
                                // The adapter gets the list before renderAllCatalogProducts
                                // reapplies the current filter, so the filter always runs on the
                                // new data. The total is recalculated last.
                                if (salesCatalogAdapter != null) {
                                    salesCatalogAdapter.setProducts(allCatalogProducts);
                                }
                                renderAllCatalogProducts();
                                recalculateCatalogTotal();
                            } else {
                                // Empty product list from the server: clear all cached catalog data
                                allCatalogProducts.clear();
                                // Unlike the non-empty path, an empty list also drops every stored
                                // quantity and active price, so no stale cart entries are left.
                                productQuantities.clear();
                                productActivePrices.clear();
                                if (salesCatalogAdapter != null) {
                                    salesCatalogAdapter.setProducts(allCatalogProducts);
                                }
                                renderAllCatalogProducts();
                                recalculateCatalogTotal();
                            }
                        }
                    }
                    @Override
                    public void onFailure(retrofit2.Call<com.garvovel.hub.network.ApiResponse<java.util.List<ProductDto>>> call, Throwable t) {
                        // Nothing is cleared or retried, so the screen keeps whatever catalog it
                        // showed before.
                        android.util.Log.e("MainActivity", "loadBackendProducts network call failed: " + t.getMessage(), t);
                    }
                });
    }

    /**
     * The filter is stored first because renderAllCatalogProducts at the end reads
     * currentCategoryFilter.
     */
    private void selectCatalogCategory(String category) {
        currentCategoryFilter = category;

        int activeDrawable = R.drawable.bg_chip_category_active;
        int inactiveDrawable = R.drawable.bg_chip_category_inactive;
        int activeTextColor = Color.WHITE;
        int inactiveTextColor = Color.parseColor("#182230");

        // Chips compare the category without regard to case, so at most one chip is active. A
        // value that matches none of the five names leaves every chip inactive, but the adapter
        // still filters by it.
        if (chipCategoryAll != null) {
            boolean isActive = "ALL".equalsIgnoreCase(category);
            chipCategoryAll.setBackgroundResource(isActive ? activeDrawable : inactiveDrawable);
            chipCategoryAll.setTextColor(isActive ? activeTextColor : inactiveTextColor);
            chipCategoryAll.setTypeface(null, isActive ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        if (chipCategorySaos != null) {
            boolean isActive = "Saos".equalsIgnoreCase(category);
            chipCategorySaos.setBackgroundResource(isActive ? activeDrawable : inactiveDrawable);
            chipCategorySaos.setTextColor(isActive ? activeTextColor : inactiveTextColor);
            chipCategorySaos.setTypeface(null, isActive ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        if (chipCategoryKecap != null) {
            boolean isActive = "Kecap".equalsIgnoreCase(category);
            chipCategoryKecap.setBackgroundResource(isActive ? activeDrawable : inactiveDrawable);
            chipCategoryKecap.setTextColor(isActive ? activeTextColor : inactiveTextColor);
            chipCategoryKecap.setTypeface(null, isActive ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        if (chipCategoryJerigen != null) {
            boolean isActive = "Jerigen".equalsIgnoreCase(category);
            chipCategoryJerigen.setBackgroundResource(isActive ? activeDrawable : inactiveDrawable);
            chipCategoryJerigen.setTextColor(isActive ? activeTextColor : inactiveTextColor);
            chipCategoryJerigen.setTypeface(null, isActive ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        if (chipCategoryLainnya != null) {
            boolean isActive = "Lainnya".equalsIgnoreCase(category);
            chipCategoryLainnya.setBackgroundResource(isActive ? activeDrawable : inactiveDrawable);
            chipCategoryLainnya.setTextColor(isActive ? activeTextColor : inactiveTextColor);
            chipCategoryLainnya.setTypeface(null, isActive ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }

        renderAllCatalogProducts();
    }

    /**
     * When the adapter is null, neither the filter nor the empty-state label is updated.
     */
    private void renderAllCatalogProducts() {
        if (salesCatalogAdapter != null) {
            salesCatalogAdapter.applyFilter(currentCategoryFilter, currentCatalogSearchKeyword);
            updateSalesCatalogEmptyState();
            if (rvSalesCatalog != null) {
                // The list jumps back to the top because the filtered rows have changed, and the
                // old scroll position may point past the new end.
                rvSalesCatalog.scrollToPosition(0);
            }
        }
    }

    private void updateSalesCatalogEmptyState() {
        if (tvSalesCatalogEmpty != null && salesCatalogAdapter != null) {
            // The empty label is driven by the filtered count, not the full catalog, so a search
            // with no matches also shows it.
            boolean isEmpty = salesCatalogAdapter.getFilteredCount() == 0;
            tvSalesCatalogEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Picks the unit price for a product at a given quantity: the base price, or a cheaper
     * non-Subdist tier price. It updates the optional price and badge views, records the price in
     * productActivePrices and returns it.
     */
    private long resolveDynamicProductPrice(ProductDto product, int qty, android.widget.TextView tvPrice, android.widget.TextView tvBadge) {
        // The base price comes from the product itself, rounded, and not from the p1 to p4 slot
        // fields, so any catalog product can be priced here.
        long basePrice = Math.round(product.getPrice());
        String unit = product.getUnit() != null ? product.getUnit() : "Dus";

        // Tampilkan harga dasar jika kuantitas kosong/0
        if (qty <= 0) {
            if (tvBadge != null) {
                tvBadge.setVisibility(android.view.View.GONE);
            }
            if (tvPrice != null) {
                tvPrice.setText("Rp " + currencyFormatter.format(basePrice) + " / " + unit);
                tvPrice.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_orange));
            }
            productActivePrices.put(product.getId(), basePrice);
            return basePrice;
        }

        // Cari tier harga pertama yang rentang kuantitasnya memuat qty
        com.garvovel.hub.model.PriceStrataDto activeTier = null;
        // Tiers are checked in list order and the first match wins, so when ranges overlap, the
        // tier listed earlier decides the price.
        java.util.List<com.garvovel.hub.model.PriceStrataDto> subdistTiers = product.getStrataTiers();
        if (subdistTiers != null && !subdistTiers.isEmpty()) {
            for (com.garvovel.hub.model.PriceStrataDto tier : subdistTiers) {
                // Subdist tiers are not considered here.
                if ("Subdist".equalsIgnoreCase(tier.getCategory()) || tier.getTierLabel().toLowerCase().contains("subdist")) {
                    continue;
                }

                // Both bounds are inclusive and a null maxQty means no upper limit. For example,
                // with tiers 1 to 9 and 10 to null, a qty of 12 selects the second tier.
                if (qty >= tier.getMinQty()) {
                    if (tier.getMaxQty() == null || qty <= tier.getMaxQty()) {
                        activeTier = tier;
                        break;
                    }
                }
            }
        }

        if (activeTier != null) {
            // priceNormal is used when it is positive. Otherwise priceStrata is the fallback.
            long realPrice = activeTier.getPriceNormal() > 0 ? activeTier.getPriceNormal() : activeTier.getPriceStrata();
            // A tier only applies when its price is positive and strictly below the base price.
            // For example, with a base of 96000, a tier price of 96000 or 0 falls through to the
            // normal price.
            if (realPrice > 0 && realPrice < basePrice) {
                // Grosir Aktif!
                long savingsPerCase = basePrice - realPrice;
                
                if (tvBadge != null) {
                    tvBadge.setVisibility(android.view.View.VISIBLE);
                    tvBadge.setText("✓ Tier " + activeTier.getTierLabel() + " " + unit + ": Rp " + currencyFormatter.format(realPrice) + " (-Rp " + currencyFormatter.format(savingsPerCase) + ")");
                }
                if (tvPrice != null) {
                    tvPrice.setText("Rp " + currencyFormatter.format(realPrice) + " / " + unit);
                    tvPrice.setTextColor(Color.parseColor("#247A4B")); // Hijau Diskon Grosir
                }
                productActivePrices.put(product.getId(), realPrice);
                return realPrice;
            }
        }

        // Harga Normal Aktif
        if (tvBadge != null) {
            // This path covers three cases: no matching tier, only Subdist tiers, or a tier that
            // is not cheaper. Each resets the badge and colour, so a view reused from a discounted
            // state does not keep them.
            tvBadge.setVisibility(android.view.View.GONE);
        }
        if (tvPrice != null) {
            tvPrice.setText("Rp " + currencyFormatter.format(basePrice) + " / " + unit);
            tvPrice.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.sbp_orange));
        }
        productActivePrices.put(product.getId(), basePrice);
        return basePrice;
    }

    /**
     * The positive button asks for fine and coarse location together with request code 2003, and
     * the result comes back to the activity under that code. "Nanti" only closes the dialog.
     */
    private void showLocationRationaleDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Izin Lokasi Diperlukan")
                .setMessage("SBP Hub memerlukan izin lokasi perangkat (GPS) untuk pelacakan rute pengantaran secara real-time demi akurasi estimasi waktu dan transparansi status delivery.")
                .setPositiveButton("Izinkan", (dialog, which) -> {
                    androidx.core.app.ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                            2003);
                })
                .setNegativeButton("Nanti", null)
                .show();
    }

    /**
     * The package URI built from getPackageName opens this app's own details page, where a
     * permanently denied permission can be turned back on by hand.
     */
    private void showLocationSettingsDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Akses Lokasi Dinonaktifkan")
                .setMessage("Izin lokasi telah ditolak secara permanen. Untuk mengaktifkan fitur live tracking pengantaran, silakan berikan izin lokasi melalui Pengaturan Aplikasi.")
                .setPositiveButton("Buka Pengaturan", (dialog, which) -> {
                    android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    android.net.Uri uri = android.net.Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * This dialog does not check whether GPS is off. It only opens the system location-source
     * settings when the user agrees.
     */
    private void showGpsServiceDisabledDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Layanan GPS Perangkat Mati")
                .setMessage("GPS pada perangkat Anda saat ini belum aktif. Aktifkan GPS agar koordinat pengantaran dapat dilaporkan secara akurat.")
                .setPositiveButton("Buka Pengaturan Lokasi", (dialog, which) -> {
                    startActivity(new android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * A null user changes nothing. A blank or missing name falls back to "Pengguna" in both the
     * sales and driver views.
     */
    private void updateUserProfileUI(User user) {
        if (user == null) return;
        
        String name = (user.getName() != null && !user.getName().trim().isEmpty()) ? user.getName().trim() : "Pengguna";
        
        // 1. Header Greeting Title
        if (tvSalesGreeting != null) {
            tvSalesGreeting.setText("Halo, " + name);
        }
        
        // 2. Area Caption Dinamis
        if (tvSalesArea != null) {
            String rawArea = (user.getArea() != null && !user.getArea().trim().isEmpty()) ? user.getArea().trim() : "Kantor Pusat";
            // Prepend "Kantor Cabang " if not starting with "Kantor"
            String displayArea = rawArea.toLowerCase().startsWith("kantor") ? rawArea : "Kantor Cabang " + rawArea;
            // Administrators see a "Wilayah" label and every other role sees "Sales Area". Both
            // use the same area text.
            tvSalesArea.setText(user.isAdministrator() ? "Wilayah: " + displayArea : "Sales Area: " + displayArea);
        }
        
        // 3. Profil Tab Details
        if (tvSalesProfileName != null) {
            tvSalesProfileName.setText(name);
        }
        if (tvSalesProfileIdRole != null) {
            // The id is zero-padded to three digits, so 7 becomes "007" and 1234 stays "1234". An
            // id of 0 or less uses the fixed "042".
            String idStr = user.getId() > 0 ? String.format(Locale.getDefault(), "%03d", user.getId()) : "042";
            // Role checks go in order: isAdministrator, then isAdmin, then isCanvasing. The first
            // true flag names the role, and "Sales Lapangan" is the default.
            String roleStr = user.isAdministrator() ? "Administrator" : (user.isAdmin() ? "Admin Wilayah" : (user.isCanvasing() ? "Sales Canvasing" : "Sales Lapangan"));
            // The suffix uses the raw trimmed area without the "Kantor Cabang" prefix, and it is
            // left out entirely when the area is blank.
            String areaStr = user.getArea() != null && !user.getArea().trim().isEmpty() ? " • " + user.getArea().trim() : "";
            tvSalesProfileIdRole.setText("ID: SBP-" + idStr + " • " + roleStr + areaStr);
        }
        if (tvSalesProfileStatus != null) {
            // The status view is always hidden, whatever the user's data.
            tvSalesProfileStatus.setVisibility(View.GONE);
        }
        
        // 4. Driver Profil Tab Details
        if (tvDriverProfileName != null) {
            tvDriverProfileName.setText(name);
        }
        if (tvDriverProfileVehicle != null) {
            // A blank or missing plate shows the fixed default plate text instead.
            String plate = (user.getVehiclePlate() != null && !user.getVehiclePlate().trim().isEmpty()) ? user.getVehiclePlate().trim() : "Plat B 9812 SBP";
            tvDriverProfileVehicle.setText("Driver Armada SBP • " + plate);
        }

        // Each image view gets its own default drawable. The sales header and the sales profile
        // photo share one, and the driver photo has another.
        bindUserAvatar(user, ivSalesAvatarImg, R.drawable.avatar_sales_hafidz);
        bindUserAvatar(user, ivSalesProfilePhoto, R.drawable.avatar_sales_hafidz);
        bindUserAvatar(user, ivDriverProfilePhoto, R.drawable.avatar_driver_indra);
    }
}
