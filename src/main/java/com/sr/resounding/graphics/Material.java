/*
 * Holds a surface's ambient, diffuse and specular colour arrays and its shininess exponent for the
 * lit shaders. The constructor keeps the arrays it is given and the getters return those same
 * arrays, so a later write to one reaches every holder of this material.
 */
package com.sr.resounding.graphics;

/**
 * Surface colours (RGB) and shininess that the lit shaders use.
 */
public class Material {
    private final float[] ambient;
    private final float[] diffuse;
    private final float[] specular;
    private final float shininess;

    public Material(float[] ambient, float[] diffuse, float[] specular, float shininess) {
        this.ambient = ambient;
        this.diffuse = diffuse;
        this.specular = specular;
        this.shininess = shininess;
    }

    public float[] getAmbient() {
        return ambient;
    }

    public float[] getDiffuse() {
        return diffuse;
    }

    public float[] getSpecular() {
        return specular;
    }

    public float getShininess() {
        return shininess;
    }
}
