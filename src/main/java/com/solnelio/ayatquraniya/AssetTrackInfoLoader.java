/*
 * Runs as TrackInfoLoader's background step for clips packed in the APK: the first descriptor
 * feeds a MediaMetadataRetriever, and report gets that retriever, or null once setDataSource has
 * thrown.
 */
package com.solnelio.ayatquraniya;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled clip through its asset file descriptor, which it closes. */
public class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetTrackInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            retriever = null;
        }
        // Closed on both paths, after setDataSource has read from it.
        try {
            fds[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return report(retriever);
    }
}
