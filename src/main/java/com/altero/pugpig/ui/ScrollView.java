/*
 * Turns raw touches into dragging, flinging and page snapping over a content view.
 * dispatchTouchEvent feeds the gesture listeners and a velocity tracker; onInterceptTouchEvent and
 * onTouchEvent decide when a drag starts and move the scroll position. endDragging hands the
 * release to an OverScroller, which computeScroll steps frame by frame. The scroll limits come
 * from contentSize minus the view's size, and the dragging and decelerating flags order the
 * delegate's will-begin and did-end callbacks.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * A view scrolling over content of a set size, in the manner of UIScrollView. Views added to it go
 * into its content view, at frames in content coordinates; the content offset is the scroll
 * position, and every change of it is reported to the delegate as scrollViewDidScroll.
 */
public class ScrollView extends ViewGroup {
    /**
     * For setDecelerationRate; against the default 0.998 it gives five times the fling friction,
     * as worked out at the fling.
     */
    public static final float DecelerationRateFast = 0.99f;

    /**
     * While false the scroll view leaves touches to the views inside it (a zoomed image or page).
     */
    public boolean interceptTouches = true;

    /**
     * Holds every view added to the scroll view and is its only direct child.
     */
    private FixedAbsoluteLayout contentView;
    /**
     * Sets the scroll limits; while it is 0 by 0 nothing can scroll.
     */
    private Size contentSize = new Size(0, 0);
    private ScrollViewDelegate delegate;
    private boolean pagingEnabled;
    /**
     * The default gives the platform's own fling friction, and lower values stop flings sooner.
     */
    private float decelerationRate = 0.998f;
    private final ArrayList<GestureDetector> gestureDetectors = new ArrayList<>();
    private OverScroller scroller;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private int minimumFlingVelocity;
    private int maximumFlingVelocity;
    /**
     * Where the touch went down; the slop test measures from here.
     */
    private float downX;
    private float downY;
    /**
     * Position at the previous drag step; each move scrolls by the finger's travel since then.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * True from the start of a drag until release or cancel; while it is true,
     * onInterceptTouchEvent takes the touches from child views.
     */
    private boolean dragging;
    /**
     * Set only when a release starts a fling or page snap, so scrollViewDidEndDecelerating is sent
     * once when that animation ends and never after setContentOffset moves.
     */
    private boolean decelerating;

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
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        contentView = new FixedAbsoluteLayout(getContext());
        // Added through super.addView because the overridden addView sends any other child into
        // contentView.
        super.addView(contentView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The listener sees every touch on the scroll view, including those a view inside it handles.
     */
    public void addGestureListener(GestureDetector.OnGestureListener listener) {
        // Each listener gets its own detector, fed from dispatchTouchEvent.
        gestureDetectors.add(new GestureDetector(getContext(), listener));
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        // Only contentView becomes a direct child; any other view goes into it, so contentView
        // reads its layout params.
        if (child == contentView) {
            super.addView(child, index, params);
        } else {
            contentView.addView(child, index, params);
        }
    }

    public Point contentOffset() {
        // A new Point on each call, so changing it does not move the view; use setContentOffset
        // for that.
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
        // Called by the framework while drawing: each frame moves to the scroller's position and
        // asks for another frame until the animation is over.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (decelerating) {
            decelerating = false;
            if (delegate != null) {
                delegate.scrollViewDidEndDecelerating(this);
            }
        }
    }

    /**
     * Every touch goes to the gesture listeners and the velocity tracker first, whichever view then
     * handles it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Detectors see the event before any child or the intercept logic, so they work even when
        // a child consumes the touch.
        for (GestureDetector detector : gestureDetectors) {
            detector.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // Clearing on touch-down keeps earlier gestures out of the release velocity.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Lays the content view out at the content size, or at the scroll view's own size where that
     * is larger. Subclasses extend it; it runs on every layout pass.
     */
    public void layoutSubviews() {
        contentView.layout(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
    }

    /**
     * Takes the touches over from the views inside once they move past the touch slop along an
     * axis that scrolls, or at once when they land while the content is still moving.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With interceptTouches off this view neither takes nor handles touches, and leaves them
        // all to its children.
        if (!interceptTouches) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isPastTouchSlop(event)) {
                    beginDragging(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent and gives the child a
        // cancel.
        return dragging;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutSubviews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super sets this view's own size first, so the content view can be measured to at least
        // that size: content of 3000 by 800 in a 1000 by 800 view measures the content view at
        // 3000 by 800.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = Math.max((int) contentSize.width, getMeasuredWidth());
        int height = Math.max((int) contentSize.height, getMeasuredHeight());
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Every real change made by scrollTo arrives here, so the delegate hears each drag step
        // and each animation frame.
        if (delegate != null) {
            delegate.scrollViewDidScroll(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When interceptTouches is on it always consumes the gesture, so a touch on empty content
        // can still start a drag.
        if (!interceptTouches) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isPastTouchSlop(event)) {
                    beginDragging(event);
                }
                if (dragging) {
                    // The finger's travel is subtracted: moving 10 px left raises the offset by
                    // 10, and the result is kept between 0 and the axis maximum, so there is no
                    // overscroll.
                    int x = clamp(getScrollX() + Math.round(lastTouchX - event.getX()), maximumScrollX());
                    int y = clamp(getScrollY() + Math.round(lastTouchY - event.getY()), maximumScrollY());
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    scrollTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // A lift counts the release velocity.
                    endDragging(true);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancel ends the drag with zero velocity, which still snaps to the nearest
                    // page when paging is on.
                    endDragging(false);
                }
                break;
        }
        return true;
    }

    private void touchDown(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        lastTouchX = downX;
        lastTouchY = downY;
        // A touch on moving content stops it and starts a drag
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
            decelerating = false;
            // Because dragging becomes true here, onInterceptTouchEvent returns true on this very
            // touch-down.
            beginDragging(event);
        }
    }

    private boolean isPastTouchSlop(MotionEvent event) {
        // Only axes with room to scroll count, so in a view that scrolls only sideways a vertical
        // swipe stays with the children.
        return (maximumScrollX() > 0 && Math.abs(event.getX() - downX) > touchSlop)
                || (maximumScrollY() > 0 && Math.abs(event.getY() - downY) > touchSlop);
    }

    private void beginDragging(MotionEvent event) {
        dragging = true;
        // Starting again from the current point keeps the first drag step from jumping by the slop
        // distance already moved.
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        if (getParent() != null) {
            // Stops ancestors from taking the gesture once this view has it.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (delegate != null) {
            delegate.scrollViewWillBeginDragging(this);
        }
    }

    /**
     * Ends a drag: with paging the content settles on the nearest page (or the next one in the
     * fling's direction), otherwise a fast enough release flings it.
     */
    private void endDragging(boolean released) {
        dragging = false;
        int velocityX = 0;
        int velocityY = 0;
        if (released) {
            // Velocity is in pixels per second, capped at the platform maximum; it is negated
            // because the content moves against the finger, and an axis that cannot scroll gets 0.
            velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
            velocityX = maximumScrollX() > 0 ? -Math.round(velocityTracker.getXVelocity()) : 0;
            velocityY = maximumScrollY() > 0 ? -Math.round(velocityTracker.getYVelocity()) : 0;
        }

        boolean decelerate = false;
        if (pagingEnabled) {
            // Each axis snaps on its own; an axis with no room has maximum 0 and stays at 0.
            int x = pageOffset(getScrollX(), velocityX, getWidth(), maximumScrollX());
            int y = pageOffset(getScrollY(), velocityY, getHeight(), maximumScrollY());
            // When the content is already on a page boundary nothing animates and decelerate stays
            // false.
            if (x != getScrollX() || y != getScrollY()) {
                scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
                decelerate = true;
            }
        } else if (Math.abs(velocityX) > minimumFlingVelocity || Math.abs(velocityY) > minimumFlingVelocity) {
            // The default rate keeps the platform's friction; a faster rate stops sooner
            scroller.setFriction(ViewConfiguration.getScrollFriction() * (1 - decelerationRate) / (1 - 0.998f));
            // The friction factor is (1 - rate) / (1 - 0.998): 0.998 gives 1 and
            // DecelerationRateFast 0.99 gives 5. The fling is bounded by the scroll limits.
            scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, maximumScrollX(), 0, maximumScrollY());
            decelerate = true;
        }

        if (delegate != null) {
            // Sent before the will-begin-decelerating call, with decelerate telling whether an
            // animation follows.
            delegate.scrollViewDidEndDragging(this, decelerate);
        }
        if (decelerate) {
            decelerating = true;
            if (delegate != null) {
                delegate.scrollViewWillBeginDecelerating(this);
            }
            // Starts the frame loop in computeScroll.
            postInvalidateOnAnimation();
        }
    }

    /**
     * Finds the page-aligned offset for one axis. With 1000 px pages at offset 1400, a slow
     * release rounds to page 1 (1000), a fast positive fling gives 1400 / 1000 + 1 = page 2 (2000)
     * and a fast negative one gives page 1; the result is clamped to 0 and maximumOffset. A zero
     * page size, as before layout, leaves the offset unchanged.
     */
    private int pageOffset(int offset, int velocity, int pageSize, int maximumOffset) {
        if (pageSize <= 0) {
            return offset;
        }
        int page = Math.round((float) offset / pageSize);
        if (velocity > minimumFlingVelocity) {
            page = offset / pageSize + 1;
        } else if (velocity < -minimumFlingVelocity) {
            page = offset / pageSize;
        }
        return clamp(page * pageSize, maximumOffset);
    }

    private static int clamp(int offset, int maximumOffset) {
        return Math.max(0, Math.min(offset, maximumOffset));
    }

    private int maximumScrollX() {
        // Content narrower than the view gives 0, so that axis never scrolls; the content size is
        // truncated to whole pixels.
        return Math.max(0, (int) contentSize.width - getWidth());
    }

    private int maximumScrollY() {
        return Math.max(0, (int) contentSize.height - getHeight());
    }

    /**
     * Animated moves take the scroller's default duration.
     */
    public void setContentOffset(Point contentOffset, boolean animated) {
        // Any running fling or snap is stopped first, and decelerating is cleared so no
        // end-of-deceleration callback follows this move.
        scroller.forceFinished(true);
        decelerating = false;
        if (animated) {
            // Unlike drags and flings, the target is not clamped to the scroll limits here.
            scroller.startScroll(getScrollX(), getScrollY(), (int) contentOffset.x - getScrollX(), (int) contentOffset.y - getScrollY());
            postInvalidateOnAnimation();
        } else {
            scrollTo((int) contentOffset.x, (int) contentOffset.y);
        }
    }

    public void setContentSize(Size contentSize) {
        // The given Size object itself is kept and returned by contentSize; the new layout
        // measures the content view to it.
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
        // Read only at the end of a drag; while it is on, releases snap to pages instead of
        // flinging.
        this.pagingEnabled = pagingEnabled;
    }
}
