/*
 * Static helpers for package data and threading: the app's version code, an MD5 of its signing
 * certificate, and posting work to the main thread.
 */
package com.torsato.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;

public class AppUtils {
    public static int getVersionCode(Context ctx) {
        try {
            // Any lookup failure gives 0.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 第一个签名的 MD5（小写十六进制），取不到时为 ""
     */
    public static String getSignatureMd5(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed. A missing signature array or any digest failure
            // lands in the catch and yields "".
            byte[] digest = MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking keeps each value in 0..255, so each byte becomes two lowercase hex
                // digits: -1 becomes "ff" and 10 becomes "0a". The 16-byte digest therefore gives
                // 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        // This always posts, so even a call made on the main thread runs the runnable later, not
        // inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
