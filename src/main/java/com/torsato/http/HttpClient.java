/*
 * Runs one ApiRequest with the client's timeouts by turning it into an HttpRequest, and follows a
 * single 301 or 302 redirect. The request must be set through setRequest before execute is called.
 * Timeouts come from ClientBuilder and default to 0, which HttpRequest.Builder replaces with its
 * 10000 ms default.
 */
package com.torsato.http;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class HttpClient {
    private int connectTimeout;
    private int readTimeout;

    private ApiRequest request;

    public HttpClient() {
        this(new HttpClient.ClientBuilder());
    }

    HttpClient(ClientBuilder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public HttpClient setRequest(ApiRequest request) {
        this.request = request;
        return this;
    }

    public HttpResponse execute() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpResponse response = new HttpRequest.Builder()
                .setConnectTimeout(connectTimeout)
                .setReadTimeout(readTimeout)
                .setMethod(request.getMethod())
                .setUrl(request.getUrl())
                .setParams(request.getParams())
                .build().execute();
        // Only one hop is followed, so if the second response is also a redirect it is returned as
        // it is. The Location lookup uses the exact case of the key; if the header is missing,
        // getHeader returns an empty string and HttpRequest.Builder.build throws
        // IllegalArgumentException.
        if (response.getResponseCode() == 301 || response.getResponseCode() == 302) { //重定向
            String newUrl = response.getResponseHeaders().getHeader("Location");
            // Stores the new URL in the caller's ApiRequest, so that request object keeps pointing
            // at the redirect target after execute.
            request.setUrl(newUrl);
            response = new HttpRequest.Builder()
                    .setConnectTimeout(this.connectTimeout)
                    .setReadTimeout(this.readTimeout)
                    .setMethod(request.getMethod())
                    .setUrl(newUrl)
                    .setParams(request.getParams())
                    .build().execute();
        }
        return response;
    }

    public static class ClientBuilder {
        int connectTimeout = 0;
        int readTimeout = 0;

        //初始化连接超时时间
        public ClientBuilder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        //初始化读取超时时间（超时将抛出异常）
        public ClientBuilder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public HttpClient build() {
            return new HttpClient(this);
        }
    }
}
