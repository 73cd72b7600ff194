/*
 * Plain data holder for one order the game passes to IGPApi.buy; IBridgeApi.getPayMoneyInYuan
 * formats mItemPrice as a two-decimal string.
 */
package com.veltevio.sdk.access;

import android.app.Activity;

/**
 * An order the game asks the channel to pay; mItemPrice is in yuan.
 */
public class GPSDKGamePayment {
    public Activity mCurrentActivity;
    public String mPaymentDes;
    public String mItemName;
    public String mSerialNumber;
    public String mItemId;
    public float mItemPrice;
    public int mItemCount;
    public String mReserved;
    public String mPlayerId;
    public String mServerId;
}
