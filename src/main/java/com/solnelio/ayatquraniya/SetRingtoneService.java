/*
 * Handles one request at a time on the IntentService worker thread. The ringtone type picks both
 * the folder and the MediaStore flags, the track is streamed from the app's assets or from its URL
 * into that folder, and the new MediaStore row becomes the default sound. The reply action starts
 * as ERROR and changes only once insert returns a row URI, so any exception or a null URI is
 * answered with ERROR.
 */
package com.solnelio.ayatquraniya;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with
 * MediaStore and makes it the default sound of that RingtoneManager type. Each request ends in a
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.solnelio.ayatquraniya.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.solnelio.ayatquraniya.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.solnelio.ayatquraniya.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.solnelio.ayatquraniya.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.solnelio.ayatquraniya.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type extra means TYPE_RINGTONE, and any type other than notification or
            // alarm also goes to the Ringtones folder.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // If the folder still does not exist afterwards, the FileOutputStream below throws and
            // the request is answered with ERROR.
            dir.mkdirs();
            InputStream in;
            String name;
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                // Only the last path segment names the copy, and an existing file of that name in
                // the folder is overwritten.
                name = new File(item.uri).getName();
            } else {
                in = new URL(item.uri).openStream();
                name = URLUtil.guessFileName(item.uri, null, null);
            }
            File file = new File(dir, name);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            } finally {
                // Both streams are closed even when the copy throws, and the exception still
                // reaches the outer catch.
                out.close();
                in.close();
            }

            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A null or empty title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Each flag is true only for its own type, so a type outside the three sets none of
            // them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // getContentUriForPath chooses the internal or external audio table from where the
            // file lies.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // Every category on an intent must appear in a receiver's filter, so only filters listing
        // CATEGORY_DEFAULT hear this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
