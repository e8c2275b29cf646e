/*
 * Hosts an HTML5 game in a WebView and links it to Google Play Games leaderboards and a screenshot
 * share sheet. onCreate sets up the window, orientation, analytics, the Games client and the
 * WebView. It then restores the page from saved instance state, the in-memory bundle or a Base64
 * copy in the activity's preferences, loading the bundled HTML page only when none exists; onPause
 * writes that copy back. The page calls WebAppInterface as "Android" to time a run and submit the
 * elapsed milliseconds. The client connects in onStart and disconnects in onStop, and the
 * connection callbacks and onActivityResult drive the sign-in resolution.
 */
package com.daltadex.angrygranny;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.io.FileOutputStream;
import java.util.Date;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Preference key under which onPause stores the WebView state bytes as a Base64 string;
     * onCreate reads the same key back.
     */
    private final String PREF_BUNDLE = "BUNDLE_CHRO";
    /**
     * Key inside the Bundle filled by WebView.saveState; only the byte array under this key is
     * persisted, and onPause writes nothing when it is absent.
     */
    private final String BUNDLE_NAME = "WEBVIEW_CHROMIUM_STATE";
    /**
     * Level IDs sent from the page; each selects one leaderboard in saveScore and openLeaderboard,
     * and any other value does nothing there.
     */
    private final int LEVEL_1 = 1;
    private final int LEVEL_2 = 2;
    private final int LEVEL_3 = 3;
    public static Tracker tracker;
    public static GoogleAnalytics analytics;
    /**
     * Set the first time a score submit or leaderboard request finds the client disconnected, so
     * that path calls connect only once; afterwards openLeaderboard shows the unsupported toast,
     * and onConnectionFailed shows it for failures without a resolution.
     */
    private boolean TriedOnce = false;
    /**
     * startGame sets initGame and endGame subtracts it, so each run needs startGame before
     * endGame.
     */
    public static Date initGame;
    public static Date endGame;
    public static Date pauseGame[];

    private boolean mResolvingConnectionFailure = false;
    private boolean mAutoStartSignInFlow = true;
    private boolean mSignInClicked = false;
    SharedPreferences sharedPref;
    /**
     * In-memory copy of the WebView state, refreshed on every onPause.
     */
    private Bundle webViewBundle;

    private Toast pressBackToast;

    private WebView mWebView;

    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // share() posts its work to the UI thread through this field.
        activity = this;
        // requestWindowFeature has to run before setContentView, which comes further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // Applies the stored full-screen choice, true when nothing has been saved yet.
        applyFullScreen(isFullScreen());

        boolean isOrientationEnabled = false;
        // Auto-rotate counts as on only when the system setting reads 1; a missing setting counts
        // as off.
        try {
            isOrientationEnabled = Settings.System.getInt(
                    this.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION) == 1;
        } catch (SettingNotFoundException e) {
            isOrientationEnabled = false;
        }
        int screenLayout = (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        // Only large and extra-large screens with auto-rotate on follow the sensor; every other
        // case keeps the orientation the activity already has.
        if ((screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                && isOrientationEnabled) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Built here but connected only in onStart and disconnected in onStop.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();


        analytics = GoogleAnalytics.getInstance(this);
        // Analytics hits are dispatched every 1800 seconds.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker(getString(R.string.analytics_id));
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
        tracker.enableAdvertisingIdCollection(true);

        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.mainWebView);
        // Makes the WebView visible each time a page finishes loading.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(mWebView, url);
                mWebView.setVisibility(View.VISIBLE);
            }
        });
        // Exposes WebAppInterface to page JavaScript as the global object Android, e.g.
        // Android.startGame().
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setRenderPriority(RenderPriority.HIGH);
        // DOM storage and the web database hold the game's own data, with the database path set
        // inside the app's data directory.
        settings.setDatabasePath("/data/data/" + getPackageName() + "/databases");

        // Activity-private preferences, separate from the default preferences that hold the
        // full-screen flag.
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        String bundle_serialized = sharedPref.getString(PREF_BUNDLE, "");
        Bundle b = new Bundle();

        // The default empty string means nothing was persisted, so b stays empty and the third
        // restore branch is skipped.
        if (!bundle_serialized.equals("")) {
            b.putByteArray(BUNDLE_NAME, Base64.decode(bundle_serialized, Base64.DEFAULT));
        }
        // Restore order is system-saved instance state, then the in-memory bundle, then the
        // persisted bytes; the game page loads fresh only when none of them exists.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else if (webViewBundle != null) {
            mWebView.restoreState(webViewBundle);
        } else if (b.getByteArray(BUNDLE_NAME) != null) {
            mWebView.restoreState(b);
        } else {
            mWebView.loadUrl("file:///android_asset/angrygranny/angrygranny.html");
        }
        // Toggles full screen when a touch is held longer than mTouchThreshold: down at 10000 ms
        // and up at 12500 ms gives 2500 > 2000 and toggles, while up at 11000 ms does not.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                long touchTime = System.currentTimeMillis();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (Math.abs(touchTime - mLastTouch) > mTouchThreshold) {
                        boolean isFullScreen = !isFullScreen();
                        saveFullScreen(isFullScreen);
                        applyFullScreen(isFullScreen);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mLastTouch = touchTime;
                }
                // Returning false leaves the event to the WebView, so the game still receives the
                // touch.
                return false;
            }
        });
        pressBackToast = Toast.makeText(getApplicationContext(), R.string.press_back_again_to_exit, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Bundle the system hands back to onCreate on recreation, checked first there.
        mWebView.saveState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Stored in the default shared preferences, not in sharedPref.
     */
    private static final String IS_FULLSCREEN_PREF = "is_fullscreen_pref";

    private static boolean DEF_FULLSCREEN = true;

    private long mLastTouch;

    /**
     * Both thresholds are in milliseconds.
     */
    private static final long mTouchThreshold = 2000;
    private static final long mBackPressThreshold = 3500;
    private long mLastBackPress;

    private void saveFullScreen(final boolean isFullScreen) {
        // save full screen
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        Editor e = p.edit();
        e.putBoolean(IS_FULLSCREEN_PREF, isFullScreen);
        // commit writes synchronously, so the value is stored before the window flag is applied.
        e.commit();
    }

    private boolean isFullScreen() {
        // load isFull screen from shared preferences
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        return p.getBoolean(IS_FULLSCREEN_PREF, DEF_FULLSCREEN);
    }

    /**
     * Passing FLAG_FULLSCREEN as both flag and mask changes only that flag and leaves the other
     * window flags as they are.
     */
    private void applyFullScreen(final boolean isFullScreen) {
        if (!isFullScreen) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {

        long backTime = System.currentTimeMillis();
        // A press shows the toast and records its time; a second press within 3500 ms exits. With
        // presses at t and t+2000 the second exits, while one at t+4000 shows the toast again and
        // restarts the window. mLastBackPress starts at 0, so the first press always just shows
        // the toast.
        if (Math.abs(backTime - mLastBackPress) > mBackPressThreshold) {
            pressBackToast.show();
            mLastBackPress = backTime;
        } else {
            pressBackToast.cancel();
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves into a fresh bundle and persists only the bytes under BUNDLE_NAME, so onCreate can
        // rebuild a one-key bundle after the process has died.
        webViewBundle = new Bundle();
        mWebView.saveState(webViewBundle);
        byte[] data = webViewBundle.getByteArray(BUNDLE_NAME);
        if (data != null) {
            Editor editor = sharedPref.edit();
            editor.putString(PREF_BUNDLE, Base64.encodeToString(data, Base64.DEFAULT));
            editor.commit();
        }
    }

    public class WebAppInterface {
        Context mContext;
        /**
         * Stays LEVEL_2 until the page calls setLastLevelID.
         */
        int lastLevelID = LEVEL_2;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void setLastLevelID(int i) {
            lastLevelID = i;
        }

        @JavascriptInterface
        public void endGame() {
            endGame = new Date();
            // Score is the elapsed milliseconds between startGame and endGame; start at 1,000,000
            // and end at 1,045,500 submits 45500 to the board for lastLevelID.
            long diff = endGame.getTime() - initGame.getTime();
            saveScore(diff, lastLevelID);
        }

        @JavascriptInterface
        public void startGame() {
            initGame = new Date();
        }

        @JavascriptInterface
        public void saveScore(long time, int levelID) {
            // Submits only while connected; when disconnected, the first such call starts a
            // connect, and the score of that call is not submitted.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                switch (levelID) {
                    case LEVEL_1:
                        Games.Leaderboards.submitScore(mGoogleApiClient,
                                getResources().getString(R.string.leaderboard_sock), time);
                        break;
                    case LEVEL_2:
                        Games.Leaderboards.submitScore(mGoogleApiClient,
                                getResources().getString(R.string.leaderboard_sweater), time);
                        break;
                    case LEVEL_3:
                        Games.Leaderboards.submitScore(mGoogleApiClient,
                                getResources().getString(R.string.leaderboard_queens_dress), time);
                        break;
                    default:
                        break;
                }
            } else if (mGoogleApiClient != null && !TriedOnce) {
                TriedOnce = true;
                mGoogleApiClient.connect();
            }
        }

        @JavascriptInterface
        public void openLeaderboard(int ID) {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                switch (ID) {
                    case LEVEL_1:
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent
                                (mGoogleApiClient, getResources().getString(R.string.leaderboard_sock)), 4242);
                        break;
                    case LEVEL_2:
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent
                                (mGoogleApiClient, getResources().getString(R.string.leaderboard_sweater)), 4242);
                        break;
                    case LEVEL_3:
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent
                                (mGoogleApiClient, getResources().getString(R.string.leaderboard_queens_dress)), 4242);
                        break;
                    default:
                        break;
                }
            } else if (mGoogleApiClient != null) {
                if (!TriedOnce) {
                    TriedOnce = true;
                    mGoogleApiClient.connect();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.unsupported), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.unsupported), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void share() {
            // JavaScript interface calls arrive off the UI thread, and the WebView must be drawn
            // on the UI thread, so the capture is posted there.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {

                        // Draws the WebView at its current on-screen size into an ARGB bitmap.
                        Bitmap b = Bitmap.createBitmap(mWebView.getWidth(), mWebView.getHeight(),Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(b);
                        mWebView.draw(c);

                        // A random suffix gives each share its own file name. Any failure below is
                        // logged.
                        String path = Environment.getExternalStorageDirectory() +
                                "/share" + Math.random() + ".jpg";
                        FileOutputStream fos=new FileOutputStream(path);


                        // JPEG at quality 90, written to the file before the share intent is
                        // built.
                        b.compress(CompressFormat.JPEG, 90, fos );
                        fos.close();

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/jpeg");
                        share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share));
                        share.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.share));
                        share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share));
                        // Sends the saved image as a file URI, with the share string as subject,
                        // title and text.
                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                        startActivity(Intent.createChooser(share, "Share Image"));

                    } catch ( Exception e ) {
                        Log.e("SHARE", "Share failed", e);
                    }
                }
            });
        }
    }

    GoogleApiClient mGoogleApiClient;

    /**
     * Only compared in onActivityResult; the resolution started in onConnectionFailed uses request
     * code 2314.
     */
    private static int RC_SIGN_IN = 9001;
    private Activity activity;

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e("GAMES", "WOOO CONNECTED");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("GAMES", "ERROR");
        // A failure with a resolution opens the system UI under 2314 and marks resolving, so the
        // retry block below is skipped; if launching it throws, the client simply reconnects.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, 2314);
                mResolvingConnectionFailure = true;
            } catch (IntentSender.SendIntentException e) {
                mGoogleApiClient.connect();
            }
        } else if (TriedOnce) {
            Toast.makeText(getApplicationContext(), getString(R.string.unsupported), Toast.LENGTH_LONG).show();
        }
        // At most one automatic reconnect per failure run. The first pass, or a started
        // resolution, sets mResolvingConnectionFailure, so later failures skip this block until
        // onActivityResult clears it.
        if (!mResolvingConnectionFailure) {
            if (mSignInClicked || mAutoStartSignInFlow) {
                mAutoStartSignInFlow = false;
                mSignInClicked = false;
                mResolvingConnectionFailure = true;
            }
            // A retry also sets mSignInClicked, so the next retry pass after onActivityResult
            // again marks resolving.
            mSignInClicked = true;
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once, whatever suspension cause code is given.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.e("GAMES", "REQ: " + requestCode);
        // Both request codes clear the flags so a later failure may retry again; only RESULT_OK
        // reconnects, so a cancelled resolution leaves the client disconnected until the next
        // onStart.
        if (requestCode == RC_SIGN_IN || requestCode == 2314) {
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            if (resultCode == RESULT_OK) {
                mGoogleApiClient.connect();
            }
        }
    }
}
