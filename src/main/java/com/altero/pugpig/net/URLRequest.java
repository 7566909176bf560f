package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * A GET request for a URL with the header fields to send.
 */
public class URLRequest {
    protected URL url;
    protected Dictionary headerFields = new Dictionary();

    public URLRequest(URL url) {
        this.url = url;
    }

    public URL URL() {
        return url;
    }

    public Dictionary allHTTPHeaderFields() {
        return headerFields;
    }

    public void setHTTPHeaderField(String field, String value) {
        headerFields.setObject(value, field);
    }
}
