package com.altero.pugpig.net;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

/**
 * Set of filters for the global list of Documents.
 */
public class PPDocumentManagerFilters {

    /**
     * Filters for all of the documents that are considered to be currently available to the
     * user.  A document is unavailable if it is marked private, requires authorisation
     * and the current user is not authorised for it.
     *
     * @return      List of available Documents.
     */
    public static ArrayList<Document> availableDocuments() {
        // A null document list is passed through as null rather than as an empty list.
        ArrayList<Document> documents = DocumentManager.sharedManager().documents();
        if (documents == null) {
            return null;
        }

        ArrayList<Document> availableDocuments = new ArrayList<Document>();
        for (Document document : documents) {
            String attributes = document.categoryWithScheme("http://schema.pugpig.com/attributes");

            // If there are no attributes on the document then add it in as an available document
            if (attributes != null) {
                Dictionary attrDict = PPStringUtils.dictionaryFromPugpigPropertyString(attributes);
                // A document is hidden only when all of these hold: its attribute string parses,
                // it has a "private" key, it requires authorisation, and the current user is not
                // authorised for it. The "private" key counts whatever its value is.
                if (attrDict != null
                        && attrDict.objectForKey("private") != null
                        && document.requiresAuthorisation()
                        && !PPPurchasesManager.sharedManager().isCurrentlyAuthorisedFor(document)) {
                    // document is not considered to be available
                } else {
                    // Documents whose attribute string does not parse into a dictionary are
                    // treated as available.
                    availableDocuments.add(document);
                }
            } else {
                availableDocuments.add(document);
            }
        }
        return availableDocuments;
    }
}
