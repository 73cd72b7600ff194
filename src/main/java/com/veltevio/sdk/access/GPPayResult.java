/*
 * Holds a payment's result code; toString shows it as GPPayResult{mErrCode=N}.
 */
package com.veltevio.sdk.access;

/**
 * Result of a payment: 0 success, any other code a failure or cancel.
 */
public class GPPayResult {
    public int mErrCode;

    @Override
    public String toString() {
        return "GPPayResult{mErrCode=" + mErrCode + "}";
    }
}
