/*
 * Each request runs on the IntentService worker thread. It picks the public directory for the
 * requested sound type and copies the track there from assets or from its URL. It then registers
 * the copy in MediaStore with the flag for that type and makes it the system default. Processing
 * stops at the first failure with an ERROR broadcast; only a completed default change sends
 * RINGTONE_SET.
 */
package com.fenvivo.edotarisnafullmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the matching public
 * folder, adds it to MediaStore with the matching flag and sets it as the default. Broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.fenvivo.edotarisnafullmp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is TYPE_RINGTONE. Any value other than TYPE_NOTIFICATION or
        // TYPE_ALARM, such as TYPE_ALL, uses the ringtones directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // The result is not checked; a directory that cannot be created surfaces as an IOException
        // from the copy, which broadcasts ERROR.
        dir.mkdirs();
        // Named after the url's last path segment, so "songs/track1.mp3" gives "track1.mp3"; an
        // existing file of that name is overwritten.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        try {
            // copy closes the opened stream even when writing fails; if openSource itself throws,
            // nothing was opened.
            copy(openSource(item, folder), file);
        } catch (IOException e) {
            broadcast("ERROR");
            return;
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is fixed to audio/mpeg whatever the file's actual format.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For the three known types exactly one flag is true, matching the directory chosen above;
        // any other type sets none.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // A null result means the row was not added; it is reported as ERROR, and the copied file
        // stays in place.
        Uri newUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        if (newUri == null) {
            broadcast("ERROR");
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

        broadcast("RINGTONE_SET");
    }

    /** Bundled asset (folder/url) or the remote file's URL. */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            boolean noFolder = folder == null || folder.isEmpty();
            // With a folder, e.g. folder "rock" and url "a.mp3", the asset "rock/a.mp3" is opened;
            // without one, the url alone is the asset path.
            return getAssets().open(noFolder ? item.url : folder + "/" + item.url);
        }
        return new URL(item.url).openStream();
    }

    private static void copy(InputStream in, File to) throws IOException {
        // in is redeclared as a resource so both streams close on every path.
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private void broadcast(String action) {
        // No extras are sent, so receivers learn only success or failure, not which item or type.
        sendBroadcast(new Intent(PREFIX + action).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
