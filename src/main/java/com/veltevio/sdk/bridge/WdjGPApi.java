/*
 * Adapts a game-platform API from GPApiFactory to a Wandoujia-style SDK surface. Most calls pass
 * straight to that wrapped API, while init, login and payment add translation. Init results go to
 * mInitObsv: on success it broadcasts the result and replays any login requested earlier, and on
 * errors it shows a retry dialog. Login depends on mIsInit being set by a successful init
 * callback; a login made earlier is deferred rather than rejected. Payment turns a GPSDKWdjPayment
 * into a GPSDKGamePayment, then maps each result code to a PayResultImp for the caller's
 * OnPayFinishedListener and, through reflection, to an onActivityResult call on the paying
 * activity held in the static mKunlunActivity.
 */
package com.veltevio.sdk.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.veltevio.sdk.access.GPApiFactory;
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
import com.veltevio.sdk.config.Config;
import com.veltevio.sdk.util.ApplicationUtils;
import com.veltevio.sdk.util.FileUtils;
import com.veltevio.sdk.util.LogTool;
import com.veltevio.sdk.util.ReflectUtil;
import com.veltevio.sdk.view.CommonDialog;
import com.veltevio.sdk.view.CommonDialogData;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnPayFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.model.LoginFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.PayResultImp;
import com.wandoujia.mariosdk.plugin.api.model.model.UnverifiedPlayerImp;
import com.wandoujia.mariosdk.plugin.share.GPSDKWdjLoginListener;
import com.wandoujia.mariosdk.plugin.share.GPSDKWdjPayListener;
import com.wandoujia.mariosdk.plugin.share.GPSDKWdjPayment;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

/**
 * Single shared bridge; with a private constructor, instances come only from getInstance.
 */
public class WdjGPApi implements IGPApi {
    private static WdjGPApi mSingleton;
    private static final String TAG = "WdjGPApi_IBridgeApi";
    /**
     * Wrapped API, fetched once from GPApiFactory in the constructor; every delegated method
     * forwards to it.
     */
    private IGPApi mGPApi;
    /**
     * Set only by a successful init callback (code 0); while it is true, further initSdk calls
     * return at once.
     */
    private boolean mIsInit = false;
    /**
     * Records that login was called before init completed, so the success branch of mInitObsv can
     * replay it.
     */
    private boolean mIsInvokeLogin = false;
    /**
     * Last listener passed to login, kept so a deferred login can be replayed with it.
     */
    private GPSDKWdjLoginListener mGPSDKWdjLoginListener;

    private WdjGPApi() {
        mGPApi = GPApiFactory.getGPApi();
    }

    /**
     * Creates the instance lazily on the first call and returns that same object afterwards.
     */
    public static WdjGPApi getInstance() {
        if (mSingleton == null) {
            mSingleton = new WdjGPApi();
        }
        return mSingleton;
    }

    /**
     * Always returns null; no channel name is reported.
     */
    @Override
    public String getChannelName() {
        return null;
    }

    @Override
    public String getVersion() {
        return mGPApi.getVersion();
    }

    @Override
    public void setSDKInnerEventObserver(IGPSDKInnerEventObserver obsv) {
    }

    @Override
    public void configure(int configFlag) {

    }

    @Override
    public void setLogOpen(boolean isOpen) {
        mGPApi.setLogOpen(isOpen);
    }

    @Override
    public void initSdk(Context context, String cpId, String cpKey,
                        IGPSDKInitObsv obsv) {
        if (mIsInit) {
            return;
        }
        // The caller's obsv is not forwarded; results go to mInitObsv, which handles success and
        // the retry dialog itself.
        mGPApi.initSdk(context, cpId, cpKey, mInitObsv);
    }

    private IGPSDKInitObsv mInitObsv = new IGPSDKInitObsv() {

        @Override
        public void onInitFinish(GPSDKInitResult result) {
            // Cleared first so that any non-zero code leaves the bridge uninitialized and a later
            // initSdk call can run again.
            mIsInit = false;
            switch (result.mInitErrCode) {
                case 0:
                    mIsInit = true;
                    Log.i(TAG, "初始化成功，调用登录");
                    // Announces success as a broadcast with action GP_SDK_INIT_ACTION and extra
                    // GP_SDK_INIT_RESULT set to 0, for any registered receiver.
                    Intent i = new Intent();
                    i.setAction("GP_SDK_INIT_ACTION");
                    i.putExtra("GP_SDK_INIT_RESULT", 0);
                    ApplicationUtils.getApplication().sendBroadcast(i);
                    // Replays a login that arrived before init finished, using the application
                    // context rather than the one first passed in.
                    if (mIsInvokeLogin) {
                        login(ApplicationUtils.getApplication(),
                                mGPSDKWdjLoginListener);
                    }
                    break;
                case 1:
                    Log.i(TAG, "初始化失败，提示无网络，弹出提示框，提示重试");
                    // Codes 1 and 2 both show the same retry dialog; only the log text differs.
                    showRetryDialog();
                    break;
                case 2:
                    Log.i(TAG, "初始化失败，弹出提示框，提示重试");
                    showRetryDialog();
                    break;
                // Code 3 falls through to default and does nothing else, so mIsInit stays false.
                case 3:
                    Log.i(TAG, "游戏更新，不需要任何处理");
                default:
                    break;
            }
        }
    };

    @Override
    public boolean isLogin() {
        return mGPApi.isLogin();
    }

    @Override
    public String getLoginToken() {
        return mGPApi.getLoginToken();
    }

    @Override
    public String getLoginUin() {
        return mGPApi.getLoginUin();
    }

    @Override
    public void logout() {
        mGPApi.logout();
    }

    /**
     * Activity that started the current payment. It is set in the pay callback and cleared by
     * invokeKunlunActivityResult after a successful reflective call. Being static, it is shared by
     * all payments.
     */
    public static Activity mKunlunActivity;

    @Override
    public void buy(final GPSDKGamePayment payParam, final IGPPayObsv cpObsv) {
        // payParam must really be a GPSDKWdjPayment, or a ClassCastException is thrown before any
        // payment starts.
        final GPSDKWdjPayment wdjPayParam = (GPSDKWdjPayment) payParam;
        // The product description serves as both description and item name, and the out-trade
        // number as both serial number and default item id.
        GPSDKGamePayment param = new GPSDKGamePayment();
        param.mCurrentActivity = wdjPayParam.mWdjActivity;
        param.mPaymentDes = wdjPayParam.mWdjProductDesc;
        param.mItemName = wdjPayParam.mWdjProductDesc;
        param.mSerialNumber = wdjPayParam.mWdjOutTradeNo;
        param.mItemId = wdjPayParam.mWdjOutTradeNo;

        try {
            // 如果没有sdk版本号或主版本号不大于5，使用cp传过来的订单号作为mItemId，否则使用sdk版本号
            String json = FileUtils.readFile(param.mCurrentActivity
                    .getAssets().open("wdjsdk.inf"), "utf-8");
            JSONObject jsonObject = new JSONObject(json);
            // getString throws if the asset is missing or lacks gamesdk_version, before mItemId
            // changes, so the out-trade number set above stays.
            String sdkVersion = jsonObject.getString("gamesdk_version");
            param.mItemId = sdkVersion;
            // Example: "6.1.0" splits to "6", which is above 5, so the version stays as mItemId;
            // "5.2" gives 5 and the out-trade number is restored. A non-numeric major part makes
            // parseInt throw after the assignment, leaving the version string in place.
            if (TextUtils.isEmpty(sdkVersion)
                    || Integer.parseInt(sdkVersion.split("\\.")[0]) <= 5) {
                param.mItemId = wdjPayParam.mWdjOutTradeNo;
            }
            Log.i(TAG, param.mItemId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Converts fen to yuan: 1999 fen gives 19.99. Dividing by 100.0 keeps the fraction before
        // the float cast.
        param.mItemPrice = (float) (wdjPayParam.mWdjMoneyInFen / 100.0);
        param.mItemCount = 1;
        // Makes the reserved field distinct per call with the current millisecond count.
        param.mReserved = "reserved-" + System.currentTimeMillis();
        final long money = wdjPayParam.mWdjMoneyInFen;
        final String desc = wdjPayParam.mWdjProductDesc;
        final String outTradeNo = wdjPayParam.mWdjOutTradeNo;
        // Local order number is the current time in whole seconds; 1700000000123 ms gives
        // "1700000000". Two payments within one second share it.
        final String orderNo = "" + System.currentTimeMillis() / 1000;
        // One result object is filled here at call time and completed in the callback with data,
        // message, order id and status.
        final PayResultImp wdjResult = new PayResultImp();
        wdjResult.mNick = "";
        wdjResult.mOrderDesc = desc;
        wdjResult.mOrderName = desc;
        wdjResult.mOutTradeNo = outTradeNo;
        wdjResult.mToken = "";
        wdjResult.mType = "PAY";
        wdjResult.mMoney = wdjPayParam.mWdjMoneyInFen;
        wdjResult.mUid = 0;

        // cpObsv must be a GPSDKWdjPayListener or this cast throws. A null listener from it is
        // tolerated, since every use below checks for null.
        final OnPayFinishedListener onPayFinishedListener = ((GPSDKWdjPayListener) cpObsv)
                .getOnPayFinishedListener();
        mGPApi.buy(param, new IGPPayObsv() {
            @Override
            public void onPayFinish(GPPayResult result) {
                log("pay result " + result);
                String status = "";
                // The activity is captured only when the result arrives, so the reflective report
                // goes to the activity that began this payment.
                mKunlunActivity = wdjPayParam.mWdjActivity;
                // Codes 0 and 3 count as success. Code 4 reaches the listener as a failure but the
                // activity as CANCEL. Unlisted codes take the default failure path.
                switch (result.mErrCode) {
                    case 0:
                    case 3:
                        wdjResult.mData = getDataFromOrder(money, desc,
                                outTradeNo, orderNo, desc);
                        wdjResult.mMsg = "Balance Pay success";
                        wdjResult.mOrderId = orderNo;
                        wdjResult.mStatus = "SUCCESS";
                        if (onPayFinishedListener != null) {
                            onPayFinishedListener.onPaySuccess(wdjResult);
                        }

                        status = "SUCCESS";
                        break;
                    case 1:
                    case -1:
                    case 2:
                    case 5:
                    case 9:
                    case 1000:
                        wdjResult.mData = getDataFromOrder(money, desc,
                                outTradeNo, orderNo, desc);
                        wdjResult.mMsg = "Balance Pay failed! "
                                + result.mErrCode;
                        wdjResult.mOrderId = orderNo;
                        wdjResult.mStatus = "FAIL";
                        if (onPayFinishedListener != null) {
                            onPayFinishedListener.onPayFail(wdjResult);
                        }
                        status = "FAIL";
                        break;
                    case 4:
                        wdjResult.mData = getDataFromOrder(money, desc,
                                outTradeNo, orderNo, desc);
                        wdjResult.mMsg = "Balance Pay failed! 用户取消";
                        wdjResult.mOrderId = orderNo;
                        wdjResult.mStatus = "FAIL";
                        if (onPayFinishedListener != null) {
                            onPayFinishedListener.onPayFail(wdjResult);
                        }
                        status = "CANCEL";
                        break;
                    // Code 6 notifies neither the listener nor, because of the check below, the
                    // activity.
                    case 6:
                        break;
                    // Codes 7 and 8 report only to the activity, directly here, and skip the
                    // listener.
                    case 7:
                        // 回调成功接口
                        status = "SUCCESS";
                        invokeKunlunActivityResult(status,
                                wdjPayParam.mWdjProductDesc,
                                wdjPayParam.mWdjMoneyInFen, wdjPayParam.mWdjOutTradeNo);
                        break;
                    case 8:
                        // 回调失败接口
                        status = "FAIL";
                        invokeKunlunActivityResult(status,
                                wdjPayParam.mWdjProductDesc,
                                wdjPayParam.mWdjMoneyInFen, wdjPayParam.mWdjOutTradeNo);
                        break;
                    default:
                        wdjResult.mData = getDataFromOrder(money, desc,
                                outTradeNo, orderNo, desc);
                        wdjResult.mMsg = "Balance Pay failed default! "
                                + result.mErrCode;
                        wdjResult.mOrderId = orderNo;
                        wdjResult.mStatus = "FAIL";
                        if (onPayFinishedListener != null) {
                            onPayFinishedListener.onPayFail(wdjResult);
                        }
                        status = "FAIL";
                        break;
                }
                // 6、7、8 之外的结果也要把支付结果回传给支付发起的 Activity
                // Codes 6, 7 and 8 are excluded so each result reaches the activity at most once.
                // Code 6 never reaches it at all.
                if (mKunlunActivity != null && result.mErrCode != 6
                        && result.mErrCode != 7 && result.mErrCode != 8) {
                    invokeKunlunActivityResult(status,
                            wdjPayParam.mWdjProductDesc,
                            wdjPayParam.mWdjMoneyInFen, wdjPayParam.mWdjOutTradeNo);
                }
            }

        });
    }

    @Override
    public void createPlayerInfo(GPSDKPlayerInfo info,
                                 IGPUploadPlayerInfoObsv obsv) {
        mGPApi.createPlayerInfo(info, obsv);
    }

    @Override
    public void uploadPlayerInfo(GPSDKPlayerInfo info,
                                 IGPUploadPlayerInfoObsv obsv) {
        mGPApi.uploadPlayerInfo(info, obsv);
    }

    @Override
    public String getAccountName() {
        return mGPApi.getAccountName();
    }

    /**
     * Lifecycle hooks from here through onStart are empty and are not forwarded to the wrapped
     * API.
     */
    @Override
    public void onCreate(Activity activity) {

    }

    @Override
    public void onNewIntent(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void exit(IGPExitObsv obsv) {
        mGPApi.exit(obsv);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode,
                                 int resultCode, Intent data) {

    }

    @Override
    public void queryCertInfo(IGPQueryCertInfoObsv obsv) {
        mGPApi.queryCertInfo(obsv);
    }

    @Override
    public void openCertWindow(IGPOpenCertWindowObsv obsv) {
        mGPApi.openCertWindow(obsv);
    }

    /**
     * Does nothing; the observer is never called.
     */
    @Override
    public void reLogin(Context context, IGPUserObsv obsv) {

    }

    private void log(String str) {
        LogTool.i(TAG, str);
    }

    @Override
    public void login(Context context, final IGPUserObsv obsv) {
        // The cast and store happen before the init check, so a deferred login replays with the
        // latest listener. Any other observer type throws ClassCastException.
        mGPSDKWdjLoginListener = (GPSDKWdjLoginListener) obsv;
        // Before init succeeds, the call is only recorded; mInitObsv calls login again once code 0
        // arrives.
        if (!mIsInit) {
            mIsInvokeLogin = true;
            return;
        }
        Log.i(TAG, "开始登陆");
        // The inner observer only logs failures; the caller hears nothing unless mErrCode is 0.
        mGPApi.login(context, new IGPUserObsv() {
            @Override
            public void onFinish(GPUserResult result) {
                switch (result.mErrCode) {
                    case 0:
                        Log.i(TAG, "登录回调：成功");
                        break;
                    case 1:
                        Log.i(TAG, "登录回调：失败");
                        break;
                    default:
                        break;
                }
                // Only a successful login (mErrCode 0) is reported as a LOGIN finish, with the uin
                // and token the SDK returns at that moment.
                if (result.mErrCode == 0 && ((GPSDKWdjLoginListener) obsv).getLoginFinishListener() != null) {
                    // Uin and token are read back from the wrapped API at callback time, through
                    // getLoginUin and getLoginToken.
                    UnverifiedPlayerImp player = new UnverifiedPlayerImp(
                            getLoginUin(), getLoginToken());
                    ((GPSDKWdjLoginListener) obsv)
                            .getLoginFinishListener().onLoginFinished(
                            LoginFinishType.LOGIN, player);
                }
            }
        });
    }

    @Override
    public void login(Activity activity, IGPUserObsv obsv) {
        // Widens to Context and shares the same deferral and callback logic.
        login((Context) activity, obsv);

    }

    /**
     * Builds the mData JSON for PayResultImp. Every caller here passes the description as name. On
     * a JSON error it logs the message and returns an empty string.
     */
    private String getDataFromOrder(long money, String desc, String outTradeNo,
                                    String orderNo, String name) {
        String data = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile_operation", false);
            jsonObject.put("money", money);
            jsonObject.put("desc", desc);
            jsonObject.put("out_trade_no", outTradeNo);
            jsonObject.put("order_no", orderNo);
            jsonObject.put("name", name);

            data = jsonObject.toString();
        } catch (Exception e) {
            log("getDataFromOrder " + e.toString());
        }
        return data;
    }

    /**
     * Builds the Intent given to the paying activity's onActivityResult. It carries type PAY, the
     * given status, a data JSON of out-trade number, money in fen and the name repeated as desc,
     * and the wdj_paysdk_flag marker. JSON errors are ignored, keeping whatever fields were added.
     */
    public static Intent getIntent(String status, String outTradeNo,
                                   long money, String name) {
        final Intent intent = new Intent();
        intent.putExtra("type", "PAY");
        intent.putExtra("status", status);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("out_trade_no", outTradeNo);
            jsonObject.put("money", money);
            jsonObject.put("name", name);
            jsonObject.put("desc", name);
        } catch (Exception e) {
        }

        intent.putExtra("data", jsonObject.toString());
        intent.putExtra("wdj_paysdk_flag", "wandoujia_paysdk");
        return intent;
    }

    /* 显示初始化失败的提示框，初始化失败时使用 */
    private void showRetryDialog() {
        CommonDialogData data = new CommonDialogData();
        data.isSingleBtn = false;
        data.positiveBtnString = "重试";
        data.negativeBtnString = "退出游戏";
        data.content = "服务器或网络连接有误，请检查您的网络";
        // Retry reruns initSdk with Config.CP_APP_ID and Config.CP_APP_KEY, not the values first
        // given to initSdk. The result goes back to mInitObsv, so another failure shows the dialog
        // again.
        data.positiveBtnListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mGPApi.initSdk(ApplicationUtils.getApplication(),
                        Config.CP_APP_ID, Config.CP_APP_KEY, mInitObsv);
            }
        };
        // Exit sends the user to the home screen, then ends the process with System.exit(0).
        data.negativeBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ApplicationUtils.getApplication().startActivity(i);
                System.exit(0);
            }
        };
        CommonDialog dialog = new CommonDialog();
        // The dialog is shown on whichever activity ActivityLifeCycleHelper reports as current.
        dialog.show(ActivityLifeCycleHelper.getCurrentActivity(), data);
    }

    /**
     * Reports a payment result to mKunlunActivity by calling its onActivityResult through
     * reflection. It passes fixed codes 111 and 222 and the Intent from getIntent. Does nothing
     * when no activity is held.
     */
    private void invokeKunlunActivityResult(final String status,
                                            final String productDesc, final long moneyInFen, final String outTradeNo) {
        LogTool.i(TAG, "invokeKunlunActivityResult:" + status);
        if (mKunlunActivity != null) {
            // Runs on the UI thread. The runnable reads the static field when it runs, not when it
            // is posted.
            mKunlunActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        ReflectUtil.invokeMethod(mKunlunActivity,
                                "onActivityResult", new Object[]{111, 222,
                                getIntent(status, outTradeNo, moneyInFen,
                                        productDesc)});
                        // Cleared only after a successful call, so after any exception the
                        // activity reference remains held.
                        mKunlunActivity = null;
                    } catch (NoSuchMethodException e) {
                        log("invokeKunlunActivityResult:NoSuchMethodException");
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        log("invokeKunlunActivityResult:IllegalAccessException");
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        log("invokeKunlunActivityResult:InvocationTargetException");
                        e.printStackTrace();
                    } catch (Exception e) {
                        log(e.toString());
                    }
                }
            });
        }
    }
}
