/*
 * Deletes one path off the main thread and hands the boolean result of File.delete to the listener
 * on the main thread once the task finishes.
 */
package com.mivorio.dev230101.app214410;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path in the background and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first argument is used, and execute must be given at least one. File.delete
        // returns false for a missing file or a non-empty directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.listener.onDeleteResult(deleted);
    }
}
