/*
 * Disk image store whose keys come from the scrapbook's page URLs, combined with a layout name. It
 * gets the URL for a page number from the data source given at initialisation.
 */
package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DiskImageStore;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;

public class ScrapbookDiskImageStore extends DiskImageStore {

    protected DocumentExtendedDataSource dataSource;

    /**
     * MD5 digest of the UTF-8 bytes, giving a fixed-length name for a path of any length.
     */
    private static String uniqueNameFromString(String srcString) {
        byte[] data = StringUtils.stringDataUsingEncoding(srcString, "UTF-8");
        return DataUtils.MD5DigestString(data);
    }

    DocumentExtendedDataSource dataSource() {
        return dataSource;
    }

    @Override
    public Object init() {
        return super.init();
    }

    /**
     * The data source is set only when the superclass initialisation returns an object.
     */
    Object initWithPath(String cachePath, DocumentExtendedDataSource dataSource) {
        Object object = super.initWithPath(cachePath);
        if (object != null)
            setDataSource(dataSource);
        return object;
    }

    @Override
    protected String keyForPageNumber(int pageNumber, String layout) {
        URL pageURL = dataSource.urlForPageNumber(pageNumber);
        String pageURLString = pageURL.getPath();
        String uniqueName = uniqueNameFromString(pageURLString);
        return String.format("%s-%s", uniqueName, layout);
    }

    void setDataSource(DocumentExtendedDataSource source) {
        dataSource = source;
    }
}
