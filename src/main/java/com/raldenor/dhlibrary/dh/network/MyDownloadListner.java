/*
 * Callbacks for one download. MyHttpUtil.downFileAsync drives only onProgress, onFinished and
 * onFail.
 */
package com.raldenor.dhlibrary.dh.network;

public interface MyDownloadListner {
    void onFinished(String url, byte[] bytes);

    void onProgress(long progress, long total);

    void onFail(String msg);

    void onCancel();

    void onPause();
}
