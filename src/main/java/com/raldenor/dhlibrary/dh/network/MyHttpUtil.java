/*
 * Adapts HttpUtils download callbacks to MyDownloadListner, and runs PHP GET and POST requests on
 * a cached thread pool. Plain resource requests go through one shared OkHttpClient. The class is a
 * lazily created singleton, and its static onDestroy cancels that client's calls.
 */
package com.raldenor.dhlibrary.dh.network;

import com.raldenor.dhlibrary.dh.utils.DownloadListener;
import com.raldenor.dhlibrary.dh.utils.HttpUtils;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shell's HTTP calls: downloads go through HttpUtils, PHP requests run on a background
 * thread, resource requests share one OkHttpClient.
 */
public class MyHttpUtil {

    private static MyHttpUtil mInstance = null;

    private final OkHttpClient mClient = new OkHttpClient();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    /**
     * Synchronized so that two threads can't each create their own client and pool.
     */
    public static synchronized MyHttpUtil getInstance() {
        if (mInstance == null) {
            mInstance = new MyHttpUtil();
        }
        return mInstance;
    }

    /**
     * A null savePath keeps the body in memory and hands it to onFinished(url, bytes); a path saves
     * to that file and ends with onFinished(path, null).
     */
    public void downFileAsync(final String url, final MyDownloadListner listener, String savePath) {
        HttpUtils.downFile(url, new DownloadListener() {
            // start stores the total so each later loading call can report it next to the
            // progress, e.g. 512 of 2048. Before start it is 0.
            private long mTotal;

            @Override
            public void start(long total) {
                mTotal = total;
            }

            @Override
            public void loading(int progress) {
                listener.onProgress(progress, mTotal);
            }

            @Override
            public void complete(String savePath, byte[] bytes) {
                listener.onFinished(bytes != null ? url : savePath, bytes);
            }

            @Override
            public void fail() {
                // onFail receives the URL, not an error message.
                listener.onFail(url);
            }
        }, savePath == null ? "" : savePath);
    }

    public void getContentLength(String url, Callback callback) {
        // The whole GET is sent asynchronously. The callback runs on an OkHttp thread and owns the
        // response, which it must close.
        mClient.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    public Response getSyncResponse(String url) throws IOException {
        // Blocking. The caller owns the returned response and must close it. Error statuses return
        // normally; only network failures throw.
        return mClient.newCall(new Request.Builder().url(url).build()).execute();
    }

    public void sendPhpPost(final MyPhpPost post) {
        // The request runs on a pool thread, so this method returns at once. sendPhpGet works the
        // same way.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpUtils.post(post.url, post.body, post.callBack);
            }
        });
    }

    public void sendPhpGet(final MyPhpGet get) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpUtils.get(get.url, get.callBack);
            }
        });
    }

    public static void onDestroy() {
        // Does nothing if the singleton was never created. The instance is kept afterwards, so
        // later calls still use the same client.
        if (mInstance != null) {
            mInstance.mClient.dispatcher().cancelAll();
        }
    }
}
