package com.eldelix;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebView;

import com.cod3rboy.crashbottomsheet.CrashBottomSheet;

import java.io.File;

public class MyApplication extends Application {
    /**
     * This runs before onCreate. The handler only runs later, when a report is processed, so
     * getSystemService has an attached context by then.
     */
    public MyApplication() {
        // Function that is called when a report is being processed
        CrashBottomSheet.register(
                this,
                (report, deviceInfo) -> {
                    // Copy the report to clipboard
                    ClipboardManager manager =
                            (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData data =
                            ClipData.newPlainText(deviceInfo.getAppName(), report);
                    manager.setPrimaryClip(data);
                });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SharedPreferences to store the install flag
        SharedPreferences prefs = getSharedPreferences("com.eldelix", MODE_PRIVATE);

        // Check if it's the first run after install
        if (prefs.getBoolean("isFirstRun", true)) {
            // clearAppData leaves shared_prefs alone, so the flag written next survives. This
            // block therefore runs only on the first launch after install or after a data clear.
            clearAppData(); // Clear all data
            prefs.edit().putBoolean("isFirstRun", false).apply(); // Set the flag to false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String myProcessName = Application.getProcessName();
            String packageName = getPackageName();
            if (!packageName.equals(myProcessName)) {
                // From API 28 a WebView data directory can belong to one process only. Secondary
                // processes need their own suffix, set before any WebView is created there.
                WebView.setDataDirectorySuffix(myProcessName);
            }
        }

        CrashBottomSheet.register(this);
    }

    // Method to delete app-specific data
    private void clearAppData() {
        try {
            // Clear cache and code cache
            deleteDir(getCacheDir());
            deleteDir(getCodeCacheDir());

            // Clear files directory except the 'instant-run' folder
            File fileDir = getFilesDir();
            if (fileDir != null) {
                String[] files = fileDir.list();
                for (String file : files) {
                    // The instant-run folder is the only entry of the files directory that is
                    // kept.
                    if (!file.equals("instant-run")) {
                        deleteDir(new File(fileDir, file));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Recursive method to delete directory and its contents
    private boolean deleteDir(File dir) {
        // Children are removed first because File.delete removes only empty directories. The
        // method stops at the first failure, and returns false for null or a missing path.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        }
        return false;
    }
}
