package com.torsato.listener;

public interface Callback2 {

    /**
     * Signals completion only; no result or error is passed back.
     */
    void onComplete();
}
