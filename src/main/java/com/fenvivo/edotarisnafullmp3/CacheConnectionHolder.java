/*
 * Contract for the audio cache keyed by track URL. The getters answer unknown URLs with defaults
 * rather than null, the setters create entries on demand, and the path helpers decide where a
 * download's file goes. In AudioCacheMap, the temporary path is the final path plus ".part", and
 * the final path is derived from the URL alone.
 */
package com.fenvivo.edotarisnafullmp3;

/**
 * Access to the audio cache, keyed by track URL; implemented by the map itself and by
 * AudioCacheService, which forwards to its map.
 */
public interface CacheConnectionHolder {
    /** The entry for the URL, or an empty one. */
    CacheItem getItem(String filename);

    /**
     * In AudioCacheMap this is true once any setter has touched the URL, even if nothing was
     * downloaded.
     */
    boolean contains(String filename);

    /** True when the URL has an entry whose file was downloaded. */
    boolean isCached(String filename);

    /** The entry's status, NONE for an unknown URL. */
    CacheItem.CacheState getStatus(String filename);

    /** The folder the cached files go to. */
    String getDirectory();

    /** The entry's file path, "" for an unknown URL. */
    String getFilePath(String filename);

    void setListener(CacheListener listener);

    void setProgress(String filename, int progress);

    /**
     * Stores the progress and the status together. In AudioCacheMap, listeners hear only about a
     * status that differs from the current one.
     */
    void setItemStatus(String filename, int progress, CacheItem.CacheState status);

    void setStatus(String filename, CacheItem.CacheState status);

    void setFilePath(String filename, String filePath);

    void setDownloaded(String filename, boolean downloaded);

    /** The path a download to toPath is written to until it is complete. */
    String getTempPath(String toPath);

    /** A path in the cache directory, unique to the URL, for its downloaded file. */
    String generatePath(String fromUri);
}
