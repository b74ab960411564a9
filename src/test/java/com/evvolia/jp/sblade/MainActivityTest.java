/*
 * Drives MainActivity with the engine's message codes and the platform's callbacks, and checks
 * what reaches the bridge, the engine log, the games services and the started intents. Each test
 * launches through GameHost and sends a code with send(), so the effect can be read on return. The
 * codes covered are 0 to 3 for leaderboards and achievements, 6, 28 and 29 for ads, 12 and 13 for
 * sign-in, and 8 and 21 to 27 for pages, sharing and quitting. Key, joystick and lifecycle input
 * are covered as well.
 */
package com.evvolia.jp.sblade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends GameHost {
    /**
     * The flags that onResume must set again; they are compared through a mask, so other
     * visibility bits do not matter.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTheGameAndHandsItsPackagesToTheEngine() {
        // Installs one package that the activity reports to the engine and one that it leaves out;
        // the game's own package is reported as well.
        for (String name : new String[] {"net.evvolia.tool", "com.example.other"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        launch();

        assertSame(activity.mainView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(activity.messageHandler, bridge().mainHandler);
        // Both ad flags read 1 once launch has finished.
        assertEquals(1, bridge().stitialFlag);
        assertEquals(1, bridge().moveFlag);
        assertTrue(log("Engine").contains("NativeInstallPackage(com.evvolia.jp.sblade)"));
        assertTrue(log("Engine").contains("NativeInstallPackage(net.evvolia.tool)"));
        assertFalse(log("Engine").contains("NativeInstallPackage(com.example.other)"));
    }

    @Test
    public void leaderboardsSignInFirstAndTakeScoresOnlyWhenConnected() {
        launch();
        // A score of 500 for board 0 is dropped, because no client is connected yet.
        send(1, 0, 500, null);
        assertFalse(Games.Leaderboards.scores.containsKey("leaderboard_0"));

        // Code 0 signs in first, then opens the leaderboards screen with request 1002.
        send(0, 0, 0, null);
        assertTrue(activity.mGoogleApiClient.isConnected());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1002, started.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", started.intent.getAction());

        // Once connected, arg1 picks the board (4 gives leaderboard_4) and arg2 is the score.
        send(1, 4, 777, null);
        assertEquals(Long.valueOf(777), Games.Leaderboards.scores.get("leaderboard_4"));

        // Any result from the leaderboards screen is copied into signOutFlag; 10001 passes through
        // unchanged.
        shadowOf(activity).receiveResult(started.intent, 10001, null);
        assertEquals(10001, bridge().signOutFlag);
    }

    @Test
    public void achievementsSignInFirstAndUnlockOnlyWhenConnected() {
        launch();
        send(3, 0, 0, null);
        assertFalse(Games.Achievements.unlocked.contains("achievement_0"));

        // Code 2 signs in and opens achievements with request 1003; after that, index 28 unlocks
        // achievement_28, while the earlier unlock of index 0 had been dropped.
        send(2, 0, 0, null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1003, started.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", started.intent.getAction());

        send(3, 28, 0, null);
        assertTrue(Games.Achievements.unlocked.contains("achievement_28"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, bridge().signOutFlag);
    }

    @Test
    public void signInAndOutFollowTheEngineAndTheLifecycle() {
        launch();
        // Code 12 signs in, setting both connectGooglePlay and resultSignGooglePlay to 1.
        send(12, 0, 0, null);
        assertTrue(activity.mGoogleApiClient.isConnected());
        assertEquals(1, bridge().connectGooglePlay);
        assertEquals(1, bridge().resultSignGooglePlay);

        // The client follows the lifecycle: it disconnects on stop and connects again on start.
        controller.pause().stop();
        assertFalse(activity.mGoogleApiClient.isConnected());
        controller.start().resume();
        assertTrue(activity.mGoogleApiClient.isConnected());

        // Code 13 signs out; connectGooglePlay drops to 0 while resultSignGooglePlay keeps its 1.
        send(13, 0, 0, null);
        assertFalse(activity.mGoogleApiClient.isConnected());
        assertEquals(0, bridge().connectGooglePlay);
        assertEquals(1, bridge().resultSignGooglePlay);

        activity.onConnectionSuspended(1);
        assertEquals(-1, bridge().resultSignGooglePlay);
    }

    @Test
    public void failedSignInStartsItsResolutionOnceAndItsResultReconnects() {
        launch();
        // Error code 4 with a resolution sets connectGooglePlay to -1 and starts the resolution
        // with request 1001.
        activity.onConnectionFailed(new ConnectionResult(4, resolution("first")));
        assertEquals(-1, bridge().connectGooglePlay);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1001, request.requestCode);
        // A second failure while that resolution is in progress starts nothing new, so the last
        // request is still the same object.
        activity.onConnectionFailed(new ConnectionResult(4, resolution("second")));
        assertSame(request, shadowOf(activity).getLastIntentSenderRequest());

        // For request 1001, a cancelled result leaves the client disconnected, and an OK result
        // connects it again.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertFalse(activity.mGoogleApiClient.isConnected());
        assertEquals(1, bridge().resultSignGooglePlay);
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        assertTrue(activity.mGoogleApiClient.isConnected());
        assertEquals(1, bridge().connectGooglePlay);
    }

    @Test
    public void failedSignInWithoutAStartableResolutionStartsNothing() {
        launch();
        // With no resolution nothing starts, yet mSignInInProgress stays set, so it must be
        // cleared before the next attempt.
        activity.onConnectionFailed(new ConnectionResult(4, null));
        assertEquals(-1, bridge().connectGooglePlay);
        assertTrue(activity.mSignInInProgress);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        activity.mSignInInProgress = false;
        // When starting the resolution throws, the activity connects again instead, so the client
        // ends up connected.
        shadowOf(activity).setThrowIntentSenderException(true);
        activity.onConnectionFailed(new ConnectionResult(4, resolution("broken")));
        assertTrue(activity.mGoogleApiClient.isConnected());
    }

    @Test
    public void interstitialShowsWhenLoadedAndReloadsOnClose() {
        launch();
        // Code 6 shows the loaded interstitial; closing it loads a new one, so the ad is loaded
        // again and the flag reads 1.
        send(6, 0, 0, null);
        assertTrue(bridge().adFullAdEnd);
        assertTrue(MainActivity.interstitialAd.isLoaded());
        assertEquals(1, bridge().stitialFlag);
    }

    @Test
    public void rewardedVideoRewardsAndReloads() {
        launch();
        // Code 28 shows the rewarded video; afterwards moveFlag is 3 and rewardGetFlag is 1.
        send(28, 0, 0, null);
        assertTrue(bridge().moveFullAdEnd);
        assertEquals(3, bridge().moveFlag);
        assertEquals(1, bridge().rewardGetFlag);

        // Code 29 reloads the rewarded video: running only its own task shows moveFlag 0 while
        // loading, and draining the looper shows 1 once the load completes.
        bridge().mainHandler.sendEmptyMessage(29);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(0, bridge().moveFlag);
        idle();
        assertEquals(1, bridge().moveFlag);
        assertTrue(MainActivity.rewardedAd.isLoaded());
    }

    @Test
    public void linksAndShareOpenTheirPages() {
        launch();
        send(8, 0, 0, null);
        // Codes 8 and 21 both open the developer page; code 21 opens the same web address whether
        // or not the store app is installed.
        assertEquals("https://play.google.com/store/apps/dev?id=0000000000000000000", nextStarted().getDataString());
        send(21, 0, 0, null);
        assertEquals("http://play.google.com/store/apps/dev?id=0000000000000000000", nextStarted().getDataString());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
        send(21, 0, 0, null);
        assertEquals("http://play.google.com/store/apps/dev?id=0000000000000000000", nextStarted().getDataString());
        // Code 22 opens the game's store details, code 23 opens the address passed in obj, and
        // code 27 with arg1 1 opens the support page.
        send(22, 0, 0, null);
        assertEquals("market://details?id=com.evvolia.jp.sblade", nextStarted().getDataString());
        send(23, 0, 0, "https://example.org/news");
        assertEquals("https://example.org/news", nextStarted().getDataString());
        send(27, 1, 0, null);
        assertEquals("https://support.example/hc/en-us", nextStarted().getDataString());

        // Code 25 wraps a send intent in a chooser; the shared text carries the game's store
        // details address.
        send(25, 0, 0, null);
        Intent chooser = nextStarted();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("SBlade", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.evvolia.jp.sblade"));
    }

    @Test
    public void quitBackAndPauseReachTheEngine() {
        launch();
        // Back is not consumed: onKeyDown returns false after calling setBack() on the engine, and
        // nativeDone has not run yet.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(log("Engine").contains("setBack()"));
        assertFalse(log("Engine").contains("nativeDone()"));

        // Code 26 finishes the activity; nativeDone reaches the engine only on the pause that
        // follows.
        send(26, 0, 0, null);
        assertTrue(activity.isFinishing());
        controller.pause();
        assertTrue(log("Engine").contains("nativeDone()"));
    }

    @Test
    public void controllerKeysAndHatSetPadBits() {
        launch();
        int[] keys = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y,
                KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_START};
        // The bit each key sets in padY, in the same order as keys.
        int[] bits = {0x10, 0x20, 0x40, 0x80, 0x1000, 0x2000, 0x4000, 0x8000, 0x08};
        for (int i = 0; i < keys.length; i++) {
            assertTrue(activity.onKeyDown(keys[i], new KeyEvent(KeyEvent.ACTION_DOWN, keys[i])));
            assertEquals(bits[i], MainView.padY);
            // padX is set by hand to show that releasing a key clears it as well as padY.
            MainView.padX = 5;
            assertTrue(activity.onKeyUp(keys[i], new KeyEvent(KeyEvent.ACTION_UP, keys[i])));
            assertEquals(0, MainView.padY);
            assertEquals(0, MainView.padX);
        }

        // Hat right (x 1) and hat up (y -1) combine into 0x20 | 0x10.
        activity.onGenericMotionEvent(motion(MotionEvent.AXIS_HAT_X, 1f, MotionEvent.AXIS_HAT_Y, -1f));
        assertEquals(0x20 | 0x10, MainView.padY);
    }

    @Test
    public void stickMovesWhenHatCentredAndUnmappedKeysGoOn() {
        launch();
        // With the hat centred, the stick drives the pad: x -0.9 is left (0x80), y 0.9 is down
        // (0x40), and 0 on both axes clears the bits.
        activity.onGenericMotionEvent(motion(MotionEvent.AXIS_X, -0.9f, MotionEvent.AXIS_Y, 0.9f));
        assertEquals(0x80 | 0x40, MainView.padY);
        activity.onGenericMotionEvent(motion(MotionEvent.AXIS_X, -0.9f, MotionEvent.AXIS_Y, 0f));
        assertEquals(0x80, MainView.padY);
        activity.onGenericMotionEvent(motion(MotionEvent.AXIS_X, 0f, MotionEvent.AXIS_Y, 0f));
        assertEquals(0, MainView.padY);

        // An unmapped key returns false from both onKeyDown and setKeyState, so the platform
        // handles it, and padY stays 0.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_Q, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q)));
        assertFalse(activity.setKeyState(KeyEvent.KEYCODE_Q, 0));
        assertEquals(0, MainView.padY);
    }

    @Test
    public void pauseAndResumeSetImmersiveModeAgain() {
        launch();
        View decor = activity.getWindow().getDecorView();
        // Clearing the visibility while paused shows that resume sets immersive mode again rather
        // than relying on the earlier setting.
        controller.pause();
        decor.setSystemUiVisibility(0);
        controller.resume();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
    }

    private PendingIntent resolution(String action) {
        // The action string keeps each resolution intent distinct, and FLAG_IMMUTABLE is set
        // because recent platform versions require a mutability flag.
        return PendingIntent.getActivity(activity, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private static MotionEvent motion(int axisA, float a, int axisB, float b) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(axisA, a);
        coords.setAxisValue(axisB, b);
        // Builds a single-pointer ACTION_MOVE from a joystick source with two axes set, the shape
        // onGenericMotionEvent reads for hat and stick.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }
}
