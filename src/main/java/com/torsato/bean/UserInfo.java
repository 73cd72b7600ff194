/*
 * Immutable login result. ActiveCodeManager sends uid, username and token with activation
 * requests, and sends "" for each of them when no user is given.
 */
package com.torsato.bean;

/**
 * 登录用户信息.
 */
public class UserInfo {
    private String uid;
    private String username;
    private String token;

    public UserInfo(String uid, String username, String token) {
        this.uid = uid;
        this.username = username;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }
}
