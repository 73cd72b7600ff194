/* Stand-in for the Wandoujia game SDK API that WdjGPApi adapts (not to be had here): a payment in Wandoujia's terms; money in fen. */
package com.wandoujia.mariosdk.plugin.share;

import android.app.Activity;

import com.veltevio.sdk.access.GPSDKGamePayment;

public class GPSDKWdjPayment extends GPSDKGamePayment {
    public Activity mWdjActivity;
    public String mWdjProductDesc;
    public String mWdjOutTradeNo;
    public long mWdjMoneyInFen;
}
