/*
 * Checks for and installs a newer APK. The constructor stores itself as the static instance and
 * requests a version XML at once. The parsed versionCode, name, URL and size are kept in fields,
 * and the remote code is compared with the installed one. Worker callbacks report back by sending
 * codes to updateHandler; its handleMessage routes them to tips, to the UpdateCallback, or to
 * onUpdateEnd, which gives m_pCallback 0 or 1. After the user agrees, downloadAPK saves the file
 * and updateAPK opens the system installer on that same path.
 */
package com.raldenor.dhlibrary.dh.autoupdateversion;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.tencent.smtt.sdk.ValueCallback;
import com.raldenor.dhlibrary.dh.network.MyDownloadListner;
import com.raldenor.dhlibrary.dh.network.MyHttpUtil;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;
import com.raldenor.dhlibrary.dh.utils.MyFileProvider;
import com.raldenor.dhlibrary.dh.utils.MyLogger;
import com.raldenor.dhlibrary.dh.utils.RaldenorHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import tech.gujin.toast.ToastUtil;

public class AutoUpdateAPK {
    /**
     * Outcome codes passed to onUpdateEnd, which turns them into 0 or 1 for m_pCallback.
     */
    public final static int APK_UPDATE_OWNLOAD_COMPLETED   = 0;
    public final static int APK_UPDATE_OWNLOAD_ERROR       = 1;
    public final static int APK_UPDATE_OWNLOAD_NOUPDATE    = 2;
    public final static int APK_UPDATE_OWNLOAD_FORCE_EXIT  = 3;
    public final static int APK_UPDATE_OWNLOAD_XML_ERROR   = 4;

    /**
     * Message codes for updateHandler; values 1–7 cover the version check and 11–16 the APK
     * download, and they must stay distinct.
     */
    private final static int START_CHECK_VERSION = 1;
    private final static int TIP_ERROR = 2;
    private final static int TIP_HIDE = 3;
    private final static int ASK_DOWNLOAD = 4;
    private final static int NO_UPDATE = 5;
    private final static int ERROR_UPDATE_XML = 6;
    private final static int MY_TIPS_SHOW     = 7;

    private final static int UPDATE_DOWNLOADING = 11;
    private final static int UPDATE_DOWNLOAD_ERROR = 12;
    private final static int UPDATE_DOWNLOAD_COMPLETED = 13;
    private final static int UPDATE_DOWNLOAD_CANCELED = 14;
    private final static int UPDATE_DOWNLOAD_FAIL = 15;
    private final static int UPDATE_DOWNLOAD_LOADFAIL = 16;

    /**
     * Last download percentage, 0–99, written in onProgress and read when UPDATE_DOWNLOADING is
     * handled.
     */
    private int    m_iProgressValue = 0;
    private Context m_context       = null;
    /**
     * Receives 1 when no update happens (no newer version or a failed check) and 0 after a
     * download ends.
     */
    private ValueCallback<Integer> m_pCallback;

    private UpdateCallback m_callback;
    /**
     * Set only by doParseVersionXML on the network callback thread and read right after it; it
     * only ever goes from false to true.
     */
    private volatile Boolean isEnableDownRes=false;

    /**
     * UpdateHandle is static and reaches the object through this field, so it must be set before
     * any message is handled; the last object constructed wins.
     */
    private static AutoUpdateAPK s_instance;

    /**
     * A Handler built with no Looper argument handles messages on the looper of the thread that
     * created this object.
     */
    Handler updateHandler = new UpdateHandle();

    /**
     * Filled by doParseVersionXML; a tag missing from the XML leaves the older value, or null.
     */
    private Long    versionCode;
    private String  versionName;
    private String  apkUrl;
    private Long    apkSize;
    private String  m_szDownloadAPKName;
    private String  m_szDownloadPath;

    public AutoUpdateAPK(Context context, ValueCallback<Integer> cb) {
        m_pCallback = cb;
        // Set before downloadVersionXML so handler callbacks can already reach this object.
        s_instance = this;
        m_context = context;

        m_callback=new UpdateCallback();

        m_szDownloadAPKName=RaldenorConfig.updateFileName;
        m_szDownloadPath=RaldenorConfig.updateDownloadPath;

        // Field initializers have already run, so updateHandler exists when the check starts.
        downloadVersionXML(RaldeNorSDK.getInstance().getApkUpdateUrl());
    }

    public static AutoUpdateAPK getInstance() {
        return s_instance;
    }

    private static class UpdateHandle extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_CHECK_VERSION:
                    DialogHelper.ShowTip(RaldenorConfig.CHECK_APK_VERSION_TIPS);
                    break;

                case TIP_ERROR:
                    DialogHelper.ShowTip(msg.obj.toString());
                    break;

                case TIP_HIDE:
                    DialogHelper.HideTip();
                    break;

                case ASK_DOWNLOAD:
                    // The message text built from versionName and size is handed to the callback,
                    // which decides whether downloadAPK follows.
                    s_instance.m_callback.checkUpdateCompleted(true,msg.obj.toString());
                    break;
                case ERROR_UPDATE_XML:
                    // Both the XML error and the no-update outcome give m_pCallback a 1.
                    onUpdateEnd(AutoUpdateAPK.APK_UPDATE_OWNLOAD_XML_ERROR);
                    break;
                case NO_UPDATE:
                    onUpdateEnd(AutoUpdateAPK.APK_UPDATE_OWNLOAD_NOUPDATE);
                    break;

                case MY_TIPS_SHOW:
                    ToastUtil.show(msg.obj.toString());
                    break;

                case UPDATE_DOWNLOADING:
                    // Sends the value stored by onProgress, not a value carried in the message.
                    s_instance.m_callback.downloadProgressChanged(s_instance.m_iProgressValue);
                    break;

                case UPDATE_DOWNLOAD_ERROR:
                    MyLogger.i("UPDATE_DOWNLOAD_ERROR "+msg.obj.toString());
                    onUpdateEnd(AutoUpdateAPK.APK_UPDATE_OWNLOAD_ERROR);
                    s_instance.m_callback.downloadCompleted(false, msg.obj.toString());
                    break;

                case UPDATE_DOWNLOAD_COMPLETED:
                    MyLogger.i("UPDATE_DOWNLOAD_COMPLETED");
                    // Completion is reported to m_pCallback as 0 before the callback learns of it.
                    onUpdateEnd(AutoUpdateAPK.APK_UPDATE_OWNLOAD_COMPLETED);
                    s_instance.m_callback.downloadCompleted(true,  "");
                    break;

                case UPDATE_DOWNLOAD_CANCELED:
                    MyLogger.i("UPDATE_DOWNLOAD_CANCELED");
                    s_instance.m_callback.downloadCanceled();
                    break;

                // Unlike the completed case, m_pCallback receives nothing here; only the cancel
                // callback and a tip follow.
                case UPDATE_DOWNLOAD_FAIL:
                    MyLogger.i("UPDATE_DOWNLOAD_FAIL");
                    s_instance.m_callback.downloadCanceled();
                    DialogHelper.ShowTip("更新失败。请检查是否赋予存储权限，以及网络是否正常");
                    break;

                case UPDATE_DOWNLOAD_LOADFAIL:
                    MyLogger.i("UPDATE_DOWNLOAD_LOADFAIL");
                    s_instance.m_callback.downloadCanceled();
                    DialogHelper.ShowTip("UPDATE_DOWNLOAD_LOADFAIL:Http load fail.");
                    break;

            }
        }
    }

    /**
     * Runs on the SDK activity's UI thread and expects the file that downloadAPK saved; both build
     * the same folder and file name.
     */
    public void updateAPK() {
        RaldeNorSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyLogger.i("updateAPK...");

                DialogHelper.HideTip();

                Intent appInstall = new Intent(Intent.ACTION_VIEW);
                String TEMP = Environment.getExternalStorageDirectory() + File.separator + "raldenor_download" +File.separator+ m_szDownloadPath;//文件存储路径
                System.out.println("TEMP:"+TEMP);

                File apkFile = new File(TEMP, m_szDownloadAPKName);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = MyFileProvider.getUriForFile(m_context, RaldeNorSDK.getInstance().getApplicationId()+".fileProvider", apkFile);
                    appInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    appInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
                } else {
                    appInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appInstall.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                }

                // Stage numbers 1 to 6 go to the SDK in order as the flow moves on; 6 comes just
                // before the installer opens.
                RaldeNorSDK.getInstance().notifySDKEmptyMsg(6);
                m_context.startActivity(appInstall);
            }
        });

    }

    public Context getContext(){
        return RaldeNorSDK.getInstance().getActivity();
    }

    /**
     * Maps outcomes to 0 or 1: XML error and no update give 1, completed and download error give
     * 0.
     */
    public static void onUpdateEnd(int flag){
        if(flag == APK_UPDATE_OWNLOAD_XML_ERROR){
            s_instance.m_pCallback.onReceiveValue(1);
            return;
        }
        if(flag == APK_UPDATE_OWNLOAD_NOUPDATE)
        {
            s_instance.m_pCallback.onReceiveValue(1);
        }
        else {
            s_instance.m_pCallback.onReceiveValue(0);
        }
    }

    /**
     * Runs on a new thread. It prepares the folder, removes any older APK with the same name, then
     * downloads to downloadDir/m_szDownloadAPKName.
     */
    public void downloadAPK() {
        System.out.println("[raldenor]: downloadAPK ");

        new Thread() {
            @Override
            public void run() {
                String downloadDir = Environment.getExternalStorageDirectory() + File.separator + "raldenor_download" + File.separator+ m_szDownloadPath;
                System.out.println("[raldenor]" + downloadDir);

                // Creates the folder chain parent first, so each level exists before its child is
                // made.
                RaldenorHelper.createDoc(Environment.getExternalStorageDirectory() + File.separator + "raldenor_download");
                RaldenorHelper.createDoc(Environment.getExternalStorageDirectory() + File.separator + "raldenor_download" + File.separator + m_szDownloadPath);
                RaldenorHelper.createDoc(Environment.getExternalStorageDirectory() + File.separator + "raldenor_download" + File.separator + m_szDownloadPath + File.separator);

                File testFile = new File(downloadDir, m_szDownloadAPKName);
                // An old file is removed first so a stale APK cannot be taken for the new one; a
                // failed delete is only logged.
                if (testFile.exists()) {
                    if (testFile.delete()) {
                        System.out.println("[raldenor]: 删除apk成功");
                    } else {
                        System.out.println("[raldenor]: 删除apk失败");
                    }
                }

                RaldeNorSDK.getInstance().notifySDKEmptyMsg(4);
                MyHttpUtil.getInstance().downFileAsync(apkUrl, new MyDownloadListner() {
                    @Override
                    public void onFinished(String url, byte[] bytes) {
                        updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
                        RaldeNorSDK.getInstance().notifySDKEmptyMsg(5);
                    }

                    @Override
                    public void onProgress(long progress, long total) {
                        // Float division gives the percentage: 512 of 2048 is 0.25 * 100 = 25. It
                        // is capped at 99, so 100 is never shown and the end is signalled by
                        // UPDATE_DOWNLOAD_COMPLETED. If total is 0 the division gives Infinity or
                        // NaN, which casts to Integer.MAX_VALUE or 0, and then to 99 or 0.
                        m_iProgressValue = (int) ((float) progress / total * 100);
                        m_iProgressValue=Math.min(m_iProgressValue, 99);
                        updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOADING));
                    }

                    @Override
                    public void onFail(String msg) {
                        // Any failure becomes UPDATE_DOWNLOAD_FAIL; the failure text in msg is not
                        // passed on.
                        updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_FAIL);
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onPause() {

                    }
                }, downloadDir + File.separator + m_szDownloadAPKName);
            }
        }.start();
    }

    /**
     * Shows the checking tip, reports stage 1, then requests the version XML without a save path
     * and works only with the returned bytes.
     */
    public void downloadVersionXML(String url) {
        updateHandler.sendEmptyMessage(START_CHECK_VERSION);

        RaldeNorSDK.getInstance().notifySDKEmptyMsg(1);

        // A random query value gives each check a different URL, so a cached copy is not reused;
        // nextInt may be negative, e.g. "?r=-42".
        final String finalUrl = url + "?r=" + new Random().nextInt();
        // 异步下载一个文件
        MyHttpUtil.getInstance().downFileAsync(finalUrl, new MyDownloadListner() {
            @Override
            public void onFinished(String url, byte[] bytes) {
                // Stage 2 is reported with 100 on success and with 101 in onFail.
                RaldeNorSDK.getInstance().notifySDKMsg(2,100);

                if (parseVersionXMLFromString(bytes, finalUrl)) {
                    // Copied only when true, so this never turns the config flag back off.
                    if(isEnableDownRes)
                    {
                        RaldenorConfig.isEnableDownRes=isEnableDownRes;
                    }

                    int versionCode = RaldeNorSDK.getInstance().getVersionCode();

                    // A strictly greater remote code means an update, e.g. remote 12 against
                    // installed 11; equal codes fall to no update.
                    if (AutoUpdateAPK.this.versionCode > versionCode) {
                        System.out.println("[raldenor]: 提示更新");

                        updateHandler.sendEmptyMessage(TIP_HIDE);
                        updateHandler.sendMessage(updateHandler.obtainMessage(ASK_DOWNLOAD, "检查到有更新[" + versionName + "]\n大约" + RaldenorHelper.formatSize(apkSize)));

                        RaldeNorSDK.getInstance().notifySDKEmptyMsg(3);
                    } else {
                        System.out.println("[raldenor]: 无需更新");
                        updateHandler.sendEmptyMessage(TIP_HIDE);
                        updateHandler.sendEmptyMessage(NO_UPDATE);
                    }
                } else {
                    MyLogger.i("检查失败，更新配置错误\n请联系开发商");
                    updateHandler.sendEmptyMessage(TIP_HIDE);
                    updateHandler.sendEmptyMessage(NO_UPDATE);
                }
            }

            @Override
            public void onProgress(long progress, long total) {

            }

            @Override
            public void onFail(String msg) {
                RaldeNorSDK.getInstance().notifySDKMsg(2,101);
                updateHandler.sendEmptyMessage(TIP_HIDE);
                updateHandler.sendEmptyMessage(NO_UPDATE);
                RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SHOW_LONG_TIPS,"检查失败，无法连接服务器 请确保网络稳定");
                RaldeNorSDK.getInstance().postError("downloadVersionXML","检查失败，无法连接服务器\n请确保网络稳定" +finalUrl);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onPause() {

            }
        }, null);
    }

    /**
     * Returns false with a user tip when the parser can't be built or the bytes are not
     * well-formed XML; malformed XML also posts the URL and raw text as an error.
     */
    public boolean parseVersionXMLFromString(byte[] bytes, String url) {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            updateHandler.sendMessage(updateHandler.obtainMessage(MY_TIPS_SHOW,"检查失败，配置格式错误1\n请联系开发商"));
            return false;
        }

        Document doc;
        try {
            doc = builder.parse(new ByteArrayInputStream(bytes));
        } catch (SAXException e) {
            e.printStackTrace();

            RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SHOW_LONG_TIPS,"检查失败，配置格式错误2  请联系开发商");
            RaldeNorSDK.getInstance().postError("parseVersionXMLFromString",url+" "+new String(bytes));
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            updateHandler.sendMessage(updateHandler.obtainMessage(MY_TIPS_SHOW,"检查失败，配置格式错误3\n请联系开发商"));
            return false;
        }
        // doParseVersionXML reports a null root itself, so that check lives in one place.
        Element root = null;
        if (doc != null) {
            root = doc.getDocumentElement();
        }
        return doParseVersionXML(root);
    }

    /**
     * Reads only the root's direct children, matching tag names without regard to case.
     * Locale.ENGLISH keeps lowercasing from following the device language. Returns true even when
     * tags are missing.
     */
    private boolean doParseVersionXML(Element root) {
        if (root == null) {
            updateHandler.sendMessage(updateHandler.obtainMessage(MY_TIPS_SHOW,"检查失败，配置格式错误4\n请联系开发商"));
            RaldeNorSDK.getInstance().postError("parseVersionXMLFromString","doParseVersionXML error");
            return false;
        }
        NodeList nodes = root.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeName().toLowerCase(Locale.ENGLISH).equals("versioncode")) {
                // Long.decode also accepts hex and octal, e.g. "0x10" gives 16 and "010" gives 8;
                // non-numeric text throws NumberFormatException out of this method.
                versionCode = Long.decode(node.getTextContent());
            } else if (node.getNodeName().toLowerCase(Locale.ENGLISH).equals("version")) {
                versionName = node.getTextContent();
            } else if (node.getNodeName().toLowerCase(Locale.ENGLISH).equals("url")) {
                apkUrl = node.getTextContent();
            }

            if (node.getNodeName().toLowerCase(Locale.ENGLISH).equals("size")){
                apkSize = Long.decode(node.getTextContent());
            }

            // Only the exact text "1" turns the flag on; any other value leaves it as it was.
            if(node.getNodeName().toLowerCase(Locale.ENGLISH).equals("isenabledownres")){
                try{
                    if(node.getTextContent().equals("1"))
                    {
                        isEnableDownRes=true;
                    }
                }catch (Exception e)
                {

                }
            }

            // Only "0" switches relogin off; this never sets it back to true.
            if(node.getNodeName().toLowerCase(Locale.ENGLISH).equals("isenablerelogin")){
                try{
                    if(node.getTextContent().equals("0"))
                    {
                        RaldenorConfig.isEnableReLogin=false;
                    }
                }catch (Exception e)
                {

                }
            }

            // A remote date below the local versionDate marks the debug environment, e.g. 5
            // against local 7; non-numeric text is ignored. isDebugEnv is never reset here.
            if(node.getNodeName().toLowerCase(Locale.ENGLISH).equals("versiondate")){
                try{
                    int clientDate=Integer.valueOf(node.getTextContent());
                    if(clientDate < RaldenorConfig.versionDate){
                        RaldenorConfig.isDebugEnv=true;
                    }
                    MyLogger.i("线上版本日期："+clientDate+" 本地代码版本日期："+RaldenorConfig.versionDate+" isDebugEnv："+RaldenorConfig.isDebugEnv);
                }catch (Exception e)
                {

                }
            }
        }

        return true;
    }
}
