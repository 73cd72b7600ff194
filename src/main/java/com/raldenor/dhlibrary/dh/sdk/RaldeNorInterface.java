/*
 * Implemented by MainActivity and called by RaldeNorSDK. The String arguments of the pay and role
 * methods carry JSON text from the page, which MainActivity parses. txGetChannelIdStr returns the
 * channel id as text.
 */
package com.raldenor.dhlibrary.dh.sdk;

/**
 * The game's side of the shell: RaldeNorSDK calls these when the flow or the page needs the
 * channel SDK.
 */
public interface RaldeNorInterface {

    void txOnGetAllPermission();

    void txLogin();

    void txStartPay(String data);

    void txOnEnterGame(String ext);

    void txOnCreateNewRole(String ext);

    void txOnRoleLevelUp(String ext);

    void txOnRoleEnterServer(String ext);

    void txDoSomethingWithOutArgs(int action);

    void txDoSomethingWithArgs(int action, String data);

    void logout();

    String txGetChannelIdStr();
}
