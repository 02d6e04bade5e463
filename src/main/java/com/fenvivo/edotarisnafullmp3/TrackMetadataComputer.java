/*
 * Runs as a TrackInfoComputer: lookUp records a file item for the URL and points a
 * MediaMetadataRetriever at it, then readTags copies the tags into that item. readTags always
 * returns a non-null empty info, so any source the retriever can open ends in onTrackInfo, even
 * with no tags. Only an exception, such as one from setDataSource, ends in onError.
 */
package com.fenvivo.edotarisnafullmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track, given its URL, with MediaMetadataRetriever.
 */
public class TrackMetadataComputer extends TrackInfoComputer<String> {

    public TrackMetadataComputer(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo lookUp(String url) throws Exception {
        // item is set before the retriever is touched, so onError still receives it when opening
        // the URL fails.
        item = new AudioItem(url, null, null, "file");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers variant is the one that takes a URL rather than a file path
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever, item);
        } finally {
            // Releases the retriever on every path, including a failing setDataSource.
            retriever.release();
        }
    }

    /**
     * Copies title, artist, album and year from the retriever's data source into item. A file
     * without tags leaves them null. Returns ShoutcastInfo.empty(): a file has no stream info.
     */
    static ShoutcastInfo readTags(MediaMetadataRetriever retriever, AudioItem item) {
        // Static and reading only from the retriever, so it works with any retriever whose data
        // source is already set.
        item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return ShoutcastInfo.empty();
    }
}
