package com.solnelio.ayatquraniya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The playlist screen and the playlist's load, expand and save path, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private Host host;
    private ActivityController<Audio366859> controller;
    private Audio366859 activity;

    @Before
    public void launch() {
        host = new Host();
        relaunch();
    }

    @After
    public void close() {
        host.close();
    }

    private void relaunch() {
        if (controller != null)
            controller.pause().stop().destroy();
        host.settle();
        controller = Robolectric.buildActivity(Audio366859.class).setup();
        activity = controller.get();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Menu optionsMenu() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private boolean checked(Menu menu, int parent, int id) {
        return menu.findItem(parent).getSubMenu().findItem(id).isChecked();
    }

    private File playlistFile() {
        return activity.getFileStreamPath("Audio366859_playlist.json");
    }

    private View row(int index) {
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        activity.recyclerView.layout(0, 0, 480, 800);
        return activity.recyclerView.findViewHolderForAdapterPosition(index).itemView;
    }

    private int currentRow() {
        for (int i = 0; i < 4; i++)
            if (row(i).isActivated())
                return i;
        return -1;
    }

    @Test
    public void firstLaunchExpandsTheTracksAndSavesThem() {
        assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
        TextView title = (TextView) row(2).findViewById(R.id.title);
        assertEquals("Ayah 3", title.getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(playlistFile().exists());
        assertEquals(PlaylistManagerStatus.SAVED, Audio366859_PlaylistManager.readStatus(activity));
    }

    @Test
    public void relaunchLoadsTheSavedListUntilItIsStale() throws Exception {
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals(0, currentRow());
        assertEquals("No track", text(R.id.track_title));
        relaunch();
        assertEquals(0, currentRow());
        // A file saved 25 hours ago is stale: the list is expanded from the tracks again.
        controller.pause().stop().destroy();
        controller = null;
        host.settle();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (FileOutputStream out = new FileOutputStream(playlistFile())) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        relaunch();
        assertEquals(-1, currentRow());
    }

    @Test
    public void refreshExpandsAndSavesAgain() {
        assertTrue(playlistFile().delete());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        host.settle();
        assertTrue(playlistFile().exists());
        assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void cancelBeforeLoadingIsReported() {
        Audio366859_PlaylistManager manager = host.service(Audio366859_PlaylistManager.class);
        manager.onStartCommand(new Intent(Audio366859_PlaylistManager.getActionPrefix() + "action.CANCEL", null, activity, Audio366859_PlaylistManager.class), 0, 100);
        manager.onStartCommand(Audio366859_PlaylistManager.buildLoadIntent(activity, "Audio366859_playlist.json"), 0, 101);
        host.until(() -> Audio366859_PlaylistManager.readStatus(activity) == PlaylistManagerStatus.CANCELLED_LOADING);
    }

    @Test
    public void indicatorsCycleTheModesAndKeepThemOnRecreate() {
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        int off = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track" };
        for (String toast : toasts) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        controller.recreate();
        activity = controller.get();
        shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        assertTrue(((PorterDuffColorFilter) shuffle.getColorFilter()).getColor() != off);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu menu = optionsMenu();
        assertTrue(checked(menu, R.id.shuffle_mode, R.id.shuffle_mode_on));
        assertTrue(checked(menu, R.id.repeat_mode, R.id.repeat_mode_single));
    }

    @Test
    public void menuSetsTheModes() {
        Menu menu = optionsMenu();
        assertTrue(checked(menu, R.id.shuffle_mode, R.id.shuffle_mode_off));
        assertTrue(checked(menu, R.id.repeat_mode, R.id.repeat_mode_off));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        menu = optionsMenu();
        assertTrue(checked(menu, R.id.shuffle_mode, R.id.shuffle_mode_on));
        assertTrue(checked(menu, R.id.repeat_mode, R.id.repeat_mode_all));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Ayat Quraniya", sent.getStringExtra(Intent.EXTRA_TEXT));
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(4);
        activity.onContextItemSelected(item);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Ayah 3 http://localhost:8765/audio/ayah_3.ogg", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private String longPress(int index) {
        assertTrue(row(index).performLongClick());
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < entries.getCount(); i++)
            titles.append(entries.getItem(i)).append('|');
        return titles.toString();
    }

    @Test
    public void longPressOffersTheTrackActions() {
        assertEquals("Track info|Download and play|Download|Cancel download|Delete from cache|Play|Pause|Stop|Play from the start|"
                + "Set as ringtone|Set as notification sound|Set as alarm sound|Share|", longPress(2));
        // The cache entries are for remote files only.
        assertEquals("Track info|Play|Pause|Stop|Play from the start|Set as ringtone|Set as notification sound|Set as alarm sound|Share|", longPress(3));
    }
}
