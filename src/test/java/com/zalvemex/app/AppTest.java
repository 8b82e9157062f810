/*
 * Drives the app under Robolectric against the local PaymentsBackend server and checks where each
 * payment intent sends the user. Each test gets a fresh backend before it and stops it after. A
 * test registers a pending payment, may make the billing client pay the next purchase, then runs
 * MyketPayActivity through AppStart.run, which returns the intent the activity starts. The
 * assertions compare that intent's success or failure URL with the paths and request bodies the
 * backend recorded.
 */
package com.zalvemex.app;

import static com.zalvemex.app.AppStart.openedUrl;
import static com.zalvemex.app.AppStart.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import ir.myket.billingclient.IabHelper;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The tests append a reason ("cancelled" or "verification_failed") and then "&payment_id="
     * with the id.
     */
    private static final String FAILURE = "https://app.payments.example/plans/payment/failure?reason=";

    /**
     * The two requests of a paid purchase, in order: the public key first, then verification.
     * subList(0, 1) therefore means only the key was fetched.
     */
    private static final List<String> VERIFY = Arrays.asList("/api/v1/config/myket-billing", "/api/v1/myket/verify");

    private final Context context = RuntimeEnvironment.getApplication();

    private PaymentsBackend backend;

    @Before
    public void startBackend() throws Exception {
        // start() replaces the current backend, so the app's https requests in this test reach
        // this server.
        backend = PaymentsBackend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private Intent pay(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("zalvemex://pay?" + query), context, MyketPayActivity.class);
    }

    @Test
    public void launchIntentOpensTheWebApp() throws Exception {
        assertEquals("https://app.payments.example/", openedUrl(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
    }

    @Test
    public void paidPurchaseIsVerifiedAndOpensSuccess() throws Exception {
        backend.register("7", "gold", "checkout-7");

        // The billing client pays only the next launchPurchaseFlow call. Without this call the
        // purchase comes back unpaid with response -1005.
        IabHelper.payNextPurchase();

        final Intent back = run(pay("payment_id=7&sku=gold&checkout_token=checkout-7"));

        final String success = "https://app.payments.example/plans/payment/success?payment_id=7";

        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(success, back.getDataString());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // openedUrl follows the launcher's restarts until an intent names no component, and
        // returns that intent's URL.
        assertEquals(success, openedUrl(back));

        // Only verify requests land in received, so index 0 is the single verification body.
        final JSONObject body = backend.received.get(0);

        // The id was registered as the string "7" but is sent as a number. The backend reads it
        // with optString, which gives "7" again.
        assertEquals(7, body.getInt("payment_id"));
        assertEquals("checkout-7", body.getString("checkout_token"));
        assertEquals("gold", body.getString("product_id"));
        assertFalse(body.getString("purchase_token").isEmpty());
        assertFalse(body.getString("order_id").isEmpty());
        assertTrue(backend.paid.contains("7"));
    }

    @Test
    public void extrasWinOverTheUri() throws Exception {
        backend.register("8", "gold", "checkout-8");

        IabHelper.payNextPurchase();

        // The URI names payment 1 with other values. The success page for 8 shows that each extra
        // replaced its URI parameter.
        final Intent intent = pay("payment_id=1&sku=silver&checkout_token=other")
            .putExtra("payment_id", "8")
            .putExtra("sku", "gold")
            .putExtra("checkout_token", "checkout-8");

        assertEquals("https://app.payments.example/plans/payment/success?payment_id=8", run(intent).getDataString());
    }

    @Test
    public void missingOrInvalidParametersFailWithoutAsking() throws Exception {
        for (String query : new String[] {"sku=gold&checkout_token=t", "payment_id=x&sku=gold&checkout_token=t", "payment_id=3&sku=%20&checkout_token=t", "payment_id=3&sku=gold"}) {
            assertTrue(query, run(pay(query)).getDataString().startsWith(FAILURE + "verification_failed&payment_id="));
        }

        assertTrue(backend.paths.isEmpty());
    }

    @Test
    public void unpaidPurchaseIsCancelledWithoutVerifying() throws Exception {
        backend.register("4", "gold", "checkout-4");

        // No payNextPurchase here, so the purchase comes back cancelled after only the key
        // request.
        assertEquals(FAILURE + "cancelled&payment_id=4", run(pay("payment_id=4&sku=gold&checkout_token=checkout-4")).getDataString());
        assertEquals(VERIFY.subList(0, 1), backend.paths);
    }

    @Test
    public void refusedVerificationFailsWithoutRetrying() throws Exception {
        backend.register("5", "gold", "checkout-5");

        IabHelper.payNextPurchase();

        // The token "other" does not match the registered one, so the backend answers 403. paths
        // equal to VERIFY shows exactly one verify request.
        assertEquals(FAILURE + "verification_failed&payment_id=5", run(pay("payment_id=5&sku=gold&checkout_token=other")).getDataString());
        assertEquals(VERIFY, backend.paths);
        assertFalse(backend.paid.contains("5"));
    }

    @Test
    public void noPublicKeyFails() throws Exception {
        // With the server stopped the key request fails, so payment 6 fails although it was never
        // registered.
        backend.stop();

        assertEquals(FAILURE + "verification_failed&payment_id=6", run(pay("payment_id=6&sku=gold&checkout_token=t")).getDataString());
    }

    @Test
    public void destroyedWhileFetchingTheKeyStartsNoPurchase() throws Exception {
        backend.register("9", "gold", "checkout-9");

        // create() starts the background key fetch, and destroy() follows before any result
        // arrives.
        final MyketPayActivity activity = Robolectric.buildActivity(MyketPayActivity.class, pay("payment_id=9&sku=gold&checkout_token=checkout-9")).create().destroy().get();

        // Destroyed, as in a rotation, before the key arrives.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            // Waits until that fetch posts its result to the main looper, so the idle() below
            // delivers it after the destroy.
            Thread.sleep(10);
        }

        shadowOf(Looper.getMainLooper()).idle();

        // null means the destroyed activity started nothing once the key arrived.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
