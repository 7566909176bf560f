/*
 * Holds per-key state for DiskImageStore: whether the page's file is on disk, and a soft reference
 * to its bitmap that the collector may clear, after which image() returns null.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

class DiskImageStoreObject {
    protected SoftReference<Bitmap> image;
    protected boolean onDisk;

    protected Object init() {
        return this;
    }

    boolean onDisk() {
        return this.onDisk;
    }

    void setOnDisk(boolean newValue) {
        this.onDisk = newValue;
    }

    Bitmap image() {
        return (this.image != null) ? this.image.get() : null;
    }

    void setImage(Bitmap image) {
        this.image = (image == null) ? null : new SoftReference<Bitmap>(image);
    }
}
