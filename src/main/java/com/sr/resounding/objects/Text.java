/*
 * Adds a stored word and a color array, set by constructors or setters. Callers can also rebuild
 * the displayed text by passing a string to the TextMeshEx held in meshEx. The stored word and the
 * mesh's text stay independent: setWord does not touch the mesh, and updateText does not change
 * word.
 */
package com.sr.resounding.objects;

import android.content.Context;

import com.sr.resounding.graphics.Material;
import com.sr.resounding.graphics.Texture;
import com.sr.resounding.mesh.Mesh;
import com.sr.resounding.mesh.MeshEx;
import com.sr.resounding.mesh.TextMeshEx;
import com.sr.resounding.program.ShaderProgram;

public class Text extends Billboard {
    /**
     * Package-private, so Text3D and other classes in this package read them directly. Each stays
     * null in any constructor that does not take it.
     */
    String word;
    float[] color;

    public Text(Context context) {
        super(context);
    }

    public Text(Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shader, Material material, String word) {
        super(context, mesh, meshEx, textures, shader, material);
        this.word = word;
    }

    public Text(int id, Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shader, Material material, String word) {
        super(id, context, mesh, meshEx, textures, shader, material);
        this.word = word;
    }

    public Text(Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shader, Material material, String word, float[] color) {
        super(context, mesh, meshEx, textures, shader, material);
        this.word = word;
        this.color = color;
    }

    public Text(int id, Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shader, Material material, String word, float[] color) {
        super(id, context, mesh, meshEx, textures, shader, material);
        this.word = word;
        this.color = color;
    }

    /**
     * Leaves both word and color null.
     */
    public Text(int id, Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shader, Material material) {
        super(id, context, mesh, meshEx, textures, shader, material);
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public float[] getColor() {
        return color;
    }

    public void setColor(float[] color) {
        this.color = color;
    }

    /**
     * meshEx must be a TextMeshEx, or the cast throws ClassCastException.
     */
    public void updateText(String text) {
        ((TextMeshEx) meshEx).updateText(text);
    }
}
