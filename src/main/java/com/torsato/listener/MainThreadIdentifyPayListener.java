/*
 * Wraps an IIdentifyPayListener so each onResult call, with its pay listener, order, role, channel
 * pay result and status, goes through AppUtils.runOnMainThread and is then passed unchanged to the
 * wrapped listener.
 */
package com.torsato.listener;

import android.util.Log;

import com.torsato.bean.OrderInfo;
import com.torsato.bean.RoleInfo;
import com.torsato.config.AppUtils;

public class MainThreadIdentifyPayListener implements IIdentifyPayListener {

    private static String TAG = "frameLib.IPL";

    private IIdentifyPayListener delegate = null;

    public MainThreadIdentifyPayListener(IIdentifyPayListener identifyPayListener) {
        this.delegate = identifyPayListener;
    }

    @Override
    public void onResult(final IPayListener payListener, final OrderInfo orderInfo, final RoleInfo roleInfo, final String bChannelPayResult, final int idStatus,
            final String idStatMsg) {
        // All six parameters are final so the anonymous Runnable can capture them.
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (MainThreadIdentifyPayListener.this.delegate != null) {
                    Log.d(TAG, "onResult...if");
                    MainThreadIdentifyPayListener.this.delegate.onResult(payListener, orderInfo, roleInfo, bChannelPayResult, idStatus, idStatMsg);
                } else {
                    // Without a delegate the result is only logged and otherwise lost.
                    Log.d(TAG, "onResult...else");
                }
            }
        });
    }
}
