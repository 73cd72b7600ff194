/*
 * Callback for login and reLogin; loginSimulation reports 0 through it.
 */
package com.veltevio.sdk.access;

/**
 * Receives a login's result.
 */
public interface IGPUserObsv {
    void onFinish(GPUserResult result);
}
