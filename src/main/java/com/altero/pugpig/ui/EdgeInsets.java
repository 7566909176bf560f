/*
 * Four integer insets that compare and hash by value.
 */
package com.altero.pugpig.ui;

public class EdgeInsets {
    public int top;
    public int left;
    public int bottom;
    public int right;

    public EdgeInsets(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EdgeInsets)) {
            return false;
        }
        EdgeInsets e = (EdgeInsets) o;
        return top == e.top && left == e.left && bottom == e.bottom && right == e.right;
    }

    @Override
    public int hashCode() {
        // Combines the fields in the order equals checks them, so for 1, 2, 3, 4 the hash is
        // ((1*31+2)*31+3)*31+4 = 31810; the fields are public, so changing them changes the hash.
        return ((top * 31 + left) * 31 + bottom) * 31 + right;
    }
}
