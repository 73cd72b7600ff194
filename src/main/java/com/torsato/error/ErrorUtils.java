/*
 * Logs an exception's full stack trace at error level under the tag "frameLib.err".
 */
package com.torsato.error;

import android.util.Log;

public class ErrorUtils {
    private static final String TAG = "frameLib.err";

    public static void printExceptionInfo(Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
