/*
 * Relays an IIdentifyOnlineListener status result through AppUtils.runOnMainThread to the wrapped
 * listener, logging and dropping it when no listener was given.
 */
package com.torsato.listener;

import android.util.Log;

import com.torsato.config.AppUtils;

public class MainThreadIdentifyOnlineListener implements IIdentifyOnlineListener {

    private static String TAG = "frameLib.IOL";

    private IIdentifyOnlineListener delegate = null;

    public MainThreadIdentifyOnlineListener(IIdentifyOnlineListener identifyOnlineListener) {
        this.delegate = identifyOnlineListener;
    }

    @Override
    public void onResult(final int idStatus, final String idStatMsg) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The null check sits inside the Runnable, so it sees the delegate as it is when
                // the Runnable runs, not when onResult was called.
                if (MainThreadIdentifyOnlineListener.this.delegate != null) {
                    Log.d(TAG, "onResult...if");
                    MainThreadIdentifyOnlineListener.this.delegate.onResult(idStatus, idStatMsg);
                } else {
                    Log.d(TAG, "onResult...else");
                }
            }
        });
    }
}
