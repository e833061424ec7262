/*
 * Deletes one file off the main thread with File.delete(), then passes the result to a callback on
 * the main thread. The task needs a non-null callback.
 */
package com.zalrerel.assala;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at a path off the main thread, then says on the main thread whether it went. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean result);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Uses only the first path, so execute needs at least one. delete() gives false when
        // nothing was deleted, for example when the path does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
