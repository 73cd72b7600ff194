/*
 * Callback for createPlayerInfo and uploadPlayerInfo; the base bridge answers at once.
 */
package com.veltevio.sdk.access;

/**
 * Receives a player info upload's result, 0 on success.
 */
public interface IGPUploadPlayerInfoObsv {
    void onUploadFinish(int resultCode);
}
