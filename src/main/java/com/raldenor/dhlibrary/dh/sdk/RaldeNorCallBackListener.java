/*
 * A one-method callback carrying a typed result. MainActivity uses it with Void for the back-press
 * answer.
 */
package com.raldenor.dhlibrary.dh.sdk;

public interface RaldeNorCallBackListener<T> {
    void onCallback(T result);
}
