package com.eldelix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void firstLaunchLoadsMobileAppPageAndNextTheHomePage() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Start URL: " + loadedUrl(first));
        assertEquals("https://microblog.example/mobile-app/", loadedUrl(first));
        assertEquals(R.style.Theme_Eldelix, (int) shadowOf(first).callGetThemeResId());

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://microblog.example/", loadedUrl(next));
    }

    @Test
    public void darkActiveBgColoursTheStatusBar() {
        Application app = RuntimeEnvironment.getApplication();
        CookieManager.getInstance().setCookie("https://microblog.example/", "active_bg=dark");
        new CookieCache(app).updateFromUrl("https://microblog.example/");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getColor(R.color.dark_mode_status_bar_color), activity.getWindow().getStatusBarColor());
    }
}
