package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Actions on the document shown in the reader's synopsis, such as archiving it, placed below the
 * thumbnail area.
 */
public class PPDocumentActionsView extends FrameLayout {
    private Runnable archiveDocumentAction;

    public PPDocumentActionsView(Context context) {
        super(context);
    }

    public void setArchiveDocumentAction(Runnable archiveDocumentAction) {
        this.archiveDocumentAction = archiveDocumentAction;
    }

    /**
     * The actions go below this fraction of the height, where the thumbnail area ends.
     */
    public void setReservedThumbnailAreaWithTop(float top) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void destroy() {
        throw new UnsupportedOperationException("unwritten");
    }
}
