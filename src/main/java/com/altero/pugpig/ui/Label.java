/*
 * Text view that keeps its own copies of line limit, rotation and shadow so they can be read back
 * and copied, and draws its text itself. onDraw builds a new layout on every draw: an ellipsizing
 * single-line BoringLayout when the limit is one line and the text qualifies, otherwise a
 * StaticLayout cut at the line limit, where 0 means unlimited. Rotation turns only the drawn text,
 * not the view, and padding doubles as the insets callers use when measuring.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

@SuppressWarnings("WeakerAccess")
public class Label extends AppCompatTextView {
    private int maxLines;
    private float rotation;
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    private int shadowColor;

    public Label(Context context) {
        super(context);
    }

    public Label(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Label(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("SwitchIntDef")
    private Layout.Alignment getAlignment() {
        // Horizontal gravity maps to alignment; RIGHT gives ALIGN_OPPOSITE, and LEFT or none gives
        // ALIGN_NORMAL.
        int horizontalGravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (horizontalGravity) {
            case Gravity.CENTER_HORIZONTAL:
                return Layout.Alignment.ALIGN_CENTER;
            case Gravity.RIGHT:
                return Layout.Alignment.ALIGN_OPPOSITE;
            default:
                return Layout.Alignment.ALIGN_NORMAL;
        }
    }

    public EdgeInsets getEdgeInsets() {
        // Padding read back as insets; setEdgeInsets writes the same four values, so the two
        // round-trip.
        return new EdgeInsets(getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight());
    }

    /**
     * Pixel height of the lines plus the font's extra space above the ascent and below the
     * descent, rounded up; 0 lines returns Float.MAX_VALUE so measuring is unbounded in height.
     */
    public float getExpectedHeight(int numberOfLines) {
        if (numberOfLines == 0) {
            return Float.MAX_VALUE;
        }

        Paint.FontMetricsInt fontMetricsInt = getPaint().getFontMetricsInt();
        // extra space above the ascent and below the descent
        float height = fontMetricsInt.ascent - fontMetricsInt.top + fontMetricsInt.bottom - fontMetricsInt.descent;
        return (float) Math.ceil(numberOfLines * getLineHeight() + height);
    }

    public Font getFont() {
        return new Font(getTypeface(), getTextSize());
    }

    /**
     * Returns the stored value, not the TextView one, so a label never given a limit reports 0,
     * treated here as unlimited.
     */
    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        super.setMaxLines(maxLines);
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * Does not call super, so the view itself is not turned; only onDraw applies the angle.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Values are recorded so the getters below can hand them to another label.
     */
    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        shadowRadius = radius;
        shadowDx = dx;
        shadowDy = dy;
        shadowColor = color;
        super.setShadowLayer(radius, dx, dy, color);
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public float getShadowDx() {
        return shadowDx;
    }

    public float getShadowDy() {
        return shadowDy;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    /**
     * Returns plain text without spans; rawGetText keeps the original CharSequence for the
     * layouts.
     */
    @Override
    public String getText() {
        return super.getText().toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getPaint().setColor(getCurrentTextColor());

        canvas.save();
        int leftPadding = getPaddingLeft();
        int topPadding = getPaddingTop();
        int rightPadding = getPaddingRight();
        int width;
        int left;
        int top;
        // Unrotated text starts inside the left and top padding and spans the width. Otherwise the
        // origin moves to the right edge less the top padding and line length comes from the
        // height, which suits a 90 degree turn: text runs down the view with its top facing right.
        if (rotation == 0) {
            left = leftPadding;
            top = topPadding;
            width = getWidth() - leftPadding - rightPadding;
        }
        else {
            left = getWidth() - topPadding;
            top = leftPadding;
            width = getHeight() - leftPadding - rightPadding;
        }

        // Padding wider than the view is clamped to a zero-width layout.
        if (width < 0) {
            width = 0;
        }
        BoringLayout.Metrics metrics = SingleLineLayout.metrics(this);
        Layout layout = metrics != null ? new SingleLineLayout(this, width, metrics) : new MultipleLineLayout(this, width);
        canvas.translate(left, top);
        canvas.rotate(rotation);
        layout.draw(canvas);
        canvas.restore();
    }

    protected CharSequence rawGetText() {
        return super.getText();
    }

    public void setEdgeInsets(EdgeInsets edgeInsets) {
        setPadding(edgeInsets.left, edgeInsets.top, edgeInsets.right, edgeInsets.bottom);
    }

    public void setFont(@SuppressWarnings("TypeMayBeWeakened") Font font) {
        setTypeface(font.typeface);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    /**
     * Reports at most maxLines lines so drawing stops there; getLineForVertical is clamped the
     * same way so positions below the last shown line map to it.
     */
    private static class MultipleLineLayout extends StaticLayout {
        private int maxLines;

        private MultipleLineLayout(Label label, int width) {
            super(label.rawGetText(), label.getPaint(), width, label.getAlignment(), 1, 0, true);
            maxLines = label.getMaxLines();
            if (maxLines == 0) {
                maxLines = Integer.MAX_VALUE;
            }
        }

        @Override
        public int getLineCount() {
            int count = super.getLineCount();
            return count > maxLines ? maxLines : count;
        }

        @Override
        public int getLineForVertical(int vertical) {
            int line = super.getLineForVertical(vertical);
            if (line >= maxLines) {
                return maxLines - 1;
            }
            return line;
        }
    }

    private static class SingleLineLayout extends BoringLayout {
        private SingleLineLayout(Label label, int width, Metrics metrics) {
            super(label.rawGetText(), label.getPaint(), width, label.getAlignment(), 1, 0, metrics, true, label.getEllipsize(), width);
        }

        /**
         * Metrics come back only for a one-line label whose text isBoring accepts; null sends
         * onDraw to the multi-line layout.
         */
        private static Metrics metrics(Label label) {
            return label.maxLines == 1 ? isBoring(label.rawGetText(), label.getPaint()) : null;
        }
    }
}
