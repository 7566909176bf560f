package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.altero.pugpig.ui.Size;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

/**
 * PPImageViewBitmapLoader
 *
 * Pugpig helper class to build a cache of scaled bitmaps assigned to image views
 */
public class PPImageViewBitmapLoader {

    private final HashMap<String, Bitmap> itemBitmaps = new HashMap<String, Bitmap>();

    public void loadImageViewFromMemoryCache(ImageView cacheItem, URL url, Size size) {

        // The cache key joins the URL and the size, for example "file:/a.png - 100x80", so one
        // image at two sizes is cached twice.
        String tag = PPStringUtils.machineFormat("%s - %sx%s", url, size.width, size.height);

        // A key stored with a null bitmap counts as cached, so a failed or URL-less load is never
        // retried and leaves the view empty.
        if (itemBitmaps.containsKey(tag)) {

            Bitmap cachedImage = itemBitmaps.get(tag);
            cacheItem.setTag(tag);
            if (cachedImage != null) {

                // Set the cached image
                cacheItem.setImageBitmap(cachedImage);
            } else {
                cacheItem.setImageBitmap(null);
            }
        } else {

            // The view is cleared first so a recycled view does not show its previous image while
            // the new one loads.
            cacheItem.setImageBitmap(null);

            if (url != null) {

                String filePath = url.getPath();

                try {

                    // The URI path decodes percent escapes such as %20; the raw URL path is used
                    // when the URL is not a valid URI.
                    filePath = url.toURI().getPath();

                } catch (URISyntaxException useEx) {
                    // keep the raw URL path
                }

                //This performs the file load in the background and fires off an event when done which should update the image view
                new PPImageViewBitmapLoader.AsyncLoader(tag, itemBitmaps, filePath, size, cacheItem).execute();

            } else {
                itemBitmaps.put(tag, null);
            }
        }
    }

    //Static nested class that holds only weak references to the image view and the cache
    private static class AsyncLoader extends AsyncTask<Void, Void, Bitmap> {

        private final String tag;
        private final WeakReference<HashMap<String, Bitmap>> imageStoreWeakReference;
        private final String path;
        private final Size size;
        private final WeakReference<ImageView> imageViewWeakReference;

        public AsyncLoader(String tag, HashMap<String, Bitmap> memoryCache, String path, Size size, ImageView cacheItem) {

            this.tag = tag;
            this.imageStoreWeakReference = new WeakReference<HashMap<String, Bitmap>>(memoryCache);
            this.path = path;
            this.size = size;
            imageViewWeakReference = new WeakReference<ImageView>(cacheItem);
            // The tag marks which request owns the view; onPostExecute sets the bitmap only if the
            // tag still matches.
            cacheItem.setTag(this.tag);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            return BitmapUtils.loadScaledBitmap(path, size);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            ImageView cacheItem = imageViewWeakReference.get();

            //You can sometimes find the view's gone away
            if (cacheItem != null && bitmap != null) {

                //Ensure image view has not been reused for something else
                if (tag.equals(cacheItem.getTag())) {

                    cacheItem.setImageBitmap(bitmap);
                }
            }

            //Assuming we can get it, record the result in the map so we don't keep launching tasks
            HashMap<String, Bitmap> imageStore = imageStoreWeakReference.get();
            if (imageStore != null) {
                // Stored even when null so a failed load is not started again for this key.
                imageStore.put(tag, bitmap);
            }
        }
    }
}
