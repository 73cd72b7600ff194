/*
 * Wraps an IIdentifyLoginListener and routes each onResult call through AppUtils.runOnMainThread,
 * passing all five arguments unchanged to the wrapped listener, or logging and dropping the result
 * when none was given.
 */
package com.torsato.listener;

import android.util.Log;

import com.torsato.bean.UserInfo;
import com.torsato.config.AppUtils;

public class MainThreadIdentifyLoginListener implements IIdentifyLoginListener {

    private static String TAG = "frameLib.ILL";

    private IIdentifyLoginListener delegate = null;

    public MainThreadIdentifyLoginListener(IIdentifyLoginListener identifyLoginListener) {
        this.delegate = identifyLoginListener;
    }

    @Override
    public void onResult(final ILoginListener loginListener, final UserInfo userInfo, final String extraParam, final int idStatus,
            final String idStatMsg) {
        // The parameters are final so the anonymous Runnable can capture them; the delegate field
        // is read only when the Runnable runs.
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (MainThreadIdentifyLoginListener.this.delegate != null) {
                    Log.d(TAG, "onResult...if");
                    MainThreadIdentifyLoginListener.this.delegate.onResult(loginListener, userInfo, extraParam, idStatus, idStatMsg);
                } else {
                    Log.d(TAG, "onResult...else");
                }
            }
        });
    }
}
