package com.altero.pugpig.ui;

import java.util.ArrayList;

/**
 * A storefront view showing a list of documents (grid or carousel).
 */
public interface AbstractDocumentPicker {

    ArrayList documents();

    void setDocuments(ArrayList documents);
}
