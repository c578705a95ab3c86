package com.eldelix;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;

public class CacheManager {
    private static final String TAG = "CacheManager";
    private final Context context;
    private WebView webView;

    public CacheManager(Context context) {
        // Holds the application context, so this object does not keep an Activity alive.
        this.context = context.getApplicationContext();
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    /**
     * Clears all caches - WebView cache, cookies, and app cache directory
     */
    public void clearAllCaches() {
        Log.i(TAG, "Clearing all caches");
        // Without a WebView this step only logs a warning, and cookies and the cache directory are
        // still cleared.
        clearWebViewCache();
        clearCookies();
        clearAppCacheDirectory();
    }

    /**
     * Clears WebView specific cache and form data
     */
    public void clearWebViewCache() {
        if (webView != null) {
            Log.d(TAG, "Clearing WebView cache and form data");
            webView.clearCache(true);
            webView.clearFormData();
        } else {
            Log.w(TAG, "WebView is null, cannot clear WebView cache");
        }
    }

    /**
     * Clears all cookies
     */
    public void clearCookies() {
        Log.d(TAG, "Clearing cookies");
        CookieManager cookieManager = CookieManager.getInstance();
        // A null callback means removal completes without any notice to the caller.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /**
     * Clears the app's internal cache directory
     */
    public void clearAppCacheDirectory() {
        try {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                Log.d(TAG, "Clearing app cache directory: " + cacheDir.getAbsolutePath());
                // Deletes the cache directory itself along with its contents. The result is not
                // checked.
                deleteDirectory(cacheDir);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error clearing cache directory", e);
        }
    }

    /**
     * Recursively delete a directory
     * @param dir Directory to delete
     * @return true if successful, false otherwise
     */
    public static boolean deleteDirectory(File dir) {
        // Children are deleted before their parent, because delete() fails on a non-empty
        // directory. The first failure stops the walk and leaves the remaining entries. A null or
        // missing path returns false.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDirectory(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        }
        return false;
    }

    /**
     * Clears all caches for an app update
     */
    public void clearCachesForUpdate() {
        Log.i(TAG, "Clearing caches for app update");
        clearAllCaches();
    }

    /**
     * Checks if WebView is available
     * @return true if WebView is available, false otherwise
     */
    public boolean isWebViewAvailable() {
        return webView != null;
    }

    /**
     * Enables cookies, including third-party cookies for the WebView if one is set.
     */
    public void configureCookiePersistence() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (webView != null) {
            // Third-party cookie acceptance is set per WebView, so it only applies if setWebView
            // ran before this call.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cookieManager.setAcceptCookie(true);
            cookieManager.flush();
        }
    }

    /**
     * Flushes cookies to persistent storage
     */
    public void flushCookies() {
        CookieManager.getInstance().flush();
    }

    /**
     * Clears the WebView's displayed content (not its cache)
     */
    public void clearWebViewView() {
        if (webView != null) {
            webView.clearView();
        }
    }
}
