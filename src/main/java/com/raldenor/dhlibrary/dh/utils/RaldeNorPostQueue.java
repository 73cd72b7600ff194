/*
 * Sends HTTP requests through one shared queue, one at a time, and retries the head entry until it
 * succeeds or its retry budget runs out. Each entry lives across four parallel lists. pushPost
 * appends to all four together and removeFirst trims all four together, so index 0 of each list
 * always describes the same request. pushPost queues an entry and calls sendNext, which returns at
 * once while a request is outstanding. Each completion callback clears isSend and calls sendNext
 * again, either directly or through the timer, so the queue keeps moving. A null body selects GET
 * and any other body selects POST.
 */
package com.raldenor.dhlibrary.dh.utils;

import okhttp3.RequestBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RaldeNorPostQueue {
    /**
     * Created lazily by getInstance; every caller shares this one queue and its lists.
     */
    private static RaldeNorPostQueue instance;
    /**
     * True from the moment a request is handed out until its callback runs; it keeps sendNext from
     * starting a second request at the same time.
     */
    private boolean isSend=false;
    private List<String> listUrl=new ArrayList<String>();
    private List<RequestBody>listRequest=new ArrayList<RequestBody>();
    private List<TxCallBackListener>listCallBack=new ArrayList<TxCallBackListener>();
    /**
     * Retry budget per entry: -1 retries without limit, and a positive n allows n attempts in
     * total before the entry is dropped.
     */
    private List<Integer>listTryTimes=new ArrayList<Integer>();
    /**
     * Daemon timer, used only for the 300 ms delay before unlimited retries, so its thread does
     * not keep the JVM alive.
     */
    private Timer timer=new Timer(true);

    public static RaldeNorPostQueue getInstance(){
        if(instance==null){
            instance=new RaldeNorPostQueue();
        }
        return instance;
    }

    /**
     * callBack may be null; when set, it is told the outcome of every attempt, failures included,
     * not only the final one.
     */
    public void pushPost(String url,RequestBody requestBody,final TxCallBackListener callBack,int tryTimes){
        listUrl.add(url);
        listRequest.add(requestBody);
        listCallBack.add(callBack);
        listTryTimes.add(tryTimes);
        sendNext();
    }

    /**
     * All four lists must lose their head together, or their indexes would stop lining up.
     */
    private void removeFirst(){
        listUrl.remove(0);
        listRequest.remove(0);
        listCallBack.remove(0);
        listTryTimes.remove(0);
    }

    private void sendNext(){
        if(isSend)return;
        if(listUrl.size()==0)return;
        isSend=true;
        //先直接发送第一条任务
        if(listRequest.get(0)==null){
            // A null body at the head means the entry goes out as a GET.
            RaldenorHelper.sendPhpGet(listUrl.get(0), new TxCallBackListener() {
                @Override
                public void OnCallBack(int code, String body) {
                    System.out.println("OnGetCallBack "+code+" "+body+" "+listTryTimes.get(0));
                    // The caller's callback runs before any removal, so listCallBack.get(0) still
                    // refers to the request that just finished.
                    if(listCallBack.get(0)!=null){
                        listCallBack.get(0).OnCallBack(code,body);
                    }
                    // Cleared before any sendNext below; otherwise the next send would stop at its
                    // isSend check and the queue would stall.
                    isSend=false;
                    boolean isSuccess=(code==0);
                    if(isSuccess){
                        removeFirst();
                    }

                    if(!isSuccess){
                        if(listTryTimes.get(0)==-1){
                            //一直尝试
                            TimerTask timerTaskPing=new TimerTask() {
                                @Override
                                public void run() {
                                    sendNext();
                                }
                            };
                            // Each unlimited retry waits 300 ms on the queue's timer thread, so
                            // sendNext then runs off the caller's thread. The failing head holds back
                            // everything queued behind it until it succeeds.
                            timer.schedule(timerTaskPing,300);
                        }else {
                            // With a finite budget, a tryTimes of 3 drops to 2, then 1, then 0,
                            // and the entry is removed, giving three attempts in all. The retry or
                            // the next entry then goes out at once, with no delay. A tryTimes of 0
                            // becomes -1 after its first failure and is then retried without
                            // limit.
                            listTryTimes.set(0,listTryTimes.get(0)-1);
                            if(listTryTimes.get(0)==0){
                                removeFirst();
                            }
                            sendNext();
                        }
                    }else{
                        // Success has already removed the head, so this starts the next queued
                        // entry.
                        sendNext();
                    }

                }
            });

        }else {
            // POST path; its callback follows the same success, retry and removal steps as the GET
            // branch above, with the head's body passed along.
            RaldenorHelper.sendPhpPost(listUrl.get(0), new TxCallBackListener() {
                @Override
                public void OnCallBack(int code, String body) {
                    System.out.println("OnPostCallBack "+code+" "+body+" "+listTryTimes.get(0));
                    if(listCallBack.get(0)!=null){
                        listCallBack.get(0).OnCallBack(code,body);
                    }
                    isSend=false;
                    boolean isSuccess=(code==0);
                    if(isSuccess){
                        removeFirst();
                    }

                    if(!isSuccess){
                        if(listTryTimes.get(0)==-1){
                            //一直尝试
                            TimerTask timerTaskPing=new TimerTask() {
                                @Override
                                public void run() {
                                    sendNext();
                                }
                            };
                            timer.schedule(timerTaskPing,300);
                        }else {
                            listTryTimes.set(0,listTryTimes.get(0)-1);
                            if(listTryTimes.get(0)==0){
                                removeFirst();
                            }
                            sendNext();
                        }
                    }else{
                        sendNext();
                    }


                }
            }, listRequest.get(0));
        }

    }
}
