/*
 * Forwards note selection and clearing to the StaffNotesMeshEx held in meshEx. Each note method
 * casts meshEx, so any other MeshEx type throws ClassCastException, and a null meshEx throws
 * NullPointerException.
 */
package com.sr.resounding.objects;

import android.content.Context;

import com.sr.resounding.graphics.Material;
import com.sr.resounding.graphics.Texture;
import com.sr.resounding.mesh.Mesh;
import com.sr.resounding.mesh.MeshEx;
import com.sr.resounding.mesh.StaffNotesMeshEx;
import com.sr.resounding.program.ShaderProgram;

public class StaffNotes extends Billboard {

    /**
     * Leaves meshEx null, so the note methods fail until setMeshEx supplies a StaffNotesMeshEx.
     */
    public StaffNotes(Context context) {
        super(context);
    }

    public StaffNotes(Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shader, Material material) {
        super(context, mesh, meshEx, textures, shader, material);
    }

    public StaffNotes(float width, float height, Texture[] blankStaffs, Texture[][] noteSubTextures, int id, Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shader, Material material) {
        super(id, context, mesh, meshEx, textures, shader, material);
    }

    public void noteSelected(int note) {
        ((StaffNotesMeshEx) meshEx).noteSelected(note);
    }

    /**
     * Calls the mesh's clearNotes, which takes no index, unlike clearNote.
     */
    public void reset() {
        ((StaffNotesMeshEx) meshEx).clearNotes();
    }

    public void clearNote(int index) {
        ((StaffNotesMeshEx) meshEx).clearNote(index);
    }
}
