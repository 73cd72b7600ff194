/* Stand-in for the Milu channel SDK (a sign-in and billing service that cannot be had here): a failed login. */
package com.milu.sdk.milusdk.interfaces;

public class LoginErrorMsg {
    public int code;
    public String msg;

    public LoginErrorMsg(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
