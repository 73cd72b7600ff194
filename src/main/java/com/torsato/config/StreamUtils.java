/*
 * Reads a stream to its end into one byte array, 4096 bytes at a time, and returns an empty array
 * for an empty stream. It does not close the stream, so the caller keeps it and must close it.
 */
package com.torsato.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
