/*
 * Builds a row of textured quads, one per character of a word, centered on the origin and cut from
 * a character atlas described by a CharacterSet. Each constructor and updateText first sum the
 * character widths plus kerning and take the tallest height. generateVertices needs those totals
 * to center the row, so only after that are the vertex and index buffers built. Vertices hold
 * position and texture coordinates, bound here for BillboardShaderProgram and in the subclass for
 * Text3DShader.
 */
package com.sr.resounding.mesh;

import com.sr.resounding.data.IndexBuffer;
import com.sr.resounding.data.VertexBuffer;
import com.sr.resounding.objects.CharacterConfig;
import com.sr.resounding.program.BillboardShaderProgram;
import com.sr.resounding.program.ShaderProgram;
import com.sr.resounding.util.Geometry;
import com.sr.resounding.util.MeshUtil;

import java.util.List;

public class TextMeshEx extends MeshEx {

    private CharacterSet characterSet;
    private List<CharacterConfig> characterConfigs;
    private float width;
    private float height;
    private float kerning;

    private float[] vertices;

    public TextMeshEx(String word, CharacterSet characterSet) {
        super(5, MeshType.Triangles);

        this.characterSet = characterSet;
        characterConfigs = characterSet.getCharacters(word);
        // With no kerning, width is the plain sum of character widths, the same result the
        // three-argument constructor gives for kerning 0.
        kerning = 0;

        width = 0;
        float maxHeight = 0;
        for ( CharacterConfig config : characterConfigs ) {
            width += config.getWidth();

            if ( config.getHeight() > maxHeight ) {
                maxHeight = config.getHeight();
            }
        }

        height = maxHeight;

        vertexBuffer = new VertexBuffer(generateVertices());
        indexBuffer = new IndexBuffer(generateIndices());
    }

    public TextMeshEx(String word, CharacterSet characterSet, float kerning) {
        super(5, MeshType.Triangles);

        this.characterSet = characterSet;
        characterConfigs = characterSet.getCharacters(word);
        this.kerning = kerning;

        width = 0;
        float maxHeight = 0;
        for ( CharacterConfig config : characterConfigs ) {
            // Kerning is counted once per character, matching the step of baseX in
            // generateVertices.
            width += config.getWidth() + this.kerning;

            if ( config.getHeight() > maxHeight ) {
                maxHeight = config.getHeight();
            }
        }

        height = maxHeight;

        vertexBuffer = new VertexBuffer(generateVertices());
        indexBuffer = new IndexBuffer(generateIndices());
    }

    /**
     * Keeps the same CharacterSet and kerning. The totals must be refreshed before updateDrawData
     * so the new text is centered on its own size.
     */
    public void updateText(String word) {
        characterConfigs = characterSet.getCharacters(word);

        width = 0;
        float maxHeight = 0;
        for ( CharacterConfig config : characterConfigs ) {
            width += config.getWidth() + kerning;

            if ( config.getHeight() > maxHeight ) {
                maxHeight = config.getHeight();
            }
        }

        height = maxHeight;

        updateDrawData();
    }

    @Override
    public void bindData(ShaderProgram program) {
        BillboardShaderProgram billboardShader = (BillboardShaderProgram) program;

        vertexBuffer.setVertexAttribPointer(0, billboardShader.getPositionLocation(),
                POSITION_COMPONENT_COUNT, STRIDE);

        vertexBuffer.setVertexAttribPointer(12, billboardShader.getTextureCoordsLocation(),
                TEXTURE_COMPONENT_COUNT, STRIDE);
    }

    @Override
    public float[] generateVertices() {

        vertices = new float[characterConfigs.size() * TOTAL_COMPONENT_COUNT * 4];
        int offset = 0;

        // Starts half the total width left of the origin and half the height toward +z. For
        // example, widths 10 and 6 with kerning 1 give a total of 18, so the first quad starts at
        // x -9.
        float baseX = 0f - (width / 2f);
        float baseZ = 0f + (height / 2f);

        for ( CharacterConfig config : characterConfigs ) {

            // The atlas rectangle is found in normalized coordinates, with baseV at y /
            // totalHeight + texHeight. The starting row gets baseV, and the row moved by -height
            // gets v minus texHeight. For a 16x16 glyph at (32, 0) in a 256x256 atlas, u runs
            // 0.125 to 0.1875 and v runs 0.0625 down to 0.
            float texWidth = config.getWidth() / characterSet.getTotalWidth();
            float texHeight = config.getHeight() / characterSet.getTotalHeight();
            float baseU = config.getX() / characterSet.getTotalWidth();
            float baseV = (config.getY() / characterSet.getTotalHeight()) + texHeight;

            Geometry.Point vertex = new Geometry.Point(baseX, 0.0f, baseZ);
            float u = baseU;
            float v = baseV;

            // Corners are written as the start, the start plus the width, the start minus the
            // height in z, and then both moves together. generateIndices depends on this order.
            offset = MeshUtil.addPTVertex(vertices, vertex, u, v, offset);

            vertex = vertex.translate(new Geometry.Vector(config.getWidth(), 0.0f, 0.0f));
            u += texWidth;

            offset = MeshUtil.addPTVertex(vertices, vertex, u, v, offset);

            vertex = vertex.translate(new Geometry.Vector(-config.getWidth(), 0f, -config.getHeight()));
            u = baseU;
            v -= texHeight;

            offset = MeshUtil.addPTVertex(vertices, vertex, u, v, offset);

            vertex = vertex.translate(new Geometry.Vector(config.getWidth(), 0.0f, 0.0f));
            u += texWidth;

            offset = MeshUtil.addPTVertex(vertices, vertex, u, v, offset);

            baseX += (config.getWidth() + kerning);
        }

        return vertices;
    }

    @Override
    public short[] generateIndices() {
        // For each character, local vertices 0-1-2 and 1-3-2 split the quad. An empty character
        // list gives empty arrays.
        short[] indices = new short[characterConfigs.size() * 6];

        int offset = 0;

        for ( int i = 0; i < characterConfigs.size(); i++ ) {
            indices[offset++] = (short)(i * 4);
            indices[offset++] = (short)((i * 4) + 1);
            indices[offset++] = (short)((i * 4) + 2);
            indices[offset++] = (short)((i * 4) + 1);
            indices[offset++] = (short)((i * 4) + 3);
            indices[offset++] = (short)((i * 4) + 2);
        }

        return indices;
    }

    @Override
    public float getScaledRadius() {
        return 0;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }
}
