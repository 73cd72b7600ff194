/* Stand-in for the Wandoujia game SDK API that WdjGPApi adapts (not to be had here): a GP login observer that carries the game's login listener. */
package com.wandoujia.mariosdk.plugin.share;

import com.veltevio.sdk.access.GPUserResult;
import com.veltevio.sdk.access.IGPUserObsv;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnLoginFinishedListener;

public class GPSDKWdjLoginListener implements IGPUserObsv {
    private final OnLoginFinishedListener mLoginFinishListener;

    public GPSDKWdjLoginListener(OnLoginFinishedListener listener) {
        mLoginFinishListener = listener;
    }

    public OnLoginFinishedListener getLoginFinishListener() {
        return mLoginFinishListener;
    }

    /** WdjGPApi answers through the login listener, not here. */
    @Override
    public void onFinish(GPUserResult result) {
    }
}
