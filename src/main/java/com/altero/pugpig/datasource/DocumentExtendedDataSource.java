/*
 * Per-page metadata lookups, all addressed by the same page numbers as the base interface.
 * KGFilteredDataSource implements them by forwarding to another instance after remapping, and
 * answers null outside its range. The two propertiesForPageNumber forms differ in taking a scheme
 * and in returning a Dictionary or an ArrayList.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * A data source that also knows each page's metadata: title, section, author, links and
 * properties.
 */
public interface DocumentExtendedDataSource extends DocumentDataSource {

    String authorForPageNumber(int pageNumber);

    Date dateForPageNumber(int pageNumber);

    URL externalURLForPageNumber(int pageNumber);

    URL linkForPageNumber(int pageNumber, String rel);

    ArrayList<URL> linksForPageNumber(int pageNumber, String rel);

    String pageTypeForPageNumber(int pageNumber);

    Dictionary propertiesForPageNumber(int pageNumber);

    ArrayList propertiesForPageNumber(int pageNumber, String scheme);

    Dictionary relatedLinksForPageNumber(int pageNumber);

    String sectionForPageNumber(int pageNumber);

    String summaryForPageNumber(int pageNumber);

    String titleForPageNumber(int pageNumber);

    String uniqueIdForPageNumber(int pageNumber);
}
