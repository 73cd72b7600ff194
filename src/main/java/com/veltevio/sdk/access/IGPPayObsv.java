/*
 * Callback receiving buy's result, built by IBridgeApi.notifyGuopanPayObsv.
 */
package com.veltevio.sdk.access;

/**
 * Receives a payment's result.
 */
public interface IGPPayObsv {
    void onPayFinish(GPPayResult result);
}
