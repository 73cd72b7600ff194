/* Stand-in for the Milu channel SDK (a sign-in and billing service that cannot be had here): a failed payment. */
package com.milu.sdk.milusdk.interfaces;

public class PaymentErrorMsg {
    public int code;
    public String msg;

    public PaymentErrorMsg(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
