package com.daltadex.angrygranny;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// MainActivity's package is instrumented so that its System.currentTimeMillis() follows
// Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.daltadex.angrygranny")
public class MainActivityTest {
    /**
     * Asset URL the activity is expected to load on a fresh start; the state tests append a
     * fragment to it so a restored page can be told apart from a fresh load.
     */
    private static final String PAGE = "file:///android_asset/angrygranny/angrygranny.html";

    /**
     * Replaced by every launch(), so after a second launch the lifecycle and saveInstanceState
     * calls reach the newest activity only.
     */
    private ActivityController<MainActivity> controller;

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * window flags and WebView are in place when a test begins.
     */
    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.mainWebView);
    }

    /**
     * Returns the object registered on the WebView under "Android", the one page JavaScript would
     * call, so tests call its methods directly in place of the page.
     */
    private static MainActivity.WebAppInterface page(MainActivity activity) {
        return (MainActivity.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    /**
     * The int is a string resource id that resolves to the leaderboard id; the result is null, not
     * empty, for a leaderboard that never got a score.
     */
    private static List<Long> scores(MainActivity activity, int leaderboard) {
        return activity.mGoogleApiClient.scores.get(activity.getString(leaderboard));
    }

    /**
     * Reads the window's own flag rather than the stored preference, so the tests check what was
     * applied as well as what was saved.
     */
    private static boolean windowFullScreen(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * DOWN at event time 0, then the clock moves on by heldMillis, then UP at event time
     * heldMillis; a 500 ms hold and a 2100 ms hold are used below to land on either side of the
     * long-touch threshold.
     */
    private static void touch(View view, long heldMillis) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowSystemClock.advanceBy(Duration.ofMillis(heldMillis));
        view.dispatchTouchEvent(MotionEvent.obtain(0, heldMillis, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void launchShowsGamePageOnceLoaded() {
        WebView webView = webView(launch());
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        assertNotNull(page(controller.get()));
        // The page is expected to stay hidden while it loads.
        assertNotEquals(View.VISIBLE, webView.getVisibility());
        // Robolectric loads nothing, so the test reports the finished load itself.
        shadow.getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void longTouchTogglesFullScreenAndNextStartAppliesIt() {
        MainActivity activity = launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Full screen is the starting state when nothing was stored, matching the true default
        // read from the preference.
        assertTrue(windowFullScreen(activity));
        // A 500 ms hold is too short: neither the preference nor the window changes.
        touch(webView(activity), 500);
        assertTrue(prefs.getBoolean("is_fullscreen_pref", true));
        assertTrue(windowFullScreen(activity));
        // A 2100 ms hold turns full screen off, both in the stored preference and on the current
        // window at once.
        touch(webView(activity), 2100);
        assertFalse(prefs.getBoolean("is_fullscreen_pref", true));
        assertFalse(windowFullScreen(activity));
        // The activity is destroyed and a new one launched, so the windowed state it shows can
        // only come from the preference.
        controller.pause().stop().destroy();
        assertFalse(windowFullScreen(launch()));
    }

    @Test
    public void secondBackPressWithinThresholdExits() {
        MainActivity activity = launch();
        // Presses fall at +4 s, +8 s and +10 s. The first two are 4 s apart and only toast; the
        // third comes 2 s after the second and finishes the activity, so the threshold lies above
        // 2 s and at or below 4 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewStateComesBackFromInstanceState() {
        // Robolectric's loadUrl keeps no history, so the page's place is put there as a device would.
        shadowOf(webView(launch())).pushEntryToHistory(PAGE + "#level3");
        // The bundle is filled by this activity and handed to a new one, as on recreation; the new
        // one must load the history entry rather than PAGE.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals(PAGE + "#level3", shadowOf(webView(again)).getLastLoadedUrl());
    }

    @Test
    public void persistedStateIsRestoredInsteadOfLoadingPageFresh() {
        // The activity's private preferences file; "BUNDLE_CHRO" holds WebView state as Base64
        // text, here three arbitrary bytes.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        String stored = Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT);
        prefs.edit().putString("BUNDLE_CHRO", stored).commit();
        MainActivity activity = launch();
        // With stored state present nothing may be loaded through loadUrl.
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
        // This WebView's saveState writes no state bytes, so the stored ones stay.
        controller.pause();
        // Pausing is when the state is written back; the unchanged value shows an empty save does
        // not overwrite it.
        assertEquals(stored, prefs.getString("BUNDLE_CHRO", ""));
    }

    @Test
    public void timedGameSubmitsElapsedTimeToLastLevel() throws InterruptedException {
        MainActivity activity = launch();
        MainActivity.WebAppInterface page = page(activity);
        // With no setLastLevelID call the time goes to the sweater board, the one saveScore uses
        // for level 2.
        page.startGame();
        Thread.sleep(30);
        page.endGame();
        // At least the 30 ms slept between start and end must be counted.
        assertTrue(scores(activity, R.string.leaderboard_sweater).get(0) >= 30);
        // Level 3 maps to the queens_dress board, as it does for saveScore and openLeaderboard.
        page.setLastLevelID(3);
        page.startGame();
        page.endGame();
        // A start and end with almost no time between them still submit exactly one score.
        assertEquals(1, scores(activity, R.string.leaderboard_queens_dress).size());
    }

    @Test
    public void saveScoreSubmitsWhileSignedInAndConnectsOnceWhileSignedOut() {
        MainActivity activity = launch();
        MainActivity.WebAppInterface page = page(activity);
        // Level 1 goes to the sock board; level 4 submits nothing, so only one leaderboard exists
        // afterwards.
        page.saveScore(1500, 1);
        page.saveScore(1500, 4);
        assertEquals(List.of(1500L), scores(activity, R.string.leaderboard_sock));
        assertEquals(1, activity.mGoogleApiClient.scores.size());

        activity.mGoogleApiClient.disconnect();
        page.saveScore(900, 2);
        assertNull(scores(activity, R.string.leaderboard_sweater));
        assertTrue(activity.mGoogleApiClient.isConnected());
        activity.mGoogleApiClient.disconnect();
        page.saveScore(900, 2);
        assertFalse(activity.mGoogleApiClient.isConnected());
    }

    @Test
    public void openLeaderboardStartsScreenOrConnectsThenToasts() {
        MainActivity activity = launch();
        MainActivity.WebAppInterface page = page(activity);
        page.saveScore(700, 3);
        // While signed in the leaderboard screen starts for result with code 4242, the code that
        // onActivityResult later ignores for sign-in.
        page.openLeaderboard(3);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4242, started.requestCode);
        assertEquals(activity.getString(R.string.leaderboard_queens_dress),
                started.intent.getStringExtra("leaderboardId"));
        assertArrayEquals(new long[] {700}, started.intent.getLongArrayExtra("scores"));

        // Signed out, the first call only signs in without a message; the next one shows the
        // unsupported toast and starts no screen.
        activity.mGoogleApiClient.disconnect();
        page.openLeaderboard(1);
        assertTrue(activity.mGoogleApiClient.isConnected());
        assertNull(ShadowToast.getLatestToast());
        activity.mGoogleApiClient.disconnect();
        page.openLeaderboard(1);
        assertEquals(activity.getString(R.string.unsupported), ShadowToast.getTextOfLatestToast());
        // The earlier started activity was already taken off the queue, so null here means no new
        // one.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void shareSendsScreenshotThroughChooser() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        // Robolectric lays nothing out, so the WebView gets a 320 by 480 size by hand before the
        // screenshot is taken.
        webView.setRight(320);
        webView.setBottom(480);
        page(activity).share();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("Share", send.getStringExtra(Intent.EXTRA_TEXT));
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The JPEG is written straight into the external storage directory and must not be empty.
        assertEquals(Environment.getExternalStorageDirectory(), file.getParentFile());
        assertTrue(file.length() > 0);
    }

    @Test
    public void signInFollowsLifecycleAndResults() {
        MainActivity activity = launch();
        assertTrue(activity.mGoogleApiClient.isConnected());
        // Stopping signs out, and a suspended connection signs in again.
        controller.pause().stop();
        assertFalse(activity.mGoogleApiClient.isConnected());
        activity.onConnectionSuspended(1);
        assertTrue(activity.mGoogleApiClient.isConnected());

        activity.mGoogleApiClient.disconnect();
        // A cancelled sign-in result and an OK leaderboard result both leave the client signed
        // out.
        activity.onActivityResult(2314, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(4242, Activity.RESULT_OK, null);
        assertFalse(activity.mGoogleApiClient.isConnected());
        // An OK result for either 9001 or 2314, the code used for resolutions below, signs in
        // again.
        for (int requestCode : new int[] {9001, 2314}) {
            activity.mGoogleApiClient.disconnect();
            activity.onActivityResult(requestCode, Activity.RESULT_OK, null);
            assertTrue(activity.mGoogleApiClient.isConnected());
        }
    }

    @Test
    public void connectionFailureResolvesOrToastsOnceTried() {
        MainActivity activity = launch();
        // Right after launch a failure without a resolution is silent; once a signed-out saveScore
        // has tried to sign in, the same failure shows the unsupported toast.
        activity.onConnectionFailed(new ConnectionResult(16, null));
        assertNull(ShadowToast.getLatestToast());
        activity.mGoogleApiClient.disconnect();
        page(activity).saveScore(1, 1);
        activity.onConnectionFailed(new ConnectionResult(16, null));
        assertEquals(activity.getString(R.string.unsupported), ShadowToast.getTextOfLatestToast());

        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("sign-in"),
                PendingIntent.FLAG_IMMUTABLE);
        // A failure that carries a resolution starts it for result with code 2314.
        activity.onConnectionFailed(new ConnectionResult(4, resolution));
        assertEquals(2314, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // A resolution that cannot start falls back to connecting again.
        activity.mGoogleApiClient.disconnect();
        shadowOf(activity).setThrowIntentSenderException(true);
        activity.onConnectionFailed(new ConnectionResult(4, resolution));
        assertTrue(activity.mGoogleApiClient.isConnected());
        // A started resolution waits for its result: connecting again at once would fail again
        // and start a second sign-in screen.
        activity.onActivityResult(2314, Activity.RESULT_CANCELED, null);
        activity.mGoogleApiClient.disconnect();
        // With starting allowed again, the failure after the cancelled result must not connect, as
        // the comment above explains.
        shadowOf(activity).setThrowIntentSenderException(false);
        activity.onConnectionFailed(new ConnectionResult(4, resolution));
        assertFalse(activity.mGoogleApiClient.isConnected());
    }

    @Test
    @Config(qualifiers = "large")
    public void onlyLargeScreensWithAutoRotateFollowSensor() {
        // Sensor rotation needs both a large screen and auto-rotate on: the normal screen and then
        // auto-rotate off each rule it out, and every launch reads the qualifiers current at that
        // moment.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, launch().getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("normal");
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, launch().getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("large");
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, launch().getRequestedOrientation());
    }
}
