/* Stand-in for the Wandoujia game SDK API that WdjGPApi adapts (not to be had here): the game's payment listener. */
package com.wandoujia.mariosdk.plugin.api.model.callback;

import com.wandoujia.mariosdk.plugin.api.model.model.PayResultImp;

public interface OnPayFinishedListener {
    void onPaySuccess(PayResultImp result);

    void onPayFail(PayResultImp result);
}
