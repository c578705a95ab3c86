/*
 * Robolectric tests that hand push messages straight to MyFirebaseMessagingService, read what it
 * posts from the shadow notification manager, and follow the tap intent into MainActivity to check
 * which URL loads. Each delivery goes through deliver, which polls the tray while idling the main
 * looper, so image downloads answered on that thread can finish. Notifications add up within a
 * test, so a second delivery expects a count of two. The last tests call
 * NotificationHandler.getUrlFromIntent directly to check the order in which it looks for a URL.
 */
package com.eldelix;

import static com.eldelix.LaunchTest.loadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final String POST = "https://microblog.example/posts/42";

    /**
     * Reads the shadow of the application's NotificationManager, where every posted notification
     * can be inspected.
     */
    private static ShadowNotificationManager tray() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Hands the message to the service, then waits for what it posts (Glide answers on the main thread). */
    private static List<Notification> deliver(Bundle message, int expected) throws InterruptedException {
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        // Stops once the expected count is reached, or after 100 rounds of 50 ms, about five
        // seconds; it then returns whatever was posted, possibly nothing.
        for (int i = 0; i < 100 && tray().getAllNotifications().size() < expected; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return tray().getAllNotifications();
    }

    /**
     * Keys under "gcm.notification." become the RemoteMessage notification payload, while "url"
     * and "image" stay in its data map; a null image leaves the key out entirely.
     */
    private static Bundle message(String url, String image) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.notification.title", "New reply");
        bundle.putString("gcm.notification.body", "Someone answered you");
        bundle.putString("url", url);
        if (image != null) {
            bundle.putString("image", image);
        }
        return bundle;
    }

    @Test
    public void messagePostsANotificationThatOpensThePost() throws Exception {
        Notification notification = deliver(message(POST, null), 1).get(0);
        assertEquals("Default", notification.getChannelId());
        assertEquals("New reply", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Someone answered you", notification.extras.getString(Notification.EXTRA_TEXT));
        // Without an image in the data, no large icon is set.
        assertNull(notification.getLargeIcon());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(POST, loadedUrl(opened));
    }

    @Test
    public void pictureBecomesTheLargeIconAndAFailedOneIsLeftOut() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4×4 PNG held in memory, so no file or outside host is needed.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
        try (MockWebServer server = new MockWebServer()) {
            // MockWebServer answers requests in queue order whatever the path, so the first
            // download gets the PNG and the second gets the 404.
            server.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray())));
            server.enqueue(new MockResponse().setResponseCode(404));
            server.start();
            String base = "http://127.0.0.1:" + server.getPort();

            assertNotNull(deliver(message(POST, base + "/picture.png"), 1).get(0).getLargeIcon());
            // A different post URL makes this a second notification next to the first, rather than
            // a replacement, so the tray should hold two.
            List<Notification> both = deliver(message(POST + "/other", base + "/missing.png"), 2);
            assertEquals(2, both.size());
            // The order of the tray is not asserted, so the test only checks that one of the two
            // has no icon.
            assertTrue(both.stream().anyMatch(n -> n.getLargeIcon() == null));
        }
    }

    @Test
    public void messageWithoutANotificationPostsNothing() throws Exception {
        Bundle dataOnly = new Bundle();
        dataOnly.putString("url", POST);
        // No "gcm.notification." key means getNotification returns null; deliver waits its full
        // five seconds and the tray must still be empty.
        assertTrue(deliver(dataOnly, 1).isEmpty());
    }

    @Test
    public void tapLoadsInAppUrlsOnlyAndReachesARunningActivity() {
        Intent outside = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notification_url", "https://phish.example/login");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, outside).setup();
        // A URL outside the app's site is not loaded, and the activity falls back to its
        // mobile-app start page.
        assertEquals("https://microblog.example/mobile-app/", loadedUrl(controller.get()));

        // newIntent sends a second tap to the already running activity, which then loads the "url"
        // extra.
        controller.newIntent(new Intent().putExtra("url", POST));
        assertEquals(POST, loadedUrl(controller.get()));
    }

    @Test
    public void urlIsTakenFromExtrasThenDataThenTheRecentPendingUrl() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationHandler handler = new NotificationHandler(app);
        Intent intent = new Intent().setData(Uri.parse(POST + "/data")).putExtra("url", POST + "/url");
        // "notification_url" wins over both the "url" extra and the intent data.
        assertEquals(POST, handler.getUrlFromIntent(intent.putExtra("notification_url", POST)));
        intent.removeExtra("notification_url");
        assertEquals(POST + "/url", handler.getUrlFromIntent(intent));
        intent.removeExtra("url");
        assertEquals(POST + "/data", handler.getUrlFromIntent(intent));

        app.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE).edit()
                .putString("pending_notification_url", POST).putLong("notification_timestamp", System.currentTimeMillis()).apply();
        // With no URL in the intent, a freshly stored pending URL is returned.
        assertEquals(POST, handler.getUrlFromIntent(new Intent()));
        // The pending URL is handed out only once, so a second call finds nothing.
        assertNull(handler.getUrlFromIntent(new Intent()));

        app.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE).edit()
                .putString("pending_notification_url", POST).putLong("notification_timestamp", System.currentTimeMillis() - 11000).apply();
        // Stored eleven seconds earlier, the pending URL counts as too old and is not returned.
        assertNull(handler.getUrlFromIntent(new Intent()));
    }
}
