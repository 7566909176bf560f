/*
 * Holds a list of OPF nodes, the owning package and an optional query block. itemAtIndex builds a
 * new OPFItem on each call, running the block for that node only at that time. numberOfItems
 * reports zero when no node array was stored.
 */
package com.altero.pugpig.container;

import org.w3c.dom.Node;

public class OPFItemArray {

	protected Node[]          nodes;
	protected OPFPackage      pkg;
	protected OPFItemQueryBlock  query;
	
	
	private Node[] nodes() {
		return this.nodes;
	}
	
	
	private OPFPackage pkg() {
		return this.pkg;
	}
	
	
	private OPFItemQueryBlock query() {
		return this.query;
	}
	
	
	private void setNodes(Node[] value) {
		this.nodes = value;
	}
	
	
	private void setPkg(OPFPackage value) {
		this.pkg = value;
	}
	
	
	private void setQuery(OPFItemQueryBlock value) {
		this.query = value;
	}
	
	
	protected Object init() {
		return this;
	}
	
	
	Object initWithPackage(OPFPackage pkg, Node[] nodes, OPFItemQueryBlock query) {
		this.setPkg(pkg);
		this.setNodes(nodes);
		this.setQuery(query);
		
		return this;
	}
	
	
	public OPFItem itemAtIndex(int index) {
		// An index outside the stored array throws.
		Node node = this.nodes[index];
		OPFItem item = new OPFItem();
		
		return (OPFItem) item.initWithPackage(this.pkg, node, this.query);
	}
	
	
	public int numberOfItems() {
		return this.nodes != null ? this.nodes.length : 0;
	}
}
