/*
 * Stand-in for Firebase Cloud Messaging's service base class. Messages come from Google's
 * servers, which no machine here reaches; a message is handed to onMessageReceived directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
