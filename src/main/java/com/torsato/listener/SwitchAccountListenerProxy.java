/*
 * Intercepts account-switch outcomes before they reach an ISwitchAccountListener delegate. Each
 * callback logs, then does its work inside a Runnable passed to IdStatusRequester.post. On
 * success, it opens ActiveCodeDialog when SdkContext requires activation. Otherwise it stores the
 * user and notifies SdkContext and the delegate. On failure, it parses a numeric code from the
 * message and logs out instead of reporting when the code equals RELOGIN_CODE. Success, cancel and
 * parsed failures each append a JSON record through LogFileManager.writeLogSecondary.
 */
package com.torsato.listener;

import android.util.Log;

import com.torsato.TorsaTo;
import com.torsato.bean.UserInfo;
import com.torsato.config.IdStatusRequester;
import com.torsato.config.LogFileManager;
import com.torsato.config.SdkContext;
import com.torsato.dialog.ActiveCodeDialog;
import com.torsato.dialog.DialogRouter;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchAccountListenerProxy implements ISwitchAccountListener {
    private static String TAG = "frameLib.SL";
    // Failure code that triggers a logout instead of the failure callback
    private static final int RELOGIN_CODE = 1005;

    private ISwitchAccountListener delegate = null;


    public  SwitchAccountListenerProxy(ISwitchAccountListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(final UserInfo userInfo) {
        Log.d(TAG,"onSuccess");


        IdStatusRequester.post(new Runnable() {
            @Override
            public void run() {
                // When activation is required, the user goes to ActiveCodeDialog as key_content
                // and nothing else happens here: SdkContext keeps its old user, the delegate is
                // not called and no record is written.
                if (SdkContext.getInstance().isActivationRequired()) {
                    DialogRouter.show(SdkContext.getInstance().getActivity(),
                            ActiveCodeDialog.class,
                            DialogRouter.newArgs()
                                    .put("key_callback", 1)
                                    .put("key_content", userInfo)
                                    .put("key_show_close", true)
                                    .put("key_show_back", false));
                } else {
                    // The user is stored and SdkContext is notified before the delegate runs, so
                    // SdkContext already holds the new user when the delegate's onSuccess is
                    // called.
                    SdkContext.getInstance().setUserInfo(userInfo);


                    SdkContext.getInstance().onAccountSwitched();


                    if (delegate != null) {
                        delegate.onSuccess(userInfo);
                    }

                    // The record is written after the delegate returns, so a JSONException drops
                    // only the record and cannot undo the delivered callback.
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("action","switchAccount");

                        JSONObject obj_info = new JSONObject();
                        obj_info.put("status","success");
                        obj_info.put("uid",userInfo.getUid());
                        obj_info.put("timestamp",System.currentTimeMillis());
                        obj.put("info",obj_info);

                        LogFileManager.getInstance(SdkContext.getInstance().getActivity()).writeLogSecondary(obj.toString());
                    } catch (JSONException e) {
                        //do nothing
                    }
                }

            }
        });
    }

    @Override
    public void onFailed(final String msg) {
        Log.d(TAG,"onFailed msg:" + msg);

        IdStatusRequester.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Takes the text between the first colon and the first comma as the code. For
                    // example, "code:1005,x" gives indexOf results of 4 and 9, and substring(5, 9)
                    // is "1005". A null msg, a missing comma, a comma before the colon or a
                    // non-numeric code throws and falls to the outer catch.
                    String codeStr = msg.substring(msg.indexOf(":") + 1,msg.indexOf(","));

                    if (Integer.parseInt(codeStr) != RELOGIN_CODE){
                        Log.d(TAG,"onFailed if");
                        if (delegate != null) {
                            delegate.onFailed(msg);
                        }
                    } else {
                        Log.d(TAG, "onFailed else");
                        // For RELOGIN_CODE the delegate never hears of the failure; TorsaTo's
                        // logout is called with the current activity instead.
                        TorsaTo.getInstance().logout(SdkContext.getInstance().getActivity());
                    }
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("action","switchAccount");

                        JSONObject obj_info = new JSONObject();
                        obj_info.put("status","fail");
                        obj_info.put("msg",msg);
                        obj_info.put("timestamp",System.currentTimeMillis());
                        obj.put("info",obj_info);

                        LogFileManager.getInstance(SdkContext.getInstance().getActivity()).writeLogSecondary(obj.toString());
                    } catch (JSONException e) {
                        //do nothing
                    }
                } catch (Exception e) {
                    // Any exception in the try block, such as an unparseable code, still reports
                    // the raw msg to the delegate but writes no fail record.
                    Log.d(TAG, "onFailed e");
                    if (delegate != null) {
                        delegate.onFailed(msg);
                    }
                }
            }
        });
    }

    @Override
    public void onCancel() {
        Log.d(TAG,"onCancel");

        IdStatusRequester.post(new Runnable() {
            @Override
            public void run() {
                // Cancel leaves SdkContext untouched; the delegate is notified before the cancel
                // record is written.
                if (delegate != null) {
                    delegate.onCancel();
                }

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("action","switchAccount");

                    JSONObject obj_info = new JSONObject();
                    obj_info.put("status","cancel");
                    obj_info.put("timestamp",System.currentTimeMillis());
                    obj.put("info",obj_info);

                    LogFileManager.getInstance(SdkContext.getInstance().getActivity()).writeLogSecondary(obj.toString());
                } catch (JSONException e) {
                //do nothing
                }
            }
        });
    }
}
