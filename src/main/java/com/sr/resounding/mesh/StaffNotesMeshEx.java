/*
 * Builds one textured quad per note in the x-z plane, laid out left to right. Each quad takes its
 * sub-image of a texture atlas and its depth below the staff from the note's pitch configuration.
 * The constructor stores the inputs, then fills the vertex array and the index list that reads it.
 * The array stays in a field so noteSelected, clearNote and clearNotes can set each vertex's
 * selected flag and send the whole array again with updateVertices. bindData lays each vertex out
 * as position, texture coordinates and that flag for StaffNoteShaderProgram.
 */
package com.sr.resounding.mesh;

import com.sr.resounding.data.IndexBuffer;
import com.sr.resounding.data.VertexBuffer;
import com.sr.resounding.objects.Note;
import com.sr.resounding.objects.NoteConfig;
import com.sr.resounding.program.ShaderProgram;
import com.sr.resounding.program.StaffNoteShaderProgram;
import com.sr.resounding.util.Geometry;
import com.sr.resounding.util.MeshUtil;

import java.util.HashMap;
import java.util.List;

public class StaffNotesMeshEx extends MeshEx {

    private float noteWidth;
    private HashMap<Note.Pitch, NoteConfig> noteConfigurations;
    private List<Note> notes;
    private float noteHeight;

    /**
     * Fractions of noteHeight that push a quad down in z. A note whose atlas u offset is below 0.5
     * uses the smaller bottom value, and any other note uses the top value.
     */
    private static final float TOP_NOTE_OFFSET_PCT = 0.75f;
    private static final float BOTTOM_NOTE_OFFSET_PCT = 0.18f;
    /**
     * Each quad spans a quarter of the atlas in u, so a note's image runs from its texOffset to
     * texOffset plus 0.25.
     */
    private static final float ATLAS_SUB_TEXTURE_PCT = 0.25f;

    private float[] vertices;

    public StaffNotesMeshEx(float noteWidth, float noteHeight, List<Note> notes, HashMap<Note.Pitch, NoteConfig> noteConfigurations) {
        super(6, MeshType.Triangles);
        this.notes = notes;
        this.noteHeight = noteHeight;
        this.noteWidth = noteWidth;
        this.noteConfigurations = noteConfigurations;

        vertexBuffer = new VertexBuffer(generateVertices());
        indexBuffer = new IndexBuffer(generateIndices());
    }

    public void noteSelected(int noteIndex) {
        // Each note owns four consecutive vertices, so its block starts four vertices per index
        // in. Component 5 of a vertex is the flag that bindData reads at byte offset 20. For
        // example, with 6 floats per vertex, note 2 starts at 48 and its flags sit at 53, 59, 65
        // and 71. An index outside the note list runs off the array and throws.
        int vertexNoteOffset = TOTAL_COMPONENT_COUNT * noteIndex * 4;

        for ( int j = 0; j < 4; j++ ) {
            int offset = (TOTAL_COMPONENT_COUNT * j) + vertexNoteOffset + 5;
            vertices[offset] = 1.0f;
        }

        vertexBuffer.updateVertices(vertices);
    }

    public void clearNote(int noteIndex) {
        // Uses the same offsets as noteSelected, but writes 0 to lower the flag on the note's four
        // vertices.
        int vertexNoteOffset = TOTAL_COMPONENT_COUNT * noteIndex * 4;

        for ( int j = 0; j < 4; j++ ) {
            int offset = (TOTAL_COMPONENT_COUNT * j) + vertexNoteOffset + 5;
            vertices[offset] = 0.0f;
        }

        vertexBuffer.updateVertices(vertices);
    }

    public void clearNotes() {

        // Here i counts vertices rather than notes, so the loop reaches every flag of every note.
        for ( int i = 0; i < notes.size() * 4; i++ ) {
            int offset = (TOTAL_COMPONENT_COUNT * i) + 5;
            vertices[offset] = 0.0f;
        }

        vertexBuffer.updateVertices(vertices);
    }

    @Override
    public void bindData(ShaderProgram program) {

        // The cast throws ClassCastException for any other program type. Byte offsets 0, 12 and 20
        // follow three position floats and two texture floats of four bytes each.
        StaffNoteShaderProgram staffNoteShader = (StaffNoteShaderProgram) program;

        vertexBuffer.setVertexAttribPointer(0, staffNoteShader.getPositionLocation(),
                POSITION_COMPONENT_COUNT, STRIDE);

        vertexBuffer.setVertexAttribPointer(12, staffNoteShader.getTextureCoordsLocation(),
                TEXTURE_COMPONENT_COUNT, STRIDE);

        vertexBuffer.setVertexAttribPointer(20, staffNoteShader.getSelectedFlagLocation(),
                FLOAT_COMPONENT_COUNT, STRIDE);
    }

    @Override
    public float[] generateVertices() {

        // TODO: Use note height and width to calculate.
        float staffSize = 36f;
        // Staff spacing is fixed rather than taken from the note size: 36 / 16 gives 2.25 units
        // per staff step.
        float staffUnit = staffSize / 16.0f;

        float baseX = 0.0f;
        vertices = new float[TOTAL_COMPONENT_COUNT * notes.size() * 4];

        int offset = 0;

        for ( Note note : notes ) {

            float baseZ = 0.0f;

            // Find offset from bottom of staff for note.
            NoteConfig noteConfiguration = noteConfigurations.get(note.getPitch());
            // A pitch with no entry in the map gets null here, and this line then throws
            // NullPointerException.
            float uOffset = noteConfiguration.getTexOffset();

            // For noteHeight 10 and staffOffset 2, a u offset below 0.5 gives baseZ = -(10 * 0.18
            // + 2 * 2.25) = -6.3, while an offset of 0.5 or more uses 0.75 and gives -12.
            if ( uOffset < 0.5f ) {
                baseZ -= (noteHeight * BOTTOM_NOTE_OFFSET_PCT) + (noteConfiguration.getStaffOffset() * staffUnit);
            } else {
                baseZ -= (noteHeight * TOP_NOTE_OFFSET_PCT) + (noteConfiguration.getStaffOffset() * staffUnit);
            }

            Geometry.Point vertex = new Geometry.Point(baseX, 0.0f, baseZ);
            float u = uOffset;
            float v = 0.0f;

            // Vertices go bottom-left, bottom-right, top-left, top-right, with v 0 on the first
            // row and 1 on the row moved by noteHeight. generateIndices relies on this order.
            offset = MeshUtil.addNoteVertex(vertices, vertex, u, v, offset);

            vertex = vertex.translate(new Geometry.Vector(noteWidth, 0.0f, 0.0f));
            u += ATLAS_SUB_TEXTURE_PCT;

            offset = MeshUtil.addNoteVertex(vertices, vertex, u, v, offset);

            vertex = vertex.translate(new Geometry.Vector(-noteWidth, 0.0f, noteHeight));
            u = uOffset;
            v = 1f;

            offset = MeshUtil.addNoteVertex(vertices, vertex, u, v, offset);

            vertex = vertex.translate(new Geometry.Vector(noteWidth, 0.0f, 0.0f));
            u += ATLAS_SUB_TEXTURE_PCT;

            offset = MeshUtil.addNoteVertex(vertices, vertex, u, v, offset);

            // Steps two note widths, which leaves a gap one width wide between quads.
            baseX += (noteWidth * 2f);
        }

        return vertices;
    }

    @Override
    public short[] generateIndices() {
        // For each note, local vertices 0-2-1 and 1-2-3 cover the quad from the corners written in
        // generateVertices. The short cast limits vertex numbers to 32767, which is about 8191
        // notes.
        short[] indices = new short[notes.size() * 6];

        int offset = 0;

        for ( int i = 0; i < notes.size(); i++ ) {
            indices[offset++] = (short)(i * 4);
            indices[offset++] = (short)((i * 4) + 2);
            indices[offset++] = (short)((i * 4) + 1);
            indices[offset++] = (short)((i * 4) + 1);
            indices[offset++] = (short)((i * 4) + 2);
            indices[offset++] = (short)((i * 4) + 3);
        }

        return indices;
    }

    @Override
    public float getScaledRadius() {
        return 0;
    }

    public List<Note> getNotes() {
        return notes;
    }

    /**
     * Only swaps the reference; the vertex array and the buffers built in the constructor stay as
     * they were.
     */
    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

}
