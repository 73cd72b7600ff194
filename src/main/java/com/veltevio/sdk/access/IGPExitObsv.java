/*
 * Callback that IBridgeApi.exit calls when a dialog button is pressed.
 */
package com.veltevio.sdk.access;

/**
 * Receives the exit question's answer: 0 exit, 1 stay.
 */
public interface IGPExitObsv {
    void onExitFinish(int resultCode);
}
