/*
 * Download callbacks used with HttpUtils.downFile. MyHttpUtil adapts them to MyDownloadListner.
 */
package com.raldenor.dhlibrary.dh.utils;

public interface DownloadListener {
    void start(long total);

    void loading(int progress);

    void complete(String savePath, byte[] bytes);

    void fail();
}
