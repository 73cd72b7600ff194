/*
 * Maps update codes 1 to 6 to log lines. Any other code falls through to Handler's default
 * handleMessage, which does nothing with it.
 */
package com.raldenor.dhlibrary.dh.sdk;

import android.os.Handler;
import android.os.Message;

import com.raldenor.dhlibrary.dh.utils.MyLogger;

/**
 * Receives the APK update codes that RaldeNorSDK.notifySDKMsg sends; this default one logs them.
 */
public class RaldeNorSDKHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                MyLogger.i("正在检查APK版本");
                break;
            case 2:
                // 100: 版本配置已下载, 101: 版本配置下载失败
                MyLogger.i("APK版本配置结果: " + msg.obj);
                break;
            case 3:
                MyLogger.i("发现APK新版本");
                break;
            case 4:
                MyLogger.i("APK下载中");
                break;
            case 5:
                MyLogger.i("APK下载完成");
                break;
            case 6:
                MyLogger.i("开始安装APK");
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
