package com.eldelix;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

/**
 * Caches cookie values parsed from the WebView's cookies
 */
public class CookieCache {
    private static final String TAG = "CookieCache";
    private static final String PREFS_NAME = "cookie_cache_prefs";
    private static final String KEY_JWT_TOKEN = "cached_jwt_token";
    private static final String KEY_ACTIVE_BG = "cached_active_bg";
    private static final String KEY_COOKIE_HASH = "cookie_hash";

    private final Context context;
    private final SharedPreferences prefs;
    private String cachedJwtToken;
    private String cachedActiveBg;
    private int lastCookieHash;

    public CookieCache(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        loadFromPreferences();
    }

    /**
     * Load cached values from SharedPreferences
     */
    private void loadFromPreferences() {
        cachedJwtToken = prefs.getString(KEY_JWT_TOKEN, null);
        // Falls back to "default" when nothing is stored, for example after saveToPreferences
        // removed the key.
        cachedActiveBg = prefs.getString(KEY_ACTIVE_BG, "default");
        lastCookieHash = prefs.getInt(KEY_COOKIE_HASH, 0);
    }

    /**
     * Update cache with new cookie values from URL
     * @param url The URL to get cookies from
     * @return true if cookies were updated, false otherwise
     */
    public boolean updateFromUrl(String url) {
        if (url == null) return false;

        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);

        if (cookies == null || cookies.isEmpty()) {
            return false;
        }

        // Change detection uses only the hash, so two different cookie strings with equal hashes
        // count as unchanged.
        int currentHash = cookies.hashCode();
        if (currentHash == lastCookieHash) {
            // Cookies haven't changed, skip parsing
            return false;
        }

        // Parse cookies
        String newJwtToken = null;
        String newActiveBg = null;

        // Cookie text looks like "a=1; active_bg=dark". If a name appears twice, the last
        // occurrence wins.
        String[] cookieArray = cookies.split(";");
        for (String cookie : cookieArray) {
            cookie = cookie.trim();
            if (cookie.startsWith("user_jwt_token=")) {
                newJwtToken = extractValue(cookie);
            } else if (cookie.startsWith("active_bg=")) {
                newActiveBg = extractValue(cookie);
            }
        }

        // Update cache if values changed
        boolean updated = false;
        // A missing cookie yields null, which clears a cached value that was present.
        if (!equals(newJwtToken, cachedJwtToken)) {
            cachedJwtToken = newJwtToken;
            updated = true;
        }
        // If the active_bg cookie is absent this becomes null. getActiveBg still returns
        // "default", and the stored key is removed.
        if (!equals(newActiveBg, cachedActiveBg)) {
            cachedActiveBg = newActiveBg;
            updated = true;
        }

        // Only reached with a new hash, so the hash is saved even when neither value changed.
        if (updated || currentHash != lastCookieHash) {
            lastCookieHash = currentHash;
            saveToPreferences();
            Log.d(TAG, "Cookie cache updated - JWT: " + (cachedJwtToken != null ? "present" : "null") +
                  ", BG: " + cachedActiveBg);
        }

        // True only when a parsed value changed, not merely the cookie string.
        return updated;
    }

    /**
     * Extract value from cookie string
     */
    private String extractValue(String cookie) {
        // Splits at the first '=', so "t=a=b" gives "a=b". "t=" with nothing after it gives null.
        int equalIndex = cookie.indexOf('=');
        if (equalIndex >= 0 && equalIndex < cookie.length() - 1) {
            return cookie.substring(equalIndex + 1).trim();
        }
        return null;
    }

    /**
     * Compare two strings handling nulls
     */
    private boolean equals(String s1, String s2) {
        if (s1 == null) return s2 == null;
        return s1.equals(s2);
    }

    /**
     * Save cached values to SharedPreferences
     */
    private void saveToPreferences() {
        SharedPreferences.Editor editor = prefs.edit();

        if (cachedJwtToken != null) {
            editor.putString(KEY_JWT_TOKEN, cachedJwtToken);
        } else {
            editor.remove(KEY_JWT_TOKEN);
        }

        if (cachedActiveBg != null) {
            editor.putString(KEY_ACTIVE_BG, cachedActiveBg);
        } else {
            editor.remove(KEY_ACTIVE_BG);
        }

        editor.putInt(KEY_COOKIE_HASH, lastCookieHash);
        // apply() writes asynchronously, and the in-memory fields are already current.
        editor.apply();
    }

    /**
     * Get cached JWT token
     */
    public String getJwtToken() {
        return cachedJwtToken;
    }

    /**
     * Get cached active background
     */
    public String getActiveBg() {
        return cachedActiveBg != null ? cachedActiveBg : "default";
    }

    /**
     * Check if user has JWT token
     */
    public boolean hasJwtToken() {
        return cachedJwtToken != null && !cachedJwtToken.isEmpty();
    }

    /**
     * Clear all cached values
     */
    public void clearCache() {
        cachedJwtToken = null;
        cachedActiveBg = "default";
        lastCookieHash = 0;
        // Removes every key in this preferences file.
        prefs.edit().clear().apply();
        Log.d(TAG, "Cookie cache cleared");
    }

    /**
     * Force refresh from URL (bypass hash check)
     */
    public void forceRefresh(String url) {
        // The reset hash makes the next update parse again, unless the cookie string is null or
        // empty.
        lastCookieHash = 0; // Reset hash to force update
        updateFromUrl(url);
    }
}
