package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * A view scrolling over content of a set size, in the manner of UIScrollView. Views added to it go
 * into its content view, at frames in content coordinates; the content offset is the scroll
 * position, and every change of it is reported to the delegate as scrollViewDidScroll.
 */
public class ScrollView extends ViewGroup {
    public static final float DecelerationRateFast = 0.99f;

    /**
     * While false the scroll view leaves touches to the views inside it (a zoomed image or page).
     */
    public boolean interceptTouches = true;

    private FixedAbsoluteLayout contentView;
    private Size contentSize = new Size(0, 0);
    private ScrollViewDelegate delegate;
    private boolean pagingEnabled;
    private float decelerationRate = 0.998f;
    private final ArrayList<GestureDetector.OnGestureListener> gestureListeners = new ArrayList<>();
    private OverScroller scroller;

    public ScrollView(Context context) {
        super(context);
        initScrollView();
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollView();
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollView();
    }

    private void initScrollView() {
        scroller = new OverScroller(getContext());
        contentView = new FixedAbsoluteLayout(getContext());
        super.addView(contentView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addGestureListener(GestureDetector.OnGestureListener listener) {
        gestureListeners.add(listener);
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        if (child == contentView) {
            super.addView(child, index, params);
        } else {
            contentView.addView(child, index, params);
        }
    }

    public Point contentOffset() {
        return new Point(getScrollX(), getScrollY());
    }

    public Size contentSize() {
        return contentSize;
    }

    public View contentView() {
        return contentView;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /**
     * Lays the content view out at the content size, or at the scroll view's own size where that
     * is larger. Subclasses extend it; it runs on every layout pass.
     */
    public void layoutSubviews() {
        contentView.layout(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutSubviews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = Math.max((int) contentSize.width, getMeasuredWidth());
        int height = Math.max((int) contentSize.height, getMeasuredHeight());
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (delegate != null) {
            delegate.scrollViewDidScroll(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        throw new UnsupportedOperationException("unwritten");
    }

    /**
     * Animated moves take the scroller's default duration.
     */
    public void setContentOffset(Point contentOffset, boolean animated) {
        scroller.forceFinished(true);
        if (animated) {
            scroller.startScroll(getScrollX(), getScrollY(), (int) contentOffset.x - getScrollX(), (int) contentOffset.y - getScrollY());
            postInvalidateOnAnimation();
        } else {
            scrollTo((int) contentOffset.x, (int) contentOffset.y);
        }
    }

    public void setContentSize(Size contentSize) {
        this.contentSize = contentSize;
        requestLayout();
    }

    public void setDecelerationRate(float decelerationRate) {
        this.decelerationRate = decelerationRate;
    }

    public void setDelegate(ScrollViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}
