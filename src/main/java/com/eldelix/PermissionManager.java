/*
 * Requests Android runtime permissions for one activity and reports the answers through two
 * callback interfaces: a general one passed with each result, and a WebView one set once for
 * answering PermissionRequest objects from web content. Requests are asynchronous:
 * checkStoragePermissions, requestPermission and handleWebViewPermissionRequest open the system
 * dialog, and the activity must forward its onRequestPermissionsResult data to
 * handlePermissionResult, which routes by request code. The pending WebView request waits in a
 * field between those calls. Checks use the application context and the activity is held weakly,
 * so a finished activity makes requests fail instead of being kept alive.
 */
package com.eldelix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public class PermissionManager {
    private static final String TAG = "PermissionManager";
    
    /**
     * Request codes passed to requestPermissions and matched again in handlePermissionResult; they
     * must stay distinct for that switch to route answers.
     */
    public static final int REQUEST_RECORD_AUDIO = 101;
    public static final int REQUEST_EXTERNAL_STORAGE = 10001;
    
    /**
     * Set used below API 33; from 33 the two media permissions replace the storage pair.
     */
    private static final String[] STORAGE_PERMISSIONS = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
    };
    
    private static final String[] STORAGE_PERMISSIONS_33 = {
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.CAMERA
    };
    
    /**
     * Chosen only on API 33+ when the type is "all".
     */
    private static final String[] NOTIFICATION_STORAGE_PERMISSIONS_33 = {
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.CAMERA,
        Manifest.permission.POST_NOTIFICATIONS
    };
    
    private final Context appContext;
    private final WeakReference<Activity> activityRef;
    /**
     * Only one WebView request is held; a second one arriving before the first is answered
     * overwrites it.
     */
    private PermissionRequest currentWebPermissionRequest;
    /**
     * When unset, WebView requests are neither granted nor denied by this class.
     */
    private WebPermissionCallback webPermissionCallback;
    
    public PermissionManager(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.appContext = activity.getApplicationContext();
    }
    
    public void setWebPermissionCallback(WebPermissionCallback callback) {
        this.webPermissionCallback = callback;
    }
    
    /**
     * Returns true only when every permission in the set for this API level is already granted;
     * otherwise it opens the system dialog and returns false, and the answer arrives later in
     * handlePermissionResult under REQUEST_EXTERNAL_STORAGE. On API 33+, "all" picks the set with
     * notifications and any other value, null included, picks the media set; below 33 the type is
     * ignored.
     */
    public boolean checkStoragePermissions(String permissionType) {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "Activity is null or finishing, cannot check permissions");
            return false;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if ("all".equals(permissionType)) {
                if (!hasAllPermissions(NOTIFICATION_STORAGE_PERMISSIONS_33)) {
                    ActivityCompat.requestPermissions(activity, 
                        NOTIFICATION_STORAGE_PERMISSIONS_33, 
                        REQUEST_EXTERNAL_STORAGE);
                    return false;
                }
            } else {
                if (!hasAllPermissions(STORAGE_PERMISSIONS_33)) {
                    ActivityCompat.requestPermissions(activity, 
                        STORAGE_PERMISSIONS_33, 
                        REQUEST_EXTERNAL_STORAGE);
                    return false;
                }
            }
        } else {
            if (!hasAllPermissions(STORAGE_PERMISSIONS)) {
                ActivityCompat.requestPermissions(activity, 
                    STORAGE_PERMISSIONS, 
                    REQUEST_EXTERNAL_STORAGE);
                return false;
            }
        }
        
        return true;
    }
    
    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(appContext, permission) 
               == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Stops at the first missing permission; an empty array yields true.
     */
    private boolean hasAllPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(appContext, permission) 
                != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * An already granted permission is answered at once through webPermissionCallback with no
     * dialog; otherwise the dialog opens and the answer comes back through handlePermissionResult
     * with the given requestCode. The url is used only for logging.
     */
    public void requestPermission(String url, String permission, int requestCode, PermissionRequest webViewCallback) {
        Log.d(TAG, "Requesting permission for " + url + " with " + permission);
        
        if (hasPermission(permission)) {
            Log.d(TAG, "Permission already granted for " + permission);
            if (webViewCallback != null && webPermissionCallback != null) {
                webPermissionCallback.onWebPermissionGranted(webViewCallback);
            }
            return;
        }
        
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                Log.d(TAG, "Should show permission rationale for " + permission);
            }
            ActivityCompat.requestPermissions(activity, 
                new String[]{permission}, 
                requestCode);
        } else {
            Log.w(TAG, "Activity is null or finishing, cannot request permission");
            // With no live activity no dialog can appear, so the web request is denied immediately
            // instead of being left waiting.
            if (webViewCallback != null && webPermissionCallback != null) {
                webPermissionCallback.onWebPermissionDenied(webViewCallback);
            }
        }
    }
    
    public void handleWebViewPermissionRequest(PermissionRequest request) {
        if (request == null) return;
        
        // Stored before the loop so handlePermissionResult can answer this request when the dialog
        // result comes back.
        this.currentWebPermissionRequest = request;
        
        for (String permission : request.getResources()) {
            switch (permission) {
                case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                    requestPermission(
                        request.getOrigin().toString(),
                        Manifest.permission.RECORD_AUDIO,
                        REQUEST_RECORD_AUDIO,
                        request
                    );
                    break;
                // Any resource other than audio capture, such as video capture, is only logged and
                // gets no answer here.
                default:
                    Log.w(TAG, "Unhandled WebView permission resource: " + permission);
                    break;
            }
        }
    }
    
    /**
     * Returns true when the request code belongs to this class, and false so the caller can handle
     * other codes. An empty grantResults array, as delivered when the dialog is interrupted,
     * counts as denied in both branches.
     */
    public boolean handlePermissionResult(int requestCode, String[] permissions, 
                                        int[] grantResults, PermissionCallback callback) {
        switch (requestCode) {
            case REQUEST_RECORD_AUDIO:
                // Only the first result is checked, since requestPermission asks for one
                // permission per call.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Handle WebView permission if it was a web permission request
                    if (currentWebPermissionRequest != null && webPermissionCallback != null) {
                        webPermissionCallback.onWebPermissionGranted(currentWebPermissionRequest);
                        // Cleared only once answered, so the request stays pending if
                        // webPermissionCallback is unset.
                        currentWebPermissionRequest = null;
                    }
                    if (callback != null) {
                        callback.onPermissionGranted();
                    }
                } else {
                    // Handle WebView permission denial
                    if (currentWebPermissionRequest != null && webPermissionCallback != null) {
                        webPermissionCallback.onWebPermissionDenied(currentWebPermissionRequest);
                        currentWebPermissionRequest = null;
                    }
                    if (callback != null) {
                        callback.onPermissionDenied();
                    }
                }
                return true;
                
            case REQUEST_EXTERNAL_STORAGE:
                // Every entry must be granted: results {GRANTED, DENIED, GRANTED} count as denied.
                if (grantResults.length > 0 && allPermissionsGranted(grantResults)) {
                    if (callback != null) {
                        callback.onPermissionGranted();
                    }
                } else {
                    if (callback != null) {
                        callback.onPermissionDenied();
                    }
                }
                return true;
                
            default:
                return false;
        }
    }
    
    
    /**
     * Returns true for an empty array, which is why the caller checks the length first.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Several permissions share one label, and any permission not listed gets "Permission".
     */
    public static String getPermissionDisplayName(String permission) {
        switch (permission) {
            case Manifest.permission.RECORD_AUDIO:
                return "Microphone";
            case Manifest.permission.CAMERA:
                return "Camera";
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return "Storage";
            case Manifest.permission.POST_NOTIFICATIONS:
                return "Notifications";
            case Manifest.permission.READ_MEDIA_IMAGES:
            case Manifest.permission.READ_MEDIA_VIDEO:
                return "Media";
            default:
                return "Permission";
        }
    }
    
    public interface PermissionCallback {
        void onPermissionGranted();
        void onPermissionDenied();
    }
    
    public interface WebPermissionCallback {
        void onWebPermissionGranted(PermissionRequest request);
        void onWebPermissionDenied(PermissionRequest request);
    }
}
