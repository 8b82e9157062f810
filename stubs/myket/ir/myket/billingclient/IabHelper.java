// Stand-in for Myket's in-app billing client, which no registry here serves: only the members the
// app calls. It answers unpaid (the user cancelled) unless a test's own call pays the next purchase.
package ir.myket.billingclient;

import android.app.Activity;
import android.content.Context;

import ir.myket.billingclient.util.IabResult;
import ir.myket.billingclient.util.Purchase;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class IabHelper {

    private static final AtomicBoolean nextPurchasePaid = new AtomicBoolean(false);

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the next purchase flow is paid instead of cancelled. */
    public static void payNextPurchase() {
        nextPurchasePaid.set(true);
    }

    /**
     * Reports success at once, on the caller's thread. The real client first connects to the Myket
     * service and calls back later.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0));
    }

    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener, String extraData) {
        if (!nextPurchasePaid.getAndSet(false)) {
            listener.onIabPurchaseFinished(new IabResult(-1005), null);
            return;
        }

        final String token = UUID.randomUUID().toString();

        listener.onIabPurchaseFinished(new IabResult(0), new Purchase(sku, token, "order-" + token));
    }

    public void dispose() {
    }
}
