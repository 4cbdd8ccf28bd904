/*
 * Gets Robolectric tests past NewHome's subscription check. billing() holds one BillingServer in a
 * static field and re-points the billing system properties at its port on every call.
 * storedSubscription logs tel in and verifies the PIN through OkHTTPClient, then saves the
 * subscriberId with dbHelper. startBehindPaidSubscription first calls runTasksInline so AsyncTasks
 * run synchronously, then marks that subscriber paid and launches NewHome with the launcher
 * intent.
 */
package com.zenbenix.digidoc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenbenix.digidoc.activities.NewHome;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import billing.BillingServer;

/** The billing stand-in and the start behind the subscription check, shared by the tests. */
public class TestSupport {
    private static BillingServer billing;

    /**
     * The billing stand-in on a free port of 127.0.0.1, with OkHTTPClient pointed at it. Each
     * Robolectric sandbox has its own, so the JVM-wide addresses are set on every call.
     */
    public static BillingServer billing() throws Exception {
        if (billing == null) {
            billing = new BillingServer(0);
        }
        billing.pointAppHere();
        return billing;
    }

    /** AsyncTasks run at once on the calling thread; their results come with idle(). */
    public static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a subscription for tel, verified on the billing stand-in through the app's client. */
    public static String storedSubscription(String tel) throws Exception {
        OkHTTPClient client = new OkHTTPClient();
        String referenceNo = new JSONObject(client.login(tel)).getString("referenceNo");
        String subscriberId = new JSONObject(client.verifyPin(billing().pinSentTo(tel), referenceNo)).getString("subscriberId");
        new dbHelper(RuntimeEnvironment.getApplication()).insertData(tel, subscriberId);
        return subscriberId;
    }

    /** NewHome started as the launcher starts it, behind a stored subscription marked paid. */
    public static NewHome startBehindPaidSubscription() throws Exception {
        runTasksInline();
        billing().markPaid(storedSubscription("tel:94771234567"));
        return launch();
    }

    public static NewHome launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), NewHome.class.getName());
        NewHome home = Robolectric.buildActivity(NewHome.class, launcher).setup().get();
        // Runs what setup posted to the main looper, such as AsyncTask results, before the
        // activity is returned.
        idle();
        return home;
    }
}
