/*
 * The contract for storefront document lists, built on Control's event dispatch so that screens
 * can register for the open event.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.net.Document;

import java.util.ArrayList;

/**
 * A storefront view showing a list of documents (grid or carousel). It sends control event 2 when
 * the user opens a document, selectedDocument() then being that document.
 */
public interface AbstractDocumentPicker extends Control {

    ArrayList documents();

    void setDocuments(ArrayList documents);

    Document selectedDocument();
}
