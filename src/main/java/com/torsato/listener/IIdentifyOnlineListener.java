/*
 * Callback delivering an identity status code together with its message text.
 */
package com.torsato.listener;

public interface IIdentifyOnlineListener {
    void onResult(int idStatus, String idStatMsg);
}
