/*
 * An Atom feed that registers the dcterms and app prefixes after the Atom setup and hands out
 * OPDSEntry objects.
 */
package com.altero.pugpig.container;

public class OPDSFeed extends AtomFeed {

	@Override
	public OPDSEntry entryAtIndex(int index) {
		// Builds a plain entry first, then copies its feed and node into the OPDS subclass.
		AtomEntry base = super.entryAtIndex(index);
		OPDSEntry entry = new OPDSEntry();
		return (OPDSEntry) entry.initWithEntry(base);
	}
	
	
	@Override
	protected Object init() {
		return super.init();
	}
	
	
	@Override
	public Object initWithData(byte[] buffer) {
		Object self = super.initWithData(buffer);
		
		if (self != null) {
			this.registerNamespacePrefix("dcterms", "http://purl.org/dc/terms/");
			this.registerNamespacePrefix("app",     "http://www.w3.org/2007/app");
		}

		return self;
	}
}
