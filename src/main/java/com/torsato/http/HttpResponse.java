/*
 * Carries one HTTP response's status code, headers and body as read-only values. They are set only
 * through ResponseBuilder, whose fluent setters fill package-visible fields that build() hands to
 * the constructor.
 */
package com.torsato.http;

/**
 * http 响应：状态码、响应头和正文
 */
public class HttpResponse {
    private int responseCode;
    private Headers responseHeaders;
    private byte[] responseBody;

    /**
     * Package-private, so outside this package a response comes only from ResponseBuilder.build();
     * fields the builder never set stay 0 or null, and the body array is stored as given.
     */
    HttpResponse(ResponseBuilder builder) {
        this.responseCode = builder.responseCode;
        this.responseHeaders = builder.responseHeaders;
        this.responseBody = builder.responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    public static class ResponseBuilder {
        int responseCode;
        Headers responseHeaders;
        byte[] responseBody;

        public ResponseBuilder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public ResponseBuilder setResponseHeaders(Headers responseHeaders) {
            this.responseHeaders = responseHeaders;
            return this;
        }

        public ResponseBuilder setResponseBody(byte[] responseBody) {
            this.responseBody = responseBody;
            return this;
        }

        /**
         * Each call makes a new response from the builder's current values, so one builder can
         * produce several.
         */
        public HttpResponse build() {
            return new HttpResponse(this);
        }
    }
}
