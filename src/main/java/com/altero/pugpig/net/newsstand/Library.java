/*
 * Keeps the device's issues in a lazily built singleton: init makes sure the Issues directory
 * exists and rebuilds an Issue for each name saved in the KGIssues index. Adding or removing an
 * issue changes the list, its content directory and the saved index together under the library's
 * lock. Each content directory is named by the MD5 digest of the issue name. Download connections
 * share one thread pool made on first use.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The issues on this device. Each issue has a content directory under <caches>/Library/Issues,
 * and the issue names are kept in <caches>/Library/KGIssues so they are known at the next start.
 */
public class Library {
    private static Library sharedLibrary;

    protected String basePath;
    protected ArrayList<Issue> issues;
    protected Issue currentlyReadingIssue;
    /**
     * Read when the pool is first made; setActiveConnectionCountLimit also resizes an existing
     * pool.
     */
    protected int activeConnectionCountLimit = 4;
    protected ThreadPoolExecutor connectionQueue;

    public static synchronized Library sharedLibrary() {
        if (sharedLibrary == null)
            sharedLibrary = (Library) new Library().init();
        return sharedLibrary;
    }

    protected Object init() {
        basePath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "Library");
        FileManager.createDirectoryAtPath(StringUtils.stringByAppendingPathComponent(basePath, "Issues"), true);

        issues = new ArrayList<Issue>();
        // When the index yields null the library starts empty.
        ArrayList<String> names = ArrayUtils.withContentsOfFile(indexPath());
        if (names != null) {
            for (String name : names)
                issues.add(newIssue(name));
        }
        return this;
    }

    private String indexPath() {
        return StringUtils.stringByAppendingPathComponent(basePath, "KGIssues");
    }

    private String contentPathForName(String name) {
        // For example, name abc maps to <caches>/Library/Issues/<MD5 digest of abc>, so two issues
        // with the same name share one directory.
        return StringUtils.stringByAppendingPathComponent(StringUtils.stringByAppendingPathComponent(basePath, "Issues"),
                PPStringUtils.MD5DigestStringFromString(name));
    }

    private Issue newIssue(String name) {
        return new Issue(name, URLUtils.fileURLWithPath(contentPathForName(name)));
    }

    private void saveIndex() {
        ArrayList<String> names = new ArrayList<String>(issues.size());
        for (Issue issue : issues)
            names.add(issue.name());
        ArrayUtils.writeToFile(names, indexPath());
    }

    /**
     * Returns a copy, so a caller can iterate while issues are added or removed.
     */
    public synchronized ArrayList<Issue> issues() {
        return new ArrayList<Issue>(issues);
    }

    public synchronized Issue issueWithName(String name) {
        for (Issue issue : issues) {
            // A null name matches nothing, so the method returns null.
            if (issue.name().equals(name))
                return issue;
        }
        return null;
    }

    /**
     * Adds an issue with an empty content directory; the name must not be in the library yet.
     */
    public synchronized Issue addIssueWithName(String name) {
        Issue issue = newIssue(name);
        // Nothing checks the precondition: a repeated name is listed and saved twice, and both
        // issues share one content directory.
        FileManager.createDirectoryAtPath(contentPathForName(name), true);
        issues.add(issue);
        saveIndex();
        return issue;
    }

    public synchronized void removeIssue(Issue issue) {
        // Issue does not override equals, so removal is by identity; only an issue that was listed
        // has its directory deleted and the index rewritten, but the currently-reading reference
        // is cleared either way.
        if (issues.remove(issue)) {
            FileManager.removeItemAtPath(contentPathForName(issue.name()));
            saveIndex();
        }
        if (currentlyReadingIssue == issue)
            currentlyReadingIssue = null;
    }

    public synchronized Issue currentlyReadingIssue() {
        return currentlyReadingIssue;
    }

    public synchronized void setCurrentlyReadingIssue(Issue issue) {
        currentlyReadingIssue = issue;
    }

    /**
     * Runs an issue's asset connection (or unzip) on the library's threads, at most
     * activeConnectionCountLimit at once; the rest wait their turn.
     */
    public synchronized void startConnection(Runnable connection) {
        if (connectionQueue == null) {
            // Core and maximum size both equal the limit and the queue is unbounded, so at most
            // that many connections run at once and the rest wait. allowCoreThreadTimeOut lets
            // idle threads end after 30 seconds, leaving none while nothing downloads.
            connectionQueue = new ThreadPoolExecutor(activeConnectionCountLimit, activeConnectionCountLimit,
                    30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            connectionQueue.allowCoreThreadTimeOut(true);
        }
        connectionQueue.execute(connection);
    }

    private synchronized void setActiveConnectionCountLimit(int limit) {
        activeConnectionCountLimit = limit;
        if (connectionQueue != null) {
            // ThreadPoolExecutor throws if the core size would exceed the maximum, so growing
            // raises the maximum first and shrinking lowers the core first: 4 to 6 sets maximum 6
            // then core 6, and 4 to 2 sets core 2 then maximum 2.
            if (limit > connectionQueue.getMaximumPoolSize()) {
                connectionQueue.setMaximumPoolSize(limit);
                connectionQueue.setCorePoolSize(limit);
            } else {
                connectionQueue.setCorePoolSize(limit);
                connectionQueue.setMaximumPoolSize(limit);
            }
        }
    }
}
