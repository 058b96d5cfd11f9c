/*
 * Clients look up, download and delete local copies of remote audio by source URI, and hear status
 * changes through StatusListener.
 */
package com.solnelio.ayatquraniya;

/** What a client of the audio cache (AudioCacheService) offers. */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.ItemStatus status);
    }

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isDownloading(String fromUri);

    boolean isInCache(String fromUri);

    boolean download(String fromUri);

    String getFilePath(String fromUri);
}
