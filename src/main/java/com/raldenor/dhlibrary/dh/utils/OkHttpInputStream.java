/*
 * Wraps a network stream and copies everything the reader consumes into memory. When the source
 * reports end of stream, the copy is checked against the manifest MD5, saved under the MD5 of its
 * resource name, and the URL is reported as cached. load must be called before any read. Only
 * bytes that pass through the read methods are copied.
 */
package com.raldenor.dhlibrary.dh.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OkHttpInputStream extends InputStream {

    private InputStream stream;
    private ByteArrayOutputStream baos;
    private String resName;
    private String url;
    /**
     * Set on the first end-of-stream, so the check and the write run at most once even if read
     * keeps returning -1.
     */
    private boolean finished;
    public OkHttpInputStream(){

    }
    public void load(InputStream stream, String resName, String url){
        this.stream = stream;
        this.resName = resName;
        this.url = url;
        baos = new ByteArrayOutputStream();
    }

    /**
     * All failures, including an MD5 mismatch or a write error, are swallowed here, so the
     * stream's reader never sees them and nothing is reported as cached.
     */
    private void doFileFinsh(boolean isDownload) {
        if (!isDownload || finished) {
            return;
        }
        finished = true;

        try {
            baos.flush();
            byte[] fileByteArray = baos.toByteArray();
            if (!MyResourceHelper.isFileValid(resName, fileByteArray)) {
                return;
            }

            // 内容合法, 则写文件
            FileOutputStream fos = null;
            try {
                String fileDir = MyResourceHelper.getResourcePath();
                // 写文件
                String fileName = MyMD5Util.getStrMD5(resName);
                fos = new FileOutputStream(new File(fileDir, fileName));
                fos.write(fileByteArray);
                fos.flush();

                MyLogger.d("uesed data from network :"+ MyResourceHelper.getResAbsPath(fileName) + " "+ resName);

                MyResourceHelper.notifyWebDownloadFileFinished(url);
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public int read() throws IOException {
        int ret;
        try {
            ret = stream.read();
        } catch (Exception e) {
            // Any failure is rethrown as IOException with a fixed message; the original cause is
            // not attached.
            throw new IOException("read byte fail");
        }

        if (ret == -1) {
            doFileFinsh(true);
        } else {
            baos.write(ret);
        }

        return ret;
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Delegates to the three-argument read so that the bytes are copied only once.
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int ret;
        try {
            ret = stream.read(b, off, len);
        } catch (Exception e) {
            throw new IOException("read byte fail");
        }

        if (ret == -1) {
            doFileFinsh(true);
        } else {
            baos.write(b, off, ret);
        }

        return ret;
    }

    @Override
    public synchronized void reset() throws IOException {
        // Rewinds only the source stream; bytes already copied stay in the buffer.
        stream.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes are not copied into the buffer.
        return stream.skip(n);
    }
}
