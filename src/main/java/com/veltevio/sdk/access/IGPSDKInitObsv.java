/*
 * Callback for initSdk; the same code also decides IBridgeApi.hasInit.
 */
package com.veltevio.sdk.access;

/**
 * Receives initSdk's result.
 */
public interface IGPSDKInitObsv {
    void onInitFinish(GPSDKInitResult result);
}
