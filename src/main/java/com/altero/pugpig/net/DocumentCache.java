/*
 * Keeps a local copy of remote URLs through abstract storage methods that a subclass supplies
 * (file path, data, header fields, dates), and builds freshness checks, conditional downloads and
 * zip extraction on top of them. isURLStale and downloadURL both read the stored header fields, so
 * headers must be written after the data they describe. The age of a copy comes from the
 * modification time of the cache path with a plist extension appended, not from the data file
 * itself.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stores the downloaded content of remote URLs (with their header fields) and maps each remote URL
 * to the URL of its cached copy.
 */
public abstract class DocumentCache {
    /**
     * Captures the seconds of a max-age directive; find() searches anywhere, so "public,
     * max-age=600" yields 600.
     */
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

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

    /**
     * True when the URL is not cached, or, when DocumentManager uses the cache age, when the
     * max-age of its stored Cache-Control header has passed since it was stored (no max-age: the
     * copy is checked again at every use).
     */
    public boolean isURLStale(URL url) {
        String path = filePathForURL(url);
        if (path == null || !FileManager.fileExistsAtPath(path)) {
            return true;
        }
        // With cache age turned off, any copy that exists counts as fresh forever.
        if (!DocumentManager.useCacheAge()) {
            return false;
        }
        Dictionary headers = headerFieldsForURL(url);
        String cacheControl = headers != null ? (String) headers.objectForKey("Cache-Control") : null;
        Matcher maxAge = cacheControl != null ? MAX_AGE.matcher(cacheControl) : null;
        // A missing header or directive makes the copy stale, so it is revalidated on every use.
        if (maxAge == null || !maxAge.find()) {
            return true;
        }
        Date stored = FileManager.modificationDateOfItemAtPath(StringUtils.stringByAppendingPathExtension(path, "plist"));
        // Example: max-age=600 allows 600000 ms; a copy written 601 seconds ago gives 601000 >
        // 600000, so it is stale. A missing date also counts as stale.
        return stored == null || System.currentTimeMillis() - stored.getTime() > Long.parseLong(maxAge.group(1)) * 1000L;
    }

    /**
     * Fetches the URL into the cache with its header fields, asking only for a newer copy than
     * the cached one; completion (on the main thread) gets true when the cache holds the URL's
     * current content.
     */
    public void downloadURL(final URL url, final RunnableWith<Boolean> completion) {
        URLRequest request = new URLRequest(url);
        // Headers are read only when the data file exists, so validators are never sent for a copy
        // with no body.
        final Dictionary cachedHeaders = FileManager.fileExistsAtPath(filePathForURL(url)) ? headerFieldsForURL(url) : null;
        if (cachedHeaders != null) {
            if (cachedHeaders.objectForKey("Last-Modified") != null) {
                request.setHTTPHeaderField("If-Modified-Since", (String) cachedHeaders.objectForKey("Last-Modified"));
            }
            if (cachedHeaders.objectForKey("ETag") != null) {
                request.setHTTPHeaderField("If-None-Match", (String) cachedHeaders.objectForKey("ETag"));
            }
        }
        // The handler below decides the result from the response and writes the cache only on
        // success.
        new AsynchronousDownloader().initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] data, Exception e) {
                boolean success = false;
                // A transport error or missing response leaves the cached copy unchanged and
                // reports false.
                if (e != null || response == null) {
                    Log.log("DocumentCache: download of %s failed: %s", url, e != null ? e.getLocalizedMessage() : "no response");
                } else if (response.statusCode() == 304 && cachedHeaders != null) {
                    // Still current: keep the cached copy and restart its age
                    setHeaderFields(cachedHeaders, url);
                    success = true;
                } else if (response.statusCode() < 300) {
                    // Any status below 300 replaces the copy; a null body is stored as an empty
                    // array. Headers are written only after the data is saved, so a failed write
                    // never pairs new headers with old data.
                    success = setData(data != null ? data : new byte[0], url);
                    if (success) {
                        setHeaderFields(response.allHeaderFields(), url);
                    }
                } else {
                    // Reached for redirects, errors, and a 304 when no headers were cached.
                    Log.log("DocumentCache: download of %s answered %s", url, response.statusCode());
                }
                if (completion != null) {
                    completion.run(success);
                }
            }
        });
    }

    /**
     * Unpacks the cached zip of the URL into the destination folder; false when it is not cached,
     * not a zip, or an entry would land outside the folder.
     */
    public boolean unzipURL(URL url, String destinationPath) {
        String path = filePathForURL(url);
        if (path == null || !FileManager.isFileAtPath(path)) {
            return false;
        }
        // Counting entries makes an empty archive, or a file that is not a zip and so yields no
        // entries, return false.
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            // The destination is canonicalised so that ".." segments and links resolve before the
            // prefix check.
            File destination = new File(destinationPath).getCanonicalFile();
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destination, entry.getName()).getCanonicalFile();
                // Example: entry "../x" resolves to the destination's parent, the prefix check
                // fails, and the whole call returns false; files already extracted stay on disk.
                if (!file.toPath().startsWith(destination.toPath())) {
                    Log.log("DocumentCache: unzip of %s refused entry %s", url, entry.getName());
                    return false;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    // Copies the current entry up to its end; REPLACE_EXISTING overwrites files
                    // from earlier unzips.
                    Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                entries++;
            }
        } catch (IOException e) {
            // An I/O error also stops extraction partway through and leaves any files already
            // written.
            Log.log("DocumentCache: unzip of %s failed: %s", url, e.getLocalizedMessage());
            return false;
        }
        return entries > 0;
    }
}
