/*
 * Callback for AudioCacheMap, called under the map's lock and only when an entry's status actually
 * changes.
 */
package com.fenvivo.edotarisnafullmp3;

/**
 * Hears about status changes of the entries of an audio cache.
 */
public interface CacheListener {
    void onStatusChanged(String filename, CacheItem.CacheState status);
}
