/*
 * Holds one HTTP request's method, URL and query parameters; only the URL can be replaced after
 * construction, while the method and params stay as given.
 */
package com.torsato.http;

/**
 * 一次 http 请求：方法、地址和参数
 */
public class ApiRequest {
    private String method;
    private String url;
    private QueryParams params;

    public ApiRequest(String method, String url, QueryParams params) {
        this.method = method;
        this.url = url;
        this.params = params;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public QueryParams getParams() {
        return params;
    }
}
