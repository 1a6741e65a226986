/*
 * Builds one textured rectangle of the given width and height, centred on the origin in the XZ
 * plane, as four vertices joined into two triangles. The constructor fills the inherited vertex
 * and index buffers from generateVertices and generateIndices. Those methods read width and
 * height, so the fields are assigned before the buffers are made. bindData then points a
 * BillboardShaderProgram's position and texture attributes into the interleaved data.
 */
package com.sr.resounding.mesh;

import com.sr.resounding.data.IndexBuffer;
import com.sr.resounding.data.VertexBuffer;
import com.sr.resounding.program.BillboardShaderProgram;
import com.sr.resounding.program.ShaderProgram;

public class BillboardMeshEx extends MeshEx {
    final float width;
    final float height;

    public BillboardMeshEx(float width, float height) {
        super(5, MeshType.Triangles);

        this.width = width;
        this.height = height;

        vertexBuffer = new VertexBuffer(generateVertices());
        indexBuffer = new IndexBuffer(generateIndices());
    }

    @Override
    public void bindData(ShaderProgram shaderProgram) {
        // Throws ClassCastException if given any other program type.
        final BillboardShaderProgram BB_PROGRAM = (BillboardShaderProgram) shaderProgram;

        // position: 3 floats, texture coordinates: 2 floats starting at byte 12
        vertexBuffer.setVertexAttribPointer(0, BB_PROGRAM.getPositionLocation(),
                POSITION_COMPONENT_COUNT, STRIDE);

        vertexBuffer.setVertexAttribPointer(12,
                BB_PROGRAM.getTextureCoordsLocation(), TEXTURE_COMPONENT_COUNT, STRIDE);
    }

    @Override
    public float[] generateVertices() {
        // Halving centres the quad: width 10 gives x from -5 to 5.
        float w = width / 2, h = height / 2;

        float[] vertices = new float[4 * TOTAL_COMPONENT_COUNT];
        int offset = 0;

        // Vertices are (-w, +h), (w, +h), (-w, -h), (w, -h) in x and z, with +z given texture v of
        // 1; generateIndices depends on this order.
        vertices[offset++] = -w;
        vertices[offset++] = 0;
        vertices[offset++] = h;

        vertices[offset++] = 0;
        vertices[offset++] = 1;

        vertices[offset++] = w;
        vertices[offset++] = 0;
        vertices[offset++] = h;

        vertices[offset++] = 1;
        vertices[offset++] = 1;

        vertices[offset++] = -w;
        vertices[offset++] = 0;
        vertices[offset++] = -h;

        vertices[offset++] = 0;
        vertices[offset++] = 0;

        vertices[offset++] = w;
        vertices[offset++] = 0;
        vertices[offset++] = -h;

        vertices[offset++] = 1;
        vertices[offset++] = 0;

        return vertices;
    }

    @Override
    public short[] generateIndices() {
        short[] indices = new short[6];
        int offset = 0;

        // Triangles 0-1-2 and 1-3-2 share the edge from vertex 1 to vertex 2 and have the same
        // winding, so together they cover the quad.
        indices[offset++] = 0;
        indices[offset++] = 1;
        indices[offset++] = 2;

        indices[offset++] = 1;
        indices[offset++] = 3;
        indices[offset++] = 2;

        return indices;
    }

    @Override
    public float getScaledRadius() {
        return 0;
    }
}
