/*
 * Carries a URL and its callback to MyHttpUtil.sendPhpGet, which reads the package-private fields
 * on a pool thread.
 */
package com.raldenor.dhlibrary.dh.network;

import com.raldenor.dhlibrary.dh.utils.TxCallBackListener;

public class MyPhpGet {
    final String url;
    final TxCallBackListener callBack;

    public MyPhpGet(String url, TxCallBackListener callBack) {
        this.url = url;
        this.callBack = callBack;
    }
}
