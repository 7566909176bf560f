/*
 * Shares the current page of a paged document with a fixed set of Twitter client packages. The
 * text comes from a tweet format holding the page title and external URL, and a page image is
 * attached where the client allows it. canShare fills the package list only when the current page
 * number is below the page count and the data source is a DocumentExtendedDataSource, and
 * getIntents depends on that list.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.os.Build;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;
import java.util.List;

public class TwitterSharing extends DocumentSharingBase implements DocumentSharingDelegate {
    
    private List<Intent> resolvedPackages;
    private PagedDocControl pageControl;
    private String tweetFormat;
    
    public TwitterSharing(PagedDocControl documentControls) {
        super();
        
        pageControl = documentControls;
        tweetFormat = "%title%";
    }
    
    @Override
    public boolean canShare() {
        
        DocumentDataSource dataSource = pageControl.dataSource();
        
        // only when the current page is within the document
        if (pageControl.pageNumber() < dataSource.numberOfPages()) {
            if (dataSource instanceof DocumentExtendedDataSource) {
                // The four package names are passed to buildPackageList alongside the action and
                // MIME type.
                resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain", "com.twitter.android", "com.levelup.touiteur", "com.twidroid", "com.handmark.tweetcaster");
            }
        }
        
        // If either check fails, a list built by an earlier call stays in place and is still
        // counted.
        return resolvedPackages != null && resolvedPackages.size() > 0;
    }
    
    @Override
    public List<Intent> getIntents() {
        List<Intent> result = new ArrayList<Intent>();
        for (Intent intent : resolvedPackages) {
            String pkg = intent.getPackage();
            String cls = intent.getComponent().getClassName();
            
            // for com.twidroid only the SendTweet activity is used
            // ignore the others
            if (pkg.equals("com.twidroid")
                    && !cls.equals("com.twidroid.activity.SendTweet")) {
                continue;
            }
            
            boolean canAttachImage = true;
            
            // no image attachment for the Twitter app on Honeycomb
            if (pkg.equals("com.twitter.android")
                    && (Build.VERSION.SDK_INT ==  Build.VERSION_CODES.HONEYCOMB
                    ||  Build.VERSION.SDK_INT ==  Build.VERSION_CODES.HONEYCOMB_MR1
                    ||  Build.VERSION.SDK_INT ==  Build.VERSION_CODES.HONEYCOMB_MR2)
                    ) {
                canAttachImage = false;
            }
            
            // With the format "%title% %url%", the title goes in through the size-limited replace
            // and then the external URL through a plain replace, giving "Page title" followed by
            // the URL.
            intent.putExtra(Intent.EXTRA_TEXT, stringReplaceWithSizeLimit(tweetFormat, "title", getPageTitle(pageControl), 0).replace("%url%", getExternalURL(pageControl)));
            
            if (canAttachImage == true && sharedImageUri(pageControl) != null) {
                intent.putExtra(Intent.EXTRA_STREAM, sharedImageUri(pageControl));
            }
            
            result.add(intent);
        }
        return result;
    }
    
    /**
     * Takes effect the next time getIntents builds intents.
     */
    public void setTweetFormat(String format) {
        tweetFormat = format;
    }
    
    public String tweetFormat() {
        return tweetFormat;
    }
    
}
