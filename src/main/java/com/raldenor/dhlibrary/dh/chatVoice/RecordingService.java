/*
 * Records one MP3 clip each time it is started and caps the clip at 30 seconds with a timer. It
 * then uploads the clip on a separate thread to ChatVoiceManager's mediaUrl. Recording ends either
 * from that timer or from onDestroy when ChatVoiceManager stops the service. stopRecording is
 * synchronized and clears the recorder, so only the first of these calls records a length and
 * starts an upload. A successful upload is reported by a broadcast limited to this package;
 * failures are shown as tips on the main thread.
 */
package com.raldenor.dhlibrary.dh.chatVoice;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.james.mp3recorder.MP3Recorder;
import com.raldenor.dhlibrary.dh.autoupdateversion.DialogHelper;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;
import com.raldenor.dhlibrary.dh.utils.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingService extends Service{
    private static final String LOG_TAG = "RecordingService";

    private String fileName = null;
    private String filePath = null;

    private MP3Recorder mRecorder = null;

    /**
     * Set when recording starts; stopRecording subtracts it from the stop time to get
     * mElapsedSeconds.
     */
    private long mStartingTimeMillis = 0;
    private int mElapsedSeconds = 0;

    /**
     * The Timer and its single stop task are created in onCreate, and the Timer is cancelled in
     * stopRecording.
     */
    private Timer timer;
    private TimerTask mStopTimerTask = null;
    /**
     * Limit in milliseconds: the stop task fires 30000 ms after start, which gives at most a
     * 30-second clip.
     */
    private final int maxTime = 30000;

    private Thread httpThread;

    public RecordingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        timer = new Timer();
        mStopTimerTask = new TimerTask() {
            @Override
            public void run() {
                stopRecording();
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startRecording();
        // START_STICKY asks the system to restart the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // This is the path for a manual stop: stopService leads here, and stopRecording does
        // nothing if the timer already ended the recording.
        if (mRecorder != null) {
            stopRecording();
        }
        if(httpThread!=null){
            httpThread.interrupt();
        }
        super.onDestroy();
    }

    public void startRecording() {

        // fileName and filePath are set here and stay set for saveToPhp after the recording stops.
        File f = setFileNameAndPath();

        //MP3录音
        mRecorder = new MP3Recorder(f);

        mStartingTimeMillis = System.currentTimeMillis();
        // The automatic stop is scheduled before start is attempted, so it fires even if start
        // throws.
        timer.schedule(mStopTimerTask, maxTime);

        try {
            mRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File setFileNameAndPath() {
        File f;
        // Builds deviceID_yyyyMMdd_HHmmss.mp3 under /SoundRecorder and loops while that file
        // already exists. For example, a second clip within the same second retries until the
        // clock reaches the next second.
        do {
            DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String filename = df.format(new Date());

            String strDeveID = CommonUtil.getDeviceID(RaldeNorSDK.getInstance().getActivity());
            fileName = strDeveID + "_" + filename + ".mp3";
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            filePath += ("/SoundRecorder/");

            filePath = filePath + fileName;
            f = new File(filePath);
        } while (f.exists() && !f.isDirectory());

        return f;
    }

    public synchronized void stopRecording() {
        if (mRecorder == null) {
            return;
        }
        mRecorder.stop();
        // Whole seconds, e.g. 12500 ms gives 12.
        mElapsedSeconds = (int) ((System.currentTimeMillis() - mStartingTimeMillis)/1000);
        // The recorder is cleared under the lock, so a later call from the timer or from onDestroy
        // returns early.
        mRecorder = null;
        timer.cancel();

        Thread uploadThread = new Thread() {
            @Override
            public void run() {
                saveToPhp();
            }
        };
        // If the recording was cancelled, no upload thread starts and the clip stays on disk
        // unsent.
        if (ChatVoiceManager.getIns().isNeedUpload) {
            uploadThread.start();
        }
    }

    public void saveToPhp(){
        try{
            final String path = ChatVoiceManager.getIns().mediaUrl;
            // A null or malformed mediaUrl throws MalformedURLException, which is reported through
            // failHandler.
            URL url = new URL(path);
            File file=new File(filePath);
            if (!file.exists())
            {
                failHandler("录音失败");
                return;
            }
            // A zero-length file is treated as a recording made without microphone access.
            if (file.length()<=0)
            {
                failHandler("录音失败,请检查录音权限");
                return;
            }

            String responseResult= HttpMultipartUpload.upload(url,file,fileName,null);
            // An empty reply from the upload counts as a failure.
            if("".equals(responseResult)){
                failHandler("上传失败");
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("responseResult", responseResult);
            intent.putExtra("file", fileName);
            intent.putExtra("length", ""+ mElapsedSeconds);
            intent.setAction("com.raldenor.dhlibrary.dh.chatVoice.RecordingService");
            // setPackage keeps the broadcast inside this app, which matches ChatVoiceManager's
            // non-exported receiver.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

        }catch (MalformedURLException e) {
            e.printStackTrace();
            failHandler(e.getMessage());
        }catch (IOException e) {
            e.printStackTrace();
            failHandler(e.getMessage());
        }
    }

    /**
     * Runs on the upload thread, which has no Looper, so the tip is shown from the main thread.
     */
    private void failHandler(final String message){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showTipAuto(message);
            }
        });
    }
}
