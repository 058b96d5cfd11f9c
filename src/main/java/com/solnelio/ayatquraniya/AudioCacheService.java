/*
 * Keeps a map from audio URLs to cached file paths and item statuses, and starts downloads, loads
 * and saves of that map by launching separate services. It reacts to their results through four
 * local broadcast receivers. startDownload raises a counter of active downloads and puts the
 * service in the foreground; terminal broadcasts for tracked URIs lower it through
 * releaseDownload, which saves a changed map and leaves the foreground once the count reaches
 * zero. The current map is named by currentFile and kept in a static registry by file name. Loads
 * asked for while a save runs wait and are started from the saver's answer, and map status changes
 * are rebroadcast locally.
 */
package com.solnelio.ayatquraniya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.solnelio.ayatquraniya.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager by delegating item queries to cacheMap, answering empty values
 * (CacheItem.empty(), "" or false) once onDestroy has set that map to null.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Handles the downloader's broadcasts. A broadcast is acted on when it names currentFile as
	 * its cache file or its URI is downloading in cacheMap. DOWNLOADED broadcasts for another
	 * cache file are also forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			String associatedFile = intent.getStringExtra("com.solnelio.ayatquraniya.extra.AUDIO_CACHE_FILENAME");
			// Compared with currentFile when the broadcast arrives, so a download started before a
			// switch to another file no longer counts as current after the switch.
			boolean isCurrentFile = associatedFile != null && associatedFile.equals(currentFile);
			
			if ("com.solnelio.ayatquraniya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isDownloading(fromUri))) {
					String toPath = intent.getStringExtra("com.solnelio.ayatquraniya.extra.TO_PATH");

					cacheMap.setItemStatus(fromUri, ItemStatus.DOWNLOADING);
					// Adding the URI to pendingDownloads makes its later terminal broadcast find
					// it pending, which is what leads to releaseDownload there.
					trackDownload(fromUri);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.solnelio.ayatquraniya.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			
			if ("com.solnelio.ayatquraniya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cacheMap.isDownloading(fromUri)) {
						String toPath = intent.getStringExtra("com.solnelio.ayatquraniya.extra.TO_PATH");
						
						cacheMap.setCacheFlag(fromUri, true);					
						cacheMap.setItemStatus(fromUri, ItemStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.solnelio.ayatquraniya.extra.AUTOPLAY", false);

						if (autoplay) {
							// Fire the autoplay intent.
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.solnelio.ayatquraniya.extra.AUTOPLAY_INTENT");
							
							sendAutoplay(autoplayIntent);
						}

						// Computed before the URI is taken out of pendingDownloads, since
						// isPending would answer false afterwards.
						boolean decrementKeepAlive = isCurrentFile || isPending(fromUri);
						
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						// Listeners hear of the download before releaseDownload, which may save
						// the map and leave the foreground if this was the last active download.
						broadcastDownloaded(fromUri, toPath);
						
						if (decrementKeepAlive)
							releaseDownload();
					}
				
					// Can run even when the block above also ran: a URI downloading in cacheMap
					// but requested under another cache file is handled in both places.
					if (!isCurrentFile) {
						// The download belongs to another cache file; let the updater record it there.
						String toPath = intent.getStringExtra("com.solnelio.ayatquraniya.extra.TO_PATH");

						if (associatedFile != null && associatedFile.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
							// Explicit intent to AudioCacheUpdater carrying every original extra
							// plus the cache file name, the URI as KEY and the target path as
							// PATH; the updater's SAVED, CANCELLED or ERROR answer arrives at
							// AudioCacheUpdaterReceiver.
							Intent updaterIntent = new Intent("com.solnelio.ayatquraniya.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							
							updaterIntent.putExtra("com.solnelio.ayatquraniya.extra.AUDIO_CACHE_FILENAME", associatedFile);
							updaterIntent.putExtra("com.solnelio.ayatquraniya.extra.KEY", fromUri);
							updaterIntent.putExtra("com.solnelio.ayatquraniya.extra.PATH", toPath);
						
							// Started as a foreground service, which on newer platform versions
							// obliges the started service to call startForeground soon after it
							// starts.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);						
						}						
					}
				}
				
				return;
			}
			
			// Progress only updates the notification; it changes neither the map nor the download
			// counter.
			if ("com.solnelio.ayatquraniya.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isDownloading(fromUri))) {
					long progressBytes = intent.getLongExtra("com.solnelio.ayatquraniya.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.solnelio.ayatquraniya.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.solnelio.ayatquraniya.extra.TO_PATH");
					// The shown name is the part of TO_PATH after the last '/', or after the last
					// '\\' when there is no '/'; for example /data/cache/a1.mp3 shows as a1.mp3,
					// and a null path shows an empty text.
					String displayFileName = "";

					if (toPath != null) {
						displayFileName = toPath;
						int nameIndex = displayFileName.lastIndexOf('/');
						
						if (nameIndex < 0)
							nameIndex = displayFileName.lastIndexOf('\\');
						
						if (nameIndex >= 0)
							displayFileName = displayFileName.substring(nameIndex + 1);						
					}

					// Reuses the shared builder, so the title, icon and ongoing flag set in
					// getNotificationBuilder carry over; posting under the id given to
					// startForeground updates the foreground notification in place.
					Notification notification = getNotificationBuilder().setContentText(displayFileName).setProgress((int)totalBytes, (int)progressBytes, false).build();					
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			
			if ("com.solnelio.ayatquraniya.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isDownloading(fromUri))) {
					// Marks the item CANCELLED and, for a tracked download, drops it from
					// pendingDownloads and gives back its share of the foreground count; no
					// DOWNLOADED or ERROR broadcast is sent from here.
					cacheMap.setItemStatus(fromUri, ItemStatus.CANCELLED);
					
					if (isCurrentFile || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						releaseDownload();
					}
				}
				return;
			}
			
			if ("com.solnelio.ayatquraniya.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isDownloading(fromUri))) {
					cacheMap.setItemStatus(fromUri, ItemStatus.ERROR);

					String errorMessage = intent.getStringExtra("com.solnelio.ayatquraniya.extra.ERROR_MESSAGE");
					
					// A message from the downloader is passed on together with the URI; without
					// one, broadcastError sends a generic error whose FILE extra is empty.
					if (errorMessage != null && errorMessage.length() > 0) {					
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.solnelio.ayatquraniya.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.ERROR_MESSAGE", errorMessage);
						broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
						broadcastError();

					if (isCurrentFile || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						releaseDownload();
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Handles results of AudioCacheLoader. Plain loads matter only when they answer currentFile or
	 * loadingFile; loads flagged MERGE_AND_DELETE fold an old cache file's map into the current
	 * one and then remove that old file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.solnelio.ayatquraniya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FILENAME");
				
				if (fileName != null && fileName.length() > 0) {
					// Merge loads end inside this block whatever their outcome and never reach the
					// plain load handling below.
					if (intent.getBooleanExtra("com.solnelio.ayatquraniya.extra.MERGE_AND_DELETE", false)) {
						boolean mergeAndDelete = false;
						
						// A file is never merged into itself, since the steps below delete the
						// file merged from.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
							// Looks the name up in the static registry; with no entry nothing is
							// merged and no LOADED broadcast is sent.
							AudioCacheMap mergeMap = getCacheMap(fileName);
							
							if (mergeMap != null) {
								mergeMap.deleteListener = deleteListener;
								mergeMap.statusListener = mapStatusListener;
								
								// mergeFrom is called on the loaded map with the current map as
								// argument; the loaded map then replaces cacheMap, having just
								// taken over the service's listeners.
								if (mergeMap != cacheMap && cacheMap != null)
									mergeMap.mergeFrom(cacheMap);
									
								cacheMap = mergeMap;

								// Register the merged map under the current file name
								registerMap(currentFile, cacheMap);
								
								// Delete the old cache file.
								File oldCacheFile = getFileStreamPath(fileName);
								// The old file is deleted on a FileDeleter task whose result is
								// ignored; a missing file is simply skipped.
								String oldCachePath = oldCacheFile.getAbsolutePath();
								
								if (oldCacheFile.exists()) {
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onResult(boolean result) {
											// Nothing to do once the old cache file is handled.
										}
									});								
									
									deleter.execute(oldCachePath);
								}
								
								// Flagging the old name lets isNotFound answer true for it from
								// then on, whether or not a file was there to delete.
								markNotFound(AudioCacheService.this, fileName);
								
								// After this the merged map stays reachable in the registry only
								// under currentFile.
								if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
									// Remove the merged cache map.
									cacheRegistry.remove(fileName);
								}
								
								mergeAndDelete = true;
							}
						}
						
						if (mergeAndDelete) {
							// Stamping lastChangeTime makes hasChanged true, so the merged map is
							// written at the next saveIfChanged, such as when the last download
							// ends or the service is destroyed.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(fileName);
						}
						
						return;
					}						
					// A LOADED result for any name other than currentFile only ends the wait for
					// it, so a late load of a file the service already left does not replace the map.
					if (fileName.equals(currentFile)) {
						// With merge set, switchToFile adopts the map registered under this name,
						// gives it the service's listeners and folds the previous cacheMap into
						// it.
						switchToFile(fileName, true);
						
						// A load that completed also covers the same load queued behind a save, so
						// the queued entry is dropped.
						if (fileName.equals(pendingFile))
							pendingFile = "";

						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(fileName);
						
						// loadingFile is cleared only after switchToFile, so any loadFile call
						// made inside it for this same name sees that load as running and starts
						// nothing.
						loadingFile = "";
					}
					else if (fileName.equals(loadingFile))
						loadingFile = "";
				}				
				return;
			}
			
			if ("com.solnelio.ayatquraniya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FILENAME");
				
				// Only a cancel for the file being loaded is reported; others are ignored and
				// cacheMap stays as it was.
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);

					loadingFile = "";
				}
				return;
			}
			
			if ("com.solnelio.ayatquraniya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FILENAME");
				
				// A missing merge source is only recorded, so isNotFound answers true for that
				// name; loadingFile is left untouched.
				if (intent.getBooleanExtra("com.solnelio.ayatquraniya.extra.MERGE_AND_DELETE", false)) {
					// Remember that the cache file to merge does not exist.
					markNotFound(AudioCacheService.this, fileName);
					return;
				}
				
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					
					loadingFile = "";
				}
				return;
			}
			
			if ("com.solnelio.ayatquraniya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FILENAME");
				
				// A failed merge load is dropped silently: loadingFile keeps its value and no
				// error broadcast goes out.
				if (intent.getBooleanExtra("com.solnelio.ayatquraniya.extra.MERGE_AND_DELETE", false))
					return;
				
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					
					loadingFile = "";
				}
			}
		}
	}
	
	/**
	 * Handles results of AudioCacheSaver for savingFile. Each outcome for that name clears
	 * savingFile and then starts any load that loadFile deferred into pendingFile while the save
	 * ran.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.solnelio.ayatquraniya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FILENAME");
				
				if (fileName != null && fileName.equals(savingFile)) {
					// The save holds the changes made before it started; later ones are still due.
					lastSaveTime = saveStartTime;

					broadcastSaved(fileName);

					savingFile = "";
					
					// loadFile runs only after savingFile is cleared; otherwise it would defer the
					// name again instead of starting the loader.
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						
						pendingFile = "";
					}
				}
				return;
			}
			
			if ("com.solnelio.ayatquraniya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FILENAME");
				
				if (fileName != null && fileName.equals(savingFile)) {
					// A cancelled save leaves lastSaveTime unchanged, so hasChanged stays true and
					// a later saveIfChanged tries again.
					broadcastCancelled(fileName);
					
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						
						pendingFile = "";
					}
				}
				return;
			}
			
			if ("com.solnelio.ayatquraniya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FILENAME");
				
				// As with a cancel, lastSaveTime is not advanced, so the unsaved changes are still
				// due.
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						
						pendingFile = "";
					}
				}
			}
		}

		/**
		 * Tells local listeners which cache file was written.
		 */
		private void broadcastSaved(String fileName) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.solnelio.ayatquraniya.AudioCache.broadcast.SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Handles results of AudioCacheUpdater. Each outcome for a URI still in pendingDownloads
	 * removes it and gives back one unit of the foreground count; SAVED also fires autoplay when
	 * asked and announces the download whether or not the URI was pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.solnelio.ayatquraniya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.solnelio.ayatquraniya.extra.KEY");
				
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.solnelio.ayatquraniya.extra.PATH");
					
					boolean autoplay = intent.getBooleanExtra("com.solnelio.ayatquraniya.extra.AUTOPLAY", false);
					PendingIntent autoplayIntent = null;
					
					if (autoplay) {
						// Fire the autoplay intent.
						autoplayIntent = intent.getParcelableExtra("com.solnelio.ayatquraniya.extra.AUTOPLAY_INTENT");
						
						sendAutoplay(autoplayIntent);
					}
					
					// The DOWNLOADED broadcast goes out before releaseDownload here too, so
					// listeners hear of it before any save or foreground stop.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						broadcastDownloaded(fromUri, toPath);
						
						releaseDownload();
					}
					else
						broadcastDownloaded(fromUri, toPath);
				}
				return;
			}
			
			if ("com.solnelio.ayatquraniya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.solnelio.ayatquraniya.extra.KEY");
				
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					releaseDownload();
				}
				return;
			}
			
			if ("com.solnelio.ayatquraniya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.solnelio.ayatquraniya.extra.KEY");
				
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					releaseDownload();
				}
				return;				
			}
		}
	}
	
	/**
	 * Static, so it outlives a service instance; registerMap creates it lazily as a
	 * ConcurrentHashMap, and getCacheMap reads it by file name.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	
	// A save is due when the map changed after the last save.
	private long lastChangeTime;
	/**
	 * Set from saveStartTime when a save reports SAVED; it stays 0 until the first save, so any
	 * recorded change counts as unsaved.
	 */
	private long lastSaveTime;
	/**
	 * Time the running save was started, copied to lastSaveTime only when that save succeeds.
	 */
	private long saveStartTime;
	/**
	 * URIs whose terminal broadcast releases a keep-alive; each removal site sets it back to null
	 * once the last URI is taken out, so readers check for null first.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	/**
	 * Number of downloads keeping the service in the foreground; it is raised in startDownload and
	 * lowered once per tracked download that ends, or at once for a request that starts none.
	 */
	private int activeDownloads;

	/**
	 * Built once and reused for every download notification; callers change only its text and
	 * progress before calling build.
	 */
	private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file whose map is cacheMap; it stays empty until switchToFile sets it, and
     * each download request carries it so the downloader's broadcasts can be matched back.
     */
    String currentFile = "";
    /**
     * Name whose load is running, or empty; a second loadFile for the same name is ignored while
     * it is set.
     */
    private String loadingFile;
    /**
     * Name whose save is running, or empty; while set, startSaver drops a second save of the same
     * name and loadFile defers loads into pendingFile.
     */
    private String savingFile;
    /**
     * A load deferred by a running save; only the latest request is kept.
     */
    private String pendingFile = "";
	LocalBroadcastManager broadcastManager;    
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional listener called after the STATUS_CHANGE broadcast for each status change of the
     * current map.
     */
    private AudioCacheManager.StatusListener externalStatusListener;
    /**
     * Attached to whichever map is current; each status change counts as a change to save, goes
     * out as STATUS_CHANGE with the status name and URI, then reaches the external listener if one
     * is set.
     */
    private AudioCacheManager.StatusListener mapStatusListener = new AudioCacheManager.StatusListener() {
		@Override
		public void onStatusChanged(String fromUri, ItemStatus status) {
			lastChangeTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.solnelio.ayatquraniya.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.FILE", fromUri);
			broadcastManager.sendBroadcast(broadcastIntent);

			if (externalStatusListener != null)
				externalStatusListener.onStatusChanged(fromUri, status);
		}
	};
    /**
     * Given to every map the service creates or adopts; turns a map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast carrying the formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String fileName, String path, boolean result) {
			if (result)
				broadcastDeleted(fileName, path);
			else
				broadcastFailure(fileName, getString(R.string.unable_to_delete_file, path));
		}
	};
    /**
     * Starts as an empty map holding the delete listener; onCreate replaces it only when it is
     * null or AudioCacheMap.EMPTY, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * A null map removes the name; a null or empty name is ignored, so nothing is ever registered
	 * under "".
	 */
	public static void registerMap(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName == null || fileName.length() <= 0)
			return;
		
		if (cacheRegistry == null)
			cacheRegistry = new ConcurrentHashMap<>();

		if (cacheRegistry == null)
			return;

		if (cacheMap != null)
			cacheRegistry.put(fileName, cacheMap);
		else
			cacheRegistry.remove(fileName);		
	}
	
	/**
	 * Reads the flag that markNotFound writes under "notfound_" plus the name in the
	 * AudioCacheService preferences; an unset flag reads false.
	 */
	static boolean isNotFound(Context context, String fileName) {
		if (fileName.length() > 0) {
			boolean result = false;
			
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			
			if (sharedPrefs != null)
				result = sharedPrefs.getBoolean("notfound_" + fileName, false);
			
			return result;
		}
		
		return false;
	}
	
	/**
	 * Called when the last download ends and on destroy; saves currentFile's map only if it
	 * changed after the last completed save.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(currentFile, cacheMap);
		}
	}
	
	/**
	 * The map is registered under the name, and savingFile and saveStartTime are set, before the
	 * saver starts, so its result broadcast can be matched to this save. A request for the name
	 * already saving is dropped; a request for another name replaces savingFile, so the earlier
	 * save's answer is then ignored by AudioCacheSaverReceiver.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null) {
			if (!fileName.equals(savingFile)) {
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				
				registerMap(fileName, cacheMap);
				
				saverIntent.putExtra("com.solnelio.ayatquraniya.extra.FILENAME", fileName);
				
				savingFile = fileName;
				saveStartTime = System.currentTimeMillis();
				
				ContextCompat.startForegroundService(this, saverIntent);
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, or before any map was registered.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
			return cacheRegistry.get(fileName);
		}
		
		return null;
	}
	
	// Flags a cache file name as missing in the shared preferences.
	private static void markNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			
			if (sharedPrefsEditor != null) {				
				sharedPrefsEditor.putBoolean("notfound_" + fileName, true);			
				// apply updates the in-memory preferences at once and writes to disk in the
				// background, so isNotFound sees the flag immediately.
				sharedPrefsEditor.apply();
			}
		}
	}
	
	/**
	 * Both times come from System.currentTimeMillis, a save's from its start; a change in the
	 * millisecond a save starts leaves the map counted as saved.
	 */
	private boolean hasChanged() { return lastChangeTime > lastSaveTime; }

	/**
	 * Channel id "audio_cache" matches the channel onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		
		return notificationBuilder;
	}
	
	/**
	 * Creates the set on first use; adding a URI that is already present changes nothing.
	 */
	private void trackDownload(String fromUri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		
		pendingDownloads.add(fromUri);
	}
	
	/**
	 * Generic error with an empty FILE extra and no message, used when no detail is known.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();				
		broadcastIntent.setAction("com.solnelio.ayatquraniya.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);						
	}
	
	/**
	 * Saves the current map under the given name, which may differ from currentFile.
	 */
	final void saveCache(String fileName) {
		startSaver(fileName, cacheMap);
	}
	
	/**
	 * Forwarded to the current map; ignored once onDestroy has cleared it.
	 */
	public final void updateProgress(String fromUri, int newProgress) {
		if (cacheMap != null)		
			cacheMap.updateProgress(fromUri, newProgress);
	}
	
	public final void setItemStatus(String fromUri, ItemStatus newStatus) {
		if (cacheMap != null)
			cacheMap.setItemStatus(fromUri, newStatus);
	}
	
	/**
	 * Sent both for downloads finished under currentFile and for ones recorded through the
	 * updater.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();				
		broadcastIntent.setAction("com.solnelio.ayatquraniya.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	/**
	 * Makes fileName current. A registered map is adopted, given the service's listeners and, with
	 * merge set, made to absorb the previous map; with no registered map an empty one is created,
	 * registered, and a load is requested for it. currentFile changes last in both cases.
	 */
	final void switchToFile(String fileName, boolean merge) {
		AudioCacheMap map = getCacheMap(fileName);
		
		if (map == null) {
			// Create a map if the given file name does not yet have one.					
			map = new AudioCacheMap(deleteListener);
			map.statusListener = mapStatusListener;
			cacheMap = map;
			registerMap(fileName, map);
			
			loadFile(fileName);
		}
		else {
			// Use the specified map for the given file name.
			map.deleteListener = deleteListener;
			map.statusListener = mapStatusListener;
			
			if (merge) {
				// Merge the current map into it.
				if (cacheMap != null && map != cacheMap)
					map.mergeFrom(cacheMap);
			}
			
			cacheMap = map;
		}

		currentFile = fileName;
	}
	
	/**
	 * Returns true when the URI is already pending, already cached on disk, or a download was
	 * started; false for an empty URI, a null map or no network.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A repeat request for a pending URI returns before the counter is raised, so it needs no
		// matching release.
		if (isPending(fromUri))
			return true;

		Notification notification = getNotificationBuilder().setContentText("").setProgress(0, 0, false).build();

		// The count is raised and the service made foreground before the checks below; the early
		// returns for a cached file or no network lower it again through releaseDownload.
		activeDownloads++;
		
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// A cache hit counts only when the recorded file still exists on disk; otherwise the
			// request falls through to a new download.
			if (!overwrite && cacheMap.isInCache(fromUri)) {
				String toPath = cacheMap.getFilePath(fromUri);
				
				File inCacheFile = new File(toPath);
				
				if (inCacheFile.exists()) {
					cacheMap.setItemStatus(fromUri, ItemStatus.READY);
					
					Intent broadcastIntent = new Intent();				
					broadcastIntent.setAction("com.solnelio.ayatquraniya.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(broadcastIntent);
					
					if (autoplay)
						sendAutoplay(autoplayIntent);
					
					releaseDownload();
					return true;
				}
			}
			
			if (NetworkChecker.isAvailable()) {
				cacheMap.setItemStatus(fromUri, ItemStatus.QUEUED);			
				
				// Make sure the cache directory exists.
				File cacheDir = new File(cacheMap.getCacheDirectory());
				cacheDir.mkdirs();
				
				// A fresh path is generated and stored in the map for every download, replacing
				// any path recorded for this URI before.
				String toPath = cacheMap.generateFilePath(fromUri);
				cacheMap.setFilePath(fromUri, toPath);
				
				// Send download intent here.
				Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);

				fileDownloaderIntent.putExtra("com.solnelio.ayatquraniya.extra.FROM_URI", fromUri);
				fileDownloaderIntent.putExtra("com.solnelio.ayatquraniya.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				fileDownloaderIntent.putExtra("com.solnelio.ayatquraniya.extra.ACCEPT_HEADER", "audio/*");
				fileDownloaderIntent.putExtra("com.solnelio.ayatquraniya.extra.AUTOPLAY", autoplay);
				// The current cache file's name travels with the request and is read back from the
				// downloader's broadcasts as AUDIO_CACHE_FILENAME to decide isCurrentFile.
				fileDownloaderIntent.putExtra("com.solnelio.ayatquraniya.extra.AUDIO_CACHE_FILENAME", currentFile);
				// Timestamp
				fileDownloaderIntent.putExtra("com.solnelio.ayatquraniya.extra.TIMESTAMP", System.currentTimeMillis());
				
				if (autoplayIntent != null)
					fileDownloaderIntent.putExtra("com.solnelio.ayatquraniya.extra.AUTOPLAY_INTENT", autoplayIntent);
				
				// OVERWRITE is always false toward the downloader; the overwrite argument only
				// decides above whether an existing cached file is reused.
				fileDownloaderIntent.putExtra("com.solnelio.ayatquraniya.extra.OVERWRITE", false);
				// Unacceptable MIME types
				ArrayList<String> unacceptableMime = new ArrayList<>();
				
				unacceptableMime.add("text/html");
				
				fileDownloaderIntent.putStringArrayListExtra("com.solnelio.ayatquraniya.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);
				
				startService(fileDownloaderIntent);
				
				// Tracked after startService; the terminal broadcast for this URI then finds it
				// pending and gives back the count raised above.
				trackDownload(fromUri);
				
				return true;
			}
		}
		
		// Reached for an empty URI, a null map or no network; the count raised at the start is
		// given back.
		releaseDownload();
		return false;
	}
	
	// Fires the autoplay intent; one cancelled in the meantime is skipped.
	private static void sendAutoplay(PendingIntent autoplayIntent) {
		if (autoplayIntent != null) {
			try {
				autoplayIntent.send();
			} catch (PendingIntent.CanceledException e) {}
		}
	}
	
	// Lowers the count for a download that ended or a request that started none. The counter is
	// clamped at zero, so an extra terminal broadcast for the same download cannot drive it
	// negative.
	private void releaseDownload() {
		activeDownloads--;
		
		if (activeDownloads <= 0) {
			activeDownloads = 0;

			// The map is saved before the service leaves the foreground, and stopForeground(true)
			// also removes the download notification.
			saveIfChanged();
			stopForeground(true);
		}
	}
	
	/**
	 * Starts AudioCacheLoader unless the name is already loading; the answer arrives at
	 * AudioCacheLoaderReceiver. A different name asked for while another load runs replaces
	 * loadingFile, so the earlier load's answer then matters only if it names currentFile.
	 */
	final void loadFile(final String fileName) {
		if (fileName != null && fileName.length() > 0) {
			// Start the intent service to load the caching map.
			if (!fileName.equals(loadingFile)) {
				// While a save runs the load waits; the saver's answer starts it.
				if (savingFile != null && savingFile.length() > 0) {
					pendingFile = fileName;
					return;
				}
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				
				loaderIntent.putExtra("com.solnelio.ayatquraniya.extra.FILENAME", fileName);
				
				loadingFile = fileName;
				
				startService(loaderIntent);
				
				// A deferred request that has now started is taken out of the queue.
				if (fileName.equals(pendingFile))
					pendingFile = "";
			}
		}		
	}	
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();				
		broadcastIntent.setAction("com.solnelio.ayatquraniya.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * Forwarded to the current map; ignored once onDestroy has cleared it.
	 */
	public final void setCacheFlag(String fromUri, boolean cacheFlag) {
		if (cacheMap != null)
			cacheMap.setCacheFlag(fromUri, cacheFlag);
	}
	
	/**
	 * Same ERROR action as broadcastError, but with a message and the item's URI.
	 */
	final void broadcastFailure(String fromUri, String errorMessage) {
		Intent broadcastIntent = new Intent();				
		broadcastIntent.setAction("com.solnelio.ayatquraniya.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// Channels exist only from Android O on; low importance with lights, vibration and badge
		// turned off keeps frequent progress updates quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			
			notificationManager.createNotificationChannel(channel);
		}

		// EMPTY is treated like null here, so the status listener is never attached to
		// AudioCacheMap.EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteListener);
		
		cacheMap.statusListener = mapStatusListener;

		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.solnelio.ayatquraniya.FileDownloader.broadcast.DOWNLOADED");			
			downloaderFilter.addAction("com.solnelio.ayatquraniya.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.solnelio.ayatquraniya.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.solnelio.ayatquraniya.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.solnelio.ayatquraniya.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.solnelio.ayatquraniya.AudioCacheSaver.broadcast.SAVED");			
			saverFilter.addAction("com.solnelio.ayatquraniya.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.solnelio.ayatquraniya.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);

				// savingFile and loadingFile are set to empty strings here; before onCreate they
				// are null.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.solnelio.ayatquraniya.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.solnelio.ayatquraniya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.solnelio.ayatquraniya.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.solnelio.ayatquraniya.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);

				loadingFile = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.solnelio.ayatquraniya.AudioCacheUpdater.broadcast.SAVED");			
			updaterFilter.addAction("com.solnelio.ayatquraniya.AudioCacheUpdater.broadcast.CANCELLED");			
			updaterFilter.addAction("com.solnelio.ayatquraniya.AudioCacheUpdater.broadcast.ERROR");			
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public void onDestroy() {		
		// Receivers go first, so results of loads and saves still running are no longer seen after
		// this point.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			
			loadingFile = "";
		}
		
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Runs after savingFile was reset, so it can start a save; startSaver registers the map by
		// name, which keeps it in the static registry after cacheMap is cleared below.
		saveIfChanged();
		
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		
		// Nullify cacheMap
		cacheMap = null;		
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM only start the service. START_NOT_STICKY
	 * asks the system not to recreate the service after killing it unless start requests are still
	 * waiting.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		
		if (action.equals("com.solnelio.ayatquraniya.AudioCache.action.START")) {
			
		}
		else if (action.equals("com.solnelio.ayatquraniya.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FILENAME");
			
			// An empty FILENAME falls back to currentFile; if both are empty, startSaver ignores
			// the request.
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				fileName = currentFile;
			
			// hasChanged tracks the current map as a whole, so ONLY_IF_CHANGED is judged on it
			// even when another file name was given.
			if (intent.getBooleanExtra("com.solnelio.ayatquraniya.extra.ONLY_IF_CHANGED", false)) {
				if (hasChanged())
					saveCache(fileName);
			}
			else
				saveCache(fileName);
		}
		else if (action.equals("com.solnelio.ayatquraniya.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.solnelio.ayatquraniya.extra.FILENAME");
			
			// Same fallback as for saving; loadFile ignores the request when both names are empty.
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				fileName = currentFile;

			loadFile(fileName);
		}
		else if (action.equals("com.solnelio.ayatquraniya.AudioCache.action.SET_ITEM")) {
			
		}
		else if (action.equals("com.solnelio.ayatquraniya.AudioCache.action.DOWNLOAD")) {
			// A missing FROM_URI gives null, which startDownload answers with false after a brief
			// foreground start and release.
			startDownload(intent.getStringExtra("com.solnelio.ayatquraniya.extra.FROM_URI"),
					intent.getBooleanExtra("com.solnelio.ayatquraniya.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.solnelio.ayatquraniya.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.solnelio.ayatquraniya.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.solnelio.ayatquraniya.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.solnelio.ayatquraniya.extra.FROM_URI"));
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	/**
	 * Returns true when the URI is cached in the map, whether or not a file was found on disk;
	 * false without network, a map or a URI. The deletion runs on a FileDeleter task whose
	 * callback updates the map and broadcasts the result.
	 */
	@Override
	public final boolean deleteCachedFile(final String fromUrl) {
		if (cacheMap != null && fromUrl != null && fromUrl.length() > 0 && NetworkChecker.isAvailable()) {
			if (cacheMap.isInCache(fromUrl)) {
				// Start deleting thread.
				final String toPath = cacheMap.getFilePath(fromUrl);
				
				if (toPath != null && toPath.length() > 0) {
					File targetFile = new File(toPath);
					
					if (targetFile.exists()) {					
						FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onResult(boolean result) {
								// On success the item loses its cache flag and is set back to
								// READY before the DELETED broadcast.
								if (result) {
									cacheMap.setCacheFlag(fromUrl, false);
									cacheMap.setItemStatus(fromUrl, ItemStatus.READY);
									
									broadcastDeleted(fromUrl, toPath);
								}
								else
									broadcastFailure(fromUrl, getString(R.string.unable_to_delete_file, toPath));
							}
						});

						deleter.execute(toPath);

						return true;
					}

					// A recorded file already gone from disk is cleared from the map at once,
					// without a DELETED broadcast.
					cacheMap.setCacheFlag(fromUrl, false);
					cacheMap.setItemStatus(fromUrl, ItemStatus.READY);
				}

				return true;
			}
		}
		return false;
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		// Answers CacheItem.empty() once onDestroy has cleared the map.
		if (cacheMap != null)
			return cacheMap.getItem(fromUri);

		return CacheItem.empty();
	}
	
	@Override
	public final boolean isDownloading(String fromUri) {
		if (cacheMap != null)
			return cacheMap.isDownloading(fromUri);
		
		return false;
	}

	@Override
	public final boolean isInCache(String fromUri) {
		if (cacheMap != null)
			return cacheMap.isInCache(fromUri);

		return false;
	}

	@Override
	public final boolean download(String fromUrl) {
		// A plain download with no overwrite and no autoplay.
		return startDownload(fromUrl, false, false, null);
	}

	@Override
	public final String getFilePath(String fromUri) {
		if (cacheMap != null)		
			return cacheMap.getFilePath(fromUri);
		
		return "";
	}

	final void broadcastLoaded(String fileName) {
		Intent broadcastIntent = new Intent();				
		broadcastIntent.setAction("com.solnelio.ayatquraniya.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);				
	}
	
	/**
	 * Used for both cancelled loads and cancelled saves; the FILENAME extra tells which file it
	 * was.
	 */
	final void broadcastCancelled(String fileName) {
		Intent broadcastIntent = new Intent();				
		broadcastIntent.setAction("com.solnelio.ayatquraniya.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.solnelio.ayatquraniya.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);						
	}
}
