/*
 * Keeps page thumbnails in a Dictionary keyed "page-seed", holding them strongly until removed,
 * and never touches disk. init must run first, since it creates the store. The options argument is
 * ignored. Threaded lookup is not offered: threadedImageForPageNumber returns false without
 * running the completion.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;

// Stores thumbnail page images in memory.
public class InMemoryImageStore implements DocumentImageStore {

    protected Dictionary store;

    private String keyForPageNumber(int page, String seed) {
        // Page 3 with seed "abc" gives "3-abc".
        return String.format("%d-%s", page, seed);
    }

    private Dictionary store() {
        return this.store;
    }

    private void setStore(Dictionary store) {
        this.store = store;
    }

    /**
     * Public methods
     */
    public Object init() {
        setStore(new Dictionary());
        return this;
    }

    /**
     * DocumentImageStore Protocol implementation
     */
    @Override
    public boolean hasImageForPageNumber(int pageNumber, String seed) {
        String key = keyForPageNumber(pageNumber, seed);
        // Presence means a non-null bitmap is stored under the key.
        return this.store.objectForKey(key) != null;
    }

    @Override
    public Bitmap imageForPageNumber(int pageNumber, String seed) {
        String key = keyForPageNumber(pageNumber, seed);
        return (Bitmap) this.store.objectForKey(key);
    }

    @Override
    public Bitmap imageForPageNumber(int pageNumber, String seed, int options) {
        return imageForPageNumber(pageNumber, seed);
    }

    @Override
    public void saveImage(Bitmap image, int pageNumber, String seed) {
        String key = keyForPageNumber(pageNumber, seed);
        this.store.setObject(image, key);
    }

    @Override
    public void removeImageForPageNumber(int pageNumber, String seed) {
        String key = keyForPageNumber(pageNumber, seed);
        this.store.removeObjectForKey(key);
    }

    @Override
    public void removeImagesForPageNumber(int pageNumber) {
        // Prefix "5-" matches "5-abc" but not "15-abc", so only that page's seeds are removed.
        String prefix = String.format("%d-", pageNumber);
        ArrayList keys = this.store.allKeys();
        ArrayList filteredkeys = ArrayUtils.filteredArrayByPrefix(keys, prefix);
        this.store.removeObjectsForKeys(filteredkeys);
    }

    @Override
    public void removeAllImages() {
        this.store.removeAllObjects();
    }

    @Override
    public void releaseMemory() {
        // Behaves like removeAllImages, because memory holds the only copy of each image.
        this.store.removeAllObjects();
    }

    @Override
    public boolean threadedImageForPageNumber(final int pageNumber, final String seed, int queued, final RunnableWith<Bitmap> completion) {
        // Returning false tells the caller the completion was not and will not be run.
        return false;
    }

}
