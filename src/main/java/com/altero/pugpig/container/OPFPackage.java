/*
 * Parses an OPF package document and exposes its manifest, reading-order spine and NCX location.
 * initWithData registers the opf and dc prefixes, then stores the manifest item nodes, the linear
 * spine itemref nodes and an XPath for the NCX href. manifest and spine wrap the stored nodes in
 * new OPFItemArray objects on each call. The URL loaders set the base URL only after a non-null
 * parse.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

import org.w3c.dom.Node;

public class OPFPackage extends XMLDOMParser {

	protected Node[] 	manifestQuery;
	protected String 	ncxQuery;
	protected Node[] 	spineQuery;

	
	private String ncxQuery() {
		return this.ncxQuery;
	}
	
	
	private void setNcxQuery(String value) {
		this.ncxQuery = value;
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
			this.registerNamespacePrefix("opf", "http://www.idpf.org/2007/opf");
			this.registerNamespacePrefix("dc",  "http://purl.org/dc/elements/1.1/");
			
			this.setManifestQuery(this.nodesFromQuery("/opf:package/opf:manifest/opf:item"));
			// An itemref is kept when linear is absent or equals yes, so linear="no" content is
			// left out of the spine.
			this.setSpineQuery(this.nodesFromQuery("/opf:package/opf:spine/opf:itemref[not(@linear) or @linear = 'yes']"));
			
			// The spine's toc attribute holds the id of the NCX manifest item. That id is built
			// into the query whose href ncxURL evaluates later.
			this.setNcxQuery(String.format("/opf:package/opf:manifest/opf:item[@id='%s']/@href",
									this.stringFromQuery("/opf:package/opf:spine/@toc")));
		}
		
		return self;
	}
	
	
	public OPFItemArray manifest() {
		Node[] nodes = this.manifestQuery;
		OPFItemArray items = new OPFItemArray();
		
		// No query block is passed because manifest nodes are already item elements.
		return (OPFItemArray) items.initWithPackage(this, nodes, null);
	}
	
	
	Node[] manifestQuery() {
		return this.manifestQuery;
	}
	
	
	public URL ncxURL() {
		return this.urlFromQuery(this.ncxQuery);
	}
	
	
	void setManifestQuery(Node[] value) {
		this.manifestQuery = value;
	}
	
	
	void setSpineQuery(Node[] value) {
		this.spineQuery = value;
	}

    
	public OPFItemArray spine() {
		Node[] nodes = this.spineQuery;
		OPFItemArray items = new OPFItemArray();
		
		return (OPFItemArray) items.initWithPackage(this, nodes, new OPFItemQueryBlock() {
		    @Override
		    public Node run(OPFPackage pkg, Node node) {
		    	// Maps each itemref to the manifest item whose id equals its idref, so spine items
		    	// report that manifest item's href and id.
		    	return pkg.nodeFromQuery(String.format("/opf:package/opf:manifest/opf:item[@id='%s']", pkg.stringFromQuery("@idref", node)));
		    }
		});
	}
	
	
	Node[] spineQuery() {
		return this.spineQuery;
	}
}
