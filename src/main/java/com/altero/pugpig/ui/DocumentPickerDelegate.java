/*
 * Callbacks a document picker makes on its delegate for each document cell: after its controls are
 * added, when it is removed, before it is drawn at an offset from the focused position, and after
 * it is refreshed.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

/**
 * Told by a document picker about the cell of each document.
 */
public interface DocumentPickerDelegate {

    void documentPickerDidAddControlsForDocument(AbstractDocumentPicker picker, Document document, View documentView);

    /**
     * @return true to let the picker remove the cell from its parent
     */
    boolean documentPickerDidRemoveDocument(AbstractDocumentPicker picker, Document document, View documentView);

    /**
     * @param offset the cell's distance from the focused position, in items (0 when focused)
     */
    void documentPickerWillRenderDocument(AbstractDocumentPicker picker, Document document, View documentView, float offset);

    void documentPickerDidRefreshDocument(AbstractDocumentPicker picker, Document document, View documentView);
}
