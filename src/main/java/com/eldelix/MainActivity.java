/*
 * Hosts one WebView that shows a fixed set of allowed sites and handles their navigation, load
 * errors, file uploads, popups, fullscreen video and swipe gestures. onCreate builds the helper
 * objects and then sets up the WebView. It picks the first URL from saved state, from the
 * launching intent or from a default. MyBrowser and MyWebChromeClient report page events back to
 * the activity through weak references. urlToBeLoaded is shared state: loadUrl, loadDefaultUrl and
 * onPageFinished write it, and retry and the server-error dialog reload it. Lifecycle callbacks
 * pause the WebView, flush cookies, and destroy the main WebView and any popup WebViews.
 */
package com.eldelix;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.splashscreen.SplashScreen;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    /**
     * Request code for the file picker. onActivityResult checks it before it hands the picked URIs
     * to the waiting upload callback.
     */
    private static final int fileChooserResultCode = 1;

    private Context mContext;
    /**
     * Upload callback waiting on the file picker. Each callback must get exactly one value.
     * onShowFileChooser answers an older one with null before it replaces it, and onActivityResult
     * always sets the field back to null.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    WebView webView;
    // Popup windows that the page opened and that have not navigated yet
    final List<WebView> popupWebViews = new ArrayList<>();
    String urlToBeLoaded = "";

    /**
     * Both preference fields are reassigned on every isItFirstTime call, so they hold no state
     * between calls.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedEditor;

    /**
     * Pull-to-refresh is turned on or off by the page's modal callbacks, by the kind of URL that
     * finished loading, and by the error page.
     */
    SwipeRefreshLayout swipeRefreshLayout;

    // Handler instances
    private ApiHandler apiHandler;
    private PermissionManager permissionManager;
    private CacheManager cacheManager;
    private NetworkManager networkManager;
    private NotificationHandler notificationHandler;
    private DownloadHandler downloadHandler;
    private UIManager uiManager;
    private CookieCache cookieCache;

    // Screen-on recovery
    private BroadcastReceiver screenUnlockReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These checks run only on a fresh launch. A restored instance skips both the
        // duplicate-launch check and the splash screen.
        if (savedInstanceState == null) {
            // When a launcher tap starts a second instance on top of an existing task, the new
            // instance finishes at once and the existing task stays in front. super.onCreate must
            // still run before finish, or the framework throws.
            if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                super.onCreate(savedInstanceState);
                finish();
                return;
            }

            // The splash screen library requires this call before super.onCreate.
            SplashScreen.installSplashScreen(this);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Hardware volume keys change media volume, so page audio and video follow them.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // mContext is read by the analytics calls inside the nested listener and client classes.
        mContext = MainActivity.this;

        // Initialize handlers
        apiHandler = new ApiHandler(getApplicationContext());
        permissionManager = new PermissionManager(this);
        cacheManager = new CacheManager(getApplicationContext());
        networkManager = new NetworkManager(getApplicationContext());
        notificationHandler = new NotificationHandler(getApplicationContext());
        downloadHandler = new DownloadHandler(getApplicationContext());
        uiManager = new UIManager(this); // Use this as context for dialogs
        // cookieCache supplies the cached theme value and JWT token that onPageFinished and the
        // bar colouring read.
        cookieCache = new CookieCache(getApplicationContext());

        // Setup screen unlock receiver to handle WebView rendering
        setupScreenUnlockReceiver();

        // Set up permission callback for WebView
        permissionManager.setWebPermissionCallback(new PermissionManager.WebPermissionCallback() {
            // Grants exactly the resources the page asked for. The null check covers a callback
            // that arrives without a request.
            @Override
            public void onWebPermissionGranted(PermissionRequest request) {
                if (request != null) {
                    request.grant(request.getResources());
                }
            }

            @Override
            public void onWebPermissionDenied(PermissionRequest request) {
                if (request != null) {
                    request.deny();
                }
            }
        });

        // The boolean result is ignored here. onShowFileChooser runs the same check again, with
        // the "storage" argument, before it opens a picker.
        permissionManager.checkStoragePermissions("all");


        // onCreate already runs on the main thread, so runOnUiThread runs this block at once,
        // before the launch event below is logged.
        runOnUiThread(() -> {

            String activeBg = cookieCache.getActiveBg();

            Window window = getWindow();
            // System bar colours only take effect when the window draws the bar backgrounds and
            // the status bar is not translucent.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The cached value "default" picks light bars with dark status icons. Any other value
            // picks the dark-mode colours and clears the light-status flag.
            if (activeBg.equals("default")) {
                window.setStatusBarColor(getResources().getColor(R.color.default_status_bar_color));
                window.setNavigationBarColor(getResources().getColor(R.color.default_navigation_bar_color));
                // Reads the current flags and adds only the light-status bit, so the other
                // visibility flags stay as they were.
                int flags = window.getDecorView().getSystemUiVisibility();
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                window.getDecorView().setSystemUiVisibility(flags);
            } else {
                window.setStatusBarColor(getResources().getColor(R.color.dark_mode_status_bar_color));
                window.setNavigationBarColor(getResources().getColor(R.color.dark_mode_navigation_bar_color));
                int flags = window.getDecorView().getSystemUiVisibility();
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                window.getDecorView().setSystemUiVisibility(flags);
            }


            swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
            // The WebView must be handed to cacheManager before the first-run cache clear and the
            // cookie setup that follow.
            webView = findViewById(R.id.webView);

            // Set WebView in cache manager for cleanup
            cacheManager.setWebView(webView);

            // Check if this is first run or app update
            handleFirstRunOrUpdate();

            // Configure cookie persistence with WebView integration
            cacheManager.configureCookiePersistence();

            // Both clients hold the activity only weakly, so the WebView they belong to does not
            // keep a finished activity reachable.
            webView.setWebViewClient(new MyBrowser(this));
            webView.setWebChromeClient(new MyWebChromeClient(this));
            WebSettings webSettings = webView.getSettings();
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(false);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // Together with setSupportMultipleWindows below, this lets window.open and
            // target=_blank links reach onCreateWindow instead of loading in place.
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setDatabaseEnabled(true);
            // Page audio and video may start without a tap.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webSettings.setSaveFormData(true);
            webSettings.setSavePassword(true);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDisplayZoomControls(false);
            webSettings.setSupportZoom(false);
            // Adds a suffix to the default user agent instead of replacing it, so the engine and
            // version details stay in the string.
            webSettings.setUserAgentString(webSettings.getUserAgentString() + " Eldelix");

            // Page scripts see this activity as "Dialog". Only the annotated methods
            // (SpoutModalClosed, SpoutModalOpened, retry) are callable, and those calls arrive on
            // a WebView background thread.
            webView.addJavascriptInterface(this, "Dialog");
            // The screen-unlock receiver briefly switches this layer type off and back on to force
            // a redraw.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


            // A long press builds its menu in onCreateContextMenu, which offers only an image
            // download.
            registerForContextMenu(webView);

            // Swipe gesture detection
            webView.setOnTouchListener(new OnSwipeTouchListener(MainActivity.this) {
                @Override
                public void onSwipeLeft() {
                    MainActivity activity = activityRef.get();
                    // A left swipe (finger moves right to left, diffX below zero) goes forward in
                    // history, and only when a forward entry exists.
                    if (activity != null && activity.webView != null && activity.webView.canGoForward()) {
                        activity.webView.goForward();
                        AnalyticsLogger.getSharedInstance(activity.mContext).logEvent(AnalyticsLogger.kMoveForwardThroughSwipe);
                    }
                }

                @Override
                public void onSwipeRight() {
                    MainActivity activity = activityRef.get();
                    if (activity != null && activity.webView != null && activity.webView.canGoBack()) {
                        activity.webView.goBack();
                        AnalyticsLogger.getSharedInstance(activity.mContext).logEvent(AnalyticsLogger.kMoveBackwardThroughSwipe);
                    }
                }
            });


            // Load the WebView with the URL from the intent or saved state
            if(savedInstanceState != null) {
                String savedUrl = savedInstanceState.getString("webview_url");
                if (savedUrl != null && !savedUrl.isEmpty()) {
                    webView.loadUrl(savedUrl);
                    urlToBeLoaded = savedUrl;
                }
            } else if(networkManager.isNetworkAvailable()) {
                // getUrlFromIntent may give null or an outside URL. loadUrl replaces either with
                // the default page.
                loadUrl(notificationHandler.getUrlFromIntent(getIntent()));
            } else {
                // Offline start: urlToBeLoaded is set without loading anything, so a later retry
                // goes to the right start page. isItFirstTime uses up the first-run flag here.
                if(isItFirstTime()) {
                    urlToBeLoaded = "https://microblog.example/mobile-app/";
                } else {
                    urlToBeLoaded = "https://microblog.example/";
                }
                loadCustomErrorPage(webView);
            }

            // On the bundled error page, a pull only runs retry. On any other page it reloads, or
            // shows the error page if offline.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    String currentUrl = webView.getUrl();
                    if(currentUrl != null && currentUrl.startsWith("file:///android_asset/error_page.html")) {
                        if(networkManager.isNetworkAvailable()) {
                            retry();
                            AnalyticsLogger.getSharedInstance(mContext).logEvent(AnalyticsLogger.kPullDownToRefresh);
                        } else {
                            // The spinner must be stopped by hand here, because no page load will
                            // finish to clear it in onPageFinished.
                            swipeRefreshLayout.setRefreshing(false);
                            uiManager.displayAlertInCaseOfError();
                        }
                    } else {
                        if(networkManager.isNetworkAvailable()) {
                            webView.reload();
                            AnalyticsLogger.getSharedInstance(mContext).logEvent(AnalyticsLogger.kPullDownToRefresh);
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                            loadCustomErrorPage(webView);
                        }
                    }
                }
            });
        });

        // Fresh app launch event
        AnalyticsLogger.getSharedInstance(mContext).logEvent(AnalyticsLogger.kFreshAppLaunch);
    }

    /**
     * Handles a new intent, for example from a notification, while this instance is already
     * running. Unlike onCreate, a missing or blank URL leaves the current page as it is.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Update the current intent
        setIntent(intent);
        String url = notificationHandler.getUrlFromIntent(intent);
        if (url != null && !url.trim().isEmpty()) {
            loadUrl(url);
        }
    }

    /**
     * Only http or https URLs on an allowed host are loaded as given. Null, blank or outside URLs
     * load the default page instead, and a null WebView also falls to loadDefaultUrl, where
     * nothing happens. For example, a link to another site opens the default page.
     */
    private void loadUrl(String newUrl) {
        if (newUrl == null || newUrl.trim().isEmpty() || webView == null || !isInAppUrl(newUrl)) {
            loadDefaultUrl();
        } else {
            urlToBeLoaded = newUrl;
            webView.loadUrl(newUrl);
        }
    }

    /**
     * Matches the host itself or any subdomain, ignoring case. The leading dot stops lookalike
     * names: with domain "d", "m.d" matches and "xd" does not. A null host never matches.
     */
    private static boolean isHostOf(String host, String domain) {
        return host != null && (host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain));
    }

    /**
     * The scheme is checked first, so URLs whose scheme is not http or https are rejected before
     * any host check.
     */
    private static boolean isInAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        String host = uri.getHost();
        return isHostOf(host, "microblog.example") || isHostOf(host, "mastodon.online") || isHostOf(host, "mastodon.social");
    }

    /**
     * Because it calls isItFirstTime, the very first default load after install goes to the
     * mobile-app landing page and every later one goes to the home page. With no WebView, nothing
     * happens and urlToBeLoaded stays unchanged.
     */
    private void loadDefaultUrl() {
        if (webView != null) {
            String defaultUrl = isItFirstTime() ?
                    "https://microblog.example/mobile-app/" : "https://microblog.example/";
            urlToBeLoaded = defaultUrl;
            webView.loadUrl(defaultUrl);
        }
    }

    /**
     * A fresh install reads the stored code as 0, so any build with a higher code clears caches.
     * For example, stored 12 and build 13 clears once and stores 13. A downgrade, where the stored
     * code is above the build, clears nothing.
     */
    private void handleFirstRunOrUpdate() {
        SharedPreferences prefs = getSharedPreferences("app_version_info", MODE_PRIVATE);
        int lastVersionCode = prefs.getInt("last_version_code", 0);
        int currentVersionCode = BuildConfig.VERSION_CODE;

        if (lastVersionCode < currentVersionCode) {
            // App is being run for the first time or after an update
            Log.i(TAG, "First run or update detected. Clearing cache and data.");
            cacheManager.clearCachesForUpdate();
            // The new version code is written only after the clear, so the next launch of the same
            // build skips it.
            prefs.edit().putInt("last_version_code", currentVersionCode).apply();
        }
    }


    /**
     * The bridge call arrives on a WebView thread, so the change is posted to the main thread.
     * Pull-to-refresh comes back on when the page's modal closes and is off while it is open.
     */
    @JavascriptInterface
    public void SpoutModalClosed() {
        runOnUiThread(() -> swipeRefreshLayout.setEnabled(true));
    }

    @JavascriptInterface
    public void SpoutModalOpened() {
        runOnUiThread(() -> swipeRefreshLayout.setEnabled(false));
    }

    /**
     * Reachable both from page script and from the pull-to-refresh listener. It runs on the main
     * thread, makes sure network loads are unblocked, and clears the WebView cache, including
     * files on disk, before it reloads.
     */
    @JavascriptInterface
    public void retry() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setEnabled(true);
                if(networkManager.isNetworkAvailable()) {
                    webView.stopLoading();
                    webView.getSettings().setBlockNetworkLoads(false); // Allow network loading
                    webView.getSettings().setBlockNetworkImage(false); // Allow network images
                    webView.clearCache(true);

                    if (urlToBeLoaded == null || urlToBeLoaded.isEmpty() || urlToBeLoaded.startsWith("file://")) {
                        loadDefaultUrl();
                    } else {
                        // Log which URL is being retried
                        Log.d(TAG, "Retrying URL: " + urlToBeLoaded);
                        // Reloads the page that was open or about to open when the failure
                        // happened.
                        webView.loadUrl(urlToBeLoaded);
                    }
                } else {
                    uiManager.displayAlertInCaseOfError();
                }
            }
        });
    }

    /**
     * Leaves urlToBeLoaded as it is, so retry later returns to the page that failed rather than to
     * the error page.
     */
    private void loadCustomErrorPage(WebView view) {
        swipeRefreshLayout.setEnabled(true);
        view.getSettings().setBlockNetworkLoads(false); // Allow network loading
        view.getSettings().setBlockNetworkImage(false);  // Allow network images
        view.loadUrl("file:///android_asset/error_page.html");
    }


    /**
     * Reads the flag and clears it in the same call, so it returns true only once in this
     * activity's preferences file. Two calls in one flow see true and then false. It uses a
     * different file from the version info in handleFirstRunOrUpdate.
     */
    public boolean isItFirstTime() {
        sharedPreferences = getPreferences(MODE_PRIVATE);
        sharedEditor = sharedPreferences.edit();
        boolean isFirstTime = sharedPreferences.getBoolean("firstTime", true);
        if (isFirstTime) {
            sharedEditor.putBoolean("firstTime", false);
            sharedEditor.apply();
        }

        return isFirstTime;
    }

    /**
     * pauseTimers applies to every WebView in the process, so onResume must call resumeTimers to
     * match.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
        // Flush cookies when app goes to background
        cacheManager.flushCookies();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    /**
     * The saved URL is read back in onCreate. If the WebView has no URL yet, nothing is saved and
     * the restore loads nothing.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null && webView.getUrl() != null) {
            outState.putString("webview_url", webView.getUrl());
        }
    }

    /**
     * If both a single data URI and clip data are present, the single URI wins. For example, a
     * three-file pick with no data string returns three URIs. A cancel, a failed result or a
     * different request code delivers null, which releases the page's pending chooser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == fileChooserResultCode && resultCode == RESULT_OK && intent != null) {
            // With no waiting callback there is nothing to answer, so the picked data is dropped.
            if (null == mUploadMessage)
                return;
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            Uri[] results = null;
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }

            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
            mUploadMessage.onReceiveValue(results);
        } else if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
        }
        mUploadMessage = null;
    }

    /**
     * PermissionManager decides whether it owns this request code. Codes it does not own fall
     * through to the framework.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean handled = permissionManager.handlePermissionResult(requestCode, permissions, grantResults,
            new PermissionManager.PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    // After a microphone grant, the reload lets the page ask for audio again now
                    // that the app permission exists.
                    if (requestCode == PermissionManager.REQUEST_RECORD_AUDIO && webView != null) {
                        webView.reload();
                    }
                }

                @Override
                public void onPermissionDenied() {
                    Log.w(TAG, "Permission denied for request code: " + requestCode);
                }
            });

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A menu appears only when the long press hits an image or an image inside a link. In both
     * cases getExtra holds the image URL.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        final WebView.HitTestResult webViewHitTestResult = webView.getHitTestResult();
        if (webViewHitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                webViewHitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.setHeaderTitle("Download Image");
            menu.add(0, 1, 0, "Save - Download Image").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String imageUrl = webViewHitTestResult.getExtra();
                    downloadHandler.downloadImage(imageUrl);
                    // Returning false means the click is not marked as consumed here, so the
                    // menu's normal handling still runs.
                    return false;
                }
            });

        }
    }

    /**
     * After regaining focus, the WebView is redrawn and made visible again. This is posted so it
     * runs after the focus change has been processed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && webView != null) {
            webView.post(() -> {
                webView.invalidate();
                webView.requestLayout();
                if (webView.getVisibility() != View.VISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Flush cookies when activity is stopped (may not be destroyed)
        cacheManager.flushCookies();
    }

    /**
     * Cookies are flushed before teardown. Each step checks for null because the early finish in
     * onCreate leaves the helpers, the receiver and the WebView unset.
     */
    @Override
    protected void onDestroy() {
        if (cacheManager != null) {
            cacheManager.flushCookies(); // Save cookies
        }

        // Unregister broadcast receiver
        if (screenUnlockReceiver != null) {
            // Pairs with the registerReceiver call in setupScreenUnlockReceiver. Leaving it
            // registered would leak this activity.
            unregisterReceiver(screenUnlockReceiver);
        }

        // Clean up WebView properly
        if (webView != null) {
            // Stop any ongoing loads
            webView.stopLoading();

            // Remove from parent
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }

            // Drops cacheManager's reference before destroy, so it never calls into a destroyed
            // WebView.
            cacheManager.clearWebViewView();
            webView.destroy();
            webView = null;
        }
        // Popups that never navigated are still in the list and are destroyed here. The ones that
        // navigated removed and destroyed themselves.
        for (WebView popup : popupWebViews) {
            popup.destroy();
        }

        super.onDestroy();
    }

    /**
     * Back moves through WebView history first and leaves the activity only when there is no
     * earlier page.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * ACTION_USER_PRESENT fires after the user unlocks the device. The registration lives until
     * onDestroy.
     */
    private void setupScreenUnlockReceiver() {
        screenUnlockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) && webView != null) {
                    Log.d(TAG, "Screen unlocked, forcing WebView redraw.");
                    // Force a re-layout and invalidation to ensure WebView is rendered correctly
                    webView.post(() -> {
                        // Dropping the hardware layer and setting it again forces the WebView to
                        // draw into a fresh layer.
                        webView.setLayerType(View.LAYER_TYPE_NONE, null); // Temporarily change layer type
                        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null); // Set back to hardware
                        webView.invalidate();
                        webView.requestLayout();
                    });
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenUnlockReceiver, filter);
    }

    /**
     * Static with a weak activity reference, so the WebView that owns this client does not keep
     * the activity alive.
     */
    private static class MyBrowser extends WebViewClient {
        private final WeakReference<MainActivity> activityRef;

        MyBrowser(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Both overloads send the URL to handleUrl. This newer one is the one called on API 24 and
         * up.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        /**
         * Returns true when the WebView must not load the URL itself. Allowed hosts are loaded
         * again through loadUrl and return true, while any other URL goes to an outside app.
         * Example: a mailto link with no handler shows a toast and returns true, while an https
         * link with no handler returns false and loads in the WebView.
         */
        private boolean handleUrl(WebView view, String url) {
            MainActivity activity = activityRef.get();
            if (activity == null) return false;

            // The bundled error page is loaded directly, without the host checks.
            if (url.startsWith("file:///android_asset/error_page.html")) {
                return false;
            }

            String myDomain = "microblog.example";
            Uri uri = Uri.parse(url);
            // URLs without a host, such as mailto or tel, match no allowed host and go to the
            // outside app path.
            String host = uri.getHost();

            if (isHostOf(host, myDomain)) {
                Log.e(TAG, " myDomain -- > " + url);
                view.loadUrl(url);
                return true;
            }

            String mastodonOnlineDomain = "mastodon.online";
            if (isHostOf(host, mastodonOnlineDomain)) {
                Log.e(TAG, " mastodonOnlineDomain -- > " + url);
                AnalyticsLogger.getSharedInstance(activity.mContext).logEvent(AnalyticsLogger.kNavigatingToMastodonOnline);
                view.loadUrl(url);
                return true;
            }

            String mastodonSocialDomain = "mastodon.social";
            if (isHostOf(host, mastodonSocialDomain)) {
                Log.e(TAG, " mastodonSocialDomain -- > " + url);
                AnalyticsLogger.getSharedInstance(activity.mContext).logEvent(AnalyticsLogger.kNavigatingToMastodonSocial);
                view.loadUrl(url);
                return true;
            }

            AnalyticsLogger.getSharedInstance(activity.mContext).logEvent(AnalyticsLogger.kNavigatingToAUrlOutsideOfApp);

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK makes the outside app open in its own task rather than on top of this
                // activity's stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No activity found to handle URL: " + url);

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    Log.e(TAG, "Falling back to WebView for URL: " + url);
                    return false;
                } else {
                    Toast.makeText(activity, "No app found to open this type of link",
                            Toast.LENGTH_SHORT).show();
                    return true;
                }

            } catch (Exception e) {
                Log.e(TAG, "Failed to open external URL: " + url + " Error: " + e.getMessage());
                return false;
            }
        }

        /**
         * Passes every request through unchanged, so resource loading is the WebView default.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Runs after each main page load. In order, it records the URL, sets pull-to-refresh,
         * injects the link script, stops the spinner, syncs cookies, sends login or logout tokens,
         * and recolours the system bars.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            MainActivity activity = activityRef.get();
            if (activity == null) return;

            Log.e(TAG, "onPageFinished: " + url);

            // Only real pages are stored as the retry target. The error page is never stored.
            if (url != null && !url.isEmpty() && !url.startsWith("file:///android_asset/error_page.html")) {
                activity.urlToBeLoaded = url;
            }

            if (url != null) {
                if (url.startsWith("file:///android_asset/error_page.html")) {
                    activity.swipeRefreshLayout.setEnabled(true);
                } else {
                    // Pull-to-refresh is turned off on conversation and pod pages of the app's own
                    // domain and turned on everywhere else.
                    boolean disableSwipeRefresh = url.startsWith("https://microblog.example/conversation") || url.startsWith("https://microblog.example/pod/");
                    activity.swipeRefreshLayout.setEnabled(!disableSwipeRefresh);
                }
            } else {
                activity.swipeRefreshLayout.setEnabled(true);
            }

            if (url != null && url.contains("microblog.example") && !url.startsWith("file://")) {
                 // Removes target=_blank from links now in the page, and from links that get
                 // clicked later, so they navigate in place instead of opening popups through
                 // onCreateWindow. The window flag stops a second injection on the same document
                 // from adding a second click listener.
                 String injectionScript = "(function() {" +
                        "  // Check if script is already injected\n" +
                        "  if (window.__eldelixLinkHandlerActive) return;" +
                        "  window.__eldelixLinkHandlerActive = true;" +
                        "  " +
                        "  // Handle existing links\n" +
                        "  function removeTargetBlank(element) {" +
                        "    if (element.tagName === 'A' && element.target === '_blank') {" +
                        "      element.removeAttribute('target');" +
                        "    }" +
                        "  }" +
                        "  " +
                        "  // Process all existing links\n" +
                        "  document.querySelectorAll('a[target=\"_blank\"]').forEach(removeTargetBlank);" +
                        "  " +
                        "  // Use event delegation for dynamically added links (more efficient than MutationObserver)\n" +
                        "  document.addEventListener('click', function(e) {" +
                        "    var target = e.target;" +
                        "    while (target && target !== document.body) {" +
                        "      if (target.tagName === 'A' && target.target === '_blank') {" +
                        "        target.removeAttribute('target');" +
                        "        break;" +
                        "      }" +
                        "      target = target.parentElement;" +
                        "    }" +
                        "  }, true);" +
                        "  " +
                        "  // Clean up flag on page unload\n" +
                        "  window.addEventListener('beforeunload', function() {" +
                        "    delete window.__eldelixLinkHandlerActive;" +
                        "  });" +
                        "})();";

                 view.evaluateJavascript(injectionScript, null);
            }

            if (activity.swipeRefreshLayout.isRefreshing()) {
                activity.swipeRefreshLayout.setRefreshing(false);
            }

            // The return value tells whether the cached cookie values changed. That change, or a
            // login or start-up page, triggers the bar recolouring below.
            boolean cookiesUpdated = activity.cookieCache.updateFromUrl(url);

            Log.e(TAG, "Page Finished -- > " + url);

            String jwtToken = activity.cookieCache.getJwtToken();
            String activeBg = activity.cookieCache.getActiveBg();

            // Token calls happen only while a JWT is cached, and only when ApiHandler has both a
            // device ID and the getFcmToken value.
            if (jwtToken != null && jwtToken.length() > 0) {
                Log.e(TAG, " jwtToken - cached");

                if ((url.contains("login_redirect") || url.contains("start_up"))) {
                    if (activity.apiHandler.getDeviceId() != null && !activity.apiHandler.getDeviceId().isEmpty() &&
                        activity.apiHandler.getFcmToken() != null && !activity.apiHandler.getFcmToken().isEmpty()) {
                        activity.apiHandler.sendLoginToken(jwtToken);
                        AnalyticsLogger.getSharedInstance(activity.mContext).logEvent(AnalyticsLogger.kSendingLoginToken);
                        // Flushes cookies right after login, so the new session cookie is on disk
                        // even if the app is killed soon after.
                        CookieManager.getInstance().flush();
                    }
                }

                if (url.contains("logout") &&
                    activity.apiHandler.getDeviceId() != null && !activity.apiHandler.getDeviceId().isEmpty() &&
                    activity.apiHandler.getFcmToken() != null && !activity.apiHandler.getFcmToken().isEmpty()) {
                    activity.apiHandler.sendLogoutToken(jwtToken);
                    AnalyticsLogger.getSharedInstance(activity.mContext).logEvent(AnalyticsLogger.kSendingLogoutToken);
                    // Clears the cached cookie values after the logout token is sent, so a later
                    // page does not resend the old JWT.
                    activity.cookieCache.clearCache();
                }
            }

            if (cookiesUpdated || url.contains("login_redirect") || url.contains("start_up")) {
                Log.e(TAG, " active_bg - cached - " + activeBg);
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // Uses the same colour and icon rules as the setup in onCreate, now with the theme
                // value just read from the cookie cache.
                if (activeBg.equals("default")) {
                    window.setStatusBarColor(activity.getResources().getColor(R.color.default_status_bar_color));
                    window.setNavigationBarColor(activity.getResources().getColor(R.color.default_navigation_bar_color));
                    int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    activity.getWindow().getDecorView().setSystemUiVisibility(flags);
                } else {
                    window.setStatusBarColor(activity.getResources().getColor(R.color.dark_mode_status_bar_color));
                    window.setNavigationBarColor(activity.getResources().getColor(R.color.dark_mode_navigation_bar_color));
                    int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    activity.getWindow().getDecorView().setSystemUiVisibility(flags);
                }
            }

            super.onPageFinished(view, url);
        }

        /**
         * Network-type failures show the bundled offline page. A code of 500 or more shows a
         * dialog that retries urlToBeLoaded or goes back. WebViewClient ERROR_ codes are negative,
         * so that branch is reached only through onReceivedHttpError. For example, a 503 with
         * "Service Unavailable" while online shows the dialog, and a 404 does nothing.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            MainActivity activity = activityRef.get();
            if (activity == null) return;

            Log.e(TAG, " onReceivedError - > " + errorCode + " - " + description);

            if (!activity.networkManager.isNetworkAvailable() || errorCode == ERROR_HOST_LOOKUP ||
                errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT ||
                (description != null &&
                 ((description.toLowerCase().contains("internet") && description.toLowerCase().contains("disconnected")) ||
                 (description.toLowerCase().contains("connection") && description.toLowerCase().contains("closed")) ||
                 description.toLowerCase().contains("net::err_internet_disconnected") ||
                 description.toLowerCase().contains("net::err_network_changed") ||
                 description.toLowerCase().contains("net::err_connection")))) {
                activity.loadCustomErrorPage(view);
            } else if (errorCode >= 500) {
                activity.uiManager.showInternetErrorDialog(activity.getResources().getString(R.string.error_500_message),
                    () -> activity.webView.loadUrl(activity.urlToBeLoaded), activity::onBackPressed);
            }
        }

        /**
         * Subresource failures such as images or scripts are ignored. Only a failed main document
         * replaces the page or shows the dialog.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            MainActivity activity = activityRef.get();
            if (activity == null) return;

            Log.e(TAG, " onReceivedError - > " + error.getErrorCode() + " - " + error.getDescription().toString());
            if (request.isForMainFrame()) {
                String errorMessage = error.getDescription().toString().toLowerCase();

                if (!activity.networkManager.isNetworkAvailable() || error.getErrorCode() == ERROR_HOST_LOOKUP ||
                    error.getErrorCode() == ERROR_CONNECT || error.getErrorCode() == ERROR_TIMEOUT ||
                    (errorMessage.contains("internet") && errorMessage.contains("disconnected")) ||
                    (errorMessage.contains("connection") && errorMessage.contains("closed")) ||
                    errorMessage.contains("net::err_internet_disconnected") ||
                    errorMessage.contains("net::err_network_changed") ||
                    errorMessage.contains("net::err_connection")) {
                    activity.loadCustomErrorPage(view);
                } else if (error.getErrorCode() >= 500) {
                    activity.uiManager.showInternetErrorDialog(activity.getResources().getString(R.string.error_500_message),
                        () -> activity.webView.loadUrl(activity.urlToBeLoaded), activity::onBackPressed);
                }
            }
        }

        /**
         * Main-frame HTTP errors go to the legacy handler with the HTTP status as the error code
         * and the reason phrase as the description.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request.isForMainFrame()) {
                onReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
            }
        }

        /**
         * Returning true tells the WebView the app has handled the dead renderer. Returning false,
         * when the activity is gone, leaves the default handling, which ends the app process.
         */
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            MainActivity activity = activityRef.get();
            if (activity == null) return false;

            Log.e(TAG, "WebView render process gone. Did it crash? " + detail.didCrash());

            // The dead WebView can't be used again: recreating the activity destroys it in onDestroy
            // and builds a new one, which loads the URL saved in onSaveInstanceState.
            activity.recreate();
            return true;
        }
    }

    /**
     * Handles popups, web permission requests, file picking and fullscreen video for the main
     * WebView.
     */
    private static class MyWebChromeClient extends WebChromeClient {
        protected FrameLayout mFullscreenContainer;
        private final WeakReference<MainActivity> activityRef;
        /**
         * Fullscreen state: the shown view, its callback, and the orientation and system UI flags
         * that were in effect before it appeared, so they can be restored.
         */
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        MyWebChromeClient(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Gives the page a new WebView through the transport message. The popup is never added to
         * the screen; its first navigation is redirected into the main WebView and the popup is
         * destroyed. Until then it is kept in popupWebViews so onDestroy can clean it up.
         */
        @SuppressLint("NewApi")
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            MainActivity activity = activityRef.get();
            if (activity == null) return false;

            WebView newWebView = new WebView(activity);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            // The popup WebView must be set on the transport before the message is sent, or the
            // page gets no window.
            resultMsg.sendToTarget();
            activity.popupWebViews.add(newWebView);

            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    MainActivity activity = activityRef.get();
                    if (activity == null) {
                        view.destroy();
                        return true;
                    }

                    // A new MyBrowser is created only to reuse handleUrl against the main WebView.
                    // For allowed hosts, handleUrl has already loaded the URL there by the time it
                    // returns true.
                    if (new MyBrowser(activity).handleUrl(activity.webView, url)) {
                        // URL has already been handled
                    } else {
                        // If not handled, load it in the current WebView
                        activity.webView.loadUrl(url);
                    }
                    // Destroy this temporary WebView as we're loading in the main one
                    activity.popupWebViews.remove(view);
                    view.destroy();
                    return true;
                }
            });
            return true;
        }

        /**
         * A request that arrives after the activity is gone is denied, so the page is not left
         * waiting for an answer.
         */
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                if (request != null) {
                    request.deny();
                }
                return;
            }

            activity.permissionManager.handleWebViewPermissionRequest(request);
        }

        /**
         * Returning false tells the WebView no picker was shown, which happens when the storage
         * check fails or the activity is gone.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            MainActivity activity = activityRef.get();
            if (activity == null) return false;

            if (activity.permissionManager.checkStoragePermissions("storage")) {
                // An older callback that is still waiting gets null first, so every callback
                // receives exactly one answer.
                if (activity.mUploadMessage != null) {
                    activity.mUploadMessage.onReceiveValue(null);
                }
                activity.mUploadMessage = filePathCallback;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                Intent chooserIntent = Intent.createChooser(i, "File Chooser");
                activity.startActivityForResult(chooserIntent, fileChooserResultCode);
                return true;
            }
            return false;
        }

        /**
         * A poster bitmap is supplied only while a fullscreen view is showing. Otherwise the
         * method returns null.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            MainActivity activity = activityRef.get();
            if (activity == null) return null;

            if (mCustomView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(activity.getApplicationContext().getResources(), 2130837573);
        }

        /**
         * Reverses onShowCustomView: it removes the view, restores the saved UI flags and
         * orientation, then tells the WebView. It expects onShowCustomView to have run first,
         * since it uses the saved callback.
         */
        @Override
        public void onHideCustomView() {
            MainActivity activity = activityRef.get();
            if (activity == null) return;

            ((FrameLayout) activity.getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            activity.getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            activity.setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            MainActivity activity = activityRef.get();
            if (activity == null) return;

            // A second request while a view is already showing hides the current one and returns,
            // so the new view is not shown.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            this.mOriginalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = activity.getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout) activity.getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Hides the status and navigation bars and lays the content out behind them for
            // fullscreen video.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * Turns horizontal flings into back or forward calls that subclasses fill in. The distance
     * limit is in pixels and the speed limit is in pixels per second. For example, a 900 px
     * leftward fling at 1200 px/s with 100 px of vertical drift calls onSwipeLeft, while a 600 px
     * fling does nothing.
     */
    public static class OnSwipeTouchListener implements View.OnTouchListener {
        private static final int SWIPE_DISTANCE_THRESHOLD = 800;
        private static final int SWIPE_VELOCITY_THRESHOLD = 400;

        private final GestureDetector gestureDetector;
        protected final WeakReference<MainActivity> activityRef;

        public OnSwipeTouchListener(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            gestureDetector = new GestureDetector(activity, new GestureListener());
        }

        public void onSwipeLeft() {
        }

        public void onSwipeRight() {
        }

        /**
         * The detector only watches the events. The view still gets every event, so WebView
         * scrolling and taps work as usual.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return v.onTouchEvent(event);
        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
            /**
             * The detector's return value is discarded in onTouch, so these return values never
             * decide whether the WebView consumes a touch.
             */
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;

                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // The move must be mostly horizontal, longer than 800 px, and faster than 400
                // px/s. Only then does it count as a swipe.
                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD
                        && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    result = true;
                }

                return result;
            }
        }
    }

}
