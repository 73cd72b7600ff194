/*
 * Checks through PackageManager whether this app's own package holds a given permission.
 */
package com.torsato.config;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {
    public static boolean hasPermission(Context ctx, String permName) {
        boolean granted = false;
        try {
            PackageManager pm = ctx.getPackageManager();
            // Asks about the app's own package name, so the result reflects this app's grants.
            int result = pm.checkPermission(permName, ctx.getPackageName());
            if (result == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }
        } catch (Exception e) {
            // Any failure prints the stack trace and is reported as not granted.
            e.printStackTrace();
        }
        return granted;
    }
}
