/*
 * Reads an InputStream fully into memory in 4 KB chunks and decodes the bytes in the given
 * charset.
 */
package com.veltevio.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * Reads the whole stream as text in the given charset and closes it.
     */
    public static String readFile(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString(charset);
        } finally {
            // The finally closes the stream even when reading or decoding throws, for example on
            // an unknown charset name, so the caller must not reuse it.
            in.close();
        }
    }
}
