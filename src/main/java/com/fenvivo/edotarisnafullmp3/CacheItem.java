/*
 * Mutable record per URL, whose fields AudioCacheMap writes directly under its lock. Its status
 * covers both the download lifecycle and the playback state of the cached track.
 */
package com.fenvivo.edotarisnafullmp3;

/**
 * One entry of the audio cache: the state of a track's URL and where its file goes.
 */
public class CacheItem {

    /** Where a cached track stands: its download and its playback. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True once the file at filePath holds the whole download. */
    public boolean downloaded;
    public CacheState status = CacheState.NONE;
    /**
     * Starts as "" rather than null, because AudioCacheMap.writeTo writes it with writeUTF, which
     * cannot take null.
     */
    public String filePath = "";
    public int progress;

    /** A fresh entry for a URL the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
