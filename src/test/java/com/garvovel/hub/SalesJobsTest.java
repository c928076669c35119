package com.garvovel.hub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garvovel.hub.model.TenantPoDto;
import com.garvovel.hub.session.SessionManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/** Sales and canvasing jobs driven through MainActivity's own controls against the stub backend. */
public class SalesJobsTest extends AppTest {

    static final String DIMAS = "dimas@company.example", CANVAS = "canvasing@company.example";
    MainActivity main;

    ActivityController<MainActivity> start(String email, String mode) {
        signIn(email);
        prefs().edit().putString("selected_sales_mode", mode).commit();
        return Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class));
    }

    /** Main as the user sees it once the store list and the product list have come in. */
    void open(String email, String mode) {
        main = start(email, mode).setup().get();
        waitUntil(() -> catalog().getAdapter().getItemCount() == 4 && list().getChildCount() > 0);
    }

    android.content.SharedPreferences prefs() {
        return context().getSharedPreferences("sbp_hub_prefs", 0);
    }

    <T extends View> T v(int id) {
        return main.findViewById(id);
    }

    static void click(View view) {
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    static void type(Dialog d, int id, String s) {
        ((EditText) d.findViewById(id)).setText(s);
    }

    ViewGroup list() {
        return v(R.id.containerSalesStoreVisits);
    }

    RecyclerView catalog() {
        return v(R.id.rvSalesCatalog);
    }

    /** Texts of the visible views under v, joined by '|'. */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The child of a list whose texts hold the given text. */
    static View child(ViewGroup list, String has) {
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(has)) return list.getChildAt(i);
        return null;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog d) {
        return text(d, android.R.id.message);
    }

    static void pickItem(int which) {
        AlertDialog d = (AlertDialog) dialog();
        d.getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
    }

    static void pickDate(Calendar c) {
        DatePickerDialog d = (DatePickerDialog) dialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    static Calendar daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -n);
        return c;
    }

    /** The catalog row of a product, after a layout pass of the list. */
    View productRow(String name) {
        RecyclerView rv = catalog();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        View row = child(rv, name);
        assertNotNull(name, row);
        return row;
    }

    void plus(String product, int times) {
        for (int i = 0; i < times; i++) click(productRow(product).findViewById(R.id.btnStepperPlus));
    }

    void typeQty(String product, String qty) {
        ((EditText) productRow(product).findViewById(R.id.etStepperQty)).setText(qty);
        ShadowLooper.idleMainLooper();
    }

    Bitmap bitmap(int id) {
        return ((BitmapDrawable) ((ImageView) v(id)).getDrawable()).getBitmap();
    }

    String price(String product) {
        return text(productRow(product), R.id.tvProductPrice);
    }

    /** GET on the stub with the session's token. */
    String server(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(stub.baseUrl() + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + SessionManager.getInstance(context()).getToken());
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    /** The order the stub made last (id 10, after the nine seeded ones), as the server lists it. */
    JsonObject newOrder() throws Exception {
        JsonObject first = JsonParser.parseString(server("orders?per_page=100")).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(10, first.get("id").getAsInt());
        return first;
    }

    static String fields(JsonObject o, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) sb.append(sb.length() > 0 ? "|" : "").append(o.get(k).getAsString());
        return sb.toString();
    }

    static String ymd(Calendar c, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    /** A card's visit badge for a past date, e.g. "13 Des". */
    static String badge(Calendar c) {
        return new SimpleDateFormat("dd MMM", new Locale("id", "ID")).format(c.getTime());
    }

    void setLocation(double lat, double lng) {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        // the device's fix reaches the app's tracker as an update
        com.garvovel.hub.gps.GpsTrackerManager.getInstance(context()).onLocationChanged(l);
    }

    Dialog registerDialog() {
        click(v(R.id.btnSalesRegisterOutlet));
        return dialog();
    }

    /** Fills name and owner and presses confirm; waits for the answer (an alert or a toast) and returns the last dialog. */
    Dialog register(Dialog form, String name) {
        type(form, R.id.etRegisterOutletName, name);
        type(form, R.id.etRegisterOutletOwner, "Pak Joko");
        Dialog before = dialog();
        int toasts = ShadowToast.shownToastCount();
        click(form.findViewById(R.id.btnConfirmRegisterOutlet));
        waitUntil(() -> dialog() != before || ShadowToast.shownToastCount() > toasts);
        return dialog();
    }

    // ── Jobs ───────────────────────────────────────────────────────────────

    @Test
    public void homeListsOwnStoresWithVisitTabsKpisAndPilih() {
        open(DIMAS, "sales");
        waitUntil(() -> list().getChildCount() == 3 && text(R.id.tvKpiTotalOrder).equals("Rp 192.000"));
        assertEquals("1 / 2 Toko", text(R.id.tvKpiTargetKunjungan));
        assertFalse(texts(list()).contains("Warung Bu Sri"));
        View pending = child(list(), "Toko Baru Makmur");
        assertTrue(texts(pending).contains("Menunggu persetujuan Admin|Pending|"));
        click(pending);
        assertEquals("Outlet ini sedang menunggu persetujuan Admin SBP sebelum dapat melakukan order.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, v(R.id.viewSalesHome).getVisibility());

        // Kemarin: check-in and transaction logged yesterday at both active stores
        click(v(R.id.btnTabStoreKemarin));
        waitUntil(() -> list().getChildCount() == 2 && text(R.id.tvKpiTargetKunjungan).equals("2 / 2 Toko"));
        assertTrue(texts(child(list(), "Toko Sumber Rejeki")).contains("|Kemarin|"));

        // a date from the calendar: five days ago only Berkah Jaya had a logged check-in
        click(v(R.id.cardKpiTargetKunjungan));
        pickItem(2);
        pickDate(daysAgo(5));
        waitUntil(() -> list().getChildCount() == 1 && text(R.id.tvKpiTargetKunjungan).equals("1 / 2 Toko"));
        assertTrue(texts(list()).startsWith("Toko Berkah Jaya|" + badge(daysAgo(5))));
        assertEquals("Rp 0", text(R.id.tvKpiTotalOrder));
        // another past date, with no visits: the first date's check-ins no longer count
        click(v(R.id.cardKpiTargetKunjungan));
        pickItem(2);
        pickDate(daysAgo(8));
        waitUntil(() -> text(R.id.tvKpiTargetKunjungan).equals("0 / 2 Toko"));

        click(v(R.id.btnTabStoreSemua));
        assertEquals(3, list().getChildCount());
        click(v(R.id.btnTabStoreHariIni));
        assertEquals(3, list().getChildCount());

        click(find(child(list(), "Toko Sumber Rejeki"), "Pilih"));
        assertEquals(View.VISIBLE, v(R.id.viewSalesKatalog).getVisibility());
        assertEquals("Toko Sumber Rejeki", text(R.id.tvKatalogStoreName));
        assertEquals("TNN-002", text(R.id.tvKatalogStoreCode));
        // the store is marked visited today: with today's order at Berkah Jaya, both active stores
        waitUntil(() -> text(R.id.tvKpiTargetKunjungan).equals("2 / 2 Toko"));
    }

    @Test
    public void registerOutletRefusesLocallyThenPostsPendingTenant() throws Exception {
        open(DIMAS, "sales");
        // no location fix: the field estimate, which is Berkah Jaya's own spot, is shown but not sent
        Dialog form = registerDialog();
        assertEquals("Petugas Sales: Dimas Pratama", text(form, R.id.tvRegisterOutletSalesPic));
        assertEquals("-6.712345", text(form, R.id.etRegisterOutletLatitude));
        click(form.findViewById(R.id.btnConfirmRegisterOutlet));
        assertEquals("Nama Outlet dan Pemilik wajib diisi", ShadowToast.getTextOfLatestToast());
        assertTrue(message(register(form, "TOKO BERKAH JAYA")).contains("sudah terdaftar sebelumnya (TNN-001)"));
        register(form, "Toko Tanpa Titik");
        assertEquals("Outlet Toko Tanpa Titik berhasil didaftarkan! Menunggu persetujuan Admin SBP.", ShadowToast.getTextOfLatestToast());

        // a fix at Berkah Jaya's spot is a duplicate within 25 m
        setLocation(-6.712345, 108.543210);
        assertEquals("toko sudah ada", message(register(registerDialog(), "Toko Anyar")));
        setLocation(-6.75, 108.60);
        Dialog form2 = registerDialog();
        assertEquals("108.600000", text(form2, R.id.etRegisterOutletLongitude));
        // another salesman's store: only the server knows it
        Dialog dup = register(form2, "Toko Sinar Harapan");
        assertEquals("Nama toko sudah terdaftar.", message(dup));
        dup.dismiss();
        register(form2, "Toko Anyar");
        assertEquals("Outlet Toko Anyar berhasil didaftarkan! Menunggu persetujuan Admin SBP.", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> list().getChildCount() == 5);
        assertTrue(texts(child(list(), "Toko Anyar")).contains("|Pending|"));
        JsonObject t = null, noFix = null;
        for (com.google.gson.JsonElement e : JsonParser.parseString(server("tenants")).getAsJsonObject().getAsJsonArray("data")) {
            String name = e.getAsJsonObject().get("name").getAsString();
            if (name.equals("Toko Anyar")) t = e.getAsJsonObject();
            if (name.equals("Toko Tanpa Titik")) noFix = e.getAsJsonObject();
        }
        assertEquals("PENDING|Pak Joko|2|-6.75", fields(t, "status", "owner_name", "sales_id", "latitude"));
        assertTrue(noFix.get("latitude").isJsonNull());
    }

    @Test
    public void catalogListsProductsFiltersAndTotalsTheCart() {
        ActivityController<MainActivity> c = start(DIMAS, "sales").create();
        main = c.get();
        // the user's area is Cirebon: the bundled master list shows until the server's list arrives
        assertEquals(10, catalog().getAdapter().getItemCount());
        c.start().resume().visible();
        waitUntil(() -> catalog().getAdapter().getItemCount() == 4 && list().getChildCount() == 3);
        click(v(R.id.navTab2));
        assertEquals(View.VISIBLE, v(R.id.viewSalesKatalog).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.katalogCheckoutBar).getVisibility());
        assertEquals("Toko Berkah Jaya", text(R.id.tvKatalogStoreName));
        waitUntil(() -> QrCodeGenerator.generateQRCode("TNN-001", 120, 120)
                .sameAs(bitmap(R.id.ivKatalogStoreQr)));

        plus("Saos Sambal 340ml", 3);
        click(productRow("Saos Sambal 340ml").findViewById(R.id.btnStepperMinus));
        assertEquals("2", text(productRow("Saos Sambal 340ml"), R.id.etStepperQty));
        assertEquals("2 Dus", text(R.id.tvSalesTotalQty));
        assertEquals("Rp 192.000", text(R.id.tvSalesTotalPrice));
        assertEquals(View.GONE, v(R.id.tvSalesSavings).getVisibility());
        typeQty("Kecap Manis 600ml", "12");
        assertEquals("Rp 116.000 / Dus", price("Kecap Manis 600ml"));
        assertEquals("✓ Tier 10-49 Dus Dus: Rp 116.000 (-Rp 4.000)", text(productRow("Kecap Manis 600ml"), R.id.tvProductTierBadge));
        assertEquals("14 Dus", text(R.id.tvSalesTotalQty));
        assertEquals("Rp 1.584.000", text(R.id.tvSalesTotalPrice));
        assertEquals("Hemat: Rp 48.000", text(R.id.tvSalesSavings));

        click(v(R.id.btnGoToOrderFromKatalog));
        assertEquals(View.VISIBLE, v(R.id.viewSalesOrder).getVisibility());
        assertEquals("Rp 1.584.000", text(R.id.tvSalesOrderTotalAmount));
    }

    @Test
    public void salesOrderGoesToServerAsTopAndIsKeptWithServerNumber() throws Exception {
        open(DIMAS, "sales");
        click(v(R.id.navTab3));
        click(v(R.id.btnSubmitSalesOrder));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Keranjang belanja masih kosong!"));
        assertEquals(View.VISIBLE, v(R.id.viewSalesKatalog).getVisibility());

        click(v(R.id.navTab1));
        waitUntil(() -> list().getChildCount() == 3);
        click(find(child(list(), "Toko Sumber Rejeki"), "Pilih"));
        plus("Saos Sambal 340ml", 2);
        typeQty("Kecap Manis 600ml", "12");
        click(v(R.id.btnGoToOrderFromKatalog));
        assertEquals("1. COD (Cash On Delivery)", text(R.id.tvPaymentCodTitle));
        click(v(R.id.cardPaymentCbd));
        assertEquals("Lanjut Ringkasan PO (CBD)", text(R.id.btnSubmitSalesOrder));
        click(v(R.id.rowTop30Hari));
        assertEquals("✓ 30 Hari (Dipilih) :", text(R.id.tvLabelTop30Hari));
        assertEquals("Lanjut Ringkasan PO (TOP 30 Hari)", text(R.id.btnSubmitSalesOrder));

        click(v(R.id.btnSubmitSalesOrder));
        Dialog summary = dialog();
        String shown = texts(summary.findViewById(R.id.containerSalesReceiptItems));
        assertTrue(shown, shown.startsWith("2x PRD-SS-340 ") && shown.contains("12x PRD-KM-600 (Strata"));
        assertEquals("Tenan/Toko: Toko Sumber Rejeki", text(summary, R.id.tvSalesReceiptStoreName));
        assertEquals("TOTAL TAGIHAN : Rp 1.584.000", text(summary, R.id.tvSalesReceiptTotalAmount));
        assertEquals("Menunggu Approval Admin (Struk Terkunci)", text(summary, R.id.btnPrintSalesOrderReceipt));
        click(summary.findViewById(R.id.btnConfirmSendToDelivery));
        waitUntil(() -> "Transaksi tersimpan di server SBP HUB!".equals(ShadowToast.getTextOfLatestToast()));

        JsonObject order = newOrder();
        String number = "ORD-" + ymd(Calendar.getInstance(), "yyyyMMdd") + "-0010";
        assertEquals("2|TOP|PENDING|" + number, fields(order, "tenant_id", "payment_type", "status", "order_number"));
        assertTrue(order.get("notes").getAsString().matches("Pesanan Sales: ORD-\\d{8}-\\d{4} \\[TOP 30 Hari - Jatuh Tempo: .*\\]"));
        TenantPoDto kept = localOrder(number);
        assertEquals("MENUNGGU_APPROVAL_ADMIN", kept.getStatus());
        assertEquals(1584000, kept.getTotalAmount());

        click(v(R.id.btnCopyBca));
        ClipboardManager cb = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("123-456-7890", cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    TenantPoDto localOrder(String number) {
        String json = prefs().getString("pref_tenant_po_list", "[]");
        for (TenantPoDto po : new Gson().fromJson(json, TenantPoDto[].class)) if (number.equals(po.getOrderNumber())) return po;
        fail("no local order " + number + " in " + json);
        return null;
    }

    @Test
    public void canvasingSaleIsSentAsDirectTransaction() throws Exception {
        open(CANVAS, "canvasing");
        waitUntil(() -> list().getChildCount() == 2 && texts(list()).contains("Toko Maju Mapan|"));
        assertEquals("Warung Bu Sri", text(R.id.tvKatalogStoreName));
        click(v(R.id.navTab2));
        plus("Sambal Sachet 9g", 1);
        click(v(R.id.navTab3));
        assertEquals("1. Pembayaran Tunai (Cash Langsung)", text(R.id.tvPaymentCodTitle));
        assertEquals("2. Transfer Bank (BCA / BRI Langsung)", text(R.id.tvPaymentCbdTitle));
        assertEquals("3. Bayar Bertempo (TOP / Jatuh Tempo)", text(R.id.tvPaymentTopTitle));
        click(v(R.id.cardPaymentCbd));
        assertEquals("Selesaikan Transaksi Langsung (Transfer)", text(R.id.btnSubmitSalesOrder));
        click(v(R.id.btnSubmitSalesOrder));
        Dialog summary = dialog();
        assertEquals("METODE BAYAR  : TRANSFER BANK (BCA / BRI Langsung)", text(summary, R.id.tvSalesReceiptPaymentMethod));
        click(summary.findViewById(R.id.btnConfirmSendToDelivery));
        waitUntil(() -> "Transaksi tersimpan di server SBP HUB!".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject order = newOrder();
        assertEquals("3|CBD|SELESAI_CANVASING", fields(order, "tenant_id", "payment_type", "status"));
        assertEquals("SELESAI_CANVASING", localOrder("ORD-" + ymd(Calendar.getInstance(), "yyyyMMdd") + "-0010").getStatus());
    }

    @Test
    public void canvasingHistoryFiltersPagesAndLocksPendingTop() {
        // six sales kept on the device today (one TOP awaiting approval) and one last month
        Calendar today = Calendar.getInstance(), lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 15);
        List<TenantPoDto> kept = new ArrayList<>();
        for (int i = 1; i < 6; i++) kept.add(po(today, 9100 + i, "Toko A" + i, "TUNAI (CASH)", "SELESAI_CANVASING"));
        kept.add(po(today, 9106, "Warung Bu Sri", "TOP (30 Hari)", "MENUNGGU_APPROVAL_ADMIN"));
        kept.add(po(lastMonth, 9300, "Toko Lama", "TUNAI (CASH)", "SELESAI_CANVASING"));
        prefs().edit().putString("pref_tenant_po_list", new Gson().toJson(kept)).commit();
        open(CANVAS, "canvasing");

        click(v(R.id.cardCanvasingHistoryHome));
        Dialog d = dialog();
        ViewGroup cards = d.findViewById(R.id.containerCanvasingHistoryItems);
        TextView page = d.findViewById(R.id.tvCanvasingPageIndicator);
        // the server's two orders of this user are merged in
        click(d.findViewById(R.id.btnCanvasingFilterAll));
        waitUntil(() -> page.getText().toString().equals("Hal 1 dari 2 (Total 9)"));
        assertEquals(5, cards.getChildCount());
        click(d.findViewById(R.id.btnCanvasingNextPage));
        assertEquals(4, cards.getChildCount());
        assertTrue(texts(cards).contains("Warung Bu Sri (TNN-003)|20x Saos Sambal 340ml|"));

        EditText search = d.findViewById(R.id.etCanvasingHistorySearch);
        search.setText("lama");
        assertEquals(1, cards.getChildCount());
        click(d.findViewById(R.id.btnCanvasingFilterMonth));
        pickItem(0);
        assertEquals(0, cards.getChildCount());
        click(d.findViewById(R.id.btnCanvasingFilterMonth));
        pickItem(1);
        assertTrue(texts(cards).contains("Toko Lama (TNN-000)|"));

        search.setText("");
        click(d.findViewById(R.id.btnCanvasingFilterCalendar));
        pickDate(today);
        assertEquals("6 Transaksi", text(d, R.id.tvCanvasingHistorySummaryCount));
        // the TOP sale waiting for approval is left out of the revenue and cannot be printed
        assertEquals("Rp 500.000", text(d, R.id.tvCanvasingHistorySummaryTotal));
        search.setText("9106");
        assertEquals(1, cards.getChildCount());
        assertEquals("Menunggu Approval", ((TextView) lastButton(cards)).getText().toString());
        click(lastButton(cards));
        assertEquals("Menunggu Verifikasi Admin", text(dialog(), R.id.alertTitle));
    }

    static View lastButton(View root) {
        View b = root instanceof com.google.android.material.button.MaterialButton ? root : null;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View f = lastButton(((ViewGroup) root).getChildAt(i));
            if (f != null) b = f;
        }
        return b;
    }

    static TenantPoDto po(Calendar day, int n, String store, String method, String status) {
        TenantPoDto po = new TenantPoDto(n, "ORD-" + ymd(day, "yyyyMMdd") + "-" + n, store, "TNN-000", "-", "-", "Eko Saputra",
                store.startsWith("Warung") ? 777000 : 100000, 1, method, ymd(day, "dd/MM/yyyy") + " 10:00", new ArrayList<>());
        po.setStatus(status);
        return po;
    }

    @Test
    public void priceTierApprovalPreviewsTierAndIsSent() {
        open(DIMAS, "sales");
        click(v(R.id.navTab2));
        click(v(R.id.btnOpenStrataApproval));
        Dialog d = dialog();
        assertEquals("Toko Berkah Jaya", text(d, R.id.etStrataApprovalStore));
        assertEquals(4, ((Spinner) d.findViewById(R.id.spinnerStrataProduct)).getAdapter().getCount());
        assertEquals("Saos Sambal 340ml", ((Spinner) d.findViewById(R.id.spinnerStrataProduct)).getSelectedItem());
        type(d, R.id.etStrataApprovalQty, "5");
        assertEquals(View.GONE, d.findViewById(R.id.cardStrataCalculationPreview).getVisibility());
        click(d.findViewById(R.id.btnSubmitStrataApproval));
        assertEquals("Qty tidak memenuhi batas strata volume harga grosir.", ShadowToast.getTextOfLatestToast());
        type(d, R.id.etStrataApprovalQty, "20");
        assertEquals("10-49 Dus (10 - 49 Dus)|Rp 93.000 / dus|Rp 91.000 / dus|Rp 1.820.000|",
                text(d, R.id.tvStrataDetectedTier) + "|" + text(d, R.id.tvStrataPriceNormal) + "|"
                        + text(d, R.id.tvStrataPriceProposed) + "|" + text(d, R.id.tvStrataTotalEstimated) + "|");
        click(d.findViewById(R.id.btnSubmitStrataApproval));
        waitUntil(() -> dialog() != d);
        assertEquals("Pengajuan harga strata volume 20 dus untuk Toko Berkah Jaya telah diteruskan ke Admin SBP untuk persetujuan.", message(dialog()));
    }

    @Test
    public void profilePhotoIsCroppedShownAndUploaded() {
        open(DIMAS, "sales");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(v(R.id.btnChangeSalesProfilePhoto));
        pickItem(0);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Intent result = new Intent();
        result.putExtra("data", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        shadowOf(main).receiveResult(camera, android.app.Activity.RESULT_OK, result);
        for (int id : new int[]{R.id.ivSalesProfilePhoto, R.id.ivSalesAvatarImg}) {
            Bitmap shown = bitmap(id);
            assertEquals(400, shown.getWidth());
            assertEquals(400, shown.getHeight());
        }
        waitUntil(() -> "Foto profil berhasil diperbarui!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(SessionManager.getInstance(context()).getCurrentUser().getAvatar().startsWith("http://127.0.0.1:" + stub.port() + "/uploads/avatars/user-2-"));

        // the driver's account screen, from the gallery
        signIn("fajar@company.example");
        main = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class)).setup().get();
        click(v(R.id.btnChangeDriverProfilePhoto));
        pickItem(1);
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/7");
        shadowOf(context().getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(400, bitmap(R.id.ivDriverProfilePhoto).getWidth());
        waitUntil(() -> SessionManager.getInstance(context()).getCurrentUser().getAvatar().contains("/uploads/avatars/user-4-"));
    }

    @Test
    public void smallActionsPromoBackAndDriverPills() {
        open(DIMAS, "sales");
        click(v(R.id.navTab2));
        click(v(R.id.pillPromoAktif));
        assertEquals("Promo Aktif Niaga", text(dialog(), R.id.alertTitle));
        dialog().dismiss();
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, v(R.id.viewSalesHome).getVisibility());
        main.onBackPressed();
        assertEquals("Tekan sekali lagi untuk keluar dari SBP HUB", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        signIn("fajar@company.example");
        main = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class)).setup().get();
        click(v(R.id.btnDelivEdcOnlinePill));
        assertEquals("📶 EDC Online: Terhubung Mesin POS Bank BCA & BRI", ShadowToast.getTextOfLatestToast());
        click(v(R.id.btnDelivVerifikasiPill));
        assertEquals("Verifikasi Digital Contoso: TTD & Foto Terhubung Server", ShadowToast.getTextOfLatestToast());
    }

    // ── Rules the jobs rest on ─────────────────────────────────────────────

    @Test
    public void tierPriceIsFirstNonSubdistTierHoldingQtyWhenCheaper() {
        open(DIMAS, "sales");
        click(v(R.id.navTab2));
        String[][] cases = {{"9", "Rp 96.000 / Dus"}, {"10", "Rp 93.000 / Dus"}, {"49", "Rp 93.000 / Dus"}, {"50", "Rp 90.000 / Dus"}, {"100", "Rp 90.000 / Dus"}};
        for (String[] c : cases) {
            typeQty("Saos Sambal 340ml", c[0]);
            assertEquals(c[0], c[1], price("Saos Sambal 340ml"));
        }
        // Kecap's only tier above 49 is a Subdist one: back to the base price
        typeQty("Kecap Manis 600ml", "100");
        assertEquals("Rp 120.000 / Dus", price("Kecap Manis 600ml"));
        typeQty("Saos Tomat Jerigen 5kg", "5");
        assertEquals("Rp 180.000 / Jerigen", price("Saos Tomat Jerigen 5kg"));
        // the order summary prices the lines the same way
        click(v(R.id.navTab3));
        click(v(R.id.btnSubmitSalesOrder));
        assertEquals("TOTAL TAGIHAN : Rp 21.900.000", text(dialog(), R.id.tvSalesReceiptTotalAmount));
    }

    @Test
    public void catalogChipsMatchCategoryNameOrCodeAndSearchNarrowsThem() {
        open(DIMAS, "sales");
        click(v(R.id.navTab2));
        int[] counts = new int[5];
        int[] chips = {R.id.chipCategoryAll, R.id.chipCategorySaos, R.id.chipCategoryKecap, R.id.chipCategoryJerigen, R.id.chipCategoryLainnya};
        for (int i = 0; i < 5; i++) {
            click(v(chips[i]));
            counts[i] = catalog().getAdapter().getItemCount();
        }
        // Saos also takes the tomato jerrycan and the sambal sachet by name
        assertArrayEquals(new int[]{4, 3, 1, 1, 1}, counts);
        EditText search = v(R.id.etSearchSalesCatalog);
        search.setText("prd-km");
        assertEquals(0, catalog().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, v(R.id.tvSalesCatalogEmpty).getVisibility());
        click(v(R.id.chipCategoryAll));
        assertEquals(1, catalog().getAdapter().getItemCount());
        search.setText("JERIGEN");
        click(v(R.id.chipCategorySaos));
        assertEquals(1, catalog().getAdapter().getItemCount());
        productRow("Saos Tomat Jerigen 5kg");
    }

    @Test
    public void visitsForADateCountActiveStoresFromMarksAndUncancelledOrders() {
        // three days ago: a mark at the pending store, a cancelled order at Sumber Rejeki kept on the
        // device, and the server's completed order at Berkah Jaya
        Calendar day = daysAgo(3);
        TenantPoDto cancelled = po(day, 9400, "Toko Sumber Rejeki", "COD", "DIBATALKAN");
        cancelled.setStoreCode("TNN-002");
        prefs().edit()
                .putStringSet("visited_stores_" + ymd(day, "yyyyMMdd"), java.util.Collections.singleton("TNN-006"))
                .putString("pref_tenant_po_list", new Gson().toJson(java.util.Collections.singletonList(cancelled))).commit();
        open(DIMAS, "sales");
        click(v(R.id.tvKpiTotalOrderDateBadge));
        pickItem(2);
        pickDate(day);
        waitUntil(() -> text(R.id.tvKpiTotalOrder).equals("Rp 1.530.000") && texts(list()).startsWith("Toko Berkah Jaya|" + badge(day) + "|"));
        assertEquals("1 / 2 Toko", text(R.id.tvKpiTargetKunjungan));
    }

    @Test
    public void duplicateOutletIsAnyCaseNameOrWithin25Metres() {
        open(DIMAS, "sales");
        setLocation(-6.720291, 108.556020); // 20 m from Toko Sumber Rejeki
        Dialog form = registerDialog();
        assertTrue(message(register(form, "  toko sumber REJEKI ")).contains("(TNN-002)"));
        assertEquals("toko sudah ada", message(register(form, "Toko Dekat")));
        form.dismiss();
        setLocation(-6.720399, 108.556020); // 32 m away
        register(registerDialog(), "Toko Dekat");
        assertEquals("Outlet Toko Dekat berhasil didaftarkan! Menunggu persetujuan Admin SBP.", ShadowToast.getTextOfLatestToast());
    }
}
