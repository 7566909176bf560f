/*
 * Shows the fitted image with the FIT_CENTER scale type and, once zoomed, switches to MATRIX with
 * a matrix that is the fit followed by the zoom field. onTouchEvent feeds both gesture detectors
 * and then handles panning and release itself. Every change goes through applyZoom, which clamps
 * the pan, draws and reports when the zoomed state flips. beginChange and endChange bracket a
 * gesture with the changing flag, so the start callback fires once per gesture.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.altero.pugpig.util.RunnableWith;

/**
 * An image shown whole in its bounds that the user can pinch-zoom and pan, and dismiss with a
 * gesture. The callbacks report a move or zoom starting and ending, the zoomed state changing and
 * the dismiss gesture.
 */
public class ZoomableImageView extends ImageView {
    /**
     * Runs when a gesture first changes the zoom or pan; it runs again only after endChange.
     */
    private Runnable onChangeStart;
    private Runnable onChangeEnd;
    /**
     * Given true when the scale rises above 1 and false when it returns to 1 or below; it fires
     * only on a change.
     */
    private RunnableWith<Boolean> onZoomChanged;
    private Runnable onDismiss;

    /**
     * MaxScale and DoubleTapScale are multiples of the fitted size; DismissScale is the release
     * scale below which onDismiss runs, so a pinch released at 0.6 dismisses and one released at
     * 0.8 springs back.
     */
    private static final float MaxScale = 5f;
    private static final float DoubleTapScale = 2.5f;
    private static final float DismissScale = 0.7f;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /** The zoom and pan applied on top of the fitted image, in view coordinates. */
    private final Matrix zoom = new Matrix();
    /**
     * Holds currentScale() > 1, set only in applyZoom, and decides whether a drag pans and which
     * way a double tap goes.
     */
    private boolean zoomed;
    /**
     * True between beginChange and endChange; a release resets or dismisses only while it is set.
     */
    private boolean changing;
    /**
     * The last pointer position, so each move pans by the change since the previous event.
     */
    private float lastX;
    private float lastY;

    public ZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Where the image is drawn, in this view's coordinates; null without an image.
     */
    public Rect imageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        // Maps the drawable's intrinsic bounds through the current image matrix; the result is
        // relative to the content area, so the padding is added.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageMatrix().mapRect(bounds);
        // The Rect is given the width and height, not the right and bottom edges.
        return new Rect(bounds.left + getPaddingLeft(), bounds.top + getPaddingTop(), bounds.width(), bounds.height());
    }

    /**
     * Double tap zooms in at the tap (or back out); pinch zooms between the fitted size and
     * MaxScale; one finger pans the zoomed image, which is kept covering the view. Pinching the
     * fitted image smaller and letting go below DismissScale dismisses it; otherwise it springs
     * back. While not zoomed the parent may still take a one-finger swipe.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image there is nothing to zoom, so the default handling applies.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // The detectors are made on the first touch that has an image.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    beginChange();
                    // Toggles between the fit and DoubleTapScale around the tap point; applyZoom
                    // may then shift the result so the image still covers the view.
                    if (zoomed) {
                        zoom.reset();
                    } else {
                        zoom.setScale(DoubleTapScale, DoubleTapScale, e.getX(), e.getY());
                    }
                    applyZoom();
                    endChange();
                    return true;
                }
            });
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    beginChange();
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Caps the factor so the total never goes past MaxScale: at scale 4 a factor
                    // of 1.5 becomes 1.25. There is no lower cap, so a pinch can shrink the image
                    // below the fitted size.
                    float factor = Math.min(detector.getScaleFactor(), MaxScale / currentScale());
                    zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    applyZoom();
                    return true;
                }
            });
        }
        // Both detectors see each event before the pan handling below, so isInProgress already
        // reflects a pinch in this event.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                if (zoomed) {
                    // a drag of the zoomed image pans it, not a swipe for the parent
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // a pinch is ours, not a swipe for the parent
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, panning goes on from a finger that stays (index 1 if index
                // 0 lifted, else 0); otherwise the next move would jump by the distance between
                // the fingers.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning needs a zoomed image, no pinch in progress and exactly one finger.
                if (zoomed && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    beginChange();
                    zoom.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyZoom();
                }
                // Updated on every move, even when not panning, so a pan that starts mid-gesture
                // does not jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only gestures that changed the zoom end here; a plain tap, or a swipe left to
                // the parent, does nothing.
                if (changing) {
                    float scale = currentScale();
                    // A release below the fitted size springs back. The scale is read before the
                    // reset so the dismiss check still sees it: released at 0.5, the image resets
                    // to 1 and then dismisses.
                    if (scale < 1) {
                        zoom.reset();
                        applyZoom();
                    }
                    endChange();
                    // A cancel springs back but never dismisses.
                    if (scale < DismissScale && event.getActionMasked() == MotionEvent.ACTION_UP && onDismiss != null) {
                        onDismiss.run();
                    }
                }
                break;
        }
        // Every event is consumed, so the detectors receive the whole stream.
        return true;
    }

    /**
     * Pan moves call this on every event; the flag limits onChangeStart to the first one.
     */
    private void beginChange() {
        if (!changing) {
            changing = true;
            if (onChangeStart != null) {
                onChangeStart.run();
            }
        }
    }

    /**
     * Clears the flag so the next gesture reports a start again.
     */
    private void endChange() {
        changing = false;
        if (onChangeEnd != null) {
            onChangeEnd.run();
        }
    }

    /**
     * Only uniform scales are applied to zoom, so its x scale is the zoom factor relative to the
     * fit; 1 means fitted.
     */
    private float currentScale() {
        float[] values = new float[9];
        zoom.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Draws the image fitted to the view and then zoomed; at or above the fitted size the zoomed
     * image is moved back to cover the view, or centred where it is smaller than it.
     */
    private void applyZoom() {
        if (zoom.isIdentity()) {
            // fitted again at once (resetting the matrix re-fits), so imageRect() is right at the end of the change
            setScaleType(ScaleType.FIT_CENTER);
            setImageMatrix(null);
        } else {
            Drawable drawable = getDrawable();
            RectF imageBounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The content area inside the padding, where the fitted image is laid out.
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            float height = getHeight() - getPaddingTop() - getPaddingBottom();
            Matrix matrix = new Matrix();
            // Rebuilds the fit to the content area each time and applies the zoom on top of it.
            matrix.setRectToRect(imageBounds, new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
            matrix.postConcat(zoom);
            // Below the fit the image stays where the pinch put it, since the release will spring
            // it back or dismiss it.
            if (currentScale() >= 1) {
                RectF drawn = new RectF(imageBounds);
                matrix.mapRect(drawn);
                // Per axis, an image no wider than the area is centred, and a wider one that
                // leaves a gap is pushed to close it. With width 1000 and the image drawn from 100
                // to 2100, dx is -100 and the left edge meets 0.
                float dx = drawn.width() <= width ? (width - drawn.width()) / 2 - drawn.left
                        : drawn.left > 0 ? -drawn.left : drawn.right < width ? width - drawn.right : 0;
                float dy = drawn.height() <= height ? (height - drawn.height()) / 2 - drawn.top
                        : drawn.top > 0 ? -drawn.top : drawn.bottom < height ? height - drawn.bottom : 0;
                // The shift is stored in zoom too, so the next gesture starts from the clamped
                // position and the drawn matrix stays the fit followed by zoom.
                zoom.postTranslate(dx, dy);
                matrix.postTranslate(dx, dy);
            }
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        }
        // onZoomChanged fires only on a flip, so repeated moves at one scale do not refire it.
        boolean isZoomed = currentScale() > 1;
        if (isZoomed != zoomed) {
            zoomed = isZoomed;
            if (onZoomChanged != null) {
                onZoomChanged.run(zoomed);
            }
        }
    }

    /**
     * Callbacks can be set at any time; each is checked for null when it fires.
     */
    public void setOnChangeEnd(Runnable onChangeEnd) {
        this.onChangeEnd = onChangeEnd;
    }

    public void setOnChangeStart(Runnable onChangeStart) {
        this.onChangeStart = onChangeStart;
    }

    public void setOnDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
    }

    public void setOnZoomChanged(RunnableWith<Boolean> onZoomChanged) {
        this.onZoomChanged = onZoomChanged;
    }
}
