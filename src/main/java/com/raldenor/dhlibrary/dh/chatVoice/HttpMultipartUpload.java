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
 * Uploads one recording as a multipart/form-data POST.
 */
public class HttpMultipartUpload {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Returns the response body, "" when there is none.
     */
    public static String upload(URL url, File file, String fileName, Map<String, String> fields) throws IOException {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                builder.addFormDataPart(field.getKey(), field.getValue());
            }
        }
        builder.addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("audio/mpeg"), file));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            ResponseBody body = response.body();
            return body != null ? body.string() : "";
        }
    }
}
