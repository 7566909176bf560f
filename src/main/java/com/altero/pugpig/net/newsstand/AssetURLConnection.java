/*
 * Holds one asset download's request, the document type's user data and whether it fetches the
 * source, plus a cancel flag. The constructor sets the fields once; cancel only raises the flag,
 * which the code running the download must check.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.Dictionary;

/**
 * The connection fetching one asset of an issue; handed to the download delegate's
 * connectionDidFailWithError. It carries the request, the data the document type asked to get
 * back with the asset, and whether it fetches the document's source.
 */
public class AssetURLConnection {
    protected URLRequest request;
    protected Dictionary userData;
    protected boolean source;
    /**
     * Volatile, so a cancel from one thread is seen by the thread running the download without
     * locking.
     */
    protected volatile boolean cancelled;

    public AssetURLConnection(URLRequest request, Dictionary userData, boolean source) {
        this.request = request;
        this.userData = userData;
        this.source = source;
    }

    public URLRequest request() {
        return request;
    }

    public Dictionary userData() {
        return userData;
    }

    public boolean isSource() {
        return source;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
