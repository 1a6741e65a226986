/*
 * A scene object tied to a Note, with an integer position and an inner Cube face. Each constructor
 * fills a different subset of these three fields.
 */
package com.sr.resounding.objects;

import android.content.Context;

import com.sr.resounding.graphics.Material;
import com.sr.resounding.graphics.Texture;
import com.sr.resounding.mesh.Mesh;
import com.sr.resounding.mesh.MeshEx;
import com.sr.resounding.program.ShaderProgram;

public class NoteBlock extends SceneObject {

    /**
     * A separate int from the object's orientation position; this class only stores and returns
     * it.
     */
    private int position;
    private Note note;
    private Cube.CubeFace innerFace;

    /**
     * Sets the position and note only; innerFace stays null.
     */
    public NoteBlock(Context context, int position, Note note) {
        super(context);
        this.position = position;
        this.note = note;
    }

    /**
     * Sets the note and inner face only; position stays 0.
     */
    public NoteBlock(Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shaderProg, Material material, Note note, Cube.CubeFace face) {
        super(context, mesh, meshEx, textures, shaderProg, material);
        this.note = note;
        this.innerFace = face;
    }

    /**
     * Sets none of the three fields, leaving position at 0 and the note and face null.
     */
    public NoteBlock(int id, Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shaderProg, Material material) {
        super(id, context, mesh, meshEx, textures, shaderProg, material);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Note getNote() {
        return note;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    public Cube.CubeFace getInnerFace() {
        return innerFace;
    }

    public void setInnerFace(Cube.CubeFace innerFace) {
        this.innerFace = innerFace;
    }
}
