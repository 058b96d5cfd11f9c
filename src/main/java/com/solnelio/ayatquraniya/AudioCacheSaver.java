/*
 * Saves an in-memory cache map on the IntentService worker thread. The map is found by file name
 * in AudioCacheService's registry and written by AudioCacheMap.save with a fresh CancelFlag. The
 * outcome goes out as a local broadcast whose action ends in the result word. The static
 * startForeground helper is shared with the other cache services.
 */
package com.solnelio.ayatquraniya;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under the FILENAME extra to that file and
 * answers SAVED, CANCELLED or ERROR. Started with startForegroundService, so it runs in the
 * foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from the updater's and the player's IDs, so each foreground service keeps its own
     * notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e01;

    /**
     * Replaced for each intent; onDestroy cancels the latest one so a running save stops at its
     * next entry.
     */
    private CancelSignal cancelSignal;
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Services started with startForegroundService must go to the foreground (Android 8.0 and later).
    static void startForeground(Service service, int notificationId) {
        // Before Android 8.0 the service runs without a notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        String channelName = service.getString(R.string.audio_manager_notification_channel);
        NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(channelName)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
        // The caller's ID selects which notification this service owns.
        service.startForeground(notificationId, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        startForeground(this, NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null)
            cancelSignal.cancel();
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // Stays ERROR when no map is registered for the file or save throws, including a failed
        // rename.
        String result = "ERROR";
        cancelSignal = new CancelFlag();
        if (cacheMap != null) {
            try {
                // save returns false only when cancelled.
                result = cacheMap.save(this, fileName, cancelSignal) ? "SAVED" : "CANCELLED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // For example "com.solnelio.ayatquraniya.AudioCacheSaver.broadcast.SAVED".
        Intent broadcastIntent = new Intent("com.solnelio.ayatquraniya.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoed so a listener can tell which file's save finished.
        broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
