/*
 * The catch-all share service. canShare finds every activity accepting plain-text ACTION_SEND and
 * keeps the targeted intents. getIntents fills each one with a subject and text built from the
 * formats set beforehand, the page title and web URL, and the session image.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;
import java.util.List;

/** Shares the current page with any other app that accepts it. */
public class GenericSharing extends DocumentSharingBase implements DocumentSharingDelegate {

    private List<Intent> resolvedPackages;
    private PagedDocControl pageControl;
    private String subjectFormat;
    private String textFormat;

    public GenericSharing(PagedDocControl documentControls) {
        super();
        pageControl = documentControls;
    }

    /** Every app taking plain text; only for a page of an extended data source. */
    @Override
    public boolean canShare() {
        resolvedPackages = null;
        DocumentDataSource dataSource = pageControl.dataSource();
        if (dataSource instanceof DocumentExtendedDataSource
                && pageControl.pageNumber() >= 0 && pageControl.pageNumber() < dataSource.numberOfPages()) {
            // With no package filter, the list can include every app that takes text, mail apps
            // too.
            resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain");
        }
        return resolvedPackages != null && resolvedPackages.size() > 0;
    }

    /** Subject and text from their formats (%title%, %url%), and the shared image when there is one. */
    @Override
    public List<Intent> getIntents() {
        String title = getPageTitle(pageControl);
        String url = getExternalURL(pageControl);
        // Both formats must be set before this call. The title is left whole (limit 0), and %url%
        // becomes an empty string when the page has no web URL.
        String subject = stringReplaceWithSizeLimit(subjectFormat, "title", title, 0).replace("%url%", url);
        String text = stringReplaceWithSizeLimit(textFormat, "title", title, 0).replace("%url%", url);
        Uri image = sharedImageUri(pageControl);

        List<Intent> result = new ArrayList<Intent>();
        // Extras go onto the intents kept by canShare. A repeated getIntents without a new
        // canShare overwrites the extras on the same objects.
        for (Intent intent : resolvedPackages) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // The stream extra is added only when an image was produced, and the intent's type
            // stays text/plain.
            if (image != null) {
                intent.putExtra(Intent.EXTRA_STREAM, image);
            }
            result.add(intent);
        }
        return result;
    }

    public void setSubjectFormat(String format) {
        subjectFormat = format;
    }

    public void setTextFormat(String format) {
        textFormat = format;
    }
}
