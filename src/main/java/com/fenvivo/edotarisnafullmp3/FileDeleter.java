/*
 * Runs File.delete on a background thread for the first path given to execute, then passes the
 * boolean result to the callback in onPostExecute on the main thread.
 */
package com.fenvivo.edotarisnafullmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread whether the file was deleted. */
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // execute needs at least one path, and only the first is deleted. File.delete returns
        // false for a missing file or a non-empty directory, and the callback gets that false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
