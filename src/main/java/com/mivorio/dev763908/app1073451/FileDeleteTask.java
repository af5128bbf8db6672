package com.mivorio.dev763908.app1073451;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback on the UI thread whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean allDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = true;
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete() && file.exists()) {
                allDeleted = false;
            }
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean allDeleted) {
        callback.onComplete(allDeleted);
    }
}
