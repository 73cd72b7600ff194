package com.veltevio.sdk.access;

/**
 * Observer of the SDK's inner events; the bridge sends none.
 */
public interface IGPSDKInnerEventObserver {
}
