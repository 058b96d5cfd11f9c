package com.solnelio.ayatquraniya;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.solnelio.ayatquraniya.CacheItem.ItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache state of audio URIs, kept per URI as a CacheItem. It is read and changed from several
 * threads (services, loader, saver, updater), so every access holds the map's lock. Saved in the
 * app's files dir as: int count, then per item UTF uri, UTF status, boolean pinned, UTF path,
 * int progress.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    AudioCacheManager.StatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public static String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.solnelio.ayatquraniya/cache/audio").getAbsolutePath();
    }

    // One file per URI: a name-based UUID of the URI, with the URI's file extension.
    public String generateFilePath(String fromUri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(Charset.forName("UTF-8"))).toString();
        return new File(getCacheDirectory(), extension.length() > 0 ? name + "." + extension : name).getAbsolutePath();
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.pinned = item.pinned;
        copy.filePath = item.filePath;
        copy.progress = item.progress;
        return copy;
    }

    // The item of fromUri, created when the map does not track it yet. Callers hold the lock.
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    // A copy of the item, or CacheItem.empty() when the URI is not tracked.
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    public synchronized ItemStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : ItemStatus.NONE;
    }

    // Whether the map tracks fromUri at all.
    public synchronized boolean isDownloading(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isInCache(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.pinned && item.filePath != null && item.filePath.length() > 0;
    }

    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    public void setItemStatus(String fromUri, ItemStatus status) {
        synchronized (this) {
            obtain(fromUri).status = status;
        }
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    public synchronized void setCacheFlag(String fromUri, boolean pinned) {
        obtain(fromUri).pinned = pinned;
    }

    public synchronized void updateProgress(String fromUri, int positionMillis) {
        obtain(fromUri).progress = positionMillis;
    }

    // A file the item held before at another path is deleted; deleteListener hears the result.
    public void setFilePath(final String fromUri, String path) {
        final String oldPath;
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            oldPath = item.filePath;
            item.filePath = path;
        }
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleteResult(fromUri, oldPath, result);
                }
            }).execute(oldPath);
        }
    }

    // Adds the entries of other that this map lacks; where both track a URI, this map's entry is kept.
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized ArrayList<Map.Entry<String, CacheItem>> snapshot() {
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copyOf(entry.getValue())));
        return entries;
    }

    /**
     * Reads the file into this map. A missing file throws FileNotFoundException, bad content an
     * IOException; a cancelled load returns early and leaves the map unchanged.
     */
    public void load(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        Map<String, CacheItem> loaded = new LinkedHashMap<>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            int count = in.readInt();
            if (count < 0)
                throw new IOException("Bad cache file " + filename);
            for (int i = 0; i < count; i++) {
                if (cancelSignal != null && cancelSignal.isCancelled())
                    return;
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = ItemStatus.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
                loaded.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + filename, e);
        } finally {
            in.close();
        }
        synchronized (this) {
            items.putAll(loaded);
        }
    }

    /**
     * Writes the map to the file, through a temporary file so that a cancelled or failed save
     * leaves the previous file in place. Returns false when cancelled.
     */
    public boolean save(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        ArrayList<Map.Entry<String, CacheItem>> entries = snapshot();
        File tempFile = context.getFileStreamPath(filename + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
        boolean written = false;
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (cancelSignal != null && cancelSignal.isCancelled())
                    return false;
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.filePath != null ? item.filePath : "");
                out.writeInt(item.progress);
            }
            out.close();
            out = null;
            written = tempFile.renameTo(context.getFileStreamPath(filename));
            if (!written)
                throw new IOException("Unable to write " + filename);
            return true;
        } finally {
            if (out != null)
                out.close();
            if (!written)
                tempFile.delete();
        }
    }
}
