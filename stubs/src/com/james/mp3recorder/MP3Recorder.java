/*
 * Stand-in for the MP3 recorder library (a device: the microphone): records 16-bit mono PCM from
 * AudioRecord into the file on its own thread. There is no MP3 encoder here, so the file holds
 * the raw samples.
 */
package com.james.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Recorder {
    private static final int SAMPLE_RATE = 8000;

    private final File mFile;
    private volatile boolean mIsRecording = false;
    private Thread mThread;

    public MP3Recorder(File file) {
        mFile = file;
    }

    public void start() throws IOException {
        if (mIsRecording) {
            return;
        }
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            throw new IOException("麦克风不可用");
        }
        final FileOutputStream out;
        try {
            out = new FileOutputStream(mFile);
        } catch (IOException e) {
            audioRecord.release();
            throw e;
        }
        audioRecord.startRecording();
        mIsRecording = true;
        mThread = new Thread() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                try {
                    while (mIsRecording) {
                        int len = audioRecord.read(buffer, 0, buffer.length);
                        if (len > 0) {
                            out.write(buffer, 0, len);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                    audioRecord.stop();
                    audioRecord.release();
                }
            }
        };
        mThread.start();
    }

    /**
     * Returns once the recording thread has written and closed the file.
     */
    public void stop() {
        mIsRecording = false;
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
    }
}
