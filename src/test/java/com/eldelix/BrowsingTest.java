/*
 * Drives MainActivity's WebView clients directly, through Robolectric's ShadowWebView, to check
 * link routing, popups, per-page refresh and bar colours, error handling, renderer loss, gestures,
 * the back key and state restore. Each test launches an activity and calls a client hook as the
 * WebView would. It then reads the outcome from the shadow's last loaded URL, its invocation
 * counters, started intents, dialogs or toasts. Launch and request helpers come from LaunchTest,
 * and pullToRefresh is also used by AccountTest.
 */
package com.eldelix;

import static com.eldelix.LaunchTest.launch;
import static com.eldelix.LaunchTest.loadedUrl;
import static com.eldelix.LaunchTest.request;
import static com.eldelix.LaunchTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    /**
     * A page on the app's own site, used as the URL the app must remember and load again after
     * errors, renderer loss and recreation.
     */
    private static final String PAGE = "https://microblog.example/@someone";

    private static WebViewClient client(MainActivity activity) {
        return web(activity).getWebViewClient();
    }

    static void pullToRefresh(MainActivity activity) throws Exception {
        // SwipeRefreshLayout keeps its listener in a private field with no getter, so reflection
        // reads mListener and calls onRefresh as a finished swipe would. This breaks if the
        // library renames that field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefreshLayout)).onRefresh();
    }

    private static void goOffline() {
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the active network info makes NetworkManager.isNetworkAvailable return false,
        // since getActiveNetworkInfo then yields null.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void linksOnTheSitesStayInTheWebViewAndOthersGoOut() {
        MainActivity activity = launch();
        WebView webView = activity.webView;

        // true means the app handled the URL itself. This second site is loaded in the same
        // WebView, while an unknown https host is handed to another app with ACTION_VIEW.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, request("https://mastodon.social/@a")));
        assertEquals("https://mastodon.social/@a", loadedUrl(activity));

        assertTrue(client(activity).shouldOverrideUrlLoading(webView, request("https://news.example/story")));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://news.example/story", outside.getDataString());

        // checkActivities(true) makes startActivity throw when no activity matches. A market link
        // with no handler therefore reaches the app's toast instead of being recorded as a started
        // activity.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, request("market://details?id=x")));
        assertEquals("No app found to open this type of link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupWindowLinkLoadsInTheMainWebView() {
        MainActivity activity = launch();
        // The transport is how onCreateWindow hands back the popup WebView. The message targets
        // the main looper, as a WebView message would.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

        // onCreateWindow must return true and fill the transport with a new WebView. The first
        // link the popup tries to open is loaded in the main WebView, and the popup is destroyed.
        assertTrue(web(activity).getWebChromeClient().onCreateWindow(activity.webView, false, true, message));
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://microblog.example/tags/x");

        assertEquals("https://microblog.example/tags/x", loadedUrl(activity));
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void finishedPageSetsRefreshScriptAndBarColours() {
        MainActivity activity = launch();
        WebView webView = activity.webView;

        // For a page on the second site, pull-to-refresh stays on and no script is injected.
        client(activity).onPageFinished(webView, "https://mastodon.social/@a");
        assertTrue(activity.swipeRefreshLayout.isEnabled());
        assertNull(web(activity).getLastEvaluatedJavascript());

        // Conversation pages turn pull-to-refresh off and get a script that strips target
        // attributes from links. The bar colours follow the active_bg cookie as it is when the
        // page finishes, here dark.
        CookieManager.getInstance().setCookie("https://microblog.example/", "active_bg=dark");
        client(activity).onPageFinished(webView, "https://microblog.example/conversation/1");
        assertFalse(activity.swipeRefreshLayout.isEnabled());
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("removeAttribute('target')"));
        assertEquals(activity.getColor(R.color.dark_mode_status_bar_color), activity.getWindow().getStatusBarColor());
        assertEquals(activity.getColor(R.color.dark_mode_navigation_bar_color), activity.getWindow().getNavigationBarColor());

        // Pages under pod also turn pull-to-refresh off.
        client(activity).onPageFinished(webView, "https://microblog.example/pod/7");
        assertFalse(activity.swipeRefreshLayout.isEnabled());

        // Setting the cookie back to default and finishing an ordinary page restores refresh and
        // the default colours, so the colours are re-read on each finished page.
        CookieManager.getInstance().setCookie("https://microblog.example/", "active_bg=default");
        client(activity).onPageFinished(webView, PAGE);
        assertTrue(activity.swipeRefreshLayout.isEnabled());
        assertEquals(activity.getColor(R.color.default_status_bar_color), activity.getWindow().getStatusBarColor());
        assertEquals(activity.getColor(R.color.default_navigation_bar_color), activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void networkErrorShowsErrorPageAndRetryLoadsTheRememberedPage() {
        MainActivity activity = launch();
        // Finishing PAGE first makes it the remembered URL that retry and reconnect load later.
        client(activity).onPageFinished(activity.webView, PAGE);
        // A host lookup failure is the network-error case, which swaps in the bundled error page.
        WebResourceError hostLookup = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };

        client(activity).onReceivedError(activity.webView, request(PAGE), hostLookup);
        assertEquals("file:///android_asset/error_page.html", loadedUrl(activity));

        ((MainActivity) web(activity).getJavascriptInterface("Dialog")).retry();
        assertEquals(PAGE, loadedUrl(activity));
    }

    @Test
    public void serverErrorOpensTheErrorDialogWhoseReconnectReloads() {
        MainActivity activity = launch();
        client(activity).onPageFinished(activity.webView, PAGE);

        // A 500 opens a dialog showing the 500 message. A 502 follows while it is open, and the
        // later reconnect click is still made on that first dialog.
        client(activity).onReceivedHttpError(activity.webView, request(PAGE),
                new WebResourceResponse("text/html", "utf-8", 500, "Internal Server Error", null, null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_500_message),
                ((TextView) dialog.findViewById(R.id.textError)).getText().toString());
        client(activity).onReceivedHttpError(activity.webView, request(PAGE),
                new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));

        // Loading about:blank first means the URL seen after reconnect can only come from the
        // remembered page.
        activity.webView.loadUrl("about:blank");
        dialog.findViewById(R.id.btn_reconnect).performClick();
        assertEquals(PAGE, loadedUrl(activity));
        assertFalse(dialog.isShowing());

        // With two history entries the WebView can go back, and cancelling the 503 dialog must go
        // back once. The looper is idled before counting so that any work posted to the main
        // thread has run.
        web(activity).pushEntryToHistory("https://microblog.example/");
        web(activity).pushEntryToHistory(PAGE);
        client(activity).onReceivedHttpError(activity.webView, request(PAGE),
                new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null));
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(1, web(activity).getGoBackInvocations());
    }

    @Test
    public void refreshOnTheErrorPageWhileOfflineShowsTheAlert() throws Exception {
        // Going offline before launch means the first load already shows the error page. A refresh
        // there while still offline must show the internet alert.
        goOffline();
        MainActivity activity = launch();
        assertEquals("file:///android_asset/error_page.html", loadedUrl(activity));

        pullToRefresh(activity);
        assertEquals(activity.getString(R.string.internet_error_message_new),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void goneRenderProcessLoadsThePageAgainInANewWebView() {
        // A controller is used so the activity stays reachable after its WebView is replaced.
        // loadedUrl reads activity.webView again, and by then that field holds the new view.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.webView.loadUrl(PAGE);
        WebView dead = activity.webView;

        // Returning true tells the WebView the app dealt with the lost renderer. The dead view
        // must be destroyed, and after the looper runs a new view loads the URL the dead one had.
        assertTrue(client(activity).onRenderProcessGone(dead, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        }));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertEquals(PAGE, loadedUrl(controller.get()));
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        MainActivity activity = launch();
        pullToRefresh(activity);
        assertEquals(1, web(activity).getReloadInvocations());
    }

    @Test
    public void flingsGoBackAndForward() {
        MainActivity activity = launch();
        web(activity).pushEntryToHistory("https://microblog.example/");
        web(activity).pushEntryToHistory(PAGE);
        // With two history entries, a left-to-right fling must call goBack once and a
        // right-to-left fling must call goForward once.
        fling(activity.webView, 100, 1100);
        assertEquals(1, web(activity).getGoBackInvocations());
        fling(activity.webView, 1100, 100);
        assertEquals(1, web(activity).getGoForwardInvocations());
    }

    /**
     * Sends a down, four moves and an up over 40 ms at a fixed y of 300, all with the same down
     * time. For 100 to 1100 the moves land at x 350, 600, 850 and 1100, a fast horizontal swipe.
     */
    private static void fling(View view, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, 300, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void backKeyGoesBackInTheWebViewElseCloses() {
        MainActivity activity = launch();
        web(activity).pushEntryToHistory("https://microblog.example/");
        web(activity).pushEntryToHistory(PAGE);
        // The first back press goes back in the WebView and the activity stays. After that there
        // is nothing left to go back to, so the second press finishes the activity.
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageModalTurnsPullToRefreshOffAndOn() throws Exception {
        MainActivity activity = launch();
        // The modal callbacks are made from a separate thread, as JavaScript interface calls are.
        // The looper is idled before each check so any refresh change posted to the main thread
        // has been applied.
        MainActivity bridge = (MainActivity) web(activity).getJavascriptInterface("Dialog");
        ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
        bridgeThread.submit(bridge::SpoutModalOpened).get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.swipeRefreshLayout.isEnabled());
        bridgeThread.submit(bridge::SpoutModalClosed).get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.swipeRefreshLayout.isEnabled());
        bridgeThread.shutdown();
    }

    @Test
    public void savedUrlIsLoadedWhenTheActivityIsRecreated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().webView.loadUrl(PAGE);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);

        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(PAGE, loadedUrl(recreated));
    }
}
