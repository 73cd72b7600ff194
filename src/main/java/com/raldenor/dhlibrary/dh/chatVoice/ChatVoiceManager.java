/*
 * Drives voice-message recording for the SDK's web page. start checks the microphone permission
 * and starts RecordingService, while stop and cancel stop that service. The service records the
 * clip, uploads it and broadcasts the server's JSON reply, which MyReceiver parses and turns into
 * a JavaScript call back into the page. The singleton holds the flags the service reads
 * (isNeedUpload, and mediaUrl as the upload address). The first getIns call needs the SDK activity
 * to exist, because the constructor registers the receiver on its application context.
 */
package com.raldenor.dhlibrary.dh.chatVoice;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;

import java.io.File;
import java.io.IOException;

public class ChatVoiceManager {

    //单例
    private static ChatVoiceManager _ins = null;
    /**
     * Lazily creates the single instance under the class lock. The first call registers the
     * receiver on the SDK activity's application, so the activity must already exist.
     */
    public static ChatVoiceManager getIns() {
        synchronized (ChatVoiceManager.class) {
            if (_ins == null) {
                _ins = new ChatVoiceManager();
            }
        }
        return _ins;
    }

    /**
     * Keeps start from launching a second recording; stop and cancel clear it. It is set before
     * the permission check, so a refused permission leaves it true until stop or cancel runs.
     */
    public Boolean isRecording = false;
    //录音上传地址
    public String mediaUrl;
    /**
     * RecordingService.stopRecording reads this to decide whether to upload. start sets it and
     * cancel clears it, so a cancelled clip is recorded but never sent.
     */
    public boolean isNeedUpload = true;

    private MyReceiver receiver;

    /**
     * The receiver listens only for the action RecordingService broadcasts after an upload.
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
     */
    private ChatVoiceManager(){
        receiver = new MyReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.raldenor.dhlibrary.dh.chatVoice.RecordingService");
        ContextCompat.registerReceiver(RaldeNorSDK.getInstance().getActivity().getApplicationContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void start(){
        if (isRecording) {
            return;
        }
        this.isRecording = true;
        this.isNeedUpload = true;

        // When the permission is missing, the user is shown a tip and asked for the permission,
        // and recording does not start in this call.
        if (!checkAudioPermission()) {
            RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SHOW_LONG_TIPS,"没有相关权限，请在设置中开启录音和读写权限");
            ActivityCompat.requestPermissions(RaldeNorSDK.getInstance().getActivity(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO }, 1);
            return;
        }

        onRecord(true);
    }

    // 必须在Activity已经就绪的情况下调用
    private boolean checkAudioPermission() {

        int state = ContextCompat.checkSelfPermission(RaldeNorSDK.getInstance().getActivity().getBaseContext(),Manifest.permission.RECORD_AUDIO);
        boolean hasPermission = (state == PackageManager.PERMISSION_GRANTED);

        // Without RECORD_AUDIO, a throwaway recorder is set up, started and stopped once. Its
        // outcome is ignored, and false is returned either way.
        if (!hasPermission) {
            MediaRecorder mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mRecorder.setAudioChannels(1);
            mRecorder.setAudioSamplingRate(8000);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            mRecorder.setOutputFile(Environment.getExternalStorageDirectory().getPath() + "temp/temp");

            try {
                mRecorder.prepare();
                mRecorder.start();
                mRecorder.stop();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The release is in finally, so the recorder is freed even when prepare or start
                // throws an IOException.
                mRecorder.release();
            }

            return false;
        }
        return true;
    }

    /**
     * Stopping the service makes its onDestroy call stopRecording, which uploads the clip while
     * isNeedUpload is still true.
     */
    public void stop(){
        onRecord(false);
        isRecording = false;
    }

    public void cancel(){
        // This must be cleared before the service stops, because stopRecording reads it during
        // onDestroy to decide on the upload.
        this.isNeedUpload = false;

        onRecord(false);
        isRecording = false;

        RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SHOW_TIPS,"取消发送录音");

        dispose();
    }

    public void jsCallBack(String urlstr){
        // 转义后放入JS字符串参数中
        String escaped = urlstr == null ? null : urlstr.replace("\\", "\\\\").replace("'", "\\'");
        String argument = "('"+escaped+"')";
        String mCallBackString = "JavaScript:txitech.utils.PlatHelper.voiceSendBack" + argument;
        Log.v("jsFunc", mCallBackString);
        RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_EXJSCODE, mCallBackString);
    }

    private void onRecord(boolean start) {
        // One explicit intent both starts and stops the single RecordingService.
        Intent intent = new Intent(RaldeNorSDK.getInstance().getActivity(), RecordingService.class);
        if (start) {
            // start recording
            File folder = new File(Environment.getExternalStorageDirectory() + "/SoundRecorder");
            // The service writes its MP3 files here. mkdir creates only this last folder level.
            if (!folder.exists()) {
                //folder /SoundRecorder doesn't exist, create the folder
                folder.mkdir();
            }

            RaldeNorSDK.getInstance().getActivity().startService(intent);
        } else {
            //stop recording
            RaldeNorSDK.getInstance().getActivity().stopService(intent);
        }
    }

    public void dispose(){

    }

    /**
     * Gson target for the upload reply; only message and url are read.
     */
    public class VoiceResponseResult {
        public String message;
        public String url;
    }

    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            // These extras are set by RecordingService.saveToPhp: the raw reply text, the file
            // name, and the length in whole seconds as a string.
            String result = bundle.getString("responseResult");
            String fileName = bundle.getString("file");
            String time = bundle.getString("length");
            VoiceResponseResult responseResult = new Gson().fromJson(result, VoiceResponseResult.class);
            if (responseResult.message.equals("success")) {
                String mUrl = responseResult.url;
                // The duration follows a '#'. For example, url x/a.mp3 with length 12 gives
                // x/a.mp3#12, which is passed to the page.
                mUrl = mUrl + "#" + time;
                getIns().jsCallBack(mUrl);
            } else {
                RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SHOW_TIPS,"上传失败");
            }
        }
    }
}
