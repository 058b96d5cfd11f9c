package com.solnelio.ayatquraniya;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * A list of AudioItems and the order it is played in: sequential, or the shuffle order (a
 * permutation of all indexes); the repeat mode decides what happens at either end.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Random source of this session's shuffles. resetSession drops it, so the shuffles after a
     * new playlist reaches the service come from a fresh seed.
     */
    private static Random sessionRandom;

    public String id, title, subtitle, artwork, author, category, folder, sourceType, filter,
            extra, className;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist read by file.load.
     */
    Playlist(PlaylistFile file, Context context) {
        Playlist loaded = file.playlist;
        id = loaded.id;
        title = loaded.title;
        subtitle = loaded.subtitle;
        artwork = loaded.artwork;
        author = loaded.author;
        category = loaded.category;
        folder = loaded.folder;
        sourceType = loaded.sourceType;
        filter = loaded.filter;
        extra = loaded.extra;
        className = loaded.className;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        playerState = loaded.playerState;
        currentIndex = loaded.currentIndex;
    }

    static void resetSession() {
        sessionRandom = null;
    }

    /**
     * The app's playlist is declared by its track resources: it is expanded from them and saved,
     * so it goes through Audio366859_PlaylistManager's load, expand and save path.
     */
    static boolean hasSavedPlaylist(Context context) {
        return context.getResources().getStringArray(R.array.Audio366859_track_files).length > 0;
    }

    /** Same list identity: the same id. */
    boolean matches(Playlist other) {
        return other != null && ObjectUtils.equalsSafe(id, other.id);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key the audio cache keeps the item under: its uri. */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A new random order of every index. */
    void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (sessionRandom == null) {
            sessionRandom = new Random();
        }
        Collections.shuffle(order, sessionRandom);
        shuffleOrder = order;
    }

    /** Position of the current track in the play order, -1 when there is none. */
    private int position() {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private void moveTo(int position) {
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track of the play order. ONE_TRACK stays on the track only when it ended;
     * at the end ALL_TRACKS wraps and the others return false, leaving the index as it was.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED &&
                isValidIndex(currentIndex)) {
            return true;
        }
        int next = position() + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        moveTo(next);
        return true;
    }

    /** Moves to the previous track of the play order; only ALL_TRACKS wraps at the start. */
    boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int previous = position() - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = items.size() - 1;
        }
        moveTo(previous);
        return true;
    }

    /**
     * A playlist saved as JSON in the app's files dir. state follows the read or write; another
     * thread may set it to CANCELLED, which stops a load.
     */
    static class PlaylistFile {

        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("subtitle", playlist.subtitle);
                json.put("artwork", playlist.artwork);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("folder", playlist.folder);
                json.put("sourceType", playlist.sourceType);
                json.put("filter", playlist.filter);
                json.put("extra", playlist.extra);
                json.put("className", playlist.className);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("description", item.description);
                    o.put("kind", item.kind.name());
                    items.put(o);
                }
                json.put("items", items);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playerState", playlist.playerState.name());
                json.put("currentIndex", playlist.currentIndex);
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads the file; FileNotFoundException when it is absent, IOException when its content
         * is not a playlist. A CANCEL before or during the read ends it with state CANCELLED.
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = string(json, "id");
                loaded.title = string(json, "title");
                loaded.subtitle = string(json, "subtitle");
                loaded.artwork = string(json, "artwork");
                loaded.author = string(json, "author");
                loaded.category = string(json, "category");
                loaded.folder = string(json, "folder");
                loaded.sourceType = string(json, "sourceType");
                loaded.filter = string(json, "filter");
                loaded.extra = string(json, "extra");
                loaded.className = string(json, "className");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
                            string(o, "description"), AudioItem.Kind.valueOf(o.getString("kind")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    loaded.items.add(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    loaded.shuffleOrder.add(order.getInt(i));
                }
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                loaded.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        private static String string(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }

    /**
     * Builds a playlist from track arrays (file names or URLs, titles, descriptions and
     * Audio366859_track_types values); cancel() stops a build running on another thread.
     */
    static class Expander {

        enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        final String id, title;
        String subtitle, artwork, author, category;
        volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private String[] files, titles, descriptions, types;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The playlist, with a fresh shuffle order; null when cancelled. */
        Playlist build() {
            if (cancelled) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        state = State.CANCELLED;
                        return null;
                    }
                    playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.kindOf(types[i])));
                }
            }
            playlist.shuffle();
            state = cancelled ? State.CANCELLED : State.FINISHED;
            return cancelled ? null : playlist;
        }

        void cancel() {
            cancelled = true;
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * The activity's playlist skeleton or, with setTracks, the whole playlist; built by an
     * Expander, then given the modes and class name.
     */
    static class PlaylistExpander {

        enum ExpandState { DEFAULT }

        String playlistId, className;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ExpandState loadMode = ExpandState.DEFAULT;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private String[] files, titles, descriptions, types;

        PlaylistExpander(Context context) {
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        Playlist build() {
            Playlist playlist = new Expander(playlistId, null)
                    .addTracks(files, titles, descriptions, types).build();
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            return playlist;
        }
    }
}
