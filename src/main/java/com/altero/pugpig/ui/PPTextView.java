/*
 * An AppCompatTextView that takes its look from theme keys named in layout attributes, which
 * PPTheme applies in the constructor. autoFit switches uniform auto-sizing on or off through
 * TextViewCompat, and setFont sets the typeface and a pixel size together.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A text view styled from the theme: in a layout its theme_prefix, background_color, text_color,
 * font_typeface, font_size and auto_fit_max_lines attributes name theme keys.
 */
public class PPTextView extends AppCompatTextView {

    public PPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        PPTheme.styleViewFromAttributeSet(this, context, attrs);
    }

    /**
     * When on, the text shrinks to fit the view's lines.
     */
    public void autoFit(boolean autoFit) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, autoFit ? TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM : TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
    }

    public void setFont(Font font) {
        setTypeface(font.typeface);
        setFontSize(font.size);
    }

    /**
     * size is in pixels.
     */
    public void setFontSize(float size) {
        // COMPLEX_UNIT_PX skips the sp scaling that setTextSize(float) applies, so a Font's size
        // is used as raw pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
