/*
 * Extends an Atom entry with OPDS catalogue accessors. These cover acquisition, purchase, image
 * and thumbnail links chosen by rel value and optionally MIME type, plus an issued date and a
 * draft flag. The app and dcterms prefixes queried here are registered by OPDSFeed.initWithData,
 * which is where these entries come from.
 */
package com.altero.pugpig.container;

import java.net.URL;
import java.util.Date;

public class OPDSEntry extends AtomEntry {

	public URL acquisitionBuyLink() {
		return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/acquisition/buy']/@href");
	}
	
	
	public URL acquisitionBuyLinkOfType(String mime) {
		String xpath = String.format("atom:link[@rel='http://opds-spec.org/acquisition/buy' and @type='%s']/@href", mime);
		return super.urlFromQuery(xpath);
	}
	
	
	public URL acquisitionLink() {
		return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/acquisition']/@href");
	}
	
	
	public URL acquisitionLinkOfType(String mime) {
		String xpath = String.format("atom:link[@rel='http://opds-spec.org/acquisition' and @type='%s']/@href", mime);
		return super.urlFromQuery(xpath);
	}
	
	
	public boolean draft() {
		String value = super.stringFromQuery("app:control/app:draft");
		// True only when the draft text equals yes, ignoring case; a missing element gives false.
		return value != null && value.compareToIgnoreCase("yes") == 0;
	}
	
	
	public URL imageLink() {
		return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/image']/@href");
	}
	
	
	@Override
	protected Object init() {
		return super.init();
	}
	
	
	public Date issuedDate() {
		return super.dateFromQuery("dcterms:issued");
	}
	
	
	public URL thumbnailLink() {
		return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/image/thumbnail']/@href");
	}
}
