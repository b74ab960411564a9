/*
 * Builds MainActivity under Robolectric with the store service registered, drains the main looper
 * for three seconds so the billing thread's replies are handled, then prints every message logged
 * under the Engine tag. Unlike GameHost, it does not reset PaymentManager's static state.
 */
package com.evvolia.jp.sblade;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of a start: launches MainActivity under Robolectric, lets the main looper run and
 * prints what the engine received. Run by the README's start command, not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws InterruptedException {
        GameHost.installStore();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The store answers on the billing library's own thread
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
            System.out.println("engine received: " + item.msg);
        }
    }
}
