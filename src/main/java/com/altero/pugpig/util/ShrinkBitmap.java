package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

/**
 * The RenderScript bitmap shrinker BitmapUtils uses up to API 19 (above that it scales with the
 * framework). No compiled script is built here, so create fails and BitmapUtils falls back to
 * framework scaling.
 */
public abstract class ShrinkBitmap {

    public Script script;

    public static ShrinkBitmap create(RenderScript renderScript) {
        throw new UnsupportedOperationException("no compiled RenderScript kernel in this build");
    }

    public abstract Allocation createAllocationFromBitmap(RenderScript renderScript, Bitmap bitmap, boolean input);

    public abstract Allocation createAllocationSizedI32(RenderScript renderScript, int count);

    public abstract void copyAllocationFrom(Allocation allocation, int[] values);

    public abstract void copyAllocationTo(Allocation allocation, Bitmap bitmap);

    public abstract void set_script(Script script);

    public abstract void set_using32bit(int value);

    public abstract void set_srcWidth(int value);

    public abstract void set_dstWidth(int value);

    public abstract void set_xSpan(float value);

    public abstract void set_ySpan(float value);

    public abstract void set_srcRows(Allocation allocation);

    public abstract void set_dstRows(Allocation allocation);

    public abstract void set_rowCount(int value);

    public abstract void bind_srcImage32(Allocation allocation);

    public abstract void bind_dstImage32(Allocation allocation);

    public abstract void bind_parameters();

    public abstract void invoke_filter();
}
