package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.ui.PagedDocControl;

import java.util.List;

/** Shares the current page by email. */
public class EmailSharing extends DocumentSharingBase implements DocumentSharingDelegate {

    private PagedDocControl pageControl;
    private String subjectFormat;
    private String bodyFormat;

    public EmailSharing(PagedDocControl documentControls) {
        super();
        pageControl = documentControls;
    }

    @Override
    public boolean canShare() {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public List<Intent> getIntents() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setSubjectFormat(String format) {
        subjectFormat = format;
    }

    public void setBodyFormat(String format) {
        bodyFormat = format;
    }
}
