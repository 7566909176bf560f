/*
 * Exercises ZoomableImageView's gestures with synthetic MotionEvents and reads the image rectangle
 * back as "x,y wxh". view() lays the view out at exactly 400x400 inside a FrameLayout. The 400x200
 * bitmap therefore fits at full width and is centred at y 100. Every callback is recorded in
 * heard, in call order. touch() moves a shared clock on by 60 ms for each event and puts every
 * pointer at y 200, so each tap is a fixed 60 ms after the one before.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The gallery image's gestures: a 400x200 image fitted in a 400x400 view.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoomableImageViewTest {

    final ArrayList<String> heard = new ArrayList<>();
    /**
     * Event clock in ms; it starts at 1000, the downTime every event uses, and each touch adds 60.
     */
    long time = 1000;

    ZoomableImageView view() {
        ZoomableImageView view = new ZoomableImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        view.setOnChangeStart(() -> heard.add("start"));
        view.setOnChangeEnd(() -> heard.add("end"));
        view.setOnZoomChanged(zoomed -> heard.add(zoomed ? "zoomed" : "unzoomed"));
        view.setOnDismiss(() -> heard.add("dismiss"));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(view);
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 400);
        return view;
    }

    static String rect(ZoomableImageView view) {
        Rect r = view.imageRect();
        return r.origin.x + "," + r.origin.y + " " + r.size.width + "x" + r.size.height;
    }

    /** Sends one event with the pointers at these x positions (all at y 200); the time moves on 60 ms. */
    void touch(View view, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the array index, so in the pinch the second finger is id 1.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        time += 60;
        // downTime stays 1000 for every event, even across gestures; only eventTime advances, and
        // meta state, buttons, device, edge flags, source and flags are all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(1000, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void doubleTapZoomsInAtTheTapThenBackToTheFittedImage() {
        ZoomableImageView view = view();
        // Fitted at scale 1: 400 wide, with (400 - 200) / 2 = 100 above the image.
        assertEquals("fitted", "0.0,100.0 400.0x200.0", rect(view));

        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_UP, 100);
        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_UP, 100);
        assertEquals("[start, zoomed, end]", heard.toString());
        // At scale 2.5 the image is 1000x500; the tap point (100, 200) stays put: x 100 - 2.5 *
        // 100 = -150, and y 200 is image y 100, so 200 - 2.5 * 100 = -50.
        assertEquals("2.5 times about the tap", "-150.0,-50.0 1000.0x500.0", rect(view));

        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_MOVE, 10);
        touch(view, MotionEvent.ACTION_UP, 10);
        // The finger moved from 100 to 10, so x goes -150 - 90 = -240.
        assertEquals("panned left by 90", "-240.0,-50.0 1000.0x500.0", rect(view));

        touch(view, MotionEvent.ACTION_DOWN, 10);
        touch(view, MotionEvent.ACTION_MOVE, 300);
        touch(view, MotionEvent.ACTION_UP, 300);
        // A drag of +290 would give x 50 and leave a gap at the left, so x is held at 0.
        assertEquals("no gap left of the image", "0.0,-50.0 1000.0x500.0", rect(view));

        heard.clear();
        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_UP, 100);
        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_UP, 100);
        // A second double tap while zoomed goes back to the fitted size and reports unzoomed.
        assertEquals("[start, unzoomed, end]", heard.toString());
        assertEquals("0.0,100.0 400.0x200.0", rect(view));
    }

    @Test
    public void pinchingTheFittedImageSmallDismissesIt() {
        ZoomableImageView view = view();
        touch(view, MotionEvent.ACTION_DOWN, 5);
        // The second finger goes down at pointer index 1, which is encoded in the action's
        // pointer-index bits.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5, 395);
        touch(view, MotionEvent.ACTION_MOVE, 40, 360);
        // The finger spread falls from 390 to 320 to 200, shrinking the image below its fitted
        // size.
        touch(view, MotionEvent.ACTION_MOVE, 100, 300);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300);
        touch(view, MotionEvent.ACTION_UP, 100);
        // Letting go below the fitted size dismisses the image; no zoomed or unzoomed callback is
        // heard.
        assertEquals("[start, end, dismiss]", heard.toString());
        assertEquals("sprung back", "0.0,100.0 400.0x200.0", rect(view));
    }
}
