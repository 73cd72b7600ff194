/*
 * Abstract base that SDK adapters extend. initApplication stores the application context and id,
 * and initGameActivity stores the game activity and callback interface, in protected fields a
 * subclass can read. Every other method is a default for an Android lifecycle callback or a game
 * event that only writes a marker line through MyLogger. A subclass overrides just the hooks it
 * needs, and calling super keeps the log trace. The two init methods fill separate fields, so
 * either can run first.
 */
package com.raldenor.dhlibrary.dh.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.raldenor.dhlibrary.dh.utils.MyLogger;

/**
 * <p>基类SDK，需要SDK继承这个类。</p>
 * <p>其他方法按照实际需求重写。</p>
 */
public abstract class RaldeNorBaseSDK {
    /**
     * context and applicationId are set only by initApplication, and activity and
     * raldeNorInterface only by initGameActivity; each stays null until its matching call runs.
     */
    protected Context context;
    protected Activity activity;
    protected String applicationId;
    protected RaldeNorInterface raldeNorInterface;

    /**
     * An override should call super or assign context and applicationId itself, since no other
     * method here sets them.
     */
    public void initApplication(Context context, String applicationId) {
        MyLogger.i("==========initApplication==========");
        this.context = context;
        this.applicationId = applicationId;
    }

    /**
     * 保存当前游戏的 Activity 和回调接口。
     *
     * @param activity         当前游戏的 Activity
     * @param raldeNorInterface 回调用的接口
     */
    public void initGameActivity(Activity activity, RaldeNorInterface raldeNorInterface) {
        MyLogger.i("==========initGameActivity==========");
        // A later call replaces both references, so the fields always hold the most recently
        // passed activity and callback.
        this.activity = activity;
        this.raldeNorInterface = raldeNorInterface;
    }

    /**
     * The hooks below act only through the log line, so an override that skips super loses nothing
     * but that line.
     */
    protected void destroySDK(Context context) {
        MyLogger.i("==========destroySDK==========");
    }

    protected void onCreate(Context context) {
        MyLogger.i("==========onCreate==========");
    }

    public void onStart(Context context) {
        MyLogger.i("==========onStart==========");
    }

    protected void onResume(Context context) {
        MyLogger.i("==========onResume==========");
    }

    protected void onPause(Context context) {
        MyLogger.i("==========onPause==========");
    }

    public void onStop(Context context) {
        MyLogger.i("==========onStop==========");
    }

    protected void onDestroy(Context context) {
        MyLogger.i("==========onDestroy==========");
    }

    public void onRestart(Context context) {
        MyLogger.i("==========onRestart==========");
    }

    protected void onNewIntent(Context context, Intent intent) {
        MyLogger.i("==========onNewIntent==========");
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        MyLogger.i("==========onWindowFocusChanged==========");
    }

    protected void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        MyLogger.i("==========onActivityResult==========");
    }

    protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MyLogger.i("==========onRequestPermissionsResult==========");
    }

    public void onConfigurationChanged(Context context, Configuration newConfig) {
        MyLogger.i("==========onConfigurationChanged==========");
    }

    public void onSaveInstanceState(Context context, Bundle outState) {
        MyLogger.i("==========onSaveInstanceState==========");
    }

    protected void allReady() {
        MyLogger.i("==========allReady==========");
    }

    protected void enterGame() {
        MyLogger.i("==========enterGame==========");
    }

    protected void createNewRole() {
        MyLogger.i("==========createNewRole==========");
    }

    protected void roleLevelUp() {
        MyLogger.i("==========roleLevelUp==========");
    }

    protected void roleEnterServer() {
        MyLogger.i("==========roleEnterServer==========");
    }

    protected void startPay() {
        MyLogger.i("==========startPay==========");
    }

    protected void onLogin() {
        MyLogger.i("==========onLogin==========");
    }

    protected void checkCoreRes() {
        MyLogger.i("==========checkCoreRes==========");
    }

    protected void showVideoView() {
        MyLogger.i("==========showVideoView==========");
    }

    protected void onBackPressed() {
        MyLogger.i("==========onBackPressed==========");
    }
}
