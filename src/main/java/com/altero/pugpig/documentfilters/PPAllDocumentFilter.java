/*
 * An identity filter over the storefront's documents, with a localized tab label and the fixed
 * internal name all.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/** Shows every available document. */
public class PPAllDocumentFilter extends PPDocumentFilterBase {

    @Override
    public ArrayList<Document> applyToDocuments(ArrayList<Document> documents) {
        // The caller's own list is returned rather than a copy, and a null input stays null,
        // unlike the downloaded filter.
        return documents;
    }

    @Override
    public String displayName() {
        return StringUtils.getLocalizedString("pugpig_label_filter_all", "All");
    }

    @Override
    public void initWithParameters(Dictionary params) {
        // This filter takes no parameters.
    }

    @Override
    public String internalName() {
        return "all";
    }
}
