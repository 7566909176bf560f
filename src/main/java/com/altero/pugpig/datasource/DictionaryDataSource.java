/*
 * Serves pages from a caller-supplied list of Dictionary objects, one per page, keyed by the
 * string constants declared here. Most getters call objectForPageNumber and cast the stored value,
 * so a value of the wrong type fails with ClassCastException. The static
 * pageDictionaryForPageNumber works the other way: it reads every field from any extended data
 * source and builds one such dictionary. A list of those dictionaries can be passed to
 * initWithDictionaries.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class DictionaryDataSource implements DocumentExtendedDataSource {

	/**
	 * The constants URL and Date share their names with the imported types. Java tells them apart
	 * by context: casts use the types, and key arguments use these strings.
	 */
	static public final String URL = "URL";
	static public final String Title = "Title";
	static public final String Summary = "Summary";
	static public final String Author = "Author";
	static public final String Date = "Date";
	static public final String Section = "Section";
	static public final String ExternalURL = "ExternalURL";	
	static public final String Manifest = "Manifest";	
	static public final String UniqueId = "UniqueId";
	static public final String PageType = "PageType";
	static public final String Properties = "Properties";
	static public final String Links = "Links";

	protected ArrayList pages;
	private void setPages(ArrayList anPages) {
		this.pages = anPages;
	}
	private ArrayList pages() {
	    return this.pages;
	}
	public DictionaryDataSource() {
	}
	protected Object init() {
		return this;
	}
	/**
	 * The given list is stored by reference, so later changes to it show up as page changes.
	 */
	public Object initWithDictionaries(ArrayList pages) {
		setPages(pages);
		return this;
	}
	public String authorForPageNumber(int page) {
	    return (String) objectForPageNumber(page,Author);
	}
	public Date dateForPageNumber(int page) {
	    return (Date) objectForPageNumber(page,Date);
	}
	public URL externalURLForPageNumber(int page) {
	    return (URL) objectForPageNumber(page,ExternalURL);
	}
	public URL linkForPageNumber(int page, String rel) {
	    ArrayList<URL> linkForRel = linksForPageNumber(page, rel);
	    URL url = null;
	    // Returns the first URL listed for rel, or null if there is none.
	    if (linkForRel!=null && linkForRel.size()>0) {
	        url = linkForRel.get(0);
	    }
	    return url;
	}
	public ArrayList<URL> linksForPageNumber(int page, String rel) {
	    Dictionary linkDict = relatedLinksForPageNumber(page);
	    if (linkDict!=null) {
	        Object links = linkDict.objectForKey(rel);
	        if (links!=null) {
	            // A Links value may be a single URL or a list. A single URL is wrapped in a new
	            // one-element list.
	            if (links instanceof URL) {
	                return new ArrayList<URL>(Arrays.asList((URL)links));
	            } else {
	                // The stored list itself is returned, so changes by the caller alter the
	                // page's data.
	                return (ArrayList<URL>)links;
	            }
	        }
	    }
	    return null;
	}
	public int numberOfPages() {
	    return pages.size();
	}
	public Object objectForPageNumber(int page, String key) {
	    if (page>=numberOfPages())
	        return null;
	    // Returns null for a page past the end or when the key is absent.
	    return ((Dictionary) pages.get(page)).objectForKey(key);
	}
	/**
	 * Unlike the feed-based source, only the path is compared here, and the first page whose path
	 * matches wins.
	 */
	public int pageNumberForURL(URL url) {
	    int pageNumber = -1;
	    for (int ix=0; pageNumber==-1 && ix < pages.size(); ix++) {
	        Dictionary dict = (Dictionary) pages.get(ix);
	        URL thisUrl = (URL) dict.objectForKey(URL);
	        if (url.getPath().equals(thisUrl.getPath())) {
	            pageNumber = ix;
	        }
	    }
	    return pageNumber;
	}
	public String pageTypeForPageNumber(int page) {
	    return (String) objectForPageNumber(page,PageType);
	}
	public Dictionary propertiesForPageNumber(int page) {
	    return (Dictionary) objectForPageNumber(page,Properties);
	}
	public ArrayList propertiesForPageNumber(int page, String scheme) {
	    Dictionary properties = propertiesForPageNumber(page);
	    // Returns null when the page has no Properties dictionary.
	    return properties != null ? (ArrayList) properties.objectForKey(scheme) : null;
	}	
	public Dictionary relatedLinksForPageNumber(int page) {
	    return (Dictionary) objectForPageNumber(page,Links);
	}
	public String sectionForPageNumber(int page) {
	    return (String) objectForPageNumber(page,Section);
	}	    
	public String summaryForPageNumber(int page) {
	    return (String) objectForPageNumber(page,Summary);
	}
	public String titleForPageNumber(int page) {
	    return (String) objectForPageNumber(page,Title);	    
	}
	public String uniqueIdForPageNumber(int page) {
	    return (String) objectForPageNumber(page,UniqueId);
	}
	public URL urlForPageNumber(int page) {
	    return (URL) objectForPageNumber(page,URL);
	}
	/**
	 * Copies every field of page "page" from ds into a new dictionary. Null results are skipped,
	 * so those keys are left out. ds must implement DocumentExtendedDataSource, or the cast fails.
	 */
	static public Dictionary pageDictionaryForPageNumber(int page, DocumentDataSource ds) {
	    DocumentExtendedDataSource eds = (DocumentExtendedDataSource) ds;
	    Dictionary dict = new Dictionary();
	    URL url = eds.urlForPageNumber(page);
	    if (url!=null) {
	        dict.setObject(url, URL);
	    }
	    String objStr = eds.titleForPageNumber(page);
	    if (objStr!=null) {
	        dict.setObject(objStr, Title);
	    }
	    objStr = eds.summaryForPageNumber(page);
	    if (objStr!=null) {
	        dict.setObject(objStr, Summary);
	    }
	    objStr = eds.authorForPageNumber(page);
	    if (objStr!=null) {
	        dict.setObject(objStr, Author);
	    }
	    Date date = eds.dateForPageNumber(page);
	    if (date!=null) {
	        dict.setObject(date, Date);
	    }
	    objStr = eds.sectionForPageNumber(page);
	    if (objStr!=null) {
	        dict.setObject(objStr, Section);
	    }
	    url = eds.externalURLForPageNumber(page);
	    if (url!=null) {
	        dict.setObject(url, ExternalURL);
	    }
	    objStr = eds.uniqueIdForPageNumber(page);
	    if (objStr!=null) {
	        dict.setObject(objStr, UniqueId);
	    }
	    objStr = eds.pageTypeForPageNumber(page);
	    if (objStr!=null) {
	        dict.setObject(objStr, PageType);
	    }
	    Dictionary dictionary = eds.propertiesForPageNumber(page);
	    if (dictionary!=null) {
	        dict.setObject(dictionary, Properties);
	    }
	    dictionary = eds.relatedLinksForPageNumber(page);
	    if (dictionary!=null) {
	        dict.setObject(dictionary, Links);
	    }
	    URL manifestURL = null;
	    // isAssignableFrom also accepts subclasses. For an Atom source, the manifest is the
	    // entry's related link of type text/cache-manifest. For a dictionary source, it is the
	    // stored Manifest value. Other sources get no manifest.
	    if (AtomFeedDataSource.class.isAssignableFrom(eds.getClass())) {
	        AtomEntry entry = ((AtomFeedDataSource)eds).entryForPageNumber(page);
	        manifestURL = entry.relatedLinkOfType("text/cache-manifest");
	    } else if (DictionaryDataSource.class.isAssignableFrom(eds.getClass())) {
	        DictionaryDataSource dds = (DictionaryDataSource)eds;
	        manifestURL = (URL) dds.objectForPageNumber(page,Manifest);
	    }
	    if (manifestURL!=null) {
	        dict.setObject(manifestURL, Manifest);
	    }
	    return dict;
	}
	
}
