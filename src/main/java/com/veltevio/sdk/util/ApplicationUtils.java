/*
 * Calls ActivityThread.currentApplication through reflection; any failure is printed and yields
 * null, so every caller must handle null.
 */
package com.veltevio.sdk.util;

import android.app.Application;

/**
 * Finds the running Application without being handed a context.
 */
public class ApplicationUtils {

    public static Application getApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
