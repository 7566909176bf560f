/*
 * Builds a page list from an EPUB. initWithURL opens the container, initWithContainer reads the
 * OPF package at its root URL, and initWithPackage takes the spine item hrefs in spine order as
 * page URLs. It then loads the NCX file and looks up a title for each URL. Only titles and URLs
 * are served. All other metadata getters return null for every page.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.EPUBContainer;
import com.altero.pugpig.container.NCXFile;
import com.altero.pugpig.container.OPFItemArray;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class EPUBDataSource implements DocumentExtendedDataSource {

	/**
	 * Titles, kept index for index with urls.
	 */
	protected ArrayList titles;
	protected ArrayList urls;
	private void setTitles(ArrayList anTitles) {
		this.titles = anTitles;
	}
	private void setUrls(ArrayList anUrls) {
		this.urls = anUrls;
	}
	private ArrayList titles() {
	    return this.titles;
	}
	private ArrayList urls() {
	    return this.urls;
	}
	public EPUBDataSource() {		
	}
	protected Object init() {
		return this;
	}
	public Object initWithContainer(EPUBContainer container) {
		URL rootURL = container.rootURL();
		return initWithPackage((OPFPackage) new OPFPackage().initWithContentsOfURL(rootURL));
	}
	public Object initWithPackage(OPFPackage package_) {
	    ArrayList newUrls = new ArrayList();
	    OPFItemArray items = package_.spine();
	    for (int ix=0; ix<items.numberOfItems(); ix++) {
	        newUrls.add(items.itemAtIndex(ix).href());
	    }
	    setUrls(newUrls);
	    // The title loop reads the urls field, so setUrls must run before it.
	    ArrayList newTitles = new ArrayList (urls.size());
	    NCXFile ncx = (NCXFile) new NCXFile ().initWithContentsOfURL(package_.ncxURL());
	    for (int ix=0; ix<urls.size(); ix++) {
	        String title = ncx.titleForURL((URL)urls.get(ix));
	        if (title==null) {
	            // A URL with no NCX title gets "", which keeps both lists the same length.
	            // titleForPageNumber therefore returns null only for a page past the end.
	            title = "";
	        }
	        newTitles.add(title);
	    }
	    setTitles(newTitles);
	    return this;
	}
	public Object initWithPath(String path) {
		String absolutePath = path;
		if  (! path.startsWith("/"))
			absolutePath = StringUtils.stringByAppendingPathComponent(FileManager.bundlePath(), path);
		return initWithURL(URLUtils.fileURLWithPath(absolutePath)); 
	}
	public Object initWithURL(URL url) {
		EPUBContainer container = (EPUBContainer) new EPUBContainer ().initWithURL(url);
		return initWithContainer(container); 
	}
	public String authorForPageNumber(int page) {
	    return null;
	}
	public Date dateForPageNumber(int page) {
		return null;
	}
	public URL linkForPageNumber(int page, String rel) {
	    return null;
	}
	public ArrayList<URL> linksForPageNumber(int page, String rel) {
	    return null;
	}
	public URL externalURLForPageNumber(int page) {
	    return null;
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
	public String pageTypeForPageNumber(int page) {
	    return null;
	}
	public Dictionary propertiesForPageNumber(int page) {
	    return null;
	}
	public ArrayList propertiesForPageNumber(int page, String scheme) {
	    return null;
	}
	public Dictionary relatedLinksForPageNumber(int page) {
	    return null;
	}
	public String sectionForPageNumber(int page) {
	    return null;
	}
	public String summaryForPageNumber(int page) {
	    return null;
	}
	public String titleForPageNumber(int page) {
	    // Only the upper bound is checked.
	    if (page>=numberOfPages())
            return null;
	    return (String) titles.get(page);
	}
	public String uniqueIdForPageNumber(int page) {
	    return null;
	}
	public URL urlForPageNumber(int page) {
	    if (page>=numberOfPages())
            return null;
	    return (URL) urls.get(page);
	}
}
