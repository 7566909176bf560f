/*
 * The email share service. canShare looks up the mail apps and remembers them. getIntents then
 * builds one targeted ACTION_SEND message per remembered app from the subject and body formats,
 * the page title and web URL, and the session's shared image. The formats must be set, and
 * canShare must have succeeded, before getIntents is called.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;
import java.util.List;

/** Shares the current page by email. */
public class EmailSharing extends DocumentSharingBase implements DocumentSharingDelegate {

    private List<ResolveInfo> emailApps;
    private PagedDocControl pageControl;
    private String subjectFormat;
    private String bodyFormat;

    public EmailSharing(PagedDocControl documentControls) {
        super();
        pageControl = documentControls;
    }

    /**
     * The apps that handle mailto: links, as PPSharingUtils.composeEmail finds them; only for a
     * page of an extended data source.
     */
    @Override
    public boolean canShare() {
        emailApps = null;
        DocumentDataSource dataSource = pageControl.dataSource();
        if (dataSource instanceof DocumentExtendedDataSource
                && pageControl.pageNumber() >= 0 && pageControl.pageNumber() < dataSource.numberOfPages()) {
            // ACTION_SENDTO with a mailto: URI resolves only to apps that handle email addresses,
            // unlike plain-text ACTION_SEND, which many apps accept.
            Intent query = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            emailApps = Application.context().getPackageManager().queryIntentActivities(query, 0);
        }
        // Each call overwrites the remembered list, so getIntents uses the apps from the latest
        // check.
        return emailApps != null && emailApps.size() > 0;
    }

    /**
     * One message per email app: subject and body from their formats (%title%, %url%), and the
     * shared image attached when there is one.
     */
    @Override
    public List<Intent> getIntents() {
        String title = getPageTitle(pageControl);
        String url = getExternalURL(pageControl);
        // A limit of 0 leaves the title whole. %url% is replaced afterwards, over the text that
        // already has the title in it.
        String subject = stringReplaceWithSizeLimit(subjectFormat, "title", title, 0).replace("%url%", url);
        String body = stringReplaceWithSizeLimit(bodyFormat, "title", title, 0).replace("%url%", url);
        Uri image = sharedImageUri(pageControl);

        List<Intent> result = new ArrayList<Intent>();
        for (ResolveInfo app : emailApps) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type marks the intent as an email message, and the explicit
            // component picks which mail app receives it.
            intent.setType("message/rfc822");
            intent.setPackage(app.activityInfo.packageName);
            intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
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

    public void setBodyFormat(String format) {
        bodyFormat = format;
    }
}
