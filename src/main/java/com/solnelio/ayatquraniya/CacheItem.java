package com.solnelio.ayatquraniya;

/** The cache state of one audio URI: its status, cache flag, cached file and stored playback position (ms). */
public class CacheItem {
    public enum ItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public ItemStatus status = ItemStatus.NONE;
    public boolean pinned;
    public String filePath = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
