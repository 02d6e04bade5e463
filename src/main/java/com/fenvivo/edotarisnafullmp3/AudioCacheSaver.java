/*
 * Background writer for the audio cache, run on the IntentService worker thread. It opens the
 * private file with MODE_PRIVATE, which replaces any earlier contents, and writes the map with
 * AudioCacheMap.writeTo in the layout readFrom expects. It always broadcasts a result carrying the
 * original FILENAME, so the requester can match it.
 */
package com.fenvivo.edotarisnafullmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in extra AUDIO_CACHE to the app's private file named by extra FILENAME,
 * then broadcasts SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenvivo.edotarisnafullmp3.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.fenvivo.edotarisnafullmp3.extra.AUDIO_CACHE");
        // Success is assumed, and only an IOException switches the action to ERROR.
        String action = "com.fenvivo.edotarisnafullmp3.AudioCacheSaver.broadcast.SAVED";
        // Closing the stream in try-with-resources flushes the buffer, and a failure while closing
        // also lands in the catch and reports ERROR.
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            cache.writeTo(out);
        } catch (IOException e) {
            action = "com.fenvivo.edotarisnafullmp3.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvivo.edotarisnafullmp3.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
