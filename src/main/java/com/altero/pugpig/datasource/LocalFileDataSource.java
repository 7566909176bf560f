/*
 * Serves as pages the files of one directory that end in a given extension, "html" by default.
 * Each file becomes a file URL, in the order of the filtered listing. A path that does not start
 * with "/" is taken as relative to the bundle path.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class LocalFileDataSource implements DocumentDataSource {

	protected ArrayList urls;
	private void setUrls(ArrayList anUrls) {
		this.urls = anUrls;
	}
	private ArrayList urls() {
	    return this.urls;
	}
	public LocalFileDataSource() {		
	}
	protected Object init() {
		return this;
	}
	public Object initWithPath(String path) {
		return initWithPath(path, "html");
	}
	public Object initWithPath(String path, String extension) {
	    ArrayList newUrls = new ArrayList ();
	    String absolutePath = path;
		if  (! path.startsWith("/")) {
			absolutePath = StringUtils.stringByAppendingPathComponent(FileManager.bundlePath(), path);
		}
	    ArrayList contents = FileManager.contentsOfDirectoryAtPath(absolutePath);
	    // The extension gets a leading dot, so for "html" the suffix is ".html". "a.html" is kept
	    // and "a.htm" is dropped.
	    contents = ArrayUtils.filteredArrayBySuffix(contents, String.format(".%s",extension));
	    for (int ix=0; ix < contents.size(); ix++) {
	        String file = (String) contents.get(ix);
	        // Listing entries are names, so each one is joined to the directory path before
	        // becoming a URL.
	        String absoluteFile = StringUtils.stringByAppendingPathComponent(absolutePath, file);
	        URL url = URLUtils.fileURLWithPath(absoluteFile);
	        newUrls.add(url);
	    }
	    setUrls(newUrls);
	    return this;
	}
	public int numberOfPages() {
	    return urls.size();
	}
	/**
	 * Only paths are compared, and the first page with an equal path is returned, or -1 if none
	 * matches.
	 */
	public int pageNumberForURL(URL url) {
	    int pageNumber = -1;
	    String urlPath = url.getPath();
	    for (int ix=0; pageNumber==-1 && ix < urls.size(); ix++) {
	        URL thisUrl = urlForPageNumber(ix);
	        if (thisUrl.getPath().equals(urlPath)) {
	            pageNumber = ix;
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
