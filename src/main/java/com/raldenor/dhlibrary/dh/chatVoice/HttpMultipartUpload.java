/*
 * Uploads a recorded audio file in one blocking multipart POST, with optional form fields before
 * the file part. A single OkHttpClient is shared by all calls.
 */
package com.raldenor.dhlibrary.dh.chatVoice;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * 以 multipart/form-data 方式上传录音文件
 */
public class HttpMultipartUpload {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Posts the fields (may be null) and the file as the part "file" named fileName. Returns the
     * response body, or "" when the server sends none or answers with an error status.
     */
    public static String upload(URL url, File file, String fileName, Map<String, String> fields) throws IOException {
        // Fields are added first, in the map's iteration order, and the file part follows. A null
        // map sends only the file.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                builder.addFormDataPart(field.getKey(), field.getValue());
            }
        }
        // The file part is always labelled audio/mpeg, whatever the file actually holds.
        builder.addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("audio/mpeg"), file));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        // execute() blocks, so this must run off the main thread. Try-with-resources closes the
        // response on every path. Network failures surface as IOException, not as an empty result.
        try (Response response = CLIENT.newCall(request).execute()) {
            ResponseBody body = response.body();
            return response.isSuccessful() && body != null ? body.string() : "";
        }
    }
}
