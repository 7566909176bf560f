/*
 * Wraps one manifest item element of an OPF package and reads its href as a URL and its id through
 * the package's query helpers.
 */
package com.altero.pugpig.container;

import java.net.URL;

import org.w3c.dom.Node;

public class OPFItem {

	protected Node       node;
	protected OPFPackage pkg;
	
	
	private Node node() {
		return this.node;
	}
	
	
	private OPFPackage pkg() {
		return this.pkg;
	}
	
	
	private void setNode(Node value) {
		this.node = value;
	}
	
	
	private void setPkg(OPFPackage value) {
		this.pkg = value;
	}
	
	
	public URL href() {
		return this.pkg.urlFromQuery("@href", this.node);
	}
	
	
	public String id() {
		return this.pkg.stringFromQuery("@id", this.node);
	}

	
	protected Object init() {
		return this;
	}
	
	
	Object initWithPackage(OPFPackage pkg, Node node, OPFItemQueryBlock query) {
		this.setPkg(pkg);
		// With a query block, the given node is replaced by the block's result. spine() uses this
		// to turn an itemref into the manifest item it points to.
		if (query != null) {
			node = query.run(this.pkg, node);
			this.setNode(node);
		} else {
			this.setNode(node);
		}
		
		return this;
	}
}
