/*
 * A share service limited to the one package named in canShare. It is offered only for a valid
 * page that has a web URL, and getIntents puts that URL as the text of the intents canShare found.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares the current page to Facebook. The Facebook app posts a link and takes no text of ours,
 * so only a page with an external URL is offered, and that URL is all that is sent.
 */
public class FacebookSharing extends DocumentSharingBase implements DocumentSharingDelegate {

    private List<Intent> resolvedPackages;
    private PagedDocControl pageControl;

    public FacebookSharing(PagedDocControl documentControls) {
        super();
        pageControl = documentControls;
    }

    @Override
    public boolean canShare() {
        resolvedPackages = null;
        DocumentDataSource dataSource = pageControl.dataSource();
        if (dataSource instanceof DocumentExtendedDataSource
                && pageControl.pageNumber() >= 0 && pageControl.pageNumber() < dataSource.numberOfPages()
                && getExternalURL(pageControl).length() > 0) {
            // Plain-text ACTION_SEND resolvers, limited to that one package. The list is kept for
            // getIntents.
            resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain", "com.facebook.katana");
        }
        return resolvedPackages != null && resolvedPackages.size() > 0;
    }

    @Override
    public List<Intent> getIntents() {
        List<Intent> result = new ArrayList<Intent>();
        for (Intent intent : resolvedPackages) {
            // These are the intents canShare stored, so each call adds the extra to those same
            // objects.
            intent.putExtra(Intent.EXTRA_TEXT, getExternalURL(pageControl));
            result.add(intent);
        }
        return result;
    }
}
