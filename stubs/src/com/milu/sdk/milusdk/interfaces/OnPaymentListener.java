/* Stand-in for the Milu channel SDK (a sign-in and billing service that cannot be had here): the payment answer. */
package com.milu.sdk.milusdk.interfaces;

public interface OnPaymentListener {
    void paymentSuccess(PaymentCallbackInfo info);

    void paymentError(PaymentErrorMsg msg);
}
