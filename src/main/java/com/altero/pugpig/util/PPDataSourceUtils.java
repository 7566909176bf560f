package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.DocumentDataSource;

import java.lang.reflect.Method;

public class PPDataSourceUtils {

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
        return method == null ? null : (AtomEntry) Dispatch.invokeMethod(method, dataSource, pageNumber);
    }

    public static boolean shouldHidePageNumberInToC(DocumentDataSource dataSource, int pageNumber) {
        throw new UnsupportedOperationException("unwritten");
    }

    public static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        throw new UnsupportedOperationException("unwritten");
    }

    public static boolean hasShareableContent(DocumentDataSource dataSource) {
        throw new UnsupportedOperationException("unwritten");
    }

    public static boolean canScrapbookPageNumber(DocumentDataSource dataSource, int pageNumber) {
        throw new UnsupportedOperationException("unwritten");
    }

    public static String shareImageRelationForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        throw new UnsupportedOperationException("unwritten");
    }

    public static boolean shareScreenshotForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        throw new UnsupportedOperationException("unwritten");
    }

    public static boolean shareURLForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        throw new UnsupportedOperationException("unwritten");
    }
}
