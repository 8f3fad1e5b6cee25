package io.belrenix.vatmuseum_android.NetworkServices;

import android.os.AsyncTask;

/**
 * Background task; its work step currently does nothing.
 */
public class DownloadManager extends AsyncTask<String, Integer, Void> {
    /**
     * With a Void result type, null is the only possible return value.
     */
    @Override
    protected Void doInBackground(String... params) {
        return null;
    }
}
