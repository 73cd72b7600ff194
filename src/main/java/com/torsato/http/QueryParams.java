/*
 * Collects name/value pairs in insertion order and renders them as a query string: each name and
 * value is URL-encoded as UTF-8, and the pairs are joined with '&'.
 */
package com.torsato.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * http 请求参数，toString() 为 UTF-8 URL 编码的 a=1&b=2
 */
public class QueryParams {
    private final List<NameValuePair> items = new ArrayList<NameValuePair>();

    public QueryParams add(String name, String value) {
        items.add(new NameValuePair(name, value));
        return this;
    }

    public List<NameValuePair> getItems() {
        return items;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (NameValuePair item : items) {
                // The separator goes before every pair but the first, so two pairs give a=1&b=2
                // with no leading or trailing '&'.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // A null value is encoded as an empty string, so add("a", null) renders as a=;
                // duplicate names are all kept.
                sb.append(URLEncoder.encode(item.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(item.getValue() == null ? "" : item.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
