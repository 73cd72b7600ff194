/*
 * Callback receiving the granted and denied permissions as two separate arrays.
 */
package com.veltevio.sdk.permission;

public interface PermissionRequestCallback {
    void onResult(String[] grantedPermissions, String[] deniedPermissions);
}
