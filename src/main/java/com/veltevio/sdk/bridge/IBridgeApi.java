/*
 * A channel subclass talks to its own SDK and then reports through the notify* helpers, which
 * build the GP result object and, for init, also record whether it succeeded. loginSimulation
 * stores the uin, account name and token and sets the login flag before reporting success; logout
 * wipes all of that and mDataMap. onCreate and onResume set the activity used for the exit dialog,
 * with ActivityLifeCycleHelper as the fallback. Calls the game makes are answered through
 * observers, and a null observer is skipped without error.
 */
package com.veltevio.sdk.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.veltevio.sdk.access.GPPayResult;
import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKInitResult;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.GPUserResult;
import com.veltevio.sdk.access.IGPApi;
import com.veltevio.sdk.access.IGPExitObsv;
import com.veltevio.sdk.access.IGPOpenCertWindowObsv;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPQueryCertInfoObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPSDKInnerEventObserver;
import com.veltevio.sdk.access.IGPUploadPlayerInfoObsv;
import com.veltevio.sdk.access.IGPUserObsv;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base of a channel bridge: keeps the init and login state and the current activity, and turns
 * the channel's answers into GP results. A channel subclass implements init, login, reLogin,
 * buy and the real-name calls.
 */
public abstract class IBridgeApi implements IGPApi {
    private static final String VERSION = "1.0";

    /** The GP product id, read from the manifest's gp_pid meta-data by the subclass. */
    protected int gp_pid = 0;
    /** The channel's user data and login extensions. */
    protected Map<String, Object> mDataMap = new HashMap<>();

    /**
     * True only after notifyGuopanInitObsv received code 0; a later failed init sets it back to
     * false.
     */
    private boolean mHasInit;
    /**
     * Set by onCreate and onResume, cleared by onDestroy of the same activity; it takes precedence
     * over the lifecycle helper's value.
     */
    private Activity mActivity;
    /**
     * Set by loginSimulation and cleared by logout, together with the uin, token and account name
     * below.
     */
    private boolean mIsLogin;
    private String mLoginUin;
    private String mLoginToken;
    private String mAccountName;

    public boolean hasInit() {
        return mHasInit;
    }

    /**
     * The activity given to onCreate or onResume, else the last resumed one.
     */
    public Activity getActivity() {
        // Returns null when neither onCreate/onResume nor the lifecycle helper holds an activity,
        // for example after both were cleared on destroy.
        return mActivity != null ? mActivity : ActivityLifeCycleHelper.getCurrentActivity();
    }

    protected void notifyGuopanInitObsv(IGPSDKInitObsv obsv, int code) {
        // Recorded before the observer runs, so hasInit is already current inside onInitFinish,
        // and it changes even when obsv is null.
        mHasInit = code == 0;
        if (obsv != null) {
            GPSDKInitResult result = new GPSDKInitResult();
            result.mInitErrCode = code;
            obsv.onInitFinish(result);
        }
    }

    /**
     * As in the other notify helpers, a null observer is skipped, so the code is dropped.
     */
    protected void notifyGuopanUserObsv(IGPUserObsv obsv, int code) {
        if (obsv != null) {
            GPUserResult result = new GPUserResult();
            result.mErrCode = code;
            obsv.onFinish(result);
        }
    }

    protected void notifyGuopanPayObsv(IGPPayObsv obsv, int code) {
        if (obsv != null) {
            GPPayResult result = new GPPayResult();
            result.mErrCode = code;
            obsv.onPayFinish(result);
        }
    }

    /** No real-name check is needed: the query succeeds. */
    protected void notifyDefaultQueryCerInfoObsv(IGPQueryCertInfoObsv obsv) {
        if (obsv != null) {
            obsv.onQueryCertInfoFinish(0);
        }
    }

    /** No real-name check is needed: the window succeeds. */
    protected void notifyDefaultOpenCertWindowObsv(IGPOpenCertWindowObsv obsv) {
        if (obsv != null) {
            obsv.onOpenCertWindowFinish(0);
        }
    }

    /**
     * Records the channel's login as the GP login and reports success. Without a token the
     * channel's sign from exts stands for it.
     */
    protected void loginSimulation(String uin, String username, String token, int pid,
                                   Map<String, String> exts, IGPUserObsv obsv) {
        // gp_pid is stored as an Integer; exts are added after it, so an ext with the key gp_pid
        // replaces it.
        mDataMap.put("gp_pid", pid);
        if (exts != null) {
            mDataMap.putAll(exts);
        }
        mLoginUin = uin;
        mAccountName = username;
        // The token falls back to exts' sign only when token is null or empty and exts exists:
        // token "" with exts {sign=abc} gives abc, while a null exts keeps the empty token.
        mLoginToken = TextUtils.isEmpty(token) && exts != null ? exts.get("sign") : token;
        // The flag is set before the observer runs, so isLogin is already true inside onFinish.
        mIsLogin = true;
        notifyGuopanUserObsv(obsv, 0);
    }

    /**
     * Puts the channel's user in mDataMap and logs in with it. An empty uin keeps the one
     * recorded before.
     */
    protected void put3rdUserInfoInMap_simulateLogin(String uin, String username, String sign,
                                                     IGPUserObsv obsv) {
        // Skipping an empty uin keeps the 3rd_uin stored earlier; after logout has cleared the
        // map, the login would carry a null uin.
        if (!TextUtils.isEmpty(uin)) {
            mDataMap.put("3rd_uin", uin);
        }
        mDataMap.put("3rd_username", username);
        Map<String, String> exts = new HashMap<>();
        exts.put("sign", sign);
        // Passing an empty token makes loginSimulation always use sign as the token, e.g. sign s1
        // gives getLoginToken() s1; pid is whatever gp_pid holds, 0 if the subclass never set it.
        loginSimulation((String) mDataMap.get("3rd_uin"), username, "", gp_pid, exts, obsv);
    }

    /** The payment's price in yuan with two decimals, e.g. "19.99". */
    protected String getPayMoneyInYuan(GPSDKGamePayment payment) {
        // Locale.US forces a '.' decimal separator whatever the device locale; e.g. 6.0f gives
        // "6.00" and 19.99f gives "19.99".
        return String.format(Locale.US, "%.2f", payment.mItemPrice);
    }

    @Override
    public String getChannelName() {
        return null;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public void setSDKInnerEventObserver(IGPSDKInnerEventObserver obsv) {
    }

    @Override
    public void configure(int configFlag) {
    }

    @Override
    public void setLogOpen(boolean isOpen) {
    }

    @Override
    public boolean isLogin() {
        return mIsLogin;
    }

    @Override
    public String getLoginUin() {
        return mLoginUin;
    }

    @Override
    public String getLoginToken() {
        return mLoginToken;
    }

    @Override
    public String getAccountName() {
        return mAccountName;
    }

    /**
     * Logs in on the given context when it is an activity, else on the current activity.
     */
    @Override
    public void login(Context context, IGPUserObsv obsv) {
        // An Activity context is used as itself; any other context, such as the Application, is
        // replaced by getActivity(), which may be null.
        login(context instanceof Activity ? (Activity) context : getActivity(), obsv);
    }

    @Override
    public void logout() {
        // Clears every login field and all of mDataMap, including gp_pid and 3rd_uin, so the next
        // put3rdUserInfoInMap_simulateLogin needs a non-empty uin again.
        mIsLogin = false;
        mLoginUin = null;
        mLoginToken = null;
        mAccountName = null;
        mDataMap.clear();
    }

    /** A created role is reported like any other role change. */
    @Override
    public void createPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv obsv) {
        uploadPlayerInfo(info, obsv);
    }

    @Override
    public void uploadPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv obsv) {
        // Reports 0 at once and never reads info; a null observer gets nothing.
        if (obsv != null) {
            obsv.onUploadFinish(0);
        }
    }

    /**
     * Asks on the current activity whether to leave the game: 0 leave, 1 stay.
     */
    @Override
    public void exit(final IGPExitObsv obsv) {
        // Not cancelable, so back and outside touches do nothing and only the two buttons close
        // it, each reporting one code.
        new AlertDialog.Builder(getActivity())
                .setMessage("确定退出游戏吗？")
                .setCancelable(false)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        obsv.onExitFinish(0);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        obsv.onExitFinish(1);
                    }
                })
                .show();
    }

    @Override
    public void onCreate(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onResume(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onDestroy(Activity activity) {
        // Only the recorded activity clears the field, so an onDestroy from an older activity
        // leaves the current one; once cleared, getActivity falls back to ActivityLifeCycleHelper.
        if (mActivity == activity) {
            mActivity = null;
        }
    }

    @Override
    public void onNewIntent(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
