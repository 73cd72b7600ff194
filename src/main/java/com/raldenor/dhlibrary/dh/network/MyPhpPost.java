/*
 * Bundles a URL, a request body and a callback for MyHttpUtil.sendPhpPost, which reads these
 * package-private fields on a pool thread.
 */
package com.raldenor.dhlibrary.dh.network;

import com.raldenor.dhlibrary.dh.utils.TxCallBackListener;

import okhttp3.RequestBody;

public class MyPhpPost {
    final String url;
    final RequestBody body;
    final TxCallBackListener callBack;

    public MyPhpPost(String url, RequestBody body, TxCallBackListener callBack) {
        this.url = url;
        this.body = body;
        this.callBack = callBack;
    }
}
