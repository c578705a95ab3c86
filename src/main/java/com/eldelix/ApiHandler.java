/*
 * Registers and unregisters this device with a backend by POSTing the device ID, the Firebase
 * Cloud Messaging token and a JWT as form fields to an add or remove endpoint. The constructor
 * reads ANDROID_ID and starts an asynchronous token fetch. fcmToken is set only when that task
 * completes, so a send call made before then logs a warning and sends nothing. Both send methods
 * build the same form and pass it to sendRequest, which enqueues it on OkHttp and only logs the
 * outcome; callers get no result back.
 */
package com.eldelix;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiHandler {
    // --- Configuration Constants ---
    private static final String BASE_URL = "https://app.example/system_api/auth/";
    private static final String ADD_DEVICE_ENDPOINT = "add_device";
    private static final String REMOVE_DEVICE_ENDPOINT = "remove_device";

    private static final String TAG = ApiHandler.class.getSimpleName();

    private String deviceId;
    private String fcmToken;
    private Context context;
    private OkHttpClient httpClient;

    public ApiHandler(Context context) {
        this.context = context;
        this.httpClient = new OkHttpClient();
        // This value can be null; both send methods check it before building a request.
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        fetchFCMToken();
    }

    /**
     * The token arrives later in a completion callback, not before this method returns.
     */
    private void fetchFCMToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure fcmToken keeps its old value, null on first use, and this
                        // class makes no retry.
                        if (!task.isSuccessful()) {
                            Log.e(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        fcmToken = task.getResult();
                        Log.d(TAG, "FCM Token received");
                    }
                });
    }

    /**
     * Sends a POST request to the Add Device endpoint.
     * @param jwtToken The JWT token.
     */
    public void sendLoginToken(String jwtToken) {
        // Any missing or empty value aborts the send. For example, a login made right after
        // construction, before the token callback has run, is dropped and is not queued for later.
        if (deviceId == null || deviceId.isEmpty() || fcmToken == null || fcmToken.isEmpty() || jwtToken == null || jwtToken.isEmpty()) {
            Log.w(TAG, "Cannot send login token, missing deviceId, fcmToken, or jwtToken.");
            return;
        }

        // The fields are device_id, fcm_token and token, in the same shape the logout form uses.
        FormBody formBody = new FormBody.Builder()
                .add("device_id", deviceId)
                .add("fcm_token", fcmToken)
                .add("token", jwtToken)
                .build();

        Request request = new Request.Builder()
                .url(BASE_URL + ADD_DEVICE_ENDPOINT)
                .post(formBody)
                .build();

        // "Login" is used only as a label in log messages.
        sendRequest(request, "Login");
    }

    /**
     * Sends a POST request to the Remove Device endpoint.
     * @param jwtToken The JWT token.
     */
    public void sendLogoutToken(String jwtToken) {
        // This is the same guard as in login, so a logout before the token arrives is dropped too.
        if (deviceId == null || deviceId.isEmpty() || fcmToken == null || fcmToken.isEmpty() || jwtToken == null || jwtToken.isEmpty()) {
            Log.w(TAG, "Cannot send logout token, missing deviceId, fcmToken, or jwtToken.");
            return;
        }

        FormBody formBody = new FormBody.Builder()
                .add("device_id", deviceId)
                .add("fcm_token", fcmToken)
                .add("token", jwtToken)
                .build();

        Request request = new Request.Builder()
                .url(BASE_URL + REMOVE_DEVICE_ENDPOINT)
                .post(formBody)
                .build();

        sendRequest(request, "Logout");
    }

    /**
     * enqueue returns at once, and both callbacks run on an OkHttp background thread, not the
     * caller's thread.
     */
    private void sendRequest(Request request, final String type) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, type + " API call failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it. A body that is not JSON ends in
                    // the parse-error log, not an exception to the caller.
                    final String responseData = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        Log.d(TAG, type + " API response: " + jsonObject.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "JSON parsing error in " + type + " response: " + e.getMessage());
                    }
                } else {
                    Log.e(TAG, type + " API call unsuccessful: " + response.message());
                    // The failure path closes the response itself, since its body is never read.
                    response.close();
                }
            }
        });
    }

    /**
     * Returns null until the token fetch has succeeded.
     */
    public String getFcmToken() {
        return fcmToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

}
