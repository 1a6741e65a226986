/*
 * Holds the view and projection matrices for a perspective camera driven by an Orientation. The
 * constructor builds both matrices from eye, centre, up and a frustum; afterwards updateCamera
 * copies the orientation's position, forward and up into those vectors in place and rebuilds the
 * view matrix. The projection matrix changes only through setLense.
 */
package com.sr.resounding.objects;

import android.content.Context;
import android.opengl.Matrix;

import com.sr.resounding.util.Geometry.Vector;

public class Camera {

    private Orientation orientation;

    private Lense lense;

    private final float[] projectionMatrix = new float[16];

    private final float[] viewMatrix = new float[16];

    private Vector eye = new Vector(0f, 0f, 0f);
    private Vector center = new Vector(0f, 0f, 0f);
    private Vector up = new Vector(0f, 0f, 0f);

    public Camera(Vector eye, Vector center, Vector up, float right, float top, float bottom, float near, float far) {
        this.eye = eye;
        this.center = center;
        this.up = up;

        // The orientation stands at the eye and faces the centre, so updateCamera keeps this view.
        orientation = new Orientation((Context) null);
        orientation.setPosition(new Vector(eye));
        orientation.setForward(Vector.normalize(Vector.subtract(center, eye)));
        orientation.setUp(new Vector(up));

        // The frustum is symmetric left to right: its left edge is the negated right argument.
        lense = new Lense(-right, right, top, bottom, near, far);

        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.frustumM(projectionMatrix, 0, lense.left, lense.right, lense.bottom, lense.top, lense.near, lense.far);

        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setLookAtM(viewMatrix, 0, eye.x, eye.y, eye.z, center.x, center.y, center.z, up.x, up.y, up.z);
    }

    public Vector getCenter() {
        return center;
    }

    /**
     * setEye, setCenter and setUp only swap the stored vector; the view matrix keeps its old value
     * until setCameraView or updateCamera runs.
     */
    public void setCenter(Vector center) {
        this.center = center;
    }

    public Vector getUp() {
        return up;
    }

    public void setUp(Vector up) {
        this.up = up;
    }

    public Lense getLense() {
        return lense;
    }

    public float[] getViewMatrix() {
        return viewMatrix;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public void setLense(Lense lense) {
        this.lense = lense;
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.frustumM(projectionMatrix, 0, lense.left, lense.right, lense.bottom, lense.top, lense.near, lense.far);
    }

    public Vector getEye() {
        return eye;
    }

    public void setEye(Vector eye) {
        this.eye = eye;
    }

    public void setCameraView(Vector eye, Vector center, Vector up)
    {
        this.eye = eye;
        this.center = center;
        this.up = up;
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setLookAtM(viewMatrix, 0, eye.x, eye.y, eye.z, center.x, center.y, center.z, up.x, up.y, up.z);
    }

    /**
     * Writes into the existing centre vector rather than replacing it, so anything sharing that
     * object sees the change. The forward is scaled by 5 and translated by the position, so a
     * forward of (0,0,-1) at (0,1,3) gives (0,1,-2).
     */
    public void calculateLookAt() {
        center.set(orientation.getWorldForward());
        center.multiply(5f);
        center.translate(orientation.getPosition());
    }

    public void calculateUp() {
        up.set(orientation.getWorldUp());
    }

    public void calculatePosition() {
        eye.set(orientation.getPosition());
    }

    /**
     * Update the camera's position, look-at and up vectors based on the camera's orientation and then
     * update the view matrix with those new values.
     */
    public void updateCamera() {
        // Each step reads only the orientation, so their order does not matter; the view matrix is
        // rebuilt last from the refreshed vectors.
        calculateLookAt();
        calculatePosition();
        calculateUp();
        setCameraView(eye, center, up);
    }

    /**
     * Only the orientation is reset; eye, centre, up and the view matrix keep their values until
     * updateCamera is next called.
     */
    public void reset() {
        orientation.setRotation(0.0f);
        orientation.resetRotation();
    }
}
