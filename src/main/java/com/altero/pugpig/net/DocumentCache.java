package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;

import java.net.URL;
import java.util.Date;

/**
 * Stores the downloaded content of remote URLs (with their header fields) and maps each remote URL
 * to the URL of its cached copy.
 */
public abstract class DocumentCache {
    public abstract URL cacheURLForURL(URL url);

    public abstract boolean copyDataFromFile(String path, URL url);

    public abstract byte[] dataForURL(URL url);

    public abstract String filePathForURL(URL url);

    public abstract Dictionary headerFieldsForURL(URL url);

    public abstract Object initWithPath(String path);

    public abstract boolean isEmpty();

    public abstract Date lastModifiedDateForURL(URL url);

    public abstract boolean removeURL(URL url);

    public abstract boolean setData(byte[] data, URL url);

    public abstract boolean setDataFromFile(String path, URL url);

    public abstract void setHeaderFields(Dictionary headers, URL url);

    public abstract void setLastModifiedDate(Date date, URL url);

    public boolean isURLStale(URL url) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void downloadURL(URL url, RunnableWith<Boolean> completion) {
        throw new UnsupportedOperationException("unwritten");
    }

    public boolean unzipURL(URL url, String destinationPath) {
        throw new UnsupportedOperationException("unwritten");
    }
}
