/*
 * Sends one GET or POST over HttpURLConnection or HttpsURLConnection and captures the status, the
 * headers and the whole body. Builder validates the URL, chooses HTTP or HTTPS from its scheme,
 * appends GET parameters to the URL and fills in default timeouts. execute then calls sendHttp or
 * sendHttps, which write their results into instance fields, and copies those fields into an
 * HttpResponse. Failures are logged through ErrorUtils and rethrown, and the connection and
 * streams are closed on both success and failure.
 */
package com.torsato.http;

import android.text.TextUtils;

import com.torsato.config.StreamUtils;
import com.torsato.error.ErrorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * http调用工具，支持http和https
 */
public class HttpRequest {
    private String url;
    private String method;
    private int connectTimeout;
    private int readTimeout;
    private QueryParams params;
    private Headers headers;

    /**
     * The value is in milliseconds; Builder.build uses it for any connect or read timeout of zero
     * or less, so a ClientBuilder left at 0 ends up with 10000.
     */
    public static final int DEFAULT_TIMEOUT = 10000;
    //是否使用https
    private boolean useHttps;

    //请求成功后响应的状态码
    private int responseCode;
    //响应头
    private Headers responseHeaders;
    //响应java流
    private InputStream responseStream;
    //响应正文
    private byte[] responseBody;

    HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.params = builder.params;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.useHttps = builder.useHttps;
        this.headers = builder.headers;
    }

    /**
     * Runs one send method, which fills responseCode, responseHeaders and responseBody, then
     * copies them into a new HttpResponse; calling execute again on the same instance sends again
     * and overwrites those fields.
     */
    public HttpResponse execute() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        if (useHttps) {
            sendHttps();
        } else {
            sendHttp();
        }
        return new HttpResponse.ResponseBuilder()
                .setResponseCode(responseCode)
                .setResponseBody(responseBody)
                .setResponseHeaders(responseHeaders)
                .build();
    }

    /**
     * 发送请求到http（普通模式）
     *
     * @throws IOException
     */
    private void sendHttp() throws IOException {
        HttpURLConnection urlConn = null;
        OutputStream postStream = null;
        try {
            URL mUrl = new URL(this.url);
            urlConn = (HttpURLConnection) mUrl.openConnection();
            urlConn.setConnectTimeout(connectTimeout);
            urlConn.setReadTimeout(readTimeout);
            // A header with several values is sent as one property joined by ';', so values
            // ["a","b"] become "a;b".
            if (this.headers != null && this.headers.getHeaders() != null) {
                for (String name : this.headers.getHeaders().keySet()) {
                    urlConn.setRequestProperty(name, this.headers.getHeader(name));
                }
            }
            if (method.equalsIgnoreCase("POST")) {
                urlConn.setRequestMethod("POST");
                // Set after the caller's headers, so it replaces any Content-Type they supplied.
                urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setUseCaches(false);
                // With no parameters no body is written, although setDoOutput is still on.
                if (params != null && params.getItems() != null && params.getItems().size() > 0) {
                    // Content-Length counts UTF-8 bytes, not characters: a three-character string
                    // in which one character takes two bytes gives 4.
                    byte[] bytes = params.toString().getBytes("UTF-8");
                    urlConn.setRequestProperty("Content-Length", Integer.toString(bytes.length));
                    postStream = urlConn.getOutputStream();
                    postStream.write(bytes);
                    postStream.flush();
                }
            } else if (method.equalsIgnoreCase("GET")) {
                urlConn.setRequestMethod("GET");
            } else {
                // Thrown inside the try, so it is logged by the catch block and then reaches the
                // caller; a null method would already have failed in Builder.build.
                throw new IllegalArgumentException("unsupported http method:" + method);
            }
            // getResponseCode sends the request and reads the status line, so every step that
            // configures the connection has to come before it.
            this.responseCode = urlConn.getResponseCode();
            this.responseStream = urlConn.getInputStream();
            // The map from getHeaderFields also carries the status line under a null key, which
            // becomes an entry in responseHeaders.
            this.responseHeaders = (new Headers.HeadersBuilder()).putHeaders(urlConn.getHeaderFields()).build();
            //GZIP
            if (this.responseStream != null && "gzip".equals(urlConn.getContentEncoding())) {
                this.responseStream = new GZIPInputStream(this.responseStream);
            }
            // The body is read completely here, so the finally block can close the stream and
            // disconnect without losing data.
            this.responseBody = StreamUtils.readBytes(responseStream);
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            throw e;
        } finally {
            // Close failures are swallowed so they cannot replace an exception that is already
            // propagating.
            try {
                urlConn.disconnect();
            } catch (Exception e) {
            }
            if (postStream != null) {
                try {
                    postStream.close();
                } catch (Exception e) {

                }
            }
            try {
                if (this.responseStream != null) {
                    this.responseStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 发送请求到https
     *
     * @throws IOException
     */
    private void sendHttps() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpsURLConnection urlConn = null;
        OutputStream postStream = null;
        try {
            //使用系统默认的证书校验
            SSLContext sslContext = SSLContext.getInstance( "SSL");
            sslContext.init( null, null, null );

            final URL mUrl = new URL(this.url);
            urlConn = (HttpsURLConnection) mUrl.openConnection();
            urlConn.setSSLSocketFactory(sslContext.getSocketFactory());
            // The host name must match the certificate under the strict verifier rules of Apache
            // HttpClient's SSLSocketFactory.
            urlConn.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            urlConn.setConnectTimeout(connectTimeout);
            urlConn.setReadTimeout(readTimeout);
            // From here on the steps mirror sendHttp: headers, method and body, status, response
            // headers, optional GZIP, a full body read, then cleanup.
            if (this.headers != null && this.headers.getHeaders() != null) {
                for (String name : this.headers.getHeaders().keySet()) {
                    urlConn.setRequestProperty(name, this.headers.getHeader(name));
                }
            }
            if (method.equalsIgnoreCase("POST")) {
                urlConn.setRequestMethod("POST");
                urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setUseCaches(false);

                if (params != null && params.getItems() != null && params.getItems().size() > 0) {
                    byte[] bytes = params.toString().getBytes("UTF-8");
                    urlConn.setRequestProperty("Content-Length", Integer.toString(bytes.length));
                    postStream = urlConn.getOutputStream();
                    postStream.write(bytes);
                    postStream.flush();
                }
            } else if (method.equalsIgnoreCase("GET")) {
                urlConn.setRequestMethod("GET");
            } else {
                throw new IllegalArgumentException("unsupported http method:" + method);
            }
            this.responseCode = urlConn.getResponseCode();
            this.responseStream = urlConn.getInputStream();
            this.responseHeaders = (new Headers.HeadersBuilder()).putHeaders(urlConn.getHeaderFields()).build();
            //GZIP
            if (this.responseStream != null && "gzip".equals(urlConn.getContentEncoding())) {
                this.responseStream = new GZIPInputStream(this.responseStream);
            }

            this.responseBody = StreamUtils.readBytes(responseStream);
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            throw e;
        } finally {
            try {
                urlConn.disconnect();
            } catch (Exception e) {
            }
            if (postStream != null) {
                try {
                    postStream.close();
                } catch (Exception e) {

                }
            }
            try {
                if (this.responseStream != null) {
                    this.responseStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Collects request settings. build validates them and may rewrite url and the timeouts, so the
     * HttpRequest constructor reads the adjusted values.
     */
    public static class Builder {
        String url;
        String method;
        int connectTimeout;
        int readTimeout;
        QueryParams params;
        Headers headers;
        boolean useHttps;

        /**
         * 设置URL链接地址
         * @param url
         * @return
         */
        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * 设置请求网络协议方法，POST 或者GET
         * @param method
         * @return
         */
        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        /***
         * 连接超时时长
         * @param connectTimeout 单位：毫秒
         * @return
         */
        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        //读取超时时长
        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        //请求参数
        public Builder setParams(QueryParams parameter) {
            this.params = parameter;
            return this;
        }

        //HTTP头
        public Builder setHeaders(Headers headers) {
            this.headers = headers;
            return this;
        }

        //检查是否使用https
        private boolean resolveHttps(){
            if (url.regionMatches(true, 0, "http:", 0, 5)) {
                this.useHttps = false;
            } else if (url.regionMatches(true, 0, "https:", 0, 6)) {
                this.useHttps = true;
            } else {
                return false;
            }
            return true;
        }
        //用于将Get请求参数(QueryParams)附在URL最后面
        private void appendQuery() {
            if (params != null && params.getItems().size() > 0) {
                if (url.contains("?")) {
                    url += "&";
                } else {
                    url += "?";
                }
                url += params.toString();
            }
        }

        public HttpRequest build() {
            // A null or empty url is rejected first, before resolveHttps reads from it.
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("url不能为空");
            }

            if (!resolveHttps()){
                throw new IllegalArgumentException("url不合法:" + url);
            }

            // method must be set before build; for POST the parameters stay out of the URL and are
            // sent in the body.
            if (method.equalsIgnoreCase("GET")) {
                this.appendQuery();
            }

            if (connectTimeout <= 0) {
                connectTimeout = DEFAULT_TIMEOUT;
            }

            if (readTimeout <= 0) {
                readTimeout = DEFAULT_TIMEOUT;
            }

            return new HttpRequest(this);
        }
    }
}
