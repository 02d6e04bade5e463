/*
 * A subclass implements lookUp, which runs on the AsyncTask worker. It fills the shared item field
 * and returns the info. onPostExecute then reads item back on the main thread and picks one of the
 * two callback methods, depending on whether the info is null.
 */
package com.fenvivo.edotarisnafullmp3;

import android.os.AsyncTask;

/**
 * Background lookup of a track's information. The result is reported from onPostExecute, on the
 * main thread; AsyncTask skips onPostExecute once the task is cancelled, so cancel(true) keeps a
 * stopped lookup from reporting.
 */
public abstract class TrackInfoComputer<P> extends AsyncTask<P, Void, ShoutcastInfo> {

    /** Receives the outcome of a lookup. */
    public interface TrackInfoTaskCallback {
        void onTrackInfo(AudioItem item, ShoutcastInfo info);

        void onError(AudioItem item);
    }

    /**
     * Set once at construction and called only from onPostExecute.
     */
    private final TrackInfoTaskCallback callback;

    /** What the lookup knows about the track; set by lookUp and handed to the callback. */
    protected AudioItem item;

    protected TrackInfoComputer(TrackInfoTaskCallback callback) {
        this.callback = callback;
    }

    /**
     * Looks up the track described by param, setting item first. Returns the info found, or null
     * (or throws) when there is none.
     */
    protected abstract ShoutcastInfo lookUp(P param) throws Exception;

    @SafeVarargs
    @Override
    protected final ShoutcastInfo doInBackground(P... params) {
        // A task cancelled before it starts skips the lookup entirely.
        if (isCancelled()) {
            return null;
        }
        try {
            // Only the first parameter is used; any others are ignored.
            return lookUp(params[0]);
        } catch (Exception e) {
            // Every exception, including one from calling with no parameters, becomes null, so the
            // callback only ever sees onError, never the exception.
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Null, whether returned or from a caught exception, goes to onError with whatever item
        // lookUp set, which stays null if lookUp threw before setting it.
        if (info != null) {
            callback.onTrackInfo(item, info);
        } else {
            callback.onError(item);
        }
    }
}
