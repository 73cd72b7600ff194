/*
 * Wraps an IProtocolListener so that onAgree reaches the delegate inside a Runnable handed to
 * IdStatusRequester.post, instead of being called directly on the caller's stack.
 */
package com.torsato.listener;

import android.util.Log;

import com.torsato.config.IdStatusRequester;

public class ProtocolListenerProxy implements IProtocolListener {
    private static String TAG = "frameLib.PTL";
    private IProtocolListener delegate = null;


    public  ProtocolListenerProxy(IProtocolListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onAgree() {
        IdStatusRequester.post(new Runnable() {
            @Override
            public void run() {
                // A null delegate makes the agreement a silent no-op, since nothing is logged
                // before this check.
                if (delegate != null) {
                    Log.d("frameLib","call onAgree");
                    delegate.onAgree();
                }
            }
        });
    }
}
