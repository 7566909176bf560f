/*
 * Wraps one Atom entry element from an AtomFeed and answers questions about it through XPath
 * queries. Each accessor builds an expression and hands it, with this entry's node as the context
 * node, to the feed's string, date, URL or node query helpers. The prefixes used in those
 * expressions must already be registered on the feed. An instance is unusable until initWithFeed
 * or initWithEntry has set both fields, because every query goes through them.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AtomEntry {

	protected Node  node;				// Node for entry
	protected AtomFeed   feed;

	
	private void setFeed(AtomFeed value) {
		this.feed = value;
	}
	

	private void setNode(Node value) {
		this.node = value;
	}
	
	
	public URL alternateLink() {
		// A link with no rel attribute also counts as the alternate link.
		return this.urlFromQuery("atom:link[@rel='alternate' or not(@rel)]/@href");
	}
	
	
	/**
	 * Builds one Dictionary per matched node, holding that node's attribute names and values. A
	 * dictionary is only created once an attribute with a non-null name and value turns up, so a
	 * node without one adds nothing. List positions therefore need not line up with the matched
	 * nodes. Returns null, not an empty list, when nothing matches or no node yields an attribute.
	 */
	public ArrayList attributesForNodeFromQuery(String xpath) {
		Node[] matchingNodes = this.feed.nodesFromQuery(xpath, this.node);
		ArrayList array = null;
		
		if (matchingNodes != null && matchingNodes.length != 0) {
			int nodeCount = matchingNodes.length;

			array = null;
			for (int i=0; i<nodeCount; i++) {
				Node node = matchingNodes[i];
				NamedNodeMap map = node.getAttributes();
				Dictionary dict = null;

				for (int j=0; j<map.getLength(); j++) {
					Attr item = (Attr) map.item(j);
					String name = item.getName();
					String value = item.getValue();

					if (name != null && value != null) {
						if (dict == null) {
							if (array == null) {
								array = new ArrayList(nodeCount);
							}
							dict = new Dictionary();
							array.add(dict);
						}
						dict.setObject(value, name);
					}
				}
			}
		}
		
		return array;
	}
	
	
	public String author() {
		return this.stringFromQuery("atom:author/atom:name");
	}
	
	
	public ArrayList categories() {
		return this.categoriesWithScheme(null);
	}
	
	
	/**
	 * Collects the term attribute of each category element, limited to the given scheme when one
	 * is passed. Returns null, not an empty list, when no category matches.
	 */
	public ArrayList categoriesWithScheme(String scheme) {
		String     xpath = null;
		ArrayList  array = null;

		if (scheme != null) {
			xpath = String.format("atom:category[@scheme='%s']", scheme);
		} else {
			xpath = "atom:category";
		}
		
		Node[] elements = this.feed.nodesFromQuery(xpath, this.node);
		
		if (elements != null && elements.length != 0) {
			int count = elements.length;
			
			array = new ArrayList(count);
			
			for (int i=0; i<count; i++) {
				Node element = elements[i];
				array.add(this.feed.stringFromQuery("@term", element));
			}
		}
		
		return array;
	}
	
	
	public String category() {
		return this.categoryWithScheme(null);
	}
	
	
	public String categoryWithScheme(String scheme) {
		ArrayList  categories = this.categoriesWithScheme(scheme);
		String     category = null;
		
		// Takes the first term in the list; null when there are no categories.
		if (categories != null && categories.size() > 0) {
			category = (String) categories.get(0);
		}
		
		return category;
	}
	
	
	public Date dateFromQuery(String xpath) {
		return this.feed.dateFromQuery(xpath, this.node);
	}
	
	
	/**
	 * The when and ref attributes are only meaningful on tombstone elements.
	 */
	public Date deletedDate() {
		return this.dateFromQuery("@when");
	}
	
	
	/**
	 * True for tombstone elements, which the feed collects alongside ordinary entries.
	 */
	public boolean deletedEntry() {
		return this.node.getLocalName().equals("deleted-entry");
	}
	
	
	public String deletedUniqueId() {
		return this.stringFromQuery("@ref");
	}
	
	
	public AtomFeed feed() {
		return this.feed;
	}
	
	
	protected Object init() {
		return this;
	}
	
	
	/**
	 * Copies feed and node from another entry so it can be rewrapped as a subclass;
	 * OPDSFeed.entryAtIndex relies on this.
	 */
	public Object initWithEntry(AtomEntry entry) {
		return this.initWithFeed(entry.feed(), entry.node());
	}
	
	
	/**
	 * Package-private; AtomFeed.entryAtIndex is the caller.
	 */
	Object initWithFeed(AtomFeed feed, Node node) {
		this.setFeed(feed);
		this.setNode(node);
		
		return this;
	}
	
	
	public Node node() {
		return this.node;
	}
	
	
	public Date publishedDate() {
		return this.dateFromQuery("atom:published");
	}
	
	
	public URL relatedLinkOfType(String type) {
		String xpath = String.format("atom:link[@rel='related' and @type='%s']/@href", type);
		return this.urlFromQuery(xpath);
	}
	
	
	public String stringFromQuery(String xpath) {
		return this.feed.stringFromQuery(xpath, this.node);
	}
	
	
	public String summary() {
		return this.stringFromQuery("atom:summary");
	}
	
	
	public String title() {
		return this.stringFromQuery("atom:title");
	}
	
	
	public String uniqueId() {
		return this.stringFromQuery("atom:id");
	}
	
	
	public Date updatedDate() {
		return this.dateFromQuery("atom:updated");
	}
	
	
	public URL urlFromQuery(String xpath) {
		return this.feed.urlFromQuery(xpath, this.node);
	}
	
	
	public Date validityDate() {
		return this.dateFromQuery("dcterms:valid");
	}
}
