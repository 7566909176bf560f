/*
 * Holds an origin point and a size as mutable float fields; the copy constructor builds new Point
 * and Size objects, so a copy never shares them with its source, while the geometry operations are
 * handed to PPViewUtils.
 */
package com.altero.pugpig.ui;

public class Rect {
    public Point origin;
    public Size size;

    public Rect() {
        origin = new Point(0, 0);
        size = new Size(0, 0);
    }

    public Rect(float x, float y, float width, float height) {
        origin = new Point(x, y);
        size = new Size(width, height);
    }

    public Rect(Rect rect) {
        this(rect.origin.x, rect.origin.y, rect.size.width, rect.size.height);
    }

    public static Rect inset(Rect rect, float dx, float dy) {
        return PPViewUtils.rectInset(rect, dx, dy);
    }

    public boolean intersects(Rect other) {
        return PPViewUtils.rectIntersectsRect(this, other);
    }
}
