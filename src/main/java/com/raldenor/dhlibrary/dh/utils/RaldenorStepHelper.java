/*
 * Reports startup and game progress steps to RaldenorConfig.GAME_STEP_URL as form posts through
 * RaldeNorPostQueue, each retried without limit. The session id returned by the server is kept in
 * the static session field and mirrored into RaldeNorSDK. Because the queue sends entries one at a
 * time and in order, a step only reaches the server after every earlier step has succeeded.
 */
package com.raldenor.dhlibrary.dh.utils;

import com.google.gson.JsonObject;
import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;

import okhttp3.RequestBody;

import org.json.JSONObject;

public class RaldenorStepHelper {
    /**
     * 0 means no session yet; written from queue callbacks and read by sendSimpleStep.
     */
    public static Long session= 0L;

    /**
     * Sends step 100 with full device info, retried without limit. The reply's "session" is stored
     * here and in RaldeNorSDK.
     */
    public  static void sendAppOpen(){
        JsonObject jsonObject= RaldenorHelper.getDevInfo();
        jsonObject.addProperty("step",RaldenorHelper.APP_OPPEN);
        RequestBody requestBody= RaldenorHelper.getPhpReuest(jsonObject);
        RaldeNorPostQueue.getInstance().pushPost(RaldenorConfig.GAME_STEP_URL, requestBody, new TxCallBackListener() {
            @Override
            public void OnCallBack(int code,String body) {
                // Any session in the reply is stored as it comes, even 0; a parse error is only
                // logged.
                if(code==0){
                    try {
                        JSONObject json=new JSONObject(body);
                        if(json.has("session")){
                            session=json.getLong("session");
                            RaldeNorSDK.getInstance().setSession(session);
                            System.out.println("[dhsdk] 收到session="+session);
                        }
                    }catch (Exception e){
                        System.out.println("解析session失败"+body);
                    }

                }else{
                    System.out.println("[dhsdk] 获取session失败");
                }
            }
        },-1);
    }

    /**
     * When extra is 0, no extra field is sent. agent is set here even if getDevInfo already added
     * it, and addProperty replaces the earlier value.
     */
    public static void sendSimpleStep(final int step,int extra){
        JsonObject jsonObject=new JsonObject();
        // Device info is attached only while RaldeNorSDK has no session. The "session" posted below
        // is this class's field, read now, so a step queued before the reply carries 0 even when
        // it is resent later.
        if(RaldeNorSDK.getInstance().getSession()==0) jsonObject= RaldenorHelper.getDevInfo();
        jsonObject.addProperty("step",step);
        jsonObject.addProperty("session",session);
        jsonObject.addProperty("agent",RaldenorConfig.AGENT);
        if(extra!=0) jsonObject.addProperty("extra",extra);
        RequestBody requestBody= RaldenorHelper.getPhpReuest(jsonObject);
        RaldeNorPostQueue.getInstance().pushPost(RaldenorConfig.GAME_STEP_URL, requestBody, new TxCallBackListener() {
            @Override
            public void OnCallBack(int code,String body) {
                // Runs after every attempt, so a failure is logged once per retry while the entry
                // keeps being resent.
                if(code!=0){
                    System.out.println("[dhsdk] 发送步骤失败"+step+","+RaldenorConfig.AGENT);
                }else{
                    // Unlike sendAppOpen, this callback adopts a session only while none is
                    // stored, and only a positive one.
                    if(session==0){
                        try {
                            JSONObject json=new JSONObject(body);
                            Long tmpSession=0L;
                            if(json.has("session")){
                                tmpSession=json.getLong("session");
                            }
                            if(tmpSession>0){
                                session=tmpSession;
                                RaldeNorSDK.getInstance().setSession(session);
                            }
                        }catch (Exception e){

                        }
                    }
                    System.out.println("[dhsdk] 发送步骤成功"+step+","+RaldenorConfig.AGENT);
                }
            }
        },-1);
    }

    /**
     * Shorthand for a step with no extra value.
     */
    public static void sendSimpleStep(final int step){
        sendSimpleStep(step,0);
    }


}
