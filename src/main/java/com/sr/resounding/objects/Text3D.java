/*
 * Adds separate fore and back color arrays to Text. Only the constructor taking both colors sets
 * them, and it also passes foreColor to Text as its color. getColor and getForeColor then return
 * the same array. The other constructors leave both null until their setters run.
 */
package com.sr.resounding.objects;

import android.content.Context;

import com.sr.resounding.graphics.Material;
import com.sr.resounding.graphics.Texture;
import com.sr.resounding.mesh.Mesh;
import com.sr.resounding.mesh.MeshEx;
import com.sr.resounding.program.ShaderProgram;

public class Text3D extends Text {
    float[] foreColor;
    float[] backColor;

    public Text3D(Context context) {
        super(context);
    }

    public Text3D(Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shader, Material material, String word) {
        super(context, mesh, meshEx, textures, shader, material, word);
    }

    public Text3D(int id, Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shader, Material material, String word) {
        super(id, context, mesh, meshEx, textures, shader, material, word);
    }

    /**
     * The color reaches only Text's color field; foreColor and backColor stay null.
     */
    public Text3D(Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shader, Material material, String word, float[] color) {
        super(context, mesh, meshEx, textures, shader, material, word, color);
    }

    public Text3D(int id, Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shader, Material material, String word, float[] foreColor, float[] backColor) {
        super(id, context, mesh, meshEx, textures, shader, material, word, foreColor);
        this.foreColor = foreColor;
        this.backColor = backColor;
    }

    public Text3D(int id, Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shader, Material material) {
        super(id, context, mesh, meshEx, textures, shader, material);
    }

    public float[] getForeColor() {
        return foreColor;
    }

    /**
     * Replaces only foreColor; Text's color keeps the array it already had, so getColor and
     * getForeColor can differ after this call.
     */
    public void setForeColor(float[] foreColor) {
        this.foreColor = foreColor;
    }

    public float[] getBackColor() {
        return backColor;
    }

    public void setBackColor(float[] backColor) {
        this.backColor = backColor;
    }
}
