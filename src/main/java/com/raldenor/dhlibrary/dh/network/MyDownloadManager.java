/*
 * Schedules resource downloads. Resource names wait in a queue, and while downloads are not
 * paused, up to RaldenorConfig.MAX_TASK_COUNT DownloadTasks run at once. The constructor starts a
 * background Looper thread that handles start, finish and failure messages, so tasks created from
 * its handler post their results back to that thread. When a task ends, its slot is freed and the
 * next queued name with a known URL starts. After a finish this happens after a delay that shrinks
 * as the batch progresses; after a failure it happens at once. The manager starts paused until
 * startUpAllDownloads is called.
 */
package com.raldenor.dhlibrary.dh.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.utils.MyLogger;
import com.raldenor.dhlibrary.dh.utils.MyResourceHelper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

//下载线程管理器
public class MyDownloadManager {

    /**
     * volatile so the double-checked locking in getInstance never sees a partly built instance.
     */
    private static volatile MyDownloadManager mInstance = null;

    public static MyDownloadManager getInstance(){
        if(mInstance == null){
            synchronized (MyDownloadManager.class){
                if(mInstance == null){
                    mInstance = new MyDownloadManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Static and volatile because the background thread sets them while the constructor's wait
     * loop reads them.
     */
    private static volatile Handler subHandler;
    private static volatile Looper subLooper;

    private ConcurrentLinkedQueue<String> startedQueue = new ConcurrentLinkedQueue<>();

    /**
     * Inputs to the delay in downSingleFinished. waitingCount is the queue size captured at the
     * last startDown2Storage.
     */
    private int finishedCount = 0;
    private int waitingCount = 0;

    /**
     * Starts true, so nothing downloads until startUpAllDownloads runs.
     */
    private volatile static Boolean isPause = true;

    private ConcurrentHashMap<String,DownloadTask> mDownloadTasks;
    public static final int MSG_DOWN_FINISH = 0x1;
    public static final int MSG_DOWN_FAILED = 0x2;
    public static final int MSG_DOWN_START = 0x3;
    public static final int MSG_DOWN_PAUSE = 0x4;
    //等待下载的资源队列
    private ConcurrentLinkedQueue<String> waitingQueue;
    //正在下载的任务数量
    private volatile int taskCount = 0;

    public MyDownloadManager() {

        mDownloadTasks = new ConcurrentHashMap<>();
        waitingQueue = new ConcurrentLinkedQueue<>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // prepare must come before new Handler(), so the handler binds to this thread's
                // queue.
                Looper.prepare();
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                subHandler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case MSG_DOWN_START:
                                startDown2Storage();
                                break;
                            case MSG_DOWN_FINISH:
                                DownResFinished(msg.obj.toString());
                                break;
                            // A failure frees the slot the same way a finish does, but it is sent
                            // without a delay.
                            case MSG_DOWN_FAILED:
                                DownResFinished(msg.obj.toString());
                                break;
                            // MSG_DOWN_PAUSE has no case here; isPause alone is what stops new
                            // starts.
                            default:
                                super.handleMessage(msg);
                                break;
                        }
                    }
                };
                subLooper = Looper.myLooper();
                Looper.loop();
            }
        }).start();

        //保证上面创建的子线程的handler在当前进程中已经赋值给静态变量了
        try {
            // Waits in 5 ms steps until the background thread has set both fields.
            while(subHandler == null || subLooper == null){
                Thread.sleep(5);
            }
        }catch (Exception e){

        }
    }

    /**
     * Null names are ignored, and a name already in the queue is added again.
     */
    public synchronized void pushRes2WaitingQueue(String resName){
        if(resName != null){
            waitingQueue.offer(resName);
        }
    }

    /**
     * Starts at most one task. Nothing happens while paused, when all MAX_TASK_COUNT slots are
     * busy, or when no queued name has a URL.
     */
    public synchronized void downNextOneRes() {
        if(isPause==true){
            //暂停中
            return;
        }
        if(taskCount >= RaldenorConfig.MAX_TASK_COUNT)
            return;
        String resName = pickOneRes();
        if(resName == null || resName.isEmpty())
            return;
        String resUrl = MyResourceHelper.getResUrl(resName);
        if(resUrl != null && resUrl.isEmpty() == false){
            taskCount++;
            DownloadTask downloadTask = new DownloadTask(new FilePoint(resName,null),null);
            mDownloadTasks.put(resName,downloadTask);

            startedQueue.add(resName);
            downloadTask.startDown2Storage();
        }
    }

    /**
     * Runs on the background thread for both finished and failed names. It frees one slot, drops
     * the task and tries to fill the slot again.
     */
    public synchronized void DownResFinished(String resName) {
        if(resName == null || resName.isEmpty())
            return;
        //正在下载的任务数减一
        taskCount--;
        //下载完成移除下载项
        mDownloadTasks.remove(resName);
        downNextOneRes();
    }

    /**
     * 开始在独立线程中下载文件到本地
     */
    public synchronized void startDown2Storage(){
        if(isPause==true){
            return;
        }
        //获取等待下载的数
        waitingCount = waitingQueue.size();
        MyLogger.i("线程开启资源下载机制 " + waitingCount);
        //可用空闲任务线程数
        int avalibleCount = RaldenorConfig.MAX_TASK_COUNT - taskCount;
        for(int i = 0;i<avalibleCount;++i){
            String resName = pickOneRes();
            if(resName == null || resName.isEmpty())
                continue;
            String resUrl = MyResourceHelper.getResUrl(resName);
            if(resUrl == null || resUrl.isEmpty() == true){
                //若没有收集该url则跳过下载
                continue;
            }

            taskCount++;
            DownloadTask downloadTask = new DownloadTask(new FilePoint(resName,null),null);
            mDownloadTasks.put(resName,downloadTask);

            startedQueue.add(resName);
            downloadTask.startDown2Storage();
        }
    }

    /**
     * Names without a URL are removed from the queue and not put back.
     */
    public synchronized String pickOneRes() {
        //从等待队列中取出一个有下载地址的资源
        while(!waitingQueue.isEmpty()){
            String res = waitingQueue.poll();
            if(res != null&&res.isEmpty() == false){
                String url = MyResourceHelper.getResUrl(res);
                if(url != null&&url.isEmpty() == false){
                    return res;
                }
            }
        }
        return null;
    }

    public void startUpAllDownloads(){
        isPause = false;
        // The start work runs on the background thread, so the tasks are created there.
        subHandler.sendEmptyMessage(MSG_DOWN_START);
    }

    public void pauseAllDownloads(){
        isPause = true;
        subHandler.sendEmptyMessage(MSG_DOWN_PAUSE);
    }

    /**
     * With waitingCount 10 and finishedCount 3, remainingShare is 0.7 and the wait is
     * ceil(280+20)=300 ms. At finishedCount 10 the wait drops to 20 ms. Math.abs makes the wait
     * grow again if finishedCount passes waitingCount: at 15 it is 220 ms.
     */
    public void downSingleFinished(String resName){
        finishedCount++;
        long waitTime;
        if(waitingCount > 0){
            //计算后面剩余的时间进度：初始为Max等待，结束为Min等待
            double remainingShare = (waitingCount - finishedCount)*1.0/(waitingCount*1.0);
            double extraWait = Math.abs(remainingShare*400);
            waitTime = (long) Math.ceil(extraWait + 20);
        }
        else{
            //无等待数量时使用固定延时
            waitTime = 420;
        }

        subHandler.sendMessageDelayed(subHandler.obtainMessage(MSG_DOWN_FINISH,resName),waitTime);
        // The resource helper is told at once, even though the slot is only freed after waitTime.
        MyResourceHelper.notifyDowloadFileFinished(resName);
    }

    public void downSingleFailed(String resName){
        MyLogger.d("downSingleFailed: "+resName);
        subHandler.sendMessage(subHandler.obtainMessage(MSG_DOWN_FAILED,resName));
        MyResourceHelper.notifyDowloadFileFailed(resName);
    }

    public static void onDestory(){
        // Static so it can run without an instance; it does nothing once the looper has been
        // cleared.
        if(subLooper != null){
            // Stops the background thread's message handling; the next getInstance builds a new one.
            subLooper.quit();
            mInstance = null;
            subHandler = null;
            subLooper = null;
        }
    }
}
