/*
 * A single-method interface, so implementations can be lambdas; they must accept null.
 */
package com.fenvivo.edotarisnafullmp3;

/**
 * Receives a track's tags once read; null when none were found.
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata metaData);
}
