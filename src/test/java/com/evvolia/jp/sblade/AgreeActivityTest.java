/*
 * Tests the terms screen that the engine opens with message 20. MainActivity starts AgreeActivity
 * for a result with request code 1, and only RESULT_OK makes it pass setAgree(1) to the engine;
 * any other result finishes the game. Inside AgreeActivity, each check button toggles on
 * ACTION_DOWN, and ACTION_UP finishes with RESULT_OK only when both boxes are checked. The last
 * test wraps the resources to show that loadAgreeText closes every stream it opens.
 */
package com.evvolia.jp.sblade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AgreeActivityTest extends GameHost {
    /**
     * Launches the game, sends message 20 as the engine would, and checks the activity that was
     * started; every full-flow test starts here.
     */
    private ShadowActivity.IntentForResult openTerms() {
        launch();
        send(20, 0, 0, null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(AgreeActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /**
     * Sends a one-pointer touch at (1,1) with the given action straight to the button, without
     * going through the window.
     */
    private static void tap(View button, int action) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /**
     * Reads which drawable resource the button's background was built from, the only visible sign
     * of its checked state.
     */
    private static int shownResource(View button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void bothChecksAcceptTheTerms() {
        ShadowActivity.IntentForResult started = openTerms();
        AgreeActivity agree = Robolectric.buildActivity(AgreeActivity.class, started.intent).setup().get();
        String left = agree.leftTextView.getText().toString();
        String right = agree.rightTextView.getText().toString();
        assertTrue(left.startsWith("Terms 0: placeholder line.\n") && left.endsWith("Terms 73: placeholder line.\n"));
        assertTrue(right.startsWith("Terms 100: placeholder line.\n") && right.endsWith("Terms 121: placeholder line.\n"));

        tap(agree.leftCheckButton, MotionEvent.ACTION_DOWN);
        tap(agree.leftCheckButton, MotionEvent.ACTION_UP);
        tap(agree.rightCheckButton, MotionEvent.ACTION_DOWN);
        // ACTION_DOWN has already switched the right button to the checked image; the result is
        // set only on ACTION_UP.
        assertEquals(R.drawable.notice_check_01, shownResource(agree.rightCheckButton));
        tap(agree.rightCheckButton, MotionEvent.ACTION_UP);
        assertTrue(agree.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(agree).getResultCode());

        // Hands AgreeActivity's result back to MainActivity as the platform would, closing the
        // loop that openTerms started.
        shadowOf(activity).receiveResult(started.intent, shadowOf(agree).getResultCode(), shadowOf(agree).getResultIntent());
        assertTrue(log("Engine").contains("setAgree(1)"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anyOtherResultFinishesTheGame() {
        ShadowActivity.IntentForResult started = openTerms();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertFalse(log("Engine").contains("setAgree(1)"));
    }

    @Test
    public void secondTapUnchecksAndOneCheckAloneReturnsNothing() {
        AgreeActivity agree = Robolectric.buildActivity(AgreeActivity.class).setup().get();
        for (View button : new View[] {agree.leftCheckButton, agree.rightCheckButton}) {
            tap(button, MotionEvent.ACTION_DOWN);
            // A second ACTION_DOWN unchecks the box, so both buttons end on notice_check_00 with
            // both counters at 0.
            tap(button, MotionEvent.ACTION_DOWN);
            assertEquals(R.drawable.notice_check_00, shownResource(button));
        }
        assertEquals(0, agree.leftChecked + agree.rightChecked);

        // Only the right box is checked now, so an ACTION_UP on either button must not finish the
        // screen.
        tap(agree.rightCheckButton, MotionEvent.ACTION_DOWN);
        tap(agree.rightCheckButton, MotionEvent.ACTION_UP);
        tap(agree.leftCheckButton, MotionEvent.ACTION_UP);
        assertFalse(agree.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(agree).getResultCode());
    }

    /** Counts the raw resource streams opened and not yet closed. */
    public static class StreamCountingAgree extends AgreeActivity {
        /**
         * Goes up on every openRawResource and down on every close, so 0 after loading means every
         * stream was closed.
         */
        int open;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // Builds a Resources over the same assets, metrics and configuration and overrides
            // only openRawResource, so lookups behave as in the real activity.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public InputStream openRawResource(int id) {
                    open++;
                    return new FilterInputStream(base.openRawResource(id)) {
                        @Override
                        public void close() throws IOException {
                            open--;
                            super.close();
                        }
                    };
                }
            };
        }
    }

    @Test
    public void termsTextStopsAtTheRangeEndOrAMissingEntryAndClosesTheResource() {
        StreamCountingAgree agree = Robolectric.buildActivity(StreamCountingAgree.class).setup().get();
        // A range inside the entries returns exactly those lines; the range 72 to 80 stops after
        // entry 73, the last one present.
        assertEquals("Terms 5: placeholder line.\nTerms 6: placeholder line.\n", agree.loadAgreeText(5, 6));
        assertEquals("Terms 72: placeholder line.\nTerms 73: placeholder line.\n", agree.loadAgreeText(72, 80));
        assertEquals(0, agree.open);
    }
}
