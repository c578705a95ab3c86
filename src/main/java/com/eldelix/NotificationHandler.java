package com.eldelix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class NotificationHandler {
    private static final String TAG = "NotificationHandler";
    private final Context context;

    public NotificationHandler(Context context) {
        this.context = context;
    }

    /**
     * Extracts notification URL from intent.
     * 
     * This method uses multiple fallbacks:
     * 1. Custom intent extra (notification_url)
     * 2. FCM data extra (url)
     * 3. Intent data URI
     * 4. SharedPreferences - last resort fallback
     * 
     * @param intent The intent to extract URL from
     * @return The notification URL, or null if not found
     */
    public String getUrlFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        
        // Check custom intent extra first
        String urlFromExtra = intent.getStringExtra("notification_url");
        if (urlFromExtra != null && !urlFromExtra.isEmpty()) {
            Log.d(TAG, "URL from intent extra 'notification_url': " + urlFromExtra);
            return urlFromExtra;
        }
        
        // Also check FCM data extra as backup
        String urlFromFcmData = intent.getStringExtra("url");
        if (urlFromFcmData != null && !urlFromFcmData.isEmpty()) {
            Log.d(TAG, "URL from FCM data extra 'url': " + urlFromFcmData);
            return urlFromFcmData;
        }
        
        // Try intent data URI
        Uri data = intent.getData();
        if (data != null && data.toString().length() > 0) {
            Log.d(TAG, "URL from intent data: " + data.toString());
            return data.toString();
        }
        
        // Fall back to the URL that FirebaseMessagingService stores in SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
        String storedUrl = prefs.getString("pending_notification_url", null);
        long timestamp = prefs.getLong("notification_timestamp", 0);
        
        // Clear the stored URL after retrieving it (one-time use)
        prefs.edit().remove("pending_notification_url").remove("notification_timestamp").apply();
        
        // If found and recent (within 10 seconds), use it
        if (storedUrl != null && (System.currentTimeMillis() - timestamp) < 10000) {
            Log.d(TAG, "URL from SharedPreferences: " + storedUrl);
            return storedUrl;
        }
        
        Log.d(TAG, "No valid notification URL found in intent.");
        return null;
    }
}
