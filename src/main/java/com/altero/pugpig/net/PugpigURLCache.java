/*
 * Maps each URL to a single file in one flat directory under basePath and keeps the URL's cached
 * body, response headers and last-modified date there. Every operation first derives the file path
 * with filePathForURL, so initWithPath must set basePath before any other call. Headers go in a
 * sibling file with a ".plist" extension, and the last-modified date is kept as the file's own
 * modification time. Writes go through prepareToSaveAssetURL, which clears the target path first.
 * cacheURLForURL hands URLs to PugpigURLCacheProtocol, which rewrites them to the kgdoccache
 * scheme so they are served back from this cache.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class PugpigURLCache extends DocumentCache {

    /**
     * Root directory for every asset and header file; it is null until initWithPath sets it.
     */
    protected String basePath;

    // property support
	private String basePath() { return basePath; }
    private void setBasePath(String basePath) { this.basePath = basePath; }

	/**
	 * Creates the parent directory (recursively) and deletes any file already at the target, so
	 * that the copy, move and write that follow start from an empty path. Because file names are
	 * flat hashes, the parent is always basePath itself.
	 */
	private String prepareToSaveAssetURL(URL url)
	{
		String filePath = filePathForURL(url);

		String directory = StringUtils.stringByDeletingLastPathComponent(filePath);
		FileManager.createDirectoryAtPath(directory, true);

		if (FileManager.isFileAtPath(filePath))
			FileManager.removeItemAtPath(filePath);

		return filePath;
	}

    @Override
    public URL cacheURLForURL(URL url) {
        return PugpigURLCacheProtocol.cacheURLForURL(url, this);
    }

    @Override
    public boolean copyDataFromFile(String fromPath, URL contentURL) {
        // Copying leaves the source file in place, whereas setDataFromFile moves it.
        String toPath = prepareToSaveAssetURL(contentURL);
        return FileManager.copyItemAtPath(fromPath, toPath);
    }

    @Override
    public byte[] dataForURL(URL dataURL) {
        String assetPath = filePathForURL(dataURL);
        return DataUtils.dataWithContentsOfFile(assetPath);
    }

    @Override
    public String filePathForURL(URL url) {
        String path = StringUtils.stringByAddingPercentEscapes(url.getPath(), "UTF-8");
        String qs = url.getQuery();
        if (qs != null) {
            path = String.format("%s?%s", path, qs);
        }

        byte[] data = StringUtils.stringDataUsingEncoding(path, "UTF-8");
        // The digest gives a fixed-length file name whatever the path length or characters.
        String filename = DataUtils.MD5DigestString(data);
        return StringUtils.stringByAppendingPathComponent(basePath, filename);
    }

    @Override
    public Dictionary headerFieldsForURL(URL url) {
        return Dictionary.withContentsOfFile(
                StringUtils.stringByAppendingPathExtension(filePathForURL(url), "plist"));
    }

    @Override
    public Object initWithPath(String path) {
        // Returns this so construction and initialisation can be chained.
        setBasePath(path);
        return this;
    }

    @Override
    public boolean isEmpty() {

        // Get contents of base directory
        ArrayList<String> paths = FileManager.contentsOfDirectoryAtPath(basePath);
        // Only top-level entries are checked, and subdirectories do not count, so a base directory
        // holding only folders reports empty.
        for (String path : paths) {
            String assetPath = StringUtils.stringByAppendingPathComponent(basePath, path);
            if (FileManager.isFileAtPath(assetPath)) {
                // We found a file, so cache is not empty
                return false;
            }
        }
        return true;
    }

    @Override
    public Date lastModifiedDateForURL(URL url) {
        String filePath = filePathForURL(url);
        // The asset file's own modification time holds the stored date, so it changes whenever the
        // asset is rewritten.
        return FileManager.modificationDateOfItemAtPath(filePath);
    }

    @Override
    public boolean removeURL(URL url) {
        return false;
    }

    @Override
    public boolean setData(byte[] data, URL dataURL) {
        String path = prepareToSaveAssetURL(dataURL);
        if (DataUtils.writeToFile(data, path)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setDataFromFile(String fromPath, URL dataURL) {
        String toPath = prepareToSaveAssetURL(dataURL);
        // The source file is consumed by the move.
        return FileManager.moveItemAtPath(fromPath, toPath);
    }

    @Override
    public void setHeaderFields(Dictionary headerFields, URL url) {
        // A null header set still writes an empty dictionary, so the header file always exists
        // after this call.
        if (headerFields == null) {
            headerFields = new Dictionary();
        }
        headerFields.writeToFile(StringUtils.stringByAppendingPathExtension(filePathForURL(url), "plist"));
    }

    @Override
    public void setLastModifiedDate(Date date, URL url) {
        // A null date leaves the file's current modification time untouched.
        if (date != null) {
            String filePath = filePathForURL(url);
            FileManager.setModificationDateOfItemAtPath(filePath, date);
        }
    }
}
