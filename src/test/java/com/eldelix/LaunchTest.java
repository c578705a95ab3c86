/*
 * Holds the helpers the other tests use to start MainActivity and inspect its WebView, plus tests
 * of the first pages a launch loads, its theme and status bar colour, and a launcher start on a
 * running task. launch runs the full create, start and resume setup. web and loadedUrl read the
 * WebView's Robolectric shadow.
 */
package com.eldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    static String loadedUrl(MainActivity activity) {
        return web(activity).getLastLoadedUrl();
    }

    /** A request as the WebView hands it to its clients. */
    static WebResourceRequest request(String url) {
        // A dynamic proxy implements WebResourceRequest. getUrl returns the parsed URL and
        // isForMainFrame returns true. Every other boolean method returns false and all other
        // methods return null, which is enough for the client hooks these tests call.
        return (WebResourceRequest) Proxy.newProxyInstance(LaunchTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url)
                                : method.getReturnType() == boolean.class ? method.getName().equals("isForMainFrame")
                                : null);
    }

    @Test
    public void firstLaunchLoadsMobileAppPageAndNextTheHomePage() {
        // Within one test the first launch opens the mobile-app page and the second opens the home
        // page, so the first-run choice persists across activities.
        MainActivity first = launch();
        System.out.println("Start URL: " + loadedUrl(first));
        assertEquals("https://microblog.example/mobile-app/", loadedUrl(first));
        assertEquals(R.style.Theme_Eldelix, (int) shadowOf(first).callGetThemeResId());

        MainActivity next = launch();
        assertEquals("https://microblog.example/", loadedUrl(next));
    }

    @Test
    public void darkActiveBgColoursTheStatusBar() {
        Application app = RuntimeEnvironment.getApplication();
        CookieManager.getInstance().setCookie("https://microblog.example/", "active_bg=dark");
        // The cookie is copied into CookieCache storage before launch, so the status bar can be
        // dark from the very start.
        new CookieCache(app).updateFromUrl("https://microblog.example/");

        MainActivity activity = launch();
        assertEquals(app.getColor(R.color.dark_mode_status_bar_color), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void launcherTapOnARunningTaskClosesTheNewScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher intent on an activity that is not the task root must finish during create.
        // The controller is then destroyed to end its lifecycle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
        shadowOf(controller.get()).setIsTaskRoot(false);

        controller.create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
