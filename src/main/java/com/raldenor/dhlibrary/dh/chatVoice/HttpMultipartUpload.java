package com.raldenor.dhlibrary.dh.chatVoice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 以 multipart/form-data 方式上传文件
 */
public class HttpMultipartUpload {
    private static final String LINE_END = "\r\n";

    /**
     * Posts the fields (may be null) and the file as the part "file" named fileName. Returns the
     * response body, or "" when the server sends none or answers with an error status.
     */
    public static String upload(URL url, File file, String fileName, Map<String, String> fields) throws IOException {
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream os = conn.getOutputStream();
            StringBuilder head = new StringBuilder();
            if (fields != null) {
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    head.append("--").append(boundary).append(LINE_END)
                            .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"")
                            .append(LINE_END).append(LINE_END)
                            .append(field.getValue()).append(LINE_END);
                }
            }
            head.append("--").append(boundary).append(LINE_END)
                    .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(fileName).append("\"")
                    .append(LINE_END)
                    .append("Content-Type: audio/mpeg").append(LINE_END).append(LINE_END);
            os.write(head.toString().getBytes("UTF-8"));
            InputStream fis = new FileInputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
            } finally {
                fis.close();
            }
            os.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
            os.flush();
            os.close();

            if (conn.getResponseCode() >= 400) {
                return "";
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            is.close();
            return bos.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
