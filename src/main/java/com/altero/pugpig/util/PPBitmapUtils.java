/*
 * Decodes Android bitmaps from app assets or streams at reduced resolution. optimal*InSampleSize
 * decodes only the image bounds and picks a power-of-two sample size, and loadScaled* then decodes
 * with that size. The public methods catch every Exception and Error, returning null for a bitmap
 * or 1 for a sample size. The asset variants open their own stream and close it in a finally
 * block.
 */
package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.altero.pugpig.app.Application;

import java.io.IOException;
import java.io.InputStream;

public class PPBitmapUtils {

    /**
     * Example: a 4000x3000 image with a requested 1000x750 at factor 1 gives halves of 2000x1500;
     * 2000>1000 and 1500>750, so the size becomes 2; then 2000/2=1000 is not >1000, so the result
     * is 2, decoding to 2000x1500, which is still at least the requested size.
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight, float targetDPifactor) {
        int inSampleSize = 1;
        // The requested size is scaled by the factor first; the float product is truncated back to
        // an int.
        reqHeight *= targetDPifactor;
        reqWidth *= targetDPifactor;

        // An image that fits within the requested size in both dimensions keeps a sample size of
        // 1.
        boolean scalingRequired = (height > reqHeight || width > reqWidth);
        if (scalingRequired) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap loadScaledAssetBitmap(String assetFilename, int inSampleSize) {
        Bitmap b = null;
        InputStream stream = null;
        try {
            stream = Application.assets().open(assetFilename);
            b = loadScaledBitmap(stream, inSampleSize);
        } catch (Exception | Error ex) {
            // Do nothing
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
        return b;
    }

    public static Bitmap loadScaledBitmap(@NonNull InputStream in, int inSampleSize) {
        Bitmap b = null;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A sample size of 1 decodes at full size; larger values shrink each dimension by that
            // factor.
            opts.inPreferredConfig = BitmapUtils.preferredConfig;
            opts.inSampleSize = inSampleSize;
            BitmapUtils.optimisePreKitKat(opts);

            b = BitmapFactory.decodeStream(in, null, opts);
        } catch (Exception | Error e) {
            // Do nothing
        }

        return b;
    }

    public static int optimalAssetInSampleSize(String assetFilename, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        InputStream stream = null;

        try {
            // The bounds decode consumes this stream, so loadScaledAssetBitmap has to open the
            // asset again to decode the pixels.
            stream = Application.assets().open(assetFilename);
            inSampleSize = optimalBitmapInSampleSize(stream, reqWidth, reqHeight);
        } catch (Exception | Error ex) {
            // Do nothing
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
                // Do nothing
            }
        }

        return inSampleSize;
    }

    public static int optimalBitmapInSampleSize(@NonNull InputStream in, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Only the bounds are decoded: no pixels are allocated, and outWidth and outHeight are
            // filled in.
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(in, null, opts);

            final int width = opts.outWidth;
            final int height = opts.outHeight;
            PPLog.Log("Bitmap dimensions: %s x %s", width, height);

            // A factor of 1.0 uses the requested size unchanged.
            inSampleSize = calculateInSampleSize(width, height, reqWidth, reqHeight, 1.0f);
        } catch (Exception | Error e) {
            // got an error, just return the default sample size
        }

        return inSampleSize;
    }
}
