package com.eldelix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Turns FCM messages into tray notifications. Only messages with a notification payload are ever
 * shown, because sendNotification returns early without one.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    String TAG = "MyFirebaseMessagingService";

    /**
     * Entry point for handling any message sent from the server
     *
     * @param remoteMessage - The RemoteMessage object sent from the server
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.e(TAG, " onMessageReceived - " + remoteMessage.toString());
        try {
            Log.e(TAG, " onMessageReceived - data: " + remoteMessage.getData().toString());
            if (remoteMessage.getNotification() != null) {
                Log.e(TAG, " onMessageReceived - notification: " + remoteMessage.getNotification().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, " onMessageReceived - Exception: " + e.getMessage());
        }
        // Check if message contains a data payload
        if (remoteMessage.getData().size() > 0) {
            // Contains an image so load it to show in notification
            String imgUrl = remoteMessage.getData().get("image");
            // With an image URL the notification waits for Glide. A failed load still posts it,
            // only without the large icon.
            if (imgUrl != null && !imgUrl.isEmpty()) {
                Glide.with(this)
                        .asBitmap()
                        .load(imgUrl)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                sendNotification(remoteMessage, resource);
                            }
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                //Nothing to do here
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) { sendNotification(remoteMessage, null); }
                        });
            } else {
                // Does not contain an image
                sendNotification(remoteMessage, null);
            }
        } else {
            // A message with neither data nor a notification payload posts nothing.
            if (remoteMessage.getNotification() != null) {
                sendNotification(remoteMessage, null);
            }
        }
        super.onMessageReceived(remoteMessage);
    }

    /**
     * Send notification to system tray
     *
     * @param remoteMessage - The RemoteMessage object sent from the server
     * @param bitmap bitmap from url - otherwise null
     */
    private void sendNotification(RemoteMessage remoteMessage, Bitmap bitmap) {
        Log.e(TAG, "sendNotification called");
        String url = remoteMessage.getData().get("url");
        Log.e(TAG, " url -- > " + url);
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // Don't send notification if notification is null
        if (notification == null) {
            Log.e(TAG, "Cannot send notification, remoteMessage.getNotification() is null");
            return;
        }

        // Store the notification URL so it can still be picked up if the intent doesn't carry it
        if (url != null && url.length() > 0) {
            Log.e(TAG, "Storing notification URL in SharedPreferences: " + url);
            SharedPreferences prefs = getSharedPreferences("NotificationPrefs", MODE_PRIVATE);
            prefs.edit()
                .putString("pending_notification_url", url)
                .putLong("notification_timestamp", System.currentTimeMillis())
                .apply();
        }

        Intent intent = new Intent(this, MainActivity.class);

        // Pass the URL both as intent data and as a string extra
        if (url != null && url.length() > 0) {
            Log.e(TAG, "Setting notification URL in intent: " + url);
            intent.setData(Uri.parse(url));
            intent.putExtra("notification_url", url);
        }

        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers the intent through
        // onNewIntent instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // API 31+ requires an explicit mutability flag
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // keeping stale ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // Use URL hash as request code so each notification with a different URL gets a unique PendingIntent
        int requestCode = url != null ? Math.abs(url.hashCode()) : (int) (System.currentTimeMillis() & 0xFFFFFF);

        // The same URL always gives the same request code, so repeat notifications share one
        // PendingIntent. With a null URL, only the low 24 bits of the clock are used, giving 0 to
        // 16777215.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode,
                intent, pendingIntentFlags);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Build notification - notification is guaranteed to be non-null here due to early return above
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "Default")
                        .setSmallIcon(R.drawable.white_logo_icon)
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);
        if (bitmap != null) {
            notificationBuilder.setLargeIcon(bitmap);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must equal the "Default" passed to the builder. Recreating an existing
            // channel keeps the importance already stored for it.
            NotificationChannel channel = new NotificationChannel("Default",
                    "Default channel", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setDescription("Description");
            notificationManager.createNotificationChannel(channel);
        }
        // The tag is the title and the id is requestCode, so a message with the same title and URL
        // replaces the earlier notification instead of adding one.
        notificationManagerCompat.notify(notification.getTitle(), requestCode, notificationBuilder.build());
    }
}
