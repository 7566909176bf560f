/*
 * Answers per-page questions about a document data source for the table of contents, sharing,
 * scrapbooking and Atom entries. Most checks start from extendedPage, which gives back the
 * extended data source only for an in-range page of one. Pages of a plain data source, or page
 * numbers outside the document, therefore give false or null. Page flags come from the page's
 * categories in the attributes scheme, parsed into a Dictionary and tested only for whether a key
 * is present. Atom entries are reached by looking up entryForPageNumber by reflection, so any data
 * source class can offer them without a shared type.
 */
package com.altero.pugpig.util;

import android.text.TextUtils;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class PPDataSourceUtils {

    /** Page categories of this scheme hold property strings ("noscrapbook", ...), as documents' do. */
    private static final String AttributesScheme = "http://schema.pugpig.com/attributes";

    /** Link relations of a page's own image, in the order they are preferred for sharing. */
    private static final String[] ShareImageRelations = {"http://opds-spec.org/image", "http://opds-spec.org/image/thumbnail"};

    /** The data source as an extended one when the page is one of its pages, else null. */
    private static DocumentExtendedDataSource extendedPage(DocumentDataSource dataSource, int pageNumber) {
        // Bounds the page as well as the type: with 10 pages, -1 and 10 both give null, so callers
        // answer false or null without asking the data source.
        if (dataSource instanceof DocumentExtendedDataSource && pageNumber >= 0 && pageNumber < dataSource.numberOfPages()) {
            return (DocumentExtendedDataSource) dataSource;
        }
        return null;
    }

    /** The page's attributes, from all its categories of the attributes scheme; empty when it has none. */
    private static Dictionary pageAttributes(DocumentExtendedDataSource dataSource, int pageNumber) {
        // Terms from every category of the scheme are joined with ";" before parsing, so two
        // categories "noscrapbook" and "notoc" read as one property string.
        ArrayList terms = dataSource.propertiesForPageNumber(pageNumber, AttributesScheme);
        return terms == null ? new Dictionary() : PPStringUtils.dictionaryFromPugpigPropertyString(TextUtils.join(";", terms));
    }

    /**
     * getMethod finds only public methods, inherited ones included; a data source without the
     * method, or a null one, gives null.
     */
    private static Method entryMethod(DocumentDataSource dataSource) {
        if (dataSource == null) {
            return null;
        }
        try {
            return dataSource.getClass().getMethod("entryForPageNumber", int.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * True when the data source has a public entryForPageNumber(int), as Atom feed sources do.
     */
    public static boolean implementsEntryForPageNumber(DocumentDataSource dataSource) {
        return entryMethod(dataSource) != null;
    }

    /**
     * The Atom entry of the page, or null when the data source has none.
     */
    public static AtomEntry entryForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        Method method = entryMethod(dataSource);
        // Whatever the reflective call returns is cast to AtomEntry.
        return method == null ? null : (AtomEntry) Dispatch.invokeMethod(method, dataSource, pageNumber);
    }

    /**
     * A page is hidden from the table of contents when its attributes have a "notoc" key, whatever
     * its value; non-extended sources and out-of-range pages are never hidden.
     */
    public static boolean shouldHidePageNumberInToC(DocumentDataSource dataSource, int pageNumber) {
        DocumentExtendedDataSource extended = extendedPage(dataSource, pageNumber);
        ArrayList terms = extended == null ? null : extended.propertiesForPageNumber(pageNumber, AttributesScheme);
        if (terms == null) {
            return false;
        }
        Dictionary attributes = PPStringUtils.dictionaryFromPugpigPropertyString(TextUtils.join(";", terms));
        return attributes.objectForKey("notoc") != null;
    }

    public static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        DocumentExtendedDataSource extended = extendedPage(dataSource, pageNumber);
        if (extended == null) {
            return false;
        }
        String title = extended.titleForPageNumber(pageNumber);
        // Any one of a non-empty title, an external URL or a page image makes the page shareable;
        // a page with none of them, or an empty title only, is not.
        return (title != null && title.length() > 0)
                || shareURLForPageNumber(dataSource, pageNumber)
                || shareImageRelationForPageNumber(dataSource, pageNumber) != null;
    }

    public static boolean hasShareableContent(DocumentDataSource dataSource) {
        if (dataSource == null) {
            return false;
        }
        // Stops at the first shareable page; a null or empty document gives false.
        for (int pageNumber = 0; pageNumber < dataSource.numberOfPages(); pageNumber++) {
            if (canShareForPageNumber(dataSource, pageNumber)) {
                return true;
            }
        }
        return false;
    }

    public static boolean canScrapbookPageNumber(DocumentDataSource dataSource, int pageNumber) {
        DocumentExtendedDataSource extended = extendedPage(dataSource, pageNumber);
        // Unlike notoc, the default here is false: pages of a plain data source cannot be
        // scrapbooked, and extended pages can unless "noscrapbook" is set.
        return extended != null && pageAttributes(extended, pageNumber).objectForKey("noscrapbook") == null;
    }

    public static String shareImageRelationForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        DocumentExtendedDataSource extended = extendedPage(dataSource, pageNumber);
        if (extended != null) {
            // The first relation the page has a link for wins: a page with only a thumbnail link
            // gives the thumbnail relation.
            for (String relation : ShareImageRelations) {
                if (extended.linkForPageNumber(pageNumber, relation) != null) {
                    return relation;
                }
            }
        }
        return null;
    }

    public static boolean shareScreenshotForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        // A shareable page without an external URL is shared as a screenshot, e.g. a page with a
        // title but no URL.
        return canShareForPageNumber(dataSource, pageNumber) && !shareURLForPageNumber(dataSource, pageNumber);
    }

    public static boolean shareURLForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        DocumentExtendedDataSource extended = extendedPage(dataSource, pageNumber);
        return extended != null && extended.externalURLForPageNumber(pageNumber) != null;
    }
}
