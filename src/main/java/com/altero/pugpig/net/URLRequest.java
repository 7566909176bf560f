/*
 * A mutable description of an HTTP request: URL, method, header fields and body, which callers
 * fill in before handing it to a downloader. The method starts as GET and the body as null.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * A request for a URL (GET unless a method is set) with the header fields and body to send.
 */
public class URLRequest {
    protected URL url;
    protected Dictionary headerFields = new Dictionary();
    protected String httpMethod = "GET";
    protected byte[] httpBody;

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
        // Dictionary.setObject takes the value first and the field name second, as the key.
        headerFields.setObject(value, field);
    }

    public String HTTPMethod() {
        return httpMethod;
    }

    public void setHTTPMethod(String method) {
        httpMethod = method;
    }

    public byte[] HTTPBody() {
        return httpBody;
    }

    public void setHTTPBody(byte[] body) {
        httpBody = body;
    }
}
