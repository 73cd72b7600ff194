/*
 * Callback handing back a single result as one string.
 */
package com.torsato.listener;

public interface IResultListener {
    void onRet(String ret);
}
