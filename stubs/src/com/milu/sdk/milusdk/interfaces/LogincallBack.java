/* Stand-in for the Milu channel SDK (a sign-in and billing service that cannot be had here): a successful login. */
package com.milu.sdk.milusdk.interfaces;

public class LogincallBack {
    public String altUsername;
    /** Login time in seconds. */
    public long logintime;
    /** MD5 of the account name and the login time. */
    public String sign;
}
