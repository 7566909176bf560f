/*
 * Each filter receives its config entry through initWithParameters and then turns a document list
 * into the list to show. The shown implementations keep the input order and localize displayName.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * A storefront filter: picks the documents it shows out of the available ones. Filters named in
 * the config ("Filters", key "Class") are made by name and given their config entry.
 */
public interface PPDocumentFilter {
    ArrayList<Document> applyToDocuments(ArrayList<Document> documents);

    /** Name shown on the filter's tab or menu row. */
    String displayName();

    void initWithParameters(Dictionary params);

    String internalName();
}
