/*
 * Holds a point light's position, luminance and three colour arrays. All fields are final, but the
 * colour arrays are kept by reference, so getDiffuseColor returns the caller's own array.
 */
package com.sr.resounding.lighting;

import com.sr.resounding.util.Geometry;

/**
 * A light at a point, with its colours (RGB) and strength.
 */
public class PointLight {
    private final Geometry.Point position;
    private final float luminance;
    private final float[] diffuse;
    private final float[] ambient;
    private final float[] specular;

    /**
     * The colours come diffuse first, then ambient, then specular, which is a different order from
     * Material's constructor.
     */
    public PointLight(Geometry.Point position, float luminance, float[] diffuse, float[] ambient,
                      float[] specular) {
        this.position = position;
        this.luminance = luminance;
        this.diffuse = diffuse;
        this.ambient = ambient;
        this.specular = specular;
    }

    public Geometry.Point getPosition() {
        return position;
    }

    public float getLuminance() {
        return luminance;
    }

    public float[] getDiffuseColor() {
        return diffuse;
    }
}
