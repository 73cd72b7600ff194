/*
 * Stand-in for com.james.mp3recorder.MP3Recorder (a device: the microphone): records the PCM that
 * AudioRecord gives into the file on a thread. There is no MP3 encoder here.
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
    private volatile boolean mRecording = false;

    public MP3Recorder(File file) {
        mFile = file;
    }

    public void start() throws IOException {
        if (mRecording) {
            return;
        }
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 1024);
        final FileOutputStream out = new FileOutputStream(mFile);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        mRecording = true;
        record.startRecording();
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                try {
                    while (mRecording) {
                        int read = record.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    record.stop();
                    record.release();
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }).start();
    }

    public void stop() {
        mRecording = false;
    }
}
