/*
 * Builds one filter per distinct category group found in the available documents, and each filter
 * keeps only the documents that carry its group. A category counts only when its scheme has the
 * filter-group prefix. keyFromCategory joins the scheme's URL fragment and the category term with
 * "~#~". That key is the filter's internal name and the value matched by applyToDocuments and
 * documentMatchesFilterNames. Filters are made either by addDynamicFiltersToManager or by
 * initWithParameters.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

///** Filtering by category/group. */
public class PPGroupedDocumentFilter extends PPDocumentFilterBase {
	private String filterName;
	private String label;
	
	// Add a filter for each category group found in the available documents to the filter manager
	public static boolean addDynamicFiltersToManager(PPDocumentPickerFilterManager mgr) {
		// Maps each group key to its label; the first category seen for a key sets the label, and
		// later duplicates are skipped.
		Map<String, String> map = new HashMap<String, String>();
		List<Document> docs = PPDocumentManagerFilters.availableDocuments();
		
		for(Document currDoc : docs) {
			if (currDoc.categories() != null) {
				for (Dictionary dict : (ArrayList<Dictionary>)currDoc.categories()) {
					String filterName = keyFromCategory(dict);
					if (filterName != null && !map.containsKey(filterName)) {
		                String label = (String)dict.objectForKey("label");
		                // With no explicit label, the text after the first "~#~" is used, e.g. key
		                // "section~#~News" gives "News".
		                if (label == null) {
		                	int hashind = filterName.indexOf("~#~");
		                	if (hashind == -1) {
		                		label = filterName;
		                	} else {
		                		hashind += 3;
		                		label = filterName.substring(hashind);
		                	}
		                }
	
						map.put(filterName, label);
					}
				}
			}
		}
		// Keys are sorted as strings, so filters reach the manager in key order, not label order.
		List<String> keys = Collections.list(Collections.enumeration(map.keySet()));
		Collections.sort(keys);
		
		for (String key : keys) {
			PPGroupedDocumentFilter filter = new PPGroupedDocumentFilter();
	        filter.init(map.get(key), key);
	        mgr.addFilter(filter);
		}
		
		// True only when at least one filter was added.
		return keys.size() > 0;
	}

	/**
	 * True when any category of the document yields a key in filterNames; a null document or null
	 * categories gives false.
	 */
	public static boolean documentMatchesFilterNames(Document doc, ArrayList<String> filterNames) {
		boolean allowed = false;
		if (doc != null && doc.categories() != null) {
			for (Dictionary dict : (ArrayList<Dictionary>)doc.categories()) {
				String filterName = keyFromCategory(dict);
				if (filterName != null && filterNames.contains(filterName)) {
					allowed = true;
					break;
				}
			}
		}

		return allowed;
	}
	
	private void init(String label_, String filterName_) {
		label = label_;
		filterName = filterName_;		
	}
	
	/**
	 * Returns null unless the scheme has the filter-group prefix and a "term" is present. When the
	 * scheme yields no URL or no fragment, the fragment part is "", so term "News" becomes
	 * "~#~News".
	 */
	private static String keyFromCategory(Dictionary dict) {
		String result = null;
		String scheme = (String)dict.objectForKey("scheme");
		if (scheme != null && scheme.startsWith("http://schema.pugpig.com/filtergroup")) {
            URL schemeURL = URLUtils.URLWithString(scheme);

            // The part that determine the filter hierarchy is in the fragment of the scheme.
            // that's the bit after the # at the end.
            String schemePath = (schemeURL == null) ? "" : schemeURL.getRef();
            if (schemePath == null) {
                schemePath = "";
            }
            
            result = (String)dict.objectForKey("term");
            if (result != null) {
            	result = schemePath + "~#~" + result;
            }
		}
		
		return result;
	}

	// Keep only the documents that have a category matching this filter.
	@Override
	public ArrayList<Document> applyToDocuments(ArrayList<Document> unfiltered) {
		ArrayList<Document> result = new ArrayList<Document>();
		for (Document currDoc : unfiltered) {
			if (currDoc.categories() != null) {
				for (Dictionary dict : (ArrayList<Dictionary>)currDoc.categories()) {
					String filterName = keyFromCategory(dict);
					// A document is added at most once, at its first matching category.
					if (filterName != null && filterName.equals(this.filterName)) {
						result.add(currDoc);
						break;
					}
				}
			}
		}
		return result;
	}

	// The "label" is whats shown for this filter. This is just the term after the # character
	@Override
	public String displayName() {
		// Label "a#b" displays as "b"; a label without '#' is shown whole.
		int hashIndex = label.indexOf('#');
		if(hashIndex == -1) {
			return label;
		}
		
		return label.substring(hashIndex + 1);
	}
	
	@Override
	public void initWithParameters(Dictionary params) {
		// init takes the label first and the key second.
		init((String)params.objectForKey("Label"), (String)params.objectForKey("Key"));
	}
	
	@Override
	public String internalName() {
		return filterName;
	}
}
