/*
 * Presents a subset of another extended data source as a data source of its own. The constructor
 * asks the predicate about each wrapped page and records the kept page numbers. Each per-page call
 * then maps the filtered number to the wrapped one through unfilteredPageNumber and forwards it,
 * or answers null for a number outside the list. The mapping is fixed at construction, so pages
 * the wrapped source gains or loses later are not reflected; KGFilteredImageStore reuses the same
 * mapping.
 */
package com.altero.pugpig.data_source_filter;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSourceUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * The pages of another data source that pass a predicate, in their original order. The predicate
 * is run over every page once, when this is made.
 */
public class KGFilteredDataSource implements DocumentExtendedDataSource {

    public interface FilterPredicate {
        boolean apply(DocumentExtendedDataSource dataSource, int pageNumber);
    }

    /**
     * Held by reference and read live for page data, though the list of kept pages never changes.
     */
    private final DocumentExtendedDataSource dataSource;
    // Page numbers in dataSource of the pages kept, ascending.
    private final ArrayList<Integer> pageNumbers = new ArrayList<Integer>();

    public KGFilteredDataSource(DocumentExtendedDataSource dataSource, FilterPredicate predicate) {
        this.dataSource = dataSource;
        // numberOfPages is read once, and the predicate is called for pages 0 to n-1 in order.
        int numberOfPages = dataSource.numberOfPages();
        for (int pageNumber = 0; pageNumber < numberOfPages; pageNumber++) {
            if (predicate.apply(dataSource, pageNumber)) {
                pageNumbers.add(pageNumber);
            }
        }
    }

    /**
     * The page's number in the unfiltered data source, or -1 when it is not a page of this one.
     */
    int unfilteredPageNumber(int pageNumber) {
        // Example: with kept pages [1, 3, 4], filtered page 1 maps to 3, while filtered page 3 or
        // -2 gives -1.
        if (pageNumber < 0 || pageNumber >= pageNumbers.size()) {
            return -1;
        }
        return pageNumbers.get(pageNumber);
    }

    /**
     * The page's Atom entry; null when the unfiltered source has no entries.
     */
    public AtomEntry entryForPageNumber(int pageNumber) {
        int page = unfilteredPageNumber(pageNumber);
        // The wrapped page number is passed with the wrapped source, so the entry is looked up in
        // the wrapped source's numbering.
        return (page == -1) ? null : PPDataSourceUtils.entryForPageNumber(dataSource, page);
    }

    @Override
    public int numberOfPages() {
        return pageNumbers.size();
    }

    /**
     * Maps the other way by searching the kept list: with kept pages [1, 3, 4], a URL on wrapped
     * page 4 gives 2. The search is linear in the number of kept pages.
     */
    @Override
    public int pageNumberForURL(URL url) {
        // indexOf gives -1 both for a URL the source lacks and for a page filtered out.
        return pageNumbers.indexOf(dataSource.pageNumberForURL(url));
    }

    @Override
    public URL urlForPageNumber(int pageNumber) {
        // Every per-page getter from here on maps the page the same way and returns null without
        // asking the wrapped source when the number is out of range.
        int page = unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : dataSource.urlForPageNumber(page);
    }

    @Override
    public String authorForPageNumber(int pageNumber) {
        int page = unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : dataSource.authorForPageNumber(page);
    }

    @Override
    public Date dateForPageNumber(int pageNumber) {
        int page = unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : dataSource.dateForPageNumber(page);
    }

    @Override
    public URL externalURLForPageNumber(int pageNumber) {
        int page = unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : dataSource.externalURLForPageNumber(page);
    }

    @Override
    public URL linkForPageNumber(int pageNumber, String rel) {
        int page = unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : dataSource.linkForPageNumber(page, rel);
    }

    @Override
    public ArrayList<URL> linksForPageNumber(int pageNumber, String rel) {
        int page = unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : dataSource.linksForPageNumber(page, rel);
    }

    @Override
    public String pageTypeForPageNumber(int pageNumber) {
        int page = unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : dataSource.pageTypeForPageNumber(page);
    }

    @Override
    public Dictionary propertiesForPageNumber(int pageNumber) {
        int page = unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : dataSource.propertiesForPageNumber(page);
    }

    @Override
    public ArrayList propertiesForPageNumber(int pageNumber, String scheme) {
        int page = unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : dataSource.propertiesForPageNumber(page, scheme);
    }

    @Override
    public Dictionary relatedLinksForPageNumber(int pageNumber) {
        int page = unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : dataSource.relatedLinksForPageNumber(page);
    }

    @Override
    public String sectionForPageNumber(int pageNumber) {
        int page = unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : dataSource.sectionForPageNumber(page);
    }

    @Override
    public String summaryForPageNumber(int pageNumber) {
        int page = unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : dataSource.summaryForPageNumber(page);
    }

    @Override
    public String titleForPageNumber(int pageNumber) {
        int page = unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : dataSource.titleForPageNumber(page);
    }

    @Override
    public String uniqueIdForPageNumber(int pageNumber) {
        int page = unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : dataSource.uniqueIdForPageNumber(page);
    }
}
