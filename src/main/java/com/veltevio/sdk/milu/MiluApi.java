/*
 * Adapts the Milu platform SDK (MaiySDKManager) to the IBridgeApi contract. A lazily built
 * singleton reads gp_pid from the manifest meta-data, and initSdk creates the manager. Login,
 * re-login, buy, player-info upload and the resume/pause float-view calls all go through that
 * manager, and each returns early when hasInit() is false. A successful Milu login is kept in
 * mLogincallBack, and its altUsername, logintime and sign go to loginSimulation together with
 * gp_pid. reLogin reuses that stored result, and logout clears it and recycles the manager. Milu
 * outcomes become observer results: 0 for success, 1 for a failed login and 1000 for a failed
 * payment.
 */
package com.veltevio.sdk.milu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.IGPOpenCertWindowObsv;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPQueryCertInfoObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPUploadPlayerInfoObsv;
import com.veltevio.sdk.access.IGPUserObsv;
import com.veltevio.sdk.bridge.IBridgeApi;
import com.veltevio.sdk.util.ManifestUtils;
import com.milu.sdk.milusdk.Manager.MaiySDKManager;
import com.milu.sdk.milusdk.interfaces.LoginErrorMsg;
import com.milu.sdk.milusdk.interfaces.LogincallBack;
import com.milu.sdk.milusdk.interfaces.OnLoginListener;
import com.milu.sdk.milusdk.interfaces.OnPaymentListener;
import com.milu.sdk.milusdk.interfaces.PaymentCallbackInfo;
import com.milu.sdk.milusdk.interfaces.PaymentErrorMsg;

import java.util.HashMap;
import java.util.Map;

public class MiluApi extends IBridgeApi {
    private static final String TAG = "MiluApi";
    private static MiluApi instance;
    /**
     * Set only in initSdk. logout null-checks it, while the other methods rely on the hasInit()
     * guard before using it.
     */
    private MaiySDKManager miluSDKManager;
    /**
     * Result of the last successful Milu login. It is null before any login, after a login error
     * and after logout, and reLogin uses it to choose between re-submitting and showing the login
     * UI again.
     */
    private LogincallBack mLogincallBack;

    /**
     * Double-checked lazy creation: the outer check skips the lock once the instance exists, and
     * the inner one stops two threads that both saw null from each building an instance.
     */
    public static MiluApi getInstance() {
        if (instance == null) {
            synchronized (MiluApi.class) {
                if (instance == null) {
                    instance = new MiluApi();
                }
            }
        }
        return instance;
    }

    private MiluApi() {
        // When the meta-data bundle is null, gp_pid keeps the value IBridgeApi gives it.
        // Bundle.getInt yields 0 when the key is absent.
        Bundle manifestMetaData = ManifestUtils.getManifestMetaData();
        if (manifestMetaData != null) {
            gp_pid = manifestMetaData.getInt("gp_pid");
        }
    }

    /**
     * 对应于sdk的初始化，
     *
     * @param gameContext Game的上下文，部分情况下需要用到
     * @param appId       为Game的应用id
     * @param appKey      为Game对应的各个渠道的key
     * @param obsv        为callback。为初始化成功与否的回调
     */
    @Override
    public void initSdk(Context gameContext, String appId, String appKey, IGPSDKInitObsv obsv) {
        // The static init is called before getInstance, and it is given the current activity from
        // getActivity(), while the manager instance is obtained with the game context.
        MaiySDKManager.init(getActivity());
        //指定参数的初始化过程，obsv的回调必须被调用
        //obsv必须要被调用：obsv.onFinish(int result, String msg)，result为0表示初始化成功，msg为返回的附加信息,初始化不成功需要返回其他非0数值

        miluSDKManager = MaiySDKManager.getInstance(gameContext);
        // Result 0 is reported once the manager has been obtained. No path in this method reports
        // a non-zero result.
        notifyGuopanInitObsv(obsv, 0);

    }

    /**
     * 对应于游戏的登录操作，
     *
     * @param gameActivity Game的当前Activity，此为必须参数
     * @param obsv         为Callback。当login成功或者失败的时候，需要执行obsv.onFinish(int ret, UserInfo user)，这个接口将拉起第三方平台的登录窗口，无需等callback才可执行。
     */
    @Override
    public void login(Activity gameActivity, final IGPUserObsv obsv) {

        // When not initialized, the method returns without calling obsv, so the caller gets no
        // callback.
        if (!hasInit()) {
            return;
        }

        miluSDKManager.showLogin(gameActivity, new OnLoginListener() {
            @Override
            public void loginSuccess(LogincallBack back) {
                Log.i(TAG, "loginSucc");
                mLogincallBack = back;
                // The same altUsername fills both the uin and the username entries of mDataMap,
                // and both are read back from the map for loginSimulation.
                mDataMap.put("3rd_uin", mLogincallBack.altUsername);
                mDataMap.put("3rd_username", mLogincallBack.altUsername);

                // logintime (converted to its string form) and sign travel to loginSimulation as
                // extra fields.
                Map<String, String> exts = new HashMap<>();
                exts.put("logintime", String.valueOf(mLogincallBack.logintime));
                exts.put("sign", mLogincallBack.sign);

                loginSimulation((String) mDataMap.get("3rd_uin"), (String) mDataMap.get("3rd_username"), "", gp_pid, exts, obsv);

                // The float view is shown only after loginSimulation has been called, using the
                // manager's current state type.
                miluSDKManager.showFloatView(miluSDKManager.getStateType());
            }

            @Override
            public void loginError(LoginErrorMsg msg) {
                Log.i(TAG, "loginError : " + msg.msg + " : " + msg.code);
                mLogincallBack = null;
                // A failed Milu login is reported as result 1. The stored login has just been
                // dropped, so a later reLogin shows the login UI again.
                notifyGuopanUserObsv(obsv, 1);
            }
        });

    }

    @Override
    public void reLogin(Context context, IGPUserObsv obsv) {

        if (!hasInit()) {
            return;
        }

        //当登录过期的时候，需要调用这个方法执行重新登录。
        //如果不支持，则使用login接口实现
        if (mLogincallBack != null) {
            // Re-submits the stored login without calling Milu, passing an empty first value, the
            // stored altUsername and the stored sign.
            put3rdUserInfoInMap_simulateLogin("", mLogincallBack.altUsername, mLogincallBack.sign, obsv);
        } else {
            // With no stored login (never logged in, failed or logged out), this falls back to the
            // full login flow.
            login(context, obsv);
        }


    }

    @Override
    public void logout() {
        // The base logout runs first, then the stored login is forgotten. recycle is skipped when
        // initSdk never ran.
        super.logout();
        mLogincallBack = null;
        if (miluSDKManager != null) {
            miluSDKManager.recycle();
        }
    }

    /**
     * 对应于购买商品的操作，Game在受到用户发起购买指令后，调用此方法与第三方的平台SDK交互，然后使用callback通知结果。
     */
    @Override
    public void buy(GPSDKGamePayment payment, final IGPPayObsv obsv) {
        if (!hasInit()) {
            return;
        }
        // Passes player id, the amount from getPayMoneyInYuan, server id, item name, description
        // and serial number, in that order.
        miluSDKManager.showPay(getActivity(), payment.mPlayerId, getPayMoneyInYuan(payment), payment.mServerId,
                payment.mItemName, payment.mPaymentDes, payment.mSerialNumber,
                new OnPaymentListener() {
                    @Override
                    public void paymentSuccess(PaymentCallbackInfo info) {
                        Log.i(TAG, "paymentSuccess");
                        notifyGuopanPayObsv(obsv, 0);

                    }

                    @Override
                    public void paymentError(PaymentErrorMsg msg) {
                        Log.i(TAG, "paymentError : " + msg.msg + " : " + msg.code);
                        // Every payment error is reported as 1000, whatever its code. The Milu
                        // code and message are only logged.
                        notifyGuopanPayObsv(obsv, 1000);
                    }
                });
    }


    /**
     * 未成年防沉迷系统查询当前游戏用户的身份证实名验证信息，需要询问的是第三方SDK的账系统（可以与登录的第三方SDK的信息对应起来进行查询）
     */
    @Override
    public void queryCertInfo(IGPQueryCertInfoObsv obsv) {
        //对于不需要实名、防沉迷系统的应用，使用这个默认的方法即可
        notifyDefaultQueryCerInfoObsv(obsv);
    }

    /**
     * 未成年防沉迷系统的实名验证，向游戏用户的身份证实名验证
     */
    @Override
    public void openCertWindow(IGPOpenCertWindowObsv obsv) {
        //对于不需要实名、防沉迷系统的应用，使用这个默认的方法即可
        notifyDefaultOpenCertWindowObsv(obsv);
    }

    @Override
    public void onResume(Activity gameActivity) {
        // super runs before the init check, so the base lifecycle handling happens even before
        // init. The float view is shown again on each resume and removed on each pause.
        super.onResume(gameActivity);
        if (!hasInit()) {
            return;
        }

        miluSDKManager.showFloatView(miluSDKManager.getStateType());

    }

    @Override
    public void onPause(Activity gameActivity) {
        super.onPause(gameActivity);
        if (!hasInit()) {
            return;
        }
        miluSDKManager.removeFloat(miluSDKManager.getStateType());
    }

    @Override
    public void uploadPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv obsv) {
        // The base upload, which alone receives obsv, runs even before init. Only the Milu
        // role-data call depends on hasInit().
        super.uploadPlayerInfo(info, obsv);
        if (!hasInit()) {
            return;
        }

        miluSDKManager.setRoleDate(info.mPlayerId, info.mPlayerNickName, info.mGameLevel, info.mServerId, info.mServerName);
    }
}
