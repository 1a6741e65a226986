/*
 * Holds an object's position, its rotation about one axis and its per-axis scale, and composes
 * them into a 4x4 model matrix with Android's Matrix utilities. Position and scale are kept as
 * vectors and turned into matrices on each compose call. Rotation is kept directly in
 * rotationMatrix, which setRotation replaces and addRotation accumulates into. rotateTranslate and
 * translateRotate differ only in the order in which rotation and translation are multiplied, and
 * both write into and return the same internal array. The getWorld methods run the local up, right
 * and forward axes through the current rotation alone.
 */
package com.sr.resounding.objects;

import android.content.Context;
import android.opengl.Matrix;

import com.sr.resounding.util.Geometry;

public class Orientation {

    private Context context;
    private Geometry.Vector up;
    private Geometry.Vector right;
    private Geometry.Vector forward;

    private Geometry.Vector position;
    private float rotation;
    private Geometry.Vector rotationAxis;

    private Geometry.Vector scale;

    /**
     * Composed result and scratch buffers in the column-major 4x4 layout android.opengl.Matrix
     * expects; the compose methods overwrite them in place on every call.
     */
    private float[] orientationMatrix = new float[16];
    private float[] positionMatrix = new float[16];
    private float[] rotationMatrix = new float[16];
    private float[] scaleMatrix = new float[16];
    private float[] tempMatrix = new float[16];

    private Geometry.Vector worldUp;
    private Geometry.Vector worldRight;
    private Geometry.Vector worldForward;

    public Orientation(Context context){
        this.context = context;
        this.up =  new Geometry.Vector(0.0f,1.0f,0.0f);
        this.right = new Geometry.Vector(1.0f,0.0f,0.0f);
        this.forward = new Geometry.Vector(0.0f,0.0f,1.0f);
        this.position = new Geometry.Vector(0.0f,0.0f,0.0f);
        this.rotation = 0.0f;
        this.rotationAxis = new Geometry.Vector(0.0f, 1.0f, 0.0f);
        this.scale = new Geometry.Vector(1.0f,1.0f,1.0f);
        // With no rotation yet, the world directions are the local ones.
        this.worldUp = new Geometry.Vector(up);
        this.worldRight = new Geometry.Vector(right);
        this.worldForward = new Geometry.Vector(forward);

        Matrix.setIdentityM(orientationMatrix, 0);
        Matrix.setIdentityM(positionMatrix, 0);
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.setIdentityM(tempMatrix, 0);
        Matrix.setIdentityM(rotationMatrix, 0);
    }

    /**
     * Deep copy: the vectors and four stored matrices are duplicated so later changes on either
     * side stay separate, while the Context is shared. tempMatrix is not cloned but gets its own
     * array from the field initializer, which works because the compose methods write it before
     * reading it.
     */
    public Orientation(Orientation source){
        this.context = source.context;
        this.up = new Geometry.Vector(source.up);
        this.right = new Geometry.Vector(source.right);
        this.forward = new Geometry.Vector(source.forward);
        this.position = new Geometry.Vector(source.position);
        this.rotation = source.rotation;
        this.rotationAxis = new Geometry.Vector(source.rotationAxis);
        this.scale = new Geometry.Vector(source.scale);

        this.orientationMatrix = source.orientationMatrix.clone();
        this.positionMatrix = source.positionMatrix.clone();
        this.rotationMatrix = source.rotationMatrix.clone();
        this.scaleMatrix = source.scaleMatrix.clone();

        this.worldUp = new Geometry.Vector(source.worldUp);
        this.worldRight = new Geometry.Vector(source.worldRight);
        this.worldForward = new Geometry.Vector(source.worldForward);
    }

    /**
     * Produces position * rotation * scale, so a vertex is scaled, rotated about the object's own
     * origin, then moved to position. The returned array is the live orientationMatrix, so copy it
     * if it must outlive the next compose call.
     */
    public float[] rotateTranslate(){
        setPositionMatrix(position);
        setScaleMatrix(scale);
        Matrix.multiplyMM(tempMatrix, 0, positionMatrix, 0, rotationMatrix, 0);
        Matrix.multiplyMM(orientationMatrix, 0, tempMatrix, 0, scaleMatrix, 0);
        return orientationMatrix;
    }

    /**
     * Produces rotation * position * scale: the scaled object is moved to position and then
     * rotated about the world origin, so a nonzero position orbits the origin. Example: position
     * (2,0,0) with 90 degrees about y places the object's origin at (0,0,-2).
     */
    public float[] translateRotate(){
        setPositionMatrix(position);
        setScaleMatrix(scale);
        Matrix.multiplyMM(tempMatrix, 0, rotationMatrix, 0, positionMatrix, 0);
        Matrix.multiplyMM(orientationMatrix, 0, tempMatrix, 0, scaleMatrix, 0);
        return orientationMatrix;
    }

    /**
     * Clears only the matrix; the rotation field keeps its value, so getRotation no longer matches
     * the matrix until setRotation is called.
     */
    public void resetRotation(){
        Matrix.setIdentityM(rotationMatrix,0);
    }

    public Context getContext() { return context; }

    public void setContext(Context context) { this.context = context; }

    public Geometry.Vector getUp() { return up; }

    public void setUp(Geometry.Vector up) { this.up = up; }

    public Geometry.Vector getForward() { return forward; }

    public void setForward(Geometry.Vector forward) { this.forward = forward; }

    public Geometry.Vector getRight() { return right; }

    public void setRight(Geometry.Vector right) { this.right = right; }

    public Geometry.Vector getPosition() { return position; }

    /**
     * Stores the given vector itself, not a copy; Physics moves the object by mutating the vector
     * returned from getPosition.
     */
    public void setPosition(Geometry.Vector position) { this.position = position; }

    public float getRotation() { return rotation; }

    /**
     * Builds an absolute rotation of the given angle about the current axis, in degrees as
     * android.opengl.Matrix uses, and discards any earlier accumulated rotation.
     */
    public void setRotation(float rotation) { this.rotation = rotation; setRotationMatrix(rotation, rotationAxis); }

    /**
     * Multiplies an incremental rotation about the current axis onto the existing matrix, so
     * repeated calls compose; the angle field is a running sum that matches the matrix only while
     * the axis stays unchanged.
     */
    public void addRotation(float increment) {
        this.rotation += increment;
        Matrix.rotateM(rotationMatrix,0, increment, rotationAxis.x, rotationAxis.y, rotationAxis.z);
    }

    public Geometry.Vector getRotationAxis() { return rotationAxis; }

    /**
     * Changing the axis does not rebuild rotationMatrix; it only affects later setRotation and
     * addRotation calls.
     */
    public void setRotationAxis(Geometry.Vector rotationAxis) { this.rotationAxis = rotationAxis; }

    public Geometry.Vector getScale() { return scale; }

    public void setScale(Geometry.Vector scale) { this.scale = scale; }

    public float[] getOrientationMatrix() {return orientationMatrix;}

    public void setOrientationMatrix(float[] orientationMatrix){this.orientationMatrix = orientationMatrix;}


    public float[] getPositionMatrix() {return positionMatrix;}

    /**
     * Expects at least three elements read as x, y, z; both overloads rebuild from identity, so no
     * earlier translation survives.
     */
    public void setPositionMatrix(float [] coords){
        Matrix.setIdentityM(positionMatrix, 0);
        Matrix.translateM(positionMatrix,0,coords[0],coords[1],coords[2]);
    }

    public void setPositionMatrix(Geometry.Vector coords){
        Matrix.setIdentityM(positionMatrix,0);
        Matrix.translateM(positionMatrix, 0, coords.x, coords.y, coords.z);
    }

    public float [] getRotationMatrix(){ return rotationMatrix;}

    public void setRotationMatrix(float angle, float[] coords){
        Matrix.setIdentityM(rotationMatrix,0);
        Matrix.setRotateM(rotationMatrix,0,angle,coords[0],coords[1],coords[2]);
    }

    public void setRotationMatrix(float angle, Geometry.Vector coords){
        Matrix.setIdentityM(rotationMatrix,0);
        Matrix.setRotateM(rotationMatrix,0,angle,coords.x,coords.y,coords.z);
    }

    public float[] getScaleMatrix() {return scaleMatrix;}

    /**
     * Same rule as the position setters: rebuilt from identity, with the first three elements as
     * x, y, z factors.
     */
    public void setScaleMatrix(float [] coords){
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.scaleM(scaleMatrix,0,coords[0],coords[1],coords[2]);
    }

    public void setScaleMatrix(Geometry.Vector coords){
        Matrix.setIdentityM(scaleMatrix,0);
        Matrix.scaleM(scaleMatrix, 0, coords.x, coords.y, coords.z);
    }

    public float[] getTempMatrix() {return tempMatrix;}

    public void setTempMatrix(float[] tempMatrix){this.tempMatrix = tempMatrix;}


    /**
     * Rotates the local up axis by rotationMatrix only, ignoring position and scale, then
     * normalizes the result and caches it in worldUp.
     */
    public Geometry.Vector getWorldUp() {
        float[] world = new float[4];
        float[] local = up.getAsArray();
        Matrix.multiplyMV(world,0,rotationMatrix,0,local,0);
        worldUp = new Geometry.Vector(world);
        worldUp.normalize();
        return worldUp;
    }

    public Geometry.Vector getWorldRight() {
        float []world = new float[4];
        float[] local = right.getAsArray();
        Matrix.multiplyMV(world,0,rotationMatrix,0,local,0);
        worldRight =  new Geometry.Vector(world);
        worldRight.normalize();
        return worldRight;
    }

    /**
     * Example: after setRotation(90) about y, the local forward (0,0,1) comes back as (1,0,0).
     */
    public Geometry.Vector getWorldForward() {
        float []world = new float[4];
        float[] local = forward.getAsArray();
        Matrix.multiplyMV(world,0,rotationMatrix,0,local,0);
        worldForward =  new Geometry.Vector(world);
        worldForward.normalize();
        return worldForward;
    }

    /**
     * Values set through these three setters are replaced the next time the matching getter
     * recomputes from rotationMatrix.
     */
    public void setWorldUp(Geometry.Vector worldUp) {this.worldUp = worldUp;}

    public void setWorldForward(Geometry.Vector worldForward) {this.worldForward = worldForward;}

    public void setWorldRight(Geometry.Vector worldRight) {this.worldRight = worldRight;}
}
