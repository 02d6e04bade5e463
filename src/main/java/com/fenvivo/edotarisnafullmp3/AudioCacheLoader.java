/*
 * Background loader for the persisted audio cache and the counterpart of AudioCacheSaver. Each
 * intent is handled on the IntentService worker thread, and the file is parsed with
 * AudioCacheMap.readFrom. The result goes out as a broadcast carrying the original FILENAME, so
 * listeners can match it to their request.
 */
package com.fenvivo.edotarisnafullmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app's private file named by extra FILENAME and broadcasts LOADED
 * with the map in extra AUDIO_CACHE, or ERROR. A file not written yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenvivo.edotarisnafullmp3.extra.FILENAME");
        // The action starts as LOADED and is switched only in the error branch.
        Intent broadcast = new Intent("com.fenvivo.edotarisnafullmp3.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap cache;
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(openFileInput(filename)))) {
            cache = AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            // Unreadable file, or a status name this version does not know.
            cache = null;
            broadcast.setAction("com.fenvivo.edotarisnafullmp3.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvivo.edotarisnafullmp3.extra.FILENAME", filename);
        if (cache != null) {
            broadcast.putExtra("com.fenvivo.edotarisnafullmp3.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }
}
