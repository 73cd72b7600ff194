package com.torsato.listener;

/**
 * 无参数的回调事件.
 *
 */
public interface VoidCallback {

    /**
     * Carries no data; implementations learn only that the event finished.
     * Signals completion only; no result or error is passed back.
     */
    void onComplete();
}
