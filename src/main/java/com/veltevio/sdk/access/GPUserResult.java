/*
 * Holds the code a login observer receives; loginSimulation sends 0.
 */
package com.veltevio.sdk.access;

/**
 * Result of a login: 0 success, 1 failure.
 */
public class GPUserResult {
    public int mErrCode;
}
