/*
 * Runs one in-app purchase from start to finish. Inputs come from intent extras or the launch URI.
 * A worker thread fetches the billing public key, and the billing helper is then set up and the
 * purchase launched on the UI thread. A second worker thread posts the purchase token for
 * verification, retrying some failures. Every outcome ends in openAppPath, which the finished flag
 * lets run once, so the first reported result wins and later ones are dropped.
 */
package com.zalvemex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import ir.myket.billingclient.IabHelper;
import ir.myket.billingclient.util.IabResult;
import ir.myket.billingclient.util.Purchase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Runs the Myket in-app payment and sends the user back into the app with a result URL:
 * {@code /plans/payment/success?payment_id=…} or
 * {@code /plans/payment/failure?reason=…&payment_id=…}. The purchase token is posted to the
 * backend for verification before success is reported.
 */
public class MyketPayActivity extends ComponentActivity {

    /**
     * Prefixed to the success or failure path so LauncherActivity receives a complete URL.
     */
    private static final String APP_ORIGIN = "https://app.payments.example";

    private static final String PUBLIC_KEY_URL = "https://api.payments.example/api/v1/config/myket-billing";

    private static final String VERIFY_URL = "https://api.payments.example/api/v1/myket/verify";

    private IabHelper helper;

    /**
     * Zero means missing or unparsable. It appears in every result URL, is passed to the purchase
     * flow and is sent in the verify body.
     */
    private int paymentId;

    private String checkoutToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView loading = new TextView(this);

        loading.setText(waitingLabel());

        loading.setTextSize(18);

        // 24 dp converted to pixels; for example, density 2.0 gives 48 px of padding.
        final int pad = (int) (24 * getResources().getDisplayMetrics().density);

        loading.setPadding(pad, pad, pad, pad);

        FrameLayout root = new FrameLayout(this);

        root.addView(loading);

        setContentView(root);

        final Intent intent = getIntent();

        paymentId = parsePaymentId(readParam(intent, "payment_id"));

        final String iabSku = readParam(intent, "sku");

        checkoutToken = readParam(intent, "checkout_token");

        // Missing input stops the flow before any network call; a paymentId of 0 or below is
        // rejected here too.
        if (paymentId <= 0 || isBlank(iabSku) || isBlank(checkoutToken)) {
            openFailure("verification_failed");
            return;
        }

        // The key fetch does blocking HTTP, so it runs off the main thread.
        new Thread(() -> loadPublicKey(iabSku)).start();
    }

    @Override
    public void onDestroy() {
        if (helper != null) {
            // Clearing the field makes launchPurchase take its failure branch if setup completes
            // after destruction.
            helper.dispose();
            helper = null;
        }

        super.onDestroy();
    }

    private void loadPublicKey(String iabSku) {
        // This runs on the worker thread; a null key from any fetch error is passed on and
        // rejected in startPurchase.
        final String key = fetchPublicKey();

        runOnUiThread(() -> startPurchase(key, iabSku));
    }

    private void startPurchase(String publicKey, String iabSku) {
        // The key fetch finishes later; if the activity was closing or destroyed (a rotation's new
        // instance runs its own flow), or a result was already reported, the purchase is not started.
        if (isFinishing() || isDestroyed() || finished.get()) {
            return;
        }

        if (isBlank(publicKey)) {
            openFailure("verification_failed");
            return;
        }

        // All whitespace is stripped so that a key delivered with line breaks or spaces reaches
        // the helper as one string.
        helper = new IabHelper(this, publicKey.replaceAll("\\s+", ""));

        helper.startSetup(result -> onSetupFinished(iabSku, result));
    }

    private void onSetupFinished(String iabSku, IabResult result) {
        // The setup callback is posted back to the UI thread, so launchPurchase always runs there,
        // whichever thread the helper calls back on.
        runOnUiThread(() -> launchPurchase(result, iabSku));
    }

    private void launchPurchase(IabResult result, String iabSku) {
        if (helper == null || result == null || !result.isSuccess()) {
            openFailure("verification_failed");
            return;
        }

        try {
            // The payment id goes in as text as the last argument; the outcome arrives in
            // onPurchaseFinished.
            helper.launchPurchaseFlow(
                this,
                iabSku,
                (purchaseResult, purchase) -> onPurchaseFinished(purchaseResult, purchase),
                String.valueOf(paymentId)
            );
        } catch (RuntimeException exception) {
            // A failed launch is reported as a verification failure, not as a cancellation.
            openFailure("verification_failed");
        }
    }

    private void onPurchaseFinished(IabResult result, Purchase purchase) {
        runOnUiThread(() -> handlePurchaseResult(result, purchase));
    }

    private void handlePurchaseResult(IabResult result, Purchase purchase) {
        // -1005: the user cancelled the purchase
        if (result != null && result.getResponse() == -1005) {
            openFailure("cancelled");
            return;
        }

        // A null result, a failure, a missing purchase or a blank token all map to the generic
        // reason.
        if (result == null || result.isFailure() || purchase == null || isBlank(purchase.getToken())) {
            openFailure("verification_failed");
            return;
        }

        // Verification does network I/O and sleeps between retries, so it gets its own thread.
        new Thread(() -> verifyPurchase(purchase)).start();
    }

    private void verifyPurchase(Purchase purchase) {
        // Only the boolean crosses back to the UI thread, where the result is reported.
        final boolean ok = postVerify(purchase);

        runOnUiThread(
            () -> {
                if (ok) {
                    openSuccess();
                } else {
                    openFailure("verification_failed");
                }
            }
        );
    }

    /** POSTs the purchase token to the backend, up to three attempts; 4xx responses are not retried. */
    private boolean postVerify(Purchase purchase) {
        // For example, a 5xx or a network error (status 0) on attempt 0 sleeps 1 s, on attempt 1
        // sleeps 2 s, and attempt 2 gives up: at most three requests and 3 s of waiting.
        for (int attempt = 0; attempt < 3; attempt++) {
            final int status = postVerifyOnce(purchase);

            if (status >= 200 && status < 300) {
                return true;
            }

            if (status >= 400 && status < 500) {
                return false;
            }

            // Returning here avoids sleeping after the last attempt.
            if (attempt == 2) {
                return false;
            }

            try {
                Thread.sleep(1000L * (attempt + 1));
            } catch (InterruptedException exception) {
                // The interrupt flag is restored and verification is abandoned as a failure.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        // The loop always returns by attempt 2; this line only gives the method a return on every
        // path.
        return false;
    }

    /**
     * Returns the HTTP status, or 0 on any exception (JSON, connection, timeout or I/O). Since 0
     * is neither 2xx nor 4xx, postVerify retries it.
     */
    private int postVerifyOnce(Purchase purchase) {
        HttpURLConnection connection = null;

        try {
            final JSONObject body = new JSONObject();

            body.put("payment_id", paymentId);
            body.put("checkout_token", checkoutToken);
            body.put("purchase_token", purchase.getToken());
            body.put("product_id", purchase.getSku());

            final String orderId = purchase.getOrderId();

            // order_id is sent only when the purchase has a non-blank one.
            if (!isBlank(orderId)) {
                body.put("order_id", orderId);
            }

            final byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(VERIFY_URL).openConnection();

            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");

            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }

            final int status = connection.getResponseCode();

            // Servers answering 400 or above send the body on the error stream. The body is read
            // and discarded; only the status decides the result.
            final InputStream responseStream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();

            if (responseStream != null) {
                readStream(responseStream);
            }

            return status;
        } catch (Exception exception) {
            return 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null on a non-2xx status, a parse error or a missing "data" object, and an empty
     * string when "data" has no public_key; startPurchase treats both as blank.
     */
    private String fetchPublicKey() {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(PUBLIC_KEY_URL).openConnection();

            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");

            final int status = connection.getResponseCode();

            if (status < 200 || status >= 300) {
                return null;
            }

            final String body = readStream(connection.getInputStream());
            final JSONObject root = new JSONObject(body);
            final JSONObject data = root.optJSONObject("data");

            return data == null ? null : data.optString("public_key", "");
        } catch (Exception exception) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void openSuccess() {
        openAppPath("/plans/payment/success?payment_id=" + paymentId);
    }

    private void openFailure(String reason) {
        // The reason is inserted unencoded; callers pass only "cancelled" or
        // "verification_failed".
        openAppPath("/plans/payment/failure?reason=" + reason + "&payment_id=" + paymentId);
    }

    private void openAppPath(String pathAndQuery) {
        // The first caller wins; for example, a verify result arriving after a launch failure
        // returns here without starting a second activity.
        if (!finished.compareAndSet(false, true)) {
            return;
        }

        final Intent intent = new Intent(this, LauncherActivity.class);

        intent.setData(Uri.parse(APP_ORIGIN + pathAndQuery));
        // CLEAR_TOP returns to an existing LauncherActivity instance and removes activities above
        // it, rather than stacking a new one on top of this flow.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    private static String waitingLabel() {
        final String language = Locale.getDefault().getLanguage();

        // Only the Persian ("fa") locale gets the Persian label; every other language gets the
        // English one.
        return "fa".equals(language)
            ? "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0645\u0627\u06cc\u06a9\u062a\u2026"
            : "Opening Myket\u2026";
    }

    private static String readParam(Intent intent, String name) {
        // Extras take priority. A blank extra falls back to the URI query parameter of the same
        // name, so both explicit intents and deep links supply inputs.
        final String extra = intent.getStringExtra(name);

        if (!isBlank(extra)) {
            return extra;
        }

        final Uri data = intent.getData();

        return data == null ? null : data.getQueryParameter(name);
    }

    /**
     * Values like "abc" or "99999999999" (overflow) become 0, and "-5" parses to -5; onCreate
     * rejects all of them through the <= 0 check.
     */
    private static int parsePaymentId(String value) {
        if (isBlank(value)) {
            return 0;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String readStream(InputStream stream) throws IOException {
        // A null stream yields an empty string. Newlines are dropped, since lines are joined
        // directly.
        if (stream == null) {
            return "";
        }

        final StringBuilder builder = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }

        return builder.toString();
    }

    /**
     * Set once, when the first result is reported; startPurchase also checks it, so a late key
     * fetch does not launch a purchase after a result.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
}
