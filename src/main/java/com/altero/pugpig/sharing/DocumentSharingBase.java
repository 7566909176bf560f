/*
 * Common helpers for the share services: finding the activities that accept a share intent,
 * filling %key% templates, and reading the current page's title and web URL from an extended data
 * source. It also produces the one image file attached to a share. The attachment settings and
 * cached URI are static, so all services in a session share one image, written by the first
 * service that asks for it.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared parts of the sharing services. The image attached to a share is made once per share
 * session (ShareManager resets it), from the page link named by attachLinkRelation or else, when
 * attachSnapshot is set, from a snapshot of the page.
 */
public abstract class DocumentSharingBase {
    /** Link relation of the page link whose image is attached; null for none. */
    static String attachLinkRelation;
    /** Whether a snapshot of the page is attached when no link relation is set. */
    static boolean attachSnapshot;

    /**
     * Static and shared by every service. Null means the image is not produced yet, or nothing
     * could be produced, in which case the next call tries again.
     */
    private static Uri cachedImageUri;

    public DocumentSharingBase() {
    }

    static void resetCachedImage() {
        cachedImageUri = null;
    }

    /**
     * Activities that handle the action for the MIME type, each as an intent with package and
     * component set; only those of the given packages when any are given.
     */
    protected List<Intent> buildPackageList(String action, String mime, String... packages) {
        // With no packages given, the list is empty and every resolver is kept.
        List<String> wanted = Arrays.asList(packages);
        Intent query = new Intent(action);
        query.setType(mime);

        List<Intent> result = new ArrayList<Intent>();
        List<ResolveInfo> resolvers = Application.context().getPackageManager().queryIntentActivities(query, 0);
        for (ResolveInfo resolver : resolvers) {
            String pkg = resolver.activityInfo.packageName;
            if (wanted.isEmpty() || wanted.contains(pkg)) {
                // Each result is a fresh intent aimed at one component, so the share sheet can
                // list it as its own entry and callers can add extras to it.
                Intent intent = new Intent(action);
                intent.setType(mime);
                intent.setPackage(pkg);
                intent.setClassName(pkg, resolver.activityInfo.name);
                result.add(intent);
            }
        }
        return result;
    }

    /** Replaces "%key%" in format by value (null as empty), cut to maxLength characters when maxLength > 0. */
    protected String stringReplaceWithSizeLimit(String format, String key, String value, int maxLength) {
        if (value == null) {
            value = "";
        }
        // Only the value is truncated, not the result. Format "Read %title%" with title "Harbour
        // Lights" and maxLength 7 gives "Read Harbour".
        if (maxLength > 0 && value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
        // Every occurrence of this placeholder is replaced, and other placeholders are left as
        // written.
        return format.replace("%" + key + "%", value);
    }

    /** Title of the current page, or null when the data source has none. */
    protected String getPageTitle(PagedDocControl pageControl) {
        DocumentDataSource dataSource = pageControl.dataSource();
        if (dataSource instanceof DocumentExtendedDataSource) {
            // Other data sources have no titles, so callers get null, which
            // stringReplaceWithSizeLimit turns into an empty string.
            return ((DocumentExtendedDataSource) dataSource).titleForPageNumber(pageControl.pageNumber());
        }
        return null;
    }

    /** External (web) URL of the current page, or "" when it has none. */
    protected String getExternalURL(PagedDocControl pageControl) {
        DocumentDataSource dataSource = pageControl.dataSource();
        if (dataSource instanceof DocumentExtendedDataSource) {
            URL url = ((DocumentExtendedDataSource) dataSource).externalURLForPageNumber(pageControl.pageNumber());
            if (url != null) {
                return url.toString();
            }
        }
        // Returns an empty string rather than null, so callers can replace %url% directly and test
        // length().
        return "";
    }

    /** Shareable URI of the image attached to this share session, or null. */
    protected Uri sharedImageUri(PagedDocControl pageControl) {
        if (cachedImageUri == null) {
            // A null path means the sharing directory could not be created. No image is made, null
            // is returned, and the next call retries.
            String path = FileSharingProvider.getSharedFilePath();
            if (path != null) {
                // The shared file lives at one fixed path, so a file left from an earlier share is
                // deleted first. A failed write then cannot hand out the old image.
                FileManager.removeItemAtPath(path);
                boolean written = false;
                DocumentDataSource dataSource = pageControl.dataSource();
                // The linked image is tried first, and its bytes are loaded from the URL before
                // this method returns.
                if (attachLinkRelation != null && dataSource instanceof DocumentExtendedDataSource) {
                    URL link = ((DocumentExtendedDataSource) dataSource).linkForPageNumber(pageControl.pageNumber(), attachLinkRelation);
                    byte[] data = link == null ? null : DataUtils.dataWithContentsOfURL(link);
                    written = data != null && DataUtils.writeToFile(data, path);
                }
                // the page as the reader shows it
                if (!written && attachSnapshot && pageControl.getWidth() > 0 && pageControl.getHeight() > 0) {
                    // Only reached when no linked image was written, and a view not yet laid out
                    // gives no snapshot. The bitmap is the view's full size at 4 bytes per pixel,
                    // so a 1080 by 1920 view needs about 8.3 MB.
                    Bitmap snapshot = Bitmap.createBitmap(pageControl.getWidth(), pageControl.getHeight(), Bitmap.Config.ARGB_8888);
                    pageControl.draw(new Canvas(snapshot));
                    // PNG is lossless, so the quality value of 100 has no effect.
                    written = BitmapUtils.writeToFile(snapshot, path, Bitmap.CompressFormat.PNG, 100);
                }
                if (written) {
                    // The URI names the fixed file rather than this particular image, so a later
                    // write replaces what receivers read.
                    cachedImageUri = FileSharingProvider.getSharedFileUri();
                } else {
                    PPLog.Log("No image to attach to the share");
                }
            }
        }
        return cachedImageUri;
    }
}
