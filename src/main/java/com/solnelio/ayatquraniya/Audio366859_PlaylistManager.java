/*
 * Runs playlist work on the IntentService worker thread, one request at a time. LOAD reads a saved
 * playlist file and can reject it as too old, EXPAND builds a larger playlist from the current one
 * plus four string-array resources, and SAVE writes the current playlist to an app-private file.
 * Each step records a status in a field and in shared preferences, so the static query methods can
 * report progress to other components. The working playlist lives in a static field, so EXPAND and
 * SAVE need an earlier LOAD or setCurrentPlaylist. Results go out as local broadcasts; CANCEL acts
 * in onStartCommand, on the main thread.
 */
package com.solnelio.ayatquraniya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves AudioService's playlist
 */
public class Audio366859_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance. It is set by a successful LOAD, by a
     * successful EXPAND and by setCurrentPlaylist, and it is what EXPAND and SAVE work on.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread to
     * decide whether a file may be cancelled.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
     * can mark the in-flight file or expander as cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Expander playlistExpander;

    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL in onStartCommand and not cleared afterwards, so it holds for every
     * later request this instance handles.
     */
    private volatile boolean cancelled;

    public Audio366859_PlaylistManager() {
        super("Audio366859_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the expiry check. An intent without that extra gets
     * the one-day default in onHandleIntent. The action is the prefix plus "action.LOAD", which
     * matches the literal tested there.
     */
    static Intent buildLoadIntent (final Context context, final String filename) {
        final Intent intent = new Intent(getActionPrefix() +
                "action.LOAD", null, context, Audio366859_PlaylistManager.class);
        intent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads playlist file into a Playlist object.
     * Returns the playlist if it could be loaded and had not expired. Otherwise, returns null as
     * playlist and sets the appropriate status.
     * @param filename Name of the playlist file
     * @param maxAgeMillis If greater than zero, the time since the playlist was saved
     *                     must be within this value
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Stored in the field before loading so that a CANCEL arriving on the main thread can
        // reach this file while load runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or FAILED load returns null without changing the status; the caller
                // checks for cancellation itself.
                if (!playlistFile.isCancelled() &&
                        playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
                    final long ageMillis = now - playlistFile.timestamp;
                    // Example: with a max age of 86,400,000 ms, a file saved 90,000,000 ms ago is
                    // STALE. A negative age, from a timestamp later than now, is also STALE. A max
                    // age of 0 or less accepts any age.
                    if (maxAgeMillis > 0L &&
                        (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // Make loaded playlist the service's current playlist
                        AudioService.setPlaylist(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }

    static PlaylistManagerStatus readStatus(final ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        // The preferences file is named by the action prefix without its trailing dot,
        // "com.solnelio.ayatquraniya.Audio366859.PlaylistManager", the same file setStatus writes.
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                getActionPrefix().substring(
                        0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // valueOf needs the stored text to be a constant name, which holds because
                // setStatus stores status.name(). A missing key leaves UNKNOWN.
                status = PlaylistManagerStatus.valueOf(
                        sharedPreferences.getString("STATUS",
                                PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Prefix used by all actions and broadcasts.
     * @return Prefix
     */
    public static String getActionPrefix() {
        return "com.solnelio.ayatquraniya.Audio366859.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist (SAVE before any playlist exists) or a null or empty filename is
        // reported as ERROR_SAVING without opening a file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // With the status at SAVING, onDestroy leaves this file's state alone, so a write under
        // way is not marked cancelled.
        setStatus(PlaylistManagerStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
                DataOutputStream outputStream = null;
                try {
                    outputStream = new DataOutputStream(
                            new BufferedOutputStream(
                                    openFileOutput(filename, MODE_PRIVATE)));
                    playlistFile.write(outputStream);
                    playlistFile.state = Playlist.PlaylistFile.State.FINISHED;
                } catch (IOException e) {
                    playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                    // Rethrown after marking the file FAILED so that the outer catch reports
                    // ERROR_SAVING.
                    throw e;
                } finally {
                    if (outputStream != null) {
                        try {
                            // Flushing the buffered stream before closing pushes the last buffered
                            // bytes to the file; the nested finally closes the stream even if
                            // flush throws.
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                    }
                }

                setStatus(PlaylistManagerStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * Writes the in-memory field and the shared preference. commit() writes synchronously, so
     * readStatus in another component sees the new value once this returns; that blocking is
     * acceptable on the worker thread.
     */
    private void setStatus(final PlaylistManagerStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers set the specific error status before
     * calling this. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so any component with a
     * ContextWrapper can call them without a service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through this
        // local manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a playlist file still in progress, unless it is being saved
        if (playlistFile != null && status != PlaylistManagerStatus.SAVING &&
                (playlistFile.state == Playlist.PlaylistFile.State.PENDING ||
                        playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // An expander is cancelled only while PENDING or RUNNING; a finished one is left as it is.
        if (playlistExpander != null &&
                    (playlistExpander.state == Playlist.Expander.State.PENDING ||
                        playlistExpander.state == Playlist.Expander.State.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        Intent broadcast;

        if (intent != null) {
            final String action = intent.getAction();
            // Each action literal equals getActionPrefix() plus "action.LOAD", "action.EXPAND",
            // "action.SAVE" or "action.CANCEL".
            if ("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is set before validating the extras, so isLoadingOrExpanding reports
                // busy from the start of the request.
                setStatus(PlaylistManagerStatus.LOADING);

                String filename = intent.getStringExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(
                        "com.solnelio.ayatquraniya.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a load cut short is reported
                    // as CANCELLED_LOADING even if it produced a playlist.
                    if (cancelled || (playlistFile != null &&
                            playlistFile.isCancelled()) || (
                            playlistExpander != null && playlistExpander.isCancelled())) {
                        // If loading/expanding was cancelled notify to ui
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Expiration or error should be notified to ui
                        broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        // Save loaded playlist
                        currentPlaylist = playlist;

                        // Broadcast that playlist is ready & has been loaded.
                        Intent intentLoaded = new Intent();
                        intentLoaded.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_LOADED");
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentLoaded.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.FILENAME", filename);
                        intentLoaded.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(intentLoaded);

                    }
                }

            } else if ("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistManagerStatus.EXPANDING);

                Resources resources;
                Playlist expandedPlaylist;
                // This local shadows the static field of the same name; this.currentPlaylist
                // further down still refers to the static field.
                final Playlist currentPlaylist = getCurrentPlaylist();
                // Captured before expansion, so every error or cancel broadcast names the playlist
                // that was to be expanded.
                final String rootId = currentPlaylist != null ? currentPlaylist.id : null;
                if (currentPlaylist != null) {
                    // Each of the four ids falls back to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(
                            "com.solnelio.ayatquraniya.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.solnelio.ayatquraniya.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.solnelio.ayatquraniya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.solnelio.ayatquraniya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set and a filename that is not empty; a
                    // null filename passes this test and savePlaylist then reports ERROR_SAVING.
                    boolean saveExpanded = !"".equals(filename) &&
                            intent.getBooleanExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    expandedPlaylist = null;
                    // A cancel before this point skips building the expander entirely.
                    if (cancelled) {
                        // If expansion was cancelled notify to ui
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null &&
                            (resources = getResources()) != null) {
                        // Expand current playlist
                        playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.subtitle = currentPlaylist.subtitle;
                            playlistExpander.artwork = currentPlaylist.artwork;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.category = currentPlaylist.category;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }

                    // Cancellation takes precedence over the result, which may be incomplete
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // If expansion was cancelled notify to ui
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rootId);
                    } else if (expandedPlaylist != null) {
                        // Order after success: status EXPANDED, AudioService notified, static
                        // playlist replaced, PLAYLIST_EXPANDED broadcast, then the optional save
                        // of the expanded playlist.
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        // Notify AudioService of the expansion
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast that playlist is ready & has been expanded.
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() +
                                    "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist means a later SAVE or EXPAND works on
                            // the expanded playlist, not the one that was loaded.
                            this.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveExpanded) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        // Errors should be notified to ui
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, rootId);
                    }

                } else {
                    // Errors should be notified to ui
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, rootId);
                }

            } else if ("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever the static playlist holds at this moment; if none exists,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(
                        getCurrentPlaylist(), intent.getStringExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.FILENAME"));
            } else if ("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL here can
        // reach a load or expansion already running on the worker thread.
        if (intent != null) {
            if ("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() with no start id stops the service even with requests still queued;
                // onDestroy then cancels whatever remains in progress.
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to the superclass and queued; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
