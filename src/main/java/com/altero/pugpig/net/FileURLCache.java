/*
 * Maps each URL to a file under a base directory by appending the URL's path, then reads, writes,
 * moves, copies and deletes cached data there. Response headers live beside each data file in a
 * sidecar with a ".plist" extension. initWithPath must run first, because it sets the base
 * directory that every path method appends to. Every write goes through prepareToSaveAssetURL, so
 * parent directories exist and any old file is gone before new data lands.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Caches content from URLs on the file system.
 *
 */
public class FileURLCache extends DocumentCache
{
	/**
	 * Root of the cache tree; removeURL never deletes directories at or above this length.
	 */
	protected String basePath;
	
	// begin private api ------------------------------------------------------
	private String basePath()
	{
		return basePath;
	}
	
	/**
	 * Gives the destination path with its parent directories created and any existing file
	 * deleted, so later writes and moves do not collide with stale data.
	 */
	private String prepareToSaveAssetURL(URL url)
	{
		String path = filePathForURL(url);
		FileManager.createDirectoryAtPath(StringUtils.stringByDeletingLastPathComponent(path), true);
		if (FileManager.isFileAtPath(path))                   		
			FileManager.removeItemAtPath(path);
		return path;
	}
	
	private void setBasePath(String path)
	{
		basePath = path;
		FileManager.createDirectoryAtPath(basePath, true);		
	}
	
	// begin public api -------------------------------------------------------	
	@Override
	public URL cacheURLForURL(URL url)
	{
        return URLUtils.fileURLWithPath(filePathForURL(url));
	}
	
	@Override
	public boolean copyDataFromFile(String path, URL url)
	{
		String dstPath = prepareToSaveAssetURL(url);
		return FileManager.copyItemAtPath(path, dstPath);		
	}	
	
	@Override
	public byte[] dataForURL(URL url)
	{
		return DataUtils.dataWithContentsOfFile(filePathForURL(url));
	}	
	
	@Override
	public String filePathForURL(URL url)
	{
		String path;
		try {
			path = url.toURI().getPath();
		}
		catch (URISyntaxException e) {
			// A URL that is not a valid URI falls back to its raw, still-escaped path.
			path = url.getPath();
		}
		
		return StringUtils.stringByAppendingPathComponent(basePath(), path);
	}
	
	@Override
	public Dictionary headerFieldsForURL(URL url)
	{
	    String metadataPath = StringUtils.stringByAppendingPathExtension(filePathForURL(url), "plist");
	    return Dictionary.withContentsOfFile(metadataPath);
	}
	
	@Override
	public Object initWithPath(String path)
	{
		// Cached files go into a "Cache" subdirectory of the given path, which is created if
		// absent.
		setBasePath(StringUtils.stringByAppendingPathComponent(path, "Cache"));
	    return this;
	}
	
	@Override
	public boolean isEmpty()
	{
	    return FileManager.contentsOfDirectoryAtPath(basePath).size() == 0;
	}
	
	@Override
	public Date lastModifiedDateForURL(URL url)
	{
        return FileManager.modificationDateOfItemAtPath(filePathForURL(url));
	}
	
	@Override
	public boolean removeURL(URL url)
	{
		String path = filePathForURL(url);
		String metadataPath = StringUtils.stringByAppendingPathExtension(path, "plist");
		String dirPath = StringUtils.stringByDeletingLastPathComponent(path);
		boolean res = false;
		
		if (FileManager.isFileAtPath(path)) res = FileManager.removeItemAtPath(path);
		// Combined with OR so removing only the header sidecar still counts as a removal.
		if (FileManager.isFileAtPath(metadataPath)) res |= FileManager.removeItemAtPath(metadataPath);
		
        if (res) { // Remove orphaned empty directories
            ArrayList<String> list = FileManager.contentsOfDirectoryAtPath(dirPath);
            // Climbs one level at a time while each directory is empty, stopping before the base
            // directory itself.
            while (list != null && list.size() == 0 && dirPath.length() > basePath.length()) {
                FileManager.removeItemAtPath(dirPath);
                dirPath = StringUtils.stringByDeletingLastPathComponent(dirPath);
                list = FileManager.contentsOfDirectoryAtPath(dirPath);
            }
        }
		
		return true;
	}
	
	@Override
	public boolean setData(byte[] data, URL url)
	{
		String dstPath = prepareToSaveAssetURL(url);
		return DataUtils.writeToFile(data, dstPath);
	}
	
	@Override
	public boolean setDataFromFile(String path, URL url)
	{
		String dstPath = prepareToSaveAssetURL(url);
		return FileManager.moveItemAtPath(path, dstPath);
	}
	
	@Override
	public void setHeaderFields(Dictionary headers, URL url)
	{
        // A null map still writes an empty sidecar, so the URL ends up with a header file either
        // way.
        if (headers == null) headers = new Dictionary();
        String metadataPath = StringUtils.stringByAppendingPathExtension(filePathForURL(url), "plist");
        headers.writeToFile(metadataPath);		
	}
	
	@Override
	public void setLastModifiedDate(Date date, URL url)
	{
		// A null date leaves the file's modification time unchanged.
		if (date != null)
			FileManager.setModificationDateOfItemAtPath(filePathForURL(url), date);
	}	
	
}
