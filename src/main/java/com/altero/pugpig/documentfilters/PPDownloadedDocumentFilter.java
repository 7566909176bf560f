/*
 * A storefront filter that builds a new list of the documents whose download has finished, keeping
 * their input order.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/** Shows the documents that are downloaded: ready (state 5) or ready with an update available (1). */
public class PPDownloadedDocumentFilter extends PPDocumentFilterBase {

    @Override
    public ArrayList<Document> applyToDocuments(ArrayList<Document> documents) {
        ArrayList<Document> result = new ArrayList<Document>();
        // A null input yields an empty list rather than null.
        if (documents != null) {
            for (Document document : documents) {
                // Documents that are not downloaded (0), downloading (3, 4) or removed (6) are
                // left out; state() is read on each test.
                if (document.state() == 5 || document.state() == 1) {
                    result.add(document);
                }
            }
        }
        return result;
    }

    @Override
    public String displayName() {
        return StringUtils.getLocalizedString("pugpig_label_filter_downloaded", "Downloaded");
    }

    @Override
    public void initWithParameters(Dictionary params) {
        // This filter takes no parameters.
    }

    @Override
    public String internalName() {
        return "downloaded";
    }
}
