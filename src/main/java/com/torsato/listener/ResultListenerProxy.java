/*
 * Wraps an IResultListener so that each result is logged at once and then passed to the delegate
 * inside a Runnable given to IdStatusRequester.post.
 */
package com.torsato.listener;

import android.util.Log;

import com.torsato.config.IdStatusRequester;

public class ResultListenerProxy implements IResultListener {
    private static String TAG = "frameLib.RL";
    private IResultListener delegate = null;


    public  ResultListenerProxy(IResultListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onRet(String ret) {

        Log.d(TAG,"getOaid result 01:" + ret);
        // The Runnable captures ret, so the delegate gets the same string that was just logged,
        // whenever the posted task runs.
        IdStatusRequester.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onRet(ret);
                }
            }
        });
    }
}
