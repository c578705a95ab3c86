/*
 * Tests that the app registers the device with the backend when a page finishes while a user token
 * cookie is present, and unregisters it on logout. It also tests that analytics event names are
 * logged with a common suffix. launchRecording uses reflection to replace the activity's
 * ApiHandler HTTP client with one whose interceptor puts each request into the shared queue. The
 * tests then read requests back from that queue in send order and check their form fields against
 * the device id, the messaging token and the cookie.
 */
package com.eldelix;

import static com.eldelix.LaunchTest.launch;
import static com.eldelix.LaunchTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Filled on whatever thread sends the request and drained by poll with a timeout, because
     * sending happens off the test thread. Each test instance gets its own queue.
     */
    private final BlockingQueue<Request> sent = new LinkedBlockingQueue<>();

    /** Launches the app with a device id, its ApiHandler answering {"status":"ok"} to each request it records. */
    private MainActivity launchRecording() throws Exception {
        // Set before launch so this ANDROID_ID is in place whenever the app reads it.
        // assertDeviceForm expects exactly this value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-7");
        MainActivity activity = launch();
        // The client is swapped only after launch, so only requests made from here on are
        // recorded. Anything sent during launch went through the client the activity built.
        Field handlerField = MainActivity.class.getDeclaredField("apiHandler");
        handlerField.setAccessible(true);
        Field clientField = ApiHandler.class.getDeclaredField("httpClient");
        clientField.setAccessible(true);
        clientField.set(handlerField.get(activity), new OkHttpClient.Builder().addInterceptor(chain -> {
            sent.add(chain.request());
            // The interceptor never calls chain.proceed, so nothing goes to the network. Every
            // request gets a 200 with an ok status body.
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create("{\"status\":\"ok\"}", MediaType.get("application/json"))).build();
        }).build());
        return activity;
    }

    /**
     * Calls the WebViewClient's page-finished hook directly, which is where these tests expect the
     * token check and device calls to start.
     */
    private static void finishPage(MainActivity activity, String url) {
        web(activity).getWebViewClient().onPageFinished(activity.webView, url);
    }

    /**
     * The form must have exactly three fields in this order: device_id, fcm_token, token. token
     * must equal the user_jwt_token cookie value. The messaging token is read from the same
     * instance the app uses, so the test does not fix its value.
     */
    private static void assertDeviceForm(Request request, String endpoint) {
        assertEquals("https://app.example/system_api/auth/" + endpoint, request.url().toString());
        assertEquals("POST", request.method());
        FormBody form = (FormBody) request.body();
        assertEquals(3, form.size());
        assertEquals("device_id", form.name(0));
        assertEquals("device-7", form.value(0));
        assertEquals("fcm_token", form.name(1));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), form.value(1));
        assertEquals("token", form.name(2));
        assertEquals("jwt.payload.sig", form.value(2));
    }

    @Test
    public void loginAddsTheDeviceAndLogoutRemovesIt() throws Exception {
        MainActivity activity = launchRecording();
        // Both cookies are set before the page finishes so the app's cookie read sees the token.
        // The active_bg cookie is there to show that logout resets it.
        CookieManager.getInstance().setCookie("https://microblog.example/", "user_jwt_token=jwt.payload.sig");
        CookieManager.getInstance().setCookie("https://microblog.example/", "active_bg=dark");

        finishPage(activity, "https://microblog.example/login_redirect");
        // poll returns null if nothing arrives within 5 seconds, and assertDeviceForm would then
        // fail on a null request rather than with an assertion message.
        assertDeviceForm(sent.poll(5, TimeUnit.SECONDS), "add_device");

        finishPage(activity, "https://microblog.example/logout");
        assertDeviceForm(sent.poll(5, TimeUnit.SECONDS), "remove_device");
        // New CookieCache objects are used so the check reflects stored state. After logout the
        // token is gone and the background falls back to "default".
        assertNull(new CookieCache(activity).getJwtToken());
        assertEquals("default", new CookieCache(activity).getActiveBg());
    }

    @Test
    public void withoutATokenNothingIsSent() throws Exception {
        MainActivity activity = launchRecording();
        CookieManager.getInstance().setCookie("https://microblog.example/", "active_bg=dark");

        // Without a user_jwt_token cookie neither a normal page nor logout sends anything. The
        // one-second poll gives any background send time to show up.
        finishPage(activity, "https://microblog.example/start_up");
        finishPage(activity, "https://microblog.example/logout");
        assertNull(sent.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void analyticsEventsReachFirebaseWithTheSuffix() throws Exception {
        // A plain launch with no recording client, because only analytics logging is checked here.
        MainActivity activity = launch();
        web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://mastodon.online/@a");
        BrowsingTest.pullToRefresh(activity);

        // In Robolectric the analytics library writes each event to the log under its tag, so the
        // messages are joined and searched. The launch, a navigation to the second site and a
        // pull-to-refresh must each log an event ending in the same suffix.
        String logged = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(item -> item.msg)
                .collect(Collectors.joining("\n"));
        assertTrue(logged, logged.contains("Logging event: freshAppLaunch_a"));
        assertTrue(logged, logged.contains("Logging event: navigatingToMastodonOnline_a"));
        assertTrue(logged, logged.contains("Logging event: pullDownToRefresh_a"));
    }
}
