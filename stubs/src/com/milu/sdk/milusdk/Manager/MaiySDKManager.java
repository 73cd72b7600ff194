/*
 * Stand-in for the Milu channel SDK's manager (a sign-in and billing service that cannot be had
 * here). Login is a small dialog asking an account name; payment answers unpaid unless a test
 * itself calls setPaidForTest; the float view and the role are plain state.
 */
package com.milu.sdk.milusdk.Manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.milu.sdk.milusdk.interfaces.LoginErrorMsg;
import com.milu.sdk.milusdk.interfaces.LogincallBack;
import com.milu.sdk.milusdk.interfaces.OnLoginListener;
import com.milu.sdk.milusdk.interfaces.OnPaymentListener;
import com.milu.sdk.milusdk.interfaces.PaymentCallbackInfo;
import com.milu.sdk.milusdk.interfaces.PaymentErrorMsg;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MaiySDKManager {
    private static MaiySDKManager sInstance;

    private boolean mPaid;
    private boolean mFloatShown;
    private int mStateType;
    private String mRoleId;
    private String mRoleName;
    private String mRoleLevel;
    private String mServerId;
    private String mServerName;

    /** Starts a new session of the SDK. */
    public static void init(Context context) {
        sInstance = new MaiySDKManager();
    }

    public static MaiySDKManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MaiySDKManager();
        }
        return sInstance;
    }

    /** Only a test's own call makes the stand-in pay. */
    public void setPaidForTest(boolean paid) {
        mPaid = paid;
    }

    /**
     * Asks an account name: an empty one is a login error, any other logs in with it.
     */
    public void showLogin(Activity activity, final OnLoginListener listener) {
        final EditText input = new EditText(activity);
        input.setHint("账号");
        new AlertDialog.Builder(activity)
                .setTitle("米鹿账号登录")
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        if (name.isEmpty()) {
                            listener.loginError(new LoginErrorMsg(1, "账号不能为空"));
                            return;
                        }
                        LogincallBack back = new LogincallBack();
                        back.altUsername = name;
                        back.logintime = System.currentTimeMillis() / 1000;
                        back.sign = md5(name + back.logintime);
                        listener.loginSuccess(back);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.loginError(new LoginErrorMsg(2, "用户取消登录"));
                    }
                })
                .show();
    }

    public void showPay(Activity activity, String roleId, String money, String serverId,
                        String productName, String productDesc, String orderId,
                        OnPaymentListener listener) {
        if (mPaid) {
            listener.paymentSuccess(new PaymentCallbackInfo());
        } else {
            listener.paymentError(new PaymentErrorMsg(1, "未支付"));
        }
    }

    public int getStateType() {
        return mStateType;
    }

    public void showFloatView(int stateType) {
        mStateType = stateType;
        mFloatShown = true;
    }

    public void removeFloat(int stateType) {
        mFloatShown = false;
    }

    public void setRoleDate(String roleId, String roleName, String roleLevel, String serverId,
                            String serverName) {
        mRoleId = roleId;
        mRoleName = roleName;
        mRoleLevel = roleLevel;
        mServerId = serverId;
        mServerName = serverName;
    }

    /** Ends the session's user state: the float view goes and the role is forgotten. */
    public void recycle() {
        mFloatShown = false;
        mRoleId = null;
        mRoleName = null;
        mRoleLevel = null;
        mServerId = null;
        mServerName = null;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
