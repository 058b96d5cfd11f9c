/*
 * Drives one MediaPlayer through Stopped, Preparing, Playing and Paused, copying each state into
 * the held playlist and a STATE_CHANGED broadcast. onStartCommand dispatches the five actions;
 * play chooses between resuming, seeking and a fresh start, and startTrack discards the old
 * player, picks the data source and prepares asynchronously so onPrepared can seek to the stored
 * position and start. Positions are kept in the cache map registered under audio_cache.dat, and
 * onCompletion asks the playlist to advance. The static playlist and instance let setPlaylist,
 * called from another thread, start a PLAY that was waiting for its list.
 */
package com.solnelio.ayatquraniya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the items of the playlist it holds with a MediaPlayer: asset items from the APK, items the
 * shared audio cache holds from their files, remote and live items by URL. Bound by the activity
 * and started with the PLAY, PAUSE, STOP, PREV and NEXT actions; it reports through local
 * broadcasts and keeps each item's position in the shared cache map.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Names go out as the STATE extra through name(), so renaming a constant changes what
     * receivers read.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.solnelio.ayatquraniya.audio.action.";
    private static final String BROADCAST_PREFIX = "com.solnelio.ayatquraniya.broadcast.";
    private static final String EXTRA_PREFIX = "com.solnelio.ayatquraniya.extra.";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Differs from the cache services' IDs, so the playback notification is separate.
     */
    private static final int NOTIFICATION_ID = 0x5a7e02;

    // The playlist outlives the service: the playlist manager hands it over statically.
    private static volatile Playlist playlist;
    /**
     * Set in onCreate and cleared in onDestroy only while still this object, so setPlaylist can
     * reach the running service.
     */
    private static AudioService instance;
    // A PLAY that waits for its playlist (PLAYLIST_ID) to be loaded.
    private static volatile String pendingPlaylistId;
    /**
     * -1 when the PLAY named no track, which play treats as resume-or-startIndex.
     */
    private static int pendingIndex;
    /**
     * Shown by getTrackTitle while the pending playlist loads.
     */
    private static String pendingTitle;

    /** The track PLAY falls back to when its TRACK_INDEX is missing or -1 and nothing is paused. */
    int startIndex;
    /** When set, a PLAY of the track already playing restarts it from the start; otherwise it goes on. */
    private boolean autoRestart;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; seek, resume, position and duration check it
     * because a MediaPlayer rejects those calls before it is prepared.
     */
    private boolean prepared;
    /**
     * True only when the item is neither an asset nor a cached file that exists.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * The playlist's key for the item, used to find its cached file and stored position.
     */
    private String currentKey;

    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // Only a handover whose id matches the waiting PLAY starts playback; any other just
        // replaces the held list.
        if (newPlaylist != null && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            // Read now, since a later PLAY may overwrite pendingIndex before the posted runnable
            // runs.
            final int index = pendingIndex;
            // The manager calls this from its worker thread; the player lives on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // If the service was destroyed meanwhile, the waiting PLAY is dropped.
                    if (instance != null)
                        instance.play(index);
                }
            });
        }
    }

    /** The expanded list's size may differ from the held one's shuffle order: it is made anew. */
    static void onPlaylistExpanded(Playlist expanded) {
        Playlist held = playlist;
        if (held != null && held.matches(expanded)) {
            // Cleared, then refilled by shuffle only in SHUFFLE mode; in sequential mode it stays
            // empty.
            held.shuffleOrder = new ArrayList<>();
            if (held.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                held.shuffle();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
            onPlayIntent(intent);
        else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (getPrevAction().equals(action) || getNextAction().equals(action)) {
            // moved is false with no playlist or when the playlist reports it could not move.
            boolean moved = playlist != null && (getPrevAction().equals(action) ? playlist.moveToPrevious() : playlist.advance(Playlist.AdvanceReason.MANUAL));
            // Stopped, only the cursor moves; the list redraws on the state broadcast.
            if (moved && state == PlaybackState.Stopped)
                setState(PlaybackState.Stopped);
            else if (moved)
                startTrack(playlist.getCurrentIndex());
        }
        // Not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Saved while the player still exists, since releasePlayer clears prepared.
        storeProgress();
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // For example, a PLAY for list "b" while "a" is held records the index and waits; a PLAY
        // without PLAYLIST_ID plays from the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another playlist: the manager reloads it and hands it over through setPlaylist.
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            pendingPlaylistId = playlistId;
            sendText(pendingTitle != null ? pendingTitle : "");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    // Asks the manager to reload; a matching setPlaylist later calls play. Without
                    // a load intent the PLAY waits for a matching handover.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Cleared so getTrackTitle falls back to the current item.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null)
            return;
        // A missing TRACK_INDEX arrives as -1: a paused track resumes, otherwise startIndex plays.
        if (index < 0) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // Same uri, ignoring case and a trailing slash, while not stopped: only the cursor moves.
        // While playing with autoRestart off, or while preparing, nothing else happens.
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused)
                resume();
            else if (autoRestart && prepared)
                seekTo(0);
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // Stored before the release so the outgoing track keeps its position.
        storeProgress();
        releasePlayer();
        // Cleared so getTrackTitle now reports the new item.
        pendingPlaylistId = null;
        playlist.setCurrentIndex(index);
        currentItem = item;
        currentKey = playlist.getItemKey(index);
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        // Sent before the source is set, so listeners update even when the track then fails.
        send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        sendText(getTrackTitle());
        try {
            AudioCacheMap map = getCacheMap();
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder "f" and uri "a.mp3" this opens "f/a.mp3"; an empty folder opens
                // "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player keeps its own reference, so the descriptor may be closed once
                // setDataSource returns.
                afd.close();
            } else if (map.isInCache(currentKey) && new File(map.getFilePath(currentKey)).exists()) {
                player.setDataSource(map.getFilePath(currentKey));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // onPrepared or onError follows on the main thread.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Live items always start at 0; a stored position of 0 or one not below the duration also
        // starts from the beginning.
        int position = currentItem.kind.isLive() ? 0 : getCacheMap().getItem(currentKey).progress;
        if (position > 0 && position < mp.getDuration())
            mp.seekTo(position);
        mp.start();
        setState(PlaybackState.Playing);
        // Foreground only while playing; pause drops foreground but keeps the notification.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reset so a finished track starts from the beginning next time.
        getCacheMap().updateProgress(currentKey, 0);
        releasePlayer();
        // When the playlist does not advance, playback stops and the service stops itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
            startTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    private void fail() {
        // Read before stop clears pendingPlaylistId, so a waiting title still names the error.
        String title = getTrackTitle();
        // Released first: a failed player has no position to keep.
        releasePlayer();
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        send(intent);
    }

    private void pause() {
        // Preparing or paused tracks are left alone.
        if (state != PlaybackState.Playing)
            return;
        player.pause();
        storeProgress();
        setState(PlaybackState.Paused);
        stopForeground(false);
    }

    private void resume() {
        // A track still preparing cannot resume; onPrepared starts it.
        if (player == null || !prepared)
            return;
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void stop() {
        pendingPlaylistId = null;
        storeProgress();
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendText("");
        stopForeground(true);
        // The service ends once no client is bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void storeProgress() {
        // Live items and unprepared players store nothing.
        if (player != null && prepared && currentKey != null && !currentItem.kind.isLive())
            getCacheMap().updateProgress(currentKey, player.getCurrentPosition());
    }

    private AudioCacheMap getCacheMap() {
        // The registry shares one map with the cache services, so positions and downloads meet in
        // the same object.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        if (map == null) {
            map = new AudioCacheMap(null);
            try {
                // Any IOException, a missing file included, leaves an empty map; registering it
                // makes later calls reuse it.
                map.load(this, CACHE_FILE, new CancelFlag());
            } catch (IOException e) {
                // No file yet: positions go into the new map.
            }
            AudioCacheService.registerMap(CACHE_FILE, map);
        }
        return map;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        send(intent);
    }

    private void sendText(String text) {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Reopens the playlist's activity, or the app's launcher activity when the list names none.
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The notification reopens the playlist's activity when it names one, otherwise the
        // launcher activity.
        Intent open = playlist != null && playlist.className != null
                ? new Intent().setClassName(this, playlist.className)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setShowWhen(false)
                .build();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setAutoRestart(boolean autoRestart) {
        this.autoRestart = autoRestart;
    }

    PlaybackState getState() {
        return state;
    }

    int getPosition() {
        // -1 when no prepared player exists.
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Free to take a new track: true unless it holds a paused one. */
    boolean isActive() {
        return state != PlaybackState.Paused;
    }

    boolean isStreaming() {
        return streaming;
    }

    boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    String getTrackTitle() {
        // A waiting playlist's title wins over the current item while it loads.
        if (pendingPlaylistId != null && pendingTitle != null)
            return pendingTitle;
        return currentItem != null ? currentItem.title : "";
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void seekTo(int millis) {
        if (player == null || !prepared)
            return;
        // Broadcast with the requested millis, not the position the player settles on.
        player.seekTo(millis);
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
        send(intent);
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Kept on the playlist, so the mode follows the list rather than the service.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
