/*
 * Holds a mutable x/y pair in floats, whose public fields are changed in place.
 */
package com.altero.pugpig.ui;

public class Point {
    public float x;
    public float y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
