package com.solnelio.ayatquraniya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one (action
 * SET_DOWNLOADED, extras AUDIO_CACHE_FILENAME, KEY, PATH): takes the map registered for that file or
 * loads it (a missing file starts empty), marks KEY downloaded and cached at PATH, saves it and
 * answers SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x5a7e03;

    private CancelSignal cancelSignal;
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null)
            cancelSignal.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.solnelio.ayatquraniya.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.solnelio.ayatquraniya.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.solnelio.ayatquraniya.extra.KEY");
        String path = intent.getStringExtra("com.solnelio.ayatquraniya.extra.PATH");
        String result = "ERROR";
        cancelSignal = new CancelFlag();
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                try {
                    cacheMap.load(this, fileName, cancelSignal);
                } catch (FileNotFoundException e) {
                    // No file yet: it is written with this download as its first entry.
                }
            }
            if (!cancelSignal.isCancelled()) {
                cacheMap.setFilePath(key, path);
                cacheMap.setCacheFlag(key, true);
                cacheMap.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                result = cacheMap.save(this, fileName, cancelSignal) ? "SAVED" : "CANCELLED";
            } else
                result = "CANCELLED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.solnelio.ayatquraniya.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
