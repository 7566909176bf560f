package com.altero.pugpig.ui;

import java.net.URL;

/**
 * Told about taps on links in the pages of a PagedDocControl.
 */
public interface PagedDocControlDelegate {

    /**
     * A pugpig: command URL was requested by a page.
     */
    void documentDidExecuteCommand(PagedDocControl pagedDocControl, URL url);

    /**
     * Any other link; returns true when the delegate has handled it.
     */
    boolean documentDidClickLink(PagedDocControl pagedDocControl, URL url);
}
