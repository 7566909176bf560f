/*
 * Carries a finished response's final URL, status code and header fields exactly as the
 * constructor receives them. MIMEType derives the bare media type from those headers.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * The answer to a URLRequest: the final URL after redirects, the status code and the header fields.
 */
public class URLResponse {
    protected URL url;
    protected int statusCode;
    protected Dictionary headerFields;

    public URLResponse(URL url, int statusCode, Dictionary headerFields) {
        this.url = url;
        this.statusCode = statusCode;
        this.headerFields = headerFields;
    }

    public URL URL() {
        return url;
    }

    public int statusCode() {
        return statusCode;
    }

    public Dictionary allHeaderFields() {
        return headerFields;
    }

    /**
     * The Content-Type header without its parameters, in lower case; null when there is none.
     */
    public String MIMEType() {
        // Header names match case-insensitively and the first match wins; e.g. "Text/HTML;
        // charset=UTF-8" becomes "text/html".
        for (String key : headerFields.allKeys()) {
            if (key.equalsIgnoreCase("Content-Type")) {
                String type = (String) headerFields.objectForKey(key);
                int semicolon = type.indexOf(';');
                if (semicolon != -1)
                    type = type.substring(0, semicolon);
                return type.trim().toLowerCase();
            }
        }
        return null;
    }
}
