/*
 * Exercises the audio cache under Robolectric against a local HTTP server that serves 5 MiB of
 * seeded random bytes at /track.mp3 and a 404 everywhere else. Each local broadcast carrying one
 * of the listed actions and the default category is recorded in arrival order, and tests compare
 * only the last segment of each action. Services are not run by the framework: a test pulls the
 * intent a component started from the shadow application, calls onHandleIntent itself, then idles
 * the main looper so queued broadcasts are delivered. The cases cover a download through the cache
 * service, loader answers around a cancel, stopping a download from its listener, map save, load
 * and merge, load failures, and the updater writing to another file.
 */
package com.solnelio.ayatquraniya;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.solnelio.ayatquraniya.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String EXTRA = "com.solnelio.ayatquraniya.extra.";
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; every setUp refills it from Random(7), so its content is
     * the same in every test.
     */
    private static final byte[] AUDIO = new byte[5 * 1024 * 1024];

    private Application context;
    private HttpServer server;
    private String base;
    /**
     * Written on the server's dispatcher thread and read on the test thread, hence volatile; it
     * holds the Accept header of the latest request.
     */
    private volatile String acceptHeader;
    /**
     * Filled on the main looper, so it only grows when the looper is idled.
     */
    private final List<Intent> seen = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NetworkChecker.init(context);
        new Random(7).nextBytes(AUDIO);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
                byte[] body = AUDIO;
                int code = 200;
                String type = "audio/mpeg";
                if (!path.equals("/track.mp3")) {
                    body = "not found".getBytes("UTF-8");
                    type = "text/plain";
                    code = 404;
                }
                exchange.getResponseHeaders().set("Content-Type", type);
                // A positive length sends a fixed Content-Length, which is where the TOTAL_BYTES
                // of 5,242,880 asserted below comes from.
                exchange.sendResponseHeaders(code, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        listen();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED",
                "AudioCacheSaver.broadcast.SAVED", "AudioCacheUpdater.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.ERROR" })
            filter.addAction("com.solnelio.ayatquraniya." + action);
        // Broadcasts that carry CATEGORY_DEFAULT match only filters listing it, so the filter adds
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : seen)
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        // getNextStartedService consumes the queue, so intents for other services passed over here
        // cannot be found by a later call.
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            if (serviceClass.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        throw new AssertionError("not started: " + serviceClass.getSimpleName());
    }

    // Runs the download request the cache service sent, the way the FileDownloader worker does.
    private void runDownloader(AudioCacheService cache, String uri) {
        // Cleared first so that actions() lists only this download's broadcasts.
        seen.clear();
        assertTrue(cache.download(uri));
        Intent request = nextStarted(FileDownloader.class);
        // The service is built and its onHandleIntent runs synchronously on the test thread.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        // Delivers the broadcasts the downloader posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadThroughCacheServiceIsCachedAndSaved() throws IOException {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.switchToFile("dl_cache.dat", false);
        String uri = base + "/track.mp3";
        runDownloader(cache, uri);

        assertEquals("audio/*", acceptHeader);
        // 5 MiB with a 2 MiB step: progress at 2 MiB, 4 MiB and at the end.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        // seen.get(3) is the third PROGRESS, the one at the end, reporting 5,242,880 bytes out of
        // 5,242,880.
        assertEquals(AUDIO.length, seen.get(3).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, seen.get(3).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        String path = cache.getFilePath(uri);
        assertTrue(path.startsWith(AudioCacheMap.getCacheDirectory() + "/"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // No .part file is left beside the finished file.
        assertFalse(new File(path + ".part").exists());
        assertEquals(ItemStatus.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(cache.isInCache(uri));

        // The last finished download has the service save its map through AudioCacheSaver.
        seen.clear();
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // A change made after the saver wrote the file, before its answer arrives
        cache.setItemStatus(uri, ItemStatus.STOPPED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("SAVED"), actions());
        assertEquals("dl_cache.dat", seen.get(0).getStringExtra(EXTRA + "FILENAME"));
        // A fresh map reads the file the saver wrote, to check that the download was recorded
        // there.
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(context, "dl_cache.dat", new CancelFlag());
        assertTrue(loaded.isInCache(uri));
        assertEquals(path, loaded.getFilePath(uri));
        // That change is still due: the service saves it when it ends (its receivers would otherwise
        // hear the broadcasts of later tests).
        cache.onDestroy();
        save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        loaded.load(context, "dl_cache.dat", new CancelFlag());
        // The save started by onDestroy carried the STOPPED change made after the first save.
        assertEquals(ItemStatus.STOPPED, loaded.getStatus(uri));
    }

    @Test
    public void loaderAnswersEachLoadOnceThroughACancel() throws IOException {
        Host host = new Host();
        listen();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setItemStatus("http://127.0.0.1/a.mp3", ItemStatus.READY);
        map.save(context, "first.dat", new CancelFlag());
        map.save(context, "second.dat", new CancelFlag());
        for (String name : new String[] { "first.dat", "second.dat" })
            context.startService(new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", name));
        // The cancel is queued after both load requests, and the request that follows carries no
        // FILENAME extra.
        context.startService(new Intent("com.solnelio.ayatquraniya.AudioCacheLoader.action.CANCEL", null, context, AudioCacheLoader.class));
        context.startService(new Intent(context, AudioCacheLoader.class));
        host.settle();
        host.close();
        // Loaded or cancelled, each file is answered; the cancel is not; a request with no file is an error.
        List<String> actions = actions();
        assertEquals(3, actions.size());
        assertEquals("first.dat", seen.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("second.dat", seen.get(1).getStringExtra(EXTRA + "FILENAME"));
        // Only ERROR is ruled out for the second file, because its answer depends on when the
        // cancel reaches the loader.
        assertNotEquals("ERROR", actions.get(1));
        assertEquals("ERROR", actions.get(2));
    }

    @Test
    public void downloadStopsWhenListenerAsks() throws IOException {
        File target = new File(AudioCacheMap.getCacheDirectory(), "stopped.mp3");
        final List<Long> reports = new ArrayList<>();
        DownloadUtils.download(base + "/track.mp3", target, "audio/*", null, new DownloadUtils.Listener() {
            @Override
            public int getProgressStep() {
                return 64 * 1024;
            }

            @Override
            public boolean onProgress(long downloadedBytes) {
                reports.add(downloadedBytes);
                // Returning true asks the download to stop, so it ends after the first report at
                // 65,536 bytes.
                return true;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
            }
        });
        assertEquals(1, reports.size());
        // A stopped download leaves neither the target nor its .part file.
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void mapSavesLoadsAndMerges() throws IOException {
        String a = "http://127.0.0.1/a.mp3", b = "http://127.0.0.1/b.mp3", c = "http://127.0.0.1/c.mp3";
        AudioCacheMap map = new AudioCacheMap(null);
        final List<String> changes = new ArrayList<>();
        map.statusListener = new AudioCacheManager.StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, ItemStatus status) {
                changes.add(fromUri + " " + status);
            }
        };
        // Two different URIs must get two different generated paths.
        assertNotEquals(map.generateFilePath(a), map.generateFilePath(b));
        map.setFilePath(a, map.generateFilePath(a));
        map.setCacheFlag(a, true);
        map.setItemStatus(a, ItemStatus.DOWNLOADED);
        map.updateProgress(a, 61234);
        map.setItemStatus(b, ItemStatus.QUEUED);
        // The listener hears only the two status changes, in order; setFilePath, setCacheFlag and
        // updateProgress report nothing.
        assertEquals(Arrays.asList(a + " DOWNLOADED", b + " QUEUED"), changes);
        assertTrue(map.save(context, "round.dat", new CancelFlag()));

        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(context, "round.dat", new CancelFlag());
        CacheItem item = loaded.getItem(a);
        assertEquals(ItemStatus.DOWNLOADED, item.status);
        // pinned is what setCacheFlag(a, true) stored, and it survives the save and load.
        assertTrue(item.pinned);
        assertEquals(map.generateFilePath(a), item.filePath);
        assertEquals(61234, item.progress);
        assertEquals(ItemStatus.QUEUED, loaded.getStatus(b));
        assertFalse(loaded.isInCache(b));
        // c was never added, so it is not reported as downloading.
        assertFalse(loaded.isDownloading(c));

        // Both maps' entries are kept; where both hold a URI the receiving map's entry stays.
        AudioCacheMap other = new AudioCacheMap(null);
        // ERROR for a loses to the DOWNLOADED entry already in loaded; c, which only other holds,
        // is taken over.
        other.setItemStatus(a, ItemStatus.ERROR);
        other.setItemStatus(c, ItemStatus.PAUSED);
        loaded.mergeFrom(other);
        assertEquals(ItemStatus.DOWNLOADED, loaded.getStatus(a));
        assertTrue(loaded.isInCache(a));
        assertEquals(ItemStatus.QUEUED, loaded.getStatus(b));
        assertEquals(ItemStatus.PAUSED, loaded.getStatus(c));
    }

    @Test
    public void loadFailsOnMissingFileAndBadContentAndStopsOnCancel() throws IOException {
        try {
            // A file that does not exist must surface as FileNotFoundException.
            new AudioCacheMap(null).load(context, "absent.dat", new CancelFlag());
            fail("missing file loaded");
        } catch (FileNotFoundException expected) {
        }
        OutputStream out = context.openFileOutput("bad.dat", Context.MODE_PRIVATE);
        out.write("not a cache file".getBytes("UTF-8"));
        out.close();
        // Content that is not a cache file must throw an IOException other than
        // FileNotFoundException; the subclass is caught first, as Java requires.
        try {
            new AudioCacheMap(null).load(context, "bad.dat", new CancelFlag());
            fail("bad file loaded");
        } catch (FileNotFoundException e) {
            fail("bad file reported missing");
        } catch (IOException expected) {
        }
        AudioCacheMap map = new AudioCacheMap(null);
        map.setItemStatus("http://127.0.0.1/a.mp3", ItemStatus.READY);
        map.save(context, "cancel.dat", new CancelFlag());
        CancelFlag cancelled = new CancelFlag();
        // The flag is cancelled before the load begins; load must return without throwing.
        cancelled.cancel();
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(context, "cancel.dat", cancelled);
        // The cancelled load must leave the map without reporting the URI as downloading.
        assertFalse(loaded.isDownloading("http://127.0.0.1/a.mp3"));
    }

    @Test
    public void updaterRecordsDownloadInAnotherFile() throws IOException {
        String uri = base + "/track.mp3";
        // The request targets other_cache.dat rather than a service's own file, and the URI serves
        // only as the map key.
        Intent request = new Intent("com.solnelio.ayatquraniya.AudioCacheUpdater.action.SET_DOWNLOADED", null, context, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat").putExtra(EXTRA + "KEY", uri)
                .putExtra(EXTRA + "PATH", "/sdcard/a.mp3").putExtra(EXTRA + "AUTOPLAY", true);
        Robolectric.buildService(AudioCacheUpdater.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("SAVED"), actions());
        // KEY, PATH and AUTOPLAY are echoed back in the SAVED broadcast.
        assertEquals(uri, seen.get(0).getStringExtra(EXTRA + "KEY"));
        assertEquals("/sdcard/a.mp3", seen.get(0).getStringExtra(EXTRA + "PATH"));
        assertTrue(seen.get(0).getBooleanExtra(EXTRA + "AUTOPLAY", false));
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(context, "other_cache.dat", new CancelFlag());
        assertEquals(ItemStatus.DOWNLOADED, loaded.getStatus(uri));
        assertTrue(loaded.isInCache(uri));
        // The path is stored exactly as it was given in the request.
        assertEquals("/sdcard/a.mp3", loaded.getFilePath(uri));
    }
}
