/*
 * Holds HTTP header names mapped to lists of values, built from a plain map through HeadersBuilder
 * and then read or changed in place. Request code reads it to set connection properties, and
 * response code fills it from the connection's header fields.
 */
package com.torsato.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Headers {
	/**
	 * This is the same map object the builder filled, not a copy, so later putHeaders calls on
	 * that builder also show up here.
	 */
	private HashMap<String, List<String>> headers;

	Headers(HeadersBuilder builder) {
		this.headers = builder.headers;
	}

	/**
	 * 设置指定头（覆盖原值）
	 * @param name
	 * @param value
	 */
	public void setHeader(String name, String value) {
		// Replaces any earlier list, so a name that held two values is left with one.
		List<String> values = new ArrayList<String>();
		values.add(value);
		headers.put(name, values);
	}

	/**
	 * 追加指定头（不覆盖原值，有重复的头，就会增加多个值）
	 * @param name
	 * @param value
	 */
	public void addHeader(String name, String value) {
		List<String> values = null;

		if (headers.containsKey(name)) {
			values = headers.get(name);
		}
		if (values == null) {
			values = new ArrayList<String>();
		}
		values.add(value);
		headers.put(name, values);
	}

	/**
	 * 获取指定头的值（多个值用";"分割）
	 * @param name
	 * @return
	 */
	public String getHeader(String name) {
		StringBuilder sb = new StringBuilder();

		// An absent name or a null list yields an empty string, and values ["a","b"] yield "a;b".
		if (this.headers != null && this.headers.containsKey(name) && this.headers.get(name) != null) {
			for (int i = 0; i < this.headers.get(name).size(); i++) {
				sb.append(this.headers.get(name).get(i));
				if (i < this.headers.get(name).size() - 1) {
					sb.append(";");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 获取指定头数组
	 * @param name
	 * @return
	 */
	public List<String> getHeaderValues(String name) {
		return this.headers.get(name);
	}

	/**
	 * 获取所有头
	 * @return
	 */
	public HashMap<String, List<String>> getHeaders() {
		return this.headers;
	}

	public static class HeadersBuilder {
		HashMap<String, List<String>> headers = new HashMap<String, List<String>>();

		//直接添加一个Map对象
		public HeadersBuilder putHeaders(Map<String, List<String>> headers){
			// Each incoming list is stored by reference, and an existing name is overwritten
			// rather than merged.
			for (String name : headers.keySet()) {
				this.headers.put(name, headers.get(name));
			}
			return this;
		}

		public Headers build() {
			return new Headers(this);
		}
	}
}
