/*
 * Locates an EPUB package document. initWithURL reads META-INF/container.xml beneath the given
 * root and parses it with the opc container namespace. It appends the rootfile full-path to the
 * root to form rootURL. If the file cannot be read or parsed, rootURL stays null, yet this is
 * still returned.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

public class EPUBContainer {

	protected URL  rootURL;

	
	protected Object init() {
		return this;
	}
	

	public Object initWithURL(URL url) {
		URL    containerURL = URLUtils.URLByAppendingPathComponent(url, "META-INF/container.xml");
		byte[] buffer = DataUtils.dataWithContentsOfURL(containerURL);
		String opfPath = null;

		if (buffer != null) {
			XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(buffer);
		
			if (parser != null) {
				parser.registerNamespacePrefix("opc", "urn:oasis:names:tc:opendocument:xmlns:container");
		
				opfPath = parser.stringFromQuery("/opc:container/opc:rootfiles/opc:rootfile/@full-path");
		
				this.rootURL = URLUtils.URLByAppendingPathComponent(url, opfPath);
			}
		}
		
		return this;
	}
	

	public URL rootURL() {
		return this.rootURL;
	}
}
