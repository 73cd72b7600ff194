/*
 * Sends HTTP requests through one shared OkHttpClient and reports results to listener callbacks.
 * post and get run a blocking call on the caller's thread and hand the listener (0, body) when any
 * response arrives or (-1, "") on an I/O error. downFile instead enqueues the call, and OkHttp's
 * worker thread drives the DownloadListener through start, repeated loading and then complete, or
 * through fail. The body goes either to a file or to a byte array.
 */
package com.raldenor.dhlibrary.dh.utils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpUtils {
    /**
     * One static client serves every request from all three methods, so they share its connection
     * pool and settings.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient();

    public static void post(String url, RequestBody body, final TxCallBackListener callBck) {
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        try {
            // execute() blocks until headers arrive, so a caller must not be on a thread that may
            // not wait; the code passed on is 0 whatever the HTTP status, even 404 or 500.
            Response response = okHttpClient.newCall(request).execute();
            // string() reads the whole body into memory and closes it; an IOException here also
            // ends in the (-1, "") callback.
            String str = response.body().string();
            if (callBck != null) {
                callBck.OnCallBack(0, str);
            }
        } catch (IOException e) {
            if (callBck != null) {
                callBck.OnCallBack(-1, "");
            }
            e.printStackTrace();
        }

    }

    public static void get(String url, final TxCallBackListener callBck) {
        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();
        try {
            // Same flow as post: block, read the full body, then report 0 with it or -1 with an
            // empty string.
            Response response = okHttpClient.newCall(request).execute();
            String str = response.body().string();
            if (callBck != null) {
                callBck.OnCallBack(0, str);
            }
        } catch (IOException e) {
            if (callBck != null) {
                callBck.OnCallBack(-1, "");
            }
            e.printStackTrace();
        }
    }

    public static void downFile(String url, final DownloadListener callBack, final String savePath) {
        Request request = new Request.Builder().url(url).build();
        // The listener's callbacks run on OkHttp's dispatcher thread, not on the caller's thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.fail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[4096];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    // A non-2xx status jumps to the catch, so the listener gets fail() without
                    // ever getting start().
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long total = response.body().contentLength();
                    // contentLength() is -1 when the server sends no length, for example with
                    // chunked encoding; start() then gets 999999999 rather than a negative total.
                    if (total < 0) {
                        total = 999999999;//没获取到大小
                    }
                    int sum = 0;
                    callBack.start(total);//初始化
                    if (is != null) {
                        // A non-empty savePath streams to that file and complete() gets buf ==
                        // null. An empty one buffers everything in memory and complete() gets the
                        // bytes. A null savePath throws here and ends in fail().
                        if (!savePath.isEmpty()) {
                            File file = new File(savePath);
                            fos = new FileOutputStream(file);
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                sum += len;
                                callBack.loading(sum);
                            }
                            buf = null;
                        } else {
                            //保存到内存
                            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                            while ((len = is.read(buf)) != -1) {
                                sum += len;
                                bytestream.write(buf, 0, len);
                                callBack.loading(sum);
                            }
                            buf=bytestream.toByteArray();
                            bytestream.close();
                        }
                    }
                    // The file stream is flushed and closed before complete() so the listener sees
                    // a fully written file; the second close in finally then has no effect.
                    if (fos != null) {
                        fos.flush();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                    callBack.complete(savePath, buf);
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.fail();
                }finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }

                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

}
