/*
 * Sends named analytics events to Firebase Analytics through a shared instance that is created on
 * first request. The constructor stores the Firebase handle in a static field, so every instance
 * logs through the handle from the most recent construction. Each event name is sent with "_a"
 * appended and an empty parameter bundle.
 */
package com.eldelix;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    static String kSendingLoginToken = "sendingLoginToken";
    static String kSendingLogoutToken = "sendingLogoutToken";
    static String kFreshAppLaunch = "freshAppLaunch";
    static String kNavigatingToAUrlOutsideOfApp = "navigatingToAUrlOutsideOfApp";
    static String kNavigatingToMastodonOnline = "navigatingToMastodonOnline";
    static String kNavigatingToMastodonSocial = "navigatingToMastodonSocial";
    static String kDisplayErrorDialog = "displayErrorDialog";
    static String kPullDownToRefresh = "pullDownToRefresh";
    static String kMoveForwardThroughSwipe = "moveForwardThroughSwipe";
    static String kMoveBackwardThroughSwipe = "moveBackwardThroughSwipe";
    static AnalyticsLogger analyticsLogger;
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static AnalyticsLogger getSharedInstance(Context context) {
        if (analyticsLogger == null) {
            analyticsLogger = new AnalyticsLogger(context);
        }
        return analyticsLogger;
    }

    public AnalyticsLogger(Context context) {
        // Firebase instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(String eventName) {
        // A null event name, or a handle that was never set, skips logging without an error.
        if (mFirebaseAnalytics != null && eventName != null) {
            Bundle bundle = new Bundle();
            // For example, kPullDownToRefresh is logged as "pullDownToRefresh_a", with no
            // parameters.
            mFirebaseAnalytics.logEvent(eventName + "_a", bundle);
        }
    }
}
