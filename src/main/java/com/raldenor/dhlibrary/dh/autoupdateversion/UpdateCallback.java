/*
 * Turns AutoUpdateAPK's check and download events into UI. These are a confirm dialog, progress
 * text and a progress value sent to the shell, and either an install or an error tip at the end.
 */
package com.raldenor.dhlibrary.dh.autoupdateversion;

import android.content.DialogInterface;

import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;

/**
 * AutoUpdateAPK's answers to the user: asks before downloading, shows the progress, installs
 * when the download is done.
 */
public class UpdateCallback {

    public void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo) {
        // Without an update nothing is shown. With one, "更新" starts the download and "取消" ends the
        // update flow through onUpdateEnd with APK_UPDATE_OWNLOAD_FORCE_EXIT.
        if (!hasUpdate) {
            return;
        }
        DialogHelper.Confirm(RaldeNorSDK.getInstance().getActivity(), "版本更新", updateInfo,
                "更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AutoUpdateAPK.getInstance().downloadAPK();
                    }
                }, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AutoUpdateAPK.onUpdateEnd(AutoUpdateAPK.APK_UPDATE_OWNLOAD_FORCE_EXIT);
                    }
                });
    }

    public void downloadProgressChanged(int progress) {
        // Each progress value goes to the shell twice: as label text, e.g. 正在下载更新: 45%, and as the
        // bare number, e.g. "45".
        RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SET_TXUPDATE, "正在下载更新: " + progress + "%");
        RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SET_UPDATE_PROGRESS, String.valueOf(progress));
    }

    public void downloadCompleted(boolean success, CharSequence errorMsg) {
        // A failed download only shows the error in a long tip; nothing here retries.
        if (success) {
            AutoUpdateAPK.getInstance().updateAPK();
        } else {
            RaldeNorSDK.getInstance().showTipsLong("更新失败: " + errorMsg);
        }
    }

    public void downloadCanceled() {
        DialogHelper.HideTip();
    }
}
