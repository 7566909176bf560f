package com.altero.pugpig.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class URLUtils {

    /**
     * Null for null or malformed input. Schemes unknown to the platform (pugpig:, ...) are accepted
     * through PPDummyStreamHandler.
     */
    public static URL URLWithString(String string) {
        return URLWithString(string, null);
    }

    /**
     * Resolves string against base (when not null). Null for null or malformed input.
     */
    public static URL URLWithString(String string, URL base) {
        if (string == null) {
            return null;
        }
        try {
            return new URL(base, string);
        } catch (MalformedURLException e) {
            try {
                return new URL(base, string, new PPDummyStreamHandler());
            } catch (MalformedURLException e2) {
                return null;
            }
        }
    }

    /**
     * The path is kept as it is (not percent-encoded), so getPath() gives it back.
     */
    public static URL fileURLWithPath(String path) {
        if (path == null) {
            return null;
        }
        return URLWithPath(null, path);
    }

    public static URL URLByAppendingPathComponent(URL url, String component) {
        return URLWithPath(url, StringUtils.stringByAppendingPathComponent(url.getPath(), component));
    }

    /**
     * The result ends in '/': "http://a/b/c.html" and "http://a/b/c/" both give "http://a/b/".
     */
    public static URL URLByDeletingLastPathComponent(URL url) {
        String path = StringUtils.stringByDeletingLastPathComponent(url.getPath());
        return URLWithPath(url, path.endsWith("/") ? path : path + "/");
    }

    public static boolean URLIsEqualToURL(URL a, URL b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.toExternalForm().equals(b.toExternalForm());
    }

    /**
     * "http://a/b/c.jpg" gives "c.jpg" and "http://a/b/" gives "b".
     */
    public static String URLLastPathComponent(URL url) {
        String path = url.getPath();
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The extension without its dot, or "" when there is none.
     */
    public static String URLPathExtension(URL url) {
        return StringUtils.stringPathExtension(url.getPath());
    }

    /**
     * The decoded query parameters; empty when the URL has no query.
     */
    public static Dictionary URLQueryParameters(URL url) {
        Dictionary parameters = new Dictionary();
        String query = url.getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                parameters.setObject(decode(value), decode(key));
            }
        }
        return parameters;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * The URL with the scheme, host and port of url (a file URL when url is null) and the given
     * path.
     */
    private static URL URLWithPath(URL url, String path) {
        String protocol = url == null ? "file" : url.getProtocol();
        String host = url == null ? null : url.getHost();
        int port = url == null ? -1 : url.getPort();
        try {
            return new URL(protocol, host, port, path);
        } catch (MalformedURLException e) {
            try {
                return new URL(protocol, host, port, path, new PPDummyStreamHandler());
            } catch (MalformedURLException e2) {
                return null;
            }
        }
    }
}
