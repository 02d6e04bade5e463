/*
 * Declares only the nested callback a playlist fetch reports to: success with PlaylistData, or
 * failure with the response body and a code.
 */
package com.fenvivo.edotarisnafullmp3;

/**
 * Holds the listener for the outcome of fetching a playlist.
 */
public interface PlaylistFetcher {

    /** Receives a fetched playlist, or the raw response and an error code when the fetch failed. */
    interface PlaylistListener {
        void onPlaylistLoaded(PlaylistData result);

        void onPlaylistError(String htmlData, int errorCode);
    }
}
