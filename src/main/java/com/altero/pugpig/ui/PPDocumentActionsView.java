/*
 * Creates its archive button lazily on the first layout that has both a reserved top and a size,
 * and afterwards only moves it. A tap runs whichever action is set at that moment.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.StringUtils;

/**
 * Actions on the document shown in the reader's synopsis, such as archiving it, placed below the
 * thumbnail area.
 */
public class PPDocumentActionsView extends FrameLayout {
    private Runnable archiveDocumentAction;
    private Button archiveButton;
    /**
     * Negative until setReservedThumbnailAreaWithTop is called, which keeps layoutActions from
     * running.
     */
    private float reservedTop = -1;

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
        reservedTop = top;
        layoutActions();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutActions();
    }

    /**
     * The archive button, centred one button spacing below the thumbnail area.
     */
    private void layoutActions() {
        // Called from both the setter and onSizeChanged because either may come first; this check
        // waits for the later of the two.
        if (reservedTop < 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        PPTheme theme = PPTheme.currentTheme();
        float height = theme.buttonHeight();
        float width = height * 4;
        // For example, a width of 600, height 1000, top 0.7, button height 40 and spacing 10 give
        // a 160 by 40 button at 220, 710.
        Rect frame = new Rect((getWidth() - width) * 0.5f, getHeight() * reservedTop + theme.buttonSpacing(), width, height);
        if (archiveButton == null) {
            archiveButton = theme.buttonWithName("Document.ActionButton", frame, PPColorUtils.PPColorNotSpecified);
            archiveButton.setText(StringUtils.getLocalizedString("pugpig_button_archive", "Archive"));
            archiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time, so the action may be set or replaced after the button
                    // exists.
                    if (archiveDocumentAction != null) {
                        archiveDocumentAction.run();
                    }
                }
            });
            addView(archiveButton);
        } else {
            ViewUtils.setViewFrame(archiveButton, frame);
        }
    }

    public void destroy() {
        if (archiveButton != null) {
            archiveButton.setOnClickListener(null);
        }
        removeAllViews();
        // reservedTop is kept, so a later size change builds a new button.
        archiveButton = null;
        archiveDocumentAction = null;
    }
}
