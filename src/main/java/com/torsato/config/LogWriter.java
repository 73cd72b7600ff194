/*
 * Appends text lines to a file given by directory and file name, and deletes that file on clear.
 * Both methods lock the single lazily created instance, so a write and a clear from different
 * threads never overlap.
 */
package com.torsato.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 日志文件写入：每条消息追加为一行
 */
public class LogWriter {
    private static volatile LogWriter instance = null;

    private LogWriter() {
    }

    public static LogWriter getInstance() {
        if (instance == null) {
            synchronized (LogWriter.class) {
                if (instance == null) {
                    instance = new LogWriter();
                }
            }
        }
        return instance;
    }

    public synchronized void write(String dir, String fileName, String msg) throws IOException {
        // The file is opened in append mode on every call. A missing directory makes this throw
        // FileNotFoundException to the caller.
        FileOutputStream out = new FileOutputStream(new File(dir, fileName), true);
        try {
            // Each message is encoded as UTF-8 and ends with one newline, so a message that
            // contains newlines spans several lines.
            out.write((msg + "\n").getBytes("UTF-8"));
        } finally {
            // Closed in finally, so the file handle is released even when the write fails.
            out.close();
        }
    }

    public synchronized void clear(String dir, String fileName) {
        new File(dir, fileName).delete();
    }
}
