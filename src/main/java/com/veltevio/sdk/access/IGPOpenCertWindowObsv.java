/*
 * Callback through which openCertWindow answers; notifyDefaultOpenCertWindowObsv calls it
 * directly.
 */
package com.veltevio.sdk.access;

/**
 * Receives the real-name window's result, 0 when no check is needed.
 */
public interface IGPOpenCertWindowObsv {
    void onOpenCertWindowFinish(int resultCode);
}
