/*
 * Callback for an operation's outcome: success with an int and a message, or failure with a code.
 */
package com.torsato.listener;

public interface ICommonListener {
    void onSuccess(int data, String msg);

    void onFailed(int errorCode, String error);
}
