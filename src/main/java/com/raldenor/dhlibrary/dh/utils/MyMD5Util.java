/*
 * Computes MD5 digests of a byte array, a file or a string and returns them as 32-character
 * lowercase hex. Each entry point returns null instead of throwing when hashing fails.
 */
package com.raldenor.dhlibrary.dh.utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * MD5文件校验
 */
public class MyMD5Util {

    // MD5校验码（32位）
    public static String getFileMD5(byte[] buffer) {
        String s = null;
        try {
            MessageDigest MD5 = MessageDigest.getInstance("MD5");
            // A null buffer throws inside the try, so the method returns null.
            MD5.update(buffer,0,buffer.length);
            byte[] md = MD5.digest();
            s = bytesToHexString(md);
        }catch (Exception e){
            return null;
        }
        return s;
    }

    // MD5校验码（32位）
    public static String getFileMD5(File file) {
        // Directories and missing paths give null before any reading starts.
        if(!file.isFile())return null;
        byte[] buffer = new byte[1024];
        MessageDigest digest = null;
        FileInputStream fis;
        try {
            digest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            int len = -1;
            // The file is hashed in 1024-byte chunks, so it is never held whole in memory.
            while ((len = fis.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        String s = null;
        if (digest != null) {
            byte[] md = digest.digest();
            s = bytesToHexString(md);
        }
        return s;
    }

    public static final String getStrMD5(String str){
        try{
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, UTF-8 on Android, so the same text
            // always gives the same digest there.
            messageDigest.update(str.getBytes());
            return  bytesToHexString(messageDigest.digest());
        }catch (Exception e){}
        return null;
    }

    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src != null && src.length > 0) {
            for (int i = 0; i < src.length; i++) {
                // Masking turns the signed byte into 0..255; a byte of -1 becomes 255, which is
                // "ff".
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                // Single-digit values are left-padded; 0x0a gives "a" and is written as "0a", so
                // each byte takes exactly two characters.
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            return stringBuilder.toString();
        } else {
            // Both a null array and an empty one give null, not an empty string.
            return null;
        }
    }
}
