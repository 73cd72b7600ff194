/*
 * Holds the code that initSdk's observer receives from the bridge.
 */
package com.veltevio.sdk.access;

/**
 * Result of initSdk: 0 success, 1 no network, 2 failure, 3 game update.
 */
public class GPSDKInitResult {
    public int mInitErrCode;
}
