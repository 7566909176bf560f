/*
 * Serves an Atom feed as a paged document. initWithPath turns a relative path into one under the
 * bundle path, initWithURL loads the feed from that URL, and initWithFeed keeps only the entries
 * that have an alternate link. Each kept entry and its link are stored at the same index of two
 * parallel lists, and that index is the page number. Every per-page getter reads the entry at that
 * index, asks it for metadata, and returns null for a page at or past the count. initWithFeed
 * resets both category schemes, so the scheme setters only take effect if they are called after
 * it.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class AtomFeedDataSource implements DocumentExtendedDataSource {

	/**
	 * Category scheme whose term sectionForPageNumber returns.
	 */
	protected String sectionScheme;
	protected String pageTypeScheme;
	/**
	 * Alternate-link URLs, kept index for index with entries.
	 */
	protected ArrayList urls;
	protected ArrayList entries;
	private ArrayList entries() {
	    return this.entries;
	}
	private void setEntries(ArrayList anEntries) {
		this.entries = anEntries;
	}
	private void setUrls(ArrayList anUrls) {
		this.urls = anUrls;
	}
	private ArrayList urls() {
	    return this.urls;
	}
	public AtomFeedDataSource() {		
	}
	protected Object init() {
		return this;
	}
	public Object initWithFeed(AtomFeed feed) {
	    // These calls overwrite any scheme set before initialisation.
	    setSectionScheme("http://schema.pugpig.com/section");
	    setPageTypeScheme("http://schema.pugpig.com/pagetype");
	    // The capacity is the feed's entry count, but filtering can leave fewer pages.
	    entries = new ArrayList(feed.numberOfEntries());
	    urls = new ArrayList(feed.numberOfEntries());
	    for (int ix=0; ix<feed.numberOfEntries(); ix++) {
	        AtomEntry entry = feed.entryAtIndex(ix);
	        URL url = entry.alternateLink();
	        // Entries without an alternate link are skipped, so page numbers can differ from feed
	        // indexes. For example, if feed entry 1 of entries 0 to 2 has no link, pages 0 and 1
	        // map to feed entries 0 and 2.
	        if (url != null) {
	        	entries.add(entry);
	        	urls.add(url);
	        }
	    }
	    return this;
	}
	public Object initWithPath(String path) {
		String absolutePath = path;
		// A path that does not start with "/" is treated as relative to the bundle path.
		if  (! path.startsWith("/"))
			absolutePath = StringUtils.stringByAppendingPathComponent(FileManager.bundlePath(), path);
		return initWithURL(URLUtils.fileURLWithPath(absolutePath)); 
	}
	public Object initWithURL(URL url) {
		AtomFeed feed = (AtomFeed) new AtomFeed().initWithContentsOfURL(url);
		return initWithFeed(feed); 
	}
	public String authorForPageNumber(int page) {
	    // Only the upper bound is checked here, as in the other getters.
	    if (page>=numberOfPages())
	        return null;
	    AtomEntry entry = (AtomEntry)entries.get(page);
	    return entry.author();
	}
	public Date dateForPageNumber(int page) {
	    if (page>=numberOfPages())
	        return null;
	    AtomEntry entry = (AtomEntry)entries.get(page);
	    Date date = entry.publishedDate();
	    // When an entry has no published date, the updated date is used instead.
	    if (date==null)
	        date = entry.updatedDate();
	    return date;
	}
	public AtomEntry entryForPageNumber(int page) {
	    if (page>=numberOfPages())
	        return null;
	    return (AtomEntry)entries.get(page);
	}
	public URL linkForPageNumber(int page, String rel) {
	    if (page>=numberOfPages())
	        return null;
	    AtomEntry entry = entryForPageNumber(page);
	    // The rel value is placed inside the link query, and urlFromQuery decides which match
	    // becomes the result.
	    return entry.urlFromQuery("atom:link[@rel='"+rel+"']/@href");
	}
	public ArrayList<URL> linksForPageNumber(int page, String rel) {
	    if (page>=numberOfPages())
	        return null;
	    // links stays null until an href resolves, so the caller gets null rather than an empty
	    // list.
	    ArrayList<URL> links = null;
	    AtomEntry entry = (AtomEntry)entries.get(page);
	    ArrayList results = entry.attributesForNodeFromQuery("atom:link[@rel='"+rel+"']");
	    if (results!=null) {
	        for (Object obj : results) {
	            Dictionary dict = (Dictionary) obj;
	            String hrefStr = (String) dict.objectForKey("href");
	            // Each href is resolved against the feed's base URL, and hrefs that give no URL
	            // are dropped.
	            URL url = URLUtils.URLWithString(hrefStr, entry.feed().baseURL());
	            if (url!=null) {
	                if (links==null) {
	                    links = new ArrayList<URL>();
	                }
	                links.add(url);
	            }
	        }
	    }
	    return links;
	}
	public URL externalURLForPageNumber(int page) {
	    if (page>=numberOfPages())
	        return null;
	    AtomEntry entry = (AtomEntry)entries.get(page);
	    // The external URL is the entry's bookmark link.
	    return entry.urlFromQuery("atom:link[@rel='bookmark']/@href");
	}
	public int numberOfPages() {
	    return entries.size();
	}
	public int pageNumberForURL(URL url) {
	    int pageNumber = -1;
	    String urlPath = url.getPath();
	    String urlQuery = url.getQuery();
	    for (int ix=0; pageNumber==-1 && ix < urls.size(); ix++) {
	        URL thisUrl = urlForPageNumber(ix);
	        if (thisUrl.getPath().equals(urlPath)) {
	            String thisUrlQuery = thisUrl.getQuery();
	            // The queries match when both are absent or when they are equal strings.
	            if ((urlQuery==null && thisUrlQuery==null) || (thisUrlQuery!=null && thisUrlQuery.equals(urlQuery))) {
	                pageNumber = ix;
	            }
	        }
	    }
	    return pageNumber;
	}
	public String pageTypeForPageNumber(int page) {
	    if (page>=numberOfPages())
	        return null;
	    AtomEntry entry = (AtomEntry)entries.get(page);
	    return entry.categoryWithScheme(pageTypeScheme);
	}
	public String pageTypeScheme() {
	    return this.pageTypeScheme;
	}
	/**
	 * Groups the entry's category elements into a map from scheme to a list of terms. For example,
	 * categories (S,"a") and (S,"b") give {S: ["a","b"]}. Categories without a scheme are dropped.
	 * A missing term is stored as "". The result is null when the query returns null, and an empty
	 * dictionary when no category has a scheme.
	 */
	public Dictionary propertiesForPageNumber(int page) {
	    if (page>=numberOfPages())
	        return null;
	    AtomEntry entry = (AtomEntry)entries.get(page);
	    Dictionary properties = null;
	    ArrayList results = entry.attributesForNodeFromQuery("atom:category");
	    if (results!=null) {
	        properties = new Dictionary();
	        for (int ix=0; ix<results.size(); ix++) {
	            Dictionary dict = (Dictionary) results.get(ix);
	            String scheme = (String) dict.objectForKey("scheme");
	            String term = (String) dict.objectForKey("term");
	            if (term==null) {
	                term = "";
	            }
	            if (scheme!=null) {
	                ArrayList terms = (ArrayList) properties.objectForKey(scheme);
	                if (terms!=null) {
	                    terms.add(term);
	                } else {
	                    terms = new ArrayList (Arrays.asList(term));
	                }
	                // For a scheme seen before, this stores the same list again. For a new scheme,
	                // it stores the new list.
	                properties.setObject(terms, scheme);
	            }
	        }
	    }
	    return properties;
	}
	public ArrayList propertiesForPageNumber(int page, String scheme) {
	    if (page>=numberOfPages())
	        return null;
	    AtomEntry entry = (AtomEntry)entries.get(page);
	    return entry.categoriesWithScheme(scheme);
	}
	/**
	 * Builds a map from each rel to the list of resolved link URLs. Links without a rel, or whose
	 * href does not resolve, are skipped. The map is created only when the first URL is added, so
	 * the result is null if no link qualifies.
	 */
	public Dictionary relatedLinksForPageNumber(int page) {
	    if (page>=numberOfPages())
            return null;
	    AtomEntry entry = (AtomEntry)entries.get(page);
	    Dictionary linksDict = null;
	    ArrayList results = entry.attributesForNodeFromQuery("atom:link");
	    if (results!=null) {
	        for (Object obj : results) {
	            Dictionary dict = (Dictionary) obj;
	            String rel = (String) dict.objectForKey("rel");
	            if (rel!=null) {
	                String hrefStr = (String) dict.objectForKey("href");
	                URL url = URLUtils.URLWithString(hrefStr, entry.feed().baseURL());
	                if (url!=null) {
	                    if (linksDict==null) {
	                        linksDict = new Dictionary ();
	                    }
	                    ArrayList links = (ArrayList) linksDict.objectForKey(rel);
	                    if (links==null) {
	                        links = new ArrayList();
	                        linksDict.setObject(links, rel);
	                    }
	                    links.add(url);
	                }
	            }
	        }
	    }
	    return linksDict;
	}
	public String sectionForPageNumber(int page) {
	    if (page>=numberOfPages())
	        return null;
	    AtomEntry entry = (AtomEntry)entries.get(page);
	    return entry.categoryWithScheme(sectionScheme);
	}
	public String sectionScheme() {
	    return sectionScheme;
	}
	public void setPageTypeScheme(String scheme) {
	    this.pageTypeScheme = scheme;
	}
	public void setSectionScheme(String scheme) {
	    this.sectionScheme = scheme;
	}
	public String summaryForPageNumber(int page) {
	    if (page>=numberOfPages())
	        return null;
	    AtomEntry entry = (AtomEntry)entries.get(page);
	    return entry.summary();
	}
	public String titleForPageNumber(int page) {
	    if (page>=numberOfPages())
	        return null;
	    AtomEntry entry = (AtomEntry)entries.get(page);
	    return entry.title();
	}
	public String uniqueIdForPageNumber(int page) {
	    if (page>=numberOfPages())
	        return null;
		AtomEntry entry = (AtomEntry)entries.get(page);
	    return entry.uniqueId();
	}
	public URL urlForPageNumber(int page) {
	    if (page>=numberOfPages())
	        return null;
	    // This is the entry's alternate link, stored at initialisation.
	    return (URL)urls.get(page);
	}
}
