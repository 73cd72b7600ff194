/*
 * Key and decryption helpers that decode nothing. toKey always returns null, and decrypt always
 * throws GeneralSecurityException whatever it is given, so every caller must handle that
 * exception.
 */
package com.torsato.config;

import java.security.GeneralSecurityException;
import java.security.Key;

/**
 * Stand-in for the cipher of the hidden config: its key lives in a native library that is not
 * here, so it decodes nothing. toKey gives no key and decrypt always throws, so a hidden config
 * loads as empty; the shipped config is plain XML.
 */
public class ConfigCipher {

    public static Key toKey(String keyText) {
        return null;
    }

    public static byte[] decrypt(Key key, byte[] data) throws GeneralSecurityException {
        throw new GeneralSecurityException("no key for the hidden config");
    }
}
