/*
 * Downloads files in the background one request at a time and reports each stage through local
 * broadcasts that also carry the request's own extras. Queued requests reach onHandleIntent, which
 * calls downloadFile and then broadcasts CANCELLED or DOWNLOADED. downloadFile broadcasts
 * DOWNLOADING or ERROR and hands a ProgressListener to DownloadUtils for PROGRESS updates. Cancels
 * take effect in onStartCommand on the main thread as soon as they arrive. Both threads share the
 * volatile cancelled, listener, sourceUri and timestamp fields, which describe the latest
 * download.
 */
package com.solnelio.ayatquraniya;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    // Parameters
    private static final String ACTION_CANCEL = "com.solnelio.ayatquraniya.FileDownloader.action.CANCEL";
    /**
     * Keys of the extras read from a download or cancel request; EXTRA_FROM_URI and EXTRA_TO_PATH
     * are also written into outgoing broadcasts.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.solnelio.ayatquraniya.extra.ACCEPT_HEADER";
    private static final String EXTRA_FROM_URI = "com.solnelio.ayatquraniya.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "com.solnelio.ayatquraniya.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.solnelio.ayatquraniya.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.solnelio.ayatquraniya.extra.TO_PATH";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.solnelio.ayatquraniya.extra.UNACCEPTABLE_MIME_TYPES";

    // Broadcasts
    public static final String ACTION_CANCELLED = "com.solnelio.ayatquraniya.FileDownloader.broadcast.CANCELLED";
    /**
     * Actions of the local broadcasts sent for each stage; each one also carries the extras of the
     * request intent behind it.
     */
    public static final String ACTION_DOWNLOADED = "com.solnelio.ayatquraniya.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.solnelio.ayatquraniya.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_ERROR = "com.solnelio.ayatquraniya.FileDownloader.broadcast.ERROR";
    public static final String ACTION_PROGRESS = "com.solnelio.ayatquraniya.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ERROR_MESSAGE = "com.solnelio.ayatquraniya.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.solnelio.ayatquraniya.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.solnelio.ayatquraniya.extra.TOTAL_BYTES";

    /**
     * Written by onStartCommand and onDestroy on the main thread and read on the worker thread,
     * hence volatile; onHandleIntent clears it before each download.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the download in progress; setting its stopped flag from another thread makes the
     * next onProgress call tell DownloadUtils to stop.
     */
    volatile ProgressListener listener;
    /**
     * Source and timestamp of the latest download, which onStartCommand compares to decide whether
     * a cancel applies to it.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file.
     *
     * @param fromUri            The source Uri
     * @param toPath             The destination file or directory
     * @param includeMimeType    Accept header value for the download, may be {@code null}
     * @param excludeMimeTypes   MIME types that are not acceptable, may be {@code null}
     * @param overwriteExisting  If {@code true}, replaces a file that already exists at
     *                           {@code toPath} with a newer downloaded version; if {@code false},
     *                           skips the download and returns the existing file
     * @param originalIntent     If not {@code null}, the service Intent instance that called this asynchronously. Its extras are added to the broadcasts
     */
    private File downloadFile(String fromUri, String toPath, String includeMimeType, Collection<String> excludeMimeTypes, boolean overwriteExisting, Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;

        // When toPath is a directory, a file name guessed from the URI by URLUtil is placed inside
        // it; otherwise toPath itself is the target.
        File tempFile = new File(toPath);
        if (tempFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                // Thrown before the try block, so no ERROR broadcast is sent for it; it propagates
                // out of downloadFile and onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            tempFile = new File(tempFile, fileName);
        }
        // An existing file with overwrite off returns at once, with no DOWNLOADING broadcast and
        // no Wi-Fi lock; onHandleIntent still reports it as DOWNLOADED.
        if (!overwriteExisting && tempFile.exists()) {
            return tempFile;
        }

        // A full Wi-Fi lock keeps the radio from sleeping while the transfer runs.
        final WifiManager.WifiLock wl = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wl != null) {
                // Not reference counted, so the single release in finally frees it however many
                // times acquire was called.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String destUri = tempFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // Caller extras go in first so the URI and path set next replace any same keys.
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, destUri);
            broadcastManager.sendBroadcast(intent);

            // A fresh listener for each download keeps a copy of the request intent for its
            // PROGRESS extras; storing it in the field lets a cancel reach it.
            listener = new ProgressListener(fromUri, new Intent(originalIntent));

            DownloadUtils.download(fromUri, tempFile, includeMimeType, excludeMimeTypes, listener);
            return tempFile;
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O failure becomes an ERROR broadcast with the exception message, and the null
            // return keeps onHandleIntent from sending DOWNLOADED.
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service marks the running download cancelled, so it halts at its next
        // progress callback and then reports CANCELLED.
        cancelled = true;
        if (listener != null) {
            listener.stopped = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it passes through the queue only so that the
        // service stops once the downloads before it are done.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Each download starts uncancelled; a cancel only stops the one that is running.
        cancelled = false;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which switches off the age check on cancels.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String includeMimeType = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> excludeMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (sourceUri == null || toPath == null) {
            // Checked here as well as in downloadFile so that a bad request gets an ERROR
            // broadcast instead of a silent null.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(sourceUri, toPath, includeMimeType, excludeMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled download reports CANCELLED even when
        // downloadFile returned a file, and never DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        if (file != null) {
            String fromUri = sourceUri;
            String toUri = file.getAbsolutePath();
            Intent i = new Intent();
            i.setAction(ACTION_DOWNLOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                i.putExtras(intent.getExtras());
            }
            i.putExtra(EXTRA_FROM_URI, fromUri);
            i.putExtra(EXTRA_TO_PATH, toUri);
            broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // Ignore cancel requests older than the current download
                    boolean checkTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A cancel with no URI stops whatever is running; otherwise it must name the
                    // current source, and an empty URI matches nothing. Example: with a current
                    // timestamp of 100, a cancel stamped 90 is ignored, while one stamped 100, 120
                    // or 0 applies.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && checkTimestamp)) {
                        cancelled = true;
                        if (listener != null) {
                            listener.stopped = true;
                        }
                        // CANCELLED goes out at once with the cancel intent's extras;
                        // onHandleIntent sends another with the download's own extras once
                        // downloadFile returns.
                        broadcastCancelled(sourceUri, intent);
                    }
                }
            }
        }
        // Cancel requests are also queued for onHandleIntent, which skips them; the other queued
        // downloads still run.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns DownloadUtils callbacks into PROGRESS broadcasts for one download and carries the stop
     * flag that cancels it.
     */
    private final class ProgressListener implements DownloadUtils.Listener {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean stopped;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // Minimum number of bytes between progress updates
        @Override
        public final int getProgressStep() {
            // The larger of 5% of the total and 2 MiB: a 100 MiB file gets 5 MiB steps, a 10 MiB
            // file gets 2 MiB, and an unknown total of 0 gets 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
        }

        // Returns true when the download should stop
        @Override
        public final boolean onProgress(long downloadedBytes) {
            // No PROGRESS is sent once stopped, so receivers see no updates after a cancel.
            if (!stopped) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, intent);
            }
            return stopped;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

    private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

}
