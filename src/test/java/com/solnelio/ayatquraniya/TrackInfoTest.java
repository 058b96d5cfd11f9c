package com.solnelio.ayatquraniya;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.io.ByteStreams;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private volatile CountDownLatch asked, gate;
    private HttpServer server;
    private String base;
    private Application app;
    private final List<String> broadcasts = new ArrayList<>();
    private final Media media = new Media();
    private final BlockingQueue<StreamMetadata> streams = new LinkedBlockingQueue<>();
    private final StreamMetadataLoader.Listener streamListener = new StreamMetadataLoader.Listener() {
        @Override
        public void onMetadataLoaded(StreamMetadata metadata) {
            streams.add(metadata);
        }
    };

    /** The media store of the API 28 devices the app targets: DATA may be set. */
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        ShadowEnvironment.setExternalStorageState("mounted");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body = pages.get(path);
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                // Like a SHOUTcast v1 server: the status page goes to browsers, the stream to others.
                if (path.equals("/7.html") && (agent == null || !agent.contains("Mozilla")))
                    body = "\u00ff\u00fb audio";
                if (asked != null) {
                    asked.countDown();
                    try {
                        gate.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                byte[] bytes = body == null ? new byte[0] : body.getBytes("ISO-8859-1");
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (gate != null)
            gate.countDown();
        server.stop(0);
    }

    private StreamMetadata loadStream(String url) throws InterruptedException {
        new StreamMetadataLoader(streamListener).execute(url);
        StreamMetadata metadata = streams.poll(20, TimeUnit.SECONDS);
        assertNotNull(metadata);
        return metadata;
    }

    @Test
    public void streamStatusPageIsReadFromTheStreamServer() throws Exception {
        pages.put("/7.html", "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,30,100,9,128,Artist - Song, Part 2</body></html>");
        StreamMetadata metadata = loadStream(base + "/;stream.mp3");
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, Part 2", metadata.getCurrentSong());

        pages.put("/7.html", "<html><body>0,0,3,50,0,64,</body></html>");
        metadata = loadStream(base + "/live");
        assertEquals(0, metadata.online);
        assertEquals(64, metadata.bitrate);
        assertEquals("", metadata.getCurrentSong());
    }

    @Test
    public void unreadableStatusPageGivesEmpty() throws Exception {
        pages.put("/7.html", "<html><body>Server is down</body></html>");
        assertSame(StreamMetadata.empty(), loadStream(base + "/live"));
        pages.put("/7.html", "<html><body>a,b,c,d,e,f,song</body></html>");
        assertSame(StreamMetadata.empty(), loadStream(base + "/live"));
        pages.remove("/7.html");
        assertSame("404", StreamMetadata.empty(), loadStream(base + "/live"));
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertSame("unreachable", StreamMetadata.empty(), loadStream("http://127.0.0.1:" + closed.getLocalPort() + "/live"));
    }

    @Test
    public void cancelledStreamLoaderCallsNoListener() throws Exception {
        pages.put("/7.html", "<html><body>12,1,30,100,9,128,Song</body></html>");
        asked = new CountDownLatch(1);
        gate = new CountDownLatch(1);
        StreamMetadataLoader loader = new StreamMetadataLoader(streamListener);
        loader.execute(base + "/live");
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        loader.cancel(true);
        gate.countDown();
        assertNull(streams.poll(2, TimeUnit.SECONDS));
    }

    private Uri setRingtone(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void clipBecomesTheDefaultOfEachType() throws Exception {
        byte[] clip = ByteStreams.toByteArray(app.getAssets().open("ayah_2.ogg"));
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        for (int i = 0; i < types.length; i++) {
            Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            Uri set = setRingtone(new AudioItem("ayah_2.ogg", "Ayah 2", "", AudioItem.Kind.ASSET), types[i]);
            assertNotNull(set);
            assertNotEquals(before, set);
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(i));
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "ayah_2.ogg");
            assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
            ContentValues values = media.rows.get(i);
            assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Ayah 2", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(types[i] == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals(types[i] == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            assertEquals(types[i] == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        }
    }

    @Test
    public void remoteFileIsDownloadedAndFailuresBroadcastError() throws Exception {
        pages.put("/files/recitation.mp3", "ID3 remote audio bytes");
        Uri set = setRingtone(new AudioItem(base + "/files/recitation.mp3", "Recitation", "", AudioItem.Kind.REMOTE), RingtoneManager.TYPE_ALARM);
        assertNotNull(set);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "recitation.mp3");
        assertEquals("ID3 remote audio bytes", new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));

        assertEquals(set, setRingtone(new AudioItem("missing.ogg", "Missing", "", AudioItem.Kind.ASSET), RingtoneManager.TYPE_ALARM));
        assertEquals(set, setRingtone(new AudioItem(base + "/files/gone.mp3", "Gone", "", AudioItem.Kind.REMOTE), RingtoneManager.TYPE_ALARM));
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_ERROR,
                SetRingtoneService.ACTION_ERROR), broadcasts);
    }
}
