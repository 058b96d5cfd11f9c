/*
 * Reads a remote track's tags on the worker thread; if the URL cannot be set as the source, the
 * retriever is released here and report hands the listener nulls.
 */
package com.solnelio.ayatquraniya;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file by its URL. */
public class RemoteTrackInfoLoader extends TrackInfoLoader<String> {

    public RemoteTrackInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            retriever = null;
        }
        return report(retriever);
    }
}
