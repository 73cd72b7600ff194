/*
 * Installs itself as the process-wide default handler for uncaught exceptions. For each crash it
 * builds a text of thread name and stack trace, overwrites the log file with it, logs it and
 * passes it to the listener.
 */
package com.raldenor.dhlibrary.dh.utils;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * The default handler for uncaught exceptions: writes the stack trace to crashs/ixbevex_crash.log
 * in external storage (the file CrashDialog reads) and hands it to the listener.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public interface UpdataErrorInfoLinster {
        void onUpdataErrorinfo(String errorinfo);
    }

    private static CrashHandler sInstance;

    private UpdataErrorInfoLinster mListener;

    public static synchronized CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
        }
        return sInstance;
    }

    /**
     * context and application are unused; only the listener is kept. Call once at startup. A later
     * call replaces the listener and installs the same instance again.
     */
    public void init(Context context, Application application, UpdataErrorInfoLinster listener) {
        mListener = listener;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter stack = new StringWriter();
        ex.printStackTrace(new PrintWriter(stack));
        // Produces text such as "thread:main" on the first line, followed by the full stack trace.
        String info = "thread:" + thread.getName() + "\n" + stack;
        File dir = new File(Environment.getExternalStorageDirectory(), "crashs");
        dir.mkdirs();
        Writer writer = null;
        try {
            // The stream does not append, so each crash replaces the previous log and only the
            // latest one is kept.
            writer = new OutputStreamWriter(new FileOutputStream(new File(dir, "ixbevex_crash.log")), "UTF-8");
            writer.write(info);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so a failed write doesn't leave the stream open. The listener is
            // called whether or not the file was written.
            RaldenorHelper.close(writer);
        }
        MyLogger.e(info);
        if (mListener != null) {
            mListener.onUpdataErrorinfo(info);
        }
    }
}
