/*
 * gpvk always returns null, so every caller receives no key text.
 */
package com.torsato.common;

/**
 * Stand-in for the native library that holds the key of the hidden config: that library is not
 * here, so there is no key and nothing is decoded. gpvk() answers null.
 */
public class NativeUtils {

    public static String gpvk() {
        return null;
    }
}
