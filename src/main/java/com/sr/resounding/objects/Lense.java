package com.sr.resounding.objects;

/**
 * The camera's view volume: the near plane's edges and the near and far distances, as
 * Matrix.frustumM takes them.
 */
public class Lense {
    public final float left, right, top, bottom, near, far;

    public Lense(float left, float right, float top, float bottom, float near, float far) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.near = near;
        this.far = far;
    }
}
