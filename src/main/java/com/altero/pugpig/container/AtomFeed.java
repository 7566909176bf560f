/*
 * Parses an Atom feed document and exposes its entries. initWithData registers the atom and
 * tombstone prefixes, then stores every entry and deleted-entry element under the feed root.
 * entryAtIndex wraps one stored node in a new AtomEntry that queries back through this parser. The
 * URL loaders parse first and set the base URL only when parsing returned non-null.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

import org.w3c.dom.Node;

public class AtomFeed extends XMLDOMParser {
	
	protected Node[] entries;
	
	
	Node[] entries() {
		return this.entries;
	}
	
	
	public AtomEntry entryAtIndex(int index) {
		// Each call creates a fresh wrapper; an index outside the stored array throws.
		Node node = this.entries[index];
		AtomEntry entry = new AtomEntry();
		
		return (AtomEntry) entry.initWithFeed(this, node);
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
		Object self = this.initWithData(buffer);
		
		if (self != null) {
			this.setBaseURL(url);
		}
		
		return self;
	}
	
	
	@Override
	public Object initWithData(byte[] buffer) {
		Object self = super.initWithData(buffer);
		
		if (self != null) {
			this.registerNamespacePrefix("atom", "http://www.w3.org/2005/Atom");
			this.registerNamespacePrefix("at",   "http://purl.org/atompub/tombstones/1.0");

			// Both prefixes are used in this query, so they must be registered before it runs.
			this.setEntries(this.nodesFromQuery("/atom:feed/atom:entry|/atom:feed/at:deleted-entry"));
		}
		
		return self;
	}
	
	
	public int numberOfEntries() {
		// Reports zero when no entry array was stored.
		return this.entries != null ? this.entries.length : 0;
	}
	
	
	void setEntries(Node[] value) {
		this.entries = value;
	}
}
