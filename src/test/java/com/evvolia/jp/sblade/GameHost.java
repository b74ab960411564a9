/*
 * Base class for the Robolectric tests that need a running MainActivity. Before each test it
 * registers an in-process store billing service and clears PaymentManager's static singleton and
 * flags and MainView's pad fields, which would otherwise carry over between tests in the same JVM.
 * launch() builds the activity, then waits until the billing library, which answers on its own
 * thread, has delivered details and purchases. send() posts a message to the bridge's handler and
 * drains the main looper, so its effect is visible when it returns.
 */
package com.evvolia.jp.sblade;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.evvolia.jp.sblade.payment.PaymentManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The host's side for the tests: launches MainActivity as the platform does and sends it the
 * engine's requests as the engine does, through the handler that the bridge holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost {
    /**
     * Kept across launch() calls, so a test can drive the same activity through pause, stop and
     * resume.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Store service whose held purchases the tests add with addPurchase and read back through the
     * billing client.
     */
    protected InAppBillingService store;

    @Before
    public void resetStaticState() {
        store = installStore();
        // Without this reset, every test after the first would reuse one PaymentManager and its
        // connection state.
        PaymentManager.instance = null;
        PaymentManager.isInitialized = false;
        PaymentManager.isServiceConnected = false;
        MainView.padX = 0;
        MainView.padY = 0;
    }

    protected MainActivity launch() {
        // Built only on the first call; a later launch() runs setup on the same controller again.
        if (controller == null) {
            controller = Robolectric.buildActivity(MainActivity.class);
        }
        activity = controller.setup().get();
        // The store answers on the billing library's own thread: wait for the details and purchases
        await(() -> PaymentManager.getInstance(activity).skuDetailsList != null
                && log("PaymentManager").stream().anyMatch(message -> message.contains("onPostExecute result_item")));
        return activity;
    }

    // The device's store app, whose billing service the billing library finds and binds
    public static InAppBillingService installStore() {
        InAppBillingService store = new InAppBillingService();
        // Registers the service in two places: a ResolveInfo, so a package-manager query for the
        // billing intent finds it, and a bound-service mapping, so binding that intent with this
        // component connects to this instance.
        Intent bind = new Intent(InAppBillingService.ACTION).setPackage(InAppBillingService.PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = InAppBillingService.PACKAGE;
        info.serviceInfo.name = InAppBillingService.class.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
        ComponentName component = new ComponentName(InAppBillingService.PACKAGE, info.serviceInfo.name);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(bind).setComponent(component), component, store);
        return store;
    }

    protected MainBridge bridge() {
        // The bridge that the engine's messages reach lives in the renderer of the activity's
        // view, so this works only after launch().
        return activity.mainView.renderer.bridge;
    }

    protected void send(int what, int arg1, int arg2, Object obj) {
        // Uses the same handler path as the engine; idle() then runs this message and anything it
        // posts to the main looper.
        bridge().mainHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper until the condition holds, for work that a background thread finishes
    protected static void await(BooleanSupplier condition) {
        // Polls every 20 ms, draining the main looper between checks, and fails after 10 seconds;
        // a reply that lands on the billing thread is picked up by the first idle after it
        // arrives.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static List<String> log(String tag) {
        // Returns only the message texts for the tag, in the order logged; tests look for exact
        // strings such as setAgree(1).
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
