/*
 * Adapter for callers that want onInfoReceived. onTrackInfo is final and only forwards to it,
 * while onError from the callback interface is left for subclasses to implement.
 */
package com.fenvivo.edotarisnafullmp3;

/**
 * Receives the outcome of a ShoutcastInfoComputer: the stream's status page, or the failure.
 */
public abstract class TrackInfoHttpHelper implements TrackInfoComputer.TrackInfoTaskCallback {

    public abstract void onInfoReceived(AudioItem item, ShoutcastInfo info);

    @Override
    public final void onTrackInfo(AudioItem item, ShoutcastInfo info) {
        onInfoReceived(item, info);
    }
}
