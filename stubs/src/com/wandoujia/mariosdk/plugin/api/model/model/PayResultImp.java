/* Stand-in for the Wandoujia game SDK API that WdjGPApi adapts (not to be had here): a payment's result; money in fen. */
package com.wandoujia.mariosdk.plugin.api.model.model;

public class PayResultImp {
    public String mNick;
    public String mOrderDesc;
    public String mOrderName;
    public String mOutTradeNo;
    public String mToken;
    public String mType;
    public long mMoney;
    public long mUid;
    public String mData;
    public String mMsg;
    public String mOrderId;
    public String mStatus;
}
