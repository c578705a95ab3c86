/*
 * Checks the activity's dealings with the device. This covers start-up permission requests, page
 * microphone requests, file choosing, saving images from the context menu, full-screen video,
 * crash reports, first-run and update cleanup, the cookie cache, and the WebView lifecycle.
 * Robolectric shadows provide the system services. Tests grant permissions up front, feed results
 * back with onRequestPermissionsResult or receiveResult, and read requests, toasts, downloads and
 * clipboard contents from the shadows.
 */
package com.eldelix;

import static com.eldelix.LaunchTest.launch;
import static com.eldelix.LaunchTest.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * One application object per test instance, used both to grant permissions and to reach system
     * services and app directories.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Granting the four start permissions beforehand keeps the launch-time request out of the way,
     * so the last requested permission seen later is the one the test itself triggers.
     */
    private void grantStartPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** A page's request for the microphone, remembering how it was answered. */
    private static class MicrophoneRequest extends PermissionRequest {
        /**
         * Stays null until the activity grants or denies, which lets a test tell a pending request
         * from an answered one.
         */
        String answer;

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://microblog.example/");
        }

        @Override
        public String[] getResources() {
            return new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            answer = "granted";
        }

        @Override
        public void deny() {
            answer = "denied";
        }
    }

    @Test
    public void startAsksForMissingPermissions() {
        MainActivity activity = launch();
        // The start request must use code 10001 and ask for the four media, camera and
        // notification permissions in this order.
        assertEquals(10001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void pageMicrophoneRequestIsAnsweredByTheRecordAudioPermission() {
        grantStartPermissions();
        MainActivity activity = launch();
        WebChromeClient chrome = web(activity).getWebChromeClient();

        MicrophoneRequest granted = new MicrophoneRequest();
        // Without RECORD_AUDIO the page request waits. The activity asks for the permission with
        // code 101 and answers the page only when onRequestPermissionsResult arrives with that
        // code.
        chrome.onPermissionRequest(granted);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(granted.answer);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", granted.answer);

        MicrophoneRequest denied = new MicrophoneRequest();
        chrome.onPermissionRequest(denied);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied", denied.answer);

        // Once RECORD_AUDIO is already held, the page request is granted at once with no new
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MicrophoneRequest held = new MicrophoneRequest();
        chrome.onPermissionRequest(held);
        assertEquals("granted", held.answer);
    }

    @Test
    public void chosenFilesGoBackToThePage() {
        grantStartPermissions();
        MainActivity activity = launch();
        // Collects each callback value in order, so the three picks can be checked together at the
        // end.
        List<Uri[]> answers = new ArrayList<>();
        Uri photo = Uri.parse("content://media/photo/1");
        Uri clip = Uri.parse("content://media/video/2");

        // onShowFileChooser must return true and start a chooser wrapping an ACTION_GET_CONTENT
        // intent. The callback gets the single data URI, or every clip item in order, or null when
        // the pick is cancelled.
        assertTrue(web(activity).getWebChromeClient().onShowFileChooser(activity.webView, answers::add, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));

        web(activity).getWebChromeClient().onShowFileChooser(activity.webView, answers::add, null);
        ClipData both = ClipData.newRawUri("files", photo);
        both.addItem(new ClipData.Item(clip));
        Intent picked = new Intent();
        picked.setClipData(both);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);

        web(activity).getWebChromeClient().onShowFileChooser(activity.webView, answers::add, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[]{photo}, answers.get(0));
        assertArrayEquals(new Uri[]{photo, clip}, answers.get(1));
        assertNull(answers.get(2));
    }

    @Test
    public void imageIsSavedFromTheContextMenu() {
        MainActivity activity = launch();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

        // A hit-test result with no usable URL makes the save item show the failure toast and
        // enqueue no download. Item id 1 is the save entry the menu adds.
        web(activity).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "not a url"));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.webView, null);
        menu.performIdentifierAction(1, 0);
        assertEquals("Sorry.. Something Went Wrong.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // For a real image URL the download is enqueued into the public Download folder under the
        // URL's last path segment, here cat.png.
        web(activity).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "https://microblog.example/media/cat.png"));
        menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.webView, null);
        assertEquals("Save - Download Image", menu.getItem(0).getTitle());
        menu.performIdentifierAction(1, 0);
        assertEquals("Image Downloaded Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("https://microblog.example/media/cat.png", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/cat.png"));
    }

    @Test
    public void videoGoesFullScreenAndBack() {
        MainActivity activity = launch();
        WebChromeClient chrome = web(activity).getWebChromeClient();
        View decor = activity.getWindow().getDecorView();
        // The visibility flags are saved before full screen so the test can check they are
        // restored exactly.
        int uiBefore = decor.getSystemUiVisibility();
        View video = new View(activity);
        boolean[] hidden = {false};

        // Showing the custom view must attach it to the decor view and set the flags to 3846.
        // Hiding it must detach the view, restore the saved flags and call the page's callback.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(decor, video.getParent());
        assertEquals(3846, decor.getSystemUiVisibility());

        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(uiBefore, decor.getSystemUiVisibility());
        assertTrue(hidden[0]);
    }

    @Test
    public void crashReportIsCopiedToTheClipboard() {
        // Calls the process-wide default handler directly. The app must have installed one that
        // puts a report containing the exception onto the clipboard under its label.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("Eldelix", clip.getDescription().getLabel().toString());
        assertTrue(clip.getItemAt(0).getText().toString().contains("IllegalStateException: boom"));
    }

    @Test
    public void firstStartClearsAppDataOnce() throws Exception {
        // Setting isFirstRun to true makes application onCreate treat this as a first start. It
        // must delete the files in the cache, code cache and files directories but keep
        // instant-run. A second onCreate must leave a new file alone, which shows the cleanup runs
        // once.
        app.getSharedPreferences("com.eldelix", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", true).commit();
        File cached = new File(app.getCacheDir(), "page.bin");
        File code = new File(app.getCodeCacheDir(), "code.bin");
        File saved = new File(app.getFilesDir(), "old.txt");
        File instantRun = new File(app.getFilesDir(), "instant-run");
        for (File file : new File[]{cached, code, saved, instantRun}) {
            assertTrue(file.createNewFile());
        }

        app.onCreate();
        assertFalse(cached.exists());
        assertFalse(code.exists());
        assertFalse(saved.exists());
        assertTrue(instantRun.exists());

        assertTrue(saved.createNewFile());
        app.onCreate();
        assertTrue(saved.exists());
    }

    @Test
    public void updateClearsWebViewCacheCookiesAndCacheDirectoryOnce() throws Exception {
        // The first launch in this test must clear the WebView cache, remove the site's cookies
        // and empty the cache directory. A second launch does none of this, so the cookie set
        // between them survives.
        CookieManager.getInstance().setCookie("https://microblog.example/", "active_bg=dark");
        File cached = new File(app.getCacheDir(), "page.bin");
        assertTrue(cached.createNewFile());
        MainActivity updated = launch();
        assertTrue(web(updated).wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie("https://microblog.example/"));
        assertFalse(cached.exists());

        CookieManager.getInstance().setCookie("https://microblog.example/", "active_bg=dark");
        MainActivity again = launch();
        assertFalse(web(again).wasClearCacheCalled());
        assertEquals("active_bg=dark", CookieManager.getInstance().getCookie("https://microblog.example/"));
    }

    @Test
    public void cookieCacheReadsSkipsSeenCookiesPersistsClearsAndForceRefreshes() {
        String site = "https://microblog.example/";
        CookieManager.getInstance().setCookie(site, "user_jwt_token=jwt.payload.sig");
        CookieManager.getInstance().setCookie(site, "active_bg=dark");
        CookieCache cache = new CookieCache(app);
        // updateFromUrl returns true when it reads new values and false when the same cookies are
        // read again.
        assertTrue(cache.updateFromUrl(site));
        assertEquals("jwt.payload.sig", cache.getJwtToken());
        assertEquals("dark", cache.getActiveBg());
        assertFalse(cache.updateFromUrl(site));

        // Writing a different value straight into storage makes a new CookieCache load it, along
        // with the stored token. updateFromUrl still returns false and keeps light, because these
        // cookies were already seen. forceRefresh reads them anyway and restores dark.
        app.getSharedPreferences("cookie_cache_prefs", Context.MODE_PRIVATE).edit().putString("cached_active_bg", "light").commit();
        CookieCache stale = new CookieCache(app);
        assertEquals("jwt.payload.sig", stale.getJwtToken());
        assertFalse(stale.updateFromUrl(site));
        assertEquals("light", stale.getActiveBg());
        stale.forceRefresh(site);
        assertEquals("dark", stale.getActiveBg());

        // clearCache empties both memory and storage, as a fresh instance also reports the default
        // background.
        stale.clearCache();
        assertNull(stale.getJwtToken());
        assertEquals("default", stale.getActiveBg());
        assertEquals("default", new CookieCache(app).getActiveBg());
    }

    @Test
    public void webViewFollowsTheActivityLifecycle() {
        // A receiver for ACTION_USER_PRESENT must be registered while the activity lives and
        // removed on destroy. Pause, resume and destroy must all reach the WebView.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView webView = web(controller.get());
        Intent unlock = new Intent(Intent.ACTION_USER_PRESENT);
        assertTrue(shadowOf(app).hasReceiverForIntent(unlock));

        controller.pause();
        assertTrue(webView.wasOnPauseCalled());
        controller.resume();
        assertTrue(webView.wasOnResumeCalled());

        controller.pause().stop().destroy();
        assertTrue(webView.wasDestroyCalled());
        assertFalse(shadowOf(app).hasReceiverForIntent(unlock));
    }
}
