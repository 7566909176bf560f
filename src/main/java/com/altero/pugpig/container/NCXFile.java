/*
 * Reads an NCX navigation file into two parallel lists, titles and URLs, where index i of each
 * describes the same navigation point. initWithContentsOfURL parses the bytes, sets the base URL,
 * registers the ncx prefix and walks every navPoint at any depth. titleForURL then looks up a
 * document by its path. Both lists stay null when the file has no navPoints.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Node;

public class NCXFile extends XMLDOMParser {

	protected ArrayList titles;
	protected ArrayList urls;
	
	
	private void setTitles(ArrayList titles) {
		this.titles = titles;
	}
	
	
	private void setUrls(ArrayList urls) {
		this.urls = urls;
	}
	
	
	private ArrayList titles() {
		return this.titles;
	}
	
	
	private ArrayList urls() {
		return this.urls;
	}
	
	
	@Override
	protected Object init() {
		return super.init();
	}
	
	
	public Object initWithContentsOfFile(String file) {
		return this.initWithContentsOfURL(URLUtils.fileURLWithPath(file));
	}
	
	
	public Object initWithContentsOfURL(URL url) {
		byte[] buffer = DataUtils.dataWithContentsOfURL(url);
		Object self = super.initWithData(buffer);
		
		if (self != null) {
			this.setBaseURL(url);
			this.registerNamespacePrefix("ncx", "http://www.daisy.org/z3986/2005/ncx/");
		
			Node[] matchingNodes = this.nodesFromQuery("//ncx:navPoint");
	
			if (matchingNodes != null && matchingNodes != null && matchingNodes.length != 0) {
				this.setTitles(new ArrayList(matchingNodes.length));
				this.setUrls(new ArrayList(matchingNodes.length));
			
				for (int i=0; i< matchingNodes.length; i++) {
					URL     contentURL;
					Node    node = matchingNodes[i];
					String  navigationLabel;
				
					contentURL = this.urlFromQuery("ncx:content/@src", node);
				
					// A point is skipped when its src is missing or carries a fragment, such as
					// ch1.html#sec2. This way only entries naming a whole document get a title.
					if (contentURL != null && contentURL.getRef() == null) {
						navigationLabel = this.stringFromQuery("ncx:navLabel/ncx:text", node);
				
						// Adding to both lists together keeps their indexes aligned, which
						// titleForURL depends on.
						this.titles.add(navigationLabel);
						this.urls.add(contentURL);
					}
				}
			}
		}
		
		return self;
	}
	
	
	/**
	 * Compares paths only, so the argument's host, query and fragment are ignored. For example, a
	 * URL for /OEBPS/ch1.html#p3 matches a stored /OEBPS/ch1.html. Returns the first match, or
	 * null when nothing matches or no lists were built.
	 */
	public String titleForURL(URL url) {
		URL     candidate;
		String  path;
		String  result = null;

		if (this.urls == null || this.titles == null) {
			return null;
		}
		
		path = url.getPath();
		
		for (int i=0; i<this.urls.size(); i++) {
			candidate = (URL)this.urls.get(i);
			
			if (candidate.getPath().equals(path)) {
				result = (String) this.titles.get(i);
				break;
			}
		}
		return result;
	}
}
