package com.raldenor.dhlibrary.dh.utils;

public interface DownloadListener {
    void start(long total);

    void loading(int progress);

    void complete(String saveUrl, byte[] bytes);

    void fail();
}
