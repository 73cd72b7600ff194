/* Stand-in for the Milu channel SDK (a sign-in and billing service that cannot be had here): the login answer. */
package com.milu.sdk.milusdk.interfaces;

public interface OnLoginListener {
    void loginSuccess(LogincallBack back);

    void loginError(LoginErrorMsg msg);
}
