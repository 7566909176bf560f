/*
 * Extends the file URL cache with two features. Registered regex rules rewrite the text of
 * responses whose URL matches, both when data is set and after a file is stored. On Android M and
 * later, URLs whose path contains /pp-shared- keep their body and header plist once under a shared
 * caches directory, and each cache instance holds symbolic links to them. isURLStale touches the
 * shared copy's modification time on use, and gcSharedCache deletes shared files left untouched
 * longer than maxCacheAge.
 */
package com.altero.pugpig.net;

import android.annotation.TargetApi;
import android.os.Build;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.StringUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPFileURLCache extends FileURLCache {
    private final boolean canUseSharedCache = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    protected String sharedBasePath;
    /**
     * Parallel lists: entry i of each forms one rule; all three are accessed while holding the
     * urlMatches monitor.
     */
    private static final ArrayList<Pattern> urlMatches = new ArrayList<Pattern>();
    private static final ArrayList<Pattern> matches = new ArrayList<Pattern>();
    private static final ArrayList<String> replacements = new ArrayList<String>();
    /**
     * Reflective handle to Os.symlink, looked up on first use and then reused.
     */
    private static Method symlink = null;
    /**
     * 30 days in milliseconds, 2,592,000,000.
     */
    public static long maxCacheAge = 1000L * 60 * 60 * 24 * 30;      // 30 days

    public static void addRewrite(String url, String find, String replace) {
        synchronized (urlMatches) {
            urlMatches.add(Pattern.compile(url));
            matches.add(Pattern.compile(find));
            replacements.add(replace);
        }
    }

    private static byte[] rewrite(byte[] data, URL url) {
        String s = null;
        // Every matching rule applies in registration order, each to the previous output; the body
        // is decoded as UTF-8 once, and with no match the original array is returned.
        for (int i = 0; i < urlMatches.size(); i++) {
            Matcher urlMatcher = urlMatches.get(i).matcher(url.toString());
            if (urlMatcher.find()) {
                if (s == null) {
                    s = StringUtils.stringWithData(data, "UTF-8");
                }
                Matcher matcher = matches.get(i).matcher(s);
                s = matcher.replaceAll(replacements.get(i));
            }
        }
        return s != null ? s.getBytes() : data;
    }

    private static boolean shouldRewrite(URL url) {
        for (Pattern urlMatcher : urlMatches) {
            if (urlMatcher.matcher(url.toString()).find()) {
                return true;
            }
        }
        return false;
    }

    void gcSharedCache() {
        final long now = System.currentTimeMillis();
        // Example: a shared file last touched 31 days ago exceeds maxCacheAge and is removed; each
        // use through isURLStale resets that clock.
        for (String path : GarbageCollector.buildCachedFileList(sharedBasePath, new Predicate<File>() {
            public boolean test(File object) {
                return now - object.lastModified() > maxCacheAge;
            }
        })) {
            Log.log("PPFileURLCache: Removing %s from shared local cache", path);
            FileManager.removeItemAtPath(path);
        }
    }

    @Override public Object initWithPath(String path) {
        Object obj = super.initWithPath(path);
        if (obj != null) {
            // Set only when the base cache initialised; the shared root comes from the caches
            // directory, not from path, so every instance uses the same one.
            sharedBasePath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGSharedFileCache");
        }
        return obj;
    }

    protected boolean isURLSharedCachable(URL url) {
        // Example: /issues/pp-shared-fonts/a.woff qualifies on M and later; on older versions
        // nothing is shared.
        return canUseSharedCache && url != null && url.getPath().contains("/pp-shared-");
    }

    @Override public boolean isURLStale(URL url) {
        if (isURLSharedCachable(url)) {
            Date now = new Date();
            String filePath = filePathForURL(url);
            String sharedFilePath = sharedFilePathForURL(url);

            // A local file or link means the cached copy is used; the shared file is touched so
            // garbage collection keeps it.
            if (FileManager.isFileAtPath(filePath)) {
                FileManager.setModificationDateOfItemAtPath(sharedFilePath, now);
                Log.log("PPFileURLCache: %s using existing document-local softlink copy", url.toExternalForm());
                return false;
            }
            if (FileManager.isFileAtPath(sharedFilePath)) {
                FileManager.setModificationDateOfItemAtPath(sharedFilePath, now);
                // Both body and header plist must be linked into this cache for a hit; either
                // failure reports stale so the base cache fetches again.
                if (!link(sharedFilePath, filePath)) {
                    Log.log("PPFileURLCache: making document-local softlink copy FAILED CONTENT");
                    return true;
                }

                String sharedHeaderPath = StringUtils.stringByAppendingPathExtension(sharedFilePath, "plist");
                FileManager.setModificationDateOfItemAtPath(sharedHeaderPath, now);
                String headerPath = StringUtils.stringByAppendingPathExtension(filePath, "plist");
                if (!link(sharedHeaderPath, headerPath)) {
                    Log.log("PPFileURLCache: making document-local softlink copy FAILED HEADERS");
                    return true;
                }

                Log.log("PPFileURLCache: Serving %s from shared local cache", url.toExternalForm());
                return false;
            }
        }
        return super.isURLStale(url);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected boolean link(String oldPath, String newPath) {
        try {
            // Creates newPath as a link pointing at oldPath; any failure, including the reflective
            // lookup, returns false.
            if (symlink == null) {
                Class c = Class.forName("android.system.Os");
                symlink = c.getDeclaredMethod("symlink", String.class, String.class);
            }
            symlink.invoke(null, oldPath, newPath);
            return true;
        } catch (Exception ex) {
            Log.log("PPFileURLCache: link failed: %s", ex.getLocalizedMessage());
        }
        return false;
    }

    @Override public boolean setData(byte[] data, URL url) {
        synchronized (urlMatches) {
            // Rewriting happens before anything is stored.
            if (shouldRewrite(url)) {
                data = rewrite(data, url);
            }
        }
        if (isURLSharedCachable(url)) {
            // For shared URLs the base store is bypassed: empty data replaces the local link with
            // an empty file and leaves the shared body intact; other data is not written here and
            // true is returned.
            if (data != null && data.length == 0) {
                String filePath = filePathForURL(url);
                if (!FileManager.removeItemAtPath(filePath)) {
                    return false;
                }
                if (!DataUtils.writeToFile(new byte[0], filePath)) {
                    return false;
                }
            }
            return true;
        }
        return super.setData(data, url);
    }

    @Override public boolean setDataFromFile(String path, URL url) {
        // The base cache stores first; rewriting then edits the stored file in place.
        boolean rc = super.setDataFromFile(path, url);
        if (rc) {
            synchronized (urlMatches) {
                if (shouldRewrite(url)) {
                    URL cacheUrl = cacheURLForURL(url);
                    DataUtils.writeToURL(rewrite(DataUtils.dataWithContentsOfURL(cacheUrl), url), cacheUrl);
                }
            }
        }

        if (rc && isURLSharedCachable(url)) {
            String sharedFilePath = sharedFilePathForURL(url);
            // If this URL is already in the shared store, the local file is left as is.
            if (FileManager.fileExistsAtPath(sharedFilePath)) {
                Log.log("PPFileURLCache: EPIC BADNESS attempted to set data for an existing shared URL.");
                return true;
            }
            FileManager.createDirectoryAtPath(StringUtils.stringByDeletingLastPathComponent(sharedFilePath), true);

            String filePath = filePathForURL(url);
            // The body moves to the shared path and a link takes its place; failures are logged
            // but the base result is still returned.
            if (!FileManager.moveItemAtPath(filePath, sharedFilePath)) {
                Log.log("PPFileURLCache: moving file to shared cache FAILED CONTENT");
                return true;
            }
            if (!link(sharedFilePath, filePath)) {
                Log.log("PPFileURLCache: making shared softlink copy FAILED CONTENT");
                return true;
            }

            Log.log("PPFileURLCache: Copying %s to shared local cache", url.toExternalForm());
        }
        return rc;
    }

    @Override public void setHeaderFields(Dictionary headers, URL url) {
        super.setHeaderFields(headers, url);
        // Here the shared header becomes a link to this instance's header plist, unless a shared
        // header already exists.
        if (isURLSharedCachable(url)) {
            String sharedHeaderPath = StringUtils.stringByAppendingPathExtension(sharedFilePathForURL(url), "plist");
            if (FileManager.isFileAtPath(sharedHeaderPath)) {
                return;
            }
            String headerPath = StringUtils.stringByAppendingPathExtension(filePathForURL(url), "plist");
            if (!link(headerPath, sharedHeaderPath)) {
            }
        }
    }

    protected String sharedFilePathForURL(URL url) {
        String path;
        try {
            // The URI path is decoded, e.g. %20 becomes a space, and the host is not part of the
            // key, so equal paths on different hosts map to one file; the raw path is used if URI
            // conversion fails.
            path = url.toURI().getPath();
        } catch (URISyntaxException e) {
            path = url.getPath();
        }
        return StringUtils.stringByAppendingPathComponent(sharedBasePath, path);
    }
}
