package com.solnelio.ayatquraniya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the Android system's part under Robolectric, which only records the services an app
 * starts: it creates each service once, hands it the started intents, binds the audio and cache
 * services, destroys a service that stopped itself, and runs the main looper.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int startId;

    Host() {
        forgetRuns();
        // Robolectric binds every intent to the default service, unless the intent is registered.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder(AudioService.class));
        Intent cacheIntent = new Intent("com.solnelio.ayatquraniya.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), binder(AudioCacheService.class));
    }

    /**
     * The device's media part: Robolectric's player and tag reader know only the sources a run
     * registers. Registers the bundled clips (keyed by their offset in the APK) with their
     * durations, and their tags.
     */
    void registerClips() throws java.io.IOException {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {

            @Override
            public String toString(java.io.FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }

        });
        String[] names = { "ayah_1.ogg", "ayah_2.ogg" };
        for (int i = 0; i < names.length; i++) {
            AssetFileDescriptor clip = app.getAssets().openFd(names[i]);
            DataSource source = DataSource.toDataSource(clip.getFileDescriptor(), clip.getStartOffset(), clip.getLength());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(CLIP_MILLIS[i], 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ayah " + (i + 1));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ayat");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
            clip.close();
        }
    }

    /** Lengths of the bundled clips, as sox made them. */
    static final int[] CLIP_MILLIS = { 1500, 2000 };

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    private android.os.IBinder binder(Class<? extends Service> serviceClass) {
        return service(serviceClass).onBind(new Intent(app, serviceClass));
    }

    /** Runs started services and the main looper until nothing happens for a while. */
    void settle() {
        int quiet = 0;
        long end = System.currentTimeMillis() + 20000;
        while (quiet < 25 && System.currentTimeMillis() < end) {
            if (step())
                quiet = 0;
            else {
                quiet++;
                pause();
            }
        }
    }

    /** Runs started services and the main looper until the condition holds. */
    void until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            if (!step())
                pause();
        }
    }

    private boolean step() {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service;
            try {
                service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            lastStartIds.put(service, ++startId);
            int stopSelfId = shadowOf(service).getStopSelfId();
            ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
            service.onStartCommand(intent, 0, startId);
            // A stopSelf() without an id stops a service that no client binds at once.
            if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == stopSelfId && !bound(service))
                destroy(service);
            busy = true;
        }
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = true;
        }
        for (Service service : new ArrayList<>(services.values())) {
            Integer last = lastStartIds.get(service);
            if (last != null && shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == last && !bound(service)) {
                destroy(service);
                busy = true;
            }
        }
        return busy;
    }

    private static boolean bound(Service service) {
        return service instanceof AudioService || service instanceof AudioCacheService;
    }

    private void destroy(Service service) {
        service.onDestroy();
        services.values().remove(service);
        lastStartIds.remove(service);
    }

    /** Ends a run: destroys every service and drops the state that outlives a test in this JVM. */
    void close() {
        for (Service service : new ArrayList<>(services.values()))
            destroy(service);
        forgetRuns();
    }

    // Statics outlive a test in Robolectric's JVM: the receivers of earlier activities and
    // services, the registered cache maps and the playlists handed over.
    private static void forgetRuns() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio366859_cache.dat", null);
        AudioService.setPlaylist(null);
        Audio366859_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
