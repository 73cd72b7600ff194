/*
 * Callback delivering an identity status and message with the login listener, user and extra
 * parameter.
 */
package com.torsato.listener;

import com.torsato.bean.UserInfo;

public interface IIdentifyLoginListener {
    void onResult(ILoginListener loginListener, UserInfo userInfo, String extraParam, int idStatus, String idStatMsg);
}
