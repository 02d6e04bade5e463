/*
 * Reads metadata tags from a bundled audio asset for TrackInfoComputer. lookUp builds a
 * placeholder AudioItem of source ASSET, points a MediaMetadataRetriever at the asset's byte
 * range, and returns whatever TrackMetadataComputer.readTags makes of the retriever and item.
 */
package com.fenvivo.edotarisnafullmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled track, given its opened asset descriptor, which it closes.
 */
public class AssetMetadataComputer extends TrackInfoComputer<AssetFileDescriptor> {

    public AssetMetadataComputer(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo lookUp(AssetFileDescriptor fd) throws Exception {
        // The descriptor carries no name, so the item has the tags only
        item = new AudioItem(null, null, null, "asset");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because the descriptor may cover only this track's
            // slice of a larger packed file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackMetadataComputer.readTags(retriever, item);
        } finally {
            // Released and closed in finally, so a failed read still frees the native retriever
            // and the file descriptor.
            retriever.release();
            fd.close();
        }
    }
}
