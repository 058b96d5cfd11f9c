/*
 * Drives AudioService directly under Robolectric. Tests call onStartCommand with action intents,
 * move the main looper's clock so the shadow media player prepares and finishes clips, and then
 * check the service's state and the local broadcasts it sent. setUp registers two asset clips with
 * the shadow player, keyed by their APK offset. It also installs a fresh AudioCacheMap under
 * "audio_cache.dat", so stored progress and cache flags can be read back, and records every
 * broadcast of the five watched actions. Each test hands the service a playlist through the static
 * setPlaylist before sending PLAY, and reads broadcasts only through last and count, which drain
 * the looper first.
 */
package com.solnelio.ayatquraniya;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * intent() appends the action name, such as PLAY or STOP, to this prefix.
     */
    private static final String ACTION = "com.solnelio.ayatquraniya.audio.action.";
    /**
     * Extra keys are built from this prefix, both those the tests put on intents and those they
     * read from broadcasts.
     */
    private static final String EXTRA = "com.solnelio.ayatquraniya.extra.";
    /**
     * The receiver in setUp listens for each of the five broadcast names under this prefix.
     */
    private static final String BROADCAST = "com.solnelio.ayatquraniya.broadcast.";
    /**
     * No media info is registered for this URL in setUp, so the remote test registers it before
     * playing.
     */
    private static final String REMOTE = "http://localhost:8765/audio/ayah_3.ogg";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every matching intent is stored in arrival order, so last can search from the end for the
     * newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The test keeps a reference to the map it registers, so it can read the progress the service
     * stores for a track's uri.
     */
    private AudioCacheMap cacheMap;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // Asset clips reach the player as a file descriptor of the APK plus an offset; the
        // descriptor object differs on every openFd, so sources are keyed by the offset alone.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        // MediaInfo takes a duration and a preparation delay: 1000 ms of audio that becomes ready
        // 100 ms after prepare. The tests rely on this with idle(100).
        addClip("ayah_1.ogg", new ShadowMediaPlayer.MediaInfo(1000, 100));
        addClip("ayah_2.ogg", new ShadowMediaPlayer.MediaInfo(2000, 100));
        // Registering a new map on each run means progress and cache flags start empty for every
        // test.
        cacheMap = new AudioCacheMap(null);
        AudioCacheService.registerMap("audio_cache.dat", cacheMap);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(BROADCAST + name);
        // Adding the default category lets broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is only created here; send calls onStartCommand on it directly, so no system
        // start is involved.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * The data source key passes through the transform set above, so it becomes "asset@" plus the
     * clip's offset. Registering the same clip again, as the failure test does, replaces its
     * earlier info.
     */
    private void addClip(String asset, ShadowMediaPlayer.MediaInfo info) throws IOException {
        AssetFileDescriptor afd = context.getAssets().openFd(asset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), info);
        // The key is already built from the offset, so the descriptor can be closed at once.
        afd.close();
    }

    /**
     * Track i gets the title "Ayah i+1". Files starting with "http" are typed remote and all
     * others asset, so a test can mix asset and remote tracks.
     */
    private static Playlist playlist(String id, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Ayah " + (i + 1);
            types[i] = files[i].startsWith("http") ? "remote" : "asset";
        }
        Playlist playlist = new Playlist.Expander(id, "Ayat").addTracks(files, titles, titles, types).build();
        // The pause test checks that the foreground notification's content intent opens the class
        // named here.
        playlist.className = Audio366859.class.getName();
        return playlist;
    }

    /**
     * Passing a negative index leaves out the TRACK_INDEX extra; PAUSE, STOP, NEXT and PREV are
     * sent this way.
     */
    private Intent intent(String action, int index) {
        Intent intent = new Intent(ACTION + action, null, context, AudioService.class);
        if (index >= 0)
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        return intent;
    }

    private void send(String action, int index) {
        // Each command uses flags 0 and start id 1.
        service.onStartCommand(intent(action, index), 0, 1);
    }

    /**
     * idleFor moves the looper clock forward and runs every message that falls due. This is how
     * the player's preparation delay and track completion happen in these tests.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    // LocalBroadcastManager delivers on the main looper.
    private Intent last(String name) {
        idle(0);
        // The search runs backwards, so the newest broadcast with this name is returned.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(BROADCAST + name))
                return broadcasts.get(i);
        return null;
    }

    private String lastText() {
        return last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
    }

    private int count(String name) {
        // Like last, this drains pending deliveries before counting.
        idle(0);
        int n = 0;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(BROADCAST + name))
                n++;
        return n;
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        Playlist list = playlist("list", "ayah_1.ogg", "ayah_2.ogg");
        AudioService.setPlaylist(list);
        send("PLAY", 1);
        // Before the 100 ms preparation delay has passed, the state is Preparing and the duration
        // reads -1.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals(-1, service.getDuration());
        idle(100);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        // 2000 is the duration registered for ayah_2 in setUp.
        assertEquals(2000, service.getDuration());
        assertEquals("Ayah 2", lastText());
        assertTrue(service.isPlaying());

        // OFF: the last track's end stops
        idle(2050);
        // idle(2050) runs past the 2000 ms clip. With the default repeat mode, ending the last
        // track stops playback and clears the text and position.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", lastText());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());

        // ALL_TRACKS: it wraps to the first track
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // idle(2150) covers 100 ms of preparation, 2000 ms of play and a 50 ms margin. After that
        // the list has wrapped to index 0, and its clip is still inside its own 100 ms
        // preparation.
        send("PLAY", 1);
        idle(2150);
        assertEquals(0, list.getCurrentIndex());
        assertEquals("ayah_1.ogg", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        idle(100);
        assertEquals(1000, service.getDuration());

        // ONE_TRACK: the same track plays again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 1150 ms covers ayah_1's 1000 ms, a new 100 ms preparation and a margin. The restart
        // raises TRACK_CHANGED by exactly one while the index stays 0.
        int tracks = count("TRACK_CHANGED");
        idle(1150);
        assertEquals(tracks + 1, count("TRACK_CHANGED"));
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void pauseStopAndTrackChangeKeepThePosition() {
        AudioService.setPlaylist(playlist("list", "ayah_1.ogg", "ayah_2.ogg"));
        send("PLAY", 0);
        // 100 ms of preparation plus 400 ms of play puts the position at 400 when PAUSE arrives.
        idle(500);
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals(Audio366859.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());

        send("PAUSE", -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertFalse(service.isActive());
        // Pausing stores the position as progress under the track's uri in the registered map.
        assertEquals(400, cacheMap.getItem("ayah_1.ogg").progress);
        // Play of the paused track resumes it where it was
        send("PLAY", 0);
        // Resuming the paused track is immediate, with no preparation step, so the state is
        // Playing without idling.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(400, service.getPosition());
        idle(200);
        send("STOP", -1);
        // STOP leaves the foreground state and stores 400 + 200 = 600 ms as the track's progress.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(600, cacheMap.getItem("ayah_1.ogg").progress);

        // Played again, the track starts from the kept position
        send("PLAY", 0);
        idle(100);
        // After its 100 ms preparation, the replayed track starts at the stored 600 ms rather than
        // at 0.
        assertEquals(600, service.getPosition());
        service.seekTo(100);
        // A seek is reported with a POSITION_CHANGED broadcast that carries the new position.
        assertEquals(100, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(100, service.getPosition());
        send("NEXT", -1);
        // NEXT stores the current 100 ms for ayah_1 before switching tracks.
        assertEquals(100, cacheMap.getItem("ayah_1.ogg").progress);
        assertEquals("ayah_2.ogg", service.getCurrentItem().uri);
        send("PREV", -1);
        idle(100);
        assertEquals("ayah_1.ogg", service.getCurrentItem().uri);
        // Back on ayah_1 after PREV, playback resumes from the 100 ms that NEXT stored.
        assertEquals(100, service.getPosition());
    }

    @Test
    public void remoteItemsStreamAndCachedOnesPlayTheirFile() throws IOException {
        // The stream's source is keyed by its URL, with a 3000 ms duration to tell it apart from
        // the cached file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(3000, 100));
        AudioService.setPlaylist(playlist("list", REMOTE));
        send("PLAY", 0);
        idle(100);
        assertTrue(service.isStreaming());
        assertEquals(3000, service.getDuration());
        send("STOP", -1);

        // An empty file is enough here, since the shadow player only looks up the path it is
        // given.
        File file = new File(context.getFilesDir(), "ayah_3.ogg");
        new FileOutputStream(file).close();
        cacheMap.setFilePath(REMOTE, file.getPath());
        cacheMap.setCacheFlag(REMOTE, true);
        // The distinct 3100 ms duration shows that the player received the cached file's path and
        // not the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3100, 100));
        send("PLAY", 0);
        idle(100);
        assertFalse(service.isStreaming());
        assertEquals(3100, service.getDuration());
    }

    @Test
    public void playerFailuresBroadcastTheirMessage() throws IOException {
        AssetFileDescriptor afd = context.getAssets().openFd("ayah_2.ogg");
        // Setting ayah_2 as the data source throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new IOException("bad file"));
        afd.close();
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 100);
        // An error with what 1 and extra 0 fires once playback reaches 300 ms.
        failing.scheduleErrorAtOffset(300, 1, 0);
        // This re-registers ayah_1, replacing the info from setUp with the failing one.
        addClip("ayah_1.ogg", failing);
        AudioService.setPlaylist(playlist("list", "ayah_1.ogg", "ayah_2.ogg"));

        // Setting the source fails
        send("PLAY", 1);
        // A failed source set stops playback at once, without idling the looper.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The ERROR broadcast is the newest of all recorded broadcasts, not only the newest of its
        // kind.
        assertSame(last("ERROR"), broadcasts.get(broadcasts.size() - 1));
        // The message is built from the failing track's title.
        assertEquals("Unable to play Ayah 2", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // The player reports an error while playing
        send("PLAY", 0);
        idle(100);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Another 300 ms of play reaches the scheduled error offset.
        idle(300);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Ayah 1", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsLoad() throws InterruptedException {
        // Playlist "a" is current when a PLAY for playlist "b" arrives.
        AudioService.setPlaylist(playlist("a", "ayah_1.ogg"));
        Intent load = Audio366859_PlaylistManager.buildLoadIntent(context, "Audio366859_playlist.json");
        Intent play = intent("PLAY", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", "b");
        play.putExtra(EXTRA + "TITLE", "Ayah 2");
        // The PendingIntent carries the manager's load intent for the JSON file, so the service
        // can ask for list "b" to be loaded.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, 0));
        service.onStartCommand(play, 0, 1);
        // Firing the pending intent records the load intent as the next service the application
        // started.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("Ayah 2", service.getTrackTitle());
        assertEquals("Ayah 2", lastText());
        // Until list "b" arrives, only the title from the intent is shown and there is no current
        // item.
        assertNull(service.getCurrentItem());

        // A playlist with the other id "c" does not satisfy the waiting PLAY, so the service stays
        // Stopped.
        AudioService.setPlaylist(playlist("c", "ayah_1.ogg", "ayah_2.ogg"));
        idle(0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // The manager hands the loaded list over from its worker thread
        final Playlist loaded = playlist("b", "ayah_1.ogg", "ayah_2.ogg");
        // setPlaylist is called from a separate thread, and the test joins it before idling the
        // main looper.
        Thread manager = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.setPlaylist(loaded);
            }
        });
        manager.start();
        manager.join();
        // idle(100) covers the 100 ms preparation of the waiting track.
        idle(100);
        assertSame(loaded, service.getPlaylist());
        // Index 1 comes from the TRACK_INDEX of the PLAY that was waiting.
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Ayah 2", service.getTrackTitle());
    }
}
