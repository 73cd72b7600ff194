/* Stand-in for the Milu channel SDK (a sign-in and billing service that cannot be had here): a paid order; its callers read nothing from it. */
package com.milu.sdk.milusdk.interfaces;

public class PaymentCallbackInfo {
}
