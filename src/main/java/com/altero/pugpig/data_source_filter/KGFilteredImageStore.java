/*
 * Lets code that counts pages of a KGFilteredDataSource use an image store keyed by the wrapped
 * source's pages. Each per-page call translates the number through unfilteredPageNumber and then
 * forwards it. A number outside the filtered range reads as no image and turns writes and removals
 * into no-ops.
 */
package com.altero.pugpig.data_source_filter;

import android.graphics.Bitmap;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.util.RunnableWith;

/**
 * An image store seen through a KGFilteredDataSource: page numbers are those of the filtered
 * source and are turned into the unfiltered ones the store keys its images by.
 */
public class KGFilteredImageStore implements DocumentImageStore {

    private final DocumentImageStore imageStore;
    private final KGFilteredDataSource dataSource;

    public KGFilteredImageStore(DocumentImageStore imageStore, KGFilteredDataSource dataSource) {
        this.imageStore = imageStore;
        this.dataSource = dataSource;
    }

    @Override
    public boolean hasImageForPageNumber(int pageNumber, String seed) {
        // Example: with kept pages [1, 3, 4], filtered page 2 checks the store's page 4.
        int page = dataSource.unfilteredPageNumber(pageNumber);
        return page != -1 && imageStore.hasImageForPageNumber(page, seed);
    }

    @Override
    public Bitmap imageForPageNumber(int pageNumber, String seed) {
        int page = dataSource.unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : imageStore.imageForPageNumber(page, seed);
    }

    @Override
    public Bitmap imageForPageNumber(int pageNumber, String seed, int options) {
        int page = dataSource.unfilteredPageNumber(pageNumber);
        return (page == -1) ? null : imageStore.imageForPageNumber(page, seed, options);
    }

    /**
     * An image for a page the filter left out is not kept.
     */
    @Override
    public void saveImage(Bitmap image, int pageNumber, String seed) {
        int page = dataSource.unfilteredPageNumber(pageNumber);
        if (page != -1) imageStore.saveImage(image, page, seed);
    }

    @Override
    public void removeImageForPageNumber(int pageNumber, String seed) {
        int page = dataSource.unfilteredPageNumber(pageNumber);
        if (page != -1) imageStore.removeImageForPageNumber(page, seed);
    }

    @Override
    public void removeImagesForPageNumber(int pageNumber) {
        int page = dataSource.unfilteredPageNumber(pageNumber);
        if (page != -1) imageStore.removeImagesForPageNumber(page);
    }

    @Override
    public void removeAllImages() {
        // This is not limited by the filter: it clears the images of every page in the wrapped
        // store, including pages filtered out.
        imageStore.removeAllImages();
    }

    @Override
    public void releaseMemory() {
        imageStore.releaseMemory();
    }

    @Override
    public boolean threadedImageForPageNumber(int pageNumber, String seed, int queued, RunnableWith<Bitmap> completion) {
        int page = dataSource.unfilteredPageNumber(pageNumber);
        // For a page out of range this returns false, and completion is never called.
        return page != -1 && imageStore.threadedImageForPageNumber(page, seed, queued, completion);
    }
}
