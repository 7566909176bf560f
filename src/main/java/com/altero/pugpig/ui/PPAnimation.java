/*
 * Holds custom view animations; ZoomAnimation sets the view's scale and translation properties
 * directly and leaves the Transformation it is given untouched.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.view.animation.Transformation;

public class PPAnimation {

    /**
     * Scales a view about its centre from its current scale to scaleTo while moving its centre to
     * the given point (by translation, as PPViewUtils.setCenter does). The view's own scale and
     * translation are set on every frame, so they hold the end values once the animation is over.
     */
    public static class ZoomAnimation extends android.view.animation.Animation {
        private final View view;
        private final float scaleTo;
        private final Point center;
        private float scaleFrom;
        private float translationXFrom;
        private float translationYFrom;

        public ZoomAnimation(View view, float scaleTo, Point center) {
            this.view = view;
            this.scaleTo = scaleTo;
            this.center = center;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Start values are read when the animation is initialized, not when it is built, so
            // changes made in between become the starting point.
            scaleFrom = view.getScaleX();
            translationXFrom = view.getTranslationX();
            translationYFrom = view.getTranslationY();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float scale = scaleFrom + (scaleTo - scaleFrom) * interpolatedTime;
            // Recomputed on every frame from the view's current size: a 200 by 100 view with
            // centre 300,150 ends at translation 200,100, which puts its centre on the point only
            // when its layout position is 0,0.
            float translationXTo = center.x - view.getWidth() * 0.5f;
            float translationYTo = center.y - view.getHeight() * 0.5f;
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTranslationX(translationXFrom + (translationXTo - translationXFrom) * interpolatedTime);
            view.setTranslationY(translationYFrom + (translationYTo - translationYFrom) * interpolatedTime);
        }
    }
}
