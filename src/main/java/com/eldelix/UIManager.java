/*
 * Shows two kinds of connection-error dialogs over an activity held by weak reference: a
 * non-cancelable alert guarded by a flag so repeated calls don't stack it, and a full-screen
 * dialog whose reconnect and cancel actions run caller-supplied callbacks. Both methods log the
 * same analytics event on every call.
 */
package com.eldelix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class UIManager {
    
    /**
     * Application context, used for resources and analytics so that the activity is not held
     * strongly.
     */
    private final Context context;
    private final WeakReference<Activity> activityRef;
    private Dialog errorDialog;
    /**
     * Set when the alert is built and cleared only by its Ok button, since the alert cannot be
     * cancelled.
     */
    private boolean isDisplayingErrorAlready = false;
    
    public UIManager(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.context = activity.getApplicationContext();
    }
    
    public void displayAlertInCaseOfError() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) return;
        
        if (isDisplayingErrorAlready == false) {
            isDisplayingErrorAlready = true;
            
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(context.getResources().getString(R.string.internet_error_message_new));
            builder.setTitle("Eldelix");
            builder.setCancelable(false);
            
            builder.setPositiveButton("Ok", (dialog, which) -> {
                isDisplayingErrorAlready = false;
                dialog.dismiss();
            });
            
            AlertDialog alertDialog = builder.create();
            if (!activity.isFinishing()) {
                alertDialog.show();
            }
        }
        
        // Runs on every call, including calls that show nothing because an alert is already up.
        AnalyticsLogger.getSharedInstance(context).logEvent(AnalyticsLogger.kDisplayErrorDialog);
    }

    @SuppressLint({"SetTextI18n", "CutPasteId"})
    public void showInternetErrorDialog(String error, Runnable onReconnect, Runnable onCancel) {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) return;

        // Each call replaces the errorDialog field with a new full-screen dialog; its reconnect
        // button closes that dialog itself.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        errorDialog = dialog;

        errorDialog.setContentView(R.layout.internet_error_dialog);

        errorDialog.show();
        TextView textViewError = errorDialog.findViewById(R.id.textError);
        TextView btn_re_connect = errorDialog.findViewById(R.id.btn_reconnect);

        textViewError.setText(error);

        btn_re_connect.setOnClickListener(view -> {
            dialog.dismiss();
            if (onReconnect != null) {
                onReconnect.run();
            }
        });

        // Back press cancels the dialog and runs onCancel; the reconnect button uses dismiss,
        // which does not fire this listener, so only onReconnect runs there.
        errorDialog.setOnCancelListener(dialogInterface -> {
            if (onCancel != null) {
                onCancel.run();
            }
        });

        AnalyticsLogger.getSharedInstance(context).logEvent(AnalyticsLogger.kDisplayErrorDialog);
    }

}
