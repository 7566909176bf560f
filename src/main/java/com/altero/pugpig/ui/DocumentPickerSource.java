package com.altero.pugpig.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.altero.pugpig.net.Document;

import java.util.ArrayList;

/**
 * Builds and updates one cell per document for a picker, and tells its delegate. A cell holds,
 * by Integer tag: 1 the cover container (FixedAbsoluteLayout) with 2 the cover ImageView, 3 the
 * name Label, 4 the action Button, 5 a ProgressView, 6 an ActivityIndicatorView.
 */
public class DocumentPickerSource {

    private DocumentPickerSourceDelegate delegate;
    private Context context;
    private ArrayList documents;

    public Object init() {
        return this;
    }

    public void setDelegate(DocumentPickerSourceDelegate delegate) {
        this.delegate = delegate;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ArrayList documents() {
        return documents;
    }

    /**
     * Adds cells for new documents and removes those of documents no longer listed.
     */
    public void setDocuments(ArrayList documents) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void renderDocuments() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void refreshDocuments() {
        throw new UnsupportedOperationException("unwritten");
    }

    /**
     * The document of a cell, given the cell's cover container or action button.
     */
    public Document documentForView(View view) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void refreshButton(Button button, Document document) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setPriorityDocument(Document document) {
        throw new UnsupportedOperationException("unwritten");
    }
}
