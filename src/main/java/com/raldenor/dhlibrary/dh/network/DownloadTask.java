/*
 * Downloads one resource file to disk and reports results on the thread that built the task, since
 * it is a Handler made with the default constructor. OkHttp callbacks stream the response body
 * into a .tmp file and post progress, finish or failure messages to this Handler. On finish,
 * handleMessage moves the .tmp file over the target, then tells the listener and
 * MyDownloadManager; on failure, it tells the same two. isDownloading blocks a second start while
 * a download runs and is cleared on every finish or failure path.
 */
package com.raldenor.dhlibrary.dh.network;

import android.os.Handler;
import android.os.Message;

import com.raldenor.dhlibrary.dh.utils.RaldenorHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

//不是线程，为了更好的置换线程，这里使用Handler维护每一个任务
public class DownloadTask extends Handler{

    /**
     * Message codes sent from the network callback thread to handleMessage.
     */
    private static final int MSG_PROGRESS = 0x1;
    private static final int MSG_FINISH = 0x2;
    private static final int MSG_FAILED = 0x3;

    /**
     * volatile because it is written on OkHttp's callback thread and read by callers on other
     * threads.
     */
    private volatile boolean isDownloading = false;

    /**
     * Running byte count sent with each progress message; handleMessage reads the field itself
     * rather than msg.obj.
     */
    private long mProgress;
    private long mFileLength;

    private File mTmpFile;
    private File desFile;

    private FilePoint mPoint;
    private MyDownloadListner mListner;
    private MyHttpUtil mHttpUtil;

    DownloadTask(FilePoint point, MyDownloadListner listner){
        mPoint = point;
        mListner = listner;

        mProgress = 0;
        mHttpUtil = MyHttpUtil.getInstance();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case MSG_PROGRESS:
                //更新进度
                if(mListner != null)
                    mListner.onProgress(mProgress,mFileLength);
                break;
            case  MSG_FINISH:
                //转为正式文件
                resetStutus();
                // The .tmp name is rebuilt from the point's path, which matches the name the
                // writer used.
                mTmpFile = new File(mPoint.getFilePath() + ".tmp");
                if(null != mTmpFile && mTmpFile.exists()){
                    desFile = new File(mPoint.getFilePath());
                    if(null != desFile){
                        // An existing target is deleted first so the rename can take its place.
                        if(desFile.exists()){
                            desFile.delete();
                        }
                        mTmpFile.renameTo(desFile);
                        desFile = null;
                    }
                }

                if(mListner != null)
                    mListner.onFinished(mPoint.getFilePath(),null);

                //回调
                MyDownloadManager.getInstance().downSingleFinished(mPoint.getResName());
                break;
            case MSG_FAILED:
                resetStutus();
                // Failures in this class are sent as empty messages, so obj is null and the
                // listener gets an empty reason.
                if(msg != null && msg.obj != null){
                    if(mListner!=null){
                        mListner.onFail(msg.obj.toString());
                    }
                }else {
                    if(mListner!=null){
                        mListner.onFail("");
                    }
                }

                //回调
                MyDownloadManager.getInstance().downSingleFailed(mPoint.getResName());
                break;
        }
    }

    public synchronized void startDown2Storage(){
        try{
            if(isDownloading)
                return;
            isDownloading = true;
            // The callback receives the whole response and reads the body on the HTTP client's
            // thread.
            mHttpUtil.getContentLength(mPoint.getUrl(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    resetStutus();
                    sendEmptyMessage(MSG_FAILED);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only status 200 counts as success; any other code closes the response and
                    // fails the task.
                    if(response.code() != 200){
                        RaldenorHelper.close(response);
                        resetStutus();
                        sendEmptyMessage(MSG_FAILED);
                        return;
                    }
                    long fileLength = response.body().contentLength();
                    // A negative length means the size is unknown. It is replaced by 999999999 so
                    // the listener still gets a positive total.
                    if(fileLength<0){
                        mFileLength = 999999999L;
                    }else{
                        mFileLength = fileLength;
                    }

                    InputStream is = null;
                    FileOutputStream fos = null;
                    try{
                        is = response.body().byteStream();
                        //每次读取的长度
                        byte[] buf = new byte[4096];
                        //读到的buf长度
                        int length = -1;
                        // A missing path fails the task. isDownloading is then cleared when the
                        // MSG_FAILED message is handled.
                        if(mPoint.getFilePath()==null
                                || mPoint.getFilePath().isEmpty()){
                            sendEmptyMessage(MSG_FAILED);
                            return;
                        }else{
                            mTmpFile = new File(mPoint.getFilePath()+".tmp");
                            fos = new FileOutputStream(mTmpFile);
                        }

                        // Each read of up to 4096 bytes is written and then followed by one
                        // progress message. For example, a 10000-byte body could arrive as 4096,
                        // 4096 and 1808 bytes, giving three messages.
                        while((length = is.read(buf)) != -1){
                            //写文件
                            fos.write(buf,0,length);
                            mProgress += length;
                            sendMessage(obtainMessage(MSG_PROGRESS,mProgress));
                        }
                        fos.flush();
                        // Finish is posted only after the loop ends and the stream is flushed; the
                        // streams and response are closed in finally.
                        sendEmptyMessage(MSG_FINISH);
                    }catch (Exception e){
                        sendEmptyMessage(MSG_FAILED);
                    }finally {
                        RaldenorHelper.close(fos,is,response,null);
                    }
                }
            });

        }catch (Exception ex){
            // Errors thrown while starting the request are reported as failure too, and the
            // failure message clears isDownloading.
            sendEmptyMessage(MSG_FAILED);
        }
    }

    private void resetStutus(){
        isDownloading = false;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

}
