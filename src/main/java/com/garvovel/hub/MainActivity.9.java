/*
 * Runs one dashboard for two modules, delivery and sales/canvasing, switched by the currentRole
 * string and the currentTab index. selectTab routes every tab change. It records the tab and
 * toggles the catalog checkout bar. It recolours the four bottom-nav items and picks the status
 * bar colour. It shows exactly one of the four sub-screens for the active role, writes that step's
 * label into tvFlowGuide and starts the tab's data loads. showSalesModeSelectionDialog builds a
 * mode picker entirely in code and passes the choice to switchRole. Both methods read currentRole
 * when they run, so its value at that moment decides which branch runs and which card is
 * highlighted.
 */
package com.garvovel.hub;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import com.garvovel.hub.model.User;
import com.garvovel.hub.session.SessionListener;
import com.garvovel.hub.session.SessionManager;

/**
 * Central dashboard activity driving both the delivery and the sales/canvasing modules,
 * with a 4-step workflow guide banner describing the current step of each flow.
 */
public class MainActivity extends AppCompatActivity implements SessionListener {

    /**
     * Compared exactly against "delivery", "sales" and "canvasing" in selectTab, but
     * case-insensitively against "canvasing" in the mode dialog. Any other value makes selectTab
     * skip both role branches, so only the shared steps run: tab state, checkout bar, scroll reset
     * and nav colours.
     */
    private String currentRole = "delivery"; // Defaults to the delivery module
    /**
     * Holds the index last passed to selectTab. It is written first, before any view changes, and
     * is expected to be in 0–3.
     */
    private int currentTab = 0;

    // Views: Top Bar & Navigation Row
    private LinearLayout topBar, navTabItem1, navTabItem2, navTabItem3, navTabItem4;
    /**
     * Scrolled back to the top on every tab switch. In the sales/canvasing roles it is hidden only
     * on the catalog tab, where viewSalesKatalog is shown instead.
     */
    private NestedScrollView mainScrollView;
    /**
     * Icon N pairs with navTabItemN and tvNavN, and each triple is passed to updateTabItem as a
     * unit for tab index N-1.
     */
    private ImageView ivNav1, ivNav2, ivNav3, ivNav4;
    private TextView tvNav1, tvNav2, tvNav3, tvNav4;

    // Views: Workflow 4-Step Guide Banner
    private LinearLayout flowGuideBanner;
    /**
     * Receives a step label on every selectTab call for tabs 0–3, even while flowGuideBanner is
     * GONE, so the text already matches the tab whenever the banner is shown.
     */
    private TextView tvFlowGuide;

    // Catalog Cart Checkout Fixed Bottom Bar
    private View katalogCheckoutBar;

    // Views: Delivery Sub-Tab screens
    private LinearLayout viewDelivList;
    /**
     * In the delivery role exactly one of these four screens is VISIBLE, matching tabIndex 0 to 3
     * in order.
     */
    private LinearLayout viewDelivPos;
    private LinearLayout viewDelivPod;
    private LinearLayout viewDelivAkun;

    // Views: Sales Sub-Tab screens
    private LinearLayout viewSalesHome;
    /**
     * The only sales screen the delivery branch also hides explicitly. In the sales/canvasing
     * roles it is visible on tab 1 while mainScrollView is GONE.
     */
    private LinearLayout viewSalesKatalog;
    private LinearLayout viewSalesOrder;
    private LinearLayout viewSalesAkun;

    // Selected payment state (Sales/Canvasing)
    private String selectedPaymentMethod = "COD";

    /**
     * Returns the role string as stored, so callers see the same exact-case value that selectTab
     * compares against.
     */
    public String getCurrentRole() {
        return currentRole;
    }

    /**
     * isInitialLogin switches two behaviours. When true, the subtitle greets the user by name and
     * the dialog cannot be cancelled, so a mode must be picked. When false, a neutral subtitle is
     * shown, the dialog is cancellable and a footer button closes it without changing mode.
     */
    private void showSalesModeSelectionDialog(boolean isInitialLogin) {
        // Returns early once the activity is finishing or destroyed, because showing a dialog on a
        // dead window fails.
        if (isFinishing() || isDestroyed()) return;

        // The user's name is trimmed before use. The fallback "Petugas SBP" is used when there is
        // no current user, when the name is null, or when it is blank after trimming.
        User currentUser = SessionManager.getInstance(this).getCurrentUser();
        String userName = "Petugas SBP";
        if (currentUser != null && currentUser.getName() != null && !currentUser.getName().trim().isEmpty()) {
            userName = currentUser.getName().trim();
        }

        // Decides which card is highlighted. Every role except canvasing, delivery included,
        // highlights the sales card.
        boolean isCanvasing = "canvasing".equalsIgnoreCase(currentRole);

        LinearLayout dialogRoot = new LinearLayout(this);
        dialogRoot.setOrientation(LinearLayout.VERTICAL);

        // Gives the dialog rounded corners and a thin border. This only shows because the dialog's
        // window background is made transparent further down.
        GradientDrawable dialogBg = new GradientDrawable();
        dialogBg.setColor(Color.parseColor("#FFFFFF"));
        dialogBg.setCornerRadius(dpToPxDialog(12));
        dialogBg.setStroke(dpToPxDialog(1), Color.parseColor("#D7DEE7"));
        dialogRoot.setBackground(dialogBg);

        // ── Header Area ──
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setPadding(dpToPxDialog(20), dpToPxDialog(18), dpToPxDialog(20), dpToPxDialog(14));

        TextView tvDialogTitle = new TextView(this);
        tvDialogTitle.setText("Pilih Mode Operasional");
        tvDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        tvDialogTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        tvDialogTitle.setTextColor(Color.parseColor("#182230"));
        headerLayout.addView(tvDialogTitle);

        TextView tvDialogSubtitle = new TextView(this);
        // The greeting with the user name appears only on the initial-login path.
        tvDialogSubtitle.setText(isInitialLogin
                ? "Halo " + userName + ", pilih mode kerja yang akan digunakan:"
                : "Pilih mode kerja untuk menyesuaikan alur transaksi:");
        tvDialogSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tvDialogSubtitle.setTextColor(Color.parseColor("#596579"));
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dpToPxDialog(3);
        tvDialogSubtitle.setLayoutParams(subLp);
        headerLayout.addView(tvDialogSubtitle);

        dialogRoot.addView(headerLayout);

        // ── Divider Area ──
        View bannerDivider = new View(this);
        bannerDivider.setBackgroundColor(Color.parseColor("#E2E8F0"));
        dialogRoot.addView(bannerDivider, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPxDialog(1)));

        // ── Options Container ──
        LinearLayout optionsLayout = new LinearLayout(this);
        optionsLayout.setOrientation(LinearLayout.VERTICAL);
        optionsLayout.setPadding(dpToPxDialog(18), dpToPxDialog(16), dpToPxDialog(18), dpToPxDialog(16));

        // Card 1: Sales Option
        LinearLayout cardSales = new LinearLayout(this);
        cardSales.setOrientation(LinearLayout.VERTICAL);
        cardSales.setClickable(true);
        cardSales.setFocusable(true);
        cardSales.setPadding(dpToPxDialog(14), dpToPxDialog(14), dpToPxDialog(14), dpToPxDialog(14));

        GradientDrawable salesCardBg = new GradientDrawable();
        // The highlighted card gets a tinted fill and a stroke of width 2 in its mode colour. The
        // other card gets a white fill and a grey stroke of width 1. For example, with role
        // "sales", this card is green-tinted with the 2-wide stroke.
        salesCardBg.setColor(isCanvasing ? Color.parseColor("#FFFFFF") : Color.parseColor("#F4FAF6"));
        salesCardBg.setCornerRadius(dpToPxDialog(10));
        salesCardBg.setStroke(dpToPxDialog(isCanvasing ? 1 : 2), isCanvasing ? Color.parseColor("#D7DEE7") : Color.parseColor("#009638"));
        cardSales.setBackground(salesCardBg);

        LinearLayout cardSalesHeader = new LinearLayout(this);
        cardSalesHeader.setOrientation(LinearLayout.HORIZONTAL);
        cardSalesHeader.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvSalesTitle = new TextView(this);
        tvSalesTitle.setText("Mode Sales");
        tvSalesTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        tvSalesTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvSalesTitle.setTextColor(Color.parseColor("#182230"));
        // Width 0 with weight 1 makes the title take all remaining width, which pushes the badge
        // to the right edge of the header row.
        LinearLayout.LayoutParams salesTitleLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        cardSalesHeader.addView(tvSalesTitle, salesTitleLp);

        TextView tvSalesBadge = new TextView(this);
        tvSalesBadge.setText("SURAT JALAN ADMIN");
        tvSalesBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        tvSalesBadge.setTypeface(Typeface.DEFAULT_BOLD);
        tvSalesBadge.setTextColor(Color.parseColor("#009638"));
        tvSalesBadge.setPadding(dpToPxDialog(8), dpToPxDialog(3), dpToPxDialog(8), dpToPxDialog(3));
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(Color.parseColor("#EEFFF2"));
        badgeBg.setCornerRadius(dpToPxDialog(6));
        badgeBg.setStroke(dpToPxDialog(1), Color.parseColor("#BBF7D0"));
        tvSalesBadge.setBackground(badgeBg);
        cardSalesHeader.addView(tvSalesBadge);
        cardSales.addView(cardSalesHeader);

        TextView tvSalesDesc = new TextView(this);
        tvSalesDesc.setText("Orderan pelanggan dilempar ke Admin Cabang untuk dibuatkan Surat Jalan dan dikirim oleh kurir Delivery.");
        tvSalesDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        tvSalesDesc.setTextColor(Color.parseColor("#596579"));
        tvSalesDesc.setLineSpacing(0f, 1.2f);
        LinearLayout.LayoutParams salesDescLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        salesDescLp.topMargin = dpToPxDialog(6);
        salesDescLp.bottomMargin = dpToPxDialog(10);
        cardSales.addView(tvSalesDesc, salesDescLp);

        TextView btnChooseSales = new TextView(this);
        btnChooseSales.setText("Gunakan Mode Sales");
        btnChooseSales.setGravity(Gravity.CENTER);
        btnChooseSales.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        btnChooseSales.setTypeface(Typeface.DEFAULT_BOLD);
        btnChooseSales.setTextColor(Color.parseColor("#FFFFFF"));
        btnChooseSales.setMinHeight(dpToPxDialog(42));
        GradientDrawable salesBtnBg = new GradientDrawable();
        salesBtnBg.setColor(Color.parseColor("#009638"));
        salesBtnBg.setCornerRadius(dpToPxDialog(8));
        btnChooseSales.setBackground(salesBtnBg);
        // The button's height is fixed at 42 through both setMinHeight and the layout height, so
        // long text cannot grow it.
        LinearLayout.LayoutParams salesBtnLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPxDialog(42));
        cardSales.addView(btnChooseSales, salesBtnLp);

        LinearLayout.LayoutParams cardSalesLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardSalesLp.bottomMargin = dpToPxDialog(12);
        optionsLayout.addView(cardSales, cardSalesLp);

        // Card 2: Canvasing Option
        LinearLayout cardCanvasing = new LinearLayout(this);
        cardCanvasing.setOrientation(LinearLayout.VERTICAL);
        cardCanvasing.setClickable(true);
        cardCanvasing.setFocusable(true);
        cardCanvasing.setPadding(dpToPxDialog(14), dpToPxDialog(14), dpToPxDialog(14), dpToPxDialog(14));

        GradientDrawable canvasingCardBg = new GradientDrawable();
        // Mirrors the sales card's styling with the condition inverted, so exactly one card is
        // highlighted at a time.
        canvasingCardBg.setColor(isCanvasing ? Color.parseColor("#F0F7FF") : Color.parseColor("#FFFFFF"));
        canvasingCardBg.setCornerRadius(dpToPxDialog(10));
        canvasingCardBg.setStroke(dpToPxDialog(isCanvasing ? 2 : 1), isCanvasing ? Color.parseColor("#175CD3") : Color.parseColor("#D7DEE7"));
        cardCanvasing.setBackground(canvasingCardBg);

        LinearLayout cardCanvasingHeader = new LinearLayout(this);
        cardCanvasingHeader.setOrientation(LinearLayout.HORIZONTAL);
        cardCanvasingHeader.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvCanvasingTitle = new TextView(this);
        tvCanvasingTitle.setText("Mode Canvasing");
        tvCanvasingTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        tvCanvasingTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvCanvasingTitle.setTextColor(Color.parseColor("#182230"));
        LinearLayout.LayoutParams canvasingTitleLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        cardCanvasingHeader.addView(tvCanvasingTitle, canvasingTitleLp);

        TextView tvCanvasingBadge = new TextView(this);
        tvCanvasingBadge.setText("TRANSAKSI DI TEMPAT");
        tvCanvasingBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        tvCanvasingBadge.setTypeface(Typeface.DEFAULT_BOLD);
        tvCanvasingBadge.setTextColor(Color.parseColor("#175CD3"));
        tvCanvasingBadge.setPadding(dpToPxDialog(8), dpToPxDialog(3), dpToPxDialog(8), dpToPxDialog(3));
        GradientDrawable badge2Bg = new GradientDrawable();
        badge2Bg.setColor(Color.parseColor("#EFF6FF"));
        badge2Bg.setCornerRadius(dpToPxDialog(6));
        badge2Bg.setStroke(dpToPxDialog(1), Color.parseColor("#BFDBFE"));
        tvCanvasingBadge.setBackground(badge2Bg);
        cardCanvasingHeader.addView(tvCanvasingBadge);
        cardCanvasing.addView(cardCanvasingHeader);

        TextView tvCanvasingDesc = new TextView(this);
        tvCanvasingDesc.setText("Transaksi penjualan, pelunasan pembayaran (Tunai / Transfer), dan cetak struk diselesaikan langsung di lokasi toko.");
        tvCanvasingDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        tvCanvasingDesc.setTextColor(Color.parseColor("#596579"));
        tvCanvasingDesc.setLineSpacing(0f, 1.2f);
        LinearLayout.LayoutParams canvasingDescLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        canvasingDescLp.topMargin = dpToPxDialog(6);
        canvasingDescLp.bottomMargin = dpToPxDialog(10);
        cardCanvasing.addView(tvCanvasingDesc, canvasingDescLp);

        TextView btnChooseCanvasing = new TextView(this);
        btnChooseCanvasing.setText("Gunakan Mode Canvasing");
        btnChooseCanvasing.setGravity(Gravity.CENTER);
        btnChooseCanvasing.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        btnChooseCanvasing.setTypeface(Typeface.DEFAULT_BOLD);
        btnChooseCanvasing.setTextColor(Color.parseColor("#FFFFFF"));
        btnChooseCanvasing.setMinHeight(dpToPxDialog(42));
        GradientDrawable canvasingBtnBg = new GradientDrawable();
        canvasingBtnBg.setColor(Color.parseColor("#175CD3"));
        canvasingBtnBg.setCornerRadius(dpToPxDialog(8));
        btnChooseCanvasing.setBackground(canvasingBtnBg);
        LinearLayout.LayoutParams canvasingBtnLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPxDialog(42));
        cardCanvasing.addView(btnChooseCanvasing, canvasingBtnLp);

        optionsLayout.addView(cardCanvasing);
        dialogRoot.addView(optionsLayout);

        // The dialog is created before the footer and listeners are added so the lambdas below can
        // capture it. setCancelable(!isInitialLogin) stops back presses and outside taps from
        // closing the first-login picker.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogRoot)
                .setCancelable(!isInitialLogin)
                .create();

        // Added after the options container so the footer is the last child of dialogRoot and sits
        // at the bottom.
        if (!isInitialLogin) {
            // Re-Open mode adds a footer close option row
            View footerDivider = new View(this);
            footerDivider.setBackgroundColor(Color.parseColor("#E2E8F0"));
            dialogRoot.addView(footerDivider, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPxDialog(1)));

            LinearLayout footerLayout = new LinearLayout(this);
            footerLayout.setOrientation(LinearLayout.HORIZONTAL);
            footerLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            footerLayout.setPadding(dpToPxDialog(18), dpToPxDialog(10), dpToPxDialog(18), dpToPxDialog(10));
            GradientDrawable footerBg = new GradientDrawable();
            footerBg.setColor(Color.parseColor("#F8FAFC"));
            float r = dpToPxDialog(12);
            // Radii come in pairs for top-left, top-right, bottom-right and bottom-left. Zeros on
            // top and r on the bottom make the footer's fill follow the dialog's rounded bottom
            // corners.
            footerBg.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
            footerLayout.setBackground(footerBg);

            TextView btnCancel = new TextView(this);
            btnCancel.setText("Tetap di Mode Saat Ini");
            btnCancel.setGravity(Gravity.CENTER);
            btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            btnCancel.setTypeface(Typeface.DEFAULT_BOLD);
            btnCancel.setTextColor(Color.parseColor("#596579"));
            btnCancel.setMinHeight(dpToPxDialog(40));
            btnCancel.setPadding(dpToPxDialog(16), 0, dpToPxDialog(16), 0);

            GradientDrawable cancelBtnBg = new GradientDrawable();
            cancelBtnBg.setColor(Color.parseColor("#FFFFFF"));
            cancelBtnBg.setCornerRadius(dpToPxDialog(8));
            cancelBtnBg.setStroke(dpToPxDialog(1), Color.parseColor("#D7DEE7"));
            btnCancel.setBackground(cancelBtnBg);

            // Only dismisses, so currentRole and the visible tab stay as they were.
            btnCancel.setOnClickListener(v -> dialog.dismiss());

            LinearLayout.LayoutParams btnFooterLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPxDialog(40));
            footerLayout.addView(btnCancel, btnFooterLp);
            dialogRoot.addView(footerLayout);
        }

        // A transparent window background lets dialogRoot's own rounded, bordered background be
        // the visible frame instead of the default dialog panel.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Dismisses first, then switches role, then confirms with a toast. Both the whole card and
        // its button use this listener, so a tap anywhere on the card selects the mode.
        View.OnClickListener chooseSalesAction = v -> {
            dialog.dismiss();
            switchRole("sales");
            Toast.makeText(this, "Mode Sales aktif: Order PO diteruskan ke Admin untuk Surat Jalan.", Toast.LENGTH_SHORT).show();
        };

        // Same order as the sales action, but switches to "canvasing" and shows the canvasing
        // confirmation toast.
        View.OnClickListener chooseCanvasingAction = v -> {
            dialog.dismiss();
            switchRole("canvasing");
            Toast.makeText(this, "Mode Canvasing aktif: Transaksi & pelunasan langsung di tempat.", Toast.LENGTH_SHORT).show();
        };

        cardSales.setOnClickListener(chooseSalesAction);
        btnChooseSales.setOnClickListener(chooseSalesAction);
        cardCanvasing.setOnClickListener(chooseCanvasingAction);
        btnChooseCanvasing.setOnClickListener(chooseCanvasingAction);

        // Shown only after all listeners are attached, so no tap can reach an unwired card.
        dialog.show();
    }

    // ─── Navigation Engine ──────────────────────────────────────────────────

    /**
     * Select clicked tab.
     * @param tabIndex Tab position index (0 to 3).
     */
    private void selectTab(int tabIndex) {
        // Stored before any view work, so methods called further down see the new tab.
        currentTab = tabIndex;

        // Catalog checkout bar only shows on the sales/canvasing catalog tab
        boolean isSelectingSales = "sales".equals(currentRole) || "canvasing".equals(currentRole);
        // The checkout bar appears only on the catalog tab of sales or canvasing. For example,
        // role "sales" with tab 1 shows it, while role "delivery" with tab 1 hides it.
        boolean showFixedCatalogCheckoutBar = isSelectingSales && tabIndex == 1;
        if (katalogCheckoutBar != null) {
            katalogCheckoutBar.setVisibility(showFixedCatalogCheckoutBar ? View.VISIBLE : View.GONE);
        }

        // Default status bar icon colors to white (for dark backgrounds)
        setLightStatusBarIcons(false);

        // Scroll back to the top when switching tabs
        mainScrollView.smoothScrollTo(0, 0);

        // Colours are resolved on every call and passed to each updateTabItem call. Exactly one of
        // those calls gets true as its selected flag when tabIndex is 0–3.
        int primary = ContextCompat.getColor(this, R.color.sbp_primary);
        int gray400 = ContextCompat.getColor(this, R.color.gray_400);
        int gray500 = ContextCompat.getColor(this, R.color.gray_500);

        updateTabItem(navTabItem1, ivNav1, tvNav1, tabIndex == 0, primary, gray400, gray500);
        updateTabItem(navTabItem2, ivNav2, tvNav2, tabIndex == 1, primary, gray400, gray500);
        updateTabItem(navTabItem3, ivNav3, tvNav3, tabIndex == 2, primary, gray400, gray500);
        updateTabItem(navTabItem4, ivNav4, tvNav4, tabIndex == 3, primary, gray400, gray500);

        // In the delivery role the scroll view is always shown and the sales catalog always
        // hidden, because that catalog would otherwise stay visible from a previous sales session.
        if ("delivery".equals(currentRole)) {
            if (mainScrollView != null) mainScrollView.setVisibility(View.VISIBLE);
            if (viewSalesKatalog != null) viewSalesKatalog.setVisibility(View.GONE);

            // Delivery role keeps both the header container and the flow guide banner hidden
            if (topBar != null) topBar.setVisibility(View.GONE);
            if (flowGuideBanner != null) flowGuideBanner.setVisibility(View.GONE);

            // Use light status bar with dark icons
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));
            // Called after the status bar turns white, overriding the earlier
            // setLightStatusBarIcons(false) so icons stay readable on the white background.
            setLightStatusBarIcons(true);

            // Each screen is shown only when its index matches, so any other tabIndex leaves all
            // four hidden.
            viewDelivList.setVisibility(tabIndex == 0 ? View.VISIBLE : View.GONE);
            viewDelivPos.setVisibility(tabIndex == 1 ? View.VISIBLE : View.GONE);
            viewDelivPod.setVisibility(tabIndex == 2 ? View.VISIBLE : View.GONE);
            viewDelivAkun.setVisibility(tabIndex == 3 ? View.VISIBLE : View.GONE);

            switch (tabIndex) {
                // Tabs 0 to 2 reload deliveries. Tab 2 also refreshes POD state after that load.
                // Tab 3 only refreshes the driver reconciliation and does not reload deliveries.
                case 0: tvFlowGuide.setText("Role Delivery [1/4]: Jadwal Antaran Toko Buka Kasir POS"); loadDeliveries(); break;
                case 1: tvFlowGuide.setText("Role Delivery [2/4]: Kasir POS Delivery Bayar & Cetak Struk"); loadDeliveries(); break;
                case 2: tvFlowGuide.setText("Role Delivery [3/4]: Serah Terima Digital (POD) Tanda Tangan & Foto"); loadDeliveries(); refreshPodState(); break;
                case 3: tvFlowGuide.setText("Role Delivery [4/4]: Profil Driver & Rekonsiliasi Kasir Tuntas"); refreshDriverReconciliation(); break;
            }
        } else if ("sales".equals(currentRole) || "canvasing".equals(currentRole)) {
            // Status bar per sales tab: tabs 0 and 2 use the primary colour and keep the earlier
            // setLightStatusBarIcons(false), while tabs 1 and 3 use white with light-mode icons.
            // The final else shows topBar and the banner on a dark status bar for an index outside
            // 0–3.
            if (tabIndex == 0) {
                // Tab 0: hide header container, primary status bar color
                if (topBar != null) topBar.setVisibility(View.GONE);
                if (flowGuideBanner != null) flowGuideBanner.setVisibility(View.GONE);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.sbp_primary));
            } else if (tabIndex == 1) {
                // Katalog: hide header, use light status bar icons
                if (topBar != null) topBar.setVisibility(View.GONE);
                if (flowGuideBanner != null) flowGuideBanner.setVisibility(View.GONE);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));
                setLightStatusBarIcons(true);
            } else if (tabIndex == 2) {
                 // Tab 2: hide header, keep primary status bar color
                 if (topBar != null) topBar.setVisibility(View.GONE);
                 if (flowGuideBanner != null) flowGuideBanner.setVisibility(View.GONE);
                 getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.sbp_primary));
            } else if (tabIndex == 3) {
                // Tab 3: hide header flows, use light status bar icons
                if (topBar != null) topBar.setVisibility(View.GONE);
                if (flowGuideBanner != null) flowGuideBanner.setVisibility(View.GONE);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));
                setLightStatusBarIcons(true);
            } else {
                // Any other index: show header flows, dark status bar
                if (topBar != null) topBar.setVisibility(View.VISIBLE);
                if (flowGuideBanner != null) flowGuideBanner.setVisibility(View.VISIBLE);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.sbp_dark));
            }

            // Hide NestedScrollView on the Katalog tab
            if (mainScrollView != null) {
                // Hidden only on the catalog tab, where viewSalesKatalog is displayed on its own.
                // Every other index makes it visible again.
                mainScrollView.setVisibility(tabIndex == 1 ? View.GONE : View.VISIBLE);
            }
            // Same one-visible rule as the delivery screens: tab 0 home, tab 1 catalog, tab 2
            // order, tab 3 account.
            viewSalesHome.setVisibility(tabIndex == 0 ? View.VISIBLE : View.GONE);
            viewSalesKatalog.setVisibility(tabIndex == 1 ? View.VISIBLE : View.GONE);
            viewSalesOrder.setVisibility(tabIndex == 2 ? View.VISIBLE : View.GONE);
            viewSalesAkun.setVisibility(tabIndex == 3 ? View.VISIBLE : View.GONE);

            // Reapplies the stored selectedPaymentMethod, which defaults to "COD", on every
            // sales/canvasing tab switch so the payment highlight matches the stored choice.
            if ("canvasing".equals(currentRole) || "sales".equals(currentRole)) {
                // Ensure payment method highlight is refreshed
                selectPaymentMethod(selectedPaymentMethod);
            }

            // Only tab 0 (stores plus order sync and KPI refresh) and tab 1 (products) start data
            // loads. Tabs 2 and 3 only change the label. An index outside 0–3 leaves the label
            // unchanged.
            switch (tabIndex) {
                case 0:
                    // The canvasing label is chosen only for exactly "canvasing", and every other
                    // role in this branch gets the sales wording. The same choice is repeated for
                    // each tab below.
                    if ("canvasing".equals(currentRole)) {
                        tvFlowGuide.setText("Role Canvasing [1/4]: Penjualan Langsung di Lokasi Toko");
                    } else {
                        tvFlowGuide.setText("Role Sales [1/4]: Dashboard Sales Scan Barcode atau Pilih Toko");
                    }
                    // Runs for both sales and canvasing, so the store list and KPIs refresh each
                    // time the home tab is selected.
                    loadSalesStores();
                    syncOrdersAndRefreshKpi();
                    break;
                case 1:
                    if ("canvasing".equals(currentRole)) {
                        tvFlowGuide.setText("Role Canvasing [2/4]: Katalog Stok Kanvas & Qty Penjualan");
                    } else {
                        tvFlowGuide.setText("Role Sales [2/4]: Katalog Produk SBP Qty Produk");
                    }
                    // Products are reloaded on every visit to the catalog tab, not only the first.
                    loadBackendProducts();
                    break;
                case 2:
                    if ("canvasing".equals(currentRole)) {
                        tvFlowGuide.setText("Role Canvasing [3/4]: Pembayaran Kasir Langsung (Tunai / Transfer)");
                    } else {
                        tvFlowGuide.setText("Role Sales [3/4]: Payment Method & TOP (Tempo 7-60 Hari) Kirim Order");
                    }
                    break;
                case 3:
                    if ("canvasing".equals(currentRole)) {
                        tvFlowGuide.setText("Role Canvasing [4/4]: Profil Canvasser & Riwayat Transaksi");
                    } else {
                        tvFlowGuide.setText("Role Sales [4/4]: Profil Salesman & Status Live GPS Lapangan");
                    }
                    break;
            }
        }
    }
}
