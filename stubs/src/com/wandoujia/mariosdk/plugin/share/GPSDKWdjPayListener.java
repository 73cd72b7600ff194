/* Stand-in for the Wandoujia game SDK API that WdjGPApi adapts (not to be had here): a GP pay observer that carries the game's payment listener. */
package com.wandoujia.mariosdk.plugin.share;

import com.veltevio.sdk.access.GPPayResult;
import com.veltevio.sdk.access.IGPPayObsv;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnPayFinishedListener;

public class GPSDKWdjPayListener implements IGPPayObsv {
    private final OnPayFinishedListener mOnPayFinishedListener;

    public GPSDKWdjPayListener(OnPayFinishedListener listener) {
        mOnPayFinishedListener = listener;
    }

    public OnPayFinishedListener getOnPayFinishedListener() {
        return mOnPayFinishedListener;
    }

    /** WdjGPApi answers through the payment listener, not here. */
    @Override
    public void onPayFinish(GPPayResult result) {
    }
}
