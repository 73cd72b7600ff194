/*
 * IBridgeApi is the shown abstract implementation: it keeps login state behind isLogin,
 * getLoginUin, getLoginToken and getAccountName, and uses onCreate, onResume and onDestroy to
 * track which activity shows its UI. Results come back through the observer passed to each call
 * rather than as return values, so every call site supplies its own observer. Login state lasts
 * until logout, which clears it together with the channel data.
 */
package com.veltevio.sdk.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The GP channel API that the game calls: init, login, pay, player info and the activity
 * lifecycle. GPApiFactory hands out the channel's implementation.
 */
public interface IGPApi {
    String getChannelName();

    String getVersion();

    void setSDKInnerEventObserver(IGPSDKInnerEventObserver obsv);

    void configure(int configFlag);

    void setLogOpen(boolean isOpen);

    void initSdk(Context context, String cpId, String cpKey, IGPSDKInitObsv obsv);

    boolean isLogin();

    String getLoginToken();

    String getLoginUin();

    String getAccountName();

    void login(Context context, IGPUserObsv obsv);

    /**
     * The Context overload in IBridgeApi forwards here, substituting the current activity when the
     * context is not an Activity.
     */
    void login(Activity activity, IGPUserObsv obsv);

    void reLogin(Context context, IGPUserObsv obsv);

    void logout();

    void buy(GPSDKGamePayment payParam, IGPPayObsv obsv);

    void createPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv obsv);

    void uploadPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv obsv);

    void queryCertInfo(IGPQueryCertInfoObsv obsv);

    void openCertWindow(IGPOpenCertWindowObsv obsv);

    void exit(IGPExitObsv obsv);

    void onCreate(Activity activity);

    void onNewIntent(Activity activity);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
