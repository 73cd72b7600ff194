/*
 * Checks runtime permissions through ContextCompat and splits a list into granted or not granted
 * entries by calling checkPermission for each.
 */
package com.veltevio.sdk.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The given permissions that are granted (granted true) or not granted (granted false), in
     * their order.
     */
    public static String[] filterPermissions(Context context, String[] permissions, boolean granted) {
        List<String> result = new ArrayList<>();
        for (String permission : permissions) {
            // Comparing with the flag lets one loop serve both filters: {CAMERA, LOCATION} with
            // only CAMERA granted gives {CAMERA} for true and {LOCATION} for false; empty input
            // gives an empty array and duplicates are kept.
            if (checkPermission(context, permission) == granted) {
                result.add(permission);
            }
        }
        return result.toArray(new String[0]);
    }
}
