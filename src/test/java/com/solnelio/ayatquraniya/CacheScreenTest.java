/*
 * Runs the cache jobs of Audio366859's context menu against a local HTTP server on port 8765 that
 * serves the remote track. Host stands in for the system to start, bind and destroy services and
 * to run the main looper. The server writes the first HEAD bytes at once and holds the rest until
 * gate is released, so a test can watch a download mid-way, cancel it, or let it finish. The
 * volatile reply field chooses an audio reply, an HTML page or a 404. Tests wait with host.until
 * for statuses, notification progress or files, then check the AudioCacheService item, the file on
 * disk and the saved audio_cache.dat.
 */
package com.solnelio.ayatquraniya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.solnelio.ayatquraniya.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache jobs of the context menu on the remote row (index 2), as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
    /**
     * The URL's path matches the context the server registers in setUp.
     */
    private static final String URI = "http://localhost:8765/audio/ayah_3.ogg";
    /**
     * SIZE is 3 MiB, or 3,145,728 bytes. HEAD is 2,098,176 bytes, which is less than SIZE, so an
     * audio reply pauses partway until the gate opens.
     */
    private static final int SIZE = 3 * 1024 * 1024, HEAD = 2 * 1024 * 1024 + 1024;

    private HttpServer server;
    // The server sends HEAD bytes, then waits here (at most 10 s) before the rest.
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * reply is written by the test thread and read by the server's handler thread.
     */
    private volatile String reply = "audio/ogg";
    private Host host;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/audio/ayah_3.ogg", exchange -> {
            String type = reply;
            // A text/plain reply is the 4-byte "gone" sent with 404. A text/html reply is a short
            // page sent with 200. Any other type gets SIZE zero bytes.
            byte[] body = type.equals("text/plain") ? "gone".getBytes() : type.equals("text/html") ? "<html>Sign in</html>".getBytes() : new byte[SIZE];
            exchange.getResponseHeaders().set("Content-Type", type);
            // Passing body.length here sets the Content-Length header, which the first test later
            // sees as the notification's progress maximum.
            exchange.sendResponseHeaders(type.equals("text/plain") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For the short HTML and 404 bodies, head equals body.length, so the handler never
                // waits on the gate.
                int head = Math.min(HEAD, body.length);
                out.write(body, 0, head);
                out.flush();
                // If the gate stays closed for 10 s, the rest of the body is never written.
                if (head < body.length && gate.await(10, TimeUnit.SECONDS))
                    out.write(body, head, body.length - head);
            } catch (Exception stopped) {
                // the client went away
            }
        });
        server.start();
        // Host is created after the server starts; its constructor clears leftover statics and
        // registers the service bindings.
        host = new Host();
    }

    @After
    public void tearDown() {
        // The gate is opened first, so a handler still waiting returns before the server stops.
        gate.countDown();
        server.stop(0);
        host.close();
    }

    private Audio366859 launch() {
        // After the activity is set up, settle lets the services it started run before the test
        // acts.
        Audio366859 activity = Robolectric.buildActivity(Audio366859.class).setup().get();
        host.settle();
        return activity;
    }

    /**
     * Every job targets item id 2, and the group chooses the job. In these tests, 12 downloads, 11
     * downloads and plays, 13 cancels and 19 deletes.
     */
    private static void choose(Audio366859 activity, int group) {
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadDeleteAndDownloadAndPlay() throws Exception {
        Audio366859 activity = launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        choose(activity, 12);
        // Progress above zero means the first HEAD bytes have arrived while the rest is still held
        // back.
        host.until(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // The progress maximum is the 3 MiB Content-Length sent by the server.
        assertEquals(SIZE, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        final String path = cache.getFilePath(URI);
        assertEquals(new File(path).getName(), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        gate.countDown();
        host.until(() -> cache.getItem(URI).status == ItemStatus.DOWNLOADED);
        host.settle();
        assertTrue(cache.isInCache(URI));
        assertEquals(SIZE, new File(path).length());
        // A separate map loaded from disk shows that the cached state was saved to the file, not
        // just held in memory.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(host.app, "audio_cache.dat", new CancelFlag());
        assertTrue(saved.isInCache(URI));
        assertEquals(path, saved.getFilePath(URI));

        // Download and play of the cached track plays its file and leaves no notification
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        choose(activity, 11);
        AudioService audio = host.service(AudioService.class);
        host.until(audio::isPlaying);
        assertFalse(audio.isStreaming());
        assertEquals(null, notification());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();

        choose(activity, 19);
        // Delete removes the file, and the item then returns to READY and out of the cache.
        host.until(() -> !new File(path).exists());
        host.settle();
        assertEquals(ItemStatus.READY, cache.getItem(URI).status);
        assertFalse(cache.isInCache(URI));

        // A new download starts with an empty bar and saves the cache file when it ends
        File savedFile = host.app.getFileStreamPath("audio_cache.dat");
        // Deleting the saved file lets the test later confirm that the new download writes it
        // again.
        assertTrue(savedFile.delete());
        choose(activity, 11);
        // Right after the job is chosen, the bar has a maximum of 0 because no response size is
        // known yet. The gate is already open, so this download runs straight through.
        assertEquals(0, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        String again = cache.getFilePath(URI);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(again), new ShadowMediaPlayer.MediaInfo(3000, 0));
        host.until(audio::isPlaying);
        assertTrue(cache.isInCache(URI));
        assertFalse(audio.isStreaming());
        assertEquals(SIZE, new File(again).length());
        host.until(savedFile::exists);
        saved = new AudioCacheMap(null);
        saved.load(host.app, "audio_cache.dat", new CancelFlag());
        assertTrue(saved.isInCache(URI));
    }

    @Test
    public void cancelStopsARunningDownload() {
        Audio366859 activity = launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        choose(activity, 12);
        String path = cache.getFilePath(URI);
        // A second download waits behind the first
        String queued = URI + "?copy";
        // The query string is not part of the request path, so the same handler serves this URL
        // and also waits on the gate.
        cache.download(queued);
        // Cancelled once the first progress shows, as a user sees it
        host.until(() -> cache.getItem(URI).status == ItemStatus.DOWNLOADING && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        choose(activity, 13);
        host.until(() -> cache.getItem(URI).status == ItemStatus.CANCELLED);
        // Opening the gate lets the queued download, which is held by the same latch, finish after
        // the cancel.
        gate.countDown();
        host.until(() -> cache.getItem(queued).status == ItemStatus.DOWNLOADED);
        host.settle();
        assertEquals(ItemStatus.CANCELLED, cache.getItem(URI).status);
        assertFalse(cache.isInCache(URI));
        assertFalse(new File(path).exists());
        // After the cancel, neither the target file nor its ".part" file is left on disk.
        assertFalse(new File(path + ".part").exists());
        assertEquals(SIZE, new File(cache.getFilePath(queued)).length());
        assertEquals(null, notification());
    }

    @Test
    public void htmlReplyAndNotFoundEndInError() {
        Audio366859 activity = launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        for (String type : new String[] { "text/html", "text/plain" }) {
            // The reply type is set before each round, so the first round gets the HTML page and
            // the second gets the 404.
            reply = type;
            choose(activity, 12);
            // Right after the job is chosen, the item is only QUEUED; the error status comes
            // later.
            assertEquals(ItemStatus.QUEUED, cache.getItem(URI).status);
            host.until(() -> cache.getItem(URI).status == ItemStatus.ERROR);
            assertFalse(cache.isInCache(URI));
            assertFalse(new File(cache.getFilePath(URI)).exists());
        }
    }

    @Test
    public void relaunchLoadsTheCacheAndMergesTheOldActivityFile() throws Exception {
        String other = "http://localhost:8765/audio/other.ogg";
        AudioCacheMap current = new AudioCacheMap(null);
        // Two files are saved before launch: audio_cache.dat with only the "other" item, and
        // Audio366859_cache.dat with the remote item PAUSED at progress 4321.
        current.setItemStatus(other, ItemStatus.STOPPED);
        current.save(host.app, "audio_cache.dat", new CancelFlag());
        AudioCacheMap old = new AudioCacheMap(null);
        old.setItemStatus(URI, ItemStatus.PAUSED);
        old.updateProgress(URI, 4321);
        old.save(host.app, "Audio366859_cache.dat", new CancelFlag());

        launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(ItemStatus.STOPPED, cache.getItem(other).status);
        assertEquals(ItemStatus.PAUSED, cache.getItem(URI).status);
        assertEquals(4321, cache.getItem(URI).progress);
        // After launch, the service holds items from both files, and the file with the activity's
        // name has been removed.
        assertFalse(host.app.getFileStreamPath("Audio366859_cache.dat").exists());
    }
}
