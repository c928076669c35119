/*
 * Checks a delivery payment round trip through PaymentManager against the stub. A signed-in
 * driver's in-transit delivery starts with no payment, then gets one cash payment that the stub
 * stores with the order's total and the sent reference. A second payment for it is refused with a
 * 422. The pay and verify helpers turn each callback outcome into a single value and idle the main
 * looper until it arrives.
 */
package com.garvovel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.model.PaymentDto;
import com.garvovel.hub.model.PaymentType;
import com.garvovel.hub.model.User;
import com.garvovel.hub.network.ApiClient;
import com.garvovel.hub.payment.PaymentManager;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/** PaymentManager writing to the stub backend as a signed-in driver. */
public class CoreBackendTest extends AppTest {

    /** submitDeliveryPayment's outcome: the payment or "code message". */
    private static Object pay(User driver, DeliveryDto delivery) {
        AtomicReference<Object> r = new AtomicReference<>();
        PaymentManager.getInstance().submitDeliveryPayment(driver, delivery, PaymentType.COD, "CASH-CORE", "Tunai",
                new PaymentManager.PaymentCallback() {
                    @Override public void onLoading(boolean isLoading) { }
                    @Override public void onSuccess(PaymentDto payment) { r.set(payment); }
                    // An error becomes one string such as "422 <message>", so the test can check
                    // the status code and the server's text together.
                    @Override public void onError(String message, int errorCode) { r.set(errorCode + " " + message); }
                });
        waitUntil(() -> r.get() != null);
        return r.get();
    }

    /** verifyPaymentStatusForOrder's outcome: the payment, "not found" or "code message". */
    private static Object verify(long orderId) {
        AtomicReference<Object> r = new AtomicReference<>();
        PaymentManager.getInstance().verifyPaymentStatusForOrder(orderId, new PaymentManager.PaymentVerificationCallback() {
            @Override public void onLoading(boolean isLoading) { }
            @Override public void onVerified(PaymentDto payment) { r.set(payment); }
            // The onNotFound flag is ignored; any call maps to the fixed string "not found".
            @Override public void onNotFound(boolean notFound) { r.set("not found"); }
            @Override public void onError(String message, int errorCode) { r.set(errorCode + " " + message); }
        });
        waitUntil(() -> r.get() != null);
        return r.get();
    }

    @Test
    public void deliveryPaymentIsStoredAndVerified() throws Exception {
        User fajar = signIn("fajar@company.example");
        DeliveryDto inTransit = null;
        // Reads the driver's deliveries synchronously through ApiService with no filters and keeps
        // the one with id 2; if the stub returns none, the next line fails with a
        // NullPointerException.
        for (DeliveryDto d : ApiClient.getInstance().getApiService().getDeliveries(null, null).execute().body().getData()) {
            if (d.getId() == 2) inTransit = d;
        }
        // Verifying before paying must report not found, so a later hit can only come from this
        // test's payment.
        assertEquals("not found", verify(inTransit.getOrderId()));

        PaymentDto paid = (PaymentDto) pay(fajar, inTransit);
        assertEquals(inTransit.getOrderId(), paid.getOrderId());
        assertTrue(paid.isPaid());
        assertEquals(inTransit.getOrder().getTotal(), paid.getAmount(), 0.001);
        assertEquals("CASH-CORE", ((PaymentDto) verify(inTransit.getOrderId())).getReference());
        // A second payment is refused with the server's reason.
        String again = (String) pay(fajar, inTransit);
        // pay joins the code and the message, and the order number sits between the fixed prefix
        // and suffix, so only those two ends are checked.
        assertTrue(again, again.startsWith("422 Order ") && again.endsWith(" sudah lunas."));
    }
}
