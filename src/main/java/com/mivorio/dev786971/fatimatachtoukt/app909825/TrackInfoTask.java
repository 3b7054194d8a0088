package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.os.AsyncTask;

/**
 * Looks up the information of the track whose url is the first parameter. A subclass returns
 * null from doInBackground when the lookup failed.
 */
public abstract class TrackInfoTask extends AsyncTask<String, Void, ListenerStats> implements Loadable {

    public interface Callbacks {
        void onFinished(ListenerStats stats);

        void onError();
    }

    private final Callbacks callbacks;

    protected TrackInfoTask(final Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    // Not called once the task is cancelled (AsyncTask calls onCancelled instead).
    @Override
    protected void onPostExecute(final ListenerStats stats) {
        if (stats == null)
            callbacks.onError();
        else
            callbacks.onFinished(stats);
    }
}
