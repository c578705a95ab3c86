/*
 * Queues a file download from a URL with the system DownloadManager, saving it in the public
 * Downloads directory under a name guessed from the URL. A toast reports one of three outcomes: a
 * bad URL, a missing download service, or a queued request.
 */
package com.eldelix;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

/**
 * Handles file downloads from WebView.
 */
public class DownloadHandler {

    private final Context context;

    public DownloadHandler(Context context) {
        this.context = context;
    }

    /**
     * Downloads an image/file from WebView into the public Downloads directory.
     * 
     * @param url The URL to download
     */
    public void downloadImage(String url) {
        // isValidUrl rejects null and strings without a recognised scheme, so nothing is queued
        // for them.
        if (!URLUtil.isValidUrl(url)) {
            Toast.makeText(context, "Sorry.. Something Went Wrong.", Toast.LENGTH_LONG).show();
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String fileName = URLUtil.guessFileName(url, null, extension);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

        // getSystemService can return null, hence the check before enqueue.
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm != null) {
            dm.enqueue(request);
            // Shown as soon as the request is queued; the transfer itself runs later in the system
            // service, which posts its own completion notification.
            Toast.makeText(context, "Image Downloaded Successfully.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Download service is not available.", Toast.LENGTH_LONG).show();
        }

    }

}
