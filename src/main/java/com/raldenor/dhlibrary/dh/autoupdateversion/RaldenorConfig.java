/*
 * Loads settings from the config.ini asset into public static fields that other code reads, then
 * validates them. loadConfig reads the file line by line and splits each line on "=". It assigns
 * known keys to their fields and puts any other key into settingMap, which getSetting reads. After
 * the whole file is read it calls checkConfig; a failed check or any exception during loading logs
 * an error and ends the process. Fields not named in the file keep their declared defaults, so
 * loadConfig should run before any of them are read.
 */
package com.raldenor.dhlibrary.dh.autoupdateversion;

import android.text.TextUtils;

import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;
import com.raldenor.dhlibrary.dh.utils.MyLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * 读取config.ini中的配置
 */

public class RaldenorConfig {
    /**
     * Set by IsHandleUpdateAPK; when true, checkConfig also requires the download path, file name
     * and update URL.
     */
    public static boolean isHandleUpdateAPK; //是否自己处理更新apk的地址

    public static String CORE_SO_X86_URL = "http://cdn.example/";

    public static String updateDownloadPath; //更新APK包下载的保存路径

    public static String updateFileName; //保存的apk全名，如name.apk

    public static String apkUpdateUrl;//apk更新服务器地址

    public static String GAME_FIRST_JS = null;//游戏的首个JS文件

    public static String GAME_STEP_URL = "http://report.example/index/client/progress";//游戏的步骤上报地址

    public static String GAME_REPORT_ERR_URL = "http://report.example/index/client/err";//错误信息上报接口地址

    public static String GAME_RES_CDN_GET_URL;//获取CDN资源地址的接口
    public static int versionDate;    //每次打包统计的天数版本号
    public static final String versionVsResName = "res/version.vs";

    /**
     * Holds each key=value pair whose key matches none of the named fields, for lookup by
     * getSetting.
     */
    public static HashMap<String, String> settingMap = new HashMap<>();

    public static String GAME_DOOR_URL; //游戏登录地址

    public static String BROWSER="crosswalk23.53.589.4";

    public static String GAME_DOOR_TEST_URL; //测试版游戏登陆地址

    public static String DEV_OS="android";//设备系统

    public static Boolean ENABLE_LOGO = false; //是否开启LOGO界面，默认关闭

    public static Boolean ENABLE_HTTPS = false; //是否开启https,默认关闭


    public static Boolean isEnableDownRes = false; //是否开启下载资源，默认不开启

    public static Boolean isEnableResTest = false;  //是否开启测试游戏资源，默认不开启

    public static Boolean isEnableLocalCache = true; //是否开启使用本地资源缓存，默认开启
    /**
     * volatile, so a value written on one thread is seen by reads on other threads; unlike
     * isEnableLocalCache it is not read from the config file.
     */
    public static volatile boolean isEnableLocalCacheChecked=false;//代码中对本地资源缓存的实际检查结果

    public static Boolean isEnableHomeCheck = true; // 是否开启检查更新主页 默认开启

    public static Boolean isEnableReLogin = true; // 是否开启自动重登

    public static Boolean isDebugEnv=false;//是否为调试模式

    public static String resCdnUrl=null;//最终使用的cdn地址

    /**
     * Zero means unset: checkConfig rejects 0, so a missing GameAgent key and a value of 0 both
     * fail validation.
     */
    public static int AGENT; //平台登陆路径的标识，必传，是整型

    public static int MAX_TASK_COUNT=2;//同时下载文件最多的数量，默认为2

    public static  String CHECK_APK_VERSION_TIPS = "游戏启动中,刀剑正在出鞘";


    /**
     * 检查config.ini 配置
     */
    private static boolean checkConfig() {
        // The three update fields are required only when the app handles APK updates itself.
        if (isHandleUpdateAPK) {
            if (updateDownloadPath == null || updateDownloadPath.isEmpty()) {
                MyLogger.e("apk下载保存路径未配置！");
                return false;
            }
            if (updateFileName == null||updateFileName.isEmpty()) {
                MyLogger.e("保存的apk全名未配置");
                return false;
            }
            if (apkUpdateUrl == null||apkUpdateUrl.isEmpty()) {
                MyLogger.e("version.xml文件的地址未配置");
                return false;
            }
        }

        //以下是必须配置的
        if (GAME_DOOR_URL == null||GAME_DOOR_URL.isEmpty()) {
            MyLogger.e("登陆地址未配置");
            return false;
        }
        if (AGENT == 0) {
            MyLogger.e( "平台的agent未配置");
            return false;
        }
        if (GAME_FIRST_JS == null||GAME_FIRST_JS.isEmpty()) {
            MyLogger.e( "游戏首个js文件未配置");
            return false;
        }

        // isEnableDownRes is not among the keys parsed by loadConfig, so with its default of false
        // this check passes unless it was set to true before loading.
        if (isEnableDownRes && isEnableLocalCache == false) {
            MyLogger.e("开启了资源下载，但是未开启使用本地资源缓存，请确认配置");
            return false;
        }
        return true;
    }

    public static void loadConfig() {
        try {
            // The file is looked up as a classpath resource through the class of the SDK context.
            // If it is absent, no field changes and checkConfig is skipped, so every default stays
            // in place.
            InputStream fis = RaldeNorSDK.getInstance().getContext().getClass()
                    .getResourceAsStream("/assets/config.ini");
            if (fis != null) {
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader br = new BufferedReader(isr);
                String readLine = "";
                while ((readLine = br.readLine()) != null) {
                    // A line like "a=b=c" gives three parts and is dropped by the length check
                    // below, so values cannot contain "="; "key=" gives two parts with an empty
                    // value.
                    String[] resultArray = TextUtils.split(readLine, "=");
                    if (resultArray.length == 2) {
                        if (resultArray[0].equals("IsHandleUpdateAPK")) {
                            // Only the exact string "1" turns a flag on; "true", "yes" or " 1" all
                            // give false.
                            isHandleUpdateAPK = resultArray[1].equals("1") ? true : false;
                        } else if (resultArray[0].equals("ApkUpdateUrl")) {
                            apkUpdateUrl = resultArray[1];
                        }else if(resultArray[0].equals("UpdateDownloadPath")){
                            updateDownloadPath=resultArray[1];
                        }else if(resultArray[0].equals("UpdateAPKFileName")){
                            updateFileName=resultArray[1];
                        }
                        else if (resultArray[0].equals("CoreSoX86Url")) {
                            CORE_SO_X86_URL = resultArray[1];
                        } else if (resultArray[0].equals("GameDoorUrl")) {
                            GAME_DOOR_URL=resultArray[1];
                        }else if (resultArray[0].equals("GameDoorTestUrl")) {
                            GAME_DOOR_TEST_URL=resultArray[1];
                        }
                        else if (resultArray[0].equals("GameStepUrl")) {
                            GAME_STEP_URL=resultArray[1];
                        }
                        else if (resultArray[0].equals("GameReportErrUrl")) {
                            GAME_REPORT_ERR_URL=resultArray[1];
                        }
                        else if (resultArray[0].equals("GameAgent")) {
                            // A non-numeric value throws NumberFormatException. The catch below
                            // then ends the process, as an invalid config does.
                            AGENT = Integer.valueOf(resultArray[1]);
                        } else if (resultArray[0].equals("EnableLogo")) {
                            ENABLE_LOGO= resultArray[1].equals("1") ? true : false;
                        } else if (resultArray[0].equals("EnableHttps")) {
                            ENABLE_HTTPS= resultArray[1].equals("1") ? true : false;
                        }
                        else if(resultArray[0].equals("EnableResTest")){
                            isEnableResTest=resultArray[1].equals("1") ? true : false;
                        }
                        else if(resultArray[0].equals("EnableLocalCache")){
                            isEnableLocalCache=resultArray[1].equals("1") ? true : false;
                        }
                        else if(resultArray[0].equals("GameResCdnGetUrl")){
                            RaldenorConfig.GAME_RES_CDN_GET_URL=resultArray[1];
                        }
                        else if(resultArray[0].equals("HomeCheck")){
                            isEnableHomeCheck=resultArray[1].equals("1") ? true : false;
                        }
                        else if (resultArray[0].equals("GameFirstJs")) {
                            GAME_FIRST_JS = resultArray[1];
                        }else if(resultArray[0].equals("MaxTaskCnt")){
                            // Like GameAgent, a non-numeric value here or for versionDate throws
                            // and ends the process through the catch.
                            MAX_TASK_COUNT=Integer.valueOf(resultArray[1]);
                        } else if (resultArray[0].equals("versionDate")) {
                            versionDate = Integer.valueOf(resultArray[1]);
                        }
                        else if(resultArray[0].equals("")){
                            // A line such as "=x" gives an empty key; continue also skips the
                            // print below.
                            continue;//空的键直接跳过
                        }
                        else  {
                            // A later line with the same key overwrites the earlier value, here
                            // and for the named fields.
                            settingMap.put(resultArray[0],resultArray[1]);
                        }
                        // Key and value are printed with no separator, so "GameAgent=7" appears as
                        // "GameAgent7".
                        System.out.println(resultArray[0] + resultArray[1]);
                    }
                }
                fis.close();
                //检查配置
                if (!checkConfig()) {
                    MyLogger.e("config.ini配置错误，请检查配置！！！");
                    // The process stops with status 0 whenever validation fails.
                    System.exit(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLogger.e("config.ini配置错误，请检查配置！！！");
            System.exit(0);
        }
    }


    /**
     * Returns null for a key that was not in the file or if loadConfig has not run.
     */
    public static String getSetting(String name){
        return settingMap.get(name);
    }
}
