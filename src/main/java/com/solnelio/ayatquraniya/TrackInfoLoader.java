package com.solnelio.ayatquraniya;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that look up track info for the info dialog. Results reach the listener on
 * the task's worker thread, and never once the task is cancelled.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Void> {

    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    private static final int[] KEYS = {
        MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
        MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR
    };

    private final Listener listener;

    TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    /**
     * Hands the tags of the retriever's track to the listener and releases the retriever. A null
     * retriever (the source could not be set) or a failed read hands over nulls.
     */
    Void report(MediaMetadataRetriever retriever) {
        String[] tags = new String[KEYS.length];
        if (retriever != null) {
            try {
                for (int i = 0; i < KEYS.length; i++)
                    tags[i] = retriever.extractMetadata(KEYS[i]);
            } catch (RuntimeException e) {
                e.printStackTrace();
                tags = new String[KEYS.length];
            }
            release(retriever);
        }
        if (!isCancelled())
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        return null;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
