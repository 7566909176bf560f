/*
 * The contract for page snapshot caches: synchronous reads, saves and removals per page and seed,
 * bulk clearing, and one asynchronous read. KGFilteredImageStore implements it by renumbering
 * pages onto another store.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.RunnableWith;

/**
 * Store of page snapshot images, keyed by page number and a seed string (such as the orientation).
 */
public interface DocumentImageStore {

    boolean hasImageForPageNumber(int pageNumber, String seed);

    Bitmap imageForPageNumber(int pageNumber, String seed);

    Bitmap imageForPageNumber(int pageNumber, String seed, int options);

    void saveImage(Bitmap image, int pageNumber, String seed);

    void removeImageForPageNumber(int pageNumber, String seed);

    void removeImagesForPageNumber(int pageNumber);

    void removeAllImages();

    void releaseMemory();

    /**
     * Loads the image off the calling thread and hands it to completion; returns whether the load
     * was started.
     */
    boolean threadedImageForPageNumber(int pageNumber, String seed, int queued, RunnableWith<Bitmap> completion);
}
