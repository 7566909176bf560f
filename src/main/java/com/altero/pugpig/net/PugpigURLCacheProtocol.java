package com.altero.pugpig.net;

import android.webkit.WebResourceResponse;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Intercepts requests for content, and maps them to assets that we have cached
 * <p>
 * URLs of the form kgdoccache://cacheid/asset/path are served from the
 * DocumentCache whose hash code equals cacheid; the asset path is used to
 * build the file path for the cached asset.
 * </p>
 * <p>
 * Responses for a WebView are built with the static method
 * {@link #responseForURL(URL)}, after checking {@link #canInitWithURL(URL)}.
 * </p>
 */
public class PugpigURLCacheProtocol extends java.net.URLConnection {

    /**
     * The URL host carries the decimal hashCode of the owning cache; returns null when no open
     * document's cache matches, and callers check for that.
     */
    private static DocumentCache cacheForURL(URL url)
    {
        int cacheId = StringUtils.stringIntegerValue(url.getHost());
        for (Document doc : (ArrayList<Document>) DocumentManager.sharedManager().documents)
        {
            DocumentCache dc = doc.cache;
            if (dc.hashCode() == cacheId)
                return dc;
        }
        return null;
    }

    // rewrites the scheme and host of the URL to point at the given cache
    public static URL cacheURLForURL(final URL url, final DocumentCache provider) {

        String str = url.toString();
        if (str == null) {
            return null;
        }

        str = urlRegEx.matcher(str).replaceAll(String.format("kgdoccache://%d/$1",provider.hashCode()));

        return URLUtils.URLWithString(str);
    }

    public PugpigURLCacheProtocol(URL url) {
        super(url);
    }

    public static boolean canInitWithURL(URL url) {
        String protocol = url.getProtocol();
        return protocol.equals("kgdoccache");

    }

    public static WebResourceResponse responseForURL(URL url) {
        DocumentCache cache = cacheForURL(url);
        if (cache == null) {
            return null;
        }
        byte[] data = cache.dataForURL(url);

        if (data == null) {
            Helper.Log("Asset not cached: %s", url);
        }
        // Falls back to text/html when no stored Content-Type exists; parameters after ";" such as
        // charset are dropped.
        String mimeType = "text/html";
        Dictionary fields = cache.headerFieldsForURL(url);
        if (fields != null) {
            String contentType = (String) fields.objectForKey("Content-Type");
            if (contentType != null) {
                ArrayList<String> parts = StringUtils.componentsSeparatedByString(contentType, ";");
                if (parts.size() > 0) {
                    mimeType = StringUtils.stringByTrimmingWhitespaceCharacters(parts.get(0));
                }
            }
        }
        // Returning null lets the WebView handle the request itself rather than serve an empty
        // body.
        if (data != null) {
            return new WebResourceResponse(mimeType, "", new ByteArrayInputStream(data));
        } else {
            return null;
        }
    }

    private static final Pattern urlRegEx = Pattern.compile("[^:]+://[^/]+/(.*)");

    @Override
    public void connect() {

    }

    @Override
    public InputStream getInputStream() {

        DocumentCache cache = cacheForURL(url);
        byte[] data = cache == null ? null : cache.dataForURL(url);

        // Unlike responseForURL, a missing asset yields an empty stream rather than null.
        if (data == null) data = new byte[0];
        return new ByteArrayInputStream(data);
    }

    public static class Handler extends java.net.URLStreamHandler {

        private final ClassLoader classLoader;

        public Handler() {
            classLoader = getClass().getClassLoader();
        }

        @Override
        protected java.net.URLConnection openConnection(URL url) {
            return new PugpigURLCacheProtocol(url);
        }
    }
}
