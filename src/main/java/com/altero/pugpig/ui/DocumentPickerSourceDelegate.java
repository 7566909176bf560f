/*
 * Each callback passes the source, the document and that document's cell view.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

/**
 * Told by a {@link DocumentPickerSource} as it adds, removes, renders and refreshes the cell of
 * each document.
 */
public interface DocumentPickerSourceDelegate {

    void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource documentPickerSource, Document document, View documentView);

    /**
     * The source never adds a cell to a parent view or removes one from it; that is left to the
     * receiver.
     */
    void documentPickerSourceDidRemoveDocument(DocumentPickerSource documentPickerSource, Document document, View documentView);

    /**
     * Called before the source reads the cell's visibility to decide whether to queue its cover.
     */
    void documentPickerSourceWillRenderDocument(DocumentPickerSource documentPickerSource, Document document, View documentView);

    void documentPickerSourceDidRefreshDocument(DocumentPickerSource documentPickerSource, Document document, View documentView);
}
