/*
 * Value holder for an issue's name and content directory URL; the constructor is package-private,
 * so Library builds instances and derives the URL from the name.
 */
package com.altero.pugpig.net.newsstand;

import java.net.URL;

/**
 * One issue of the library: its name (the document uuid) and the directory holding its content.
 */
public class Issue {
    public static String DownloadCompletedNotification = "IssueDownloadCompletedNotification";

    protected String name;
    protected URL contentURL;

    Issue(String name, URL contentURL) {
        this.name = name;
        this.contentURL = contentURL;
    }

    public String name() {
        return name;
    }

    public URL contentURL() {
        return contentURL;
    }
}
