/*
 * Exercises Playlist under Robolectric: how it steps between tracks under each repeat and shuffle
 * mode, how it builds tracks through its expanders, and how a PlaylistFile writes and reads a
 * playlist. The tracks and playlist helpers build the fixtures that every test starts from. The
 * save helper writes a playlist file that the persistence tests then read back.
 */
package com.solnelio.ayatquraniya;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String[] KINDS = {"asset", "remote", "live"};

    /**
     * Returns four parallel arrays: URIs, titles, descriptions and kinds, each of the given
     * length. Every third index, starting at 0, gets a bare file name, and the rest get a
     * localhost URL. The kinds cycle asset, remote, live, so size 3 gives {"clip0.ogg", ".../t1",
     * ".../t2"} with kinds asset, remote, live.
     */
    private static String[][] tracks(int size) {
        String[][] t = new String[4][size];
        for (int i = 0; i < size; i++) {
            t[0][i] = i % 3 == 0 ? "clip" + i + ".ogg" : "http://localhost:8000/t" + i;
            t[1][i] = "Title " + i;
            t[2][i] = "Description " + i;
            t[3][i] = KINDS[i % 3];
        }
        return t;
    }

    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        String[][] t = tracks(size);
        Playlist playlist = new Playlist.Expander("list", "Title").addTracks(t[0], t[1], t[2], t[3]).build();
        // The repeat mode is set after build(), so every test starts from the same built playlist
        // and changes only the mode.
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void repeatOffStopsAtBothEnds() {
        Playlist p = playlist(3, Playlist.RepeatMode.OFF);
        // The assertions show that the first advance of a freshly built playlist lands on index 0
        // and returns true.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());
        // A finished track and a manual skip both move forward by one under OFF: 0 to 1, then 1 to
        // 2.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // At the last index, both reasons return false and leave the index at 2, so OFF never
        // wraps.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void repeatOneTrackRepeatsOnlyWhenTheTrackEnds() {
        Playlist p = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        // Under ONE_TRACK, a track that ends keeps the index at 1. Only a MANUAL advance moves on.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK does not wrap on a manual skip: from the last index the advance fails and the
        // index stays at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAtBothEnds() {
        Playlist p = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps forward from the last index (2 to 0) and back from the first index (0
        // to 2).
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleModeWalksTheShuffleOrder() {
        Playlist p = playlist(5, Playlist.RepeatMode.ALL_TRACKS);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Under SHUFFLE the index follows positions in shuffleOrder, not numeric order. Starting
        // at 3, which is position 0, the advances visit 0, 4, 1 and 2, then wrap to 3 because the
        // mode is ALL_TRACKS.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(3, 0, 4, 1, 2));
        p.setCurrentIndex(3);
        int[] expected = {0, 4, 1, 2, 3};
        for (int index : expected) {
            assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(index, p.getCurrentIndex());
        }
        // From 3, the first in the shuffle order, previous wraps to 2, the last in that order.
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF, index 2 is last in the shuffle order, so advancing fails. Index 3 is
        // first in that order, so moving back fails.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(3);
        assertFalse(p.moveToPrevious());
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void shuffleMakesANewPermutationOfEveryIndex() {
        Playlist p = playlist(20, Playlist.RepeatMode.OFF);
        ArrayList<Integer> all = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            all.add(i);
        }
        // previous keeps the old list reference. If shuffle() reordered the list in place instead
        // of replacing it, previous would equal shuffleOrder and assertNotEquals would fail.
        ArrayList<Integer> previous = p.shuffleOrder;
        for (int round = 0; round < 3; round++) {
            p.shuffle();
            assertNotEquals(previous, p.shuffleOrder);
            // Sorting a copy and comparing it with 0..19 checks that every index appears exactly
            // once.
            ArrayList<Integer> sorted = new ArrayList<>(p.shuffleOrder);
            Collections.sort(sorted);
            assertEquals(all, sorted);
            previous = p.shuffleOrder;
        }
    }

    @Test
    public void expandersBuildTracksOfTheirKindAndCancelStopsABuild() {
        String[][] t = tracks(3);
        Playlist.Expander expander = new Playlist.Expander("list", "Title").addTracks(t[0], t[1], t[2], t[3]);
        Playlist built = expander.build();
        assertEquals(Playlist.Expander.State.FINISHED, expander.state);
        // With the tracks(3) kinds, item 0 is an asset and item 1 is remote and cacheable. Item 2
        // is live: it counts as remote but is not cacheable.
        assertTrue(built.getItem(0).isAsset());
        assertTrue(built.getItem(1).isCacheable());
        assertTrue(built.getItem(2).kind.isLive());
        assertFalse(built.getItem(2).isCacheable());
        assertTrue(built.getItem(2).isRemote());

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        playlistExpander.playlistId = "list";
        playlistExpander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlistExpander.setTracks(t[0], t[1], t[2], t[3]);
        // PlaylistExpander, given the same arrays, must produce equal items and carry over its
        // repeat mode.
        Playlist other = playlistExpander.build();
        assertEquals(built.items, other.items);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, other.repeatMode);

        Playlist.Expander cancelled = new Playlist.Expander("list", "Title").addTracks(t[0], t[1], t[2], t[3]);
        // Cancelling before build() makes build() return null and leaves the state at CANCELLED.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
        assertEquals(Playlist.Expander.State.CANCELLED, cancelled.state);
    }

    /** Writes the playlist as Audio366859_PlaylistManager.savePlaylist does. */
    private static Playlist.PlaylistFile save(Context context, Playlist playlist, String name) throws IOException {
        // The PlaylistFile is created from the playlist before anything is written. The timestamp
        // checked later lies within the window around this call.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(playlist);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(name, Context.MODE_PRIVATE)));
        file.write(out);
        // close() flushes the BufferedOutputStream. Without it, the buffered bytes might never
        // reach the file that the tests read back.
        out.close();
        return file;
    }

    @Test
    public void playlistFileRoundTripsEveryFieldAndItem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        p.subtitle = "Sub";
        p.artwork = "art.png";
        p.author = "Author";
        p.category = "Category";
        p.folder = "audio";
        p.sourceType = "resources";
        p.filter = "filter";
        p.className = Audio366859.class.getName();
        p.extra = null;
        p.getItem(1).artist = "Artist";
        p.getItem(1).album = "Album";
        p.getItem(1).year = "2001";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.playerState = AudioService.PlaybackState.Paused;
        p.setCurrentIndex(1);

        long before = System.currentTimeMillis();
        Playlist.PlaylistFile written = save(context, p, "Audio366859_playlist.json");
        long after = System.currentTimeMillis();
        assertTrue(written.timestamp >= before && written.timestamp <= after);
        // The bytes are read raw to confirm that the file is JSON whose "id" key holds the
        // playlist id.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                context.getFileStreamPath("Audio366859_playlist.json").toPath()), "UTF-8"));
        assertEquals("list", json.getString("id"));

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "Audio366859_playlist.json");
        assertEquals(Playlist.PlaylistFile.State.FINISHED, file.state);
        // The loaded timestamp must equal the written one, so the timestamp is stored in the file
        // rather than set again on load.
        assertEquals(written.timestamp, file.timestamp);
        // The playlist is rebuilt from the loaded file. Each pair below holds the original value
        // and the loaded value of one string field.
        Playlist loaded = new Playlist(file, context);
        String[][] fields = {
                {p.id, loaded.id}, {p.title, loaded.title}, {p.subtitle, loaded.subtitle},
                {p.artwork, loaded.artwork}, {p.author, loaded.author}, {p.category, loaded.category},
                {p.folder, loaded.folder}, {p.sourceType, loaded.sourceType}, {p.filter, loaded.filter},
                {p.className, loaded.className}};
        for (String[] field : fields) {
            assertEquals(field[0], field[1]);
        }
        // extra was set to null, and it must come back as null.
        assertNull(loaded.extra);
        assertEquals(p.items, loaded.items);
        assertEquals(p.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.matches(p));
    }

    @Test
    public void loadReportsMissingFileBadContentAndCancel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // A missing file must surface as FileNotFoundException, so callers can tell it apart
            // from content that is bad.
            new Playlist.PlaylistFile().load(context, "absent.json");
            fail("missing file loaded");
        } catch (FileNotFoundException expected) {
        }

        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // Truncated JSON that stops inside the items array.
        out.write("{\"id\": \"list\", \"items\": [".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        try {
            bad.load(context, "bad.json");
            fail("bad content loaded");
        } catch (FileNotFoundException e) {
            fail("bad content reported as missing");
        } catch (IOException expected) {
        }
        assertEquals(Playlist.PlaylistFile.State.FAILED, bad.state);

        save(context, playlist(3, Playlist.RepeatMode.OFF), "good.json");
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // A file already marked CANCELLED must not be read: the timestamp stays at its default of
        // 0 even though good.json is valid.
        cancelled.state = Playlist.PlaylistFile.State.CANCELLED;
        cancelled.load(context, "good.json");
        assertTrue(cancelled.isCancelled());
        assertEquals(0L, cancelled.timestamp);
    }
}
