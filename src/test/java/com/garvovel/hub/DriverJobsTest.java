/*
 * Runs the driver's work through MainActivity's real views against the stub, signed in as the
 * seeded driver who owns deliveries 1 to 6. It covers the delivery list with its tabs, history
 * filters and paging; status changes from the detail dialog; cash and transfer payment at the
 * cashier; the server payment check; proof of delivery with photo, signature and location; and the
 * account summary. All helpers act on the shared field main. click waits for the list's loading
 * bar to hide, and dialog() reads the most recently shown dialog, so steps must run in the order
 * each test gives.
 */
package com.garvovel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.model.PaymentDto;
import com.garvovel.hub.model.PaymentType;
import com.garvovel.hub.model.User;
import com.garvovel.hub.payment.PaymentManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The driver's jobs (issue 5), run through MainActivity's own views against the stub backend as
 * fajar (deliveries 1-6): the delivery list (tab 0), status changes in the detail dialog, payment at
 * the cashier (tab 1), the payment check, proof of delivery (tab 2) and the account (tab 3).
 */
public class DriverJobsTest extends AppTest {

    /**
     * The activity the helpers act on; tests reassign it to switch between two open screens.
     */
    private MainActivity main;

    private MainActivity startDriver() {
        // Signs in only on the first start within a test; later calls reuse the stored session and
        // build another activity.
        if (main == null) signIn("fajar@company.example");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class)).setup().get();
        main = activity;
        // Waits for the first list load, so the cards exist before the caller looks for them.
        awaitList();
        return activity;
    }

    private void awaitList() {
        // The list's progress bar being GONE is taken as the sign that a load has finished.
        waitUntil(() -> main.findViewById(R.id.pbDelivListLoading).getVisibility() == View.GONE);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Every click waits on the progress bar, even for views that start no load; if the bar is
        // already gone, the wait returns at once.
        awaitList();
    }

    private ViewGroup cards() {
        return main.findViewById(R.id.containerDelivItems);
    }

    /** The card of delivery {@code id} (its number ends with the zero-padded id), or null. */
    private View card(long id) {
        for (int i = 0; i < cards().getChildCount(); i++) {
            View c = cards().getChildAt(i);
            // A card's number ends with a dash and the id padded to four digits, so id 3 matches
            // "-0003"; the first matching card wins.
            if (text(c, R.id.tvCardOrderNumber).endsWith(String.format("-%04d", id))) return c;
        }
        return null;
    }

    private static AlertDialog dialog() {
        // getLatestDialog returns the dialog shown last, so callers read it right after the click
        // that opened it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the open detail dialog and waits for the toast and the list reload it brings. */
    private void changeStatus(long id, int button, String expectedStatus) {
        card(id).performClick();
        // Clears earlier toasts, so the wait below can only match the toast from this status
        // change.
        ShadowToast.reset();
        dialog().findViewById(button).performClick();
        // Waits for the success toast naming the new status, then for the list reload, before the
        // card is checked.
        waitUntil(() -> ("Status berhasil diperbarui ke: " + expectedStatus).equals(ShadowToast.getTextOfLatestToast()));
        awaitList();
        assertEquals("• Status: " + expectedStatus, text(card(id), R.id.tvCardStatusDescription));
    }

    @Test
    public void deliveryListShowsTabsCountsCardsDetailAndEmptyState() {
        startDriver();
        // Of the six deliveries, five are open and one is finished, so the open tab shows five
        // cards.
        assertEquals("On Going (5)", text(R.id.tabDelivOnGoing));
        assertEquals("Riwayat (1)", text(R.id.tabDelivHistory));
        assertEquals(5, cards().getChildCount());
        View inTransit = card(2);
        assertEquals("• Status: Dalam Pengantaran", text(inTransit, R.id.tvCardStatusDescription));
        // An in-transit card shows its own action label and a COD amount badge, while delivery 4
        // shows the pickup label.
        assertEquals("Tiba / Bayar", text(inTransit, R.id.tvCardActionLabel));
        assertTrue(text(inTransit, R.id.tvCardPaymentBadge).startsWith("COD: Rp"));
        assertEquals("Pick Up", text(card(4), R.id.tvCardActionLabel));

        card(3).performClick();
        AlertDialog detail = dialog();
        assertTrue(detail.isShowing());
        // The detail dialog's title repeats the card's order number.
        assertEquals(text(card(3), R.id.tvCardOrderNumber), text(detail.getWindow().getDecorView(), R.id.tvDetailTitle));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnStatusInTransit).getVisibility());
        detail.dismiss();

        click(R.id.tabDelivHistory);
        assertEquals(1, cards().getChildCount());
        // History lists only delivery 1, the one finished delivery.
        assertNotNull(card(1));
        // A month without deliveries: the empty state.
        main.findViewById(R.id.btnDelivFilterMonth).performClick();
        AlertDialog months = dialog();
        // Picks entry 11 of the month list, a month for which the stub returns no finished
        // delivery, so the cards are hidden and the empty message shows.
        months.getListView().performItemClick(null, 11, 11);
        assertEquals(View.GONE, cards().getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutDelivListEmpty).getVisibility());
        assertEquals("Belum ada riwayat antaran yang selesai pada periode ini.", text(R.id.tvDelivEmptyMessage));
    }

    @Test
    public void historyFiltersByMonthDayAndAllInPagesOfFive() throws Exception {
        // Eight more delivered rows of fajar: five today, two on the 10th and one on the 12th of last month.
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        // The dates are built from today, so the counts below hold on whatever day the test runs;
        // days 10 and 12 exist in every month.
        LocalDate[] days = {LocalDate.now(), LocalDate.now(), LocalDate.now(), LocalDate.now(), LocalDate.now(),
                lastMonth.withDayOfMonth(10), lastMonth.withDayOfMonth(10), lastMonth.withDayOfMonth(12)};
        // stubRows hands back the stub's own list by reflection, so rows added here are served by
        // the next request.
        List<JsonObject> rows = stubRows("deliveries");
        for (int i = 0; i < days.length; i++) {
            // Each new row copies the stub's first delivery and overrides only its id, number and
            // delivery time, so it keeps that row's other fields.
            JsonObject d = rows.get(0).deepCopy();
            d.addProperty("id", 101 + i);
            d.addProperty("delivery_number", String.format("SJ-X-%04d", 101 + i));
            // delivered_at is 10:00 local time on each chosen day, written with its offset, so the
            // app's month and day filters see the intended dates.
            d.addProperty("delivered_at", days[i].atTime(10, 0).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")));
            rows.add(d);
        }
        startDriver();
        click(R.id.tabDelivHistory);
        // Default: this month, six rows in two pages.
        assertEquals("Hal 1 dari 2 (Total 6)", text(R.id.tvDelivPageIndicator));
        assertEquals(5, cards().getChildCount());
        // The previous button is disabled on page 1, and the next button on the last page.
        assertFalse(main.findViewById(R.id.btnDelivPrevPage).isEnabled());
        click(R.id.btnDelivNextPage);
        assertEquals("Hal 2 dari 2 (Total 6)", text(R.id.tvDelivPageIndicator));
        // Page 2 holds the sixth row, delivery 1, which the list puts after the five added today.
        assertEquals(1, cards().getChildCount());
        assertNotNull(card(1));
        assertFalse(main.findViewById(R.id.btnDelivNextPage).isEnabled());

        // Last month from the month picker (second entry).
        main.findViewById(R.id.btnDelivFilterMonth).performClick();
        // Entry 1 is last month: the three added rows, two on the 10th and one on the 12th.
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals("Hal 1 dari 1 (Total 3)", text(R.id.tvDelivPageIndicator));
        assertEquals(3, cards().getChildCount());

        // One day from the date picker.
        main.findViewById(R.id.btnDelivFilterCalendar).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence getMonthValue() - 1 for the 10th of last month.
        picker.updateDate(lastMonth.getYear(), lastMonth.getMonthValue() - 1, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker's button is clicked directly rather than through click(), so the main looper
        // is idled here to run the work it posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, cards().getChildCount());
        // Rows 106 and 107 are the two added for the 10th: indices 5 and 6 plus 101.
        assertNotNull(card(106));
        assertNotNull(card(107));
        assertTrue(text(R.id.tvDelivFilterStatus).endsWith("(2 Antaran)"));

        click(R.id.btnDelivFilterAll);
        // All of history is delivery 1 plus the eight added rows, 9 in all, so there are two
        // pages, of 5 and then 4.
        assertEquals("Hal 1 dari 2 (Total 9)", text(R.id.tvDelivPageIndicator));
        click(R.id.btnDelivNextPage);
        assertEquals(4, cards().getChildCount());
    }

    @Test
    public void detailDialogChangesStatusAndShowsProofs() {
        startDriver();
        // Delivery 4 goes through pickup, then in transit, and its card's action label changes
        // after the pickup.
        changeStatus(4, R.id.btnStatusPickup, "Sedang di Pick Up");
        assertEquals("Mulai Kirim", text(card(4), R.id.tvCardActionLabel));
        changeStatus(4, R.id.btnStatusInTransit, "Dalam Pengantaran");

        // Gagal: the report dialog; "Lainnya" needs a note.
        card(4).performClick();
        AlertDialog detail = dialog();
        detail.findViewById(R.id.btnStatusFailed).performClick();
        // The failure report opens as a new dialog above the detail dialog, so dialog() now
        // returns the report.
        AlertDialog report = dialog();
        ((android.widget.RadioButton) report.findViewById(R.id.rbFailOther)).setChecked(true);
        report.findViewById(R.id.btnSubmitFailedReport).performClick();
        // Choosing the other reason without a note is refused with a toast, and the report stays
        // open.
        assertEquals("Silakan tuliskan keterangan alasan gagal kirim.", ShadowToast.getTextOfLatestToast());
        assertTrue(report.isShowing());
        ((EditText) report.findViewById(R.id.etFailedNotes)).setText("Jalan ditutup banjir");
        report.findViewById(R.id.btnSubmitFailedReport).performClick();
        // A sent report closes the detail dialog as well; the list then reloads with the failed
        // status.
        waitUntil(() -> !detail.isShowing());
        awaitList();
        assertEquals("• Status: Gagal Kirim", text(card(4), R.id.tvCardStatusDescription));

        // Retry from the failed delivery's detail, which shows the reason sent.
        card(4).performClick();
        // The failed delivery's detail shows the chosen reason with the typed note in parentheses.
        assertEquals("Alasan: Lainnya (Jalan ditutup banjir)", ((TextView) dialog().findViewById(R.id.tvFailedReasonDisplay)).getText().toString());
        dialog().dismiss();
        // Retry has its own button on the failed delivery's detail, and it puts the delivery back
        // in transit.
        changeStatus(4, R.id.btnRetryInTransit, "Dalam Pengantaran");

        // A delivered one: its proof from GET deliveries/1/pod.
        click(R.id.tabDelivHistory);
        card(1).performClick();
        AlertDialog delivered = dialog();
        assertEquals(View.VISIBLE, delivered.findViewById(R.id.layoutDeliveredInfo).getVisibility());
        TextView gps = delivered.findViewById(R.id.tvDetailPodGps);
        // The proof loads separately after the dialog opens, so the test waits until its GPS text
        // appears.
        waitUntil(() -> gps.getText().toString().equals("GPS: Lat -6.712345, Long 108.54321"));
        assertEquals("Penerima: H. Slamet", ((TextView) delivered.findViewById(R.id.tvDetailDeliveredRecipient)).getText().toString());
    }

    @Test
    public void reloadShowsServerStatusAndKeepsTheSelection() {
        // Keeps the first screen, to return to after another screen has changed delivery 3 on the
        // server.
        MainActivity first = startDriver();
        card(3).performClick();
        dialog().dismiss();
        // The same driver moves delivery 3 on a second screen.
        startDriver();
        // The second screen moves delivery 3 in transit, while the first screen still shows the
        // old status until it reloads.
        changeStatus(3, R.id.btnStatusInTransit, "Dalam Pengantaran");

        main = first;
        // The first screen's reload must show the server's status and keep delivery 3 as the
        // cashier's selection.
        click(R.id.btnDelivSuratJalanPill);
        assertEquals("• Status: Dalam Pengantaran", text(card(3), R.id.tvCardStatusDescription));
        assertTrue(text(R.id.tvPosSuratJalanNumber).endsWith("-0003"));
        card(3).performClick();
        // The detail of an in-transit delivery shows its in-transit actions.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.layoutInTransitActions).getVisibility());
    }

    private static String message(AlertDialog dialog) {
        // Reads a dialog's text from the standard message view that AlertDialog uses.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Selects delivery {@code id} from tab 0 and opens the cashier (tab 1) with it. */
    private void openPosWith(long id) {
        // navTab1 holds the list and navTab2 the cashier; tapping a card selects that delivery,
        // and its detail dialog is closed before the switch.
        click(R.id.navTab1);
        card(id).performClick();
        dialog().dismiss();
        click(R.id.navTab2);
        assertTrue(text(R.id.tvPosSuratJalanNumber).endsWith(String.format("-%04d", id)));
    }

    /** Taps a payment method and confirms it in the dialog; returns the dialog's text. */
    private String confirmPayment(int method) {
        // Clears toasts, so the caller's later wait can only see this payment's outcome.
        ShadowToast.reset();
        main.findViewById(method).performClick();
        AlertDialog confirm = dialog();
        String text = message(confirm);
        // The positive button sends the payment, and one idle runs what it posts; the caller waits
        // for the reply itself.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    private void awaitPaid() {
        // String.valueOf turns a missing toast into "null", so startsWith never throws.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Pembayaran Berhasil: "));
        AlertDialog receipt = dialog();
        assertTrue(receipt.isShowing());
        assertNotNull(receipt.findViewById(R.id.tvReceiptTotalAmount));
        receipt.dismiss();
        awaitList();
        // After payment the cashier shows the paid summary, disables the payment methods and
        // enables the proof button.
        assertTrue(text(R.id.tvPosCashSummary).startsWith("LUNAS"));
        assertFalse(main.findViewById(R.id.btnPosMethodCash).isEnabled());
        assertTrue(main.findViewById(R.id.btnGoToPod).isEnabled());
    }

    @Test
    public void posTakesCashAndTransferOnceAndOpensTheReceipt() throws Exception {
        // The first screen is kept unpaid, as a stale view for the refused second payment at the
        // end.
        MainActivity stale = startDriver();
        click(R.id.navTab2);
        // Before any card is chosen, the cashier already shows delivery 6.
        assertTrue(text(R.id.tvPosSuratJalanNumber).endsWith("-0006"));
        startDriver();
        openPosWith(6);
        // Reads the screen's selected delivery object by reflection, so its paid flag can be
        // checked after the reply.
        DeliveryDto six = (DeliveryDto) field(main, "currentSelectedDelivery");
        assertEquals("Rp 270.000", text(R.id.tvPosBillAmount));
        main.findViewById(R.id.btnPosMethodCash).performClick();
        assertTrue(message(dialog()).contains("Metode Penerimaan: Tunai (Cash)"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Run the confirm handler (it disables the methods as it sends) but not yet the answer.
        while (main.findViewById(R.id.btnPosMethodCash).isEnabled()) shadowOf(Looper.getMainLooper()).runOneTask();
        // The driver picks delivery 4 while the payment of 6 is in flight: only 6 becomes paid.
        card(4).performClick();
        // Tapping delivery 4 opens its detail; closing the detail leaves 4 as the selection while
        // the reply for 6 is still queued.
        dialog().dismiss();
        // This is delivery 4's object, read after the switch, so the checks below show that the
        // reply marked only the delivery it was sent for.
        DeliveryDto four = (DeliveryDto) field(main, "currentSelectedDelivery");
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Pembayaran Berhasil: "));
        assertTrue(six.getOrder().isPaid());
        assertFalse(four.getOrder().isPaid());
        dialog().dismiss();
        awaitList();
        openPosWith(4);
        assertTrue(confirmPayment(R.id.btnPosMethodTransfer).contains("Metode Penerimaan: Transfer Bank (BCA/BRI)"));
        awaitPaid();
        // The account sums them by the reference each method sent.
        main.findViewById(R.id.navTab4).performClick();
        // The stub's two paid deliveries plus 6 and 4 make four, and with the two paid today,
        // three of the four are today's.
        waitUntil(() -> text(R.id.tvDriverKasCount).equals("4 transaksi lunas (3 hari ini)"));
        // The stub's 740000 by transfer plus delivery 4's transfer gives 2132000, so delivery 4
        // was billed 1392000.
        assertEquals("Rp 2.132.000", text(R.id.tvDriverKasTransfer));

        // A screen still showing delivery 6 unpaid: the server refuses the second payment.
        main = stale;
        // The stale screen still offers cash for delivery 6; the stub refuses the second payment,
        // and the refusal text lands in the cash summary and in a toast.
        confirmPayment(R.id.btnPosMethodCash);
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Validasi Gagal: "));
        String refusal = text(R.id.tvPosCashSummary);
        assertTrue(refusal, refusal.matches("Order ORD-\\d+-\\d+ sudah lunas\\."));
        assertEquals("Validasi Gagal: " + refusal, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paymentManagerRefusesAnotherDriversDelivery() {
        User fajar = signIn("fajar@company.example");
        AtomicReference<String> outcome = new AtomicReference<>();
        PaymentManager.PaymentCallback callback = new PaymentManager.PaymentCallback() {
            @Override public void onLoading(boolean loading) { }
            @Override public void onSuccess(PaymentDto payment) { outcome.set("paid"); }
            @Override public void onError(String message, int code) { outcome.set(code + " " + message); }
        };
        // Rina's delivery 7: refused before anything is sent, and the manager is free again.
        DeliveryDto rinas = new Gson().fromJson("{\"id\":7,\"order_id\":7,\"delivery_user_id\":5,\"order\":{\"id\":7,\"total\":480000}}", DeliveryDto.class);
        // The delivery names another driver, id 5, so the manager refuses it with a 403 before any
        // request; the callback has run already, which is why no wait comes before the check.
        PaymentManager.getInstance().submitDeliveryPayment(fajar, rinas, PaymentType.COD, "CASH-DELIV-7", null, callback);
        assertEquals("403 Akses ditolak: Anda bukan pengemudi yang ditugaskan untuk antaran ini.", outcome.get());
        // isSubmitting is false again, so a refused call does not block the next payment.
        assertFalse(PaymentManager.getInstance().isSubmitting());
        // Without a driver on it the client lets it through and the server's 403 answers.
        outcome.set(null);
        // Without delivery_user_id the client's check lets the request through, and the stub's own
        // 403 comes back.
        DeliveryDto noDriver = new Gson().fromJson("{\"id\":7,\"order_id\":7,\"order\":{\"id\":7,\"total\":480000}}", DeliveryDto.class);
        PaymentManager.getInstance().submitDeliveryPayment(fajar, noDriver, PaymentType.COD, "CASH-DELIV-7", null, callback);
        waitUntil(() -> outcome.get() != null);
        assertTrue(outcome.get(), outcome.get().startsWith("403 Akses ditolak: Anda tidak memiliki izin"));
    }

    @Test
    public void checkPaymentStatusFindsThePaymentOrSaysNotRecorded() {
        startDriver();
        openPosWith(3);
        main.findViewById(R.id.btnCheckPaymentHistory).performClick();
        // Delivery 3 already has a payment on the stub, with a transfer reference, so the check
        // reports it as verified.
        waitUntil(() -> text(R.id.tvCheckPaymentHistoryLabel).equals("Terverifikasi Lunas di Server"));
        assertTrue(message(dialog()).contains("Referensi: TRANSFER-DELIV-3"));
        dialog().dismiss();

        openPosWith(6);
        main.findViewById(R.id.btnCheckPaymentHistory).performClick();
        // Delivery 6 has no payment on the stub, so both the summary and the dialog report it as
        // not recorded.
        waitUntil(() -> text(R.id.tvPosCashSummary).startsWith("Pembayaran belum tercatat di server."));
        assertTrue(message(dialog()).contains("belum tercatat pada data server"));
    }

    @Test
    public void proofOfDeliveryNeedsSignatureAndSendsPhotoSignatureAndLocation() {
        // Camera and location permissions are granted up front, so the proof screen can open the
        // camera and read a location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.7201);
        here.setLongitude(108.5502);
        here.setTime(System.currentTimeMillis());
        // The shadow location manager returns this fix as the last known GPS location.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        startDriver();
        // Arrived at delivery 2: pay, then hand over.
        card(2).performClick();
        // From delivery 2's detail, the arrived-and-pay action leads on to its payment.
        dialog().findViewById(R.id.btnStatusArrivedAndPay).performClick();
        awaitList();
        confirmPayment(R.id.btnPosMethodCash);
        awaitPaid();
        click(R.id.btnGoToPod);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPodActive).getVisibility());

        main.findViewById(R.id.boxPhotoProof).performClick();
        // The camera intent is captured rather than run; receiveResult hands back a 320 by 240
        // bitmap in the "data" extra as the result.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivRealPhotoPreview).getVisibility());
        // The photo is stamped with the fixed location, shown to six decimals.
        assertEquals("Lat: -6.720100, Long: 108.550200", text(R.id.tvPhotoGpsCoords));
        assertTrue(text(R.id.tvPhotoTimestamp).endsWith(" WIB"));

        main.findViewById(R.id.btnFinishDelivery).performClick();
        // Finishing without a signature is refused with a toast.
        assertEquals("Tanda tangan penerima wajib dibubuhkan sebelum menyelesaikan serah terima.", ShadowToast.getTextOfLatestToast());

        View pad = main.findViewById(R.id.signaturePad);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A down, a move and an up event at three points draw one stroke, which hides the
        // placeholder.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 60, 0));
        assertEquals(View.GONE, main.findViewById(R.id.tvSigPlaceholder).getVisibility());
        ((EditText) main.findViewById(R.id.etPodRecipientName)).setText("Bu Sari");
        ShadowToast.reset();
        main.findViewById(R.id.btnFinishDelivery).performClick();
        // The success toast for delivery 2 marks the proof as sent; the list then reloads.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Sukses! POD Antaran #2 "));
        awaitList();
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewDelivList).getVisibility());
        assertEquals("• Status: Selesai Terkirim", text(card(2), R.id.tvCardStatusDescription));

        // The server kept the proof: recipient, coordinates and the photo file.
        card(2).performClick();
        AlertDialog detail = dialog();
        TextView gps = detail.findViewById(R.id.tvDetailPodGps);
        // The stub returns the coordinates it received, shown here to four decimals rather than
        // the six of the photo stamp.
        waitUntil(() -> gps.getText().toString().equals("GPS: Lat -6.7201, Long 108.5502"));
        assertEquals("Penerima: Bu Sari", ((TextView) detail.findViewById(R.id.tvDetailDeliveredRecipient)).getText().toString());
        ImageView photo = detail.findViewById(R.id.ivDetailPodPhoto);
        // The photo arrives asynchronously; a BitmapDrawable shows that it has arrived and been
        // decoded.
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void accountShowsCollectedMoneyAndTheDriver() {
        startDriver();
        main.findViewById(R.id.navTab4).performClick();
        // The stub's data has two paid deliveries, one of them today.
        waitUntil(() -> text(R.id.tvDriverKasCount).equals("2 transaksi lunas (1 hari ini)"));
        assertEquals("Rp 1.530.000", text(R.id.tvDriverKasTunai));
        assertEquals("Rp 740.000", text(R.id.tvDriverKasTransfer));
        // The total is cash plus transfer: 1530000 + 740000 = 2270000.
        assertEquals("Rp 2.270.000", text(R.id.tvDriverKasTotal));
        assertEquals("Fajar Nugroho", text(R.id.tvDriverProfileName));
        assertEquals("Driver Armada SBP • E 1234 AB", text(R.id.tvDriverProfileVehicle));
    }
}
