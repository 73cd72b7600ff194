/*
 * The result callback carried by MyPhpGet and MyPhpPost requests.
 */
package com.raldenor.dhlibrary.dh.utils;

/**
 * code 0 with the response body, -1 with "" when the request failed.
 */
public interface TxCallBackListener {
    void OnCallBack(int code, String body);
}
