/*
 * Loads an audio cache map, named by the FILENAME extra, on the IntentService worker thread and
 * registers it with AudioCacheService unless the load was cancelled. Each request ends with one
 * local broadcast, LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, carrying the request's extras so
 * receivers can match it. A CANCEL request trips the shared cancelSignal from onStartCommand on
 * the main thread, where it can reach the load in progress.
 */
package com.solnelio.ayatquraniya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    /**
     * Holds the signal of the latest load; the main thread trips it from onStartCommand or
     * onDestroy.
     */
    private CancelSignal cancelSignal;
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader () {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it passes through the queue only so that the
        // service stops once the requests before it are answered.
        if ("com.solnelio.ayatquraniya.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
            return;
        Intent cacheIntent;
        boolean cancelled = false;
        boolean fileNotFound = false;

        boolean error = false;
        final String filename = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FILENAME");
        // A missing or empty filename skips loading and ends in the ERROR broadcast.
        if (filename == null || filename.length() <= 0) {
            error = true;
        } else {

            // Each request gets a new signal, so a cancellation only affects the load in progress
            // when CANCEL arrives. The worker keeps its own reference, which onDestroy cannot clear.
            final CancelSignal signal = new CancelFlag();
            cancelSignal = signal;

            try {
                AudioCacheMap audioCacheMap = new AudioCacheMap(null);
                audioCacheMap.load(this, filename, signal);
                // A cancelled load is never registered, so AudioCacheService never receives a
                // partly loaded map.
                if (!signal.isCancelled()) {
                    AudioCacheService.registerMap(filename, audioCacheMap);
                } else {
                    cancelled = true;
                }
            } catch (FileNotFoundException e) {
                error = true;
                fileNotFound = true;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }

        // Cancellation outranks every other outcome; otherwise success gives LOADED, a missing
        // file FILE_NOT_FOUND, and anything else ERROR.
        if (!cancelled) {
            if (!error) {
                cacheIntent = new Intent();
                cacheIntent.setAction("com.solnelio.ayatquraniya.AudioCacheLoader.broadcast.LOADED");
                cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // Copying the request's extras, including FILENAME, lets receivers tell which
                    // request this answer belongs to.
                    cacheIntent.putExtras(intent.getExtras());
                }
            } else {
                if (fileNotFound) {
                    cacheIntent = new Intent();
                    cacheIntent.setAction("com.solnelio.ayatquraniya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        cacheIntent.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(cacheIntent);
                    // Returns after sending so the shared broadcast at the end does not send it a
                    // second time.
                    return;
                }
                cacheIntent = new Intent();
                cacheIntent.setAction("com.solnelio.ayatquraniya.AudioCacheLoader.broadcast.ERROR");
                cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent.getExtras() != null) {
                    cacheIntent.putExtras(intent.getExtras());
                }
            }
        } else {

            cacheIntent = new Intent();
            cacheIntent.setAction("com.solnelio.ayatquraniya.AudioCacheLoader.broadcast.CANCELLED");
            cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                cacheIntent.putExtras(intent.getExtras());
            }
            cacheIntent.putExtra("com.solnelio.ayatquraniya.extra.FILENAME", filename);
        }
        broadcaster.sendBroadcast(cacheIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread so that the cancellation reaches a load already
            // running on the worker thread. The service goes on with the requests queued after it.
            if (action != null && action.equals("com.solnelio.ayatquraniya.AudioCacheLoader.action.CANCEL")) {
                if (cancelSignal != null) {
                    cancelSignal.cancel();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
