/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and per-track actions for downloading, track info, ringtones and sharing. onStart
 * binds AudioService for playback and AudioCacheService for downloads and registers three local
 * broadcast receivers; onStop unbinds and unregisters them, so the service references are only
 * usable between those two calls. The playlist field is the shared state: it is built from
 * string-array resources or delivered by the playlist manager service through PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts, and it is handed to the service with setPlaylist before each play
 * intent. Shuffle and repeat choices are stored in shared preferences and mirrored into both the
 * activity's and the service's playlist, while track details come from background loaders that
 * feed two managed dialogs.
 */
package com.solnelio.ayatquraniya;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles clicks for the control bar, row clicks from PlaylistAdapter, and the row context menus
 * whose group id names the action and whose item id carries the track index.
 */
public class Audio366859 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean adsEnabled = true;
    /**
     * One static checker is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set by audioServiceConnection from the binder's weak-style reference and cleared in
     * onDestroy; many methods test it for null because it is unset until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set only while the cache service is connected; isCachedFileAvailable and the context menu
     * actions fall back to starting the service with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistCacheTask playlistCacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog so a rotated screen reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the text for dialog 2; loaders and setStreamInfo fill them,
     * onPrepareDialog shows or hides a section for each, and instance state carries them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while progress dialog 3 is up; it is saved as a
     * parcelable so a recreated activity reopens the fetch, and it is cleared once a result or a
     * cancel arrives.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running loader for dialog 3; holding it lets the dialog's cancel listener and onDestroy
     * cancel the fetch.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back null or equal to
     * StreamMetadata.empty(); it is written from the metadata loader's callback and lets a repeat
     * request for that stream skip the network fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when a saved playlist file exists; it decides whether onCreate loads from the manager,
     * whether onRestart reloads, and whether onStop asks the manager to save.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, the service connection and refreshAdapter start track
     * 0 once the playlist and service are both present, then clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request that arrived before the options menu existed;
     * onCreateOptionsMenu replays it through showRefreshAction.
     */
    private boolean progressActive;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it and
     * drops refreshMenuItem.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, or -1 when not found; the share
     * text falls back to that activity's name when no track description is available.
     */
    int activityIndex = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track index, kept while a
     * dialog, the system settings screen or a permission prompt is answered; -1 in both means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colors until applyColors runs from onCreate and again when the toolbar swatch is
     * ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called, before the connection callback
     * arrives, so onStart and playTrack do not bind a second time while the first bind is in
     * flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * True while the current time view is hidden by the blink cycle, false while it is visible.
     */
    private boolean titleFlashing = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from loader
     * callbacks run on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index passed by the launching intent as the extra "AutoPlayTrack"; -1 means none, and
     * it is reset to -1 after it has been acted on so it only plays once.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service whose get() may return null, which is
            // why every later use checks audioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A paused service already playing this playlist makes the time label blink straight
            // away, matching what the Paused broadcast would do.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service already holds a matching, non-empty playlist, the activity
                    // adopts the service's instance so both share one current index and player
                    // state; a non-matching service playlist is left untouched.
                    if(playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoRestart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    // The service has no playlist, or an empty one, so it receives the activity's
                    // list with auto-restart turned off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoRestart(false);
                }
                // A track requested by the launching intent wins over autoPlayPending; both flags
                // are cleared here so the autoplay runs once per launch.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service is switched to the shared "audio_cache.dat" file; if a different
            // file is loaded it is registered and saved first, so its entries are written out
            // before the switch.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            if("audio_cache.dat".length() > 0)
            {
                if(audioCacheService.cacheMap != null)
                {
                    if(!"audio_cache.dat".equals(audioCacheService.currentFile))
                    {
                        if(audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0)
                        {
                            audioCacheService.switchToFile("audio_cache.dat", true);
                        } else
                        {
                            // The outgoing file's map is registered and saved before switching so
                            // the data held for that other file is not lost.
                            AudioCacheService.registerMap(audioCacheService.currentFile, audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFile);
                            audioCacheService.switchToFile("audio_cache.dat", false);
                        }
                    }
                } else
                {
                    audioCacheService.switchToFile("audio_cache.dat", false);
                }
            }
            // Merge this activity's own cache file into the shared one
            if("Audio366859_cache.dat".length() > 0 && !AudioCacheService.isNotFound(audioCacheService, "Audio366859_cache.dat") && !"Audio366859_cache.dat".equals(audioCacheService.currentFile))
            {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.solnelio.ayatquraniya.extra.FILENAME", "Audio366859_cache.dat");
                intent.putExtra("com.solnelio.ayatquraniya.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // The reconciliation task is started only here because it needs audioCacheService; the
            // activity reference is set before execute so doInBackground can read the playlist and
            // services.
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Audio366859.this;
            playlistCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }

    };

    // Toggles the current time view to make it blink while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                // Each run flips the label between visible and invisible; starting from visible,
                // the first run hides it and sets titleFlashing to true.
                if(titleFlashing)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleFlashing = !titleFlashing;
            }
        }

    });

    /**
     * Polls the service position once per second and reposts itself only while the service reports
     * playing, so the polling ends on its own when playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run()
        {
            if(audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position, so the label reads 0:00
                // instead of a formatted time.
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }

    };

    /**
     * Builds the "listening to" text for a track: the title followed by the non-empty artist,
     * album and year in parentheses, then the uri for remote items; with no title the uri alone is
     * used.
     */
    private String buildTrackDescription(AudioItem audioItem)
    {
        String trackDescription = "";
        if(audioItem != null)
        {
            String title = audioItem.title;
            if(title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                String description = title;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Surah", artist "Reader", no album, year "2001" gives "Surah
                // (Reader, 2001)"; with only an album "Collection" it gives "Surah (Collection)".
                if(hasArtist || hasAlbum || hasYear)
                {
                    description = description + " (";
                    if(hasArtist)
                    {
                        description = description + artist;
                        if(hasAlbum)
                            description = description + ", " + album;
                        if(hasYear)
                            description = description + ", " + year;
                    } else
                    if(hasAlbum)
                    {
                        description = description + album;
                        if(hasYear)
                            description = description + ", " + year;
                    } else
                    if(hasYear)
                        description = description + year;
                    description = description + ")";
                }
                trackDescription = description;
                // Remote items append their uri after a space so the shared text links to the
                // stream or file.
                if(audioItem.isRemote())
                {
                    if(trackDescription.length() > 0)
                        trackDescription = trackDescription + " ";
                    trackDescription = trackDescription + audioItem.uri;
                }
            } else
            {
                String trackUri = audioItem.uri;
                if(trackUri != null && trackUri.length() > 0)
                    trackDescription = audioItem.uri;
            }
        }
        // A null item or one with neither title nor uri still produces the formatted resource with
        // an empty argument.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Second step of the ringtone flow: canWriteSettings has already passed, and this ensures
     * storage write permission before calling setRingtone; request codes 1, 2 and 3 map to
     * ringtone, notification and alarm types.
     */
    private void requestStoragePermissionAndSetRingtone(int requestCode, int track)
    {
        // Pending values are stored first because both the rationale dialog and the system
        // permission prompt answer asynchronously, and onRequestPermissionsResult reads the track
        // from pendingPermissionTrack.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = track;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and only its positive button issues the permission request with the stored code.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        // Declining or any other button drops the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio366859.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingPermissionType);
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }

                }
                , new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }

                }
                );
                return;
            }
            // The result of this request arrives in onRequestPermissionsResult, which finishes the
            // ringtone step and clears the pending values.
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestCode);
            return;
        }
        // Permission is already held, so the request code is mapped to its RingtoneManager type
        // and applied at once; an unknown code does nothing, and the pending values are cleared
        // either way.
        switch(requestCode)
        {
        case 1:
            setRingtone(track, android.media.RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setRingtone(track, android.media.RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setRingtone(track, android.media.RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load Audio366859_playlist.json with the given maximum
     * age in milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.action.LOAD", null, this, Audio366859_PlaylistManager.class);
        intent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.FILENAME", "Audio366859_playlist.json");
        intent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields for a live stream; metadata counts as present only when it is
     * non-null and not the very instance returned by StreamMetadata.empty(), since the comparison
     * is by reference.
     */
    private void setStreamInfo(AudioItem item, StreamMetadata metadata)
    {
        String shoutcastInfo;
        if(metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // With a current song the title becomes the item title, two line separators, then the
            // song, for example "Radio" and "Recitation" give "Radio", a blank line, "Recitation".
            trackInfoTitle = metadata.getCurrentSong().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getCurrentSong() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each taken from the metadata through string
            // resources.
            shoutcastInfo = new StringBuilder()
                .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Streams have no artist, album or year, so these are blanked and onPrepareDialog hides
        // their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata loader's callback; the task and pending item are cleared first so a
     * cancel on dialog 3 no longer acts, and the dialog swap is posted to the handler.
     */
    private void showStreamInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // Dialog 3 is removed rather than dismissed so the next showDialog(3) builds a
                    // fresh progress dialog and runs onPrepareDialog again.
                    removeDialog(3);
                    setStreamInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }

            });
        }
    }

    /**
     * Sequential mode resets the shuffle icon and dims it with the inactive color; shuffle mode
     * keeps the current icon and tints it with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            int colorInt;
            switch(shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorInt = inactiveColor;
                break;

            case SHUFFLE:
                colorInt = activeColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist, the service playlist, the indicator and the
     * PLAYLIST_MODE preference, then shows the description as a toast when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE builds a new shuffle order for the activity playlist; switching
            // to SEQUENTIAL only changes the mode and leaves the existing order in place.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList;
        if(audioService != null)
            serviceList = audioService.getPlaylist();
        else
            serviceList = null;
        if(serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reused = false;
                // Reuse the activity's shuffle order so both lists play in the same order
                if(playlist != null && playlist.shuffleOrder != null && (serviceList.items == null || serviceList.items.size() == 0 || playlist.shuffleOrder.size() == serviceList.items.size()))
                {
                    serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    reused = true;
                }
                if(!reused)
                    serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                edit.commit();
            }
        }
        if(description != null && description.length() > 0)
            showToast(description);
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the active color,
     * and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null)
        {
            int colorInt;
            switch(repeatMode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorInt = inactiveColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorInt = activeColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                colorInt = activeColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity playlist, the indicator and the
     * REPEAT_MODE preference, then shows the optional toast; the service is told first so the
     * playing track follows the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if(description != null && description.length() > 0)
            showToast(description);
    }

    /**
     * The same click listener serves both buttons, so callers tell them apart by `which`
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers back and outside dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceller)
    {
        // Both buttons share one listener, so callers switch on which; cancel covers back and
        // touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(canceller).create().show();
    }

    /**
     * Shows exactly one of play and pause; pause appears only while playing and while the service
     * is playing this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        // The buttons are found lazily and kept, so the lookup only repeats while the views are
        // missing.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String path)
    {
        // A file counts as available only while the cache service is connected and the path is
        // non-empty and exists on disk.
        return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    private boolean isNewBadHtml(String uri)
    {
        // True for any non-null uri other than the last failing stream, so onPrepareDialog fetches
        // metadata again only for a different stream.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow on devices that need the system write-settings grant; the
     * positive button opens that screen with request code 50 and onActivityResult continues with
     * the stored code and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int track)
    {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.solnelio.ayatquraniya"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }

        }
        , new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }

        }
        );
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null)
            {
                // The two playlists count as the same when they are one object or when every
                // listed field is equal; only a differing list goes through the match and index
                // search below.
                Playlist.resetSession();
                Playlist current = playlist;
                boolean same = true;
                if(current != serviceList)
                {
                    if(current != null)
                    {
                        if(!ObjectUtils.equalsSafe(serviceList.sourceType, current.sourceType) || !ObjectUtils.equalsSafe(serviceList.id, current.id)
                            || !ObjectUtils.equalsSafe(serviceList.title, current.title) || !ObjectUtils.equalsSafe(serviceList.folder, current.folder)
                            || !ObjectUtils.equalsSafe(serviceList.shuffleMode, current.shuffleMode) || !ObjectUtils.equalsSafe(serviceList.filter, current.filter)
                            || !ObjectUtils.equalsSafe(serviceList.repeatMode, current.repeatMode) || !ObjectUtils.equalsSafe(serviceList.extra, current.extra)
                            || !ObjectUtils.equalsSafe(serviceList.items, current.items) || !ObjectUtils.equalsSafe(serviceList.shuffleOrder, current.shuffleOrder))
                            same = false;
                    } else
                    {
                        same = false;
                    }
                }
                if(!same)
                {
                    // A different but non-matching service playlist is kept, and the new list is
                    // not handed over.
                    if(!serviceList.matches(newPlaylist))
                        return;
                    int listIndex = serviceList.getCurrentIndex();
                    // The service list's own index is used if it points at the service's current
                    // item; otherwise the new list is searched by equals and then by
                    // case-insensitive uri, for example uri "a.MP3" matches an item with "a.mp3".
                    if(listIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(listIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        listIndex = -1;
                        if(currentItem != null)
                        {
                            if(newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for(int i = 0; i < size; i++)
                                {
                                    if(currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        listIndex = i;
                                        break;
                                    }
                                }
                            }
                            if(listIndex == -1)
                            {
                                String uri = currentItem.uri;
                                if(newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for(int i = 0; i < size; i++)
                                    {
                                        if(uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            listIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or outside the new list leaves its current index unchanged.
                    if(newPlaylist.isValidIndex(listIndex))
                        newPlaylist.setCurrentIndex(listIndex);
                }
                // Copies the player state so the adapter drawing the new list shows the service's
                // actual playing, paused or stopped state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached with a null service playlist as well, in which case the new list is handed
            // over without any index search.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            // One Toast is created and reused, so a new message replaces the text of the one on
            // screen instead of queueing behind it.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the controls: -1 means derive the active color from the toolbar theme, any other value
     * is used directly; the inactive color is a blend of that color with the toolbar theme, or
     * equals the active color when no toolbar style exists.
     */
    private void applyColors(int newColorInt)
    {
        if(newColorInt == -1)
        {
            int toolbarStyle = ThemeUtils.resolveThemeStyle(this, R.attr.toolbar_theme);
            if(toolbarStyle != 0)
            {
                // When -1 is passed and no toolbar style resolves, activeColor keeps its previous
                // value.
                newColorInt = ThemeUtils.getThemeColor(ThemeUtils.createThemeContext(this, toolbarStyle));
                activeColor = newColorInt;
            }
        } else
        {
            activeColor = newColorInt;
        }
        inactiveColor = activeColor;
        int toolbarStyle = ThemeUtils.resolveThemeStyle(this, R.attr.toolbar_theme);
        if(toolbarStyle != 0)
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.createThemeContext(this, toolbarStyle), activeColor);
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if(currentView != null)
            currentView.setTextColor(activeColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if(totalView != null)
            totalView.setTextColor(activeColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is only set on a device with telephony, then hands
     * the item, folder and type to SetRingtoneService; each failed check shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioitem;
                if(playlist.isValidIndex(trackIndex))
                    audioitem = playlist.getItem(trackIndex);
                else
                    audioitem = null;
                if(audioitem != null)
                {
                    if(audioitem.kind.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasTelephony() && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solnelio.ayatquraniya.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.solnelio.ayatquraniya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solnelio.ayatquraniya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Makes the index current, gives the playlist to the service and starts the service's play
     * action with that index; nothing happens when the adapter has no item there or the service is
     * not connected.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoRestart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solnelio.ayatquraniya.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // After a disconnect the service object is still held but unbound, so the same play
            // intent is used to bind again and controls update from the connection callback.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes a RingtoneManager type. Any other value throws IllegalArgumentException, so pass types
     * here, never the 1 to 3 request codes.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;
        switch(ringtoneType)
        {
        case android.media.RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;

        case android.media.RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;

        case android.media.RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private void setTrackTitle(String title)
    {
        // statusText keeps the last title text; it is saved in instance state and compared with
        // the no_track string to decide whether to replace or clear the title.
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Builds an empty playlist with the current shuffle and repeat modes, hands it to the manager
     * through the static setCurrentPlaylist, then asks the manager to fill it from the four track
     * resource arrays and save it; the result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio366859_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio366859/playlist_833835_477809_366859";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio366859_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366859_track_files);
        intent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366859_track_titles);
        intent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366859_track_descriptions);
        intent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366859_track_types);
        intent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.FILENAME", "Audio366859_playlist.json");
        intent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showRefreshAction();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved first visible row, then handles a
     * pending autoplay.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Because && binds tighter than ||, this plays when the service is active, or when
                // it is paused on a different playlist; autoPlayTrack is cleared whether or not it
                // played.
                if(audioService.isActive() || audioService.isPaused() && !isCurrentPlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Without an autoPlayTrack or autoPlayPending there is nothing to start.
                if(!autoPlayPending)
                    return;
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isActive() || audioService.isPaused() && !isCurrentPlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file separate from the activity-private file used by
        // savePlaybackState and refreshAdapter.
        return getSharedPreferences("com.solnelio.ayatquraniya.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(repeatMode == null)
        {
            if(playlist != null)
                return playlist.repeatMode;
            if(audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(shuffleMode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the current
     * track and player state. These go into the activity-private preferences, not the shared file
     * getPrefs opens.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example on an empty or unlaid list, is saved as row 0.
            if(firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if(sharedPrefs != null)
            {
                SharedPreferences.Editor edit = sharedPrefs.edit();
                if(edit != null)
                {
                    edit.putInt("listIndex", firstVisible);
                    if(playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Matching uses Playlist.matches, so a separately loaded copy of the same playlist still
        // counts as this playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime grant for writing system settings, so the check
        // passes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // means no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present its action view is expanded and the flag cleared; otherwise
     * progressActive is set so onCreateOptionsMenu can show it once the menu exists.
     */
    private void showRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else
        {
            progressActive = true;
        }
    }

    private void resetProgress()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    /**
     * Redraws the seek bar, times, title and play or pause buttons from the service; the seek bar
     * is looked up again on every call because onStop clears the cached one.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached or the text is
                    // missing or reads no_track, so a now-playing text from the service is not
                    // overwritten.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());
                    int position = audioService.getPosition();
                    String currentTimeText;
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.formatTime(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    int dur = audioService.getDuration();
                    setTotalTime(dur != -1 ? TimeFormatter.formatTime(dur) : "0:00");
                    // Starts the one-second progress polling; progressRunnable keeps reposting
                    // itself while playing.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the drag in either case.
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }

                }
                );
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The service is absent or playing another playlist, so the bar is disabled, times and
            // title reset, blinking stopped and the list redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopProgressUpdates();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist before the SAVE
     * intent, because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.action.SAVE", null, this, Audio366859_PlaylistManager.class);
        intent.putExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.FILENAME", "Audio366859_playlist.json");
        Audio366859_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if(blinkTimer != null)
        {
            // The running flag keeps a second call from posting a second blink callback while one
            // is pending.
            if(!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.delayMillis);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Stops the blink cycle and leaves the time label visible; nothing happens while
     * currentTimeView has not been looked up yet.
     */
    private void stopProgressUpdates()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if(index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu where the group id names the action and the item id carries the
     * track index, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int index)
    {
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                contextmenu.setHeaderTitle(item.title);
                contextmenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                // Download, cancel and delete-from-cache appear only for cacheable items that are
                // not live streams.
                if(item.isCacheable() && !item.kind.isLive())
                {
                    contextmenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    contextmenu.add(12, index, 0, R.string.audio_context_menu_download);
                    contextmenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    contextmenu.add(19, index, 0, R.string.audio_context_menu_delete_from_cache);
                }
                contextmenu.add(14, index, 0, R.string.audio_context_menu_play);
                contextmenu.add(16, index, 0, R.string.audio_context_menu_pause);
                contextmenu.add(17, index, 0, R.string.audio_context_menu_stop);
                contextmenu.add(18, index, 0, R.string.audio_context_menu_play_from_start);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as being allowed; the other sound entries
            // only need their flag.
            if(ringtoneAllowed && hasTelephony())
                contextmenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                contextmenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                contextmenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                contextmenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio366859_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Request code 50 is the return from the write-settings screen; if the grant was given the
        // flow continues to the storage permission step with the stored code and track, otherwise
        // the pending values are cleared.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    requestStoragePermissionAndSetRingtone(pendingPermissionType, pendingPermissionTrack);
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if(v == null)
            return;
        int viewId = v.getId();
        // Play hands the current playlist to the service and starts its current index, or index 0
        // when there is no playlist.
        if(viewId == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.solnelio.ayatquraniya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.solnelio.ayatquraniya.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(viewId == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(viewId == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(viewId == R.id.prev)
        {
            // If the service is playing this playlist it moves to the previous track; otherwise
            // only the activity playlist's position moves and the list is redrawn without playing.
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null)
            {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(viewId == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(viewId == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
            // preference, not the playlist's own mode.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing
            // each step with a toast.
            switch(currentRepeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateItemContextMenu; -1 belongs to other menus
        // and goes to the superclass.
        int index = item.getItemId();
        if(index == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(index);
                if(audioitem != null)
                {
                    audioitem.kind.isLive();
                    pendingTrackInfoItem = audioitem;
                    // Showing dialog 3 starts the fetch, because onPrepareDialog for id 3 reads
                    // pendingTrackInfoItem and launches the matching loader.
                    showDialog(3);
                }
            }
            return true;
        }
        switch(groupId)
        {
        case 1:
            if(ringtoneAllowed)
            {
                // Each sound type needs the write-settings grant first; with it the flow goes
                // straight to the storage permission step, otherwise to the settings screen.
                if(canWriteSettings())
                    requestStoragePermissionAndSetRingtone(1, index);
                else
                    requestWriteSettingsPermission(1, index);
            }
            return true;

        case 2:
            if(notificationAllowed)
            {
                if(canWriteSettings())
                    requestStoragePermissionAndSetRingtone(2, index);
                else
                    requestWriteSettingsPermission(2, index);
            }
            return true;

        case 3:
            if(alarmAllowed)
            {
                if(canWriteSettings())
                    requestStoragePermissionAndSetRingtone(3, index);
                else
                    requestWriteSettingsPermission(3, index);
            }
            return true;

        case 4:
            if(shareAllowed)
            {
                Intent intent = null;
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(index);
                    if(audioitem != null)
                    {
                        String message = buildTrackDescription(audioitem);
                        // The fallback names this activity when the description is empty.
                        String shareText = message.length() == 0 ? getString(R.string.listening_to, ActivityNames.getName(this, activityIndex)) : message;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(intent != null)
                    startActivity(intent);
            }
            return true;

        case 11:
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(index);
                if(audioitem != null && audioitem.isCacheable() && !audioitem.kind.isLive())
                {
                    // The play and load PendingIntents each get their own request code; the cache
                    // service fires the play intent once the download finishes, and the load
                    // intent lets the player reload this playlist from its file.
                    int requestCode = RequestCodeGenerator.next();
                    String title = audioitem.title;
                    Intent playIntent = new Intent("com.solnelio.ayatquraniya.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.solnelio.ayatquraniya.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.solnelio.ayatquraniya.extra.PLAYER_TYPE", 0);
                    if(playlist != null)
                        playIntent.putExtra("com.solnelio.ayatquraniya.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.solnelio.ayatquraniya.extra.PLAYLIST_MANAGER_PREFIX", Audio366859_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("com.solnelio.ayatquraniya.extra.TITLE", title);
                    Intent loadIntent = Audio366859_PlaylistManager.buildLoadIntent(this, "Audio366859_playlist.json");
                    playIntent.putExtra("com.solnelio.ayatquraniya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                    PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // getService can return null, in which case no download is started and an
                    // error toast is shown.
                    if(pendingPlay == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if(audioCacheService != null)
                    {
                        audioCacheService.startDownload(audioitem.uri, false, true, pendingPlay);
                    } else
                    {
                        Intent downloadIntent = new Intent("com.solnelio.ayatquraniya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.solnelio.ayatquraniya.extra.FROM_URI", audioitem.uri);
                        downloadIntent.putExtra("com.solnelio.ayatquraniya.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.solnelio.ayatquraniya.extra.AUTOPLAY_INTENT", pendingPlay);
                        startService(downloadIntent);
                    }
                    // Breaking out of the switch runs the analytics calls below instead of
                    // returning here.
                    break;
                }
            }
            return true;

        case 12:
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(index);
                if(audioitem != null && audioitem.isCacheable() && !audioitem.kind.isLive())
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.download(audioitem.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.solnelio.ayatquraniya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.solnelio.ayatquraniya.extra.FROM_URI", audioitem.uri);
                    downloadIntent.putExtra("com.solnelio.ayatquraniya.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            }
            return true;

        case 13:
            if(playlist != null && audioCacheService != null)
            {
                AudioItem audioitem = playlist.getItem(index);
                if(audioitem != null)
                {
                    String uri = audioitem.uri;
                    if(audioCacheService.cacheMap != null && uri != null && uri.length() > 0)
                    {
                        CacheItem.ItemStatus status = audioCacheService.cacheMap.getStatus(uri);
                        // Only a queued or downloading item can be cancelled; the downloader
                        // receives the uri, the current time and the cache file in use.
                        if(status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING)
                        {
                            Intent cancelIntent = new Intent("com.solnelio.ayatquraniya.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.solnelio.ayatquraniya.extra.FROM_URI", uri);
                            cancelIntent.putExtra("com.solnelio.ayatquraniya.extra.TIMESTAMP", System.currentTimeMillis());
                            cancelIntent.putExtra("com.solnelio.ayatquraniya.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                            audioCacheService.startService(cancelIntent);
                        }
                    }
                }
            }
            return true;

        case 14:
        case 15:
            playTrack(index);
            break;

        case 16:
            // Pause and stop act only when the service plays this playlist and the selected row is
            // its current track.
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.startIndex = 0;
                audioService.setAutoRestart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;

        case 17:
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.startIndex = 0;
                audioService.setAutoRestart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;

        case 18:
            if(audioService != null && playlist != null)
            {
                boolean updated = false;
                // Play from start seeks the service to 0 when the row is the current track, and in
                // any case resets the stored progress for the item key to 0 while the cache
                // service is connected.
                if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoRestart(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.updateProgress(playlist.getItemKey(index), 0);
                    updated = true;
                } else
                if(audioCacheService != null)
                {
                    audioCacheService.updateProgress(playlist.getItemKey(index), 0);
                    updated = true;
                }
                if(updated)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            return true;

        case 19:
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(index);
                if(audioitem != null)
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioitem.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.solnelio.ayatquraniya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.solnelio.ayatquraniya.extra.FROM_URI", audioitem.uri);
                    startService(deleteIntent);
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio366859_activity_title);
        // The control bar stub is inflated before the buttons are looked up, since the buttons
        // live in the inflated layout.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the ids from their own layout, which the lookups
            // below use.
            viewstub.setInflatedId(View.NO_ID);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class's position in activity_000_classes by comparing package-qualified
        // names; it stays -1 when the class is not listed.
        if(activityIndex == -1)
        {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClass = getClass().getName();
            String prefix = getPackageName() + ".";
            int foundIndex = -1;
            for(int i = 0, size = classNames.length; i < size; i++)
            {
                if(thisClass.equals(prefix + classNames[i]))
                {
                    foundIndex = i;
                    break;
                }
            }
            activityIndex = foundIndex;
        }
        boolean showTrackInfoRestored;
        if(state != null)
        {
            showTrackInfoRestored = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfoRestored;
            lastBadHtml = state.getString("LastBad7Html");
            // A fetch in progress at save time counts as showing track info, which makes the
            // playlist load below use a maximum age of 0.
            pendingTrackInfoItem = state.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null)
                showTrackInfoRestored = true;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            progressActive = state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else
        {
            showTrackInfoRestored = false;
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is idle, a saved playlist is loaded with a 86,400,000 ms (24 hour)
        // maximum age, or 0 when the info dialog was open; without one the playlist is built
        // directly from the resource arrays.
        if(!Audio366859_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if(playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !showTrackInfoRestored ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio366859/playlist_833835_477809_366859";
                expander.loadMode = Playlist.PlaylistExpander.ExpandState.DEFAULT;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio366859_track_files),
                    resources.getStringArray(R.array.Audio366859_track_titles),
                    resources.getStringArray(R.array.Audio366859_track_descriptions),
                    resources.getStringArray(R.array.Audio366859_track_types));
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else
        {
            // The manager is already working, so the result will arrive as a broadcast; a fresh
            // start only works out whether a saved playlist exists.
            if(state == null)
            {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                refreshNeeded = playlistExpandable;
            }
            if(Audio366859_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while details load; the
        // managed dialog API creates each once and calls onPrepareDialog before every showing.
        switch(id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }

            }).create();

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops the loader and removes the dialog so a
                    // later request starts fresh.
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when refreshNeeded; a progress request made before the menu
        // existed is replayed here.
        if(refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressActive)
                showRefreshAction();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
        // This entry only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            String text = "";
            // Share prefers the service's current title and appends the uri of a remote item;
            // without a service track it describes the playlist's current item.
            if(audioService != null && audioService.hasTrack())
            {
                String trackTitle = audioService.getTrackTitle();
                if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, trackTitle);
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote())
                {
                    if(text.length() > 0)
                        text = text + " ";
                    text = text + currentItem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = buildTrackDescription(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityNames.getName(this, activityIndex)) : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Both shuffle entries return unhandled, so the superclass also sees the selection.
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if(!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on pause keeps the scroll row and current track in the activity-private
        // preferences whenever the screen goes to the background.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            // Each of the five sections (artist, album, year, stream info, description) shows its
            // heading, divider and text only when its string is non-empty, and hides all three
            // otherwise.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Restore the scroll position saved with the instance state
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
        {
            final AudioItem item = pendingTrackInfoItem;
            if(item != null)
            {
                // Live streams get metadata from the stream unless this uri last failed, in which
                // case dialog 2 opens at once with empty metadata.
                if(item.kind.isLive())
                {
                    if(isNewBadHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        StreamMetadataLoader metadataLoader = new StreamMetadataLoader(new StreamMetadataLoader.Listener() {

                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata)
                            {
                                // A failed result records the uri so the next request for the same
                                // stream skips the fetch.
                                if(metadata == null || metadata == StreamMetadata.empty())
                                    lastBadHtml = item.uri;
                                showStreamInfo(item, metadata);
                            }

                        });
                        trackInfoTask = metadataLoader;
                        metadataLoader.execute(item.uri);
                        return;
                    }
                    showStreamInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {

                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year)
                    {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if(handler != null)
                        {
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    // An empty tag title falls back to the playlist item's title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });
                        }
                    }

                };
                // Bundled assets are read through a file descriptor from the app's assets; other
                // items go to the remote loader by uri.
                if(item.isAsset())
                {
                    AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(listener);
                    trackInfoTask = assetLoader;
                    try
                    {
                        String fileName = item.uri;
                        // A recreated screen may show this before its playlist has loaded again.
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3"; an
                        // empty or missing folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetLoader.execute(getAssets().openFd(path));
                        return;
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if(handler != null)
                        {
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoLoader remoteLoader = new RemoteTrackInfoLoader(listener);
                trackInfoTask = remoteLoader;
                remoteLoader.execute(item.uri);
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed.
            if(handler != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }

                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is prepared.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 3 maps to TYPE_ALARM. getRingtoneTypeName throws for anything but a
        // RingtoneManager type, so the codes cannot be passed through unchanged.
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingPermissionTrack, android.media.RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingPermissionTrack, android.media.RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingPermissionTrack, android.media.RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only a saved playlist is refreshed on restart: an EXPANDED manager status triggers a new
        // expansion and a SAVED status a load with the 24 hour maximum age.
        if(playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistManagerStatus status = Audio366859_PlaylistManager.readStatus(this);
            if(status == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistManagerStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // The pending item is stored only while a fetch is running; onCreate treats its presence
        // as an open info dialog.
        if(pendingTrackInfoItem != null)
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        // This key must match the one onCreate reads back.
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressActive);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with PLAYER_TYPE 0; serviceBinding stops a second bind
        // until onStop releases it.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.solnelio.ayatquraniya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solnelio.ayatquraniya.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound)
            bindService(new Intent("com.solnelio.ayatquraniya.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created and registered once per start and dropped in onStop, so each
        // broadcast is delivered to one receiver instance.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.solnelio.ayatquraniya.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.solnelio.ayatquraniya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.solnelio.ayatquraniya.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.solnelio.ayatquraniya.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.solnelio.ayatquraniya.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.solnelio.ayatquraniya.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.solnelio.ayatquraniya.SetRingtoneService.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
        }
        // Draws the controls from whatever is known before the service connects; the connection
        // callback redraws them once it does.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved on stop only when a saved playlist exists and the manager is not
        // already saving or expanding.
        if(playlistExpandable && !Audio366859_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(playlistCacheTask != null)
        {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // A bind still in flight, or one whose service disconnected, is released too.
        if(serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart always binds the cache service, so the bind is released even before it connects.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached views makes the next updates look them up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 leaves the control bar color as it is; the foreground color is passed
        // to applyColors, where -1 means use the theme.
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.solnelio.ayatquraniya.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.solnelio.ayatquraniya.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the activity's
     * list, not-loaded falls back to expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateService = true;
                // Whether the service should receive the new list is decided before the swap,
                // using the old playlist: only when the service exists and holds no playlist or
                // one matching the old list.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio366859_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    // The stored shuffle and repeat preferences override whatever modes the loaded
                    // file carried.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded list is written back through the manager.
                    savePlaylist();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            if("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if("com.solnelio.ayatquraniya.Audio366859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expanded = Audio366859_PlaylistManager.getCurrentPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            if(!"com.solnelio.ayatquraniya.Audio366859.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.solnelio.ayatquraniya.Audio366859.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStatus = intent.getStringExtra("com.solnelio.ayatquraniya.PlaylistManager.extra.STATUS");
                if(errorStatus != null)
                {
                    // valueOf throws for a status string that is not a PlaylistManagerStatus name.
                    switch(PlaylistManagerStatus.valueOf(errorStatus))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from playback broadcasts, ignoring all of them while the service is
     * playing a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            if("com.solnelio.ayatquraniya.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.solnelio.ayatquraniya.extra.STATE");
                intent.getIntExtra("com.solnelio.ayatquraniya.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so it must be a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(stateText))
                {
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getTrackTitle());
                    // Preparing already shows the pause button and resets progress before audio
                    // starts.
                    updatePlayPauseButtons(true);
                    stopProgressUpdates();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopProgressUpdates();
                    // Stopping clears the title unless it already reads no_track.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    // Playing redraws the controls, which restarts the one-second progress
                    // polling, and stops any pause blinking.
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopProgressUpdates();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.solnelio.ayatquraniya.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.solnelio.ayatquraniya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                return;
            }
            if("com.solnelio.ayatquraniya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.solnelio.ayatquraniya.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; a non-empty one is blanked while the
                // service is stopped and the title already holds something other than no_track.
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if(!"com.solnelio.ayatquraniya.broadcast.TRACK_CHANGED".equals(action)
                && "com.solnelio.ayatquraniya.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title so the user sees why playback failed.
                String errorMessage = intent.getStringExtra("com.solnelio.ayatquraniya.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player state
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground and onPostExecute read the playlist, services
         * and list through it.
         */
        Audio366859 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The task reads the activity's live playlist and services from a background thread.
            boolean changed = false;
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount counts as available because the task only checks that cached
                // files exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean wifiConnected = NetworkChecker.isWifiConnected();
                if(activity.audioService != null)
                {
                    // When the service plays another playlist, AudioItem.none() stands in for the
                    // current item so no row is treated as current.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current;
                    if(isCurrentPlaylist)
                        current = activity.audioService.getCurrentItem();
                    else
                        current = AudioItem.none();
                    int size = activity.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if(audioitem == null)
                            continue;
                        String uri = audioitem.uri;
                        boolean isCurrentItem;
                        // Uris are normalized and compared ignoring case, so two spellings of the
                        // same address still mark the playing row.
                        if(current != null && audioitem.uri != null && current.uri != null)
                            isCurrentItem = AudioItem.normalizeUri(audioitem.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                        else
                            isCurrentItem = false;
                        if(activity.audioCacheService.isDownloading(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned item whose file is gone loses its cache flag; an unpinned
                            // DOWNLOADED item gets the flag when its file exists, otherwise its
                            // status returns to NONE.
                            if(cacheItem.pinned)
                            {
                                if(!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)))
                                {
                                    activity.audioCacheService.setCacheFlag(uri, false);
                                    changed = true;
                                }
                            } else
                            if(cacheItem.status == CacheItem.ItemStatus.DOWNLOADED)
                            {
                                if(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))
                                    activity.audioCacheService.setCacheFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                changed = true;
                            }
                            CacheItem.ItemStatus status = cacheItem.status;
                            // Queued items start downloading only on Wi-Fi, and only if cacheable
                            // and not live.
                            if(wifiConnected && status == CacheItem.ItemStatus.QUEUED)
                            {
                                if(audioitem.isCacheable() && !audioitem.kind.isLive())
                                    activity.audioCacheService.download(audioitem.uri);
                            } else
                            if((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row's status follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and no change otherwise.
                        if(isCurrentPlaylist && isCurrentItem)
                        {
                            CacheItem.ItemStatus itemStatus;
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    itemStatus = CacheItem.ItemStatus.STREAMING;
                                } else
                                {
                                    itemStatus = CacheItem.ItemStatus.PLAYING;
                                }
                            } else
                            {
                                if(!activity.audioService.isPaused())
                                    continue;
                                itemStatus = CacheItem.ItemStatus.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, itemStatus);
                            changed = true;
                        }
                    }
                } else
                {
                    // Without the audio service only the on-disk checks run; player-derived
                    // statuses are not touched.
                    int size = activity.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if(audioitem == null)
                            continue;
                        String uri = audioitem.uri;
                        if(activity.audioCacheService.isDownloading(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if(cacheItem.pinned)
                            {
                                if(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))
                                    continue;
                                activity.audioCacheService.setCacheFlag(uri, false);
                            } else
                            {
                                if(cacheItem.status != CacheItem.ItemStatus.DOWNLOADED)
                                    continue;
                                if(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))
                                    activity.audioCacheService.setCacheFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when some item changed and the task was not cancelled, for
            // example after onStop cancelled it.
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
