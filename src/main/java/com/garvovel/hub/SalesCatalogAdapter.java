/*
 * Shows a filterable product catalog in which each card has a quantity stepper and a price that
 * switches to a cheaper tier price once the quantity falls inside a qualifying bracket.
 * setProducts fills the master list and resets the filter. applyFilter rebuilds the filtered list,
 * which backs every position-based adapter callback. The quantity and active-price maps are held
 * by reference from the caller and written by every holder, so the caller reads chosen quantities
 * and the unit price in force from them, and the listener is told after each change.
 */
package com.garvovel.hub;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garvovel.hub.model.PriceStrataDto;
import com.garvovel.hub.model.ProductDto;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SalesCatalogAdapter extends RecyclerView.Adapter<SalesCatalogAdapter.ProductViewHolder> {
    /**
     * Holds every product from the last setProducts call; filtering never removes from it.
     */
    private final List<ProductDto> masterList = new ArrayList<>();
    /**
     * The subset actually displayed; adapter positions index this list.
     */
    private final List<ProductDto> filteredList = new ArrayList<>();
    /**
     * Quantity per product id, shared with the caller; a missing entry is read as 0 everywhere.
     */
    private final Map<Long, Integer> productQuantities;
    /**
     * Unit price currently applied per product id, written by resolvePrice as either the base
     * price or a tier price.
     */
    private final Map<Long, Long> productActivePrices;
    private final Context context;
    private final DecimalFormat currencyFormatter;
    private final OnQuantityChangeListener listener;

    public interface OnQuantityChangeListener {
        void onQuantityChanged(ProductDto product, int quantity);
    }

    public SalesCatalogAdapter(Context context, Map<Long, Integer> productQuantities, Map<Long, Long> productActivePrices, OnQuantityChangeListener listener) {
        this.context = context;
        this.productQuantities = productQuantities;
        this.productActivePrices = productActivePrices;
        this.listener = listener;
        // Pattern "#,###" with '.' grouping and no fraction digits, so 1250000 formats as
        // "1.250.000".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("id", "ID"));
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        this.currencyFormatter = new DecimalFormat("#,###", symbols);
        // Stable ids come from product ids, letting RecyclerView keep card views matched to
        // products across notifyDataSetChanged; ids in the filtered list are expected to be
        // distinct.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Positions outside the filtered list report NO_ID instead of throwing.
        if (position >= 0 && position < filteredList.size()) {
            return filteredList.get(position).getId();
        }
        return RecyclerView.NO_ID;
    }

    /**
     * A null list leaves the catalog empty; any previous category or keyword filter is dropped
     * because the filter is reset to all products.
     */
    public void setProducts(List<ProductDto> products) {
        masterList.clear();
        if (products != null) {
            masterList.addAll(products);
        }
        applyFilter("ALL", "");
    }

    /**
     * Each of the four known categories matches on the product's category field or on name/code
     * patterns; any other category string, such as "ALL", matches everything. For example, with
     * category "Kecap" a product with null category and code "K12" matches because "k12" starts
     * with "k". The keyword must then be empty or a substring of the lowercased name or code.
     */
    public void applyFilter(String category, String keyword) {
        filteredList.clear();
        // A null keyword behaves like an empty one and matches every product.
        String kw = keyword != null ? keyword.toLowerCase().trim() : "";
        for (ProductDto p : masterList) {
            String cat = p.getCategory();
            // Null name or code become empty strings, so their pattern tests simply fail rather
            // than throw.
            String pName = p.getName() != null ? p.getName().toLowerCase() : "";
            String pCode = p.getCode() != null ? p.getCode().toLowerCase() : "";

            boolean matchesCategory = true;
            if ("Saos".equalsIgnoreCase(category)) {
                matchesCategory = "Saos".equalsIgnoreCase(cat) || pName.contains("saos") || pName.contains("sambal") || pCode.startsWith("sp") || pCode.startsWith("s58");
            } else if ("Kecap".equalsIgnoreCase(category)) {
                matchesCategory = "Kecap".equalsIgnoreCase(cat) || pName.contains("kecap") || pCode.startsWith("k") || pCode.contains("kec");
            } else if ("Jerigen".equalsIgnoreCase(category)) {
                // Weight markers are checked both with and without a space, so "5kg" and "5 kg"
                // both match.
                matchesCategory = "Jerigen".equalsIgnoreCase(cat) || pName.contains("jerigen") || pName.contains("drigen") || pName.contains("5kg") || pName.contains("6kg") || pName.contains("5 kg") || pName.contains("6 kg");
            } else if ("Lainnya".equalsIgnoreCase(category)) {
                matchesCategory = "Lainnya".equalsIgnoreCase(cat) || pName.contains("cabe") || pName.contains("santan") || pCode.startsWith("cbs") || pCode.startsWith("sbs") || pCode.startsWith("mss");
            }

            if (matchesCategory) {
                if (kw.isEmpty() || pName.contains(kw) || pCode.contains(kw)) {
                    filteredList.add(p);
                }
            }
        }
        // The list is rebuilt wholesale, so a full refresh is signalled rather than item-level
        // changes.
        notifyDataSetChanged();
    }

    public int getFilteredCount() {
        return filteredList.size();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent is still
        // passed so layout params resolve.
        View view = LayoutInflater.from(context).inflate(R.layout.item_sales_product_card, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        ProductDto product = filteredList.get(position);
        holder.bind(product);
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    /**
     * Inner class so click and text listeners can write the adapter's shared maps and call its
     * listener and formatter.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivThumb;
        private final TextView tvSku;
        private final TextView tvCategory;
        private final TextView tvName;
        private final TextView tvPrice;
        private final TextView tvTierBadge;
        private final TextView btnMinus;
        private final TextView btnPlus;
        private final EditText etQty;

        /**
         * Set by bind and reused by the listeners, which are created once per holder; null before
         * the first bind, so the listeners return early.
         */
        private ProductDto currentProduct;
        /**
         * True while code sets etQty text itself, so the TextWatcher skips those changes instead
         * of storing the value and notifying the listener a second time.
         */
        private boolean isBinding = false;

        public ProductViewHolder(View itemView) {
            super(itemView);
            ivThumb = itemView.findViewById(R.id.ivProductThumb);
            tvSku = itemView.findViewById(R.id.tvProductSkuPill);
            tvCategory = itemView.findViewById(R.id.tvProductCategoryPill);
            tvName = itemView.findViewById(R.id.tvProductName);
            tvPrice = itemView.findViewById(R.id.tvProductPrice);
            tvTierBadge = itemView.findViewById(R.id.tvProductTierBadge);
            btnMinus = itemView.findViewById(R.id.btnStepperMinus);
            etQty = itemView.findViewById(R.id.etStepperQty);
            btnPlus = itemView.findViewById(R.id.btnStepperPlus);

            btnMinus.setOnClickListener(v -> {
                if (currentProduct == null) return;
                int current = productQuantities.getOrDefault(currentProduct.getId(), 0);
                // At 0 the button does nothing, so this path never stores a negative quantity.
                if (current > 0) {
                    int next = current - 1;
                    productQuantities.put(currentProduct.getId(), next);
                    resolvePrice(currentProduct, next);
                    // Guarding setText keeps the watcher from repeating the put, price update and
                    // listener call just done above.
                    isBinding = true;
                    etQty.setText(String.valueOf(next));
                    isBinding = false;
                    if (listener != null) {
                        listener.onQuantityChanged(currentProduct, next);
                    }
                }
            });

            btnPlus.setOnClickListener(v -> {
                if (currentProduct == null) return;
                int current = productQuantities.getOrDefault(currentProduct.getId(), 0);
                // Capped at 9999; pressing plus at 9999 stores 9999 again and still notifies the
                // listener.
                int next = Math.min(9999, current + 1);
                productQuantities.put(currentProduct.getId(), next);
                resolvePrice(currentProduct, next);
                isBinding = true;
                etQty.setText(String.valueOf(next));
                isBinding = false;
                if (listener != null) {
                    listener.onQuantityChanged(currentProduct, next);
                }
            });

            etQty.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                // Every typed change is stored at once; empty text, or text that fails to parse
                // such as "12a" or a number beyond int range, stores 0. Values of 0 or below show
                // the base price.
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (isBinding || currentProduct == null) return;
                    int val = 0;
                    try {
                        String str = s != null ? s.toString().trim() : "";
                        if (!str.isEmpty()) {
                            val = Integer.parseInt(str);
                        }
                    } catch (Exception ignored) {}
                    productQuantities.put(currentProduct.getId(), val);
                    resolvePrice(currentProduct, val);
                    if (listener != null) {
                        listener.onQuantityChanged(currentProduct, val);
                    }
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }

        /**
         * isBinding is raised first so the etQty update at the end of bind does not reach the
         * TextWatcher.
         */
        public void bind(ProductDto product) {
            this.currentProduct = product;
            this.isBinding = true;

            String pName = product.getName() != null ? product.getName() : "";
            String pNameLower = pName.toLowerCase();
            String cat = product.getCategory();

            // Pick the product illustration from category and name
            if ("Jerigen".equalsIgnoreCase(cat) || pNameLower.contains("jerigen") || pNameLower.contains("drigen")) {
                // Jerigen is tested before Kecap, so a name containing both words gets this image.
                ivThumb.setImageResource(R.drawable.prod_sambal_prem_botol);
            } else if ("Kecap".equalsIgnoreCase(cat) || pNameLower.contains("kecap")) {
                ivThumb.setImageResource(
                    pNameLower.contains("botol") ? R.drawable.prod_sambal_botol : R.drawable.prod_sambal_prem_sachet
                );
            } else {
                if (pNameLower.contains("sachet")) {
                    ivThumb.setImageResource(R.drawable.prod_sambal_sachet);
                } else {
                    ivThumb.setImageResource(R.drawable.prod_sambal_botol);
                }
            }

            // Bind metadata pills and name
            tvSku.setText(product.getCode() != null && !product.getCode().isEmpty() ? product.getCode() : "SBP");
            // A null category shows as "Lainnya"; filtering still uses the raw field.
            tvCategory.setText(cat != null ? cat : "Lainnya");
            tvName.setText(pName);

            // Bind quantities and compute pricing Strata brackets
            int qty = productQuantities.getOrDefault(product.getId(), 0);
            // Binding also records the active price, so every product that has been shown gets an
            // entry in the price map, even at quantity 0.
            resolvePrice(product, qty);

            String qtyStr = String.valueOf(qty);
            // Text is replaced only when it differs, avoiding needless edits to a field that may
            // already hold the same value.
            if (!qtyStr.equals(etQty.getText().toString())) {
                etQty.setText(qtyStr);
            }

            this.isBinding = false;
        }

        /**
         * Picks the displayed unit price and records it. Quantities of 0 or below use the base
         * price. Otherwise the first tier in list order whose range contains qty wins, Subdist
         * tiers skipped, a null max meaning no upper bound. The tier applies only if its price is
         * positive and below base. Example: base 15000, tiers 1–9 at 15000 and 10+ at 13500; qty
         * 12 picks 13500, badge shows "-Rp 1.500"; qty 5 picks 15000, not below base, so base is
         * shown.
         */
        private void resolvePrice(ProductDto product, int qty) {
            // The base price is rounded to a whole number for display and storage.
            long basePrice = Math.round(product.getPrice());
            String unit = product.getUnit() != null ? product.getUnit() : "Dus";

            if (qty <= 0) {
                tvTierBadge.setVisibility(View.GONE);
                tvPrice.setText("Rp " + currencyFormatter.format(basePrice) + " / " + unit);
                tvPrice.setTextColor(ContextCompat.getColor(context, R.color.sbp_orange));
                productActivePrices.put(product.getId(), basePrice);
                return;
            }

            PriceStrataDto activeTier = null;
            List<PriceStrataDto> tiers = product.getStrataTiers();
            if (tiers != null && !tiers.isEmpty()) {
                for (PriceStrataDto tier : tiers) {
                    if ("Subdist".equalsIgnoreCase(tier.getCategory()) || tier.getTierLabel().toLowerCase().contains("subdist")) {
                        continue;
                    }
                    if (qty >= tier.getMinQty() && (tier.getMaxQty() == null || qty <= tier.getMaxQty())) {
                        activeTier = tier;
                        // Only the first matching tier is used, so list order decides overlapping
                        // ranges.
                        break;
                    }
                }
            }

            if (activeTier != null) {
                // priceNormal is preferred; priceStrata is used only when priceNormal is 0 or
                // less.
                long tierPrice = activeTier.getPriceNormal() > 0L ? activeTier.getPriceNormal() : activeTier.getPriceStrata();
                if (tierPrice > 0L && tierPrice < basePrice) {
                    long diff = basePrice - tierPrice;
                    tvTierBadge.setVisibility(View.VISIBLE);
                    tvTierBadge.setText("✓ Tier " + activeTier.getTierLabel() + " " + unit + ": Rp " + currencyFormatter.format(tierPrice) + " (-Rp " + currencyFormatter.format(diff) + ")");
                    tvPrice.setText("Rp " + currencyFormatter.format(tierPrice) + " / " + unit);
                    tvPrice.setTextColor(Color.parseColor("#247A4B")); // Green tier price
                    productActivePrices.put(product.getId(), tierPrice);
                    return;
                }
            }

            // fallback
            tvTierBadge.setVisibility(View.GONE);
            // Reached when no tier matches or the tier price is not a real discount.
            tvPrice.setText("Rp " + currencyFormatter.format(basePrice) + " / " + unit);
            tvPrice.setTextColor(ContextCompat.getColor(context, R.color.sbp_orange));
            productActivePrices.put(product.getId(), basePrice);
        }
    }
}
