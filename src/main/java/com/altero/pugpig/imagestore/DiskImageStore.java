/*
 * Caches page thumbnails under keys "page-seed" as image files on disk, with a bounded set also
 * held in memory. The store Dictionary maps each key to a DiskImageStoreObject holding an on-disk
 * flag and a soft-referenced bitmap. The queue lists keys whose bitmaps are held, oldest first.
 * pendingWrites lists keys awaiting a background write and is shared with that writer under its
 * own lock, so removals can cancel writes that have not started. init or initWithPath must run
 * before anything else, since they create these collections. Lookups go through
 * hasImageForPageNumber, which creates a key's entry and checks the disk for it once.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

///** Stores a thumbnail page image in memory and/or disk. */
public class DiskImageStore implements DocumentImageStore {

    /**
     * Quality passed to the bitmap writer; initWithPath sets it to 75.
     */
    protected int compressQuality;
    protected Bitmap.CompressFormat compressFormat;
    /**
     * Maximum number of keys kept in the memory queue; initWithPath sets it to 7.
     */
    protected int cacheSize;
    protected String cacheDir;
    protected Dictionary store;
    protected ArrayList queue;
    protected ArrayList pendingWrites;

    private ArrayList queue() {
        return this.queue;
    }

    private void setQueue(ArrayList queue) {
        this.queue = queue;
    }

    private ArrayList pendingWrites() {
        return this.pendingWrites;
    }

    private void setPendingWrites(ArrayList pendingWrites) {
        this.pendingWrites = pendingWrites;
    }

    public int cacheSize() {
        return this.cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    private String cacheDir() {
        return this.cacheDir;
    }

    private void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    private Dictionary store() {
        return this.store;
    }

    private void setStore(Dictionary store) {
        this.store = store;
    }

    public Bitmap.CompressFormat compressFormat() {
        return this.compressFormat;
    }

    public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
    }

    public int compressQuality() {
        return this.compressQuality;
    }

    public void setCompressQuality(int compressQuality) {
        this.compressQuality = compressQuality;
    }

    /** Private methods */
    private void enqueueImage(Bitmap image, String key) {
        // A key already queued is moved to the end, keeping the queue in least-recently-used
        // order. A new key is appended, and once the queue holds more than cacheSize keys the
        // oldest entry loses its bitmap but keeps its on-disk flag; with cacheSize 7, the eighth
        // key evicts the first.
        int index = this.queue.indexOf(key);
        if (index != -1) {
            this.queue.add(this.queue.get(index));
            this.queue.remove(index);
        }
        else {
            this.queue.add(key);
            if (this.queue.size() > this.cacheSize) {
                String discardKey = (String)this.queue.get(0);
                DiskImageStoreObject discardObj = (DiskImageStoreObject)this.store.objectForKey(discardKey);
                discardObj.setImage(null);
                this.queue.remove(0);
            }
        }
    }

    private String fileNameForKey(String key) {
        // Key "3-abc" becomes "snap-3-abc.jpg" inside cacheDir, whatever the compress format.
        return StringUtils.stringByAppendingPathComponent(this.cacheDir, String.format("snap-%s.jpg", key));
    }

    private Bitmap readImageForKey(String key)  {
        String filePath = fileNameForKey(key);
        // Returns null when no file exists for the key.
        if (FileManager.fileExistsAtPath(filePath)) {
            return BitmapUtils.decodeFile(filePath);
        }
        else {
            return null;
        }
    }

    private boolean imageWrittenForKey(String key) {
        return FileManager.fileExistsAtPath(fileNameForKey(key));
    }

    private void writeImage(final Bitmap image, final String key) {
        // The key is registered before posting so that a removal arriving before the task runs can
        // cancel the write.
        synchronized (this.pendingWrites) {
            this.pendingWrites.add(key);
        }
        final String fileName = this.fileNameForKey(key);
        // written on the background-priority queue
        Dispatch.globalQueue(-2).post(new Runnable() {
            @Override
            public void run() {
                // The file is written while the lock is held, so a removal that takes the lock
                // afterwards deletes the completed file rather than racing the write.
                synchronized (DiskImageStore.this.pendingWrites()) {
                    // determine if the image is actually wanted
                    int index = DiskImageStore.this.pendingWrites().indexOf(key);
                    // An absent key means a removal cancelled this write, so it is skipped.
                    if (index != -1) {
                        DiskImageStore.this.pendingWrites().remove(index);
                        BitmapUtils.writeToFile(image, fileName, DiskImageStore.this.compressFormat, DiskImageStore.this.compressQuality);
                    }
                }
            }
        });
    }

    private void removeFilesStartingWith(String prefix) {
        ArrayList files = FileManager.contentsOfDirectoryAtPath(cacheDir());
        ArrayList filteredFiles = ArrayUtils.filteredArrayByPrefix(files, prefix);

        int count = filteredFiles.size();
        for (int i = 0; i < count; ++i) {
            String file = (String)filteredFiles.get(i);
            String path = StringUtils.stringByAppendingPathComponent(cacheDir(), file);
            FileManager.removeItemAtPath(path);
        }
    }

    protected String keyForPageNumber(int page, String seed) {
        // Page 3 with seed "abc" gives "3-abc"; an empty seed gives "3-", the prefix used by
        // removeImagesForPageNumber.
        return String.format("%d-%s", page, seed);
    }

    /** Public methods */
    public Object init() {
        return this.initWithPath(FileManager.cachesDirectoryPath());
    }

    public Object initWithPath(String path) {
        // A relative path is placed under the caches directory before the directory is created.
        if (!path.startsWith("/")) {
            path = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), path);
        }
        FileManager.createDirectoryAtPath(path, true);

        setCompressFormat(Bitmap.CompressFormat.JPEG);
        setCompressQuality(75);
        setCacheSize(7);
        setCacheDir(path);
        setStore(new Dictionary());
        setQueue(new ArrayList());
        setPendingWrites(new ArrayList());
        return this;
    }

    /** DocumentImageStore Protocol methods */
    @Override
    public boolean hasImageForPageNumber(int pageNumber, String seed) {
        String key = keyForPageNumber(pageNumber, seed);
        // The entry is created lazily and the disk is checked only at that point; later calls
        // trust the cached flag, which saveImage and failed reads update.
        DiskImageStoreObject obj = (DiskImageStoreObject)this.store.objectForKey(key);
        if (obj == null) {
            obj = (DiskImageStoreObject)new DiskImageStoreObject().init();
            obj.setOnDisk(imageWrittenForKey(key));
            this.store.setObject(obj, key);
        }

        return obj.onDisk();
    }

    @Override
    public Bitmap imageForPageNumber(int pageNumber, String seed) {
        return imageForPageNumber(pageNumber, seed, 0);
    }

    @Override
    public Bitmap imageForPageNumber(int pageNumber, String seed, int options) {
        Bitmap image = null;
        // Also guarantees that the entry looked up below exists.
        boolean hasImage = hasImageForPageNumber(pageNumber, seed);
        if (hasImage) {
            String key = keyForPageNumber(pageNumber, seed);
            DiskImageStoreObject obj = (DiskImageStoreObject)this.store.objectForKey(key);

            if (obj.image() != null) {
                image = obj.image();
            }
            else {
                image = readImageForKey(key);
            }
            // Neither memory nor disk yielded a bitmap, so the entry is marked absent and later
            // calls report no image.
            if (image == null) {
                obj.setOnDisk(false);
            }
            // option bit 2 skips keeping the image in the memory queue
            if (image != null && (options & 2) == 0) {
                obj.setImage(image);
                enqueueImage(image, key);
            }
        }

        return image;
    }

    @Override
    public void saveImage(Bitmap image, int pageNumber, String seed) {
        boolean hasImage = hasImageForPageNumber(pageNumber, seed);
        // An existing image, in memory or on disk, is never replaced. The entry is marked on disk
        // at once, although the file is written later.
        if (hasImage == false) {
            String key = keyForPageNumber(pageNumber, seed);
            DiskImageStoreObject obj = (DiskImageStoreObject)this.store.objectForKey(key);
            obj.setOnDisk(true);
            obj.setImage(image);
            writeImage(image, key);
            enqueueImage(image, key);
        }
    }

    @Override
    public void removeImageForPageNumber(int pageNumber, String seed) {
        final String key = keyForPageNumber(pageNumber, seed);
        final String fileName = this.fileNameForKey(key);

        // Cancelling the pending write first keeps the background writer from recreating the file
        // after it is deleted.
        synchronized (this.pendingWrites) {
            this.pendingWrites.remove(key);
        }

        FileManager.removeItemAtPath(fileName);
        // The whole store and queue are reset, not only this key, so every entry rechecks the disk
        // on next use.
        setStore(new Dictionary());
        setQueue(new ArrayList());
    }

    @Override
    public void removeImagesForPageNumber(int pageNumber) {
        String key = keyForPageNumber(pageNumber, "");
        String prefix = String.format("snap-%s", key);
        synchronized (this.pendingWrites) {
            // Walks backwards so that a removal does not shift entries still to be visited; key
            // "5-" matches "5-abc" but not "15-abc".
            for (int i=pendingWrites.size(); i > 0; --i) {
                String pendingKey = (String)pendingWrites.get(i - 1);
                if (pendingKey.startsWith(key)) {
                    pendingWrites.remove(i - 1);
                }
            }
        }
        removeFilesStartingWith(prefix);
        setStore(new Dictionary());
        setQueue(new ArrayList());
    }

    @Override
    public void removeAllImages() {
        synchronized (this.pendingWrites) {
            this.pendingWrites.clear();
        }

        removeFilesStartingWith("snap-"); // Use this seed to remove list of pages
        this.setStore(new Dictionary());
        setQueue(new ArrayList());
    }

    @Override
    public void releaseMemory() {
        // Drops every in-memory bitmap but keeps the on-disk flags and the queue's keys, so later
        // reads fall back to the files.
        ArrayList keys = this.store.allKeys();
        int count = keys.size();
        for (int i = 0; i < count; ++i) {
            String key = (String)keys.get(i);
            DiskImageStoreObject obj = (DiskImageStoreObject)this.store.objectForKey(key);
            obj.setImage(null);
        }
    }

    @Override
    public boolean threadedImageForPageNumber(final int pageNumber, final String seed, int queued, final RunnableWith<Bitmap> finalCompletion) {
        // Called for its side effect of creating the entry read on the next line.
        hasImageForPageNumber(pageNumber, seed);
        final String finalKey = keyForPageNumber(pageNumber, seed);
        DiskImageStoreObject obj = (DiskImageStoreObject)this.store.objectForKey(finalKey);

        if (obj.onDisk() == false) {
            // With no image on disk, the completion runs at once on the caller's thread with null.
            finalCompletion.run(null);
        }
        else {
            // Introduce temporary so that the image associated with the object
            // does not go out of scope before the async call is executed
            final Bitmap finalImage = obj.image();
            // queued is passed as the dispatch queue selector. A bitmap not held in memory is read
            // from disk on that queue, without updating the entry or the memory queue.
            Dispatch.globalQueue(queued).post(new Runnable() {
                @Override
                public void run() {
                    if (finalImage == null) {
                        finalCompletion.run(readImageForKey(finalKey));
                    }
                    else {
                        finalCompletion.run(finalImage);
                    }
                }
            });
        }
        // Always true, whether the completion ran immediately or is posted.
        return true;
    }


}
