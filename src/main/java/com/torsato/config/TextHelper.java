/*
 * decode returns its text unchanged and getKey always returns "", so decoding has no effect.
 * getConfigFileName returns the fixed name of the config asset.
 */
package com.torsato.config;

/**
 * Hidden strings stay hidden: this decodes nothing. decode returns its text unchanged and getKey
 * returns "" (there is no decoder here). getConfigFileName names the plain config asset.
 */
public class TextHelper {
    private static final String CONFIG_FILE_NAME = "torsato_config.xml";

    public static String getConfigFileName() {
        return CONFIG_FILE_NAME;
    }

    public static String getKey() {
        return "";
    }

    public static String decode(String text, String key) {
        return text;
    }
}
