package com.pelverel.mp3suaraayamhutan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports the outcome on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface ResultListener {
        void onResult(boolean result);
    }

    private final ResultListener listener;

    FileDeleteTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onResult(result);
    }
}
