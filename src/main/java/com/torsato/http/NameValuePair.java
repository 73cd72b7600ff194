/*
 * Holds a form parameter's name and value, with no setters, and gives it value-based equality,
 * hashing and ordering.
 */
package com.torsato.http;

import java.io.Serializable;

/**
 * http调用，POST请求时的表单参数
 */
public class NameValuePair implements Serializable, Comparable {
	private static final long serialVersionUID = -8708108746980739212L;
	private String name;
    private String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Both name and value must be non-null, because hashCode, equals and compareTo all call
        // methods on them. The hash is the name's hash times 31 plus the value's hash.
        int i = this.name.hashCode();
        return i * 31 + this.value.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        } else if (this == obj) {
            return true;
        } else {
            if (obj instanceof NameValuePair) {
                NameValuePair that = (NameValuePair) obj;
                return (this.name.equals(that.name)) && (this.value.equals(that.value));
            } else {
                return false;
            }

        }
    }

    @Override
    public String toString() {
        return "HttpPostParam{" +
                "name='" + name + '\'' +
                ", value='" + value + "}";
    }

    @Override
    public int compareTo(Object o) {
        // Orders by name, then by value: ("a","2") sorts before ("b","1"), and ("a","1") before
        // ("a","2"). Any argument that is not a NameValuePair throws ClassCastException.
        NameValuePair that = (NameValuePair) o;
        int compare = this.name.compareTo(that.name);
        if (compare == 0) {
            compare = this.value.compareTo(that.value);
        }
        return compare;
    }

}
