package com.sr.resounding.objects;

/**
 * A rectangle on the board plane: left and right in x, top and bottom in z, with top < bottom.
 */
public class Boundary {
    public float left, right, top, bottom;

    public Boundary() {
    }

    public Boundary(float left, float right, float top, float bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }
}
