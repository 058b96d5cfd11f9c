package com.solnelio.ayatquraniya;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file on a worker thread and reports the result on the main thread. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null)
            callback.onResult(result);
    }
}
