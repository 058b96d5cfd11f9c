/*
 * Drives the playback screen of Audio366859 through its views and menu. Host registers the bundled
 * clips of 1500 ms and 2000 ms with no preparation delay, and runs the started services and the
 * main looper after each action. Running time comes from text views, and playing state from which
 * of the pause and play buttons is visible. After each test the activity is paused, stopped and
 * destroyed before host.close, so the activity ends before its services are destroyed.
 */
package com.solnelio.ayatquraniya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** The playback jobs as a user runs them on the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {

    private Host host;
    private ActivityController<Audio366859> controller;
    private Audio366859 activity;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        host.registerClips();
        controller = Robolectric.buildActivity(Audio366859.class).setup();
        activity = controller.get();
        // Settling creates and runs the services the activity started, so the first row is ready
        // to play.
        host.settle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.close();
    }

    private void tapRow(int row) {
        // Scrolling and settling first gives the row a bound view holder to click.
        activity.recyclerView.scrollToPosition(row);
        host.settle();
        activity.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertPlaying(boolean playing) {
        assertEquals(playing, shown(R.id.pause));
        assertEquals(!playing, shown(R.id.play));
    }

    @Test
    public void tapPausePlayAndStop() {
        tapRow(0);
        assertEquals("Ayah 1", text(R.id.track_title));
        // The 1500 ms clip shows as 0:01, so the half second is dropped from the display.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertPlaying(true);
        advance(1000);
        assertEquals("0:01", text(R.id.time_current));

        // Pause: the running time blinks while the clock goes on
        click(R.id.pause);
        assertPlaying(false);
        // While paused, the running time alternates every 500 ms: hidden at 500, shown at 1000 and
        // hidden again at 1500.
        advance(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        advance(500);
        assertTrue(shown(R.id.time_current));
        advance(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Play resumes where it was, steady
        click(R.id.play);
        assertPlaying(true);
        assertTrue(shown(R.id.time_current));
        // Playback resumes at the paused second, and the time stops blinking.
        assertEquals("0:01", text(R.id.time_current));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertPlaying(false);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void nextPrevAndSeekBar() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Ayah 2", text(R.id.track_title));
        // ayah_2's 2000 ms shows as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        click(R.id.prev);
        assertEquals("Ayah 1", text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true seeks in the same way a drag by the user would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.settle();
        assertTrue(host.service(AudioService.class).getPosition() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // The last row, the live stream, served as a one-second source
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/live"), new ShadowMediaPlayer.MediaInfo(1000, 0));

        // OFF: the last track's end stops
        tapRow(3);
        assertEquals("Live recitation", text(R.id.track_title));
        // 1100 ms is more than the stream's 1000 ms.
        advance(1100);
        assertPlaying(false);
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));

        // ALL_TRACKS: it wraps to the first track
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        tapRow(3);
        advance(1100);
        assertEquals("Ayah 1", text(R.id.track_title));
        assertPlaying(true);

        // ONE_TRACK: the first track (1.5 s) plays again instead of moving on
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        // 1600 ms goes past the 1500 ms clip, so the same track restarts and the time reads 0:00.
        advance(1600);
        assertEquals("Ayah 1", text(R.id.track_title));
        assertPlaying(true);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void playerErrorShowsItsMessage() {
        // Setting row 2's remote URL as a source throws, so the title shows the error string
        // formatted with "Ayah 3".
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/ayah_3.ogg"), new IOException("boom"));
        tapRow(2);
        assertEquals(activity.getString(R.string.error_playing_track, "Ayah 3"), text(R.id.track_title));
        assertPlaying(false);
    }
}
