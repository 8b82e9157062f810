package com.zalvemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, with Robolectric as the host: {@code mvn -q test -Dtest=AppStart} opens the app from its
 * launch intent; {@code -Dpay='payment_id=…&sku=…&checkout_token=…'} runs that payment instead.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();

        // An empty or missing pay property opens the app from its launcher instead of running a
        // payment.
        final String pay = System.getProperty("pay", "");

        if (pay.isEmpty()) {
            System.out.println("The app opens " + openedUrl(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
            return;
        }

        final Uri uri = Uri.parse("zalvemex://pay?" + pay);

        PaymentsBackend.start().register(uri.getQueryParameter("payment_id"), uri.getQueryParameter("sku"), uri.getQueryParameter("checkout_token"));

        final Intent back = run(new Intent(Intent.ACTION_VIEW, uri, context, MyketPayActivity.class));

        System.out.println("The app returns to " + back.getDataString());

        System.out.println("The launcher opens " + openedUrl(back));
    }

    /** Starts the activity the intent names, runs its background work and returns the intent it starts. */
    static Intent run(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume. The intent must name a
        // component, or getComponent() gives null and this throws.
        final Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();

        final long end = System.currentTimeMillis() + 20_000;

        // Work from other threads reaches the main looper only as posted tasks, so the looper is
        // idled in a loop until something is started.
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();

            Thread.sleep(10);
        }

        // Null if nothing was started within the 20 seconds.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The URL that the web app is opened at, after the launcher has restarted itself in a new task. */
    static String openedUrl(Intent intent) throws Exception {
        Intent next = intent;

        // Each launcher run restarts itself with an intent that names a component. The first
        // intent without one is the browser view of the web app.
        while (next.getComponent() != null) {
            next = run(next);
        }

        return next.getDataString();
    }
}
