/*
 * Holds what to request in a LinkedHashMap, which keeps the permissions in the order they were
 * put; being Serializable, it can travel as a Bundle or Intent extra.
 */
package com.veltevio.sdk.permission;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The permissions to ask, each with the name shown when it is denied, and an optional text that
 * explains the request first.
 */
public class PermissionRequestData implements Serializable {
    /**
     * The map is stored and returned as given, not copied, so later changes by the caller show
     * through; neither it nor the text is checked for null.
     */
    private final LinkedHashMap<String, String> mRequestPermission;
    private final String mExplainDialogStr;

    public PermissionRequestData(LinkedHashMap<String, String> requestPermission, String explainDialogStr) {
        mRequestPermission = requestPermission;
        mExplainDialogStr = explainDialogStr;
    }

    /** Permission -> display name. */
    public LinkedHashMap<String, String> getRequestPermission() {
        return mRequestPermission;
    }

    public String getExplainDialogStr() {
        return mExplainDialogStr;
    }
}
