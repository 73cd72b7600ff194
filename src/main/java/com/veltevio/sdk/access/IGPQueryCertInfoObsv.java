/*
 * Callback through which queryCertInfo answers; notifyDefaultQueryCerInfoObsv calls it directly.
 */
package com.veltevio.sdk.access;

/**
 * Receives the real-name query's result, 0 when no check is needed.
 */
public interface IGPQueryCertInfoObsv {
    void onQueryCertInfoFinish(int resultCode);
}
