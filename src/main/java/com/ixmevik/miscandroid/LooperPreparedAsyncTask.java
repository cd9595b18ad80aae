/*
 * Base for AsyncTask subclasses whose background work needs a Looper on the worker thread;
 * subclasses implement doInBackgroundLooperPrepared instead.
 */
package com.ixmevik.miscandroid;

import android.os.AsyncTask;
import android.os.Looper;

public abstract class LooperPreparedAsyncTask<TParams, TProgress, TResult> extends AsyncTask<TParams, TProgress, TResult> {
    protected final TResult doInBackground(TParams... params) {
        // Looper.prepare throws if the thread already has a Looper, so that failure is only logged
        // and the work still runs.
        try{
            Looper.prepare();
        }catch(Throwable ex){
            System.err.println("Could not call Looper.prepare():");
            ex.printStackTrace();
        }

        return doInBackgroundLooperPrepared(params);
    }

    protected abstract TResult doInBackgroundLooperPrepared(TParams... params);
}
