/*
 * Provides a single point-mode vertex for TestPointShaderProgram: a position at the origin
 * followed by the values 1, 0, 0, which bindData binds as color at byte offset 12.
 */
package com.sr.resounding.mesh;

import com.sr.resounding.program.ShaderProgram;
import com.sr.resounding.program.TestPointShaderProgram;

public class TestPointMesh extends Mesh {

    public TestPointMesh() {
        super(6, MeshEx.MeshType.Points);
    }

    @Override
    public float[] generateVertices() {
        // Six floats are written, position first and color second, matching the attribute offsets
        // 0 and 12 used in bindData.
        float[] vertices = new float[TOTAL_COMPONENT_COUNT];

        int offset = 0;

        vertices[offset++] = 0.0f;
        vertices[offset++] = 0.0f;
        vertices[offset++] = 0.0f;

        vertices[offset++] = 1.0f;
        vertices[offset++] = 0.0f;
        vertices[offset++] = 0.0f;

        return vertices;
    }

    @Override
    public void bindData(ShaderProgram program) {
        TestPointShaderProgram testPointShaderProgram = (TestPointShaderProgram) program;

        vertexBuffer.setVertexAttribPointer(0, testPointShaderProgram.getPositionLocation(),
                POSITION_COMPONENT_COUNT, STRIDE);
        vertexBuffer.setVertexAttribPointer(12, testPointShaderProgram.getColorLocation(),
                COLOR_COMPONENT_COUNT, STRIDE);
    }

    @Override
    public void releaseData(ShaderProgram program) {

    }
}
