package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.ui.PagedDocControl;

import java.util.List;

/** Shares the current page to Facebook. */
public class FacebookSharing extends DocumentSharingBase implements DocumentSharingDelegate {

    private PagedDocControl pageControl;

    public FacebookSharing(PagedDocControl documentControls) {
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
}
