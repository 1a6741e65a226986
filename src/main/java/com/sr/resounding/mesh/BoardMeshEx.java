/*
 * Builds a flat grid mesh in the XZ plane with one quad per tile. Each vertex carries a position,
 * texture coordinates counted in tiles, and an upward normal. The constructor generates vertices
 * and indices from width, height, tile size, and offsets that move the grid's corner away from the
 * origin. bindData points a BoardShaderProgram's three attributes into the interleaved data.
 */
package com.sr.resounding.mesh;

import com.sr.resounding.data.IndexBuffer;
import com.sr.resounding.data.VertexBuffer;
import com.sr.resounding.program.BoardShaderProgram;
import com.sr.resounding.program.ShaderProgram;

public class BoardMeshEx extends MeshEx {
    private float width;
    private float height;
    private float tileSize;

    private float xOffset;
    private float zOffset;

    public BoardMeshEx(float width, float height, float tileSize, float xOffset, float zOffset) {
        super(8, MeshType.Triangles);

        this.width = width;
        this.height = height;
        this.tileSize = tileSize;
        this.xOffset = xOffset;
        this.zOffset = zOffset;

        vertexBuffer = new VertexBuffer(generateVertices());
        indexBuffer = new IndexBuffer(generateIndices());
    }

    @Override
    public float[] generateVertices() {
        // n tiles need n + 1 vertex rows or columns: height 270 with tile 90 gives 4 rows, width
        // 180 gives 3 columns, so 12 vertices. The int cast drops any partial tile.
        int vRes = (int) (height / tileSize) + 1;
        int hRes = (int) (width / tileSize) + 1;

        int offset = 0;

        float[] vertices = new float[vRes * hRes * TOTAL_COMPONENT_COUNT];

        for (int i = 0; i < vRes; ++i) {
            for (int j = 0; j < hRes; ++j) {
                vertices[offset++] = j * tileSize - xOffset;
                vertices[offset++] = 0f;
                vertices[offset++] = i * tileSize - zOffset;

                // Coordinates equal the column and row, so a repeating texture tiles once per
                // board square.
                vertices[offset++] = j;
                vertices[offset++] = i;

                // The normal points along +y, straight up from the flat board.
                vertices[offset++] = 0f;
                vertices[offset++] = 1f;
                vertices[offset++] = 0f;
            }
        }

        return vertices;
    }

    @Override
    public short[] generateIndices() {
        // Counts tiles rather than vertices. Each vertex row holds hRes + 1 vertices, so with 2
        // tile columns, tile (0,0) uses vertices 0, 3, 1 and 1, 3, 4.
        int vRes = (int) (height / tileSize);
        int hRes = (int) (width / tileSize);

        int offset = 0;

        short[] indices = new short[vRes * hRes * 6];

        for (int i = 0; i < vRes; ++i) {
            for (int j = 0; j < hRes; ++j) {
                // The cast keeps only the low 16 bits of each index, which limits how large the
                // grid can be.
                indices[offset++] = (short) ((hRes + 1) * i + j);
                indices[offset++] = (short) ((hRes + 1) * (i + 1) + j);
                indices[offset++] = (short) ((hRes + 1) * i + j + 1);

                indices[offset++] = (short) ((hRes + 1) * i + j + 1);
                indices[offset++] = (short) ((hRes + 1) * (i + 1) + j);
                indices[offset++] = (short) ((hRes + 1) * (i + 1) + j + 1);
            }
        }

        return indices;
    }

    @Override
    public void bindData(ShaderProgram shaderProgram) {
        final BoardShaderProgram PROGRAM =
                (BoardShaderProgram) shaderProgram;

        int offset = 0;

        // position: 3 floats
        vertexBuffer.setVertexAttribPointer(offset, PROGRAM.getPositionLocation(),
                POSITION_COMPONENT_COUNT, STRIDE);

        // Position takes 12 bytes (three floats) and texture coordinates take 8 more, so the
        // normal starts at byte 20.
        offset += 12;

        // texture coordinates: 2 floats
        vertexBuffer.setVertexAttribPointer(offset, PROGRAM.getTextureCoordsLocation(),
                TEXTURE_COMPONENT_COUNT, STRIDE);

        offset += 8;

        // normal: 3 floats
        vertexBuffer.setVertexAttribPointer(offset, PROGRAM.getNormalLocation(),
                NORMAL_COMPONENT_COUNT, STRIDE);
    }

    @Override
    public float getScaledRadius() {
        return 0;
    }
}
