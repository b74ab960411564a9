package com.evvolia.jp.sblade;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvolia.jp.sblade.payment.PaymentManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetStaticState() {
        PaymentManager.instance = null;
        PaymentManager.isInitialized = false;
        PaymentManager.isServiceConnected = false;
        MainView.padX = 0;
        MainView.padY = 0;
    }

    protected MainActivity launch() {
        if (controller == null) {
            controller = Robolectric.buildActivity(MainActivity.class);
        }
        activity = controller.setup().get();
        idle();
        return activity;
    }

    protected MainBridge bridge() {
        return activity.mainView.renderer.bridge;
    }

    protected void send(int what, int arg1, int arg2, Object obj) {
        bridge().mainHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper until the condition holds, for work that a background thread finishes
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
        }
    }

    protected static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
