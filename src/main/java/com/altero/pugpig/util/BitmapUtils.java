/*
 * Wraps Android bitmap creation, decoding, scaling, drawing and saving so that running out of
 * memory returns null instead of throwing. Most of these paths log the error and, through
 * outOfMemory, post onLowMemory to the top activity. Scaling down can use one lazily set-up
 * RenderScript context and ShrinkBitmap script shared by all threads under renderLock. It falls
 * back to Bitmap.createScaledBitmap when the script is absent or the target is larger.
 * Size-limited decoders first read only the image bounds, then decode with a sample size so fewer
 * pixels are held.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BitmapUtils {

    /**
     * Pixel format for decodeFile and loadScaledBitmap; RGB_565 takes two bytes per pixel and has
     * no alpha. As a public static field, a change affects every later decode.
     */
    public static Bitmap.Config preferredConfig = Bitmap.Config.RGB_565;

    /**
     * Returns the largest power of two for which half of each source side, divided by it, still
     * exceeds the required size, so the decode stays at least as large as requested. Example,
     * 4000x3000 to 500x500: halves 2000 and 1500 give 2, then 1000 and 750 give 4, then 500 is not
     * above 500, so 4 is returned and the image decodes to 1000x750. It needs outWidth and
     * outHeight from a bounds-only decode.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > requiredHeight || width > requiredWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > requiredHeight && (halfWidth / inSampleSize) > requiredWidth) { inSampleSize *= 2; }
        }

        return inSampleSize;
    }

    /**
     * Sizes are truncated toward zero. Out of memory or NullPointerException gives null after the
     * low-memory notice.
     */
    public static Bitmap createBitmap(float width, float height, Bitmap.Config preferredConfig) {
        int w = (int)width;
        int h = (int)height;
        Bitmap ret;
        try {
            ret = Bitmap.createBitmap(w, h, preferredConfig);
        }
        catch (OutOfMemoryError exception) {
            Helper.Log("Exception in Bitmap.createBitmap: %s", exception);
            outOfMemory();
            ret = null;
        }
        catch (NullPointerException exception) {
            Helper.Log("Exception in Bitmap.createBitmap: %s", exception);
            outOfMemory();
            ret = null;
        }
        return ret;
    }

    private static ShrinkBitmap shrinkScript = null;
    private static RenderScript renderScript = null;
    /**
     * True above KITKAT, so the set-up block in createScaledBitmap never runs there, both scripts
     * stay null and every scale uses Bitmap.createScaledBitmap. At KITKAT or below, set-up runs
     * once on first use.
     */
    private static boolean renderInitialised = android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT;

    /**
     * Guards the one-time set-up and the binding and run on the shared script, so one thread can't
     * overwrite another's globals between the set_ calls and invoke_filter.
     */
    static private final Object renderLock = new Object();

    /**
     * Scales src to dstSize truncated to ints. The script path is taken only when the script
     * exists and the target is no larger than the source on both axes, and it yields an ARGB_8888
     * bitmap. Otherwise Bitmap.createScaledBitmap is used. Out of memory gives null; other
     * exceptions reach the caller.
     */
    @SuppressWarnings("unchecked") // for Class.getDeclaredMethod
    public static Bitmap createScaledBitmap(Bitmap src, Size dstSize) {
        Bitmap ret;
        try {
            synchronized (renderLock) {
                if (!renderInitialised) {
                    // Set before trying, so a failed set-up is not retried; whatever the steps
                    // below leave, null scripts included, is kept for the process.
                    renderInitialised = true;
                    // do we have framework support
                    try {
                        // Checks that the Context overload exists before calling it; any exception
                        // leaves renderScript null, so the reflective path below is tried.
                        if (RenderScript.class.getDeclaredMethod("create", Context.class) != null) {
                            renderScript = RenderScript.create(Application.context());
                        }
                    } catch (Exception e) {
                        renderScript = null;
                    }
                    // or do we have reflective support
                    if (renderScript == null) {
                        try {
                            // Falls back to a no-argument create found by reflection, then clears
                            // the mMessageCallback field; if either step throws, renderScript is
                            // reset to null.
                            Method create = RenderScript.class.getDeclaredMethod("create");
                            renderScript = (RenderScript) create.invoke(RenderScript.class);
                            Field f = RenderScript.class.getField("mMessageCallback");
                            f.set(renderScript, null);
                        } catch (Exception e) {
                            renderScript = null;
                        }
                    }
                    // do we have any of ShrinkBitmap support
                    try {
                        // Receives renderScript even when it is null; if create throws,
                        // shrinkScript stays null and every call takes the createScaledBitmap
                        // path.
                        shrinkScript = ShrinkBitmap.create(renderScript);
                    } catch (Exception e) {
                        shrinkScript = null;
                    }
                }
            }

            int iw = src.getWidth();
            int ih = src.getHeight();
            int ow = (int)dstSize.width;
            int oh = (int)dstSize.height;
            if (shrinkScript != null && iw >= ow && ih >= oh) {
                ret = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
                // Source pixels per output pixel, at least 1 here; 1000x800 to 250x200 gives 4.0
                // on both axes.
                float xScale = iw / (float)ow;
                float yScale = ih / (float)oh;

                Allocation inAlloc = shrinkScript.createAllocationFromBitmap(renderScript, src, true);
                Allocation outAlloc = shrinkScript.createAllocationFromBitmap(renderScript, ret, false);

                // For each output row, stores the index where its source row starts and where it
                // is written, in row-major order. The cast truncates the row number before
                // multiplying by iw, so each start falls on a whole row. With iw 1000, ow 250 and
                // yScale 4.0, output row 3 reads from index 12000 and writes from index 750.
                int[] inRows = new int[oh];
                int[] outRows = new int[oh];
                for (int i = 0; i < oh; i++) {
                    inRows[i] = (int) (i * yScale) * iw;
                    outRows[i] = i * ow;
                }

                Allocation rowsInAlloc = shrinkScript.createAllocationSizedI32(renderScript, oh);
                Allocation rowsOutAlloc = shrinkScript.createAllocationSizedI32(renderScript, oh);

                shrinkScript.copyAllocationFrom(rowsInAlloc, inRows);
                shrinkScript.copyAllocationFrom(rowsOutAlloc, outRows);

                // The script's globals are shared by all callers, so setting them, running the
                // filter and copying out must happen as one locked step.
                synchronized (renderLock) {
                    shrinkScript.set_script(shrinkScript.script);
                    shrinkScript.set_using32bit(1);
                    shrinkScript.set_srcWidth(iw);
                    shrinkScript.set_dstWidth(ow);
                    shrinkScript.set_xSpan(xScale);
                    shrinkScript.set_ySpan(yScale);
                    shrinkScript.set_srcRows(rowsInAlloc);
                    shrinkScript.set_dstRows(rowsOutAlloc);
                    shrinkScript.set_rowCount(oh);

                    shrinkScript.bind_srcImage32(inAlloc);
                    shrinkScript.bind_dstImage32(outAlloc);

                    shrinkScript.bind_parameters();
                    shrinkScript.invoke_filter();

                    shrinkScript.copyAllocationTo(outAlloc, ret);

                    // Runs after the copy back into ret, and drops the shared script's references
                    // to this call's allocations.
                    shrinkScript.set_script(null);
                    shrinkScript.set_srcRows(null);
                    shrinkScript.set_dstRows(null);
                    shrinkScript.bind_srcImage32(null);
                    shrinkScript.bind_dstImage32(null);
                }

            } else {
                // Handles upscaling, or any size when the script is missing; filtering smooths the
                // result.
                ret = Bitmap.createScaledBitmap(src, ow, oh, true);
            }
        }
        catch (OutOfMemoryError exception) {
            Helper.Log("Exception in Bitmap.createScaledBitmap: %s", exception);
            outOfMemory();
            ret = null;
        }
        return ret;
    }

    /**
     * Equivalent of BitmapFactory's decodeByteArray, but returns null for a null array
     * or when decoding runs out of memory.
     *
     * @param array byte array to read bitmap from.
     * @return the return value of BitmapFactory's decodeByteArray, or null
     */
    public static Bitmap decodeByteArray(byte[] array) {
        if (array == null) {
            return null;
        } else {
            return decodeByteArray(array,0,array.length);
        }
    }

    /**
     * Also tests for null itself; an array BitmapFactory can't decode gives its own null.
     */
    private static Bitmap decodeByteArray(byte[] array, int offset, int length) {
        Bitmap ret;
        if (array == null) {
            ret = null;
        } else {
            try {
                ret = BitmapFactory.decodeByteArray(array, offset, length);
            } catch (OutOfMemoryError exception) {
                Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", exception);
                outOfMemory();
                ret = null;
            }
        }
        return ret;
    }

    /**
     * The sample size comes from the shorter source side: for a landscape image, height over
     * maxSize.height, otherwise width over maxSize.width, rounded. Example: 4000x3000 with max
     * 1000x1000 gives round(3000/1000) = 3. BitmapFactory rounds this down to a power of two and
     * treats values below 1 as 1.
     */
    public static Bitmap decodeByteArrayWithSizeLimit(byte[] array, int offset, int length, Size maxSize) {
        // Decode bounds so we know how much to scale
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // In bounds mode this returns null and only fills outWidth and outHeight; the same options
        // object then drives the real decode.
        BitmapFactory.decodeByteArray(array, offset, length, options);

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        if (imageHeight > maxSize.height || imageWidth > maxSize.width) {
            options.inSampleSize = imageWidth > imageHeight ?
                Math.round((float) imageHeight / maxSize.height) :
                Math.round((float) imageWidth / maxSize.width);
        } else {
            options.inSampleSize = 1;
        }

        options.inJustDecodeBounds = false;

        Bitmap ret;
        try {
            // Only this decode allocates pixels, so only it is guarded against running out of
            // memory.
            ret = BitmapFactory.decodeByteArray(array, offset, length, options);
        } catch (OutOfMemoryError exception) {
            Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", exception);
            outOfMemory();
            ret = null;
        }

        return ret;
    }

    /**
     * Decodes the whole file at full size in preferredConfig; a missing or undecodable file gives
     * BitmapFactory's null.
     */
    public static Bitmap decodeFile(String filename) {
        Bitmap ret;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = preferredConfig;
            ret = BitmapFactory.decodeFile(filename, options);
        }
        catch (OutOfMemoryError exception) {
            Helper.Log("Exception in BitmapFactory.decodeFile: %s", exception);
            outOfMemory();
            ret = null;
        }
        return ret;
    }

    /**
     * Stretches the whole bitmap into rect. The origin and far corner are each truncated to ints,
     * and a null Paint draws with default settings.
     */
    public static void drawInRect(Bitmap bitmap, Rect rect, Canvas canvas) {
        android.graphics.Rect srcRect = new android.graphics.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        android.graphics.Rect dstRect = new android.graphics.Rect((int)rect.origin.x, (int)rect.origin.y,
                                                                 (int)(rect.origin.x + rect.size.width),  (int)(rect.origin.y + rect.size.height));
        canvas.drawBitmap(bitmap, srcRect, dstRect, null);
    }

    /**
     * A width or height of -1 decodes the full image. Otherwise a bounds pass by path is followed
     * by a sampled decode from the open stream's descriptor. Any Exception or Error, out of memory
     * included, gives null without logging or the low-memory notice. The stream is closed in every
     * case.
     */
    public static Bitmap loadScaledBitmap(String path, Size scaledSize) {
        Bitmap ret = null;
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = preferredConfig;

            if (scaledSize.width == -1 || scaledSize.height == -1) {
                ret = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
            } else {
                // first pass: get original image size
                options.inJustDecodeBounds = true;
                // Reads the bounds through its own path rather than fs, which is still unread when
                // the sampled decode uses its descriptor.
                BitmapFactory.decodeFile(path, options);
                options.inJustDecodeBounds = false;

                // second pass: set the inSampleSize to a
                // power-of-two; scale may result
                // in out-of-memory error
                options.inSampleSize = calculateInSampleSize(options, (int)scaledSize.width, (int)scaledSize.height);
                optimisePreKitKat(options);

                // now decode the file with that sample size
                ret = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
            }

        } catch (Exception|Error e) {
            // do nothing
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

        return ret;
     }

    /**
     * Marks the decoded pixels purgeable only at KITKAT or below; later versions leave the options
     * unchanged.
     */
    static void optimisePreKitKat(BitmapFactory.Options options) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            options.inPurgeable = true;
        }
    }

    /**
     * Posts to the main queue, so onLowMemory runs on the UI thread whichever thread hit the
     * error; with no top activity nothing happens.
     */
    private static void outOfMemory() {
        final Activity activity = Application.topActivity();
        if (activity != null) {
            Dispatch.mainQueue().post(new Runnable() {
                @Override
                public void run() {
                    activity.onLowMemory();
                }
            });
        }
    }

    /**
     * A null bitmap or filename, or an IOException when opening or writing, gives false. Because
     * ret is set before close, an error while closing keeps compress's result.
     */
    public static boolean writeToFile(Bitmap bitmap, String filename, Bitmap.CompressFormat format, int quality) {
        boolean ret = false;
        if (bitmap != null && filename != null) {
            try {
                FileOutputStream fos = new FileOutputStream(filename);
                ret = bitmap.compress(format, quality, fos);
                fos.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        return ret;
    }
}
