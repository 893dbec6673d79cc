/*
 * Deletes the file named by the first path on a background thread, then passes the outcome to the
 * callback from onPostExecute on the UI thread; execute needs at least one path.
 */
package com.mivorio.dev683406.app1001962;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports whether it is gone. */
public class AsyncFileTask extends AsyncTask<String, Void, Boolean> {
    public interface TaskCallback {
        void onResult(boolean success);
    }

    private final TaskCallback callback;

    public AsyncFileTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Counts as success if delete returned true or the file no longer exists, so a path that
        // was already missing also reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
