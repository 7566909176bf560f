/*
 * Serves as pages the cache URLs of an HTML manifest file, in the order cacheURLs returns them. A
 * path that does not start with "/" is resolved against the bundle path before the file is read.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

public class HTMLManifestDataSource implements DocumentDataSource {
	
	protected ArrayList urls;
	private void setUrls(ArrayList anUrls) {
		this.urls = anUrls;
	}
	private ArrayList urls() {
	    return this.urls;
	}
	public HTMLManifestDataSource() {		
	}
	protected Object init() {
		return this;
	}
	public Object initWithManifest(HTMLManifest manifest) {
		// The returned list is stored as is. Its order sets the page numbers.
		setUrls(manifest.cacheURLs());
		return this;
	}
	public Object initWithPath(String path) {
		String absolutePath = path;
		if  (! path.startsWith("/"))
			absolutePath = StringUtils.stringByAppendingPathComponent(FileManager.bundlePath(), path);
		HTMLManifest manifest = (HTMLManifest) new HTMLManifest ().initWithContentsOfFile(absolutePath);
		return initWithManifest(manifest); 
	}
	public int numberOfPages() {
	    return urls.size();
	}
	/**
	 * Returns the first page whose path and query both match, or -1. The queries match when both
	 * are absent or when they are equal.
	 */
	public int pageNumberForURL(URL url) {
	    int pageNumber = -1;
	    String urlPath = url.getPath();
	    String urlQuery = url.getQuery();
	    for (int ix=0; pageNumber==-1 && ix < urls.size(); ix++) {
	        URL thisUrl = urlForPageNumber(ix);
	        if (thisUrl.getPath().equals(urlPath)) {
	            String thisUrlQuery = thisUrl.getQuery();
	            if ((urlQuery==null && thisUrlQuery==null) || (thisUrlQuery!=null && thisUrlQuery.equals(urlQuery))) {
	                pageNumber = ix;
	            }
	        }
	    }
	    return pageNumber;	
	}
	public URL urlForPageNumber(int page) {
	    if (page>=numberOfPages())
            return null;
	    return (URL) urls.get(page);
	}	
}
