/*
 * Lets a table of contents move the reader to the page a token identifies.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * The reader screen, as seen by a table of contents provider.
 */
public interface PPContentViewTableOfContentsInterface {

    void selectPageWithToken(PPUniquePageToken uniquePageToken);
}
